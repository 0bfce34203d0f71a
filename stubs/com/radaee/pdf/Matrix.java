// Plain stand-in for the commercial renderer's Matrix that lets the reader run here: it maps a
// page point (x, y) to the bitmap point (scaleX * x + translateX, scaleY * y + translateY).
package com.radaee.pdf;

public class Matrix {
    final float sx, sy, tx, ty;

    public Matrix(float scaleX, float scaleY, float translateX, float translateY) {
        sx = scaleX;
        sy = scaleY;
        tx = translateX;
        ty = translateY;
    }

    /** Nothing to free: the matrix holds no native memory. */
    public void Destroy() {
    }
}
