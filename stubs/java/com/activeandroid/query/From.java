// Stand-in for ActiveAndroid's From, which no registry serves: the clauses and the run of a SELECT or DELETE.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Where arguments are bound as strings, booleans as 1 and 0; SQLite's column affinity compares
 * them as numbers against numeric columns.
 */
public final class From {
    private final Class<? extends Model> type;
    private final String verb;
    private final List<Object> arguments = new ArrayList<>();
    private String where;
    private String groupBy;
    private String orderBy;
    private Integer limit;
    private Integer offset;

    From(Class<? extends Model> type, String verb) {
        this.type = type;
        this.verb = verb;
    }

    public From where(String clause, Object... args) {
        where = clause;
        arguments.addAll(Arrays.asList(args));
        return this;
    }

    public From groupBy(String groupBy) {
        this.groupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        this.limit = limit;
        return this;
    }

    public From offset(int offset) {
        this.offset = offset;
        return this;
    }

    /**
     * The matching rows, or for a Delete, an empty list once the rows are deleted.
     */
    public <T extends Model> List<T> execute() {
        StringBuilder sql = new StringBuilder(verb).append(" FROM ").append(ActiveAndroid.getTableName(type));
        List<Object> bound = new ArrayList<>(arguments);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (verb.equals("DELETE")) {
            ActiveAndroid.execSQL(type, sql.toString(), strings(bound));
            return new ArrayList<>();
        }
        if (groupBy != null) {
            sql.append(" GROUP BY ").append(groupBy);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ?");
            bound.add(limit);
        }
        if (offset != null) {
            sql.append(" OFFSET ?");
            bound.add(offset);
        }
        return ActiveAndroid.query(type, sql.toString(), strings(bound));
    }

    /**
     * The first matching row, or null.
     */
    public <T extends Model> T executeSingle() {
        limit = 1;
        List<T> rows = execute();
        return rows.isEmpty() ? null : rows.get(0);
    }

    static String[] strings(List<Object> args) {
        String[] strings = new String[args.size()];
        for (int i = 0; i < strings.length; i++) {
            Object arg = args.get(i);
            strings[i] = arg instanceof Boolean ? ((Boolean) arg ? "1" : "0") : arg == null ? null : arg.toString();
        }
        return strings;
    }
}
