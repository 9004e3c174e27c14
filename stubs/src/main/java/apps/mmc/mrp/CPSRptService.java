// Stand-in for the planning app's (mmc/mrp) CPSRptService: the results of a kitting (CPS) run, which that app computes
// and this app displays. They are the rows that the store holds for the run (keyed by its mrp_caculate_log id, field
// logid): mrp_cpsresult, one row a demand order row (e_* columns, and the s_* supply totals of that row);
// mrp_cpsshortage, one row a component of an order row (e_* columns); mrp_cpssupply, one row a supply of a component
// (e_* columns). Each answer caches the rows as a kd.bos.algo data set and hands on its cache id.
package apps.mmc.mrp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.CacheHint;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CPSRptService {
    private static final String RESULT = "mrp_cpsresult";
    private static final String SHORTAGE = "mrp_cpsshortage";
    private static final String SUPPLY = "mrp_cpssupply";
    private static final String ORDER_COLUMNS = "e_billtypef7, e_billtype, e_billno, e_billrow, e_billid, e_billentryid, "
            + "e_unit, e_configuredcode, e_tracknumber, e_auxpty, e_requiredate, e_material, e_cpsqty";
    private static final String RESULT_COLUMNS = ORDER_COLUMNS + ", e_cancpsqty, e_cpsdate, e_status";
    private static final String DETAIL_COLUMNS = "e_billtypef7 as s_billtypef7, e_billno as s_billno, "
            + "e_billrow as s_billrow, e_billid as s_billid, e_billentryid as s_billentryid, e_material as s_material, "
            + "s_supplyqty, s_shortageqty, s_invqty, s_wayqty, s_planqty, s_supplydate, s_existkeypart";
    private static final String COMPONENT_COLUMNS = ORDER_COLUMNS + ", e_topmaterial, e_topconfiguredcode, "
            + "e_toptracknumber, e_topauxpty, e_materialattr, e_origindemanddate, e_requireqty, e_supplyqty, "
            + "e_shortageqty, e_iskeypart, e_existkeypart, e_supplydate";
    private static final String SHORTAGE_COLUMNS = COMPONENT_COLUMNS + ", e_invqty, e_wayqty, e_planqty";
    private static final String SUPPLY_COLUMNS = COMPONENT_COLUMNS + ", e_level, e_supplybilltypef7, e_supplybilltype, "
            + "e_supplybillno, e_supplybillrow, e_supplydetail, e_supplier, e_isreseve, e_supplybillid";

    public Map<String, String> queryCPSResult(Long logId, Map<String, Object> params) {
        Map<String, String> answer = answer(logId);
        if ("true".equals(answer.get("success"))) {
            answer.put("resultCacheId", cache(RESULT, RESULT_COLUMNS, run(logId)));
            answer.put("detailCacheId", cache(RESULT, DETAIL_COLUMNS, run(logId)));
        }
        return answer;
    }

    /** params "filter_showtype": A the short components only, B the key parts only. */
    public Map<String, String> queryCPSShortageResult(Long logId, Map<String, Object> params) {
        Map<String, String> answer = answer(logId);
        if ("true".equals(answer.get("success"))) {
            Object showType = params == null ? null : params.get("filter_showtype");
            QFilter filter = run(logId);
            if ("A".equals(showType)) {
                filter.and(new QFilter("e_shortageqty", ">", 0));
            } else if ("B".equals(showType)) {
                filter.and(new QFilter("e_iskeypart", "=", true));
            }
            answer.put("shortageCacheId", cache(SHORTAGE, SHORTAGE_COLUMNS, filter));
        }
        return answer;
    }

    public Map<String, String> queryCPSDetailResult(Long logId, Map<String, Object> params) {
        Map<String, String> answer = answer(logId);
        if ("true".equals(answer.get("success"))) {
            answer.put("detailCacheId", cache(SUPPLY, SUPPLY_COLUMNS, run(logId)));
        }
        return answer;
    }

    /** success true when the store holds result rows of the run, else false with the reason. */
    private static Map<String, String> answer(Long logId) {
        Map<String, String> answer = new HashMap<>(4);
        boolean held = QueryServiceHelper.exists(RESULT, new QFilter[] {run(logId)});
        answer.put("success", String.valueOf(held));
        if (!held) {
            answer.put("errormsg", String.format("运算日志%s没有齐套分析结果。", logId));
        }
        return answer;
    }

    private static QFilter run(Long logId) {
        return new QFilter("logid", "=", logId);
    }

    private static String cache(String entity, String columns, QFilter filter) {
        return QueryServiceHelper.queryDataSet("CPSRptService", entity, columns, new QFilter[] {filter}, null)
                .cache(CacheHint.getDefault()).getCacheId();
    }
}
