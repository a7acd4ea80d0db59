/*
 * Builds a wizard page where the user enters an account name and password for activation.
 * makePanel lays out both fields in a three-column grid, with two translated link labels stacked
 * below them. Each field's document listener keeps the Forward button enabled only while both
 * fields hold text. When the page is hidden, both values are stored as user input under "username"
 * and "password", which is where ActivationProgressPage's activation task reads them back.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.FontUtils;
import com.ralletor.bg.pack.ui.components.HyperlinkLabel;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class ActivationAccountPage extends ActivationPage
{


  /**
   * One instance is attached to each field. Any insert, removal or attribute change re-runs
   * haveDetails and enables or disables Forward to match.
   */
  private class TextListener implements DocumentListener
  {
      private void update()
      {
          enableForwardButton(haveDetails());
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

  /**
   * Uses three grid columns: labels in column 0, fields in column 1, and a 120-pixel horizontal
   * strut in column 2. Rows below the fields span all three columns.
   */
  private JPanel makePanel()
  {
      JPanel result = new JPanel();
      result.setLayout(new GridBagLayout());

      GridBagConstraints c = new GridBagConstraints();
      // On a Mac the labels sit against the fields on the right; elsewhere they sit on the left.
      // The rows under the fields switch back to LINE_START.
      c.anchor = PlatformUtils.isMac ? GridBagConstraints.LINE_END : GridBagConstraints.LINE_START;
      c.weighty = 0.0;

      // Only the right inset is set, giving a 10-pixel gap between the label column and the field
      // column. The second Insets adds no gap.
      Insets leftAndBottom = new Insets(0, 0, 0, 10);
      Insets rightAndTop = new Insets(0, 0, 0, 0);

      c.weightx = 0.0;
      c.gridx = 0;
      c.gridy = 0;
      c.insets = leftAndBottom;
      c.fill = GridBagConstraints.NONE;

      result.add(new JLabel(translate("accountpage.accountname")), c);

      // weightx 1.0 gives column 1 all the extra width, and HORIZONTAL fill stretches the field
      // across it.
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

      // When macOSVersion is below 10.5, a 5-pixel spacer row is inserted and gridy advances, so
      // the password row moves from row 1 to row 2. gridwidth goes back to 1 so the password cells
      // do not span.
      if (PlatformUtils.macOSVersion < 10.5)
      {
          c.gridy++;
          c.gridx = 0;
          c.gridwidth = 2;
          result.add(Box.createVerticalStrut(5), c);
          c.gridwidth = 1;
      }

      c.gridy++;
      c.weightx = 0.0;
      c.gridx = 0;
      c.insets = leftAndBottom;
      c.fill = GridBagConstraints.NONE;

      result.add(new JLabel(translate("accountpage.password")), c);

      c.weightx = 1.0;
      c.gridx = 1;
      c.insets = rightAndTop;
      c.fill = GridBagConstraints.HORIZONTAL;

      password = new JPasswordField();
      password.getDocument().addDocumentListener(new TextListener());
      result.add(password, c);

      c.weightx = 0.0;
      c.gridx = 2;
      result.add(Box.createHorizontalStrut(120), c);

      // With gridwidth 3 and gridy RELATIVE, each later component fills a whole row beneath the
      // previous one.
      c.gridwidth = 3;
      c.insets = rightAndTop;
      c.anchor = GridBagConstraints.LINE_START;
      c.gridy = GridBagConstraints.RELATIVE;
      c.weightx = 0.0;
      c.gridx = 0;
      result.add(Box.createVerticalStrut(40), c);

      // The URL is passed as the format argument, so the translated text can embed it.
      HyperlinkLabel forgotLabel = new HyperlinkLabel(translate("accountpage.forgotpassword", forgotPasswordURL));
      FontUtils.reduceFontMac(forgotLabel);
      result.add(forgotLabel, c);

      result.add(Box.createVerticalStrut(10), c);

      HyperlinkLabel keyLabel = new HyperlinkLabel(translate("accountpage.createaccount", createAccountURL));
      FontUtils.reduceFontMac(keyLabel);
      result.add(keyLabel, c);

      // The glue takes all leftover height, which keeps the rows above packed at the top.
      c.weighty = 1.0;
      result.add(Box.createVerticalGlue(), c);

      return result;
  }

  public ActivationAccountPage(String createAccountURL, String forgotPasswordURL)
  {
      // The translation mode must be set before makePanel and the title and explanation lookups,
      // because all of them call translate.
      translateForActivation();

      this.createAccountURL = createAccountURL;
      this.forgotPasswordURL = forgotPasswordURL;

      setPanel(makePanel());
      setTitle(translate("accountpage.title"));
      setExplanation(translate("accountpage.explanation"));
  }

  /**
   * Whitespace counts as text. For example, username "a" with an empty password gives false, and
   * Forward stays disabled.
   */
  private boolean haveDetails()
  {
      return (username.getText().length() != 0) &&
             (password.getPassword().length != 0);
  }


  @Override
  protected void onShow()
  {
      // The fields may still hold text from an earlier visit, so Forward is synced here rather
      // than only on edits.
      username.requestFocusInWindow();
      enableForwardButton(haveDetails());
  }


  @Override
  protected void onHide()
  {
      // The password char array is turned into a String so it can be stored as user input.
      recordUserInput("username", username.getText());
      recordUserInput("password", new String(password.getPassword()));
  }

  private JTextField username;
  private JPasswordField password;
  private final String createAccountURL;
  private final String forgotPasswordURL;
}
