/*
 * Builds a rework edit form from process-plan records (`sfc_manftech`) whose ids arrive as custom
 * show parameters, and on the `genrework` operation packs the chosen plan and its operation rows
 * into operation variables. Before binding, the loading path reads the records with the field list
 * from `getTransactionFields`. It copies header values from the first record, writes one
 * `manfentryentity` row per record, copies the first record's operations and activities into
 * `oprentryentity`/`actentryentity`, then refreshes the view. `beforeDoOperation` later reads the
 * helper fields that loading wrote (`parentoprparent`, `parentoprno`, `targetoprno`), so the two
 * paths must agree on these names. `propertyChanged` keeps dependent operation fields in step with
 * user edits.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 工序计划返工编辑界面表单插件
 */
public class ProcessReworkEditPlugin extends AbstractFormPlugin {

    /**
     * 加载数据前事件
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Fills the model before the view binds, so the grids are populated when the form first
        // draws; nothing else in this class loads the data.
        this.setFormData();
    }

    /**
     * 操作执行前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The operation key is matched case-insensitively; every other operation passes through
        // with no checks and no variables.
        if ("genrework".equalsIgnoreCase(operateKey)) {
            //选择的行数不为1时提示：请选择一条工序计划信息进行返工。
            EntryGrid entrygrid = (EntryGrid)this.getView().getControl("manfentryentity");
            int[] allSelectRows = entrygrid.getSelectRows();
            // Zero or several selected rows cancel the operation with a tip, because the variables
            // below describe exactly one plan row.
            if (allSelectRows.length != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条工序计划信息进行返工。",
                        "ProcessReworkEditPlugin_1", "bd-mpdm-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            //获取选择的分录行数据
            OperateOption option = operate.getOption();
            // The selected index points into `manfentryentity`, whose rows the loading path filled
            // in the same order as the loaded records.
            DynamicObject manfentryentity = (DynamicObject)this.getModel().getEntryEntity("manfentryentity").get(allSelectRows[0]);
            //变量值：将分录基本信息及工序数据传入操作参数
            option.setVariableValue("orderid", manfentryentity.getString("manufactureorderid"));
            option.setVariableValue("orderentryid", manfentryentity.getString("mftentryseq.id"));
            option.setVariableValue("srcprocessseq", manfentryentity.getString("parentoprparent"));
            // The quantity is passed as its decimal text, so the receiving operation must parse it
            // back.
            option.setVariableValue("baseprocessseqqty", manfentryentity.getBigDecimal("baseprocessseqqty").toString());
            //工序计划号 = 当前最大值 + 1
            String maxprocessseq = getMaxProcessseq(manfentryentity);
            option.setVariableValue("maxprocessseq", maxprocessseq);
            //工序信息
            List<Map<String, Object>> oprentryentityinfo = new ArrayList<>();
            DynamicObjectCollection oprentryentity = this.getModel().getEntryEntity("oprentryentity");
            // Every operation row in the grid is sent, not only selected ones, in grid order.
            for (DynamicObject oprentry : oprentryentity) {
                Map<String, Object> map = new HashMap<>(2);
                // `parentoprno` is the source operation number and `targetoprno` the renumbered
                // 10, 20, 30… value, both set during loading. The map pairs them with the source
                // type for each row.
                map.put("srcoprno", oprentry.getString("parentoprno"));
                //工序来源类型
                map.put("ishandinsert", oprentry.getString("oprsourcetype"));
                //查看工序号
                map.put("viewoprno", oprentry.getString("targetoprno"));
                oprentryentityinfo.add(map);
            }
            // The list is sent as one JSON text, an array with one object per operation row
            // holding the keys `srcoprno`, `ishandinsert` and `viewoprno`.
            option.setVariableValue("oprentryentityinfo", SerializationUtils.toJsonString(oprentryentityinfo));
        }
    }

    /**
     * 获取最大的工序计划号，并且+1
     */
    private String getMaxProcessseq(DynamicObject manfentryentity) {
        // Scans every non-null `processseq` of the `sfc_manftech` records that share this row's
        // `mftentryseq` id and returns the largest plus one. With no matching rows the start value
        // 0 gives "1".
        int maxprocessseq = 0;
        // The class-qualified key names this query for the DataSet service.
        String algoKey = ProcessReworkEditPlugin.class.getName() + ".getMaxProcessseq";
        // try-with-resources closes the DataSet even if parsing below throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                algoKey,
                "sfc_manftech",
                "proentryentity.processseq processseq",
                new QFilter("mftentryseq", "=", manfentryentity.getLong("mftentryseq.id"))
                        .and("proentryentity.processseq", "is not null", null).toArray(), null)) {
            for (Row row : dataSet) {
                // Sequences are stored as text and compared as numbers here, so "10" beats "9",
                // where a text comparison would pick "9"; a non-numeric value throws
                // NumberFormatException.
                int processseq = Integer.parseInt(row.getString("processseq"));
                if (processseq > maxprocessseq) {
                    maxprocessseq = processseq;
                }
            }
        }
        // Evaluated left to right, so the integer addition happens before string conversion: 12
        // becomes "13", not "121".
        return maxprocessseq + 1 + "";
    }

    /**
     * 属性变化事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String property = e.getProperty().getName();
        // Only the first change record is read; its row index targets the edited operation row.
        ChangeData changedata = e.getChangeSet()[0];

        // Choosing a control strategy copies that strategy's `startbackflush` flag into
        // `beginworkbf` on the same row; clearing the strategy clears the flag.
        if ("oprctrlstrategy".equals(property)) {
            if (changedata.getNewValue() != null) {
                this.getModel().setValue("beginworkbf", ((DynamicObject) changedata.getNewValue()).getBoolean("startbackflush"), changedata.getRowIndex());
            } else {
                this.getModel().setValue("beginworkbf", null, changedata.getRowIndex());
            }
        } else if ("firstinspection".equals(property)) {
            // The null check runs before the cast so a cleared value is not unboxed. A ticked box
            // sets the control to "A"; unticked or empty clears it.
            if (changedata.getNewValue() != null && (boolean) changedata.getNewValue()) {
                this.getModel().setValue("firstinspectioncontrol", "A", changedata.getRowIndex());
            } else {
                this.getModel().setValue("firstinspectioncontrol", null, changedata.getRowIndex());
            }
        }
    }

    private void setFormData() {
        // Reads three custom parameters: `primaryKeyValue` (record ids), `entryEntityKey` and
        // `entryPrimaryKeyValue` (entry ids used to narrow the operations).
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        QFilter qFilter = new QFilter("id", "in", formShowParameter.getCustomParam("primaryKeyValue"));
        // Only the fields named by `getTransactionFields` are loaded, so any field read during
        // loading must appear in that list.
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("sfc_manftech", this.getTransactionFields(), new QFilter[]{qFilter});
        this.setFormData(dynamicObjects, (String) formShowParameter.getCustomParam("entryEntityKey"),
                new HashSet((Collection) formShowParameter.getCustomParam("entryPrimaryKeyValue")));
        // Pushes the filled header field and the grids to the client after the model was written.
        this.updateView();
    }

    /**
     * Builds the comma-separated select list for the load; dotted names select fields of the
     * `proentryentity`, `oprentryentity` and `actsubentryentity` entries. It covers every field
     * the loading path reads from the records.
     */
    protected String getTransactionFields() {
        StringBuilder sb = new StringBuilder();
        sb.append("id,");
        sb.append("org").append(',');
        sb.append("planstarttime").append(',');
        sb.append("planfinishtime").append(',');
        sb.append("billno").append(',');
        sb.append("billtype").append(',');
        sb.append("billstatus").append(',');
        sb.append("mftentryseq").append(',');
        sb.append("manufactureorderid").append(',');
        sb.append("productionworkshop").append(',');
        sb.append("transactiontype").append(',');
        sb.append("material").append(',');
        sb.append("processroute").append(',');
        sb.append("baseqty").append(',');
        sb.append("baseunit").append(',');
        sb.append("proentryentity").append('.').append("id").append(',');
        sb.append("proentryentity").append('.').append("processseq").append(',');
        sb.append("oprentryentity").append('.').append("id").append(',');
        sb.append("oprentryentity").append('.').append("oprparent").append(',');
        sb.append("oprentryentity").append('.').append("oprno").append(',');
        sb.append("oprentryentity").append('.').append("oprorg").append(',');
        sb.append("oprentryentity").append('.').append("oprworkcenter").append(',');
        sb.append("oprentryentity").append('.').append("oprworkshop").append(',');
        sb.append("oprentryentity").append('.').append("oproperation").append(',');
        sb.append("oprentryentity").append('.').append("oprdescription").append(',');
        sb.append("oprentryentity").append('.').append("oprctrlstrategy").append(',');
        sb.append("oprentryentity").append('.').append("machiningtype").append(',');
        sb.append("oprentryentity").append('.').append("workstation").append(',');
        sb.append("oprentryentity").append('.').append("inspectiontype").append(',');
        sb.append("oprentryentity").append('.').append("oprplanbegintime").append(',');
        sb.append("oprentryentity").append('.').append("oprplanfinishtime").append(',');
        sb.append("oprentryentity").append('.').append("beginworkbf").append(',');
        sb.append("oprentryentity").append('.').append("oprsourcetype").append(',');
        sb.append("oprentryentity").append('.').append("collaborative").append(',');
        sb.append("oprentryentity").append('.').append("ismilestoneprocess").append(',');
        sb.append("oprentryentity").append('.').append("ecostcenter").append(',');
        sb.append("oprentryentity").append('.').append("firstinspection").append(',');
        sb.append("oprentryentity").append('.').append("firstinspectioncontrol").append(',');
        sb.append("oprentryentity").append('.').append("headqty").append(',');
        sb.append("oprentryentity").append('.').append("headunit").append(',');
        sb.append("oprentryentity").append('.').append("operationqty").append(',');
        sb.append("oprentryentity").append('.').append("oprunit").append(',');
        sb.append("oprentryentity").append('.').append("accountmanfetchid").append(',');
        sb.append("actsubentryentity").append('.').append("id").append(',');
        sb.append("actsubentryentity").append('.').append("processstage").append(',');
        sb.append("actsubentryentity").append('.').append("actactivity").append(',');
        sb.append("actsubentryentity").append('.').append("actresources").append(',');
        sb.append("actsubentryentity").append('.').append("actunit").append(',');
        sb.append("actsubentryentity").append('.').append("actqty").append(',');
        sb.append("actsubentryentity").append('.').append("actstandardformula").append(',');
        sb.append("actsubentryentity").append('.').append("actminformula").append(',');
        sb.append("actsubentryentity").append('.').append("actstandardformula1").append(',');
        sb.append("actsubentryentity").append('.').append("actminformula1").append(',');
        sb.append("actsubentryentity").append('.').append("actplanbegintime").append(',');
        // The last field has no trailing comma, keeping the list well formed.
        sb.append("actsubentryentity").append('.').append("actplanfinishtime");
        return sb.toString();
    }

    private void setFormData(DynamicObject[] manfObjects, String entryEntityKey, Set<Long> entryPrimaryKeyValue) {
        // With no loaded records the form is left untouched.
        if (null != manfObjects && manfObjects.length > 0) {
            //设置表头
            this.getModel().setValue("head_org", manfObjects[0].getDynamicObject("org"));
            this.getModel().setValue("head_planstarttime", manfObjects[0].getDate("planstarttime"));
            this.getModel().setValue("head_planfinishtime", manfObjects[0].getDate("planfinishtime"));
            //设置工序计划主信息
            DynamicObjectCollection manfEntity = this.getModel().getEntryEntity("manfentryentity");
            // Record i fills row i. The bill type is stored as its name. `parentoprparent` takes
            // the `processseq` of the record's first `proentryentity` row, so each record is
            // expected to have at least one such row.
            for (int i = 0; i < manfObjects.length; i++) {
                // Existing rows are reused and overwritten; a row is added only when the grid is
                // shorter than the record list.
                if (i >= manfEntity.size()) {
                    manfEntity.addNew();
                }
                ((DynamicObject) manfEntity.get(i)).set("billno", manfObjects[i].getString("billno"));
                ((DynamicObject) manfEntity.get(i)).set("billid", manfObjects[i].getLong("id"));
                ((DynamicObject) manfEntity.get(i)).set("billstatus", manfObjects[i].getString("billstatus"));
                ((DynamicObject) manfEntity.get(i)).set("billtype", manfObjects[i].getDynamicObject("billtype").getString("name"));
                ((DynamicObject) manfEntity.get(i)).set("mftentryseq", manfObjects[i].getDynamicObject("mftentryseq"));
                ((DynamicObject) manfEntity.get(i)).set("manufactureorderid", manfObjects[i].getString("manufactureorderid"));
                ((DynamicObject) manfEntity.get(i)).set("productionworkshop", manfObjects[i].getDynamicObject("productionworkshop"));
                ((DynamicObject) manfEntity.get(i)).set("transactiontype", manfObjects[i].getDynamicObject("transactiontype"));
                ((DynamicObject) manfEntity.get(i)).set("material", manfObjects[i].getDynamicObject("material"));
                ((DynamicObject) manfEntity.get(i)).set("processroute", manfObjects[i].getDynamicObject("processroute"));
                ((DynamicObject) manfEntity.get(i)).set("baseqty", manfObjects[i].getBigDecimal("baseqty"));
                ((DynamicObject) manfEntity.get(i)).set("baseunit", manfObjects[i].getDynamicObject("baseunit"));
                //记录第一行加工分录的工序计划号
                ((DynamicObject) manfEntity.get(i)).set("parentoprparent", ((DynamicObject) manfObjects[i].getDynamicObjectCollection("proentryentity").get(0)).getString("processseq"));
            }

            //设置工序信息
            List<DynamicObject> oprObjects = new ArrayList<>(manfObjects[0].getDynamicObjectCollection("oprentryentity"));
            // Operations are taken from the first record only. When the caller passed entry key
            // `oprentryentity`, only operations whose id is in the passed set are kept, in their
            // original order; otherwise all are copied.
            if ("oprentryentity".equals(entryEntityKey)) {
                oprObjects = oprObjects.stream().filter(t -> entryPrimaryKeyValue.contains(t.getLong("id"))).collect(Collectors.toList());
            }
            DynamicObjectCollection oprEntity = this.getModel().getEntryEntity("oprentryentity");
            // Row i gets `targetoprno` 10·(i+1), so three kept operations become 10, 20, 30.
            // `parentoprno` and `parentoprid` keep the source number and id as the link back.
            for (int i = 0; i < oprObjects.size(); i++) {
                if (i >= oprEntity.size()) {
                    oprEntity.addNew();
                }
                //工序号按照10依次递增
                ((DynamicObject) oprEntity.get(i)).set("targetoprno", 10 * (i + 1));
                //上层工序号
                ((DynamicObject) oprEntity.get(i)).set("parentoprno", oprObjects.get(i).getString("oprno"));
                ((DynamicObject) oprEntity.get(i)).set("oprorg", oprObjects.get(i).getDynamicObject("oprorg"));
                ((DynamicObject) oprEntity.get(i)).set("oprworkcenter", oprObjects.get(i).getDynamicObject("oprworkcenter"));
                ((DynamicObject) oprEntity.get(i)).set("oprworkshop", oprObjects.get(i).getDynamicObject("oprworkshop"));
                ((DynamicObject) oprEntity.get(i)).set("oproperation", oprObjects.get(i).getDynamicObject("oproperation"));
                ((DynamicObject) oprEntity.get(i)).set("oprdescription", oprObjects.get(i).getString("oprdescription"));
                ((DynamicObject) oprEntity.get(i)).set("oprctrlstrategy", oprObjects.get(i).getDynamicObject("oprctrlstrategy"));
                ((DynamicObject) oprEntity.get(i)).set("machiningtype", oprObjects.get(i).getString("machiningtype"));
                ((DynamicObject) oprEntity.get(i)).set("workstation", oprObjects.get(i).getDynamicObject("workstation"));
                ((DynamicObject) oprEntity.get(i)).set("inspectiontype", oprObjects.get(i).getString("inspectiontype"));
                ((DynamicObject) oprEntity.get(i)).set("oprplanbegintime", oprObjects.get(i).getDate("oprplanbegintime"));
                ((DynamicObject) oprEntity.get(i)).set("oprplanfinishtime", oprObjects.get(i).getDate("oprplanfinishtime"));
                ((DynamicObject) oprEntity.get(i)).set("beginworkbf", oprObjects.get(i).getBoolean("beginworkbf"));
                ((DynamicObject) oprEntity.get(i)).set("oprsourcetype", oprObjects.get(i).getString("oprsourcetype"));
                ((DynamicObject) oprEntity.get(i)).set("collaborative", oprObjects.get(i).getBoolean("collaborative"));
                ((DynamicObject) oprEntity.get(i)).set("ismilestoneprocess", oprObjects.get(i).getBoolean("ismilestoneprocess"));
                ((DynamicObject) oprEntity.get(i)).set("ecostcenter", oprObjects.get(i).getDynamicObject("ecostcenter"));
                ((DynamicObject) oprEntity.get(i)).set("firstinspection", oprObjects.get(i).getBoolean("firstinspection"));
                ((DynamicObject) oprEntity.get(i)).set("firstinspectioncontrol", oprObjects.get(i).getString("firstinspectioncontrol"));
                ((DynamicObject) oprEntity.get(i)).set("headqty", oprObjects.get(i).getBigDecimal("headqty"));
                ((DynamicObject) oprEntity.get(i)).set("headunit", oprObjects.get(i).getDynamicObject("headunit"));
                ((DynamicObject) oprEntity.get(i)).set("operationqty", oprObjects.get(i).getBigDecimal("operationqty"));
                ((DynamicObject) oprEntity.get(i)).set("oprunit", oprObjects.get(i).getDynamicObject("oprunit"));
                ((DynamicObject) oprEntity.get(i)).set("parentoprid", oprObjects.get(i).getLong("id"));
                ((DynamicObject) oprEntity.get(i)).set("accountmanfetchid", oprObjects.get(i).getDynamicObject("accountmanfetchid"));

                // Each operation's activity subentries are copied into the nested `actentryentity`
                // of the same grid row, with `parentactid` holding the source activity id.
                DynamicObjectCollection actObjects = oprObjects.get(i).getDynamicObjectCollection("actsubentryentity");
                DynamicObjectCollection actEntity = ((DynamicObject) oprEntity.get(i)).getDynamicObjectCollection("actentryentity");
                for (int j = 0; j < actObjects.size(); j++) {
                    // As with the outer grids, nested rows are reused and only added when too few
                    // exist.
                    if (j >= actEntity.size()) {
                        actEntity.addNew();
                    }
                    ((DynamicObject) actEntity.get(j)).set("parentactid", ((DynamicObject) actObjects.get(j)).getLong("id"));
                    ((DynamicObject) actEntity.get(j)).set("processstage", ((DynamicObject) actObjects.get(j)).getString("processstage"));
                    ((DynamicObject) actEntity.get(j)).set("actactivity", ((DynamicObject) actObjects.get(j)).getDynamicObject("actactivity"));
                    ((DynamicObject) actEntity.get(j)).set("actresources", ((DynamicObject) actObjects.get(j)).getDynamicObject("actresources"));
                    ((DynamicObject) actEntity.get(j)).set("actunit", ((DynamicObject) actObjects.get(j)).getDynamicObject("actunit"));
                    ((DynamicObject) actEntity.get(j)).set("actqty", ((DynamicObject) actObjects.get(j)).getBigDecimal("actqty"));
                    ((DynamicObject) actEntity.get(j)).set("actstandardformula", ((DynamicObject) actObjects.get(j)).getDynamicObject("actstandardformula"));
                    ((DynamicObject) actEntity.get(j)).set("actminformula", ((DynamicObject) actObjects.get(j)).getDynamicObject("actminformula"));
                    ((DynamicObject) actEntity.get(j)).set("actstandardformula1", ((DynamicObject) actObjects.get(j)).getDynamicObject("actstandardformula1"));
                    ((DynamicObject) actEntity.get(j)).set("actminformula1", ((DynamicObject) actObjects.get(j)).getDynamicObject("actminformula1"));
                    ((DynamicObject) actEntity.get(j)).set("actplanbegintime", ((DynamicObject) actObjects.get(j)).getDate("actplanbegintime"));
                    ((DynamicObject) actEntity.get(j)).set("actplanfinishtime", ((DynamicObject) actObjects.get(j)).getDate("actplanfinishtime"));
                    ((DynamicObject) actEntity.get(j)).set("actplanfinishtime", ((DynamicObject) actObjects.get(j)).getDate("actplanfinishtime"));
                }
            }
        }
    }

    private void updateView() {
        // Refreshes the header org and the three grids written during loading.
        this.getView().updateView("head_org");
        this.getView().updateView("manfentryentity");
        this.getView().updateView("oprentryentity");
        this.getView().updateView("actentryentity");
    }
}
