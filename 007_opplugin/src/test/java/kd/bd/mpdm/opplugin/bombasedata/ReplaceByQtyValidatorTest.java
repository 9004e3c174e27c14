package kd.bd.mpdm.opplugin.bombasedata;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * D7: a replace-by-quantity plan is refused when its BOM belongs to another material or a replacement material repeats.
 */
public class ReplaceByQtyValidatorTest {

    @Test
    public void submitRefusesForeignBomAndRepeatedMaterial() {
        String out = Host.run(getClass().getResourceAsStream("/replace-by-qty-submit.json"));
        assertTrue(out, out.contains("success ids [1]"));
        assertTrue(out, out.contains("error [2]: “BOM”不是“物料”的BOM，请修改。"));
        assertTrue(out, out.contains("error [2]: 第2行分录的“替代物料”重复，请修改。"));
    }
}
