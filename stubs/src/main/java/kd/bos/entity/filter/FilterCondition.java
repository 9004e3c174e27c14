// Stand-in for the platform's kd.bos.entity.filter.FilterCondition: a stored filter: rows of field, compare operator and values,
// joined by and / or (JSON-serialisable bean).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<FilterRow> filterRow = new ArrayList<>();

    public List<FilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<FilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** One condition: field, operator (=, <>, >, >=, <, <=, in, not in, like, is null, is not null), values, and how it joins the one before. */
    public static class FilterRow {
        private String fieldName;
        private String compareType;
        private List<Object> value = new ArrayList<>();
        private String logic = "and";

        public String getFieldName() {
            return fieldName;
        }

        public void setFieldName(String fieldName) {
            this.fieldName = fieldName;
        }

        public String getCompareType() {
            return compareType;
        }

        public void setCompareType(String compareType) {
            this.compareType = compareType;
        }

        public List<Object> getValue() {
            return value;
        }

        public void setValue(List<Object> value) {
            this.value = value;
        }

        public String getLogic() {
            return logic;
        }

        public void setLogic(String logic) {
            this.logic = logic;
        }
    }
}
