package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_ISetup;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TInk;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TPressSyncStrategy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel for the configuration of spot colors in the setup dialog.
 */
class PS_SetupDialog_SpotColorsPanel extends JPanel {
  /** Reference to the parent document */
  private PS_TDocument mParentDoc;

  /** The detail panel */
  private JPanel           mSpotColorsDetailsPanel      = null;

  private JLabel           mDetailPanelTitle;

  /**
   * Reference to the target viewer to call targetCurveChanged() when adding or
   * removing a spot color
   */
  private PS_TargetsViewer mTargetViewer;

  /** The spot colors list panel */
  private PS_SpotColorsList mSpotColorsListPanel;

  /** The configuration */
  private PSC_ISetup       mSetup                       = null;

  /** Defines if the composite should be only readable */
  private boolean            mReadOnly;

  /**
   * Constructor.
   * 
   * @param parentDoc
   *          the parent document
   * @param readOnly
   *          a flag indicates if it's readonly
   */
  public PS_SetupDialog_SpotColorsPanel(PS_TDocument parentDoc, boolean readOnly) {
    // This constructor leaves mSetup null, so the list is filled from the curve set strategy and
    // has no details panel.
    mParentDoc = parentDoc;
    mReadOnly = readOnly;
    mTargetViewer = null;
    mSetup = null;

    // the add ink button
    JButton addButton = new JButton();
    addButton.setEnabled(!mReadOnly);
    addButton.setText("+");

    // the remove ink button
    JButton removeButton = new JButton();
    removeButton.setEnabled(!mReadOnly);
    removeButton.setText("-");

    // the panel to store the buttons
    JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    buttonsPanel.add(addButton);
    buttonsPanel.add(removeButton);
    buttonsPanel.add(Box.createHorizontalGlue());

    // the spot colors list panel
    mSpotColorsListPanel = new PS_SpotColorsList(20);
    // The width is fixed at 150 while the list's own preferred height is kept; setting the same
    // value as the minimum keeps BorderLayout from shrinking it.
    Dimension size = new Dimension(150, mSpotColorsListPanel.getPreferredSize().height);
    mSpotColorsListPanel.setPreferredSize(size);
    mSpotColorsListPanel.setMinimumSize(size);

    // the main panel
    setLayout(new BorderLayout(0, 5));
    add(new JLabel(Loc.translate("dgceditor.prsync.setup.spotcolors") + ":"), BorderLayout.NORTH);
    add(mSpotColorsListPanel, BorderLayout.CENTER);
    add(buttonsPanel, BorderLayout.SOUTH);

    // add the event listeners
    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addSpotColor();
      }
    });

    removeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        removeSpotColor();
      }
    });

  }

  /**
   * Constructor.
   * 
   * @param parentDoc
   *          the parent document
   * @param readOnly
   *          a flag indicates if it's readonly
   * @param setup
   *          a reference to the configuration
   * @param targetViewer
   *          a reference to the target viewer
   */
  public PS_SetupDialog_SpotColorsPanel(PS_TDocument parentDoc, PSC_ISetup setup, PS_TargetsViewer targetViewer, boolean readOnly) {
    mParentDoc = parentDoc;
    mReadOnly = readOnly;
    mSetup = setup;
    mTargetViewer = targetViewer;
    // Non-opaque so the parent's background shows through; the nested panels below do the same.
    setOpaque(false);

    // the add ink button
    JButton addButton = new JButton();
    addButton.setEnabled(!mReadOnly);
    addButton.setText("+");

    // the remove ink button
    JButton removeButton = new JButton();
    removeButton.setEnabled(!mReadOnly);
    removeButton.setText("-");

    // the panel to store the buttons
    JPanel buttonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    buttonsPanel.setOpaque(false);
    buttonsPanel.add(addButton);
    buttonsPanel.add(removeButton);
    buttonsPanel.add(Box.createHorizontalGlue());

    JPanel panel = null;

    // Without a setup the panel shows only the list and buttons. With a setup it adds a
    // per-spot-color details area to the right of the list.
    if (mSetup == null) {
      // the spot colors list panel
      mSpotColorsListPanel = new PS_SpotColorsList(20);
      Dimension size = new Dimension(150, mSpotColorsListPanel.getPreferredSize().height);
      mSpotColorsListPanel.setPreferredSize(size);
      mSpotColorsListPanel.setMinimumSize(size);

      // the main panel
      setBorder(new EmptyBorder(10, 10, 10, 10));
      setLayout(new BorderLayout(0, 5));
      add(new JLabel(Loc.translate("dgceditor.prsync.setup.spotcolors") + ":"), BorderLayout.NORTH);
      add(mSpotColorsListPanel, BorderLayout.CENTER);
      add(buttonsPanel, BorderLayout.SOUTH);
    } else {

      // the details title
      mDetailPanelTitle = new JLabel("");

      // the spot colors details panel
      mSpotColorsDetailsPanel = new JPanel();
      mSpotColorsDetailsPanel.setLayout(new BoxLayout(mSpotColorsDetailsPanel, BoxLayout.Y_AXIS));

      JScrollPane spotColorsScrollPane = new JScrollPane(mSpotColorsDetailsPanel);

      // put the details panel together
      panel = new JPanel();
      panel.setOpaque(false);
      panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
      mDetailPanelTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
      panel.add(mDetailPanelTitle);
      panel.add(Box.createVerticalStrut(5));
      spotColorsScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
      panel.add(spotColorsScrollPane);

      // the spot colors list panel
      JLabel spotColorsListLabel = new JLabel(Loc.translate("dgceditor.prsync.setup.spotcolors") + ":");
      // Both the details panel and its title must exist before this list is built, because the
      // list selects its first entry on construction and the selection handler then fills them.
      // mSetup must also be assigned first, since the model's constructor reads it.
      mSpotColorsListPanel = new PS_SpotColorsList(20);
      mSpotColorsListPanel.setBackground(Color.white);
      mSpotColorsListPanel.setPreferredSize(new Dimension(160, mSpotColorsListPanel.getPreferredSize().height));

      // put the list panel together
      JPanel rightPanel = new JPanel();
      rightPanel.setOpaque(false);
      rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
      spotColorsListLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
      rightPanel.add(spotColorsListLabel);
      rightPanel.add(Box.createVerticalStrut(5));
      mSpotColorsListPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
      rightPanel.add(mSpotColorsListPanel);

      // the main panel
      setBorder(new EmptyBorder(20, 20, 20, 20));
      setLayout(new BorderLayout(10, 5));
      add(rightPanel, BorderLayout.WEST);
      add(panel, BorderLayout.CENTER);
      add(buttonsPanel, BorderLayout.SOUTH);
    }

    // add the event listeners
    addButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        addSpotColor();
      }
    });

    removeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        removeSpotColor();
      }
    });

  }

  /**
   * @return the list model of the spot colors
   */
  public PS_SpotColorsList.PS_SpotColorsListModel getSpotColorsListModel() {
    return (mSpotColorsListPanel.getSpotColorListModel());
  }

  /**
   * Add a spot color.
   */
  private void addSpotColor() {
    ICPro_TInksDialog inksDialog = new ICPro_TInksDialog(PS_SetupDialog_SpotColorsPanel.this, mParentDoc.getCMSProxy().getHandle(), false);
    // The dialog is modal, so setVisible blocks until it closes, and the chosen option can be read
    // right after.
    inksDialog.setModal(true);
    inksDialog.setLocationRelativeTo(PS_SetupDialog_SpotColorsPanel.this);
    inksDialog.setVisible(true);

    // The list changes only when the dialog was confirmed, but the target viewer is notified in
    // either case.
    if (inksDialog.getOption() == BG_TOptionPane.Option.YES) {
      PSC_TInk psInk = mParentDoc.getCMSProxy().createInk(inksDialog.getInk());

      try {
        mParentDoc.getCurveSet().addInkToStrategy(psInk);
      } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
        if (e.isError()) {
          // The spot color already exists
          if (e.getErrorNr() == PSC_TCurveSet.ERR_PSCALCLIB_CHANNELEXISTS) {
            Msg.error(PS_SetupDialog_SpotColorsPanel.this, Loc.translate("dgceditor.prsync.ERR_SPOTCOLORALREADYEXISTS", psInk.toString()));
          } else {
            Msg.error(PS_SetupDialog_SpotColorsPanel.this, Loc.translate("dgceditor.prsync.ERR_INVALIDCOLOR", psInk.toString()));
          }

          // On an error the list is not updated, the target viewer is not notified and the dialog
          // is not disposed.
          return;
        }
        // A non-error exception is only shown; the ink is still put in the list below.
        Msg.error(PS_SetupDialog_SpotColorsPanel.this, e.getLocalizedMessage());
      }

      // update the list panel
      Cms_TInk ink = new Cms_TInk(psInk, "calibrator");
      mSpotColorsListPanel.UpdateContents(ink);
    }

    // the parent target viewer may need to be informed that the number of
    // tones has changed
    if (mTargetViewer != null) {
      mTargetViewer.targetCurveChanged(-1, false);
    }

    inksDialog.dispose();
  }

  /**
   * Remove a spot color.
   */
  private void removeSpotColor() {
    Cms_TInk ink = mSpotColorsListPanel.getSelectedSpotColor();
    // An empty selection is ignored without any message or notification.
    if (ink == null) {
      return;
    }
    // The "other inks" entry is not a real spot color and is never removed from the strategy.
    if (!ink.isOtherInks()) {
      // remove the ink from the strategy
      try {
        mParentDoc.getCurveSet().removeInkFromStrategy(mParentDoc.getCMSProxy().createInk(ink));
      } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
        if (e.isError()) {
          Msg.error(this, e.getLocalizedMessage());
          return;
        }
        // After a warning the removal still counts, and the list is refreshed.
        Msg.warning(this, e.getLocalizedMessage());
      }

      // update the list panel
      mSpotColorsListPanel.UpdateContents(null);
    } else {
      Msg.error(PS_SetupDialog_SpotColorsPanel.this, "dgceditor.prsync.ERR_DELETEOTHERINKS");
    }

    // update the curves and their location
    if (mTargetViewer != null) {
      mTargetViewer.targetCurveChanged(-1, false);
    }

  }

  /**
   * Panel that displays the spot colors list.
   */
  class PS_SpotColorsList extends JPanel {
    /** The spot colors list */
    private JList<Object> mSpotColorsList;

    /** The spot colors list model */
    private PS_SpotColorsListModel mSpotColorsListModel;

    /** The icon size */
    private int                    mIconSize;

    /**
     * Constructor.
     * 
     * @param iconSize
     *          the icon size
     */
    public PS_SpotColorsList(int iconSize) {
      mIconSize = iconSize;

      // create the ListModel
      mSpotColorsListModel = new PS_SpotColorsListModel();
      mSpotColorsList = new JList<>(mSpotColorsListModel);
      mSpotColorsList.setCellRenderer(new PS_TSpotColorsListRenderer());
      mSpotColorsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // The model is already assigned at this point, which the handler needs when it looks up
      // setup panels.
      mSpotColorsList.getSelectionModel().addListSelectionListener(new SpotColorSelectionHandler());

      // put the list panel together
      JScrollPane scrPane = new JScrollPane(mSpotColorsList);
      setLayout(new BorderLayout(0, 0));
      add(scrPane, BorderLayout.CENTER);
      setMinimumSize(getPreferredSize());

      // select the first entry
      mSpotColorsList.setSelectedIndex(0);
    }

    /**
     * Update the panel.
     * 
     * @param ink
     *          the spot color
     */
    public void UpdateContents(Cms_TInk ink) {
      // update the list
      mSpotColorsListModel.updateContents();
      // Clearing first makes sure a selection event always fires, even for the same index, so the
      // details panel is rebuilt from the setup panels that updateContents has just recreated.
      mSpotColorsList.clearSelection();

      if (ink != null) {
        // The ink passed in is a newly built instance, so it is found only if Cms_TInk equality
        // matches it to a list entry. If no entry matches, the selection stays empty.
        mSpotColorsList.setSelectedValue(ink, true);
      } else {
        // select the first entry
        mSpotColorsList.setSelectedIndex(0);
      }
    }

    /**
     * @return the current selected spot color
     */
    public Cms_TInk getSelectedSpotColor() {
      return ((Cms_TInk) mSpotColorsList.getSelectedValue());
    }

    /**
     * @return the spot colors list model
     */
    public PS_SpotColorsListModel getSpotColorListModel() {
      return (mSpotColorsListModel);
    }

    /**
     * Event handler for a selection change in the spot colors list.
     */
    private class SpotColorSelectionHandler implements ListSelectionListener {
      public void valueChanged(ListSelectionEvent event) {
        // Skipping intermediate events means the details panel is rebuilt once per finished
        // selection change.
        if (event.getValueIsAdjusting()) {
          return;
        }

        // get the selected spot color
        Cms_TInk selectedSpotColor = getSelectedSpotColor();

        // The details panel and title exist only when the panel was built with a setup; the other
        // mode has no details to show.
        if (mSetup != null) {
          // change the detail panel
          mSpotColorsDetailsPanel.removeAll();

          if (selectedSpotColor == null) {
            return;
          }

          PS_SetupToneValuesClass panel = mSpotColorsListModel.getSpotColorSetup(selectedSpotColor);
          if (panel == null) {
            return;
          }

          // update the details title
          String spotColorName = selectedSpotColor.getCapitalizedUIInkName();
          String title = Loc.translate("dgceditor.prsync.setup.spotcolors.titledetails", spotColorName) + ":";
          mDetailPanelTitle.setText(title);

          mSpotColorsDetailsPanel.add(panel);
          mSpotColorsDetailsPanel.revalidate();
          mSpotColorsDetailsPanel.repaint();
        }
      }
    }

    /**
     * Cell renderer that shows each ink as an ICPro_TInkIconLabel.
     */
    @SuppressWarnings("serial")
    private class PS_TSpotColorsListRenderer extends JLabel implements ListCellRenderer<Object> {
      /**
       * Constructor.
       */
      public PS_TSpotColorsListRenderer() {
      }

      /**
       * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean, boolean)
       */
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        ICPro_TInkIconLabel iconLabel;
        // Values that are not Cms_TInk are drawn with a null ink at the same icon size.
        if (value instanceof Cms_TInk) {
          Cms_TInk ink = (Cms_TInk) value;
          iconLabel = new ICPro_TInkIconLabel(ink, mIconSize, mIconSize);
        } else {
          iconLabel = new ICPro_TInkIconLabel(null, mIconSize, mIconSize);
        }

        // add a border around
        iconLabel.setBorder(new EmptyBorder(5, 5, 5, 5));
        // Opaque is needed so the selection background set below is actually painted.
        iconLabel.setOpaque(true);

        // we need different colors for the selected and not selected cases
        if (isSelected) {
          iconLabel.setForeground(list.getSelectionForeground());
          iconLabel.setBackground(list.getSelectionBackground());
        } else {
          iconLabel.setForeground(list.getForeground());
          iconLabel.setBackground(list.getBackground());
        }

        // return the cell object
        return (iconLabel);
      }
    }

    /**
     * Our own implementation of a ListModel for the spot colors.
     */
    @SuppressWarnings("serial")
    class PS_SpotColorsListModel extends AbstractListModel<Object> {
      /** All the spot colors */
      private ArrayList<Cms_TInk>                      mSpotColors;

      /** The setups for all the spot colors (Cms_TInk -> JPanel) */
      private HashMap<Cms_TInk, PS_SetupToneValuesClass> mSpotColorsSetupPanel;

      /**
       * Constructor
       */
      public PS_SpotColorsListModel() {
        mSpotColors = new ArrayList<>();
        mSpotColorsSetupPanel = new HashMap<>();

        updateContents();
      }

      /**
       * Updates the list model, called when a spot color has to be added or removed.
       */
      public void updateContents() {
        // Both collections are rebuilt from scratch, so an error return below leaves the list
        // empty rather than stale.
        mSpotColors.clear();
        mSpotColorsSetupPanel.clear();

        if (mSetup == null) {
          // fill the list with the spot colors
          PSC_TPressSyncStrategy strategy = null;

          try {
            strategy = mParentDoc.getCurveSet().getPressyncStrategy();
          } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
            String errorMsg = Loc.translate("dgceditor.prsync.ERR_INVALIDPSCURVE", e.getLocalizedMessage());
            if (e.isError()) {
              Msg.error(PS_SpotColorsList.this, errorMsg);
              return;
            }
            Msg.warning(PS_SpotColorsList.this, errorMsg);
          }

          // no strategy available after a warning
          if (strategy == null) {
            return;
          }

          // Get the Press Sync curves for all the PS inks of the curve set
          PSC_TInk[] inks = strategy.getInks();
          for (PSC_TInk ink : inks) {
            Cms_TInk cmsInk = mParentDoc.getCMSProxy().getCMSInk(ink);
            // Process inks are left out; the list holds spot colors only.
            if (!cmsInk.isProcessInk()) {
              mSpotColors.add(cmsInk);
            }
          }
        } else {
          // fill the list with the spot colors
          String[] chNames = mSetup.getToneSetupChannelNames();

          for (String chName : chNames) {
            PSC_IToneSetupChannel toneSetupChannel = null;
            try {
              toneSetupChannel = mSetup.getToneSetupChannel(chName);
            } catch (PSC_TCurveSet.CPressSyncCalc_Exception e) {
              if (e.isError()) {
                Msg.error(PS_SpotColorsList.this, e.getLocalizedMessage());
                return;
              } else {
                Msg.warning(PS_SpotColorsList.this, e.getLocalizedMessage());
              }
            }

            // no channel available after a warning
            if (toneSetupChannel == null) {
              continue;
            }

            PSC_TInk[] inks = toneSetupChannel.getInks();
            // Only single-ink channels can be spot color channels; channels with zero or several
            // inks are skipped.
            if (inks.length != 1) {
              continue;
            }

            // if the channel is a spot color channel
            Cms_TInk cmsInk = mParentDoc.getCMSProxy().getCMSInk(inks[0]);
            if (cmsInk.isProcessInk()) {
              continue;
            }

            mSpotColors.add(cmsInk);

            // generate the setup panel for the spot color
            String spotColorName = cmsInk.getUniqueName();
            PS_SetupToneValuesClass setupPanel = new PS_SetupToneValuesClass(mParentDoc.getCMSProxy(), mReadOnly, mSetup, mTargetViewer, spotColorName, 85, 75,
            mParentDoc.hasPressSyncProMode());
            setupPanel.layoutForSpotColors(mTargetViewer);
            mSpotColorsSetupPanel.put(cmsInk, setupPanel);
          }
        }

        // The upper index of the change event is the number of setup panels, not the number of
        // list entries.
        fireContentsChanged(this, 0, mSpotColorsSetupPanel.size());
      }

      /**
       * Only the setup panels that exist at the time of the call are registered. Panels created by
       * a later updateContents are not, and calling this again adds the current panels a second
       * time.
       */
      public void setPropertyChangeListenerAllSpotColors(Container parent){        
        Iterator<PS_SetupToneValuesClass> itrToneValues = mSpotColorsSetupPanel.values().iterator();
        while(itrToneValues.hasNext()) {
          PS_SetupToneValuesClass ToneValues = itrToneValues.next();
          parent.addPropertyChangeListener(ToneValues.getTargetCurvesPanel());
        }
      }
      /**
       * @see AbstractListModel#getSize()
       */
      public int getSize() {
        return (mSpotColors.size());
      }

      /**
       * @see AbstractListModel#getElementAt(int)
       */
      public Object getElementAt(int index) {
        return (mSpotColors.get(index));
      }

      /**
       * @return the Setup panel for the given spot color
       * @param spotColor
       *          the spot color
       */
      public PS_SetupToneValuesClass getSpotColorSetup(Cms_TInk spotColor) {
        // A lookup with the list's own entries finds the panel. It returns null for inks without a
        // panel, which includes every ink when mSetup is null.
        return (mSpotColorsSetupPanel.get(spotColor));
      }
    }
  }
}
