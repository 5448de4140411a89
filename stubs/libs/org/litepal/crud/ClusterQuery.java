// Stand-in for LitePal's org.litepal.crud.ClusterQuery (the library is not served by the
// registry): the query that DataSupport.where(...) starts, run by find(Class).
package org.litepal.crud;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class ClusterQuery {

    private final String mWhere;
    private final String[] mArgs;

    ClusterQuery(String where, String[] args) {
        mWhere = where;
        mArgs = args;
    }

    /** The rows of the model's table that match the where clause, in the order they were stored. */
    public <T> List<T> find(Class<T> modelClass) {
        Cursor cursor = DataSupport.table(modelClass).query(modelClass.getSimpleName(), null, mWhere,
                mArgs, null, null, "id");
        try {
            List<T> list = new ArrayList<>();
            while (cursor.moveToNext()) {
                list.add(DataSupport.read(modelClass, cursor));
            }
            return list;
        } finally {
            cursor.close();
        }
    }
}
