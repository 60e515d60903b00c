// Stand-in for ActiveAndroid's Update, which no registry serves: starts an UPDATE on a model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Update {
    private final Class<? extends Model> type;

    public Update(Class<? extends Model> table) {
        type = table;
    }

    public Set set(String set, Object... args) {
        return new Set(type, set, args);
    }
}
