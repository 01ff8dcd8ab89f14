/* Stand-in for the EaseMob chat SDK 2.x (not served by any registry here): callback of an IM call. */
package com.easemob;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
