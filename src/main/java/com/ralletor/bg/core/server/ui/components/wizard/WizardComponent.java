package com.ralletor.bg.core.server.ui.components.wizard;

import java.awt.Component;

/**
 * A panel that can be inserted in a wizard will implement
 * an interface like this. Mainly to provide wizard specific methods
 * 
 */
public interface WizardComponent
{

	/**
	 * Sets the wizard for this component
	 * Will only be called by the Wizard
	 * @param inWizard The wizard
	 */
	public void setWizard(Wizard inWizard);

	/**
	 * Is this component valid, or are we ready to go
	 * to the next panel (true == valid)
	 */

	public boolean valid();

	/**
	 * Will be called by the subscribing Wizard.
	 * This implies that the panel will be shown
	 * on the screen hence showWizardComponent may
	 * for example give the first field focus
	 */
	public void showWizardComponent();

	/**
	 * Will be called by the subscribing wizard.
	 * This implies that you can switch to another
	 * Panel (next, previous or whatever)
	 */
	public void hideWizardComponent();

	/**
	 * Returns the Component for displaying
	 */
	public Component getComponent();

	/**
	 * Returns the component that will get focus
	 * when the panel is shown.
	 * @return the object that gets focus
	 */
	public Component getInitialFocus();

	/**
	 * Read once when the wrapping panel is built.
	 */
	public String getDescription();

	/**
	 * Used as the key for the card and for the panel lookup in removeComponent, so it must be
	 * unique and unchanged while the component is added.
	 */
	public String getTitle();

	/**
	 * Both wrapper panels load their icon from this name.
	 */
	public String getIconName();
}
