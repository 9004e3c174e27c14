package kd.bd.mpdm.opplugin.manuftech.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C4: an activity with a planned (or a report row with an actual) quantity needs a resource only where its work
 * centre requires one.
 */
public class ActDataValidatorTest {

    @Test
    public void resourceRequiredOnlyWhereWorkCentreAsks() {
        String out = Host.run(getClass().getResourceAsStream("/c4-activity-resource.json"));
        assertTrue(out, out.contains("operate save on sfc_xmanftech: failed, success ids [6]"));
        assertTrue(out, out.contains("error [5]: 工作中心开启了资源必录校验，序列1工序号10的计划活动信息第2行的计划总量大于0，综合资源不能为空。"));
        assertFalse(out, out.contains("工序号20"));
        assertTrue(out, out.contains("error [7]: 汇报信息第1行工作中心开启了资源必录校验，活动页签第2行的实际总量大于0，综合资源不能为空。"));
        assertFalse(out, out.contains("汇报信息第2行"));
    }
}
