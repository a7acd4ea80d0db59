package com.ralletor.bg.core.expose.Frip2JDF.fph;

/**
 * Patch: a rectangle given by two opposite corners
 */
class Patch {
    int mX0, mY0; // first corner
    int mX1, mY1; // opposite corner

    /**
     * Absolute values make corner order irrelevant: (10,5) and (2,8) give width 8, height 3.
     */
    int getWidth() {
        return Math.abs(mX1 - mX0);
    }
    int getHeight() {
        return Math.abs(mY1 - mY0);
    }
}
