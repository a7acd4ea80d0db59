/*
 * Shows the queues from a TM_TQueueTableModel as a single-column, headerless list in which one row
 * at a time can be selected. Each row's TM_TQueue is drawn by a text renderer with the queue name
 * and an icon that is faded when the queue is held.
 */
package com.ralletor.bg.core.server.monitor.application.view;

import com.ralletor.bg.core.server.monitor.application.TM_TQueue;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class TM_TQueueTable extends BG_TTable {

    public TM_TQueueTable(TM_TQueueTableModel aModel) {
        super(aModel);

        setRowHeight(getRowHeight() + 4);

        // Allow only a single row to be selected
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
        setTableHeader(null);

        // Set up the queue name renderer
        TableColumnModel columnModel = getColumnModel();
        TableColumn column = columnModel.getColumn(0);
        // Column 0 is the model's only column; the formatter and the icon provider both receive
        // the TM_TQueue stored in the cell.
        column.setCellRenderer(new BG_TTextTableRenderer(new QueueNameFormatter(), new QueueIconProvider()));

        selectColumnHeader(0);
    }


    private static class QueueNameFormatter implements BG_IFormatter<TM_TQueue> {

        public String getString(TM_TQueue aQueue) {
            return aQueue.QueueName();
        }
    }


    private static class QueueIconProvider implements BG_IIconProvider<TM_TQueue> {

        private Icon mIcon;
        private Icon mHoldIcon;

        /**
         * Builds the hold icon once: the view_queues image is copied into a buffer with alpha and
         * covered with white at alpha 128 of 255, about half opacity. The SrcAtop rule keeps the
         * buffer's own alpha, so only visible pixels are lightened and transparent ones stay
         * transparent.
         */
        public QueueIconProvider() {
            BG_TImageIcon icon = BG_TImageIcon.LoadImageFor("view_queues");
            // Create the 'hold' icon
            BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_4BYTE_ABGR);
            Graphics2D g = image.createGraphics();
            g.drawImage(icon.getImage(), 0, 0, null);
            g.setComposite(AlphaComposite.SrcAtop);
            g.setColor(new Color(255,255,255, 128));
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.dispose();

            mIcon = icon;
            mHoldIcon = new ImageIcon(image);
        }

        public Icon getIcon(TM_TQueue aQueue) {
            // Held queues get the faded copy, all others the plain icon.
            return aQueue.OnHold() ? mHoldIcon : mIcon;
        }

        public Icon getPrototypeIcon() {
            return mIcon;
        }
    }
}
