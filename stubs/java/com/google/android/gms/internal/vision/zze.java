// Stand-in for com.google.android.gms.internal.vision.zze (play-services-vision): the barcode
// detector's options. zzbn is a bitmask of Barcode format constants; 0 means every format.
package com.google.android.gms.internal.vision;

public class zze {
    public int zzbn;
}
