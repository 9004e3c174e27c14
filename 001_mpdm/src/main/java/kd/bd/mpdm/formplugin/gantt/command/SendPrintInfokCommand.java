/*
 * Gathers the print info that each gantt control sends back after a print or preview request, and
 * finishes that request once every data model type on the page has answered. Answers are kept per
 * page in the big-object cache under "printInfo", keyed by control key. The page cache entry
 * "preAction" says whether a print or a preview is pending. When the set is complete, both entries
 * are cleared. A preview then hands the pages to the already open printing view, while a print
 * opens the printing form modally with the print setting's template and printer. Either way, the
 * finished action becomes this command's log model.
 */
package kd.bd.mpdm.formplugin.gantt.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttevent.itf.AbstractGanttCommand;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttCommandContext;
import kd.bd.mpdm.common.gantt.ganttmodel.GanttLogModel;
import kd.bd.mpdm.common.gantt.util.GanttCacheUtils;
import kd.bd.mpdm.common.gantt.util.GanttDataUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.mvc.SessionManager;

/**
 * 发送打印信息：甘特图控件对打印、打印预览（gtPrintType 请求）的应答。各甘特图控件的打印信息收齐后完成该动作：
 * 预览把打印信息交给已打开的打印页面，打印按打印设置的模板与默认打印机打开打印页面；完成的打印或预览记入操作日志
 */
public class SendPrintInfokCommand extends AbstractGanttCommand {

    private static final String PRINT_INFO = "printInfo";

    @Override
    public void execute(GanttCommandContext ctx) {
        IPageCache pageCache = ctx.getPageCache();
        String preAction = pageCache.get("preAction");
        // An answer no print or preview asked for completes nothing.
        if (StringUtils.isBlank(preAction)) {
            return;
        }
        String pageId = ctx.getView().getPageId();
        // Holds the answers from earlier calls in the same round. It is null on the first answer,
        // so a new map is started.
        Map<String, String> printInfo = GanttCacheUtils.getCacheBigObject(pageId, PRINT_INFO);
        if (printInfo == null) {
            printInfo = new HashMap<>();
        }
        // A second answer from the same control replaces the first, so it still counts once.
        printInfo.put(ctx.getFilterArg().getCtlKey(), ctx.geteArgs());
        Map<String, String> modelTypeToCtrlMap = GanttDataUtils.getModelTypeToCtrlMap(pageId);
        List<String> pages = new ArrayList<>();
        // Pages come out in data model type order, not in answer order. With types A and B where B
        // answered first, the list is still [A's info, B's info].
        for (String dataModelType : GanttDataUtils.getDataModelTypeList(pageId)) {
            String info = printInfo.get(modelTypeToCtrlMap.get(dataModelType));
            // Writing the partial map back before returning lets the next control's answer build
            // on it.
            if (info == null) {
                // another gantt control has still to answer
                GanttCacheUtils.cacheBigObject(pageId, PRINT_INFO, printInfo);
                return;
            }
            pages.add(info);
        }
        // Both entries are cleared before any form is shown. A later answer with no new request
        // therefore stops at the blank preAction check.
        GanttCacheUtils.removeCacheBigObject(pageId, PRINT_INFO);
        pageCache.remove("preAction");

        AbstractGanttCommand started;
        if ("printpre".equals(preAction)) {
            started = new PrintPreCommand();
            // The preview page was opened earlier, and its id is read from "ProgressFormPageId".
            // If that view is not found in the session, the pages are not handed over, but the
            // preview is still logged.
            IFormView printing = SessionManager.getCurrent().getView(pageCache.get("ProgressFormPageId"));
            if (printing != null) {
                printing.getPageCache().put(PRINT_INFO, SerializationUtils.toJsonString(pages));
                // The open preview's GenPicFinish parameter goes from false, as it was opened, to
                // true.
                printing.getFormShowParameter().setCustomParam("GenPicFinish", true);
            }
        } else {
            PrintTaskCommand print = new PrintTaskCommand();
            started = print;
            // The PrintTaskCommand is used only to read the print setting and to name the log
            // entry.
            Map<String, Object> printSetting = print.getPrintSetting(ctx);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("mpdm_gantt_printing");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("templateid", printSetting.get("templateid"));
            showParameter.setCustomParam("printerid", printSetting.get("printerid"));
            showParameter.setCustomParam(PRINT_INFO, SerializationUtils.toJsonString(pages));
            showParameter.setCustomParam("GenPicFinish", true);
            showParameter.setShowTitle(false);
            ctx.getView().showForm(showParameter);
        }
        // The entry has no entity or bill number, only the number and name of the print or preview
        // command. The log therefore shows print or printpreview, never sendPrintInfo.
        ganttLogModel = new GanttLogModel(null, null, started.getCommondNumber(), started.getCommondName());
    }

    @Override
    public String getCommondNumber() {
        return "sendPrintInfo";
    }

    @Override
    public String getCommondName() {
        return ResManager.loadKDString("发送打印信息", "SendPrintInfokCommand_0", "bd-mpdm-gantt", new Object[0]);
    }
}
