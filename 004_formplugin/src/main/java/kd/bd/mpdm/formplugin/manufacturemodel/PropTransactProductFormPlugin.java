/*
 * Form plugin for a business-type form. It limits the `transactiontype` picker to domain "9",
 * defaults `stockmaterials` to "D" on new data, and after binding narrows and relabels the options
 * shown by three combo fields. `setIsShowValue` reads a field's combo items from the model, hands
 * them to the per-field filter, and replaces the control's item list with the result.
 */
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 扩展业务类型 & 增加过滤条件
 */
public class PropTransactProductFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Default value for `stockmaterials` on new data and one of the options kept visible.
     */
    private static final String STOCKMATERIALS_D = "D";

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener is attached here so `beforeF7Select` is called for the `transactiontype`
        // field.
        super.registerListener(e);
        //获取界面对应字段
        BasedataEdit bizType = this.getControl("transactiontype");
        //给业务类型字段添加F7过滤事件
        bizType.addBeforeF7SelectListener(this);
    }

    /**
     * 业务类型F7过滤
     *
     * @param e BeforeF7SelectEvent
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String propertyName = e.getProperty().getName();
        if ("transactiontype".equals(propertyName)) {
            // Existing custom filters are cleared first, so only the domain "9" condition applies.
            e.getCustomQFilters().clear();
            e.getCustomQFilters().add(new QFilter("domain", "=", "9"));
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        // New records start with stock materials option "D".
        model.setValue("stockmaterials", STOCKMATERIALS_D);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the narrowed lists replace the items the control was bound with.
        this.setIsShowValue("stockmaterials");
        this.setIsShowValue("materialsource");
        this.setIsShowValue("producttype");
    }

    private void setIsShowValue(String field) {
        ComboProp comboProp = (ComboProp) this.getModel().getProperty(field);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        List<ComboItem> comboItemList = new ArrayList<>(10);
        // An unmatched field name leaves the list empty, so its control would show no options.
        switch (field) {
            case "stockmaterials":
                alterStockMaterials(comboItems, comboItemList);
                break;
            case "materialsource":
                alterMaterialSource(comboItems, comboItemList);
                break;
            case "producttype":
                alterProductTypeSource(comboItems, comboItemList);
                break;
            default:
                break;
        }
        ComboEdit comboEdit = this.getControl(field);
        comboEdit.setComboItems(comboItemList);
    }

    private void alterProductTypeSource(List<ValueMapItem> comboItems, List<ComboItem> comboItemList) {
        // Product type keeps every option except C and D, with names unchanged.
        for (ValueMapItem comboItem : comboItems) {
            String productTypSource = comboItem.getValue();
            //C、D选项不显示
            if (!"C".equals(productTypSource)
                    && !"D".equals(productTypSource)) {
                comboItemList.add(new ComboItem(comboItem.getName(), comboItem.getValue()));
            }
        }
    }

    private void alterMaterialSource(List<ValueMapItem> comboItems, List<ComboItem> comboItemList) {
        // Material source shows only A and B; A is relabelled with localized text before being
        // copied.
        for (ValueMapItem comboItem : comboItems) {
            String materialSource = comboItem.getValue();
            if ("A".equals(materialSource)) {
                comboItem.getName().setLocaleValue(ResManager.loadKDString("BOM或配方", "PropTransactProductFormPlugin_1", "bd-mpdm-formplugin", new Object[0]));
                comboItemList.add(new ComboItem(comboItem.getName(), comboItem.getValue()));
            }
            if ("B".equals(materialSource)) {
                comboItemList.add(new ComboItem(comboItem.getName(), comboItem.getValue()));
            }
        }
    }

    private void alterStockMaterials(List<ValueMapItem> comboItems, List<ComboItem> comboItemList) {
        // Stock materials shows A, B and D as they are and C with a localized new label; any other
        // value is dropped.
        for (ValueMapItem comboItem : comboItems) {
            String stockMaterials = comboItem.getValue();
            //A、B、D选项直接显示
            if ("A".equals(stockMaterials)
                    || "B".equals(stockMaterials) || STOCKMATERIALS_D.equals(stockMaterials)) {
                comboItemList.add(new ComboItem(comboItem.getName(), comboItem.getValue()));
            }
            if ("C".equals(stockMaterials)) {
                comboItem.getName().setLocaleValue(ResManager.loadKDString("不展开BOM或配方", "PropTransactProductFormPlugin_0", "bd-mpdm-formplugin", new Object[0]));
                comboItemList.add(new ComboItem(comboItem.getName(), comboItem.getValue()));
            }
        }
    }
}
