/*
 * Keeps the on-screen aspect in one public static field and cycles it. CameraManager.makePhoto
 * reads currentRate when cropping photos.
 */
package net.prisario.config;

/**
 * The aspect shown on screen: full screen, 4:3 or square.
 */
public class RateHelper {
    public static final int RATE_FULL = 0;
    public static final int RATE_RECT = 1;
    public static final int RATE_SQUARE = 2;

    public static int currentRate = RATE_FULL;

    /**
     * Steps full -> 4:3 -> square -> full and tells the callback the new rate.
     */
    public static void switchRate(RateCallback callback) {
        // For example, from RATE_SQUARE, (2 + 1) % 3 = 0 goes back to full.
        currentRate = (currentRate + 1) % 3;
        if (currentRate == RATE_RECT) {
            callback.onRect();
        } else if (currentRate == RATE_SQUARE) {
            callback.onSquare();
        } else {
            callback.onFull();
        }
    }
}
