// Stand-in for LitePal (org.litepal.LitePal): the calls the app makes, over Android's SQLite.
// Each model class gets a table named after it, with a column per non-static field of a plain type;
// the column "id" is the row id, as LitePal keeps it.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.crud.LitePalSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Unlike LitePal, which takes the database name, version and mapped classes from litepal.xml, this
 * stub always opens litepal.db and makes each table when its class is first used.
 */
public class LitePal {
    private static Context sContext;
    private static SQLiteDatabase sDb;
    private static final Set<String> sTables = new HashSet<>();

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
        sDb = null;
        sTables.clear();
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return find(modelClass, new String[0], null);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        List<T> list = find(modelClass, new String[0], "1");
        return list.isEmpty() ? null : list.get(0);
    }

    public static <T extends LitePalSupport> void saveAll(Collection<T> collection) {
        for (T model : collection) {
            model.save();
        }
    }

    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return db(modelClass).delete(modelClass.getSimpleName(), clause(conditions), args(conditions));
    }

    public static int updateAll(Class<?> modelClass, ContentValues values, String... conditions) {
        return db(modelClass).update(modelClass.getSimpleName(), values, clause(conditions), args(conditions));
    }

    // conditions[0] is the where clause, the rest are its ? arguments
    private static String clause(String[] conditions) {
        return conditions.length > 0 ? conditions[0] : null;
    }

    private static String[] args(String[] conditions) {
        return conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
    }

    static <T> List<T> find(Class<T> modelClass, String[] conditions, String limit) {
        List<T> list = new ArrayList<>();
        List<Field> fields = columns(modelClass);
        Cursor cursor = db(modelClass).query(modelClass.getSimpleName(), null, clause(conditions),
                args(conditions), null, null, "id", limit);
        try {
            Field baseObjId = LitePalSupport.class.getDeclaredField("baseObjId");
            baseObjId.setAccessible(true);
            while (cursor.moveToNext()) {
                T model = modelClass.newInstance();
                baseObjId.setLong(model, cursor.getLong(cursor.getColumnIndex("id")));
                for (Field f : fields) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (i >= 0 && !cursor.isNull(i)) {
                        f.set(model, value(f.getType(), cursor, i));
                    }
                }
                list.add(model);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return list;
    }

    private static Object value(Class<?> t, Cursor cursor, int i) {
        if (t == String.class) return cursor.getString(i);
        if (t == float.class || t == Float.class) return cursor.getFloat(i);
        if (t == double.class || t == Double.class) return cursor.getDouble(i);
        if (t == boolean.class || t == Boolean.class) return cursor.getInt(i) != 0;
        if (t == long.class || t == Long.class) return cursor.getLong(i);
        if (t == short.class || t == Short.class) return cursor.getShort(i);
        return cursor.getInt(i);
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
                || t == Short.class || t == boolean.class || t == Boolean.class) return "INTEGER";
        // Fields of any other type, such as java.util.Date, get no column here and are neither
        // saved nor loaded, while LitePal stores such fields too.
        return null;
    }

    /** The model's stored fields (used by LitePalSupport too). */
    public static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = modelClass; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && sqlType(f.getType()) != null) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /** The database, with the model's table made on first use (used by LitePalSupport too). */
    public static SQLiteDatabase db(Class<?> modelClass) {
        if (sDb == null) {
            sDb = sContext.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
        }
        if (sTables.add(modelClass.getSimpleName())) {
            // The table is only ever created, never altered, so a field added to a model later
            // gets no column, while LitePal upgrades its tables when the version in litepal.xml
            // rises.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + modelClass.getSimpleName()
                    + " (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field f : columns(modelClass)) {
                if (!f.getName().equals("id")) {
                    sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
                }
            }
            sDb.execSQL(sql.append(')').toString());
        }
        return sDb;
    }
}
