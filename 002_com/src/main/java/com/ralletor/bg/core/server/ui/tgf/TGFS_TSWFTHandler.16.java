package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.dorviza.wf.editor2.WFE_TWorkflowHandler;
import com.dorviza.wf.editor2.loc.WFE_IImageProvider;
import com.dorviza.wf.editor2.loc.WFE_ILocalizer;
import com.dorviza.wf.editor2.model.WFE_TWFNode;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

@SuppressWarnings("serial")
public class TGFS_TSWFTHandler extends WFE_TWorkflowHandler implements BG_IFreeable, TGFS_IWorkflowParameterCreator {

  /**
   * Announces that a node is about to be edited. A listener calls consume() to claim it; the flag
   * starts false and cannot be cleared.
   */
  public static class EditWFNodeEvent extends EventObject {

    private static final long serialVersionUID = 1L;
    private WFE_TWFNode mNode;
    private boolean mConsumed = false;

    public EditWFNodeEvent(Object source, WFE_TWFNode node) {
      super(source);
      mNode = node;
    }

    public WFE_TWFNode getWFNode() {
      return mNode;
    }

    public boolean isConsumed() {
      return mConsumed;
    }

    public void consume() {
      mConsumed = true;
    }
  }

  interface TaskRelaunchedListener extends EventListener {

    /**
     * Notifies the listener that a task was relaunched.
     */
    void taskRelaunched(TaskRelaunchedEvent event);
  }

  interface EditWFNodeListener extends EventListener {

    /**
     * Notifies the listener when a node is going to be edited.
     */
    void editWFNode(EditWFNodeEvent event);
  }

  /**
   * Carries the ID of the relaunched task as given; it is not checked.
   */
  public static class TaskRelaunchedEvent extends EventObject {

    private String mTaskID;

    public TaskRelaunchedEvent(Object source, String taskID) {
      super(source);
      mTaskID = taskID;
    }

    public String getTaskID() {
      return mTaskID;
    }
  }

  /**
   * Immutable holder for a token parameter's name, value, owning token and icon.
   */
  public class TGFS_TSWFTTokenParameter {

    private final String mName;
    private final String mValue;
    private final TGFS_TSWFTToken mToken;
    private final Icon mIcon;

    public TGFS_TSWFTTokenParameter(String name, String value,
      TGFS_TSWFTToken token, Icon icon) {
      mName = name;
      mValue = value;
      mToken = token;
      mIcon = icon;
    }

    public String getName() {
      return mName;
    }

    public String getValue() {
      return mValue;
    }

    public TGFS_TSWFTToken getToken() {
      return mToken;
    }

    public Icon getIcon() {
      return mIcon;
    }
  }

  private static class SWFTExcludedWarningPanel extends JPanel {

    private static final int VIEWPORT_WIDTH = 400;
    private ArrayList<Object[]> mData;
    private JLabel mCaption;
    private BG_TListTable<Object[]> mTable;

