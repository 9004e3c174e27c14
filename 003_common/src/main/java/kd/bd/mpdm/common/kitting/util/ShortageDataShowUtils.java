/*
 * Loads kitting shortage analysis results into entry grids on a form or report. Each of the three
 * filling methods asks the mrp CPSRptService, through DispatchServiceHelper, for a map of cache
 * ids and opens the cached data set it names. When entryIds is not empty, it keeps only rows whose
 * e_billentryid is in that set, then clears the target grid and batch-inserts rows between
 * beginInit and endInit before refreshing that grid. fillingShortageAnalysisData runs the shortage
 * detail, shortage summary and supply detail steps in that order. setOrderEntryValue queries order
 * entries into a report grid, then copies production order values into each row.
 */
package kd.bd.mpdm.common.kitting.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.IReportView;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ShortageDataShowUtils
{
	
	/**
	 * Grid key that setOrderEntryValue uses to clear, insert, read back and refresh the order
	 * entries.
	 */
	private static final String ENTRYENTITY_RPT = "entryentity_rpt";
	private static Log logger = LogFactory.getLog(ShortageDataShowUtils.class);
	
	/**
	 * entryIds must not be null; an empty set means every row of the analysis result is shown in
	 * all three grids.
	 */
	public static void fillingShortageAnalysisData(Long logId, IFormView view, IDataModel dataModel, Set<Long> entryIds)
	{
		//缺料明细
		fillingShortageDetail(logId, view, dataModel,entryIds);
		
		//缺料汇总：指定几个要汇总的属性
		Set<String> fields = new HashSet<String> (); 
		// The summary groups on these keys plus e_unit, which fillingShortageTotal adds to this
		// same set, so the set passed there must be mutable.
		fields.add("e_material");
		fields.add("e_configuredcode");
		fields.add("e_tracknumber");
		fields.add("e_auxpty");
		fillingShortageTotal(fields,logId, view,entryIds);
		
		//亏料明细
		fillingSupplyDetail (logId, view,entryIds);
		
	}
	
	
	/*
	 * 亏料明细
	 */
	public static void fillingSupplyDetail (Long logId, IFormView view,Set<Long> entryIds)
	{
		// Unlike the shortage queries, no parameter map is passed, so the display options do not
		// narrow this result; the service reply is read under its detailCacheId key.
		Map<String, String> keyAndCacheId = (Map<String, String>) DispatchServiceHelper.invokeBizService("mmc", "mrp", "CPSRptService",
              	"queryCPSDetailResult", new Object[] { logId, null });
		String cacheId = keyAndCacheId.get("detailCacheId");
		CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
		DataSet dataSet = cachedDataSet.toDataSet(Algo.create(""), true);
		
		//只展现筛选的主单分录 数据
		if (!entryIds.isEmpty())
		{
			dataSet = dataSet.filter(new FilterFunction()
			{
				@Override
				public boolean test (Row row)
				{
					return entryIds.contains(row.getLong("e_billentryid"));
				}
			});
		}
		AbstractFormDataModel  model = (AbstractFormDataModel) view.getModel();
		// The old rows are deleted and the new rows inserted inside this init bracket, and the
		// grid is refreshed only after endInit.
		model.beginInit();
		// Clearing first makes each call replace the grid contents instead of appending to the
		// previous result.
		model.deleteEntryData("supplydetailentryentity");
		
		// Values are matched to fields by position, so each addRow array must list its 31 values
		// in this field order; for example, the last field, sp_se_billentryid, receives
		// e_billentryid.
		TableValueSetter vs = new TableValueSetter();  

  		vs.addField("sp_ebilltype");
  		vs.addField("sp_suordernumber");
  		vs.addField("sp_eorderseq");
  		vs.addField("sp_sumateriel");
  		vs.addField("sp_configuredcode");
  		vs.addField("sp_tracknumber");
  		vs.addField("sp_e_topauxpty");
  		vs.addField("sp_subaseunit");
  		vs.addField("sp_level");
  		vs.addField("sp_susubitemnumber");
  		vs.addField("sp_materialattr");
  		vs.addField("sp_subitemconfiguredcode");
  		vs.addField("sp_subitemtracknumber");
  		vs.addField("sp_e_auxpty");
  		vs.addField("sp_subdemandqty");
  		vs.addField("sp_subdemanddate");
  		vs.addField("sp_e_origindemanddate");
  		vs.addField("sp_sushortageqty");
  		vs.addField("sp_suiskeypart");
  		vs.addField("sp_suisexsitkeypart");
  		vs.addField("sp_supplybilltype");
  		vs.addField("sp_esupplybilltype");
  		vs.addField("sp_e_supplyqty");
  		vs.addField("sp_susupplydate");
  		vs.addField("sp_supplybillno");
  		vs.addField("sp_supplybillseq");
  		vs.addField("sp_supplydetail");
  		
  		vs.addField("sp_supplier");
  		vs.addField("sp_e_isreseve");
  		vs.addField("sp_e_supplybillid");
  		vs.addField("sp_se_billentryid");
  		
  		for (Row row: dataSet)
  		{
  			vs.addRow(new Object[] {
	  			row.get("e_billtype"), 
	  			row.get("e_billno"),
	  			row.get("e_billrow"),
	  			row.get("e_topmaterial"),//父件物料
	  			row.get("e_topconfiguredcode"), //父件配置
	  			row.get("e_toptracknumber"), //父件跟踪号
	  			row.get("e_topauxpty"), //父件辅助属性
	  			row.get("e_unit"),//单位
	  			row.get("e_level"), //层级
	  			row.get("e_material"),//子项物料
	  			row.get("e_materialattr"),//子项属性
	  			row.get("e_configuredcode"), //子项配置
	  			row.get("e_tracknumber"), //子项跟踪号
	  			row.get("e_auxpty"),  //子项辅助属性
	  			row.get("e_requireqty"), //子项需求数量
	  			row.get("e_requiredate"), //子项最迟日期
	  			row.get("e_origindemanddate"),//子项原始日期
	  			row.get("e_shortageqty"), //子项缺料数量
	  			row.get("e_iskeypart"), //子项是否关键件
	  			row.get("e_existkeypart"), //子项存在关键件
	  			row.get("e_supplybilltypef7"), //供给类型
	  			row.get("e_supplybilltype"), //供给名称
	  			row.get("e_supplyqty"), //供给数量
	  			row.get("e_supplydate"), //供给日期
	  			row.get("e_supplybillno"), //供给单号
	  			row.get("e_supplybillrow"), //供给单行号
	  			row.get("e_supplydetail"), //供给明细
	  			row.get("e_supplier"), //供货商
	  			row.get("e_isreseve"), //是否预留
	  			row.get("e_supplybillid"), //供给id
	  			row.get("e_billentryid") //主单分录id
	  		}
  			);
  		}
  		
  		// The rows have already been copied into vs, so the data set can be closed before the grid
  		// is written.
  		dataSet.close();
  		model.batchCreateNewEntryRow("supplydetailentryentity", vs);
  		model.endInit();
  		view.updateView("supplydetailentryentity");
	}
	
	/**
	 * 计算缺料汇总
	 * @param view
	 */
	public static void fillingShortageTotal (Set<String> fields, Long logId,IFormView view,Set<Long> entryIds)
	{
		// The parameter map stays empty, so the totals cover every shortage row whatever the
		// displayshortage and displaykeypart options say.
		Map<String, Object> params = new HashMap<String, Object>();
		Map<String, String> keyAndCacheId = (Map<String, String>) DispatchServiceHelper.invokeBizService("mmc", "mrp", "CPSRptService",
              	"queryCPSShortageResult", new Object[] { logId, params });
		String cacheId = keyAndCacheId.get("shortageCacheId");
		CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
		DataSet dataSet = cachedDataSet.toDataSet(Algo.create(""), true);
		
		//只展现筛选的主单分录 数据
		if (!entryIds.isEmpty())
		{
			dataSet = dataSet.filter(new FilterFunction()
			{
				@Override
				public boolean test (Row row)
				{
					return entryIds.contains(row.getLong("e_billentryid"));
				}
			});
		}
		// Adding e_unit to the keys keeps quantities in different units in separate rows; this
		// changes the caller's set.
		fields.add("e_unit");
		// Yields one row for each distinct key combination; two rows with the same material,
		// configuration, track number, auxiliary property and unit, with shortages 3 and 5, become
		// one row with shortage 8.
		dataSet = dataSet
  			.groupBy(fields.toArray(new String[0]))
  			.sum("e_requireqty")
  			.sum("e_supplyqty")
  			.sum("e_shortageqty")
  			.sum("e_invqty")
  			.sum("e_wayqty")
  			.sum("e_planqty")
  			.finish();
		
		dataSet.getRowMeta().getFields();
  		
  		AbstractFormDataModel  model = (AbstractFormDataModel) view.getModel();
		model.beginInit();
		
		model.deleteEntryData("shortagetotalentryentity");
		
		TableValueSetter vs = new TableValueSetter();  

  		// The first eight columns are fixed; an optional column is added only when its key was
  		// grouped on, and the row loop appends values under the same tests in the same order, so
  		// positions stay aligned. The four keys from fillingShortageAnalysisData give 11 columns.
  		vs.addField("tp_tomateriel");
	  	vs.addField("tp_tobaseunit");
	  	vs.addField("tp_demandqty");
	  	vs.addField("tp_totalsupplyqty");
	  	vs.addField("tp_toshortageqty");
	  	vs.addField("tp_toinventorysupplyqty");
	  	vs.addField("tp_tointransitqty");
	  	vs.addField("tp_planqty");
  		
	  	if (fields.contains("e_configuredcode"))
	  	{
	  		vs.addField("tp_toconfiguredcode");
	  	}
	  	if (fields.contains("e_tracknumber"))
	  	{
	  		vs.addField("tp_totracknumber");
	  	}
	  	if (fields.contains("e_auxpty"))
	  	{
	  		vs.addField("tp_toauxpty");
	  	}
  		
  		for (Row row: dataSet)
  		{
  			// The capacity is only a starting size; a row holds 8 to 11 values depending on the
  			// grouping keys.
  			List<Object> list = new ArrayList<Object>(12);
  			list.add(row.get("e_material"));
  			list.add(row.get("e_unit"));
  			list.add(row.get("e_requireqty"));
  			list.add(row.get("e_supplyqty"));
  			list.add(row.get("e_shortageqty"));
  			list.add(row.get("e_invqty"));
  			list.add(row.get("e_wayqty"));
  			list.add(row.get("e_planqty"));

  			if (fields.contains("e_configuredcode"))
  			{
  				list.add(row.get("e_configuredcode"));
  			}
  			if (fields.contains("e_tracknumber"))
  			{
  				list.add(row.get("e_tracknumber"));
  			}
  			if (fields.contains("e_auxpty"))
  			{
  				list.add(row.get("e_auxpty"));
  			}
  			
  			vs.addRow(list.toArray(new Object[0]));
  		}
  		
  		dataSet.close();
  		model.batchCreateNewEntryRow("shortagetotalentryentity", vs);
  		model.endInit();
  		view.updateView("shortagetotalentryentity");
	}
	
	
	/**
	 * 计算缺料明细
	 * @param view
	 */
	public static void fillingShortageDetail (Long logId, IFormView view, IDataModel dataModel, Set<Long> entryIds)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		// Both option values are cast and unboxed, so a null value throws NullPointerException
		// here.
		boolean displayshortage = (boolean) dataModel.getValue("displayshortage");
		boolean displaykeypart = (boolean) dataModel.getValue("displaykeypart");
		
		// String concatenation passes the group type as text; a null value becomes the text
		// "null".
		params.put("groyptype", dataModel.getValue("groyptype") + "");
		if (displayshortage)
		{
			//过滤缺料数据
			params.put("filter_showtype", "A");
		}
		
		// This test runs after the shortage option, so when both options are set, "B" overwrites
		// "A" and the key part filter is the one sent.
		if (displaykeypart)
		{
			//过滤关键件数据
			params.put("filter_showtype", "B");
		}
		logger.info("entryIds:" + entryIds.toString());
		logger.info("logId:" + logId);
		logger.info("params:" + params.toString());
		Map<String, String> keyAndCacheId = (Map<String, String>) DispatchServiceHelper.invokeBizService("mmc", "mrp", "CPSRptService",
              	"queryCPSShortageResult", new Object[] { logId, params });
		String cacheId = keyAndCacheId.get("shortageCacheId");
		CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
		DataSet dataSet = cachedDataSet.toDataSet(Algo.create(""), true);
		
		//只展现筛选的主单分录 数据
		if (!entryIds.isEmpty())
		{
			dataSet = dataSet.filter(new FilterFunction()
			{
				@Override
				public boolean test (Row row)
				{
					return entryIds.contains(row.getLong("e_billentryid"));
				}
			});
		}
		
		// Rows are written into the dataModel argument, while the final refresh goes through view.
		AbstractFormDataModel  absmodel = (AbstractFormDataModel) dataModel;
		absmodel.beginInit();
		absmodel.deleteEntryData("shortagedetailentryentity");
		
		TableValueSetter vs = new TableValueSetter();  

  		// The 24 columns are filled by position: for example, e_cpsqty fills dt_deneedkittingqty
  		// in ninth place, and e_topmaterial fills dt_subitemnumber in fourth place.
  		vs.addField("dt_sourcebilltype");
  		vs.addField("dt_deordernumber");
  		vs.addField("dt_debillrow");
  		vs.addField("dt_subitemnumber");
  		vs.addField("dt_proconfiguredcode");
  		vs.addField("dt_protracknumber");
  		vs.addField("dt_topauxpty");
  		vs.addField("dt_debaseunit");
  		vs.addField("dt_deneedkittingqty");
  		vs.addField("dt_e_material");
  		vs.addField("dt_e_materialattr");
  		vs.addField("dt_e_configuredcode");
  		vs.addField("dt_e_tracknumber");
  		vs.addField("dt_e_auxpty");
  		vs.addField("dt_e_requiredate");
  		vs.addField("dt_e_origindemanddate");
  		vs.addField("dt_desupplyqty");
  		vs.addField("dt_deshortageqty");
  		vs.addField("dt_deinventorysupplyqty");
  		vs.addField("dt_deintransitqty");
  		vs.addField("dt_e_planqty");
  		vs.addField("dt_delatestsupplydate");
  		vs.addField("dt_keypart");
  		vs.addField("dt_e_existkeypart");
  		
  		for (Row row: dataSet)
  		{
  			vs.addRow(new Object[] {
	  			row.get("e_billtype"), 
	  			row.get("e_billno"),
	  			row.get("e_billrow"),
	  			row.get("e_topmaterial"),//父件物料
	  			row.get("e_topconfiguredcode"), //父件配置
	  			row.get("e_toptracknumber"), //父件跟踪号
	  			row.get("e_topauxpty"), //父件辅助属性
	  			row.get("e_unit"),//单位
	  			row.get("e_cpsqty"), //子项需求数量
	  			
	  			row.get("e_material"),//子项物料
	  			row.get("e_materialattr"),//子项属性
	  			row.get("e_configuredcode"), //子项配置
	  			row.get("e_tracknumber"), //子项跟踪号
	  			row.get("e_auxpty"),  //子项辅助属性
	  			row.get("e_requiredate"), //子项最迟日期
	  			row.get("e_origindemanddate"),//子项原始日期
	  			row.get("e_supplyqty"), //子项供给数量
	  			row.get("e_shortageqty"), //子项缺料数量
	  			row.get("e_invqty"), //子项可用数量
	  			row.get("e_wayqty"), //子项在途数量
	  			row.get("e_planqty"), //	已安排的生产申请数量
	  			row.get("e_supplydate"), //子项最近供给日期
	  			
	  			row.get("e_iskeypart"), //子项是否关键件
	  			row.get("e_existkeypart") //子项存在关键件
	  		}
  			);
  		}
  		
  		dataSet.close();
  		absmodel.batchCreateNewEntryRow("shortagedetailentryentity", vs);
  		absmodel.endInit();
  		view.updateView("shortagedetailentryentity");
	}
	
	/**
	 * Rebuilds the report's order grid from mpdm_kittinganalysis entries that match qfilters,
	 * sorted by billno and then entry id. It then fills production order columns row by row and
	 * returns the number of rows queried.
	 */
	public static int setOrderEntryValue(List<QFilter> qfilters,IReportView view){
		// Order entry ids grouped by bill type, which is the form
		// MftOrderUtil.getEntryIdAndMftEntryInfo takes for its lookup.
		Map<String, Set<Long>> orderTypeAndEntryIds = new HashMap<>();
		int orderEntrySize = 0;
		//订单分录
		AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
		model.beginInit();
		model.deleteEntryData(ENTRYENTITY_RPT);
		TableValueSetter vs = new TableValueSetter();
		vs.addField("priority");
		vs.addField("billtype");
		vs.addField("orderno");
		vs.addField("orderseq");
		vs.addField("productid");
  		vs.addField("transactiontype");
  		vs.addField("baseqty");
  		vs.addField("baseunitid");
  		vs.addField("needkittingqty");
  		vs.addField("cankittingqty");
		
		vs.addField("requiredate");
  		vs.addField("estimatekittingdate");
		
  		vs.addField("kittingstatus");
  		vs.addField("orderid");
  		vs.addField("orderentryid");
		
  		String algoKey = ShortageDataShowUtils.class.getName() + ".setOrderEntryValue";
  		String selectFields = "entryentity.priority priority,entryentity.billtype billtype,entryentity.orderno orderno,entryentity.orderseq orderseq,entryentity.productid productid,entryentity.transactiontype transactiontype,entryentity.baseqty baseqty,entryentity.baseunitid baseunitid,entryentity.needkittingqty needkittingqty,entryentity.cankittingqty cankittingqty,entryentity.requiredate requiredate,entryentity.estimatekittingdate estimatekittingdate,entryentity.kittingstatus kittingstatus,entryentity.orderid orderid,entryentity.orderentryid orderentryid";
		// Try-with-resources closes the query data set even if filling vs throws; each select
		// alias matches the name read in the loop.
		try(DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "mpdm_kittinganalysis", selectFields, qfilters.toArray(new QFilter[0]), "billno,entryentity.id" ))
		{
			for(Row entry : dataSet)
			{
				// Creates the set for a bill type the first time that type appears; a repeated
				// entry id is stored once, but orderEntrySize still counts every row.
				orderTypeAndEntryIds.computeIfAbsent(entry.getString("billtype"), k -> new HashSet<>()).add(entry.getLong("orderentryid"));
				orderEntrySize++;
				vs.addRow(new Object[]{
						entry.get("priority"),
						entry.get("billtype"),
						entry.get("orderno"),
						entry.get("orderseq"),
						entry.get("productid"),
						entry.get("transactiontype"),
						entry.get("baseqty"),
						entry.get("baseunitid"),
						entry.get("needkittingqty"),
						entry.get("cankittingqty"),
						entry.get("requiredate"),
						entry.get("estimatekittingdate"),
						entry.get("kittingstatus"),
						entry.get("orderid"),
						entry.get("orderentryid")
				});
				
			}		
		}
		// endInit runs before the setValue loop, so the per-row values are set after init has
		// ended.
		model.batchCreateNewEntryRow(ENTRYENTITY_RPT, vs);
		model.endInit();
		
		//更新生产订单相关字段
		Map<Long, Map<String, Object>> entryIdAndMftEntryInfo = MftOrderUtil.getEntryIdAndMftEntryInfo(orderTypeAndEntryIds);
		DynamicObjectCollection collection = view.getModel().getEntryEntity(ENTRYENTITY_RPT);
		for(int i = 0; i < collection.size();i++){
			// Every grid row's orderentryid must have a key in the returned map; otherwise map is
			// null and the next line throws NullPointerException.
			Map<String, Object> map = entryIdAndMftEntryInfo.get(((DynamicObject) collection.get(i)).getLong("orderentryid"));
			
			// The index i is the grid row read from the same collection, so each value goes onto
			// the row whose orderentryid was looked up.
			view.getModel().setValue("planbegintime", map.get("planbegintime"),i);
			view.getModel().setValue("planendtime", map.get("planendtime"),i);
			view.getModel().setValue("bomid_id", map.get("bomid"),i);
			view.getModel().setValue("planstatus", map.get("planstatus"),i);
			view.getModel().setValue("taskstatus", map.get("taskstatus"),i);
			view.getModel().setValue("bizstatus", map.get("bizstatus"),i);
			view.getModel().setValue("pickstatus", map.get("pickstatus"),i);
			view.getModel().setValue("pickingpairs", map.get("pickingpairs"),i);
		}
		// One refresh after both the batch insert and the per-row values shows the grid in its
		// final state.
		view.updateView(ENTRYENTITY_RPT);
		
		// Counts the rows read from the query, which is also the number of rows inserted into the
		// grid.
		return orderEntrySize;
	}
}
