// Stand-in for the platform's kd.bos.entity.botp.plugin.args.InitVariableEventArgs: hands the push's arguments to a plug-in.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.botp.runtime.PushArgs;

public class InitVariableEventArgs {
    private final PushArgs convertArgs;

    public InitVariableEventArgs(PushArgs convertArgs) {
        this.convertArgs = convertArgs;
    }

    public PushArgs getConvertArgs() {
        return convertArgs;
    }
}
