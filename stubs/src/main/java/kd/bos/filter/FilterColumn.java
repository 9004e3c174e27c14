// Stand-in for the platform's kd.bos.filter.FilterColumn: a column of a list's filter panel (field, caption, type, default values).
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ControlContext;

public class FilterColumn {
    private String key;
    private String fieldName;
    private LocaleString caption;
    private String type;
    private MainEntityType entityType;
    private String entryEntity;
    private Object defaultValue;
    private List<Object> defaultValues = new ArrayList<>();
    private boolean mustInput;
    private boolean multi;
    private boolean custom;
    private String dataConst;
    private ControlContext context;
    private List<ComboItem> comboItems = new ArrayList<>();
    private FilterField filterField;

    public FilterColumn() {
    }

    public FilterColumn(String fieldName) {
        this.fieldName = fieldName;
        this.key = fieldName;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void setEntityType(MainEntityType entityType) {
        this.entityType = entityType;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public List<Object> getDefaultValues() {
        return defaultValues;
    }

    public void setDefaultValues(List<?> defaultValues) {
        this.defaultValues = new ArrayList<Object>(defaultValues);
    }

    public void setDefaultValues(Object... defaultValues) {
        this.defaultValues = new ArrayList<>(Arrays.asList(defaultValues));
    }

    /** The filter the column's default values make (null here: defaults are the panel's business). */
    public Object getDefaultFilter() {
        return null;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public boolean isMulti() {
        return multi;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public void setDataConst(String dataConst) {
        this.dataConst = dataConst;
    }

    public void setContext(ControlContext context) {
        this.context = context;
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The field behind the column: the property of that name in the column's entity type. */
    public FilterField getFilterField() {
        if (filterField == null) {
            filterField = new FilterField(entityType == null || fieldName == null ? null
                    : entityType.getProperty(fieldName.endsWith(".name") || fieldName.endsWith(".id")
                            ? fieldName.substring(0, fieldName.lastIndexOf('.')) : fieldName));
        }
        return filterField;
    }
}
