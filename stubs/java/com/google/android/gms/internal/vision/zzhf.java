// Stand-in for com.google.android.gms.internal.vision.zzhf (the vision library's protobuf runtime):
// a protocol message (MessageLite); zzfb() gives its default instance.
package com.google.android.gms.internal.vision;

public interface zzhf {
    zzhf zzfb();
}
