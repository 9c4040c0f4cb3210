// Stand-in for com.google.android.gms.internal.clearcut.zzci (play-services-clearcut 17.0.0):
// protobuf's Internal constants.
package com.google.android.gms.internal.clearcut;

import java.nio.charset.Charset;

public final class zzci {
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
