// Stand-in for the platform's kd.bos.mvc.bill.BillView: loads the bill of the shown pk (or creates a new one) and runs form operations
// on it through OperationServiceHelper.executeOperate.
package kd.bos.mvc.bill;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BillView extends FormView implements IBillView {
    public BillView(FormShowParameter showParameter) {
        super(showParameter);
    }

    private Object pk() {
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        return pk == null || "".equals(pk) || Long.valueOf(0L).equals(pk) ? null : pk;
    }

    /** The bill of the shown pk, else a new bill. */
    @Override
    protected void loadData() {
        Object pk = pk();
        DynamicObject loaded = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
        if (loaded == null) {
            if (pk != null) {
                show("no " + getEntityId() + " with id " + pk + ": a new bill opens");
            }
            super.loadData();
            return;
        }
        model.setDataEntity(loaded);
        EventObject event = new EventObject(model);
        for (IFormPlugin plugin : plugins) {
            plugin.afterLoadData(event);
        }
    }

    /** The entry grid a person works in: the one with selected rows, else the only one. */
    private EntryGrid focusedGrid() {
        EntryGrid only = null;
        int grids = 0;
        for (Control control : getControls().values()) {
            if (control instanceof EntryGrid) {
                if (((EntryGrid) control).getSelectRows().length > 0) {
                    return (EntryGrid) control;
                }
                only = (EntryGrid) control;
                grids++;
            }
        }
        return grids == 1 ? only : null;
    }

    /** The bill is copied into the view as a new bill (no ids, status A); the plugins hear afterCopyData. */
    private void copy(DynamicObject bill) {
        DynamicObject copy = (DynamicObject) OrmUtils.clone(bill, false, true);
        if (copy.containsProperty("billstatus")) {
            copy.set("billstatus", "A");
        }
        model.setDataEntity(copy);
        model.noteChange("copied as a new bill");
        EventObject event = new EventObject(model);
        for (IFormPlugin plugin : plugins) {
            plugin.afterCopyData(event);
        }
        bindData();
    }

    @Override
    protected OperationResult runOperation(String operateKey, OperateOption option, ListSelectedRowCollection selected) {
        DynamicObject bill = model.getDataEntity();
        if (bill == null || "close".equals(operateKey) || entryOperation(operateKey) != null) {
            return super.runOperation(operateKey, option, selected); // a declared entry operation runs there too
        }
        if ("refresh".equals(operateKey) && bill.getPkValue() != null) {
            DynamicObject fresh = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), getEntityId());
            if (fresh != null) {
                model.setDataEntity(fresh);
                EventObject event = new EventObject(model);
                for (IFormPlugin plugin : plugins) {
                    plugin.afterLoadData(event);
                }
                bindData();
            }
            return new OperationResult();
        }
        if ("copy".equals(operateKey)) {
            copy(bill);
            return new OperationResult();
        }
        if ("deleteentry".equals(operateKey) || "newentry".equals(operateKey) || "addentry".equals(operateKey)) {
            EntryGrid grid = focusedGrid(); // an entry operation the metadata doesn't declare: on the grid in focus
            if (grid != null) {
                runEntryOperation(operateKey, grid.getEntryKey());
            }
            return new OperationResult();
        }
        String statusField = !bill.containsProperty("billstatus") && bill.containsProperty("status") ? "status" : "billstatus";
        Object before = bill.get(statusField);
        OperationResult result = OperationServiceHelper.executeOperate(operateKey, getEntityId(), new DynamicObject[] {bill}, option);
        Object after = bill.get(statusField);
        if (!Objects.equals(before, after)) {
            model.noteChange(statusField + " = " + AbstractFormDataModel.show(after));
        }
        if (result.isSuccess()) {
            model.setDataChanged(false);
        }
        return result;
    }
}
