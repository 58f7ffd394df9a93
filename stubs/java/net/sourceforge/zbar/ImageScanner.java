package net.sourceforge.zbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for ZBar's ImageScanner (net.sourceforge.zbar, whose native decoder no package
 * registry serves): scanImage hands the grey frame to ZXing core, which reads at most one
 * barcode a frame, in any format that has a ZBar symbol type.
 */
public class ImageScanner {
    private final EnumSet<BarcodeFormat> enabled = EnumSet.noneOf(BarcodeFormat.class);
    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet(new ArrayList<Symbol>());

    public ImageScanner() {
        setConfig(Symbol.NONE, Config.ENABLE, 1);
    }

    /**
     * ENABLE switches the formats of symbol (Symbol.NONE: all of them) on (value 1) or off (0).
     * ZXing picks its own scan lines, so X_DENSITY and Y_DENSITY change nothing.
     */
    public void setConfig(int symbol, int config, int value) {
        if (config != Config.ENABLE) {
            return;
        }
        for (BarcodeFormat format : BarcodeFormat.values()) {
            int type = Symbol.typeOf(format);
            if (type != Symbol.NONE && (symbol == Symbol.NONE || symbol == type)) {
                if (value != 0) {
                    enabled.add(format);
                } else {
                    enabled.remove(format);
                }
            }
        }
    }

    /**
     * Decodes image and keeps what it found for getResults; returns the number of symbols found.
     */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        if (!enabled.isEmpty()) {
            Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            hints.put(DecodeHintType.POSSIBLE_FORMATS, enabled);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                    image.data, image.width, image.height, 0, 0, image.width, image.height, false)));
            try {
                Result result = reader.decode(bitmap, hints);
                found.add(new Symbol(result.getText(), Symbol.typeOf(result.getBarcodeFormat())));
            } catch (ReaderException e) {
                // No barcode in this frame.
            }
        }
        results = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
