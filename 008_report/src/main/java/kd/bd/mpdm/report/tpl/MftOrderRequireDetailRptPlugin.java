/*
 * Drives the production material requirement detail report form: it fills default header filters,
 * checks them before a query runs, and sets column sorting and red text for certain quantity
 * cells. The two order-number text fields open a manufacturing order list limited to the chosen
 * organization. The field key is passed as the callback action id, so the picked bill number
 * returns to whichever field was clicked. The organization picker is narrowed to the user's
 * permitted organizations, and the WBS picker to WBS items of the selected projects.
 * propertyChanged keeps the project and WBS fields consistent with each other.
 */
package kd.bd.mpdm.report.tpl;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.CellStyleRule;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 表单--生产物料需求明细表
 *
 */
public class MftOrderRequireDetailRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {
	/**
	 * Used only to record exceptions from the WBS service call in wbsBeforeF7Select.
	 */
	private static final Log logger = LogFactory.getLog(MftOrderRequireDetailRptPlugin.class);

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both order-number fields get click listeners so beforeClick can replace plain text entry
		// with a filtered order list.
		TextEdit t = this.getControl("head_orderfrom");
		t.addClickListener(this);
		t = this.getControl("head_orderto");
		t.addClickListener(this);
		BasedataEdit edit = this.getControl("head_org");
		edit.addBeforeF7SelectListener(this);

		// The WBS control may not be on the form layout, so its listener is registered only when
		// the control exists.
		BasedataEdit wbs = this.getControl("head_wbs");
		if (wbs != null) {
			wbs.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		this.getModel().setItemValueByID("head_org", ReportUtils.getDefaultHeadOrg(
				this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName()));

		// Adding zero months leaves the month unchanged, and setting DATE to 1 moves to the first
		// day of the current month. If today is the 17th, both start bounds become the 1st of this
		// month with the current time of day, and both end bounds become now.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MONTH, 0);
		cal.set(Calendar.DATE, 1);
		this.getModel().setValue("begintime", cal.getTime());
		this.getModel().setValue("endtime", new Date());
		this.getModel().setValue("finishbegin", cal.getTime());
		this.getModel().setValue("finishend", new Date());
	}

	@Override
	public void setCellStyleRules(List<CellStyleRule> cellStyleRules) {
		Set<String> needModifyCellStyleFields = Sets.newHashSet();
		// 允许为负数的行，这些数量字段显示为红字
		needModifyCellStyleFields.add("stock_standqty");
		needModifyCellStyleFields.add("stock_demandqty");
		needModifyCellStyleFields.add("stock_actissueqty");

		// Each rule turns its column red only on rows where stock_iscannegative is true; rows that
		// are not flagged keep the default colour.
		for (String needModifyCellStyleField : needModifyCellStyleFields) {
			CellStyleRule cellStyleRule = new CellStyleRule();
			cellStyleRule.setFieldKey(needModifyCellStyleField);
			cellStyleRule.setForeColor("#FF0000");
			cellStyleRule.setDegree(100);
			cellStyleRule.setCondition("stock_iscannegative = true");
			cellStyleRules.add(cellStyleRule);
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		Control source = (Control) evt.getSource();
		String fieldKey = source.getKey();

		// The clicked field's key is later reused as the close-callback action id, which tells
		// closedCallBack which field receives the bill number.
		if ("head_orderfrom".equals(fieldKey) || "head_orderto".equals(fieldKey)) {
			DynamicObject org = (DynamicObject) this.getModel().getValue("head_org");
			// The order list is filtered by organization, so the click is cancelled and a tip is
			// shown until an organization is entered.
			if (org == null) {
				evt.setCancel(true);
				this.getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。",
						"MftOrderRequireDetailRptPlugin_0", "bd-mpdm-report", new Object[0]));
				return;
			}
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("pom_mftorder", false);
			listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			filters.add(new QFilter("org", "=", org.getPkValue()));
			this.getView().showForm(listShowParameter);

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		Object returnData = evt.getReturnData();
		// Return data is null when the list closes without a selection, and the field is then left
		// unchanged.
		if (returnData == null) {
			return;
		}
		ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
		// Only the first selected row's bill number is written into the field named by the action
		// id.
		this.getModel().setValue(actionId, list.get(0).getBillNo());
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		return verifyQueryImp(queryParam);

	}

