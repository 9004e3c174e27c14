/*
 * Runs a kitting analysis report form. After a query, afterQuery loads the work-order entries of
 * the analysis bill named in head_cps_number, filtered by the material and required-date range. It
 * then fills the shortage detail, shortage total and supply detail grids for those entries.
 * processRowData overwrites each report row's in-transit and inventory quantities with sums keyed
 * by material plus the dimensions chosen in head_dimension. The entryIds field carries the
 * order-entry ids currently in focus between afterQuery, cell clicks, row clicks and the
 * display-option handlers. Toolbar operations export the four grids to xlsx, run begin-work or
 * release, open a push-down dialog, or create reserve records.
 */
package kd.bd.mpdm.report.kitting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.kitting.util.DateUtil;
import kd.bd.mpdm.common.kitting.util.ExcelUtils;
import kd.bd.mpdm.common.kitting.util.ShortageDataShowUtils;
import kd.bd.mpdm.common.mftorder.utils.MftOrderToProorderUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 成套分析
 */
public class KittingRptCps extends AbstractReportFormPlugin implements CellClickListener,RowClickEventListener, HyperLinkClickListener {
	/**
	 * Resource project passed to every ResManager.loadKDString lookup in this class, so all
	 * prompts, sheet names and headers resolve from the same resource bundle.
	 */
	private static final String PRJ_NAME = "bd-mpdm-report";
	/**
	 * Panel that holds the shortage grids. It stays hidden until a query or cell click finds at
	 * least one order entry for the analysis bill.
	 */
	private static final String SHORTAGEDATA = "shortagedata";
	/**
	 * Work-order entry grid. Its orderentryid, orderid, orderno and billtype columns drive the
	 * shortage refresh, the export's first sheet and every toolbar operation.
	 */
	private static final String ENTRYENTITY_RPT = "entryentity_rpt";
	/**
	 * Shared by all instances. Used only to record IO failures while building the export file.
	 */
	private static Log logger = LogFactory.getLog(KittingRptCps.class);

