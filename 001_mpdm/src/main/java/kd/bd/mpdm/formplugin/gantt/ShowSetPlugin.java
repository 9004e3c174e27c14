/*
 * Edits the Gantt page display settings for the list view that opened this form and hands the
 * result back to it. afterCreateNewData loads the parent's stored GanttPageShowModel into the
 * checkbox fields and forces off every field inside the tab that does not apply to the opened
 * entity. afterBindData then hides that tab. The OK button reads the parent's settings again,
 * overwrites them with the form values and stores the model as return data; beforeClosed wraps
 * whatever return data exists for the parent. The default button clears the stored config and
 * closes both this form and the parent.
 */
package kd.bd.mpdm.formplugin.gantt;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.list.ListView;

/**
 * @Description 设置 
 */
public class ShowSetPlugin extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btnOk = this.getView().getControl("btnok");
		btnOk.addClickListener(this);
		Button btnDefault = this.getView().getControl("btndefault");
		btnDefault.addClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The settings come from the parent page, found through the parent page id and cast to
		// ListView; any other parent type makes the cast fail.
		IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
		GanttPageShowModel pageShowSet = GanttUserConfigUtils.getPageShowSet((ListView) parentView);
		// Sixteen model fields mirror the settings model one to one, and barstyle carries the
		// no-task border radius flag; click writes the same sixteen back.
		getModel().setValue("lineisshow", pageShowSet.getIsLineShow());
		getModel().setValue("verticalshow", pageShowSet.getIsVerticalMode());
		getModel().setValue("normalbarsshow", pageShowSet.getNormalBarsShow());
		getModel().setValue("emptybarsshow", pageShowSet.getEmptyBarsShow());
		getModel().setValue("showrisk", pageShowSet.getShowRisk());
		getModel().setValue("showpercentvalue", pageShowSet.getShowPercentValue());
		getModel().setValue("barstyle", pageShowSet.getNoTaskBorderRadiusShow());
		getModel().setValue("projecttimeshow", pageShowSet.getProjectTimeShow());
		getModel().setValue("bordershow", pageShowSet.getIsTaskBorderShow());
		getModel().setValue("isrankmode", pageShowSet.getIsRankMode());
		getModel().setValue("isweekcodemode", pageShowSet.getIsWeekCodeMode());
		getModel().setValue("showindex", pageShowSet.getShowIndex());
		getModel().setValue("isrowcheckboxshow", pageShowSet.getIsRowCheckBoxShow());
		getModel().setValue("applygroupcolor", pageShowSet.getApplyGroupColor());
		getModel().setValue("weekedbgshow", pageShowSet.getWeekedBgShow());
		getModel().setValue("exclusionday", pageShowSet.getExclusionDay());

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String billEntityId = (String) formShowParameter.getCustomParam("billEntityId");

		// Both tabs start out hidden, and the tab matching the entity is removed from the list.
		// For example, billEntityId pmts_task leaves only tabresource, while any other id,
		// including a missing one, leaves both tabs hidden.
		List<String> hiddenTabs = new ArrayList<String>(2);
		hiddenTabs.add("tabtask");
		hiddenTabs.add("tabresource");
		
		if("pmpd_resourceplan".equals(billEntityId)) {
			hiddenTabs.remove("tabresource");
		}
		else if("pmts_task".equals(billEntityId)) {
			hiddenTabs.remove("tabtask");
		}
		
		List<String> fieldList = new ArrayList<String>();
		for (String hiddenTab : hiddenTabs) {
			Container container = getControl(hiddenTab);
			getFieldList(container,fieldList);
		}
		
		// Every field inside a hidden tab is set to false except normalbarsshow, overriding what
		// was just loaded; these false values are what click saves if the user confirms.
		for (String field : fieldList) {
			if(!"normalbarsshow".equals(field))
			getModel().setValue(field, false);
		}
		
		String cellUnitType = pageShowSet.getCellUnitType();
		// Rank mode and week code mode are editable, and the weekend background option is visible,
		// only when the cell unit is day; otherwise they keep their loaded values but cannot be
		// changed.
		if (!StringUtils.equals(cellUnitType, "day")) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"isrankmode","isweekcodemode"});
			this.getView().setVisible(Boolean.FALSE, new String[] {"weekedbgshow"});
		}
		
		
	}

	/**
	 * Walks the container tree depth first and appends the key of each FieldEdit it finds, so
	 * fields in nested panels are collected too; keys go into the caller's list rather than being
	 * returned.
	 */
	private void getFieldList(Container container, List<String> fieldList) {
		List<Control> items = container.getItems();
		for (Control item : items) {
			if (item instanceof Container) {
				getFieldList((Container) item, fieldList);
			}
			if (item instanceof FieldEdit) {
				fieldList.add(item.getKey());
			}

		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		 FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		 String billEntityId = (String) formShowParameter.getCustomParam("billEntityId");

		// Rebuilds the same hidden-tab list as afterCreateNewData using the same rules; both
		// copies must change together, or fields could be forced off in a tab that stays visible.
		List<String> hiddenTabs = new ArrayList<String>(2);
		hiddenTabs.add("tabtask");
		hiddenTabs.add("tabresource");
		
		if("pmpd_resourceplan".equals(billEntityId)) {
			hiddenTabs.remove("tabresource");
		}
		else if("pmts_task".equals(billEntityId)) {
			hiddenTabs.remove("tabtask");
		}
		
		hiddeContent(hiddenTabs);
	}

	private void hiddeContent(List<String> showControls) {
		for (String control : showControls) {
			this.getView().setVisible(Boolean.FALSE, new String[] { control });
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();

		// The settings model is fetched fresh from the parent and only the sixteen form fields are
		// copied over it, so model properties not on this form keep their stored values.
		if ("btnok".equals(key)) {
			IFormView parentView = getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
			GanttPageShowModel pageShowSet = GanttUserConfigUtils.getPageShowSet((ListView) parentView);

			Boolean lineIsShow = (Boolean) getModel().getValue("lineisshow");
			Boolean verticalShow = (Boolean) getModel().getValue("verticalshow");
			Boolean normalBarsShow = (Boolean) getModel().getValue("normalbarsshow");
			Boolean emptyBarsShow = (Boolean) getModel().getValue("emptybarsshow");
			Boolean showRiskShow = (Boolean) getModel().getValue("showrisk");
			Boolean showPercentValue = (Boolean) getModel().getValue("showpercentvalue");
			Boolean border = (Boolean) getModel().getValue("barstyle");
			Boolean projectTimeShowValue = (Boolean) getModel().getValue("projecttimeshow");
			Boolean borderShowValue = (Boolean) getModel().getValue("bordershow");
			Boolean isRankMode = (Boolean) getModel().getValue("isrankmode");
			Boolean isWeekCodeMode = (Boolean) getModel().getValue("isweekcodemode");
			Boolean showIndexShow = (Boolean) getModel().getValue("showindex");
			Boolean checkBoxShow = (Boolean) getModel().getValue("isrowcheckboxshow");
			Boolean applyGroupColor = (Boolean) getModel().getValue("applygroupcolor");
			Boolean weekedBgShow = (Boolean) getModel().getValue("weekedbgshow");
			Boolean exclusionDay = (Boolean) getModel().getValue("exclusionday");

			pageShowSet.setIsLineShow(lineIsShow);
			pageShowSet.setIsVerticalMode(verticalShow);
			pageShowSet.setNormalBarsShow(normalBarsShow);
			pageShowSet.setEmptyBarsShow(emptyBarsShow);
			pageShowSet.setShowRisk(showRiskShow);
			pageShowSet.setNoTaskBorderRadiusShow(border);
			pageShowSet.setShowPercentValue(showPercentValue);
			pageShowSet.setProjectTimeShow(projectTimeShowValue);
			pageShowSet.setIsTaskBorderShow(borderShowValue);
			pageShowSet.setIsRankMode(isRankMode);
			pageShowSet.setIsWeekCodeMode(isWeekCodeMode);
			pageShowSet.setShowIndex(showIndexShow);
			pageShowSet.setIsRowCheckBoxShow(checkBoxShow);
			pageShowSet.setApplyGroupColor(applyGroupColor);
			pageShowSet.setWeekedBgShow(weekedBgShow);
			pageShowSet.setExclusionDay(exclusionDay);
			
			// Setting return data before closing is what lets beforeClosed pass the model to the
			// parent.
			getView().setReturnData(pageShowSet);
			getView().close();
		} else if ("btndefault".equals(key)) {

			// Resets the stored user config for the parent list, closes this form and the parent,
			// and sends pending actions to the parent view; no return data is set on this path.
			IFormView parentView = getView().getParentView();
			GanttUserConfigUtils.clearConfig((ListView) parentView);
			getView().close();
			parentView.close();
			getView().sendFormAction(parentView);
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// The parent always receives a map, which holds the pageShowSet entry only when OK set
		// return data and is empty otherwise.
		Map<String, Object> returnMap = new HashMap<String, Object>(1);
		Object dateMap = this.getView().getReturnData();
		if(Objects.nonNull(dateMap)) {
			returnMap.put("pageShowSet", (GanttPageShowModel)dateMap);
		}
		getView().returnDataToParent(returnMap);
	}

}
