/*
 * Drives the edit form of a component-list bill whose rows live in the "stockentry" grid, keeping
 * a set of header detail fields (names ending in "field") mirrored with whichever grid row is
 * selected. showEntryDetial copies the selected row into those header fields,
 * setEntryDownFieldValue writes header edits back to the row, and propertyChanged dispatches each
 * edit to recalculation and defaulting helpers. The page-cache flag "isIgnoreChangeMftstock" is
 * shared state: it is set to "true" around programmatic writes so the nested change events they
 * raise return early, and set back to "false" afterwards. Before save or submit the rows are
 * validated; calendar problems raise a confirm dialog whose Yes answer re-runs the operation with
 * an "afterconfirm" option that skips validation. After data is bound, rows that are jump-level,
 * have downstream bills, come from plan orders or are flagged by "srcsegresentry" are locked.
 */
package kd.bd.mpdm.formplugin.mftorder;

import com.google.common.base.Joiner;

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
import java.util.stream.Collectors;

import kd.bd.mpdm.business.helper.BatchMaintainHelper;
import kd.bd.mpdm.business.helper.MaterialInvInfoHelper;
import kd.bd.mpdm.business.lotmain.MftOrderSelectLotMain;
import kd.bd.mpdm.business.mftorder.StockCulUtils;
import kd.bd.mpdm.common.enums.OrderStatusEnum;
import kd.bd.mpdm.common.mftorder.helper.WarehouseHelper;
import kd.bd.mpdm.common.mftorder.utils.CalendarUtils;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.mftorder.utils.MetaDataHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.TransactionTypeQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bd.mpdm.common.stockchange.utils.EntityNameUtils;
import kd.bd.mpdm.common.utils.DyObjUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.TableDefine;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * 编辑界面
 */
public class ManufstockTplEdit extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {

    private static Log logger = LogFactory.getLog(ManufstockTplEdit.class);

    /**
     * Keys of the base-data fields that get the F7 listener in registerListener; beforeF7Select
     * adds a list filter only for keys it has a case for, so "materialunitid" is registered but
     * falls to the default branch and opens unfiltered.
     */
    protected static final String[] f7Keys = {"materialunitid", "outwarehousefield", "outlocationfield", "warehousefield", "locationfield", "org", "supplyorgfield", "supplierfield", "bomreversion", "entryconfiguredcode"};

