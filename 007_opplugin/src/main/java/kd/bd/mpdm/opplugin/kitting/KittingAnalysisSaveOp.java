/*
 * Save operation plug-in for kitting analysis. It asks the framework to load the header and entry
 * fields that KittingAnalysisSaveValidator reads, and registers that validator so its checks run
 * on those fields.
 */
package kd.bd.mpdm.opplugin.kitting;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class KittingAnalysisSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("stocksetup"); // 仓库设置
        e.getFieldKeys().add("inventoryorg"); // 库存组织
        e.getFieldKeys().add("warehouse"); // 仓库
        e.getFieldKeys().add("location"); // 仓位
        e.getFieldKeys().add("invstatus"); // 库存状态
        e.getFieldKeys().add("invtype"); // 库存类型
        e.getFieldKeys().add("priority"); // 优先级
        e.getFieldKeys().add("inventoryorg"); // 库存组织
        // 库存范围分录
        e.getFieldKeys().add("invscopeentity.seq"); // 序号
        // 供应范围分录
        e.getFieldKeys().add("supplyscopeentry.kittingoperation"); // 开启参与运算
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator receives the entities being saved as its dataEntities and adds its errors
        // against them.
        e.addValidator(new KittingAnalysisSaveValidator());
    }
}
