// Stand-in for LitePal's FluentQuery: the query LitePal.where(...) starts, run by find().
package org.litepal;

import java.util.List;

public class FluentQuery {
    private final String[] mConditions;

    FluentQuery(String[] conditions) {
        mConditions = conditions;
    }

    public <T> List<T> find(Class<T> modelClass) {
        return LitePal.find(modelClass, mConditions, null);
    }
}
