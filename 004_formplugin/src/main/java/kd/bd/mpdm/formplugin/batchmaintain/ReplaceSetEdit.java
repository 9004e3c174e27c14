/*
 * Form plugin for the batch maintenance grid "entryentity" that attaches component substitution
 * plans to selected stock rows, marks or removes whole substitution groups, and checks use ratios
 * before a batch modify. For replaceset, afterDoOperation opens a filtered plan list,
 * closedCallBack loads the chosen plan, and setReplaceInfo stamps the matching selected rows and
 * then inserts a child row for each substitute whose validity window covers the demand date; all
 * these rows share one generated group id. For replacedel, beforeDoOperation widens the selection
 * to whole groups and passes their row ids to afterDoOperation through the operation option
 * variable "deleteEntryIdStr". For deleteentry, beforeDoOperation asks for confirmation and
 * confirmCallBack deletes the widened rows. Rows whose pid is 0 are main rows, substitute rows
 * carry their main row's primary key in pid, and a group is keyed by target bill id plus plan or
 * group id.
 */
package kd.bd.mpdm.formplugin.batchmaintain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;

import kd.bd.mpdm.business.bom.ReplacePlanBusiness;
import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.common.business.AdvanceReplaceStockUtils;
import kd.bd.mpdm.common.ext.IBatchMaintainCallBackInterveneMapper;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * Grid rows form a two-level structure: a main component row has pid 0, and each substitute row
 * inserted by setReplaceValue stores that main row's primary key in both pid and parentid, and
 * copies its targetbillid, replaceplan and newreplacegroupid.
 */
public class ReplaceSetEdit extends AbstractBillPlugIn implements RowClickEventListener {


