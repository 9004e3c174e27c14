/*
 * Bill form plugin that keeps the initialattrvalue field read-only after every data bind, and runs
 * deleteentry operations through SplitAndResDelValidator before the base handler sees them.
 */
package kd.bd.mpdm.formplugin.manusysconfig;

import java.util.EventObject;

import kd.bd.mpdm.business.splitresworkcheck.SplitAndResDelValidator;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

public class ManuSysConfigEditPlugin extends AbstractBillPlugIn {

	private static final String KEY_ENTRY_MANU = "entryentity";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.getView().setEnable(Boolean.FALSE, new String[] { "initialattrvalue" });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		AbstractOperate formOperate = (AbstractOperate) args.getSource();
		String key = formOperate.getOperateKey();

		if ("deleteentry".equals(key)) {
			String res = SplitAndResDelValidator.deleteEntryValidator(this.getView(), KEY_ENTRY_MANU, "ispreset");
			// Any non-empty message from the validator, which gets the entryentity grid and its
			// ispreset field, cancels the deletion; an empty string lets it go ahead.
			if (res.length() != 0){
				getView().showTipNotification(res);
				args.setCancel(true);
			}
		}

		super.beforeDoOperation(args);
	}

}
