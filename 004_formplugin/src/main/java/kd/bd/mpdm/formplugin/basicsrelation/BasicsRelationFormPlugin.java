/*
 * Keeps preset rows of the "entryentity" grid from being deleted. Before any form operation runs,
 * beforeDoOperation checks the operation key and acts only on "deleteentry". For that key,
 * deleteEntryValidator checks the "ispresetentity" flag of each selected row and collects one
 * message per preset row. It then shows all the messages in one notification and cancels the
 * operation.
 */
package kd.bd.mpdm.formplugin.basicsrelation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 基础关系插件<br>
 * 基础关系中的预置数据，不允许删除<br>
 */
public class BasicsRelationFormPlugin extends AbstractFormPlugin {
	/**
	 * 执行操作前触发
	 * 
	 * @param args 页面操作（事件）参数。
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();

		// Any other operation key falls to default and runs unchanged.
		switch (operateKey) {
		case "deleteentry":
			deleteEntryValidator(args);
			break;
		default:
			break;
		}

	}

	/**
	 * 删除分录预置数据
	 * 
	 * @param args 页面的事件对象
	 */
	private void deleteEntryValidator(BeforeDoOperationEventArgs args) {
		StringBuilder sb = new StringBuilder();
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		int[] selectRows = entryGrid.getSelectRows();
		// Selected indices are zero-based, so the message reports selectRow + 1; selecting index 2
		// reports row 3.
		for (int selectRow : selectRows) {
			DynamicObject entryEntity = this.getModel().getEntryRowEntity("entryentity", selectRow);
			boolean isPresetEntity = entryEntity.getBoolean("ispresetentity");
			if (isPresetEntity) {
				// 关联关系分录第%s行数据为系统预置数据，不允许删除。
				sb.append(String.format(ResManager.loadKDString("关联关系分录第%s行数据为系统预置数据，不允许删除。",
						"BasicsRelationFormPlugin_0", "bd-mpdm-formplugin", new Object[] {}), selectRow + 1));
				sb.append("\n");
			}
		}
		// One preset row is enough to cancel the whole delete, so non-preset rows selected with it
		// are not deleted either.
		if (sb.length() != 0) {
			this.getView().showTipNotification(sb.toString());
			// 设置操作结果为取消，即不交给服务端处理后续逻辑
			args.setCancel(true);
		}
	}

}
