/* Stand-in for the EaseMob chat SDK 2.x: listener of the IM connection. */
package com.easemob;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
