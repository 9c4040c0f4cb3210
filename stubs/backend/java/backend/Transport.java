// Part of the backend stand-in (see Backend.java): writes the server's binary transport streams,
// which the app reads with com.ralrevo.esda.transport.TransportReader. Big-endian; strings and
// byte arrays are an int32 length then the bytes; each CRC field holds the CRC32 of every byte
// written before it.
package backend;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

import org.locationtech.jts.io.WKBWriter;

final class Transport {

    static final int MAP_TILE = 1, DATA_UPDATE = 2;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final CRC32 crc = new CRC32();
    private final DataOutputStream out = new DataOutputStream(new CheckedOutputStream(bytes, crc));

    /** "sam6", a 16-bit header checksum (the low half of the magic's CRC32), the message type. */
    Transport(int messageType) throws IOException {
        out.write(new byte[] {'s', 'a', 'm', '6'});
        out.writeShort((int) crc.getValue());
        out.writeShort(messageType);
    }

    void bytes(byte[] b) throws IOException {
        if (b == null) {
            out.writeInt(-1);
        } else {
            out.writeInt(b.length);
            out.write(b);
        }
    }

    void string(String s) throws IOException {
        bytes(s == null ? null : s.getBytes(StandardCharsets.UTF_8));
    }

    void crc() throws IOException {
        out.writeInt((int) crc.getValue());
    }

    byte[] toByteArray() throws IOException {
        out.flush();
        return bytes.toByteArray();
    }

    /**
     * Features stream: per feature type used, A0 flags typeId name color, then its features as
     * A1 fid wkb description attr [B2 color] [B5 symbol] BF; AE crc after each type, AF crc at the end.
     */
    static byte[] features(Map<Integer, Data.FeatureType> types, List<Data.Feature> features) throws IOException {
        Transport t = new Transport(DATA_UPDATE);
        WKBWriter wkb = new WKBWriter(2);
        for (Data.FeatureType type : types.values()) {
            boolean first = true;
            for (Data.Feature f : features) {
                if (f.typeId != type.id) {
                    continue;
                }
                if (first) {
                    t.out.writeByte(0xA0);
                    t.out.writeByte(type.flags);
                    t.out.writeInt(type.id);
                    t.string(type.name);
                    t.string(type.color);
                    first = false;
                }
                t.out.writeByte(0xA1);
                t.out.writeInt(f.fid);
                t.bytes(wkb.write(f.geom));
                t.string(f.description);
                t.string(f.attr);
                if (type.color != null && type.color.matches("#[0-9A-Fa-f]{6}")) {
                    t.out.writeByte(0xB2);
                    t.out.writeInt(0xFF000000 | Integer.parseInt(type.color.substring(1), 16));
                }
                if (type.symbol != null && !type.symbol.isEmpty() && f.geom.getDimension() == 0) {
                    t.out.writeByte(0xB5);
                    t.string(type.symbol);
                }
                t.out.writeByte(0xBF);
            }
            if (!first) {
                t.out.writeByte(0xAE);
                t.crc();
            }
        }
        t.out.writeByte(0xAF);
        t.crc();
        return t.toByteArray();
    }

    /** One tile record of a tiles stream: z x y image hash crc. */
    void tile(int z, int x, int y, byte[] image, byte[] hash) throws IOException {
        out.writeInt(z);
        out.writeInt(x);
        out.writeInt(y);
        bytes(image);
        bytes(hash);
        crc();
    }
}
