/*
 * Marks serial numbers as occupied by the bills being validated, and never adds an error message.
 * validate gathers the non-null data entities and passes them to occupySN. occupySN loads
 * serial-number relation records by bill id and "sumentry" row id and pairs each record with its
 * row. It then sends one batch SQL update on t_bd_snmainfile, with one parameter row per serial
 * number, which writes the occupying bill id, entry id and bill type.
 */
package kd.bd.mpdm.opplugin.manufacturemodel.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class SNVadidatorCrack extends AbstractValidator {
    /**
     * Of these fields, occupySN reads only billid, entryid and entryentity.snnumber.
     */
    private static final String SELECT = "id,billtype,entrykey,billid,entryid,srcbilltype,srcentrykey,srcbillid,srcentryid,srcisreq,"
            +"srcisoccupymove,srcinvflu, \n" + "entryentity.id,entryentity.snnumber,entryentity.snmainfileid,entryentity.invorg,entryentity.handlestatus";

    @Override
    public void validate() {
        List<DynamicObject> bills = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (null !=dataEntity){
                bills.add(dataEntity.getDataEntity());
            }
        }

        occupySN(bills);
    }

    /**
     * Needs every bill to carry a "sumentry" collection. The shown code reads each entry's id,
     * manufactureid and manufactureentryid.
     */
    private void occupySN(List<DynamicObject> bills) {
        List<Long> reportIds = new ArrayList<>(bills.size());
        List<Long> sumEntryIds = new ArrayList<>(bills.size());
        for (DynamicObject bill: bills) {
            reportIds.add(bill.getLong("id"));
            DynamicObjectCollection sumentrys = bill.getDynamicObjectCollection("sumentry");
            for (DynamicObject entry: sumentrys) {
                sumEntryIds.add(entry.getLong("id"));
            }
        }
        // The two filters are combined with AND but are not paired: a record matches when its
        // billid is any bill's id and its entryid is any row's id. The exact bill-to-row pairing
        // comes later, from the map key.
        QFilter filter1 = new QFilter("billid", "in", reportIds);
        QFilter filter2 = new QFilter("entryid", "in", sumEntryIds);
        // 根据单据id和分录id获取序列号关联
        DynamicObject[] sns = BusinessDataServiceHelper.load("sbs_billsnrelation",SELECT, new QFilter[] {filter1.and(filter2)});

        if (null != sns && sns.length> 0){
            List<Object[]> params = new ArrayList<>(bills.size());
            // The key joins billid and entryid as text with no separator. For example, billid 12
            // and entryid 345 give "12345". Collectors.toMap throws IllegalStateException if two
            // loaded records give the same key.
            Map<String, DynamicObject> snObjs =  Arrays.stream(sns).collect(Collectors.toMap(k -> k.getString("billid") + "" + k.getString("entryid"),
                    v-> v));

            for (DynamicObject reportbill : bills) {
                String billName = reportbill.getDataEntityType().getName();
                Long billId = reportbill .getLong("id");
                DynamicObjectCollection sumentitys = reportbill.getDynamicObjectCollection("sumentry");

                for (DynamicObject sum : sumentitys) {
                    Long entryId = sum.getLong("id");
                    String key = billId +  "" + entryId;
                    DynamicObject snObj = snObjs.get(key);
                    if (null != snObj){
                        DynamicObjectCollection snEntrys = snObj.getDynamicObjectCollection("entryentity");
                        for (DynamicObject sn :snEntrys) {
                            String snNumber = sn.getString("snnumber");
                            // The values line up with the SQL placeholders. billId, entryId and
                            // billName fill the occupy columns. snNumber matches fnumber,
                            // manufactureid matches fbillid, and the manufacture entry id matches
                            // fsourcebillentryid. The repeated entryId is used to skip files that
                            // this row already occupies.
                            Object[] pa = {billId, entryId, billName, snNumber, sum.getLong("manufactureid"),
                                   sum.getDynamicObject("manufactureentryid").getLong("id") , entryId};
                            params.add(pa);
                        }

                    }
                }
            }
            // The update runs only when at least one matched relation record has serial entries.
            if (params.size() > 0) {
                // 占用目标信息
                DB.executeBatch(DBRoute.basedata, "update t_bd_snmainfile set foccupybillid=?,foccupybillentryid=?,foccupybilltype=? where fnumber = ? and fbillid=? and fsourcebillentryid=? and foccupybillentryid!=?", params);
            }
        }
    }
}
