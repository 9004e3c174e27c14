// Stand-in for the platform's kd.bos.form.operate.AbstractOperate: an operation started from a form (key, type, option).
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public abstract class AbstractOperate {
    private final String operateKey;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, OperateOption option) {
        this.operateKey = operateKey;
        this.option = option == null ? OperateOption.create() : option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's type: "donothing" for the donothing_* operations, else its key (save, submit, audit, delete ...). */
    public String getType() {
        return operateKey != null && operateKey.startsWith("donothing") ? "donothing" : operateKey;
    }

    public OperateOption getOption() {
        return option;
    }
}
