/*
 * Backs the edit page for a material replacement relationship: a header, a main-material entry, a
 * replacement-material entry, and a step-quantity sub-entry shown for the focused replacement row.
 * Field changes go through propertyChanged, which hands off to handlers that default units, scrap
 * rates and priorities and keep replace flags consistent. Row add, row delete, data binding and
 * operations each rerun setReplaceRatioLock and setAuxptyAndVersionView, which keep ratio,
 * auxiliary-property and version fields editable or mandatory as the data requires. The answer
 * from ReplaceUpdateBomUtils on whether advanced replacement is on picks the ratio rules. The
 * page-cache key "isIgnoreChangeListener" is set to "true" while the plugin writes values itself,
 * so those writes skip the propertyChanged dispatch.
 */
package kd.bd.mpdm.formplugin.bombasedata;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.bombasedata.ReplaceUpdateBomUtils;
import kd.bd.mpdm.common.enums.BOMEntryQtyTypeEnum;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * <pre>
 * 功能描述	物料替代关系新增、编辑页面插件
 */
public class ReplacePlanEdit extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener {

    /**
     * Operation keys checked in afterDoOperation: the first two lead to a refresh of aux/version
     * state, the last two reload the step-quantity sub-page.
     */
    private static final String OPERATEKEY_UNSUBMIT = "unsubmit";
    private static final String OPERATEKEY_UNAUDIT = "unaudit";
    private static final String OPERATEKEY_PREVIOUSENTRY = "previousentry";
    private static final String OPERATEKEY_NEXTENTRY = "nextentry";
    private static final String KEY_BYRATIO = "byratio";// 按比例替换
    private static final String KEY_MAINENTRY = "mainmaterentry";// 主料图头分录
    private static final String KEY_REPENTRY = "repmaterentry";// 替代分录
    private static final String KEY_QTYENTRY = "qtyentry";// 用量分录
    public static final String TAB_ENTRY = "tab_entry";
    public static final String TABPAGE_QTYENTRY = "tabpage_qtyentry";
    private static final String KEY_MATERIAL = "material";
    private static final String KEY_UNIT = "unit";
    private static final String KEY_AUXPTY = "auxpty";
    private static final String KEY_BOMVERSION = "bomversion";
    private static final String KEY_ISREPLACE = "isreplace";
    private static final String KEY_PRIORITY = "priority";

    private static final String KEY_REPMATERIAL = "repmaterial";
    private static final String KEY_REPUNIT = "repunit";
    private static final String KEY_REPAUXPTY = "repauxpty";
    private static final String KEY_REPBOMVERSION = "repbomversion";
    private static final String KEY_ISREP = "isrep";
    private static final String KEY_REPPRIORITY = "reppriority";

    /**
     * Passed as operationType when a material changes, so that setCell clears the version on that
     * row.
     */
    private static final String KEY_CHANGED = "changed";
    private static final String KEY_REPQTYTYPE = "repqtytype";// 替代物料用量类型
    private static final String KEY_REPFIXSCRAP = "repfixscrap";// 替代物料固定损耗
    private static final String KEY_REPSCRAPRATE = "repscraprate";// 替代物料损耗率

    /**
     * Field keys of the step-quantity sub-entry rows; afterAddRow fills start quantity, end
     * quantity and scrap rate for new rows.
     */
    private static final String KEY_QTYENTRYBATCHSTARTQTY = "qtyentrybatchstartqty";
    private static final String KEY_QTYENTRYBATCHENDQTY = "qtyentrybatchendqty";
    private static final String KEY_QTYENTRYISSTEPFIX = "qtyentryisstepfix";
    private static final String KEY_QTYENTRYQTYNUMERATOR = "qtyentryqtynumerator";
    private static final String KEY_QTYENTRYQTYDENOMINATOR = "qtyentryqtydenominator";
    private static final String KEY_QTYENTRYFIXSCRAP = "qtyentryfixscrap";
    private static final String KEY_QTYENTRYSCRAPRATE = "qtyentryscraprate";
    private static final String KEY_QTYENTRYKEY = "qtyentrykey";

    /**
     * Flex container that holds the step-quantity grid; it is shown or hidden depending on the
     * focused replacement row's quantity type.
     */
    public static final String FLEX_QTYENTRY = "flex_qtyentry";

