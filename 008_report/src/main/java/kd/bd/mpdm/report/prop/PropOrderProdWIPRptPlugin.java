/*
 * Drives the filter panel of the prop work-in-progress report. When the panel opens it defaults
 * the organisation and sets all three date ranges to the current month. Clicking either
 * order-number field opens a prop_mftorder list limited to the chosen organisation, and the picked
 * numbers are written back joined with ";", the separator the list plugin splits on. Field changes
 * enable or disable the matching "to" fields. verifyQuery checks required fields and the order of
 * planned dates before a query may run.
 */
package kd.bd.mpdm.report.prop;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.common.mftorder.utils.ReportUtils;
import kd.bd.mpdm.common.propmft.consts.WipReportConsts;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

/**
 * 道具生产订单在制品报表
 */
public class PropOrderProdWIPRptPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * The click listeners send clicks on both order-number text fields to beforeClick, and the F7
	 * listener sends head_org selection to beforeF7Select.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 生产订单编号从
		TextEdit textEditFrom = (TextEdit) this.getControl("head_orderfrom");
		textEditFrom.addClickListener(this);
		// 生产订单编号到
		TextEdit textEditTo = (TextEdit) this.getControl("head_orderto");
		textEditTo.addClickListener(this);
		// 生产组织
		BasedataEdit basedataEdit = (BasedataEdit) this.getControl("head_org");
		basedataEdit.addBeforeF7SelectListener(this);

	}

	/**
	 * The default organisation is looked up by app id and report entity name, then initDate fills
	 * all six date fields.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 默认生产组织
		getModel().setItemValueByID("head_org", ReportUtils.getDefaultHeadOrg(this.getView().getFormShowParameter().getAppId(),
                this.getModel().getDataEntityType().getName()));

		//日期初始化
		initDate();
	}

	/**
	 * 生产组织过滤
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if ("head_org".equals(evt.getProperty().getName())) {
			HasPermOrgResult orgResult = ReportUtils.getAllPermOrgs(this.getView().getFormShowParameter().getAppId(),
                    this.getModel().getDataEntityType().getName());
			// With permission on all organisations the picker is left unrestricted; otherwise it
			// shows only producing organisations (fisproduce "1") that are in the permitted set.
			if (!orgResult.hasAllOrgPerm()) {
				// 如果不是所有权限，追加控制
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				QFilter fisFilter = new QFilter("fisproduce", "=", "1")
						.and(new QFilter("id", "in", orgResult.getHasPermOrgs()));
				listShowParameter.getListFilterParameter().getQFilters().add(fisFilter);
				listShowParameter.setCustomParam("isIncludeAllSub",true);
			}
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent e) {
		super.beforeClick(e);

		// 生产订单编号从&生产订单编号到
		Control source = (Control) e.getSource();
		String fieldKey = source.getKey();
		if ("head_orderfrom".equals(fieldKey) || "head_orderto".equals(fieldKey)) {
			// 选择订单前，先录入“生产组织”
			DynamicObject orgf = (DynamicObject) this.getModel().getValue("head_org");
			// Without an organisation the click is cancelled and a tip shown, so the order list
			// never opens without an organisation condition.
			if (orgf == null) {
				e.setCancel(true);
				this.getView().showTipNotification(
						ResManager.loadKDString("请先录入“生产组织”。", "PropOrderProdWIPRptPlugin_1", "bd-mpdm-report"));
				return;
			}
			// 选择弹窗
			ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("prop_mftorder",
					"head_orderfrom".equals(fieldKey));
			// The boolean passed to createShowListForm is true only for the "from" field; the
			// field key becomes the callback action id so closedCallBack knows which field to
			// fill.
			listShowParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
			List<QFilter> filters = listShowParameter.getListFilterParameter().getQFilters();
			filters.add(new QFilter("org.id", "=", orgf.getPkValue()));
			filters.add(new QFilter("org.fisproduce", "=", Boolean.TRUE));
			this.getView().showForm(listShowParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);

		// 生产订单编号从&生产订单编号到
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// A closed list with no return data, or a callback for any other action, changes nothing.
		if (returnData == null
				|| !("head_orderfrom".equals(actionId) || "head_orderto".equals(actionId))) {
			return;
		}
		ListSelectedRowCollection lists = (ListSelectedRowCollection) returnData;
		// 多选的单号
		Set<String> billNos = new HashSet<>();
		// The HashSet drops repeated bill numbers but keeps no order, so rows X, Y, X are written
		// as "X;Y" or "Y;X".
		lists.forEach(row -> billNos.add(row.getBillNo()));

		// 填入单号
		StringJoiner sJoinerBillno = new StringJoiner(";");
		billNos.forEach(sJoinerBillno::add);
		this.getModel().setValue("head_orderfrom".equals(actionId) ? "head_orderfrom" : "head_orderto",
				sJoinerBillno.toString());
	}

	@Override
	public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
		super.setSortAndFilter(allColumns);

		for (SortAndFilterEvent sort : allColumns) {
			// Columns listed in WipReportConsts.HIDE_FIELDS keep the settings super gave them;
			// every other column gets sorting and filtering.
			if (!(WipReportConsts.HIDE_FIELDS.contains(sort.getColumnName()))) {
				sort.setSort(true);
				sort.setFilter(true);
			}
		}
	}

	/**
	 * 本单页面字段变更监听
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String field = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		// A cleared value (null) returns here; clearing the first order field re-enables the second.
		if (changeSet.length < 1 || changeSet[0].getNewValue() == null) {
			if ("head_orderfrom".equals(field)) {
				ReportUtils.setFieldEnable(this.getView(), true, "head_orderto");
			}
			return;
		}
		Object newValue = changeSet[0].getNewValue();

		// 多选后生产订单编号到字段不可编辑
		if ("head_orderfrom".equals(field)) {
			// One number, e.g. "A", keeps head_orderto enabled as an upper bound; "A;B" splits
			// into two, disabling it, which matches the list plugin's "in" branch.
			String[] billNos = ((String) newValue).split(";");
			ReportUtils.setFieldEnable(this.getView(), billNos.length <= 1, "head_orderto");
			return;
		}

		// 生产产品编码从&子件编码从
		if ("head_productfrom".equals(field) || "head_materialfrom".equals(field)) {
			// 多选后生产产品/子件编码到字段不可编辑
			DynamicObjectCollection materials = (DynamicObjectCollection) newValue;
			// More than one product or component disables the matching "to" field, the same rule
			// the list plugin follows when it uses an "in" condition.
			ReportUtils.setFieldEnable(this.getView(), materials.size() <= 1,
					"head_productfrom".equals(field) ? "head_productto" : "head_materialto");
		}
	}

	/**
	 * 查询校验
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		// Messages for every missing required field accumulate in sb and are shown together;
		// returning false stops the query.
		super.verifyQuery(queryParam);

		FilterInfo filter = queryParam.getFilter();
		StringBuilder sb = new StringBuilder();
		// 必录字段校验
		if (filter.getValue("head_org") == null) {
			sb.append(ResManager.loadKDString("“生产组织”不能为空。\r\n", "PropOrderProdWIPRptPlugin_2", "bd-mpdm-report"));
		}
		if (filter.getValue("head_bizstatus") == null) {
			sb.append(ResManager.loadKDString("“业务状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_3", "bd-mpdm-report"));
		}
		if (filter.getValue("head_planstatus") == null) {
			sb.append(ResManager.loadKDString("“计划状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_4", "bd-mpdm-report"));
		}
		if (filter.getValue("head_taskstatus") == null) {
			sb.append(ResManager.loadKDString("“任务状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_5", "bd-mpdm-report"));
		}
		if (filter.getValue("head_pickstatus") == null) {
			sb.append(ResManager.loadKDString("“领料状态”不能为空。\r\n", "PropOrderProdWIPRptPlugin_6", "bd-mpdm-report"));
		}

		// 计划完工日期晚于计划开工日期
		if (filter.getValue("pbtbegin") == null || filter.getValue("pbtend") == null) {
			// If either planned start bound is missing, date order is not checked and only the
			// required-field messages decide.
			if (sb.length() != 0) {
				this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "PropOrderProdWIPRptPlugin_9", "bd-mpdm-report"), sb.toString(),
						MessageTypes.Default);
				return false;
			}
			return true;
		}
		Date begintime = filter.getDate("pbtbegin");
		Date endtime = filter.getDate("pbtend");
		// If both planned finish bounds are missing, date order is likewise skipped.
		if (filter.getValue("petbegin") == null && filter.getValue("petend") == null) {
			if (sb.length() != 0) {
				this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "PropOrderProdWIPRptPlugin_9", "bd-mpdm-report"), sb.toString(),
						MessageTypes.Default);
				return false;
			}
			return true;
		}
		Date finishbegin = filter.getDate("petbegin");
		Date finishend = filter.getDate("petend");
		// The earliest finish is compared with the earliest start; e.g. starts from the 10th and
		// finishes from the 5th add this message. A missing finish bound skips its own check.
		if (finishbegin != null && finishbegin.before(begintime)) {
            sb.append(ResManager.loadKDString("最早计划完工日期须晚于等于最早计划开工日期。\r\n", "PropOrderProdWIPRptPlugin_7", "bd-mpdm-report"));
        }
		if (finishend != null && finishend.before(endtime)) {
            sb.append(ResManager.loadKDString("最晚计划完工日期须晚于等于最晚计划开工日期。", "PropOrderProdWIPRptPlugin_8", "bd-mpdm-report"));
        }

		// 提示消息
		if (sb.length() != 0) {
			this.getView().showMessage(ResManager.loadKDString("请填写完整的查询条件。", "PropOrderProdWIPRptPlugin_9", "bd-mpdm-report"), sb.toString(),
					MessageTypes.Default);
			return false;
		}
		return true;
	}

	/**
	 * 日期初始化
	 */
	private void initDate() {
		// The creation, planned start and planned finish ranges all default to the current month;
		// since start and finish get the same bounds, the date checks in verifyQuery pass on the
		// defaults.
		Date begin = ReportUtils.firstDayOfTheMonth();
	    Date end = ReportUtils.lastDayOfTheMonth();

	    getModel().setValue("bctbegin", begin);
	    getModel().setValue("bctend", end);

	    getModel().setValue("pbtbegin", begin);
	    getModel().setValue("pbtend", end);

        getModel().setValue("petbegin", begin);
		getModel().setValue("petend", end);
	}

}
