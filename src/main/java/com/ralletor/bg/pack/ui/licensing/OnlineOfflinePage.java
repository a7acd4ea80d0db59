package com.ralletor.bg.pack.ui.licensing;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Asks the user whether to proceed online or offline. Includes an
 * optional connectivity test.
 * @see ConnectionTestPage
 */
public class OnlineOfflinePage extends ConnectionTestPage {
  private ChoicePanel choicePanel;
  /**
   * Kept as a field so addTestPanel() can reuse the same column settings. makePanel() leaves
   * weighty at 0.
   */
  private GridBagConstraints c;
  // Key for storing results
  private String key;
  /**
   * Makes page.
   * @param key storage location for choice between online and offline
   * @param activation true for activation text, false for deactivation text
   * @param tester tests Internet connection
   */
  public OnlineOfflinePage(String key, boolean activation, ConnectionTest tester) {
    super(tester);
    this.key = key;
    if (activation) {
      translateForActivation();
    } else {
      translateForDeactivation();
    }
    // Wording must be chosen before these translate() calls and before makePanel().
    setTitle(translate("onlineofflinepage.title"));
    setExplanation(translate("onlineofflinepage.explanation"));
    setPanel(makePanel());
  }
  // build panel
  private JPanel makePanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new GridBagLayout());
    c = new GridBagConstraints();
    c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
    c.weightx = 1.0; c.weighty = 0.0;
    c.anchor = GridBagConstraints.LINE_START;
    c.fill = GridBagConstraints.HORIZONTAL;
    c.gridwidth = 1; c.gridheight = 1;
    choicePanel = new ChoicePanel(this, key);
    choicePanel.addChoice(new ChoicePanel.Choice(translate("onlineofflinepage.onlinelabel"),
						 translate("onlineofflinepage.onlineexplanation"),
						 "online"));
    choicePanel.addChoice(new ChoicePanel.Choice(translate("onlineofflinepage.offlinelabel"),
						 translate("onlineofflinepage.offlineexplanation"),
						 "offline"));
    panel.add(choicePanel, c);
    c.weighty = 1.0;
    panel.add(Box.createVerticalGlue(), c);
    // Reset so a test panel added later through c gets no extra height and sits just below the
    // glue.
    c.weighty = 0.0;
    return panel;
  }
  // Test needed unless user chooses offline.
  protected boolean testNeeded() {
    // Any stored value other than "offline", including "proxy" set by onTestEnd(), requires the
    // test.
    return !getUserInput(key).equals("offline");
  }
  // Show the test panel below the choices.
  protected void addTestPanel(JPanel panel) {
    // With gridy RELATIVE the test panel goes in the next row, below the choices and the glue.
    getPanel().add(panel, c);
  }
  // Remove the test panel.
  protected void removeTestPanel(JPanel panel) {
    getPanel().remove(panel);
  }
  // Disable all buttons while running test.
  protected void onTestBegin() {
    // Locks navigation and the choice while the test runs, so the user can neither leave nor
    // change the answer mid-test.
    enableAllButtons(false);
  }
  // Change choice if test fails.
  protected void onTestEnd() {
    // A failed test overwrites the choice with "proxy", which is neither of the two radio values.
    // Buttons are re-enabled whatever the outcome.
    if (getUserInput("connectiontest").equals("failure")) {
      recordUserInput(key, "proxy");
    }
    enableAllButtons(true);
  }
  // Enable or disable everything.
  private void enableAllButtons(boolean flag) {
    enableForwardButton(flag);
    enableBackwardButton(flag);
    enableCancellation(flag);
    // The radio buttons sit somewhere inside choicePanel, so they are found by walking its
    // component tree.
    enableRadioButtons(choicePanel, flag);
  }
  // Enable or disable just the radio buttons.
  private static void enableRadioButtons(Container panel, boolean flag) {
    // Do it this way in case choice panel is a radio button itself.
    if (panel instanceof JRadioButton) {
      ((JRadioButton) panel).setEnabled(flag);
    }
    // Recurses into every nested container, so buttons at any depth are reached.
    Component[] c = panel.getComponents();
    for (int i = 0; i != c.length; i++) {
      if (c[i] instanceof JRadioButton) {
	((JRadioButton) c[i]).setEnabled(flag);
      } else if (c[i] instanceof Container) {
	enableRadioButtons((Container) c[i], flag);
      }
    }
  }

}
