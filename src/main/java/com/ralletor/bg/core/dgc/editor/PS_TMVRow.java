package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.util.ArrayList;

/**
 * A row of the measurement verification tables: one line of right-aligned text cells across,
 * as a row of the measurement report.
 */
class PS_TMVRow extends PS_TMRRow {

    public PS_TMVRow(ArrayList<String> values,
                     int vhGap,
                     int vhPrefSize) {
        super(values, vhGap, vhPrefSize);
    }

    public PS_TMVRow(ArrayList<String> values,
                     Color fg,
                     int vhGap,
                     int vhPrefSize) {
        super(values, fg, vhGap, vhPrefSize);
    }
}
