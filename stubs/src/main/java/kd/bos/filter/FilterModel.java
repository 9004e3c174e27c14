// Stand-in for the platform's kd.bos.filter.FilterModel: the filter schemes of a list form; with no saved schemes, updating one fails.
package kd.bos.filter;

public class FilterModel {
    private String formId;

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public boolean updateScheme(String schemeId, boolean isDefault, StringBuilder errorMsg) {
        if (errorMsg != null) {
            errorMsg.append("no filter scheme ").append(schemeId).append(" of ").append(formId);
        }
        return false;
    }
}
