/*
 * Enumerates the four corners of a rectangle, one constant per corner.
 */
package com.melmeno.scannerpro.cardscanner.cropper;

public enum CropPosition {
    TOP_LEFT,
    TOP_RIGHT,
    BOTTOM_LEFT,
    BOTTOM_RIGHT
}