	private boolean verifyQueryImp(ReportQueryParam queryParam) {
		/**
		 * 查询参数合法性校验
		 */
		FilterInfo filter = queryParam.getFilter();

		// Messages are collected instead of returning at the first error, so one dialog lists
		// every missing or inconsistent condition.
		StringBuilder sb = new StringBuilder();
		if (filter.getValue("head_org") == null) {
			sb.append(ResManager.loadKDString("“生产组织”不能为空。", "MftOrderRequireDetailRptPlugin_1", "bd-mpdm-report",
					new Object[0]));
		}

		// flag records whether both start bounds are present, because the finish-date checks
		// compare against them.
		boolean flag = true;
		if (filter.getValue("begintime") == null || filter.getValue("endtime") == null) {
			sb.append(ResManager.loadKDString("“计划开工日期”不能为空。", "MftOrderRequireDetailRptPlugin_2",
					"bd-mpdm-report", new Object[0]));
			flag = false;

		}
		if (flag) {
			Date begintime = filter.getDate("begintime");
			Date endtime = filter.getDate("endtime");
			// Finish bounds are optional, and each one is checked only when set. Example: if
			// begintime is the 1st and finishbegin is the previous day, the earliest-finish
			// message is added.
			if (filter.getValue("finishbegin") != null || filter.getValue("finishend") != null) {
				Date finishbegin = filter.getDate("finishbegin");
				Date finishend = filter.getDate("finishend");
				if (finishbegin != null && finishbegin.before(begintime)) {
					sb.append(ResManager.loadKDString("最早计划完工日期应晚于等于最早计划开工日期。",
							"MftOrderRequireDetailRptPlugin_3", "bd-mpdm-report", new Object[0]));
				}
				if (finishend != null && finishend.before(endtime)) {
					sb.append(ResManager.loadKDString("最晚计划完工日期应晚于等于最晚计划开工日期。",
							"MftOrderRequireDetailRptPlugin_4", "bd-mpdm-report", new Object[0]));
				}
			}
		}

		if (filter.getValue("head_bizstatus") == null) {
			sb.append(ResManager.loadKDString("“业务状态”不能为空。", "MftOrderRequireDetailRptPlugin_5", "bd-mpdm-report",
					new Object[0]));
		}
		if (filter.getValue("head_planstatus") == null) {
			sb.append(ResManager.loadKDString("“计划状态”不能为空。", "MftOrderRequireDetailRptPlugin_6", "bd-mpdm-report",
					new Object[0]));
		}
		if ((filter.getValue("head_taskstatus") == null)) {
			sb.append(ResManager.loadKDString("“任务状态”不能为空。", "MftOrderRequireDetailRptPlugin_7", "bd-mpdm-report",
					new Object[0]));
		}
		// Any collected text blocks the query: the messages are shown and false is returned.
		if (sb.length() != 0) {
			this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "MftOrderRequireDetailRptPlugin_8",
					"bd-mpdm-report", new Object[0]), sb.toString(), MessageTypes.Default);
			return false;
		}
		return true;
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		// 除以下字段外，其余列均允许排序
		Set<String> fieldSet = new HashSet<>(16);
		fieldSet.add("materialname");
		fieldSet.add("model");
		fieldSet.add("stock_name");
		fieldSet.add("stock_model");
		fieldSet.add("biztype");
		for (SortAndFilterEvent sort : allColumns) {
			if (fieldSet.contains(sort.getColumnName())) {
				continue;
			}
			sort.setSort(true);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Changing the project clears the WBS selection, since the WBS choices depend on the
		// selected projects.
		if ("head_bdproject".equals(propertyName)) {
			getModel().setValue("head_wbs", null);
		} else if ("head_wbs".equals(propertyName)) {
			DynamicObjectCollection headWbs = (DynamicObjectCollection) this.getModel().getValue("head_wbs");

			// The projects are rebuilt from the project of each selected WBS item. Items without a
			// project are skipped.
			if (headWbs.size() > 0) {
				DynamicObjectCollection projects = new DynamicObjectCollection();

				headWbs.stream().filter(x -> x.get("fbasedataid.project") != null)
						.forEach(x -> projects.add(x.getDynamicObject("fbasedataid.project")));
				// The project is set inside beginInit/endInit so that this change does not
				// re-enter propertyChanged for head_bdproject and clear the WBS just chosen.
				// updateView then refreshes the control, which init mode does not do.
				this.getModel().beginInit();
				this.getModel().setValue("head_bdproject", projects);
				this.getModel().endInit();
				this.getView().updateView("head_bdproject");
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String fieldName = evt.getProperty().getName();
		if ("head_org".equals(fieldName)) {
			// Fetches the organizations for which the user holds the permission item that the
			// trailing comment labels query/search, within this app and report entity.
			long userID = RequestContext.get().getCurrUserId();
			String appId = this.getView().getFormShowParameter().getAppId();
			HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(userID, appId,
					this.getModel().getDataEntityType().getName(), "47150e89000000ac");// 查询/检索
			// Users with permission on all organizations get an unfiltered picker. Otherwise the
			// list is limited to permitted organization ids and opened with subordinate
			// organizations included.
			if (!result.hasAllOrgPerm()) {
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				listShowParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("id", "in", result.getHasPermOrgs()));
				listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
			}
		}

		if ("head_wbs".equals(fieldName)) {
			wbsBeforeF7Select(evt);
		}
	}


	/**
	 * Limits the WBS picker to WBS items returned by the bd BdWbsService for the currently
	 * selected project ids.
	 */
	private void wbsBeforeF7Select(BeforeF7SelectEvent e) {
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObjectCollection headProject = (DynamicObjectCollection) this.getModel().getValue("head_bdproject");
		Set<Long> projectSet = new HashSet<>();

		// Project ids come from the fbasedataid.id of each row of the multi-select project field,
		// and the set removes duplicates.
		headProject.forEach(x -> projectSet.add(((Long) x.get("fbasedataid.id"))));
		// With no project selected, the picker is left without this filter.
		if (projectSet.size() > 0) {
			ArrayList<Long> idList = new ArrayList<>();
			try {
				// The result map carries success, a data list of maps holding wbsId, and errorMsg
				// when the call is not successful.
				Map<String, Object> resultMap = (Map<String, Object>) DispatchServiceHelper.invokeBizService("bd", "bd",
						"BdWbsService", "queryBdWbsForProject", new Object[]{projectSet,null,null,null,null});
				Boolean isSuccess = (Boolean) resultMap.get("success");
				if (isSuccess) {
					ArrayList<Map<String, Object>> dataList = (ArrayList<Map<String, Object>>) resultMap.get("data");
					for (Map<String, Object> stringObjectMap : dataList) {
						if (stringObjectMap.get("wbsId") != null) {
							idList.add(Long.valueOf(stringObjectMap.get("wbsId").toString()));
						}
					}
				} else {
					this.getView().showErrorNotification(resultMap.get("errorMsg").toString()); //WBS服务调用失败
				}
			} catch (Exception exception) {
				logger.error("WBS service call failed", exception);
				this.getView().showErrorNotification(ResManager.loadKDString("WBS服务调用失败。",
						"MftOrderRequireDetailRptPlugin_9", "bd-mpdm-report", new Object[0]));
			}
			// If the call fails or throws, idList stays empty, and the filter is built from that
			// empty id list.
			QFilter qFilter = new QFilter("id", "in", idList);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
}
