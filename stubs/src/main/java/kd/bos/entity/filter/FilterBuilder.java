// Stand-in for the platform's kd.bos.entity.filter.FilterBuilder: turns a stored FilterCondition into QFilters on an entity.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void setUserService(UserService userService) {
    }

    /** Builds the filter: each row a QFilter, joined to the ones before by its logic (and / or). */
    public void buildFilter(boolean ignoreInvalid) {
        qFilter = null;
        qFilters.clear();
        if (condition == null || condition.getFilterRow() == null) {
            return;
        }
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            String op = row.getCompareType() == null ? "=" : row.getCompareType().trim().toLowerCase();
            List<Object> values = row.getValue() == null ? new ArrayList<Object>() : row.getValue();
            Object value = op.endsWith("in") ? values : values.isEmpty() ? null : values.get(0);
            QFilter one = new QFilter(row.getFieldName(), op, value);
            qFilters.add(one);
            qFilter = qFilter == null ? one : "or".equalsIgnoreCase(row.getLogic()) ? qFilter.or(one) : qFilter.and(one);
        }
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    /** The built filter as one list item (empty when nothing was built). */
    public List<QFilter> getQFilters() {
        List<QFilter> list = new ArrayList<>();
        if (qFilter != null) {
            list.add(qFilter);
        }
        return list;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
