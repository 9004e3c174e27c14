/*
 * Runs a dialog where the user picks one or more apps and enters a version, then hands both back
 * to the form that opened it. registerListener wires the three buttons and the app picker, and
 * beforeF7Select turns that picker into a multi-select list. click checks the input and returns a
 * map to the parent. A click on any other registered button returns null instead.
 */
package kd.bd.mpdm.formplugin.pluginkit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
 * @类说明：功能描述 获取应用信息
 */
public class GetAppInfoEdit extends AbstractFormPlugin implements BeforeF7SelectListener{

	public static final String KEY_BTNCANCEL = "btncancel";
	public static final String KEY_BTNOK = "btnok";
	public static final String KEY_BTNSYSOK = "btnsysok";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String jsonString = this.getPageCache().get("billAndSelectRowMapList");
		this.getPageCache().put("billAndSelectRowMapList", jsonString);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{KEY_BTNCANCEL, KEY_BTNOK, KEY_BTNSYSOK});

		BasedataEdit selectapps = (BasedataEdit) this.getView().getControl("selectapp");
		selectapps.addBeforeF7SelectListener(this);

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		Object source = beforeF7SelectEvent.getFormShowParameter();
		// The cast assumes the picker opens a list view, which a basedata field's F7 does.
		ListShowParameter listShowParameter = (ListShowParameter) source;
		listShowParameter.setMultiSelect(true);
	}

	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		IDataModel dataModel = this.getModel();
		Object version = dataModel.getValue("version");

		if (StringUtils.equals(source.getKey(), KEY_BTNOK) || StringUtils.equals(source.getKey(), KEY_BTNSYSOK)) {

			// Each row of the multi-select field wraps the chosen record under fbasedataid, which
			// is unpacked below.
			DynamicObjectCollection appvalue = (DynamicObjectCollection) dataModel.getValue("selectapp");
			if (Objects.isNull(appvalue) || (appvalue.isEmpty())) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择要查询的应用。", "GetRelateBizAppPlugin_0",
						"bd-mpdm-formplugin", new Object[0]));
				return;
			}
			// A null version and an empty string are both rejected.
			if (Objects.isNull(version) || "".equals(version)) {
				this.getView().showTipNotification(ResManager.loadKDString("请录入版本。", "GetAppInfoEdit_0",
						"bd-mpdm-formplugin", new Object[0]));
				return;
			}
			Map<String, Object> dataset = new HashMap<String, Object>(4);
			// A set is used, so records that compare equal are kept once.
			Set<DynamicObject> bizappdata = new HashSet<>(appvalue.size());
			appvalue.forEach(app -> bizappdata.add(app.getDynamicObject("fbasedataid")));
			dataset.put("selectapp", bizappdata);
			dataset.put("version", version);
			// The flag is true only for btnsysok. For example, btnok sends false.
			dataset.put("updateservice", !StringUtils.equals(source.getKey(), KEY_BTNOK));
			this.getView().returnDataToParent(dataset);
			this.getView().close();
		} else {
			// Any clicked control other than the two OK buttons, not only btncancel, lands here
			// and returns null.
			this.getView().returnDataToParent(null);
			this.getView().close();
		}
	}

}
