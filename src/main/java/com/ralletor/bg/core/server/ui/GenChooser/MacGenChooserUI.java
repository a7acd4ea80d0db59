/*
 * Gives the GenChooser resource chooser a Swing look: a directory combo box at the top, an
 * accessory panel and a scrolling file list in the middle, an optional file name row, a label with
 * the current directory's path, and a bottom row holding a new-folder button and the approve and
 * cancel buttons. installComponents builds and lays out these widgets and wires them to the base
 * class's model and actions. The property change listener from createPropertyChangeListener then
 * keeps them in step as the chooser reports selection, directory, filter, accessory and dialog
 * type changes. The new-folder action asks for a name through a reused modal dialog, creates the
 * folder through the chooser's file system view, then rescans and scrolls to it.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;

public class MacGenChooserUI extends BasicGenChooserUI {
  private static final int GAP = 10;
  private static int PREF_WIDTH = 500;
  private static int PREF_HEIGHT = 400;
  /**
   * Fixed size reported by getPreferredSize: 500 wide by 400 high, whatever the list holds.
   */
  private static Dimension PREF_SIZE = new Dimension(PREF_WIDTH, PREF_HEIGHT);

  private static int MIN_WIDTH = 300;
  private static int MIN_HEIGHT = 100;
  /**
   * Fixed size reported by getMinimumSize: 300 wide by 100 high.
   */
  private static Dimension MIN_SIZE = new Dimension(MIN_WIDTH, MIN_HEIGHT);

  private JComboBox iDirComboBox;
  private DirectoryComboBoxModel iDirComboBoxModel;
  private BG_TTextField iTFFileName;
  private JList iList;
  private BG_TButton iBApprove;
  private BG_TButton iBCancel;
  private Action iNewFolderAction;
  private BG_TButton iNewFolderButton;
  private JLabel iRootLabel;
  /**
   * Holds the file name panel, its label and text field, so the listener can add it later when the
   * dialog type changes to 1.
   */
  private JPanel iBottomPanel;

  private NewFolderWindow iNewFolderWindow;			// the new folder window

  /**
   * Also the indent per directory level used by IndentIcon.
   */
  static final int space = 10;						// the standard gap between components

  /**
   * Swing factory method; the component is cast to GenChooser, so passing any other component type
   * throws ClassCastException.
   */
  public static ComponentUI createUI(JComponent aC) {
    return new MacGenChooserUI((GenChooser)aC);
  }

  public MacGenChooserUI(GenChooser filechooser) {
    super(filechooser);
  }

  public void installUI(JComponent c) {
    super.installUI(c);
  }

  /**
   * Removes every child of the chooser, including all widgets added by installComponents.
   */
  public void uninstallComponents(GenChooser aFc) {
    aFc.removeAll();
  }

  /**
   * Lays out grid bag rows: row 0 the combo across two columns, row 1 the accessory panel in
   * column 0 and the list in column 1, row 2 the name panel for dialog type 1 only, row 3 the root
   * label, row 4 the buttons.
   */
  public void installComponents(GenChooser aFc) {
    aFc.setLayout(new GridBagLayout());
    aFc.setBorder(new EmptyBorder(space, space, space, space));

    iDirComboBox = new JComboBox();
    iDirComboBoxModel = createDirectoryComboBoxModel();
    // Registered on the chooser so the combo model receives its property change events;
    // uninstallUI removes it again.
    aFc.addPropertyChangeListener(iDirComboBoxModel);
    iDirComboBox.setModel(iDirComboBoxModel);

    iDirComboBox.addActionListener(new DirectoryComboBoxAction());
    iDirComboBox.setRenderer(createDirectoryComboBoxRenderer());
    iDirComboBox.setAlignmentX(0);
    iDirComboBox.setAlignmentY(0.5f);

    // The list shows the base class's model and uses its selection and double click listeners.
    iList = new JList();
    iList.setCellRenderer(new FileRenderer());
    iList.setModel(getModel());
    iList.addListSelectionListener(createListSelectionListener(aFc));
    iList.addMouseListener(createDoubleClickListener(aFc, iList));
    BG_TScrollPane scroller = new BG_TScrollPane(iList);

    // Only an accessory already set at install time is added here; later swaps are handled by the
    // property change listener.
    JComponent accessory = getFileChooser().getAccessory();
    if (accessory != null) {
      getAccessoryPanel().add(accessory);
    }

    JPanel fileNamePanel = new JPanel(new BorderLayout(space, 0));
    // Stored even when it is not added below, so a later switch to dialog type 1 can insert it.
    iBottomPanel = fileNamePanel;
    JLabel fnl = new JLabel(Loc.translate("applications.caption.Name") + ":");
    fileNamePanel.add("North", fnl);
    iTFFileName = new BG_TTextField();

    // An action event from the name field runs the same approve action as the approve button.
    iTFFileName.addActionListener(getApproveSelectionAction());
    // Prefills the name field with the chooser's selected file, if there is one.
    IResource currentFile = getFileChooser().getSelectedFile();
    if (currentFile != null) {
      setFileName(getFileChooser().getLocalizedName(currentFile));
    }

    fileNamePanel.add("Center", iTFFileName);

    // new folder button panel
    iNewFolderButton = new BG_TButton(Loc.translate("applications.genchooser.mac.caption.NewFolder"));
    iNewFolderAction = new MacNewFolderAction();
    iNewFolderButton.addActionListener(iNewFolderAction);
    JPanel newPanel = new JPanel(new GridLayout(1, 1, 6, 6));
    newPanel.add(iNewFolderButton);

    // approve button
    iBApprove = new BG_TButton(getApproveButtonText(aFc)) {
      public Dimension getMaximumSize() {
        return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
      }
    };
    iBApprove.addActionListener(getApproveSelectionAction());
    iBApprove.setToolTipText(getApproveButtonToolTipText(aFc));

    // cancel button
    iBCancel = new BG_TButton(cancelButtonText) {
      public Dimension getMaximumSize() {
        return new Dimension(Short.MAX_VALUE, Short.MAX_VALUE);
      }
    };
    iBCancel.setToolTipText(cancelButtonToolTipText);
    iBCancel.addActionListener(getCancelSelectionAction());

    // bottom button panel
    JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 6, 6));
    buttonPanel.add(iBApprove);
    buttonPanel.add(iBCancel);

    // the bottom panel
    JPanel bottomPanel = new JPanel(new BorderLayout(6, 6));
    bottomPanel.add("East", buttonPanel);
    bottomPanel.add("West", newPanel);

    // the root label
    iRootLabel = new JLabel();

    // set the label of the root directory
    IResource currentDirectory = getFileChooser().getCurrentDirectory();
    if (currentDirectory != null) {
      iRootLabel.setText(getFileChooser().getLocalizedPath(currentDirectory));
    }

    // now layout the components
    GridBagConstraints gbc = new GridBagConstraints();
    // One constraints object serves every row, so each field set here carries over into the later
    // rows unless reset.
    gbc.insets = new Insets(0, 0, 0, 0);

    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.anchor = GridBagConstraints.CENTER;
    gbc.gridwidth = 2;
    aFc.add(iDirComboBox, gbc);

    // From row 1 on, a top inset of 6 separates each row from the one above.
    gbc.insets.top = 6;
    gbc.gridy = 1;
    // Weight 1 gives all extra height to row 1, the accessory and the list; row 2 resets it to 0
    // for the rows below.
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.VERTICAL;
    gbc.gridwidth = 1;
    aFc.add(getAccessoryPanel(), gbc);

    gbc.gridx = 1;
    gbc.fill = GridBagConstraints.BOTH;
    aFc.add(scroller, gbc);

    // Rows 2 to 4 span both columns, stretch across the width and take no extra height.
    gbc.gridy = 2;
    gbc.gridx = 0;
    gbc.gridwidth = 2;
    gbc.weighty = 0.0;
    gbc.weightx = 1.0;
    gbc.fill = GridBagConstraints.HORIZONTAL;

    // the file name panel is only shown in a save dialog
    if (aFc.getDialogType() == 1) {
      aFc.add(fileNamePanel, gbc);
    }

    gbc.gridy = 3;
    aFc.add(iRootLabel, gbc);

    gbc.gridy = 4;
    aFc.add(bottomPanel, gbc);

  }

  /**
   * Returns the action made in installComponents, so it is null before installation.
   */
  public Action getNewFolderAction() {
    return iNewFolderAction;
  }

  /**
   * Detaches the combo model's property listener and the approve, cancel and name field action
   * listeners before the base class uninstalls.
   */
  public void uninstallUI(JComponent c) {
    // Remove listeners
    getFileChooser().removePropertyChangeListener(iDirComboBoxModel);
    iBCancel.removeActionListener(getCancelSelectionAction());
    iBApprove.removeActionListener(getApproveSelectionAction());
    iTFFileName.removeActionListener(getApproveSelectionAction());

    super.uninstallUI(c);
  }

  public Dimension getPreferredSize(JComponent c) {
    return PREF_SIZE;
  }

  public Dimension getMinimumSize(JComponent c) {
    return MIN_SIZE;
  }

  public Dimension getMaximumSize(JComponent c) {
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
  }

  /**
   * A null file leaves the label showing its previous path.
   */
  private void setRootLabelText(IResource file) {
    if (file == null) {
      return;
    }
    iRootLabel.setText(getFileChooser().getLocalizedPath(file));
  }

  /**
   * Selects the chooser's selected file in the list and scrolls to it; if nothing is selected or
   * the file is not in the model, the list selection is cleared.
   */
  void setFileSelected() {
    IResource selectedFile = getFileChooser().getSelectedFile();
    if (selectedFile != null && getModel().contains(selectedFile)) {
      int col = getModel().indexOf(selectedFile);
      iList.setSelectedIndex(col);
      iList.ensureIndexIsVisible(iList.getSelectedIndex());
    }
    else {
      iList.clearSelection();
    }
  }

  /**
   * One listener branches on the property name; the DialogTypeChangedProperty check at the end
   * runs outside the else-if chain, so that event both refreshes the approve button and may add
   * the name panel.
   */
  public PropertyChangeListener createPropertyChangeListener(GenChooser fc) {

    return new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent e) {
        String prop = e.getPropertyName();
        // Copies the file's name into the name field and its path into the root label, then syncs
        // the list selection; a null file only clears the name.
        if (prop.equals("ApproveSelection")) {
          IResource file = (IResource) e.getNewValue();
          if (file != null) {
            setFileName(getFileChooser().getName(file));
            setRootLabelText(file);
          }
          else {
            setFileName(null);
          }
          setFileSelected();
        }
        else if (prop.equals("directoryChanged")) {
          clearIconCache();
          iList.clearSelection();
          setFileName(null);

          IResource currentDir = getFileChooser().getCurrentDirectory();
          if (currentDir != null) {
            boolean writeable = currentDir.canWrite();
            getNewFolderAction().setEnabled(writeable);
            iNewFolderButton.setEnabled(writeable);
            setRootLabelText(currentDir);
          }
        }
        else if (prop.equals("msechp")) {
          Boolean enabled = (Boolean) e.getNewValue();
          iList.getSelectionModel().setSelectionMode(
              enabled.booleanValue() ? ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
              : ListSelectionModel.SINGLE_SELECTION);
        }
        else if (prop.equals("fileFilterChanged")
                 || prop.equals("fileSelectionChanged")) {
          clearIconCache();
          iList.clearSelection();
        }
        else if (prop == "AccessoryChangedProperty") {
          // Swaps accessories: the old one is removed and the new one, if any, is added at the
          // panel's center.
          if (getAccessoryPanel() != null) {
            if (e.getOldValue() != null) {
              getAccessoryPanel().remove( (JComponent) e.getOldValue());
            }
            JComponent accessory = (JComponent) e.getNewValue();
            if (accessory != null) {
              getAccessoryPanel().add(accessory, "Center");
            }
          }
        }
        else if (prop == "ApproveButtonTextChangedProperty" || prop == "DialogTypeChangedProperty") {
          // Text, tooltip and mnemonic are all recomputed from the chooser.
          GenChooser fc = getFileChooser();
          iBApprove.setText(getApproveButtonText(fc));
          iBApprove.setToolTipText(getApproveButtonToolTipText(fc));
          iBApprove.setMnemonic(getApproveButtonMnemonic(fc));
        }
        else if (prop.equals("ApproveButtonMnemonicChangedProperty")) {
          GenChooser fc = getFileChooser();
          iBApprove.setMnemonic(getApproveButtonMnemonic(fc));
        }

        if (prop == "DialogTypeChangedProperty") {
          GenChooser fc = getFileChooser();
          // show the file name panel when switched to a save dialog
          if (fc.getDialogType() == 1) {
            // Fresh constraints place the panel in row 2 across both columns, anchored west;
            // validate re-lays out the chooser so it appears at once.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridy = 2;
            gbc.gridx = 0;
            gbc.gridwidth = 2;
            gbc.weighty = 0.0;
            gbc.weightx = 1.0;

            fc.add(iBottomPanel, gbc);
            fc.validate();
          }
        }
      }
    };
  }

  /**
   * Ensures that the given file is visible in the list.
   */
  public void ensureFileIsVisible(GenChooser fc, IResource f) {
    // A file not present in the model is ignored.
    if (getModel().contains(f)) {
      iList.ensureIndexIsVisible(getModel().indexOf(f));
    }

  }

  /**
   * Reloads the contents of the current directory.
   */
  public void rescanCurrentDirectory(GenChooser fc) {
    // Invalidating first makes the following validate rebuild the cached directory contents.
    getModel().invalidateFileCache();
    getModel().validateFileCache();
  }

  /**
   * For applications which present a unified save/open dialog, return a text
   * filename.
   */
  public String getFileName() {
    // Null until installComponents has created the field.
    if (iTFFileName != null) {
      return iTFFileName.getText();
    }
    else {
      return null;
    }
  }

  /**
   * For applications which present a unified save/open dialog, set a text
   * filename.
   */
  public void setFileName(String filename) {
    if (iTFFileName != null) {
      iTFFileName.setText(filename);
    }
  }

  /**
   * No directory name is shown; always returns null.
   */
  public String getDirectoryName() {
    return null;
  }

  /**
   * No directory name is shown; does nothing.
   */
  public void setDirectoryName(String dirname) {
  }

  /**
   * Shows each directory by its localized name with the chooser's icon, indented by how deep it
   * lies.
   */
  class DirectoryComboBoxRenderer
      extends DefaultListCellRenderer {
    IndentIcon indentIcon = new IndentIcon();

    public Component getListCellRendererComponent(
        JList list,
        Object value,
        int index,
        boolean isSelected,
        boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected,
                                         cellHasFocus);
      IResource directory = (IResource) value;
      if (directory == null) {
        setText("");
        return this;
      }
      setText(getFileChooser().getLocalizedName(directory));

      // Depth counts steps up through getParentDirectory until it returns the same object; a
      // directory two levels below a root gets depth 2, an indent of 20 pixels. Index -1, the
      // combo's closed display, keeps depth 0.
      int depth = 0;
      boolean root = false;
      if (index != -1) {
        IResource parent = directory;
        while (!root) {
          IResource newParent = getFileChooser().getFileSystemView().
              getParentDirectory(parent);
          if (newParent != parent) {
            depth++;
            parent = newParent;
          }
          else {
            root = true;
          }
        }
      }

      // The single IndentIcon is reused for every cell, its fields overwritten on each call.
      Icon icon = getFileChooser().getIcon(directory);

      indentIcon.icon = icon;
      indentIcon.depth = depth;
      setIcon(indentIcon);
      return this;
    }
  }

  /**
   * Paints the wrapped icon shifted right by depth times space and widens itself by the same
   * amount, so depth 3 adds 30 pixels before the text.
   */
  class IndentIcon
      implements Icon {
    Icon icon = null;
    int depth = 0;

    public void paintIcon(Component c, Graphics g, int x, int y) {
      icon.paintIcon(c, g, x + depth * space, y);
    }

    public int getIconWidth() {
      return icon.getIconWidth() + depth * space;
    }

    public int getIconHeight() {
      return icon.getIconHeight();
    }
  }

  protected DirectoryComboBoxRenderer createDirectoryComboBoxRenderer() {
    return new DirectoryComboBoxRenderer();
  }

  protected DirectoryComboBoxModel createDirectoryComboBoxModel() {
    return new DirectoryComboBoxModel(getFileChooser());
  }

  // Action of combobox
  protected class DirectoryComboBoxAction
      extends AbstractAction {
    protected DirectoryComboBoxAction() {
      super("DirectoryComboBoxAction");
    }

    public void actionPerformed(ActionEvent e) {
      getFileChooser().setCurrentDirectory((IResource) iDirComboBox.
                                           getSelectedItem());

    }
  }

  // action that creates the new folder
  protected class MacNewFolderAction
      extends AbstractAction {
    protected MacNewFolderAction() {
      super("Mac New Folder");
    }

    /**
     * The action is attached as a plain listener, so disabling it does not stop the button from
     * calling it; this check covers that.
     */
    public void actionPerformed(ActionEvent e) {
      // don't do anything if disabled
      if (!isEnabled()) {
        return;
      }

      // get the name of the new folder
      String folderName = getNewFolderName();
      // A null name, from cancel or closing the dialog, or an empty name creates nothing.
      if (folderName != null && !folderName.equals("")) {
        GenChooser fc = getFileChooser();
        IResource currentDirectory = fc.getCurrentDirectory();
        IResource newFolder = null;

        // do the actual folder creation
        try {
          // Any exception is reported through Msg.error with its text, and the method returns
          // without refreshing.
          newFolder = fc.getFileSystemView().createNewFolder(currentDirectory, folderName);
        }
        catch (Exception ex) {
          Msg.error(iList,
                    "applications.genchooser.message.CouldNotCreateFolder",
                    ex.toString());
          return;
        }

        // refresh the display
        fc.rescanCurrentDirectory();
        fc.ensureFileIsVisible(newFolder);
        return;
      }
    }

    // start the dialog window to get the name of the new folder
    private String getNewFolderName() {
      // The dialog is built and packed once and reused, so its field still holds the last typed
      // name when it reopens.
      if (iNewFolderWindow == null) {
        iNewFolderWindow = new NewFolderWindow(getFileChooser());
        iNewFolderWindow.pack();
      }

      return iNewFolderWindow.showDialog();
    }
  }

  // the list renderer
  protected class FileRenderer
      extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value,
        int index, boolean isSelected,
        boolean cellHasFocus) {
      super.getListCellRendererComponent(list, value, index, isSelected,
                                         cellHasFocus);
      if (value == null) {
        return this;
      }
      IResource file = (IResource) value;
      setText(getFileChooser().getLocalizedName(file));
      setIcon(getFileChooser().getIcon(file));
      return this;
    }
  }

  // dialog asking for the name of a new folder
  protected class NewFolderWindow
      extends JDialog
      implements ActionListener {
    private JPanel iMainPanel = new JPanel(new BorderLayout(0, 6));
    private String iSelection;
    private BG_TButton iCancelButton;
    private BG_TButton iCreateButton;
    private BG_TTextField iNameField;

    NewFolderWindow(GenChooser fc) {
      // Owned by the nearest Frame ancestor of the chooser and modal, so showDialog blocks until
      // the dialog hides.
      super( (Frame) SwingUtilities.getAncestorOfClass(java.awt.Frame.class, fc),
            "", true);

      iMainPanel.setBorder(new EmptyBorder(space, space, space, space));

      JLabel l = new JLabel(Loc.translate(
          "applications.genchooser.mac.caption.NameOfNewFolder"));
      iMainPanel.add("North", l);

      iNameField = new BG_TTextField("", 20);
      iMainPanel.add("Center", iNameField);

      JPanel p = new JPanel(new BorderLayout());
      iCancelButton = new BG_TButton(Loc.translate("applications.caption.CANCEL"));
      iCreateButton = new BG_TButton(Loc.translate("applications.caption.CREATE"));
      p.add("West", iCancelButton);
      p.add("East", iCreateButton);
      iMainPanel.add("South", p);

      getContentPane().add(iMainPanel);
      iCancelButton.addActionListener(this);
      iCreateButton.addActionListener(this);

      // Closing the window goes through the listener below, which counts it as cancel.
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent event) {
          iSelection = null;
          setVisible(false);
        }
      });
      // Enter triggers Create as the default button.
      getRootPane().setDefaultButton(iCreateButton);
    }

    /**
     * Returns the typed text after Create, or null after Cancel or a window close.
     */
    String showDialog() {
      centerWindow();
      this.setVisible(true);
      return iSelection;
    }

    /**
     * Centers using the packed size, e.g. a 300 by 120 dialog on a 1920 by 1080 screen lands at
     * 810, 480.
     */
    private void centerWindow() {
      Dimension screen = getToolkit().getScreenSize();
      Dimension me = this.getSize();
      setLocation( (screen.width - me.width) / 2,
                  (screen.height - me.height) / 2);
    }

    /**
     * Any source other than the cancel button is treated as Create.
     */
    public void actionPerformed(ActionEvent e) {
      if (e.getSource() == iCancelButton) {
        iSelection = null;
        this.setVisible(false);
      }
      else {
        iSelection = iNameField.getText();
        this.setVisible(false);
      }
    }
  }
}
