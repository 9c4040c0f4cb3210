// Stand-in for com.google.android.gms.internal.clearcut.zzfz (play-services-clearcut 17.0.0):
// the nano protocol message base (MessageNano).
package com.google.android.gms.internal.clearcut;

public abstract class zzfz {
}
