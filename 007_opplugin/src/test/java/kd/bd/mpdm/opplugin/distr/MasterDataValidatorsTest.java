package kd.bd.mpdm.opplugin.distr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/** H4, H11: material distribution uniqueness and the BOM auxiliary-property check. */
public class MasterDataValidatorsTest {

    private String run(String script) {
        return Host.run(getClass().getResourceAsStream(script));
    }

    /** H4: a combination held by another enabled distribution is refused; a new one saves. */
    @Test
    public void distributionCombinationIsUnique() {
        String out = run("/h4-material-distr.json");
        assertTrue(out, out.contains("operate save on mpdm_materialdistr: success, success ids [2]"));
        assertTrue(out, out.contains("error [3]: “供应组织”“需求组织”“工作中心”“物料编码”“工位”的组合值与其他表单重复，请至少修改一项。"));
    }

    /** H11: a product, components and co-products whose material needs an auxiliary property must have one; components are required. */
    @Test
    public void bomNeedsAuxiliaryProperties() {
        String out = run("/h11-bom-auxproperty.json");
        assertTrue(out, out.contains("success ids [1, 5]"));
        assertTrue(out, out.contains("error [4]: 产品编码“P-403”启用了辅助属性，请填写“辅助属性”。"));
        assertTrue(out, out.contains("error [2]: 产联关系分录第1行，物料编码“C-401”已启用辅助属性，请填写“辅助属性”。"));
        assertTrue(out, out.contains("error [2]: 组件分录第2行,组件编码“C-401”启用了辅助属性，请填写“辅助属性”。"));
        assertTrue(out, out.contains("error [3]: 组件分录不能为空。"));
        assertFalse(out, out.contains("组件分录第1行"));
    }
}
