/*
 * Resolves short service names to implementation objects by looking up a fully qualified class
 * name in a static table and handing it to the platform's TypesContainer. The table is filled once
 * by a static initializer when the class loads, and the shown code writes to it nowhere else.
 * getService(Class) turns a type into its simple name and defers to getService(String), which does
 * the lookup and either returns the container's singleton or throws when the name is unknown.
 */
package kd.bd.mpdm.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

public class ServiceFactory {

    /**
     * Keys are lookup names and values are class names. getService(Class) can only reach an entry
     * whose key equals the simple name of the class passed in, so a key that is no type's simple
     * name is only reachable through getService(String).
     */
    private static Map<String, String> serviceMap = new HashMap();

    static {
        // Runs in order at class load. A repeated key keeps whichever value was put last, so one
        // key never maps to two classes.
        serviceMap.put("IMmcServConfigLoadService", "kd.bd.mpdm.mservice.MmcServConfigLoadServiceImpl");
        serviceMap.put("IAtomServiceUtilsOp", "kd.bd.mpdm.mservice.order.MftCloseOrderServiceImpl");
        serviceMap.put("IWorkCardDataService", "kd.bd.mpdm.mservice.workcard.WorkCardDataServiceImpl");
        serviceMap.put("IMPDMMftGenStocksUtils", "kd.bd.mpdm.mservice.stock.MftStockServiceImpl");
        serviceMap.put("IMPDMOldMftGenStocksUtils", "kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils");
        serviceMap.put("IMftOrderService", "kd.bd.mpdm.mservice.order.MftOrderServiceImpl");
        serviceMap.put("MpdmTransactUpgradeService", "kd.bd.mpdm.mservice.upgrade.MpdmTransactUpgradeService");
        serviceMap.put("OrderBookDateService", "kd.bd.mpdm.mservice.order.OrderBookDateServiceImpl");
        serviceMap.put("CardCircuitBreakerService", "kd.bd.mpdm.mservice.workcard.CardCircuitBreakerServiceImpl");
        serviceMap.put("OrderAutoFullData", "kd.bd.mpdm.opplugin.manufacturemodel.OrderAutoFillDateServiceImpl");
        serviceMap.put("MpdmTransaoutUpgradeService", "kd.bd.mpdm.mservice.upgrade.MpdmTransaoutUpgradeService");
        serviceMap.put("LockInfoImportService", "kd.bd.mpdm.mservice.mro.lockinfo.LockInfoServiceImpl");
        serviceMap.put("MpdmTransaoutUpgradeService", "kd.bd.mpdm.mservice.upgrade.MpdmTransaoutUpgradeService");
        serviceMap.put("ApplicableruleValService", "kd.bd.mpdm.mservice.workcard.ApplicableruleValServiceImpl");
        serviceMap.put("DockTypeService", "kd.bd.mpdm.mservice.workcard.DockTypeServiceImpl");
        serviceMap.put("FileCodeRuleService", "kd.bd.mpdm.mservice.workcard.FileCodeRuleServiceImpl");
        serviceMap.put("StateService", "kd.bd.mpdm.business.state.mservice.StateServiceImpl");
        serviceMap.put("IMrTypeConfigModelService", "kd.bd.mpdm.mservice.mrtype.MrTypeConfigModelServiceImpl");
        serviceMap.put("IFilterPersonService", "kd.bd.mpdm.mservice.person.FilterPersonServiceImpl");
        serviceMap.put("IEngineEquipTypeService", "kd.bd.mpdm.mservice.mrtype.EngineEquipTypeServiceImpl");
        serviceMap.put("IProjectConvertService", "kd.bd.mpdm.mservice.project.ProjectConvertServiceImpl");
        serviceMap.put("IndustryDataService", "kd.bd.mpdm.mservice.workcard.IndustryDataServiceImpl");
        serviceMap.put("IPlanScopeHelperService", "kd.bd.mpdm.mservice.planscope.PlanScopeHelperServiceImpl");
        serviceMap.put("IAutoSetManuVersionService", "kd.bd.mpdm.mservice.manuversion.AutoSetManuVersionServiceImpl");
        serviceMap.put("IMaterialPlanService", "kd.bd.mpdm.mservice.materialplan.MaterialPlanServiceImpl");
        serviceMap.put("MpdmTransactUpdateBOMConfigService", "kd.bd.mpdm.mservice.upgrade.MpdmTransactUpdateBOMConfigService");
        serviceMap.put("MpdmTransactoutUpdateBOMConfigService", "kd.bd.mpdm.mservice.upgrade.MpdmTransactoutUpdateBOMConfigService");
        serviceMap.put("ExcuteSQLSynWorkCenterResService", "kd.bd.mpdm.mservice.workcenter.ExcuteSQLSynWorkCenterResServiceImpl");
        serviceMap.put("PlanBusinessGroupUpgradeService", "kd.bd.mpdm.mservice.materialplan.PlanBusinessGroupUpgradeService");
        serviceMap.put("ProcessReportUpgradeService", "kd.bd.mpdm.mservice.upgrade.ProcessReportUpgradeServiceImpl");
        serviceMap.put("ICalendarUpdateDate", "kd.bd.mpdm.mservice.upgrade.MpdmCalcendarUpdateDateServiceImpl");
        serviceMap.put("ICalendarService", "kd.bd.mpdm.common.calendar.impl.CalendarServiceImpl");
        serviceMap.put("MpdmTransactoutUpdateEqModelService", "kd.bd.mpdm.mservice.upgrade.MpdmTransactoutUpdateEqModelService");
        serviceMap.put("IUpGradSynConfUpdateEnableService", "kd.bd.mpdm.mservice.upgrade.IUpGradSynConfUpdateEnableServiceImpl");
        serviceMap.put("MpdmLangeuageUpgradeService", "kd.bd.mpdm.mservice.upgrade.MpdmLangeuageUpgradeService");
        serviceMap.put("ExcuteSQLMPDMGenLanguageService", "kd.bd.mpdm.mservice.excutesql.ExcuteSQLMPDMGenLanguageImpl");
        serviceMap.put("IProgrammeService", "kd.bd.mpdm.mservice.order.ProgrammeServiceImpl");
        serviceMap.put("IMatReplacePlanService", "kd.bd.mpdm.mservice.replace.MatReplacePlanServiceImpl");
        serviceMap.put("PermissionItemUpgradeService", "kd.bd.mpdm.mservice.upgrade.permission.PermissionItemUpgradeService");
        serviceMap.put("IReplaceByQtyService","kd.bd.mpdm.mservice.replace.ReplaceByQtyServiceImpl");
        serviceMap.put("IBillEntryLockService","kd.bd.mpdm.mservice.commom.BillEntryLockServiceImpl");
    }

