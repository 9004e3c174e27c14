/*
 * Overrides Gantt model creation so the base class builds the model first and a private decoration
 * step runs right after it; the class is marked deprecated.
 */
package kd.bd.mpdm.common.gantt.ganttmodel.decorator;

import kd.bd.mpdm.common.gantt.ganttmodel.composite.AbstractGanttDecorator;

@Deprecated
public class FeatureColorHighDecorator extends AbstractGanttDecorator {

    /*
     * 方法命名说明：
     * 所有操作或修饰GanttModel的方法均以decorate开头
     * 例如：decorateDisplayTime、decorateRelation
     */

    @Override
    public void createGanttModel() {
        super.createGanttModel();
        decorateMethod();
    }

    private void decorateMethod() {

    }

}
