package kd.bd.mpdm.formplugin.manufacturemodel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

import host.Host;

/**
 * H1-H3, H5-H10, H12, H13: master data and configuration forms (material plan, pickers, transaction types, system
 * presets, basic relations, state rules, feature types, BOM replace numbers, BOM compare).
 */
public class MasterDataFormsTest {

    private String run(String script) {
        return Host.run(getClass().getResourceAsStream(script));
    }

    /** H1: one period only; an edited scope row is written back to msplan_matplanscop on save; override import. */
    @Test
    public void materialPlanSyncsItsPlanScope() {
        String out = run("/h1-material-plan.json");
        assertTrue(out, out.contains("mpdm_materialplan: dynamiccycle = null"));
        assertTrue(out, out.contains("tip: 动态周期、固定周期、指定周期三者只允许填一个。"));
        assertTrue(out, out.contains("success: 物料与计划范围关系表同步修改成功。"));
        assertTrue(out, out.contains("entrymatplanscop 301: reorder=8 (was 5)"));
        // an override import keeps the material and clears the period the sheet leaves out
        assertTrue(out, out.contains("row 1: cancelled: 物料编码M-401前后不一样，请保持物料一样。"));
        assertTrue(out, out.contains("updated mpdm_materialplan 2: fixedperiod=0 (was 4) dynamiccycle=2 (was null)"));
    }

    /** H2, H3: delete needs a selected row, asks, then deletes through the operation. */
    @Test
    public void pickersDeleteSelectedRowsAfterConfirming() {
        String tags = run("/h2-plan-tag-picker.json");
        assertTrue(tags, tags.contains("tip: 请选择数据行。"));
        assertTrue(tags, tags.contains("success: 删除成功。"));
        assertTrue(tags, tags.contains("deleted mpdm_plantag 1"));
        assertTrue(tags, tags.contains("show form: mpdm_plantag (Modal)"));
        String types = run("/h3-supply-org-type-picker.json");
        assertTrue(types, types.contains("tip: 请选择数据行!"));
        assertTrue(types, types.contains("deleted mrp_orgtpy 1"));
    }

    /** H5: the business type sets the product type, procedures and inner process set their fields, the make method
     *  narrows the conversion rules; a second default
     *  asks, and Yes moves the default. */
    @Test
    public void transactProductMovesTheDefault() {
        String out = run("/h5-transact-product.json");
        assertTrue(out, out.contains("producttype = A"));
        assertTrue(out, out.contains("stockmaterials = C"));
        assertTrue(out, out.contains("F7 conversionrule: filter [targetentitynumber = 'pm_purapplybill']\n  F7 conversionrule: 72 is not"));
        assertTrue(out, out.contains("bomtypes = 2 rows"));
        assertTrue(out, out.contains("confirm [save] YesNo: 创建组织（总厂）已设置默认的普通生产事务类型，是否需要重新设置？"));
        assertTrue(out, out.contains("updated mpdm_transactproduct 1: isfault=false (was true)"));
        assertTrue(out, out.contains("number=TP-2") && out.contains("isfault=true\n"));
    }

    /** H5, prop form: a new type defaults to stock materials D, narrows three drop-downs, offers domain 9 business
     *  types only, and is saved as a production transaction type. */
    @Test
    public void propTransactProductKeepsItsDefaultsAndDomain() {
        String out = run("/h5-prop-transact-product.json");
        assertTrue(out, out.contains("mpdm_proptransactproduct: stockmaterials = D"));
        assertTrue(out, out.contains("stockmaterials options: [A=A, B=B, C=不展开BOM或配方, D=D]"));
        assertTrue(out, out.contains("producttype options: [A=A, B=B]"));
        assertTrue(out, out.contains("F7 transactiontype: 503 is not in the selection list"));
        assertTrue(out, out.contains("saved mpdm_transactproduct 100001: stockmaterials=D, number=TP-3"));
    }

    /** H6: each business type the bill-type parameter allows is a tree node; disabled types and the current default
     *  are refused; another default asks and is moved. */
    @Test
    public void transactOutDefault() {
        String out = run("/h6-transact-out.json");
        assertTrue(out, out.contains("tree: 全部 [标准委外, 返工委外]"));
        assertTrue(out, out.contains("list mpdm_transactout: 3 rows: 1 TO-1, 2 TO-2, 3 TO-3"));
        assertTrue(out, out.contains("error: 禁用状态的事务类型不能设置默认。"));
        assertTrue(out, out.contains("success: 设置成功。"));
        assertTrue(out, out.contains("updated mpdm_transactout 2: isfault=true (was false)"));
        assertTrue(out, out.contains("error: 委外事务类型TO-2，已设置为默认，请勿重复操作。"));
    }

    /** H7, H8: preset entry rows and preset bills are not deleted; other rows are; the initial value stays locked; the
     *  tree lists the settings in masterid order. */
    @Test
    public void presetRowsAreKept() {
        String sys = run("/h7-manusys-config.json");
        assertTrue(sys, sys.contains("locked: initialattrvalue\n== step 2: set\n  initialattrvalue: locked, the value is refused"));
        assertTrue(sys, sys.contains("tip: 当前选择分录第“2”行为预置数据，不允许删除。"));
        assertTrue(sys, sys.contains("error [1]: 单据“SYS-1”为预置数据，不允许删除。"));
        assertTrue(sys, sys.contains("error [2]: 单据“SYS-2”的分录第“2”行为预置数据，不允许删除。"));
        assertTrue(sys, sys.contains("deleted mpdm_manusystem 3"));
        assertTrue(sys, sys.contains("tree: 全部 [自定义参数, 预置参数]")); // the tree in masterid order
        String relation = run("/h8-basics-relation.json");
        assertTrue(relation, relation.contains("tip: 关联关系分录第1行数据为系统预置数据，不允许删除。"));
        assertTrue(relation, relation.contains("- entryentity 12") && relation.contains("- entryentity 13"));
        assertFalse(relation, relation.contains("- entryentity 11"));
    }