    /**
     * Each row is an Object[] with a step value at index 0 and a TGFS_TBSTaskNode at index 1. The
     * list is kept as given, not copied, and its size is the row count.
     */
    public SWFTExcludedWarningPanel(ArrayList<Object[]> data) {
      super(new BorderLayout());

      mData = data;

      mCaption = new JLabel(Loc.translate("tgf.bswfedit.unchain.excluded"));
      // Asks the look and feel for the small control size.
      mCaption.putClientProperty("JComponent.sizeVariant", "small");

      mTable = new BG_TListTable<>(new MyTableModel());
      mTable.setFocusable(false);
      // Replaces the default model so clicks never select a row.
      mTable.setSelectionModel(new NullSelectionModel());
      mTable.setColumnCount(2);
      mTable.setSortable(0, false);
      mTable.setSortable(1, false);
      mTable.setBorder(BorderFactory.createEmptyBorder());
      mTable.setColumnName(0, "#");
      mTable.setColumnName(1, Loc.translate("tgf.column.Task"));

      BG_TTextTableRenderer intRenderer = new BG_TTextTableRenderer(new MyFormatter(0));
      intRenderer.setHorizontalAlignment(SwingConstants.TRAILING);
      mTable.getColumnModel().getColumn(0).setCellRenderer(intRenderer);
      mTable.getColumnModel().getColumn(1).setCellRenderer(new BG_TTextTableRenderer(new MyFormatter(1)));

      // Viewport height of 6 rows
      mTable.setPreferredScrollableViewportSize(new Dimension(VIEWPORT_WIDTH, 6 * mTable.getRowHeight()));
      mTable.getColumnModel().getColumn(0).setResizable(false);
      // Min, max and preferred widths are pinned to the same value and resizing is off, so the
      // step column keeps its width while column 1 takes the rest.
      mTable.getColumnModel().getColumn(0).setMinWidth(mTable.getPreferredColumnWidth(0));
      mTable.getColumnModel().getColumn(0).setMaxWidth(mTable.getPreferredColumnWidth(0));
      mTable.getColumnModel().getColumn(0).setPreferredWidth(mTable.getPreferredColumnWidth(0));
      mTable.setColumnHeaderAlignment(0, SwingConstants.TRAILING);
      mTable.setColumnHeaderToolTipText(0, Loc.translate("tgf.bswfedit.chainstep"));

      JPanel captionPanel = new JPanel(new BorderLayout());
      // Leaves 5 px between the caption and the table.
      captionPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 5, 0));
      captionPanel.add(mCaption, BorderLayout.CENTER);

      BG_TScrollPane scrollPane = new BG_TScrollPane(mTable);

      add(captionPanel, BorderLayout.PAGE_START);
      add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * Renders one element of a row array, chosen by the column index given at construction. Column
     * 1 needs a TGFS_TBSTaskNode at index 1; any other column uses toString() of its element, so
     * that element must not be null.
     */
    private static class MyFormatter implements BG_IFormatter<Object[]> {

      private static String CHAIN_POSTFIX;
      private int mColumn;

      public MyFormatter(int column) {
        mColumn = column;
      }

      /** {@inheritDoc} */
      @Override
      public String getString(Object[] object) {
        switch (mColumn) {
        case 1:
          // Translated on first use only and then shared by every formatter instance, so later
          // calls reuse the first translation.
          if (CHAIN_POSTFIX == null) {
            CHAIN_POSTFIX = " " + Loc.translate("tgf.cap.wf");
          }
          AT_TTicket ticket = ((TGFS_TBSTaskNode) object[mColumn]).getTicket();
          TGF_TApplication app = TGFS_TActions.GetApplication(ticket.TaskName());
          // Chain tickets get the localized workflow caption appended after a space; other tickets
          // show the bare task name.
          if (TGFS_TTicket.IsChainTicket(ticket)) {
            return app.getLocalizedTaskName() + CHAIN_POSTFIX;
          } else {
            return app.getLocalizedTaskName();
          }
        default:
          return object[mColumn].toString();
        }
      }
    }

    @SuppressWarnings("rawtypes")
    private class MyTableModel extends AbstractTableModel {

      /** {@inheritDoc} */
      @Override
      public int getRowCount() {
        return mData.size();
      }

      /** {@inheritDoc} */
      @Override
      public int getColumnCount() {
        // Reports one column although the table is set to two; getValueAt hands the whole row
        // array to every column, and each MyFormatter picks its own element by index.
        return 1;
      }

      /** {@inheritDoc} */
      @Override
      public Object getValueAt(int rowIndex, int columnIndex) {
        return mData.get(rowIndex);
      }
    }

    /**
     * Null selection model, disables row selection in SWFT lists of warning dialog.
     */
    private class NullSelectionModel implements ListSelectionModel {

      @Override
      public boolean isSelectionEmpty() {
        return true;
      }

      @Override
      public boolean isSelectedIndex(int index) {
        return false;
      }

      @Override
      public int getMinSelectionIndex() {
        return -1;
      }

