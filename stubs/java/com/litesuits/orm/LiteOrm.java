// Stands in for LiteOrm (com.litesuits.orm, not served by any registry): an ORM over
// android.database.sqlite. Each @Table class is one table; its fields (own and inherited, not
// static, final, transient or @Ignore) are columns named by @Column or the field name. Numbers,
// booleans and Strings are stored as such, byte[] as BLOB, any other object as its Java
// serialization (BLOB), so a whole object graph is saved and read back with its owner.
package com.litesuits.orm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.litesuits.orm.db.DataBaseConfig;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.assit.SQLiteHelper;
import com.litesuits.orm.db.enums.AssignType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class LiteOrm {
    private static final String TAG = "LiteOrm";

    private final DataBaseConfig config;
    private final SQLiteHelper helper;
    private final Set<String> checkedTables = new HashSet<>();
    private final Map<Class<?>, TableInfo> tables = new HashMap<>();

    private LiteOrm(DataBaseConfig config) {
        this.config = config;
        this.helper = new SQLiteHelper(config);
        helper.getDatabase();
    }

    public static LiteOrm newCascadeInstance(DataBaseConfig config) {
        return new LiteOrm(config);
    }

    public static LiteOrm newSingleInstance(DataBaseConfig config) {
        return new LiteOrm(config);
    }

    public DataBaseConfig getDataBaseConfig() {
        return config;
    }

    public SQLiteDatabase getWritableDatabase() {
        return helper.getDatabase();
    }

    public void close() {
        helper.close();
    }

    /** Inserts the object as a new row; an auto-increment key is set on it. Returns the row id. */
    public long insert(Object entity) {
        TableInfo t = table(entity.getClass());
        SQLiteDatabase db = ready(t);
        ContentValues values = values(t, entity, t.keyAuto());
        long row = db.insertOrThrow(t.name, null, values);
        if (t.keyAuto()) {
            setKey(t, entity, row);
        }
        debug("insert " + t.name + " row " + row);
        return row;
    }

    /** Inserts the object, or replaces its row when one with its key exists. */
    public long save(Object entity) {
        TableInfo t = table(entity.getClass());
        SQLiteDatabase db = ready(t);
        boolean newRow = t.keyAuto() && keyValue(t, entity) <= 0;
        ContentValues values = values(t, entity, newRow);
        long row = db.insertWithOnConflict(t.name, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRow) {
            setKey(t, entity, row);
        }
        debug("save " + t.name + " row " + row);
        return row;
    }

    public <T> int save(Collection<T> collection) {
        int n = 0;
        for (T entity : collection) {
            if (save(entity) != -1) {
                n++;
            }
        }
        return n;
    }

    /** Writes the object's fields into the row with its key. Returns the number of rows changed. */
    public int update(Object entity) {
        TableInfo t = table(entity.getClass());
        SQLiteDatabase db = ready(t);
        ContentValues values = values(t, entity, true);
        int n = db.update(t.name, values, t.key.column + "=?",
                new String[]{String.valueOf(keyObject(t, entity))});
        debug("update " + t.name + " rows " + n);
        return n;
    }

    public <T> ArrayList<T> query(Class<T> claxx) {
        TableInfo t = table(claxx);
        SQLiteDatabase db = ready(t);
        ArrayList<T> list = new ArrayList<>();
        Cursor c = db.query(t.name, null, null, null, null, null, null);
        try {
            while (c.moveToNext()) {
                list.add(read(t, claxx, c));
            }
        } finally {
            c.close();
        }
        return list;
    }

    public <T> T queryById(long id, Class<T> claxx) {
        TableInfo t = table(claxx);
        SQLiteDatabase db = ready(t);
        Cursor c = db.query(t.name, null, t.key.column + "=?", new String[]{String.valueOf(id)}, null, null, null);
        try {
            return c.moveToFirst() ? read(t, claxx, c) : null;
        } finally {
            c.close();
        }
    }

    public long queryCount(Class<?> claxx) {
        TableInfo t = table(claxx);
        Cursor c = ready(t).rawQuery("SELECT COUNT(*) FROM " + t.name, null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    /** Deletes the object's row (by its key). */
    public int delete(Object entity) {
        TableInfo t = table(entity.getClass());
        return ready(t).delete(t.name, t.key.column + "=?", new String[]{String.valueOf(keyObject(t, entity))});
    }

    public int delete(Class<?> claxx) {
        return deleteAll(claxx);
    }

    public int deleteAll(Class<?> claxx) {
        TableInfo t = table(claxx);
        return ready(t).delete(t.name, null, null);
    }

    // ---- mapping ----

    private static class Col {
        final Field field;
        final String column;
        final String type;

        Col(Field field, String column, String type) {
            this.field = field;
            this.column = column;
            this.type = type;
        }
    }

    private static class TableInfo {
        String name;
        Col key;
        AssignType assign = AssignType.BY_MYSELF;
        final ArrayList<Col> cols = new ArrayList<>();

        boolean keyAuto() {
            return assign == AssignType.AUTO_INCREMENT;
        }
    }

    private synchronized TableInfo table(Class<?> claxx) {
        TableInfo t = tables.get(claxx);
        if (t != null) {
            return t;
        }
        t = new TableInfo();
        Table table = claxx.getAnnotation(Table.class);
        t.name = table != null ? table.value() : claxx.getName().replace('.', '_');
        ArrayList<Class<?>> chain = new ArrayList<>();
        for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
            chain.add(0, c);
        }
        for (Class<?> c : chain) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (Modifier.isStatic(m) || Modifier.isFinal(m) || Modifier.isTransient(m)
                        || f.isSynthetic() || f.getAnnotation(Ignore.class) != null) {
                    continue;
                }
                f.setAccessible(true);
                Column column = f.getAnnotation(Column.class);
                Col col = new Col(f, column != null ? column.value() : f.getName(), sqlType(f.getType()));
                PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
                if (pk != null && t.key == null) {
                    t.key = col;
                    t.assign = pk.value();
                }
                t.cols.add(col);
            }
        }
        if (t.key == null) {
            throw new IllegalArgumentException("no @PrimaryKey in " + claxx.getName());
        }
        tables.put(claxx, t);
        return t;
    }

    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class || type == short.class || type == byte.class
                || type == boolean.class || type == Integer.class || type == Long.class
                || type == Short.class || type == Byte.class || type == Boolean.class) {
            return "INTEGER";
        } else if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
            return "REAL";
        } else if (type == String.class || type == char.class || type == Character.class) {
            return "TEXT";
        }
        return "BLOB";
    }

    /** Creates the table, or adds the columns an existing one (of another class) lacks. */
    private SQLiteDatabase ready(TableInfo t) {
        SQLiteDatabase db = helper.getDatabase();
        String check = t.name + "#" + t.cols.size() + "#" + t.key.column;
        if (checkedTables.contains(check)) {
            return db;
        }
        Set<String> existing = new HashSet<>();
        Cursor c = db.rawQuery("PRAGMA table_info(" + t.name + ")", null);
        try {
            while (c.moveToNext()) {
                existing.add(c.getString(c.getColumnIndexOrThrow("name")));
            }
        } finally {
            c.close();
        }
        if (existing.isEmpty()) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(t.name).append(" (");
            for (int i = 0; i < t.cols.size(); i++) {
                Col col = t.cols.get(i);
                if (i > 0) {
                    sql.append(", ");
                }
                sql.append(col.column).append(' ').append(col.type);
                if (col == t.key) {
                    sql.append(" PRIMARY KEY");
                    if (t.keyAuto()) {
                        sql.append(" AUTOINCREMENT");
                    }
                }
            }
            db.execSQL(sql.append(')').toString());
        } else {
            for (Col col : t.cols) {
                if (!existing.contains(col.column)) {
                    db.execSQL("ALTER TABLE " + t.name + " ADD COLUMN " + col.column + " " + col.type);
                }
            }
        }
        checkedTables.add(check);
        return db;
    }

    private ContentValues values(TableInfo t, Object entity, boolean skipKey) {
        ContentValues v = new ContentValues();
        try {
            for (Col col : t.cols) {
                if (col == t.key && skipKey) {
                    continue;
                }
                Object value = col.field.get(entity);
                if (value == null) {
                    v.putNull(col.column);
                } else if (value instanceof Boolean) {
                    v.put(col.column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number && !"BLOB".equals(col.type)) {
                    if ("REAL".equals(col.type)) {
                        v.put(col.column, ((Number) value).doubleValue());
                    } else {
                        v.put(col.column, ((Number) value).longValue());
                    }
                } else if ("TEXT".equals(col.type)) {
                    v.put(col.column, value.toString());
                } else if (value instanceof byte[]) {
                    v.put(col.column, (byte[]) value);
                } else {
                    v.put(col.column, serialize(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return v;
    }

    private <T> T read(TableInfo t, Class<T> claxx, Cursor c) {
        try {
            T entity = newInstance(claxx);
            for (Col col : t.cols) {
                int i = c.getColumnIndex(col.column);
                if (i < 0 || c.isNull(i)) {
                    if (!col.field.getType().isPrimitive()) {
                        col.field.set(entity, null);
                    }
                    continue;
                }
                Class<?> type = col.field.getType();
                if (type == int.class || type == Integer.class) {
                    col.field.set(entity, c.getInt(i));
                } else if (type == long.class || type == Long.class) {
                    col.field.set(entity, c.getLong(i));
                } else if (type == short.class || type == Short.class) {
                    col.field.set(entity, c.getShort(i));
                } else if (type == byte.class || type == Byte.class) {
                    col.field.set(entity, (byte) c.getInt(i));
                } else if (type == boolean.class || type == Boolean.class) {
                    col.field.set(entity, c.getInt(i) != 0);
                } else if (type == float.class || type == Float.class) {
                    col.field.set(entity, c.getFloat(i));
                } else if (type == double.class || type == Double.class) {
                    col.field.set(entity, c.getDouble(i));
                } else if (type == String.class) {
                    col.field.set(entity, c.getString(i));
                } else if (type == char.class || type == Character.class) {
                    String s = c.getString(i);
                    col.field.set(entity, s.isEmpty() ? '\0' : s.charAt(0));
                } else if (type == byte[].class) {
                    col.field.set(entity, c.getBlob(i));
                } else {
                    col.field.set(entity, deserialize(c.getBlob(i)));
                }
            }
            return entity;
        } catch (Exception e) {
            throw new RuntimeException("cannot read " + claxx.getName() + " from " + t.name, e);
        }
    }

    /** Through the no-argument constructor (private ones too), as LiteOrm does. */
    private static <T> T newInstance(Class<T> claxx) throws Exception {
        Constructor<T> cons = claxx.getDeclaredConstructor();
        cons.setAccessible(true);
        return cons.newInstance();
    }

    private static long keyValue(TableInfo t, Object entity) {
        Object k = keyObject(t, entity);
        return k instanceof Number ? ((Number) k).longValue() : (k == null ? 0 : 1);
    }

    private static Object keyObject(TableInfo t, Object entity) {
        try {
            return t.key.field.get(entity);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void setKey(TableInfo t, Object entity, long row) {
        try {
            Class<?> type = t.key.field.getType();
            if (type == int.class || type == Integer.class) {
                t.key.field.set(entity, (int) row);
            } else if (type == long.class || type == Long.class) {
                t.key.field.set(entity, row);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] serialize(Object value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("cannot store " + value.getClass().getName(), e);
        }
    }

    private static Object deserialize(byte[] data) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    private void debug(String msg) {
        if (config.debugged) {
            Log.d(TAG, msg);
        }
    }
}
