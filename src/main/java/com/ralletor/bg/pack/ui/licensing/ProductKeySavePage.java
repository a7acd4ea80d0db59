/*
 * Shows a page with a save-as button that writes the formatted product key, taken from the stored
 * user input "productkey", to a file the user picks. The forward button stays disabled until a
 * save succeeds, and the backward button is disabled whenever the page is shown. While nothing is
 * saved, the save-as button is made the root pane's default button; the earlier default is
 * captured on first show and restored after a successful save. A ProductKey must already be stored
 * under "productkey" before the button is used.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileSystemView;

/**
 * Allows the user to save the product key to disk.
 *
 * @see ActivationPage
 */
public class ProductKeySavePage extends ActivationPage {
  private boolean productKeySaved = false;
  private JPanel panel;
  private JButton previousDefaultButton;
  private JButton saveas;

  private class SaveFileListener extends AbstractAction {
    private String browserTitle;
    private String browserButton;
    /**
     * Set in actionPerformed and read by save for its error dialog, so save relies on
     * actionPerformed having run first.
     */
    private Frame frame;

    public SaveFileListener() {
      browserTitle = translate("productkeysavepage.browsertitle");
      browserButton = translate("productkeysavepage.browserbutton");
    }
    public void actionPerformed(ActionEvent event) {
      String homePath;
      if (PlatformUtils.isMac) {
	homePath = System.getProperty("user.home");
      } else {
	FileSystemView view = FileSystemView.getFileSystemView();
	File userHome = view.getDefaultDirectory();
	homePath = userHome.getAbsolutePath();
      }
      String defaultFile = "product_key.txt";
      // Assumes the panel's root pane sits directly in a Frame; otherwise this cast throws.
      frame = (Frame) panel.getRootPane().getParent();
      if (PlatformUtils.isMac) {
	FileDialog dialog = new FileDialog(frame, browserTitle, FileDialog.SAVE);
	dialog.setDirectory(homePath);
	dialog.setFile(defaultFile);
	dialog.setVisible(true);
	String dirStr = dialog.getDirectory();
	String fileStr = dialog.getFile();
	// A cancelled dialog returns a null file name, in which case nothing is written.
	if (fileStr != null) save(dirStr + fileStr);
      } else {
	JFileChooser chooser = new JFileChooser(homePath);
	// Preselects product_key.txt inside the home directory chosen above.
	File userHomeFile = new File(homePath, defaultFile);
	chooser.setSelectedFile(userHomeFile);
	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	chooser.setDialogType(JFileChooser.SAVE_DIALOG);
	chooser.setDialogTitle(browserTitle);
	int result = chooser.showDialog(frame, browserButton);
	if (result == JFileChooser.APPROVE_OPTION) {
	  save(chooser.getSelectedFile().getAbsolutePath());
	}
      }
    }
    // Actually save the product key to a file.
    void save(String path) {
      // The dash format comes from the stored key, e.g. "ABCDEFGHIJKL" with six characters per
      // clump becomes "ABCDEF - GHIJKL".
      String formattedKey = ((ProductKey) getUserInput("productkey")).getFormattedString();
      boolean error = false;
      try {
	FileOutputStream ostream = new FileOutputStream(path);
	PrintStream newFile = new PrintStream(ostream);
	newFile.println(formattedKey);
	newFile.close();
      } catch (FileNotFoundException e) { 
	error = true;
      } catch (SecurityException f) { 
	error = true;
      }
      if (error) {
	String msg = translate("productkeysavepage.savefailedmessage");
	String title = translate("productkeysavepage.savefailedtitle");
	// Without a display the failure message is dropped, leaving the page unchanged with forward
	// still disabled.
	try {
	  JOptionPane.showMessageDialog(frame, msg, title, JOptionPane.ERROR_MESSAGE);
	} catch (HeadlessException e) { }
      } else {
	// Once set, later calls to onShow keep forward enabled and no longer make the save-as button
	// the default.
	productKeySaved = true;
	enableForwardButton(true);
	if (previousDefaultButton != null) {	  
	  getPanel().getRootPane().setDefaultButton(previousDefaultButton);
	}
      }
    }
	
  }
  /**
   * Builds instruction window.
   */
  public ProductKeySavePage() {
    // This page always uses deactivation text.
    translateForDeactivation();
    // makePanel fills the panel field rather than returning it; the field must be set here because
    // SaveFileListener also finds its frame through it.
    makePanel();
    assert panel != null;
    setPanel(panel);
    setTitle(translate("productkeysavepage.title"));
    setExplanation(translate("productkeysavepage.explanation"));
  }
  // Build panel
  private void makePanel() {  
    panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    panel.setLayout(layout);
    c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = 1; c.gridheight = 1;
    c.weightx = 1.0; c.weighty = 0.0;
    c.anchor = GridBagConstraints.LINE_START;
    // Text
    JLabel label1 = new JLabel(HTML.wrap(translate("productkeysavepage.saveprompt")));
    panel.add(label1, c);
    panel.add(Box.createVerticalStrut(10), c);
    // Save as button
    c.fill = GridBagConstraints.NONE;
    c.anchor = GridBagConstraints.CENTER;
    saveas = new JButton(translate("productkeysavepage.saveasbutton"));
    saveas.addActionListener(new SaveFileListener());
    panel.add(saveas, c);
    c.fill = GridBagConstraints.HORIZONTAL;
    c.anchor = GridBagConstraints.LINE_START;
    // Why label
    panel.add(Box.createVerticalStrut(10), c);
    JLabel label2 = new JLabel(translate("productkeysavepage.why"));
    panel.add(label2, c);
    // The glue absorbs the spare height so the content stays at the top.
    c.weighty = 1.0;
    panel.add(Box.createVerticalGlue(), c);
  }
  public void onShow() {
    enableBackwardButton(false);
    enableForwardButton(productKeySaved);
    // Captured only once, so a later show after saveas became the default does not record saveas
    // as the earlier button.
    if (previousDefaultButton==null) {
      previousDefaultButton = getPanel().getRootPane().getDefaultButton();
    }
    if (!productKeySaved) {
      getPanel().getRootPane().setDefaultButton(saveas);
    }
  }

}
