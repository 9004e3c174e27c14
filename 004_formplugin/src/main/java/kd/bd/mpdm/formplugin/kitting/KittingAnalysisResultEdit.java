/*
 * Edits one kitting analysis record. It fills analysis conditions from a default condition
 * template, ranks the order rows by priority, and loads each row's order details and the shortage
 * tables when the record is shown. The operations settemplate, immediately, analysisresult and
 * dispatch are cancelled in beforeDoOperation while the record is unsaved, and afterDoOperation
 * runs them once they pass. immediately saves the record and opens a floating progress form; that
 * form's close callback "progressbarap" writes the calculation result into the rows and re-enables
 * locked controls. dispatch opens a modal settings form, and its close callback saves and runs a
 * schedule record. Shortage data is rebuilt through ShortageDataShowUtils only when
 * planopnumber_id is not 0.
 */
package kd.bd.mpdm.formplugin.kitting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.kitting.consts.CalcuColumns;
import kd.bd.mpdm.common.kitting.util.GenDynamicObjectForKiting;
import kd.bd.mpdm.common.kitting.util.KittingAnalysisUtil;
import kd.bd.mpdm.common.kitting.util.KittingCaculateUtil;
import kd.bd.mpdm.common.kitting.util.MftOrderUtil;
import kd.bd.mpdm.common.kitting.util.OrderPoolGetSettingUtils;
import kd.bd.mpdm.common.kitting.util.ShortageDataShowUtils;
import kd.bos.algo.Algo;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Keeps no instance state of its own. Every method reads and writes the form model and view, so
 * the order in which the form events fire sets what each method sees.
 */
public class KittingAnalysisResultEdit extends AbstractBasePlugIn implements HyperLinkClickListener {

    /**
     * Operation keys compared without regard to case in beforeDoOperation and afterDoOperation.
     * DISPATCH is also the action id of the settings dialog's close callback.
     */
    private static final String         SETTEMPLATE        = "settemplate";
    private static final String         IMMEDIATELY        = "immediately";
    private static final String         DISPATCH           = "dispatch";
    private static final String         ANALYSISRESULT     = "analysisresult";
    /**
     * Column keys in the per-order result maps that writeBackData copies into the entry rows.
     */
    private static final String         E_CANCPSQTY        = "e_cancpsqty";
    private static final String         E_CPSQTY           = "e_cpsqty";
    private static final String         E_REQUIREDATE      = "e_requiredate";
    private static final String         E_CPSDATE          = "e_cpsdate";
    private static final String         E_STATUS           = "e_status";
    // 资源包名
    private static final String         PRJ_NAME           = "bd-mpdm-formplugin";
    private static Log                  logger             = LogFactory.getLog(KittingAnalysisResultEdit.class);

