/*
 * Applies the same delete guard to the workbenchlayout entry, passing islayoutpreset as the preset
 * column. When the validator returns a message, it is shown and the deleteentry operation is
 * cancelled.
 */
package kd.bd.mpdm.formplugin.segresbench;

import kd.bd.mpdm.business.splitresworkcheck.SplitAndResDelValidator;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;

/**
 * 工作台配置-表单
 * 
 */
public class WorkBenchConfigEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

	// 拆分重构调整工作台单据标识
	private static final String WORKBENCH_SEGRES = "mpdm_segmentrestruc_work";

	// 拆分重构调整工作台 分录
	private static final String KEY_ENTRY_WORKBENCHLAYOUT = "workbenchlayout";

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {

		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("deleteentry".equals(key)) {
			// A non-empty string means the selection includes protected rows, which blocks the
			// delete.
			String res = SplitAndResDelValidator.deleteEntryValidator(this.getView(), KEY_ENTRY_WORKBENCHLAYOUT, "islayoutpreset");
			if (res.length() != 0) {
				this.getView().showTipNotification(res);
				args.setCancel(true);
			}
		}
		super.beforeDoOperation(args);
	}

}
