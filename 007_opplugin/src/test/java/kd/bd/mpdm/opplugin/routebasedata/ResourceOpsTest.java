package kd.bd.mpdm.opplugin.routebasedata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/** G2, G3, G4, G7: deleting work centres and workshops, production calendar settings, resource requirement counts. */
public class ResourceOpsTest {

    private String run(String script) {
        return Host.run(getClass().getResourceAsStream(script));
    }

    /** G2: a work centre that the cost app references stays; an unreferenced one goes with its tree node and calendar. */
    @Test
    public void workCentreDeleteTakesNodeAndCalendarUnlessReferenced() {
        String out = run("/g2-g3-workcentre-workshop-delete.json");
        int workshop = out.indexOf("== step 2");
        String first = out.substring(0, workshop);
        assertTrue(first, first.contains("success ids [1]\n  error [2]: 该工作中心已被引用。"));
        assertTrue(first, first.contains("deleted mpdm_org_workcenter_tree 102"));
        assertTrue(first, first.contains("deleted mpdm_calendarset 200"));
        assertFalse(first, first.contains("mpdm_calendarset 201"));
        assertFalse(first, first.contains("mpdm_workcentre 2"));
    }

    /** G3: the workshop's work-centre nodes move up to the org node; its own node and calendar are deleted. */
    @Test
    public void workshopDeleteMovesItsWorkCentres() {
        String out = run("/g2-g3-workcentre-workshop-delete.json");
        assertTrue(out, out.contains("updated mpdm_org_workcenter_tree 103: workshop=null (was WS-50) level=2 (was 3) parent=100 (was 101)"));
        assertTrue(out, out.contains("deleted mpdm_org_workcenter_tree 101"));
        assertTrue(out, out.contains("deleted mpdm_calendarset 202"));
    }

    /** G4: number and name generated, dates renumbered and synced; the validator's rules on the rest. */
    @Test
    public void calendarSetSavesAndChecks() {
        String out = run("/g4-calendar-set.json");
        assertTrue(out, out.contains("number=A_ORG-1 (was null) name=A_总厂 (was null)"));
        assertTrue(out, out.contains("dateentry 112: seq=1 (was 2)"));
        assertTrue(out, out.contains("dateentry 111: entrycalendar=CAL-1 (was null)"));
        assertTrue(out, out.contains("error [2]: 第2行分录的生产日历编码“CAL-1”重复，不允许保存。"));
        assertTrue(out, out.contains("error [3]: 第1行分录的生产日历编码“CAL-2”未勾选适用生产、适用计划、适用项目中的任一项，不允许保存。"));
        assertTrue(out, out.contains("error [4]: 当使用对象类型为工作中心时，工作中心字段必录。"));
        assertTrue(out, out.contains("error [5]: 已经存在相同对象类型及车间的日历设置数据，请切换节点后重试。"));
        assertTrue(out, out.contains("error [6]: 本次进行批量保存时存在重复的对象类型和对象数据，不允许操作。"));
    }

    /** G7: canuseqty is the number of info rows. */
    @Test
    public void requirementCountsItsRows() {
        String out = run("/g7-requirement-count.json");
        assertTrue(out, out.contains("updated mpdm_requirement 1: canuseqty=3 (was null)"));
        assertTrue(out, out.contains("updated mpdm_requirement 2: canuseqty=0 (was null)"));
    }
}
