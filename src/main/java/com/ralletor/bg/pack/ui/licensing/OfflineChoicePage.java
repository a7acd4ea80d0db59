package com.ralletor.bg.pack.ui.licensing;

/**
 * Allows the user to choose whether to generate an activation request file or to load an
 * activated license file.
 * @see ActivationPage
 */

public class OfflineChoicePage extends ActivationPage {
  /** Choose activation or deactivation text for all user-visible strings and labels. */
  public OfflineChoicePage(boolean activation) {
    // Wording must be chosen before any translate() call, because the title, explanation and both
    // choice labels below are all translated afterwards.
    if (activation) {
      translateForActivation();
    } else {
      translateForDeactivation();
    }
    setPanel(makePanel());
    setTitle(translate("offlinechoicepage.title"));
    setExplanation(translate("offlinechoicepage.explanation"));
  }
  /**
   * Sets the default choice.
   * @param choice index of the choice to select
   */
  public void setSelected(int choice) {
    ((ChoicePanel) getPanel()).setSelected(choice);
  }
  // Build panel; the choice is stored under "action" as "save" or "load".
  private ChoicePanel makePanel() {
    ChoicePanel panel = new ChoicePanel(this, "action");
    // The stored value under "action" is the literal "save" or "load", whichever the user picks.
    panel.addChoice(new ChoicePanel.Choice
		    (translate("offlinechoicepage.savelabel"),
		     translate("offlinechoicepage.saveexplanation"),
		     "save"));
    panel.addChoice(new ChoicePanel.Choice
		    (translate("offlinechoicepage.loadlabel"),
		     translate("offlinechoicepage.loadexplanation"),
		     "load"));
    return panel;
  }

}
