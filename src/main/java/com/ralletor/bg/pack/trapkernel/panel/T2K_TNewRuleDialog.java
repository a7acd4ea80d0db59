/*
 * Provides a modal dialog that fills in a new rule supplied by the caller. The caller passes the
 * rule in through setRule, shows the dialog, and then collects the result with getRule. OK writes
 * the parameter panel's values into the rule. Cancel, or any button press while no rule is set,
 * clears the field, so getRule then returns null. The layout uses the same four rows as the modify
 * dialog.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
*  Dialog for Rule creation.
*
*/
public class T2K_TNewRuleDialog extends  JDialog{

  /**
   * ContentPane
   */
  private Container iContentPane;
  /**
   * Rule parameters panel
   */
  private T2K_TModifyPanel iCTRL_ModifyPanel;
  /**
   * Colorpair editing panel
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
  /**
   * Create rule
   */
  private T2K_TRule iCurrentRule;

  /**
   * Initialize db with language
   */
  static{
    Loc.addDatabase("t2k");
  }

  /**
   * Constructor
   */
  public T2K_TNewRuleDialog(T2K_TScanOptionsModel theModel) {
    super();
    setTitle( Loc.translate( "t2k.caption.newruledialog") );
    setModal(true);
    iContentPane = getContentPane();
    Build(theModel);
  }

  /**
   * Setting rule to newruledialog
   *
   * @param inRule [in] setRule rule that will be displayed in dialog
   */
  public void setRule(T2K_TRule inRule, boolean inAllowPublicParameterSupport){
    iCurrentRule = inRule;
    // Here the color panel receives the whole rule instead of a copied color pair.
    iCTRL_ColorPairPanel.setRule(iCurrentRule );
    iCTRL_ModifyPanel.setRule( iCurrentRule, inAllowPublicParameterSupport );
  }

 /**
   * Setting rule to newruledialog
   *
   * @param inRule [in] setRule rule that will be displayed in dialog
   */
  public void setRule(T2K_TRule inRule){
    // Public parameter editing is enabled by default for this overload.
    this.setRule(inRule, true);
  }

  public void update() {
  }

  /**
   * GUI building and layout
   */
  public void Build(T2K_TScanOptionsModel inModel) {
    iContentPane.setLayout(new GridBagLayout());

    iCTRL_ColorPairPanel = new T2K_TColorPairPanel(inModel);
    iCTRL_ModifyPanel = new T2K_TModifyPanel(inModel);


    GridBagConstraints gbc = new GridBagConstraints();
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.insets = new Insets(2, 5, 2, 6);
    gbc.gridy = 0;
    gbc.gridx = 0;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 1;
    iContentPane.add(iCTRL_ColorPairPanel, gbc);
    gbc.gridx = 0;
    gbc.gridy = 1;
    // The parameter row uses zero insets, so it sits flush with the dialog edges, unlike the color
    // row above it.
    gbc.insets = new Insets(0, 0, 0, 0);
    iContentPane.add(iCTRL_ModifyPanel, gbc);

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
    // panelStats takes the spare width, so the two buttons end up at the right.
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
    gbc.fill = GridBagConstraints.BOTH;
    gbc.insets = new Insets(0, 0, 0, 0);
    gbc.gridy = 3;
    gbc.weighty = 1;
    // The filler alone grows vertically; weightx is still 1 from the earlier rows.
    iContentPane.add(fillPanel, gbc);
  }

  /**
   * return iCurrentRule
   *
   * @return current rule
   */
  public T2K_TRule getRule(){
    // Hands the rule over only once: the field is cleared, so a second call, or a call after
    // Cancel, returns null.
    T2K_TRule result = iCurrentRule;
    iCurrentRule = null; //clean up
    return result;
  }

  /**
   * Process dialog events
   */
  public class ButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      String command = e.getActionCommand();
      // Only the parameter panel's saveStatus runs on OK. The rule stays in the field for getRule
      // to return.
      if ((iCurrentRule != null) &&
          (command.equals("ok")) ) {
        //save status
        iCTRL_ModifyPanel.saveStatus(iCurrentRule);
        T2K_TNewRuleDialog.this.setVisible(false);
      } else
      if( (iCurrentRule == null) || (command.equals("cancel")) ) {
        iCurrentRule = null; //cancel request
        T2K_TNewRuleDialog.this.setVisible(false);
      }
    } //public void actionPerformed(ActionEvent e)
  } //ButtonListener
}
