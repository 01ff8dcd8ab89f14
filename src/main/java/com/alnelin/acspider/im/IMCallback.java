/*
 * Receives the outcome of an asynchronous IM operation: success, progress or error.
 */
package com.alnelin.acspider.im;

public interface IMCallback {
    void onSuccess();

    void onProgress(int progress, Object status);


    void onError(int code, Object message);
}
