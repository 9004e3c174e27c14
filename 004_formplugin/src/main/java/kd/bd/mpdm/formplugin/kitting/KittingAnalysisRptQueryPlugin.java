/*
 * Builds the kitting analysis report rows by asking the mrp business service for the kitting
 * result of the selected plan run, then joining the two cached data sets it points to. The service
 * returns cache ids rather than rows. Each id is turned back into a data set, and the two sets are
 * matched on bill type, number, row, bill ids and material, with detail columns renamed to the
 * report's field names.
 */
package kd.bd.mpdm.formplugin.kitting;

import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.servicehelper.DispatchServiceHelper;

public class KittingAnalysisRptQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam queryParam, Object o) throws Throwable {

        // Requires the filter to hold a "planopnumber" base-data value; its id is passed as the
        // log id, with null as the second service argument.
        Long logId = queryParam.getFilter().getDynamicObject("planopnumber").getLong("id");
        // 调用业务接口，实现齐套结果查询
        @SuppressWarnings("unchecked")
        Map<String, String> keyAndCacheId = (Map<String, String>) DispatchServiceHelper.invokeBizService("mmc", "mrp",
                "CPSRptService", "queryCPSResult", new Object[] {logId, null});
        // 获取缓存接口返回的CacheId
        String resultCacheId = keyAndCacheId.get("resultCacheId");
        // Both keys must be present in the returned map, since each id is used directly to fetch a
        // cached set.
        String detailCacheId = keyAndCacheId.get("detailCacheId");
        // 先通过CacheId拿到全量的CachedDataSet
        CachedDataSet resultCachedDataSet = Algo.getCacheDataSet(resultCacheId);
        DataSet resultDataSet = resultCachedDataSet.toDataSet(Algo.create(""), true);
        CachedDataSet detailCachedDataSet = Algo.getCacheDataSet(detailCacheId);
        // Each cached set gets its own fresh Algo context before the two are joined.
        DataSet detailDataSet = detailCachedDataSet.toDataSet(Algo.create(""), true);
        // 齐套在内存中的结果集转前端报表所需结果集，返回
        DataSet dataSet = resultDataSet.join(detailDataSet).on("e_billtypef7", "s_billtypef7").on("e_billno", "s_billno")
                .on("e_billrow", "s_billrow").on("e_billid", "s_billid").on("e_billentryid", "s_billentryid")
                .on("e_material", "s_material")
                .select(new String[] {"e_billid", "e_billentryid", "e_billno", "e_billrow", "e_material", "e_unit", "e_cpsqty",
                        "s_supplyqty as supplyqty", "s_shortageqty as shortageqty", "s_invqty as inventorysupplyqty",
                        "s_wayqty as intransitqty", "s_supplydate as latestsupplydate", "s_existkeypart as isexsitkeypart"})
                .finish();
        // The result keeps the e_ columns from the result set and takes quantities, supply date
        // and the key-part flag from the detail set under report names such as supplyqty and
        // intransitqty.
        return dataSet;
    }
}
