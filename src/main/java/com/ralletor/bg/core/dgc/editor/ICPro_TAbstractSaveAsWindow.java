package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Allows a user to enter the name of a file for CurvePilot. Warns if the file already exists.
 */

public abstract class ICPro_TAbstractSaveAsWindow extends JDialog {

  protected ICPro_TApplWindow iApplParent;

  protected JLabel iFileNameLab; // label for file name

  protected JTextField iFileName; // text field for file name

  protected JButton iSaveButton; // save and exit
  protected JButton iCancelButton;// cancel and exit

  protected boolean iSaveClicked = false; // true if user clicked 'save' , false if 'cancel' was
                                          // clicked

  ICPro_TAbstractSaveAsWindow(ICPro_TApplWindow iPrm, String iTitle, boolean iModal) {
    // iPrm is both the dialog owner and the stored application window.
    super(iPrm, iTitle, iModal);
    iApplParent = iPrm;
    setLocation(300, 200);
    setResizable(false); 

    iSaveButton = new JButton(Loc.translate("dgceditor.label.OK"));
    iCancelButton = new JButton(Loc.translate("dgceditor.label.CANCEL"));
    // Gives OK the Cancel button's preferred size so both buttons match.
    iSaveButton.setPreferredSize(iCancelButton.getPreferredSize());
    // Command codes for AL1: 1 is OK, 2 is Cancel, and 3 is Enter in the file name field, which
    // saves just like OK.
    iSaveButton.addActionListener(new AL1(1));
    iCancelButton.addActionListener(new AL1(2));
    // for file name
    iFileNameLab = new JLabel(Loc.translate("dgceditor.label.dgc.FILENAME"), SwingConstants.RIGHT);
    iFileName = new JTextField(15);
    iFileName.addActionListener(new AL1(3));

  }

  protected abstract void layoutOnPanel(); // used to layout the panel

  /* If there is a file name, the start of the window layout is like this

      filenameLabel *filename*
      _________________________________________
         OK     CANCEL


   */
  protected JPanel makeFileNamePanel() {
    JPanel iFileNamePanel = new JPanel(new GridBagLayout());
    iFileNamePanel.setBorder(new EmptyBorder(0, 0, 5, 0));
    GridBagConstraints iCons1 = new GridBagConstraints();
    GridBagConstraints iCons2 = new GridBagConstraints();
    // The field takes the rest of the row and stretches horizontally; the label keeps its
    // preferred size.
    iCons2.gridwidth = GridBagConstraints.REMAINDER;
    iCons2.insets = new Insets(0, 5, 0, 0);
    iCons2.fill = GridBagConstraints.HORIZONTAL;
    iCons2.weightx = 1.0;

    iFileNamePanel.add(iFileNameLab, iCons1);
    iFileNamePanel.add(iFileName, iCons2);

    return iFileNamePanel;
  }

  protected JPanel makeButtonsPanel() {
    JPanel iButtonsPan = new JPanel(new GridBagLayout());

    JSeparator iSep2 = new JSeparator(SwingConstants.HORIZONTAL);
    iSep2.setMinimumSize(iSep2.getPreferredSize());
    GridBagConstraints iCons1 = new GridBagConstraints();
    iCons1.gridwidth = GridBagConstraints.REMAINDER;
    iCons1.fill = GridBagConstraints.HORIZONTAL;
    iCons1.weightx = 1.0;
    iCons1.insets = new Insets(10, 0, 10, 0);
    GridBagConstraints iCons2 = new GridBagConstraints();
    iCons2.weightx = 1.0;
    iCons2.fill = GridBagConstraints.HORIZONTAL;
    GridBagConstraints iCons3 = new GridBagConstraints();
    iCons3.insets = new Insets(0, 0, 0, 5);
    GridBagConstraints iCons4 = new GridBagConstraints();
    iCons4.gridwidth = GridBagConstraints.REMAINDER;

    iButtonsPan.add(iSep2, iCons1);
    // An empty panel with weightx 1 takes up the spare width, pushing OK and Cancel to the right.
    iButtonsPan.add(new JPanel(), iCons2);
    iButtonsPan.add(iSaveButton, iCons3);
    iButtonsPan.add(iCancelButton, iCons4);

    return iButtonsPan;
  }

