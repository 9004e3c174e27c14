/*
 * Wraps another AbstractGanttComponent set through setGanttDecorator and forwards isIsleaf,
 * createGanttModel and getGanttTaskModel to it. createGanttModel runs inside a PMC_Gantt trace
 * span named after the wrapped class. All other members, including rows and children, use the
 * decorator's own inherited state.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.composite;

import java.util.List;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskModel;
import kd.bd.mpdm.common.gantt.trace.TraceSpanType;
import kd.bd.mpdm.common.gantt.trace.TracerWrapper;
import kd.bos.trace.TraceSpan;

public abstract class AbstractGanttDecorator extends AbstractGanttComponent {

    /**
     * Must be set before any forwarded call, or that call throws NullPointerException.
     */
    private AbstractGanttComponent component = null;

    public void setGanttDecorator(AbstractGanttComponent mComponent) {
        this.component = mComponent;
    }

    @Override
    public boolean isIsleaf() {
        return component.isIsleaf();
    }

    @Override
    public void createGanttModel() {
        try (TraceSpan ignored = TracerWrapper.create(TraceSpanType.PMC_Gantt, component.getClass(), "createGanttModel")) {
            component.createGanttModel();
        }
    }

    @Override
    public List<GanttTaskModel> getGanttTaskModel() {
        return component.getGanttTaskModel();
    }

    public AbstractGanttComponent getComponent() {
        return component;
    }

}
