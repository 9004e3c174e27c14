/*
 * Drives a kitting shortage analysis report. After a query it fills the shortage detail, shortage
 * total and supply detail entries from the chosen plan log, and refills them when a display
 * checkbox or the summary dimension changes. Toolbar operations act on the selected report rows.
 * They start work or transmit on the order, open a push dialog for picking, reserve stock through
 * a remote service, or export the three entries to an xlsx download. The model value
 * orderbilltype_id picks the order entity for status checks, picking and reservation.
 * planopnumber_id gates every refill.
 */
package kd.bd.mpdm.formplugin.kitting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.kitting.util.ExcelUtils;
import kd.bd.mpdm.common.kitting.util.ShortageDataShowUtils;
import kd.bd.mpdm.common.mftorder.utils.MftOrderToProorderUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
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
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.field.MulComboEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class KittingAnalysisRptFormPlugin extends AbstractReportFormPlugin {
	/**
	 * Resource project key passed to every ResManager lookup in this class.
	 */
	private static final String PRJ_NAME = "bd-mpdm-formplugin";
	private static final Log logger = LogFactory.getLog(KittingAnalysisRptFormPlugin.class);

	/**
	 * Header labels for the shortage detail sheet. There are 11 of them, and their order must
	 * match columns 0 to 10 written in createShortageDetailBizData, or headers and data fall out
	 * of line.
	 */
	public static final List<String> SHORTAGEDETAIL_FILEDS = Arrays.asList(
			ResManager.loadKDString("工单编号", "KittingAnalysisRptFormPlugin_14", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("子项编码", "KittingAnalysisRptFormPlugin_15", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("子项名称", "KittingAnalysisRptFormPlugin_16", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("基本单位", "KittingAnalysisRptFormPlugin_17", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("需齐套数量", "KittingAnalysisRptFormPlugin_18", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("供应数量", "KittingAnalysisRptFormPlugin_19", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("缺料数量", "KittingAnalysisRptFormPlugin_20", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("库存供应", "KittingAnalysisRptFormPlugin_21", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("在途供应", "KittingAnalysisRptFormPlugin_22", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("最晚供应日期", "KittingAnalysisRptFormPlugin_23", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("关键件", "KittingAnalysisRptFormPlugin_24", PRJ_NAME, new Object[0]));
	/**
	 * Header labels for the shortage total sheet. The 9 labels map to columns 0 to 8 in
	 * createShortageTotalBizData.
	 */
	public static final List<String> SHORTAGETOTAL_FILEDS = Arrays.asList(
			ResManager.loadKDString("物料编码", "KittingAnalysisRptFormPlugin_25", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("物料名称", "KittingAnalysisRptFormPlugin_26", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("基本单位", "KittingAnalysisRptFormPlugin_27", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("需求数量", "KittingAnalysisRptFormPlugin_28", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("总供应数量", "KittingAnalysisRptFormPlugin_29", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("缺料数量", "KittingAnalysisRptFormPlugin_30", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("库存供应", "KittingAnalysisRptFormPlugin_31", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("在途供应", "KittingAnalysisRptFormPlugin_32", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("计划供应", "KittingAnalysisRptFormPlugin_33", PRJ_NAME, new Object[0]));
	/**
	 * Header labels for the supply detail sheet. The 27 labels map to columns 0 to 26 in
	 * createSupplyDetailBizData, where column 5 is never filled.
	 */
	public static final List<String> SUPPLYDETAIL_FILEDS = Arrays.asList(
			ResManager.loadKDString("单据类型", "KittingAnalysisRptFormPlugin_34", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("工单编号", "KittingAnalysisRptFormPlugin_35", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("工单行号", "KittingAnalysisRptFormPlugin_36", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("物料", "KittingAnalysisRptFormPlugin_37", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("物料名称", "KittingAnalysisRptFormPlugin_38", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("齐套分析数量", "KittingAnalysisRptFormPlugin_39", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("配置号", "KittingAnalysisRptFormPlugin_40", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("跟踪号", "KittingAnalysisRptFormPlugin_41", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("计量单位", "KittingAnalysisRptFormPlugin_42", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("层级", "KittingAnalysisRptFormPlugin_43", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("子项物料", "KittingAnalysisRptFormPlugin_44", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("子项物料名称", "KittingAnalysisRptFormPlugin_45", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("物料属性", "KittingAnalysisRptFormPlugin_46", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("子项配置号", "KittingAnalysisRptFormPlugin_47", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("子项跟踪号", "KittingAnalysisRptFormPlugin_48", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("需求数量", "KittingAnalysisRptFormPlugin_49", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("需求日期", "KittingAnalysisRptFormPlugin_50", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("供应数量", "KittingAnalysisRptFormPlugin_51", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("供应日期", "KittingAnalysisRptFormPlugin_52", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("供应单据类型", "KittingAnalysisRptFormPlugin_53", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("供应单据编号", "KittingAnalysisRptFormPlugin_54", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("供应单据行号", "KittingAnalysisRptFormPlugin_55", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("供应商", "KittingAnalysisRptFormPlugin_56", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("缺料数量", "KittingAnalysisRptFormPlugin_57", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("供应明细", "KittingAnalysisRptFormPlugin_58", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("关键件", "KittingAnalysisRptFormPlugin_59", PRJ_NAME, new Object[0]),
			ResManager.loadKDString("是否存在关键件", "KittingAnalysisRptFormPlugin_60", PRJ_NAME, new Object[0]));

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);

		// The shortage panel is shown only once a query has produced results to fill it.
		this.getView().setVisible(true, new String[] { "shortageanalysisap" });

		// The plan log chosen in the report filter identifies which analysis run the entries are
		// filled from.
		Long logId = queryParam.getFilter().getDynamicObject("planopnumber").getLong("id");

		// 填充缺料信息
		ShortageDataShowUtils.fillingShortageAnalysisData(logId, this.getView(), this.getModel(), new HashSet<>());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 数据未产生，分录不可编辑
		this.getView().setEnable(false,
				new String[] { "shortagedetailentryentity", "shortagetotalentryentity", "supplydetailentryentity" });
	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		// A null posted value is let through with no dimension check.
		if (e.getValue() == null)
			return;

		Object source = e.getSource();
		if (source instanceof MulComboEdit) {
			MulComboEdit comboEdit = (MulComboEdit) source;
			if ("head_dimension".equals(comboEdit.getFieldKey())) {
				// The multi-select arrives as one comma-separated string of keys. For example,
				// ",e_material,a," splits into "", "e_material" and "a", and the empty part is
				// dropped, leaving {e_material, a}.
				Set<String> newFieldSet = Arrays.stream(e.getValue().toString().split(",")).filter(t -> !"".equals(t))
						.collect(Collectors.toSet());

				// 物料是必填的
				if (!newFieldSet.contains("e_material")) {
					this.getView().showTipNotification(ResManager.loadKDString("“物料”为必选维度。",
							"KittingAnalysisRptFormPlugin_63", PRJ_NAME, new Object[0]));
					// Cancelling keeps the old value in the model. Refreshing the control then
					// redraws the previous selection, so the client no longer shows the rejected
					// one.
					e.setCancel(true);
					this.getView().updateView("head_dimension");
					return;
				}
			}
		}
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {

		// Priorities are copied only when the report was opened from a parent form. Standalone,
		// rows keep whatever priority they already carry.
		IFormView view = getView().getParentView();

		if (null != view) {
			Map<String, Object> orderIdAndPriority = getOrderIdAndPriority(view);

			for (DynamicObject row : rowData) {
				// The entry id is turned into a string to match the map keys. A row with no
				// matching parent entry gets a null priority.
				row.set("priority", orderIdAndPriority.get(row.getLong("e_billentryid") + ""));
			}
		}
	}

	// 获取父界面表体中单据分录id与优先级的映射关系
	private Map<String, Object> getOrderIdAndPriority(IFormView view) {
		// Keys are the parent entries' orderentryid read as strings. If two entries share an id,
		// the later one's priority wins.
		Map<String, Object> orderIdAndPriority = new HashMap<>();

		DynamicObjectCollection entrys = view.getModel().getEntryEntity("entryentity");

		for (DynamicObject entry : entrys) {
			orderIdAndPriority.put(entry.getString("orderentryid"), entry.get("priority"));
		}

		return orderIdAndPriority;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		String operateKey = evt.getOperateKey();
		ReportList control = (ReportList) this.getControl("reportlistap");
		// Selection is read before dispatch. Export needs no selected row, but every other
		// operation requires at least one.
		int[] selectRows = control.getEntryState().getSelectedRows();

		// A selected row combined with an operation key not listed below falls to default and does
		// nothing.
		if ("exportexcel".equalsIgnoreCase(operateKey) || selectRows.length > 0) {
			switch (operateKey) {
			case "exportexcel":

				// The workbook is built from the model's three entry collections, not from the
				// report grid rows.
				String url = genDownloadUrl();
				this.getView().download(url);
				break;
			case "beginwork":
			case "transmit":
				// Both keys share one path. Only beginwork additionally marks the run as manual.
				beginwork(selectRows, operateKey, control);
				break;
			case "picking":
			case "pickapply":
				// The operation key is passed on as the push type for building the conversion
				// parameter.
				pushPick(selectRows, operateKey, control);
				break;
			case "reserve":
				reserve(selectRows, control);
				break;
			default:
				break;
			}
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择至少一条数据。", "KittingAnalysisRptFormPlugin_1", PRJ_NAME, new Object[0]));
		}
	}

	/**
	 * 执行预留
	 */
	private void reserve(int[] selectRows, ReportList control) {
		// 收集所选行的分录id
		Set<Long> entryIds = new HashSet<Long>(selectRows.length);
		int rowIndex;
		DynamicObject row;

		for (int i = 0; i < selectRows.length; i++) {
			rowIndex = selectRows[i];
			row = control.getReportModel().getRowData(rowIndex);

			// A set is used, so several report rows for the same order entry yield one id.
			entryIds.add(row.getLong("e_billentryid"));
		}

		// The order entity name decides which stock entity is searched and reserved, via
		// getStockNameByOrderName.
		String entityName = (String) this.getModel().getValue("orderbilltype_id");
		String stockName = getStockNameByOrderName(entityName);
		List<Object> ids = new ArrayList<Object>();

		// Finds the ids of stock records linked to the selected order entries. The
		// try-with-resources closes the DataSet even if iteration fails.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("reserve", stockName, "id",
				new QFilter("orderentryid.id", "in", entryIds).toArray(), null)) {
			for (Row dbRow : dataSet) {
				ids.add(dbRow.get("id"));
			}
		}

		// The reservation runs in the remote mscommon service of the mpscmm app on the collected
		// stock ids. Its result is cast to OperationResult.
		OperationResult result = (OperationResult) DispatchServiceHelper.invokeBizService("mpscmm", "mscommon",
				"MpsReserveService", "autoReserveByIds", new Object[] { stockName, ids });

		if (result.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("预留成功。",
					"KittingAnalysisRptFormPlugin_61", PRJ_NAME, new Object[0]));
		} else {
			String errMsg = result.getMessage();
			// When the result carries no top-level message, each error or validation message is
			// joined with newlines instead.
			if (StringUtils.isEmpty(errMsg)) {
				errMsg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
						.collect(Collectors.joining("\n"));
			}

			this.getView().showErrorNotification(String.format(ResManager.loadKDString("预留失败:%1$s",
					"KittingAnalysisRptFormPlugin_62", PRJ_NAME, new Object[0]), errMsg));
		}
	}

	private String getStockNameByOrderName(String entityName) {
		// Maps an order entity name to its stock entity by prefix. "om…" maps to om_mftstock and
		// "prop…" maps to prop_mftstock. Anything else, for example "pom_mftorder", which starts
		// with neither, falls back to pom_mftstock.
		String stockName = "pom_mftstock";

		if (entityName.startsWith("om")) {
			stockName = "om_mftstock";
		} else if (entityName.startsWith("prop")) {
			stockName = "prop_mftstock";
		}

		return stockName;
	}

	private void pushPick(int[] selectRows, String type, ReportList control) {
		// Collects one error line per failing row across the whole selection, so the user sees
		// every problem at once.
		StringBuilder thisErrormsg = new StringBuilder();
		StringBuilder tErrormsg;
		Set<String> orderBillNos = new HashSet<>(selectRows.length);
		int rowIndex;
		DynamicObject row;

		Set<Long> entryIds = new HashSet<Long>(selectRows.length);
		// 校验单据行的状态
		Map<Long, DynamicObject> entryIdAndEntry = this.getEntryIdAndEntryBySelectRows(selectRows, control);
		Map<Long, Long> entryIdAndId = new HashMap<>(selectRows.length);

		DynamicObject entry;
		String producttype, planstatus, bizstatus;
		for (int i = 0; i < selectRows.length; i++) {
			rowIndex = selectRows[i];
			row = control.getReportModel().getRowData(rowIndex);

			Long entryPk = row.getLong("e_billentryid");
			entryIds.add(entryPk);
			// The entry-to-order id map is passed to the conversion builder so each entry can be
			// tied to its order.
			entryIdAndId.put(entryPk, row.getLong("e_billid"));
			orderBillNos.add(row.getString("e_billno"));

			tErrormsg = new StringBuilder();
			// The entry is looked up by the row's entry id in the map from
			// getEntryIdAndEntryBySelectRows.
			entry = entryIdAndEntry.get(entryPk);

			producttype = entry.getString("producttype");
			planstatus = entry.getString("planstatus");
			bizstatus = entry.getString("bizstatus");

			// A row passes only when product type is "C", business status is not "B" and plan
			// status is "C". Every failing check on a row is appended, so one row can report up to
			// three reasons.
			if (!"C".equals(producttype)) {
				tErrormsg.append(ResManager.loadKDString("产品类型不为主产品。",
						"KittingAnalysisRptFormPlugin_2", PRJ_NAME, new Object[0]));
			}
			if ("B".equals(bizstatus)) {
				tErrormsg.append(ResManager.loadKDString("业务状态不允许为“挂起”。",
						"KittingAnalysisRptFormPlugin_3", PRJ_NAME, new Object[0]));
			}
			if (!"C".equals(planstatus)) {
				tErrormsg.append(ResManager.loadKDString("计划状态不为“下达”。",
						"KittingAnalysisRptFormPlugin_4", PRJ_NAME, new Object[0]));
			}

			if (tErrormsg.length() > 0) {
				// The row's reasons are prefixed with its bill number and entry sequence, and the
				// line is ended with a newline.
				tErrormsg.insert(0, String.format(ResManager.loadKDString("生产工单“%1$s ”第%2$s行分录，",
						"KittingAnalysisRptFormPlugin_5", PRJ_NAME, new Object[0]),
						row.getString("e_billno"), entry.get("seq")));
				tErrormsg.append("\n");

				thisErrormsg.append(tErrormsg);
			}
		}

		// A single failing row blocks the push for the whole selection.
		if (thisErrormsg.length() > 0) {
			this.getView().showMessage(
					ResManager.loadKDString("生产工单领料失败。", "KittingAnalysisRptFormPlugin_6", PRJ_NAME, new Object[0]),
					thisErrormsg.toString(), null);
			return;
		}

		String entityName = (String) this.getModel().getValue("orderbilltype_id");
		ConvertOpParameter opParameter = MftOrderToProorderUtil.buildReportParameter(entryIds, type, entityName,
				entryIdAndId);
		// An empty conversion selection means nothing on the component lists needs pushing. One
		// message line is built per distinct bill number.
		if (opParameter.getSelectedRows().size() == 0) {
			int count = orderBillNos.size();
			for (String billNo : orderBillNos) {
				thisErrormsg.append(
						String.format(ResManager.loadKDString("生产工单（%s）关联的组件清单不存在需要下推的数据。",
								"KittingAnalysisRptFormPlugin_7", PRJ_NAME, new Object[0]), billNo));
				// The pre-decremented count leaves out a trailing newline. With three bills,
				// newlines follow only the first two.
				if (--count > 0) {
					thisErrormsg.append("\n");
				}
			}
			this.getView().showMessage(thisErrormsg.toString());
			return;
		}

		// The conversion parameter travels as JSON in the dialog's custom parameters. The
		// mft_botp_convertop form reads it under the key "opparam".
		String opParameterJson = SerializationUtils.toJsonString(opParameter);

		FormShowParameter showParameter = new FormShowParameter();
		// 需要携带参数到其它界面
		showParameter.getCustomParams().put("opparam", opParameterJson);
		// 设置打开方式，这里是模态
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCaption(
				ResManager.loadKDString("下推", "KittingAnalysisRptFormPlugin_8", PRJ_NAME, new Object[0]));
		// 设置目标界面的id
		showParameter.setFormId("mft_botp_convertop");
		this.getView().showForm(showParameter);

	}

	private Map<Long, DynamicObject> getEntryIdAndEntryBySelectRows(int[] selectRows, ReportList control) {
		// Result is keyed by tree entry id. Ids the query does not return are absent from the map.
		Map<Long, DynamicObject> entryIdAndEntry = new HashMap<>();
		Set<Long> entryIds = new HashSet<Long>(selectRows.length);

		int rowIndex;
		DynamicObject row;
		// 收集所选行的分录id
		for (int i = 0; i < selectRows.length; i++) {
			rowIndex = selectRows[i];
			row = control.getReportModel().getRowData(rowIndex);

			entryIds.add(row.getLong("e_billentryid"));
		}

		String entityName = (String) this.getModel().getValue("orderbilltype_id");
		// One query on the order entity returns bill number, sequence and the three status fields
		// for every selected tree entry.
		DynamicObjectCollection collections = QueryServiceHelper.query(entityName,
				"billno,treeentryentity.id entryid,treeentryentity.seq seq,treeentryentity.producttype "
						+ "producttype,treeentryentity.planstatus planstatus,"
						+ "treeentryentity.bizstatus bizstatus",
				new QFilter("treeentryentity.id", "in", entryIds).toArray());

		for (DynamicObject collection : collections) {
			entryIdAndEntry.put(collection.getLong("entryid"), collection);
		}
		return entryIdAndEntry;
	}

	private void beginwork(int[] selectRows, String operateKey, ReportList control) {
		// Accumulates "billno,entryid@@@" per row. For example, two rows give "A,1@@@B,2@@@".
		StringBuilder sb = new StringBuilder();
		OperateOption option = OperateOption.create();
		Set<Long> orderIds = new HashSet<Long>(selectRows.length);

		int rowIndex;
		DynamicObject row;
		for (int i = 0; i < selectRows.length; i++) {
			rowIndex = selectRows[i];
			row = control.getReportModel().getRowData(rowIndex);

			// 单据编号
			Object billno = row.get("e_billno");
			// 单据分录
			Object entryPK = row.get("e_billentryid");
			sb.append(billno).append(',').append(entryPK).append("@@@");

			// Order ids are deduplicated, so an order with several selected entries is operated on
			// once.
			orderIds.add(row.getLong("e_billid"));

			// The manual-start flag is set only for beginwork, never for transmit.
			if ("beginwork".equalsIgnoreCase(operateKey)) {
				option.setVariableValue("ishandbeginwork", "1");
			}
			// The variable is overwritten each pass with the growing string. After the loop it
			// holds every selected row.
			option.setVariableValue("operateOption", sb.toString());
		}

		// The operation runs on pom_mftorder with the distinct order ids and the option built
		// above.
		OperationResult opResult = OperationServiceHelper.executeOperate(operateKey, "pom_mftorder",
				orderIds.toArray(new Long[0]), option);

		if (opResult.isSuccess()) {
			this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。",
					"KittingAnalysisRptFormPlugin_9", PRJ_NAME, new Object[0]));
		} else {
			// On failure, each error or validation message is joined by newlines and shown as a
			// tip.
			String errMsg = opResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
					.collect(Collectors.joining("\n"));
			this.getView().showTipNotification(errMsg);
		}
	}

	private String genDownloadUrl() {
		String url = "";
		// Three sheets are created in a fixed order: shortage detail, shortage total, then supply
		// detail.
		XSSFWorkbook workbook = new XSSFWorkbook();
		XSSFSheet shortageDetailSheet = workbook.createSheet(ResManager.loadKDString("缺料明细", "KittingAnalysisRptFormPlugin_64", PRJ_NAME, new Object[0]));
		XSSFSheet shortageTotalSheet = workbook.createSheet(ResManager.loadKDString("缺料汇总", "KittingAnalysisRptFormPlugin_65", PRJ_NAME, new Object[0]));
		XSSFSheet supplyDetailSheet = workbook.createSheet(ResManager.loadKDString("供需明细", "KittingAnalysisRptFormPlugin_66", PRJ_NAME, new Object[0]));
		createShortageDetailSheet(shortageDetailSheet);
		createShortageTotalSheet(shortageTotalSheet);
		createSupplyDetailSheet(supplyDetailSheet);
		try {
			// The workbook goes through a temp file into the temp file cache; an IO failure
			// leaves the URL empty.
			File file = File.createTempFile("temp", "xlsx");
			try {
				try (FileOutputStream out = new FileOutputStream(file)) {
					workbook.write(out);
				}
				// The current user's name goes into the file name. A user id of 0 leaves it empty.
				long userId = RequestContext.get().getCurrUserId();
				String userName = "";
				if (userId != 0) {
					DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
					userName = user.getString("name");
				}
				// Timestamp to the millisecond, 17 digits, so repeated exports get distinct names.
				String dateStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
				// The file name is built from the localized pattern with the timestamp, user name
				// and ".xlsx" filled in.
				String fileName = String.format(ResManager.loadKDString("缺料分析-%1$s-%2$s%3$s",
						"KittingAnalysisRptFormPlugin_67", PRJ_NAME, new Object[0]), dateStr, userName, ".xlsx");
				TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
				try (InputStream in = new FileInputStream(file)) {
					// The cache returns a full URL for the saved file, which becomes this method's
					// result.
					url = cache.saveAsFullUrl(fileName, in, 1000);
				}
			} finally {
				// The temp file is removed once it has been copied into the cache. If deletion
				// fails, it is scheduled for removal at JVM exit.
				if (!file.delete()) {
					file.deleteOnExit();
				}
			}
		} catch (IOException e) {
			logger.error(e);
		}
		return url;
	}

	private void createSupplyDetailSheet(XSSFSheet sheet) {
		this.createFirstRow(sheet, SUPPLYDETAIL_FILEDS);
		this.createSupplyDetailBizData(sheet);
	}

	private void createSupplyDetailBizData(XSSFSheet sheet) {
		// Row index is i + 1 because row 0 holds the headers from createFirstRow.
		DynamicObjectCollection entrys = getModel().getEntryEntity("supplydetailentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			int rowIndex = i + 1;
			// Each row's base unit precision is passed to every numeric cell of that row.
			int precisionaccount = entry.getInt("sp_subaseunit.precision");
			ExcelUtils.createCell(sheet, 0, entry, "sp_ebilltype", "1", rowIndex);
			ExcelUtils.createCell(sheet, 1, entry, "sp_suordernumber", "1", rowIndex);
			ExcelUtils.createCell(sheet, 2, entry, "sp_eorderseq", "1", rowIndex);
			ExcelUtils.createCell(sheet, 3, entry, "sp_sumateriel.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 4, entry, "sp_sumateriel.name", "1", rowIndex);
			// Column 5 (齐套分析数量) has no field on the supply detail entry and stays empty.
			ExcelUtils.createCell(sheet, 6, entry, "sp_configuredcode.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 7, entry, "sp_tracknumber.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 8, entry, "sp_subaseunit.name", "1", rowIndex);
			ExcelUtils.createCell(sheet, 9, entry, "sp_level", "1", rowIndex);
			ExcelUtils.createCell(sheet, 10, entry, "sp_susubitemnumber.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 11, entry, "sp_susubitemnumber.name", "1", rowIndex);
			// The material attribute is written through createBoxCell, unlike the other columns,
			// which use createCell or createNumCell.
			ExcelUtils.createBoxCell(sheet, 12, entry, "sp_materialattr", "1", rowIndex);
			ExcelUtils.createCell(sheet, 13, entry, "sp_subitemconfiguredcode.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 14, entry, "sp_subitemtracknumber.number", "1", rowIndex);
			ExcelUtils.createNumCell(sheet, 15, entry, "sp_subdemandqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 16, entry, "sp_subdemanddate", "3", rowIndex);
			ExcelUtils.createNumCell(sheet, 17, entry, "sp_e_supplyqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 18, entry, "sp_susupplydate", "3", rowIndex);
			ExcelUtils.createCell(sheet, 19, entry, "sp_esupplybilltype", "1", rowIndex);
			ExcelUtils.createCell(sheet, 20, entry, "sp_supplybillno", "1", rowIndex);
			ExcelUtils.createCell(sheet, 21, entry, "sp_supplybillseq", "1", rowIndex);
			ExcelUtils.createCell(sheet, 22, entry, "sp_supplier.name", "1", rowIndex);
			ExcelUtils.createNumCell(sheet, 23, entry, "sp_sushortageqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 24, entry, "sp_supplydetail", "1", rowIndex);
			ExcelUtils.createCell(sheet, 25, entry, "sp_suiskeypart", "4", rowIndex);
			ExcelUtils.createCell(sheet, 26, entry, "sp_suisexsitkeypart", "4", rowIndex);
		}
	}

	private void createShortageTotalSheet(XSSFSheet sheet) {
		this.createFirstRow(sheet, SHORTAGETOTAL_FILEDS);
		this.createShortageTotalBizData(sheet);
	}

	private void createShortageTotalBizData(XSSFSheet sheet) {
		// Same layout as the supply sheet: data starts at row 1, and each row's base unit
		// precision formats its numeric cells.
		DynamicObjectCollection entrys = getModel().getEntryEntity("shortagetotalentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			int rowIndex = i + 1;
			int precisionaccount = entry.getInt("tp_tobaseunit.precision");
			ExcelUtils.createCell(sheet, 0, entry, "tp_tomateriel.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 1, entry, "tp_tomateriel.name", "1", rowIndex);
			ExcelUtils.createCell(sheet, 2, entry, "tp_tobaseunit.name", "1", rowIndex);
			ExcelUtils.createNumCell(sheet, 3, entry, "tp_demandqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 4, entry, "tp_totalsupplyqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 5, entry, "tp_toshortageqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 6, entry, "tp_toinventorysupplyqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 7, entry, "tp_tointransitqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 8, entry, "tp_planqty", rowIndex, precisionaccount);
		}
	}

	private void createShortageDetailSheet(XSSFSheet sheet) {
		this.createFirstRow(sheet, SHORTAGEDETAIL_FILEDS);
		this.createShortageDetailBizData(sheet);
	}

	private void createShortageDetailBizData(XSSFSheet sheet) {
		// Same layout as the other sheets: data starts at row 1, and each row's base unit
		// precision formats its numeric cells.
		DynamicObjectCollection entrys = getModel().getEntryEntity("shortagedetailentryentity");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject entry = entrys.get(i);
			int rowIndex = i + 1;
			int precisionaccount = entry.getInt("dt_debaseunit.precision");
			ExcelUtils.createCell(sheet, 0, entry, "dt_deordernumber", "1", rowIndex);
			ExcelUtils.createCell(sheet, 1, entry, "dt_e_material.number", "1", rowIndex);
			ExcelUtils.createCell(sheet, 2, entry, "dt_e_material.name", "1", rowIndex);
			ExcelUtils.createCell(sheet, 3, entry, "dt_debaseunit.name", "1", rowIndex);
			ExcelUtils.createNumCell(sheet, 4, entry, "dt_deneedkittingqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 5, entry, "dt_desupplyqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 6, entry, "dt_deshortageqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 7, entry, "dt_deinventorysupplyqty", rowIndex, precisionaccount);
			ExcelUtils.createNumCell(sheet, 8, entry, "dt_deintransitqty", rowIndex, precisionaccount);
			ExcelUtils.createCell(sheet, 9, entry, "dt_delatestsupplydate", "3", rowIndex);
			ExcelUtils.createCell(sheet, 10, entry, "dt_keypart", "4", rowIndex);
		}
	}

	private void createFirstRow(XSSFSheet sheet, List<String> fileds) {
		// Writes one gray header cell per label, in list order, starting at column 0.
		XSSFRow headRow = sheet.createRow(0);

		for (int i = 0; i < fileds.size(); i++) {
			XSSFCell cell = headRow.createCell(i);
			cell.setCellValue((String) fileds.get(i));
			ExcelUtils.setBackGround2Gray(sheet, cell);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String propertyName = e.getProperty().getName();
		// Only the first change in the set is handled.
		ChangeData cd = e.getChangeSet()[0];

		switch (propertyName) {
		case "displayshortage":
			changeDisplayshortage(cd);
			break;
		case "displaykeypart":
			changeDisplaykeypart(cd);
			break;
		case "totaldisplay":
			changeTotaldisplay(cd);
			break;
		case "detaildisplay":
			changeDetaildisplay(cd);
			break;
		case "head_dimension":
			changeHeadDimension(cd);
			break;
		default:
			break;
		}
	}

	// 修改汇总维度字段
	private void changeHeadDimension(ChangeData cd) {
		// Rebuilds the dimension set from the comma-separated value, dropping empty parts. For
		// example, "e_material,,a" gives {e_material, a}.
		Set<String> fields = new HashSet<>();

		String fieldstrs = cd.getNewValue().toString();
		String[] strs = fieldstrs.split("\\,");
		for (String str : strs) {
			if (StringUtils.isNotEmpty(str))
				fields.add(str);
		}

		Long logId = (Long) this.getModel().getValue("planopnumber_id");
		// A plan log id of 0 means no analysis run is chosen, so nothing is refilled.
		if (logId != 0) {
			// A dimension change refills only the shortage total entry.
			ShortageDataShowUtils.fillingShortageTotal(fields, logId, getView(), new HashSet<>());
		}
	}

	// 仅显示物料明细
	private void changeDetaildisplay(ChangeData cd) {
		boolean detaildisplay = (boolean) cd.getNewValue();
		// Detail display and total display are kept exclusive. Checking this one clears the other,
		// while unchecking leaves the other as it was.
		if (detaildisplay) {
			this.getModel().setValue("totaldisplay", false);
		}

		Long logId = (Long) this.getModel().getValue("planopnumber_id");
		if (logId != 0) {
			// The shortage detail is refilled from the plan log after the display flags change.
			ShortageDataShowUtils.fillingShortageDetail(logId, getView(), getModel(), new HashSet<>());
		}
	}

	// 汇总显示
	private void changeTotaldisplay(ChangeData cd) {
		boolean totaldisplay = (boolean) cd.getNewValue();
		// Checking total display clears detail display, mirroring changeDetaildisplay.
		if (totaldisplay) {
			this.getModel().setValue("detaildisplay", false);
		}

		Long logId = (Long) this.getModel().getValue("planopnumber_id");
		if (logId != 0) {
			ShortageDataShowUtils.fillingShortageDetail(logId, getView(), getModel(), new HashSet<>());
		}
	}

	// 显示关键件
	private void changeDisplaykeypart(ChangeData cd) {
		boolean displaykeypart = (boolean) cd.getNewValue();
		// Key-part display and shortage display are kept exclusive. Checking this one clears
		// shortage display.
		if (displaykeypart) {
			this.getModel().setValue("displayshortage", false);
		}

		Long logId = (Long) this.getModel().getValue("planopnumber_id");
		if (logId != 0) {
			ShortageDataShowUtils.fillingShortageDetail(logId, getView(), getModel(), new HashSet<>());
		}

	}

	// 显示缺料，并将关键件设置为否
	private void changeDisplayshortage(ChangeData cd) {
		boolean displayshortage = (boolean) cd.getNewValue();
		// Checking shortage display clears key-part display, mirroring changeDisplaykeypart.
		if (displayshortage) {
			this.getModel().setValue("displaykeypart", false);
		}

		Long logId = (Long) this.getModel().getValue("planopnumber_id");
		if (logId != 0) {
			// The refill runs with a plan log chosen, whether the box was checked or cleared.
			ShortageDataShowUtils.fillingShortageDetail(logId, getView(), getModel(), new HashSet<>());
		}
	}
}
