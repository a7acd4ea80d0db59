/*
 * Renders table cells with their text aligned to the trailing edge, which is the right edge in
 * left-to-right layouts.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.monitor;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

class RightTableCellRenderer extends DefaultTableCellRenderer {
    private static final long serialVersionUID = 1L;
	protected RightTableCellRenderer() {
           super();
           setHorizontalAlignment(SwingConstants.TRAILING);
       }
}