    /** H9: the pickers need the entity; their answers fill the field and the condition tag and text; a new entity clears them. */
    @Test
    public void stateRuleFillsConditions() {
        String out = run("/h9-state-rule.json");
        assertTrue(out, out.contains("tip: 目标实体不能为空，请先选择目标实体"));
        assertTrue(out, out.contains("show form: mpdm_billfieldselect (Modal)"));
        assertTrue(out, out.contains("billfield = billno"));
        assertTrue(out, out.contains("conditionalfilterdesc[0] = 数量 大于 10"));
        assertTrue(out, out.contains("conditionalfilter_tag[0] = null"));
        // a function operation offers the target form's buttons
        assertTrue(out, out.contains("tip: 实体不能为空，请先选择实体。"));
        assertTrue(out, out.contains("show form: mpdm_billbuttonselect (Modal)") && out.contains("bar_audit=bar_audit"));
        assertTrue(out, out.contains("bcoperationobject[0] = bar_submit"));
        // a click on a row without an entity asks for it; the method stays on its rule row
        assertTrue(out, out.contains("== step 17: click\n  tip: 实体不能为空，请先选择实体。"));
        assertTrue(out, out.contains("bccontroltype=A (was null) bcmethod=qty=1 (was null)"));
    }

    /** H10: removed features ask first, then leave the schemes and product configurations; a locked scheme is reported;
     *  an imported option type needs its base unit. */
    @Test
    public void featureTypeUpdatesConfigurations() {
        String out = run("/h10-feature-type.json");
        assertTrue(out, out.contains("basicunit = null"));
        assertTrue(out, out.contains("confirm [firstUpdate] OKCancel: 存在特征已被引用，确定是否删除。"));
        assertTrue(out, out.contains("- subentryentity 412"));
        assertTrue(out, out.contains("updated pdm_productconfigure 50:\n  - entryentity 52"));
        assertTrue(out, out.contains("tip: 物料M-401在组织ORG-1下的产品配置方案正在编辑，请稍后再试。"));
        // import: an option type needs a base unit
        assertTrue(out, out.contains("saved mpdm_featuretype 100001: number=FT-3, name=尺寸, type=A, basicunit=PCS"));
        assertTrue(out, out.contains("row 2: cancelled: 特征类定义“FT-4”的类型为选项类时，基本单位必须指定。"));
    }

    /** H10 rule: a type whose feature rows are all removed asks first, then removes its values from the schemes. */
    @Test
    public void featureTypeWithAllRowsRemovedClearsSchemeValues() {
        String script = new Scanner(getClass().getResourceAsStream("/h10-feature-type.json"), "UTF-8").useDelimiter("\\A").next()
                .replace("{\"set\": \"type\", \"value\": \"B\"}", "{\"deleteRow\": \"entryentity\", \"row\": 0}");
        String out = Host.run(new ByteArrayInputStream(script.getBytes(StandardCharsets.UTF_8)));
        assertTrue(out, out.contains("confirm [firstUpdate] OKCancel: 存在特征已被引用，确定是否删除。"));
        assertTrue(out, out.contains("updated pdm_proconfigscheme 40:\n  featureinfo 41:\n    - subentryentity 411\n    - subentryentity 412"));
    }

    /** H12: the rows of the named entities (audited, enabled) are offered and the selected ones returned; an entity
     *  without a stored number is reported. */
    @Test
    public void replaceNumberPickerReturnsSelectedRows() {
        String out = run("/h12-bom-replaceno-picker.json");
        assertTrue(out, out.contains("datanumber[1] = R02"));
        assertFalse(out, out.contains("R03"));
        assertTrue(out, out.contains("\"datanumber\":\"MO-10\""));
        assertTrue(out, out.contains("tip: 实体无编码实体中的number字段未配置数据库字段。"));
    }

    /** H13: a level is needed for a multi-level compare; the grid lines up the two BOMs' components by material and
     *  level, a second level multiplied through the child's own BOM, and OK hands the selected row back. */
    @Test
    public void bomCompareLinesUpTheTwoBomsByLevel() {
        String out = run("/h13-bom-compare.json");
        assertTrue(out, out.contains("mpdm_bomcompare: pbbom = BOM-A"));
        assertTrue(out, out.contains("error: 请输入层级。"));
        assertTrue(out, out.contains("entryentity[0]: entrymaterial=510 entrylevel=1 entrymaterialid=3000000410 baseunit=3000000001 "
                + "pbqtynumerator=2.0 pbqtydenominator=1.0 pbstandqty=20 paqtynumerator=3.0 paqtydenominator=1.0 pastandqty=30 "));
        assertTrue(out, out.contains("entryentity[1]: entrymaterial=530 entrylevel=2"));
        assertTrue(out, out.contains("pbstandqty=100 paqtynumerator=15.00 paqtydenominator=1.00 pastandqty=150 "));
        // quantities round to the unit's precision (KG: 2)
        assertTrue(out, out.contains("entryentity[1]: entrymaterial=520 entrylevel=1 entrymaterialid=3000000420 baseunit=3000000002 "
                + "pbqtynumerator=1.0 pbqtydenominator=4.0 pbstandqty=2.50 paqtynumerator=0"));
        assertTrue(out, out.contains("entryentity[2]: entrymaterial=530 entrylevel=1"));
        assertTrue(out, out.contains("return data: {1=entryentity{seq=1, entrymaterial=510"));
    }
}
