package org.telegram.utils.file.pkpass;

import android.graphics.Bitmap;

/** A pass read by PkPassParser. */
public class PkPass {

    public static class Field {
        public String key;
        public String label;
        public String value;
        /** 0 natural, 1 left, 2 center, 3 right. */
        public int align;
    }

    /** The manifest's SHA-1 sums match the files. */
    public boolean manifestValid;
    public boolean voided;
    public String organizationName;
    public String description;
    public String logoText;
    public int backgroundColor;
    public int foregroundColor;
    public int labelColor;
    /** 0 generic, 1 boarding pass, 2 event ticket, 3 coupon, 4 store card. */
    public int style;
    public String transitType;
    public Field[] headerFields;
    public Field[] primaryFields;
    public Field[] secondaryFields;
    public Field[] auxiliaryFields;
    public Field[] backFields;
    public Bitmap icon;
    public Bitmap logo;
    public Bitmap strip;
    public Bitmap thumbnail;
    public Bitmap background;
    public Bitmap footer;
    /** One opaque pixel per set module. */
    public Bitmap barcode;
    /** 1 QR, 2 PDF417, 3 Aztec, 4 Code 128. */
    public int barcodeFormat;
    public String barcodeAltText;
}
