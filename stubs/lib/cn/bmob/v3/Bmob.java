// Stands in for the Bmob SDK (cn.bmob.v3), a cloud database that can't be had here. Its replacement is a small
// working store in the app's process: one table per BmobObject class, rows of the objects' non-null fields, kept
// in a file of the app's files folder. No rows are preset. Answers come on the main thread.
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Bmob {

    static final int OBJECT_NOT_FOUND = 101;

    private static LinkedHashMap<String, LinkedHashMap<String, HashMap<String, Object>>> tables = new LinkedHashMap<>();
    private static File storeFile;

    /**
     * Opens the application's store (a file named after the application key).
     */
    @SuppressWarnings("unchecked")
    public static synchronized void initialize(Context context, String appKey) {
        // Rows stay in this app's own file, not in the Bmob cloud service, so they are seen only
        // by this app on this device, in this and later runs.
        storeFile = new File(context.getFilesDir(), "bmob_" + appKey + ".db");
        tables = new LinkedHashMap<>();
        if (storeFile.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(storeFile))) {
                tables = (LinkedHashMap<String, LinkedHashMap<String, HashMap<String, Object>>>) in.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    static synchronized LinkedHashMap<String, HashMap<String, Object>> table(String name) {
        LinkedHashMap<String, HashMap<String, Object>> table = tables.get(name);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(name, table);
        }
        return table;
    }

    static synchronized String insert(String tableName, HashMap<String, Object> row) {
        String objectId = UUID.randomUUID().toString().replace("-", "").substring(0, 10);
        table(tableName).put(objectId, row);
        persist();
        return objectId;
    }

    static synchronized boolean update(String tableName, String objectId, Map<String, Object> values) {
        HashMap<String, Object> row = objectId == null ? null : table(tableName).get(objectId);
        if (row == null) {
            return false;
        }
        row.putAll(values);
        persist();
        return true;
    }

    static synchronized boolean delete(String tableName, String objectId) {
        boolean removed = objectId != null && table(tableName).remove(objectId) != null;
        persist();
        return removed;
    }

    private static void persist() {
        if (storeFile == null) {
            return;
        }
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(storeFile))) {
            out.writeObject(tables);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The table class T of a listener written as an anonymous subclass, e.g. new FindListener<PayUser>() {...}.
     */
    @SuppressWarnings("unchecked")
    static <T> Class<T> typeOf(Object listener) {
        return (Class<T>) ((ParameterizedType) listener.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * The non-null fields of an object, by field name (its columns).
     */
    static HashMap<String, Object> columns(Object object) {
        HashMap<String, Object> values = new HashMap<>();
        try {
            for (Class<?> c = object.getClass(); c != BmobObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(object);
                    if (value != null) {
                        values.put(field.getName(), value);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    static <T> T toObject(Class<T> type, String objectId, Map<String, Object> row) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T object = constructor.newInstance();
            for (Class<?> c = type; c != BmobObject.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (row.containsKey(field.getName()) && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(object, row.get(field.getName()));
                    }
                }
            }
            ((BmobObject) object).setObjectId(objectId);
            return object;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
