/*
 * Classifies a bill entry as outbound or inbound from the bill form id and entry id, reads the
 * virtual and initial flags for a few bill types, and builds filters for audited, enabled data. It
 * also resolves the settlement org of manufacturing orgs. isCalCloseTime chains these steps: it
 * maps the manufacturing org to its settlement org through getSettleOrgMapByMftOrg and asks the
 * cal service for that org's period start and close dates. From these it decides whether a close
 * date may be updated and, for a first close, derives an order close date through
 * getOrderClosedate. No state is shared except the logger.
 */
package kd.bd.mpdm.business.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.DateUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 库存单据公共辅助类
 */
public class InvBillHelper {
    /**
     * Traces the period values that isCalCloseTime and getOrderClosedate work with.
     */
    private static final Log logger = LogFactory.getLog(InvBillHelper.class);

    /**
     * 根据单据标识判断分录信息中是否是出库分录
     * @param : billName 单据标识
     * @param : entryName 单据对应的整单物料分录
     * @return : java.lang.boolean
     */
    public static boolean isOutEntry(String billName, String entryName) {
        // A null or empty id throws instead of returning false, so callers must supply both the
        // bill and entry ids.
        if(StringUtils.isEmpty(billName) || StringUtils.isEmpty(entryName)){
            throw new KDBizException(ResManager.loadKDString("单据标识为空，或者单据体标识为空，无法判断是否出库，请确认。", "InvBillHelper_0", "scmc-im-business", new Object[0]));
        }

        boolean isOut = false;

        // Form ids not listed fall to default and are never outbound; transfer, direct transfer
        // and location transfer bills are also listed in isInEntry, so every entry of those bills
        // counts as both out and in.
        switch (billName) {
            case "im_saloutbill": // 销售出库单
            case "im_otheroutbill": // 其他出库单
            case "im_materialreqoutbill": // 材料出库单
            case "im_transoutbill": // 调拨出库单
            case "im_transdirbill": // 直接调拨单
            case "im_locationtransfer": // 货位调拨单
                isOut = true;
                break;
            // For these bill types the entry mapping is the reverse of isInEntry's, so a given
            // entry is either out or in, and any other entry id is neither.
            case "im_assembbill": // 组装单只算转出分录
                if("afterentity".equals(entryName)){
                    isOut = true;
                }
                break;
            case "im_adjustbill": // 形态转换单只算转换前分录
            case "im_disassemblebill": // 拆卸单
                if("billentry".equals(entryName)){ // 转换前分录是出库，转换后分录是入库
                    isOut = true;
                }
                break;
            default:
                break;
        }
        return isOut;
    }

    /**
     * 根据单据标识判断分录信息中是否是入库分录
     * @param : billName 单据标识
     * @param : entryName 单据对应的整单物料分录
     * @return : java.lang.boolean
     */
    public static boolean isInEntry(String billName, String entryName) {
        // Same guard as isOutEntry with the same message text but a different resource key.
        if(StringUtils.isEmpty(billName) || StringUtils.isEmpty(entryName)){
            throw new KDBizException(ResManager.loadKDString("单据标识为空，或者单据体标识为空，无法判断是否出库，请确认。", "InvBillHelper_1", "scmc-im-business", new Object[0]));
        }

        boolean isIn = false;

        // Unlisted form ids, including the sales and other outbound bills, return false.
        switch (billName) {
            case "im_initbill": // 库存初始化单
            case "im_purreceivebill": // 采购收货单
            case "im_purinbill": // 采购入库单
            case "im_otherinbill": // 其他入库单
            case "im_transinbill": // 调拨入库单
            case "im_transdirbill": // 直接调拨单
            case "im_locationtransfer": // 货位调拨单
            case "im_productinbill": // 生产入库单
                isIn = true;
                break;
            case "im_assembbill": // 组装单
                // Assembly bills treat "billentry" as inbound, while adjust and disassemble bills
                // treat it as outbound.
                if("billentry".equals(entryName)){
                    isIn = true;
                }
                break;
            case "im_adjustbill": // 形态转换单只算转换后分录
            case "im_disassemblebill": // 拆卸单只算拆卸完工分录
                if("afterentity".equals(entryName)){  // 转换前分录是出库，转换后分录是入库
                    isIn = true;
                }
                break;
            default:
                break;
        }
        return isIn;
    }
    /**
     *
     * @discription 是否虚拟仓单据
     * @param bill
     */
    public static boolean isVirtualBill(DynamicObject bill){
        // The form id comes from the object's type name; only these four bill types read the
        // stored "isvirtualbill" flag, and every other type is reported as not virtual.
        String formId = bill.getDynamicObjectType().getName();
        switch (formId){
            case "im_purinbill":// 采购入库单
            case "im_transinbill":// 调拨入库单
            case "im_saloutbill":// 销售出库单
            case "im_transoutbill":// 调拨出库单
                return bill.getBoolean("isvirtualbill");
            default:
                return false;
        }
    }
    /**
     *
     * @discription 是否初始化单据
     * @param bill
     */
    public static boolean isInitBill(DynamicObject bill){
        // Only purchase inbound and sales outbound bills carry "isinitbill"; other types give
        // false without reading any field.
        String formId = bill.getDynamicObjectType().getName();
        switch (formId){
            case "im_purinbill":// 采购入库单
            case "im_saloutbill":// 销售出库单
                return bill.getBoolean("isinitbill");
            default:
                return false;
        }
    }

