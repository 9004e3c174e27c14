/*
 * Delete plugin for split rules: it has the framework load the preset flag and the segresconfig
 * reference with its isinfopreset flag, then registers SplitResConfigDelValidator to check each
 * row before deletion.
 */
package kd.bd.mpdm.opplugin.splitrestruct;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 分割规则删除操作插件
 */
public class SplitResConfigDelOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("ispreset");
        e.getFieldKeys().add("segresconfig");
        e.getFieldKeys().add("segresconfig.isinfopreset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new SplitResConfigDelValidator());
    }
}
