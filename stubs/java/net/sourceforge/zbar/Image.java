package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's Image (net.sourceforge.zbar, not served by any package registry): a frame
 * for ImageScanner. The format is ZBar's fourcc; the stand-in reads "Y800", one grey byte a pixel
 * row by row, which is also the start of an NV21 camera frame.
 */
public class Image {
    final int width;
    final int height;
    byte[] data;

    /**
     * The format argument is ignored here, while ZBar's Image keeps it.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
