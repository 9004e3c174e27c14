// Stand-in for the platform's kd.bos.servicehelper.botp.ConvertServiceHelper: pushes source bills (or selected entry
// rows) to new target bills, copying the fields whose names match and filling the source fields (srcbillentity,
// srcbillid, srcbillno; srcbillentryid on rows) and adding the rows of the conversion rule (metadata "convert"), through
// the conversion plug-ins registered as convert.<source>.<target>; writes each target row's link to its source row in the
// row's link entry (<row key>_lk, billhead_lk), saves the targets when asked (autoSave) and records the links of saved ones.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.InitVariableEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ConvertServiceHelper {
    private static final String CONVERT_SOURCE = "ConvertSource";

    public static ConvertOperationResult push(PushArgs args) {
        return new Push(args).run();
    }

    private static final class Push {
        private final PushArgs args;
        private final String source;
        private final String target;
        private final MainEntityType srcType;
        private final MainEntityType tgtType;
        private final ConvertOperationResult result = new ConvertOperationResult();
        private final ExtendedDataEntitySet targetSet = new ExtendedDataEntitySet();
        private final Map<String, DynamicProperty> fldProperties = new HashMap<>();
        /** Target bill → the source bill's report; target row (bill or entry row) → the source row it came from. */
        private final Map<DynamicObject, SourceBillReport> reports = new IdentityHashMap<>();
        private final Map<DynamicObject, BFRowId> sources = new IdentityHashMap<>();
        /** Each target bill's extended entity → the bill it was made with (a plug-in may put another in its place). */
        private final Map<ExtendedDataEntity, DynamicObject> originals = new IdentityHashMap<>();

        Push(PushArgs args) {
            this.args = args;
            this.source = args.getSourceEntityNumber();
            this.target = args.getTargetEntityNumber();
            this.srcType = EntityMetadataCache.getDataEntityType(source);
            this.tgtType = EntityMetadataCache.getDataEntityType(target);
        }

        ConvertOperationResult run() {
            Map<Long, List<ListSelectedRow>> byBill = new LinkedHashMap<>();
            for (ListSelectedRow row : args.getSelectedRows()) {
                byBill.computeIfAbsent(toLong(row.getPrimaryKeyValue()), k -> new ArrayList<>()).add(row);
            }
            List<AbstractConvertPlugIn> plugins = new ArrayList<>();
            try {
                for (String className : host.Registry.classes("convert." + source + "." + target)) {
                    AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) host.Registry.create(className);
                    plugin.initialize(billType(srcType), billType(tgtType));
                    plugins.add(plugin);
                }
                for (AbstractConvertPlugIn plugin : plugins) {
                    plugin.initVariable(new InitVariableEventArgs(args));
                }
                // Fields that plug-ins add to these arguments have no effect here, because the
                // load below always reads whole bills. On the platform, the source query reads
                // only the fields that were gathered, so a plug-in must add the source fields it
                // needs.
                AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
                for (AbstractConvertPlugIn plugin : plugins) {
                    plugin.afterBuildQueryParemeter(queryArgs);
                }
                DynamicObject[] bills = byBill.isEmpty() ? new DynamicObject[0]
                        : BusinessDataServiceHelper.load(byBill.keySet().toArray(), srcType);
                for (DynamicObject bill : bills) {
                    convert(bill, byBill.get(toLong(bill.getPkValue())));
                }
                // Plug-ins here receive only three events: initVariable, afterBuildQueryParemeter
                // and afterConvert. The platform's push also raises others in between, such as
                // afterCreateTarget and afterFieldMapping, and no plug-in here gets those.
                AfterConvertEventArgs convertArgs = new AfterConvertEventArgs(targetSet, fldProperties);
                for (AbstractConvertPlugIn plugin : plugins) {
                    plugin.afterConvert(convertArgs);
                }
                List<DynamicObject> made = new ArrayList<>(reports.keySet().size());
                for (ExtendedDataEntity bill : targetSet.FindByEntityKey(target)) {
                    DynamicObject original = originals.get(bill);
                    if (original != null && original != bill.getDataEntity()) {
                        reports.put(bill.getDataEntity(), reports.get(original));
                        sources.put(bill.getDataEntity(), sources.get(original));
                    }
                    made.add(bill.getDataEntity());
                }
                if (args.isAutoSave() && !made.isEmpty()) {
                    made = save(made);
                }
                for (DynamicObject bill : made) {
                    link(bill, bill);
                }
                result.getTargetDataObjects().addAll(made);
            } catch (RuntimeException e) {
                System.err.println("push " + source + " -> " + target + " failed: " + e);
                if (!(e instanceof KDBizException)) {
                    e.printStackTrace();
                }
                result.setSuccess(false);
                result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            }
            for (SourceBillReport report : result.getBillReports()) {
                if (!report.isSuccess()) {
                    result.setSuccess(false);
                }
            }
            return result;
        }

        /** Saves the targets through the save operation; the failed ones go back to their source bill's report. */
        private List<DynamicObject> save(List<DynamicObject> made) {
            OperationResult saved = OperationServiceHelper.executeOperate("save", target,
                    made.toArray(new DynamicObject[0]), OperateOption.create());
            List<DynamicObject> ok = new ArrayList<>();
            for (DynamicObject bill : made) {
                if (saved.getSuccessPkIds().contains(bill.getPkValue())) {
                    ok.add(bill);
                    continue;
                }
                SourceBillReport report = reports.get(bill);
                for (IOperateInfo info : saved.getAllErrorOrValidateInfo()) {
                    if (info.getPkValue() == null || info.getPkValue().equals(bill.getPkValue())) {
                        report.getFailMessages().add(info.getMessage());
                    }
                }
                if (report.isSuccess()) {
                    report.getFailMessages().add(saved.getMessage() == null ? "save failed" : saved.getMessage());
                }
            }
            return ok;
        }

        /** One target bill per source bill; rows of an entry the target lacks each make a target bill of their own,
         *  unless the rule fills a target entry from that entry: then that entry of one target bill takes them. */
        private void convert(DynamicObject bill, List<ListSelectedRow> rows) {
            SourceBillReport report = new SourceBillReport(bill.getPkValue(), bill.getString("billno"));
            result.getBillReports().add(report);
            long srcMain = TableDefine.of(source, null).getTableId();
            long billId = toLong(bill.getPkValue());
            BFRowId srcBillRow = new BFRowId(srcMain, billId, srcMain, billId);
            String entryKey = null;
            List<Object> entryPks = new ArrayList<>();
            for (ListSelectedRow row : rows) {
                if (row.getEntryEntityKey() != null && !row.getEntryEntityKey().isEmpty()
                        && row.getEntryPrimaryKeyValue() != null) {
                    entryKey = row.getEntryEntityKey();
                    entryPks.add(row.getEntryPrimaryKeyValue());
                }
            }
            if (entryKey == null) {
                DynamicObject targetBill = newTarget(bill, report, srcBillRow, Collections.singletonList(bill));
                for (Map.Entry<String, Object> field : new ArrayList<>(bill.getDataStorage().getValues().entrySet())) {
                    if (field.getValue() instanceof DynamicObjectCollection && targetHas(field.getKey())) {
                        copyRows(bill, field.getKey(), (DynamicObjectCollection) field.getValue(), targetBill);
                    }
                }
                mapEntries(bill, targetBill);
                mapRows(bill, srcBillRow, targetBill);
                return;
            }
            long srcEntryTable = TableDefine.of(source, entryKey).getTableId();
            List<DynamicObject> selected = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection(entryKey)) {
                for (Object pk : entryPks) {
                    if (toLong(pk) == toLong(row.getPkValue())) {
                        selected.add(row);
                        break;
                    }
                }
            }
            if (targetHas(entryKey)) {
                DynamicObject targetBill = newTarget(bill, report, srcBillRow, selected);
                copyRows(bill, entryKey, selected, targetBill);
                return;
            }
            com.alibaba.fastjson.JSONObject rule = fieldRule();
            for (String field : rule == null ? Collections.<String>emptySet() : rule.keySet()) {
                if (!field.contains(".") && entryKey.equals(rule.getString(field))) {
                    DynamicObject targetBill = newTarget(bill, report, srcBillRow, selected);
                    copyRows(bill, entryKey, selected, targetBill, field);
                    return;
                }
            }
            for (DynamicObject row : selected) {
                BFRowId srcRow = new BFRowId(srcEntryTable, toLong(row.getPkValue()), srcMain, billId);
                DynamicObject targetBill = newTarget(bill, report, srcRow, Collections.singletonList(row));
                copyFields(row, targetBill);
                applyRowRule(entryKey, row, targetBill);
                mapRows(bill, srcRow, targetBill);
                targetBill.set("srcbillentryid", row.getPkValue());
            }
        }

        /** A bill made of one entry row takes the rule's fields that name that entry's fields ("<entry>.<field>"). */
        private void applyRowRule(String entryKey, DynamicObject row, DynamicObject to) {
            com.alibaba.fastjson.JSONObject rule = fieldRule();
            for (String field : rule == null ? Collections.<String>emptySet() : rule.keySet()) {
                String sourceField = rule.getString(field);
                if (!field.contains(".") && sourceField.startsWith(entryKey + ".")) {
                    String name = sourceField.substring(entryKey.length() + 1);
                    to.set(field, "id".equals(name) ? row.getPkValue() : row.get(name));
                }
            }
        }

        private DynamicObject newTarget(DynamicObject bill, SourceBillReport report, BFRowId srcRow,
                List<DynamicObject> convertSource) {
            DynamicObject targetBill = BusinessDataServiceHelper.newDynamicObject(target);
            copyFields(bill, targetBill);
            applyRule(bill, targetBill, "");
            targetBill.set("srcbillentity", source);
            targetBill.set("srcbillid", bill.getPkValue());
            targetBill.set("srcbillno", bill.getString("billno"));
            targetBill.set("id", ID.genLongId());
            sources.put(targetBill, srcRow);
            reports.put(targetBill, report);
            ExtendedDataEntity ext = new ExtendedDataEntity(targetBill, reports.size() - 1, 0);
            ext.setValue(CONVERT_SOURCE, new ArrayList<>(convertSource));
            originals.put(ext, targetBill);
            targetSet.addExtendedDataEntity(target, ext);
            return targetBill;
        }

        /**
         * The conversion rule's (by rule id, else by target) target entries each get one row, filled from the source bill's
         * fields by path; an entry whose rule names "@rows", a push parameter holding a JSON array, gets one row per item,
         * filled from the item's keys; a path "@<parameter>" takes a push parameter's value.
         */
        private void mapRows(DynamicObject bill, BFRowId srcBillRow, DynamicObject targetBill) {
            com.alibaba.fastjson.JSONObject rule = args.getRuleId() == null || args.getRuleId().isEmpty() ? null
                    : EntityMetadataCache.convertRule(source, args.getRuleId());
            rule = rule != null ? rule : EntityMetadataCache.convertRule(source, target);
            Map<String, String> params = args.getCustomParams() == null ? Collections.emptyMap() : args.getCustomParams();
            for (String entryKey : rule == null ? Collections.<String>emptySet() : rule.keySet()) {
                com.alibaba.fastjson.JSONObject fields = rule.getJSONObject(entryKey);
                String rowsParam = fields.getString("@rows");
                List<Object> items = rowsParam == null ? Collections.singletonList(null)
                        : com.alibaba.fastjson.JSON.parseArray(params.get(rowsParam));
                for (Object item : items) {
                    DynamicObject targetRow = targetBill.getDynamicObjectCollection(entryKey).addNew();
                    for (String field : fields.keySet()) {
                        String path = fields.getString(field);
                        if (!"@rows".equals(field)) {
                            targetRow.set(field, path.startsWith("@") ? params.get(path.substring(1))
                                    : item != null ? ((Map<?, ?>) item).get(path) : bill.get(path));
                        }
                    }
                    targetRow.set("id", ID.genLongId());
                    sources.put(targetRow, srcBillRow);
                }
            }
        }

        /** The source entries that the rule's field mappings ("convertFields") copy into a target entry of another name. */
        private void mapEntries(DynamicObject bill, DynamicObject targetBill) {
            com.alibaba.fastjson.JSONObject rule = fieldRule();
            for (String field : rule == null ? Collections.<String>emptySet() : rule.keySet()) {
                Object rows = field.contains(".") ? null : bill.get(rule.getString(field));
                if (rows instanceof DynamicObjectCollection) {
                    copyRows(bill, rule.getString(field), (DynamicObjectCollection) rows, targetBill, field);
                }
            }
        }

        private void copyRows(DynamicObject bill, String entryKey, List<DynamicObject> rows, DynamicObject targetBill) {
            copyRows(bill, entryKey, rows, targetBill, entryKey);
        }

        private void copyRows(DynamicObject bill, String entryKey, List<DynamicObject> rows, DynamicObject targetBill,
                String targetEntryKey) {
            long srcMain = TableDefine.of(source, null).getTableId();
            long srcTable = TableDefine.of(source, entryKey).getTableId();
            long billId = toLong(bill.getPkValue());
            DynamicObjectCollection targetRows = targetBill.getDynamicObjectCollection(targetEntryKey);
            for (DynamicObject row : rows) {
                DynamicObject targetRow = targetRows.addNew();
                copyFields(row, targetRow);
                applyRule(row, targetRow, targetEntryKey + ".");
                targetRow.set("srcbillid", bill.getPkValue());
                targetRow.set("srcbillentryid", row.getPkValue());
                targetRow.set("id", ID.genLongId());
                sources.put(targetRow, new BFRowId(srcTable, toLong(row.getPkValue()), srcMain, billId));
                ExtendedDataEntity ext = new ExtendedDataEntity(targetRow, reports.size() - 1, targetRows.size() - 1);
                ext.setValue(CONVERT_SOURCE, new ArrayList<>(Collections.singletonList(row)));
                targetSet.addExtendedDataEntity(targetEntryKey, ext);
            }
        }

        /** Links the target bill and its entry rows, by their final ids, to the rows they came from. */
        private void link(DynamicObject targetBill, DynamicObject row) {
            BFRowId source = sources.get(row);
            long tgtMain = TableDefine.of(target, null).getTableId();
            long billId = toLong(targetBill.getPkValue());
            if (source != null && args.isAutoSave()) {
                long table = row == targetBill ? tgtMain
                        : TableDefine.of(target, row.getDynamicObjectType().getName()).getTableId();
                BFTrackerServiceHelper.addLink(source, new BFRowId(table, toLong(row.getPkValue()), tgtMain, billId));
            }
            for (Object value : new ArrayList<>(row.getDataStorage().getValues().values())) {
                if (value instanceof DynamicObjectCollection) {
                    for (DynamicObject child : (DynamicObjectCollection) value) {
                        link(targetBill, child);
                    }
                }
            }
            if (source != null) {
                // The row's link entry (<row key>_lk, billhead_lk for the header) names its source bill, table and row, as the
                // platform's push writes it; saving an unsaved target records the links from it.
                String lkKey = row == targetBill ? "billhead_lk" : row.getDynamicObjectType().getName() + "_lk";
                DynamicObject lk = row.getDynamicObjectCollection(lkKey).addNew();
                lk.set(lkKey + "_sbillid", source.getBillId());
                lk.set(lkKey + "_stableid", source.getTableId());
                lk.set(lkKey + "_sid", source.getEntryId());
            }
        }

        /**
         * Copies the plain and reference fields whose names the target knows (all, when it knows none yet or shares the
         * source's template).
         */
        private void copyFields(DynamicObject from, DynamicObject to) {
            DynamicObjectType toType = to.getDynamicObjectType();
            boolean knowsNone = knowsNoField(toType) || sameTemplate();
            for (Map.Entry<String, Object> field : from.getDataStorage().getValues().entrySet()) {
                String name = field.getKey();
                if (field.getValue() instanceof DynamicObjectCollection || "id".equals(name) || "seq".equals(name)
                        || "billno".equals(name) || "billstatus".equals(name)
                        || (!knowsNone && toType.getProperty(name) == null)) {
                    continue;
                }
                to.set(name, field.getValue());
                DynamicProperty property = from.getDynamicObjectType().getProperty(name);
                if (property != null) {
                    fldProperties.put(name, property);
                }
            }
        }

        /** The target's metadata "base" is the source or the source's base: the two are one bill template. */
        private boolean sameTemplate() {
            String base = baseOf(target);
            return base != null && (base.equals(source) || base.equals(baseOf(source)));
        }

        private static String baseOf(String entity) {
            com.alibaba.fastjson.JSONObject meta = EntityMetadataCache.metaOf(entity);
            return meta == null ? null : meta.getString("base");
        }

        /** The conversion rule's field mappings for this source (the target's metadata "convertFields"): target field from source field. */
        private void applyRule(DynamicObject from, DynamicObject to, String prefix) {
            com.alibaba.fastjson.JSONObject rule = fieldRule();
            if (rule == null) {
                return;
            }
            for (String field : rule.keySet()) {
                String name = field.startsWith(prefix) ? field.substring(prefix.length()) : null;
                if (rule.getString(field).contains(".")) {
                    continue; // an entry row's field: a bill made of that row takes it (applyRowRule)
                }
                Object value = "id".equals(rule.getString(field)) ? from.getPkValue() : from.get(rule.getString(field));
                if (name != null && !name.contains(".") && !(value instanceof DynamicObjectCollection)) {
                    to.set(name, value);
                }
            }
        }

        private com.alibaba.fastjson.JSONObject fieldRule() {
            com.alibaba.fastjson.JSONObject meta = EntityMetadataCache.metaOf(target);
            return meta == null || meta.getJSONObject("convertFields") == null ? null
                    : meta.getJSONObject("convertFields").getJSONObject(source);
        }

        private boolean targetHas(String entryKey) {
            return tgtType.getProperty(entryKey) instanceof DynamicCollectionProperty || knowsNoField(tgtType);
        }

        /** A type that no data has taught a plain field yet (only its id and entries). */
        private static boolean knowsNoField(DynamicObjectType type) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof DynamicCollectionProperty) && !"id".equals(property.getName())) {
                    return false;
                }
            }
            return true;
        }

        private static BillEntityType billType(MainEntityType type) {
            return type instanceof BillEntityType ? (BillEntityType) type : null;
        }

        private static long toLong(Object value) {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
        }
    }
}
