// Stands in for the Bmob SDK (cn.bmob.v3): answer of BmobQuery.findObjects, on the main thread.
// T, the table's class, is read from the anonymous subclass the caller writes.
package cn.bmob.v3.listener;

import java.util.List;

import cn.bmob.v3.exception.BmobException;

public abstract class FindListener<T> {
    public abstract void done(List<T> list, BmobException e);
}
