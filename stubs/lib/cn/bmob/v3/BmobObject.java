// Stands in for the Bmob SDK (cn.bmob.v3), a cloud database that can't be had here: a row of the table named
// after the subclass, saved to, changed in and deleted from the in-process store of Bmob.java.
package cn.bmob.v3;

import java.io.Serializable;
import java.util.HashMap;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

@SuppressWarnings("serial")
public class BmobObject implements Serializable {

    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    private String tableName() {
        return getClass().getSimpleName();
    }

    /**
     * Adds a row of the non-null fields; answers its new objectId.
     */
    public void save(final SaveListener<String> listener) {
        final HashMap<String, Object> row = Bmob.columns(this);
        Bmob.post(new Runnable() {
            @Override
            public void run() {
                objectId = Bmob.insert(tableName(), row);
                if (listener != null) {
                    listener.done(objectId, null);
                }
            }
        });
    }

    public void update(UpdateListener listener) {
        update(objectId, listener);
    }

    /**
     * Sets the non-null fields of this object in the row objectId.
     */
    public void update(final String objectId, final UpdateListener listener) {
        final HashMap<String, Object> values = Bmob.columns(this);
        Bmob.post(new Runnable() {
            @Override
            public void run() {
                boolean found = Bmob.update(tableName(), objectId, values);
                if (listener != null) {
                    listener.done(found ? null : notFound(objectId));
                }
            }
        });
    }

    public void delete(final UpdateListener listener) {
        final String id = objectId;
        Bmob.post(new Runnable() {
            @Override
            public void run() {
                boolean found = Bmob.delete(tableName(), id);
                if (listener != null) {
                    listener.done(found ? null : notFound(id));
                }
            }
        });
    }

    static BmobException notFound(String objectId) {
        return new BmobException(Bmob.OBJECT_NOT_FOUND, "Object not found for " + objectId + ".");
    }
}
