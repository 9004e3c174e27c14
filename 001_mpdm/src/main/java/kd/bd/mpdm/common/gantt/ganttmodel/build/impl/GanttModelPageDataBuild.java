/*
 * Decides whether the detail area is a resource view or a task view from the entity types selected
 * for the data model, then stores that view type on the context. It packages the page data through
 * GanttModelPageDataBuilder with the matching view builder and keeps the result in the inherited
 * data field.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.build.AbstractGanttPageDataBuild;
import kd.bd.mpdm.common.gantt.ganttmodel.builder.GanttModelPageDataBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 页面详细数据构造类
 */
public class GanttModelPageDataBuild extends AbstractGanttPageDataBuild {
    @Override
    public void buildModelPageData(GanttBuildContext context) {
        String datamodeltype = context.getDataModelType();
        DynamicObject mGanttSourceObj = context.getmGanttSourceObj();
        String detailViewScheme = getDetailViewScheme(datamodeltype, mGanttSourceObj);
        context.setViewType(detailViewScheme);
        // The resource builder is the default, so "C" and any other value fall back to the
        // resource view.
        AbstractGanttPageDataBuild rowDatabuild = new GanttModelResouceViewDataBuild();
        GanttModelPageDataBuilder rowDatabuilder = new GanttModelPageDataBuilder(rowDatabuild);
        if ("A".equals(detailViewScheme)) {//资源
            rowDatabuild = new GanttModelResouceViewDataBuild();
            rowDatabuilder = new GanttModelPageDataBuilder(rowDatabuild);
        } else if ("B".equals(detailViewScheme)) {//任务
            rowDatabuild = new GanttModelTaskViewDataBuild();
            rowDatabuilder = new GanttModelPageDataBuilder(rowDatabuild);
        } else if ("C".equals(detailViewScheme)) {//混合
            //暂无混合，沿用资源视图
        }
        // The view type has already been stored on the context, so the chosen builder can read it
        // during packaging.
        data = rowDatabuilder.packaging(context);


    }

    /**
     * 根据选择的实体类型判断 视图的展现类型（资源、任务、混合）
     */
    private String getDetailViewScheme(String dataModelType, DynamicObject mGanttSourceObj) {
        DynamicObjectCollection entitySelect = mGanttSourceObj.getDynamicObjectCollection("entityselect");
        // dataModelType is a ";"-separated list of entityselect row ids, and for each id the first
        // row with a matching id contributes its gantttype.
        String[] arrays = dataModelType.split(";");
        Map<String, String> datamodeltypeMap = new HashMap<>();
        for (String modelTypeId : arrays) {
            for (DynamicObject entityRow : entitySelect) {
                long dtaModelTypeId = entityRow.getLong("id");
                String gantttype = entityRow.getString("gantttype");
                if (modelTypeId.equals(Long.toString(dtaModelTypeId))) {
                    datamodeltypeMap.put(gantttype, gantttype);
                    break;
                }
            }
        }
        // The map holds distinct gantt types. For example, ids "11;12" that both map to "A" give
        // "A", a mix of "A" and "B" gives "C", and no matches also give "C".
        if (datamodeltypeMap.size() == 1) {
            return datamodeltypeMap.keySet().iterator().next();
        }
        return "C";
    }
}
