// Stand-in for com.huawei.hmf.tasks.OnSuccessListener of Huawei HMS Core (not served here): called on the
// main looper with a Task's result.
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
