/*
 * Edit-form plugin for the material plan bill: it narrows lookup (F7) lists, keeps the three
 * period fields mutually exclusive, and fills the "entry" grid from msplan_matplanscop records
 * that match the bill's create org and material. The grid is rebuilt after data binding and after
 * audit, unaudit, submit or unsubmit. On save or submit, edited grid values are written back to
 * the matched msplan_matplanscop record first, and the bill operation is cancelled if that write
 * fails. The material attribute controls whether the grid's supply network cells are editable.
 * Override imports keep the stored material and reconcile period fields against the stored record.
 */
package kd.bd.mpdm.formplugin.materialplan;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.ControlUtil;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Listens to lookups on header fields through beforeF7Select and on two entry fields through
 * dedicated handlers, and reacts to form lifecycle, import and operation events.
 */
public class MaterialPlanEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    private static final String DYNAMIC_CYCLE = "dynamiccycle";
    private static final String FIXED_PERIOD = "fixedperiod";
    private static final String SPEC_PERIOD = "specifiedperiod";
    private static final String POLICY = "lotpolicy";
    private static final String USERORG = "useorg"; //使用组织id
    private static final String PAGECACHE_USEORG = "createOrg"; //页面缓存的使用组织id
    private static final String MATERIAL_ATTR = "materialattr";
    /**
     * Key and value of the option variable that a save operation carries; beforeDoOperation sets
     * it on every save.
     */
    private static final String PLAN_ISLOG = "plan_islog";
    /**
     * Read in afterCreateNewData as a Boolean custom parameter; when true, the useorg parameter is
     * copied into the new bill.
     */
    public static final String OPENFROMMATERIAL = "openFromMaterial"; //来自物料的打开功能

    public static final String PROP_SHOWCREATEORG = "showcreateorg";//界面显示的创建组织

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit operatorEdit = this.getView().getControl("operator");//操作员数据监听
        operatorEdit.addBeforeF7SelectListener(this);
        if (this.getView().getControl("masterid") != null) {
            BasedataEdit masterBeaseEdit = this.getView().getControl("masterid");//物料数据监听
            masterBeaseEdit.addBeforeF7SelectListener(this);
        }
        if (this.getView().getControl("materialplan") != null) {
            BasedataEdit materialplanEdit = this.getView().getControl("materialplan");//物料计划监听过滤
            materialplanEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryOperator = this.getView().getControl("entry_operator");
        // Entry-level lookups go to their own handlers through method references, so
        // beforeF7Select only sees the three header keys.
        entryOperator.addBeforeF7SelectListener(this::entryOperatorBeforeF7Select);
        BasedataEdit entrySupplyNetwork = this.getView().getControl("entry_supplynetwork");
        entrySupplyNetwork.addBeforeF7SelectListener(this::entrySupplyNetworkBeforeF7Select);
    }

    @Override
    public void beforeF7Select(kd.bos.form.field.events.BeforeF7SelectEvent e) {
        BasedataEdit basedataEdit = (BasedataEdit) e.getSource();
        String key = basedataEdit.getKey();
        if ("operator".equals(key)) {
            // 只显示计划组中的操作员
            Set<Long> set = new HashSet<>();
            // Each returned row is one operator line of a group that passes getOperatorF7Filters;
            // a group line without an operator contributes 0, so the id set can hold 0L.
            DynamicObjectCollection col = QueryServiceHelper.query("bd_operatorgroup", "id,entryentity.operator operator",
                    this.getOperatorF7Filters().toArray(new QFilter[0]));
            for (DynamicObject obj : col) {
                set.add(obj.get("operator") == null ? 0L : obj.getLong("operator"));
            }
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            // The list is limited to operators found in matching groups; with no matching groups
            // the set is empty.
            QFilter filter = new QFilter("id", "in", set);
            formShowParameter.getListFilterParameter().getQFilters().add(filter);
        } else if ("masterid".equals(key)) {
            QFilter configpropertiesFilter = new QFilter("configproperties", "!=", '3');//排除配置属性为3的物料
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(configpropertiesFilter);
        } else if ("materialplan".equals(key)) {
            DynamicObject masterid = (DynamicObject) getModel().getValue("masterid");
            // With no material chosen, only a notice is shown and no filter is added, so the list
            // opens without the self-exclusion filter.
            if (masterid == null) {
                this.getView().showSuccessNotification(ResManager.loadKDString("请先选择物料。", "MaterialPlanEditPlugin_4", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            QFilter notIdFilter = new QFilter("id", "!=", masterid.getPkValue());//排除本物料
            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            formShowParameter.getListFilterParameter().getQFilters().add(notIdFilter);
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);

        FormOperate op = (FormOperate) args.getSource();
        if (op == null) {
            return;
        }
        String key = op.getOperateKey();

        if (StringUtils.equalsIgnoreCase(key, "save")) {
            op.getOption().setVariableValue(PLAN_ISLOG, PLAN_ISLOG);
        }

        if (StringUtils.equalsIgnoreCase(key, "save") || StringUtils.equalsIgnoreCase(key, "submit")) {
            // A failed scope-record save cancels the bill operation, so the bill is not saved
            // while its scope record rejected the change.
            boolean isSuccess = handlePlanScopeEntryChangedSave();
            if (!isSuccess) {
                args.setCancel(true);
            }
        }
    }


    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);
        String importtype = (String) e.getOption().get("importtype");
        Map<String, Object> sourceData = e.getSourceData();
        IDataModel model = this.getModel();
        long id = (Long) model.getDataEntity().getPkValue();//导入的数据ID
        boolean fromDatabase = model.getDataEntity().getDataEntityState().getFromDatabase();//导入的编号数据是否为数据库中的数据
        if (id != 0L && fromDatabase && ("overridenew".equals(importtype) || "override".equals(importtype))) {
            // The stored copy is the reference for both the material check and the period
            // reconciliation below.
            DynamicObject mat = BusinessDataServiceHelper.loadSingle(id, model.getDataEntity().getDataEntityType().getName());
            if (mat != null && (mat.get("masterid") != null)) {
                Long oldMasterid = this.getDataId(mat.get("masterid"));//物料
                DynamicObject material = (DynamicObject) model.getDataEntity().getDynamicObject("masterid");//导入的物料数据
                String number = material == null ? "" : material.getString("number");//物料编码
                Long newMasterid = this.getDataId(material);
                // Both ids come from getDataId, so a missing imported material compares as 0; e.g.
                // stored material 100 versus imported 200 cancels the row with the number in the
                // message.
                if (!newMasterid.equals(oldMasterid)) {
                    String error = String.format(ResManager.loadKDString("物料编码%s前后不一样，请保持物料一样。", "MaterialPlanEditPlugin_3", "bd-mpdm-formplugin", new Object[0]), number);
                    e.setCancel(true);
                    e.addCancelMessage(0, 0, error);
                }
            }


            // Policies A and B zero both cycles and clear the specified period; under C a stored
            // value is reset only when the import leaves that field empty.
            String lotpolicy = (String) model.getValue("lotpolicy");
            if ("A".equals(lotpolicy) || "B".equals(lotpolicy)) {
                model.setValue("dynamiccycle", 0);
                model.setValue("fixedperiod", 0);
                model.setValue("specifiedperiod", (Object) null);
            } else if ("C".equals(lotpolicy)) {
                // Example: stored dynamiccycle 5 and a source row without dynamiccycle;
                // getOrDefault gives 0, the test passes and the model value is set to 0.
                if (mat != null && mat.getBigDecimal("dynamiccycle") != null && mat.getBigDecimal("dynamiccycle").compareTo(BigDecimal.ZERO) != 0 && (new BigDecimal(sourceData.getOrDefault("dynamiccycle", BigDecimal.ZERO).toString())).compareTo(BigDecimal.ZERO) == 0) {
                    model.setValue("dynamiccycle", 0);
                }

                if (mat != null && mat.getBigDecimal("fixedperiod") != null && mat.getBigDecimal("fixedperiod").compareTo(BigDecimal.ZERO) != 0 && (new BigDecimal(sourceData.getOrDefault("fixedperiod", BigDecimal.ZERO).toString())).compareTo(BigDecimal.ZERO) == 0) {
                    model.setValue("fixedperiod", 0);
                }

                // A stored specified period is cleared when the import source has no
                // specifiedperiod value.
                if (mat != null && mat.getDynamicObject("specifiedperiod") != null && sourceData.get("specifiedperiod") == null) {
                    model.setValue("specifiedperiod", (Object) null);
                }
            }
        }

    }

    /**
     * Returns the "id" of a DynamicObject, the value itself for a Long, and 0L for null or any
     * other type.
     */
    public Long getDataId(Object object) {
        Long dataid = 0L;
        if (object instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) object;
            dataid = data.getLong("id");
        } else if (object instanceof Long) {
            dataid = (Long) object;
        }
        return dataid;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().setEnable(Boolean.valueOf(false), new String[]{"specifiedperiod"});//指定周期列锁定编辑

        FormShowParameter lsp = this.getView().getFormShowParameter();
        if (lsp == null) {
            return;
        }
        // The parameter must be a Boolean; absent or other types skip the prefill.
        if (lsp.getCustomParam(OPENFROMMATERIAL) instanceof Boolean) {
            boolean openFromMaterial = (boolean) lsp.getCustomParam(OPENFROMMATERIAL);//来自物料的打开功能
            if (!openFromMaterial) {
                return;
            }
            this.setInitializeData(lsp);
        }
    }

    /**
     * 根据initData 设置主表数据
     */
    private void setInitializeData(FormShowParameter lsp) {
        Object useOrgId = lsp.getCustomParam(USERORG);
        this.getPageCache().put(PAGECACHE_USEORG, useOrgId.toString());

        // The assignment is made inside beginInit/endInit so it counts as initialisation rather
        // than a user edit.
        this.getModel().beginInit();
        this.getModel().setValue(PROP_SHOWCREATEORG, useOrgId);
        this.getModel().endInit();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        this.loadMaterialScopeInfo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        Set<String> refreshMaterialPlanScopeOpSet = new HashSet<>(4);
        refreshMaterialPlanScopeOpSet.add("audit");
        refreshMaterialPlanScopeOpSet.add("unaudit");
        refreshMaterialPlanScopeOpSet.add("submit");
        refreshMaterialPlanScopeOpSet.add("unsubmit");
        String operateKey = args.getOperateKey();
        if (refreshMaterialPlanScopeOpSet.contains(operateKey)) {
            this.loadMaterialScopeInfo();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        List<String> list = new ArrayList();
        list.add("dynamiccycle");
        list.add("fixedperiod");
        list.add("specifiedperiod");
        String name = e.getProperty().getName().toLowerCase();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // remove returns true only for one of the three period fields, and leaves the other two in
        // the list to be cleared.
        if (list.remove(name)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Emptying a field (null or zero) never touches the others.
            if (isEmpty(newValue)) {
                return;
            }
            // Example: fixedperiod set to 7 while dynamiccycle holds 3; dynamiccycle is non-empty,
            // so both others are nulled and the tip is shown.
            boolean cleared = false;
            Iterator iterator = list.iterator();

            while (iterator.hasNext()) {
                String s = (String) iterator.next();
                Object value = model.getValue(s);
                if (!isEmpty(value)) {
                    cleared = true;
                }

                // Each setValue raises its own change event with an empty value, which returns at
                // the isEmpty check, so clearing does not cascade.
                model.setValue(s, (Object) null);
            }

            if (cleared) {
                view.showTipNotification(ResManager.loadKDString("动态周期、固定周期、指定周期三者只允许填一个。", "MaterialPlanEditPlugin_0", "bd-mpdm-formplugin", new Object[0]));
            }
        }

        // The name was lower-cased above, so cases match regardless of property key case.
        switch (name) {
            case "lotpolicy":
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                // The three period fields are editable only under policy C; every policy change
                // clears specifiedperiod, partitionbase and batchqty, but not the two cycles.
                view.setEnable(Boolean.valueOf("C".equals(newValue)), new String[]{"specifiedperiod", "dynamiccycle", "fixedperiod"});
                model.setValue("specifiedperiod", (Object) null);
                model.setValue("partitionbase", (Object) null);
                model.setValue("batchqty", (Object) null);
                break;
            case "masterid":
                DynamicObject material = (DynamicObject) e.getChangeSet()[0].getNewValue();
                DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
                if (material == null || createorg == null) {
                    break;
                }
                // Looks up the material's manufacturing info under the same create org to copy its
                // material attribute.
                QFilter qFilterStatus = new QFilter("status", "=", "C");
                QFilter qFilterEnable = new QFilter("enable", "=", "1");
                QFilter qFilterMaterials = new QFilter("masterid", "=", material.getPkValue());
                QFilter qFilterCreateorg = new QFilter("createorg", "=", createorg.getPkValue());
                QFilter[] filters = new QFilter[]{qFilterStatus, qFilterEnable, qFilterMaterials, qFilterCreateorg};
                Map<Object, DynamicObject> materialmftinfos = BusinessDataServiceHelper.loadFromCache("bd_materialmftinfo", "id,masterid,materialattr,createorg", filters);

                for (DynamicObject materialmftinfo : materialmftinfos.values()) {
                    DynamicObject mftmaterial = materialmftinfo.getDynamicObject("masterid");
                    DynamicObject mftCreateorg = materialmftinfo.getDynamicObject("createorg");
                    // The first record whose material and org match sets materialattr, which in
                    // turn triggers the materialattr case and relocks the grid.
                    if (material.getPkValue().equals(mftmaterial.getPkValue()) && createorg.getPkValue().equals(mftCreateorg.getPkValue())) {
                        getModel().setValue("materialattr", materialmftinfo.getString("materialattr"));
                        break;
                    }
                }
                break;
            case "materialattr":
                setEntrySupplyNetworkVisibleAndLock();
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        DynamicObject dataEntity = (DynamicObject) getModel().getDataEntity(true);
        List<String> propertiesSrc = Arrays.asList("entry_planscope_name", "entry_plantype", "entry_operator", "entry_supplynetwork", "entry_is_used", "entry_matplanscopid", "entry_planscopeid");
        ControlUtil.setEntryFieldBizChanged(dataEntity, "entry", propertiesSrc);
    }

    /**
     * Null and BigDecimal zero count as empty; any other value, including a specified-period
     * object, does not.
     */
    private Boolean isEmpty(Object newValue) {
        if (null == newValue) {
            return true;
        } else if (newValue instanceof BigDecimal) {
            return ((BigDecimal) newValue).compareTo(BigDecimal.ZERO) == 0;
        } else {
            return false;
        }
    }

    /**
     * 加载可选的物料计划范围
     */
    private void loadMaterialScopeInfo() {
        // Needs both create org and material; if either is missing the existing grid is left
        // unchanged.
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        DynamicObject material = (DynamicObject) this.getModel().getValue("masterid");
        if (createOrg != null && material != null) {
            // Existing rows are deleted first so the grid mirrors only the current query result.
            this.getModel().deleteEntryData("entry");
            QFilter[] filters = new QFilter[]{new QFilter("createorg", "=", createOrg.getPkValue()), new QFilter("material", "=", material.getPkValue()), new QFilter("status", "=", "C"), new QFilter("enable", "=", "1")};
            String select = "id,entrymatplanscop.planscope.id planscopeid,entrymatplanscop.planscope.name planscope_name,entrymatplanscop.plantype plantype," +
                    "entrymatplanscop.operator operator,entrymatplanscop.supplynetwork supplynetwork,entrymatplanscop.reorder reorder," +
                    "entrymatplanscop.max max,entrymatplanscop.min min,entrymatplanscop.consexterneeds consexterneeds," +
                    //处理时长
                    "entrymatplanscop.isleadtimetype entry_isleadtimetype,entrymatplanscop.inspectionleadtime entry_inspectionleadtime," +
                    "entrymatplanscop.preprocessingtime entry_preprocessingtime,entrymatplanscop.postprocessingtime entry_postprocessingtime," +
                    "entrymatplanscop.start_useing start_useing";
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            // Column order here must match the value order in addRow; e.g. start_useing fills
            // entry_is_used and the header id fills entry_matplanscopid.
            TableValueSetter vs = new TableValueSetter(new String[]{"seq", "entry_planscope_name", "entry_plantype", "entry_operator", "entry_supplynetwork", "entry_is_used", "entry_matplanscopid", "entry_reorder", "entry_max", "entry_min"
                    , "entry_isleadtimetype", "entry_inspectionleadtime", "entry_preprocessingtime", "entry_postprocessingtime", "entry_consexterneeds", "entry_planscopeid"
            });
            // Row sequence numbers start at 1 and rise by one per result row.
            int seq = 1;
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(), "msplan_matplanscop", select, filters, (String) null);
            // Hand-written try-with-resources: the data set is closed in every case, and a close
            // failure after an error is attached as suppressed.
            Throwable e = null;
            try {
                for (Row row : dataSet) {
                    vs.addRow(new Object[]{seq++, row.get("planscope_name"), row.get("plantype"), row.get("operator"), row.get("supplynetwork"), row.get("start_useing"), row.get("id"), row.get("reorder"), row.get("max"), row.get("min"),
                            row.get("entry_isleadtimetype"), row.get("entry_inspectionleadtime"), row.get("entry_preprocessingtime"), row.get("entry_postprocessingtime"), row.get("consexterneeds"), row.get("planscopeid")
                    });
                }
            } catch (Throwable e1) {
                e = e1;
                throw e1;
            } finally {
                if (dataSet != null) {
                    if (e != null) {
                        try {
                            dataSet.close();
                        } catch (Throwable e1) {
                            e.addSuppressed(e1);
                        }
                    } else {
                        dataSet.close();
                    }
                }

            }
            // Rows are created inside init mode, then updateView pushes them to the client.
            model.batchCreateNewEntryRow("entry", vs);
            model.endInit();
            this.getView().updateView("entry");

            // Applies the supply-network lock to the freshly built rows.
            this.setEntrySupplyNetworkVisibleAndLock();
        }
    }

    /**
     * Refreshes the grid, then sets the supply network cell of every row by the material
     * attribute.
     */
    private void setEntrySupplyNetworkVisibleAndLock() {
        String materialAttr = (String) this.getModel().getValue(MATERIAL_ATTR);
        this.getView().updateView("entry");
        // Attribute "10060" enables each row's supply network; any other value, including null,
        // disables it.
        if ("10060".equals(materialAttr)) {
            DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entry");
            for (int i = 0; i < entry.size(); i++) {
                this.getView().setEnable(Boolean.TRUE, i, new String[]{"entry_supplynetwork"});
            }
        } else {
            DynamicObjectCollection entry = (DynamicObjectCollection) this.getModel().getValue("entry");
            for (int i = 0; i < entry.size(); i++) {
                this.getView().setEnable(Boolean.FALSE, i, new String[]{"entry_supplynetwork"});
                // Disabled rows also lose their supply network value, so a stale value is not
                // written back on save.
                this.getModel().setValue("entry_supplynetwork", null, i);
            }
        }
    }

    /**
     * 物料计划范围分录修改的数据同步保存到物料计划范围上
     *
     * @return 是否同步修改成功
     */
    private boolean handlePlanScopeEntryChangedSave() {
        // key-物料计划单分录字段名称, value-物料计划范围分录字段名称
        Map<String, String> modifiableFieldMap = this.getModifiableMaterialPlanScopeFieldMap();
        final int size = this.getModel().getEntryRowCount("entry");
        if (size <= 0) {
            return true;
        }
        // The scope record id is read from the first row only; every row is matched against that
        // one record.
        long materialPlanScopeId = (long) this.getModel().getValue("entry_matplanscopid", 0);
        // An id of 0 or a record no longer present means there is nothing to sync.
        if (materialPlanScopeId <= 0 || !QueryServiceHelper.exists("msplan_matplanscop", materialPlanScopeId)) {
            return true;
        }
        DynamicObject materialPlanScope = BusinessDataServiceHelper.loadSingle(materialPlanScopeId, "msplan_matplanscop");
        DynamicObjectCollection materialPlanScopeEntry = materialPlanScope.getDynamicObjectCollection("entrymatplanscop");
        boolean isChange = false;
        for (int i = 0; i < size; i++) {
            // Rows are matched to scope entries by plan scope id; a row with no matching entry is
            // skipped, and the first match ends the inner loop.
            long planScopeId = (long) this.getModel().getValue("entry_planscopeid", i);
            for (final DynamicObject row : materialPlanScopeEntry) {
                long rowPlanScopeId = row.getLong("planscope_id");
                if (rowPlanScopeId != planScopeId) {
                    continue;
                }
                for (Map.Entry<String, String> fieldEntry : modifiableFieldMap.entrySet()) {
                    Object newValue = this.getModel().getValue(fieldEntry.getKey(), i);
                    String materialPlanScopeField = fieldEntry.getValue();
                    Object oldValue = row.get(materialPlanScopeField);
                    // Only differing values are written, and isChange decides whether a save runs
                    // at all.
                    if (!Objects.equals(oldValue, newValue)) {
                        row.set(materialPlanScopeField, newValue);
                        isChange = true;
                    }
                }
                break;
            }
        }
        if (!isChange) {
            return true;
        }
        OperateOption operateOption = OperateOption.create();
        // The flag is passed to the scope record's save operation as an option variable.
        operateOption.setVariableValue("updateByMaterialPlan", "true");
        OperationResult saveResult = SaveServiceHelper.saveOperate("msplan_matplanscop", new DynamicObject[]{materialPlanScope}, operateOption);
        if (!saveResult.isSuccess()) {
            // All error and validation messages are joined with line breaks into one notice.
            String errMsg = saveResult.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("物料与计划范围关系表同步修改失败：\n%s", "MaterialPlanEditPlugin_2", "bd-mpdm-formplugin", new Object[0]), errMsg));
            return false;
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("物料与计划范围关系表同步修改成功。", "MaterialPlanEditPlugin_1", "bd-mpdm-formplugin", new Object[0]));
            return true;
        }
    }

    /**
     * 获取物料计划范围中可维护的字段（可修改时同步到物料计划范围中）
     *
     * @return Map&lt;物料计划分录字段, 物料计划范围分录字段&gt;
     */
    private Map<String, String> getModifiableMaterialPlanScopeFieldMap() {
        Map<String, String> fieldMap = new HashMap<>(4);
        fieldMap.put("entry_plantype", "plantype");
        fieldMap.put("entry_operator", "operator");
        fieldMap.put("entry_supplynetwork", "supplynetwork");
        fieldMap.put("entry_is_used", "start_useing");
        fieldMap.put("entry_reorder", "reorder");
        fieldMap.put("entry_max", "max");
        fieldMap.put("entry_min", "min");
        fieldMap.put("entry_consexterneeds", "consexterneeds");

        fieldMap.put("entry_isleadtimetype", "isleadtimetype");
        fieldMap.put("entry_inspectionleadtime", "inspectionleadtime");
        fieldMap.put("entry_preprocessingtime", "preprocessingtime");
        fieldMap.put("entry_postprocessingtime", "postprocessingtime");
        return fieldMap;
    }

    /**
     * Filters for operator groups: org visibility, plan-group type "JHZ", enabled group and valid
     * operator line.
     */
    private List<QFilter> getOperatorF7Filters() {
        List<QFilter> qFilterList = new ArrayList<>(4);
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        // With no create org, any group with a positive create org passes; otherwise the base-data
        // visibility filter for that org is used.
        QFilter qFilter = new QFilter("createorg", ">", 0L);
        if (createOrg != null) {
            qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", createOrg.getLong("id"));
        }
        QFilter qFilter1 = new QFilter("operatorgrouptype", "=", "JHZ");//操作员分组类型 =计划组
        QFilter qFilter2 = new QFilter("enable", "=", '1');//操作员分组启用 =有效
        QFilter qFilter3 = new QFilter("entryentity.invalid", "=", false);//操作员 =有效
        qFilterList.add(qFilter);
        qFilterList.add(qFilter1);
        qFilterList.add(qFilter2);
        qFilterList.add(qFilter3);
        return qFilterList;
    }

    private void entryOperatorBeforeF7Select(BeforeF7SelectEvent e) {
        // Uses the same group filters as the header operator, reading operator ids directly from
        // the group lines.
        DynamicObjectCollection value = QueryServiceHelper.query("bd_operatorgroup", "entryentity.operator.id", getOperatorF7Filters().toArray(new QFilter[0]));
        List<Long> operatorIdList = value.stream().map(v -> v.getLong("entryentity.operator.id")).collect(Collectors.toList());
        e.addCustomQFilter(new QFilter("id", "in", operatorIdList));
    }

    private void entrySupplyNetworkBeforeF7Select(BeforeF7SelectEvent e) {
        // Supply networks are limited to the bill's create org; with no create org no filter is
        // added.
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        if (createOrg != null) {
            long id = createOrg.getLong("id");
            QFilter qFilter = new QFilter("createorg", "=", id);
            e.addCustomQFilter(qFilter);
        }
    }

}
