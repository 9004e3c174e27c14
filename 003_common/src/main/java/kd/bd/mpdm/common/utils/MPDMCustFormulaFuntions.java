package kd.bd.mpdm.common.utils;

import kd.bd.mpdm.common.manuftech.utils.SFCCustFormulaFuntions;

/**
 * 工序计划公式的自定义函数（dealEntry、ceil、floor），即 SFCCustFormulaFuntions 注册的函数
 */
public class MPDMCustFormulaFuntions extends SFCCustFormulaFuntions {
}
