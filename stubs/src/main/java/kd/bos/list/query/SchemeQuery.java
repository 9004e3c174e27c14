// Stand-in for the platform's kd.bos.list.query.SchemeQuery: the saved filter schemes of a list for a user; none are saved here.
package kd.bos.list.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterScheme;

public class SchemeQuery {
    public List<FilterScheme> getScheme(String formId, String userId) {
        return new ArrayList<>();
    }
}