    /**
     * <pre>
     * 功能描述	界面属性变化事件
     * </pre>
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // While the plugin writes values itself (afterAddRow, qtyTypeChanged reverts), this flag
        // is "true" and every change is ignored here, so those writes do not re-enter the handlers
        // below.
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        String proptyKey = e.getProperty().getName();
        // Only the first change in the change set is read; index is the row of that change and is
        // passed on to the row-level handlers.
        Object newObj = e.getChangeSet()[0].getNewValue();
        Object oldObj = e.getChangeSet()[0].getOldValue();
        int index = e.getChangeSet()[0].getRowIndex();
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        if (KEY_MATERIAL.equalsIgnoreCase(proptyKey)) {
            // 主料图头物料修改
            change4material(newObj, index, KEY_CHANGED);
        } else if (KEY_REPMATERIAL.equalsIgnoreCase(proptyKey)) {
            // 替代物料图头物料修改
            change4repmaterial(newObj, index, KEY_CHANGED);
        } else if (KEY_ISREPLACE.equalsIgnoreCase(proptyKey)) {
            changeIsreplace(newObj, index);
        } else if (KEY_REPQTYTYPE.equalsIgnoreCase(proptyKey)) {
            // 替代物料用量类型发生变化
            qtyTypeChanged(fv, dm, index, (String) newObj, oldObj);
        } else if (KEY_BYRATIO.equalsIgnoreCase(proptyKey)) {
            // A null new value falls back to the value the model now holds for the header by-ratio
            // field.
            boolean isTrue = newObj == null ? (boolean) dm.getValue(KEY_BYRATIO) : (boolean) newObj;
            byRatioChanged(fv, dm, isTrue);
        } else if ("entrybyratio".equalsIgnoreCase(proptyKey)) {
            boolean isTrue = newObj == null ? (boolean) dm.getValue("entrybyratio", index) : (boolean) newObj;
            byEntryRatioChanged(fv, dm, isTrue, index);
        }
    }

    /**
     * When the header by-ratio box is cleared in normal mode, every main row's row flag and ratio
     * and every replacement row's ratio are reset to zero before the cells are locked. In advanced
     * mode this method changes nothing, because there each main row's own flag governs its ratio.
     */
    private void byRatioChanged(IFormView fv, IDataModel dm, boolean byRatio) {
        boolean isAdvanceRep = isAdvanceReplace();
        if (!byRatio) {
            // 清理已有主料替代比例
            DynamicObjectCollection mainEntryColl = dm.getEntryEntity(KEY_MAINENTRY);
            if (!mainEntryColl.isEmpty()) {
                for (int i = 0; i < mainEntryColl.size(); i++) {
                    if (!isAdvanceRep) {
                        dm.setValue("entrybyratio", Boolean.FALSE, i);
                        dm.setValue("replaceratio", BigDecimal.ZERO, i);
                    }
                }
            }
            // 清理已有替代物料替代比例
            if (!isAdvanceRep) {
                DynamicObjectCollection repEntryColl = dm.getEntryEntity(KEY_REPENTRY);
                if (!repEntryColl.isEmpty()) {
                    for (int i = 0; i < repEntryColl.size(); i++) {
                        dm.setValue("repreplaceratio", BigDecimal.ZERO, i);
                    }
                }
            }
        }
        // False means the header flag, not each row's flag, decides whether main-row ratio cells
        // are editable.
        boolean isByEntry = false;
        if (!isAdvanceRep) {
            setReplaceRatioLock(fv, dm, byRatio, isByEntry);
        }
    }

    /**
     * Has an effect only in advanced mode. Clearing a row's by-ratio flag zeroes that row's ratio,
     * and the ratio cell is enabled exactly when the flag is set.
     */
    private void byEntryRatioChanged(IFormView fv, IDataModel dm, boolean byRatio, int rowIndex) {
        boolean isAdvanceRep = isAdvanceReplace();

        if (isAdvanceRep) {
            // 主料比例字段清理
            if (!byRatio) {
                dm.setValue("replaceratio", BigDecimal.ZERO, rowIndex);
            }
            fv.setEnable(byRatio, rowIndex, "replaceratio");
        }

    }

    private void setReplaceRatioLock(IFormView fv, IDataModel dm, boolean byRatio, boolean isByEntry) {
        // 主料比例：按行控制时由该行“按比例”决定，否则由表头“按比例”决定；替代物料比例由表头决定
        int mainSize = dm.getEntryRowCount(KEY_MAINENTRY);
        for (int i = 0; i < mainSize; i++) {
            // Example with isByEntry true: row 0 has entrybyratio true and row 1 false, so row 0's
            // ratio is editable and row 1's is locked. Callers in advanced mode pass byRatio
            // false, which locks every replacement ratio.
            boolean enable = isByEntry ? Boolean.TRUE.equals(dm.getValue("entrybyratio", i)) : byRatio;
            fv.setEnable(enable, i, "replaceratio");
        }
        int repSize = dm.getEntryRowCount(KEY_REPENTRY);
        for (int i = 0; i < repSize; i++) {
            fv.setEnable(byRatio, i, "repreplaceratio");
        }
    }

    /**
     * The shared switch read here decides between the normal ratio rules and the advanced rules in
     * every caller.
     */
    private boolean isAdvanceReplace() {
        // 是否高级替代：true-是；false-否
        return ReplaceUpdateBomUtils.isAdvanceRep();
    }

    /**
     * 图头物料修改
     *
     * @param newObj        修改后的值
     * @param index         修改的行
     * @param operationType 操作类型
     */
    private void change4material(Object newObj, int index, String operationType) {
        // Runs only when the new value is a DynamicObject. Clearing the material skips the unit
        // default and the aux/version refresh.
        if (newObj instanceof DynamicObject) {
            DynamicObject materInfo = (DynamicObject) newObj;
            if (materInfo != null) {
                // The base unit is read from the material's masterid object and written to the row
                // only when found; otherwise the row keeps its previous unit.
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                DynamicObject baseunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(mater, "baseunit");
                if (baseunit != null) {// 主料单据头baseunit
                    this.getModel().setValue(KEY_UNIT, baseunit.get("id"), index);
                }
            }

            // KEY_CHANGED makes setCell clear the version chosen for this row, because it belonged
            // to the old material.
            setAuxptyAndVersionView(KEY_MAINENTRY, index, operationType);

            this.getView().updateView(KEY_MAINENTRY);
        }
    }

