/*
 * Builds a wizard page telling the user the connection failed. Its message names the Back and Next
 * buttons using their translated labels.
 */
package com.ralletor.bg.pack.ui.licensing;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ConnectionFailedPage extends ActivationPage
{


  public ConnectionFailedPage(boolean activation)
  {
      // Set before makePanel and the title lookups, since they translate in this mode.
      if (activation)
      {
          translateForActivation();
      }
      else
      {
          translateForDeactivation();
      }
      setPanel(makePanel());
      setTitle(translate("connectionfailedpage.title"));
      setExplanation(translate("connectionfailedpage.explanation", translate("wizard.titlecase")));
  }


  private JPanel makePanel()
  {
      JPanel result = new JPanel();

      result.setLayout(new BoxLayout(result, BoxLayout.PAGE_AXIS));

      // These become format arguments {0} and {1} of the message.
      Object[] args = new Object[] { translate("buttons.back"), translate("buttons.next") };
      result.add(new JLabel(translate("connectionfailedpage.message", args)));

      return result;
  }

}
