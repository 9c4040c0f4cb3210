// Stand-in for com.google.android.gms.internal.vision.zzg (play-services-vision): the handle of the
// barcode detector engine, made with its context and options. The engine itself is ZXing, used by
// com.google.android.gms.vision.barcode.BarcodeDetector.
package com.google.android.gms.internal.vision;

import android.content.Context;

public class zzg {
    private final zze options;

    public zzg(Context context, zze options) {
        this.options = options;
    }

    public zze getOptions() {
        return options;
    }
}
