/*
 * Builds the wizard page where the user enters only an account name. Its layout and listener
 * follow the same pattern as the account-and-password page, but Forward depends on this single
 * field. A message below the field is formatted with the account-creation URL. On hide, the text
 * is recorded under "username".
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.FontUtils;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ActivationUsernamePage extends ActivationPage
{

  /**
   * Every change to the field re-runs haveUsername, so Forward is enabled exactly while the field
   * is non-empty.
   */
  private class TextListener implements DocumentListener
  {
      private void update()
      {
          enableForwardButton(haveUsername());
      }


      public void insertUpdate(DocumentEvent e)
      {
          update();
      }


      public void changedUpdate(DocumentEvent e)
      {
          update();
      }


      public void removeUpdate(DocumentEvent e)
      {
          update();
      }
  }


  private JPanel makePanel()
  {
      JPanel result = new JPanel();
      result.setLayout(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      // Mac right-aligns the label against the field; other platforms left-align it.
      c.anchor = PlatformUtils.isMac ? GridBagConstraints.LINE_END : GridBagConstraints.LINE_START;
      c.weighty = 0.0;

      // Only a 10-pixel right gap after the label column is set; the field column gets no inset.
      Insets leftAndBottom = new Insets(0, 0, 0, 10);
      Insets rightAndTop = new Insets(0, 0, 0, 0);

      c.weightx = 0.0;
      c.gridx = 0;
      c.gridy = 0;
      c.insets = leftAndBottom;
      c.fill = GridBagConstraints.NONE;

      result.add(new JLabel(translate("usernamepage.accountname")), c);

      c.weightx = 1.0;
      c.gridx = 1;
      c.gridy = 0;
      c.insets = rightAndTop;
      c.fill = GridBagConstraints.HORIZONTAL;

      username = new JTextField();
      username.getDocument().addDocumentListener(new TextListener());
      result.add(username, c);

      c.weightx = 0.0;
      c.gridx = 2;
      result.add(Box.createHorizontalStrut(120), c);

      // From here each component spans all three columns and goes in the next row down.
      c.gridwidth = 3;
      c.insets = rightAndTop;
      c.anchor = GridBagConstraints.LINE_START;
      c.gridy = GridBagConstraints.RELATIVE;
      c.gridx = 0;

      c.weightx = 0.0;
      result.add(Box.createVerticalStrut(20), c);

      // The URL becomes the message's first format argument.
      JLabel message = new JLabel(translate("usernamepage.message", createAccountURL));
      FontUtils.reduceFontMac(message);
      result.add(message, c);
      c.weighty = 1.0;
      result.add(Box.createVerticalGlue(), c);

      return result;
  }

  /**
   * Creates a page for entry of the username.
   *
   * @param createAccountURL The address of the account creation page, shown in the page message.
   */
  public ActivationUsernamePage(String createAccountURL)
  {
      // Must precede makePanel and the title lookups, since they translate in the current mode.
      translateForActivation();

      this.createAccountURL = createAccountURL;

      setPanel(makePanel());
      setTitle(translate("usernamepage.title"));
      setExplanation(translate("usernamepage.explanation"));
  }

  /**
   * Any character counts, including spaces; an empty field gives false.
   */
  private boolean haveUsername()
  {
      return username.getText().length() != 0;
  }


  @Override
  protected void onShow()
  {
      // Re-syncs Forward in case the field already holds text from an earlier visit.
      username.requestFocusInWindow();
      enableForwardButton(haveUsername());
  }


  @Override
  protected void onHide()
  {
      recordUserInput("username", username.getText());
  }
    
    
  private JTextField username;
  private String createAccountURL;
}
