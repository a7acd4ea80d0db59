/*
 * Puts a table inside a scroll pane whose colours match the table, with a vertical scroll bar that
 * is always shown, inside a border-layout panel with a 100×100 minimum size.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.EmptyBorder;

class TGFS_TTicketSelectionPanel extends JPanel {
   public TGFS_TTicketSelectionPanel(JTable table) {
      JScrollPane scrollPane = new BG_TScrollPane(table);
      // Only macOS and the Windows 7 look and feel lose the scroll pane border. Other looks keep
      // their default border.
      if (BG_TSystem.MAC_OS_X) {
         scrollPane.setBorder(new EmptyBorder( 0, 0, 0, 0 ));
      } else if (BG_TSystem.useWindows7LookAndFeel()) {
         scrollPane.setBorder(new EmptyBorder( 0, 0, 0, 0 ));
      }

      scrollPane.setBackground(table.getBackground());
      scrollPane.setForeground(table.getForeground());
      // Always shown, so the column width does not jump when rows overflow.
      scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
      JPanel panel = new JPanel(new BorderLayout());
      panel.setBackground(table.getBackground());
      panel.add("Center", scrollPane);
      // The viewport takes the table background, so the empty area below the last row matches the
      // table.
      scrollPane.getViewport().setBackground(table.getBackground());
      this.setLayout(new BorderLayout());
      this.setMinimumSize(new Dimension(100, 100));
      this.add("Center", panel);
   }
}
