/*
 * Holds key strings for the gantt display-settings entity as constants, with no state or logic.
 * ENTITY names the entity "mpdm_gantt_showsett", and the other constants are keys used with it.
 * VERTICALSHOW and LINEISSHOW hold the same strings as in GanttEventConst. EMPTYBARSSHOW, however,
 * is "emptybarsshow", while GanttEventConst.EMPTYBARSHOW is "emptybarshow", one letter shorter, so
 * the two never compare equal. BORDER's value is "barstyle", not "border".
 */
package kd.bd.mpdm.common.gantt.consts;

/**
 * 个性化设置常量
 */
public class GanttShowSetConst {
    /**
     * 实体名称
     */
    public static final String ENTITY = "mpdm_gantt_showsett";


    /**
     * 常用
     */
    public static final String TABCOMMON = "tabcommon";

    /**
     * 资源
     */
    public static final String TABRESOURCE = "tabresource";

    /**
     * 活动
     */
    public static final String TABTASK = "tabtask";

    /**
     * 显示括号
     */
    public static final String NORMALBARSSHOW = "normalbarsshow";


    /**
     * 显示空行
     */
    public static final String EMPTYBARSSHOW = "emptybarsshow";

    /**
     * 垂直线
     */
    public static final String VERTICALSHOW = "verticalshow";
    /**
     * 显示联线
     */
    public static final String LINEISSHOW = "lineisshow";

    /**
     * 显示关键路径
     */
    public static final String KEYPATHSHOW = "keypathshow";

    /**
     * 显示所有的关键路径
     */
    public static final String SECONDKEYPATHSHOW = "secondkeypathshow";

    /**
     * 风险
     */
    public static final String SHOWRISK = "showrisk";

    /**
     * 序号
     * */
    public static final String SHOWINDEX = "showindex";

    /**
     * 样式
     */
    public static final String BORDER = "barstyle";

    /**
     * 百分比
     */
    public static final String SHOWPERCENTVALUE = "showpercentvalue";


    /**
     * 日期标签
     */
    public static final String PROJECTTIMESHOW = "projecttimeshow";

    /**
     * 边框
     * */
    public static final String BORDERSHOW = "bordershow";

    /**
     * 标注周期
     * */
    public static final String ISWEEKCODEMODE = "isweekcodemode";

    /**
     * 等级模式
     */
    public static final String ISRANKMODE = "isrankmode";


    /**
     * 左侧编辑框
     */
    public static final String ISROWCHECKBOXSHOW = "isrowcheckboxshow";

    /**
     * 批量颜色
     */
    public static final String APPLYGROUPCOLOR = "applygroupcolor";

    /**
     * 周末背景色
     */
    public static final String WEEKEDBGSHOW = "weekedbgshow";

    /**
     * 排除日期
     */
    public static final String EXCLUSIONDAY = "exclusionday";

    /**
     * 三个框
     */
    public static final String CROSSWISE = "crosswise";

    /**
     * 显示设置
     */
    public static final String VERTICAL = "vertical";

    /**
     * 显示设置
     */
    public static final String BARSHOWTAB = "barshowtab";

    /**
     * 每二个一行样式
     */
    public static final String FLEXPANELAP = "flexpanelap";
    /**
     * LABELAP has no doc comment of its own, since the one above FLEXPANELAP does not cover it;
     * its value is its name in lower case.
     */
    public static final String LABELAP = "labelap";


    /**
     * 每二个一行样式
     */
    public static final String FLEXPANELAP1 = "flexpanelap1";
    /**
     * "keypathlab" shares the keypath stem with KEYPATHSHOW and SECONDKEYPATHSHOW but is a
     * separate key, so a test for "keypathshow" does not match it.
     */
    public static final String KEYPATHLAB = "keypathlab";
    /**
     * 每二个一行样式
     */
    public static final String FLEXPANELAP3 = "flexpanelap3";
    /**
     * 每二个一行样式
     */
    public static final String FLEXPANELAP2 = "flexpanelap2";
    /**
     * 每二个一行样式
     */
    public static final String FLEXPANELAP5 = "flexpanelap5";
    /**
     * 每二个一行样式
     */
    public static final String FLEXPANELAP6 = "flexpanelap6";
    /**
     * 每二个一行样式
     */
    public static final String BARSTYLELAB = "barstylelab";
    /**
     * BARSTYLELAB and BARSTYLEAP add lab and ap suffixes to "barstyle", the value of BORDER; all
     * three are distinct strings.
     */
    public static final String BARSTYLEAP = "barstyleap";


    /**
     * 每二个一行样式
     */
    public static final String PROJECTTIMESHOWFLEX = "projecttimeshowflex";
    /**
     * 每二个一行样式
     */
    public static final String BORDERSHOWFLEX = "bordershowflex";



}
