// Stand-in for com.google.firebase.messaging.zzb (firebase-messaging): reads a message's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

public final class zzb {
    // Whether the message carries a notification to display.
    public static boolean zzh(Bundle extras) {
        return "1".equals(extras.getString("gcm.n.e")) || "1".equals(extras.getString("gcm.notification.e"));
    }
}