    /**
     * 效期管理，查询有效期间的配置信息filter
     * @param masterId 辅助属性物料id，对应物料id
     * @return QFilter
     */
    public static QFilter getConfigureCodeFilter(Object masterId){
        // Requires status "C" and enable "1" both on the configuration record and on its material,
        // and restricts to the given material id.
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("material.status", "=", "C");
        qFilter.and("material.enable", "=", "1");
        qFilter.and("material.id", "=", masterId);
        return qFilter;
    }

    /**
     * 查询跟踪号查询单据分录行过滤条件
     * @return QFilter
     */
    public static QFilter getTrackNumberFilter(){
        // Same audited/enabled conditions plus a track status of "0".
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and("enable", "=", "1");
        qFilter.and("trackstatus", "=", "0");
        return qFilter;
    }

    /**
     * 根据生产组织获取结算组织
     * @param mftOrgId 生产组织
     * @return Map<Long,Long>
     */
    public static Map<Long,Long> getSettleOrgMapByMftOrg(Set<Long> mftOrgId) {
        // Keyed by manufacturing org id; a null or empty input returns this empty map without
        // querying.
        Map<Long,Long> map=new HashMap<>(16);
        if(mftOrgId==null){
            return map;
        }else if(mftOrgId.isEmpty()){
            return map;
        }
        String algoKey = "query-bos_org";
        QFilter[] qfs ={new QFilter("id","in",mftOrgId)};
        // Reads only the id and the accounting flag of the requested orgs from bos_org.
        DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_org", "id,fisaccounting", qfs, null);
        // Holds the exception thrown in the loop, so a failure while closing the data set is
        // attached as suppressed rather than replacing it, as try-with-resources would do.
        Throwable e = null;
        try{
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long orgId = next.getLong("id");
                // An org that is itself an accounting org settles to itself.
                if(next.getBoolean("fisaccounting")){
                    map.put(orgId,orgId);
                }else {
                    // Otherwise the lookup goes from the produce view to the accounting view from
                    // the "fromorg" side, trying the default relation first, then the first
                    // business relation, then the org's company.
                    OrgRelationParam orgParam = new OrgRelationParam();
                    orgParam.setToViewType(OrgViewTypeEnum.IS_PRODUCE.getViewType());
                    orgParam.setFromViewType(OrgViewTypeEnum.IS_ACCOUNTING.getViewType());
                    orgParam.setDirectViewType("fromorg");
                    orgParam.setOrgId(orgId);
                    long defaultOrgRelation = OrgUnitServiceHelper.getDefaultOrgRelation(orgParam);
                    if(defaultOrgRelation == 0L){
                        List<Long> bizRelationOrgIds = OrgUnitServiceHelper.getBizRelationOrgIds(orgParam);
                        if(bizRelationOrgIds != null && !bizRelationOrgIds.isEmpty()) {
                            defaultOrgRelation = bizRelationOrgIds.get(0);
                        }
                    }
                    if(defaultOrgRelation==0L){
                        Map<String, Object> orgmap = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
                        // When no company is found, 0L is used, so an org can end up mapped to 0;
                        // isCalCloseTime treats a value that is not positive as having no
                        // settlement org.
                        Object fromOrg = (orgmap == null || orgmap.isEmpty())?0L: orgmap.get("id");
                        defaultOrgRelation = (Long)fromOrg;
                    }
                    map.put(orgId,defaultOrgRelation);
                }
            }
        }catch (Throwable e1) {
            e = e1;
            throw e1;
        }finally {
            if(dataSet != null){
                if(e != null){
                    try{
                        dataSet.close();
                    }catch (Throwable e1){
                        e.addSuppressed(e1);
                    }
                }else{
                    dataSet.close();
                }
            }
        }
        return map;
    }

    /**
     * Returns a map that always holds "isUpdateCloseDate". "orderClosedate" is added only when a
     * settlement org is found, the cal service returns a start date for it, and
     * beforeCloseBookDate is null.
     */
    public static Map<String, Object> isCalCloseTime(Long mftOrgId, Map<String, Object> closeMap, Date beforeCloseBookDate) {
        Date shortbeforeCloseBookDate;
        Map<String, Object> resultMap=new HashMap<>(16);
        // Stays true whenever the settlement org or its period data cannot be found.
        Boolean isUpdateCloseDate=Boolean.TRUE;

        // 获取当前结算组织最开始的锁定期
        Set<Long> ownerIds=new HashSet<>(8);
        ownerIds.add(mftOrgId);
        Map<Long, Long> settleOrgMapByMftOrg = getSettleOrgMapByMftOrg(ownerIds);
        // A null or 0 settlement org skips the whole period check.
        Long calorgId=settleOrgMapByMftOrg.get(mftOrgId);
        if(calorgId!= null && calorgId > 0){
            ownerIds.clear();
            ownerIds.add(calorgId);
            // Remote call to the fi/cal CalCloseService with a one-element owner set; the result
            // holds "startDate" and "closeDate" maps from org id to arrays whose first element is
            // the date.
            Map<String, Map<Long, Object[]>> ownerCloseDate =  (Map<String, Map<Long, Object[]>>)DispatchServiceHelper.invokeBizService("fi",
                    "cal", "CalCloseService", "getOwnerCloseDate", new Object[]{ownerIds});
            if(ownerCloseDate != null){
                Map<Long, Object[]> startDateMap = ownerCloseDate.get("startDate");
                Map<Long, Object[]> closeDate = ownerCloseDate.get("closeDate");
                logger.info("期间----startDateMap："+ ownerCloseDate+"---calorgId--"+calorgId+"----closeDate---"+closeDate);
                // A missing or empty entry for the org leaves the defaults in place.
                Object[] objects = startDateMap.get(calorgId);
                if((objects != null && objects.length > 0)){
                    Date startDate = (Date)objects[0];
                    logger.info("期间----startDate："+ startDate);
                    // The previous close book date is passed through DateUtils.getShortDate before
                    // it is compared with the period start.
                    shortbeforeCloseBookDate = beforeCloseBookDate != null ? DateUtils.getShortDate(beforeCloseBookDate) : beforeCloseBookDate;
                    // 出库时间不为NULL并且老出库时间在当前锁定期前的禁止更新期间
                    if(startDate != null && shortbeforeCloseBookDate != null && shortbeforeCloseBookDate.before(startDate)){
                        isUpdateCloseDate=Boolean.FALSE;
                    }

                    // The order close date is derived only when there is no previous close book
                    // date.
                    if(beforeCloseBookDate == null) {
                        // FI期间 -- 系统公用的期间
                        Date orderClosedate = getOrderClosedate(closeDate, closeMap, calorgId);
                        resultMap.put("orderClosedate",orderClosedate);
                    }
                }
            }
        }
        resultMap.put("isUpdateCloseDate",isUpdateCloseDate);
        logger.info("期间----isUpdateCloseDate："+ isUpdateCloseDate+"------beforeCloseBookDate："+beforeCloseBookDate);
        return resultMap;
    }

    /**
     * Picks the order close date from closeMap's "closetime" and "closebookdate" and the org's FI
     * close date; closeMap must contain both keys as Date values.
     */
    public static Date getOrderClosedate(Map<Long, Object[]> closeDate, Map<String, Object> closeMap, Long calorgId) {
        Date closetime = (Date) closeMap.get("closetime");
        Date closebookdate = (Date) closeMap.get("closebookdate");
        logger.info("期间----closetime："+ closetime+"------closebookdate："+closebookdate);
        // FI期间即最早锁定期（最早未打开的期间）
        Date orderClosedata = closebookdate;
        // SCM期间即业务日期最小值（已关闭的期间，并且小于某个FI的期间）
        if(closeDate != null && !closeDate.isEmpty() && closeDate.get(calorgId) != null && closebookdate != null) {
            Object[] objects1 = closeDate.get(calorgId);
            if(objects1.length > 0){
                Date closefiDate = (Date)objects1[0];
                // 获取FI最早一个打开期间
                Calendar cal3 = Calendar.getInstance();
                cal3.setTime(closefiDate);
                // Moves one day past the FI close date; Calendar is lenient by default, so a day
                // past month end rolls into the next month.
                cal3.set(Calendar.DATE, cal3.get(Calendar.DATE) + 1);
                Date closefiDateAdd = cal3.getTime();
                logger.info("期间----closefiDateAdd："+ closefiDateAdd+"---closefiDate---"+closefiDate);
                // When both dates fall before that next day, the next day wins. When the book date
                // is earlier but closetime is later, closetime wins. Otherwise, including a
                // closetime equal to the next day, the result stays closebookdate.
                if(closebookdate.before(closefiDateAdd) && closetime.before(closefiDateAdd)) {
                    orderClosedata = closefiDateAdd;
                }else if(closebookdate.before(closefiDateAdd) && closetime.after(closefiDateAdd)){
                    orderClosedata = closetime;
                }
            }
        } else {
            orderClosedata = closetime;
        }
        logger.info("期间----orderClosedata："+ orderClosedata);
        return orderClosedata;
    }
}
