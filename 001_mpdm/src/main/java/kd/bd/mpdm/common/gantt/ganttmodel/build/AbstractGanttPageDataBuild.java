/*
 * Base for plan-area builders: subclasses fill the shared data map, and two helpers add date lines
 * and reorder resource rows. createDateLine reads the view scheme model and scheme object from the
 * context and writes the lines both into data and back onto the scheme. entitySortResourceComp
 * walks the resource tree depth-first and reorders children in place, so it changes the lists the
 * components hold rather than returning new ones.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.build;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttViewSchemModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttYLinesModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttComponent;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.util.GanttUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 甘特图计划区数据的构建：行与横道数据放入 data，另生成日期线并排序资源
 */
public abstract class AbstractGanttPageDataBuild {

    /**
     * Filled by subclasses and by createDateLine; getData returns this same map, not a copy.
     */
    protected Map<String, Object> data = new HashMap<>(16);

    public abstract void buildModelPageData(GanttBuildContext context);

    public Map<String, Object> getData() {
        return data;
    }

    /**
     * Builds the vertical date lines of the view scheme's "entryentity_dateline" rows over the
     * scheme's time range, and puts them into the data under "yLines" and onto the scheme.
     */
    public void createDateLine(GanttBuildContext context) {
        GanttViewSchemModel schemModel = context.getmGanttViewSchemModel();
        List<GanttYLinesModel> yLines = new ArrayList<>(16);
        DynamicObject mJobViewSchemObj = context.getmJobViewSchemObj();
        // Without a scheme object no lines are built, but an empty list is still set on the scheme
        // and put into the data.
        if (mJobViewSchemObj != null) {
            // A missing start or end becomes 0; note that end is passed before start in the call
            // below.
            Long start = schemModel.getStart() == null ? 0L : schemModel.getStart();
            Long end = schemModel.getEnd() == null ? 0L : schemModel.getEnd();
            GanttUtils.getDateLine(yLines, schemModel, mJobViewSchemObj.getDynamicObjectCollection("entryentity_dateline"), end, start);
        }
        // The same list object goes onto the scheme and into the data, so a later change to one
        // shows in both.
        schemModel.setyLinesList(yLines);
        data.put("yLines", yLines);
    }

    /**
     * Sorts, under every node, the children that are ordinary resources (entities of the tree
     * other than the task entity, without a sort field in the data model) by their number.
     * Other children keep their place and order.
     */
    public void entitySortResourceComp(List<ResourceComponent> resourceComp, Set<String> entitySortList, String taskEntityNumber) {
        for (ResourceComponent component : resourceComp) {
            List<AbstractGanttComponent> children = component.getGanttChildComponent();
            // Every resource child is kept for the recursion at the end, whether or not it takes
            // part in sorting at this level.
            List<ResourceComponent> childResources = new ArrayList<>(children.size());
            List<Integer> positions = new ArrayList<>(children.size());
            for (int i = 0; i < children.size(); i++) {
                AbstractGanttComponent child = children.get(i);
                if (child instanceof ResourceComponent) {
                    childResources.add((ResourceComponent) child);
                    if (isOrdinaryResource(child, entitySortList, taskEntityNumber)) {
                        // Only the indices of ordinary resources are noted; task rows and
                        // configured-sort entities are left where they are.
                        positions.add(i);
                    }
                }
            }
            // The sorted children are written back into the same slots: children [A "b", task T, B
            // "a"] give positions [0, 2] and become [B, T, A].
            List<AbstractGanttComponent> sorted = new ArrayList<>(positions.size());
            for (Integer position : positions) {
                sorted.add(children.get(position));
            }
            // A blank number sorts as "", so such rows come first; List.sort is stable, so equal
            // numbers keep their order.
            sorted.sort(Comparator.comparing(x -> StringUtils.isBlank(x.getDynobj().getString("number")) ? "" : x.getDynobj().getString("number")));
            for (int i = 0; i < positions.size(); i++) {
                // Replaces elements in the component's own child list, which therefore must
                // support set.
                children.set(positions.get(i), sorted.get(i));
            }
            // Recurses into all resource children, so every level of the tree is sorted.
            entitySortResourceComp(childResources, entitySortList, taskEntityNumber);
        }
    }

    private boolean isOrdinaryResource(AbstractGanttComponent child, Set<String> entitySortList, String taskEntityNumber) {
        // The entity's type name is the key used both against entitySortList and for the sort
        // setting.
        String metaKey = child.getDynobj().getDynamicObjectType().getName();
        // A child counts only if its entity is listed and is not the task entity.
        if (!entitySortList.contains(metaKey) || StringUtils.equals(metaKey, taskEntityNumber)) {
            return false;
        }
        GanttBuildContext context = child.getContext();
        // A blank sort setting from the data source means no explicit order, so sorting by number
        // applies.
        return StringUtils.isBlank(GanttUtils.getEntitySort(metaKey, context.getmGanttSourceObj(), context.getDataModelType()));
    }
}
