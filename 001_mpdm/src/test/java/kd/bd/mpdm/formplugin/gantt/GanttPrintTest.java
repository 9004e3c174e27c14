/*
 * JUnit tests that drive the resource plan gantt page through its print buttons. With no print
 * setting, print and preview each show only an error. Once a print setting has been returned from
 * the print set form, print sends gtPrintType to the control. The control's sendPrintInfo answer
 * then opens the printing form, or fills the preview that is already open, and both actions are
 * logged. The print view opens a print list filtered by the searched gantt entity and view scheme.
 */
package kd.bd.mpdm.formplugin.gantt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import host.DataStore;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

/**
 * I3: print preview, print and the print view of the gantt; the gantt control answers a print or preview with its print info.
 */
public class GanttPrintTest {

    @Test
    public void printNeedsThePrintSetting() {
        // search() with no extra filters searches the test data's view scheme 21 and data model
        // 31.
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        page.click("print");
        page.click("printpreview");
        // The two error texts are compared exactly, in the order of the clicks.
        assertEquals("[error: 请在打印设置中设置默认打印机，即可直接打印。, error: 无法打印预览，请重新设置打印模板。]",
                page.shown().toString());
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
        // Returning this map to the gantt page supplies the templateid and printerid that print
        // reads later.
        printSet.returnDataToParent(setting);
        printSet.close();
        // Draining here discards what the settings step showed, so it cannot mix with later
        // output.
        page.shown();

        assertEquals("gtPrintType", page.click("print").sent().getString("methodName"));
        assertEquals("print", page.view.getPageCache().get("preAction"));
        // This one answer is enough to finish the print here, since the printing form is taken
        // right after it.
        page.event("sendPrintInfo", "{\"img\":\"page1\"}");
        FormShowParameter printing = page.view.takeShownForm("mpdm_gantt_printing");
        assertEquals("printer1", printing.getCustomParam("printerid"));
        assertTrue(((String) printing.getCustomParam("printInfo")).contains("page1"));
        assertNull(page.view.getPageCache().get("preAction"));

        // The preview opens the printing form first, with GenPicFinish false, and keeps "printpre"
        // pending until the answer comes.
        page.click("printpreview");
        FormShowParameter preview = page.view.takeShownForm("mpdm_gantt_printing");
        assertEquals(Boolean.FALSE, preview.getCustomParam("GenPicFinish"));
        assertEquals("printpre", page.view.getPageCache().get("preAction"));
        // Opening the preview as a view gives it the page cache that the answered pages are put
        // into.
        FormView previewView = new FormView(preview);
        previewView.open(Collections.<IFormPlugin>emptyList());
        page.event("sendPrintInfo", "{\"img\":\"page2\"}");
        assertEquals(Boolean.TRUE, preview.getCustomParam("GenPicFinish"));
        assertTrue(previewView.getPageCache().get("printInfo").contains("page2"));
        // The log holds the numbers of the print and preview commands, in that order, rather than
        // sendPrintInfo.
        assertEquals("[print, printpreview]", String.valueOf(DataStore.get().rows("mpdm_gantt_log").stream()
                .map(row -> row.getString("number")).collect(Collectors.toList())));
    }

    @Test
    public void printViewListsTheSearchedGantt() {
        GanttPage page = new GanttPage("pmpd_resourceplan").search();
        page.click("printview");
        FormShowParameter printView = page.view.takeShownForm("mpdm_gantt_printlist");
        // The printview parameter is the string "true", not a Boolean.
        assertEquals("true", printView.getCustomParam("printview"));
        String filterColumn = (String) printView.getCustomParam("filterColumn");
        // The filter columns carry the ids that GanttPage searched, 31 for ganttentity and 21 for
        // viewscheme, as string default values.
        assertTrue(filterColumn, filterColumn.contains("{\"defaultValues\":[\"31\"],\"fieldName\":\"ganttentity\",\"hiddenColumn\":false}"));
        assertTrue(filterColumn, filterColumn.contains("{\"defaultValues\":[\"21\"],\"fieldName\":\"viewscheme\",\"hiddenColumn\":false}"));
    }
}
