// Stand-in for com.google.android.gms.internal.vision.zzgf (the vision library's protobuf runtime):
// InvalidProtocolBufferException.
package com.google.android.gms.internal.vision;

import java.io.IOException;

public class zzgf extends IOException {
    public zzgf(String message) {
        super(message);
    }

    public static zzgf zzfp() {
        return new zzgf("Protocol message had invalid UTF-8.");
    }
}
