package kd.bd.mpdm.formplugin.routebasedata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * G1, G5, G6, G8: the work-centre tree list and its search, resource sync with the equipment list's delete, manual
 * resource groups and skills.
 */
public class ResourceFormsTest {

    private String run(String script) {
        return Host.run(getClass().getResourceAsStream(script));
    }

    /** G1: groups and work centres of the org form the tree and the list; a node filters the list; search steps through
     *  the matches. */
    @Test
    public void workCentreTreeFiltersAndSearches() {
        String out = run("/g1-workcentre-tree.json");
        assertTrue(out, out.contains("tree: 全部 [机加组 [车床中心, 铣床中心]]"));
        assertFalse(out, out.contains("委外中心"));
        // another org's work centre is in neither the tree nor the list
        assertTrue(out, out.contains("list mpdm_workcentre: 2 rows: 1 WC-1, 2 WC-2\n"));
        assertTrue(out, out.contains("tree: focus on 2workcent"));
        assertTrue(out, out.contains("tip: 已完成搜索。"));
        assertTrue(out, out.contains("tip: 已完成搜索，没有找到搜索项。"));
    }

    /** G5: equipment and persons are mirrored into mpdm_resource (a person without a user is skipped); a deleted
     *  equipment takes its resource along. */
    @Test
    public void resourcesFollowEquipmentAndPersons() {
        String out = run("/g5-resource-sync.json");
        assertTrue(out, out.contains("group=2216145859190504448, equipment=EQ-1, resourcenumber=EQ-1, resourcename=数控车床"));
        assertTrue(out, out.contains("person=U-900, resourcenumber=U-900, resourcename=车工张三"));
        assertFalse(out, out.contains("未关联用户, number"));
        String after = out.substring(out.indexOf("== step 5"));
        assertTrue(out, after.contains("deleted mpdm_resource") && after.contains("deleted mpdm_equipment 2"));
        assertFalse(out, after.contains("equipment=EQ-2"));
    }

    /** G6: org defaults, the person picker leaves out persons already in the group, canuseqty counts the rows, the
     *  form closes after a delete. */
    @Test
    public void resourceGroupCountsItsPersons() {
        String out = run("/g6-resource-group.json");
        assertTrue(out, out.contains("createorg = ORG-1"));
        assertTrue(out, out.contains("F7 manperson: 5 is not in the selection list"));
        assertTrue(out, out.contains("canuseqty=2 (was null)"));
        assertTrue(out, out.contains("closed mpdm_manresourcegroup"));
        assertTrue(out, out.contains("updated mpdm_manresourcegroup 1: canuseqty=1 (was null)"));
    }

    /** G8: a skill needs a proficiency row to submit; a person's proficiency picker needs the skill first and lists only
     *  that skill's proficiencies. */
    @Test
    public void skillsAndPersonSkills() {
        String out = run("/g8-skills.json");
        assertTrue(out, out.contains("error [2]: 请录入至少一行技能熟练度。"));
        assertTrue(out, out.contains("deleted mpdm_skilldefine 2"));
        assertTrue(out, out.contains("tip: 请先选择技能。"));
        assertTrue(out, out.contains("F7 skill: filter [id not in (2)]"));
        assertTrue(out, out.contains("F7 skillproficiency: 13 is not in the selection list"));
        assertTrue(out, out.contains("skillproficiency[1] = 高级"));
    }
}
