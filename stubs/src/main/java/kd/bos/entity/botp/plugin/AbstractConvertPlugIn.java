// Stand-in for the platform's kd.bos.entity.botp.plugin.AbstractConvertPlugIn: the base of conversion plug-ins, whose
// events ConvertServiceHelper.push calls in order (initVariable, afterBuildQueryParemeter, afterConvert).
package kd.bos.entity.botp.plugin;

import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;

public abstract class AbstractConvertPlugIn {
    private BillEntityType srcMainType;
    private BillEntityType tgtMainType;

    /** Called by the push before the events. */
    public void initialize(BillEntityType srcMainType, BillEntityType tgtMainType) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
    }

    public BillEntityType getSrcMainType() {
        return srcMainType;
    }

    public BillEntityType getTgtMainType() {
        return tgtMainType;
    }

    public void initVariable(InitVariableEventArgs e) {
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
