package kd.bd.mpdm.opplugin.manufacturemodel;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Host;

/**
 * C2: the process-plan checks let a released operation finish, and refuse one of a finished order row, an operation
 * in the wrong state, an
 * unaudited plan, a row operation without a selected operation, an audit before the order's, and deleting or
 * unauditing a plan that has a downstream plan; a plan of a normal order row without one is unaudited; submit
 * refuses a plan whose route's head unit has no conversion to its base unit.
 */
public class TechnicsTplValidatorsTest {

    @Test
    public void operationAndStatusChecks() {
        String out = Host.run(getClass().getResourceAsStream("/c2-plan-checks.json"));
        assertTrue(out, out.contains("operate donothing_finish on sfc_manftech: success, success ids [5]"));
        assertTrue(out, out.contains("error [8]: 生产工单“MO-3”第1行已完工，不允许执行至完工。"));
        assertTrue(out, out.contains("error [5]: 工序状态为“下达”或者“开工”时，才可执行至完工（工序序列：1；工序号：20）。"));
        assertTrue(out, out.contains("error [6]: 工序计划未审核，不允许执行至完工。"));
        assertTrue(out, out.contains("operate donothing_confirm on sfc_manftech: success, success ids [5]"));
        assertTrue(out, out.contains("error [5]: 请选择要执行的“工序”数据。"));
        assertTrue(out, out.contains("error [6]: 上游生产工单未审核。"));
        assertTrue(out, out.contains("error [5]: 存在下游工序计划,不允许删除。"));
        assertTrue(out, out.contains("operate unaudit on sfc_manftech: failed, success ids [8]\n  error [5]: 存在下游工序计划,不允许反审核。"));
        // the route's head unit against the plan's base unit
        assertTrue(out, out.contains("error [10]: 工艺路线的表头单位（Kilogram）和物料的基本单位（Pieces）不存在单位换算关系，提交失败。"));
    }
}
