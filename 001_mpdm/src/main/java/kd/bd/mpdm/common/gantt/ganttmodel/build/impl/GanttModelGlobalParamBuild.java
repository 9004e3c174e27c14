/*
 * Fills the inherited global parameter model with a success flag and message, an access level
 * taken from the bill's operation rights, and the front-end method name
 * gtRefreshIniControlGanttData.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttModelGlobalParamBuild;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.resource.ResManager;

public class GanttModelGlobalParamBuild extends AbstractGanttModelGlobalParamBuild {


    /**
     * 构造甘特基本信息
     */
    @Override
    public void buildGlobalParam(GanttBuildContext context){
        ganttGlobalParamModel.setSuccess(true);
        ganttGlobalParamModel.setMessage(ResManager.loadKDString("执行成功", "GanttModelGlobalParamBuild_0", "bd-mpdm-gantt", new Object[0]));
        //根据单据的操作权构造甘特页面操作权
        ganttGlobalParamModel.setAccessLevel(GanttUtils.getAccess(context.getBillFormId()));
        GanttViewSchemModel viewSchemModel = context.getSchemModel();
		// 打印模式下只读
		Boolean isPrintModeShow = viewSchemModel.getIsPrintModeShow();
		// Print mode overrides the rights-based access level with 2, so the rule that print mode
		// is read-only depends on the check running after setAccessLevel above.
		if (isPrintModeShow) {
			ganttGlobalParamModel.setAccessLevel(2);
		}
        ganttGlobalParamModel.setMethodName("gtRefreshIniControlGanttData");
    }
}
