// Stands in for the Bmob SDK (cn.bmob.v3), a cloud database that can't be had here: queries on the in-process
// store of Bmob.java. The table is the class T of the listener the caller writes.
package cn.bmob.v3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.QueryListener;

public class BmobQuery<T> {

    private final Map<String, Object> whereEqualTo = new LinkedHashMap<>();
    private int limit = -1;

    public void addWhereEqualTo(String key, Object value) {
        whereEqualTo.put(key, value);
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void getObject(final String objectId, final QueryListener<T> listener) {
        final Class<T> type = Bmob.typeOf(listener);
        Bmob.post(new Runnable() {
            @Override
            public void run() {
                T object = null;
                synchronized (Bmob.class) {
                    HashMap<String, Object> row = objectId == null ? null : Bmob.table(type.getSimpleName()).get(objectId);
                    if (row != null) {
                        object = Bmob.toObject(type, objectId, row);
                    }
                }
                listener.done(object, object == null ? BmobObject.notFound(objectId) : null);
            }
        });
    }

    public void findObjects(final FindListener<T> listener) {
        final Class<T> type = Bmob.typeOf(listener);
        Bmob.post(new Runnable() {
            @Override
            public void run() {
                List<T> result = new ArrayList<>();
                synchronized (Bmob.class) {
                    for (Map.Entry<String, HashMap<String, Object>> row : Bmob.table(type.getSimpleName()).entrySet()) {
                        if (limit >= 0 && result.size() >= limit) {
                            break;
                        }
                        if (matches(row.getValue())) {
                            result.add(Bmob.toObject(type, row.getKey(), row.getValue()));
                        }
                    }
                }
                listener.done(result, null);
            }
        });
    }

    private boolean matches(Map<String, Object> row) {
        for (Map.Entry<String, Object> condition : whereEqualTo.entrySet()) {
            Object value = row.get(condition.getKey());
            // Java equals decides a match, so an Integer 5 misses a stored Long 5, which the Bmob
            // cloud, comparing JSON numbers, would match; a missing or null value never matches.
            if (value == null || !value.equals(condition.getValue())) {
                return false;
            }
        }
        return true;
    }
}
