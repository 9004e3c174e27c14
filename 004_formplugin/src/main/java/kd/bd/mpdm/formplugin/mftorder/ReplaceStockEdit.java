/*
 * Adds component replacement to the "stockentry" tree grid of stock and component-list bills, and
 * removes it again. Clicking a row copies that row's replacement fields into header mirror fields.
 * The "replacesetbtn" operation checks the linked order, then opens a list of matching replacement
 * plans; the close callback writes the chosen plan onto the selected rows and inserts a child row
 * for each replacement material whose validity window contains the demand date. The
 * "replacedelbtn" operation is handled before it runs: the plug-in checks the selection, resets
 * the main rows and deletes the child rows itself. The page cache keys
 * "isIgnoreChangeListenerReplace" and "isIgnoreChangeMftstock" are set to "true" around batches of
 * programmatic setValue calls and back to "false" afterwards.
 */
package kd.bd.mpdm.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.common.business.AdvanceReplaceStockUtils;
import kd.bd.mpdm.common.ext.IMftStockCallBackInterveneMapper;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Implements RowClickEventListener so that registerListener can attach this plug-in to the
 * "stockentry" grid and receive entryRowClick.
 */
public class ReplaceStockEdit extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Grid column keys for advanced replacement. beforeBindData shows or hides all of them
     * together, based on the advanced-replacement switch.
     */
    public static final String[] ADV_REPLACE_COL = {"entrybyratio", "replaceratio", "repbynum", "grouprepclass", "kittingrepclass"};

    /**
     * Header field keys that mirror ADV_REPLACE_COL in the same order. They are toggled together
     * with the columns in beforeBindData.
     */
    public static final String[] ADV_REPLACE_COL_FIELD = {"entrybyratiofield", "replaceratiofield", "repbynumfield",
        "grouprepclassfield", "kittingrepclassfield"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here means entryRowClick runs for every row click on the stock grid; without
        // it the header mirror fields are never refreshed.
        EntryGrid entryGrid = getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 控制高级替代字段显示/隐藏
        boolean advance = ReplaceUpdateBomUtils.isAdvanceRep();
        this.getView().setVisible(advance, ADV_REPLACE_COL);
        this.getView().setVisible(advance, ADV_REPLACE_COL_FIELD);
        // 非数据库加载的数据补充替代父子关系
        DynamicObject stockEntity = this.getModel().getDataEntity(true);
        boolean isFromDataBase = stockEntity.getDataEntityState().getFromDatabase();
        // Only bills that were not loaded from the database get their replacement parent/child
        // links rebuilt; saved bills keep the links they already have.
        if (!isFromDataBase) {
            MPDMMftGenStocksUtils.updateRepPid(Collections.singletonList(stockEntity));
        }
    }

    /**
     * 选中分录显示替代按钮后面字段的值
     *
     * @param entryentity
     */
    private void showEntryDetial(DynamicObject entryentity) {
        // Marks the following setValue calls as programmatic so that change listeners reading this
        // cache key can skip them. The key is set back to "false" at the end of the method.
        this.getPageCache().put("isIgnoreChangeListenerReplace", "true");
        IDataModel model = getModel();
        // Clears the mirror fields, including the advanced ones, when there is no entry or no
        // selection (getSelectEntryRowIndex returns -1).
        if (entryentity == null || getSelectEntryRowIndex() == -1) {
            model.setValue("replaceplanfield", null);
            model.setValue("priorityfield", null);
            model.setValue("ismainreplacefield", null);
            AdvanceReplaceStockUtils.resetReplaceAdvanceField(getModel());
        } else {
            // The three mirror fields can be edited only while the header "billstatus" value is
            // "A"; for any other status they are disabled but still filled.
            if (StringUtils.equals(getModel().getValue("billstatus").toString(), "A")) {
                setControlState(true);
            } else {
                setControlState(false);
            }

            // Copies plan, priority and main-replace flag from the chosen row into the header;
            // AdvanceReplaceStockUtils does the same for the advanced fields.
            model.setValue("replaceplanfield", entryentity.get("replaceplan"));
            model.setValue("priorityfield", entryentity.get("priority"));
            model.setValue("ismainreplacefield", entryentity.get("ismainreplace"));
            AdvanceReplaceStockUtils.setReplaceAdvanceField(getModel(), entryentity);
        }
        this.getPageCache().put("isIgnoreChangeListenerReplace", "false");
    }

    /**
     * Returns the first entry of the grid's selection array, or -1 when nothing is selected. With
     * a multi-row selection such as {4, 2}, the result is 4; the later rows are ignored.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * Enables or disables only the three basic mirror fields; the advanced header fields are not
     * changed here.
     */
    private void setControlState(boolean flag) {
        this.getView().setEnable(flag, "replaceplanfield", "priorityfield", "ismainreplacefield");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        // Reacts only to the stock grid. It reads the row through getSelectEntryRowIndex, so it
        // always shows the first selected row.
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            DynamicObject entryentity = getModel().getEntryRowEntity("stockentry", getSelectEntryRowIndex());
            showEntryDetial(entryentity);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate)e.getSource();
        // For "deleteentry" on the four listed entity types, deletion is refused while any
        // selected row still has a replacement plan. Such rows must first be released through
        // "replacedelbtn".
        if (StringUtils.equals("deleteentry", op.getOperateKey()) && (StringUtils.equals(getModel().getDataEntityType().getName(),
            "om_componentlist") || StringUtils.equals(getModel().getDataEntityType().getName(),
                "pom_mftstock") || StringUtils.equals(getModel().getDataEntityType().getName(),
                    "om_mftstock") || StringUtils.equals(getModel().getDataEntityType().getName(),
                        "prop_mftstock"))) {

            EntryGrid entryGrid = getView().getControl("stockentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> errReplaceList = new ArrayList<>(selectRows.length);

            for (int j = 0; j < selectRows.length; j++) {
                int i = selectRows[j];
                if (getModel().getValue("replaceplan", i) != null) {
                    // Stores 1-based row numbers for the message. For example, selected indexes 0
                    // and 3 with a plan only on index 3 give the message list [4].
                    errReplaceList.add(i + 1);
                }
            }
            if (!errReplaceList.isEmpty()) {
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%1$s行分录存在组件替代关系。", "ReplaceStockEdit_18", "bd-mpdm-formplugin"), errReplaceList.toString()));
                // Cancelling stops the delete for every selected row, not just the rows that were
                // flagged.
                e.cancel = true;
                return;
            }
        }

        // "replacedelbtn" is done entirely inside this method: on success it deletes the rows
        // itself and cancels the operation below.
        if (StringUtils.equals("replacedelbtn", op.getOperateKey())) {
            EntryGrid entryGrid = getView().getControl("stockentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> errReplaceList = new ArrayList<>(selectRows.length);
            List<Integer> errMuchList = new ArrayList<>(selectRows.length);
            List<Integer> errExistList = new ArrayList<>(selectRows.length);

            for (int j = 0; j < selectRows.length; j++) {

                int i = selectRows[j];

                DynamicObject replacePlan = (DynamicObject)getModel().getValue("replaceplan", i);
                // A missing plan becomes id 0 so the comparison with the first row can use plain
                // long equality.
                long replacePlanId = replacePlan == null ? 0L : replacePlan.getLong("id");
                String replacePlanGroupId = (String)getModel().getValue("newreplacegroupid", i);

                // A row counts as having no replacement only when both the plan and the group id
                // are empty; either one alone is enough to continue.
                if (replacePlan == null && StringUtils.isEmpty(replacePlanGroupId)) {
                    errReplaceList.add(i + 1);
                } else if ((selectRows.length > 1)) {
                    DynamicObject firstDym = (DynamicObject)getModel().getValue("replaceplan", selectRows[0]);
                    long firstReplacePlanId = firstDym == null ? 0L : firstDym.getLong("id");
                    String firstReplacePlanGroupId = (String)getModel().getValue("newreplacegroupid", selectRows[0]);
                    if ((firstReplacePlanId != replacePlanId) || (!Objects.equals(firstReplacePlanGroupId, replacePlanGroupId))) {
                        errMuchList.clear();
                        errMuchList.add(selectRows[0] + 1);
                        errMuchList.add(i + 1);
                    }
                }
            }
            // Checks run in a fixed order: rows without replacement first, then inconsistent rows,
            // then rows with stock movement. Only the first failing check is shown, and it cancels
            // the operation.
            if (!errReplaceList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errReplaceList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%1$s行分录不存在组件替代关系。", "ReplaceStockEdit_19", "bd-mpdm-formplugin"), stringJoiner));
                e.cancel = true;
                return;
            }

            if (!errMuchList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errMuchList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%1$s行分录组件替代关系不一致。", "ReplaceStockEdit_20", "bd-mpdm-formplugin"), stringJoiner));
                e.cancel = true;
                return;
            }

            // With an empty selection none of the code below runs and the operation is not
            // cancelled here.
            if (selectRows.length > 0) {
                DynamicObject firstReplaceDym = (DynamicObject)getModel().getValue("replaceplan", selectRows[0]);
                String firstReplacePlanGroupId = (String)getModel().getValue("newreplacegroupid", selectRows[0]);
                // getExistList reads the saved bill, so quantities that were issued or transferred
                // but not yet saved in the form are not seen.
                errExistList = getExistList(firstReplaceDym, firstReplacePlanGroupId);

                if (!errExistList.isEmpty()) {
                    getView().showTipNotification(
                        String.format(ResManager.loadKDString("第%1$s行分录已经发生领料或调拨业务。", "ReplaceStockEdit_21", "bd-mpdm-formplugin"), errExistList.toString()));
                    e.cancel = true;
                    return;
                }

                // Child row indexes are collected before clearReplaceInfo, and both work on the
                // same unchanged row order. Deleting first would shift the indexes that
                // clearReplaceInfo uses.
                int[] replaceRows = getSameReplaceRows(firstReplaceDym, firstReplacePlanGroupId);

                // 子分录替代关系的替代组件字段要清空，只保留主物料的值
                clearReplaceInfo(firstReplaceDym, firstReplacePlanGroupId);

                // Only child rows (pid not "0") are deleted; the main rows stay and were reset by
                // clearReplaceInfo.
                getModel().deleteEntryRows("stockentry", replaceRows);
                // Cancelled because the deletion has already been done here; the standard
                // operation would otherwise run on the same selection.
                e.cancel = true;
                // After the rows change, the editable state of use ratio and material is worked
                // out again for every row.
                MPDMMftGenStocksUtils.setUseratioEnable(getModel(), getView());
                MPDMMftGenStocksUtils.setMaterialEnable(getModel(), getView());
                return;
            }
        }

    }

    /**
     * 子分录替代关系的替代组件字段要清空，只保留主物料的值,且执行计算
     *
     * @param firstDym
     * @param firstReplacePlanGroupId
     */
    private void clearReplaceInfo(DynamicObject firstDym, String firstReplacePlanGroupId) {
        // Finds rows in the same replacement as the first selected row: either the same plan
        // primary key, or a group id equal under Objects.equals (so two null group ids count as
        // equal). Only main rows (pid "0") are reset, to no plan, priority 0, use ratio 100 and no
        // group id.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            if (replacePlan == null && StringUtils.isEmpty(replacePlanGroupId)) {
                continue;
            }
            if (((replacePlan != null) && (firstDym != null) && replacePlan.getPkValue().equals(firstDym.getPkValue()))
                || (Objects.equals(firstReplacePlanGroupId, replacePlanGroupId))) {
                // Child rows are left unchanged here because the caller deletes them right
                // afterwards.
                if ("0".equals(entry.getString("pid"))) {
                    getModel().setValue("priority", 0, i);
                    getModel().setValue("ismainreplace", false, i);
                    getModel().setValue("replaceplan", null, i);
                    getModel().setValue("useratio", Integer.valueOf(100), i);
                    getModel().setValue("newreplacegroupid", null, i);
                    // 高级替代 - 重置单据体列
                    AdvanceReplaceStockUtils.resetReplaceAdvanceCol(getModel(), i);
                    // Suppresses the stock change handlers while change4qtyRes recalculates
                    // quantities for this row.
                    this.getPageCache().put("isIgnoreChangeMftstock", "true");
                    // 主分录要取平级的分录计算用量
                    if (getModel().getValue("seqfield").equals(i + 1)) {
                        getModel().setValue("priorityfield", 0);
                        getModel().setValue("ismainreplacefield", false);
                        getModel().setValue("replaceplanfield", null);
                        AdvanceReplaceStockUtils.resetReplaceAdvanceField(getModel());
                        MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(), i, i, getView());
                    } else {
                        MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, getModel(), i, i + 1, getView());
                    }
                    this.getPageCache().put("isIgnoreChangeMftstock", "false");
                }
            }
        }
    }

    /**
     * 获取相同的替代组件行
     *
     * @param firstDym
     * @param firstReplacePlanGroupId
     * @return
     */
    private int[] getSameReplaceRows(DynamicObject firstDym, String firstReplacePlanGroupId) {
        // Uses the same matching rule as clearReplaceInfo but collects only child rows (pid not
        // "0"). Example: main row 2 with children at 3 and 4 gives {3, 4}. Indexes are stored as
        // strings and parsed back into the returned array.
        List<String> delListSeq = new ArrayList<>();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            if (replacePlan == null && StringUtils.isEmpty(replacePlanGroupId)) {
                continue;
            }
            if (((replacePlan != null) && (firstDym != null) && replacePlan.getPkValue().equals(firstDym.getPkValue()))
                || (Objects.equals(firstReplacePlanGroupId, replacePlanGroupId))) {
                if (!"0".equals(entry.getString("pid"))) {
                    delListSeq.add(i + "");
                }
            }
        }
        int[] replaceRows = new int[delListSeq.size()];
        for (int i = 0; i < delListSeq.size(); i++) {
            replaceRows[i] = Integer.parseInt(delListSeq.get(i));
        }
        return replaceRows;
    }

    /**
     * 判断有无领料单或者调拨单
     *
     * @param firstDym
     * @param firstReplacePlanGroupId
     * @return
     */
    private List<Integer> getExistList(DynamicObject firstDym, String firstReplacePlanGroupId) {
        // Reloads the bill from the database with only the replacement and quantity fields. Row
        // numbers in the result are 1-based positions in the loaded entry collection.
        List<Integer> errExistList = new ArrayList<>();
        DynamicObject stockDym = getModel().getDataEntity();

        DynamicObject[] load = BusinessDataServiceHelper.load(stockDym.getDataEntityType().getName(),
            "newreplacegroupid,replaceplan,pid,actissueqty,rejectedqty,feedingqty,allotqty,outqty",
            new QFilter[] {new QFilter("id", "=", stockDym.getPkValue())});
        // A bill that is not yet saved is not found, so an empty list comes back and the delete is
        // not blocked by stock movement.
        if (load == null || load.length == 0) {
            return errExistList;
        }
        DynamicObjectCollection entryEntity = load[0].getDynamicObjectCollection("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            if (replacePlan == null && StringUtils.isEmpty(replacePlanGroupId)) {
                continue;
            }
            if (((replacePlan != null) && (firstDym != null) && replacePlan.getPkValue().equals(firstDym.getPkValue()))
                || (Objects.equals(firstReplacePlanGroupId, replacePlanGroupId))) {
                // Only child rows are checked. The else-if chain adds a row at most once, even
                // when several of its quantities are non-zero.
                if (!"0".equals(entry.getString("pid"))) {
                    BigDecimal actissueQty = entry.getBigDecimal("actissueqty");
                    BigDecimal rejectedQty = entry.getBigDecimal("rejectedqty");
                    BigDecimal feedingQty = entry.getBigDecimal("feedingqty");
                    BigDecimal allotQty = entry.getBigDecimal("allotqty");
                    BigDecimal outqty = entry.getBigDecimal("outqty");
                    // compareTo is used instead of equals so that a zero with any scale, such as
                    // 0.00, counts as no movement.
                    if (actissueQty.compareTo(BigDecimal.ZERO) != 0) {
                        errExistList.add(i + 1);
                    } else if (rejectedQty.compareTo(BigDecimal.ZERO) != 0) {
                        errExistList.add(i + 1);
                    } else if (feedingQty.compareTo(BigDecimal.ZERO) != 0) {
                        errExistList.add(i + 1);
                    } else if (allotQty.compareTo(BigDecimal.ZERO) != 0) {
                        errExistList.add(i + 1);
                    } else if (outqty.compareTo(BigDecimal.ZERO) != 0) {
                        errExistList.add(i + 1);
                    }
                }
            }
        }
        return errExistList;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        // On the component list, the linked purchase order and its entry are checked before the
        // plan list opens; on other bills, only the business status of the order entry is checked.
        if (StringUtils.equals("replacesetbtn", e.getOperateKey())) {
            if (StringUtils.equals(getModel().getDataEntityType().getName(), "om_componentlist")) {
                DynamicObject orderEntryId = (DynamicObject)getModel().getValue("orderentryid");
                String orderId = (String)getModel().getValue("orderid");
                // An empty "orderid" becomes 0, which matches no order. It then leads to the "no
                // linked order" message below.
                QFilter idFilter = new QFilter("id", "=", StringUtils.isEmpty(orderId) ? 0L : Long.parseLong(orderId));
                DynamicObject orderDym = BusinessDataServiceHelper.loadSingle("pm_om_purorderbill",
                    "closestatus,billentry.rowclosestatus,billentry.rowterminatestatus", new QFilter[] {idFilter});
                // Checks run in this order: order found, entry reference present, entry found on
                // the order, row close status "A", row terminate status "A", header close status
                // not "B". The first failure shows its message and stops.
                if (orderDym == null) {
                    getView().showTipNotification(ResManager.loadKDString("没有关联的委外订单。", "ReplaceStockEdit_4", "bd-mpdm-formplugin"));
                } else if (orderEntryId == null) {
                    getView().showTipNotification(ResManager.loadKDString("委外订单行号为空。", "ReplaceStockEdit_5", "bd-mpdm-formplugin"));
                } else {
                    DynamicObject OmEntry = getOmEntry(orderEntryId.getPkValue(), orderDym);
                    if (OmEntry == null) {
                        getView().showTipNotification(ResManager.loadKDString("委外订单行号对应的行不存在。", "ReplaceStockEdit_6", "bd-mpdm-formplugin"));
                    } else if (!"A".equals(OmEntry.getString("rowclosestatus"))) {
                        getView().showTipNotification(ResManager.loadKDString("委外订单行关闭状态不等于正常。", "ReplaceStockEdit_7", "bd-mpdm-formplugin"));
                    } else if (!"A".equals(OmEntry.getString("rowterminatestatus"))) {
                        getView().showTipNotification(ResManager.loadKDString("委外订单行终止状态不等于正常。", "ReplaceStockEdit_8", "bd-mpdm-formplugin"));
                    } else if ("B".equals(orderDym.getString("closestatus"))) {
                        getView().showTipNotification(ResManager.loadKDString("委外订单已关闭。", "ReplaceStockEdit_9", "bd-mpdm-formplugin"));
                    } else {
                        showReplaceList();
                    }
                }
            } else {
                // A missing order entry passes this check; when one is present, its "bizstatus"
                // must be "A".
                if (null != getModel().getValue("orderentryid")
                    && !"A".equals(((DynamicObject)getModel().getValue("orderentryid")).getString("bizstatus"))) {
                    getView().showTipNotification(ResManager.loadKDString("生产工单业务状态不等于正常。", "ReplaceStockEdit_10", "bd-mpdm-formplugin"));
                } else {
                    showReplaceList();
                }
            }
        }

        // The user is reminded to run the kit-count calculation on the production order by hand,
        // because deleting replacements does not do it.
        if (StringUtils.equals("replacedelbtn", e.getOperateKey())) {
            getView().showTipNotification(String
                .format(ResManager.loadKDString("替代删除成功，请手工执行生产工单的【计算已领套数】", "ReplaceStockEdit_26", "bd-mpdm-formplugin")));
        }

        // After "audit", the whole view is refreshed so the grid shows the values stored by the
        // audit.
        switch (operateKey) {
            case "audit":
                getView().updateView();
                break;
            default:
                break;
        }
    }

    /**
     * Searches the order's "billentry" rows linearly for a primary key equal to pkValue, and
     * returns null when none matches. equals needs both keys to have the same boxed type.
     */
    private DynamicObject getOmEntry(Object pkValue, DynamicObject orderDym) {
        DynamicObjectCollection orderDymCol = orderDym.getDynamicObjectCollection("billentry");
        for (DynamicObject omEntry : orderDymCol) {
            if (omEntry.getPkValue().equals(pkValue)) {
                return omEntry;
            }
        }
        return null;
    }

    private void showReplaceList() {
        EntryGrid entryGrid = getView().getControl("stockentry");
        // At least one row must be selected. Everything below reads the grid selection again
        // instead of taking it as a parameter.
        if (entryGrid.getSelectRows().length == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择至少一条分录。", "ReplaceStockEdit_11", "bd-mpdm-formplugin"));
        } else {
            StockCulUtils.getRepConfigSet();
            int selectSize = entryGrid.getSelectRows().length;
            List<Integer> errMaterialList = new ArrayList<>(selectSize);
            List<Integer> errOutList = new ArrayList<>(selectSize);
            List<Integer> errReplaceList = new ArrayList<>(selectSize);
            List<Integer> mainList = new ArrayList<>(selectSize);

            Long materialIdFind = 0L;
            DynamicObject pro = (DynamicObject)this.getModel().getValue("productid");
            JSONArray dataJs = new JSONArray();
            // One pass over the selection fills four error lists and builds the JSON query data.
            // Rows without a material are recorded only as missing material and skip every other
            // check.
            for (int i = 0; i < selectSize; i++) {
                DynamicObject entry = getModel().getEntryRowEntity("stockentry", entryGrid.getSelectRows()[i]);
                DynamicObject material = entry.getDynamicObject("materialid");
                if (material == null) {
                    errMaterialList.add(entryGrid.getSelectRows()[i] + 1);
                } else {
                    // A component whose material primary key equals the header product cannot be
                    // replaced.
                    if (pro != null && material.getPkValue().equals(pro.getPkValue())) {
                        mainList.add(entryGrid.getSelectRows()[i] + 1);
                    }

                    if (entry.getBoolean("iscannegative")) {
                        errOutList.add(entryGrid.getSelectRows()[i] + 1);
                    }
                    // 单据体替代关系和组ID，有一个不为空时提示
                    if (entry.getDynamicObject("replaceplan") != null || StringUtils.isNotEmpty(entry.getString("newreplacegroupid"))) {
                        errReplaceList.add(entryGrid.getSelectRows()[i] + 1);
                    }

                    // Each JSON object holds the material's master id, the numerator and the
                    // denominator, and the BOM version and auxiliary property only when present.
                    // getReplacePlanIdByMat uses them to find plans.
                    materialIdFind = (Long)(material.getDynamicObject("masterid").getPkValue());
                    JSONObject data = new JSONObject();
                    data.put("entrymaterialid", materialIdFind);
                    DynamicObject bomVersion = entry.getDynamicObject("bomreversion");
                    if (bomVersion != null) {
                        data.put("entryversion", bomVersion.getPkValue());
                    }
                    DynamicObject auxProperty = entry.getDynamicObject("childauxpropertyid");
                    if (auxProperty != null) {
                        data.put("entryauxproperty", auxProperty.getPkValue());
                    }
                    data.put("entryqtynumerator", entry.getBigDecimal("qtynumerator"));
                    data.put("entryqtydenominator", entry.getBigDecimal("qtydenominator"));
                    dataJs.add(data);
                }
            }
            // 提示组件编码为空的分录行
            if (!errMaterialList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errMaterialList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%1$s行分录组件编码不能为空。", "ReplaceStockEdit_22", "bd-mpdm-formplugin"), stringJoiner));
                return;
            }
            // 提示替代成主产品的分录行
            if (!mainList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                mainList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%1$s行分录物料与主产品相同，不允许被替代。", "ReplaceStockEdit_23", "bd-mpdm-formplugin"), stringJoiner));
                return;
            }

            // 提示当前被替代的组件退料字段为是的分录行
            if (!errOutList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errOutList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView()
                    .showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录退料为是。", "ReplaceStockEdit_24", "bd-mpdm-formplugin"), stringJoiner));
                return;
            }

            // 提示已经存在替代关系的分录行
            if (!errReplaceList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errReplaceList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                getView().showTipNotification(
                    String.format(ResManager.loadKDString("第%1$s行分录已经做过组件替代。", "ReplaceStockEdit_25", "bd-mpdm-formplugin"), stringJoiner));
                return;
            }

            // The production organisation is needed both for the plan lookup and later for
            // choosing the material production info in setReplaceValue.
            DynamicObject mtfOrg = (DynamicObject)getModel().getValue("org");
            if (mtfOrg == null) {
                getView().showTipNotification(ResManager.loadKDString("请先录入“生产组织”。", "ReplaceStockEdit_15", "bd-mpdm-formplugin"));
                return;
            }

            List<Long> ids = new ArrayList<>(selectSize);
            // 从物料的替代关系
            ReplacePlanBusiness replacePlanBusiness = new ReplacePlanBusiness();

            // Plan ids are looked up for the organisation id and the collected rows, with the
            // "bom" argument.
            ids.addAll(replacePlanBusiness.getReplacePlanIdByMat(mtfOrg.getLong("id"), dataJs, "bom"));

            ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_replaceplan", false);
            List<QFilter> filters = new ArrayList<>();
            // The replacement plan list shows only the plans found above.
            filters.add(new QFilter("id", "in", ids));
            showParameter.getListFilterParameter().setQFilters(filters);

            // The action id "replacesetbtn" is what closedCallBack matches to write the chosen
            // plan back.
            CloseCallBack closeCallBack = new CloseCallBack(this, "replacesetbtn");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        DynamicObject replacePlan;
        // Null return data means the list closed without a selection, and nothing changes.
        if (e.getReturnData() != null) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection)e.getReturnData();
            // Only the first returned row is used, even if the list returned several.
            Object pk = rows.get(0).getPrimaryKeyValue();
            if (StringUtils.equalsIgnoreCase("replacesetbtn", actionKey)) {
                // The full plan is loaded so that setReplaceInfo can read its main and replacement
                // entry collections.
                replacePlan = BusinessDataServiceHelper.loadSingle(pk, "mpdm_replaceplan");
                setReplaceInfo(replacePlan);
                MPDMMftGenStocksUtils.setUseratioEnable(getModel(), getView());
                MPDMMftGenStocksUtils.setMaterialEnable(getModel(), getView());
                // After the rows are written, extensions registered under
                // "POM_MFTSTOCK_RUNRULEAFTERCALLBACK_EXT" are called with the view and model
                // through PluginProxy.
                PluginProxy<IMftStockCallBackInterveneMapper> extPlugin = PluginProxy.create(null, IMftStockCallBackInterveneMapper.class,
                    "POM_MFTSTOCK_RUNRULEAFTERCALLBACK_EXT", null);
                extPlugin.callReplace(p -> {
                    p.runRuleAfterCallBackStock(getView(), getModel());
                    return null;
                });
            }
        }

    }

    private void setReplaceInfo(DynamicObject replacePlan) {
        // The replacement configuration decides which attributes StockCulUtils compares when
        // matching stock rows to plan entries.
        Map<String, Boolean> repConfigSet = StockCulUtils.getRepConfigSet();
        // 高级替代-将主分录的高级替代字段转为单据体替代字段
        replacePlan = AdvanceReplaceStockUtils.covertPutMainEntryToRepEntry(replacePlan, getSelectStockEntry(), repConfigSet);
        if (!validReplace(replacePlan, repConfigSet)) {
            getView().showTipNotification(
                String.format(ResManager.loadKDString("所选组件替代关系不存在有效的替代物料。", "ReplaceStockEdit_16", "bd-mpdm-formplugin")));
        } else {
            DynamicObjectCollection planMainEntry = replacePlan.getDynamicObjectCollection("mainmaterentry");
            EntryGrid entryGrid = getView().getControl("stockentry");
            if (entryGrid.getSelectRows().length > 0) {
                // 生成一个ID作为替代关系分组id
                long replaceGroupId = ID.genLongId();
                // The selection is read again on every pass because insertReplaceEntry shifts and
                // re-selects rows after its inserts. For example, if an insert lands at row 2, a
                // selected row 4 becomes row 5 before it is processed.
                for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                    for (DynamicObject mainEntry : planMainEntry) {
                        setReplaceInfoByID(entryGrid.getSelectRows()[i], mainEntry, replacePlan, repConfigSet, replaceGroupId);
                    }
                }
            }
        }
    }

    /**
     * 高级替代-获取选中分录行的值
     *
     * @return
     */
    private List<DynamicObject> getSelectStockEntry() {
        // Returns the selected row entities in selection order, or an empty list when nothing is
        // selected.
        List<DynamicObject> selectEntrys = new ArrayList<>();
        EntryGrid entryGrid = getView().getControl("stockentry");
        int entrySize = entryGrid.getSelectRows().length;
        if (entrySize > 0) {
            for (int i = 0; i < entrySize; i++) {
                int row = entryGrid.getSelectRows()[i];
                DynamicObject entry = getModel().getEntryRowEntity("stockentry", row);
                selectEntrys.add(entry);
            }
        }
        return selectEntrys;
    }

    /**
     * Looks for the first selected row whose compare string equals that of a plan main entry
     * flagged "isreplace", and returns validReplaceEntry for that row only. Returns false when no
     * pair matches.
     */
    private boolean validReplace(DynamicObject replacePlan, Map<String, Boolean> repConfigSet) {
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("mainmaterentry");
        EntryGrid entryGrid = getView().getControl("stockentry");
        for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
            for (DynamicObject dym : dymCol) {
                DynamicObject entry = getModel().getEntryRowEntity("stockentry", entryGrid.getSelectRows()[i]);
                if (StockCulUtils.getStockCompareString(entry, repConfigSet).equals(StockCulUtils.getReplaceCompareString(dym, repConfigSet))) {
                    if (dym.getBoolean("isreplace")) {
                        return validReplaceEntry(entryGrid.getSelectRows()[i], replacePlan);
                    }
                }
            }
        }
        return false;

    }

    /**
     * True when any replacement entry's window contains the row's demand date, with both ends
     * included. A missing demand date is replaced by the current time. For example, a demand date
     * equal to "repinvaliddate" still counts as valid.
     */
    private boolean validReplaceEntry(int curreuntIndex, DynamicObject replacePlan) {
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("repmaterentry");
        // 根据优先级排序之后再校验替代物料
        DynamicObject[] dymList = sortByReppriority(dymCol);
        for (int i = 0; i < dymList.length; i++) {
            Date demandDate = (Date)getModel().getValue("demanddate", curreuntIndex);

            demandDate = (demandDate == null) ? new Date() : demandDate;

            Date validDate = dymList[i].getDate("repeffectdate");
            Date invalidDate = dymList[i].getDate("repinvaliddate");
            if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plan fields are written only when the row's compare string equals the main entry's. This
     * lets the caller try every main entry of the plan on every selected row without affecting
     * rows that do not match.
     */
    private void setReplaceInfoByID(int selectedIndex, DynamicObject mainEntry, DynamicObject replacePlan, Map<String, Boolean> repConfigSet,
        long replaceGroupId) {
        // 分录与替代关系主物料匹配时才设置替代信息
        DynamicObject stockEntry = getModel().getEntryRowEntity("stockentry", selectedIndex);
        if (StockCulUtils.getStockCompareString(stockEntry, repConfigSet).equals(StockCulUtils.getReplaceCompareString(mainEntry, repConfigSet))) {
            getModel().setValue("priority", mainEntry.get("priority"), selectedIndex);
            getModel().setValue("ismainreplace", mainEntry.get("isreplace"), selectedIndex);
            getModel().setValue("replaceplan", replacePlan.getPkValue(), selectedIndex);
            getModel().setValue("replacestra", replacePlan.get("replacestra"), selectedIndex);
            getModel().setValue("newreplacegroupid", replaceGroupId, selectedIndex);
            // 高级替代-设置单据体值
            AdvanceReplaceStockUtils.setReplaceAdvanceCol(getModel(), selectedIndex, mainEntry);
            getModel().setValue("replaceratio", mainEntry.get("replaceratio"), selectedIndex);
            // 如果修改的是平级的主记录，则相关字段要处理
            if (getModel().getValue("seqfield").equals(selectedIndex + 1)) {
                getModel().setValue("priorityfield", mainEntry.get("priority"));
                getModel().setValue("ismainreplacefield", mainEntry.get("isreplace"));
                getModel().setValue("replaceplanfield", replacePlan.getPkValue());
                getModel().setValue("replacestrafield", replacePlan.get("replacestra"));
                // 高级替代字段
                AdvanceReplaceStockUtils.setReplaceAdvanceField(getModel(), selectedIndex);
            }
            // Child rows are inserted only for main entries flagged "isreplace"; other matching
            // rows get plan fields but no children.
            if (mainEntry.getBoolean("isreplace")) {
                insertReplaceEntry(selectedIndex, replacePlan, mainEntry, repConfigSet, replaceGroupId);
            }
        }
    }

    private void insertReplaceEntry(int selectedIndex, DynamicObject replacePlan, DynamicObject mainEntry, Map<String, Boolean> repConfigSet,
        long replaceGroupId) {
        EntryGrid entryGrid = getView().getControl("stockentry");
        // The local selection array is adjusted after each insert and applied again at the end, so
        // that the caller's next getSelectRows sees the shifted indexes.
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection planRepEntry = replacePlan.getDynamicObjectCollection("repmaterentry");
        // 根据优先级排序之后再插入替代物料
        DynamicObject[] sortedRepEntry = sortByReppriority(planRepEntry);
        for (int i = 0; i < sortedRepEntry.length; i++) {
            Date demandDate = (Date)getModel().getValue("demanddate", selectedIndex);

            demandDate = (demandDate == null) ? new Date() : demandDate;

            Date validDate = sortedRepEntry[i].getDate("repeffectdate");
            Date invalidDate = sortedRepEntry[i].getDate("repinvaliddate");
            // 需求日期有效才插入替代物料
            if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
                // The new row is inserted relative to selectedIndex, and the returned index is
                // where the replacement values are written.
                int insertEntryRow = getModel().insertEntryRow("stockentry", selectedIndex);
                // 插入替代物料后，位于插入行及之后的选中行行号后移
                for (int j = 0; j < selectRows.length; j++) {
                    if (selectRows[j] >= insertEntryRow) {
                        selectRows[j]++;
                    }
                }
                setReplaceValue(insertEntryRow, sortedRepEntry[i], selectedIndex, replacePlan, mainEntry, repConfigSet, replaceGroupId);
            }
        }
        // The adjusted selection is applied with selectedIndex as focus, and that node is expanded
        // so the new child rows are visible.
        entryGrid.selectRows(selectRows, selectedIndex);
        TreeEntryGrid grid = getView().getControl("stockentry");
        grid.expand(selectedIndex);

    }

    private void setReplaceValue(int insertEntryRow, DynamicObject repEntry, int selectedIndex, DynamicObject replacePlan, DynamicObject mainEntry,
        Map<String, Boolean> repConfigSet, long replaceGroupId) {
        DynamicObject stockEntry = getModel().getEntryRowEntity("stockentry", selectedIndex);
        // StockCulUtils computes the child quantity ratio from the replacement entry, the main
        // entry and the parent row. Its "mole" and "deno" results become the numerator and
        // denominator below.
        Map<String, BigDecimal> res = StockCulUtils.calRepRes(repEntry, mainEntry, stockEntry, repConfigSet);
        // Stock change handlers are suppressed for the many setValue calls that follow, and the
        // flag is reset at the end.
        this.getPageCache().put("isIgnoreChangeMftstock", "true");
        getModel().setValue("replaceplan", replacePlan.getPkValue(), insertEntryRow);
        getModel().setValue("priority", repEntry.get("reppriority"), insertEntryRow);
        getModel().setValue("newreplacegroupid", replaceGroupId, insertEntryRow);
        getModel().setValue("entryisreplace", "1", insertEntryRow);
        // 添加替代策略
        getModel().setValue("replacestra", replacePlan.get("replacestra"), insertEntryRow);
        // 高级替代-设置单据体值
        AdvanceReplaceStockUtils.setReplaceAdvanceCol(getModel(), insertEntryRow, repEntry);
        getModel().setValue("replaceratio", repEntry.get("repreplaceratio"), insertEntryRow);

        DynamicObject pro = (DynamicObject)this.getModel().getValue("productid");
        DynamicObject materialold = repEntry.getDynamicObject("repmaterial");
        // Without a replacement material or a production organisation, the child row keeps only
        // the plan, priority, group and ratio fields written above.
        if (materialold == null) {
            return;
        }
        DynamicObject mtfOrg = (DynamicObject)this.getModel().getValue("org");
        if (mtfOrg == null) {
            return;
        }
        DynamicObject masterid = materialold.getDynamicObject("masterid");
        // Production info candidates are records with the same material master id, status "C" and
        // enable "1", further limited by the organisation's base-data filter.
        QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long)mtfOrg.getPkValue());
        // Falls back to production info loaded by the replacement material's own primary key when
        // the filtered query returns nothing.
        DynamicObject materialinfoold = BusinessDataServiceHelper.loadSingle(materialold.getPkValue(), "bd_materialmftinfo");
        DynamicObject[] materialinfos =
            BusinessDataServiceHelper.load("bd_materialmftinfo",
                "supplyorgunitid,warehouse,location,outstorageunit,outwarehouse,outwarelocation,"
                    + "issuemode,isbackflush,iskeypart,isquotacontrol,issinhighlimit,issinlowlimit,isstockallot,isbulkmaterial,createorg,considerminbatch",
                new QFilter[] {filter, orgFilter});
        DynamicObject materialinfo = materialinfoold;
        // Prefers the candidate whose "createorg" equals the production organisation, and
        // otherwise takes the first one. Example: candidates created by organisations 5 and 9 with
        // production organisation 9 give the second candidate.
        if (materialinfos != null && materialinfos.length > 0) {
            materialinfo = Arrays.stream(materialinfos)
                .filter(d -> (Long.parseLong(d.getDynamicObject("createorg").getPkValue().toString()) == (Long)mtfOrg.getPkValue())).findFirst()
                .orElseGet(() -> materialinfos[0]);
        }

        // Marks the child as rework when the chosen production info's primary key equals the
        // header product's.
        if (pro != null && pro.getPkValue().equals(materialinfo.getPkValue())) {
            getModel().setValue("rework", true, insertEntryRow);
        }

        // Quantity-type, scrap, supply and date fields are copied from the parent row. Material,
        // unit, BOM version and auxiliary property come from the replacement entry.
        getModel().setValue("materialid", materialinfo, insertEntryRow);
        getModel().setValue("materielmasterid", materialinfo.get("masterid"), insertEntryRow);
        getModel().setValue("childauxpropertyid", repEntry.get("repauxpty"), insertEntryRow);
        getModel().setValue("bomreversion", repEntry.get("repbomversion"), insertEntryRow);
        getModel().setValue("ismainreplace", repEntry.get("isrep"), insertEntryRow);
        getModel().setValue("materialunitid", repEntry.get("repunit"), insertEntryRow);
        getModel().setValue("qtynumerator", res.get("mole"), insertEntryRow);
        getModel().setValue("qtydenominator", res.get("deno"), insertEntryRow);
        getModel().setValue("qtytype", stockEntry.get("qtytype"), insertEntryRow);
        // Inserted children start with use ratio 0, while a reset main row goes back to 100 in
        // clearReplaceInfo.
        getModel().setValue("useratio", 0, insertEntryRow);
        getModel().setValue("fixscrap", stockEntry.get("fixscrap"), insertEntryRow);
        getModel().setValue("scraprate", stockEntry.get("scraprate"), insertEntryRow);
        getModel().setValue("wastagerateformula", stockEntry.get("wastagerateformula"), insertEntryRow);
        getModel().setValue("isbomextend", false, insertEntryRow);
        getModel().setValue("iscannegative", stockEntry.get("iscannegative"), insertEntryRow);
        getModel().setValue("supplymode", stockEntry.get("supplymode"), insertEntryRow);
        getModel().setValue("supplierid", stockEntry.get("supplierid"), insertEntryRow);
        // "parentid" links the child to the parent row's primary key and forms the tree relation
        // shown by the grid.
        getModel().setValue("parentid", stockEntry.getPkValue(), insertEntryRow);
        // Process and work-centre fields are copied only on "pom_mftstock", whose rows have those
        // routing fields.
        if (StringUtils.equals(getModel().getDataEntityType().getName(), "pom_mftstock")) {
            getModel().setValue("workprocedureid", stockEntry.get("workprocedureid"), insertEntryRow);
            getModel().setValue("manftechentryid", stockEntry.get("manftechentryid"), insertEntryRow);
            getModel().setValue("oprno", stockEntry.get("oprno"), insertEntryRow);
            getModel().setValue("processseq", stockEntry.get("processseq"), insertEntryRow);
            getModel().setValue("oprworkcenter", stockEntry.get("oprworkcenter"), insertEntryRow);
            getModel().setValue("machiningtype", stockEntry.get("machiningtype"), insertEntryRow);
            getModel().setValue("outsupplier", stockEntry.get("outsupplier"), insertEntryRow);
            getModel().setValue("workstation", stockEntry.get("workstation"), insertEntryRow);

        }
        getModel().setValue("demanddate", stockEntry.get("demanddate"), insertEntryRow);
        getModel().setValue("leadtime", stockEntry.get("leadtime"), insertEntryRow);

        // Parent material and parent stock entry are copied for the three manufacturing stock
        // entities.
        if (StringUtils.equals(getModel().getDataEntityType().getName(), "pom_mftstock")
            || StringUtils.equals(getModel().getDataEntityType().getName(), "om_mftstock")
            || StringUtils.equals(getModel().getDataEntityType().getName(), "prop_mftstock")) {
            getModel().setValue("parentmaterial", stockEntry.get("parentmaterial"), insertEntryRow);
            getModel().setValue("pstockentryid", stockEntry.get("pstockentryid"), insertEntryRow);
        }

        getModel().setValue("supplyorgid", materialinfo.get("supplyorgunitid"), insertEntryRow);
        String entityName = getModel().getDataEntityType().getName();

        getModel().setValue("warehouseid", materialinfo.get("warehouse"), insertEntryRow);
        getModel().setValue("location", materialinfo.get("location"), insertEntryRow);
        getModel().setValue("outorgunitid", materialinfo.get("outstorageunit"), insertEntryRow);
        getModel().setValue("outwarehouseid", materialinfo.get("outwarehouse"), insertEntryRow);
        getModel().setValue("outlocation", materialinfo.get("outwarelocation"), insertEntryRow);

        // The info's issue mode is converted by getIssuemode before it is stored on the row.
        String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
        getModel().setValue("issuemode", modestring, insertEntryRow);

        DynamicObject orderEntry = null;
        // Stock-change entities take the order entry from the parent row's "entryorderentryid";
        // all others use the header "orderentryid".
        if (!EntityNameUtils.getAllStockChangeName().contains(entityName)) {
            orderEntry = (DynamicObject)getModel().getValue("orderentryid");
        } else {
            orderEntry = stockEntry.getDynamicObject("entryorderentryid");
        }
        // 设置母件领用联动
        Object isbackflush = CreateStockUtils.getIsbackflush(materialinfo.get("isbackflush"), stockEntry, null, orderEntry, mtfOrg.getLong("id"));
        getModel().setValue("isbackflush", isbackflush, insertEntryRow);
        MPDMMftGenStocksUtils.setbackflush(isbackflush, insertEntryRow, getModel(), getView(), true);

        // The warehouse is set by setStockEntryWarehouse for pom and om stock bills, and from the
        // order entry for "prop_mftstock"; other entities keep the values copied from the material
        // info.
        if (StringUtils.equals(entityName, "pom_mftstock") || StringUtils.equals(entityName, "om_mftstock")) {
            MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, entityName, getModel(), insertEntryRow);
        } else if (StringUtils.equals(entityName, "prop_mftstock")) {
            DynamicObject stockEntryRep = getModel().getEntryRowEntity("stockentry", insertEntryRow);
            CreateStockUtils.getStockWareHouse(stockEntryRep, orderEntry, mtfOrg, entityName);
        }

        getModel().setValue("iskeypart", materialinfo.get("iskeypart"), insertEntryRow);

        // A missing quota-control value is treated as an empty string, which gives "A".
        String isquotacontrol = materialinfo.get("isquotacontrol") == null ? "" : materialinfo.getString("isquotacontrol");
        // 配额控制为是时超领控制取B，否则取A
        if (StringUtils.equals(isquotacontrol, "true")) {
            getModel().setValue("overissuecontrl", "B", insertEntryRow);
        } else {
            getModel().setValue("overissuecontrl", "A", insertEntryRow);
        }

        // Missing issue upper and lower limits are stored as zero.
        BigDecimal issinhighlimit =
            (materialinfo.get("issinhighlimit") == null) ? BigDecimal.ZERO : materialinfo.getBigDecimal("issinhighlimit");
        getModel().setValue("issinhighlimit", issinhighlimit, insertEntryRow);

        BigDecimal issinlowlimit = (materialinfo.get("issinlowlimit") == null) ? BigDecimal.ZERO : materialinfo.getBigDecimal("issinlowlimit");
        getModel().setValue("issinlowlimit", issinlowlimit, insertEntryRow);
        getModel().setValue("isstockallot", materialinfo.get("isstockallot"), insertEntryRow);
        getModel().setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), insertEntryRow);
        getModel().setValue("considerminbatch", materialinfo.get("considerminbatch"), insertEntryRow);
        // Order-based fields are filled before the suppression flag is cleared.
        requireTypeUpdateValue(insertEntryRow, stockEntry);
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    /**
     * 从父级取值区分单据头的不同
     *
     * @param insertEntryRow 替换的分录
     * @param stockEntry 父级分录
     */
    private void requireTypeUpdateValue(int insertEntryRow, DynamicObject stockEntry) {
        // The order entry id starts as the header value. The switch chooses the order entity and,
        // for the expanded variants, can replace the id with one read from the parent stock bill.
        long orderEntryId = (long)getModel().getValue("orderentryid_id");
        String orderName = "pom_mftorder";
        switch (getModel().getDataEntityType().getName()) {
            case "pom_mftstock":
                break;
            case "pom_xmftstock":
                // A non-zero "stockid" on the parent row points to the stock bill it came from;
                // that bill's "orderentryid" is used instead of the header value.
                long pomStockId = Long.parseLong(stockEntry.getString("stockid"));
                if (pomStockId != 0) {
                    // 展开层级时，子层级的工单分录id值显示不正确，需要从单据上去获取
                    DynamicObject stock = QueryServiceHelper.queryOne("pom_mftstock", "orderentryid",
                        new QFilter[] {new QFilter("id", "=", pomStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            case "om_mftstock":
                orderName = "om_mftorder";
                break;
            case "om_xmftstock":
                orderName = "om_mftorder";
                long omStockId = Long.parseLong(stockEntry.getString("stockid"));
                if (omStockId != 0) {
                    // 展开层级时，子层级的工单分录id值显示不正确，需要从单据上去获取
                    DynamicObject stock = QueryServiceHelper.queryOne("om_mftstock", "orderentryid",
                        new QFilter[] {new QFilter("id", "=", omStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            case "om_componentlist":
                orderName = "pm_om_purorderbill";
                break;
            case "om_xxcomponentlist":
                orderName = "pm_om_purorderbill";
                long comStockId = Long.parseLong(stockEntry.getString("stockid"));
                if (comStockId != 0) {
                    // 展开层级时，子层级的工单分录id值显示不正确，需要从单据上去获取
                    DynamicObject stock = QueryServiceHelper.queryOne("om_componentlist", "orderentryid",
                        new QFilter[] {new QFilter("id", "=", comStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            // Any other entity type leaves the child row without order-based values.
            default:
                return;
        }
        // Purchase orders keep entries in "billentry" with a "project" field; production orders
        // use "treeentryentity" with "bdproject".
        String strs = "treeentryentity,tracknumber,bdproject,wbs";
        String qFilterFields = "treeentryentity.id";
        if ("pm_om_purorderbill".equals(orderName)) {
            strs = "billentry,tracknumber,project,wbs";
            qFilterFields = "billentry.id";
        }
        // The order is loaded by one of its entry ids; the matching entry is then found by
        // comparing ids.
        DynamicObject order = BusinessDataServiceHelper.loadSingle(
            orderName, strs, new QFilter[] {new QFilter(qFilterFields, "=", orderEntryId)}
        );
        if (order != null) {
            DynamicObjectCollection treeEntries =
                order.getDynamicObjectCollection("pm_om_purorderbill".equals(orderName) ? "billentry" : "treeentryentity");
            for (DynamicObject newOrderEntry : treeEntries) {
                long entryId = newOrderEntry.getLong("id");
                if (entryId == orderEntryId) {
                    DynamicObject entryRowEntity = getModel().getEntryRowEntity("stockentry", insertEntryRow);
                    // 使用订单分录上的相关字段设置替代分录的值
                    CreateStockUtils.setStockEntryFieldByOrderEntry(entryRowEntity, newOrderEntry, getModel().getDataEntityType().getName());
                    if (stockEntry.containsProperty("entrytracknumber")) {
                        this.getView().updateView("entrytracknumber", insertEntryRow);
                    }
                    if (stockEntry.containsProperty("entrybdproject")) {
                        this.getView().updateView("entrybdproject", insertEntryRow);
                        this.getView().updateView("entrybdprojectname", insertEntryRow);
                    }
                    if (stockEntry.containsProperty("entrywbs")) {
                        this.getView().updateView("entrywbs", insertEntryRow);
                    }
                }
            }
        }
    }

    /**
     * @Description 根据优先级排序,priority越小，优先级越高
     * @param dymCol
     * @return 按优先级排序后的分录数组
     */
    private DynamicObject[] sortByReppriority(DynamicObjectCollection dymCol) {
        // Copies the collection into an array and bubble-sorts it by ascending "reppriority".
        // Swapping only on a strict ">" keeps the original order among equal priorities. Example:
        // priorities [3, 1, 2] become [1, 2, 3].
        DynamicObject[] dymList = new DynamicObject[dymCol.size()];
        for (int i = 0; i < dymCol.size(); i++) {
            dymList[i] = dymCol.get(i);
        }

        for (int i = 0; i < dymList.length - 1; i++) {
            for (int j = 0; j < dymList.length - 1 - i; j++) {
                if (dymList[j].getInt("reppriority") > dymList[j + 1].getInt("reppriority")) {
                    DynamicObject temp = dymList[j];
                    dymList[j] = dymList[j + 1];
                    dymList[j + 1] = temp;
                }
            }
        }
        return dymList;
    }

    /**
     * @Description 返回是否相等
     * @param list1
     * @param list2
     * @return boolean
     */
    public static boolean isListEqual(List<String> list1, List<String> list2) {
        // Same reference gives true, different sizes give false; otherwise the result is whether
        // list1 contains every element of list2. Order is ignored, so ["a", "b"] and ["b", "a"]
        // are equal.
        if (list1 == list2) {
            return true;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        if (!list1.containsAll(list2)) {
            return false;
        }
        return true;
    }

}
