/*
 * Declares one callback that receives the form view and its data model, as the extension point
 * after the component list writes substitute materials.
 */
package kd.bd.mpdm.common.ext;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 组件清单写入替代料之后的扩展点（POM_MFTSTOCK_RUNRULEAFTERCALLBACK_EXT），由二次开发实现
 */
public interface IMftStockCallBackInterveneMapper {

    void runRuleAfterCallBackStock(IFormView view, IDataModel model);
}
