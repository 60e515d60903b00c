// Stand-in for ActiveAndroid's Delete, which no registry serves: starts a DELETE on a model's table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From(table, "DELETE");
    }
}
