/*
 * Shows devices in sections by category, ordered by category and then by name, and decorates each
 * row according to the queue state its category's plugin reports: state 1 gets an animated
 * throbber and state 2 a disconnected icon. Queue state changes from the "CDI" and "TAB" plugins
 * reach QueueStateHandler, which switches the renderer's animation on or off and repaints the
 * list. While animated, the throbber notifies DeviceRepaintObserver, which repaints only the rows
 * in state 1. One renderer instance paints every row, so its panel and throbber are reused from
 * row to row.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TCompoundComparator;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSectionHeaderListCellRenderer;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatedList;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TThrobber;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TFocusColor;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.awt.AlphaComposite;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class D_TDevicesListView extends BG_TSeparatedList<DEV_TDevice> {

  // <editor-fold desc="=== Fields ===">
  
  private D_IPluginProvider mPluginProvider;
  /**
   * Kept so the queue state handler can switch animation on the same renderer the list paints
   * with.
   */
  private DeviceListCellRenderer mRenderer;
  
  private QueueStateHandler mQueueStateHandler;
  
  // </editor-fold>

  // <editor-fold desc="=== Construction / destruction ===">
  
  public D_TDevicesListView(D_IPluginProvider pluginProvider,
                            D_TDevicesListModel model) {
    mPluginProvider = pluginProvider;
    
    BG_TCompoundComparator comparator;
    // The category comparator comes first so that devices of one category stay together, and the
    // name comparator orders devices within a category.
    comparator = new BG_TCompoundComparator(D_TDeviceUtilities.createDeviceCategoryComparator(),
                                            D_TDeviceUtilities.createDeviceNameComparator());
    
    mRenderer = new DeviceListCellRenderer();
    
    putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
    setModel(model);
    setCellRenderer(mRenderer);
    setComparator(comparator);
    setSectionHeaderRenderer(new BG_TSectionHeaderListCellRenderer(D_TDeviceUtilities.createDeviceCategoryFormatter()));
    // Uses the same category comparator as the row ordering, so sections appear in the same order
    // as their rows.
    setSectionComparator(D_TDeviceUtilities.createDeviceCategoryComparator());
    
    setIntercellSpacing(new Dimension(0, 1));

    if (BG_TSystem.WINDOWS) {
      // Outlook bar style background on Windows.
      setBackground(BG_TTheme.getOutlookBarBackground());
    }

    // Take care of queue states.
    mQueueStateHandler = new QueueStateHandler();
    // Only these two plugins notify the handler, although rendering asks whichever plugin matches
    // each device's category.
    mPluginProvider.getPlugin("CDI").addQueueStateListener(mQueueStateHandler);
    mPluginProvider.getPlugin("TAB").addQueueStateListener(mQueueStateHandler);
  }

  // </editor-fold>

  // <editor-fold desc="=== Busy indicators ===">
  
  private void repaintBusyIndicators() {
    // Checks every row on each call, so the cost grows with the model size; rows whose category
    // has no plugin are skipped.
    for (int i = 0; i < getModel().getSize(); i++) {
      DEV_TDevice device = getModel().getElementAt(i);
      
      D_IPlugin plugin = mPluginProvider.getPlugin(device.getCategory());
      // Queue state 1: busy
      if ((plugin != null)
          && (plugin.getQueueState(device) == 1)) {
        // getCellBounds(i, i) is the rectangle of this single row, so only that row is repainted.
        repaint(getCellBounds(i, i));
      }
    }
  }

  /**
   * Returns true at the first row in state 1 and false for an empty model.
   */
  private boolean hasBusyIndicators() {
    for (int i = 0; i < getModel().getSize(); i++) {
      DEV_TDevice device = getModel().getElementAt(i);

      D_IPlugin plugin = mPluginProvider.getPlugin(device.getCategory());
      if ((plugin != null)
          && (plugin.getQueueState(device) == 1)) {
        return true;
      }
    }
    
    return false;
  }

  // </editor-fold>

  // <editor-fold desc="=== Inner classes ===">
  
  private class QueueStateHandler implements D_IQueueStateListener {

    @Override
    public void queueStateUpdate(D_TQueueStateEvent event) {
      // Any row may have moved between busy, disconnected and plain, so animation is recomputed
      // and the whole list is repainted.
      mRenderer.setAnimated(hasBusyIndicators());
      repaint();
    }
  }
  
  // Repaints only the cells showing a throbber instead of the whole list.
  private class DeviceRepaintObserver implements Observer {

    @Override
    public void update(Observable o, Object arg) {
      // Called on each throbber notification; only the rows in state 1 are repainted.
      repaintBusyIndicators();
    }
  }
  
  /**
   * Draws a filled circle in the background colour with the mask image cut out of it.
   */
  private class DisconnectedIcon implements Icon {

    private int mSize = 15;
    private Image mDisconnectedImage;
    private Color mBackgroundColor;

    public DisconnectedIcon() {
      mDisconnectedImage = new BG_TImageIcon("disconnected-mask").getImage();
    }

    public void setBackgroundColor(Color color) {
      mBackgroundColor = color;
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
      BufferedImage image;
      Graphics2D g2;
      
      // One pixel larger than mSize, so 16 by 16 for a size of 15; ARGB lets the cut-out area stay
      // transparent.
      image = new BufferedImage(mSize + 1, mSize + 1, BufferedImage.TYPE_INT_ARGB);
      g2 = image.createGraphics();
      try {
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setColor(mBackgroundColor);
        g2.fillOval(0, 0, mSize, mSize);
        // DST_OUT at full alpha clears the circle wherever the mask is opaque, leaving holes in
        // the mask's shape at offset 1.
        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.DST_OUT, 1.0f));
        g2.drawImage(mDisconnectedImage, 1, 1, null);
      }
      finally {
        g2.dispose();
      }
      // The finished image is drawn onto the caller's graphics at the requested position.
      graphics.drawImage(image, x, y, null);
    }

    @Override
    public int getIconWidth() {
      return mSize;
    }

    @Override
    public int getIconHeight() {
      return mSize;
    }
  }

  private class DeviceListCellRenderer extends BG_TDefaultListCellRenderer {

    private BG_IFormatter<DEV_TDevice> mNameFormatter;
    private JPanel mPanel;
    private BG_TThrobber mThrobber;
    private JPanel mBusyIndicator;
    private DisconnectedIcon mDisconnectedIcon;
    private JLabel mDisconnectedIndicator;
    private Observer mRepaintObserver;

    /**
     * One panel serves both the busy and the disconnected decoration, and it is refilled on every
     * call.
     */
    public DeviceListCellRenderer() {
      mPanel = new JPanel();
      mPanel.setLayout(new BorderLayout());
      mNameFormatter = D_TDeviceUtilities.createDeviceNameFormatter();
      mRepaintObserver = new DeviceRepaintObserver();
      mDisconnectedIcon = new DisconnectedIcon();
      mDisconnectedIndicator = new JLabel(mDisconnectedIcon);
      mDisconnectedIndicator.setBorder(new EmptyBorder(0, 0, 0, 4));
    }

    @Override
    public Component getListCellRendererComponent(JList list,
                                                  Object value,
                                                  int index,
                                                  boolean isSelected,
                                                  boolean cellHasFocus) {
      // The superclass sets up the label's colours for the selection state; the text is then
      // replaced below.
      super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

      if (value != null) {
        // A non-null value without a formatter clears the text, while a null value keeps whatever
        // the superclass set.
        if (mNameFormatter != null) {
          DEV_TDevice device = (DEV_TDevice) value;

          setText(mNameFormatter.getString(device));

          D_IPlugin plugin = mPluginProvider.getPlugin(device.getCategory());
          if (plugin != null) {
            switch (plugin.getQueueState(device)) {
              case 1: // busy
                // The renderer label itself goes into the panel, so the panel is emptied first and
                // then filled again for this row.
                mPanel.removeAll();
                mPanel.add(this, BorderLayout.CENTER);
                mPanel.add(getBusyIndicator(), BorderLayout.LINE_END);
                // Copies the colours the superclass chose, so the panel matches the row's
                // selection state.
                mPanel.setBackground(getBackground());
                mPanel.setForeground(getForeground());
                return mPanel;
              case 2: // disconnected
                // A selected row in a focus-active list paints the circle in the foreground
                // colour; otherwise it uses a fixed grey of 130, 138, 150.
                if (isSelected && BG_TFocusColor.isActive(list)) {
                  mDisconnectedIcon.setBackgroundColor(getForeground());
                } else {
                  mDisconnectedIcon.setBackgroundColor(new Color(130, 138, 150));
                }
                mPanel.removeAll();
                mPanel.add(this, BorderLayout.CENTER);
                mPanel.add(mDisconnectedIndicator, BorderLayout.LINE_END);
                mPanel.setBackground(getBackground());
                mPanel.setForeground(getForeground());
                return mPanel;
              default:
                break;
            }
          }
        } else {
          setText(null);
        }
      }
      
      // Rows with any other state, no plugin or a null value get the plain label.
      return this;
    }

    public void setAnimated(boolean animated) {
      // An existing busy indicator means animation is already on, so a call that asks for the
      // current state does nothing.
      if ((mBusyIndicator != null) == animated) {
        return;
      }

      if (animated) {
        // Turning animation on only repaints the busy rows; the throbber is built when
        // getBusyIndicator runs during one of those paints.
        repaintBusyIndicators();
      } 
      else {
        // The observer is detached before disposal, and both fields are cleared so the next busy
        // row builds a new throbber.
        mThrobber.setRepaintObserver(null);
        mThrobber.dispose();
        mThrobber = null;
        mBusyIndicator = null;
      }
    }

    /**
     * Built lazily; the glue on both sides centres the throbber within the line-end slot.
     */
    private Component getBusyIndicator() {
      if (mBusyIndicator == null) {
        mThrobber = new BG_TThrobber();
        mThrobber.setCellRendererComponent(true);
        mThrobber.setRepaintObserver(mRepaintObserver);
        
        mBusyIndicator = new JPanel();
        mBusyIndicator.setOpaque(false);
        mBusyIndicator.setLayout(new BoxLayout(mBusyIndicator, BoxLayout.LINE_AXIS));
        mBusyIndicator.add(Box.createHorizontalGlue());
        mBusyIndicator.add(mThrobber);
        mBusyIndicator.add(Box.createHorizontalGlue());
      }

      return mBusyIndicator;
    }
  }

  // </editor-fold>
}
