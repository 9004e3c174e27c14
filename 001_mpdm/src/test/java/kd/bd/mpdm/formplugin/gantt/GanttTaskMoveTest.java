/*
 * JUnit tests for dragging and adjusting gantt bars. Each event sends an item JSON naming the
 * bar's entity, its object id and, for resource plans, the start and end fields the bar was drawn
 * from. A task entity with no registered class only gets a tip. A class registered in
 * GanttTaskMoveSingleton for the resource plan runs on drag, and its log model and error message
 * become one failed entry in the gantt log. The log button lists that log filtered by bill form.
 * An adjust on plan times rather than section times is refused with a tip.
 */
package kd.bd.mpdm.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import host.DataStore;
import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttTaskMoveSingleton;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;

/**
 * I2: dragging and adjusting a bar hand the move to the class the task's entity registered.
 */
public class GanttTaskMoveTest {

    /**
     * The item is a JSON string nested inside the event JSON, hence the double escaping. It ties
     * the bar to the repair entry's section start and end times.
     */
    private static final String SECTION_ITEM = "{\"item\":\"{\\\"metaKey\\\":\\\"pmpd_resourceplan\\\",\\\"objId\\\":\\\"201\\\","
            + "\\\"starttimeToField\\\":\\\"entry_repair.sectionstarttime\\\",\\\"endtimeToField\\\":\\\"entry_repair.sectionendtime\\\"}\"}";

    /**
     * Same bill and object, but tied to the header's plan start and end times.
     */
    private static final String PLAN_ITEM = "{\"item\":\"{\\\"metaKey\\\":\\\"pmpd_resourceplan\\\",\\\"objId\\\":\\\"201\\\","
            + "\\\"starttimeToField\\\":\\\"planstarttime\\\",\\\"endtimeToField\\\":\\\"planendtime\\\"}\"}";

    /**
     * This entity has no registered class, so it draws the tip.
     */
    private static final String TASK_ITEM = "{\"item\":\"{\\\"metaKey\\\":\\\"pmts_task\\\",\\\"objId\\\":\\\"201\\\"}\"}";

    /** Stands for the resource plan app's move handler: it records the moved bar and logs a failure. */
    public static class ResourcePlanMove extends AbstractGanttCommand {
        /**
         * The list is static and shared by every test, so tests clear it before use.
         */
        static final List<String> MOVED = new ArrayList<>();

        @Override
        public void execute(GanttCommandContext ctx) {
            // Records the event name and whether the args mention object 201, for example
            // "dragTask true".
            MOVED.add(ctx.getCommandName() + " " + ctx.geteArgs().contains("201"));
            // Setting errorMsg as well as the log model makes the entry a failure, with result 0
            // and this text as its cause.
            ganttLogModel = new GanttLogModel("pmpd_resourceplan", "RP-001", null, "移动资源计划");
            errorMsg = "资源冲突";
        }

        @Override
        public String getCommondNumber() {
            return "resourcePlanMove";
        }

        @Override
        public String getCommondName() {
            return "resource plan move";
        }
    }

    @Test
    public void unregisteredEntityCannotBeDragged() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        page.event("dragTask", TASK_ITEM);
        // Drag and adjust show different tip texts, and each is compared exactly.
        assertEquals("[tip: 注册实体拖拽类。]", page.shown().toString());
        page.event("adjustTask", TASK_ITEM);
        assertEquals("[tip: 注册实体的拖拽类。]", page.shown().toString());
    }

    @Test
    public void registeredMoveRunsAndItsResultIsLogged() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        // The singleton keeps this registration for any later test in the same run.
        GanttTaskMoveSingleton.getSingleInstance().registerDragCommand("pmpd_resourceplan", "pmpd_resourceplan",
                ResourcePlanMove.class.getName());
        ResourcePlanMove.MOVED.clear();
        page.event("dragTask", SECTION_ITEM);
        assertEquals("[dragTask true]", ResourcePlanMove.MOVED.toString());
        List<DynamicObject> logs = DataStore.get().rows("mpdm_gantt_log");
        assertEquals(1, logs.size());
        DynamicObject log = logs.get(0);
        // The fields are read in this order: number is the event name, then name, result 0,
        // failure cause and bill number, all from the handler.
        assertEquals("dragTask 移动资源计划 0 资源冲突 RP-001", log.getString("number") + " " + log.getString("name") + " "
                + log.getString("result") + " " + log.getString("failcause") + " " + log.getString("billno"));
        page.click("tbllog");
        ListShowParameter logList = (ListShowParameter) page.view.takeShownForm("mpdm_gantt_log");
        // The log list is filtered to the page's bill form.
        assertEquals("[billformid = 'pmpd_resourceplan']", logList.getListFilterParameter().allFilters().toString());
    }

    @Test
    public void resourcePlanMovesOnlyOnSectionTimes() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        GanttTaskMoveSingleton.getSingleInstance().registerAdjustCommand("pmpd_resourceplan", "pmpd_resourceplan",
                ResourcePlanMove.class.getName());
        ResourcePlanMove.MOVED.clear();
        // An adjust handler is registered, yet a bar on planstarttime and planendtime is still
        // refused with the tip, and the handler never runs.
        page.event("adjustTask", PLAN_ITEM);
        assertEquals("[tip: 注册实体的拖拽类。]", page.shown().toString());
        assertTrue(ResourcePlanMove.MOVED.isEmpty());
    }
}
