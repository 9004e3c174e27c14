// Stand-in for the platform's kd.bos.servicehelper.operation.OperationServiceHelper: runs an operation on bills of the
// in-memory store: the operation plug-ins and validators registered as op.<entity>.<operation> (with the operation's
// parameters opparam.<entity>.<operation>.<name>), through their events, then the operation's own effect (save numbers a
// new bill, or base data without a number, by its entity's code rule and writes, submit/audit/unaudit/unsubmit set the
// status, delete removes); the order app's save (or submit, audit) of a new pom_mftorder also creates its component list,
// where this app's order-to-list mapping (mpdm_ordertostock) names that entity, through this app's
// IMPDMMftGenStocksUtils.genStocksNew.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

/**
 * Runs the operation's events in the platform's order, but against the in-memory store and with no
 * transaction. The platform runs the steps from beginOperationTransaction to
 * endOperationTransaction in one database transaction. Here, rows that apply has written stay
 * written when a later plug-in throws, and the result then only reports the failure.
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pks,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        DynamicObject[] bills = pks == null || pks.length == 0 ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(pks, type);
        return run(operationKey, entityNumber, type, bills, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return run(operationKey, entityNumber, EntityMetadataCache.getDataEntityType(entityNumber),
                dataEntities == null ? new DynamicObject[0] : dataEntities, option);
    }

    private static OperationResult run(String operationKey, String entityNumber, MainEntityType type,
            DynamicObject[] bills, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        opt.setVariableValue("operateKey", operationKey);
        String paramPrefix = "opparam." + entityNumber + "." + operationKey + ".";
        for (String key : host.Registry.keys(paramPrefix)) {
            if (!opt.containsVariable(key.substring(paramPrefix.length()))) {
                opt.setVariableValue(key.substring(paramPrefix.length()), host.Registry.classes(key).get(0));
            }
        }
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (String className : host.Registry.classes("op." + entityNumber + "." + operationKey)) {
            Object plugin = host.Registry.create(className);
            if (plugin instanceof AbstractValidator) {
                validatorArgs.addValidator((AbstractValidator) plugin);
            } else {
                AbstractOperationServicePlugIn opPlugin = (AbstractOperationServicePlugIn) plugin;
                opPlugin.initialize(type, opt, result);
                plugins.add(opPlugin);
            }
        }
        try {
            PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onPreparePropertys(prepareArgs);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.onAddValidators(validatorArgs);
            }
            List<ExtendedDataEntity> valid = new ArrayList<>();
            for (int i = 0; i < bills.length; i++) {
                valid.add(new ExtendedDataEntity(bills[i], i, 0));
            }
            ValidateContext context = new ValidateContext(type);
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                if (valid.isEmpty()) {
                    break;
                }
                validator.initialize(entityNumber, operationKey, opt, context, valid.toArray(new ExtendedDataEntity[0]));
                validator.validate();
                if (!validator.getValidateResult().getAllErrorInfo().isEmpty()) {
                    result.getValidateResult().addValidateError(validator.getValidateResult());
                    result.setSuccess(false);
                }
                valid.removeIf(e -> validator.getFailedDataEntities().contains(e.getDataEntity()));
            }
            if (!result.isSuccess()) {
                // as on the platform, the result's message tells what the validators found
                result.setMessage(host.OpHost.errorText(result));
            }
            BeforeOperationArgs beforeArgs = new BeforeOperationArgs(operationKey, valid);
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(beforeArgs);
                if (beforeArgs.cancel) {
                    result.setSuccess(false);
                    result.setMessage(beforeArgs.getCancelMessage());
                    return result;
                }
            }
            // A plug-in that reports an error for a bill takes that bill out of the operation.
            for (OperateErrorInfo error : result.getAllErrorInfo()) {
                result.setSuccess(false);
                valid.removeIf(e -> error.getPkValue() != null && error.getPkValue().equals(e.getDataEntity().getPkValue()));
            }
            DynamicObject[] objs = new DynamicObject[valid.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = valid.get(i).getDataEntity();
            }
            if (objs.length == 0) {
                return result;
            }
            if ("save".equals(operationKey)) {
                for (DynamicObject obj : objs) {
                    Object pk = obj.getPkValue();
                    if (pk == null || pk instanceof Number && ((Number) pk).longValue() == 0L) {
                        obj.set("id", ID.genLongId());
                    }
                }
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beginOperationTransaction(new BeginOperationTransactionArgs(operationKey, objs));
            }
            List<DynamicObject> created = new ArrayList<>();
            for (DynamicObject obj : hasStockMapping(entityNumber) ? objs : new DynamicObject[0]) {
                if (host.DataStore.get().row(entityNumber, obj.getPkValue()) == null) {
                    created.add(obj);
                }
            }
            apply(operationKey, entityNumber, objs);
            for (DynamicObject order : created) {
                // the order app creates a new order's component list through this app's service
                kd.bos.servicehelper.DispatchServiceHelper.invokeBizService("bd", "mpdm", "IMPDMMftGenStocksUtils",
                        "genStocksNew", order, "save", entityNumber);
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.endOperationTransaction(new EndOperationTransactionArgs(operationKey, objs));
            }
            for (DynamicObject obj : objs) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, objs));
            }
        } catch (RuntimeException e) {
            System.err.println("operation " + operationKey + " on " + entityNumber + " failed: " + e);
            if (!(e instanceof KDBizException)) {
                e.printStackTrace();
            }
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        return result;
    }

    /** Whether the order app makes component lists for the entity: pom_mftorder, which this app maps to a list (mpdm_ordertostock). */
    private static boolean hasStockMapping(String entityNumber) {
        return "pom_mftorder".equals(entityNumber) && host.DataStore.get().rows("mpdm_ordertostock").stream()
                .anyMatch(mapping -> entityNumber.equals(mapping.getString("order")));
    }

    /** The operation's own effect on the store; other keys (shut, invalid, ...) only run their plug-ins. */
    private static void apply(String operationKey, String entityNumber, DynamicObject[] objs) {
        String status = null;
        switch (operationKey) {
            case "save":
                // a new bill (base data: one without a number) takes its number from its entity's code rule
                String numberField = EntityMetadataCache.getDataEntityType(entityNumber) instanceof BasedataEntityType
                        ? "number" : "billno";
                for (DynamicObject obj : objs) {
                    if ((obj.getString(numberField) == null || obj.getString(numberField).isEmpty())
                            && CodeRuleServiceHelper.getCodeRule(entityNumber, obj, null) != null) {
                        obj.set(numberField, CodeRuleServiceHelper.getNumber(entityNumber, obj, null));
                    }
                }
                SaveServiceHelper.save(objs);
                return;
            case "delete":
                Set<Long> pks = new HashSet<>();
                for (DynamicObject obj : objs) {
                    pks.add(((Number) obj.getPkValue()).longValue());
                }
                DeleteServiceHelper.delete(entityNumber, new QFilter[] {new QFilter("id", "in", pks)});
                BFTrackerServiceHelper.removeTargetBills(entityNumber, pks);
                return;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unaudit":
            case "unsubmit":
                status = "A";
                break;
            case "enable":
            case "disable":
                // A base data's enable/disable sets its enable flag ("1" enabled, "0" disabled).
                for (DynamicObject obj : objs) {
                    obj.set("enable", "enable".equals(operationKey) ? "1" : "0");
                }
                SaveServiceHelper.save(objs);
                return;
            default:
                return;
        }
        for (DynamicObject obj : objs) {
            String field = !obj.containsProperty("billstatus") && (obj.containsProperty("status")
                    || obj.getDataEntityType() instanceof kd.bos.entity.BasedataEntityType) ? "status" : "billstatus"; // basedata: status
            obj.set(field, status);
        }
        SaveServiceHelper.save(objs);
    }
}
