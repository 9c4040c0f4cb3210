// Stand-in for com.google.android.gms.internal.clearcut.zzco (play-services-clearcut 17.0.0):
// InvalidProtocolBufferException and its factories.
package com.google.android.gms.internal.clearcut;

import java.io.IOException;

public class zzco extends IOException {
    public zzco(String message) {
        super(message);
    }

    public static zzco zzbl() {
        return new zzco("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
    }

    public static zzco zzbm() {
        return new zzco("Protocol message contained an invalid tag (zero).");
    }

    public static zzco zzbo() {
        return new zzco("Failed to parse the message.");
    }

    public static zzco zzbp() {
        return new zzco("Protocol message had invalid UTF-8.");
    }
}
