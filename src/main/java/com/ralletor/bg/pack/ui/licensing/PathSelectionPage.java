package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.FontUtils;
import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileSystemView;

/**
 * Allows the user to specify a location in the filesystem. Offers an interface
 * to the OS to allow the user to browse for the location.
 * @see ActivationPage
 */

public class PathSelectionPage extends ActivationPage {
  /* If page is to get a filename */
  public static final int FILE = 0;
  /* If page is to get a directory name */
  public static final int FOLDER = 1;
  // Field for the path
  private JTextField pathField;
  // The last known valid path
  private String lastValidPath;
  // Whether to ask for a filename or a directory name
  private boolean getDirectory;
  // Title (caption) for browser window, may be null
  private String browserTitle;
  // Panel should not call setText() on this, as it isn't processed
  // by HTML.wrap().  Use setLabel() to set text instead.
  private JLabel label = new JLabel();
  /**
   * Constructs a page for getting a file or directory name.
   * @param mode FILE or FOLDER
   */
  public PathSelectionPage(int mode) {
    // Any mode other than FOLDER, including an unknown int, behaves as FILE.
    getDirectory = mode==FOLDER;
    setPanel(makePanel());
    setLabel("");
    // Null means the browser dialogs keep their default caption.
    browserTitle = null;
  }
  /**
   * Sets instructions text.
   * @param text instructions text
   */
  public void setLabel(String text) {
    label.setText(HTML.wrap(text));
  }
  /**
   * Sets optional caption for browser window
   * @param title the caption, or null for none
   */
  public void setBrowserTitle(String title) {
    browserTitle = title;
  }
  // Save current result
  public void onHide() {
    // lastValidPath is seeded in makePanel(), so it is never null here. In FILE mode, if no valid
    // file was ever entered, the default directory is recorded instead of a file.
    String path = lastValidPath;
    // Make sure path string ends with slash if intended for a
    // folder picker.  (In this case "lastValidPath" is *always* a
    // directory since it's only set in the text field's change
    // listener, whereas the path put into the stored map may be
    // different.)
    if (getDirectory && !path.endsWith(File.separator)) {
      // For example "/home/u/docs" becomes "/home/u/docs/" where the separator is "/".
      path += File.separator;
    }
    recordUserInput("path", path);
  }
  // Returns true if the path currently in path field is a valid
  // filename or directory as appropriate.
  protected boolean currentPathValid() {
    String path = pathField.getText();
    File file = new File(path);
    boolean correctForm = (getDirectory && file.isDirectory()) || (!getDirectory && file.isFile());
    return file.exists() && correctForm;
  }
  // Check path when page is shown
  public void onShow() {
    // Rechecks the text as it stands when the page reappears, since it may have changed while the
    // page was hidden.
    enableForwardButton(currentPathValid());
  }
  // Update forward button whenever path changes and remember
  // path string as the new "lastValidPath" if it corresponds to
  // a valid selection.
  private class ValidPathDocumentListener implements DocumentListener {
    private void update() {
      boolean valid = currentPathValid();
      // Invalid text leaves lastValidPath alone, so it always holds the last good entry.
      if (valid) lastValidPath = pathField.getText();
      enableForwardButton(valid);
    }
    public void changedUpdate(DocumentEvent event) {
      update();
    }
    public void insertUpdate(DocumentEvent event) {
      update();
    }
    public void removeUpdate(DocumentEvent event) {
      update();
    }
  }
  private class GetPathListener extends AbstractAction {
    public void actionPerformed(ActionEvent event) {
      // Assumes the page sits in a root pane whose parent is a Frame. Otherwise this cast throws.
      Frame frame = (Frame) pathField.getRootPane().getParent();
      if (PlatformUtils.isMac) {
	try {
	  // This JVM-wide property makes the AWT dialog pick folders on macOS. The finally block
	  // clears it even if the dialog throws, so later dialogs pick files again.
	  if (getDirectory) System.setProperty("apple.awt.fileDialogForDirectories", "true");
	  FileDialog dialog;
	  if (browserTitle!=null) {
	    dialog = new FileDialog(frame, browserTitle, FileDialog.LOAD);
	  } else {
	    dialog = new FileDialog(frame);
	    dialog.setMode(FileDialog.LOAD);
	  }
	  dialog.setDirectory(lastValidPath);
	  dialog.setVisible(true);
	  String dirStr = dialog.getDirectory();
	  String fileStr = dialog.getFile();
	  // A null file means the user cancelled, so the field is left unchanged. Setting the text
	  // fires the document listener, which validates it and may update lastValidPath.
	  if (fileStr != null) pathField.setText(dirStr + fileStr);
	} finally {
	  if (getDirectory) System.setProperty("apple.awt.fileDialogForDirectories", "false");
	}
      } else {
	JFileChooser chooser = new JFileChooser(lastValidPath);
	chooser.setFileSelectionMode(getDirectory ? JFileChooser.DIRECTORIES_ONLY : JFileChooser.FILES_ONLY);
	if (browserTitle!=null) chooser.setDialogTitle(browserTitle);
	int result = chooser.showDialog(frame, translate("buttons.open"));
	if (result == JFileChooser.APPROVE_OPTION) {
	  String path = chooser.getSelectedFile().getAbsolutePath();
	  pathField.setText(path);
	}
      }
    }
  }
  private JPanel makePanel() {
    JPanel panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    panel.setLayout(layout);
    c.gridx = 0; c.gridy = 0;
    c.weightx = 1.0; c.weighty = 0.0;
    c.gridwidth = 1; c.gridheight = 1;
    // Number of grid columns depends on platform
    int controlColumns = PlatformUtils.isMac ? 2 : 3;
    c.anchor = GridBagConstraints.LINE_START; 
    // Label
    FontUtils.reduceFontMac(label);
    c.gridwidth = controlColumns; c.fill = GridBagConstraints.HORIZONTAL;
    panel.add(label, c);
    c.gridy++;
    panel.add(Box.createVerticalStrut(PlatformUtils.isMac ? 10 : 5), c);
    // Path field
    if (PlatformUtils.isMac) {
      // The default directory also seeds lastValidPath, which is where the browser dialogs first
      // open.
      lastValidPath = System.getProperty("user.home");
    } else {
      lastValidPath = FileSystemView.getFileSystemView().getDefaultDirectory().getAbsolutePath();
    }
    // FOLDER mode pre-fills a valid directory. FILE mode starts empty, so forward stays disabled
    // until a real file is entered.
    pathField = new JTextField(getDirectory ? lastValidPath : "");
    // Added after the initial text is set, so construction fires no update. onShow() does the
    // first check.
    pathField.getDocument().addDocumentListener(new ValidPathDocumentListener());
    c.gridwidth = 1; c.gridy++;
    c.weightx = 1.0;
    panel.add(pathField, c);
    if (!PlatformUtils.isMac) {
      c.gridx = 1; c.weightx = 0.0;
      panel.add(Box.createHorizontalStrut(5), c);
    }
    // Browse button
    JButton browseButton = new JButton(translate("buttons.browse"));
    browseButton.addActionListener(new GetPathListener());
    // Only middle field(s) grow
    c.fill = GridBagConstraints.NONE; 
    // The button goes in the last column: 1 on Mac, 2 elsewhere.
    c.gridx = controlColumns-1; c.weightx = 0.0;
    panel.add(browseButton, c);
    c.gridx = 0; c.gridy++;
    // The glue spans every column and takes all spare space in both directions.
    c.gridwidth = controlColumns; 
    c.weightx = 1.0; c.weighty = 1.0;
    c.fill = GridBagConstraints.BOTH;
    panel.add(Box.createVerticalGlue(), c);
    return panel;
  }

}
