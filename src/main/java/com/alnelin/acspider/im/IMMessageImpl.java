/*
 * Wraps an EaseMob EMMessage behind the app's IMMessage interface, keeping it in one replaceable
 * field.
 */
package com.alnelin.acspider.im;

import com.easemob.chat.EMMessage;

public class IMMessageImpl implements IMMessage {
    private EMMessage mEMMessage;

    public IMMessageImpl(EMMessage message) {
        setEMMessage(message);
    }

    public EMMessage getEMMessage() {
        return mEMMessage;
    }

    public void setEMMessage(EMMessage message) {
        mEMMessage = message;
    }
}