  protected abstract String getExtension();

  protected abstract Vector<String> getListOfExistingFileNames(); // return a vector of strings for
                                                                  // all existing file names used as
                                                                  // local storage

  /**
   * display dialog box to save a document as an intelli-curve PressSync
   *
   * @param iInitFileName initial file name (with extension)
   * @return true if 'save' was selected, false if 'cancel' was selected
   */
  public boolean showDialog(String iInitFileName) {
    // Reset on each call so a reused dialog reports cancel unless OK is accepted again.
    iSaveClicked = false;
    iFileName.setText(iInitFileName);
    iFileName.requestFocus();
    iFileName.selectAll();
    // Blocks until CloseDialog only if the dialog is modal; a non-modal dialog returns false at
    // once.
    this.setVisible(true);
    return iSaveClicked;
  }

  /**
   * this is called when user clicks 'save' or presses enter in the file name field
   */
  protected void SaveSelected() {
    // The extension is already appended, so the overwrite check compares the name as it will be
    // saved; contains is case-sensitive.
    String iFileNameToSave = getFileName();
    // An empty field leaves the dialog open and shows a warning.
    if (iFileNameToSave.equals("")) {
      Msg.warning(this, "dgceditor.EXC_NO_EMPTY_STRING_ALLOWED_FOR_FILENAME");
      return;
    }
    // check if the file already exists, and if yes, warn the user
    Vector<String> iExisting = getListOfExistingFileNames();
    // A null list skips the overwrite check.
    if (iExisting != null) {
      if (iExisting.contains(iFileNameToSave)) {
        // ask for overwrite confirmation
        JPanel iPan = new JPanel();
        iPan.setLayout(new GridLayout(2, 1));
        iPan.add(new JLabel(Loc.translate(
            "dgceditor.message.dgc.OVERWRITE_FILE_CONFIRMATION1", iFileNameToSave)));
        iPan.add(new JLabel(Loc.translate("dgceditor.message.dgc.OVERWRITE_FILE_CONFIRMATION2")));

        JFrame iFrame = new JFrame();
        BG_TImageIcon iIcon = new BG_TImageIcon("dgc_small");
        iFrame.setIconImage(iIcon.getImage());

        int iOpt = JOptionPane.showConfirmDialog(iFrame, iPan, Loc
            .translate("dgceditor.message.dgc.OVERWRITE_FILE"), JOptionPane.YES_NO_OPTION,
            JOptionPane.WARNING_MESSAGE);
        if (iOpt != JOptionPane.YES_OPTION) {
          return;
        }
      }
    }
    // Reached unless the user declined to overwrite; the dialog then closes with iSaveClicked set to true.
    iSaveClicked = true;
    CloseDialog();
  }

  private void Cancel() {
    CloseDialog();
  }

  protected void CloseDialog() {
    setVisible(false);
  }

  /**
   * return the type in the field
   */
  public String getFileName() {
    // An empty field returns "" with no extension added.
    String iIn = iFileName.getText();
    if (iIn.equals("")) {
      return "";
    }
    String iExt = getExtension();
    String iOut = iIn;
    // The result carries exactly one getExtension() suffix, replacing a typed one
    // case-insensitively. The extension must start with its dot, because the comparison starts at
    // the last '.'. With ".icp": "curve" gives "curve.icp", "curve.ICP" gives "curve.icp", and
    // "curve.v2" gives "curve.v2.icp".
    int iLoc = iIn.lastIndexOf('.');
    if (iLoc >= 0 && iIn.substring(iLoc, iIn.length()).equalsIgnoreCase(iExt)) {
      // user has already typed the extension
      iOut = iIn.substring(0, iIn.length() - iExt.length());
    }
    iOut += iExt;

    return iOut;
  }

  //--------------------------------------------------------------------
  class AL1 implements ActionListener {
    int iCmd;

    AL1(int iPrmCmd) {
      iCmd = iPrmCmd;
    }

    public void actionPerformed(ActionEvent iEv) {
      switch (iCmd) {
      case 1:
        SaveSelected();
        break;
      case 2:
        Cancel();
        break;
      case 3:
        SaveSelected();
        break;
      }
    }
  }

}
