/* Stand-in for the EaseMob chat SDK 2.x: body of a command (pass-through) message. */
package com.easemob.chat;

public class CmdMessageBody extends MessageBody {
    public String action;

    public CmdMessageBody(String action) {
        this.action = action;
    }
}
