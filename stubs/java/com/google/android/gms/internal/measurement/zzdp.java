// Stand-in for com.google.android.gms.internal.measurement.zzdp (play-services-measurement-impl 17.0.0):
// an immutable byte string (ByteString).
package com.google.android.gms.internal.measurement;

import java.util.Arrays;

public final class zzdp {
    public static final zzdp zzadh = new zzdp(new byte[0]);

    private final byte[] bytes;

    private zzdp(byte[] bytes) {
        this.bytes = bytes;
    }

    public static zzdp zzdq(String text) {
        return new zzdp(text.getBytes(zzez.UTF_8));
    }

    public static zzdp zzb(byte[] bytes, int offset, int length) {
        return new zzdp(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    public byte zzaq(int index) {
        return bytes[index];
    }

    public int size() {
        return bytes.length;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof zzdp && Arrays.equals(bytes, ((zzdp) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
