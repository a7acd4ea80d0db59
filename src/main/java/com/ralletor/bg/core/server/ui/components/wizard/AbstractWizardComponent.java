/*
 * Base panel for wizard steps that holds the owning Wizard and supplies defaults: always valid, no
 * show or hide work, no initial focus and placeholder text, while concrete subclasses must still
 * supply getIconName.
 */
package com.ralletor.bg.core.server.ui.components.wizard;

import java.awt.Component;

import javax.swing.JPanel;

/**
 * An abstract WizardComponent providing default implementations
 * of the methods of this interface
 */
public abstract class AbstractWizardComponent extends JPanel implements WizardComponent
{

	protected Wizard wizard;

	public void setWizard(Wizard aWizard)
	{
		wizard = aWizard;
	}

	public Wizard getWizard()
	{
		return wizard;
	}

	/**
	 * Returning true lets Wizard.next always move past this step.
	 */
	public boolean valid()
	{
		return true;
	}

	public void showWizardComponent()
	{
	}

	public void hideWizardComponent()
	{
	}

	public Component getComponent()
	{
		return this;
	}

	public Component getInitialFocus()
	{
		return null;
	}

	public String getDescription()
	{
		return "No description";
	}

	public String getTitle()
	{
		return "No title";
	}
}
