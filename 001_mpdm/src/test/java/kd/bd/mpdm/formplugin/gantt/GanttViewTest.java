/*
 * Exercises the resource-plan gantt through GanttPage. Each test builds a page for a form id,
 * sometimes from an edited copy of GanttPage.script(). It then runs a search, a toolbar item, a
 * click or a client event. It checks the JSON model the page last sent, the messages it showed, or
 * the forms it opened. Some tests change state held outside the page: rows in DataStore, per-user
 * widths in GanttUserConfigUtils, or a MutexHelper lock. The locking test releases its lock before
 * it ends.
 */
package kd.bd.mpdm.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.commons.lang3.time.DateUtils;

import org.junit.Test;

import host.DataStore;
import host.Host;
import kd.bd.mpdm.common.gantt.util.GanttUserConfigUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;

/**
 * I1: the gantt of the resource plans, built from the store, and its navigation commands.
 */
public class GanttViewTest {

    /**
     * Expected GanttPage.rows output after a plain search. Each hangar name is on its own line,
     * followed by its plans indented two spaces as billno, a bar separator, then the bar text with
     * start and end. 一号机库 holds RP-001 and RP-003; 二号机库 holds RP-002.
     */
    private static final String ROWS = "一号机库\n"
            + "  RP-001 | RP-001 01-05 08:00~01-08 18:00\n"
            + "  RP-003 | RP-003 01-10 08:00~01-12 18:00\n"
            + "二号机库\n"
            + "  RP-002 | RP-002 01-06 08:00~01-09 18:00\n";

    @Test
    public void openingChecksTheLicence() {
        // The host run is expected to cancel the open with a licence message. The whole output is
        // passed as the assertion message so that a failure prints it.
        String out = Host.run(new ByteArrayInputStream(GanttPage.read().getBytes(StandardCharsets.UTF_8)));
        assertTrue(out, out.contains("open cancelled: No licence"));
    }

    @Test
    public void searchSendsTheResourcesAndTheirBars() {
        // A default search sends three things: the grouped rows in pageData, a day cell unit in
        // viewSchem, and the hangar as the first column.
        JSONObject model = new GanttPage("pmpd_resourceplan").search().sent();
        assertEquals(ROWS, GanttPage.rows(model.getJSONObject("pageData")));
        assertEquals("day", model.getJSONObject("viewSchem").getString("cellUnitType"));
        assertEquals("机库", model.getJSONArray("columns").getJSONObject(0).getString("colName"));
    }

    @Test
    public void formWithoutAnAuditedMappingIsRefused() {
        // Building a page for pmts_task must throw. Reaching the assertTrue(false) on the next
        // line means no exception was raised.
        try {
            new GanttPage("pmts_task");
            assertTrue("no mapping for pmts_task", false);
        } catch (KDBizException e) {
            assertEquals("无法找到可用的审核实体对照数据源。", e.getMessage());
        }
    }

    @Test
    public void requiredFilterMustBeGiven() {
        JSONObject script = GanttPage.script();
        // Adds a hangar condition with isunlimited false and no value, so the search must refuse
        // to load.
        script.getJSONObject("data").getJSONArray("msplan_gantt_source").getJSONObject(0).put("entityfilter", JSON.parseArray(
                "[{\"entitycondalign\": \"hangar\", \"entitycond\": 902, \"isunlimited\": false, \"controlrangeone\": true}]"));
        GanttPage page = new GanttPage(script, "pmpd_resourceplan").search();
        // The refusal shows one error naming the 机库 filter and sends an empty pageData.
        assertEquals("[error: 请设置必录过滤条件 机库 的值。]", page.shown().toString());
        assertTrue(page.sent().getJSONObject("pageData").isEmpty());
        // Supplying hangar id 101 satisfies the condition. Only 一号机库's plans load, while the 二号机库
        // row still appears with no children.
        JSONObject model = page.search(new QFilter("hangar.id", "=", 101L)).sent();
        assertEquals("一号机库\n"
                + "  RP-001 | RP-001 01-05 08:00~01-08 18:00\n"
                + "  RP-003 | RP-003 01-10 08:00~01-12 18:00\n"
                + "二号机库\n", GanttPage.rows(model.getJSONObject("pageData")));
    }

