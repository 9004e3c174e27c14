/*
 * Edit page for segmentation production parts, built on AfterSplitResTplEdit. It attaches this
 * plugin as the before-F7 listener on each base data field listed in afterF7Key that the view has.
 * It blocks "dosegmentation" when the parent's cost-field check over the "endsegment" rows reports
 * something.
 */
package kd.bd.mpdm.formplugin.segresbench;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;

/**
 * 分割生产件编辑页面
 *
 */
public class SegProductEdit extends AfterSplitResTplEdit {

    /**
     * 需要监听F7选择的字段
     */
    public static final String[] afterF7Key = {
            "splitbilltype",// 工单类型
            "splittransactiontype",// 事务类型
            "splitmaterial", // 物料
            "splitoprno", //工序号
            "splitcostorg", //成本组织
            "splitcostwarehouse", //成本仓库
            "splitcostlocation",//成本仓位
            "splitcostmaterial", //成本物料
            "splitconfiguredcode", //配置代码
            "splitproducedept", //生产单位
            "splitmanuversion", //生产版本
            "splitbomid",//bom
            "splitprocessroute",//工艺路线
            "splitinwardept",// 入库部门
            "splitwarehouse",//仓库
            "splitlocation",//仓位
            "splitomsupplier", // 供应商
            "supplyorg" // 供应组织
    };

    /**
     * getControl returns null for a listed field the layout lacks, and such a field is skipped, so
     * the array may name fields that some views do not have.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        for (String Key : afterF7Key) {
            BasedataEdit edit = this.getView().getControl(Key);
            if (edit != null) {
                edit.addBeforeF7SelectListener(this);
            }
        }
    }
    
    
    /**
     * Only "dosegmentation" is checked; other operations pass through after the parent's handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        DynamicObject org = (DynamicObject) this.getView().getModel()
                .getValue("org");
        AbstractOperate op = (AbstractOperate) e.getSource();
        String key = op.getOperateKey();
        this.getView().getEntityId();
        if ("dosegmentation".equals(key)) {
        	DynamicObjectCollection splitDc = this.getView().getModel().getEntryEntity("endsegment");
        	// The parent check returns an empty string when every row is complete; any other text
        	// is put into the tip.
        	String res = super.checkCostFieldMustInput(splitDc);
        	if(!"".equals(res)) {
        		this.getView().showTipNotification(String.format(ResManager.loadKDString("改制前生产工单“%1$s”分录行存在下游单据，请录入成本结转业务相关的字段。", "ResInProductEdit_5", "bd-mpdm-formplugin",new Object[0]),res));
        		// Cancelling stops the segmentation, so the user must fill in the cost-transfer
        		// fields first.
        		e.setCancel(true);
        	}
        }
    }
}
