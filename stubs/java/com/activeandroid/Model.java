// Stand-in for ActiveAndroid's Model, which no registry serves: a row of the model's table, keyed by Id.
package com.activeandroid;

/**
 * Base class of every stored model. The row id is transient so Gson leaves it out of JSON.
 */
public abstract class Model {
    transient Long mId;

    public Long getId() {
        return mId;
    }

    /**
     * Writes every @Column field: a new row the first time, the same row (by Id) after that.
     */
    public Long save() {
        mId = ActiveAndroid.save(this);
        return mId;
    }
}
