// Stand-in for com.google.android.gms.internal.measurement.zzfi (play-services-measurement-impl 17.0.0):
// InvalidProtocolBufferException and its factories.
package com.google.android.gms.internal.measurement;

import java.io.IOException;

public class zzfi extends IOException {
    public zzfi(String message) {
        super(message);
    }

    public static zzfi zzut() {
        return new zzfi("While parsing a protocol message, the input ended unexpectedly in the middle of a field.  This could mean either that the input has been truncated or that an embedded message misreported its own length.");
    }

    public static zzfi zzuu() {
        return new zzfi("CodedInputStream encountered an embedded string or message which claimed to have negative size.");
    }

    public static zzfi zzuw() {
        return new zzfi("Protocol message contained an invalid tag (zero).");
    }

    public static zzfi zzva() {
        return new zzfi("Failed to parse the message.");
    }

    public static zzfi zzvb() {
        return new zzfi("Protocol message had invalid UTF-8.");
    }
}
