// Stand-in for ActiveAndroid, which no registry serves: a small ORM over Android's SQLite.
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the app's one database, "adgwms.db". A model's table is created (CREATE TABLE IF NOT
 * EXISTS) the first time the class is saved or queried: an autoincrement "Id" key plus one column
 * per @Column field, inherited ones included. int, long and boolean are INTEGER (booleans 1/0),
 * double is REAL and String is TEXT.
 */
public final class ActiveAndroid {
    private static volatile SQLiteDatabase database;
    private static final Map<Class<?>, List<Field>> columnsByType = new HashMap<>();
    /**
     * Loaded and saved rows by table and Id, the 1024 most recently used: a query that meets a
     * row already in memory refreshes and returns that same instance, as ActiveAndroid does.
     */
    private static final Map<String, Model> cache = new LinkedHashMap<String, Model>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Model> eldest) {
            return size() > 1024;
        }
    };

    private ActiveAndroid() {
    }

    /**
     * Opens the database, creating it if needed. The Application calls it once; a later call (a
     * new Application, as in each Robolectric test) closes the old one and opens that context's.
     */
    public static synchronized void initialize(Context context) {
        if (database != null) {
            database.close();
        }
        database = context.openOrCreateDatabase("adgwms.db", Context.MODE_PRIVATE, null);
        columnsByType.clear();
        cache.clear();
    }

    public static String getTableName(Class<? extends Model> type) {
        return type.getAnnotation(Table.class).name();
    }

    /**
     * Runs a SELECT on the model's table and loads each row, Id included, into its cached instance
     * or a new one.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Model> List<T> query(Class<? extends Model> type, String sql, String[] args) {
        List<Field> columns = columns(type);
        List<T> rows = new ArrayList<>();
        try (Cursor cursor = database.rawQuery(sql, args)) {
            while (cursor.moveToNext()) {
                long id = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
                Model row = cached(type, id);
                if (row == null) {
                    row = type.getDeclaredConstructor().newInstance();
                    row.mId = id;
                    cache(row);
                }
                for (Field field : columns) {
                    int index = cursor.getColumnIndex(field.getAnnotation(Column.class).name());
                    if (index < 0 || cursor.isNull(index)) {
                        if (index >= 0 && field.getType() == String.class) field.set(row, null);
                        continue;
                    }
                    Class<?> fieldType = field.getType();
                    if (fieldType == String.class) {
                        field.set(row, cursor.getString(index));
                    } else if (fieldType == int.class) {
                        field.setInt(row, cursor.getInt(index));
                    } else if (fieldType == long.class) {
                        field.setLong(row, cursor.getLong(index));
                    } else if (fieldType == double.class) {
                        field.setDouble(row, cursor.getDouble(index));
                    } else {
                        field.setBoolean(row, cursor.getInt(index) != 0);
                    }
                }
                rows.add((T) row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load " + type.getName(), e);
        }
        return rows;
    }

    /**
     * Runs an UPDATE or DELETE on the model's table.
     */
    public static void execSQL(Class<? extends Model> type, String sql, Object[] args) {
        columns(type);
        database.execSQL(sql, args);
    }

    /**
     * Inserts the model, or replaces its row when it already has an Id; returns the row id.
     */
    static long save(Model model) {
        ContentValues values = new ContentValues();
        if (model.mId != null) {
            values.put("Id", model.mId);
        }
        try {
            for (Field field : columns(model.getClass())) {
                String name = field.getAnnotation(Column.class).name();
                Object value = field.get(model);
                if (value == null) {
                    values.putNull(name);
                } else if (value instanceof String) {
                    values.put(name, (String) value);
                } else if (value instanceof Boolean) {
                    values.put(name, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double) {
                    values.put(name, (Double) value);
                } else {
                    values.put(name, ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot read " + model.getClass().getName(), e);
        }
        long id = database.insertWithOnConflict(getTableName(model.getClass()), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) {
            throw new SQLException("Cannot save " + model.getClass().getName());
        }
        model.mId = id;
        cache(model);
        return id;
    }

    private static synchronized Model cached(Class<? extends Model> type, long id) {
        Model row = cache.get(getTableName(type) + "@" + id);
        return type.isInstance(row) ? row : null;
    }

    private static synchronized void cache(Model row) {
        cache.put(getTableName(row.getClass()) + "@" + row.mId, row);
    }

    /**
     * The @Column fields of the model class, with its table created on first use.
     */
    private static synchronized List<Field> columns(Class<? extends Model> type) {
        if (database == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) has not been called");
        }
        List<Field> columns = columnsByType.get(type);
        if (columns == null) {
            columns = new ArrayList<>();
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
                    .append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    Column column = field.getAnnotation(Column.class);
                    if (column != null) {
                        field.setAccessible(true);
                        columns.add(field);
                        sql.append(", ").append(column.name()).append(' ').append(sqlType(field.getType()));
                    }
                }
            }
            database.execSQL(sql.append(')').toString());
            columnsByType.put(type, columns);
        }
        return columns;
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == double.class) {
            return "REAL";
        } else if (type == int.class || type == long.class || type == boolean.class) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("Unsupported column type " + type.getName());
    }
}
