package kd.bd.mpdm.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * I3: print preview, print and the print view of the gantt.
 */
public class GanttPrintTest {

    @Test
    public void printNeedsThePrintSetting() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        page.click("print");
        page.click("printpreview");
        assertEquals("[error: 请在打印设置中设置默认打印机，即可直接打印。, error: 无法打印预览，请重新设置打印模板。]",
                page.view.drainShown().toString());
    }

    @Test
    public void printSettingEnablesPrintAndPreview() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        page.click("printset");
        FormView printSet = new FormView(page.view.takeShownForm("mpdm_gantt_printset"));
        printSet.setParentView(page.view);
        Map<String, Object> setting = new HashMap<>();
        setting.put("templateid", "gantt_tpl");
        setting.put("printerid", "printer1");
        printSet.returnDataToParent(setting);
        printSet.close();
        page.view.drainShown();

        assertEquals("gtPrintType", page.click("print").sent().getString("methodName"));
        assertEquals("print", page.view.getPageCache().get("preAction"));
        page.click("printpreview");
        FormShowParameter preview = page.view.takeShownForm("mpdm_gantt_printing");
        assertEquals(Boolean.FALSE, preview.getCustomParam("GenPicFinish"));
        assertEquals("printpre", page.view.getPageCache().get("preAction"));
    }

    @Test
    public void printViewListsTheSearchedGantt() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        page.click("printview");
        FormShowParameter printView = page.view.takeShownForm("mpdm_gantt_printlist");
        assertEquals("true", printView.getCustomParam("printview"));
        String filterColumn = (String) printView.getCustomParam("filterColumn");
        assertTrue(filterColumn, filterColumn.contains("{\"defaultValues\":[\"31\"],\"fieldName\":\"ganttentity\",\"hiddenColumn\":false}"));
        assertTrue(filterColumn, filterColumn.contains("{\"defaultValues\":[\"21\"],\"fieldName\":\"viewscheme\",\"hiddenColumn\":false}"));
    }
}