    /**
     * 图头替代物料修改
     *
     * @param newObj        修改后的值
     * @param index         修改的行
     * @param operationType 操作类型
     */
    private void change4repmaterial(Object newObj, int index, String operationType) {
        if (newObj instanceof DynamicObject) {
            DynamicObject materInfo = (DynamicObject) newObj;
            if (materInfo != null) {
                // Same unit defaulting as for the main material, using the replacement-row unit
                // field.
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                DynamicObject baseunit = DynamicObjDataUtil.getDynamicObjectDynamicObjectData(mater, "baseunit");
                if (baseunit != null) {// 替代物料单据头baseunit
                    this.getModel().setValue(KEY_REPUNIT, baseunit.get("id"), index);
                }

                // The scrap rate comes from the material plan of the chosen material and is 0 when
                // no plan or rate is found.
                BigDecimal wastageRate = getWastagerate(materInfo);
                this.getModel().setValue(KEY_REPSCRAPRATE, wastageRate, index);
            }

            setAuxptyAndVersionView(KEY_REPENTRY, index, operationType);
            this.getView().updateView(KEY_REPENTRY);
        }
    }

    /**
     * 是否替代
     *
     * @param newObj
     * @param index
     */
    public void changeIsreplace(Object newObj, int index) {

        // Anything that is not a Boolean counts as unchecked; unchecking a row changes no other
        // row.
        Boolean isreplace = newObj instanceof Boolean ? (Boolean) newObj : Boolean.FALSE;
        if (isreplace) {
            boolean isAdvRep = isAdvanceReplace();
            IDataModel model = this.getModel();
            DynamicObjectCollection entrys = model.getEntryEntity(KEY_MAINENTRY);
            int currentPrior = getPriority(index);
            // Needs at least two rows, because with one row there is nothing else to uncheck.
            if (!entrys.isEmpty() && entrys.size() > 1) {
                for (int i = 0; i < entrys.size(); i++) {
                    // Normal mode allows one checked row in the whole entry: checking row 2
                    // unchecks all other rows. Advanced mode only unchecks rows with the same
                    // priority: with priorities 1, 1, 2, checking row 0 unchecks row 1 and leaves
                    // row 2. These writes set false, which changes nothing further when they come
                    // back through propertyChanged.
                    if (!isAdvRep && i != index) {
                        //普通替代 判断是否替代
                        model.setValue(KEY_ISREPLACE, Boolean.FALSE, i);
                    }
                    if (isAdvRep && currentPrior == getPriority(i) && i != index) {
                        //高级替代 相同替代顺序的是否替代需要唯一
                        model.setValue(KEY_ISREPLACE, Boolean.FALSE, i);
                    }
                }

            }
        }
    }

    //get替代顺序
    public int getPriority(int index) {
        Object value = getModel().getValue(KEY_PRIORITY, index);
        // An empty priority counts as 0; a stored value is cast straight to int.
        return value == null ? 0 : (int) value;
    }

    public String getReplaceMethod(int index) {
        Object value = getModel().getValue("entryreplacemethod", index);
        // An empty replace method counts as "A".
        return value == null ? "A" : (String) value;
    }

