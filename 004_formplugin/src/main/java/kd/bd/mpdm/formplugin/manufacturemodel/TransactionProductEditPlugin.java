/*
 * Handles the edit form of an mpdm_transactproduct record: on new data it fills the transaction
 * type and applies domain-based visibility, and field changes reset dependent fields such as
 * product type, BOM types, stock materials and procedure options. Save and submit go through a
 * two-step check: when the record has isfault ticked and another record of the same creation
 * organization and transaction type already has it, the operation is cancelled and a prompt is
 * shown. A Yes answer clears the other flags and runs the operation again with an option carrying
 * KEY_FLAG, which skips the check. beforeF7Select filters the conversion rule lookup by the chosen
 * purbillmakemethod.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.transactproduct.helper.TransactProductEditHelper;
import kd.bd.mpdm.common.utils.MulBaseDataUtils;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 产品生产事务类型新增界面插件类
 *
 */
public class TransactionProductEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    /**
     * 统一功能工具类
     */
    private OMUtil omUtil = new OMUtil();
    /**
     * 统一参数对象
     */
    private OMParameter omp = new OMParameter();

    /**
     * KEY_FLAG names the option variable that marks an operation the user has already confirmed;
     * its presence makes isFirstDoPayment return false.
     */
    public static final String MPDM_TRANSACTPRODUCT = "mpdm_transactproduct";
    public static final String KEY_CREATEORG = "createorg";
    public static final String KEY_ISFAULT = "isfault";
    public static final String KEY_TRANSACTIONTYPE = "transactiontype";
    public static final String KEY_FLAG = "flag";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The domain check below reads the transactiontype value set by this helper.
        TransactProductEditHelper.setBizTypeValue(view, model, "transactiontype");
        TransactProductEditHelper.setVisibleByDomain(view, model);

        // The tabpageap5 tab is hidden only when the form id is mpdm_transactproduct; other forms
        // using this plugin keep it.
        if (MPDM_TRANSACTPRODUCT.equals(view.getFormShowParameter().getFormId())) {
            view.setVisible(false, new String[]{"tabpageap5"});
        }
        // 领域为7时设置倒冲时间、备料方式的默认值
        DynamicObject biztype = (DynamicObject) this.getModel().getValue("transactiontype");
        if (biztype != null) {
            String domain = biztype.getString("domain");
            if ("7".equals(domain)) {
                this.getModel().setValue("backflushtime", "B");
                this.getModel().setValue("stockmaterials", "C");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Domain-based visibility is applied again after data binding, for records that are opened
        // rather than newly created.
        TransactProductEditHelper.setVisibleByDomain(this.getView(), this.getModel());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change row is read, and only the transactiontype case uses its new value.
        ChangeData changeData = e.getChangeSet()[0];
        switch (key) {
            case "isprocedure":
                this.procedureChange();
                break;
            case "transactiontype":
                TransactProductEditHelper.setVisibleByDomain(this.getView(), this.getModel());
                Object newValue = changeData.getNewValue();
                // The new value is null when the type is cleared; setProductType then leaves
                // producttype as it is.
                DynamicObject dy = (DynamicObject) newValue;
                setProductType(dy);
                break;
            case "isinnerprocess":
                this.isInnerProcessChanged();
                break;
            case "bomexpandconfig":
                this.bomexpandconfigChanged();
                break;
            case "executionmode":
                break;
            case "purbillmakemethod":
                break;
            case "isautomake":
                break;
            default:
                break;
        }
    }

    private void setProductType(DynamicObject dy) {
        if (dy != null) {
            String number = dy.getString("number");
            // Type numbers 401, 402 and 403 map to producttype A, B and C, passed as char values;
            // any other number leaves producttype unchanged.
            switch (number) {
                case "401":
                    this.getView().getModel().setValue("producttype", 'A');
                    break;
                case "402":
                    this.getView().getModel().setValue("producttype", 'B');
                    break;
                case "403":
                    this.getView().getModel().setValue("producttype", 'C');
                    break;
                default:
                    break;
            }
        }
    }

    private void bomexpandconfigChanged() {
        DynamicObject bomexpandconfig = (DynamicObject) getModel().getValue("bomexpandconfig");
        if (bomexpandconfig == null) {
            getModel().setValue("bomtypes", null);
        } else {
            // Loads only the config's number and its entry BOM types, matched by the chosen
            // config's primary key.
            DynamicObject expandconfig = BusinessDataServiceHelper.loadSingle("mpdm_bomexpandconfig",
                    "number,entryentity,entryentity.bomtype",
                    new QFilter[]{new QFilter("id", "=", bomexpandconfig.getPkValue())});
            DynamicObjectCollection entryentity = expandconfig.getDynamicObjectCollection("entryentity");
            if (!entryentity.isEmpty()) {
                List<DynamicObject> bomTypeList = new ArrayList<>(16);
                for (DynamicObject entry : entryentity) {
                    // Entries without a BOM type are skipped; if every entry lacks one, bomtypes
                    // gets an empty collection rather than null.
                    if (entry.getDynamicObject("bomtype") != null) {
                        bomTypeList.add(entry.getDynamicObject("bomtype"));
                    }
                }
                // MulBaseDataUtils builds the multi-select value from the collected mpdm_bomtype
                // objects, replacing whatever bomtypes held before.
                getModel().setValue("bomtypes",
                        MulBaseDataUtils.getMulBaseDataDyColl("mpdm_transactproduct",
                                bomTypeList.toArray(new DynamicObject[] {}), "bomtypes", "mpdm_bomtype"));
            } else {
                getModel().setValue("bomtypes", null);
            }
        }
    }

    private void procedureChange() {
        boolean flag = (boolean) this.getModel().getValue("isprocedure");
        this.getView().setEnable(flag, new String[]{"isgentechnis"});
        if (flag) {
            // When ticked, the procedure fields are enabled, executionmode takes omp's default and
            // becomes required, and isgentechnis is ticked.
            getView().setEnable(Boolean.TRUE, new String[]{"isprecedingprocess", "executionmode", "conversionrule", "isgentechnis"});
            this.getModel().setValue("executionmode", omp.getDefaultValue("executionmode"));
            //必录
            this.omUtil.setMustInput(this.getView(), Boolean.TRUE, new String[]{"executionmode"});
            this.getModel().setValue("isgentechnis",true);
        } else {
            // When unticked, the dependent fields are disabled, isprecedingprocess returns to
            // omp's default, three fields are emptied and executionmode stops being required, so
            // the emptied executionmode does not block saving.
            this.omUtil.setEnable(this.getView(), Boolean.FALSE, new String[]{"conversionrule", "automaketime", "isautomake", "executionmode", "proctransmaketime", "purbillmakemethod", "isprecedingprocess"});
            this.getModel().setValue("isprecedingprocess", omp.getDefaultValue("isprecedingprocess"));
            this.setModelValueIsNull("executionmode", "proctransmaketime", "purbillmakemethod");
            //非必录
            this.omUtil.setMustInput(this.getView(), Boolean.FALSE, new String[]{"executionmode"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"isgentechnis"});
            this.getModel().setValue("isgentechnis",false);
        }
    }

    private void isInnerProcessChanged() {
        boolean isinnerprocess = (boolean) this.getModel().getValue("isinnerprocess");
        // The writes sit between beginInit and endInit, and updateView then refreshes both fields
        // on screen. Example: ticking isinnerprocess gives stockmaterials C and isproceduremust
        // false; unticking gives A and leaves isproceduremust as it was.
        this.getModel().beginInit();
        if (isinnerprocess) {
            this.getModel().setValue("stockmaterials", "C");
            this.getModel().setValue("isproceduremust", false);
        } else {
            this.getModel().setValue("stockmaterials", "A");
        }
        this.getModel().endInit();
        this.getView().updateView("stockmaterials");
        this.getView().updateView("isproceduremust");
    }

    private void setModelValueIsNull(String... strings) {
        for (String string : strings) {
            this.getModel().setValue(string, null);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 转换规则
        BasedataEdit purBillGenManner = this.getControl("conversionrule");
        // Both lookups get this listener, but beforeF7Select only adds a filter for
        // conversionrule; the transactiontype lookup opens unchanged.
        purBillGenManner.addBeforeF7SelectListener(this);
        // 生产事务类型
        BasedataEdit bizType = this.getControl("transactiontype");
        bizType.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "conversionrule":
                this.setAutoMakeBillTypeFilter(e);
                break;
            default:
                break;
        }
    }

    /**
     * 自动转换规则过滤
     *
     * @param beforeF7SelectEvent
     */
    private void setAutoMakeBillTypeFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 自动生单方式为空时不过滤
        Object purBillMakeMethod = this.getModel().getValue("purbillmakemethod");
        if (purBillMakeMethod == null) {
            return;
        }
        // omp turns the method value into a filter; a null filter leaves the lookup's list filter
        // as it was.
        QFilter autoMakeBillTypeQfilter = this.omp.getAutoMakeBillTypeQfilter(purBillMakeMethod.toString());
        if (autoMakeBillTypeQfilter != null) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(autoMakeBillTypeQfilter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // Save and submit share the same default-flag check; other operations pass through
            // untouched.
            case "save":
            case "submit":
                this.beforeSaveOrSubmit(args, operate);
                break;
            default:
                break;
        }
    }

    /**
     * 保存/提交前检查同组织同事务类型是否已有默认记录
     *
     * @param args
     * @param operate
     */
    private void beforeSaveOrSubmit(BeforeDoOperationEventArgs args, FormOperate operate) {
        // The check runs only when isfault is ticked and only on the first attempt, before the
        // user has confirmed.
        if (isFirstDoPayment(operate)) {
            DynamicObject createorgInfo = (DynamicObject) getModel().getValue("createorg");
            DynamicObject transactiontypeInfo = (DynamicObject) getModel().getValue("transactiontype");
            // Looks for other flagged records of the same creation organization and transaction
            // type; the number filter leaves out this record itself.
            QFilter[] filters = new QFilter[]{new QFilter(KEY_CREATEORG, "=", createorgInfo.getPkValue()),
                    new QFilter(KEY_TRANSACTIONTYPE, "=", transactiontypeInfo.getPkValue()),
                    new QFilter(KEY_ISFAULT, "=", "1"),
                    new QFilter("number", "!=", getModel().getValue("number"))};

            DynamicObject[] cols = BusinessDataServiceHelper.load(MPDM_TRANSACTPRODUCT, "id,number,isfault", filters);
            // A record whose status is "C" skips the prompt even when another flagged record
            // exists.
            if (cols.length > 0 && (!"C".equals(getModel().getValue("status")))) {
                // The callback id is the operation key, so confirmCallBack knows whether to run
                // save or submit again.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(operate.getOperateKey(), this);
                String msg = ResManager.loadKDString("创建组织（%1$s）已设置默认的%2$s事务类型，是否需要重新设置？",
                        "TransactionProductEditPlugin_2", "bd-mpdm-formplugin", new Object[0]);
                String orgName = createorgInfo.getString("name");
                String biztypeName = transactiontypeInfo.getString("name");
                this.getView().showConfirm(String.format(msg, orgName, biztypeName), MessageBoxOptions.YesNo,
                        ConfirmTypes.Default, confirmCallBacks);
                // The current attempt is cancelled; the save or submit only runs again from
                // confirmCallBack after a Yes answer.
                args.setCancel(true);
                operate.getOption().setVariableValue(KEY_FLAG, "true");
            }

        }
        // When isfault is ticked it is written false and then true, ending with the same value;
        // this happens on every save and submit, including the confirmed second run.
        if (Boolean.TRUE.equals(getModel().getValue("isfault"))) {
            this.getModel().setValue("isfault", Boolean.FALSE);
            this.getModel().setValue("isfault", Boolean.TRUE);
        }

    }

    /**
     * 判断是否第一次进行提交/保存操作
     *
     * @param operate
     * @return
     */
    private boolean isFirstDoPayment(FormOperate operate) {
        // afterConfirm only receives the variable's value; the result depends on isfault and on
        // whether KEY_FLAG is present. Example: a first Save with isfault ticked gives true; the
        // second run from confirmCallBack carries KEY_FLAG and gives false.
        RefObject<String> afterConfirm = new RefObject<>();
        // 勾选上了默认事务单据，且是第一次进行提交/保存操作
        return (Boolean) getModel().getValue(KEY_ISFAULT)
                && !operate.getOption().tryGetVariableValue(KEY_FLAG, afterConfirm);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        // Only a Yes answer to a save or submit prompt proceeds; No leaves this record unsaved and
        // the other flags untouched.
        if (("save".equals(event.getCallBackId()) || "submit".equals(event.getCallBackId())) && event.getResult() == MessageBoxResult.Yes) {
            // A new option carrying KEY_FLAG, so beforeSaveOrSubmit skips the check when the
            // operation is invoked again.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue(KEY_FLAG, "true");
            DynamicObject createorgInfo = (DynamicObject) getModel().getValue("createorg");
            DynamicObject transactiontypeInfo = (DynamicObject) getModel().getValue("transactiontype");
            // Unlike the query before saving, this filter does not exclude the current number, so
            // a stored copy of this record with isfault "1" is cleared too before the form saves
            // it again.
            QFilter[] filters = new QFilter[]{new QFilter(KEY_CREATEORG, "=", createorgInfo.getPkValue()),
                    new QFilter(KEY_TRANSACTIONTYPE, "=", transactiontypeInfo.getPkValue()),
                    new QFilter(KEY_ISFAULT, "=", "1")};

            DynamicObject[] cols = BusinessDataServiceHelper.load(MPDM_TRANSACTPRODUCT, "id,number,isfault", filters);
            List<DynamicObject> saveList = new ArrayList<>(cols.length);
            for (DynamicObject info : cols) {
                info.set("isfault", "0");
                saveList.add(info);
            }

            DynamicObject[] saveLi = new DynamicObject[saveList.size()];
            for (int i = 0; i < saveList.size(); i++) {
                saveLi[i] = saveList.get(i);
            }
            // The other flags are cleared and saved first; invokeOperation then runs save or
            // submit again, storing this record with isfault still ticked.
            SaveServiceHelper.save(saveLi);
            this.getView().invokeOperation(event.getCallBackId(), operateOption);
        }
    }
}
