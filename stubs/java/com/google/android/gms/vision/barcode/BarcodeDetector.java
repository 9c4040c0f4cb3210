// Stand-in for com.google.android.gms.vision.barcode.BarcodeDetector (play-services-vision). The
// detector engine cannot be had; this one decodes each frame with ZXing, looking only for the
// formats of its format mask (Builder.setBarcodeFormats; 0 means every format), and reports every
// code it finds, with its text as rawValue and displayValue.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class BarcodeDetector extends Detector<Barcode> {
    // Barcode format bits and the ZXing formats they stand for, side by side.
    private static final int[] FORMATS = {
            Barcode.CODE_128, Barcode.CODE_39, Barcode.CODE_93, Barcode.CODABAR, Barcode.DATA_MATRIX,
            Barcode.EAN_13, Barcode.EAN_8, Barcode.ITF, Barcode.QR_CODE, Barcode.UPC_A, Barcode.UPC_E,
            Barcode.PDF417, Barcode.AZTEC};
    private static final BarcodeFormat[] ZXING_FORMATS = {
            BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODABAR,
            BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
            BarcodeFormat.QR_CODE, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.PDF_417,
            BarcodeFormat.AZTEC};

    private final int formatMask;

    private BarcodeDetector(int formatMask) {
        this.formatMask = formatMask;
    }

    @Override
    public SparseArray<Barcode> detect(Frame frame) {
        List<BarcodeFormat> possibleFormats = new ArrayList<>();
        for (int i = 0; i < FORMATS.length; i++) {
            if (formatMask == Barcode.ALL_FORMATS || (formatMask & FORMATS[i]) != 0) {
                possibleFormats.add(ZXING_FORMATS[i]);
            }
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, possibleFormats);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(frame.getWidth(), frame.getHeight(), frame.getPixels())));

        SparseArray<Barcode> barcodes = new SparseArray<>();
        if (possibleFormats.isEmpty()) {
            return barcodes;
        }
        Result[] results;
        try {
            results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(image, hints);
        } catch (NotFoundException e) {
            return barcodes;
        }
        for (Result result : results) {
            Barcode barcode = new Barcode();
            // The real detector also reports each code's value format and corner points; only the
            // format and the two text values are set here.
            barcode.format = FORMATS[indexOf(result.getBarcodeFormat())];
            barcode.rawValue = result.getText();
            barcode.displayValue = result.getText();
            barcodes.append(barcodes.size(), barcode);
        }
        return barcodes;
    }

    public static class Builder {
        private int formatMask = Barcode.ALL_FORMATS;

        /**
         * The context is ignored here; the real builder keeps it to create the detector.
         */
        public Builder(Context context) {
        }

        // A bitmask of Barcode format constants.
        public Builder setBarcodeFormats(int formats) {
            this.formatMask = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formatMask);
        }
    }

    private static int indexOf(BarcodeFormat format) {
        for (int i = 0; i < ZXING_FORMATS.length; i++) {
            if (ZXING_FORMATS[i] == format) {
                return i;
            }
        }
        throw new IllegalArgumentException("Not a requested format: " + format);
    }
}
