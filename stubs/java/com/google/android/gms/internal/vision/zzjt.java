// Stand-in for com.google.android.gms.internal.vision.zzjt (the vision library's protobuf runtime):
// the nano protocol message base (MessageNano).
package com.google.android.gms.internal.vision;

public abstract class zzjt {
}
