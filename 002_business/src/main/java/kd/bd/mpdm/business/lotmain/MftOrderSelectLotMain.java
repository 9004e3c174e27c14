/*
 * Passes lot-master-file checks and the selection page through to SplitResBenchService, using the
 * batchno field. It also links bill entries to bd_lot records. matchBillLotId looks at each entry
 * of each bill. Entries that have a lot number and a material but no lot get a bd_lot lookup by
 * number and material, and a match is loaded from cache into lot.
 */
package kd.bd.mpdm.business.lotmain;


import kd.bd.mpdm.business.splitresbench.SplitResBenchService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 工单与领料单的批号主档：是否启用、打开批号主档选择界面，以及提交时按批号匹配批号主档。
 */
public class MftOrderSelectLotMain {

    /**
     * 打开分录当前行批号（batchno）的批号主档选择界面。
     */
    public static void showPageLotMainfileList(IFormPlugin form, IFormView view, IDataModel model, String entryKey) {
        // The selection page always uses batchno as the lot number field of the given entry.
        SplitResBenchService.showPageLotMainfileList(form, view, model, entryKey, "batchno");
    }

    public static boolean isUseLotMainFile() {
        return SplitResBenchService.isUseLotMainFile();
    }

    /**
     * 分录有批号而未关联批号主档时，按物料和批号号码匹配批号主档（bd_lot）并填入 lot。
     */
    public static void matchBillLotId(DynamicObject[] bills, String opKey, String entryKey) {
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entrys) {
                String lotNumber = entry.getString("batchno");
                DynamicObject material = entry.getDynamicObject("material");
                // A blank lot number, a missing material, or an entry that already has a lot
                // leaves the entry unchanged.
                if (lotNumber == null || lotNumber.trim().isEmpty() || material == null || entry.getDynamicObject("lot") != null) {
                    continue;
                }
                DynamicObject master = material.getDynamicObject("masterid");
                // Matches on the material's masterid key when it is set, otherwise on the
                // material's own key.
                Object materialId = master != null ? master.getPkValue() : material.getPkValue();
                QFilter filter = new QFilter("number", "=", lotNumber).and(new QFilter("material", "=", materialId));
                // One query is made per qualifying entry, inside the loop.
                DynamicObject lot = QueryServiceHelper.queryOne("bd_lot", "id", filter.toArray());
                // With no match, lot stays empty and no error is raised.
                if (lot != null) {
                    entry.set("lot", BusinessDataServiceHelper.loadSingleFromCache(lot.get("id"), "bd_lot"));
                }
            }
        }
    }
}