    /**
     * Wires row clicks on "stockentry" to entryRowClick, every key in f7Keys to beforeF7Select,
     * and clicks on "batchno" to click; each key in f7Keys is expected to be a BasedataEdit
     * control on this form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);

        for (String f7Key : f7Keys) {
            BasedataEdit basedataEdit = this.getView().getControl(f7Key);
            basedataEdit.addBeforeF7SelectListener(this);
        }
        this.addClickListeners("batchno");
    }

    /**
     * Dispatches F7 selection requests by field name; the helpers either add a QFilter to the list
     * being shown or cancel the event with a tip when a prerequisite field is empty.
     * "bomreversion" and "entryconfiguredcode" share the same material-based filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        switch (fieldKey) {
            case "outwarehousefield":
                outwareHouseFieldBeforeF7Select(e);
                break;
            case "outlocationfield":
                outlocationFieldBeforeF7Select(e);
                break;
            case "warehousefield":
                warehouseFieldBeforeF7Select(e);
                break;
            case "locationfield":
                locationFieldBeforeF7Select(e);
                break;
            case "supplyorgfield":
                supplyOrgFieldBeforeF7Select(e);
                break;
            case "supplierfield":
                supplierFieldBeforeF7Select(e);
                break;
            case "bomreversion":
                bomReVersionBeforeF7Select(e);
                break;
            case "org":
                // The organization picker is opened with the custom parameter "isIncludeAllSub"
                // set, as supplyOrgFieldBeforeF7Select also does for the supply organization.
                e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
                break;
            case "entryconfiguredcode":
                bomReVersionBeforeF7Select(e);
                break;
            default:
                break;
        }
    }

    /**
     * Central change handler. It first re-carries tracking data for "entryrequiretype" and
     * "stockid" changes on every changed row, then, unless suppressed by the page-cache flag,
     * mirrors the change between the header detail and the selected row and runs the key-specific
     * rule in the switch. The flag is "true" for the whole switch so the setValue calls made there
     * do not recurse into full processing, and it is put back to "false" at the end; the one early
     * return after setting it resets the flag first.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        // setDataChanged(false) is called on every change event while the bill status is anything
        // other than "A", so the model is not reported as changed for such bills.
        if (!"A".equals(this.getModel().getValue("billstatus"))) {
            this.getView().getModel().setDataChanged(false);
        }

        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Runs before the suppression check below, so requireTypeCarryValue executes for each row
        // in the change set even while the flag is "true".
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            switch (key) {
                case "entryrequiretype":
                    requireTypeCarryValue(rowIndex, getModel().getDataEntityType().getName());
                    break;
                case "stockid":
                    requireTypeCarryValue(changeData.getRowIndex(), getModel().getDataEntityType().getName());
                    break;
                default:
                    break;
            }
        }

        // Re-entry gate: while the flag is "true" (set here or by helpers such as showEntryDetial
        // and setDefault) nested change events return at this point, except "unissueqty" and
        // "supplyorgid", which are always processed so their dependent values still get
        // recalculated.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeMftstock")) && !"unissueqty".equals(key) && !"supplyorgid".equals(key)) {
            return;
        }
        this.getPageCache().put("isIgnoreChangeMftstock", "true");

        // Only the first entry of the change set feeds the switch below; further rows of a batch
        // change are handled only by the carry loop above.
        Object newObj = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();

        int changeIndex = e.getChangeSet()[0].getRowIndex();

        // With a row selected, the edited header field is copied to its row field (when
        // ManufstockTplHelper maps the key) and header-driven cases work on the selected index;
        // row-level cases still use changeIndex where it is passed.
        int currentSelectIndex = getSelectEntryRowIndex();
        if (currentSelectIndex > -1) {
            /* 表头明细字段修改时，同步到选中分录 */
            setEntryDownFieldValue(key, newObj, currentSelectIndex);
        } else {
            /* 清空分录明细信息 */
            showEntryDetial(null);
            // Without a selection the header detail is cleared and the changed row itself is used
            // as the target. A change whose row index is -1 is a header edit with no row to apply
            // it to, so the handler resets the flag and stops.
            currentSelectIndex = changeIndex;
            if (changeIndex == -1) {
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
                return;
            }
        }
        // True only when the changed row is also the selected row; aculCanSendQty uses it to
        // decide whether the header mirror is refreshed.
        boolean isShow = getIsShow(changeIndex);

        switch (key) {
            case "backflushfield":
                MPDMMftGenStocksUtils.setbackflush(newObj, currentSelectIndex, getModel(), getView(), true);
                break;
            case "materialid":
                String name = this.getModel().getDataEntityType().getName();
                // On change-bill entities a component can only be entered after the row's
                // "stockno" is filled; otherwise the material is cleared again and the break skips
                // all defaulting.
                if (EntityNameUtils.getAllStockChangeName().contains(name)) {
                    String stockno = (String) this.getModel().getValue("stockno");
                    if (newObj != null && (null == stockno || "".equals(stockno))) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先录入组件清单编号。", "ManufstockTplEdit_24", "bd-mpdm-formplugin"));
                        this.getModel().setValue("materialid", null, changeIndex);
                        break;
                    }
                }
                // Order matters: unit and material attributes are set first, then setDefault fills
                // warehouses, issue mode and backflush from the material, setAuxpropLock applies
                // locks that depend on those values, and finally quantities are recomputed from
                // the current numerator and tracking values are carried from the order entry.
                change4material(newObj, "materialunitid", true, changeIndex, currentSelectIndex);
                this.change4material(newObj, changeIndex, currentSelectIndex);
                this.setDefault(changeIndex, currentSelectIndex, newObj);
                this.setAuxpropLock(newObj, changeIndex, currentSelectIndex);
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                // The flag is re-asserted right before change4qtyRes so the quantity fields it
                // writes do not re-enter this handler in full.
                MPDMMftGenStocksUtils.change4qtyRes("qtynumerator", (BigDecimal) this.getModel().getValue("qtynumerator", changeIndex), getModel(), changeIndex, currentSelectIndex, getView());
                this.requireTypeCarryValue(changeIndex, getModel().getDataEntityType().getName());
                break;
            case "supplymodefield":
                // Owner type may not be cleared: both the header field and the "supplymode" value
                // are restored to the old value and the owner field is made mandatory again.
                if (StringUtils.isBlank(newObj)) {
                    this.getView().showTipNotification(ResManager.loadKDString("货主类型不允许清空。", "ManufstockTplEdit_0", "bd-mpdm-formplugin"));
                    this.getModel().setValue("supplymodefield", oldValue);
                    this.getModel().setValue("supplymode", oldValue);
                    setSupplyorgfield("mustinput", currentSelectIndex);
                    break;
                }
                // Moving from one non-blank owner type to another re-derives the owner through
                // setSupplyorgfield with an empty mode, which for "bos_org" picks the first owner
                // of the supply organization.
                if (!StringUtils.isBlank(oldValue)) {
                    setSupplyorgfield("", currentSelectIndex);
                }
                break;
            case "supplyorgid":
                // The row's inventory info is refreshed from the new supply organization first;
                // batch number and lot are then cleared for that row.
                setMaterialInvInfo(changeIndex);//从现存量获取现存量供货状态，设置默认值和给参数赋值
                this.getModel().setValue("batchno", null, changeIndex);
                this.getModel().setValue("lot", null, changeIndex);
                break;
            case "supplierfield":
                setSupplyorgfield("mustinput", currentSelectIndex);
                break;
            case "supplyorgfield":
                // The owner default is re-derived for the new supply organization, and supply
                // warehouse and location are cleared in both the header and the selected row; the
                // location control stays disabled until a warehouse is picked, which re-enables it
                // through lockLocationField.
                setSupplyorgfield("", currentSelectIndex);
                /* 清空供货仓库和仓位*/
                this.getModel().setValue("warehousefield", null);
                this.getModel().setValue("warehouseid", null, currentSelectIndex);
                this.getModel().setValue("locationfield", null);
                this.getModel().setValue("location", null, currentSelectIndex);
                this.getView().setEnable(Boolean.FALSE, "locationfield");
                break;
            case "isstockallotfield":
                // Both indexes are the selected row, so isstockallotChange toggles the
                // out-organization and out-warehouse controls and clears the out fields when the
                // row is neither BOM-extended nor stock-allotted.
                isstockallotChange(currentSelectIndex, currentSelectIndex);
                break;
            case "outorgunitfield": {
                // The out warehouse control is editable only when the selected row is
                // stock-allotted; out warehouse and out location are cleared in header and row
                // whenever the out organization changes.
                Boolean isstock = (Boolean) this.getModel().getValue("isstockallot", currentSelectIndex);
                if (!isstock) {
                    this.getView().setEnable(Boolean.FALSE, "outwarehousefield");
                } else {
                    this.getView().setEnable(Boolean.TRUE, "outwarehousefield");
                }
                this.getModel().setValue("outwarehousefield", null);
                this.getModel().setValue("outwarehouseid", null, currentSelectIndex);
                this.getModel().setValue("outlocationfield", null);
                this.getModel().setValue("outlocation", null, currentSelectIndex);
                this.getView().setEnable(Boolean.FALSE, "outlocationfield");
                break;
            }
            // "useratio" first syncs its replacement-group siblings and parent, then falls through
            // (no break) into the quantity cases so change4qtyRes also runs for the edited row.
            case "useratio":
                changeUseratio(changeIndex, currentSelectIndex);
            case "qtynumerator":
            case "qtydenominator":
                // A denominator of zero or below is rejected by restoring the old value; this
                // break leaves the switch, so nothing is recomputed. For example, entering 0 or -2
                // puts the previous denominator back.
                if ("qtydenominator".equals(key)) {
                    BigDecimal qtydenominator = (BigDecimal) newObj;
                    if (BigDecimal.ZERO.compareTo(qtydenominator) >= 0) {
                        this.getModel().setValue("qtydenominator", oldValue);
                        break;
                    }
                }
            case "fixscrap":
            case "wastagerateformula":
            case "scraprate":
                // For "wastagerateformula" the value passed to change4qtyRes is ONE; for every
                // other key in this group it is the new decimal value itself.
                BigDecimal newDecimal = BigDecimal.ONE;//损耗计算公式
                if (!key.equals("wastagerateformula")) {
                    //损耗换算率
                    newDecimal = (BigDecimal) newObj;
                }
                // Recalculation runs only when the row has a component, a base unit and a quantity
                // type (and, on change bills, a stock id); otherwise checkEntryMust shows a tip
                // and may clear the edited field.
                if (checkEntryMust(key.toLowerCase(), changeIndex)) {
                    this.getPageCache().put("isIgnoreChangeMftstock", "true");
                    MPDMMftGenStocksUtils.change4qtyRes(key.toLowerCase().trim(), newDecimal, getModel(), changeIndex, currentSelectIndex, getView());
                }
                break;
            case "overissuecontrlfield":
                // Reads the header over-issue setting. "B" recomputes both the upper and lower
                // limits of the selected row, "A" resets the limits through clearLimitQty, and in
                // every case the sendable quantity is recalculated afterwards.
                String overfield = (String) this.getModel().getValue("overissuecontrlfield");
                if ("B".equals(overfield)) {
                    this.getPageCache().put("isIgnoreChangeMftstock", "true");
                    MPDMMftGenStocksUtils.calHighQty(currentSelectIndex, getModel(), getView(), true);
                    MPDMMftGenStocksUtils.calLowQty(currentSelectIndex, getModel(), getView(), true);
                } else if ("A".equals(overfield)) {
                    clearLimitQty(currentSelectIndex, currentSelectIndex, "overissuecontrlfield");
                }
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, getModel(), true);
                break;
            case "qtytype":
                // Switching the quantity type resets the fraction to 0/1 and zeroes the derived
                // quantities on the row plus the header used and WIP mirrors, so no figure
                // computed under the old type remains.
                this.getModel().setValue("qtydenominator", BigDecimal.ONE, changeIndex);//分母
                this.getModel().setValue("qtynumerator", BigDecimal.ZERO, changeIndex);//分子
                this.getModel().setValue("standqty", BigDecimal.ZERO, changeIndex);//标准用量
                this.getModel().setValue("demandqty", BigDecimal.ZERO, changeIndex);//需求量
                this.getModel().setValue("unissueqty", BigDecimal.ZERO, changeIndex);//待领数量
                this.getModel().setValue("useqty", BigDecimal.ZERO, changeIndex);//已领数量
                this.getModel().setValue("wipqty", BigDecimal.ZERO, changeIndex);//在制数量
                this.getModel().setValue("useqtyfield", BigDecimal.ZERO);
                this.getModel().setValue("wipqtyfield", BigDecimal.ZERO);
                break;
            case "iscannegative":
                /* 完工组件可负库存发生变更时 */
                clearLimitQty(changeIndex, currentSelectIndex, "iscannegative");
                // clearLimitQty, called just before, resets limits and the actual issue quantity
                // for the new negative-stock setting; changeColor then paints demand and actual
                // issue quantities red when negative stock is allowed and black otherwise.
                changeColor(changeIndex);
                break;
            case "unissueqty":
                // Uses the changed row and isShow, so the header sendable quantity is refreshed
                // only when that row is selected; this case is reached even while the flag is
                // "true".
                MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, getModel(), isShow);
                break;
            case "issinhighlimitfield":
                /* 超发控制为按比例时 部件超发上限比例变更*/
                MPDMMftGenStocksUtils.calHighQty(currentSelectIndex, getModel(), getView(), true);
                // The upper limit quantity is recomputed from the new ratio before the sendable
                // quantity, which depends on it.
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, getModel(), true);
                break;
            case "extraratioqtyfield":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                /* 部件超发上限数量变更 */
                MPDMMftGenStocksUtils.calHighLimit(currentSelectIndex, getModel(), getView());
                // The reverse direction: a new upper limit quantity recomputes the ratio through
                // calHighLimit, then the sendable quantity.
                MPDMMftGenStocksUtils.aculCanSendQty(currentSelectIndex, getModel(), true);
                break;
            case "extraratioqty":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                // A row-level upper limit quantity change only needs the sendable quantity of that
                // row refreshed.
                MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, getModel(), isShow);
                break;
            case "issinlowlimitfield":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                // A new lower limit ratio recomputes the lower limit quantity of the selected row;
                // the sendable quantity is not recalculated here.
                MPDMMftGenStocksUtils.calLowQty(currentSelectIndex, getModel(), getView(), true);
                break;
            case "lackraitioqtyfield":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                // A new lower limit quantity recomputes its ratio through calLowLimit.
                MPDMMftGenStocksUtils.calLowLimit(currentSelectIndex, getModel(), getView());
                break;
            case "warehousefield":
                // A header warehouse pick is written to the row and the location is cleared in
                // both places, since the location list is filtered by warehouse; lockLocationField
                // then enables the location control only if the warehouse uses locations and the
                // row is not jump-level.
                this.getModel().setValue("warehouseid", newObj, currentSelectIndex);
                this.getModel().setValue("locationfield", null);
                this.getModel().setValue("location", null, currentSelectIndex);
                lockLocationField(newObj, currentSelectIndex);
                break;
            case "outwarehousefield":
                // Same handling for the stock-allot out warehouse and its out location.
                this.getModel().setValue("outwarehouseid", newObj, currentSelectIndex);
                this.getModel().setValue("outlocationfield", null);
                this.getModel().setValue("outlocation", null, currentSelectIndex);
                lockOutLocationField(newObj, currentSelectIndex);
                break;
            case "batchno":
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                // The batch number is normalised by turning ideographic spaces (U+3000) into
                // ordinary spaces and trimming, so a value made of U+3000, "B01" and a trailing
                // space becomes "B01". The lot reference is cleared after every batch number edit.
                DynamicObject dynamicObject = getModel().getEntryRowEntity("stockentry", changeIndex);
                String lotnumber = dynamicObject.getString("batchno");
                if (lotnumber != null) {
                    lotnumber = lotnumber.replaceAll("\u3000", " ").trim();
                    this.getModel().setValue("batchno", lotnumber, changeIndex);
                }
                this.getModel().setValue("lot", null, changeIndex);
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
                break;
            default:
                break;
        }

        // Every path through the switch that does not return ends here, lifting the suppression so
        // the next user edit is processed in full.
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }


    /**
     * Clicking a stockentry row loads it into the header detail fields and then disables the
     * non-entry header fields when that row already has downstream bills.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            DynamicObject entryentity = getModel().getEntryRowEntity("stockentry", getSelectEntryRowIndex());
            showEntryDetial(entryentity);
            showEntryDetial(entryentity, getSelectEntryRowIndex());
        }
    }

    /**
     * After binding, shows the status of the source order for entities that are not change bills,
     * then applies control state and row locks. The later locks for downstream links, plan-order
     * sources and batch maintenance apply only while the bill status is "A".
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject orderEntry = (DynamicObject) getModel().getValue("orderentryid");

        // Change-bill entities are skipped; the others take the order status from a source bill
        // chosen by entity name and call setDataChanged(false) so that filling the display field
        // does not count as an edit.
        if (orderEntry != null && !EntityNameUtils.getAllStockChangeName().contains(getModel().getDataEntityType().getName())) {

            String stockName = getModel().getDataEntityType().getName();
            if (StringUtils.equals(stockName, "om_componentlist")) {

                // "om_componentlist" is linked through the "billentry" rows of
                // "pm_om_purorderbill", so the order is found by that entry id and its billstatus
                // converted by OrderStatusEnum.
                QFilter closestatus = new QFilter("billentry.id", QCP.equals, orderEntry.getPkValue());
                DynamicObject manuorder = BusinessDataServiceHelper.loadSingle("pm_om_purorderbill", "id,name,billno,billstatus", new QFilter[]{closestatus});
                if (manuorder != null) {
                    String billstatus = manuorder.get("billstatus") == null ? "" : manuorder.getString("billstatus");
                    this.getModel().setValue("orderstatus", OrderStatusEnum.getName(billstatus));
                    this.getView().getModel().setDataChanged(false);
                }
            } else if (StringUtils.equals(stockName, "om_mftstockplan")) {

                // For "om_mftstockplan" the linked id is matched against the id of a
                // "pm_purapplybill"; the loop keeps the status of the last row returned and stays
                // null when none is found. try-with-resources closes the DataSet.
                QFilter purApplybillid = new QFilter("id", QCP.equals, orderEntry.getPkValue());
                try (
                        DataSet ds = QueryServiceHelper.queryDataSet(ManufstockTplEdit.class.getName(), "pm_purapplybill", "id,billno,billstatus", purApplybillid.toArray(), null)
                ) {
                    String billstatus = null;
                    for (Row row : ds) {
                        billstatus = row.get("billstatus") == null ? "" : row.getString("billstatus");
                    }
                    this.getModel().setValue("orderstatus", OrderStatusEnum.getName(billstatus));
                    this.getView().getModel().setDataChanged(false);
                }
            } else {
                // All other non-change entities delegate the status display to
                // MPDMMftGenStocksUtils.setOrderStatus.
                MPDMMftGenStocksUtils.setOrderStatus(this.getModel(), this.getView());
            }
        }

        /* 控件状态 */
        setControlState(false);

        //清空空行
        this.getModel().clearNoDataRow();
        // Empty rows are removed before row-level locks are computed, so the indexes used by
        // rowLock and lockJumpLevelRowData point at real rows.
        this.getModel().forceClearNoDataRow();

        //使用比例是否启用
        MPDMMftGenStocksUtils.setUseratioEnable(getModel(), getView());

        /* 行锁控制 */
        rowLock();

        // 跳级生成的行不可编辑
        lockJumpLevelRowData();

        // toString requires "billstatus" to be set. Everything below runs only for status "A".
        String billstatus = this.getModel().getValue("billstatus").toString();//当前单据状态
        if (!"A".equals(billstatus)) {
            return;
        }

        //获取物料的启用状态
        MPDMMftGenStocksUtils.setMaterialEnable(getModel(), getView());
        // The log line is followed by three locks: rows with downstream links, rows sourced from
        // plan orders, and the "bar_modify" button, disabled while checkLockedByBatchOp reports
        // the bill as locked by a batch operation.
        logger.info("控制存在下游单据可修改字段");
        // 控制存在下游单据行的关键字段
        lockPushEntryRow();
        // 控制来源于计划订单的分录行的需求类型字段
        lockSrcPlanOrder();
        //判断锁定
        this.getView().setEnable(!BatchMaintainHelper.checkLockedByBatchOp(
                        getModel().getDataEntityType().getName(),
                        String.valueOf(getModel().getDataEntity().getPkValue()),
                        new StringBuilder())
                , "bar_modify");
    }

    /**
     * Guards operations before they run: rejects deleting rows that were not added by hand or that
     * already have downstream bills, routes save, submit and updatesave to saveaddva, and change
     * and omchange to changeaddva. Setting cancel stops the operation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate op = (FormOperate) e.getSource();
        String name = getModel().getDataEntityType().getName();
        // The BOM expansion time chosen in the update dialog reaches the operation as its option.
        Object expendBomTime = this.getView().getFormShowParameter().getCustomParam("expendbomtime");
        if ("updatestock".equals(op.getOperateKey()) && expendBomTime != null) {
            op.getOption().setVariableValue("expendbomtime", expendBomTime.toString());
        }
        // The delete check applies only when at least one row is selected and only to entities
        // that are not change bills.
        if (getSelectEntryRowIndex() != -1 && StringUtils.equals("deleteentry", op.getOperateKey()) && !(EntityNameUtils.getAllStockChangeName().contains(name))) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> errBOMList = new ArrayList<>(selectRows.length);
            List<Integer> errPushList = new ArrayList<>(selectRows.length);
            for (int j = 0; j < selectRows.length; j++) {
                int i = selectRows[j];
                // A row counts as hand-added when it is neither BOM-extended nor of source type
                // "F"; hand-added rows are still rejected when BFTrackerServiceHelper.isPush
                // reports downstream links for the row id. Row numbers are collected 1-based for
                // the messages.
                Boolean isbomextend = (Boolean) this.getModel().getValue("isbomextend", i);
                Boolean isRecipe = "F".equals(this.getModel().getValue("sourcetype", i));
                DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", i);
                boolean isPush = BFTrackerServiceHelper.isPush(name, "stockentry", Long.parseLong(stockEntry.getPkValue().toString()));
                if (!isbomextend && !isRecipe) {
                    if (isPush) {
                        // 手工新增行，且存在下游流程
                        errPushList.add(i + 1);
                    }
                } else {
                    // 非手工新增行不可以操作
                    errBOMList.add(i + 1);
                }
            }
            // The not-hand-added message takes precedence, so when both lists are filled only the
            // first tip appears. For example, selected rows 2 and 5 that are not hand-added give
            // "2,5" in the message.
            if (!errBOMList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录不是手工新增。", "ManufstockTplEdit_40", "bd-mpdm-formplugin"), errBOMList.stream().map(String::valueOf).collect(Collectors.joining(","))));
                e.cancel = true;
                return;
            }
            if (!errPushList.isEmpty()) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行分录存在下游单据。", "ManufstockTplEdit_41", "bd-mpdm-formplugin"), errPushList.stream().map(String::valueOf).collect(Collectors.joining(","))));
                e.cancel = true;
                return;
            }

        }
        // rowcount covers every row, selected or not; saveaddva walks all of them.
        int rowcount = this.getModel().getEntryRowCount("stockentry");
        if (StringUtils.equals("save", op.getOperateKey()) || StringUtils.equals("submit", op.getOperateKey()) || "updatesave".equals(op.getOperateKey())) {
            saveaddva(rowcount, e, op.getOperateKey());
        } else if (StringUtils.equals("change", op.getOperateKey()) || StringUtils.equals("omchange", op.getOperateKey())) {
            changeaddva(e);
        }
    }


    /**
     * Handles the Yes/No dialog raised by saveaddva, whose callback id is the operation key. Yes
     * re-invokes that same operation with "afterconfirm" set, which makes saveaddva return at
     * once; No resets demand dates that are not on work days to their order's planned start.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals("save", messageBoxClosedEvent.getCallBackId()) || StringUtils.equals("submit", messageBoxClosedEvent.getCallBackId()) || StringUtils.equals("updatesave", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //用户确认继续，跳过需求日期校验重新执行操作
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation(messageBoxClosedEvent.getCallBackId(), operateOption);
            } else {
                //点击取消，需求日期不在工作日的行重置为计划开工时间
                updateDemandDate();
            }
        }
    }

    /**
     * Runs after every operation: clears the data-entity cache for the stockentry row type when
     * rows exist, then refreshes the form or the header detail depending on the operation key.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {

        /*处理缓存*/
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        //获得实体类型
        if (!entryEntity.isEmpty()) {
            // The cache manager is built from the first row's entity type, so an empty grid skips
            // the cache clearing.
            DynamicObject obj = entryEntity.get(0);
            IDataEntityType dataEntityType = obj.getDataEntityType();
            DataEntityCacheManager cacheManager = new DataEntityCacheManager(dataEntityType);
            cacheManager.removeByDt();
        }

        //更改物料特性之后 重新拉取分录数据
        if ("updatestock".equals(e.getOperateKey())) {
            // After "updatestock" the form reloads through the "refresh" operation so rows changed
            // by the operation are shown.
            this.getView().invokeOperation("refresh");
        }

        if (StringUtils.equals("deleteentry", e.getOperateKey())) {
            //删除有可能隐藏当前选中行，如隐藏需要显示空明细
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            // With no selected row after deleting, the header detail is cleared and the method
            // returns early, skipping the later key checks, none of which match "deleteentry".
            if (entryGrid.getSelectRows().length == 0) {
                showEntryDetial(null);
                return;
            }

            // The first selected row is loaded into the header detail.
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
            showEntryDetial(entry);

        }

        if (StringUtils.equals("newentry", e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            if (entryGrid.getSelectRows().length == 0) {
                showEntryDetial(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            String entityName = this.getModel().getDataEntityType().getName();
            DynamicObject orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
            // For "pom_mftstock", a new row's demand date defaults to the planned start time of
            // the bill's order entry.
            if (StringUtils.equals(entityName, "pom_mftstock") && orderEntry != null) {
                this.getModel().setValue("demanddate", orderEntry.get("planbegintime"), rowIndex);
            }
            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
            showEntryDetial(entry);

        }
        if ("trackorder".equals(e.getOperateKey())) {
            // 追溯生产订单
            String orderid = (String) this.getModel().getValue("orderid");
            // "trackorder" opens the order bill in a new main tab in view mode; the form id comes
            // from EntityNameUtils.getEntityName(1, 0, ...) for this entity name, and "orderid"
            // must parse as a long.
            BillShowParameter showParameter = new BillShowParameter();
            QFilter[] searchFilterList = new QFilter[1];
            searchFilterList[0] = new QFilter("id", QCP.equals, Long.parseLong(orderid));
            DynamicObject ds = null;
            String name = this.getModel().getDataEntityType().getName();
            showParameter.setFormId(EntityNameUtils.getEntityName(1, 0, name));
            ds = BusinessDataServiceHelper.loadSingle(EntityNameUtils.getEntityName(1, 0, name), "id", searchFilterList);
            // If no order with that id exists the form is still shown, only without a primary key.
            if (ds != null) {
                showParameter.setPkId(ds.get(0));
            }
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);//设置为新页签打开
            showParameter.setStatus(OperationStatus.VIEW);//设置为查看
            this.getView().showForm(showParameter);
        } else if (StringUtils.equals("draw", e.getOperateKey())) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            if (entryGrid.getSelectRows().length == 0) {
                showEntryDetial(null);
                return;
            }
            int rowIndex = entryGrid.getSelectRows()[0];
            DynamicObject entry = this.getModel().getEntryRowEntity("stockentry", rowIndex);
            showEntryDetial(entry);
        }
        //反审核/反提交后刷新分录明细
        if ("unaudit".equals(e.getOperateKey()) || "unsubmit".equals(e.getOperateKey())) {
            // After unaudit or unsubmit the header detail is reloaded, the downstream lock for the
            // selected row and the plan-order lock are reapplied.
            int selectEntryRowIndex = this.getSelectEntryRowIndex();
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", selectEntryRowIndex);
            showEntryDetial(entryentity);
            showEntryDetial(entryentity, getSelectEntryRowIndex());
            // 控制来源于计划订单的分录行的需求类型字段
            lockSrcPlanOrder();
        }

        // For the same two keys the material enable state and the downstream-row locks are
        // recomputed as well.
        if ("unaudit".equals(e.getOperateKey()) || "unsubmit".equals(e.getOperateKey())) {
            MPDMMftGenStocksUtils.setMaterialEnable(getModel(), getView());
            // 控制存在下游单据行的关键字段
            lockPushEntryRow();
        }
        if ("submit".equals(e.getOperateKey())) {
            // After submit the current row of the grid, not the first selected row, is reloaded
            // and the whole view refreshed.
            int rowIndex = this.getModel().getEntryCurrentRowIndex("stockentry");
            DynamicObject entryRowEntity = getModel().getEntryRowEntity("stockentry", rowIndex);
            showEntryDetial(entryRowEntity);
            this.getView().updateView();
        }
    }


    /**
     * Runs when data is loaded: clears the suppression flag, makes the wastage formula mandatory
     * according to the transaction type, expands the tree grid and colours the demand and actual
     * issue quantity cells of each row.
     */
    @Override
    public void afterLoadData(EventObject e) {

        getPageCache().put("isIgnoreChangeMftstock", "false");
        //控制损耗计算公式必填
        FieldEdit fe = (FieldEdit) this.getView().getControl("wastagerateformula");
        // Without a transaction type the must-input state is left as configured.
        DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
        if (null != tran) {
            boolean isConsiderLoss = tran.getBoolean("isconsiderloss");//是否启用损耗计算公式 根据事务类型
            if (isConsiderLoss) {
                fe.setMustInput(true);
            } else {
                fe.setMustInput(false);
            }
        }

        TreeEntryGrid grid = this.getView().getControl("stockentry");
        grid.setCollapse(false);

        // 按是否可负库存设置需求数量、实发数量的颜色
        DynamicObjectCollection stockentry = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        if (!stockentry.isEmpty()) {
            for (int i = 0; i < stockentry.size(); i++) {
                // Each row gets its own cell styles: "#ff0000" when "iscannegative" is true,
                // "#000000" otherwise.
                Boolean iscancel = (Boolean) stockentry.get(i).get("iscannegative");
                String redColor = "#000000";
                if (iscancel) {
                    redColor = "#ff0000";
                }
                this.setColumsColor(redColor, this.getView(), "demandqty", i);
                this.setColumsColor(redColor, this.getView(), "actissueqty", i);
            }
        }


    }

    /**
     * Locks every row whose "srcsegresentry" flag is true; containsProperty covers entities whose
     * row type lacks that field.
     */
    private void rowLock() {

        HashSet<Integer> rowLockSet = new HashSet<>(16);

        // 标记了srcsegresentry的分录，行锁定
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection stockEntries = dataEntity.getDynamicObjectCollection("stockentry");
        for (int i = 0; i < stockEntries.size(); i++) {
            DynamicObject stockEntry = stockEntries.get(i);
            if (stockEntry.containsProperty("srcsegresentry") && stockEntry.getBoolean("srcsegresentry")) {
                rowLockSet.add(i);
            }
        }

        if (!rowLockSet.isEmpty()) {
            EntryGrid entryGrid = this.getView().getControl("stockentry");
            // The collected row indexes are passed to setRowLock in a single call.
            int[] rowLock = rowLockSet.stream().mapToInt(Integer::intValue).toArray();
            entryGrid.setRowLock(true, rowLock);
        }

    }

    /**
     * @Description: 需求类型变化时，从订单分录携带跟踪号、项目、WBS
     * @params
     * @return
     */
    private void requireTypeCarryValue(int currentSelectIndex, String name) {

        // Re-carries tracking number, project and WBS from the order entry the row belongs to. The
        // order entity and entry id depend on the bill entity: plain bills use the header
        // "orderentryid_id", while change bills whose row has a "stockid" look up the original
        // component list to read its "orderentryid". Entity names outside the switch return before
        // anything is cleared.
        DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", currentSelectIndex);

        // The cast to long requires the header order entry id to be set.
        long orderEntryId = (long) this.getModel().getValue("orderentryid_id");
        String orderName = "pom_mftorder";
        switch (name) {
            case "pom_mftstock":
                break;
            case "pom_xmftstock":
                String pomstockid = stockEntry.getString("stockid");
                // An empty or null stockid yields 0, and 0 keeps the header order entry id.
                long pomStockId = (!"".equals(pomstockid) && pomstockid != null) ? Long.parseLong(pomstockid) : 0;
                if (pomStockId != 0) {
                    DynamicObject stock = QueryServiceHelper.queryOne("pom_mftstock", "orderentryid", new QFilter[]{
                            new QFilter("id", QCP.equals, pomStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            case "om_mftstock":
                orderName = "om_mftorder";
                break;
            case "om_xmftstock":
                orderName = "om_mftorder";
                String omstockid = stockEntry.getString("stockid");
                long omStockId = (!"".equals(omstockid) && omstockid != null) ? Long.parseLong(omstockid) : 0;
                if (omStockId != 0) {
                    DynamicObject stock = QueryServiceHelper.queryOne("om_mftstock", "orderentryid", new QFilter[]{
                            new QFilter("id", QCP.equals, omStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;

            case "om_componentlist":
                orderName = "pm_om_purorderbill";
                break;
            case "om_xxcomponentlist":
                orderName = "pm_om_purorderbill";
                String stockid = stockEntry.getString("stockid");
                long comStockId = (!"".equals(stockid) && stockid != null) ? Long.parseLong(stockid) : 0;
                if (comStockId != 0) {
                    DynamicObject stock = QueryServiceHelper.queryOne("om_componentlist", "orderentryid", new QFilter[]{
                            new QFilter("id", QCP.equals, comStockId)});
                    orderEntryId = stock.getLong("orderentryid");
                }
                break;
            default:
                return;
        }

        //清空分录跟踪号、项目、WBS
        this.getModel().setValue("entrytracknumber", null, currentSelectIndex);
        // The three values are cleared first, so a row whose order or order entry is not found
        // ends with them empty.
        this.getModel().setValue("entrybdproject", null, currentSelectIndex);
        this.getModel().setValue("entrywbs", null, currentSelectIndex);
        //查询订单
        String strs = "treeentryentity,tracknumber,bdproject,wbs";
        String qFilterFields = "treeentryentity.id";
        // Purchase orders keep their rows in "billentry" with "project"; the other order entities
        // use "treeentryentity" with "bdproject". Both the loaded fields and the filter field
        // switch accordingly.
        if ("pm_om_purorderbill".equals(orderName)) {
            //委外采购订单取billentry分录
            strs = "billentry,tracknumber,project,wbs";
            qFilterFields = "billentry.id";
        }

        // loadSingle returns the whole order containing the entry, so its rows are scanned for the
        // one whose id equals orderEntryId.
        DynamicObject order =
                BusinessDataServiceHelper.loadSingle(orderName, strs, new QFilter[]{
                        new QFilter(qFilterFields, QCP.equals, orderEntryId)
                });

        if (order == null) {
            return;
        }
        //查询订单分录
        DynamicObjectCollection treeEntries = order.getDynamicObjectCollection("pm_om_purorderbill".equals(orderName) ? "billentry" : "treeentryentity");

        //找到对应的订单分录，携带字段
        for (DynamicObject orderEntry : treeEntries) {
            long entryId = orderEntry.getLong("id");
            if (entryId == orderEntryId) {
                // 组件分录给来源字段赋值
                CreateStockUtils.setStockEntryFieldByOrderEntry(stockEntry, orderEntry, name);

                // CreateStockUtils writes into the row object; the grid cells are then refreshed
                // with updateView, only for fields present on this entity's row type.
                if (stockEntry.containsProperty("entrytracknumber")) {
                    this.getView().updateView("entrytracknumber", currentSelectIndex);
                }

                if (stockEntry.containsProperty("entrybdproject")) {
                    this.getView().updateView("entrybdproject", currentSelectIndex);
                    this.getView().updateView("entrybdprojectname", currentSelectIndex);
                }

                if (stockEntry.containsProperty("entrywbs")) {
                    this.getView().updateView("entrywbs", currentSelectIndex);
                }
            }
        }
    }

    /**
     * @Description: 分录存在下游单据时，锁定表头中非变更字段
     * @params
     * @return
     */
    private void showEntryDetial(DynamicObject stockEntry, int i) {

        // Disables every header field outside ManufstockTplHelper.xentryfields when the given row
        // has downstream bills, after refreshing the useratio and material enable states; a null
        // row does nothing.
        IDataEntityType dt = this.getModel().getDataEntity().getDataEntityType();
        // 获取所有字段key值
        String[] allFields = MetaDataHelper.getAllPropertyNameNoEntry(dt);
        // The difference keeps header field names not listed in xentryfields; those are the ones
        // disabled below.
        String[] diffFields = getDifferentFromString(allFields, ManufstockTplHelper.xentryfields);
        if (stockEntry == null) {
            return;
        }
        MPDMMftGenStocksUtils.setUseratioEnable(getModel(), getView());
        MPDMMftGenStocksUtils.setMaterialEnable(getModel(), getView());
        boolean isPush = BFTrackerServiceHelper.isPush(getModel().getDataEntityType().getName(), "stockentry", Long.parseLong(stockEntry.getPkValue().toString()));
        if (isPush) {
            this.getView().setEnable(Boolean.FALSE, diffFields);
        }
    }


    /**
     * Description: 获得两个字符串数组差集（first中不在second中的元素）
     *
     * @param first
     * @param second
     * @return java.lang.String[]
     */
    private String[] getDifferentFromString(String[] first, String[] second) {

        // HashSet-based, so duplicates collapse and the returned order is unspecified. Example:
        // first {"a","b","c","a"} and second {"b","d"} give {"a","c"} in any order.
        HashSet<String> hs1 = new HashSet<>(Arrays.asList(first));
        HashSet<String> hs2 = new HashSet<>(Arrays.asList(second));
        // first - second
        hs1.removeAll(hs2);

        return hs1.toArray(new String[0]);
    }

    /**
     * @Description: 存在下游单据，分录关键字段控制不允许修改
     * @Return: void
     */
    private void lockPushEntryRow() {

        // Skips bills not loaded from the database, bills without a primary key and change-bill
        // entities. Otherwise loads downstream links for the bill, keeps the entry ids of links
        // that belong to this bill, and disables ManufstockTplHelper.entryLockfields on those rows
        // only.
        if (!getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
            // 新建单据，不处理
            return;
        }
        logger.info("组件清单非新建");

        if (this.getModel().getDataEntity().getPkValue() == null) {
            return;
        }

        if (EntityNameUtils.getAllStockChangeName().contains(getModel().getDataEntityType().getName())) {
            return;
        }
        Long pkId = (Long) this.getModel().getDataEntity().getPkValue();
        logger.info("组件清单控制字段锁定" + pkId);

        List<BFRowLinkDownNode> linkDownNodes = BFTrackerServiceHelper.loadLinkDownNodes(getModel().getDataEntityType().getName(),
                new Long[]{pkId}, OperateOption.create());
        if (linkDownNodes == null || linkDownNodes.isEmpty()) {
            return;
        }
        logger.info("组件清单非新建");

        Set<Long> entryIdsExistLink = new HashSet<>(linkDownNodes.size());
        for (BFRowLinkDownNode node : linkDownNodes) {
            // Link nodes are filtered by bill id so only entry ids of this bill are collected.
            if (Long.compare(pkId, node.getRowId().getBillId()) == 0) {
                entryIdsExistLink.add(node.getRowId().getEntryId());
            }
        }

        DynamicObjectCollection stockDymcol = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        for (int i = 0; i < stockDymcol.size(); i++) {

            DynamicObject stockEntry = stockDymcol.get(i);
            // Each row's Long primary key is checked against the entry ids taken from the link
            // nodes.
            boolean isPush = entryIdsExistLink.contains((Long) stockEntry.getPkValue());
            if (isPush) {
                logger.info("组件清单有下游单据" + i);
                this.getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryLockfields);
            }
        }
    }

    /**
     * @param
     * @return void
     * @description 单元格改色
     */
    private void setColumsColor(String redColor, IFormView view, String redColumn, int index) {
        // Builds one CellStyle for a single cell, identified by column key and row, with the given
        // fore colour and applies it to the stockentry grid.
        EntryGrid grid = (EntryGrid) view.getControl("stockentry");
        List<CellStyle> rowStyle = new ArrayList<>();
        CellStyle cellStyle = new CellStyle();
        cellStyle.setForeColor(redColor);
        cellStyle.setFieldKey(redColumn);
        cellStyle.setRow(index);
        cellStyle.setStyles();
        rowStyle.add(cellStyle);
        grid.setCellStyle(rowStyle);
    }

    /*改变颜色*/
    private void changeColor(int index) {
        // A null "iscannegative" is treated as false, giving black text.
        Boolean value = (Boolean) this.getModel().getValue("iscannegative", index);
        String redColor = "#000000";
        if (value != null && value) {
            redColor = "#ff0000";
        }
        this.setColumsColor(redColor, this.getView(), "demandqty", index);
        this.setColumsColor(redColor, this.getView(), "actissueqty", index);
    }

    /*需求日期不在工作日时 重置为计划开工时间*/
    private void updateDemandDate() {
        // Called when the user declines the calendar confirmation. For every row whose order entry
        // can be found, the demand date is compared with the nearest work date from the
        // organization's calendar; if they fall on different days the demand date is replaced by
        // the order entry's planned start time.
        int rowcount = this.getModel().getEntryRowCount("stockentry");
        IDataModel model = this.getModel();
        // One cache is passed to CalendarUtils for every row, so calendar data can be reused
        // within the pass.
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for (int index = 0; index < rowcount; index++) {
            Date demanddate = (Date) model.getValue("demanddate", index);
            // Plain bills use the header order entry for every row; change bills read it per row
            // from "entryorderentryid", and rows without one are skipped.
            DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");
            //工单变更
            if (EntityNameUtils.getAllStockChangeName()
                    .contains(model.getDataEntityType().getName())) {
                orderdym = (DynamicObject) model.getValue("entryorderentryid", index);
            }
            if (orderdym == null) {
                continue;
            }
            Date planbegintime = orderdym.getDate("planbegintime");
            DynamicObject org = (DynamicObject) model.getValue("org");
            Date workDate = CalendarUtils.getRecentleWorkDateNew(org, demanddate, calendarInfoMap);
            // Compared to the day only; after each reset updateDemandDateView refreshes the header
            // mirror from the row named by "seqfield".
            if (!CalendarUtils.compateDateAccurateDay(demanddate, workDate)) {
                this.getModel().setValue("demanddate", planbegintime, index);
                updateDemandDateView();
            }
        }
    }

    /**
     * @param
     * @return void
     * @description 事务类型是否启用组件变更
     */
    private void changeaddva(BeforeDoOperationEventArgs e) {
        // Pre-check for "change" and "omchange": every failed condition adds a message and any
        // failure cancels the operation. Requirements: the transaction type has "isstockchange"
        // enabled; for "pom_mftstock" the order entry's "bizstatus" is "A"; and the bill status is
        // "C".
        StringBuilder err = new StringBuilder();
        DynamicObject tran = (DynamicObject) getModel().getValue("transactiontypeid");
        // The transaction type must be set. The wording of the message depends on the type's
        // entity name or this bill's entity name, choosing the outsourcing or production variant.
        boolean isStockChange = tran.getBoolean("isstockchange");
        if (!isStockChange) {
            if (StringUtils.equals("mpdm_transactout", tran.getDataEntityType().getName())) {
                err.append(ResManager.loadKDString("事务类型未启用委外组件清单变更。", "ManufstockTplEdit_3", "bd-mpdm-formplugin"));
            } else if (StringUtils.equals("om_mftstock", this.getModel().getDataEntityType().getName())) {
                err.append(ResManager.loadKDString("事务类型未启用委外组件清单变更。", "ManufstockTplEdit_3", "bd-mpdm-formplugin"));
            } else {
                err.append(ResManager.loadKDString("事务类型未启用生产组件清单变更。", "ManufstockTplEdit_4", "bd-mpdm-formplugin"));
            }
        }
        if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "pom_mftstock")) {
            DynamicObject orderentryid = (DynamicObject) this.getModel().getValue("orderentryid");
            // The order is loaded with its row status fields and getManuEntryByEntryID picks the
            // matching row; if no order is found the header reference itself is read for
            // "bizstatus".
            QFilter closestatus = new QFilter("treeentryentity.id", QCP.equals, orderentryid.getPkValue());
            DynamicObject manuorder = BusinessDataServiceHelper.loadSingle("pom_mftorder", "id,name,billno,treeentryentity," + "treeentryentity.bizstatus,treeentryentity.planstatus,treeentryentity.taskstatus,treeentryentity.pickstatus", new QFilter[]{closestatus});
            if (manuorder != null) {
                orderentryid = MPDMMftGenStocksUtils.getManuEntryByEntryID(manuorder, orderentryid.getPkValue().toString());
            }
            String bizstatus = orderentryid.getString("bizstatus");
            if (!"A".equals(bizstatus)) {
                err.append(ResManager.loadKDString("生产工单业务状态不是正常。", "ManufstockTplEdit_6", "bd-mpdm-formplugin"));
            }
        }
        //单据状态业务状态校验
        String billstatus = (String) this.getModel().getValue("billstatus");
        if (!"C".equals(billstatus)) {
            err.append(ResManager.loadKDString("单据未审核。", "ManufstockTplEdit_7", "bd-mpdm-formplugin"));
        }
        // All collected messages are shown in one tip.
        if (err.length() > 0) {
            this.getView().showTipNotification(err.toString());
            e.setCancel(true);
        }
    }

    private void saveaddva(int rowcount, BeforeDoOperationEventArgs e, String saveorsubmit) {
        // Validates every row before save, submit or updatesave. Hard errors are collected per
        // rule as 1-based row numbers and shown together, cancelling the operation; calendar
        // findings only produce a Yes/No confirmation that also cancels this run and, on Yes,
        // re-invokes the operation through confirmCallBack. Demand dates are normalised and
        // written back to the model during the scan, even when the operation is then cancelled.
        IDataModel model = this.getModel();
        FormOperate op = (FormOperate) e.getSource();
        RefObject<String> afterConfirm = new RefObject();
        // confirmCallBack sets "afterconfirm" when it re-invokes the operation;
        // tryGetVariableValue returns true when that variable is present, so all validation and
        // date normalisation is skipped on that run.
        if (op.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            return;
        }

        //1、加入非空校验
        List<Integer> materialList = new ArrayList<>();
        List<Integer> locationList = new ArrayList<>();
        List<Integer> backflushtimeList = new ArrayList<>();
        List<Integer> overissuecontrlList = new ArrayList<>();
        List<Integer> demanddateList = new ArrayList<>();
        List<Integer> demandDateNullList = new ArrayList<>();
        List<Integer> outorgunit = new ArrayList<>();
        List<Integer> wastagerateList = new ArrayList<>();
        List<Integer> supplierList = new ArrayList<>();
        List<Integer> supplyorgList = new ArrayList<>();
        List<Integer> isbackflushList = new ArrayList<>();
        List<Integer> issuemodeList = new ArrayList<>();
        List<Integer> replaceList = new ArrayList<>();
        List<Integer> equalsMainList = new ArrayList<>();
        String stockName = model.getDataEntityType().getName();
        // The replacement-ratio check (group ratios must sum to 100%) is collected only for
        // entities that are not change bills.
        if (!EntityNameUtils.getAllStockChangeName().contains(stockName)) {
            replaceList = StockCulUtils.getReplaceList(this.getModel());
        }

        DynamicObject transactionType = (DynamicObject) model.getValue("transactiontypeid");
        String bizBomType = "";
        boolean checkMain = false;
        // The component-equals-product check is switched on by the transaction type: for
        // "mpdm_transactout" unless "feedtype" is "E", for "mpdm_transactproduct" unless
        // "stockmaterials" is "B" or the type is a rework type. Any other type, or none, leaves it
        // off.
        if (transactionType != null) {
            if ("mpdm_transactout".equals(transactionType.getDataEntityType().getName())) {
                bizBomType = transactionType.getString("feedtype");
                checkMain = !"E".equals(bizBomType);
            } else if ("mpdm_transactproduct".equals(transactionType.getDataEntityType().getName())) {
                bizBomType = transactionType.getString("stockmaterials");
                checkMain = !"B".equals(bizBomType);
                if (TransactionTypeQueryHelper.isReworkTransType(transactionType)) {
                    checkMain = false;
                }
            }
        }

        if (checkMain) {
            equalsMainList = this.getEqualsMainList(getModel().getDataEntityType().getName());
        }

        // Shared calendar cache for all rows in this validation pass.
        Map<String, Date> calendarInfoMap = new HashMap<>(16);
        for (int index = 0; index < rowcount; index++) {

            DynamicObject materialMft = (DynamicObject) model.getValue("materialid", index);
            if (materialMft == null) {
                materialList.add(index + 1);
            }

            // "isbackflush" must be one of "A", "B" or "C"; null or any other code is reported.
            String isbackflush = (String) model.getValue("isbackflush", index);
            if (!"A".equals(isbackflush) && !"B".equals(isbackflush) && !"C".equals(isbackflush)) {
                isbackflushList.add(index + 1);
            }

            String issuemode = (String) model.getValue("issuemode", index);
            DynamicObject warehouse = (DynamicObject) model.getValue("warehouseid", index);
            // Backflush timing is required only when backflush is "B" and the issue mode is "A" or
            // "B"; for example isbackflush "B" with issuemode "C" is not checked.
            if ("B".equals(isbackflush) && ("A".equals(issuemode) || "B".equals(issuemode))) {
                String backflushtime = (String) model.getValue("backflushtime", index);
                if (!"A".equals(backflushtime) && !"B".equals(backflushtime)) {
                    backflushtimeList.add(index + 1);
                }
            }

            /*超发控制*/
            String overissuecontrl = (String) model.getValue("overissuecontrl", index);
            // Over-issue control must be "A" or "B", but only for issue modes "A" and "B".
            if (!"A".equals(overissuecontrl) && !"B".equals(overissuecontrl) && ("A".equals(issuemode) || "B".equals(issuemode))) {
                overissuecontrlList.add(index + 1);
            }
            // A location is required when the row's warehouse uses locations, backflush is "B" and
            // the issue mode is "A" or "B".
            if (warehouse != null && ("A".equals(issuemode) || "B".equals(issuemode))) {
                Boolean isopenlocation = (Boolean) warehouse.getBoolean("isopenlocation");
                if ("B".equals(isbackflush) && isopenlocation && model.getValue("location", index) == null) {
                    locationList.add(index + 1);
                }
            }

            // The out organization is required only on "om_mftstock", for stock-allotted rows with
            // issue mode "A" or "B".
            Boolean isstockallot = (Boolean) model.getValue("isstockallot", index);
            if (isstockallot && StringUtils.equals("om_mftstock", stockName)) {
                Object outorg = model.getValue("outorgunitid", index);
                if (outorg == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
                    outorgunit.add(index + 1);
                }
            }

            // When the transaction type considers loss, every row's wastage formula must be "A" or
            // "B".
            DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
            //是否启用损耗计算公式 根据事务类型
            boolean isConsiderLoss = tran != null && tran.getBoolean("isconsiderloss");
            if (isConsiderLoss) {
                String wastagerate = (String) this.getModel().getValue("wastagerateformula", index);
                if (!"A".equals(wastagerate) && !"B".equals(wastagerate)) {
                    wastagerateList.add(index + 1);
                }
            }

            // Owner type "bos_org" needs an owner, and every row with issue mode "A" or "B" needs
            // a supply organization.
            String supplyfield = (String) this.getModel().getValue("supplymode", index);
            DynamicObject supply = (DynamicObject) this.getModel().getValue("supplierid", index);
            if ("bos_org".equals(supplyfield) && supply == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
                supplierList.add(index + 1);
            }
            DynamicObject supplyorg = (DynamicObject) model.getValue("supplyorgid", index);
            if (supplyorg == null && ("A".equals(issuemode) || "B".equals(issuemode))) {
                supplyorgList.add(index + 1);
            }
            // The issue mode itself must be "A", "B" or "C".
            if (!"A".equals(issuemode) && !"B".equals(issuemode) && !"C".equals(issuemode)) {
                issuemodeList.add(index + 1);
            }

            //需求日期为空时取计划开工时间，晚于计划完工时间时取计划完工时间，并校验是否为工作日
            Date demanddate = (Date) model.getValue("demanddate", index);
            DynamicObject orderdym = (DynamicObject) model.getValue("orderentryid");
            // Component-list entities end the row here, so they get all the checks above but no
            // demand date normalisation.
            if (StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_componentlist") || StringUtils.equals(this.getModel().getDataEntityType().getName(), "om_xxcomponentlist")) {
                continue;
            }
            //工单变更
            if (EntityNameUtils.getAllStockChangeName().contains(model.getDataEntityType().getName())) {
                // Change bills read the order entry per row, others use the header order entry, as
                // in updateDemandDate.
                orderdym = (DynamicObject) model.getValue("entryorderentryid", index);
            } else {
                orderdym = (DynamicObject) model.getValue("orderentryid");
            }
            if (orderdym != null) {
                Date planendtime = orderdym.getDate("planendtime");
                Date planbeginime = orderdym.getDate("planbegintime");
                // Normalisation: an empty date takes the planned start and a date after the
                // planned end is clamped to it. Example: start on the 3rd and end on the 10th;
                // empty becomes the 3rd, the 12th becomes the 10th, the 5th stays.
                if (demanddate == null) {
                    demanddate = planbeginime;
                }
                if (demanddate.after(planendtime)) {
                    demanddate = planendtime;
                }
                DynamicObject org = (DynamicObject) model.getValue("org");

                // A null work date means no usable calendar for the organization or the date and
                // goes to the first confirmation list; a work date on another day goes to the
                // second. In all three branches the normalised date is written back, and only the
                // last refreshes the header mirror.
                Date workDate = CalendarUtils.getRecentleWorkDateNew(org, demanddate, calendarInfoMap);
                if (null == workDate) {
                    this.getModel().setValue("demanddate", demanddate, index);
                    demandDateNullList.add(index + 1);
                } else if (!CalendarUtils.compateDateAccurateDay(demanddate, workDate)) {
                    this.getModel().setValue("demanddate", demanddate, index);
                    demanddateList.add(index + 1);
                } else {
                    this.getModel().setValue("demanddate", demanddate, index);
                    updateDemandDateView();
                }
            }
        }

        //2、提示错误信息
        StringBuilder err = new StringBuilder();
        StringBuilder confirmstr = new StringBuilder();
        // Each hard error is rendered as a localized prefix, the 1-based row numbers joined by
        // commas, and the rule's suffix, appended in a fixed order.
        if (!equalsMainList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(equalsMainList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录对应的组件编码等于产品编码。", "ManufstockTplEdit_9", "bd-mpdm-formplugin"));
        }
        if (!replaceList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(replaceList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录对应的替代关系使用比例之和不等于100%。", "ManufstockTplEdit_10", "bd-mpdm-formplugin"));
        }
        if (!materialList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(materialList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录组件编码必填。", "ManufstockTplEdit_11", "bd-mpdm-formplugin"));
        }
        if (!locationList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(locationList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录为倒冲组件，且供货仓库启用了仓位管理，请填写“供货仓位”。", "ManufstockTplEdit_36", "bd-mpdm-formplugin"));
        }
        if (!backflushtimeList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(backflushtimeList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录倒冲为“始终倒冲”，倒冲时机必填。", "ManufstockTplEdit_14", "bd-mpdm-formplugin"));
        }
        if (!overissuecontrlList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(overissuecontrlList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录超发控制必填。", "ManufstockTplEdit_15", "bd-mpdm-formplugin"));
        }
        if (!outorgunit.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(outorgunit.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录物料启用备料调拨，调出组织必填。", "ManufstockTplEdit_16", "bd-mpdm-formplugin"));
        }
        if (!wastagerateList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(wastagerateList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录损耗计算公式必填。", "ManufstockTplEdit_17", "bd-mpdm-formplugin"));
        }
        if (!supplierList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(supplierList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录货主类型为业务单元，货主必填。", "ManufstockTplEdit_18", "bd-mpdm-formplugin"));
        }
        if (!supplyorgList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(supplyorgList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录供货组织必填。", "ManufstockTplEdit_19", "bd-mpdm-formplugin"));
        }
        if (!isbackflushList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(isbackflushList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录倒冲必填。", "ManufstockTplEdit_20", "bd-mpdm-formplugin"));
        }
        if (!issuemodeList.isEmpty()) {
            err.append(ResManager.loadKDString("第", "ManufstockTplEdit_8", "bd-mpdm-formplugin"));
            err.append(issuemodeList.stream().map(String::valueOf).collect(Collectors.joining(",")));
            err.append(ResManager.loadKDString("行分录领送料方式必填。", "ManufstockTplEdit_21", "bd-mpdm-formplugin"));
        }

        // Calendar findings are collected separately and combined into one question asking whether
        // to continue; they never cancel the operation by themselves.
        List<String> infoList = new ArrayList<>(10);
        if (!demandDateNullList.isEmpty()) {
            String info = String.format(ResManager.loadKDString("第%1$s行分录未找到生产组织设置的生产日历或需求日期不在日历设置中日历的有效期范围内", "ManufstockTplEdit_42", "bd-mpdm-formplugin"), Joiner.on("，").join(demandDateNullList));
            infoList.add(info);
        }
        if (!demanddateList.isEmpty()) {
            String info = String.format(ResManager.loadKDString("第%1$s行分录需求日期不在工作日内", "ManufstockTplEdit_43", "bd-mpdm-formplugin"), Joiner.on("，").join(demanddateList));
            infoList.add(info);
        }
        if (CollectionUtils.isNotEmpty(infoList)) {
            String info = String.format(ResManager.loadKDString("%1$s，是否继续？", "ManufstockTplEdit_44", "bd-mpdm-formplugin"), Joiner.on("，").join(infoList));
            confirmstr.append(info);
        }

        // Hard errors win: the confirmation is raised only when no error was collected.
        if (err.length() > 0) {
            this.getView().showTipNotification(err.toString());
            e.setCancel(true);
        } else if (confirmstr.length() > 0 && !op.getOption().tryGetVariableValue("afterconfirm", afterConfirm)) {
            // The operation key is the callback id, which confirmCallBack matches against "save",
            // "submit" and "updatesave"; the current run is cancelled and resumes only if the user
            // answers Yes.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(saveorsubmit, this);
            String confirmTip = confirmstr.toString();
            this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            e.setCancel(true);
        }

    }

    /*行分录组件编码等于产品编码*/
    private List<Integer> getEqualsMainList(String entityName) {
        // Returns 1-based numbers of rows whose component equals the product. Change bills check
        // only rows of change type "A" against the row's own "productno" by primary key;
        // "om_componentlist" compares the master ids of the header product and each component;
        // other entities compare primary keys with the header product.
        List<Integer> equalsMainList = new ArrayList<>();

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");

        if (EntityNameUtils.getAllStockChangeName().contains(entityName)) {
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                String changeType = entry.getString("entrychangetype");//分录变更类型
                if ("A".equals(changeType)) {
                    String productId = "";
                    DynamicObject productDym = entry.getDynamicObject("productno");
                    if (productDym != null) {
                        productId = productDym.getPkValue().toString();
                    }
                    DynamicObject material = entry.getDynamicObject("materialid");
                    String materialId = "";
                    if (material != null) {
                        materialId = material.getPkValue().toString();
                    }
                    // A missing product or component is represented as an empty string before the
                    // ids are compared as strings.
                    if (productId.equals(materialId)) {
                        equalsMainList.add(i + 1);
                    }
                }
            }
        } else if (entityName.equals("om_componentlist")) {
            String productId = "";
            DynamicObject productDym = (DynamicObject) this.getModel().getValue("productid");
            if (productDym != null) {
                productId = productDym.getDynamicObject("masterid").getPkValue().toString();
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if (material != null) {
                    materialId = material.getDynamicObject("masterid").getPkValue().toString();
                }
                if (productId.equals(materialId)) {
                    equalsMainList.add(i + 1);
                }
            }
        } else {
            String productId = "";
            DynamicObject productDym = (DynamicObject) this.getModel().getValue("productid");
            if (productDym != null) {
                productId = productDym.getPkValue().toString();
            }
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entry = entryEntity.get(i);
                DynamicObject material = entry.getDynamicObject("materialid");
                String materialId = "";
                if (material != null) {
                    materialId = material.getPkValue().toString();
                }
                if (productId.equals(materialId)) {
                    equalsMainList.add(i + 1);
                }
            }
        }
        return equalsMainList;
    }

    /*更新表单字段料需求日期*/
    private void updateDemandDateView() {
        //按表头序号刷新需求日期明细字段
        Object seqf = this.getModel().getValue("seqfield");
        // "seqfield" holds the selected row's 1-based seq, so seq 3 reads the demand date of row
        // index 2 into "demanddatefield"; nothing happens when no row is shown.
        if (seqf != null) {
            int i = (int) seqf;
            Date demand = (Date) this.getModel().getValue("demanddate", i - 1);
            this.getModel().setValue("demanddatefield", demand);
        }
    }

    /*设置分录明细字段是否可编辑*/
    private void setControlState(boolean flag) {
        // Enables or disables the editable header detail fields together; mirrors such as
        // "demandqtyfield" and the fields ending in "_qty" are not in this list and keep their
        // state.
        this.getView().setEnable(flag, "bomversionfield", "auxpropertyfield", "supplymodefield", "supplierfield", "supplyorgfield", "warehousefield", "locationfield", "outorgunitfield", "outwarehousefield", "outlocationfield", "issuemodefield", "backflushfield", "backflushtimefield", "iskeypartfield", "considerminbatchfield", "overissuecontrlfield", "issinhighlimitfield", "extraratioqtyfield", "issinlowlimitfield", "lackraitioqtyfield", "leadtimefield", "demanddatefield", "setuplocationfield", "childremarksfield", "rejectedqtyfield", "feedingqtyfield", "scrapqtyfield", "wipqtyfield", "useqtyfield", "cansendqtyfield", "isstockallotfield", "isbulkmaterialfield");
    }

    /**
     * 组件变更时带出基本单位
     */
    private void change4material(Object newObj, String destObject, boolean isEntry, int changeIndex, int currentSelectIndex) {
        //1、清空相关参数
        if (newObj == null) {
            // Clearing the component clears the row unit and, for row targets, batch number and
            // lot; the header unit mirror is cleared too, and the header batch mirror only when
            // the changed row is selected.
            if (isEntry) {
                this.getModel().setValue(destObject, null, changeIndex);
                this.getModel().setValue("materialunitidfield", null);
                this.getModel().setValue("batchno", null, changeIndex);
                this.getModel().setValue("lot", null, changeIndex);
                if (changeIndex == currentSelectIndex) {
                    this.getModel().setValue("batchnofield", null);
                }
            } else {
                this.getModel().setValue(destObject, null);
            }
        } else {
            // The unit comes from the material master behind the manufacturing material, read
            // through MaterialQueryHelper's cache; nothing is written when the master has no base
            // unit or isEntry is false.
            DynamicObject mateMft = (DynamicObject) newObj;
            DynamicObject material = mateMft.getDynamicObject("masterid");
            material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());//加缓存

            DynamicObject baseunit = material.getDynamicObject("baseunit");
            if (baseunit != null && isEntry) {
                // The row unit is cleared before the base unit is written, and the header unit
                // likewise when this row is selected, so each write goes from empty to the new
                // unit.
                this.getModel().setValue(destObject, null, changeIndex);
                this.getModel().setValue(destObject, baseunit, changeIndex);
                if (changeIndex == currentSelectIndex) {
                    this.getModel().setValue("materialunitidfield", null);
                    this.getModel().setValue("materialunitidfield", baseunit.get("id"));
                }
            }
        }
    }

    /**
     * 物料变更后 联动其他参数赋值
     *
     * @param newObj
     */
    private void change4material(Object newObj, int changeIndex, int currentSelectIndex) {
        // Copies manufacturing attributes of the new component into the row: backflush, key part,
        // minimum batch, over-issue limits and over-issue control, mirrored into the header when
        // the row is selected. The configured code is always cleared first, and a null component
        // resets these to backflush "A", over-issue control "B" and zero limits.
        this.getModel().setValue("entryconfiguredcode", null, changeIndex);
        //1、清空相关参数
        if (newObj == null) {
            this.getModel().setValue("isbackflush", "A", changeIndex);
            this.getModel().setValue("iskeypart", Boolean.FALSE, changeIndex);
            this.getModel().setValue("considerminbatch", Boolean.FALSE, changeIndex);
            this.getModel().setValue("overissuecontrl", "B", changeIndex);
            this.getModel().setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
            this.getModel().setValue("extraratioqty", BigDecimal.ZERO, changeIndex);//部件超发上限数量
            this.getModel().setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);//部件短发下限比例
            this.getModel().setValue("lackraitioqty", BigDecimal.ZERO, changeIndex);//部件短发下限数量
            if (changeIndex == currentSelectIndex) {
                this.getModel().setValue("materielfield", null);
                this.getModel().setValue("backflushfield", Boolean.FALSE);
                this.getModel().setValue("iskeypartfield", Boolean.FALSE);
                this.getModel().setValue("considerminbatchfield", Boolean.FALSE);
                this.getModel().setValue("overissuecontrlfield", "B");
                this.getModel().setValue("issinhighlimitfield", BigDecimal.ZERO);
                this.getModel().setValue("extraratioqtyfield", BigDecimal.ZERO);//部件超发上限数量
                this.getModel().setValue("issinlowlimitfield", BigDecimal.ZERO);//部件短发下限比例
                this.getModel().setValue("lackraitioqtyfield", BigDecimal.ZERO);//部件短发下限数量
            }
        } else {
            // changetype is fixed to "A", so the branch below always runs for a non-null
            // component.
            String changetype = "A";//分录变更类型
            // A 代表普通增行
            if (StringUtils.equals(changetype, "A")) {
                DynamicObject mtfmaterial = (DynamicObject) newObj;
                this.getModel().setValue("isbackflush", mtfmaterial.get("isbackflush"), changeIndex);
                this.getModel().setValue("iskeypart", mtfmaterial.get("iskeypart"), changeIndex);
                this.getModel().setValue("considerminbatch", mtfmaterial.get("considerminbatch"), changeIndex);

                //按比例超发
                BigDecimal issinhighlimit = mtfmaterial.get("issinhighlimit") == null ? BigDecimal.ZERO : mtfmaterial.getBigDecimal("issinhighlimit");
                this.getModel().setValue("issinhighlimit", issinhighlimit, changeIndex);
                //部件超发上限数量
                BigDecimal demandQty = (BigDecimal) this.getModel().getValue("demandqty", changeIndex);
                // Upper limit quantity = demand × (1 + ratio/100), the ratio quotient kept to 4
                // decimal places with rounding mode 4 (half up). Example: demand 200 and ratio 5
                // give 0.0500, and 200 × 1.0500 = 210. A missing ratio counts as 0, giving the
                // demand itself.
                BigDecimal extraratioqty = demandQty.multiply(BigDecimal.ONE.add(issinhighlimit.divide(BigDecimal.valueOf(100), 4, 4)));
                this.getModel().setValue("extraratioqty", extraratioqty, changeIndex);

                //部件短发下限比例
                BigDecimal issinlowlimit = mtfmaterial.get("issinlowlimit") == null ? BigDecimal.ZERO : mtfmaterial.getBigDecimal("issinlowlimit");
                // The lower limit quantity below is demand × (1 − ratio/100) with the same
                // rounding; demand 200 and ratio 10 give 180.
                this.getModel().setValue("issinlowlimit", issinlowlimit, changeIndex);
                //部件短发下限数量
                BigDecimal lackraitioqty = demandQty.multiply(BigDecimal.ONE.subtract(issinlowlimit.divide(BigDecimal.valueOf(100), 4, 4)));
                this.getModel().setValue("lackraitioqty", lackraitioqty, changeIndex);
                if (changeIndex == currentSelectIndex) {
                    this.getModel().setValue("materielfield", mtfmaterial);
                    this.getModel().setValue("backflushfield", mtfmaterial.get("isbackflush"));
                    this.getModel().setValue("iskeypartfield", mtfmaterial.get("iskeypart"));
                    this.getModel().setValue("considerminbatchfield", mtfmaterial.get("considerminbatch"));

                    this.getModel().setValue("issinhighlimitfield", issinhighlimit);
                    this.getModel().setValue("extraratioqtyfield", extraratioqty);//部件超发上限数量
                    this.getModel().setValue("issinlowlimitfield", issinlowlimit);//部件短发下限比例
                    this.getModel().setValue("lackraitioqtyfield", lackraitioqty);//部件短发下限数量
                }

                // Quota control held as the string "true" selects over-issue control "B"; anything
                // else, including a missing value, selects "A".
                String isquotacontrol = mtfmaterial.get("isquotacontrol") == null ? "" : mtfmaterial.getString("isquotacontrol");
                if (StringUtils.equals(isquotacontrol, "true")) {
                    this.getModel().setValue("overissuecontrl", "B", changeIndex);
                    if (changeIndex == currentSelectIndex) {
                        this.getModel().setValue("overissuecontrlfield", "B");
                    }
                } else {
                    this.getModel().setValue("overissuecontrl", "A", changeIndex);
                    if (changeIndex == currentSelectIndex) {
                        this.getModel().setValue("overissuecontrlfield", "A");
                    }
                }
            }
        }
    }

    /**
     * Reports a header field as empty when it is null, a DynamicObject with id 0 or less, or a
     * String that is empty or equals "none" ignoring case; any other non-null value counts as
     * filled.
     */
    private boolean checkFieldValueNull(String fieldname) {
        Object value = this.getModel().getValue(fieldname);
        if (value != null) {
            if (value instanceof DynamicObject) {
                DynamicObject doValue = (DynamicObject) value;
                if (doValue.getLong("id") > 0) {
                    return false;
                }
            } else if (value instanceof String) {
                String valuestr = (String) value;
                if (!StringUtils.isEmpty(valuestr) && !StringUtils.equalsIgnoreCase(valuestr, "none")) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 展示分录信息
     *
     * @param entryentity 分录行
     * @desc
     */
    private void showEntryDetial(DynamicObject entryentity) {
        // Loads a row into the header detail fields, or clears them for a null row or no
        // selection, while the suppression flag is "true" so the many setValue calls do not
        // re-enter propertyChanged. It ends by re-evaluating the owner field's mandatory state and
        // resetting the flag to "false".
        logger.info("----------------生产组件清单 点击分录开始加载分录-----------------------------");
        //防止valuechange事件再次变更
        this.getPageCache().put("isIgnoreChangeMftstock", "true");//阻止valuechange事件
        IDataModel model = this.getModel();

        String name = getModel().getDataEntityType().getName();
        // Both a null row and an empty selection lead to clearing; quantity mirrors reset to zero
        // or null and all editable header detail controls are disabled.
        if (entryentity == null || getSelectEntryRowIndex() == -1) {
            model.setValue("seqfield", null);
            model.setValue("materielfield", null);
            model.setValue("materialunitidfield", null);

            model.setValue("bomversionfield", null);
            model.setValue("auxpropertyfield", null);
            model.setValue("supplymodefield", null);
            model.setValue("supplierfield", null);
            model.setValue("supplyorgfield", null);
            model.setValue("warehousefield", null);
            model.setValue("locationfield", null);
            model.setValue("outorgunitfield", null);
            model.setValue("outwarehousefield", null);
            model.setValue("outlocationfield", null);
            model.setValue("issuemodefield", null);
            model.setValue("backflushfield", null);
            model.setValue("backflushtimefield", null);
            model.setValue("iskeypartfield", Boolean.FALSE);
            model.setValue("considerminbatchfield", Boolean.FALSE);
            model.setValue("overissuecontrlfield", null);
            model.setValue("issinhighlimitfield", null);
            model.setValue("extraratioqtyfield", null);
            model.setValue("issinlowlimitfield", null);
            model.setValue("lackraitioqtyfield", null);
            model.setValue("leadtimefield", null);
            model.setValue("demanddatefield", null);
            model.setValue("setuplocationfield", null);
            model.setValue("childremarksfield", null);
            model.setValue("seqfield_qty", null);
            model.setValue("materielfield_qty", null);
            model.setValue("materialunitidfield_qty", null);
            model.setValue("standqtyfield_qty", null);
            model.setValue("demandqtyfield", null);
            model.setValue("actissueqtyfield", null);
            model.setValue("allotqtyfield", null);
            model.setValue("rejectedqtyfield", BigDecimal.ZERO);
            model.setValue("feedingqtyfield", BigDecimal.ZERO);
            model.setValue("scrapqtyfield", BigDecimal.ZERO);
            model.setValue("wipqtyfield", BigDecimal.ZERO);
            model.setValue("useqtyfield", BigDecimal.ZERO);
            model.setValue("cansendqtyfield", BigDecimal.ZERO);
            // "beginworkbffield" is handled only for "pom_mftstock" and "pom_xmftstock".
            if ("pom_mftstock".equals(name) || "pom_xmftstock".equals(name)) {
                model.setValue("beginworkbffield", Boolean.FALSE);
            }
            this.setControlState(false);
        } else {

            //跳级生成的行不可编辑
            if ("A".equals(getModel().getValue("billstatus").toString()) && !isJumpLevel(entryentity)) {
                // The header detail is editable only for bills with status "A" and rows that are
                // not jump-level.
                this.setControlState(true);
            } else {
                this.setControlState(false);
            }

            DynamicObject material = entryentity.getDynamicObject("materialid");
            DynamicObject baseunit = entryentity.getDynamicObject("materialunitid");


            model.setValue("seqfield", entryentity.get("seq"));
            model.setValue("materielfield", material == null ? null : material.getPkValue());
            // Unit mirrors are cleared before the row's unit is written, the same pattern as
            // change4material.
            model.setValue("materialunitidfield", null);
            model.setValue("materialunitidfield_qty", null);
            model.setValue("materialunitidfield", baseunit);
            model.setValue("materialunitidfield_qty", baseunit);
            model.setValue("bomversionfield", entryentity.get("childbomversion"));
            DynamicObject auxproperty = (DynamicObject) entryentity.get("childauxpropertyid");
            model.setValue("auxpropertyfield", auxproperty);
            model.setValue("isbulkmaterialfield", entryentity.get("isbulkmaterial"));
            model.setValue("isstockallotfield", entryentity.get("isstockallot")); //添加备料调拨
            model.setValue("supplymodefield", entryentity.get("supplymode"));
            model.setValue("supplierfield", entryentity.get("supplierid"));
            model.setValue("supplyorgfield", entryentity.getDynamicObject("supplyorgid"));
            // The location control's enabled state follows the warehouse, using the selected row
            // for the jump-level check; the out location follows the out warehouse a few lines
            // below.
            model.setValue("warehousefield", entryentity.getDynamicObject("warehouseid"));
            //仓库启用仓位后  锁定仓位字段
            lockLocationField(entryentity.getDynamicObject("warehouseid"), getSelectEntryRowIndex());
            model.setValue("locationfield", entryentity.getDynamicObject("location"));
            model.setValue("outorgunitfield", entryentity.getDynamicObject("outorgunitid"));
            model.setValue("outwarehousefield", entryentity.getDynamicObject("outwarehouseid"));
            lockOutLocationField(entryentity.getDynamicObject("outwarehouseid"), getSelectEntryRowIndex());
            model.setValue("outlocationfield", entryentity.getDynamicObject("outlocation"));
            model.setValue("issuemodefield", entryentity.get("issuemode"));
            model.setValue("backflushfield", entryentity.get("isbackflush"));
            model.setValue("backflushtimefield", entryentity.get("backflushtime"));
            model.setValue("iskeypartfield", entryentity.getBoolean("iskeypart"));
            model.setValue("considerminbatchfield", entryentity.getBoolean("considerminbatch"));
            model.setValue("overissuecontrlfield", entryentity.get("overissuecontrl"));
            model.setValue("issinhighlimitfield", entryentity.get("issinhighlimit"));
            model.setValue("extraratioqtyfield", entryentity.get("extraratioqty"));
            model.setValue("issinlowlimitfield", entryentity.get("issinlowlimit"));
            model.setValue("lackraitioqtyfield", entryentity.get("lackraitioqty"));
            model.setValue("leadtimefield", entryentity.get("leadtime"));
            model.setValue("demanddatefield", entryentity.getDate("demanddate"));
            model.setValue("setuplocationfield", entryentity.get("setuplocation"));
            model.setValue("childremarksfield", entryentity.get("childremarks"));
            model.setValue("seqfield_qty", entryentity.get("seq"));
            model.setValue("materielfield_qty", material == null ? null : material.getPkValue());
            model.setValue("standqtyfield_qty", entryentity.getBigDecimal("standqty"));
            model.setValue("demandqtyfield", entryentity.getBigDecimal("demandqty"));
            model.setValue("actissueqtyfield", entryentity.getBigDecimal("actissueqty"));
            model.setValue("allotqtyfield", entryentity.getBigDecimal("allotqty"));
            model.setValue("rejectedqtyfield", entryentity.getBigDecimal("rejectedqty"));
            model.setValue("feedingqtyfield", entryentity.getBigDecimal("feedingqty"));
            model.setValue("scrapqtyfield", entryentity.getBigDecimal("scrapqty"));
            model.setValue("wipqtyfield", entryentity.getBigDecimal("wipqty"));
            model.setValue("useqtyfield", entryentity.getBigDecimal("useqty"));
            model.setValue("cansendqtyfield", entryentity.getBigDecimal("cansendqty"));
            DynamicObject trandym = (DynamicObject) this.getModel().getValue("transactiontypeid");
            // setAuxpropLock also applies the stock-allot and negative-stock locks for the
            // selected row.
            setAuxpropLock(material, getSelectEntryRowIndex(), getSelectEntryRowIndex());
            // Backflush time is never editable for "mpdm_transactout" types; for other types it is
            // editable only when the row's backflush is "B", and with no transaction type its
            // state stays as setControlState left it.
            if ("mpdm_transactout".equals(trandym == null ? "" : trandym.getDataEntityType().getName())) {
                this.getView().setEnable(Boolean.FALSE, "backflushtimefield");
            } else if (trandym != null) {

                if ("B".equals(entryentity.get("isbackflush"))) {
                    this.getView().setEnable(Boolean.TRUE, "backflushtimefield");
                } else {
                    this.getView().setEnable(Boolean.FALSE, "backflushtimefield");
                }

            }

            //仅生产组件清单及其变更单有该字段
            if ("pom_mftstock".equals(name) || "pom_xmftstock".equals(name)) {
                model.setValue("beginworkbffield", entryentity.get("beginworkbf"));
            }

        }
        // With a selected row the owner field's mandatory state is re-evaluated; "mustinput" mode
        // does not change the owner value.
        if (this.getSelectEntryRowIndex() > -1) {
            setSupplyorgfield("mustinput", this.getSelectEntryRowIndex());
        }
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
        logger.info("----------------生产组件清单 加载分录结束-----------------------------------");
    }

    /**
     * 返回选中的分录的行索引
     *
     * @return
     */
    private int getSelectEntryRowIndex() {
        // Returns the first selected index of the stockentry grid, or -1 when nothing is selected;
        // many methods compare it with a changed index to decide whether the header mirror must be
        // updated.
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }

        return currentEntryIndex;
    }

    /**
     * 将表头明细字段值同步到选中分录
     *
     * @param key
     * @param newObj
     */
    private void setEntryDownFieldValue(String key, Object newObj, int currentSelectIndex) {
        // Header fields map to row fields through ManufstockTplHelper.getEntryFieldName; keys
        // without a mapping, or a negative index, write nothing.
        String entryFieldName = ManufstockTplHelper.getEntryFieldName(key);
        if (StringUtils.isNotEmpty(entryFieldName) && currentSelectIndex >= 0) {
            // Multilingual text arrives as a locale collection; only the first locale's value
            // under the same key is written to the row, and an empty collection writes "".
            if (newObj instanceof LocaleDynamicObjectCollection) {
                LocaleDynamicObjectCollection locales = (LocaleDynamicObjectCollection) newObj;
                String str = locales.size() > 0 ? locales.get(0).getString(key) : "";
                this.getModel().setValue(entryFieldName, str, currentSelectIndex);
            } else {
                this.getModel().setValue(entryFieldName, newObj, currentSelectIndex);
            }
        }
    }

    /**
     * True when the row is the selected one; -1 never counts.
     */
    private boolean getIsShow(int currentIndex) {
        if (currentIndex == getSelectEntryRowIndex() && currentIndex != -1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @Description: 替代组同组数据用量和使用比例保持一致
     * @params Integer index 行index
     * @return
     */
    private void changeUseratio(int changeIndex, int currentSelectIndex) {
        // Keeps replacement-group members in step: every other row with the same replacement-plan
        // compare string, the same "pid" and the same "priority" receives the edited row's usage
        // ratio and has its quantities recomputed. Rows without a replacement plan are ignored,
        // and changeParentUseratio then recomputes the parent's share.
        DynamicObject firstDym = (DynamicObject) this.getModel().getValue("replaceplan", changeIndex);
        String selectReplaceGroupId = (String) this.getModel().getValue("newreplacegroupid", changeIndex);
        // A row without a replacement plan and group id leaves everything unchanged, the parent
        // included.
        if (!StockCulUtils.hasReplacePlan(firstDym, selectReplaceGroupId)) {
            return;
        }

        String selectCompareStr = StockCulUtils.getReplacePlanCompareStr(firstDym, selectReplaceGroupId);
        String pId = this.getModel().getValue("pid", changeIndex).toString();
        int priority = (int) this.getModel().getValue("priority", changeIndex);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replaceGroupId = entry.getString("newreplacegroupid");

            if (!StockCulUtils.hasReplacePlan(replacePlan, replaceGroupId)) {
                continue;
            }

            if (changeIndex == i) {
                continue;
            }
            String compareStr = StockCulUtils.getReplacePlanCompareStr(replacePlan, replaceGroupId);
            // A match needs all three: same group key, same parent id and same priority; the flag
            // brackets change4qtyRes so its writes do not re-enter propertyChanged in full.
            if (selectCompareStr.equals(compareStr) && pId.equals(entry.getString("pid")) && priority == entry.getInt("priority")) {
                this.getModel().setValue("useratio", this.getModel().getValue("useratio", changeIndex), i);
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), i, currentSelectIndex, getView());
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
            }
        }

        changeParentUseratio(changeIndex, currentSelectIndex);
    }

    /*根据同组子项使用比例之和重算父项使用比例*/
    private void changeParentUseratio(int changeIndex, int currentSelectIndex) {
        // Recomputes the parent row's usage ratio as 100 minus the sum of its children's ratios in
        // the same replacement group, counting each priority once, and then pushes a value to the
        // parent's own same-priority siblings. A "pid" of "0" means there is no parent and nothing
        // changes.
        DynamicObject firstDym = (DynamicObject) this.getModel().getValue("replaceplan", changeIndex);
        String selectReplaceGroupId = (String) this.getModel().getValue("newreplacegroupid", changeIndex);
        if (!StockCulUtils.hasReplacePlan(firstDym, selectReplaceGroupId)) {
            return;
        }

        String selectCompareStr = StockCulUtils.getReplacePlanCompareStr(firstDym, selectReplaceGroupId);
        String pId = this.getModel().getValue("pid", changeIndex).toString();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        if (pId.equals("0")) {
            return;
        }

        BigDecimal childUseratio = BigDecimal.ZERO;
        int parentIndex = -1;
        List<Integer> childList = new ArrayList<>();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replaceGroupId = entry.getString("newreplacegroupid");

            if (!StockCulUtils.hasReplacePlan(replacePlan, replaceGroupId)) {
                continue;
            }

            String compareStr = StockCulUtils.getReplacePlanCompareStr(replacePlan, replaceGroupId);
            // The parent is the row whose primary key equals "pid"; when it is not in the grid the
            // method returns without writing.
            if (entry.getPkValue().toString().equals(pId)) {
                parentIndex = i;
            }
            if (selectCompareStr.equals(compareStr) && pId.equals(entry.getString("pid"))) {
                // 判断有没有优先级已使用
                boolean isUsed = false;
                Integer childPriority = entry.getInt("priority");
                // Rows sharing a priority carry the same ratio (changeUseratio keeps them equal),
                // so only the first of each priority is added. Example: priorities 1 (60), 1 (60)
                // and 2 (30) sum to 90.
                for (int j = 0; j < childList.size(); j++) {
                    if (childPriority.equals(childList.get(j))) {
                        isUsed = true;
                    }
                }
                if (!isUsed) {
                    childUseratio = childUseratio.add(entry.getBigDecimal("useratio"));
                    childList.add(childPriority);
                }
            }
        }
        // Without a parent row in the grid nothing is written.
        if (parentIndex == -1) {
            return;
        }
        // A sum up to 100 gives the parent the remainder, e.g. 100 − 90 = 10, and that value goes
        // to its same-priority siblings. Above 100 the parent gets 0 and its same-priority
        // siblings get 1.
        if (childUseratio.compareTo(new BigDecimal(100)) <= 0) {
            this.getModel().setValue("useratio", new BigDecimal(100).subtract(childUseratio), parentIndex);
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), parentIndex, changeIndex, getView());

            changeParentUseratioByChild(parentIndex, new BigDecimal(100).subtract(childUseratio));
        } else {
            this.getModel().setValue("useratio", 0, parentIndex);
            this.getPageCache().put("isIgnoreChangeMftstock", "true");
            MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), parentIndex, changeIndex, getView());

            changeParentUseratioByChild(parentIndex, BigDecimal.ONE);
        }
        this.getPageCache().put("isIgnoreChangeMftstock", "false");
    }

    /**
     * Copies the given ratio to every other row in the same group with the same parent id and
     * priority as the row at currentIndex, recomputing each row's quantities with propertyChanged
     * suppressed.
     */
    private void changeParentUseratioByChild(int currentIndex, BigDecimal childUseratio) {
        DynamicObject firstDym = (DynamicObject) this.getModel().getValue("replaceplan", currentIndex);
        String selectReplaceGroupId = (String) this.getModel().getValue("newreplacegroupid", currentIndex);
        if (!StockCulUtils.hasReplacePlan(firstDym, selectReplaceGroupId)) {
            return;
        }

        String selectCompareStr = StockCulUtils.getReplacePlanCompareStr(firstDym, selectReplaceGroupId);
        String pId = this.getModel().getValue("pid", currentIndex).toString();
        int priority = (int) this.getModel().getValue("priority", currentIndex);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("stockentry");
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject entry = entryEntity.get(i);
            DynamicObject replacePlan = entry.getDynamicObject("replaceplan");
            String replaceGroupId = entry.getString("newreplacegroupid");

            if (!StockCulUtils.hasReplacePlan(replacePlan, replaceGroupId)) {
                continue;
            }

            if (currentIndex == i) {
                continue;
            }
            String compareStr = StockCulUtils.getReplacePlanCompareStr(replacePlan, replaceGroupId);
            if (Objects.equals(selectCompareStr, compareStr) && pId.equals(entry.getString("pid")) && priority == entry.getInt("priority")) {
                this.getModel().setValue("useratio", childUseratio, i);
                this.getPageCache().put("isIgnoreChangeMftstock", "true");
                MPDMMftGenStocksUtils.change4qtyRes("useratio", BigDecimal.ONE, this.getModel(), i, currentIndex, getView());
                this.getPageCache().put("isIgnoreChangeMftstock", "false");
            }
        }
    }

    /*可负库存联动超发控制的超发上限数量等属性*/
    private void clearLimitQty(int changeIndex, int currentSelectIndex, String key) {
        // Resets the row's over-issue limits: ratios to zero, limit quantities to the demand
        // quantity and control to "A", mirrored into the header for the selected row; demand 50
        // gives upper and lower limit quantities of 50. It then relocks the fields, sets the
        // actual issue quantity for "iscannegative" changes, and recalculates sendable, unissued,
        // used and WIP quantities.
        Object demandqty = this.getModel().getValue("demandqty", changeIndex);
        this.getModel().setValue("issinhighlimit", BigDecimal.ZERO, changeIndex);
        this.getModel().setValue("extraratioqty", demandqty, changeIndex);
        this.getModel().setValue("issinlowlimit", BigDecimal.ZERO, changeIndex);
        this.getModel().setValue("lackraitioqty", demandqty, changeIndex);
        this.getModel().setValue("overissuecontrl", "A", changeIndex);
        boolean isShow = false;
        if (changeIndex == currentSelectIndex) {
            isShow = true;
            this.getModel().setValue("issinhighlimitfield", BigDecimal.ZERO);
            this.getModel().setValue("extraratioqtyfield", demandqty);//部件超发上限数量
            this.getModel().setValue("issinlowlimitfield", BigDecimal.ZERO);//部件短发下限比例
            this.getModel().setValue("lackraitioqtyfield", demandqty);//部件短发下限数量
            // This header field is set only for the selected row.
            this.getModel().setValue("overissuecontrlfield", "A");
        }
        // lockLimitQty forces issue mode "C" and backflush "A" when negative stock is allowed.
        lockLimitQty(changeIndex, currentSelectIndex);
        // Only for "iscannegative": allowed sets the actual issue quantity to the demand quantity,
        // not allowed sets it to 0, in the row and, when selected, in the header.
        if (key.equals("iscannegative")) {
            /*完工组件可负库存发生变更时控制实发数量等于需求数量*/
            if ((boolean) this.getModel().getValue("iscannegative", changeIndex)) {
                this.getModel().setValue("actissueqty", this.getModel().getValue("demandqty", changeIndex), changeIndex);
                if (changeIndex == currentSelectIndex) {
                    this.getModel().setValue("actissueqtyfield", this.getModel().getValue("demandqty", changeIndex));
                }
            } else {
                this.getModel().setValue("actissueqty", BigDecimal.ZERO, changeIndex);
                if (changeIndex == currentSelectIndex) {
                    this.getModel().setValue("actissueqtyfield", BigDecimal.ZERO);
                }
            }
        }
        // The sendable quantity is recalculated first; the order-dependent quantities below are
        // skipped when no order entry is found.
        MPDMMftGenStocksUtils.aculCanSendQty(changeIndex, getModel(), isShow);
        DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", changeIndex);
        DynamicObject orderEntry;
        // 工单变更
        if (EntityNameUtils.getAllStockChangeName().contains(getModel().getDataEntityType().getName())) {
            orderEntry = (DynamicObject) this.getModel().getValue("entryorderentryid", changeIndex);
        } else {
            orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
        }
        if (orderEntry == null) {
            return;
        }
        DynamicObject transactiontype = (DynamicObject) this.getModel().getValue("transactiontypeid");
        // Unissued, used and WIP quantities are computed in that order from the row object; used
        // quantity also needs the order entry id, transaction type and order entity name, and WIP
        // is computed after used quantity is set on the row.
        this.getModel().setValue("unissueqty", MPDMMftGenStocksUtils.aculUnSendQty(stockEntry), changeIndex);
        String modelName = getModel().getDataEntityType().getName();
        String ordername = "";
        // The order entity name comes from EntityNameUtils with first argument 3 for change bills
        // and 1 for plain bills.
        if (EntityNameUtils.getAllStockChangeName().contains(modelName)) {
            ordername = EntityNameUtils.getEntityName(3, 0, modelName);
        } else {
            ordername = EntityNameUtils.getEntityName(1, 0, modelName);
        }
        stockEntry.set("useqty", MPDMMftGenStocksUtils.aculUseQty(stockEntry, orderEntry.getPkValue(), transactiontype, ordername));
        this.getModel().setValue("useqty", stockEntry.get("useqty"), changeIndex);
        if (changeIndex == currentSelectIndex) {
            this.getModel().setValue("useqtyfield", stockEntry.get("useqty"));
        }
        stockEntry.set("wipqty", MPDMMftGenStocksUtils.aculWIPQty(stockEntry));
        this.getModel().setValue("wipqty", stockEntry.get("wipqty"), changeIndex);
        if (changeIndex == currentSelectIndex) {
            this.getModel().setValue("wipqtyfield", stockEntry.get("wipqty"));
        }
    }

    /* 仓库变更时联动设置仓位字段状态*/
    private void lockLocationField(Object newObj, int changeIndex) {
        // The location control is editable only when the warehouse id is non-empty, the cached
        // warehouse uses locations and the row is not jump-level; otherwise it is disabled.
        Long dyObjId = DyObjUtils.getDyObjId(newObj);
        if (!DyObjUtils.isEmptyId(dyObjId)) {
            long warehouseId = (long) dyObjId;
            DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");//仓库启用仓位
            if (isopenlocation && !isJumpLevel(changeIndex)) {
                this.getView().setEnable(Boolean.TRUE, "locationfield");
            } else {
                this.getView().setEnable(Boolean.FALSE, "locationfield");
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, "locationfield");
        }
    }

    /* 调出仓库变更时联动设置调出仓位字段状态*/
    private void lockOutLocationField(Object newObj, int changeIndex) {
        // Same rule for the out location, keyed on the out warehouse; a non-null value must be a
        // DynamicObject with a Long primary key.
        if (newObj != null) {
            long warehouseId = (long) ((DynamicObject) newObj).getPkValue();
            DynamicObject warehouse = WarehouseQueryHelper.getDataCacheByID(warehouseId);
            boolean isopenlocation = warehouse.getBoolean("isopenlocation");//仓库启用仓位
            if (isopenlocation && !isJumpLevel(changeIndex)) {
                this.getView().setEnable(Boolean.TRUE, "outlocationfield");
            } else {
                this.getView().setEnable(Boolean.FALSE, "outlocationfield");
            }
        } else {
            this.getView().setEnable(Boolean.FALSE, "outlocationfield");
        }
    }

    /*校验指定字段是否输入值*/
    private boolean checkEntryMust(String field, int currentRow) {

        // Preconditions for recalculating quantities, checked in order with the first failure
        // shown as a tip: a component, on change bills a non-zero "stockid", a base unit and a
        // quantity type. The last two failures also clear the edited field on the row; every
        // failure returns false.
        DynamicObject mtfmaterial = (DynamicObject) this.getModel().getValue("materialid", currentRow);
        if (mtfmaterial == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入组件。", "ManufstockTplEdit_23", "bd-mpdm-formplugin"));
            return false;
        }
        String entityName = this.getModel().getDataEntityType().getName();
        if (EntityNameUtils.getAllStockChangeName().contains(entityName)) {
            // toString requires "stockid" to be set; "0" and "" both count as missing.
            String stockId = this.getModel().getValue("stockid", currentRow).toString();
            if ("0".equals(stockId) || "".equals(stockId)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先录入组件清单编号。", "ManufstockTplEdit_24", "bd-mpdm-formplugin"));
                return false;
            }
        }

        DynamicObject unit = (DynamicObject) this.getModel().getValue("materialunitid", currentRow);
        if (unit == null) {
            this.getView().showTipNotification(ResManager.loadKDString("分录基本单位为空。", "ManufstockTplEdit_25", "bd-mpdm-formplugin"));
            this.getModel().setValue(field, null, currentRow);
            return false;
        }

        String qtyType = (String) this.getModel().getValue("qtytype", currentRow);
        if (StringUtils.isEmpty(qtyType)) {
            this.getView().showTipNotification(ResManager.loadKDString("请填写“用量类型”。", "ManufstockTplEdit_26", "bd-mpdm-formplugin"));
            this.getModel().setValue(field, null, currentRow);
            return false;
        }
        return true;
    }

    /**
     * @Description: 辅助属性是否启用锁定判断
     * @params
     * @return
     */
    private void setAuxpropLock(Object materialMft, int changeIndex, int currentSelectIndex) {
        // Applies edit locks for a row after its component changes or the row is displayed.
        // Jump-level rows are skipped entirely. For the selected row, hand-added rows with a
        // component get stock-allot enabled and the auxiliary property enabled only when the
        // material uses auxiliary properties; otherwise the auxiliary property is disabled and,
        // except on "om_mftstock", stock-allot as well.
        if (isJumpLevel(changeIndex)) {
            // 不可编辑的行，直接跳过，不处理
            return;
        }

        Boolean isbomextend = (Boolean) this.getModel().getValue("isbomextend", changeIndex);
        Boolean isProgramme = "F".equals(this.getModel().getValue("sourcetype", changeIndex));
        if (changeIndex == currentSelectIndex) {
            if (materialMft != null && !isbomextend && !isProgramme) {
                DynamicObject mateMft = (DynamicObject) materialMft;
                DynamicObject material = mateMft.getDynamicObject("masterid");
                material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());//加缓存
                this.getView().setEnable(Boolean.TRUE, "isstockallotfield");
                if (material != null) {
                    boolean isuseauxpty = material.getBoolean("isuseauxpty");
                    if (isuseauxpty) {
                        this.getView().setEnable(Boolean.TRUE, "auxpropertyfield");
                    } else {
                        this.getView().setEnable(Boolean.FALSE, "auxpropertyfield");
                    }
                }
            } else {

                this.getView().setEnable(Boolean.FALSE, "auxpropertyfield");
                if (!StringUtils.equals("om_mftstock", getModel().getDataEntityType().getName())) {
                    this.getView().setEnable(Boolean.FALSE, "isstockallotfield");
                }
            }

            //可发数量为负时表头显示0
            BigDecimal canqty = (BigDecimal) this.getModel().getValue("cansendqty", changeIndex);
            // A negative sendable quantity is shown as 0 in the header, so -5 displays as 0 while
            // the row keeps -5.
            if (canqty.compareTo(BigDecimal.ZERO) < 0) {
                this.getModel().setValue("cansendqtyfield", 0);
            }
        }

        // Stock-allot and negative-stock handling runs for any row; both touch header controls
        // only when the row is selected.
        this.isstockallotChange(changeIndex, currentSelectIndex);//备料调拨锁

        //可负库存
        lockLimitQty(changeIndex, currentSelectIndex);
    }

    private void lockLimitQty(int changeIndex, int currentSelectIndex) {
        // With negative stock allowed, the row is forced to issue mode "C" and backflush "A", and
        // for the selected row the three related controls are disabled and their mirrors set.
        // Otherwise the controls are re-enabled for the selected row without changing row values.
        if ((Boolean) this.getModel().getValue("iscannegative", changeIndex)) {
            /*可负库存联动领料方式以及是否即时倒冲只能选择特殊领料 不倒冲*/
            this.getModel().setValue("issuemode", "C", changeIndex);
            this.getModel().setValue("isbackflush", "A", changeIndex);
            if (changeIndex == currentSelectIndex) {
                this.getView().setEnable(Boolean.FALSE, "overissuecontrlfield");
                this.getView().setEnable(Boolean.FALSE, "issuemodefield");
                this.getView().setEnable(Boolean.FALSE, "backflushfield");
                this.getModel().setValue("issuemodefield", "C");
                this.getModel().setValue("backflushfield", "A");
            }
        } else {
            if (changeIndex == currentSelectIndex) {
                this.getView().setEnable(Boolean.TRUE, "overissuecontrlfield");
                this.getView().setEnable(Boolean.TRUE, "issuemodefield");
                this.getView().setEnable(Boolean.TRUE, "backflushfield");
            }
        }
    }

    /**
     * 备料调拨联动设置动态字段调出组织、调出仓库锁控制
     *
     * @param changeIndex
     * @param currentSelectIndex
     */
    private void isstockallotChange(int changeIndex, int currentSelectIndex) {
        // Enables out organization and out warehouse for the selected row only when it is
        // stock-allotted, disabling the out location too otherwise. Then, for a row that is
        // neither BOM-extended nor stock-allotted, clears out organization, warehouse and location
        // on the row and, when selected, in the header.
        Boolean isstockallot = (Boolean) this.getModel().getValue("isstockallot", changeIndex);

        Boolean isbomextend = (Boolean) this.getModel().getValue("isbomextend", changeIndex);

        if (changeIndex == currentSelectIndex) {
            if (isstockallot) {
                this.getView().setEnable(Boolean.TRUE, "outorgunitfield");
                this.getView().setEnable(Boolean.TRUE, "outwarehousefield");
            } else {
                this.getView().setEnable(Boolean.FALSE, "outorgunitfield");
                this.getView().setEnable(Boolean.FALSE, "outwarehousefield");
                this.getView().setEnable(Boolean.FALSE, "outlocationfield");

            }
        }

        // Returns early when either flag is missing, so the clearing below needs both values.
        if (ObjectUtils.isEmpty(isstockallot) || ObjectUtils.isEmpty(isbomextend)) {
            return;
        }

        if (!isbomextend && !isstockallot) {
            this.getModel().setValue("outorgunitid", null, changeIndex);
            this.getModel().setValue("outwarehouseid", null, changeIndex);
            this.getModel().setValue("outlocation", null, changeIndex);


            if (changeIndex == currentSelectIndex) {
                this.getModel().setValue("outorgunitfield", null);
                this.getModel().setValue("outwarehousefield", null);
                this.getModel().setValue("outlocationfield", null);
            }
        }
    }

    /**
     * 组件变更后填充默认值：损耗计算公式、领料方式、倒冲、供货组织及仓库等
     */
    private void setDefault(int changeIndex, int currentSelectIndex, Object newObj) {

        //过滤掉没有物料的情况
        if (newObj != null) {
            // Fills defaults when a component is chosen: master id, wastage formula, bulk and
            // stock-allot flags, issue mode, backflush, supply organization, warehouses and
            // locations, inventory info, rework flag and owner, then mirrors the key values into
            // the header for the selected row. A null component does nothing, and a missing bill
            // organization stops right after the master id is recorded.
            DynamicObject material = (DynamicObject) newObj;
            DynamicObject materialinfo = MaterialMftQueryHelper.getDataCacheByID(material.getPkValue());
            DynamicObject masterid = materialinfo.getDynamicObject("masterid");
            this.getModel().setValue("materielmasterid", masterid, changeIndex);//记录物料
            QFilter filter = new QFilter("masterid", QCP.equals, masterid.getPkValue());
            filter.and(new QFilter("status", QCP.equals, "C"));
            filter.and(new QFilter("enable", QCP.equals, "1"));
            DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("org");
            if (mtfOrg == null) {
                return;
            }
            // Plan data is read by material master and bill organization through a cache. Its
            // wastage formula wins when found; otherwise "B" is kept only if the transaction type
            // considers loss, else "" is written.
            DynamicObject materialPlan = MaterialPlanQueryHelper.getDataCacheByMaterialID(masterid.getLong("id"), mtfOrg.getLong("id"), null);//加缓存
            //取物料计划信息中的损耗计算公式，未查到时为B，未启用损耗计算公式则为空
            String wastagerateformula = "B";
            DynamicObject tran = (DynamicObject) this.getModel().getValue("transactiontypeid");
            boolean isConsiderLoss = false;
            if (tran != null) {
                isConsiderLoss = tran.getBoolean("isconsiderloss"); //是否启用损耗计算公式 根据事务类型
            }
            if (materialPlan != null) {
                wastagerateformula = materialPlan.getString("wastagerateformula");
            } else {
                if (!isConsiderLoss) {
                    wastagerateformula = "";
                }
            }
            this.getModel().setValue("wastagerateformula", wastagerateformula, changeIndex);
            // The flag is set again before the remaining writes so they do not re-enter
            // propertyChanged in full.
            this.getPageCache().put("isIgnoreChangeMftstock", "true");//阻止valuechange事件
            this.getModel().setValue("isbulkmaterial", materialinfo.get("isbulkmaterial"), changeIndex);
            this.getModel().setValue("isstockallot", materialinfo.get("isstockallot"), changeIndex);//添加备料调拨
            //领料方式规则确定
            String modestring = MPDMMftGenStocksUtils.getIssuemode(materialinfo.get("issuemode"));
            this.getModel().setValue("issuemode", modestring, changeIndex);
            //清空批号
            this.getModel().setValue("batchno", null, changeIndex);
            this.getModel().setValue("lot", null, changeIndex);

            //取出当前需要处理的单据
            DynamicObject stockEntry = this.getModel().getEntryRowEntity("stockentry", changeIndex);
            // Plain bills use the header order entry, change bills the row's "entryorderentryid";
            // the order entry feeds both the backflush rule and the warehouse defaults.
            String entityName = this.getModel().getDataEntityType().getName();
            DynamicObject orderEntry = null;
            if (!EntityNameUtils.getAllStockChangeName().contains(entityName)) {
                orderEntry = (DynamicObject) this.getModel().getValue("orderentryid");
            } else {
                // 变更单据
                orderEntry = (DynamicObject) this.getModel().getValue("entryorderentryid", changeIndex);
            }
            //倒冲
            Object isbackflush = CreateStockUtils.getIsbackflush(materialinfo.get("isbackflush"),
                    stockEntry, null, orderEntry, mtfOrg.getLong("id"));
            this.getModel().setValue("isbackflush", isbackflush, changeIndex);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            /*供给仓库*/
            CreateStockUtils.getStockWareHouse(stockEntry, orderEntry, org, entityName);

            // getStockWareHouse fills supply organization, warehouses and locations on the row
            // object, and those values are then copied into the model with setValue at
            // changeIndex.
            this.getModel().setValue("supplyorgid", stockEntry.get("supplyorgid"), changeIndex);
            this.getModel().setValue("warehouseid", stockEntry.get("warehouseid"), changeIndex);
            this.getModel().setValue("location", stockEntry.get("location"), changeIndex);//供给仓位
            this.getModel().setValue("outorgunitid", stockEntry.get("outorgunitid"), changeIndex); //调出组织
            this.getModel().setValue("outwarehouseid", stockEntry.get("outwarehouseid"), changeIndex);//调出仓库
            this.getModel().setValue("outlocation", stockEntry.get("outlocation"), changeIndex);//调出仓位

            //从现存量获取现存量供货状态,
            setMaterialInvInfo(changeIndex);

            //判断是否返工
            DynamicObject product = (DynamicObject) this.getModel().getValue("productid");
            // Rework is set to "true" when the component's primary key equals the product's: the
            // header product for plain bills, the row's "productno" on change bills; it is reset
            // to "false" first.
            if (EntityNameUtils.getAllStockChangeName().contains(this.getModel().getDataEntityType().getName())) {
                product = (DynamicObject) this.getModel().getValue("productno", changeIndex);
            }
            this.getModel().setValue("rework", "false", changeIndex);
            if (material != null && product != null && material.getPkValue().equals(product.getPkValue())) {
                this.getModel().setValue("rework", "true", changeIndex);
            }

            //调用公共方法进行赋值
            MPDMMftGenStocksUtils.setbackflush(isbackflush, changeIndex, getModel(), getView(), true);

            // Empty mode means the owner is re-derived from the supply organization just written.
            this.setSupplyorgfield("", changeIndex);//设置默认货主

            /* 展开分录明细信息 */
            if (changeIndex == currentSelectIndex) {
                // Header mirrors for the selected row, with the location controls following the
                // chosen warehouses.
                this.getPageCache().put("isIgnoreChangeMftstock", "true");//防止valuechange事件再次变更

                this.getModel().setValue("supplyorgfield", this.getModel().getValue("supplyorgid", changeIndex));
                this.getModel().setValue("isbulkmaterialfield", materialinfo.get("isbulkmaterial"));
                this.getModel().setValue("isstockallotfield", materialinfo.get("isstockallot")); //添加备料调拨
                this.getModel().setValue("warehousefield", this.getModel().getValue("warehouseid", changeIndex));
                //仓库启用仓位后  锁定仓位字段
                lockLocationField(this.getModel().getValue("warehouseid", changeIndex), changeIndex);
                this.getModel().setValue("locationfield", this.getModel().getValue("location", changeIndex));
                this.getModel().setValue("outorgunitfield", this.getModel().getValue("outorgunitid", changeIndex));

                this.getModel().setValue("outwarehousefield", this.getModel().getValue("outwarehouseid", changeIndex));
                lockOutLocationField(this.getModel().getValue("outwarehouseid", changeIndex), changeIndex);
                this.getModel().setValue("outlocationfield", this.getModel().getValue("outlocation", changeIndex));

                this.getModel().setValue("issuemodefield", modestring);
                this.getModel().setValue("backflushfield", isbackflush);
            }

        }

    }

    //从现存量获取现存量供货状态
    private void setMaterialInvInfo(int changeIndex) {
        // Writes "materielinv" from the row's supply organization and the component's master;
        // nothing is written without a component.
        DynamicObject mtfOrg = (DynamicObject) this.getModel().getValue("supplyorgid", changeIndex);
        DynamicObject materialMft = (DynamicObject) this.getModel().getValue("materialid", changeIndex);
        if (materialMft != null) {
            this.getModel().setValue("materielinv", MaterialInvInfoHelper.getMaterialInvInfo(mtfOrg, materialMft.getDynamicObject("masterid")), changeIndex);
        }
    }

    /**
     * @param inputMode 为mustinput时只设置货主必录，否则按供货组织重设货主默认值
     * @Description: 根据货主类型给货主设置默认值
     * @return
     */
    private void setSupplyorgfield(String inputMode, int currentSelectIndex) {
        // Makes the owner mandatory when the owner type is "bos_org" and optional otherwise,
        // touching the control only while a row is selected. Unless mode is "mustinput", it also
        // defaults the row owner (and the header owner when a row is selected) to the first
        // candidate: owners of the supply organization, then the organization itself when
        // "fisaccounting" is true. Owners 101 and 102 with accounting organization 7 give
        // candidates 101, 102, 7 and owner 101; no candidates clear the owner.
        int currentIndex = this.getSelectEntryRowIndex();
        String supplyfield = (String) this.getModel().getValue("supplymode", currentSelectIndex);
        FieldEdit supplierField = (FieldEdit) this.getView().getControl("supplierfield");
        DynamicObject sypplyorgfield = (DynamicObject) this.getModel().getValue("supplyorgid", currentSelectIndex);
        if ("bos_org".equals(supplyfield)) {//货主为组织
            // currentIndex is the grid selection, while currentSelectIndex is the row written;
            // they differ when setDefault passes a changed row that is not selected.
            if (currentIndex != -1) {
                supplierField.setMustInput(true);
            }
            if (sypplyorgfield != null && !"mustinput".equals(inputMode)) {
                ArrayList<Object> array = new ArrayList<>();
                Long orgId = (Long) sypplyorgfield.getPkValue();
                List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
                array.addAll(ownerArray);
                if ((Boolean) sypplyorgfield.get("fisaccounting")) {
                    array.add(sypplyorgfield.getPkValue());
                }
                //取第一个货主作为默认值 如果没有货主 则设置为null
                if (!array.isEmpty()) {
                    if (currentIndex != -1) {
                        this.getModel().setValue("supplierfield", array.get(0));
                    }
                    this.getModel().setValue("supplierid", array.get(0), currentSelectIndex);
                } else {
                    if (currentIndex != -1) {
                        this.getModel().setValue("supplierfield", null);
                    }
                    this.getModel().setValue("supplierid", null, currentSelectIndex);
                }

            }
        } else {
            if (currentIndex != -1) {
                supplierField.setMustInput(false);
            }
        }
    }


    /**
     * 根据分录物料过滤BOM版本号
     *
     * @param e
     */
    private void bomReVersionBeforeF7Select(BeforeF7SelectEvent e) {
        // Restricts BOM version and configured code lists to the component's material master;
        // without a component the picker is cancelled with a tip.
        DynamicObject material = (DynamicObject) this.getModel().getValue("materialid");
        if (material == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“组件编码”。", "ManufstockTplEdit_38", "bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }
        String materialstr = material.getDynamicObject("masterid").getPkValue().toString();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("material.id", QCP.equals, Long.parseLong(materialstr)));

    }

    /**
     * @param
     * @Description: 根据货主类型为业务单元过滤货主列表
     * @params
     * @return
     */
    private void supplierFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Limits the owner list to the same candidates setSupplyorgfield uses, but only when the
        // header owner type is "bos_org" and a supply organization is chosen; otherwise the list
        // opens unfiltered.
        String supplyfield = (String) this.getModel().getValue("supplymodefield");
        DynamicObject sypplyorgfield = (DynamicObject) this.getModel().getValue("supplyorgfield");
        if (sypplyorgfield != null && "bos_org".equals(supplyfield)) {

            ArrayList<Object> array = new ArrayList<>();
            Long orgId = (Long) sypplyorgfield.getPkValue();
            List<Object> ownerArray = MPDMMftGenStocksUtils.getOwners(orgId);
            array.addAll(ownerArray);
            if ((Boolean) sypplyorgfield.get("fisaccounting")) {
                array.add(sypplyorgfield.get("id"));
            }
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, array));
        }

    }

    /**
     * @param
     * @Description: 供货组织按组织委托关系过滤，并包含所有下级
     * @params
     * @return
     */
    private void supplyOrgFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // With a bill organization, the supply organization list is limited to the ids
        // OrgUnitServiceHelper.getAllToOrg returns for it; without one the list is not filtered.
        DynamicObject supplyOrg = (DynamicObject) this.getModel().getValue("org");
        if (supplyOrg != null) {
            List<Long> idList = OrgUnitServiceHelper.getAllToOrg("04", "05", Long.valueOf(supplyOrg.getPkValue().toString()), true);
            e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, idList));
        }


    }

    /*供货仓位过滤仓库下的仓位*/
    private void locationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Lists only locations defined on the chosen supply warehouse; the warehouse is reloaded
        // in full to read its location rows, and without a warehouse the picker is cancelled.
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("warehousefield");
        if (warehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“供货仓库”。", "ManufstockTplEdit_37", "bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }

        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = col.get(i);
            DynamicObject location = (DynamicObject) obj.get("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", QCP.in, locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /*供给仓库过滤当前组织下数据有效仓库*/
    private void warehouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Lists the warehouses WarehouseHelper.getAllFinishInitWarehouseIDs returns for the header
        // supply organization, dropping null ids; without a supply organization the picker is
        // cancelled.
        DynamicObject org = (DynamicObject) this.getModel().getValue("supplyorgfield");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“供货组织”。", "ManufstockTplEdit_30", "bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }

        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        List<Long> ids = new ArrayList<>();
        for (Long warehouseid : warehouseids) {
            if (warehouseid != null) {
                ids.add(warehouseid);
            }
        }
        if (!ids.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", QCP.in, ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            // With no warehouse ids a filter on id 0 is still added, so the list is never shown
            // unfiltered.
            QFilter qfilter = new QFilter("id", QCP.in, Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /*调出仓位过滤调出仓库下的仓位*/
    private void outlocationFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Same as the supply location picker, based on the out warehouse.
        List<Object> locationList = new ArrayList<>();
        DynamicObject warehouse = (DynamicObject) this.getModel().getValue("outwarehousefield");
        if (warehouse == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“调出仓库”。", "ManufstockTplEdit_31", "bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }

        warehouse = BusinessDataServiceHelper.loadSingle(warehouse.getPkValue(), "bd_warehouse");
        DynamicObjectCollection col = warehouse.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = col.get(i);
            DynamicObject location = (DynamicObject) obj.get("location");
            if (location != null) {
                locationList.add(location.getPkValue());
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
        QFilter qfilter = new QFilter("id", QCP.in, locationList);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /*调出仓库过滤当前调出组织下数据有效仓库*/
    private void outwareHouseFieldBeforeF7Select(BeforeF7SelectEvent e) {
        // Same as the supply warehouse picker, based on the out organization; the empty case uses
        // an equals filter on id 0.
        DynamicObject org = (DynamicObject) this.getModel().getValue("outorgunitfield");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入“调出组织”。", "ManufstockTplEdit_32", "bd-mpdm-formplugin"));
            e.setCancel(true);
            return;
        }
        Long[] warehouseids = WarehouseHelper.getAllFinishInitWarehouseIDs(Long.parseLong(org.getPkValue().toString()));
        // 使用 for 循环遍历 Long[] 数组，并过滤非空的 Long 类型数据，添加到 List 中
        List<Long> ids = new ArrayList<>();
        for (Long warehouseid : warehouseids) {
            if (warehouseid != null) {
                ids.add(warehouseid);
            }
        }

        if (!ids.isEmpty()) {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", QCP.in, ids);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        } else {
            ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();
            QFilter qfilter = new QFilter("id", QCP.equals, Long.valueOf("0"));
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * Clicking "batchno" opens the lot master list for the stockentry rows; the chosen lot comes
     * back through closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "batchno":
                IDataModel model = this.getModel();
                MftOrderSelectLotMain.showPageLotMainfileList(this, this.getView(), model, "stockentry");
                break;
            default:
                break;
        }

    }

    /**
     * Handles the lot selection: the returned map supplies the lot number, the lot id and the name
     * of the row field that takes the lot id. Other action ids and non-Map results are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        Object returnData = e.getReturnData();
        String actionId = e.getActionId();
        if ("mpdm_selectlot".equals(actionId) && (returnData instanceof Map)) {
            IDataModel model = this.getModel();
            // The grid's current row, not the first selected row, receives the values.
            int rowIndex = model.getEntryCurrentRowIndex("stockentry");//分录
            Map<String, Object> lotAttr = (Map<String, Object>) returnData;  //批号辅助属性
            String lotidfield = (String) lotAttr.get("lotidfield");

            model.setValue("batchno", lotAttr.get("lotnumber"), rowIndex);
            model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
        }
    }

    /**
     * 判断是否跳过级
     *
     * @param rowIndex
     * @return
     */
    public boolean isJumpLevel(int rowIndex) {
        // -1 (no row) counts as not jump-level; otherwise "isjumplevel" must be set on the row.
        if (rowIndex == -1) {
            return false;
        }
        return (boolean) this.getModel().getValue("isjumplevel", rowIndex);
    }

    /**
     * 判断是否跳过级
     *
     * @param stockEntry
     * @return
     */
    public boolean isJumpLevel(DynamicObject stockEntry) {
        return stockEntry.getBoolean("isjumplevel");
    }

    /**
     * 锁定跳级生成的行数据
     */
    public void lockJumpLevelRowData() {

        // Disables editing of every jump-level row and, for "om_mftstock", "pom_mftstock" and
        // "prop_mftstock", fills "parentseq" on each row with the seq of its parent row found
        // through "pstockentryid". Example: a row with seq 4 whose parent has seq 1 gets parentseq
        // 1; rows without a parent keep 0.
        String entityName = this.getModel().getDataEntityType().getName();

        boolean setParentSeq = "om_mftstock".equalsIgnoreCase(entityName)
                || "pom_mftstock".equalsIgnoreCase(entityName)
                || "prop_mftstock".equalsIgnoreCase(entityName);

        DynamicObjectCollection stockDymcol = (DynamicObjectCollection) this.getModel().getValue("stockentry");
        int size = stockDymcol.size();

        Map<Long, Integer> seqMap = new HashMap<>(size);
        boolean needLoop = false;

        // 树形分录，避免多余操作，记录有需要更新的索引
        Set<Integer> updateSeqSet = new HashSet<>(16);
        // The "parentseq" property is looked up so its business-changed flag can be cleared after
        // each write, keeping the computed value from counting as a business change.
        DataEntityPropertyCollection treeEntryProperties = stockDymcol.getDynamicObjectType().getProperties();
        IDataEntityProperty property = null;
        if (setParentSeq) {
            property = treeEntryProperties.get("parentseq");
        }
        // All writes happen between beginInit and endInit; the touched cells are refreshed
        // explicitly with updateView afterwards.
        this.getModel().beginInit();
        for (int i = 0; i < size; i++) {

            DynamicObject stockEntry = stockDymcol.get(i);
            if (isJumpLevel(stockEntry)) {
                // 跳级生成的行，不可编辑
                this.getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryLockfields);
                this.getView().setEnable(Boolean.FALSE, i, ManufstockTplHelper.entryfields);
                this.getView().setEnable(Boolean.FALSE, i, "batchno");
            }

            if (!setParentSeq) {
                // 不需要设置上级序号，不处理
                continue;
            }
            // parentseq is reset to 0 on the row object first, so rows without a parent, or whose
            // parent is not found, end at 0.
            stockEntry.set("parentseq", 0);
            Long stockId = (Long) stockEntry.getPkValue();
            Long parentStockId = stockEntry.getLong("pstockentryid");
            int seq = stockEntry.getInt("seq");
            seqMap.put(stockId, seq);
            if (parentStockId == null || parentStockId.equals(0L)) {
                // 无上级分录
                continue;
            }
            // The first pass resolves only parents that appear earlier in the grid, since seqMap
            // is filled as the loop goes; a child seen before its parent sets needLoop for a
            // second pass.
            if (seqMap.containsKey(parentStockId)) {
                this.getModel().setValue("parentseq", seqMap.get(parentStockId), i);
                updateSeqSet.add(i);
                // 设置完后不需要进行业务变化
                if (property != null) {
                    stockEntry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                }
            } else {
                needLoop = true;
            }
        }

        if (needLoop) {
            // 需要二次循环，处理上级分录排在下级之后的场景
            for (int i = 0; i < size; i++) {
                DynamicObject stockEntry = stockDymcol.get(i);
                Long parentStockId = stockEntry.getLong("pstockentryid");
                if (parentStockId == null || parentStockId.equals(0L)) {
                    // 无上级分录
                    continue;
                }
                // set.add returns false for rows already written in the first pass, so each row is
                // written once; by now seqMap holds every row. Example: a child at index 0 and its
                // parent at index 2 with seq 3 are missed in the first pass and get 3 in the
                // second.
                if (updateSeqSet.add(i)) {
                    this.getModel().setValue("parentseq", seqMap.get(parentStockId), i);
                    // 设置完后不需要进行业务变化
                    if (property != null) {
                        stockEntry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
                    }
                }
            }
        }


        this.getModel().endInit();

        // Only rows whose parentseq was written are refreshed in the grid.
        if (!updateSeqSet.isEmpty()) {
            for (Integer integer : updateSeqSet) {
                int i = integer;
                this.getView().updateView("parentseq", i);
            }
        }

    }

    /**
     * @Description 控制来源于计划订单的分录行的需求类型字段
     * @Param
     * @return
     **/
    private void lockSrcPlanOrder() {
        // For "pom_mftstock", "om_mftstock" and "om_componentlist", finds rows whose upstream link
        // source is an "mrp_planorder" bill and disables their "entryrequiretype" cell. Other
        // entities and empty grids are left alone.
        String entityTypeName = this.getModel().getDataEntityType().getName();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection stockEntries = dataEntity.getDynamicObjectCollection("stockentry");
        if ("pom_mftstock".equals(entityTypeName)
                || "om_mftstock".equals(entityTypeName)
                || "om_componentlist".equals(entityTypeName)
        ) {
            // 获取分录id
            Set<Long> entryIdSet = stockEntries.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
            if (entryIdSet.isEmpty()) {
                return;
            }
            // "botp_track_only_dirt_link" is passed as "true" to loadLinkUpNodes together with
            // this bill id and all row ids.
            OperateOption option = OperateOption.create();
            option.setVariableValue("botp_track_only_dirt_link", "true");
            List<BFRowLinkUpNode> bfRowLinkUpNodes = BFTrackerServiceHelper.loadLinkUpNodes(entityTypeName, "stockentry",
                    new Long[]{dataEntity.getLong("id")},
                    entryIdSet.toArray(new Long[0]),
                    option);
            if (bfRowLinkUpNodes == null || bfRowLinkUpNodes.isEmpty()) {
                return;
            }
            HashSet<Long> stockEntryIdSet = new HashSet<>(16);
            // 检查是否来源于计划订单，筛选出
            for (BFRowLinkUpNode bfRowLinkUpNode : bfRowLinkUpNodes) {
                Long entryId = bfRowLinkUpNode.getRowId().getEntryId();

                for (BFRowId bfRowId : bfRowLinkUpNode.getSNodes().keySet()) {
                    // Each source row's main table id is resolved to its entity number through
                    // EntityMetadataCache; a row is locked when any of its sources is a plan
                    // order.
                    TableDefine tableDefine = EntityMetadataCache.loadTableDefine(bfRowId.getMainTableId());
                    String entityNumber = tableDefine.getEntityNumber();
                    if ("mrp_planorder".equals(entityNumber)) {
                        stockEntryIdSet.add(entryId);
                    }
                }
            }
            if (stockEntryIdSet.isEmpty()) {
                return;
            }

            for (int i = 0; i < stockEntries.size(); i++) {
                DynamicObject stockEntry = stockEntries.get(i);
                long entityId = stockEntry.getLong("id");
                if (stockEntryIdSet.contains(entityId)) {
                    this.getView().setEnable(Boolean.FALSE, i, "entryrequiretype");
                }
            }
        }
    }
}
