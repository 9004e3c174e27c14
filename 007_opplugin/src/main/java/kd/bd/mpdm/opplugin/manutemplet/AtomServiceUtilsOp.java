/*
 * Parses a selected-rows string into the set of entry ids it names.
 */
package kd.bd.mpdm.opplugin.manutemplet;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 操作参数中选中行信息的解析
 */
public class AtomServiceUtilsOp {

    private static final String ROW_SEPARATOR = "@@@";

    /**
     * 解析选中行信息：每行为“单据编号,分录ID”，行之间以@@@分隔，如 "B1,11@@@B1,12@@@"
     *
     * @param selectRowStr 选中行信息
     * @return 选中的分录ID
     */
    public static Set<String> getBillSelectRowInfoSet(String selectRowStr) {
        Set<String> entryIds = new HashSet<>(16);
        if (StringUtils.isEmpty(selectRowStr)) {
            return entryIds;
        }
        for (String row : selectRowStr.split(ROW_SEPARATOR)) {
            // The text after the last comma is the id, and a row with no comma is taken whole. The
            // trailing "@@@" in the example adds no empty row, because split drops trailing empty
            // strings.
            int index = row.lastIndexOf(',');
            String entryId = row.substring(index + 1).trim();
            if (!entryId.isEmpty()) {
                entryIds.add(entryId);
            }
        }
        return entryIds;
    }
}
