// Stand-in for the platform's kd.bos.servicehelper.org.model.OrgViewTypeEnum: the org views (duties) and their numbers.
package kd.bos.servicehelper.org.model;

public enum OrgViewTypeEnum {
    IS_PURCHASE("02"), IS_SALE("03"), IS_PRODUCE("04"), IS_INVENTORY("05"), IS_ACCOUNTING("10");

    private final String viewType;

    OrgViewTypeEnum(String viewType) {
        this.viewType = viewType;
    }

    public String getViewType() {
        return viewType;
    }
}
