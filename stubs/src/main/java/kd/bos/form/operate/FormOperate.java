// Stand-in for the platform's kd.bos.form.operate.FormOperate: an operation started from a form view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

public class FormOperate extends AbstractOperate {
    private final IFormView view;

    public FormOperate(String operateKey, OperateOption option, IFormView view) {
        super(operateKey, option);
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }
}
