/*
 * Callback taking an int message code and its Bundle payload.
 */
package net.elnolor.ui;

import android.os.Bundle;

public interface MessageHandler {
    public void handleMessage(int what, Bundle data);
}
