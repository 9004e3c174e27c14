/*
 * Fills the shortage detail entry "shortentity" on opening, for the plan number, top-level
 * material and required date passed in as custom parameters. It asks the MRP "CPSRptService" for
 * the shortage result and reads the cached data set whose id it returns. It keeps only rows for
 * that material whose required date matches the passed date string, then copies each kept row into
 * a new entry row.
 */
package kd.bd.mpdm.report.kitting;

import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.StringUtils;

public class KittingRptCpsShortSingle extends AbstractFormPlugin {

	@SuppressWarnings("unchecked")
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// With no plan number there is nothing to query, so the entry stays empty and the service
		// is never called.
		if (null == formShowParameter.getCustomParam("planopnumber")) {
			return;
		}
		// 调用服务端查询明细数据
		Map<String, String> cpsShortageResult = (Map<String, String>) DispatchServiceHelper.invokeBizService("mmc",
				"mrp", "CPSRptService", "queryCPSShortageResult",
				new Object[] { (Long) formShowParameter.getCustomParam("planopnumber"), null });
		// A "false" flag raises the service's own error message; any other value besides "true"
		// leaves the form empty without an error.
		if ("false".equals(cpsShortageResult.get("success"))) {
			throw new KDBizException(cpsShortageResult.get("errormsg"));
		}
		if ("true".equals(cpsShortageResult.get("success"))) {
			String shortageCacheId = cpsShortageResult.get("shortageCacheId");
			if (StringUtils.isNotEmpty(shortageCacheId)) {
				CachedDataSet cachedDataSet = Algo.getCacheDataSet(shortageCacheId);
				// 取明细行
				DataSet resultDataSet = cachedDataSet
						.toDataSet(Algo.create("DistrPlanCalc:algoCache"), true).where(
								new QFilter("e_topmaterial", "=", formShowParameter.getCustomParam("materialPK")).toString())
						.where(new FilterFunction() {
							// The date is compared as text, so the "requiredate" parameter must be
							// a string in exactly the "yyyy-MM-dd HH:mm:ss" form, for example
							// "2024-01-05 00:00:00"; any other form matches no rows.
							public boolean test(Row row) {
								// A new formatter is made for each row.
								SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								return formatter.format(row.getDate("e_requiredate")).equals(formShowParameter.getCustomParam("requiredate"));
							}

						});
				// 定位到该子件在该日期的明细行
				int i = -1;
				for (Row row : resultDataSet) {
					// The pre-increment makes the first row index 0. Each data row is appended in
					// turn, and all the setValue calls below target that same index.
					this.getModel().insertEntryRow("shortentity", ++i);
					this.getModel().setValue("sh_billno", row.get("e_billno"), i);
					this.getModel().setValue("sh_topmaterial", row.get("e_topmaterial"), i);
					this.getModel().setValue("sh_material", row.get("e_material"), i);
					this.getModel().setValue("sh_unit", row.get("e_unit"), i);
					this.getModel().setValue("sh_requiredate", row.get("e_requiredate"), i);
					this.getModel().setValue("sh_requireqty", row.get("e_requireqty"), i);
					this.getModel().setValue("sh_supplyqty", row.get("e_supplyqty"), i);
					this.getModel().setValue("sh_shortageqty", row.get("e_shortageqty"), i);
					this.getModel().setValue("sh_iskeypart", row.get("e_iskeypart"), i);
				}
				// Closes the data set once the loop has read every row.
				resultDataSet.close();
			}
		}
	}

}
