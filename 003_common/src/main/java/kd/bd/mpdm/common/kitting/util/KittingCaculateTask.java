/*
 * Runs as a scheduled task that starts a kitting calculation for one kitting analysis and polls
 * the remote calculation log once a second until it leaves status D. It then writes the outcome
 * back to the analysis. The analysis id comes from the task parameter kittingid.
 * KittingCaculateUtil starts the calculation and later turns the cached result rows into a lookup
 * map. Only a finished calculation in status A updates the entry rows and saves the analysis;
 * statuses B and C only write a failure message to the log.
 */
package kd.bd.mpdm.common.kitting.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;

public class KittingCaculateTask extends AbstractTask {
	
	private static Log logger = LogFactory.getLog(KittingCaculateTask.class);

	/**
	 * Column names of the result rows; they match the keys that
	 * KittingCaculateUtil.getOrderKeyAndValues stores for each order entry.
	 */
	private static final String E_CANCPSQTY = "e_cancpsqty";

	private static final String E_CPSQTY = "e_cpsqty";

	private static final String E_REQUIREDATE = "e_requiredate";

	private static final String E_CPSDATE = "e_cpsdate";

	private static final String E_STATUS = "e_status";

	/* (non-Javadoc)
	 * @see kd.bos.schedule.executor.AbstractTask#execute(kd.bos.context.RequestContext, java.util.Map)
	 */
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		// The parameter must be present and parse as a long; otherwise a NullPointerException or
		// NumberFormatException ends the task before any calculation is started.
		Long kittingId = Long.parseLong(params.get("kittingid").toString());
		// Starts the remote calculation, so licence or plan errors surface here as KDBizException
		// before polling begins.
		Long logId = KittingCaculateUtil.getKittingCaculateLogId(kittingId);
		boolean isNeedContinueExe = true;
		Map<String, Object> calculateResult = new HashMap<>();
		while (isNeedContinueExe) {
			try {
				calculateResult = (Map)DispatchServiceHelper.invokeBizService("mmc", "mrp", "IRunCPSService", "queryLogStatus", new Object[]{logId});
				// Concatenating with an empty string turns a missing status into the text null,
				// which is not D and so stops the loop.
				String caculateLogStatus = calculateResult.get("calculatestatus") + "";
				// keep polling while the log is in status D
				isNeedContinueExe = "D".equalsIgnoreCase(caculateLogStatus);
				// The pause also runs after the last query, so a finished calculation still waits
				// one second before write-back.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
				// Restores the interrupt flag and returns without loading or writing anything.
				Thread.currentThread().interrupt();
				return;
			}
		}
		DynamicObject kittinganalysisDyn = BusinessDataServiceHelper.loadSingle(kittingId, "mpdm_kittinganalysis");
		writeBackData(calculateResult, kittinganalysisDyn);
	}
	
	
	private void writeBackData(Map<String, Object> calculateResult, DynamicObject kittinganalysisDyn) {
		logger.info("calculate\u200cResult:" + calculateResult.toString());
		String caculateLogStatus = calculateResult.get("calculatestatus") + "";
		// The calculation log is looked up by the number the status query returned. These two
		// header fields are set for every status, but they are saved only in the A branch.
		kittinganalysisDyn.set("planopnumber", BusinessDataServiceHelper.loadSingle("mrp_caculate_log", new QFilter("number", "=", calculateResult.get("number")).toArray()));
		kittinganalysisDyn.set("kittingexetime", calculateResult.get("startdate"));
		if ("A".equalsIgnoreCase(caculateLogStatus)) {
			Long logId = BusinessDataServiceHelper.loadSingle("mrp_caculate_log", new QFilter("number", "=", calculateResult.get("number")).toArray()).getLong("id");
			Map<String, String> keyAndCacheId = (Map)DispatchServiceHelper.invokeBizService("mmc", "mrp", "CPSRptService", "queryCPSResult", new Object[]{logId, null});
			String cacheId = keyAndCacheId.get("resultCacheId");
			CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId + "");
			DataSet dataSet = cachedDataSet.toDataSet(Algo.create(""), true);
			Map<String, Map<String, Object>> orderKeyAndValues;
			try {
				orderKeyAndValues = KittingCaculateUtil.getOrderKeyAndValues(dataSet);
			} finally {
				dataSet.close();
			}
			DynamicObjectCollection entryentity = kittinganalysisDyn.getDynamicObjectCollection("entryentity");
			for (DynamicObject dyn : entryentity) {
				// This key has the same shape as the one built from e_billid and e_billentryid, so
				// entries and result rows can be matched; order 1001 with entry 5 gives 1001-5.
				String key = dyn.getString("orderid") + "-" + dyn.getString("orderentryid");
				if (orderKeyAndValues.containsKey(key)) {
					Map<String, Object> map = orderKeyAndValues.get(key);
					dyn.set("cankittingqty", map.get(E_CANCPSQTY));
					dyn.set("needkittingqty", map.get(E_CPSQTY));
					dyn.set("estimatekittingdate", map.get(E_CPSDATE));
					dyn.set("requiredate", map.get(E_REQUIREDATE));
					dyn.set("kittingstatus", map.get(E_STATUS));
				}
				// Every entry is marked with analysis status 1, including entries with no matching
				// result row, whose kitting fields keep their previous values.
				dyn.set("analysisstatus", "1");
			}
			SaveServiceHelper.save(new DynamicObject[]{kittinganalysisDyn});
		} else if ("B".equalsIgnoreCase(caculateLogStatus)) {
			logger.info("齐套计算被异常终止，计算失败。");
		} else if ("C".equalsIgnoreCase(caculateLogStatus)) {
			logger.info("齐套计算被手工终止，计算失败。");
		}
	}
	

}
