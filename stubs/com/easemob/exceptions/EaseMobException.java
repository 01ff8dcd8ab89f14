/* Stand-in for the EaseMob chat SDK 2.x: failure of an IM call with its error code. */
package com.easemob.exceptions;

public class EaseMobException extends Exception {
    private final int mErrorCode;

    public EaseMobException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
