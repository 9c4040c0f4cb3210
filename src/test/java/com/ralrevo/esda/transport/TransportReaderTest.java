/*
 * Builds byte streams by hand with a DataOutputStream and checks how TransportReader decodes them.
 * The first test covers the header, the message type, and a feature-type block whose features
 * become ContentValues rows in ProcessFeatures. The second covers the errors raised for bad
 * lengths, codes and fields. Each case writes into the shared bytes buffer through out, and
 * reader() takes a snapshot of it, so a case must be fully written before reader() is called;
 * bytes.reset() starts the next case.
 */
package com.ralrevo.esda.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;

import com.ralrevo.workbench_prod_esda_mobile.ProcessFeatures;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.io.WKBWriter;
import org.locationtech.jts.io.WKTReader;

import host.AppTestRunner;

@RunWith(AppTestRunner.class)
public class TransportReaderTest {

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final DataOutputStream out = new DataOutputStream(bytes);

    /**
     * Writes a length-prefixed UTF-8 string: a four-byte big-endian byte count, then the bytes, so
     * "Pole" becomes length 4 followed by four bytes. Null is written as length -1 with no bytes,
     * which readByteArrayWithLength turns back into null.
     */
    private void str(String s) throws IOException {
        if (s == null) {
            out.writeInt(-1);
            return;
        }
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }

    /**
     * Writes one feature record in the order the reader consumes it: marker byte, id, WKB length
     * and bytes, the name "Pole <fid>", the "{}" text, one field code, then the end byte. The
     * geometry goes from WKT through JTS to WKB so that cases can be written as readable shapes.
     */
    private void feature(int fid, String wkt, int field) throws Exception {
        byte[] wkb = new WKBWriter().write(new WKTReader(new GeometryFactory()).read(wkt));
        out.writeByte(0xA1);
        out.writeInt(fid);
        out.writeInt(wkb.length);
        out.write(wkb);
        str("Pole " + fid);
        str("{}");
        out.writeByte(field);
        // Only this code is followed by a string here, and the first test reads that string back
        // as symbolname; other codes are written with nothing after them.
        if (field == 0xB5) {
            str("pole");
        }
        out.writeByte(0xBF);
    }

    private TransportReader reader() {
        return new TransportReader(new ByteArrayInputStream(bytes.toByteArray()));
    }

    @Test
    public void featureStreamBecomesRowsAndDropsInvalidGeometry() throws Exception {
        out.write(TransportReader.HEADER);
        out.writeShort(0);
        out.writeShort(MessageType.DATA_UPDATE.value);
        out.writeByte(0xA0);
        out.writeByte(0x02);
        out.writeInt(4);
        str("Pole");
        str("#ff0000");
        feature(7, "POINT (-74.0 40.7)", 0xB5);
        // The ring's edges cross (0 0 to 1 1, then 1 0 to 0 1), so this polygon is invalid and the
        // reader drops it, leaving a single feature row.
        feature(8, "POLYGON ((0 0, 1 1, 1 0, 0 1, 0 0))", 0xB5);
        out.writeByte(0xAF);
        out.writeInt(0);

        TransportReader reader = reader();
        reader.readAndVerifyHeader();
        assertEquals(MessageType.DATA_UPDATE, reader.readMessageType());
        // Every row built from this stream carries "101" as its datakey.
        ProcessFeatures features = new ProcessFeatures("101");
        reader.readFeatureStream(features);

        ContentValues type = features._mapFeatureTypes.get(0);
        assertEquals("Pole", type.getAsString("name"));
        assertEquals(Boolean.TRUE, type.getAsBoolean("isselectable"));
        assertEquals(Boolean.FALSE, type.getAsBoolean("issymboltype"));
        assertEquals(1, features._mapFeatures.size());
        ContentValues row = features._mapFeatures.get(0);
        assertEquals("101", row.getAsString("datakey"));
        // The 4 written as the type id in the block header comes back on each feature row as
        // featuretypeid.
        assertEquals(Integer.valueOf(4), row.getAsInteger("featuretypeid"));
        // JTS writes -74.0 back out as -74.
        assertEquals("POINT (-74 40.7)", row.getAsString("geom"));
        assertEquals("pole", row.getAsString("symbolname"));
    }

    @Test
    public void lengthsAndCodesAreChecked() throws Exception {
        // -1 reads as null; -2 is any other negative length and must throw.
        out.writeInt(-1);
        out.writeInt(-2);
        TransportReader reader = reader();
        assertNull(reader.readByteArrayWithLength());
        assertThrows(TransportException.class, reader::readByteArrayWithLength);

        bytes.reset();
        // 7 is not the value of any MessageType, so readMessageType throws.
        out.writeShort(7);
        assertThrows(TransportException.class, reader()::readMessageType);

        bytes.reset();
        feature(9, "POINT (1 2)", 0xB9);
        TransportReader fields = reader();
        assertThrows(TransportException.class, () -> fields.readFeatureStream(new ProcessFeatures("1")));
    }
}
