// Stands in for the Bmob SDK (cn.bmob.v3): answer of BmobQuery.getObject, on the main thread.
// T, the table's class, is read from the anonymous subclass the caller writes.
package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

public abstract class QueryListener<T> {
    public abstract void done(T object, BmobException e);
}
