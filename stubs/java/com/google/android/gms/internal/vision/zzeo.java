// Stand-in for com.google.android.gms.internal.vision.zzeo (the vision library's protobuf runtime):
// an immutable byte string (ByteString).
package com.google.android.gms.internal.vision;

import java.nio.charset.Charset;
import java.util.Arrays;

public final class zzeo {
    public static final zzeo zzrx = new zzeo(new byte[0]);

    private final byte[] bytes;

    private zzeo(byte[] bytes) {
        this.bytes = bytes;
    }

    public static zzeo zzl(String text) {
        return new zzeo(text.getBytes(Charset.forName("UTF-8")));
    }

    public byte zzai(int index) {
        return bytes[index];
    }

    public int size() {
        return bytes.length;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof zzeo && Arrays.equals(bytes, ((zzeo) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
