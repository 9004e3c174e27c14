/*
 * Delete operation plugin for the production system preset parameter bill: it loads the header and
 * entry preset flags and registers ManuSysConfigDelValidator, which uses them to check deletion.
 */
package kd.bd.mpdm.opplugin.manusysconfig;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 生产系统预设参数配置单据-删除操作插件
 */
public class ManuSysConfigDelOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// 加载主表及分录的预设标识字段
		e.getFieldKeys().add("syspreset");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("entryentity.ispreset");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new ManuSysConfigDelValidator());
	}
}