    /**
     * <pre>
     * 功能描述	增行后，从上一行取替代顺序
     * </pre>
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        RowDataEntity[] row = e.getRowDataEntities();
        IDataModel dm = this.getModel();
        IFormView fv = this.getView();
        if (row != null && row.length > 0) {
            IDataModel model = this.getModel();
            String name = e.getEntryProp().getName();
            // Whether to default the rows is decided from the first added row's index only.
            int index = row[0].getRowIndex();
            if (KEY_MAINENTRY.equals(name)) {
                // The first main row is checked as the replace row. Later rows get defaults only
                // in advanced mode; in normal mode they are left unchecked.
                if (index == 0) {
                    //默认赋值
                    model.setValue(KEY_ISREPLACE, Boolean.TRUE, index);
                } else if (index > 0 && isAdvanceReplace()) {
                    // 取上一行替代方式默认值
                    for (RowDataEntity add_row : row) {
                        index = add_row.getRowIndex();
                        int lastrow = index - 1;
                        String lastReplaceMethod = getReplaceMethod(lastrow);
                        model.setValue("entryreplacemethod", lastReplaceMethod, index);
                        // 是否替代赋值
                        this.getPageCache().put("isIgnoreChangeListener", "true");
                        model.setValue(KEY_ISREPLACE, Boolean.TRUE, index);
                        model.setValue(KEY_PRIORITY, getPriority(index - 1) + 1, index);
                        this.getPageCache().put("isIgnoreChangeListener", "false");
                    }

                }

            }

            if (KEY_REPENTRY.equals(name)) {
                // The first replacement row gets priority 1 and is marked as replacing.
                if (index <= 0) {// 第一行替代优先级默认为1
                    model.setValue(KEY_REPPRIORITY, 1, index);
                    model.setValue(KEY_ISREP, Boolean.TRUE, index);
                } else {
                    for (RowDataEntity add_row : row) {
                        // 取上一行替代优先级默认值
                        index = add_row.getRowIndex();
                        int lastrow = index - 1;
                        Object obj = this.getModel().getValue(KEY_REPPRIORITY, lastrow);
                        if (obj instanceof Integer) {
                            // The next priority is the previous row's plus one, capped at 99:
                            // previous 98 gives 99, previous 99 also gives 99. If the previous
                            // priority is not an Integer, the new row's priority stays unset but
                            // the row is still marked.
                            int reppriority = (int) obj + 1;
                            // 超过99的层级
                            if (reppriority >= 99) {
                                reppriority = 99;
                            }
                            model.setValue(KEY_REPPRIORITY, reppriority, index);
                        }
                        model.setValue(KEY_ISREP, Boolean.TRUE, index);
                    }
                }
            } else if (KEY_QTYENTRY.equals(name)) {
                // 用量分录,自动生成多组分录项，且后一组项值自适应赋值为前一组项值的分子+1
                // 取出当前已存储的用量分录信息记录的数量
                int qtyEntryRowCount = dm.getEntryRowCount(KEY_QTYENTRY);
                // 新增行的数量
                int rdesSize = row.length;
                // 已存储的用量分录，最大一组数值--起止：仅有效记录，不包含当前新增行
                BigDecimal maxQtyEntryBatchEndQty = BigDecimal.ZERO;
                // 遍历已存储的用量分录的信息记录
                for (int qtyRowIndex = 0; qtyRowIndex < qtyEntryRowCount; qtyRowIndex++) {
                    // 粗校验：已存储的信息记录,即"仅有效记录"，不包含当前新增行
                    if (qtyRowIndex < qtyEntryRowCount - rdesSize) {
                        BigDecimal qtyEntryBatchEndQty = DynamicObjDataUtil.getDataModelBigDecimalData(dm, KEY_QTYENTRYBATCHENDQTY, qtyRowIndex, BigDecimal.ZERO);
                        if (qtyEntryBatchEndQty.compareTo(maxQtyEntryBatchEndQty) > 0) {
                            maxQtyEntryBatchEndQty = qtyEntryBatchEndQty;
                        }
                    }
                }
                // 当前新增行对应的图头"替代物料"数值
                DynamicObject materialMft = (DynamicObject) dm.getValue("entrymaterial_qty");
                for (int i = 0; i < rdesSize; i++) {
                    RowDataEntity rde = row[i];
                    if (rde != null) {
                        DynamicObject rowDO = rde.getDataEntity();
                        int rowIndex = rde.getRowIndex();
                        if (rowDO != null && rowIndex >= 0) {
                            // beginInit/endInit on model and row hold back change handling while
                            // the values are written, so updateView must then refresh the start
                            // and end cells.
                            dm.beginInit();
                            rowDO.beginInit();
                            // 计算起始数值
                            BigDecimal newQtyEntryBatchStartQty = maxQtyEntryBatchEndQty.add(BigDecimal.ZERO);
                            dm.setValue(KEY_QTYENTRYBATCHSTARTQTY, newQtyEntryBatchStartQty, rowIndex);
                            // 计算结束数值
                            BigDecimal newQtyEntryBatchEndQty = newQtyEntryBatchStartQty.add(BigDecimal.ONE);
                            dm.setValue(KEY_QTYENTRYBATCHENDQTY, newQtyEntryBatchEndQty, rowIndex);
                            // 损耗率赋值
                            BigDecimal wastageRate = getWastagerate(materialMft);
                            dm.setValue(KEY_QTYENTRYSCRAPRATE, wastageRate, rowIndex);

                            // 数值替代
                            maxQtyEntryBatchEndQty = newQtyEntryBatchEndQty;

                            rowDO.endInit();
                            dm.endInit();
                            fv.updateView(KEY_QTYENTRYBATCHSTARTQTY, rowIndex);
                            fv.updateView(KEY_QTYENTRYBATCHENDQTY, rowIndex);
                        }
                    }
                }

            }
            // 高级替代需要添加/删除一条主料分录或者替代物料分录，替代明细中比例和修改不可编辑
            if (KEY_MAINENTRY.equals(name) || KEY_REPENTRY.equals(name)) {
                // After rows are added to either entry the ratio cells are relocked. Advanced mode
                // lets each main row's own flag decide and locks all replacement ratios; normal
                // mode uses the header by-ratio value.
                if (isAdvanceReplace()) {
                    setReplaceRatioLock(fv, dm, false, true);
                } else {
                    setReplaceRatioLock(fv, dm, (boolean) dm.getValue(KEY_BYRATIO), false);
                }
            }
        }
    }

    /**
     * <pre>
     * 功能描述	删除后，设置辅助属性及版本是否必录
     * </pre>
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (StringUtil.isNotEmpty(name)) {
            // Reruns aux/version handling for the entry that lost a row; names other than the main
            // and replacement entries are ignored there. Index 0 with no operation type clears no
            // version.
            setAuxptyAndVersionView(name,0, null);
        }
        // 高级替代需要添加/删除一条主料分录或者替代物料分录，替代明细中比例和修改不可编辑
        if (isAdvanceReplace()) {
            // Same relocking as after adding rows, because deleting rows changes which rows the
            // loops cover.
            setReplaceRatioLock(this.getView(), this.getModel(), false, true);
        } else {
            setReplaceRatioLock(this.getView(), this.getModel(), (boolean) this.getModel().getValue(KEY_BYRATIO), false);
        }
    }

    /**
     * <pre>
     * 功能描述	工具条响应按钮事件
     * </pre>
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        // 获取下列操作的服务端操作返回结果
        if ((StringUtils.equals(OPERATEKEY_UNSUBMIT, key) || StringUtils.equals(OPERATEKEY_UNAUDIT, key)) && result != null && result.isSuccess()) {
            // 主料图头分录和替代物料分录的行-辅助属性和字段版本是否必填设置
            setAuxptyAndVersionView(KEY_MAINENTRY, 0, null);
            setAuxptyAndVersionView(KEY_REPENTRY, 0, null);
        }

        // 选项卡区域
        Tab entryTab = this.getControl(TAB_ENTRY);
        String tabPageKey = (entryTab == null) ? null : entryTab.getCurrentTab();

        // 替代物料分录区域
        EntryGrid entryGrid = this.getControl(KEY_REPENTRY);
        AbstractGrid.GridState entryGS = (entryGrid == null) ? null : entryGrid.getEntryState();
        int entryRowIndex = (entryGS == null) ? -1 : entryGS.getFocusRow();
        // 用量子分录Tab页
        if (TABPAGE_QTYENTRY.equalsIgnoreCase(tabPageKey) && entryRowIndex >= 0) {
            // 单据体分录tabPage都存在对应的flex容器
            String pageFlex = null;
            if (TABPAGE_QTYENTRY.equalsIgnoreCase(tabPageKey)) {
                pageFlex = FLEX_QTYENTRY;
            }
            if (key.equalsIgnoreCase(OPERATEKEY_PREVIOUSENTRY) || key.equalsIgnoreCase(OPERATEKEY_NEXTENTRY)) {
                // 前一分录、后一分录按钮
                updateChildPage(pageFlex, true);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // The plugin listens for F7 lookups on both version fields and both material fields, and
        // for tab selection; beforeF7Select adds filters only to the version lookups.
        super.registerListener(e);

        // 单据头Baseedit
        BasedataEdit mainbomVersion = this.getView().getControl(KEY_BOMVERSION);
        BasedataEdit repbomVersion = this.getView().getControl(KEY_REPBOMVERSION);
        if (mainbomVersion != null) {
            mainbomVersion.addBeforeF7SelectListener(this);
        }
        if (repbomVersion != null) {
            repbomVersion.addBeforeF7SelectListener(this);
        }
        // 行数据 Baseedit
        BasedataEdit material = this.getView().getControl(KEY_MATERIAL);
        BasedataEdit repmaterial = this.getView().getControl(KEY_REPMATERIAL);
        if (material != null) {
            material.addBeforeF7SelectListener(this);
        }
        if (repmaterial != null) {
            repmaterial.addBeforeF7SelectListener(this);
        }
        // 选项卡控件
        Tab tab = this.getControl(TAB_ENTRY);
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        int i = event.getRow();
        String key = event.getProperty().getName();
        // A version lookup is limited to the row's own material field: the main version uses the
        // main material, the replacement version uses the replacement material.
        if (KEY_BOMVERSION.equals(key) || KEY_REPBOMVERSION.equals(key)) {
            // 版本
            String materialField = KEY_BOMVERSION.equals(key) ? KEY_MATERIAL : KEY_REPMATERIAL;

            DynamicObject materInfo = (DynamicObject) this.getModel().getValue(materialField, i);
            // 物料
            if (materInfo != null) {
                DynamicObject mater = materInfo.getDynamicObject("masterid");
                // 存在物料值且不为空时
                if (mater != null) {
                    // Only version records whose material is this material's master and whose type
                    // is "A" are listed.
                    QFilter qFilter = new QFilter("material", "=", mater.getPkValue());
                    qFilter.and(new QFilter("type", "=", "A"));

                    ListShowParameter fParameter = (ListShowParameter) event.getFormShowParameter();
                    ListFilterParameter filterParameter = fParameter.getListFilterParameter();
                    List<QFilter> qList = filterParameter.getQFilters();
                    qList.add(qFilter);
                } else {
                    // 关闭F7选择
                    event.setCancel(true);
                }
            } else {
                // 关闭F7选择
                event.setCancel(true);
            }
        }

    }

    /**
     * <pre>
     * 功能描述	设置是否可编辑
     * </pre>
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // The aux/version refresh runs only when the status field is "A".
        String status = (String) model.getValue("status");
        if ("A".equals(status)) {
            // 主料图头分录和替代物料分录的行-辅助属性和字段版本是否必填设置
            setAuxptyAndVersionView(KEY_MAINENTRY,0, null);
            setAuxptyAndVersionView(KEY_REPENTRY,0, null);
        }
        // 从替代关系报表打开时隐藏翻页面板
        hindPageTurn();
        // isAdvRep is passed as isByEntry: in advanced mode each main row follows its own flag,
        // while replacement ratios follow the header by-ratio value.
        boolean isAdvRep = isAdvanceReplace();
        setReplaceRatioLock(this.getView(), model, (boolean) model.getValue(KEY_BYRATIO), isAdvRep);
    }

    /**
     * <pre>
     * 功能描述	按开关控制替代关系名称：替代-高级替代
     * </pre>
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // In advanced mode the "advconap" control gets a localized caption and four main-entry
        // fields become mandatory before the data is bound.
        if (isAdvanceReplace()) {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put("text", new LocaleString(ResManager.loadKDString("替代关系", "ReplacePlanEdit_4", "bd-mpdm-formplugin", new Object[0])));
            this.getView().updateControlMetadata("advconap", fieldMap);
            setMainEntryFieldMustInput();
        }
    }

    private void setMainEntryFieldMustInput() {
        List<String> fieldList = bulidMustInputFieldList();
        EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().getProperty(KEY_MAINENTRY);
        for (String fieldNumber : fieldList) {
            // The mandatory flag is set on the property metadata only for date, base-data and
            // combo properties; the control-level flag below is set for every listed field.
            DynamicProperty prop = entryProp.getDynamicCollectionItemPropertyType().getProperty(fieldNumber);
            if (prop instanceof DateProp) {
                ((DateProp) prop).setMustInput(Boolean.TRUE);
            } else if (prop instanceof BasedataProp) {
                ((BasedataProp) prop).setMustInput(Boolean.TRUE);
            } else if (prop instanceof ComboProp) {
                ((ComboProp) prop).setMustInput(Boolean.TRUE);
            }
            FieldEdit fieldEdit = this.getView().getControl(fieldNumber);
            fieldEdit.setMustInput(Boolean.TRUE);
        }
    }

    /**
     * Replace method, effective date, invalid date and quantity type; Arrays.asList returns a
     * fixed-size list.
     */
    private List<String> bulidMustInputFieldList() {
        // 替代方式、生效日期、失效日期、用量类型
        return Arrays.asList("entryreplacemethod", "entryeffectdate", "entryinvaliddate", "entryqtytype");
    }

