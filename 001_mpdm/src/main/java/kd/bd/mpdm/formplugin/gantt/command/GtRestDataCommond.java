/*
 * Clears the data of every Gantt custom control registered for the page, one control per data
 * model type, using the control keys recorded in the page's model-type-to-control map.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.mvc.list.ListView;

import org.apache.commons.lang3.StringUtils;

public class GtRestDataCommond extends AbstractGanttCommand {


    @Override
    public void execute(GanttCommandContext ctx) {

        List<String> dataModelTypeList = GanttDataUtils.getDataModelTypeList(ctx.getPageCache().getPageId());
        // Nothing is registered for this page, so there are no controls to clear.
        if (dataModelTypeList == null)
            return;
        Map<String, String> modelTypeToCtrlMap = GanttDataUtils.getModelTypeToCtrlMap(ctx.getPageCache().getPageId());

        for (String dataModelType : dataModelTypeList) {
            String ganttCtl = modelTypeToCtrlMap.get(dataModelType);
            // For the pmts_task_pre_pc list, the control key is always ganttctl, whatever the map
            // holds. The cast requires the view to be a ListView.
            if(StringUtils.equals("pmts_task_pre_pc",((ListView)ctx.getView()).getBillFormId())){
                ganttCtl = "ganttctl";
            }

            CustomControl ctrl = (CustomControl) ctx.getView().getControl(ganttCtl);
            // Setting null data empties the control on the client.
            ctrl.setData(null);
        }

    }

    @Override
    public String getCommondNumber() {
        return "gtRestData";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("甘特图初始化", "GtRestDataCommond_0", "bd-mpdm-gantt", new Object[0]);
    }

}
