// Stand-in for ActiveAndroid's Set, which no registry serves: the SET and WHERE clauses and the run of an UPDATE.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Class<? extends Model> type;
    private final String set;
    private final List<Object> arguments;
    private String where;

    Set(Class<? extends Model> type, String set, Object[] args) {
        this.type = type;
        this.set = set;
        arguments = new ArrayList<>(Arrays.asList(args));
    }

    public Set where(String clause, Object... args) {
        where = clause;
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + ActiveAndroid.getTableName(type) + " SET " + set + (where == null ? "" : " WHERE " + where);
        ActiveAndroid.execSQL(type, sql, From.strings(arguments));
    }
}