    /**
     * 设置辅助属性和字段版本是否必填
     *
     * @param key
     * @param index
     * @param operationType
     */
    private void setAuxptyAndVersionView(String key,  int index, String operationType) {
        IDataModel model = this.getModel();
        // The entry key chooses which set of material, auxiliary-property and version field names
        // is used; any other key returns with no change.
        String entryName, materName, auxptyName, bomVsionName;
        // 主料图头分录和替代物料分录的行-辅助属性和字段是否必填设置
        if (StringUtils.equals(key, KEY_MAINENTRY)) {
            entryName = KEY_MAINENTRY;
            materName = KEY_MATERIAL;
            auxptyName = KEY_AUXPTY;
            bomVsionName = KEY_BOMVERSION;
        } else if (StringUtils.equals(key, KEY_REPENTRY)) {
            entryName = KEY_REPENTRY;
            materName = KEY_REPMATERIAL;
            auxptyName = KEY_REPAUXPTY;
            bomVsionName = KEY_REPBOMVERSION;
        } else {
            return;
        }
        DynamicObjectCollection entrys = model.getEntryEntity(entryName);
        if (entrys != null && !entrys.isEmpty()) {
            setCell(entrys, materName, bomVsionName, auxptyName, index, operationType);
        } else {
            // With no rows in the entry the version field is not mandatory.
            BasedataEdit basedataEdit = this.getView().getControl(bomVsionName);
            if (basedataEdit != null) {
                basedataEdit.setMustInput(false);
            }
        }
    }