    /**
     * Registers this plug-in on the entryentity grid so a click on a hyperlink column reaches
     * hyperLinkClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid grid = this.getControl("entryentity");
        grid.addHyperClickListener(this);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate obj = (AbstractOperate)args.getSource();
        String operateKey = obj.getOperateKey();
        // An id of 0 means the record has never been saved. These four operations are cancelled
        // with a tip until the first save.
        if(SETTEMPLATE.equalsIgnoreCase(operateKey) || IMMEDIATELY.equalsIgnoreCase(operateKey) || ANALYSISRESULT.equalsIgnoreCase(operateKey)||DISPATCH.equalsIgnoreCase(operateKey)) {
            Long id = (Long)this.getModel().getValue("id");
            if(id == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存齐套分析结果。", "KittingAnalysisResultEdit_2", PRJ_NAME));
                args.setCancel(true);
                return;
            }
        }
        // One selected row with analysisstatus "1" cancels deletion of the whole selection, even
        // if the other selected rows could be deleted. writeBackData sets "1" after a successful
        // calculation, and afterCopyData resets it to "0".
        if("deleteentry".equalsIgnoreCase(operateKey)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            for (int i = 0; i < selectRows.length; i++) {
                int rowIndex = selectRows[i];
                // The value is joined with "" so a null status becomes the text "null" and does
                // not block the delete.
                if("1".equalsIgnoreCase(this.getModel().getValue("analysisstatus", rowIndex) + "")) {
                    this.getView().showTipNotification(ResManager.loadKDString("已经进行齐套分析的分录不能被删除。", "KittingAnalysisResultEdit_14", PRJ_NAME));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Runs on every display of the record, so the steps below rebuild derived row values each
        // time.
        Long id = (Long)this.getModel().getValue("id");
        DynamicObjectCollection dyns = this.getModel().getEntryEntity("supplyscopeentry");
        // A saved record with supply scope rows keeps its own conditions. Only a new record, or
        // one with an empty supply scope, is filled from the template.
        if(id == 0 || dyns.isEmpty()) {
            this.setValueFromTemplate();
        }
        this.getView().setEnable(false, "hbilltype");
        // The dimension text is stored with a leading and a trailing comma. Readers split it on
        // commas and drop the empty pieces. Any dimension choice held before binding is replaced
        // by these four.
        this.getModel().setValue("head_dimension", ",e_material,e_auxpty,e_configuredcode,e_tracknumber,");
        // The group type is reset to A on every bind, the same as after a calculation finishes in
        // closedCallBack.
        this.getModel().setValue("groyptype", "A");
        //运算优先级：首行优先级为0时根据算法计算；否则只为优先级为0的行补充优先级
        this.setPriority();
        // 设置计划开工时间、计划完工时间、BOM及各状态
        setOrderInfo();
        //齐套分析结果表格缺料分析默认填充数据
        Long logId = (Long)this.getModel().getValue("planopnumber_id");
        //判断简单计划号是否存在
        if (logId != 0) {
            ShortageDataShowUtils.fillingShortageAnalysisData(logId, this.getView(), this.getModel(), new HashSet<Long>());
        }
    }

    /**
     * Fills plan times, BOM and status columns for each row from its manufacturing order entry.
     * Entry ids are grouped by bill type so that MftOrderUtil can look them up per bill type.
     */
    private void setOrderInfo() {
        Map<String, Set<Long>> orderTypeAndEntryIds = new HashMap<>();
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dyn : collection) {
            orderTypeAndEntryIds.computeIfAbsent(dyn.getString("billtype.id"), k -> new HashSet<>())
                .add(dyn.getLong("orderentryid"));
        }
        // The returned map is keyed by order entry id. Each row reads its own entry, and the
        // values are written back by row index, which follows the same order as the collection.
        Map<Long, Map<String, Object>> entryIdAndMftEntryInfo = MftOrderUtil.getEntryIdAndMftEntryInfo(orderTypeAndEntryIds);
        for (int i = 0; i < collection.size(); i++) {
            Map<String, Object> map = entryIdAndMftEntryInfo.get(collection.get(i).getLong("orderentryid"));
            this.getModel().setValue("planbegintime", map.get("planbegintime"), i);
            this.getModel().setValue("planendtime", map.get("planendtime"), i);
            this.getModel().setValue("bomid", map.get("bomid"), i);
            this.getModel().setValue("planstatus", map.get("planstatus"), i);
            this.getModel().setValue("taskstatus", map.get("taskstatus"), i);
            this.getModel().setValue("bizstatus", map.get("bizstatus"), i);
            this.getModel().setValue("pickstatus", map.get("pickstatus"), i);
            this.getModel().setValue("pickingpairs", map.get("pickingpairs"), i);
        }
    }

    /**
     * Priorities are spaced by 10. If the first row's priority is 0, the rows are treated as never
     * ranked and all rows are renumbered from the order query. Otherwise only rows still at 0 get
     * new numbers, placed after the current maximum.
     */
    private void setPriority() {
        int size = this.getModel().getEntryEntity("entryentity").size();
        //获取当前优先级最大值
        int maxPriority = getMaxPriority();
        int count = 1;
        //当分录行数大于0时根据规则运算优先级(通过加工单排产日期排列)
        if (size > 0) {
            int firstRowPriority = (int)this.getModel().getValue("priority", 0);
            if (firstRowPriority == 0) {
                Map<String, Set<Long>> entityAndEntryIds = new HashMap<>();
                // Rows are read through the model by index, so the 1-based counter is shifted down
                // by one on each access.
                for (int i = 1; i <= size; i++) {
                    // Entry ids are grouped by the row's bill type, so each is queried against its
                    // own entity.
                    entityAndEntryIds.computeIfAbsent(this.getModel().getValue("billtype_id", i - 1) + "", k -> new HashSet<>())
                        .add(Long.parseLong(this.getModel().getValue("orderentryid", i - 1) + ""));
                }
                //查询每条子分录在对应父订单中的顺序
                Map<Long, Integer> orderentryidAndSeq = new HashMap<>(size);
                for (Map.Entry<String, Set<Long>> entityEntry : entityAndEntryIds.entrySet()) {
                    // Positions from each bill type's query are shifted past those already
                    // collected. For example, if the first group returns entries a and b as 1 and
                    // 2, a second group's entry c gets 1 + 2 = 3. Which group comes first follows
                    // HashMap iteration order, not any ranking.
                    int offset = orderentryidAndSeq.size();
                    getOrderentryidAndSeq(entityEntry.getKey(), entityEntry.getValue())
                        .forEach((k, v) -> orderentryidAndSeq.put(k, v + offset));
                }
                // Number of entries the queries returned. Rows whose entry was not returned are
                // numbered after this count.
                int seqCount = orderentryidAndSeq.size();
                for (int i = 1; i <= size; i++) {
                    Long orderentryid = (Long)this.getModel().getValue("orderentryid", i - 1);
                    // Priority is the row's position times 10, taken from the query order (plan
                    // start time descending, then create time descending). For example, rows
                    // starting on day 3, day 1 and day 2 get 10, 30 and 20. An entry id that the
                    // query does not return is placed after all returned ones.
                    Integer seq = orderentryidAndSeq.get(orderentryid);
                    if (seq == null) {
                        // With 3 rows and 2 entries returned, the one unmatched row gets seq 2 + 1
                        // = 3, so its priority is 30. A second unmatched row would get 40.
                        seq = seqCount + count;
                        count++;
                    }
                    this.getModel().setValue("priority", seq * 10, i - 1);
                }
            } else {
                for (int i = 1; i <= size; i++) {
                    int priority = (int)this.getModel().getValue("priority", i - 1);
                    if (priority == 0) {
                       // For example, with a current maximum of 40 and two rows at 0, those rows
                       // get 50 and 60 in row order. Rows that already have a priority keep it.
                       this.getModel().setValue("priority",maxPriority+10*count,i-1);
                       count++;
                    }
                }
            }
        }
    }

    /**
     * The bill type id is used as the entity to query. Entries are numbered from 1 in the sort
     * order of the query. The dataset is closed by the try block.
     */
    private Map<Long, Integer> getOrderentryidAndSeq(String entityName, Set<Long> entryIds) {
        Map<Long, Integer> orderentryidAndSeq = new HashMap<>(entryIds.size());
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("getOrderentryidAndSeq", entityName,
                "treeentryentity.id id", new QFilter("treeentryentity.id", "in", entryIds).toArray(),
                "treeentryentity.planbegintime desc,createtime desc")) {
            int i = 1;
            for (Row row : dataSet) {
                orderentryidAndSeq.put(row.getLong("id"), i);
                i++;
            }
        }
        return orderentryidAndSeq;
    }

    /**
     * 功能描述: 获取当前优先级最大值
     */
    private int getMaxPriority() {
        // Stays 0 when there are no rows or every priority is 0.
        int maxPriority = 0;
        int size = this.getModel().getEntryEntity("entryentity").size();
        if (size > 0) {
            for (int i = 1; i <= size; i++) {
                int priority = (int)this.getModel().getValue("priority", i - 1);
                if (priority > maxPriority) {
                    maxPriority = priority;
                }
            }
        }
        return maxPriority;
    }

    /**
     * Checks the summary-dimension multi-select before the new value reaches the model.
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        // 判断操作字段是否存在值
        if (e.getValue() == null) {
            return;
        }
        Object source = e.getSource();
        // 判断源头是否为多选框下拉框
        if (source instanceof MulComboEdit) {
            MulComboEdit comboEdit = (MulComboEdit)source;
            String fieldKey = comboEdit.getFieldKey();
            // 判断操作对象是否为汇总维度
            if ("head_dimension".equals(comboEdit.getFieldKey())) {
                String value = e.getValue().toString();
                // For example, ",e_auxpty," splits into "", "e_auxpty" and "". After the empty
                // pieces are dropped, the set is {e_auxpty}, which has no e_material, so the
                // change is refused.
                String[] fields = value.split(",");
                Set<String> newFieldSet = Arrays.stream(fields).filter(t -> !"".equals(t)).collect(Collectors.toSet());
                // 判断物料维度是否被选中
                if (!newFieldSet.contains("e_material")) {
                    this.getView().showTipNotification(ResManager.loadKDString("“物料”为必选维度。", "KittingAnalysisResultEdit_13", PRJ_NAME));
                    // Cancelling keeps the old value in the model. updateView then redraws the
                    // field so the client shows that old value again instead of the rejected one.
                    e.setCancel(true);
                    this.getView().updateView(fieldKey);
                    return;
                }
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // 单据体数据 增行加优先级
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        // Every row added renumbers all rows by position, so manually entered priorities are
        // overwritten. For example, after adding a row to two rows, the priorities become 10, 20
        // and 30. The values are set on the row objects directly, not through the model's
        // setValue.
        int i = 0;
        for (DynamicObject entry : entrys) {
            i++;
            entry.set("priority", 10 * i);
        }
    }

    /**
     * A copy starts unanalysed. The status returns to "0", so the copied rows pass the delete
     * check in beforeDoOperation. The result columns that writeBackData fills are cleared.
     */
    @Override
    public void afterCopyData(EventObject e) {
        // 复制后清空分析结果
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entrys) {
            entry.set("analysisstatus", "0");
            entry.set("cankittingqty", null);
            entry.set("needkittingqty", null);
            entry.set("requiredate", null);
            entry.set("estimatekittingdate", null);
            entry.set("kittingstatus", null);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is passed on, and each handler reads its new value.
        ChangeData cd = e.getChangeSet()[0];
        switch (propertyName) {
            case "displayshortage":
                changeDisplayshortage(cd);
                break;
            case "displaykeypart":
                changeDisplaykeypart(cd);
                break;
            case "groyptype":
                changeGroyptype(cd);
                break;
            case "head_dimension":
                changeHeadDimension(cd);
                break;
            default:
        }
    }

    /**
     * Rebuilds the shortage detail for the group type now selected, using the stored calculation
     * log.
     */
    private void changeGroyptype(ChangeData cd) {
        Long logId = (Long)this.getModel().getValue("planopnumber_id");
        //判断简单计划号是否存在
        if (logId != 0) {
            ShortageDataShowUtils.fillingShortageDetail(logId, this.getView(), this.getModel(), new HashSet<Long>());
        }
    }

    /**
     * Rebuilds the shortage totals for the chosen summary dimensions and shows one tab for each
     * optional dimension that is chosen. Material is required by beforeFieldPostBack, so it has no
     * tab toggle here.
     */
    private void changeHeadDimension(ChangeData cd) {
        Set<String> fields = new HashSet<>();
        String fieldstrs = cd.getNewValue().toString();
        // Splitting ",a,b," gives empty pieces. Those are skipped so that only real field keys
        // enter the set.
        String[] strs = fieldstrs.split("\\,");
        for (String str : strs) {
            // str可能为空
            if (StringUtils.isNotEmpty(str)) {
                fields.add(str);
            }
        }
        this.getView().setVisible(fields.contains("e_configuredcode"), "tp_toconfiguredcode");
        this.getView().setVisible(fields.contains("e_tracknumber"), "tp_totracknumber");
        this.getView().setVisible(fields.contains("e_auxpty"), "tp_toauxpty");
        Long logId = (Long)this.getModel().getValue("planopnumber_id");
        //判断简单计划号是否存在
        if (logId != 0) {
            //齐套分析结果表格缺料统计重新整合
            ShortageDataShowUtils.fillingShortageTotal(fields, logId, this.getView(), new HashSet<Long>());
        }
    }

    /**
     * Key-part display and shortage display exclude each other. Turning this one on turns the
     * other off. Turning it off leaves the other as it is. Either way the shortage detail is
     * rebuilt.
     */
    private void changeDisplaykeypart(ChangeData cd) {
        boolean displaykeypart = (boolean)cd.getNewValue();
        if (displaykeypart) {
            this.getModel().setValue("displayshortage", false);
        }
        Long logId = (Long)this.getModel().getValue("planopnumber_id");
        //判断简单计划号是否存在
        if (logId != 0) {
            ShortageDataShowUtils.fillingShortageDetail(logId, this.getView(), this.getModel(), new HashSet<Long>());
        }
    }

    /**
     * The mirror of changeDisplaykeypart. Turning on shortage display turns off key-part display
     * before the detail is rebuilt.
     */
    private void changeDisplayshortage(ChangeData cd) {
        boolean displayshortage = (boolean)cd.getNewValue();
        if (displayshortage) {
            this.getModel().setValue("displaykeypart", false);
        }
        Long logId = (Long)this.getModel().getValue("planopnumber_id");
        //判断简单计划号是否存在
        if (logId != 0) {
            ShortageDataShowUtils.fillingShortageDetail(logId, this.getView(), this.getModel(), new HashSet<Long>());
        }

    }


    /**
     * Runs only after the operation was allowed in beforeDoOperation, so each branch can rely on
     * the record having an id.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        if(SETTEMPLATE.equalsIgnoreCase(operateKey)) {
            this.setTemplate();
        }else if (IMMEDIATELY.equalsIgnoreCase(operateKey)) {
            this.immediatelyAnalyze();
        } else if (ANALYSISRESULT.equalsIgnoreCase(operateKey)) {
            this.qureyAnalysisResult();
        } else if (DISPATCH.equalsIgnoreCase(operateKey)) {
            this.dispatchCaculate();
        }
    }
    
    /**
     * Opens the schedule settings dialog modally and passes the record id. The close callback's
     * action id equals DISPATCH, which closedCallBack sends to runGetSetting.
     */
    private void dispatchCaculate() {
        FormShowParameter form = new FormShowParameter();
        form.setFormId("mpdm_kittingschseting");
        form.getOpenStyle().setShowType(ShowType.Modal);
        // 传值
        form.setCustomParam("id", this.getModel().getValue("id"));
        // 设置关闭回调
        form.setCloseCallBack(new CloseCallBack(this, DISPATCH));
        getView().showForm(form);
    }

    /**
     * Opens the analysis report in a new main tab. It is filtered to this record's calculation log
     * (planopnumber), with the record's entitytype passed as orderbilltype.
     */
    private void qureyAnalysisResult() {
        FilterInfo filter = new FilterInfo();
        filter.addFilterItem("planopnumber", this.getModel().getValue("planopnumber"));
        filter.addFilterItem("orderbilltype", this.getModel().getValue("entitytype"));
        // 报表对应的代表单据
        ReportShowParameter report = new ReportShowParameter();
        ReportQueryParam queryParam = new ReportQueryParam();
        queryParam.setFilter(filter);
        report.setQueryParam(queryParam);
        report.setFormId("mpdm_kittinganalysisrpt");
        report.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(report);
    }

    /**
     * A new record gets its production domain and entity type first. The template lookup then
     * reads org and productiondomain, so it runs last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        KittingAnalysisUtil.setProductionDomain(this.getView());
        KittingAnalysisUtil.setEntitytype(this.getView());
        this.getView().setEnable(false, "hbilltype");
        this.setValueFromTemplate();
    }

    /**
     * Copies the default template's options and entry rows into the record. Entry rows are copied
     * only into tables that are still empty. With no default template, the supply scope is built
     * from resource data configs instead.
     */
    private void setValueFromTemplate() {
        DynamicObject defaultTemplate = this.getDefaultTemplate();
        if(defaultTemplate != null) {
            logger.info("defaultTemplate不为空");
            IDataModel model = this.getModel();
            model.setValue("cpstype", defaultTemplate.get("cpstype"));
            model.setValue("islossrate", defaultTemplate.get("islossrate"));
            model.setValue("iskeypart", defaultTemplate.get("iskeypart"));
            model.setValue("isreplace", defaultTemplate.get("isreplace"));
            model.setValue("isyield", defaultTemplate.get("isyield"));
            model.setValue("isreserve", defaultTemplate.get("isreserve"));
            model.setValue("releasemode", defaultTemplate.get("releasemode"));
            model.setValue("resultreserve", defaultTemplate.get("resultreserve"));
            model.setValue("islet", defaultTemplate.get("islet"));
            // An empty supply scope is cleared again and refilled in init mode. beginInit and
            // endInit bracket the batch row creation, and updateView then redraws the grid with
            // the new rows.
            if( model.getDataEntity().getDynamicObjectCollection("supplyscopeentry").isEmpty()) {
                DynamicObjectCollection supplyscopeentries = defaultTemplate.getDynamicObjectCollection("supplyscopeentry");
                AbstractFormDataModel abmodel = (AbstractFormDataModel)model;
                abmodel.beginInit();
                abmodel.deleteEntryData("supplyscopeentry");
                TableValueSetter vs = new TableValueSetter();
                vs.addField("kittingoperation");
                vs.addField("datasourceid");
                vs.addField("datasourcenumber");
                vs.addField("supplytype");
                // Each template row becomes one new row. Its values are given in the same order as
                // the four fields added above.
                for (DynamicObject collection : supplyscopeentries) {
                    vs.addRow(new Object[] {collection.get("kittingoperation"), collection.get("datasourceid"),
                            collection.get("datasourcenumber"), collection.get("supplytype")});
                }
                abmodel.batchCreateNewEntryRow("supplyscopeentry", vs);
                abmodel.endInit();
                this.getView().updateView("supplyscopeentry");
            }
            if(model.getDataEntity().getDynamicObjectCollection("invstatus").isEmpty()) {
                DynamicObjectCollection invstatus = defaultTemplate.getDynamicObjectCollection("invstatus");
                // Multi-select base data is rebuilt from the ids of the template's selections. The
                // set drops repeated ids before the array is set on the model.
                Set<Long> ids = new HashSet<>(invstatus.size());
                for (int i = 0; i < invstatus.size(); i++) {
                    ids.add(invstatus.get(i).getLong("fbasedataid.id"));
                }
                model.setValue("invstatus",ids.toArray(new Long[0]));
            }
            if(model.getDataEntity().getDynamicObjectCollection("invtype").isEmpty()) {
                DynamicObjectCollection invtypes = defaultTemplate.getDynamicObjectCollection("invtype");
                Set<Long> ids = new HashSet<>(invtypes.size());
                for (int i = 0; i < invtypes.size(); i++) {
                    ids.add(invtypes.get(i).getLong("fbasedataid.id"));
                }
                model.setValue("invtype",ids.toArray(new Long[0]));
            }
            // The stock setup is copied every time a template is found, even when the record
            // already has a value.
            model.setValue("stocksetup", defaultTemplate.get("stocksetup"));
            if(model.getDataEntity().getDynamicObjectCollection("invscopeentity").isEmpty()) {
                DynamicObjectCollection invscopeentities = defaultTemplate.getDynamicObjectCollection("invscopeentity");
                AbstractFormDataModel abmodel = (AbstractFormDataModel)model;
                abmodel.beginInit();
                abmodel.deleteEntryData("invscopeentity");
                TableValueSetter vs = new TableValueSetter();
                vs.addField("inventoryorg");
                vs.addField("warehouse");
                vs.addField("location");
                vs.addField("epriority");
                logger.info("invscopeentities:"+invscopeentities.size());
                for (DynamicObject collection : invscopeentities) {
                    // The template's priority column is stored in this table's epriority column.
                    // The other values are the ids of the referenced base data.
                    vs.addRow(new Object[] {collection.get("inventoryorg.id"), collection.get("warehouse.id"),
                            collection.get("location.id"), collection.get("priority")});
                }
                abmodel.batchCreateNewEntryRow("invscopeentity", vs);
                abmodel.endInit();
                this.getView().updateView("invscopeentity");
            }

        }else {
            logger.info("defaultTemplate为空");
            // Without a default template, the supply scope is replaced even if it already has
            // rows. There is one row for each matching config, ordered by number, and
            // kittingoperation is left unset.
            DynamicObjectCollection resourceDataconfig = QueryServiceHelper.query("mrp_resource_dataconfig",
                    "id,number,name,billfieldtransfer,billfieldtransfer.srcbill.id,billfieldtransfer.srcbill.name,filter_tag,creator.id,createtime,modifier.id,modifytime,issystemdesign",
                    new QFilter("cgnumber.number", "=", "QT-SUPRES").toArray(), "number");
            if (resourceDataconfig != null && !resourceDataconfig.isEmpty()) {
                AbstractFormDataModel abmodel = (AbstractFormDataModel)this.getModel();
                abmodel.beginInit();
                abmodel.deleteEntryData("supplyscopeentry");
                TableValueSetter vs = new TableValueSetter();
                vs.addField("datasourceid");
                vs.addField("datasourcenumber");
                vs.addField("supplytype");
                logger.info("resourceDataconfig:"+resourceDataconfig.size());
                for (DynamicObject collection : resourceDataconfig) {
                    vs.addRow(
                      new Object[] {collection.getString("id"), collection.getString("number"), collection.getString("billfieldtransfer.srcbill.name")});
                }
                abmodel.batchCreateNewEntryRow("supplyscopeentry", vs);
                abmodel.endInit();
                this.getView().updateView("supplyscopeentry");
            }
        }
    }

    /**
     * Finds the template for this org and production domain that is flagged as default, enabled
     * and in status C. It returns null when none matches, and the caller then falls back to
     * resource data configs. A null domain is turned into the text "null" by the concatenation.
     */
    private DynamicObject getDefaultTemplate() {
        Long orgId = (Long)this.getModel().getValue("org_id");
        String productiondomain = this.getModel().getValue("productiondomain") + "";
        List<QFilter> qFilters = new ArrayList<>(5);
        qFilters.add(new QFilter("org.id", "=", orgId));
        qFilters.add(new QFilter("productiondomain", "=", productiondomain));
        qFilters.add(new QFilter("isdefault", "=", "1"));
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("status", "=", "C"));
        return BusinessDataServiceHelper.loadSingle("mpdm_kittinganalysiscon", qFilters.toArray(new QFilter[0]));
    }

    /**
     * Saves first. If the save fails, nothing is calculated and the save error is shown. On
     * success, the calculation log of this record is found and the progress form is opened for it.
     */
    private void immediatelyAnalyze() {
        // 保存后触发计算
        OperationResult result = this.getView().invokeOperation("save");
        if (!result.isSuccess()) {
            String errMsg = result.getMessage();
            // When the result carries no message of its own, the messages of all errors and
            // validation failures are joined, one per line.
            if (StringUtils.isEmpty(errMsg)) {
                errMsg = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage)
                    .collect(Collectors.joining("\n"));
            }
            this.getView().showErrorNotification(
                String.format(
                        ResManager.loadKDString("保存生产齐套分析失败：%1$s。", "KittingAnalysisResultEdit_9", PRJ_NAME),
                        errMsg));

            return;
        }
        // 获取运算日志Id
        Long logId = KittingCaculateUtil.getKittingCaculateLogId(Long.parseLong(this.getModel().getValue("id").toString()));
        // 打开齐套分析进度界面
        Map<String, Object> para = new HashMap<>();
        para.put("formId", "mpdm_kittinganalyz");
        para.put("opKey", "opKey");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.setCustomParam("logId", logId);
        // The action id "progressbarap" is the one closedCallBack checks before writing back
        // results.
        CloseCallBack closeCallBack = new CloseCallBack(this, "progressbarap");
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        this.getView().showForm(showParameter);
        // 此处锁表
        this.getView().setEnable(false, "deleterow", "analysiscondition");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionKey = closedCallBackEvent.getActionId();
        if ("progressbarap".equalsIgnoreCase(actionKey)) {
            // A progress form closed without return data writes nothing back and does not
            // re-enable the controls.
            if (closedCallBackEvent.getReturnData() != null) {
                // 计算结果
                @SuppressWarnings("unchecked")
                Map<String, Object> calculateResult = (Map<String, Object>)closedCallBackEvent.getReturnData();
                // 将计算结果回填到表上
                writeBackData(calculateResult);
                // 默认A组
                this.getModel().setValue("groyptype", "A");
                // 此处解锁表
                this.getView().setEnable(true, "deleterow", "analysiscondition");
            }
        }else if("dispatch".equalsIgnoreCase(actionKey)) {
            // 派发，调用中间表
            Map<String, Object> csettings = (Map<String, Object>)closedCallBackEvent.getReturnData();
            // the dialog was abandoned (op CANCEL): nothing to dispatch
            if(csettings==null||csettings.isEmpty()||Integer.valueOf(OrderPoolGetSettingUtils.CANCEL).equals(csettings.get(CalcuColumns.OP))) {
                return;
            }
            // Reached only when the dialog returned settings and its op value is not CANCEL.
            runGetSetting(csettings);
        }
        
    }

    /**
     * Keeps at most one schedule record per analysis, matched by kittingid. The first match is
     * reused, or a new object is created. The settings are applied, the record is saved, and then
     * it is run.
     */
    private void runGetSetting(Map<String, Object> csettings) {
        DynamicObject[] datas = BusinessDataServiceHelper.load("mpdm_kittingschbasedata", KittingAnalysisResultEdit.getSelectProperties(), new QFilter[] {new QFilter("kittingid", "=", this.getModel().getValue("id"))});
        DynamicObject data = null;
        if(datas==null||datas.length==0) {
            data = BusinessDataServiceHelper.newDynamicObject("mpdm_kittingschbasedata");
        }else {
            data = datas[0];
        }
        setCalSettings(data,csettings);
        SaveServiceHelper.save(new DynamicObject[] {data});
        runSgl(data);
    }
    /**
     * Copies the dialog settings and links the schedule to this record with status C. Only one day
     * list is kept: a weekly repeat fills daysofweek and blanks daysofmon, and any other repeat
     * does the reverse.
     */
    private void setCalSettings(DynamicObject o, Map<String, Object> csetting) {
        o.set("runningtype",csetting.get("runningtype"));
        o.set("predtime",csetting.get("predtime"));
        o.set("losedate",csetting.get("losedate"));
        o.set("repeattype",csetting.get("repeattype"));
        o.set("repeat",csetting.get("repeat"));
        if(CalcuColumns.isWeek(csetting)) {
            o.set("daysofweek",CalcuColumns.createExp("daysofweek", csetting));
            o.set("daysofmon","");
        }else {
            o.set("daysofmon",CalcuColumns.createExp("daysofmon", csetting));
            o.set("daysofweek","");
        }
        o.set("kittingid",this.getModel().getValue("id"));
        o.set("status","C");
    }

    /**
     * 查询字段，以逗号分隔
     *
     * @return 查询字段字符串
     */
    public static String getSelectProperties() {
        // The property list used when runGetSetting loads an existing schedule, so those fields
        // are filled on the loaded object. planid and jobid are loaded but not set in
        // setCalSettings.
        StringBuilder selectProperties = new StringBuilder();
        selectProperties.append("runningtype");
        selectProperties.append(',').append("predtime");
        selectProperties.append(',').append("losedate");
        selectProperties.append(',').append("repeattype");
        selectProperties.append(',').append("repeat");
        selectProperties.append(',').append("kittingid");
        selectProperties.append(',').append("daysofweek");
        selectProperties.append(',').append("daysofmon");
        selectProperties.append(',').append("daysofmon");
        selectProperties.append(',').append("daysofweek");
        selectProperties.append(',').append("planid");
        selectProperties.append(',').append("jobid");
        selectProperties.append(',').append("status");
        return selectProperties.toString();
    }

    /**
     * OrderPoolGetSettingUtils.runSgl signals failure with a non-blank message. That message is
     * shown as an error, and the success tip appears only when it is blank.
     */
    private void runSgl(DynamicObject data) {
        String result = OrderPoolGetSettingUtils.runSgl(data);
        if (StringUtils.isNotBlank(result)) {
            this.getView().showErrorNotification(result);
            return;
        }
        this.getView().showSuccessNotification(ResManager.loadKDString("获取任务分发成功。", "KittingAnalysisResultEdit_1", PRJ_NAME));
    }
    

    /**
     * Stores on the record the calculation log and start time from the progress form's result,
     * then acts on calculatestatus. A means success: results are copied into the rows and saved. B
     * and C show an error and open the log. The record is saved only in the A branch.
     */
    private void writeBackData(Map<String, Object> calculateResult) {
        // 只有成功才回写
        logger.info("calculate\u200cResult:" + calculateResult.toString());
        // 计算状态
        String caculateLogStatus = calculateResult.get("calculatestatus") + "";
        // The record is loaded fresh from storage by id, and the result is written to that copy,
        // not to the form model. The refresh below then redisplays the saved data.
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("id"), "mpdm_kittinganalysis");
        dyn.set("planopnumber",
            BusinessDataServiceHelper.loadSingle("mrp_caculate_log",
                new QFilter("number", "=", calculateResult.get("number")).toArray()));
        // 将计算时间回填
        dyn.set("kittingexetime", calculateResult.get("startdate"));
        // 获取运算日志Id
        Long logId =
            BusinessDataServiceHelper
                .loadSingle("mrp_caculate_log",
                    new QFilter("number", "=", calculateResult.get("number")).toArray())
                .getLong("id");
        if ("A".equalsIgnoreCase(caculateLogStatus)) {
            @SuppressWarnings("unchecked")
            Map<String, String> keyAndCacheId =
                (Map<String, String>)DispatchServiceHelper.invokeBizService("mmc", "mrp", "CPSRptService",
                    "queryCPSResult", new Object[] {logId, null});
            String cacheId = keyAndCacheId.get("resultCacheId");
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId + "");
            Map<String, Map<String, Object>> orderKeyAndValues;
            try (DataSet dataSet = cachedDataSet.toDataSet(Algo.create(""), true)) {
                orderKeyAndValues = KittingCaculateUtil.getOrderKeyAndValues(dataSet);
            }
            // 将值回填到表里
            DynamicObjectCollection entrys = dyn.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                // For example, orderid 100 and orderentryid 7 give the key "100-7". Rows without a
                // match keep their old result values.
                String key = entry.get("orderid") + "-" + entry.get("orderentryid");
                if (orderKeyAndValues.containsKey(key)) {
                    Map<String, Object> map = orderKeyAndValues.get(key);
                    entry.set("cankittingqty", map.get(E_CANCPSQTY));
                    entry.set("needkittingqty", map.get(E_CPSQTY));
                    entry.set("requiredate", map.get(E_REQUIREDATE));
                    entry.set("estimatekittingdate", map.get(E_CPSDATE));
                    entry.set("kittingstatus", map.get(E_STATUS));
                }
                // 回填分析状态
                entry.set("analysisstatus", "1");
            }
            SaveServiceHelper.save(new DynamicObject[] {dyn});
            // 刷新结果分录
            ShortageDataShowUtils.fillingShortageAnalysisData(logId, this.getView(), this.getModel(), new HashSet<Long>());
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("计算成功。", "KittingAnalysisResultEdit_10", PRJ_NAME));
        } else if ("B".equalsIgnoreCase(caculateLogStatus)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("齐套计算被异常终止，计算失败。", "KittingAnalysisResultEdit_4", PRJ_NAME));
            // For a failed run, the calculation log bill opens in view mode so the failure can be
            // inspected.
            this.openOtherView("mrp_caculate_log", logId);
        } else if ("C".equalsIgnoreCase(caculateLogStatus)) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("齐套计算被手工终止，计算失败。", "KittingAnalysisResultEdit_8", PRJ_NAME));
            this.openOtherView("mrp_caculate_log", logId);
        }
    }

    /**
     * When this org and domain already have a default template, the user is asked before replacing
     * it, and confirmCallBack finishes the work. Otherwise a template built from the current
     * conditions is saved through the save operation, and its result is shown.
     */
    private void setTemplate() {
        DynamicObject exsitDefaultDyn = this.getExsitDefaultDyn();
        if (exsitDefaultDyn != null) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
            String orgName = exsitDefaultDyn.getString("org.name");
            String name = exsitDefaultDyn.getString("name");
            String tipMsg = String.format(ResManager.loadKDString("创建组织%1$s已设置默认的%2$s齐套分析条件模板，是否重新设置？",
                "KittingAnalysisResultEdit_6", PRJ_NAME), orgName, name);
            this.getView().showConfirm(tipMsg, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            DynamicObject dyn = GenDynamicObjectForKiting.genkittingAnalysisconDyn(this.getModel());
            OperationResult opReseult = SaveServiceHelper.saveOperate("mpdm_kittinganalysiscon",
                new DynamicObject[] {dyn}, OperateOption.create());
            if (opReseult.isSuccess()) {
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("设置成功。", "KittingAnalysisResultEdit_7", PRJ_NAME));
            } else {
                this.getView().showErrorNotification(opReseult.getMessage());
            }
        }

    }

    /**
     * Unlike getDefaultTemplate, this lookup ignores enable and status. A disabled default
     * template still triggers the confirmation but is never used to fill conditions.
     */
    private DynamicObject getExsitDefaultDyn() {
        Long orgId = (Long)this.getModel().getValue("org_id");
        String productiondomain = (String)this.getModel().getValue("productiondomain");
        List<QFilter> qfilters = new ArrayList<>(3);
        qfilters.add(new QFilter("org.id", "=", orgId));
        qfilters.add(new QFilter("productiondomain", "=", productiondomain));
        qfilters.add(new QFilter("isdefault", "=", "1"));
        DynamicObject exsitDefaultDyn =
            BusinessDataServiceHelper.loadSingle("mpdm_kittinganalysiscon", qfilters.toArray(new QFilter[3]));
        return exsitDefaultDyn;
    }

    /**
     * Acts only on the "confirm" prompt raised in setTemplate, and only when the answer is Yes.
     * The old template loses its default flag before a new template is built from the current
     * conditions and saved.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if ("confirm".equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes) {
                // 将原有默认模板的默认标识取消
                DynamicObject exsitDefaultDyn = this.getExsitDefaultDyn();
                if (exsitDefaultDyn != null) {
                    exsitDefaultDyn.set("isdefault", "0");
                    SaveServiceHelper.save(new DynamicObject[] {exsitDefaultDyn});
                }
                // 重新创建条件模板
                DynamicObject dyn = GenDynamicObjectForKiting.genkittingAnalysisconDyn(this.getModel());
                SaveServiceHelper.save(new DynamicObject[] {dyn});
                this.getView()
                    .showSuccessNotification(ResManager.loadKDString("设置成功。", "KittingAnalysisResultEdit_7", PRJ_NAME));
            }
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        // A click on the order number opens the source order. The row's bill type id serves as the
        // form id and orderid as the primary key. A missing row is ignored.
        if ("orderno".equals(fieldName)) {
            int rowIndex = e.getRowIndex();
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entryentity", rowIndex);
            if (dynamicObject == null) {
                return;
            }
            openOtherView(dynamicObject.getString("billtype.id"), dynamicObject.get("orderid"));
        }
    }

    /**
     * Opens a bill in view mode in a new main tab. It is used for both source orders and
     * calculation logs.
     */
    private void openOtherView(String formId, Object pkId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

}
