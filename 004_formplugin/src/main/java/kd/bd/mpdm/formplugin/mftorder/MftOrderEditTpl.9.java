package kd.bd.mpdm.formplugin.mftorder;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Joiner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import kd.bd.mpdm.common.enums.DomainEnum;
import kd.bd.mpdm.common.mftorder.enums.PrecisionAccountEnum;
import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.DomainIgnoreValSeUtil;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;

import org.apache.commons.collections.CollectionUtils;

public class MftOrderEditTpl extends AbstractBillPlugIn
        implements ClickListener, RowClickEventListener, BeforeF7SelectListener {
    private void checkPlanDate(BeforeDoOperationEventArgs e) {
        DynamicObject dept = (DynamicObject) this.getModel().getValue("org");
        Map<Integer, Date> mapStart = new HashMap<>();
        Map<Integer, Date> mapEnd = new HashMap<>();
        List<Integer> startlist = new ArrayList<>(16);
        List<Integer> startDateNulllist = new ArrayList<>(16);
        List<Integer> endlist = new ArrayList<>(16);
        List<Integer> endDateNulllist = new ArrayList<>(16);
        boolean isShowMessage = false;
        Date workDate;
        // 缓存生产日历查询结果，供各分录行复用
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for (int i = 0; i < this.getModel().getEntryRowCount("treeentryentity"); ++i) {
            Date planBeginTime = (Date) this.getModel().getValue("planbegintime", i);
            Date planEndTime = (Date) this.getModel().getValue("planendtime", i);
            if (planBeginTime != null && planEndTime != null) {
                // The planned time passes when it falls on the same day as the nearest work date.
                // The time of day is ignored in this check. A row is checked only when both its
                // begin and end times are filled.
                workDate = CalendarUtils.getRecentleWorkDateNew(dept, planBeginTime, calendarInfoMap);
                if (null == workDate) {
                    // The message shows 1-based row numbers, while the maps use the 0-based index
                    // i.
                    startDateNulllist.add(i + 1);
                    mapStart.put(i, workDate);
                    isShowMessage = true;
                } else if (!CalendarUtils.compateDateAccurateDay(planBeginTime, workDate)) {
                    startlist.add(i + 1);
                    mapStart.put(i, workDate);
                    isShowMessage = true;
                }

                workDate = CalendarUtils.getRecentleWorkDateNew(dept, planEndTime, calendarInfoMap);
                if (null == workDate) {
                    endDateNulllist.add(i + 1);
                    mapEnd.put(i, workDate);
                    isShowMessage = true;
                } else if (!CalendarUtils.compateDateAccurateDay(planEndTime, workDate)) {
                    // 如果计划完工时间 非工作日，取计划完工时间最近的工作日
                    endlist.add(i + 1);
                    mapEnd.put(i, workDate);
                    isShowMessage = true;
                }
            }
        }
        if (isShowMessage) {
            StringBuilder errMsg = new StringBuilder();
            if (startlist.size() > 0) {
                StringJoiner stringJoiner = new StringJoiner("、");
                startlist.forEach(t -> {
                    stringJoiner.add(String.valueOf(t));
                });
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行分录的计划开工时间不在工作日。",
                        "MftOrderEditTpl_62", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }

            if (endlist.size() > 0) {
                StringJoiner stringJoiner = new StringJoiner("、");
                endlist.forEach(t -> {
                    stringJoiner.add(String.valueOf(t));
                });
                errMsg.append(String.format(ResManager.loadKDString("第%1$s行分录的计划完工时间不在工作日。",
                        "MftOrderEditTpl_63", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }

            if (startDateNulllist.size() > 0) {
                StringJoiner stringJoiner = new StringJoiner("、");
                startDateNulllist.forEach(t -> {
                    stringJoiner.add(String.valueOf(t));
                });
                errMsg.append(String.format(ResManager.loadKDString(
                                "第%1$s行分录未找到生产组织设置的生产日历或计划开工时间不在日历设置中日历的有效期范围内。",
                        "MftOrderEditTpl_64", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }

            if (endDateNulllist.size() > 0) {
                StringJoiner stringJoiner = new StringJoiner("、");
                endDateNulllist.forEach(t -> {
                    stringJoiner.add(String.valueOf(t));
                });
                errMsg.append(String.format(ResManager.loadKDString(
                                "第%1$s行分录未找到生产组织设置的生产日历或计划完工时间不在日历设置中日历的有效期范围内。",
                        "MftOrderEditTpl_65", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                errMsg.append("\n");
            }

            errMsg.append(ResManager.loadKDString("是否按当前日期继续提交？", "MftOrderEditTpl_17",
                "bd-mpdm-formplugin", new Object[0]));

            // Only rows whose begin or end date needs attention are stored, keyed by their 0-based
            // row index. The value is either the nearest work date or null when no calendar date
            // was found. The maps are kept in the page cache so that confirmCallBack can apply
            // them after the dialog closes.
            this.getPageCache().put("mapStart", JSON.toJSONString(mapStart));
            this.getPageCache().put("mapEnd", JSON.toJSONString(mapEnd));
            FormOperate source = (FormOperate) e.getSource();
            RefObject<String> afterConfirm = new RefObject();
            // The afterconfirm option is set only by the resubmit in confirmCallBack. When it is
            // present, the dates are still checked, but no dialog is shown and submit goes ahead.
            if (!source.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("checkPlanDate", this);
                this.getView().showConfirm(errMsg.toString(), MessageBoxOptions.YesNo, listener);
                // This first submit is cancelled. confirmCallBack issues submit again once the
                // user answers.
                e.setCancel(true);
                return;
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("checkPlanDate".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            // After the JSON round trip the map keys come back as strings and the dates as epoch
            // milliseconds, because fastjson writes Date as a long by default. That is why each
            // key goes through Integer.parseInt and each value through new Date(long).
            Map<String, Long> mapStart = (Map) JSON.parse(this.getPageCache().get("mapStart"));
            Map<String, Long> mapEnd = (Map) JSON.parse(this.getPageCache().get("mapEnd"));
            List<Integer> entrySeqList = new ArrayList<>(10);
            for (Map.Entry<String, Long> start : mapStart.entrySet()) {
                int intValue = Integer.parseInt(start.getKey());
                entrySeqList.add(intValue);
            }
            if (CollectionUtils.isNotEmpty(entrySeqList)) {
                // Only the start map supplies these keys, and they are stored whatever the answer.
                // They are 0-based row indexes joined by commas, so flagged rows 1 and 3 are
                // stored as "0,2".
                getView().getPageCache().put("planbegintimeentrySeqList", Joiner.on(",").join(entrySeqList));
            }
            // The prompt asks whether to keep the current dates. Yes keeps them as entered. No
            // overwrites each flagged row with its nearest work date. Either answer leads to a
            // resubmit carrying afterconfirm.
            if (MessageBoxResult.No.equals(result)) {
                for (Map.Entry<String, Long> start : mapStart.entrySet()) {
                    Date startDate = new Date(start.getValue());
                    int intValue = Integer.parseInt(start.getKey());
                    this.getModel().setValue("planbegintime", startDate, intValue);
                }

                for (Map.Entry<String, Long> end : mapEnd.entrySet()) {
                    Date endDate = new Date(end.getValue());
                    int intValue = Integer.parseInt(end.getKey());
                    this.getModel().setValue("planendtime", endDate, intValue);
                }
            }

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");
            this.getView().invokeOperation("submit", operateOption);
        }
    }

    /**
     * This returns null when the header has no material or no plan data exists for its master
     * material in this organisation.
     */
    private DynamicObject getMaterialPlanInfo(int rowindex) {
        DynamicObject mftMaterial = (DynamicObject) this.getModel().getValue("material");
        if (mftMaterial != null) {
            DynamicObject bdmaterial = mftMaterial.getDynamicObject("masterid");
            DynamicObject mftorg = (DynamicObject) this.getModel().getValue("org");
            DynamicObject planInfo = MaterialPlanQueryHelper.getDataCacheByMaterial(bdmaterial, mftorg);
            if (planInfo != null) {
                return planInfo;
            }
        }
        return null;
    }

    // 领料BOM必录
    private boolean checkBOMMustInput(int rowIndex) {
        // The BOM is required only when the row's product type is C and the transaction type's
        // stockmaterials is "A". With no transaction type the answer is false.
        boolean bomMust = false;
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontype");
        if (transactiontype != null) {
            String productType = (String) this.getModel().getValue("producttype", rowIndex);
            if ("C".equals(productType)) {
                long transId = (Long) transactiontype.getPkValue();
                // The referenced transaction type may not have stockmaterials loaded. In that case
                // the full record is fetched by id before reading it.
                if (!transactiontype.containsProperty("stockmaterials")) {
                    transactiontype = TransactionTypeQueryHelper.getDataCacheByID(transId);
                }

                String stockmaterials = transactiontype.getString("stockmaterials");
                if ("A".equals(stockmaterials)) {
                    bomMust = true;
                }
            }
        }

        return bomMust;
    }

    private void autoCreateEntryByBOM(int rowIndex) {
        // The flag is set to "true" here and set back to "false" only at the end of the method.
        this.getPageCache().put("isIgnoreChangeListener", "true");
        // This call runs with deleteentry before the product-type check, so it happens for every
        // product type.
        this.autoChangeCoproduct(rowIndex, "deleteentry");
        String productType = this.getModel().getValue("producttype", rowIndex).toString();
        // 成品类型才能自动获取副产品
        if (!StringUtils.equals("C", productType)) {
            return;
        }
        DynamicObject bom = (DynamicObject) this.getModel().getValue("bomid", rowIndex);
        this.setBomVersion(rowIndex);
        DynamicObject mftOrg = (DynamicObject) this.getModel().getValue("org");
        DynamicObject
                dyntransactiontype =
                (DynamicObject) this.getModel().getValue("transactiontype");
        // The transaction type is read without a null check. stockmaterials "A" is required before
        // any coproduct row is generated.
        String stockMaterials = dyntransactiontype.getString("stockmaterials");
        if (bom != null && bom.getBoolean("iscoproduct")) {
            if ("A".equals(stockMaterials)) {
                BigDecimal mainBaseQty = (BigDecimal) this.getModel().getValue("baseqty", rowIndex);
                DynamicObjectCollection bomentry = bom.getDynamicObjectCollection("copentry");

                for (DynamicObject coproduct : bomentry) {
                    DynamicObject dymftmaterial = (DynamicObject) coproduct.get("copentrymaterial");
                    DynamicObject
                            mftmaterial =
                            MaterialMftQueryHelper.getDataCacheByID(dymftmaterial.getPkValue());
                    // Only materials marked as joint products get a generated row. Other coproduct
                    // entries are skipped.
                    if (mftmaterial.getBoolean("isjointproduct")) {
                        Date expendbomtime = (Date) this.getModel().getValue("expendbomtime", rowIndex);
                        if (null == expendbomtime) {
                            expendbomtime = new Date();
                        }

                        Date copentryvaliddate = coproduct.getDate("copentryvaliddate");
                        Date copentryinvaliddate = coproduct.getDate("copentryinvaliddate");
                        // A coproduct row is created only when the explode time lies within the
                        // entry's validity window, with both ends inclusive. If the row has no
                        // explode time, the current time is used.
                        if (!expendbomtime.before(copentryvaliddate) && !expendbomtime.after(copentryinvaliddate)) {
                            int insertRowIndex = this.getModel().insertEntryRow("treeentryentity", rowIndex);
                            this.getModel().setValue("producttype", "10720".equals(coproduct.getString(
                                    "copentrytype")) ? "A" : "B", insertRowIndex);
                            this.getModel().setValue("material", coproduct.get("copentrymaterial"), insertRowIndex);
                            // This flag is "true" only while supplyrule is copied from the main
                            // row, and is reset right after.
                            this.getPageCache().put("isIgnoreChangeListenerPlan", "true");
                            this.getModel().setValue("supplyrule", this.getModel().getValue("supplyrule", rowIndex),
                                    insertRowIndex);
                            this.getPageCache().put("isIgnoreChangeListenerPlan", "false");
                            // The master material is written to the row first. It is then reloaded
                            // in full, because its base unit, auxiliary unit and precision fields
                            // are read below.
                            DynamicObject material = (DynamicObject) mftmaterial.get("masterid");
                            this.getModel().setValue("materielmasterid", material, insertRowIndex);
                            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());

                            this.setAuxpropLock(material);
                            DynamicObject unitDO = mftmaterial.getDynamicObject("mftunit");
                            this.getModel().setValue("unit", unitDO, insertRowIndex);
                            DynamicObject baseunitDO = material.getDynamicObject("baseunit");
                            DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");
                            int precision = baseunitDO.getInt("precision");
                            String precisionAccount = baseunitDO.getString("precisionaccount");
                            BigDecimal
                                    baseQty =
                                    coproduct.getBigDecimal("copentryqty").multiply(mainBaseQty).setScale(precision,
                                            PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));
                            BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, unitDO);
                            this.getModel().setValue("baseunit", baseunitDO, insertRowIndex);
                            this.getModel().setValue("auxptyunit", auxunitDO, insertRowIndex);
                            this.getModel()
                                    .setValue("producedept", this.getModel().getValue("producedept", rowIndex),
                                            insertRowIndex);
                            this.getModel()
                                    .setValue("tracknumber", this.getModel().getValue("tracknumber", rowIndex),
                                            insertRowIndex);
                            this.getModel().setValue("qty", qty, insertRowIndex);
                            this.getModel().setValue("planqty", qty, insertRowIndex);
                            this.getModel()
                                    .setValue("planbegintime", this.getModel().getValue("planbegintime", rowIndex),
                                            insertRowIndex);
                            this.getModel()
                                    .setValue("planendtime", this.getModel().getValue("planendtime", rowIndex),
                                            insertRowIndex);
                            this.getModel()
                                    .setValue("expendbomtime", this.getModel().getValue("expendbomtime", rowIndex),
                                            insertRowIndex);
                            this.getModel()
                                    .setValue("inwardept", this.getModel().getValue("inwardept", rowIndex),
                                            insertRowIndex);
                            DomainIgnoreValSeUtil.setValue(this.getModel(), "processroute",
                                    this.getModel().getValue("processroute", rowIndex), insertRowIndex,
                                    new String[]{DomainEnum.PROP.getName()});
                            this.getModel()
                                    .setValue("routereplace", this.getModel().getValue("routereplace", rowIndex),
                                            insertRowIndex);
                            this.getModel().setValue("wbs", this.getModel().getValue("wbs", rowIndex), insertRowIndex);
                            this.getModel().setValue("outputoperation", coproduct.get("copentryoperation"),
                                    insertRowIndex);
                            this.getModel().setItemValueByNumber("bomid", bom.getString("number"), insertRowIndex);
                            this.setBomVersion(insertRowIndex);
                            this.setYieldrateAll(insertRowIndex);
                            this.setMaterialInvInfo(insertRowIndex);
                            // The generated row keeps the BOM of the main row. BOM selection is
                            // disabled on that row.
                            this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"bomid"});
                            // 展开产生的行锁住源单号
                            String entitytype = this.getModel().getDataEntityType().getName();
                            // On pom_xmftorder the generated row also takes the source bill
                            // number, and that field is locked.
                            if ("pom_xmftorder".equals(entitytype)) {
                                this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"srcbillno"});
                                this.getModel()
                                        .setValue("srcbillno", this.getModel().getValue("srcbillno", rowIndex),
                                                insertRowIndex);
                            }
                            // On prop_xmftorder the mftorder field is locked on generated rows.
                            if ("prop_xmftorder".equals(entitytype)) {
                                this.getView().setEnable(Boolean.FALSE, insertRowIndex, new String[]{"mftorder"});
                            }
                            DynamicObject entryentity = this.getModel().getEntryRowEntity("treeentryentity",
                                    insertRowIndex);
                            this.fillEntryQualityorg(entryentity, mftOrg, insertRowIndex);
                            if (null != entryentity) {
                                // The auxiliary quantity is recomputed from baseqty in the
                                // auxiliary unit. The grid cell is then refreshed, because this
                                // call works on the entry object rather than through setValue.
                                AuxQtyAndUnitHelper.changeUntAndQty(entryentity, material, auxunitDO, "baseqty",
                                        "baseunit", "auxptyqty");
                                this.getView().updateView("auxptyqty", insertRowIndex);
                            }
                        }
                    }
                }

                // The main row is expanded so the generated coproduct rows are visible under it.
                TreeEntryGrid treeEntryGrid = (TreeEntryGrid) this.getControl("treeentryentity");
                treeEntryGrid.expand(rowIndex);
            }
        }

        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    // 设置版本号
    private void setBomVersion(int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject bom = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "bomid",
                rowIndex);
        DataEntityPropertyCollection properties = model.getEntryEntity("treeentryentity").getDynamicObjectType()
                .getProperties();
        // Not every form using this template has versionid on its entry, so the property is
        // checked before writing. The row gets the BOM's version, or null when the row has no BOM.
        boolean hasVersionId = properties.stream().anyMatch(x -> "versionid".equals(x.getName()));
        if (hasVersionId) {
            model.setValue("versionid", null == bom ? null : bom.get("version"), rowIndex);
        }
    }
}