    /**
     * 设置辅助属性是否可编辑,根据物料的 是否启用版本 设置版本是否必填
     *
     * @param entrys
     * @param materName
     * @param bomVsionName
     * @param auxptyName
     * @param index
     */
    private void setCell(DynamicObjectCollection entrys, String materName, String bomVsionName, String auxptyName,
                         int index, String operationType) {
        // 控制版本是否必填的标记
        Boolean bomVsionFlag = Boolean.TRUE;
        // 物料不为空的标记
        Boolean mateFlag = Boolean.TRUE;
        // Walks every row. The version column is mandatory only when every row has a material with
        // a master and every such material enables versions; one empty row or one material without
        // versions makes it optional. Aux cells are enabled row by row, and rows whose material
        // does not use aux properties have their aux value cleared.
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject materInfo = (DynamicObject) this.getModel().getValue(materName, i);
            DynamicObject mate = (materInfo == null) ? null : materInfo.getDynamicObject("masterid");
            if (mate != null) {
                // 根据物料的 是否启用辅助属性,设置辅助属性是否可编辑
                if (mate.getBoolean("isuseauxpty")) {
                    this.getView().setEnable(Boolean.TRUE, i, auxptyName);
                } else {
                    this.getView().setEnable(Boolean.FALSE, i, auxptyName);
                    this.getModel().setValue(auxptyName, null, i);
                }
                // 根据物料的 是否启用版本 设置字段版本是否必填
                if (!mate.getBoolean("isenablematerialversion")) {
                    bomVsionFlag = Boolean.FALSE;
                }
                // 当物料变化时,对应字段版本字段清空
                if (KEY_CHANGED.equals(operationType)) {
                    // This sits inside the loop, so the same row, index, is cleared once for each
                    // row that has a material; the effect is that index's version is emptied.
                    this.getModel().setValue(bomVsionName, null, index);
                }
            } else {
                mateFlag = Boolean.FALSE;
            }
        }
        BasedataEdit basedataEdit = this.getView().getControl(bomVsionName);
        if (basedataEdit != null) {
            // Mandatoriness is set on the column control, so one setting covers all rows.
            if (bomVsionFlag && mateFlag) {
                basedataEdit.setMustInput(true);
            } else {
                basedataEdit.setMustInput(false);
            }
        }
    }

    /**
     * <pre>
     * 功能描述	新增后，为分录设置默认值并设置创建组织
     * </pre>
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object object = e.getSource();
        if (object != null) {
            IDataModel model = this.getModel();
            // 主料图头表格
            DynamicObjectCollection mianEntrys = model.getEntryEntity(KEY_MAINENTRY);
            // 如果整个分录没有数据，不进行默认值的赋值验证了
            if (!mianEntrys.isEmpty() && mianEntrys.size() > 0) {
                // Rows already present in a new bill are all marked as replacing, in both entries.
                for (int i = 0; i < mianEntrys.size(); i++) {
                    // 是否替代默认勾选
                    model.setValue(KEY_ISREPLACE, Boolean.TRUE, i);
                }
            }

            // 替代物料表格
            DynamicObjectCollection repEntrys = model.getEntryEntity(KEY_REPENTRY);
            // 如果整个分录没有数据，不进行默认值的赋值验证了
            if (!repEntrys.isEmpty() && repEntrys.size() > 0) {
                for (int j = 0; j < repEntrys.size(); j++) {
                    // 是否替代默认勾选
                    model.setValue(KEY_ISREP, Boolean.TRUE, j);
                }
            }
        }
        // 设置创建组织的默认值
        setDefualtCreateOrg();
    }

    /**
     * 设置创建组织默认值
     */
    private void setDefualtCreateOrg() {
        IDataModel model = this.getModel();
        Object createorg = model.getValue("createorg");
        // The creating organization is filled from the "org" custom parameter only when it is
        // still empty.
        if (createorg == null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Object org = customParams.get("org");
            if (org != null) {
                model.setValue("createorg", org);
            }
        }
    }

    private void hindPageTurn() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String parentFormId = formShowParameter.getParentFormId();
        // When the parent form is the replacement relationship report, the page-turning panel is
        // hidden.
        if ("mpdm_replaceplanreport".equals(parentFormId)) {
            this.getView().setVisible(false, "pagepanel");
        }
    }

    // region 子分录处理

    /**
     * 用量子分录容器加载动态实体
     *
     * @param pageFlex             用量子分录容器
     * @param isUpdateSubEntry     预留，用于控制在替代物料分录新增行时，是否需要对子分录的表格模型进行处理
     */
    private void updateChildPage(String pageFlex, boolean isUpdateSubEntry) {
        IFormView fv = this.getView();
        IDataModel dm = this.getModel();
        IPageCache pc = this.getPageCache();

        // Nothing is loaded without a page cache or a focused replacement row.
        if (pc == null) {
            return;
        }

        // 替代物料分录区域
        EntryGrid entryGrid = this.getControl(KEY_REPENTRY);
        AbstractGrid.GridState entryGS = (entryGrid == null) ? null : entryGrid.getEntryState();

        int entryRowIndex = (entryGS == null) ? -1 : entryGS.getFocusRow();
        if (entryRowIndex < 0) {
            return;
        }

        DynamicObject entryDO = dm.getEntryRowEntity(KEY_REPENTRY, entryRowIndex);
        if (entryDO == null) {
            return;
        }

        // 替代物料分录的用量类型
        String entryQtyType = DynamicObjDataUtil.getDynamicObjectStringData(entryDO, KEY_REPQTYTYPE);

        if (FLEX_QTYENTRY.equalsIgnoreCase(pageFlex)) {
            // A focused row whose quantity type is not the step value gets a tip with its 1-based
            // row number, and the container is hidden.
            if (!BOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(entryQtyType)) {
                fv.showTipNotification(String.format(ResManager.loadKDString("第%1$s行组件的“用量类型”≠阶梯，不能设置阶梯用量。", "ReplacePlanEdit_0",
                        "bd-mpdm-formplugin", new Object[0]), entryRowIndex + 1));
                // 隐藏容器
                fv.setVisible(Boolean.FALSE, FLEX_QTYENTRY);
                return;
            }
            // 显示-隐藏容器控制
            fv.setVisible(true, FLEX_QTYENTRY);
            // 序号QtyEntrySequence Integer
            Integer entryseqQty = entryRowIndex + 1;
            dm.setValue("entryseq_qty", entryseqQty);
            // 取替代物料--图头物料单据头
            DynamicObject entryMFTInfoDO = (DynamicObject) DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO, KEY_REPMATERIAL);
            Object entryMFTInfoPKObj = (entryMFTInfoDO == null) ? null : entryMFTInfoDO.getPkValue();
            // The primary key is parsed from its string form; a missing key becomes 0 and is
            // written as null, so the header field is cleared.
            Long entryMFTInfoPK = (entryMFTInfoPKObj == null) ? 0L : Long.parseLong(entryMFTInfoPKObj.toString());
            dm.setValue("entrymaterial_qty", (entryMFTInfoPK <= 0L) ? null : entryMFTInfoPK);// 0L, null
            // 取替代物料单据头基本单位--图头物料单据头
            DynamicObject entryMFTUnitDO = (DynamicObject) DynamicObjDataUtil.getDynamicObjectDynamicObjectData(entryDO, KEY_REPUNIT);
            Object entryMFTUnitPKObj = (entryMFTUnitDO == null) ? null : entryMFTUnitDO.getPkValue();
            Long entryMFTUnitPK = (entryMFTUnitPKObj == null) ? 0L : Long.parseLong(entryMFTUnitPKObj.toString());
            // The unit key is handled the same way as the material key: a missing key clears the
            // header field.
            dm.setValue("entryunit_qty", (entryMFTUnitPK <= 0L) ? null : entryMFTUnitPK);// 0L, null
            // 展现数据
            fv.updateView(KEY_QTYENTRY);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent event) {
        // Ignores null events and empty tab keys.
        if (event == null) {
            return;
        }

        IFormView fv = this.getView();
        String tabPageKey = event.getTabKey();

        if (DynamicObjDataUtil.isEmptyString(tabPageKey)) {
            return;
        }

        // 替代物料分录区域
        EntryGrid entryGrid = this.getControl(KEY_REPENTRY);
        AbstractGrid.GridState entryGS = (entryGrid == null) ? null : entryGrid.getEntryState();
        int entryRowIndex = (entryGS == null) ? -1 : entryGS.getFocusRow();
        // 用量Tab页
        if (tabPageKey.equalsIgnoreCase(TABPAGE_QTYENTRY)) {
            // Opening the step-quantity tab with no focused replacement row hides the container
            // and asks for a row. Otherwise the container is shown and updateChildPage may hide it
            // again if the row's type is not step.
            if (entryRowIndex < 0) {
                fv.setVisible(Boolean.FALSE, FLEX_QTYENTRY);
                fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "ReplacePlanEdit_1", "bd-mpdm-formplugin", new Object[0]));
                return;
            } else {
                fv.setVisible(Boolean.TRUE, FLEX_QTYENTRY);
            }
            // 单据体分录tabPage都存在对应的flex容器
            String pageFlex = null;
            if (tabPageKey.equalsIgnoreCase(TABPAGE_QTYENTRY)) {
                pageFlex = FLEX_QTYENTRY;
            }
            updateChildPage(pageFlex, true);
        }
    }

    /**
     * 替代物料发生“用量类型”变化
     *
     * @param fv
     * @param dm
     * @param rowIndex
     * @param propertyValueStr 当前属性所在分录行的“替代物料用量类型”
     * @param oldObj
     */
    private void qtyTypeChanged(IFormView fv, IDataModel dm, Integer rowIndex, String propertyValueStr, Object oldObj) {
        // Returns quietly when the row, its entity or its step-quantity collection is missing.
        if (rowIndex < 0) {
            return;
        }
        DynamicObject entry = dm.getEntryRowEntity(KEY_REPENTRY, rowIndex);
        if (entry == null) {
            return;
        }
        // 取出替代物料分录用量分录信息
        DynamicObjectCollection qtyEntryCol = entry.getDynamicObjectCollection(KEY_QTYENTRY);
        if (qtyEntryCol == null) {
            return;
        }
        // 获取当行分录下的替代物料信息DO
        DynamicObject repMaterial = entry.getDynamicObject(KEY_REPMATERIAL);

        // 校验“替代物料”编码非空
        if (repMaterial == null) {
            // Without a replacement material the old quantity type is written straight back to the
            // row entity with the flag set, then that cell is refreshed.
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先录入替代物料编码.", "ReplacePlanEdit_2", "bd-mpdm-formplugin", new Object[0]));
            // 不触发事件，防止死循环
            this.getPageCache().put("isIgnoreChangeListener", "true");
            entry.set(KEY_REPQTYTYPE, oldObj);
            fv.updateView(KEY_REPQTYTYPE, rowIndex);
            // 打开事件触发
            this.getPageCache().put("isIgnoreChangeListener", "false");
            return;
        }

        // 替代物料分录"用量类型"值不为阶梯时，清空用量分录信息记录
        if (!BOMEntryQtyTypeEnum.STEP.value.equalsIgnoreCase(propertyValueStr)) {
            // Any type other than step removes all step-quantity rows of this replacement row, and
            // the sub-grid is redrawn.
            qtyEntryCol.clear();
            fv.updateView(KEY_QTYENTRY);
        } else {
            // 虚拟件不能设为阶梯用量
            String materialattr = repMaterial.getString("materialattr");
            // A material whose materialattr equals this value cannot have step quantities, so the
            // old type is restored the same way as above.
            if ("10020".equalsIgnoreCase(materialattr)) {// 当前为虚拟件
                this.getView()
                        .showTipNotification(ResManager.loadKDString("虚拟件物料不可设为阶梯用量。", "ReplacePlanEdit_3", "bd-mpdm-formplugin", new Object[0]));
                // 不触发事件，防止死循环
                this.getPageCache().put("isIgnoreChangeListener", "true");
                entry.set(KEY_REPQTYTYPE, oldObj);
                fv.updateView(KEY_REPQTYTYPE, rowIndex);
                // 打开事件触发
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }
        }
    }

    /**
     * getWastagerate：获取单据图头物料下的损耗率
     *
     * @param materialMft 计算用物料单据头实体，为空时损耗率取0
     */
    private BigDecimal getWastagerate(DynamicObject materialMft) {
        // Looks up the material plan by the material's masterid, using the base-data filter for
        // mpdm_materialplan built from the material's creating organization, through the helper's
        // cached single query. No material, no plan or a null rate all give 0.
        BigDecimal wastagerate = null;

        if (materialMft != null) {
            QFilter[] filters = new QFilter[2];
            filters[0] = new QFilter("masterid", "=", materialMft.getDynamicObject("masterid").getPkValue());
            filters[1] = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", (Long) materialMft.getDynamicObject("createorg").getPkValue());
            DynamicObject materialplanDO = MaterialPlanQueryHelper.getSingleDataCacheByQFilter(filters);

            if (materialplanDO != null && materialplanDO.getBigDecimal("wastagerate") != null) {
                wastagerate = materialplanDO.getBigDecimal("wastagerate");
            }
        }

        if (wastagerate == null) {
            wastagerate = BigDecimal.ZERO;
        }
        return wastagerate;
    }

    // endregion 子分录处理

}
