/*
 * Delete plugin for workbench configurations: it adds ispreset, workbenchinfo and
 * workbenchinfo.isinfopreset to the loaded fields. It then registers WorkBenchCofDelValidator,
 * which declares its own layout fields through preparePropertys.
 */
package kd.bd.mpdm.opplugin.splitrestruct;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 工作台配置删除操作插件
 */
public class WorkBenchConfigDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("ispreset");
        e.getFieldKeys().add("workbenchinfo");
        e.getFieldKeys().add("workbenchinfo.isinfopreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new WorkBenchCofDelValidator());
    }
}
