/*
 * Sends a text message through the platform SMS manager and reports success as a boolean.
 * isSmsSupported returns true unconditionally.
 */
package com.jalrorel.game.sexxonix;

import android.telephony.gsm.SmsManager;

public final class SmsSender {

    public static boolean isSmsSupported() {
        return true;
    }

    public static boolean sendSms(String destPort, String payload) {
        boolean sent = false;
        try {
            SmsManager mgr = SmsManager.getDefault();
            // Any exception from the send leaves sent false, so callers get false instead of an
            // exception.
            mgr.sendTextMessage(destPort, null, payload, null, null);
            sent = true;
        } catch (Exception e) {
            // ignore
        }
        return sent;
    }
}
