// Stand-in for the platform's kd.bos.list.ListShowParameter: opens a list (or an F7 selection list) of a bill, stored only.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/**
 * Stores the settings for opening a bill's list and sets form id bos_list at construction;
 * toString appends the bill form id and any filters.
 */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean multiSelect;
    private boolean lookUp;
    private boolean f7ClickByFilter;
    private String selectedEntity;

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }

    public boolean isLookUp() {
        return lookUp;
    }

    public void setLookUp(boolean lookUp) {
        this.lookUp = lookUp;
    }

    public void setF7ClickByFilter(boolean f7ClickByFilter) {
        this.f7ClickByFilter = f7ClickByFilter;
    }

    public String getSelectedEntity() {
        return selectedEntity;
    }

    public void setSelectedEntity(String selectedEntity) {
        this.selectedEntity = selectedEntity;
    }

    @Override
    public String toString() {
        String text = super.toString() + " list of " + billFormId;
        return listFilterParameter.allFilters().isEmpty() ? text : text + " filter=" + listFilterParameter.allFilters();
    }
}
