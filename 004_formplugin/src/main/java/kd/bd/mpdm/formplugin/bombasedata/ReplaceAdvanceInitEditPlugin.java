/*
 * Backs the form that sets up and runs advanced replacement initialization, in which an entry grid
 * pairs each field of the replacement-material entry of mpdm_replaceplan with a field of its
 * main-material entry. The initentrydata operation rebuilds that grid from entity metadata and
 * prefills the pairs listed in buildFieldMap as system preset rows. Clicking either field-number
 * column opens a modal field picker, and closedCallBack writes the picked field back into the
 * current row. The initdata operation passes data and permission checks and a confirmation, then
 * runs under a lock; uninitdata runs under the same lock with no prompt. Both hand the real work
 * to ReplacePlanBusiness and are gated by the initstatus value that checkIsInitEnd reads.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.business.state.helper.BillFieldEntityHelper;
import kd.bd.mpdm.common.utils.EntityUtils;
import kd.bd.mpdm.common.utils.MmcLockHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
* 功能说明:高级替代初始化编辑 <br>
*/
public class ReplaceAdvanceInitEditPlugin extends AbstractFormPlugin implements ClickListener {
    /**
     * Resource project passed to every ResManager.loadKDString call for this form's messages.
     */
    private static final String APPPARAM = "bd-mpdm-formplugin";
    /*初始化*/
    private static final String OP_INITDATA = "initdata";
    /*反初始化*/
    private static final String OP_UNINITDATA = "uninitdata";