    @Test
    public void expandCollapsesAndRestoresChildRows() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        // objId 101 is the 一号机库 row. The first expand event on it hides its two plans, and the
        // second brings them back.
        String hangar = "{\"objId\":\"101\",\"ganttType\":\"pageData\",\"dataModelType\":\"31\"}";
        JSONObject collapsed = page.event("expandNodeGtTreeList", hangar).sent();
        assertEquals("gtRefreshGanttData", collapsed.getString("methodName"));
        assertEquals("一号机库\n二号机库\n  RP-002 | RP-002 01-06 08:00~01-09 18:00\n",
                GanttPage.rows(collapsed.getJSONObject("pageData")));
        JSONObject expanded = page.event("expandNodeGtTreeList", hangar).sent();
        assertEquals(ROWS, GanttPage.rows(expanded.getJSONObject("pageData")));
    }

    @Test
    public void selectTogglesTheRowAndNextPageAndResetAnswer() {
        JSONObject script = GanttPage.script();
        // A page size of 2 splits the five display rows (hangar, plan, plan, hangar, plan) into
        // pages of two, two and one. The first page therefore holds 一号机库 and RP-001 and reports
        // hasNext.
        script.getJSONObject("data").getJSONArray("msplan_gantt_source").getJSONObject(0).put("pagesize", 2);
        GanttPage page = new GanttPage(script, "pmpd_resourceplan").search();
        JSONObject first = page.sent().getJSONObject("pageData");
        assertEquals("一号机库\n  RP-001 | RP-001 01-05 08:00~01-08 18:00\n", GanttPage.rows(first));
        assertTrue(first.getBoolean("hasNext"));
        // Selecting the same row twice flips isSelect from true to false.
        String row = "{\"objId\":\"102\",\"id\":\"0&102\",\"ganttType\":\"pageData\",\"dataModelType\":\"31\"}";
        assertTrue(page.event("selectNodeGtTreeList", row).sent().getBoolean("isSelect"));
        assertFalse(page.event("selectNodeGtTreeList", row).sent().getBoolean("isSelect"));
        // loadContent returns the next page under data.pageData: RP-003 and 二号机库. hasNext stays
        // true because RP-002 is still left for a third page.
        JSONObject next = page.event("loadContent", null).sent().getJSONObject("data").getJSONObject("pageData");
        assertEquals("  RP-003 | RP-003 01-10 08:00~01-12 18:00\n二号机库\n", GanttPage.rows(next));
        assertTrue(next.getBoolean("hasNext"));
        // gtRestData is expected to send no model at all.
        assertNull(page.event("gtRestData", null).sent());
    }

    @Test
    public void timeScaleAndZoomRedrawInTheChosenUnit() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        // The week item switches cellUnitType to week, uses two timeline rows, and disables its
        // own button.
        JSONObject week = page.item("bar_dependweek").sent().getJSONObject("viewSchem");
        assertEquals("week", week.getString("cellUnitType"));
        assertEquals(2, week.getIntValue("timelineShowRows"));
        assertEquals(Boolean.FALSE, page.view.getEnabled().get("bar_dependweek"));
        // Zoom 150 sets cellScale to 1.5 and keeps the week unit chosen before, so the scale and
        // the unit change independently.
        JSONObject zoomed = page.item("bar_scale150").sent().getJSONObject("viewSchem");
        assertEquals("1.5", zoomed.getBigDecimal("cellScale").toPlainString());
        assertEquals("week", zoomed.getString("cellUnitType"));
    }

    @Test
    public void columnAndTableWidthsAreSavedForTheUser() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        // Column 0 is widened to 150 and the initial table width set to 520. Both are read back
        // through GanttUserConfigUtils for this view.
        page.event("changeColumnsWidth", "{\"width\":150,\"index\":0}");
        page.event("changeInitTableWidth", "{\"width\":520}");
        assertEquals("{0=150}", String.valueOf(GanttUserConfigUtils.getColumsWidth(page.view)));
        assertEquals(520, GanttUserConfigUtils.getConfig(page.view).getInitTableWidth());
        // A new search carries the stored widths into the column definition and the view scheme.
        JSONObject model = page.search().sent();
        assertEquals(150, model.getJSONArray("columns").getJSONObject(0).getIntValue("colWidth"));
        assertEquals(520, model.getJSONObject("viewSchem").getIntValue("initTableWidth"));
    }

    @Test
    public void summaryAreaCountsTheBarsOfEachDay() {
        JSONObject script = GanttPage.script();
        // Enables the summary area in the view scheme, and summaryshow is set on the model before
        // the search runs.
        script.getJSONObject("data").getJSONArray("msplan_viewscheme").getJSONObject(0).put("summaryarea", true);
        GanttPage page = new GanttPage(script, "pmpd_resourceplan");
        page.view.getModel().setValue("summaryshow", Boolean.TRUE);
        JSONObject summary = page.search().sent().getJSONObject("summary");
        // The days run from 01-05 to 01-12. RP-001 covers 05–08, RP-002 covers 06–09 and RP-003
        // covers 10–12, so the counts are 1,2,2,2,1,1,1,1.
        assertEquals("[1,2,2,2,1,1,1,1]", summary.getString("data"));
        // rate is each day's count as a percent of the three plans, rounded to two places. One bar
        // gives 1/3 = 33.33 and two bars give 2/3 = 66.67.
        assertEquals("[33.33,66.67,66.67,66.67,33.33,33.33,33.33,33.33]", summary.getString("rate"));
        // After summaryshow is switched off, the last sent model carries a summary with zero rows
        // and an empty header.
        page.view.getModel().setValue("summaryshow", Boolean.FALSE);
        assertEquals(0, page.sent().getJSONObject("summary").getIntValue("showRows"));
        assertTrue(page.sent().getJSONObject("summary").getJSONArray("header").isEmpty());
    }

    @Test
    public void benchOpensOnTheNextTwoYears() {
        JSONObject script = GanttPage.script();
        JSONObject data = script.getJSONObject("data");
        // Renames the entity to the bench form, moves its data under that key, and uses
        // planstarttime as the time field.
        data.getJSONArray("bos_entityobject").getJSONObject(0).put("number", "pmpd_resourceplan_bench");
        data.getJSONArray("msplan_gantt_source").getJSONObject(0).put("ttimefield", "planstarttime");
        data.put("pmpd_resourceplan_bench", data.remove("pmpd_resourceplan"));
        // Only the third plan, RP-003, is moved to run from tomorrow to three days ahead. The
        // other two keep their fixed January dates and are expected to fall outside the bench
        // window.
        JSONObject plan = data.getJSONArray("pmpd_resourceplan_bench").getJSONObject(2);
        plan.put("planstarttime", DateFormatUtils.format(DateUtils.addDays(new Date(), 1), "yyyy-MM-dd HH:mm:ss"));
        plan.put("planendtime", DateFormatUtils.format(DateUtils.addDays(new Date(), 3), "yyyy-MM-dd HH:mm:ss"));
        // No search() call is made here: the rows checked are the ones sent when the bench page is
        // built.
        String rows = GanttPage.rows(new GanttPage(script, "pmpd_resourceplan_bench").sent().getJSONObject("pageData"));
        assertTrue(rows, rows.contains("RP-003") && !rows.contains("RP-001") && !rows.contains("RP-002"));
    }

    @Test
    public void versionTypeButtonListsTheVersionTypes() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        // The version type button is expected to open a list whose bill form is
        // mpdm_gantt_versiontype.
        page.click("tblversiontype");
        assertEquals("mpdm_gantt_versiontype", ((ListShowParameter) page.view.takeShownForm("mpdm_gantt_versiontype")).getBillFormId());
    }

    @Test
    public void refreshRebuildsFromTheStore() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        // Moves plan 203 (RP-003) to hangar 102 in the store after the page has loaded. Refresh
        // must therefore query again, which puts RP-003 under 二号机库, and it must set stayInPlace.
        DataStore.get().row("pmpd_resourceplan", 203L).set("hangar", DataStore.get().row("msplan_hangar", 102L));
        JSONObject model = page.click("tblrefresh").sent();
        assertTrue(model.getBoolean("stayInPlace"));
        assertEquals("一号机库\n"
                + "  RP-001 | RP-001 01-05 08:00~01-08 18:00\n"
                + "二号机库\n"
                + "  RP-002 | RP-002 01-06 08:00~01-09 18:00\n"
                + "  RP-003 | RP-003 01-10 08:00~01-12 18:00\n", GanttPage.rows(model.getJSONObject("pageData")));
    }

    @Test
    public void barClickOpensItsBillOrOffersToViewALockedOne() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        // The bar payload nests its item as an escaped JSON string naming entity pmpd_resourceplan
        // and object 201.
        String bar = "{\"item\":\"{\\\"metaKey\\\":\\\"pmpd_resourceplan\\\",\\\"objId\\\":\\\"201\\\",\\\"dataModelType\\\":\\\"31\\\"}\"}";
        // selectTask stores the object id in the page cache under selectTaskId.
        page.event("selectTask", bar);
        assertEquals("201", page.view.getPageCache().get("selectTaskId"));
        // With no lock held, clicking the bar opens bill 201 in EDIT status.
        page.event("barClickGtList", bar);
        BillShowParameter bill = (BillShowParameter) page.view.takeShownForm("pmpd_resourceplan");
        assertEquals(201L, bill.getPkId());
        assertEquals(OperationStatus.EDIT, bill.getStatus());

        // Once the modify mutex is held on 201, a click shows the lock message and opens nothing.
        // Answering Yes to showFormConfirmCallBack then opens the bill in VIEW status.
        MutexHelper.require("pmpd_resourceplan", 201L, "modify", new StringBuilder());
        page.event("barClickGtList", bar);
        String shown = page.shown().toString();
        assertTrue(shown, shown.contains("pmpd_resourceplan 201 is locked by modify"));
        assertNull(page.view.takeShownForm("pmpd_resourceplan"));
        assertTrue(page.view.confirm("showFormConfirmCallBack", MessageBoxResult.Yes));
        assertEquals(OperationStatus.VIEW, ((BillShowParameter) page.view.takeShownForm("pmpd_resourceplan")).getStatus());
        // Releases the modify lock taken above, so later tests find 201 unlocked.
        MutexHelper.release("pmpd_resourceplan", "modify", "201");
    }

    @Test
    public void cellClickOpensTheRowsBillAndAHistoryOneWithoutModify() {
        // A cell click on hangar 101 opens the row's own entity, msplan_hangar, rather than a
        // resource plan.
        String hangar = "{\"objId\":\"101\",\"entityFlag\":\"msplan_hangar\",\"dataModelType\":\"31\"}";
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        page.event("cellClickGtTreeList", hangar);
        BillShowParameter bill = (BillShowParameter) page.view.takeShownForm("msplan_hangar");
        assertEquals(101L, bill.getPkId());
        assertEquals(OperationStatus.EDIT, bill.getStatus());

        // Repeats the click on a page whose entity is the history form. The hangar bill then opens
        // in VIEW status, and once opened it hides bar_modify.
        JSONObject script = GanttPage.script();
        script.getJSONObject("data").getJSONArray("bos_entityobject").getJSONObject(0).put("number", "pmts_task_gantt_history");
        GanttPage history = new GanttPage(script, "pmts_task_gantt_history");
        history.event("cellClickGtTreeList", hangar);
        BillShowParameter view = (BillShowParameter) history.view.takeShownForm("msplan_hangar");
        assertEquals(OperationStatus.VIEW, view.getStatus());
        FormView opened = new FormView(view);
        opened.open(Collections.<IFormPlugin>emptyList());
        assertEquals(Boolean.FALSE, opened.getVisible().get("bar_modify"));
    }

    @Test
    public void barTimesFromAnEntryLeaveAPlanWithoutEntryRowsBare() {
        JSONObject script = GanttPage.script();
        JSONObject data = script.getJSONObject("data");
        // Copies each plan's times into a one-row planentry, except RP-002, which gets an empty
        // entry.
        for (Object item : data.getJSONArray("pmpd_resourceplan")) {
            JSONObject plan = (JSONObject) item;
            JSONObject row = new JSONObject();
            row.put("planstarttime", plan.get("planstarttime"));
            row.put("planendtime", plan.get("planendtime"));
            plan.put("planentry", "RP-002".equals(plan.getString("billno")) ? new JSONArray() : new JSONArray(Collections.<Object>singletonList(row)));
        }
        // Points the bar start and end at the entry fields. RP-002 then keeps its tree row but
        // loses its bar text, as the replaced ROWS line shows.
        JSONObject cross = data.getJSONArray("msplan_gantt_source").getJSONObject(0).getJSONArray("crossset").getJSONObject(0);
        cross.put("startdatefiled", "planentry.planstarttime");
        cross.put("enddatefiled", "planentry.planendtime");
        JSONObject model = new GanttPage(script, "pmpd_resourceplan").search().sent();
        assertEquals(ROWS.replace("RP-002 | RP-002 01-06 08:00~01-09 18:00", "RP-002"), GanttPage.rows(model.getJSONObject("pageData")));
    }

    @Test
    public void everyRowNumberPointsAtItsOwnRowPaddingIncluded() {
        // More than five rows means padding rows follow the five data rows. Each row's id must map
        // in dataListMap to a realRow equal to its own index.
        JSONObject pageData = new GanttPage("pmpd_resourceplan").search().sent().getJSONObject("pageData");
        JSONArray rows = pageData.getJSONArray("dataList");
        assertTrue(rows.size() > 5);
        for (int i = 0; i < rows.size(); i++) {
            String id = rows.getJSONObject(i).getString("id");
            assertEquals(id, i, pageData.getJSONObject("dataListMap").getJSONObject(id).getIntValue("realRow"));
        }
    }
}
