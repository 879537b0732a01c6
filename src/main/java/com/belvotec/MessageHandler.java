/*
 * Applies status-text updates on the handler's thread: each message's bundle gives the visibility
 * under "viz" and the text under "text" for montageView.statusText.
 */
package com.belvotec;

import android.os.Handler;
import android.os.Message;

class MessageHandler extends Handler {
    final MontageView montageView;

    MessageHandler(MontageView view) {
        this.montageView = view;
    }

    public void handleMessage(Message msg) {
        this.montageView.statusText.setVisibility(msg.getData().getInt("viz"));
        this.montageView.statusText.setText(msg.getData().getString("text"));
    }
}
