/*
 * Batch import plugin for replacement plans. Before each Excel parse, it empties the three static
 * lookup maps in ReplacePlanConsts, so entries cached by an earlier import cannot leak into this
 * one.
 */
package kd.bd.mpdm.opplugin.bombasedata;

import kd.bd.mpdm.common.bombasedata.ReplacePlanConsts;
import kd.bos.entity.plugin.IImportDataPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;

/**
 * 替代方案导入
 *
 */
public class ReplacePlanImportOp extends BatchImportPlugin implements IImportDataPlugin{

    @Override
    protected void resolveExcel() {
        ReplacePlanConsts.matMap.clear();
        ReplacePlanConsts.bomVerMap.clear();
        ReplacePlanConsts.matInfoMap.clear();
        super.resolveExcel();
    }
}
