/*
 * Declares one callback that receives the form view and its data model, as the extension point
 * after batch maintenance writes substitute materials.
 */
package kd.bd.mpdm.common.ext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 批量维护写入替代料之后的扩展点（POM_BATCHMAINTAIN_RUNRULEAFTERCALLBACK_EXT），由二次开发实现
 */
public interface IBatchMaintainCallBackInterveneMapper {

    void runRuleAfterCallBackMainBatch(IFormView view, IDataModel model);
}
