// Stand-in for the platform's kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs: source fields a plug-in
// asks for; the push reads whole source bills, so they are only recorded.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String field) {
        srcFields.add(field);
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
