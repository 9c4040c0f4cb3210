// Stand-in for com.google.android.gms.internal.clearcut.zzay (play-services-clearcut 17.0.0):
// the registers the array decoders return values in.
package com.google.android.gms.internal.clearcut;

public final class zzay {
    public int zzfd;
    public long zzfe;
    public Object zzff;
}
