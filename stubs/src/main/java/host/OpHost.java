// Part of the stand-in platform's host: runs the script steps that act on bills without a form, the way the
// platform would: {"operate": key, "entity": e, "ids": [...], "option": {...}} runs an operation through
// OperationServiceHelper; {"push": {"source": s, "target": t, "ids": [...], "entry"?: key, "entryIds"?: [...],
// "rule"?: id, "save"?: true}} pushes through ConvertServiceHelper. Prints the success ids and each error message.
package host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Dispatches each script step on whether it has a "push" key. An operation step passes its option
 * values as strings, and its ids (numbers turned into Long by ids), to OperationServiceHelper. A
 * push builds one selected row per bill, or one per entry row whose id is listed in entryIds
 * (every entry row when entryIds is absent), and prints the unsaved target bills only when "save"
 * is false. errorText joins the error messages with newlines, and ImportHost also uses it to
 * report rows that fail to save.
 */
public final class OpHost {
    private OpHost() {
    }

    public static void step(JSONObject step) {
        if (step.containsKey("push")) {
            push(step.getJSONObject("push"));
        } else {
            operate(step);
        }
    }

    /** The error lines of an operation's result in one text (the message a failed validation gives). */
    public static String errorText(OperationResult result) {
        StringBuilder text = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append(text.length() == 0 ? "" : "\n").append(info.getMessage());
        }
        return text.toString();
    }

    private static void operate(JSONObject step) {
        String key = step.getString("operate");
        String entity = step.getString("entity");
        OperateOption option = OperateOption.create();
        JSONObject vars = step.getJSONObject("option");
        if (vars != null) {
            for (Map.Entry<String, Object> var : vars.entrySet()) {
                option.setVariableValue(var.getKey(), String.valueOf(var.getValue()));
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(key, entity, ids(step.getJSONArray("ids")), option);
        Out.println("operate " + key + " on " + entity + ": " + (result.isSuccess() ? "success" : "failed")
                + ", success ids " + result.getSuccessPkIds());
        if (result.getMessage() != null && !result.getMessage().equals(errorText(result))) {
            Out.println("  message: " + result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Out.println("  error [" + info.getPkValue() + "]: " + info.getMessage());
        }
    }

    private static void push(JSONObject push) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(push.getString("source"));
        args.setTargetEntityNumber(push.getString("target"));
        args.setRuleId(push.getString("rule"));
        args.setAutoSave(!Boolean.FALSE.equals(push.getBoolean("save")));
        args.setBuildConvReport(true);
        Object[] ids = ids(push.getJSONArray("ids"));
        List<ListSelectedRow> rows = new ArrayList<>();
        String entry = push.getString("entry");
        if (entry == null) {
            for (Object id : ids) {
                rows.add(new ListSelectedRow(id));
            }
        } else {
            List<Object> entryIds = push.getJSONArray("entryIds") == null ? null
                    : Arrays.asList(ids(push.getJSONArray("entryIds")));
            for (DynamicObject bill : BusinessDataServiceHelper.load(ids,
                    EntityMetadataCache.getDataEntityType(args.getSourceEntityNumber()))) {
                for (DynamicObject row : bill.getDynamicObjectCollection(entry)) {
                    if (entryIds == null || entryIds.contains(row.getPkValue())) {
                        ListSelectedRow selected = new ListSelectedRow(bill.getPkValue());
                        selected.setEntryEntityKey(entry);
                        selected.setEntryPrimaryKeyValue(row.getPkValue());
                        rows.add(selected);
                    }
                }
            }
        }
        args.setSelectedRows(rows);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        Out.println("push " + args.getSourceEntityNumber() + " -> " + args.getTargetEntityNumber() + ": "
                + (result.isSuccess() ? "success" : "failed") + ", target ids " + result.getTargetBillIds());
        if (result.getMessage() != null) {
            Out.println("  message: " + result.getMessage());
        }
        for (SourceBillReport report : result.getBillReports()) {
            for (String message : report.getFailMessages()) {
                Out.println("  error [" + report.getBillId() + "]: " + message);
            }
        }
        if (!args.isAutoSave()) {
            for (DynamicObject bill : result.getTargetDataObjects()) {
                DataStore.print(args.getTargetEntityNumber(), bill);
            }
        }
    }

    /** Ids as the store keeps them (numbers as Long). */
    private static Object[] ids(JSONArray array) {
        if (array == null) {
            return new Object[0];
        }
        Object[] ids = new Object[array.size()];
        for (int i = 0; i < ids.length; i++) {
            Object id = array.get(i);
            ids[i] = id instanceof Number ? (Object) ((Number) id).longValue() : id;
        }
        return ids;
    }
}