    /**
     * Every member is static, so an instance holds no state and is not needed to call getService.
     */
    public ServiceFactory() {
    }

    /**
     * The cast to T is unchecked and erased. If the registered class does not implement clazz,
     * nothing fails here, and a ClassCastException appears where the caller assigns the result.
     */
    public static <T> T getService(Class<T> clazz) {
        // The package is dropped. For example, any type named IMftOrderService, whatever its
        // package, looks up "IMftOrderService" and gets
        // kd.bd.mpdm.mservice.order.MftOrderServiceImpl. A null clazz fails with
        // NullPointerException before the lookup.
        return (T) getService(clazz.getSimpleName());
    }

    public static Object getService(String serviceName) {
        // HashMap accepts a null key, so a null serviceName just finds no entry and ends in the
        // exception below instead of a NullPointerException.
        String className = serviceMap.get(serviceName);
        if (className == null) {
            // The localized message template is loaded by resource key and project, then formatted
            // with serviceName as its first argument, so the error names the missing key.
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现未找到", "ServiceFactory_1", "bd-mpdm-servicehelper", new Object[0]), serviceName));
        } else {
            // Only the class name is passed on. Creating or reusing the instance is left entirely
            // to TypesContainer, and keys that map to the same class name make the same request.
            return TypesContainer.getOrRegisterSingletonInstance(className);
        }
    }
}
