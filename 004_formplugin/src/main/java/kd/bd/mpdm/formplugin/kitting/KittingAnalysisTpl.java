/*
 * Controls the inventory-scope entry of a kitting setup form: which buttons are enabled, which
 * inventory organization new rows get, and which warehouses and locations the pickers offer.
 * registerListener attaches this class as the F7 listener, and beforeF7Select sends each pick to a
 * per-field method that filters the list by the row's current values. A warehouse pick is limited
 * to warehouses with started initial inventory for the row's inventory organization. A location
 * pick is limited to the locations listed on the chosen warehouse. Changing stocksetup or a
 * warehouse re-derives enable and visibility states and clears dependent values.
 */
package kd.bd.mpdm.formplugin.kitting;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class KittingAnalysisTpl extends AbstractBasePlugIn implements BeforeF7SelectListener {
    /**
     * Resource project name passed to ResManager for every localized tip in this class.
     */
    private static final String PRJ_NAME = "bd-mpdm-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only controls that exist on the form get the listener; addF7SelectListener skips keys
        // with no control.
        addF7SelectListener("warehouse", "location");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Run after binding and again after new data, so the button state matches stocksetup for
        // both loaded and new records.
        setEnableEntryKey();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        setEnableEntryKey();
    }

    // 设置 指定齐套库存范围 场景下的编辑控制
    private void setEnableEntryKey() {
        // 库存设置范围 stocksetup
        // 1（全域计算）, 2(同组织）, 3（指定组织）
        // 同组织或者指定组织 按钮均可用，齐套物料范围可编辑保存库存组织，表格均可维护库存组织
        String stocksetup = this.getModel().getValue("stocksetup") + "";
        // 全域计算情况下，不允许新增删除库存组织
        this.getView().setEnable(!("1".equalsIgnoreCase(stocksetup)), "newckentry", "deleteckentry");
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        // An empty batch has no row to read seq from.
        if (rowDataEntities.length == 0) {
            return;
        }
        final int index = rowDataEntities[0].getDataEntity().getInt("seq");
        // seq is 1-based, so a value below 2 means the batch starts at the first row and there is
        // no earlier row to copy from.
        if (index < 2) {
            return;
        }
        // 新增行沿用上一行的库存组织
        for (RowDataEntity rowDataEntity : rowDataEntities) {
            IDataModel model = this.getModel();
            // index - 2 is the zero-based index of the row before the batch: rows added at seq 4
            // and 5 both read row 2 (seq 3). The id read from inventoryorg_id is written into
            // inventoryorg.
            Object value = model.getValue("inventoryorg_id", index - 2);
            model.setValue("inventoryorg", value, rowDataEntity.getDataEntity().getInt("seq") - 1);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Keys other than warehouse and location leave the picker unfiltered.
        String key = e.getProperty().getName();
        switch (key) {
            case "warehouse":// 仓库
                beforeWarehouseSelect(e);
                break;
            case "location":// 库位
                beforeLocationSelect(e);
                break;
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set supplies the new value.
        Object newValue = changeSet[0].getNewValue();
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "stocksetup":
                // Value "1" wipes the whole invscopeentity entry before the add and delete buttons
                // are disabled.
                if ("1".equalsIgnoreCase(newValue.toString())) {
                    this.getModel().deleteEntryData("invscopeentity");
                }
                this.getView().setEnable(!("1".equalsIgnoreCase(newValue.toString())), "newckentry", "deleteckentry");
                String field = "epriority";
                // The priority field key depends on the form entity: "priority" on
                // mpdm_kittinganalysiscon, "epriority" otherwise; it is hidden when stocksetup is
                // "3".
                if ("mpdm_kittinganalysiscon".equals(this.getView().getEntityId())) {
                    field = "priority";
                }
                this.getView().setVisible(!("3".equalsIgnoreCase(newValue.toString())), field);
                break;
            case "warehouse":// 仓库
                ChangeData[] valueSet = e.getChangeSet();
                Object oldValue = valueSet[0].getOldValue();
                // The row index comes from the change so the location reset applies to the edited
                // entry row.
                int rowIndex = valueSet[0].getRowIndex();
                changeWarehouse(newValue, oldValue, rowIndex);
                break;
            default:
                break;
        }

    }

    /**
     * Clears location first, so a location belonging to the previous warehouse never stays on the
     * row. The location field is then enabled only when the new warehouse has isopenlocation set.
     */
    private void changeWarehouse(Object newValue, Object oldValue, int rowIndex) {
        // 控制单据仓库和库位 的联动
        this.getModel().setValue("location", null, rowIndex);
        // 仓库为空
        if (newValue == null) {
            // With no warehouse, location stays cleared and locked on that row.
            this.getView().setEnable(false, rowIndex, "location");
            return;
        }
        DynamicObject warehouse = (DynamicObject) newValue;
        boolean isOenLocation = warehouse.getBoolean("isopenlocation");
        // 如果开启了库位，允许录入库位，否则不允许
        this.getView().setEnable(isOenLocation, rowIndex, "location");

    }

    private void addF7SelectListener(String... keys) {
        for (String key : keys) {
            Control control = this.getControl(key);
            if (control != null) {
                ((BasedataEdit)control).addBeforeF7SelectListener(this);
            }
        }
    }

    // 库位只能从所选仓库的库位分录中选择
    private void beforeLocationSelect(BeforeF7SelectEvent e) {
        // e.getRow() is zero-based; the tip shows idx + 1 so users see 1-based row numbers.
        int idx = e.getRow();
        Object whOrgObj = this.getModel().getValue("inventoryorg", idx);
        // Inventory organization is checked before warehouse, and each failed check cancels the
        // picker after showing its tip.
        if (whOrgObj == null) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("仓库设置第%1$s行，请先选择库存组织。", "KittingAnalysisTpl_1", PRJ_NAME), idx + 1));
            e.setCancel(true);
            return;
        }
        Object warehouseObj = this.getModel().getValue("warehouse", idx);
        if (warehouseObj == null) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("仓库设置第%1$s行，请先选择仓库。", "KittingAnalysisTpl_2", PRJ_NAME), idx + 1));
            e.setCancel(true);
            return;
        }
        DynamicObject warehouse = (DynamicObject) warehouseObj;
        DynamicObjectCollection locationEntry = warehouse.getDynamicObjectCollection("entryentity");
        Set<Object> locationIds = new HashSet<>(4);
        // Gathers the location id of each row in the warehouse's entryentity; a warehouse with no
        // rows yields an empty set.
        for (DynamicObject entry : locationEntry) {
            locationIds.add(entry.get("location.id"));
        }
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        // The picker list is narrowed to ids in that set.
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", locationIds));
        return;
    }

    // 对与单据体仓库开启库存：期初库存
    private void beforeWarehouseSelect(BeforeF7SelectEvent e) {
        int idx = e.getRow();
        Object orgVal = this.getModel().getValue("inventoryorg", idx);
        if (orgVal == null) {
            this.getView().showTipNotification(
                    String.format(ResManager.loadKDString("仓库设置第%1$s行，请先选择库存组织。", "KittingAnalysisTpl_1", PRJ_NAME), idx + 1));
            e.setCancel(true);
            return;
        }
        DynamicObject invOrg = (DynamicObject)orgVal;
        // Matches inventory-start records of the row's organization whose startstatus and
        // initstatus are both "B".
        QFilter filter = new QFilter("org", "=", invOrg.getPkValue()).and("startstatus", "=", "B").and(
                "initstatus", "=", "B");
        DataSet invStarts = QueryServiceHelper.queryDataSet(this.getClass().getName(), "im_invstart", "warehouse.id",
                filter.toArray(), null);
        Set<Object> whIds = new HashSet<>(16);
        // Closing in finally releases the queried data set even if reading a row throws.
        try {
            while (invStarts.hasNext()) {
                Row invStart = invStarts.next();
                whIds.add(invStart.getLong("warehouse.id"));
            }
        } finally {
            invStarts.close();
        }
        ListShowParameter listShowParameter = (ListShowParameter)e.getFormShowParameter();
        // The warehouse list is narrowed to the ids found in those inventory-start records.
        listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", whIds));
        return;
    }

}
