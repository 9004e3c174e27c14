/*
 * Changes the gantts' display scale from a toolbar button. The percentage is parsed from the
 * clicked key, turned into a decimal scale and applied with the cached cell unit. Then the
 * buttons' enabled state and the shown scale are updated.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.math.BigDecimal;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.dataentity.resource.ResManager;

/**
 * 显示比例：按钮 bar_scale30 至 bar_scale500
 */
public class ShowScopeCommand extends AbstractGanttCommand {

    /**
     * All keys are enabled before the chosen one is disabled, so only the current scale's button
     * cannot be clicked.
     */
    private static final String[] SCALE_KEYS = {"bar_scale500", "bar_scale400", "bar_scale300", "bar_scale200", "bar_scale150",
        "bar_scale120", "bar_scale100", "bar_scale90", "bar_scale80", "bar_scale70", "bar_scale60", "bar_scale50", "bar_scale40",
        "bar_scale30"};

    /**
     * The percentage is the number in the button key, so "bar_scale150" shows the gantts at scale
     * 1.5 in the current unit. The chosen button is disabled.
     */
    @Override
    public void execute(GanttCommandContext ctx) {
        String buttonKey = ctx.getCommandName();
        // A key that does not reduce to digits after removing "bar_scale" makes parseInt throw
        // NumberFormatException.
        int percent = Integer.parseInt(buttonKey.replace("bar_scale", ""));
        // For example, 120 gives 1.2, 30 gives 0.3 and 500 gives 5. stripTrailingZeros drops zeros
        // left by the division, and toPlainString keeps the text out of exponent notation.
        String scale = new BigDecimal(percent).divide(new BigDecimal("100")).stripTrailingZeros().toPlainString();
        GanttPageShowModel pageShowModel = GanttCacheUtils.getCacheBigObject(ctx.getView().getPageId(), "pageShowSet");
        GanttCommandUtils.changeScaleOrUnit(ctx, pageShowModel.getCellUnitType(), scale);
        ctx.getView().setEnable(Boolean.TRUE, SCALE_KEYS);
        ctx.getView().setEnable(Boolean.FALSE, new String[]{buttonKey});
        GanttCommandUtils.updataShowScale(ctx.getView(), percent);
    }

    @Override
    public String getCommondNumber() {
        return "showScope";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("显示比例", "ShowScopeCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
