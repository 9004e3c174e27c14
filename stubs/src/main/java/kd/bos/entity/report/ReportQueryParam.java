// Stand-in for the platform's kd.bos.entity.report.ReportQueryParam: a report query: its filter values, sort and custom params.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private String sortInfo;
    private final Map<String, Object> customParam = new LinkedHashMap<>();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public String getSortInfo() {
        return sortInfo;
    }

    public void setSortInfo(String sortInfo) {
        this.sortInfo = sortInfo;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }
}
