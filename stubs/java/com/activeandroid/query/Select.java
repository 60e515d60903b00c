// Stand-in for ActiveAndroid's Select, which no registry serves: starts a SELECT on a model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private boolean distinct;

    public Select distinct() {
        distinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(table, distinct ? "SELECT DISTINCT *" : "SELECT *");
    }
}