    /**
     * Click listeners on the two field-number columns are what let click open the field picker;
     * without them click never sees those cells.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        super.addClickListeners("repentryfieldnumber");
        super.addClickListeners("mainentryfieldnumber");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        // initentrydata, initdata and deleteentry all change the configuration, so each is
        // cancelled once checkIsInitEnd reports completion, and no further check runs.
        if ("initentrydata".equals(key) || OP_INITDATA.equals(key) || "deleteentry".equals(key)) {
            /*判断是否初始化完成，提示不允许进行增删改查操作*/
            if (checkIsInitEnd()) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("已完成初始化，不允许再进行操作。",
                        "ReplaceAdvanceInitEditPlugin_01", APPPARAM, new Object[0]));
                return;
            }
            if ("deleteentry".equals(key)) {
                EntryGrid entryGrid = getView().getControl("entryentity");
                // 获取所选分录行号
                int[] selectRows = entryGrid.getSelectRows();
                // Scans the selected rows in order and cancels on the first one flagged issysset,
                // reporting it 1-based; e.g. with rows 0 and 2 selected and row 2 preset, the
                // message names row 3 and nothing is deleted. Preset flags are set by buildRow.
                for (int i = 0; i < selectRows.length; i++) {
                    int rowIndex = selectRows[i];
                    if ((boolean)getModel().getValue("issysset", rowIndex)) {
                        getView().showTipNotification(
                                String.format(ResManager.loadKDString("第“%1$s”行分录为系统预置数据，不允许删除。",
                                        "ReplaceAdvanceInitEditPlugin_13", APPPARAM, new Object[0]), rowIndex + 1));
                        e.setCancel(true);
                        return;
                    }

                }
            }
            /*初始化：校验数据信息，通过之后弹出确认提示框方可执行才，同时检验用户是否有该功能的操作权限*/
            if (OP_INITDATA.equals(key)) {
                /*校验数据*/
                if (!checkData()) {
                    e.setCancel(true);
                    return;
                }
                /*校验权限*/
                if (!this.checkHasPermissionAuth("0K6+MBJG6TZL")) {
                    e.setCancel(true);
                    getView().showTipNotification(
                           ResManager.loadKDString("您没有高级替代初始化的“初始化”功能权限。",
                                   "ReplaceAdvanceInitEditPlugin_15", APPPARAM, new Object[0]));
                    return;
                }
                // The confirm dialog uses the operation key as its callback id; the initialization
                // itself runs only in confirmCallBack after Yes, and the operation is not
                // cancelled here.
                ConfirmCallBackListener listener = new ConfirmCallBackListener(key, this);
                String msg = ResManager.loadKDString("您确定要执行高级替代初始化操作吗？注意：本操作不可逆，请谨慎操作。",
                        "ReplaceAdvanceInitEditPlugin_09", APPPARAM, new Object[0]);
                getView().showConfirm(msg, MessageBoxOptions.YesNo, listener);
            }
        }

        /*反初始化：判断是否初始化完成*/
        if (OP_UNINITDATA.equals(key)) {
            // Reverse initialization is allowed only when the status is complete, and it runs at
            // once through lockAndInit(false) with no confirmation dialog.
            if (!checkIsInitEnd()) {
                e.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("未完成初始化，不允许进行操作。",
                        "ReplaceAdvanceInitEditPlugin_14", APPPARAM, new Object[0]));
                return;
            }
            lockAndInit(false);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 判断用户权限，检验功能权限
        boolean hasPermissionAuth = this.checkHasPermissionAuth("47150e89000000ac");
        if (!hasPermissionAuth) {
            e.setCancelMessage(ResManager.loadKDString("您没有高级替代初始化的“查询”功能权限。",
                    "ReplaceAdvanceInitEditPlugin_16", APPPARAM, new Object[0]));
            e.setCancel(true);
            return;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Only the initdata prompt is handled here; any answer other than Yes leaves the data
        // untouched.
        if (OP_INITDATA.equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                lockAndInit(true);
            }
        }
    }

    /**
     * 加锁，执行初始化完成的操作
     */
    public void lockAndInit(boolean isInit){
        // The locks are built from one fixed key, so initialization and reverse initialization
        // compete for the same lock.
        Map<String, DLock> lockMap = MmcLockHelper.createDLocks(buildLockKeys(), false);
        try {
            // A null or empty result means the lock could not be taken within the wait value of
            // 100, so execInit is skipped and the user is told to retry.
            Map<String, DLock> successdLocks = MmcLockHelper.tryDLocks(lockMap, 100L);
            if (successdLocks == null || successdLocks.isEmpty()){
                // 初始化正在进行中，请退出重试。
                getView().showTipNotification(ResManager.loadKDString("初始化正在进行中，请退出重试。"
                        , "ReplaceAdvanceInitEditPlugin_10", APPPARAM, new Object[0]));
                return;
            }
            execInit(isInit);
        } finally {
            // The finally block releases every created lock, whether it was acquired or not and
            // whether execInit ended normally or threw.
            if (lockMap != null && lockMap.size() > 0) {
                MmcLockHelper.unDLocks(new ArrayList<>(lockMap.values()));
            }
        }
    }

    /**
     * 构造下锁参数
     * @return
     */
    public Set<String> buildLockKeys(){
        Set<String> set = new HashSet<>(16);
        // The key is the class name plus "_init", so every caller gets the same one-element set.
        set.add(ReplaceAdvanceInitEditPlugin.class.getName() + "_init");
        return set;
    }

    /**
     * 执行初始化或者反初始化
     */
    public void execInit(boolean isInit){
        // Passes the form's data entity to ReplacePlanBusiness.execInit, which is treated as
        // returning empty text on success and an error description otherwise; the same success
        // text is shown whether isInit is true or false.
        DynamicObject data = getModel().getDataEntity(true);
        ReplacePlanBusiness imp =  new ReplacePlanBusiness();
        String result = imp.execInit(data, isInit);
        if (StringUtils.isEmpty(result)) {
            getView().showSuccessNotification(ResManager.loadKDString("初始化成功。",
                    "ReplaceAdvanceInitEditPlugin_11", APPPARAM, new Object[0]));
        } else {
            getView().showErrorNotification(String.format(ResManager.loadKDString("初始化发生错误：%1$s。",
                    "ReplaceAdvanceInitEditPlugin_12", APPPARAM, new Object[0]), result));
        }
        // The refresh runs after both outcomes, so the form reloads what the business call stored,
        // including the status that checkIsInitEnd reads.
        getView().invokeOperation("refresh");

    }

    /**
     * 检验数据是否正确
     * @return
     */
    public boolean checkData(){
        // 启用高级替代没有勾选时不允许执行初始化操作
        if(!(boolean)getModel().getValue("isstartadvance")){
            getView().showTipNotification(ResManager.loadKDString("未勾选字段“启用高级替代”，不允许执行初始化操作。",
                    "ReplaceAdvanceInitEditPlugin_02", APPPARAM, new Object[0]));
            return false;
        }
        // 其他个性化处理没有勾选不允许执行高级替代初始化
        if(!(boolean)getModel().getValue("otherextdeal")){
            getView().showTipNotification(ResManager.loadKDString("未勾选字段“其他个性化处理”，不允许执行初始化操作。",
                    "ReplaceAdvanceInitEditPlugin_03", APPPARAM, new Object[0]));
            return false;
        }
        // Per row, both field numbers must be present and neither seen before. One set holds
        // replacement and main numbers together, so a value is a duplicate if it appeared earlier
        // as either kind, or as this row's replacement number. Example: if row 1 pairs repunit
        // with unit, a row 2 whose replacement number is unit fails.
        DynamicObjectCollection entryColl = getModel().getEntryEntity("entryentity");
        if(entryColl != null && !entryColl.isEmpty()){
            Set<String> repSet = new HashSet<>(16);
            // 执行效验
            for(int i = 0; i < entryColl.size(); i++){
                DynamicObject entry = entryColl.get(i);
                // 替代物料分录字段编码
                String repFieldNumber = entry.getString("repentryfieldnumber");
                // 主物料分录字段编码
                String mainFieldNumber = entry.getString("mainentryfieldnumber");
                if(StringUtils.isEmpty(repFieldNumber)){
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("第“%1$s”行分录的“替代物料分录字段编码”为空。",
                                    "ReplaceAdvanceInitEditPlugin_05", APPPARAM, new Object[0]), i+1));
                    return false;
                }
                if(StringUtils.isEmpty(mainFieldNumber)){
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("第“%1$s”行分录的“主物料分录字段编码”为空。",
                                    "ReplaceAdvanceInitEditPlugin_06", APPPARAM, new Object[0]), i+1));
                    return false;
                }
                // 校验重复数据
                if(!repSet.add(repFieldNumber)){
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("第“%1$s”行分录的替代物料分录字段编码“%2$s”存在重复数据，不允许操作。",
                                    "ReplaceAdvanceInitEditPlugin_07", APPPARAM, new Object[0]),
                                 i+1, repFieldNumber));
                    return false;
                }
                if(!repSet.add(mainFieldNumber)){
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("第“%1$s”行分录的主物料分录字段编码“%2$s”存在重复数据，不允许操作。",
                                    "ReplaceAdvanceInitEditPlugin_08", APPPARAM, new Object[0]),
                            i+1, mainFieldNumber));
                    return false;
                }
            }
        }else{
            // 替代方案字段升级设置分录数据
            getView().showTipNotification(
                    ResManager.loadKDString("未设置替代方案字段升级设置分录数据，不允许执行初始化操作。",
                            "ReplaceAdvanceInitEditPlugin_04", APPPARAM, new Object[0]));
            // An empty or missing grid also blocks initialization, since there would be nothing to
            // upgrade.
            return false;
        }
        return true;
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // After initentrydata completes, the grid is rebuilt from current metadata by
        // initEntryColumn.
        if ("initentrydata".equals(key)) {
            initEntryColumn();
        }
    }

    /**
     * Field names that never appear in the grid: initEntryColumn drops existing rows that use them
     * and never adds them.
     */
    public Set<String> unFieldSet(){
        Set<String> fieldSet = new HashSet<>(16);
        fieldSet.add("id");
        fieldSet.add("seq");
        // 使用比例
        fieldSet.add("repuseratio");
        return fieldSet;
    }

    /**
     * 替代物料和主物料字段对应
     * @return
     */
    public Map<String,String> buildFieldMap(){
        // Keys are replacement-entry fields and values their main-entry counterparts. buildRow
        // fills the main side only for keys found here and flags those rows issysset, and
        // beforeDoOperation then refuses to delete them.
        Map<String,String> map = new HashMap<>(16);
        // 优先级
        map.put("reppriority", "priority");
        // 物料
        map.put("repmaterial", "material");
        // 辅助属性
        map.put("repauxpty", "auxpty");
        // 使用版本
        map.put("repbomversion", "bomversion");
        // 是否替代
        map.put("isrep", "isreplace");
        // 物料替代单位
        map.put("repunit", "unit");
        // 替代比例
        map.put("repreplaceratio", "replaceratio");
        // 分子
        map.put("repmole", "mole");
        // 分母
        map.put("repdeno", "deno");
        // 生效日期
        map.put("repeffectdate", "entryeffectdate");
        // 失效日期
        map.put("repinvaliddate", "entryinvaliddate");
        // 定额损耗
        map.put("repfixscrap", "entryfixscrap");
        // 损耗率
        map.put("repscraprate", "entryscraprate");
        // 计量方式
        map.put("repqtytype", "entryqtytype");
        return map;
    }

    /**
     * 初始化分录数据
     */
    public void initEntryColumn(){
        // 获取实体中所有字段
        Map<String, IDataEntityProperty> repEntryFields =
                EntityUtils.getEntityEntryFields("mpdm_replaceplan", "repmaterentry");
        Map<String, IDataEntityProperty> mainEntryFields =
                EntityUtils.getEntityEntryFields("mpdm_replaceplan", "mainmaterentry");
        // 排除不处理的字段
        Set<String> notInsertColumnSet = this.unFieldSet();
        // 替代物料和主物料字段对应
        Map<String, String> standFieldMap = buildFieldMap();
        // 分录中已经存在的字段
        Set<String> existsFieldNumberSet = new HashSet<>(16);
        DynamicObjectCollection coll = getModel().getEntryEntity("entryentity");
        /*获取模型开始设置值*/
        getModel().beginInit();
        // 现有分录中数据处理，如果现存分录中有实体上不存在字段或排除字段，则去除这个分录字段。
        if(!coll.isEmpty()){
            // A row is kept when its replacement field number is non-empty, exists in
            // repmaterentry and is not excluded, and kept numbers go into existsFieldNumberSet so
            // they are not added twice. Rows are removed after the loop, not during it, because
            // coll is being iterated.
            Set<DynamicObject> removeSet = new HashSet<>(16);
            for(DynamicObject dy : coll){
                String fieldNumber = dy.getString("repentryfieldnumber");
                if(StringUtils.isEmpty(fieldNumber) || repEntryFields.get(fieldNumber) == null ||
                        notInsertColumnSet.contains(fieldNumber)){
                    removeSet.add(dy);
                }else{
                    existsFieldNumberSet.add(fieldNumber);
                }

                /*主物料分录字段编码在主物料分录中不存在时，清空该行的编码和名称*/
                String mainFieldNumber = dy.getString("mainentryfieldnumber");
                // A main field number that is missing from mainmaterentry is cleared together with
                // its name, but the row stays, and checkData rejects it until a main field is
                // chosen.
                if(!StringUtils.isEmpty(mainFieldNumber) && mainEntryFields.get(mainFieldNumber) == null){
                    dy.set("mainentryfieldnumber","");
                    dy.set("mainentryfieldname","");
                }
            }
            // 移除不确定数据
            if(!removeSet.isEmpty()){
                for(DynamicObject dy : removeSet){
                    coll.remove(dy);
                }
            }
        }
        // 获取需要插入的数据
        List<String> addFields = getAddFieldNumberSet(existsFieldNumberSet, repEntryFields, notInsertColumnSet);
        if(addFields != null && !addFields.isEmpty()){
            // 进行分录插入开始行标
            int rowIndex = coll.size();
            // 批量创建行
            getModel().batchCreateNewEntryRow("entryentity", addFields.size());
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("mpdm_replaceplan");
            for(String field : addFields){
                this.buildRow(mainType, rowIndex, field, standFieldMap);
                rowIndex++;
            }
        }
        /*获取模型结束设置值*/
        getModel().endInit();
        // 全局刷新分录数据
        getView().updateView("entryentity");
    }

    /**
     * 判断是否初始化完成
     */
    private boolean checkIsInitEnd(){
        // Treats the initstatus value "C" as completed; every status gate in beforeDoOperation
        // rests on this one comparison.
        return "C".equals(getModel().getValue("initstatus").toString());
    }

    /**
     * 检查用户是否有那个高级替代初始化单据的权限
     *
     * @return 权限结果标识
     */
    public boolean checkHasPermissionAuth(String permissItemId) {
        // The user and organization come from the current request, and the check is made for app
        // mpdm and form mpdm_replaceadvanceinit with the given permission item.
        RequestContext requestContext = RequestContext.get();
        // 获取当前用户ID
        long userID = requestContext.getCurrUserId();
        //当前组织
        long orgId = requestContext.getOrgId();
        // 获取有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID,
                BizAppServiceHelp.getAppIdByAppNumber("mpdm"),
                "mpdm_replaceadvanceinit", permissItemId);
        // The check passes when the user holds the right in all organizations or the current
        // organization is among those returned.
        if (!hasPermOrgResult.hasAllOrgPerm() && !hasPermOrgResult.getHasPermOrgs().contains(orgId)) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * 根据分录中已存在字段设置返回需要添加的字段
     *
     * @param existsFieldNumberSet
     * @param allFields
     * @param notInsertColumnSet
     * @return
     */
    public List<String> getAddFieldNumberSet(Set<String> existsFieldNumberSet, Map<String,
            IDataEntityProperty> allFields, Set<String> notInsertColumnSet) {
        // Builds and returns a new list; none of the input collections is changed.
        List<String> addList = new ArrayList<>(16);
        for (String field : allFields.keySet()) {
            if (existsFieldNumberSet.contains(field) || notInsertColumnSet.contains(field)) {
                continue;
            }
            addList.add(field);
        }
        return addList;
    }

    /**
     * 构造行信息数据
     * @param dataEntityType
     * @param rowIndex
     * @param signid
     * @param standFieldMap
     */
    private void buildRow(MainEntityType dataEntityType, int rowIndex, String signid, Map<String, String> standFieldMap) {
        // signid is a replacement-entry field name resolved on the bill entity type, and its
        // display name becomes the row's replacement field name.
        DynamicProperty findProperty = (DynamicProperty)dataEntityType.findProperty(signid);
        // 替代物料分录字段编码
        getModel().setValue("repentryfieldnumber", signid, rowIndex);
        //替代物料分录字段名称
        LocaleString signName = findProperty.getDisplayName();
        getModel().setValue("repentryfieldname", signName, rowIndex);
        //对应的主物料分录字段编码
        String mainFieldNumber = standFieldMap.get(signid);
        // Rows with no mapping keep an empty main field and no issysset flag, so the user must
        // pick a main field and may delete the row; e.g. repunit maps to unit and gets both names
        // and the flag.
        if(mainFieldNumber != null && !"".equals(mainFieldNumber)){
            //设置主物料分录字段编码
            getModel().setValue("mainentryfieldnumber", mainFieldNumber, rowIndex);
            findProperty = (DynamicProperty)dataEntityType.findProperty(mainFieldNumber);
            signName = findProperty.getDisplayName();
            // 设置主物料分录字段名称
            getModel().setValue("mainentryfieldname", signName, rowIndex);
            // 设置是系统预置数据
            getModel().setValue("issysset", true, rowIndex);
        }
    }

    /**
     * 单击事件
     */
    @Override
    public void click(EventObject event) {
        super.click(event);
        // Returns early when there is no event, no view, or the source is not a control with a
        // key. Each column passes its own key, so closedCallBack knows which column to fill.
        if (event == null) {
            return;
        }
        Object srcObj = event.getSource();
        Control srcC = srcObj instanceof  Control ? (Control)srcObj : null;
        String srcKey = srcC == null ? null : srcC.getKey(); //触发事件的控件名
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        if (srcKey == null) {
            return;
        } else {
            switch (srcKey) {
                case "repentryfieldnumber" : {
                    openFieldSelect(srcKey);
                    break;
                }
                case "mainentryfieldnumber" : {
                    openFieldSelect(srcKey);
                    break;
                }
            }
        }
    }

    /**
     * 打开物料字段选择表格
     */
    public void openFieldSelect(String fieldNumber) {
        String entryEntity = "entryentity";
        // The picker opens only when the grid has a current row, because closedCallBack writes the
        // chosen field into that same current row.
        int row =  getModel().getEntryCurrentRowIndex(entryEntity);
        MainEntityType billMainType = EntityMetadataCache.getDataEntityType("mpdm_replaceplan");
        //单据字段选择界面的建树参数
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(billMainType);
        // The tree leaves out the primary key and keeps only physical fields of mpdm_replaceplan.
        parameter.setIncludePKField(false);
        parameter.setOnlyPhysicsField(true);
        if (row >= 0) {
            // The replacement column browses repmaterentry, and any other key browses
            // mainmaterentry.
            TreeNode srcBillNode = this.buildBillTreeNodes(parameter,
                    "repentryfieldnumber".equals(fieldNumber) ?
                                                        "repmaterentry" : "mainmaterentry");
            String nodesJson = SerializationUtils.toJsonString(srcBillNode);
            this.showBillFieldForm(nodesJson, fieldNumber);
        }
    }
    /**
     * 显示物料字段界面
     */
    private void showBillFieldForm(String nodesJson, String custumparam) {
        FormShowParameter showParameter = new FormShowParameter();
        //单据字段选择界面
        showParameter.setFormId("mpdm_billfieldselect");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        // The close callback carries the column key as its action id, and the serialized tree
        // reaches mpdm_billfieldselect under the treenodes parameter.
        showParameter.setCloseCallBack(new CloseCallBack(this, custumparam));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * 构造字段信息树
     *
     * @param parameter 树参数
     * @return 字段信息
     */
    private TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter, String entryEntity) {
        MainEntityType mainType = parameter.getMainType();
        // The root has an empty id, which orphaned nodes take as their parent id below.
        TreeNode billNode = new TreeNode("", mainType.getName(), mainType.getDisplayName().toString());
        billNode.setIsOpened(true);
        // 获取实体中所有分录字段
        Map<String, IDataEntityProperty> entryFields =
                EntityUtils.getEntityEntryFields("mpdm_replaceplan", entryEntity);
        // 获取字段
        List<TreeNode> fldNodes = BillFieldEntityHelper.buildFldCalTreeNodes(parameter);
        List<TreeNode> removeNodes = new ArrayList<>(16);
        // 移除分录中不存在的字段
        for(TreeNode node : fldNodes){
            String id = node.getId();
            // Nodes whose id is a field of the entry are kept. Any other id survives only if it
            // starts with the entry name and has at most two dot-separated parts; e.g. for
            // repmaterentry, an unlisted repmaterentry.x stays, while repmaterentry.x.y and an
            // unlisted id with another prefix are dropped.
            if(entryFields.get(id) == null){
                if(!id.startsWith(entryEntity)){
                    removeNodes.add(node);
                }else{
                    String[] split = id.split("[.]");
                    if(split.length > 2){
                        removeNodes.add(node);
                    }
                }

            }
        }
        // 移除不存在字段
        fldNodes.removeAll(removeNodes);
        Map<String, TreeNode> nodeMap = new HashMap<>(16);
        //按节点标识缓存
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }
        // A kept node goes under its parent when that parent was also kept, and otherwise directly
        // under the root, so filtering out a parent does not lose its children.
        for (TreeNode node : fldNodes) {
            TreeNode parentNode = nodeMap.get(node.getParentid());
            //没有父节点时挂到根节点下
            if (parentNode == null) {
                node.setParentid(billNode.getId());
                billNode.addChild(node);
            }else {
                parentNode.addChild(node);
            }
        }
        return billNode;
    }

    /**
     * 弹出界面关闭后的事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Only picks from the two field-number columns are handled, and null return data, as from
        // a picker closed without a choice, changes nothing.
        if ("repentryfieldnumber".equals(actionId) || "mainentryfieldnumber".equals(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                String fieldNumber = (String)returnData;
                String entityNumber = "mpdm_replaceplan";
                String entityNumber1 = "mainmaterentry";
                String entityNumber2 = "repmaterentry";
                String fieldCaption;
                int row = getModel().getEntryCurrentRowIndex("entryentity");
                String numberField = actionId;
                String nameField = this.getFieldNameByNumber(numberField);
                // 去除单据编码前缀
                String p = entityNumber + ".";
                if (fieldNumber.startsWith(p)) {
                    fieldNumber = fieldNumber.replace(p, "");
                }
                // 去除主物料分录编码前缀
                p = entityNumber1 + ".";
                if (fieldNumber.startsWith(p)) {
                    fieldNumber = fieldNumber.replace(p, "");
                }
                // 去除替代物料分录编码前缀
                p = entityNumber2 + ".";
                if (fieldNumber.startsWith(p)) {
                    fieldNumber = fieldNumber.replace(p, "");
                }

                // The caption is looked up on the bill by the bare field name, and both number and
                // name are written to the grid's current row, the same row openFieldSelect
                // checked.
                fieldCaption = EntityUtils.getFieldName(entityNumber, fieldNumber);
                getModel().setValue(numberField, fieldNumber, row);
                getModel().setValue(nameField, fieldCaption, row);
            }
        }
    }

    public String getFieldNameByNumber(String fieldNumber){
        // Maps a number column to its name column; any key other than repentryfieldnumber yields
        // mainentryfieldname.
        return "repentryfieldnumber".equals(fieldNumber) ? "repentryfieldname": "mainentryfieldname";
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change entry is read, and an empty change set or an unchanged value does
        // nothing.
        if (changeSet.length <= 0) {
            return;
        }
        Object oldValue = changeSet[0].getOldValue();
        Object newValue = changeSet[0].getNewValue();
        int rowIndex = changeSet[0].getRowIndex();

        // 如果新老值相等时，不触发事件
        if (Objects.equals(oldValue, newValue)) {
            return;
        }

        // Clearing either field-number cell, to null or empty text, also blanks the name cell of
        // the same row so the pair stays consistent.
        if ( ("repentryfieldnumber".equals(proName) || "mainentryfieldnumber".equals(proName))
                && (newValue == null || "".equals(newValue.toString()))) {
            // 设置名称字段为空。
            getModel().setValue(getFieldNameByNumber(proName), "", rowIndex);
        }

    }

}
