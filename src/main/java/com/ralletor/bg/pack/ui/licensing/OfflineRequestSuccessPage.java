/*
 * Builds a page whose main text is a hyperlink label formatted from the licensing server URL and
 * the title-case wizard name, followed on platforms other than Mac by a plain prompt naming the
 * lowercase wizard and the finish button. Showing the page records "overallresult" as "success" in
 * the stored user input.
 */
package com.ralletor.bg.pack.ui.licensing;

import com.ralletor.bg.pack.ui.components.HTML;
import com.ralletor.bg.pack.ui.components.HyperlinkLabel;
import com.ralletor.bg.pack.ui.components.PlatformUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Tells users that they've successfully requested an activated license but haven't gotten it yet.
 * @see ActivationPage
 */

public class OfflineRequestSuccessPage extends ActivationPage {
  // URL of the licensing server.
  private String licensingURL;
  /**
   * Makes page, choosing activation or deactivation text where necessary.
   * @param url location of the licensing server
   */
  public OfflineRequestSuccessPage(String url, boolean activation) {
    if (activation) {
      translateForActivation();
    } else {
      translateForDeactivation();
    }
    // Must be set before makePanel, which reads licensingURL into the message arguments.
    licensingURL = url;
    setPanel(makePanel());
    setTitle(translate("offlinerequestsuccesspage.title"));
    // The explanation is blank because all text sits in the panel.
    setExplanation("");
  }
  // Build panel.
  private JPanel makePanel() {
    JPanel panel = new JPanel();
    GridBagLayout layout = new GridBagLayout();
    GridBagConstraints c = new GridBagConstraints();
    panel.setLayout(layout);
    c.gridx = 0; c.gridy = GridBagConstraints.RELATIVE;
    c.gridwidth = 1; c.gridheight = 1;
    c.weightx = 1.0; c.weighty = 0.0;
    c.anchor = GridBagConstraints.LINE_START;
    c.fill = GridBagConstraints.HORIZONTAL;
    // Argument order matters: the URL fills the message's first placeholder and the wizard title
    // its second.
    Object[] args = { licensingURL, translate("wizard.titlecase") };
    panel.add(new HyperlinkLabel(translate("offlinerequestsuccesspage.message", args)), c);
    // The glue takes all spare height, keeping the message pinned to the top.
    c.weighty = 1.0;
    panel.add(Box.createVerticalGlue(), c);
    if (!PlatformUtils.isMac) {
      c.weighty = 0.0;
      String lowercaseWizard = translate("wizard.lowercase");
      String finish = translate("buttons.finish");
      panel.add(new JLabel(HTML.wrap(translate("offlinerequestsuccesspage.prompt",
						       new Object[] { lowercaseWizard, finish }))), c);
    }
    return panel;
  }
  protected void onShow() {
    super.onShow();
    // Recorded after the parent's onShow, each time the page appears.
    recordUserInput("overallresult", "success");
  }

}