      @Override
      public int getMaxSelectionIndex() {
        return -1;
      }

      @Override
      public int getLeadSelectionIndex() {
        return -1;
      }

      @Override
      public int getAnchorSelectionIndex() {
        return -1;
      }

      @Override
      public void setSelectionInterval(int index0, int index1) {
      }

      @Override
      public void setLeadSelectionIndex(int index) {
      }

      @Override
      public void setAnchorSelectionIndex(int index) {
      }

      @Override
      public void addSelectionInterval(int index0, int index1) {
      }

      @Override
      public void insertIndexInterval(int index, int length, boolean before) {
      }

      @Override
      public void clearSelection() {
      }

      @Override
      public void removeSelectionInterval(int index0, int index1) {
      }

      @Override
      public void removeIndexInterval(int index0, int index1) {
      }

      @Override
      public void setSelectionMode(int selectionMode) {
      }

      /**
       * 0 equals ListSelectionModel.SINGLE_SELECTION.
       */
      @Override
      public int getSelectionMode() {
        return 0;
      }

      @Override
      public void addListSelectionListener(ListSelectionListener x) {
      }

      @Override
      public void removeListSelectionListener(ListSelectionListener x) {
      }

      @Override
      public void setValueIsAdjusting(boolean valueIsAdjusting) {
      }

      @Override
      public boolean getValueIsAdjusting() {
        return false;
      }
    }
  }

  /**
   * Each getter loads a fresh image on every call; nothing is cached here.
   */
  private static class ImageProvider implements WFE_IImageProvider {

    /** {@inheritDoc} */
    @Override
    public Image getCloseFeedbackImage() {
      return BG_TImageIcon.LoadImageFor("close_button").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getWarningImage() {
      return BG_TImageIcon.LoadImageFor("warning").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getOperationImage() {
      return BG_TImageIcon.LoadImageFor("task_file").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getOperationOnHoldImage() {
      return BG_TImageIcon.LoadImageFor("task_file_hold").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getOperationOnHoldUntilImage() {
      return BG_TImageIcon.LoadImageFor("task_file_hold_until").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getEditStickyNoteImage() {
      return BG_TImageIcon.LoadImageFor("sticky-note-edit_template").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getEditColorStickyNoteImage() {
      return BG_TImageIcon.LoadImageFor("sticky-note-edit-color_template").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getCloseStickyNoteImage() {
      return BG_TImageIcon.LoadImageFor("sticky-note-close_template").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getDoneEditingStickyNoteImage() {
      return BG_TImageIcon.LoadImageFor("sticky-note-ok_template").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Image getResizeStickyNoteImage() {
      return BG_TImageIcon.LoadImageFor("sticky-note-resize_template").getImage();
    }

    /** {@inheritDoc} */
    @Override
    public Insets getOperationImageInsets() {
      // Insets are top, left, bottom, right: 2 px below and 6 px to the right of the operation
      // image.
      return new Insets(0, 0, 2, 6);
    }

    @Override
    public Cursor getZoomInCursor() {
      // The hotspot sits at (6, 6) in the cursor image, not at its corner; a new cursor is built
      // on every call.
      return Toolkit.getDefaultToolkit().createCustomCursor(BG_TImageIcon.LoadImageFor("cursor_zoom_in").getImage(),
        new Point(6, 6), "zoom in"); //NLS
    }

    @Override
    public Cursor getZoomOutCursor() {
      return Toolkit.getDefaultToolkit().createCustomCursor(BG_TImageIcon.LoadImageFor("cursor_zoom_out").getImage(),
        new Point(6, 6), "zoom in"); //NLS
    }
  }

  /**
   * Passes workflow editor keys straight to the server localization, with or without format
   * parameters.
   */
  private static class Localizer implements WFE_ILocalizer {

    /** {@inheritDoc} */
    @Override
    public String translate(String key) {
      return Loc.translate(key);
    }

    /** {@inheritDoc} */
    @Override
    public String translate(String key, Object... params) {
      return Loc.translate(key, params);
    }
  }
}