    /**
     * Registers this plugin as the row-click listener of the "entryentity" grid, so the grid sends
     * its row-click events to this instance.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    /**
     * Returns the first index in the grid's selection array, or -1 when nothing is selected. The
     * selection array is used in the order the grid gives it, so a selection of {4, 2} yields 4
     * and not the smaller index.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }


    /**
     * Loads the manufacturing stock bill whose id is mftStockId and collects the 1-based positions
     * of its substitute entries (pid not "0") that belong to the same relation and already have a
     * nonzero actual issue, rejected, feeding, allot or out quantity. An entry belongs to the
     * relation when its plan primary key equals firstDym's or its group id equals
     * newReplacePlanGroupId. Returns an empty list when the bill is not found. The positions refer
     * to the stock bill's entries, not to grid rows, and callers only test whether the list is
     * empty.
     */
    private List<Integer> getExistList(DynamicObject firstDym, Long mftStockId, String newReplacePlanGroupId) {
        List<Integer> errExistList = new ArrayList<>();
        DynamicObject load = BusinessDataServiceHelper.loadSingle("pom_mftstock", "newreplacegroupid,replaceplan,pid,actissueqty,rejectedqty,feedingqty,allotqty,outqty",
                new QFilter[]{new QFilter("id", "=", mftStockId)});
        if (load == null) return errExistList;
        DynamicObjectCollection entryEntity = load.getDynamicObjectCollection("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            // Skips entries with no plan and no group id, entries matching neither the plan nor
            // the group id, and main entries. Objects.equals treats two null group ids as equal,
            // so in that case an entry that has a plan is not skipped by the second test.
            if ((replacePlan == null && StringUtils.isEmpty(replacePlanGroupId))
                    || (((replacePlan == null || firstDym == null || !replacePlan.getPkValue().equals(firstDym.getPkValue())) && !Objects.equals(newReplacePlanGroupId, replacePlanGroupId))
                    || "0".equals(entry.getString("pid")))) continue;
            BigDecimal actissueQty = entry.getBigDecimal("actissueqty");
            BigDecimal rejectedQty = entry.getBigDecimal("rejectedqty");
            BigDecimal feedingQty = entry.getBigDecimal("feedingqty");
            BigDecimal allotQty = entry.getBigDecimal("allotqty");
            BigDecimal outqty = entry.getBigDecimal("outqty");
            // The else-if chain records an entry once even when several of its quantities are
            // nonzero. compareTo is used so that a value such as 0.00 still counts as zero.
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
        return errExistList;
    }

    /**
     * Sets maintaintype to "D" on every substitute row whose primary key, as a string, is in
     * entryIdSet, and refreshes that cell. Main rows (pid 0) are left unchanged even when their id
     * is in the set.
     */
    private void setMaintainTypeToD(DynamicObjectCollection entryentity, Set<String> entryIdSet) {
        for (int i = 0; i < entryentity.size(); i++) {
            if (!entryIdSet.contains(String.valueOf(entryentity.get(i).getPkValue()))) continue;
            // Main rows are never flagged "D"; only their substitution fields are reset by
            // clearReplaceInfo.
            if (entryentity.get(i).getLong("pid") == 0) continue;
            entryentity.get(i).set("maintaintype", "D");
            this.getView().updateView("maintaintype", i);
        }
    }

    /**
     * Resets the substitution fields of rows whose primary key is in entryIdSet. Main rows go back
     * to an unreplaced state: no plan or group, priority 0, not a main replace, use ratio 100, and
     * their advance columns reset. Substitute rows lose only plan and group and get use ratio 0.
     */
    private void clearReplaceInfo(DynamicObjectCollection entryEntity, Set<String> entryIdSet) {
        for (int i = 0; i < entryEntity.size(); i++) {
            if (!entryIdSet.contains(String.valueOf(entryEntity.get(i).getPkValue()))) continue;
            if (entryEntity.get(i).getLong("pid") == 0) {
                this.getModel().setValue("replaceplan", null, i);
                this.getModel().setValue("priority", 0, i);
                this.getModel().setValue("ismainreplace", false, i);
                this.getModel().setValue("useratio", 100, i);
                this.getModel().setValue("newreplacegroupid", null, i);
                AdvanceReplaceStockUtils.resetReplaceAdvanceCol(this.getModel(), i);
            } else {
                this.getModel().setValue("replaceplan", null, i);
                this.getModel().setValue("newreplacegroupid", null, i);
                this.getModel().setValue("useratio", 0, i);
            }
        }
    }

    /**
     * Widens a partial selection to whole substitution groups. It scans every grid row, not only
     * the selected ones, and returns the primary keys of rows whose target bill has a recorded
     * plan equal to the row's plan, or a recorded group id equal to the row's group id. Example:
     * selecting one substitute row with plan P on bill 100 gives {100: {P}}, so the main row and
     * every substitute with plan P on bill 100 are returned. Rows on other bills are not matched
     * even when they use the same plan.
     */
    private Set<Long> haveSameReplace(DynamicObjectCollection entryEntity, Map<Long, Set<DynamicObject>> entryIdReplaceMap, Map<Long, Set<String>> entryIdReplaceGroupIdMap) {
        Set<Long> sameReplaceIdSet = new HashSet<>(16);
        for (DynamicObject entry : entryEntity) {
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            Long targetBillId = entry.getLong("targetbillid");
            Set<DynamicObject> allReplacePlan = entryIdReplaceMap.get(targetBillId);
            Set<String> allReplacePlanGroupId = entryIdReplaceGroupIdMap.get(targetBillId);
            // A row is skipped when its target bill has nothing recorded, or when neither its plan
            // nor its group id is in that bill's sets. The maps never hold null or empty entries,
            // so rows without a relation are always skipped.
            if ((allReplacePlan == null && allReplacePlanGroupId == null) || ((allReplacePlan == null || !allReplacePlan.contains(replacePlan))
                    && (allReplacePlanGroupId == null || !allReplacePlanGroupId.contains(replacePlanGroupId)))) continue;
            sameReplaceIdSet.add((Long) entry.getPkValue());
        }
        return sameReplaceIdSet;
    }

    /**
     * Checks the selected rows before replaceset, replacedel, deleteentry and batchmodify. Rows
     * already flagged "D" block the first three of these operations; the messages show 1-based row
     * numbers.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate op = (FormOperate) e.getSource();
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<Integer> errList = new ArrayList<>(selectRows.length);
        for (int i : selectRows) {
            // The bound check guards against a selection index that is past the end of the entry
            // collection.
            if (i < entryentity.size() && "D".equals(entryentity.get(i).getString("maintaintype"))) {
                errList.add(i + 1);
            }
        }
        if (errList.size() > 0) {
            switch (op.getOperateKey()) {
                case "replaceset": {
                    // errList is passed as a List, so the row numbers appear in the message in
                    // List.toString form, for example "[2, 5]", and not joined with "、" as in the
                    // other messages.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已标记为替代删除，无法再进行替代设置。", "ReplaceSetEdit_22", "bd-mpdm-formplugin", new Object[0]), errList));
                    e.setCancel(true);
                    return;
                }
                case "replacedel": {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已标记为替代删除。", "ReplaceSetEdit_23", "bd-mpdm-formplugin", new Object[0]), errList));
                    e.setCancel(true);
                    return;
                }
                case "deleteentry": {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已标记为替代删除，请先提交修改后再进行移除操作。", "ReplaceSetEdit_21", "bd-mpdm-formplugin", new Object[0]), errList));
                    e.setCancel(true);
                    return;
                }
            }
        }

        // When any selected row carries a plan or group id, the standard delete is cancelled and a
        // confirmation is shown instead. The actual deletion of the rows and their related group
        // rows then happens in confirmCallBack under the id "deleteReplaceEntry". Without such
        // rows, the ordinary delete goes ahead.
        if ("deleteentry".equals(op.getOperateKey())) {
            List<Integer> replaceList = new ArrayList<>(selectRows.length);
            for (int i : selectRows) {
                String replacePlanGroupId = entryentity.get(i).getString("newreplacegroupid");
                if (entryentity.get(i).getDynamicObject("replaceplan") != null || StringUtils.isNotEmpty(replacePlanGroupId)) {
                    replaceList.add(i + 1);
                }
            }
            if (!replaceList.isEmpty()) {
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("deleteReplaceEntry", this);
                this.getView().showConfirm(String.format(ResManager.loadKDString("选中第%1$s行分录存在组件替代关系，是否将替代相关行一并移除维护？", "ReplaceSetEdit_16", "bd-mpdm-formplugin", new Object[0]), replaceList), MessageBoxOptions.OKCancel, confirmCallBack);
                e.setCancel(true);
            }
        } else if ("replacedel".equals(op.getOperateKey())) {
            // This branch returns without cancelling the operation, and no "deleteEntryIdStr"
            // variable is set, so afterDoOperation returns at its containsVariable check and
            // changes nothing.
            if (entryGrid.getSelectRows().length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条分录。", "ReplaceSetEdit_9", "bd-mpdm-formplugin", new Object[0]));
                return;
            }
            List<Integer> errReplaceList = new ArrayList<>(selectRows.length);
            List<Integer> errExistList = new ArrayList<>(selectRows.length);
            Map<Long, Set<DynamicObject>> entryIdReplaceMap = new HashMap<>(16);
            Map<Long, Set<String>> entryIdReplaceGroupIdMap = new HashMap<>(16);
            // Sorts each selected row into one of three cases: no relation (reported), relation
            // whose stock bill entries already have issue or transfer quantities (reported and
            // left out), or usable. A usable row is recorded by plan when it has one; otherwise it
            // is recorded by group id. A row that has both is recorded only by plan.
            for (int i : selectRows) {
                DynamicObject replacePlan = entryentity.get(i).getDynamicObject("replaceplan");
                String replacePlanGroupId = entryentity.get(i).getString("newreplacegroupid");
                if (replacePlan == null && StringUtils.isEmpty(replacePlanGroupId)) {
                    errReplaceList.add(i + 1);
                } else {
                    Long targetBillId = entryentity.get(i).getLong("targetbillid");
                    // The target bill id is used as the manufacturing stock bill id, so each
                    // selected row with a relation triggers one bill load in getExistList.
                    List<Integer> originalExistList = getExistList(replacePlan, targetBillId, replacePlanGroupId);
                    if (originalExistList.size() > 0) {
                        errExistList.add(i + 1);
                    } else if (replacePlan != null) {
                        entryIdReplaceMap.computeIfAbsent(targetBillId, k -> Sets.newHashSet()).add(replacePlan);
                    } else if (StringUtils.isNotEmpty(replacePlanGroupId)) {
                        entryIdReplaceGroupIdMap.computeIfAbsent(targetBillId, k -> Sets.newHashSet()).add(replacePlanGroupId);
                    }
                }
            }
            // The widening runs even when some rows were rejected. Those rows simply add nothing
            // to the maps, the tips are only warnings, and the operation is not cancelled.
            Set<Long> entryIdSet = haveSameReplace(entryentity, entryIdReplaceMap, entryIdReplaceGroupIdMap);
            if (!errReplaceList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errReplaceList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录不存在组件替代关系。", "ReplaceSetEdit_18", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
            }
            if (!errExistList.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                errExistList.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录有相关替代料已经发生领料或调拨业务。", "ReplaceSetEdit_19", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
            }
            // The widened row ids travel to afterDoOperation as one "@"-joined string, for example
            // ids 11 and 12 become "11@12". An empty set gives "", which afterDoOperation treats
            // as no ids.
            StringJoiner entryIdStr = new StringJoiner("@");
            entryIdSet.forEach(id -> entryIdStr.add(String.valueOf(id)));
            op.getOption().setVariableValue("deleteEntryIdStr", entryIdStr.toString());
        } else if ("batchmodify".equals(op.getOperateKey())) {
            List<Integer> moreThan100List = getReplaceList();
            if (!moreThan100List.isEmpty()) {
                StringJoiner stringJoiner = new StringJoiner("、");
                moreThan100List.forEach(t -> stringJoiner.add(String.valueOf(t)));
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录对应的替代关系使用比例之和不等于100%%。", "ReplaceSetEdit_24", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
                op.getOption().setVariableValue("enableOperation", "false");
            }
        }
    }

    /**
     * replaceset opens the plan list only after the operation has run. replacedel applies the ids
     * prepared in beforeDoOperation, then removes the variable and recomputes which cells are
     * editable, because clearing plans changes both enable rules.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        if (StringUtils.equals("replaceset", e.getOperateKey())) {
            showReplaceList();
        } else if (StringUtils.equals("replacedel", e.getOperateKey())) {
            FormOperate op = (FormOperate) e.getSource();
            if (!op.getOption().containsVariable("deleteEntryIdStr")) return;
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            String entryIdStr = op.getOption().getVariableValue("deleteEntryIdStr");
            // String.split on "" returns a one-element array holding "", which would make the set
            // non-empty, so the empty string is mapped to an empty array first.
            String[] entryIdArr = "".equals(entryIdStr) ? new String[0] : entryIdStr.split("@");
            Set<String> entryIdSet = Sets.newHashSet(entryIdArr);
            if (!entryIdSet.isEmpty()) {
                setMaintainTypeToD(entryentity, entryIdSet);
                clearReplaceInfo(entryentity, entryIdSet);
                this.getView().showTipNotification(ResManager.loadKDString("已将相对应组件替代关系的子物料标记为替代删除，请关注父物料变化。", "ReplaceSetEdit_20", "bd-mpdm-formplugin", new Object[0]));
            }
            op.getOption().removeVariable("deleteEntryIdStr");
            setUseratioEnable(this.getModel(), this.getView());
            setMaterialEnable(this.getModel(), this.getView());
        }
    }

    /**
     * Runs the deletion that beforeDoOperation postponed for deleteentry. Selected rows without a
     * relation are deleted by their own index. Rows with a relation are recorded by target bill
     * and then widened through haveSameReplace to every row of their group. Because the
     * confirmation was shown only when at least one selected row had a relation, entryIdSet
     * contains at least that row. No row index appears twice, since rows without a relation never
     * match in haveSameReplace.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        if (StringUtils.equalsIgnoreCase(e.getCallBackId(), "deleteReplaceEntry") && e.getResult() == MessageBoxResult.Yes) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            Map<Long, Set<DynamicObject>> entryIdReplaceMap = new HashMap<>(16);
            Map<Long, Set<String>> entryIdReplaceGroupIdMap = new HashMap<>(16);
            List<Integer> rowIndex = new ArrayList<>(entryEntity.size());
            for (int i : selectRows) {
                DynamicObject replacePlan = entryEntity.get(i).getDynamicObject("replaceplan");
                String replacePlanGroupId = entryEntity.get(i).getString("newreplacegroupid");
                Long targetBillId = entryEntity.get(i).getLong("targetbillid");
                if (replacePlan != null) {
                    entryIdReplaceMap.computeIfAbsent(targetBillId, k -> Sets.newHashSet()).add(replacePlan);
                } else if (StringUtils.isNotEmpty(replacePlanGroupId)) {
                    entryIdReplaceGroupIdMap.computeIfAbsent(targetBillId, k -> Sets.newHashSet()).add(replacePlanGroupId);
                } else {
                    rowIndex.add(i);
                }
            }

            Set<Long> entryIdSet = haveSameReplace(entryEntity, entryIdReplaceMap, entryIdReplaceGroupIdMap);
            if (!entryIdSet.isEmpty()) {
                // The backward scan adds group rows in descending index order. All indexes are
                // passed to deleteEntryRows in a single call, and the grid selection is then
                // cleared because the old indexes no longer apply.
                for (int i = entryEntity.size() - 1; i >= 0; i--) {
                    DynamicObject entry = entryEntity.get(i);
                    if (entryIdSet.contains((Long) entry.getPkValue())) {
                        rowIndex.add(i);
                    }
                }
                if (rowIndex.size() > 0) {
                    this.getModel().deleteEntryRows("entryentity", rowIndex.stream().mapToInt(Integer::intValue).toArray());
                }
                entryGrid.selectRows(new int[0], 0);
            }
        }
    }

    /**
     * Validates the selection and opens the replace plan list filtered to plans that fit the
     * selected components. Checks run in this order, and only the first failing one is reported:
     * every row needs a material, no row's material may equal its main product, and no row may
     * already belong to a substitution. For each valid row a JSON object with the material master
     * id, BOM version, aux property and quantity numerator and denominator is passed to
     * ReplacePlanBusiness along with the production org.
     */
    private void showReplaceList() {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        if (entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条分录。", "ReplaceSetEdit_9", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        int selectSize = entryGrid.getSelectRows().length;
        List<Integer> errMaterialList = new ArrayList<>(selectSize);
        List<Integer> errReplaceList = new ArrayList<>(selectSize);
        List<Integer> mainList = new ArrayList<>(selectSize);
        JSONArray dataJs = new JSONArray();
        Long materialIdFind = 0L;
        for (int i = 0; i < selectSize; i++) {
            DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", entryGrid.getSelectRows()[i]);
            DynamicObject material = entry.getDynamicObject("materialid");
            DynamicObject product = entry.getDynamicObject("productid");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            if (material == null) {
                errMaterialList.add(entryGrid.getSelectRows()[i] + 1);
            } else {
                if (product != null && material.getPkValue().equals(product.getPkValue())) {
                    mainList.add(entryGrid.getSelectRows()[i] + 1);
                }
                if (entry.getDynamicObject("replaceplan") != null || StringUtils.isNotEmpty(replacePlanGroupId)) {
                    errReplaceList.add(entryGrid.getSelectRows()[i] + 1);
                }
                // The plan lookup uses the material's master id, not the org-specific material
                // primary key.
                materialIdFind = (Long) material.getDynamicObject("masterid").getPkValue();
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
        if (!errMaterialList.isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner("、");
            errMaterialList.forEach(t -> stringJoiner.add(String.valueOf(t)));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录组件编码不能为空。", "ReplaceSetEdit_10", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
            return;
        }

        if (!mainList.isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner("、");
            mainList.forEach(t -> stringJoiner.add(String.valueOf(t)));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录物料与主产品相同，不允许被替代。", "ReplaceSetEdit_11", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
            return;
        }
        if (!errReplaceList.isEmpty()) {
            StringJoiner stringJoiner = new StringJoiner("、");
            errReplaceList.forEach(t -> stringJoiner.add(String.valueOf(t)));
            this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录已经做过组件替代。", "ReplaceSetEdit_12", "bd-mpdm-formplugin", new Object[0]), stringJoiner));
            return;
        }
        DynamicObject[] replacePlans = null;
        // The production org is checked only after the row checks, so a form without an org
        // reports row errors first.
        DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org");
        if (mtfOrg == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入生产组织。", "ReplaceSetEdit_13", "bd-mpdm-formplugin", new Object[0]));
            return;
        }
        List<Long> ids = new ArrayList<>(selectSize);
        ReplacePlanBusiness replacePlanBusiness = new ReplacePlanBusiness();
        ids.addAll(replacePlanBusiness.getReplacePlanIdByMat(mtfOrg.getLong("id"), dataJs, "bom"));
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("mpdm_replaceplan", false);
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "in", ids));
        showParameter.getListFilterParameter().setQFilters(filters);
        // The action id "replaceset" routes the list's selection back to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "replaceset");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * A null return value means the list closed without a selection, so nothing happens. Only the
     * first returned row is used, so when several plans are picked only one is applied. After
     * applying it, enable states are recomputed and extension plugins registered under the given
     * key are called with the current view and model.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionKey = e.getActionId();
        if (e.getReturnData() == null) return;
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        Object pk = rows.get(0).getPrimaryKeyValue();
        if (StringUtils.equalsIgnoreCase("replaceset", actionKey)) {
            DynamicObject replacePlan = BusinessDataServiceHelper.loadSingle(pk, "mpdm_replaceplan");
            setReplaceInfo(replacePlan);
            setUseratioEnable(this.getModel(), this.getView());
            setMaterialEnable(this.getModel(), this.getView());
            PluginProxy<IBatchMaintainCallBackInterveneMapper> extPlugin = PluginProxy.create(null, IBatchMaintainCallBackInterveneMapper.class, "POM_BATCHMAINTAIN_RUNRULEAFTERCALLBACK_EXT", null);
            extPlugin.callReplace(mapper -> {
                mapper.runRuleAfterCallBackMainBatch(this.getView(), this.getModel());
                return null;
            });

        }
    }

    /**
     * useratio is editable only on substitute rows (pid not "0") that still have a plan or group
     * id. Main rows and unrelated rows are locked; for example, a main row with plan P stays
     * locked and its substitute is unlocked. The method is static so any form with the same grid
     * can reuse it.
     */
    public static void setUseratioEnable(IDataModel model, IFormView view) {
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replacePlanGroupId = entry.getString("newreplacegroupid");
            if ((replacePlan == null && StringUtils.isEmpty(replacePlanGroupId)) || "0".equals(entry.getString("pid"))) {
                view.setEnable(Boolean.FALSE, i, "useratio");
            } else {
                view.setEnable(Boolean.TRUE, i, "useratio");
            }
        }
    }

    /**
     * Locks material, quantity type, BOM version and configured code on rows that have a plan or
     * are BOM-extended, and unlocks them otherwise. Only replaceplan is checked here, so a row
     * with just a group id stays editable.
     */
    public static void setMaterialEnable(IDataModel model, IFormView view) {
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            boolean isBomExtend = entry.getBoolean("isbomextend");
            if (replacePlan != null || isBomExtend) {
                view.setEnable(Boolean.FALSE, i, "materialid");
                view.setEnable(Boolean.FALSE, i, "qtytype");
                view.setEnable(Boolean.FALSE, i, "bomreversion");
                view.setEnable(Boolean.FALSE, i, "entryconfiguredcode");
            } else {
                view.setEnable(Boolean.TRUE, i, "materialid");
                view.setEnable(Boolean.TRUE, i, "qtytype");
                view.setEnable(Boolean.TRUE, i, "bomreversion");
                view.setEnable(Boolean.TRUE, i, "entryconfiguredcode");
            }
        }
    }

