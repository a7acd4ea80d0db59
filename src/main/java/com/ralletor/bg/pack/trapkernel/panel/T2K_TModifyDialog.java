/*
 * Provides a modal dialog for editing an existing rule's parameters and, for non-default rules,
 * its color pair. Build lays out the color panel, the parameter panel, a right-aligned OK/Cancel
 * row and a vertical filler. setRule must run before the dialog is shown, because it hands the
 * rule to the panels and picks the dialog height. On OK the ButtonListener makes both panels write
 * their values back into that same rule object, then hides the dialog. On Cancel it drops the rule
 * without saving.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
*
* Modification of Rule Parameters dialog
*
*/

public class T2K_TModifyDialog extends  JDialog{

  /**
   * Rule to modify
   */
  private T2K_TRule iCurrentRule = null;
  /**
   * ContentPane
   */
  private Container iContentPane;
  /**
   * Modification panel
   */
  private T2K_TModifyPanel iCTRL_ModifyPanel; //* tricomparator
  /**
   * Color panel
   */
  private T2K_TColorPairPanel iCTRL_ColorPairPanel;
  /**
   * Accept button
   */
  private JButton iCTRL_OkButton;
  /**
   * Reject button
   */
  private JButton iCTRL_CancelButton;

  static{
    // Runs once when the class loads, so the "t2k" keys are available before any translate call in
    // the constructor or Build.
    Loc.addDatabase("t2k");
  }

  /**
   * Constructor
   */
  public T2K_TModifyDialog( T2K_TScanOptionsModel theModel) {
    super();
    setTitle( Loc.translate( "t2k.caption.modifydialog") );
    setModal(true);
    iContentPane = getContentPane();
    // Build must run after iContentPane is assigned, because it adds every component through that
    // field.
    Build(theModel);
  }

  /**
   * Constructor
   */
  public T2K_TModifyDialog()
	{
		// Passes a null model straight through to both panel constructors that Build creates.
		this(null);
	}

  /**
   * setting rule to modifydialog
   *
   * @param inRule [in] setRule rule that will be displayed in dialog
   * @param inAllowPublicParameterSupport [in] true - enables public edition in tricomparator panel
   */
  public void setRule(T2K_TRule inRule, boolean inAllowPublicParameterSupport){
    // inRule must be non-null, since isDefault is called on it just below.
    iCurrentRule = inRule;
    iCTRL_ModifyPanel.setRule( iCurrentRule, inAllowPublicParameterSupport );

    // A default rule has no editable color pair, so the color panel is hidden and the dialog is
    // made 142 pixels shorter (509 - 367).
    if( iCurrentRule.isDefault() ){
      iCTRL_ColorPairPanel.setVisible( false );
      this.setSize(new Dimension(520, 367));
    } else {
      //set colors
      iCTRL_ColorPairPanel.setColorPair( iCurrentRule.getColorPairCopy() );
      iCTRL_ColorPairPanel.setVisible( true );
      this.setSize(new Dimension(520, 509));
    }
  }

  /**
   * setting rule to modifydialog
   *
   * @param inRule [in] setRule rule that will be displayed in dialog
   */
  public void setRule(T2K_TRule inRule){
    // Public parameter editing is enabled by default for this overload.
    this.setRule(inRule, true);
  }

  /**
   * Build the dialog GUI
   */
  public void Build(T2K_TScanOptionsModel inModel) {
    iContentPane.setLayout(new GridBagLayout());

    iCTRL_ColorPairPanel = new T2K_TColorPairPanel(inModel);
    iCTRL_ModifyPanel = new T2K_TModifyPanel(inModel); //* tricomparator

    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(2, 5, 2, 6);
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    // The color panel goes in row 0, the parameter panel in row 1, the button row in row 2 and a
    // filler in row 3.
    iContentPane.add(iCTRL_ColorPairPanel, gbc);
    gbc.gridx = 0;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    gbc.weighty = 0;
    iContentPane.add(iCTRL_ModifyPanel, gbc); //* tricomparator

    iCTRL_OkButton = new JButton( Loc.translate( "t2k.caption.modifydialog.ok") );
    iCTRL_CancelButton = new JButton( Loc.translate( "t2k.caption.modifydialog.cancel") );

    //assure same width
    T2K_TUITools.sameWidth(iCTRL_OkButton, iCTRL_CancelButton);

    ButtonListener listener = new ButtonListener();
      iCTRL_OkButton.setActionCommand("ok");
      iCTRL_OkButton.addActionListener(listener);
      iCTRL_CancelButton.setActionCommand("cancel");
      iCTRL_CancelButton.addActionListener(listener);

    JPanel panelStats = new JPanel();
    JPanel contentPanel = new JPanel( new GridBagLayout() );

    GridBagConstraints buttonGbc = new GridBagConstraints();
    buttonGbc.gridy = 0;
    buttonGbc.gridx = 0;
    buttonGbc.anchor = GridBagConstraints.NORTH;
    buttonGbc.insets = new Insets(2, 4, 2, 2);
    buttonGbc.fill = GridBagConstraints.HORIZONTAL;
    buttonGbc.weightx = 1;
    // The empty panelStats takes all the spare width (weightx 1), which pushes OK and Cancel to
    // the right edge.
    contentPanel.add(panelStats, buttonGbc);
    buttonGbc.weightx = 0;
    buttonGbc.fill = GridBagConstraints.NONE;
    buttonGbc.gridx = 1;
    buttonGbc.anchor = GridBagConstraints.NORTHEAST;
    contentPanel.add(iCTRL_OkButton, buttonGbc);
    buttonGbc.gridx = 2;
    contentPanel.add(iCTRL_CancelButton, buttonGbc);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets = new Insets(2, 2, 2, 5);
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.weightx = 1;
    iContentPane.add(contentPanel, gbc);

    JPanel fillPanel = new JPanel();
    gbc.gridx = 0;
    gbc.gridy = 3;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.weighty = 1;
    gbc.weightx = 1;
    // The filler alone has weighty 1, so it soaks up any extra height and keeps the rows above
    // pinned to the top.
    iContentPane.add(fillPanel, gbc);
  }

  /**
   * Processes events that appears in the dialog.
   *
   */
  public class ButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      if (command.equals("ok")) {
        //save status
        if (iCurrentRule != null)  {
          // Both panels write into the rule object the caller passed. The field is then cleared,
          // so a later OK with no new setRule saves nothing.
          iCTRL_ModifyPanel.saveStatus(iCurrentRule);
          iCTRL_ColorPairPanel.saveStatus(iCurrentRule);
          iCurrentRule = null;
        }

        //* tricomparator - restore TriComparator support.
        iCTRL_ModifyPanel.setAllowPublicParameterSupport(true);
        // The dialog is modal, so hiding it returns control to the caller that is blocked in
        // setVisible(true).
        T2K_TModifyDialog.this.setVisible(false);
      } else
      if( command.equals("cancel")) {
        // Cancel leaves the rule untouched and does not call setAllowPublicParameterSupport,
        // unlike the OK branch.
        iCurrentRule = null;
        T2K_TModifyDialog.this.setVisible(false);
      }
    } //public void actionPerformed(ActionEvent e)
  } //ButtonListener

}
