/*
 * Keeps text and ZBar type passed in, typeOf mapping ZXing formats, rather than reading them from
 * native ZBar memory.
 */
package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;

/**
 * Stand-in for ZBar's Symbol (net.sourceforge.zbar, not served by any package registry): one
 * decoded barcode, its text and its ZBar symbol type.
 */
public class Symbol {
    public static final int NONE = 0;

    private final String data;
    private final int type;

    Symbol(String data, int type) {
        this.data = data;
        this.type = type;
    }

    public String getData() {
        return data;
    }

    public int getType() {
        return type;
    }

    /**
     * ZBar's symbol type number for a ZXing format; NONE for the formats ZBar does not read.
     */
    static int typeOf(BarcodeFormat format) {
        switch (format) {
            case EAN_8: return 8;
            case UPC_E: return 9;
            case UPC_A: return 12;
            case EAN_13: return 13;
            case ITF: return 25;
            case RSS_14: return 34;
            case RSS_EXPANDED: return 35;
            case CODABAR: return 38;
            case CODE_39: return 39;
            case PDF_417: return 57;
            case QR_CODE: return 64;
            case CODE_93: return 93;
            case CODE_128: return 128;
            default: return NONE;
        }
    }
}
