// Stand-in for the platform's kd.bos.form.ShowFormHelper: builds the show parameter of a bill's (selection) list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect) {
        return createShowListForm(billFormId, isMultiSelect, 0, false);
    }

    public static ListShowParameter createShowListForm(String billFormId, boolean isMultiSelect, int f7Style, boolean showApproved) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.setFormId(f7Style == 0 ? "bos_listf7" : "bos_list");
        parameter.setMultiSelect(isMultiSelect);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** The app a shown form belongs to: its app id, else its form's app. */
    public static String getBizAppId(FormShowParameter parameter) {
        return parameter.getAppId() != null ? parameter.getAppId() : getBizAppId(parameter.getFormId());
    }

    /** The app of an entity: its number's prefix (pom_mftorder → pom). */
    public static String getBizAppId(String formId) {
        if (formId == null) {
            return null;
        }
        int cut = formId.indexOf('_');
        return cut > 0 ? formId.substring(0, cut) : formId;
    }
}
