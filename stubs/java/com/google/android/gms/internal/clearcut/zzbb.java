// Stand-in for com.google.android.gms.internal.clearcut.zzbb (play-services-clearcut 17.0.0):
// an immutable byte string (ByteString).
package com.google.android.gms.internal.clearcut;

import java.util.Arrays;

public final class zzbb {
    public static final zzbb zzfi = new zzbb(new byte[0]);

    private final byte[] bytes;

    private zzbb(byte[] bytes) {
        this.bytes = bytes;
    }

    public static zzbb zzf(String text) {
        return new zzbb(text.getBytes(zzci.UTF_8));
    }

    public static zzbb zzb(byte[] bytes, int offset, int length) {
        return new zzbb(Arrays.copyOfRange(bytes, offset, offset + length));
    }

    public byte zzj(int index) {
        return bytes[index];
    }

    public int size() {
        return bytes.length;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof zzbb && Arrays.equals(bytes, ((zzbb) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
