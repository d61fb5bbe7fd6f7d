// Stand-in for LitePal's org.litepal.crud.LitePalSupport: base of stored models (save, delete).
package org.litepal.crud;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import org.litepal.LitePal;

import java.lang.reflect.Field;
import java.util.List;

public class LitePalSupport {
    // Row id of this object, 0 while unsaved; LitePal.find sets it on loaded objects
    private long baseObjId;

    /** Inserts the object, or replaces its row once saved; the model's id field gets the row id. */
    public boolean save() {
        List<Field> fields = LitePal.columns(getClass());
        StringBuilder sql = new StringBuilder("REPLACE INTO " + getClass().getSimpleName() + " (id");
        StringBuilder marks = new StringBuilder(") VALUES (?");
        for (Field f : fields) {
            if (!f.getName().equals("id")) {
                sql.append(", ").append(f.getName());
                marks.append(", ?");
            }
        }
        SQLiteStatement st = LitePal.db(getClass()).compileStatement(sql.append(marks).append(')').toString());
        try {
            if (baseObjId > 0) {
                st.bindLong(1, baseObjId);
            } else {
                st.bindNull(1);
            }
            int i = 2;
            for (Field f : fields) {
                if (!f.getName().equals("id")) {
                    DatabaseUtils.bindObjectToProgram(st, i++, f.get(this));
                }
            }
            baseObjId = st.executeInsert();
            for (Field f : fields) {
                if (f.getName().equals("id")) {
                    f.set(this, f.getType() == long.class ? (Object) baseObjId : (Object) (int) baseObjId);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            st.close();
        }
        return baseObjId > 0;
    }

    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int rows = LitePal.db(getClass()).delete(getClass().getSimpleName(), "id = ?",
                new String[]{String.valueOf(baseObjId)});
        baseObjId = 0;
        return rows;
    }
}
