/*
 * Wraps a ResourceComponent and forwards its state and tree accessors to it. As a result, the
 * decorator and the wrapped node share one context, object, row, parent, level, flags, child list
 * and merged row and task lists. createGanttModel delegates inside a PMC_Gantt trace span named
 * after the decorator's own runtime class, whereas the other decorators name the wrapped class.
 * add and remove edit the wrapped node's children instead of throwing. Tree walks that go through
 * the overridden getters therefore see the wrapped node's children and parent.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttBuildContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttRowDataModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.ganttmodel.composite.comp.ResourceComponent;
import kd.bd.mpdm.common.gantt.trace.TraceSpanType;
import kd.bd.mpdm.common.gantt.trace.TracerWrapper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.trace.TraceSpan;

/**
 * <p> 资源节点装饰器，委托给被装饰的资源节点 </p>
 */

public abstract class AbstractResourceDecorator extends ResourceComponent {

    /**
     * All overrides dereference this, so any call before setGanttDecorator throws
     * NullPointerException.
     */
    private ResourceComponent component = null;

    public void setGanttDecorator(ResourceComponent mComponent) {
        this.component = mComponent;
    }

    @Override
    public void createGanttModel() {
        // getClass() here is the decorator's class, not the wrapped component's.
        try (TraceSpan ignored = TracerWrapper.create(TraceSpanType.PMC_Gantt, getClass(), "createGanttModel")) {
            component.createGanttModel();
        }
    }

    public ResourceComponent getComponent() {
        return component;
    }

    /**
     * Made public, and appends to the same list that getGanttChildComponent returns, so traversals
     * see the new child. The child's parent link is not set here; setParentComponent must be
     * called separately.
     */
    @Override
    public void add(AbstractGanttComponent component) {
        this.component.getGanttChildComponent().add(component);
    }

    @Override
    protected void remove(AbstractGanttComponent component) {
        // List.remove(Object) drops the first child equal to the argument and does nothing if none
        // matches.
        this.component.getGanttChildComponent().remove(component);
    }

    @Override
    public DynamicObject getDynobj() {
        return component.getDynobj();
    }

    @Override
    public void setDynobj(DynamicObject dynobj) {
        component.setDynobj(dynobj);
    }

    @Override
    public GanttRowDataModel getRowdata() {
        return component.getRowdata();
    }

    @Override
    public void setRowdata(GanttRowDataModel rowdata) {
        component.setRowdata(rowdata);
    }

    @Override
    public GanttBuildContext getContext() {
        return component.getContext();
    }

    @Override
    public void setContext(GanttBuildContext context) {
        component.setContext(context);
    }

    @Override
    public boolean isDraggable() {
        return component.isDraggable();
    }

    @Override
    public void setDraggable(boolean draggable) {
        component.setDraggable(draggable);
    }

    @Override
    public AbstractGanttComponent getParentComponent() {
        // updateGroupTime climbs via getParentComponent, so on a decorator it walks the wrapped
        // node's ancestors.
        return component.getParentComponent();
    }

    @Override
    public void setParentComponent(AbstractGanttComponent parentComponent) {
        component.setParentComponent(parentComponent);
    }

    @Override
    public int getLevel() {
        return component.getLevel();
    }

    @Override
    public void setLevel(int level) {
        component.setLevel(level);
    }

    @Override
    public boolean isIsleaf() {
        return component.isIsleaf();
    }

    @Override
    public void setIsleaf(boolean isleaf) {
        component.setIsleaf(isleaf);
    }

    @Override
    public boolean isExpand() {
        return component.isExpand();
    }

    @Override
    public void setExpand(boolean isExpand) {
        component.setExpand(isExpand);
    }

    @Override
    public int getEntityFlagIndex() {
        return component.getEntityFlagIndex();
    }

    @Override
    public void setEntityFlagIndex(int entityFlagIndex) {
        component.setEntityFlagIndex(entityFlagIndex);
    }

    @Override
    public List<GanttRowDataModel> getGanttRowDataModel() {
        // The merge runs in the wrapped node's lists, so repeated calls through either object
        // return the same accumulated list.
        return component.getGanttRowDataModel();
    }

    @Override
    public List<GanttTaskModel> getGanttTaskModel() {
        return component.getGanttTaskModel();
    }

    @Override
    public List<AbstractGanttComponent> getGanttChildComponent() {
        // The wrapped node's live list, the one add and remove change.
        return component.getGanttChildComponent();
    }

}
