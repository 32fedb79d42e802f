// Stand-in for com.huawei.hmf.tasks.OnFailureListener of Huawei HMS Core (not served here): called on the
// main looper with the exception that ended a Task.
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