	/**
	 * Order-entry ids whose shortage data is on screen. afterQuery and cellClick replace it with
	 * every row of the entry grid, and entryRowClick clears and refills it from the selected rows.
	 * The three display-option handlers reuse it when they refill the shortage grids. It starts
	 * empty and is never set to null.
	 */
	private Set<Long> entryIds = new HashSet<>();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ReportList reportList = getControl("reportlistap");
		reportList.addCellClickListener(this);
		EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY_RPT);
		entryGrid.addRowClickListener(this);
		entryGrid.addHyperClickListener(this);
	}

	@Override
	public void setMergeColums(List<String> columns) {
		// invqty and wayqty are added to the merged columns; processRowData overwrites both values
		// for each row.
		super.setMergeColums(columns);
		columns.add("invqty");
		columns.add("wayqty");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getView().setEnable(false, new String[]{"shortagedetailentryentity", "shortagetotalentryentity", "supplydetailentryentity", ENTRYENTITY_RPT});
		this.getView().setVisible(false, new String[]{SHORTAGEDATA});
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		ReportList control = this.getControl("reportlistap");
		int size = control.getTotalRecords();
		if (size > 0) {
			this.getView().setVisible(true, new String[]{SHORTAGEDATA});
			// These filters target the analysis bill, not the report rows: bill number, optional
			// material master ids and the required-date bounds.
			List<QFilter> qfilters = getQfilters(queryParam);
			// The returned count is what decides between filling the shortage data and hiding the
			// panel.
			int orderEntrySize = ShortageDataShowUtils.setOrderEntryValue(qfilters, this.getView());
			if (orderEntrySize > 0) {
				// planopnumberid caches the analysis log id in the model. When it is still 0,
				// getLogIdByCpsNumber looks it up from the bill and writes it back, so later
				// clicks can read it directly.
				Long logId = (Long)this.getModel().getValue("planopnumberid");
				if (logId == 0) {
					logId = getLogIdByCpsNumber();
				}
				// The set is rebuilt from every row now in the entry grid, so the shortage grids
				// cover all order entries of the query until a row or cell is clicked.
				entryIds = getEntryIds();
				ShortageDataShowUtils.fillingShortageAnalysisData(logId, this.getView(), this.getModel(), entryIds);
			} else {
				this.getView().setVisible(false, new String[]{SHORTAGEDATA});
			}
		} else {
			this.getView().setVisible(false, new String[]{SHORTAGEDATA});
		}
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
		// Both maps are rebuilt with fresh database queries on every call, so each processed batch
		// of rows triggers them again.
		Map<String, BigDecimal> materialAndZQty = getMaterialAndZQty();
		Map<String, BigDecimal> materialAndBal = getMaterialAndBal();
		// Concatenating with "" turns a null value into the text "null", for which all three
		// contains checks are false and the key is the material id alone.
		String head_dimension = this.getModel().getValue("head_dimension") + "";
		for (DynamicObject row : rowData) {
			String key = row.getLong("material.id") + "";
			if (head_dimension.contains("auxproperty")) {
				key = key + "-" + row.getLong("auxproperty.id");
			}
			if (head_dimension.contains("configuredcode")) {
				key = key + "-" + row.getLong("configuredcode.id");
			}
			if (head_dimension.contains("tracknumber")) {
				key = key + "-" + row.getLong("tracknumber.id");
			}
			if (materialAndZQty.containsKey(key)) {
				row.set("wayqty", materialAndZQty.get(key));
			}
			if (materialAndBal.containsKey(key)) {
				row.set("invqty", materialAndBal.get(key));
			}
		}
	}

	/**
	 * Sums real-time inventory for the products of the analysis bill. The bill's inventory status,
	 * type, warehouse and location choices become filters on im_inv_realbalance. Rows are then
	 * grouped by the chosen dimensions, summing baseqty. The map is empty when no bill has that
	 * number.
	 */
	private Map<String, BigDecimal> getMaterialAndBal() {
		Map<String, BigDecimal> materialAndBal = new HashMap<>();
		String cpsNumber = this.getModel().getValue("head_cps_number") + "";
		// Only the product ids and inventory-scope fields are loaded, which is all the filters and
		// material list below need.
		DynamicObject one = BusinessDataServiceHelper.loadSingle("mpdm_kittinganalysis", "entryentity.productid,invstatus,invtype,invscopeentity.warehouse,invscopeentity.location", new QFilter("billno", "=", cpsNumber).toArray());
		if (one != null) {
			// The overload taking the bill builds the inventory-scope filters. The overload taking
			// the query parameter builds the report filters.
			List<QFilter> qfilters = getQfilters(one);
			String algoKey = "kd.bd.mpdm.report.kitting.KittingRptCps.getMaterialAndBal";
			StringBuilder sb = new StringBuilder();
			Set<String> dimensions = new HashSet<>();
			getSelectBalField(sb, dimensions);
			Set<Long> materialIds = new HashSet<>();
			DynamicObjectCollection entryentity = one.getDynamicObjectCollection("entryentity");
			for (DynamicObject entity : entryentity) {
				materialIds.add(entity.getLong("productid.id"));
			}
			// Limits the balance query to materials that appear as products on the bill's entries;
			// duplicates collapse in the set.
			qfilters.add(new QFilter("material.id", "in", materialIds));
			DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, "im_inv_realbalance", sb.toString(), qfilters.toArray(new QFilter[qfilters.size()]), null);
			// The group keys are exactly the dimension aliases chosen by getSelectBalField.
			// Because the key below is always built in the fixed order material, aux, configured,
			// track, the unordered HashSet does not change the result.
			dataSet = dataSet.groupBy(dimensions.toArray(new String[dimensions.size()])).sum("baseqty").finish();
			for (Row row: dataSet) {
				String key = row.getLong("material") + "";
				if (dimensions.contains("auxproperty")) {
					key = key + "-" + row.getLong("auxproperty");
				}
				if (dimensions.contains("configuredcode")) {
					key = key + "-" + row.getLong("configuredcode");
				}
				if (dimensions.contains("tracknumber")) {
					key = key + "-" + row.getLong("tracknumber");
				}
				// Adds to an existing total instead of replacing it, so a key that comes back more
				// than once is still summed.
				if (materialAndBal.containsKey(key)) {
					BigDecimal value = materialAndBal.get(key).add(row.getBigDecimal("baseqty"));
					materialAndBal.put(key, value);
				} else {
					materialAndBal.put(key, row.getBigDecimal("baseqty"));
				}
			}
		}
		return materialAndBal;
	}

	/**
	 * Appends one aliased column per chosen dimension, and only material is always present. For
	 * head_dimension "auxproperty,tracknumber" the select becomes "material.id material,auxpty.id
	 * auxproperty,tracknumber.id tracknumber,baseqty". Each alias is added to dimensions under the
	 * name the key builder checks.
	 */
	private void getSelectBalField(StringBuilder sb, Set<String> dimensions) {
		String head_dimension = this.getModel().getValue("head_dimension") + "";
		sb.append("material.id material").append(",");
		dimensions.add("material");
		if (head_dimension.contains("auxproperty")) {
			// The balance entity's field is auxpty. It is aliased auxproperty so the shared key
			// logic can read it under one name.
			sb.append("auxpty.id auxproperty").append(",");
			dimensions.add("auxproperty");
		}
		if (head_dimension.contains("configuredcode")) {
			sb.append("configuredcode.id configuredcode").append(",");
			dimensions.add("configuredcode");
		}
		if (head_dimension.contains("tracknumber")) {
			sb.append("tracknumber.id tracknumber").append(",");
			dimensions.add("tracknumber");
		}
		sb.append("baseqty");
	}

	/**
	 * Turns the bill's multi-select base data and inventory-scope rows into filters. A dimension
	 * with no selection adds no filter, so the query is not restricted on it. Warehouse or
	 * location ids of 0 mean the scope row left that field blank and are skipped.
	 */
	private List<QFilter> getQfilters(DynamicObject one) {
		List<QFilter> qfilters = new ArrayList<>(4);
		DynamicObjectCollection invstatus = one.getDynamicObjectCollection("invstatus");
		Set<Long> invstatuIds = new HashSet<>(invstatus.size());
		for (DynamicObject invstatu:invstatus) {
			// Multi-select base data entries expose the selected record's id through
			// fbasedataid_id.
			invstatuIds.add(invstatu.getLong("fbasedataid_id"));
		}
		if (!invstatuIds.isEmpty()) {
			qfilters.add(new QFilter("invstatus.id", "in", invstatuIds));
		}
		DynamicObjectCollection invtypes = one.getDynamicObjectCollection("invtype");
		Set<Long> invtypeIds = new HashSet<>(invtypes.size());
		for (DynamicObject invtype:invtypes) {
			invtypeIds.add(invtype.getLong("fbasedataid_id"));
		}
		if (!invtypeIds.isEmpty()) {
			qfilters.add(new QFilter("invtype.id", "in", invtypeIds));
		}
		DynamicObjectCollection invscopeentitys = one.getDynamicObjectCollection("invscopeentity");
		Set<Long> warehouseIds = new HashSet<>(invscopeentitys.size());
		Set<Long> locationds = new HashSet<>(invscopeentitys.size());
		for (DynamicObject invscopeentity:invscopeentitys) {
			// A scope row may name only a warehouse or only a location, so each id is checked on
			// its own.
			if (invscopeentity.getLong("warehouse.id") != 0) {
				warehouseIds.add(invscopeentity.getLong("warehouse.id"));
			}
			if (invscopeentity.getLong("location.id") != 0) {
				locationds.add(invscopeentity.getLong("location.id"));
			}
		}
		if (!warehouseIds.isEmpty()) {
			qfilters.add(new QFilter("warehouse.id", "in", warehouseIds));
		}
		if (!locationds.isEmpty()) {
			qfilters.add(new QFilter("location.id", "in", locationds));
		}
		return qfilters;
	}

	/**
	 * Totals in-transit quantity from the work orders behind the bill's entries. Entry ids are
	 * grouped by bill type id, and each group is queried against the entity of that id. Rows are
	 * summed per key across all groups. For example, key "1001" with 3 in one entity and 2 in
	 * another gives 5.
	 */
	private Map<String, BigDecimal> getMaterialAndZQty() {
		Map<String, BigDecimal> materialAndZQty = new HashMap<>();
		String cpsNumber = this.getModel().getValue("head_cps_number") + "";
		DynamicObject one = BusinessDataServiceHelper.loadSingle("mpdm_kittinganalysis", "entryentity.billtype,entryentity.orderentryid", new QFilter("billno", "=", cpsNumber).toArray());
		if (one != null) {
			Map<String, Set<Long>> billTypeAndEntryBillIds = new HashMap<>();
			DynamicObjectCollection entrys = one.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry:entrys) {
				// The bill type id is a string that is used directly as the entity number in the
				// query below.
				billTypeAndEntryBillIds.computeIfAbsent(entry.getString("billtype.id"), k -> new HashSet<Long>())
						.add(entry.getLong("orderentryid"));
			}
			for (Map.Entry<String, Set<Long>> entryy:billTypeAndEntryBillIds.entrySet()) {
				String algoKey = "kd.bd.mpdm.report.kitting.KittingRptCps.getMaterialAndZQty";
				StringBuilder sb = new StringBuilder();
				Set<String> dimensions = new HashSet<>();
				getSelectField(sb, dimensions);
				// One query per bill type; the filter matches the tree entries whose ids came from
				// the bill's orderentryid values.
				DataSet dataSet = QueryServiceHelper.queryDataSet(algoKey, entryy.getKey(), sb.toString(), new QFilter("treeentryentity.id", "in", entryy.getValue()).toArray(), null);
				// Grouping by the chosen dimensions gives one summed qty per key within this bill
				// type. The merge below adds up keys that recur across bill types.
				dataSet = dataSet.groupBy(dimensions.toArray(new String[dimensions.size()])).sum("qty").finish();
				for (Row row: dataSet) {
					String key = row.getLong("material") + "";
					if (dimensions.contains("auxproperty")) {
						key = key + "-" + row.getLong("auxproperty");
					}
					if (dimensions.contains("configuredcode")) {
						key = key + "-" + row.getLong("configuredcode");
					}
					if (dimensions.contains("tracknumber")) {
						key = key + "-" + row.getLong("tracknumber");
					}
					if (materialAndZQty.containsKey(key)) {
						BigDecimal value = materialAndZQty.get(key).add(row.getBigDecimal("qty"));
						materialAndZQty.put(key, value);
					} else {
						materialAndZQty.put(key, row.getBigDecimal("qty"));
					}
				}
			}
		}
		return materialAndZQty;
	}

	/**
	 * Same shape as getSelectBalField, but every field is read through treeentryentity and the
	 * material is taken as its masterid. The material part of these keys is therefore a master id.
	 */
	private void getSelectField(StringBuilder sb, Set<String> dimensions) {
		String head_dimension = this.getModel().getValue("head_dimension") + "";
		sb.append("treeentryentity.material.masterid material").append(",");
		dimensions.add("material");
		if (head_dimension.contains("auxproperty")) {
			sb.append("treeentryentity.auxproperty.id auxproperty").append(",");
			dimensions.add("auxproperty");
		}
		if (head_dimension.contains("configuredcode")) {
			sb.append("treeentryentity.configuredcode.id configuredcode").append(",");
			dimensions.add("configuredcode");
		}
		if (head_dimension.contains("tracknumber")) {
			sb.append("treeentryentity.tracknumber.id tracknumber").append(",");
			dimensions.add("tracknumber");
		}
		sb.append("treeentryentity.qty qty");
	}

	/**
	 * Returns 0 when the bill number is empty, the bill is not found or it has no planopnumber. On
	 * success it also stores the id in planopnumberid, where entryRowClick and cellClick read it
	 * later.
	 */
	private Long getLogIdByCpsNumber() {
		Long logId = 0L;
		String cpsNumber = this.getModel().getValue("head_cps_number") + "";
		if (StringUtils.isNotEmpty(cpsNumber)) {
			DynamicObject one = BusinessDataServiceHelper.loadSingle("mpdm_kittinganalysis", "planopnumber", new QFilter("billno", "=", cpsNumber).toArray());
			if (one != null && one.get("planopnumber") != null) {
				logId = (Long) one.getDynamicObject("planopnumber").getPkValue();
				this.getModel().setValue("planopnumberid", logId);
			}
		}
		return logId;
	}

	/**
	 * Collects orderentryid from every row of the entry grid, not just the selected ones. Repeated
	 * ids collapse in the set.
	 */
	private Set<Long> getEntryIds() {
		Set<Long> entryIds = new HashSet<>();
		DynamicObjectCollection entrys = this.getModel().getEntryEntity(ENTRYENTITY_RPT);
		for (DynamicObject entry:entrys) {
			entryIds.add(entry.getLong("orderentryid"));
		}
		return entryIds;
	}

	/**
	 * The bill-number filter is always added. The material filter matches product master ids. The
	 * date bounds use the start of the timebegin day and the end of the timeend day, as produced
	 * by DateUtil, so both ends are inclusive.
	 */
	private List<QFilter> getQfilters(ReportQueryParam queryParam) {
		List<QFilter> qfilters = new ArrayList<>(4);
		String billNo = (String)queryParam.getFilter().getValue("head_cps_number");
		qfilters.add(new QFilter("billno", "=", billNo));
		DynamicObjectCollection collections = queryParam.getFilter().getDynamicObjectCollection("head_material");
		if (collections != null && !collections.isEmpty()) {
			Set<Long> ids = new HashSet<>(collections.size());
			for (DynamicObject collection:collections) {
				ids.add(collection.getLong("id"));
			}
			qfilters.add(new QFilter("entryentity.productid.masterid", "in", ids));
		}
		Date timebegin = queryParam.getFilter().getDate("timebegin");
		if (timebegin != null) {
			qfilters.add(new QFilter("entryentity.requiredate",">=", DateUtil.getBeginDate(timebegin)));
		}
		Date timeend = queryParam.getFilter().getDate("timeend");
		if (timeend != null) {
			qfilters.add(new QFilter("entryentity.requiredate","<=", DateUtil.getEndDate(timeend)));
		}
		return qfilters;
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		if (ENTRYENTITY_RPT.equals(entryGrid.getKey())) {
			entryIds.clear();
			int[] rows = entryGrid.getSelectRows();
			if (entryGrid.getSelectRows().length > 0 ) {
				for (int index : rows) {
					entryIds.add((Long) this.getModel().getValue("orderentryid", index));
				}
				ShortageDataShowUtils.fillingShortageAnalysisData((Long)this.getModel().getValue("planopnumberid"), this.getView(), this.getModel(), entryIds);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {

		String operateKey = evt.getOperateKey();
		EntryGrid entryGrid = this.getControl(ENTRYENTITY_RPT);
		// The selection is read from the grid's entry state before any check, so every branch
		// below works on the same row indexes.
		int[] selectRows = entryGrid.getEntryState().getSelectedRows();

		if (!"exportexcel".equalsIgnoreCase(operateKey) && !"refresh".equalsIgnoreCase(operateKey)) {
			if (selectRows.length <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择至少一条数据。", "KittingRptCps_1", PRJ_NAME));
				return;
			}
			Set<String> billtypes = new HashSet<>(2);
			for (int i = 0; i < selectRows.length; i++) {
				// Each selected index is mapped back to its grid row to read the bill type id. The
				// set size is the number of distinct bill types.
				billtypes.add(((DynamicObject)this.getModel().getDataEntity().getDynamicObjectCollection(ENTRYENTITY_RPT).get(selectRows[i])).getString("billtype.id"));
			}
			if (billtypes.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择同一种类型的单据操作。", "KittingRptCps_2", PRJ_NAME));
				return;
			}
		}
		// refresh passes the checks above and reaches default, so it does nothing more here.
		switch (operateKey) {
			case "exportexcel":
				String url = genDownloadUrl();
				this.getView().download(url);
				break;
			case "beginwork":
			case "transmit":
				//执行开工或下达
				beginwork(selectRows, operateKey, entryGrid);
				break;
			case "picking":
			case "pickapply":
				//生成领料申请单和生成生产领料单
				pushPick(selectRows, operateKey, entryGrid);
				break;
			case "reserve":
				//预留
				reserve(selectRows, entryGrid);
				break;
			default:
				break;
		}
	}

	/**
	 * Builds a workbook with four sheets from what the grids show right now, writes it to a
	 * temporary file, and stores that file in the temp file cache. It returns the cache URL, or an
	 * empty string when an IOException occurs. The finally block releases the streams, the
	 * workbook and the temporary file whether or not saving succeeded.
	 */
	private String genDownloadUrl() {
		String url = "";
		FileOutputStream out = null;
		InputStream in = null;
		File file = null;
		XSSFWorkbook workbook = new XSSFWorkbook();
		// Sheet order here is the tab order in the downloaded file: order detail, shortage detail,
		// shortage total, supply detail.
		XSSFSheet orderDetailSheet = workbook.createSheet(ResManager.loadKDString("工单明细", "KittingRptCps_89", PRJ_NAME));
		XSSFSheet shortageDetailSheet = workbook.createSheet(ResManager.loadKDString("缺料明细", "KittingRptCps_16", PRJ_NAME));
		XSSFSheet shortageTotalSheet = workbook.createSheet(ResManager.loadKDString("缺料汇总", "KittingRptCps_17", PRJ_NAME));
		XSSFSheet supplyDetailSheet = workbook.createSheet(ResManager.loadKDString("供需明细", "KittingRptCps_18", PRJ_NAME));
		createOrderDetailSheet(orderDetailSheet);
		createShortageDetailSheet(shortageDetailSheet);
		createShortageTotalSheet(shortageTotalSheet);
		createSupplyDetailSheet(supplyDetailSheet);
		try {
			// The temporary file's name never reaches the user; the download name is set
			// separately below.
			file = File.createTempFile("temp", "xlsx");
			out = new FileOutputStream(file);
			workbook.write(out);
			TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
			in = new FileInputStream(file);
			Long userId = RequestContext.get().getCurrUserId();
			String userName = "";
			// A user id of 0 leaves the user name empty. Otherwise the name comes from the
			// bos_user record.
			if (userId != 0) {
				DynamicObject one = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
				userName = one.getString("name");
			}
			String dateStr = "";
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			// A 17-digit timestamp down to milliseconds, so repeated exports by the same user get
			// different names.
			dateStr = sdf.format(new Date());
			// Placeholder 1 is the timestamp, 2 the user name and 3 the extension.
			String fileName = String.format(ResManager.loadKDString("缺料分析-%1$s-%2$s%3$s", "KittingRptCps_19", PRJ_NAME), dateStr, userName, ".xlsx");
			url = cache.saveAsFullUrl(fileName, in, 1000);
		} catch (IOException e) {
			logger.error(e);
		} finally {
			// Each close has its own try block so that a failure in one still lets the others run
			// and the file be deleted.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					logger.error(e);
				}
			}
			try {
				workbook.close();
			} catch (IOException e) {
				logger.error(e);
			}
			// Deletion comes after both streams are closed, since an open stream can keep the file
			// in use.
			if (file != null) {
				file.delete();
			}
		}
		return url;
	}

	/**
	 * Header texts for the order detail sheet. Element i becomes column i in row 0, so these 22
	 * entries must stay in step with the column indexes 0 to 21 in createOrderDetailBizData.
	 */
	public static final List<String> ORDERDETAIL_FILEDS
			= Arrays.asList(ResManager.loadKDString("优先级", "KittingRptCps_90", PRJ_NAME), ResManager.loadKDString("来源类型", "KittingRptCps_91", PRJ_NAME)
			, ResManager.loadKDString("工单编号", "KittingRptCps_92", PRJ_NAME), ResManager.loadKDString("工单行号", "KittingRptCps_93", PRJ_NAME)
			, ResManager.loadKDString("物料编码", "KittingRptCps_94", PRJ_NAME), ResManager.loadKDString("物料名称", "KittingRptCps_95", PRJ_NAME)
			, ResManager.loadKDString("生产事务类型", "KittingRptCps_96", PRJ_NAME), ResManager.loadKDString("基本数量", "KittingRptCps_97", PRJ_NAME)
			, ResManager.loadKDString("基本单位", "KittingRptCps_98", PRJ_NAME), ResManager.loadKDString("需齐套数量", "KittingRptCps_99", PRJ_NAME)
			, ResManager.loadKDString("可齐套数量", "KittingRptCps_100", PRJ_NAME), ResManager.loadKDString("需求日期", "KittingRptCps_101", PRJ_NAME)
			, ResManager.loadKDString("预计齐套时间", "KittingRptCps_102", PRJ_NAME), ResManager.loadKDString("齐套状态", "KittingRptCps_103", PRJ_NAME)
			, ResManager.loadKDString("计划开工时间", "KittingRptCps_106", PRJ_NAME), ResManager.loadKDString("计划完工时间", "KittingRptCps_107", PRJ_NAME)
			, ResManager.loadKDString("BOM", "KittingRptCps_108", PRJ_NAME), ResManager.loadKDString("计划状态", "KittingRptCps_109", PRJ_NAME)
			, ResManager.loadKDString("任务状态", "KittingRptCps_110", PRJ_NAME), ResManager.loadKDString("业务状态", "KittingRptCps_111", PRJ_NAME)
			, ResManager.loadKDString("领料状态", "KittingRptCps_112", PRJ_NAME), ResManager.loadKDString("领料套数", "KittingRptCps_113", PRJ_NAME));


	/**
	 * Headers go in first so data rows can start at row 1.
	 */
	private void createOrderDetailSheet(XSSFSheet sheet) {
		createFirstRow(sheet, ORDERDETAIL_FILEDS);
		createOrderDetailBizData(sheet);
	}

	/**
	 * One sheet row per entry-grid row, offset by one for the header. Every numeric cell in a row
	 * is rounded to the precision of that row's base unit.
	 */
	private void createOrderDetailBizData(XSSFSheet sheet) {
		DynamicObjectCollection entrys = getModel().getEntryEntity(ENTRYENTITY_RPT);
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			int rowIndex = i + 1;
			// Precision is read per row because entries can carry different base units.
			int precisionaccount = entry.getInt("baseunitid.precision");
			ExcelUtils.createCell(sheet, 0, entry, "priority", "1", rowIndex);
			ExcelUtils.createCell(sheet, 1, entry, "billtype.name", "1", rowIndex);
			ExcelUtils.createCell(sheet, 2, entry, "orderno", "1", rowIndex);
			ExcelUtils.createCell(sheet, 3, entry, "orderseq", "1", rowIndex);
			// Material number and name are written through createDirectCell, which takes the
			// productid object and the property name separately.
			ExcelUtils.createDirectCell(sheet, 4, entry, "productid", "number", rowIndex);
			ExcelUtils.createDirectCell(sheet, 5, entry, "productid", "name", rowIndex);
			ExcelUtils.createCell(sheet, 6, entry, "transactiontype.name", "1", rowIndex);
			ExcelUtils.createNumCell(sheet, 7, entry, "baseqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 8, entry, "baseunitid.name", "1", rowIndex);
			ExcelUtils.createNumCell(sheet, 9, entry, "needkittingqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 10, entry, "cankittingqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 11, entry, "requiredate", "3", rowIndex);
			ExcelUtils.createCell(sheet, 12, entry, "estimatekittingdate", "3", rowIndex);
			ExcelUtils.createBoxCell(sheet, 13, entry, "kittingstatus", "1", rowIndex);
			ExcelUtils.createCell(sheet, 14, entry, "planbegintime", "3", rowIndex);
			ExcelUtils.createCell(sheet, 15, entry, "planendtime", "3", rowIndex);
			ExcelUtils.createCell(sheet, 16, entry, "bomid.name", "1", rowIndex);
			ExcelUtils.createBoxCell(sheet, 17, entry, "planstatus", "1", rowIndex);
			ExcelUtils.createBoxCell(sheet, 18, entry, "taskstatus", "1", rowIndex);
			ExcelUtils.createBoxCell(sheet, 19, entry, "bizstatus", "1", rowIndex);
			ExcelUtils.createBoxCell(sheet, 20, entry, "pickstatus", "1", rowIndex);
			ExcelUtils.createNumCell(sheet, 21, entry, "pickingpairs", rowIndex, precisionaccount);

		}
	}


	/**
	 * Header texts for the supply detail sheet. The 30 entries map by position to columns 0 to 29
	 * written in createSupplyDetailBizData.
	 */
	public static final List<String> SUPPLYDETAIL_FILEDS
			= Arrays.asList(ResManager.loadKDString("来源类型", "KittingRptCps_58", PRJ_NAME), ResManager.loadKDString("工单编号", "KittingRptCps_59", PRJ_NAME)
			, ResManager.loadKDString("工单行号", "KittingRptCps_60", PRJ_NAME), ResManager.loadKDString("物料编码", "KittingRptCps_61", PRJ_NAME)
			, ResManager.loadKDString("物料名称", "KittingRptCps_62", PRJ_NAME), ResManager.loadKDString("配置号", "KittingRptCps_63", PRJ_NAME)
			, ResManager.loadKDString("跟踪号", "KittingRptCps_64", PRJ_NAME), ResManager.loadKDString("辅助属性", "KittingRptCps_65", PRJ_NAME)
			, ResManager.loadKDString("基本单位", "KittingRptCps_66", PRJ_NAME), ResManager.loadKDString("层级", "KittingRptCps_67", PRJ_NAME)
			, ResManager.loadKDString("子项物料", "KittingRptCps_68", PRJ_NAME), ResManager.loadKDString("子项物料名称", "KittingRptCps_69", PRJ_NAME)
			, ResManager.loadKDString("物料属性", "KittingRptCps_70", PRJ_NAME), ResManager.loadKDString("子项配置号", "KittingRptCps_71", PRJ_NAME)
			, ResManager.loadKDString("子项跟踪号", "KittingRptCps_72", PRJ_NAME), ResManager.loadKDString("子项辅助属性", "KittingRptCps_73", PRJ_NAME)
			, ResManager.loadKDString("需求数量", "KittingRptCps_74", PRJ_NAME), ResManager.loadKDString("需求日期", "KittingRptCps_75", PRJ_NAME)
			, ResManager.loadKDString("原需求日期", "KittingRptCps_76", PRJ_NAME), ResManager.loadKDString("缺料数量", "KittingRptCps_78", PRJ_NAME)
			, ResManager.loadKDString("关键件", "KittingRptCps_79", PRJ_NAME), ResManager.loadKDString("是否存在关键件", "KittingRptCps_80", PRJ_NAME)
			, ResManager.loadKDString("供应单据类型", "KittingRptCps_81", PRJ_NAME), ResManager.loadKDString("供应数量", "KittingRptCps_82", PRJ_NAME)
			, ResManager.loadKDString("供应日期", "KittingRptCps_83", PRJ_NAME), ResManager.loadKDString("供应单据编号", "KittingRptCps_84", PRJ_NAME)
			, ResManager.loadKDString("供应单据行号", "KittingRptCps_85", PRJ_NAME), ResManager.loadKDString("供应明细", "KittingRptCps_86", PRJ_NAME)
			, ResManager.loadKDString("供应商", "KittingRptCps_87", PRJ_NAME), ResManager.loadKDString("预留", "KittingRptCps_88", PRJ_NAME));
	/**
	 * Headers first, then one row per supply detail grid row.
	 */
	private void createSupplyDetailSheet(XSSFSheet sheet) {
		createFirstRow(sheet, SUPPLYDETAIL_FILEDS);
		createSupplyDetailBizData(sheet);
	}

	/**
	 * Rows are taken from the supply detail grid as currently filtered on screen. Numeric cells
	 * use the precision of each row's sp_subaseunit.
	 */
	private void createSupplyDetailBizData(XSSFSheet sheet) {
		DynamicObjectCollection entrys = getModel().getEntryEntity("supplydetailentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			int rowIndex = i + 1;
			int precisionaccount = entry.getInt("sp_subaseunit.precision");
			ExcelUtils.createCell(sheet, 0, entry, "sp_ebilltype", "1", rowIndex);
			ExcelUtils.createCell(sheet, 1, entry, "sp_suordernumber", "1", rowIndex);
			ExcelUtils.createCell(sheet, 2, entry, "sp_eorderseq", "1", rowIndex);
			ExcelUtils.createCell(sheet, 3, entry, "sp_sumateriel.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 4, entry, "sp_sumateriel.name", "1", rowIndex);
			ExcelUtils.createCell(sheet, 5, entry, "sp_configuredcode.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 6, entry, "sp_tracknumber.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 7, entry, "sp_e_topauxpty", "1", rowIndex);
			ExcelUtils.createCell(sheet, 8, entry, "sp_subaseunit.name", "1", rowIndex);
			ExcelUtils.createCell(sheet, 9, entry, "sp_level", "1", rowIndex);
			ExcelUtils.createCell(sheet, 10, entry, "sp_susubitemnumber.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 11, entry, "sp_susubitemnumber.name", "1", rowIndex);
			ExcelUtils.createBoxCell(sheet, 12, entry, "sp_materialattr", "1", rowIndex);
			ExcelUtils.createCell(sheet, 13, entry, "sp_subitemconfiguredcode.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 14, entry, "sp_subitemtracknumber.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 15, entry, "sp_e_auxpty", "1", rowIndex);
			ExcelUtils.createCell(sheet, 16, entry, "sp_subdemandqty", "2", rowIndex);
			ExcelUtils.createNumCell(sheet, 16, entry, "sp_subdemandqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 17, entry, "sp_subdemanddate", "3", rowIndex);
			ExcelUtils.createCell(sheet, 18, entry, "sp_e_origindemanddate", "3", rowIndex);
			ExcelUtils.createNumCell(sheet, 19, entry, "sp_sushortageqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 20, entry, "sp_suiskeypart", "4", rowIndex);
			ExcelUtils.createCell(sheet, 21, entry, "sp_suisexsitkeypart", "4", rowIndex);
			ExcelUtils.createCell(sheet, 22, entry, "sp_esupplybilltype", "1", rowIndex);
			ExcelUtils.createNumCell(sheet, 23, entry, "sp_e_supplyqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 24, entry, "sp_susupplydate", "3", rowIndex);
			ExcelUtils.createCell(sheet, 25, entry, "sp_supplybillno", "1", rowIndex);
			ExcelUtils.createCell(sheet, 26, entry, "sp_supplybillseq", "1", rowIndex);
			ExcelUtils.createCell(sheet, 27, entry, "sp_supplydetail", "1", rowIndex);
			ExcelUtils.createCell(sheet, 28, entry, "sp_supplier.name", "1", rowIndex);
			ExcelUtils.createCell(sheet, 29, entry, "sp_e_isreseve", "4", rowIndex);
		}
	}

	/**
	 * Header texts for the shortage total sheet. The 11 entries map by position to columns 0 to 10
	 * in createShortageTotalBizData.
	 */
	public static final List<String> SHORTAGETOTAL_FILEDS
			= Arrays.asList(ResManager.loadKDString("物料编码", "KittingRptCps_47", PRJ_NAME), ResManager.loadKDString("物料名称", "KittingRptCps_48", PRJ_NAME)
			, ResManager.loadKDString("配置号", "KittingRptCps_49", PRJ_NAME), ResManager.loadKDString("跟踪号", "KittingRptCps_50", PRJ_NAME)
			, ResManager.loadKDString("辅助属性", "KittingRptCps_51", PRJ_NAME), ResManager.loadKDString("需齐套数量", "KittingRptCps_52", PRJ_NAME)
			, ResManager.loadKDString("可齐套数量", "KittingRptCps_53", PRJ_NAME), ResManager.loadKDString("缺料数量", "KittingRptCps_54", PRJ_NAME)
			, ResManager.loadKDString("库存齐套", "KittingRptCps_55", PRJ_NAME), ResManager.loadKDString("在途齐套", "KittingRptCps_56", PRJ_NAME)
			, ResManager.loadKDString("计划齐套", "KittingRptCps_57", PRJ_NAME));
	/**
	 * Headers first, then one row per shortage total grid row.
	 */
	private void createShortageTotalSheet(XSSFSheet sheet) {
		createFirstRow(sheet, SHORTAGETOTAL_FILEDS);
		createShortageTotalBizData(sheet);
	}

	/**
	 * Every quantity column in a row uses the precision of that row's tp_tobaseunit. The
	 * configured code, track number and aux property columns are written even when the grid hides
	 * them.
	 */
	private void createShortageTotalBizData(XSSFSheet sheet) {
		DynamicObjectCollection entrys = getModel().getEntryEntity("shortagetotalentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			int rowIndex = i + 1;
			int precisionaccount = entry.getInt("tp_tobaseunit.precision");
			ExcelUtils.createCell(sheet, 0, entry, "tp_tomateriel.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 1, entry, "tp_tomateriel.name", "1", rowIndex);
			ExcelUtils.createCell(sheet, 2, entry, "tp_toconfiguredcode.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 3, entry, "tp_totracknumber.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 4, entry, "tp_toauxpty", "1", rowIndex);
			ExcelUtils.createNumCell(sheet, 5, entry, "tp_demandqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 6, entry, "tp_totalsupplyqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 7, entry, "tp_toshortageqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 8, entry, "tp_toinventorysupplyqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 9, entry, "tp_tointransitqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 10, entry, "tp_planqty", rowIndex, precisionaccount);
		}
	}

	/**
	 * Header texts for the shortage detail sheet. The 26 entries map by position to columns 0 to
	 * 25 in createShortageDetailBizData.
	 */
	public static final List<String> SHORTAGEDETAIL_FILEDS
			= Arrays.asList(ResManager.loadKDString("来源类型", "KittingRptCps_20", PRJ_NAME), ResManager.loadKDString("工单编号", "KittingRptCps_21", PRJ_NAME)
			, ResManager.loadKDString("工单行号", "KittingRptCps_22", PRJ_NAME), ResManager.loadKDString("物料编码", "KittingRptCps_23", PRJ_NAME)
			, ResManager.loadKDString("物料名称", "KittingRptCps_24", PRJ_NAME), ResManager.loadKDString("配置号", "KittingRptCps_25", PRJ_NAME)
			, ResManager.loadKDString("跟踪号", "KittingRptCps_26", PRJ_NAME), ResManager.loadKDString("辅助属性", "KittingRptCps_27", PRJ_NAME)
			, ResManager.loadKDString("基本单位", "KittingRptCps_28", PRJ_NAME), ResManager.loadKDString("需齐套数量", "KittingRptCps_29", PRJ_NAME)
			, ResManager.loadKDString("子项编码", "KittingRptCps_30", PRJ_NAME), ResManager.loadKDString("子项名称", "KittingRptCps_31", PRJ_NAME)
			, ResManager.loadKDString("物料属性", "KittingRptCps_32", PRJ_NAME), ResManager.loadKDString("子项配置号", "KittingRptCps_33", PRJ_NAME)
			, ResManager.loadKDString("子项跟踪号", "KittingRptCps_34", PRJ_NAME), ResManager.loadKDString("子项辅助属性", "KittingRptCps_35", PRJ_NAME)
			, ResManager.loadKDString("需求日期", "KittingRptCps_37", PRJ_NAME), ResManager.loadKDString("原需求日期", "KittingRptCps_38", PRJ_NAME)
			, ResManager.loadKDString("可齐套数量", "KittingRptCps_39", PRJ_NAME), ResManager.loadKDString("缺料数量", "KittingRptCps_40", PRJ_NAME)
			, ResManager.loadKDString("库存齐套", "KittingRptCps_41", PRJ_NAME), ResManager.loadKDString("在途齐套", "KittingRptCps_42", PRJ_NAME)
			, ResManager.loadKDString("计划齐套", "KittingRptCps_43", PRJ_NAME), ResManager.loadKDString("最晚齐套日期", "KittingRptCps_44", PRJ_NAME)
			, ResManager.loadKDString("关键件", "KittingRptCps_45", PRJ_NAME), ResManager.loadKDString("是否存在关键件", "KittingRptCps_46", PRJ_NAME));

	/**
	 * Headers first, then one row per shortage detail grid row.
	 */
	private void createShortageDetailSheet(XSSFSheet sheet) {
		createFirstRow(sheet, SHORTAGEDETAIL_FILEDS);
		createShortageDetailBizData(sheet);
	}

	/**
	 * Rows are taken from the shortage detail grid as it stands, including any shortage or
	 * key-part display filter in effect. Numeric cells use the precision of each row's
	 * dt_debaseunit.
	 */
	private void createShortageDetailBizData(XSSFSheet sheet) {
		DynamicObjectCollection entrys = getModel().getEntryEntity("shortagedetailentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			int rowIndex = i + 1;
			int precisionaccount = entry.getInt("dt_debaseunit.precision");
			ExcelUtils.createCell(sheet, 0, entry, "dt_sourcebilltype", "1", rowIndex);
			ExcelUtils.createCell(sheet, 1, entry, "dt_deordernumber", "1", rowIndex);
			ExcelUtils.createCell(sheet, 2, entry, "dt_debillrow", "1", rowIndex);
			ExcelUtils.createCell(sheet, 3, entry, "dt_subitemnumber.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 4, entry, "dt_subitemnumber.name", "1", rowIndex);
			ExcelUtils.createCell(sheet, 5, entry, "dt_proconfiguredcode.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 6, entry, "dt_protracknumber.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 7, entry, "dt_topauxpty", "1", rowIndex);
			ExcelUtils.createCell(sheet, 8, entry, "dt_debaseunit.name", "1", rowIndex);
			ExcelUtils.createNumCell(sheet, 9, entry, "dt_deneedkittingqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 10, entry, "dt_e_material.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 11, entry, "dt_e_material.name", "1", rowIndex);
			ExcelUtils.createBoxCell(sheet, 12, entry, "dt_e_materialattr", "1", rowIndex);
			ExcelUtils.createCell(sheet, 13, entry, "dt_e_configuredcode.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 14, entry, "dt_e_tracknumber.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 15, entry, "dt_e_auxpty", "1", rowIndex);
			ExcelUtils.createCell(sheet, 16, entry, "dt_e_requiredate", "3", rowIndex);
			ExcelUtils.createCell(sheet, 17, entry, "dt_e_origindemanddate", "3", rowIndex);
			ExcelUtils.createNumCell(sheet, 18, entry, "dt_desupplyqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 19, entry, "dt_deshortageqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 20, entry, "dt_deinventorysupplyqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 21, entry, "dt_deintransitqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 22, entry, "dt_e_planqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 23, entry, "dt_delatestsupplydate", "3", rowIndex);
			ExcelUtils.createCell(sheet, 24, entry, "dt_keypart", "4", rowIndex);
			ExcelUtils.createCell(sheet, 25, entry, "dt_e_existkeypart", "4", rowIndex);

		}
	}


	/**
	 * Writes the header texts into row 0, one per column in list order, and greys each cell
	 * through ExcelUtils.
	 */
	private void createFirstRow(XSSFSheet sheet, List<String> fileds) {
		XSSFRow headRow = sheet.createRow(0);
		for (int i = 0; i < fileds.size(); i++) {
			XSSFCell cell = headRow.createCell(i);
			cell.setCellValue(fileds.get(i));
			ExcelUtils.setBackGround2Gray(sheet, cell);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String propertyName = e.getProperty().getName();
		ChangeData cd = e.getChangeSet()[0];
		String billNo = (String) this.getModel().getValue("head_cps_number");
		DynamicObject kittinganalysisDyn = BusinessDataServiceHelper.loadSingle("mpdm_kittinganalysis", new QFilter("billno", "=", billNo).toArray());
		switch (propertyName){
			case "displayshortage":
				changeDisplayshortage(cd, kittinganalysisDyn);
				break;
			case "displaykeypart":
				changeDisplaykeypart(cd, kittinganalysisDyn);
				break;
			case "groyptype":
				changeGroyptype(cd, kittinganalysisDyn);
				break;
			case "head_dimension1":
				changeHeadDimension(cd, kittinganalysisDyn);
				break;
			default:
				break;
		}
	}

	/**
	 * Refills only the shortage detail grid. The log id comes from the loaded bill, not from
	 * planopnumberid, and a value of 0 skips the refill. The current entryIds are reused.
	 */
	private void changeGroyptype(ChangeData cd, DynamicObject kittinganalysisDyn) {
		if (kittinganalysisDyn != null) {
			Long logId = kittinganalysisDyn.getLong("planopnumber.id");
			if (logId != 0) {
				ShortageDataShowUtils.fillingShortageDetail(logId, this.getView(), this.getModel(), entryIds);
			}
		}
	}

	/**
	 * The new value is a comma-separated list of field keys; empty pieces are dropped. For
	 * "e_configuredcode,,e_auxpty" the configured code and aux property columns of the total grid
	 * are shown and the track number column is hidden. The total grid is then refilled with those
	 * fields when the bill has a log id.
	 */
	private void changeHeadDimension(ChangeData cd, DynamicObject kittinganalysisDyn) {
		if (kittinganalysisDyn != null) {
			Set<String> fields = new HashSet<>();
			String fieldstrs = cd.getNewValue().toString();
			String[] strs = fieldstrs.split("\\,");
			for (String str : strs){
				if (StringUtils.isNotEmpty(str)) {
					fields.add(str);
				}
			}
			this.getView().setVisible(fields.contains("e_configuredcode"), new String[]{"tp_toconfiguredcode"});
			this.getView().setVisible(fields.contains("e_tracknumber"), new String[]{"tp_totracknumber"});
			this.getView().setVisible(fields.contains("e_auxpty"), new String[]{"tp_toauxpty"});
			Long logId = kittinganalysisDyn.getLong("planopnumber.id");
			if (logId != 0) {
				ShortageDataShowUtils.fillingShortageTotal(fields, logId, this.getView(), entryIds);
			}
		}
	}

	/**
	 * Turning key-part display on clears the shortage-only option, so these two handlers never
	 * leave both true. The detail grid is refilled either way when a log id exists.
	 */
	private void changeDisplaykeypart(ChangeData cd, DynamicObject kittinganalysisDyn) {
		if (kittinganalysisDyn != null) {
			boolean displaykeypart = (boolean) cd.getNewValue();
			if (displaykeypart){
				this.getModel().setValue("displayshortage", false);
			}
			Long logId = kittinganalysisDyn.getLong("planopnumber.id");
			if (logId != 0) {
				ShortageDataShowUtils.fillingShortageDetail(logId, this.getView(), this.getModel(), entryIds);
			}
		}
	}

	/**
	 * Mirrors changeDisplaykeypart: turning shortage-only display on clears key-part display
	 * before the detail grid is refilled.
	 */
	private void changeDisplayshortage(ChangeData cd, DynamicObject kittinganalysisDyn) {
		if (kittinganalysisDyn != null) {
			boolean displayshortage = (boolean) cd.getNewValue();
			if (displayshortage){
				this.getModel().setValue("displaykeypart", false);
			}
			Long logId = kittinganalysisDyn.getLong("planopnumber.id");
			if (logId != 0) {
				ShortageDataShowUtils.fillingShortageDetail(logId, this.getView(), this.getModel(), entryIds);
			}
		}
	}

	/**
	 * Records come from every supply detail row that has a supply bill type, whatever rows are
	 * selected in the entry grid. Any exception from the remote createReserveRecord call is shown
	 * with its stack trace message instead of being rethrown.
	 */
	private void reserve(int[] selectRows, EntryGrid entryGrid) {
		// 预留--根据供需明细生成预留记录
		Collection<DynamicObject> recordList = getRecordList();
		try {
			DispatchServiceHelper.invokeBizService("mpscmm", "mscommon", "MpsReserveService",
					"createReserveRecord", new Object[]{recordList});
			this.getView().showSuccessNotification(ResManager.loadKDString("预留成功。", "KittingRptCps_3", PRJ_NAME));
		} catch (Exception e) {
			String errMsg = ExceptionUtils.getExceptionStackTraceMessage(e);
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("预留失败:%1$s", "KittingRptCps_4", PRJ_NAME),errMsg));
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate source = (FormOperate)args.getSource();
		String operateKey = source.getOperateKey();
		switch (operateKey) {
			case "reserve":
				reserveBeforeOp(args);
				break;
			default:
				break;
		}
	}

	/**
	 * enable stays true only when no supply detail row has a supply bill type, which includes an
	 * empty grid. For example, rows with types [null, X] set it to false and the operation goes
	 * ahead. When it stays true the operation is cancelled and a tip is shown.
	 */
	private void reserveBeforeOp(BeforeDoOperationEventArgs args) {
		//1.供需明细中，供应单据类型为空，不执行插入动作
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("supplydetailentryentity");
		boolean enable = true;
		for (DynamicObject entry:entrys) {
			Object billtype = entry.get("sp_supplybilltype");
			if (Objects.isNull(billtype)) {
				continue;
			}
			enable = false;
		}
		//先判断是否有数据执行插入，没有数据就提示，不执行插入动作
		if(enable) {
			args.setCancel(enable);
			String tip = ResManager.loadKDString("供需明细中供应单据类型均为空，无法预留。", "KittingRptCps_104", PRJ_NAME);
			this.getView().showTipNotification(tip);
		}
	}

	/**
	 * Applies the same skip rule as reserveBeforeOp, so when that check passes at least one record
	 * is built. Each record links the supply bill and entry, the demand order's entity and entry,
	 * and the material. Both qty and base_qty take the supply quantity.
	 */
	private Collection<DynamicObject> getRecordList() {
		Collection<DynamicObject> recordList = new ArrayList<>();
		DynamicObjectCollection entrys = this.getModel().getEntryEntity("supplydetailentryentity");
		for (DynamicObject entry:entrys) {
			Object billtype = entry.get("sp_supplybilltype");
			if (Objects.isNull(billtype)) {
				continue;
			}
			DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_record");
			dyn.set("bal_obj", entry.get("sp_supplybilltype"));
			dyn.set("bal_id", entry.get("sp_e_supplybillid"));
			String billType = getBillType(entry.getString("sp_ebilltype"));
			// The order's entity number from getBillType is used as the primary key of a
			// bos_entityobject record.
			dyn.set("bill_obj", BusinessDataServiceHelper.loadSingle(billType, "bos_entityobject"));
			dyn.set("billentry_id", entry.get("sp_se_billentryid"));
			dyn.set("qty", entry.get("sp_e_supplyqty"));
			dyn.set("s_materiel", entry.get("sp_sumateriel"));
			dyn.set("base_qty", entry.get("sp_e_supplyqty"));
			recordList.add(dyn);
		}
		return recordList;
	}

	/**
	 * Maps the source type text shown in sp_ebilltype to an order entity number. The comparison is
	 * case-insensitive against resource strings in the current language. Any text matching neither
	 * name falls back to pom_mftorder.
	 */
	private String getBillType(String billtypeStr) {
		String billType = "pom_mftorder";
		if (getOmorderName().equalsIgnoreCase(billtypeStr)) {
			billType = "om_mftorder";
		} else if (getProporderName().equalsIgnoreCase(billtypeStr)) {
			billType = "prop_mftorder";
		}
		return billType;
	}

	private String getProporderName() {
		return ResManager.loadKDString("流程生产工单", "KittingRptCps_13", PRJ_NAME);
	}

	private String getOmorderName() {
		return ResManager.loadKDString("委外工单", "KittingRptCps_14", PRJ_NAME);
	}

	/**
	 * Picks the stock entity by the order entity's prefix. For example, "om_mftorder" gives
	 * om_mftstock and "prop_mftorder" gives prop_mftstock. "pom_mftorder" starts with neither
	 * prefix and so keeps the pom_mftstock default.
	 */
	private String getStockNameByOrderName(String entityName) {
		String stockName = "pom_mftstock";
		if (entityName.startsWith("om")) {
			stockName = "om_mftstock";
		} else if (entityName.startsWith("prop")) {
			stockName = "prop_mftstock";
		}
		return stockName;
	}

	/**
	 * Queries the selected order entries' bill number, sequence, product type, plan status and
	 * business status, keyed by entry id. The entity comes from the last selected row;
	 * afterDoOperation has already ensured all selected rows share it. The local entryIds set is
	 * separate from the field of the same name.
	 */
	private  Map<Long, DynamicObject> getEntryIdAndEntryBySelectRows(int[] selectRows, EntryGrid entryGrid) {
		Map<Long, DynamicObject> entryIdAndEntry = new HashMap<>();
		Set<Long> entryIds = new HashSet<>(selectRows.length);
		String entityName = "";
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			DynamicObject row = (DynamicObject) this.getModel().getDataEntity().getDynamicObjectCollection(ENTRYENTITY_RPT).get(rowIndex);
			entryIds.add(row.getLong("orderentryid"));
			entityName = row.getString("billtype.id");
		}
		DynamicObjectCollection collections = QueryServiceHelper.query(entityName, "billno,treeentryentity.id entryid,treeentryentity.seq seq,treeentryentity.producttype producttype,treeentryentity.planstatus planstatus,treeentryentity.bizstatus bizstatus",
				new QFilter("treeentryentity.id", "in", entryIds).toArray());
		for (DynamicObject collection:collections) {
			entryIdAndEntry.put(collection.getLong("entryid"), collection);
		}
		return entryIdAndEntry;
	}


	/**
	 * Checks each selected entry first and collects one message line per failing order. If any
	 * line exists, they are all shown and nothing is pushed. Otherwise MftOrderToProorderUtil
	 * builds the conversion parameter, which is passed as JSON in opparam to the modal
	 * mft_botp_convertop form. The local entryIds set is separate from the field.
	 */
	private void pushPick(int[] selectRows, String type, EntryGrid entryGrid) {
		StringBuilder thisErrormsg = new StringBuilder();
		Set<String> orderBillNos = new HashSet<>(selectRows.length);
		Set<Long> entryIds = new HashSet<>(selectRows.length);
		Map<Long, DynamicObject> entryIdAndEntry = getEntryIdAndEntryBySelectRows(selectRows, entryGrid);
		Map<Long, Long> entryIdAndId = new HashMap<>(selectRows.length);
		String entityName = "";

		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			DynamicObject row = (DynamicObject) this.getModel().getDataEntity().getDynamicObjectCollection(ENTRYENTITY_RPT).get(rowIndex);
			Long entryPk = row.getLong("orderentryid");
			entryIds.add(entryPk);
			entryIdAndId.put(entryPk, row.getLong("orderid"));
			orderBillNos.add(row.getString("orderno"));
			entityName = row.getString("billtype.id");
			StringBuilder tErrormsg = new StringBuilder();
			// The status fields come from the query in getEntryIdAndEntryBySelectRows, not from
			// the grid, so they reflect the order as currently stored.
			DynamicObject entry = entryIdAndEntry.get(entryPk);
			String producttype = entry.getString("producttype");
			String planstatus = entry.getString("planstatus");
			String bizstatus = entry.getString("bizstatus");

			//1、单据行的产品类型须为主产品；
			if (!"C".equals(producttype)) {
				tErrormsg.append(ResManager.loadKDString("产品类型不为主产品。", "KittingRptCps_5", PRJ_NAME));
			}
			//2、工单业务状态不允许为“挂起”；
			if ("B".equals(bizstatus)) {
				tErrormsg.append(ResManager.loadKDString("业务状态不允许为“挂起”。", "KittingRptCps_6", PRJ_NAME));
			}
			//3、计划状态须为“下达”；
			if (!"C".equals(planstatus)) {
				tErrormsg.append(ResManager.loadKDString("计划状态不为“下达”。", "KittingRptCps_7", PRJ_NAME));
			}
			// A row can fail several checks at once; its reasons are joined on one line behind its
			// order number.
			if (tErrormsg.length() > 0) {
				thisErrormsg.append(row.getString("orderno")).append("：").append(tErrormsg).append("\n");
			}
		}
		if (thisErrormsg.length() > 0) {
			this.getView().showMessage(thisErrormsg.toString());
			return;
		}

		ConvertOpParameter opParameter = MftOrderToProorderUtil.buildReportParameter(entryIds, type, entityName, entryIdAndId);
		//没有下推的数据
		if (opParameter.getSelectedRows().size() == 0) {
			int count = orderBillNos.size();
			for (String billNo: orderBillNos) {
				thisErrormsg.append(String.format(ResManager.loadKDString("生产工单（%s）关联的组件清单不存在需要下推的数据。", "KittingRptCps_10", PRJ_NAME), billNo));
				// Decrementing before the test adds a newline after every line but the last; with
				// three bill numbers, only the first two get one.
				if (-- count > 0) {
					thisErrormsg.append("\n");
				}
			}
			this.getView().showMessage(thisErrormsg.toString());
			return;
		}
		String opParameterJson = SerializationUtils.toJsonString(opParameter);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.getCustomParams().put("opparam", opParameterJson);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(ResManager.loadKDString("下推", "KittingRptCps_11", PRJ_NAME));
		showParameter.setFormId("mft_botp_convertop");
		this.getView().showForm(showParameter);
	}

	/**
	 * 执行开工或下达
	 *
	 * @param selectRows 选中行
	 * @param operateKey 操作标识
	 * @param entryGrid  分录表格
	 */
	private void beginwork(int[] selectRows, String operateKey, EntryGrid entryGrid) {
		// Builds one "billno,entryId@@@" segment per selected row, e.g. "A,11@@@A,12@@@", and
		// passes it as operateOption. The operation itself runs once over the distinct order ids,
		// in the entity of the last selected row. On failure it shows total, succeeded and failed
		// counts with the joined messages; for example, 3 orders with 2 successes gives "3, 2, 1".
		StringBuilder sb = new StringBuilder();
		OperateOption option = OperateOption.create();
		Set<Long> orderIds = new HashSet<>(selectRows.length);
		String orderName = "pom_mftorder";
		for (int i = 0; i < selectRows.length; i++) {
			int rowIndex = selectRows[i];
			DynamicObject row = (DynamicObject) this.getModel().getDataEntity().getDynamicObjectCollection(ENTRYENTITY_RPT).get(rowIndex);
			Object billno = row.get("orderno");
			Object entryPK = row.get("orderentryid");
			sb.append(billno).append(',').append(entryPK).append("@@@");
			orderIds.add(row.getLong("orderid"));
			orderName = row.getString("billtype.id");
			// The ishandbeginwork flag is set only for beginwork; transmit runs without it.
			if ("beginwork".equalsIgnoreCase(operateKey)) {
				option.setVariableValue("ishandbeginwork", "1");
			}
			// Rewritten on every pass with the growing string, so after the loop it holds the
			// segments of all selected rows.
			option.setVariableValue("operateOption", sb.toString());
		}
		OperationResult opResult = OperationServiceHelper.executeOperate(operateKey, orderName, orderIds.toArray(new Long[0]), option);
		if (opResult.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "KittingRptCps_12", PRJ_NAME));
		} else {
			// Falls back to the result's general message when no per-item message is present.
			String errMsg = opResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
			if (StringUtils.isEmpty(errMsg)) {
				errMsg = opResult.getMessage();
			}
			int successSize = opResult.getSuccessPkIds().size();
			// Totals count distinct orders, not selected rows, because several entries of one
			// order share one order id.
			int totalSize = orderIds.size();
			this.getView().showTipNotification(String.format(ResManager.loadKDString("共%1$s条数据，成功%2$s条，失败%3$s条，失败原因：%4$s。", "KittingRptCps_105", PRJ_NAME),
					totalSize, successSize, (totalSize - successSize), errMsg));
		}
	}

	@Override
	public void cellClick(CellClickEvent e) {
		int rowIndex = e.getRow();
		String fieldKey = e.getFieldKey();
		ReportList control = this.getControl("reportlistap");
		DynamicObject row = control.getReportModel().getRowData(rowIndex);
		if (row != null) {
			Long materialPK = row.getLong("material.id");
			Date date = null;

			if (fieldKey.startsWith("days_")) {
				// Day columns count from the query's timebegin date, moved to midnight below.
				Date requiredate = this.getQueryParam().getFilter().getDate("timebegin");
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(requiredate);
				// Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND;
				// zeroing them moves the time to the start of the day.
				calendar.set(11, 0);
				calendar.set(12, 0);
				calendar.set(13, 0);
				calendar.set(14, 0);
				if (fieldKey.startsWith("days_")) {
					// substring(5) drops the "days_" prefix, so "days_3" with a begin time of
					// 10:30 on day D gives 00:00 on day D+3. A suffix that is not a number throws
					// NumberFormatException.
					calendar.add(Calendar.DATE, Integer.parseInt(e.getFieldKey().substring(5)));
				}
				date = calendar.getTime();
			}
			List<QFilter> qfilters = new ArrayList<>(3);
			qfilters.add(new QFilter("billno", "=", this.getModel().getValue("head_cps_number") + ""));
			// The report row's material id is compared with the bill entries' product master id.
			qfilters.add(new QFilter("entryentity.productid.masterid", "=", materialPK));
			if (date != null) {
				qfilters.add(new QFilter("entryentity.requiredate", "=", date));
			}
			int orderEntrySize = ShortageDataShowUtils.setOrderEntryValue(qfilters, this.getView());
			if (orderEntrySize > 0) {
				Long logId = (Long)this.getModel().getValue("planopnumberid");
				// As in afterQuery, the focus set becomes every row the narrowed entry grid now
				// holds.
				entryIds = getEntryIds();
				ShortageDataShowUtils.fillingShortageAnalysisData(logId, this.getView(), this.getModel(), entryIds);
			} else {
				this.getView().setVisible(false, new String[]{SHORTAGEDATA});
			}
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent e) {

	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		String fieldName = e.getFieldName();
		if ("orderno".equals(fieldName)) {
			int rowIndex = e.getRowIndex();
			DynamicObject dynamicObject = this.getModel().getEntryRowEntity(ENTRYENTITY_RPT, rowIndex);
			if (dynamicObject == null) {
				return;
			}
			openOtherView(dynamicObject.getString("billtype.id"), dynamicObject.get("orderid"));
		}
	}

	/**
	 * 打开其他窗口
	 * @param formId 窗口标识
	 * @param pkId  主键ID
	 */
	private void openOtherView(String formId, Object pkId) {
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(formId);
		showParameter.setPkId(pkId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.VIEW);
		this.getView().showForm(showParameter);
	}

}
