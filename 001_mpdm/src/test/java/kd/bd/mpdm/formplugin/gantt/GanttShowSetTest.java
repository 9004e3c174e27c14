/*
 * JUnit tests for the resource plan gantt's display settings. openShowSet clicks the show set
 * button, takes the shown settings form, parents it to the gantt page and opens it with the given
 * ShowSetPlugin. The tests check three things. OK closes the form, saves the user config and
 * redraws in place in vertical mode. The default button clears the user config. The line item
 * toggles the dependency lines on each click.
 */
package kd.bd.mpdm.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttPageShowModel;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bos.mvc.form.FormView;

/**
 * I4: the display settings opened from the gantt, saved for the user and applied to the gantt.
 */
public class GanttShowSetTest {

    private static FormView openShowSet(GanttPage page, ShowSetPlugin plugin) {
        page.click("showset");
        FormView showSet = new FormView(page.view.takeShownForm("mpdm_gantt_showsett"));
        // Parenting the settings form to the page view lets it return its data to the gantt page.
        showSet.setParentView(page.view);
        showSet.open(Collections.singletonList(plugin));
        return showSet;
    }

    @Test
    public void okSavesTheSettingsAndRedrawsTheGantt() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        ShowSetPlugin plugin = new ShowSetPlugin();
        FormView showSet = openShowSet(page, plugin);
        // Before any change, the form shows normal bars on, vertical display off and the task tab
        // hidden.
        assertEquals(Boolean.TRUE, showSet.getModel().getValue("normalbarsshow"));
        assertEquals(Boolean.FALSE, showSet.getModel().getValue("verticalshow"));
        assertEquals(Boolean.FALSE, showSet.getVisible().get("tabtask"));
        showSet.getModel().setValue("verticalshow", Boolean.TRUE);
        showSet.getModel().setValue("showrisk", Boolean.TRUE);
        showSet.getControl("btnok").click();

        assertTrue(showSet.isClosed());
        JSONObject model = page.sent();
        // stayInPlace is true on redraws from the settings, as it is on the line toggle below.
        assertTrue(model.getBoolean("stayInPlace"));
        assertEquals(Boolean.TRUE, model.getJSONObject("viewSchem").getBoolean("isVerticalMode"));
        GanttPageShowModel saved = GanttUserConfigUtils.getConfig(page.view);
        assertEquals(Boolean.TRUE, saved.getIsVerticalMode());
        assertTrue(saved.getShowRisk());
    }

    @Test
    public void defaultClearsTheUserSettings() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        // An empty model is saved first, so there is a user config for the default button to
        // clear.
        GanttUserConfigUtils.setConfig(page.view, new GanttPageShowModel());
        ShowSetPlugin plugin = new ShowSetPlugin();
        FormView showSet = openShowSet(page, plugin);
        showSet.getControl("btndefault").click();
        assertNull(GanttUserConfigUtils.getConfig(page.view));
        // The default button closes the gantt page itself, not only the settings form.
        assertTrue(page.view.isClosed());
    }

    @Test
    public void lineItemTogglesTheDependencyLines() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        // Lines are shown after the first search, so the first click hides them and the second
        // shows them again.
        assertEquals(Boolean.TRUE, page.sent().getJSONObject("viewSchem").getBoolean("isLineShow"));
        JSONObject hidden = page.item("lineisshow").sent();
        assertTrue(hidden.getBoolean("stayInPlace"));
        assertEquals(Boolean.FALSE, hidden.getJSONObject("viewSchem").getBoolean("isLineShow"));
        assertEquals(Boolean.TRUE, page.item("lineisshow").sent().getJSONObject("viewSchem").getBoolean("isLineShow"));
    }
}