    //设置替代信息
    private void setReplaceInfo(DynamicObject replacePlan) {
        // Applies the chosen plan to the selected rows. The plan is first rewritten by
        // AdvanceReplaceStockUtils against the selected entries and configuration flags. If no
        // selected row matches a replaceable main entry with a substitute valid on the demand
        // date, only a tip is shown and nothing changes.
        Map<String, Boolean> repConfigSet = StockCulUtils.getRepConfigSet();
        replacePlan = AdvanceReplaceStockUtils.covertPutMainEntryToRepEntry(replacePlan, getSelectStockEntry(), repConfigSet);
        if (!validReplace(replacePlan, repConfigSet)) {
            this.getView().showTipNotification(ResManager.loadKDString("所选组件替代关系不存在有效的替代物料。", "ReplaceSetEdit_14", "bd-mpdm-formplugin", new Object[0]));
        } else {
            DynamicObjectCollection planMainEntrys = replacePlan.getDynamicObjectCollection("mainmaterentry");
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            if (entryGrid.getSelectRows().length > 0) {
                // One group id is generated for the whole selection, so every stamped main row and
                // all inserted substitutes share it. replacedel and deleteentry later find the
                // group through this id.
                String replaceGroupId = ID.genStringId();
                // The selection is read fresh on each pass because insertReplaceEntry reselects
                // the grid with shifted indexes. Later selected rows are therefore reached at
                // their new positions after rows have been inserted above them.
                for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                    for (DynamicObject mainEntry : planMainEntrys) {
                        setReplaceInfoByID(entryGrid.getSelectRows()[i], mainEntry, replacePlan, repConfigSet, replaceGroupId);
                    }
                }
            }

        }
    }

    /**
     * Collects the row entities of all selected rows in selection order. It returns an empty list
     * when nothing is selected.
     */
    private List<DynamicObject> getSelectStockEntry() {
        List<DynamicObject> selectEntrys = new ArrayList<>();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int entrySize = entryGrid.getSelectRows().length;
        if (entrySize > 0) {
            for (int i = 0; i < entrySize; i++) {
                int row = entryGrid.getSelectRows()[i];
                DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", row);
                selectEntrys.add(entry);
            }
        }

        return selectEntrys;
    }

    /**
     * Searches for the first pair of selected row and main entry whose compare strings match and
     * whose main entry is marked replaceable. Only that first pair is checked: its row's demand
     * date decides the result through validReplaceEntry. It returns false when no pair matches.
     */
    private boolean validReplace(DynamicObject replacePlan, Map<String, Boolean> repConfigSet) {
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("mainmaterentry");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
            for (DynamicObject dym : dymCol) {
                DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", entryGrid.getSelectRows()[i]);
                if (StockCulUtils.getStockCompareString(entry, repConfigSet).equals(StockCulUtils.getReplaceCompareString(dym, repConfigSet)) && dym.getBoolean("isreplace")) {
                    return validReplaceEntry(entryGrid.getSelectRows()[i], replacePlan);
                }
            }
        }
        return false;
    }

    /**
     * Returns true if any substitute entry has an effective date on or before the demand date and
     * an invalid date on or after it; both ends are inclusive. Example: demand date on day 10 with
     * a window from day 1 to day 10 passes.
     */
    private boolean validReplaceEntry(int curreuntIndex, DynamicObject replacePlan) {
        DynamicObjectCollection dymCol = replacePlan.getDynamicObjectCollection("repmaterentry");
        DynamicObject[] dymList = sortByReppriority(dymCol);
        for (int i = 0; i < dymList.length; i++) {
            Date demandDate = (Date) this.getModel().getValue("demanddate", curreuntIndex);
            Date validDate = dymList[i].getDate("repeffectdate");
            Date invalidDate = dymList[i].getDate("repinvaliddate");
            if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
                return true;
            }
        }
        return false;
    }


    /**
     * Stamps a selected row only when its compare string matches this main entry's. It writes
     * priority, the replaceable flag, plan, group id, strategy, advance columns and ratio.
     * Substitute rows are inserted only when the main entry is marked replaceable; otherwise the
     * row is just labelled with the plan.
     */
    private void setReplaceInfoByID(int selectedIndex, DynamicObject mainEntry, DynamicObject replacePlan, Map<String, Boolean> repConfigSet, String replaceGroupId) {
        DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", selectedIndex);
        if (StockCulUtils.getStockCompareString(entry, repConfigSet).equals(StockCulUtils.getReplaceCompareString(mainEntry, repConfigSet))) {
            this.getModel().setValue("priority", mainEntry.get("priority"), selectedIndex);
            this.getModel().setValue("ismainreplace", mainEntry.get("isreplace"), selectedIndex);
            this.getModel().setValue("replaceplan", replacePlan.getPkValue(), selectedIndex);
            this.getModel().setValue("newreplacegroupid", replaceGroupId, selectedIndex);
            this.getModel().setValue("replacestra", replacePlan.get("replacestra"), selectedIndex);
            AdvanceReplaceStockUtils.setReplaceAdvanceCol(this.getModel(), selectedIndex, mainEntry);
            this.getModel().setValue("replaceratio", mainEntry.get("replaceratio"), selectedIndex);
            if (mainEntry.getBoolean("isreplace")) {
                insertReplaceEntry(selectedIndex, replacePlan, mainEntry, repConfigSet, replaceGroupId);
            }
        }
    }

    /**
     * For each substitute, in ascending reppriority order, whose validity window covers the main
     * row's demand date, a new row is inserted and filled from the substitute and its main row.
     */
    private void insertReplaceEntry(int curreuntIndex, DynamicObject replacePlan, DynamicObject mainEntry, Map<String, Boolean> repConfigSet, String replaceGroupId) {
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        DynamicObjectCollection planRepEntry = replacePlan.getDynamicObjectCollection("repmaterentry");
        DynamicObject[] sortedRepEntry = sortByReppriority(planRepEntry);
        for (int i = 0; i < sortedRepEntry.length; i++) {
            Date demandDate = (Date) this.getModel().getValue("demanddate", curreuntIndex);
            Date validDate = sortedRepEntry[i].getDate("repeffectdate");
            Date invalidDate = sortedRepEntry[i].getDate("repinvaliddate");
            if (demandDate.compareTo(validDate) >= 0 && demandDate.compareTo(invalidDate) <= 0) {
                // After each insert, every selected index at or after the returned position is
                // shifted by one so it keeps pointing at the same data. Example: selection {2, 5}
                // with an insert returned at 3 becomes {2, 6}.
                int insertEntryRow = this.getModel().insertEntryRow("entryentity", curreuntIndex);
                for (int j = 0; j < selectRows.length; j++) {
                    if (selectRows[j] >= insertEntryRow) {
                        selectRows[j]++;
                    }
                }
                setReplaceValue(insertEntryRow, sortedRepEntry[i], curreuntIndex, replacePlan, mainEntry, repConfigSet, replaceGroupId);
                BatchMaintainHelper.updateViewAndReFocus(this.getView(), "entryentity", insertEntryRow);
            }
        }
        // The shifted selection is restored with focus on the main row, and the tree node of the
        // main row is expanded so the new child rows are shown.
        entryGrid.selectRows(selectRows, curreuntIndex);
        TreeEntryGrid grid = this.getView().getControl("entryentity");
        grid.expand(curreuntIndex);
    }

    /**
     * Fills one inserted substitute row. Quantity numerator and denominator come from
     * StockCulUtils.calRepRes. Process, schedule, scrap and target bill fields are copied from the
     * main row. Supply and warehouse defaults come from the substitute material's manufacturing
     * info, and pid and parentid link the row to its main row. The page cache flag
     * "isIgnoreChangeMftstock" is set to "true" before the writes and set back to "false" at the
     * end.
     */
    private void setReplaceValue(int insertEntryRow, DynamicObject repEntry, int curreuntIndex, DynamicObject replacePlan, DynamicObject mainEntry, Map<String, Boolean> repConfigSet, String replaceGroupId) {
        DynamicObject stockEntry = this.getModel().getEntryRowEntity("entryentity", curreuntIndex);
        Map<String, BigDecimal> res = StockCulUtils.calRepRes(repEntry, mainEntry, stockEntry, repConfigSet);
        this.getPageCache().put("isIgnoreChangeMftstock", "true");
        this.getModel().setValue("replaceplan", replacePlan.getPkValue(), insertEntryRow);
        this.getModel().setValue("priority", repEntry.get("reppriority"), insertEntryRow);
        this.getModel().setValue("newreplacegroupid", replaceGroupId, insertEntryRow);
        this.getModel().setValue("entryisreplace", "1", insertEntryRow);
        this.getModel().setValue("replacestra", replacePlan.get("replacestra"), insertEntryRow);
        AdvanceReplaceStockUtils.setReplaceAdvanceCol(this.getModel(), insertEntryRow, repEntry);
        this.getModel().setValue("replaceratio", repEntry.get("repreplaceratio"), insertEntryRow);
        this.getModel().setValue("transactiontypeid", stockEntry.get("transactiontypeid"), insertEntryRow);
        DynamicObject materialold = repEntry.getDynamicObject("repmaterial");
        if (materialold == null) {
            return;
        }
        DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org");
        if (mtfOrg == null) {
            return;
        }

        // Finds manufacturing info records for the substitute's master material that have status
        // "C", are enabled, and are visible to the production org through the base data filter.
        DynamicObject masterid = materialold.getDynamicObject("masterid");
        QFilter filter = new QFilter("masterid", "=", masterid.getPkValue());
        filter.and(new QFilter("status", "=", "C"));
        filter.and(new QFilter("enable", "=", "1"));
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", (Long) mtfOrg.getPkValue());
        DynamicObject materialinfoold = BusinessDataServiceHelper.loadSingle(materialold.getPkValue(), "bd_materialmftinfo");
        DynamicObject[] materialinfos = BusinessDataServiceHelper.load("bd_materialmftinfo",
                "supplyorgunitid,warehouse,location,outstorageunit,outwarehouse,outwarelocation,issuemode,isbackflush,iskeypart,isquotacontrol,issinhighlimit,issinlowlimit,isstockallot,isbulkmaterial,createorg,considerminbatch",
                new QFilter[]{filter, orgFilter});

        // Prefers the record created by the production org and falls back to the first matching
        // record. When the query finds none, the record loaded directly by the substitute
        // material's primary key is used.
        DynamicObject materialinfo = materialinfoold;
        if (materialinfos != null && materialinfos.length > 0) {
            materialinfo = Arrays.stream(materialinfos).filter(d -> Long.parseLong(d.getDynamicObject("createorg").getPkValue().toString()) == (Long) mtfOrg.getPkValue()).findFirst().orElseGet(() -> materialinfos[0]);
        }
        DynamicObject pro = stockEntry.getDynamicObject("productid");
        // The row is flagged as rework when the chosen material record equals the main product.
        if (pro != null && pro.getPkValue().equals(materialinfo.getPkValue())) {
            this.getModel().setValue("rework", Boolean.TRUE, insertEntryRow);
        }

        // materialid receives the manufacturing info record itself, and materielmasterid receives
        // its master id.
        this.getModel().setValue("materialid", materialinfo, insertEntryRow);
        this.getModel().setValue("materielmasterid", materialinfo.get("masterid"), insertEntryRow);
        this.getModel().setValue("childauxpropertyid", repEntry.get("repauxpty"), insertEntryRow);
        this.getModel().setValue("bomreversion", repEntry.get("repbomversion"), insertEntryRow);
        this.getModel().setValue("ismainreplace", repEntry.get("isrep"), insertEntryRow);
        this.getModel().setValue("materialunitid", repEntry.get("repunit"), insertEntryRow);
        this.getModel().setValue("qtynumerator", res.get("mole"), insertEntryRow);
        this.getModel().setValue("qtydenominator", res.get("deno"), insertEntryRow);
        this.getModel().setValue("qtytype", stockEntry.get("qtytype"), insertEntryRow);
        // New substitute rows start with use ratio 0; the user then shares out the ratio, and
        // getReplaceList checks that the shares total 100.
        this.getModel().setValue("useratio", 0, insertEntryRow);
        this.getModel().setValue("fixscrap", stockEntry.get("fixscrap"), insertEntryRow);
        this.getModel().setValue("scraprate", stockEntry.get("scraprate"), insertEntryRow);
        this.getModel().setValue("wastagerateformula", stockEntry.get("wastagerateformula"), insertEntryRow);
        this.getModel().setValue("isbomextend", Boolean.FALSE, insertEntryRow);
        this.getModel().setValue("iscannegative", stockEntry.get("iscannegative"), insertEntryRow);
        this.getModel().setValue("supplymode", stockEntry.get("supplymode"), insertEntryRow);
        this.getModel().setValue("supplierid", stockEntry.get("supplierid"), insertEntryRow);
        this.getModel().setValue("parentid", stockEntry.getPkValue(), insertEntryRow);
        this.getModel().setValue("workprocedureid", stockEntry.get("workprocedureid"), insertEntryRow);
        this.getModel().setValue("oprno", stockEntry.get("oprno"), insertEntryRow);
        this.getModel().setValue("processseq", stockEntry.get("processseq"), insertEntryRow);
        this.getModel().setValue("oprworkcenter", stockEntry.get("oprworkcenter"), insertEntryRow);
        this.getModel().setValue("machiningtype", stockEntry.get("machiningtype"), insertEntryRow);
        this.getModel().setValue("outsupplier", stockEntry.get("outsupplier"), insertEntryRow);
        this.getModel().setValue("workstation", stockEntry.get("workstation"), insertEntryRow);
        this.getModel().setValue("demanddate", stockEntry.get("demanddate"), insertEntryRow);
        this.getModel().setValue("leadtime", stockEntry.get("leadtime"), insertEntryRow);
        this.getModel().setValue("parentmaterial", stockEntry.get("parentmaterial"), insertEntryRow);
        this.getModel().setValue("pstockentryid", stockEntry.get("pstockentryid"), insertEntryRow);
        this.getModel().setValue("supplyorgid", materialinfo.get("supplyorgunitid"), insertEntryRow);
        String entityName = this.getModel().getDataEntityType().getName();
        this.getModel().setValue("warehouseid", materialinfo.get("warehouse"), insertEntryRow);
        this.getModel().setValue("location", materialinfo.get("location"), insertEntryRow);
        this.getModel().setValue("outorgunitid", materialinfo.get("outstorageunit"), insertEntryRow);
        this.getModel().setValue("outwarehouseid", materialinfo.get("outwarehouse"), insertEntryRow);
        this.getModel().setValue("outlocation", materialinfo.get("outwarelocation"), insertEntryRow);
        String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
        this.getModel().setValue("issuemode", modestring, insertEntryRow);
        this.getModel().setValue("isbackflush", materialinfo.get("isbackflush"), insertEntryRow);
        // Only on the stock batch maintain entity, the warehouse is recomputed by
        // MPDMMftGenStocksUtils. This runs after the material-info defaults are written, so any
        // warehouse value it sets takes precedence over them.
        if (StringUtils.equals(entityName, "pom_stockbatchmaintain")) {
            MPDMMftGenStocksUtils.setStockEntryWarehouse(mtfOrg, "pom_mftstock", this.getModel(), insertEntryRow, "entryentity");
        }
        this.getModel().setValue("iskeypart", materialinfo.get("iskeypart"), insertEntryRow);
        // A quota control value equal to "true" sets over-issue control to "B"; any other value,
        // including null, sets it to "A".
        String isquotacontrol = materialinfo.get("isquotacontrol") == null ? "" : materialinfo.getString("isquotacontrol");
        if (StringUtils.equals(isquotacontrol, "true")) {
            this.getModel().setValue("overissuecontrl", "B", insertEntryRow);
        } else {
            this.getModel().setValue("overissuecontrl", "A", insertEntryRow);
        }
        // Null issue limits are stored as zero.
        BigDecimal issinhighlimit = materialinfo.get("issinhighlimit") == null ? BigDecimal.ZERO : materialinfo.getBigDecimal("issinhighlimit");
        this.getModel().setValue("issinhighlimit", issinhighlimit, insertEntryRow);
        BigDecimal issinlowlimit = materialinfo.get("issinlowlimit") == null ? BigDecimal.ZERO : materialinfo.getBigDecimal("issinlowlimit");
        this.getModel().setValue("issinlowlimit", issinlowlimit, insertEntryRow);
        this.getModel().setValue("isstockallot", materialinfo.get("isstockallot"), insertEntryRow);
        this.getModel().setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), insertEntryRow);
        this.getModel().setValue("considerminbatch", materialinfo.get("considerminbatch"), insertEntryRow);
        this.getModel().setValue("targetbillid", stockEntry.get("targetbillid"), insertEntryRow);
        // The target sequence is set to the main row's sequence plus one.
        this.getModel().setValue("targetseq", stockEntry.getInt("targetseq") + 1, insertEntryRow);
        this.getModel().setValue("targetstatus", stockEntry.get("targetstatus"), insertEntryRow);
        this.getModel().setValue("billno", stockEntry.get("billno"), insertEntryRow);
        this.getModel().setValue("productid", stockEntry.get("productid"), insertEntryRow);
        this.getModel().setValue("baseqty", stockEntry.get("baseqty"), insertEntryRow);
        this.getModel().setValue("pid", stockEntry.getPkValue(), insertEntryRow);
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    /**
     * Copies the collection into an array and bubble-sorts it by ascending reppriority; the
     * collection itself is left unchanged. Elements are swapped only when strictly greater, so
     * equal priorities keep their plan order. Example: priorities [3, 1, 2] become [1, 2, 3].
     */
    private DynamicObject[] sortByReppriority(DynamicObjectCollection dymCol) {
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
     * Returns true when every list in the map holds the same elements as list2, in any order.
     * Equal lists pass at once; lists of different size fail; otherwise the map's list must
     * contain all of list2. Example: ["a", "b"] against ["b", "a"] passes. An empty map returns
     * true.
     */
    public static boolean isListEqual(Map<String, List<String>> mapList1, List<String> list2) {
        for (Map.Entry<String, List<String>> list1 : mapList1.entrySet()) {
            if (list1.getValue().equals(list2)) {
                continue;
            }
            if (list1.getValue().size() != list2.size()) {
                return false;
            }

            if (!list1.getValue().containsAll(list2)) {
                return false;
            }
        }

        return true;
    }

    /**
     * For each group of keys, checks that the quantity ratios inside the group are the same in the
     * stock values and the replace values. A key's numerator is stored under key+"0" and its
     * denominator under key+"1". A group is skipped when it has one key, or when isNeedNum is
     * false, provided the first key's stock numerator is nonzero.
     */
    public static boolean isAlike(Map<String, List<String>> mapInfoList, Map<String, BigDecimal> infoListMap, Map<String, BigDecimal> replaceInfoListMap, Map<String, Boolean> repConfigSet) {
        for (Map.Entry<String, List<String>> infoList : mapInfoList.entrySet()) {
            boolean isNeedNum = repConfigSet.get("isNeedNum");
            String infoOne = infoList.getValue().get(0);
            BigDecimal stockMole = infoListMap.get(infoOne + "0");
            if ((infoList.getValue().size() == 1 || !isNeedNum) && stockMole.compareTo(BigDecimal.ZERO) != 0) {
                continue;
            }
            BigDecimal stockDeno = infoListMap.get(infoOne + "1");
            BigDecimal repMole = replaceInfoListMap.get(infoOne + "0");
            BigDecimal repDeno = replaceInfoListMap.get(infoOne + "1");
            // Each key is compared with the first key by cross-multiplying. Example: first key
            // stock 1/1 and replace 2/1, other key stock 3/1 and replace 6/1, give 2·3·1·1 = 6 and
            // 1·1·1·6 = 6, so the check passes. A zero stock numerator for any key fails the
            // check.
            for (String info : infoList.getValue()) {
                BigDecimal stockMoleNew = infoListMap.get(info + "0");
                BigDecimal stockDenoNew = infoListMap.get(info + "1");
                BigDecimal repMoleNew = replaceInfoListMap.get(info + "0");
                BigDecimal repDenoNew = replaceInfoListMap.get(info + "1");
                BigDecimal moleMul = repMole.multiply(stockMoleNew);
                BigDecimal demoMul = repDeno.multiply(stockDenoNew);
                BigDecimal moleMulNew = stockMole.multiply(repMoleNew);
                BigDecimal demoMulNew = stockDeno.multiply(repDenoNew);
                if (stockMoleNew.compareTo(BigDecimal.ZERO) == 0) {
                    return false;
                }

                if (moleMul.multiply(demoMulNew).compareTo(demoMul.multiply(moleMulNew)) != 0) {
                    return false;
                }
            }
        }

        return true;
    }


    /**
     * Returns the 1-based indexes of main rows whose substitution group's use ratios do not total
     * 100. Plans are first grouped by target bill. For each bill and plan pair, the sum counts the
     * main row (pid "0" and ismainreplace) plus only the first row of each distinct child
     * priority. Example: main 40 and children of priority 1 at 30 and 30 and priority 2 at 30 give
     * 40+30+30 = 100, so the group passes. Groups without a main row are never reported.
     */
    private List<Integer> getReplaceList() {
        List<Integer> replaceList = new ArrayList<>();
        Map<String, Set<String>> replaceIdMap = new HashMap<>();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            if (replacePlan == null) {
                continue;
            }
            String targetId = entry.getString("targetbillid");
            // The map is keyed by the target bill id as a string, and each plan primary key is
            // stored once per bill.
            if (replaceIdMap.get(targetId) != null) {
                replaceIdMap.get(targetId).add(replacePlan.getPkValue().toString());
            } else {
                replaceIdMap.put(targetId, Sets.newHashSet(replacePlan.getPkValue().toString()));
            }
        }
        for (Map.Entry<String, Set<String>> replaceIdList : replaceIdMap.entrySet()) {
            for (String replaceStr : replaceIdList.getValue()) {
                int parentIndex = -1;
                Set<Integer> childSet = new HashSet<>();
                BigDecimal childUseratio = BigDecimal.ZERO;
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject entry = entryEntity.get(i);
                    DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
                    if (!entry.getString("targetbillid").equals(replaceIdList.getKey()) || replacePlan == null) {
                        continue;
                    }
                    if (replacePlan.getPkValue().toString().equals(replaceStr) && "0".equals(entry.getString("pid")) && entry.getBoolean("ismainreplace")) {
                        parentIndex = i;
                        childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                    }
                    if (replacePlan.getPkValue().toString().equals(replaceStr) && !"0".equals(entry.getString("pid"))) {
                        Integer childPriority = entry.getInt("priority");
                        if (childSet.add(childPriority)) {
                            childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                        }
                    }
                }
                // When a group has several matching main rows, all of their ratios are added and
                // the last one's index is reported.
                if (childUseratio.compareTo(new BigDecimal(100)) != 0 && parentIndex != -1) {
                    replaceList.add(parentIndex + 1);
                }
            }
        }
        return replaceList;
    }
}
