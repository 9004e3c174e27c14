/*
 * Seeds the configuration entry of a new bill with default key, value and remark rows marked as
 * preset. Before deleteentry runs, a shared validator is asked whether preset rows are affected
 * and the delete is cancelled if so.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.util.EventObject;

import kd.bd.mpdm.business.splitandrestruct.consts.SplitAndRestructConsts;
import kd.bd.mpdm.business.splitresworkcheck.SplitAndResDelValidator;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;

/**
 * 拆分重构指令配置-表单
 * 
 */
public class SplitResConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	// 拆分重构指令配置 分录标识
	private static final String KEY_ENTRY_SEGRESCONFIG = "segresconfig";

	@Override
	public void afterCreateNewData(EventObject e) {
		// Rows are cleared first so the defaults are not appended after any rows already present.
		DynamicObjectCollection workbenchinfo = (DynamicObjectCollection) this.getView().getModel()
				.getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_SEGRESCONFIG);
		// 新建的单据，先清除所有行
		workbenchinfo.clear();
		// 指令配置默认信息
		String[] keys = SplitAndRestructConsts.DEFAULT_CONFIG_KEYS;
		// The values and remarks arrays are read by the keys index, so each must be at least as
		// long as keys.
		String[] values = SplitAndRestructConsts.DEFAULT_CONFIG_VALUES;
		String[] remarks = SplitAndRestructConsts.DEFAULT_CONFIG_REMARKS;
		for (int i = 0; i < keys.length; i++) {
			DynamicObject work = workbenchinfo.addNew();
			work.set("configkey", keys[i]);
			work.set("configvalue", values[i]);
			work.set("configdescr", remarks[i]);
			// The isinfopreset flag is the column the delete validator is pointed at.
			work.set("isinfopreset", true);
		}
		// The grid is refreshed because rows were added directly to the data entity.
		this.getView().updateView(KEY_ENTRY_SEGRESCONFIG);

		super.afterCreateNewData(e);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("deleteentry".equals(key)) {
			// A non-empty result blocks the delete. The check runs before super, so a cancelled
			// operation never proceeds.
			String res = SplitAndResDelValidator.deleteEntryValidator(this.getView(), KEY_ENTRY_SEGRESCONFIG, "isinfopreset");
			if (res.length() != 0) {
				this.getView().showTipNotification(res);
				args.setCancel(true);
			}
		}
		super.beforeDoOperation(args);
	}

}
