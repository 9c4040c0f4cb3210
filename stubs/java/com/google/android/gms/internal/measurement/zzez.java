// Stand-in for com.google.android.gms.internal.measurement.zzez (play-services-measurement-impl 17.0.0):
// protobuf's Internal constants.
package com.google.android.gms.internal.measurement;

import java.nio.charset.Charset;

public final class zzez {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
