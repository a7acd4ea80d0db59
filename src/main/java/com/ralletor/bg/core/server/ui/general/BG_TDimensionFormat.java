/*
 * Formats a width and height as "W x H", multiplying each by a fixed scale, formatting it with a
 * replaceable NumberFormat and appending an optional suffix. Example: scale 0.5 and suffix " px"
 * turn 200x100 into "100 x 50 px". Parsing is not supported.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.geom.Dimension2D;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;

public class BG_TDimensionFormat extends Format {
    private double mScale;
    private String mSuffix;
    private NumberFormat mNumberFormat;

    public BG_TDimensionFormat() {
        this(1, null);
    }

    public BG_TDimensionFormat(double scale, String suffix) {
        mScale = scale;
        mSuffix = suffix;
        // The default-locale number format, so grouping and decimal marks follow the locale, e.g.
        // 1500 prints as "1,500" in an English locale.
        mNumberFormat = DecimalFormat.getInstance();
    }

    public void setNumberFormat(NumberFormat nf) {
        mNumberFormat = nf;
    }

    public String format(double width, double height) {
        width *= mScale;
        height *= mScale;
        StringBuilder sb = new StringBuilder();
        sb.append(mNumberFormat.format(width));
        sb.append(" x ");
        sb.append(mNumberFormat.format(height));

        // A null suffix adds nothing, so the no-argument constructor gives plain "W x H".
        if (mSuffix != null) {
            sb.append(mSuffix);
        }

        return sb.toString();
    }

    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        // Any object that is not a Dimension2D appends nothing, and the buffer comes back
        // unchanged.
        if (obj instanceof Dimension2D) { // includes Dimension
            Dimension2D d = (Dimension2D)obj;
            toAppendTo.append(format(d.getWidth(), d.getHeight()));
        }

        return toAppendTo;
    }

    public Object parseObject(String source, ParsePosition pos) {
        // Always throws, so the inherited parseObject(String) also fails.
        throw new UnsupportedOperationException();
    }
}
