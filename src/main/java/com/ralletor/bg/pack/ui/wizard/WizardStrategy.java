package com.ralletor.bg.pack.ui.wizard;

import java.awt.Dimension;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

/** Base interface for a wizard layout handler. */
interface WizardStrategy {
   /** Get our preferred size for this dialog. */
   Dimension getWindowSize();

   /**
    * Create a panel representing the given wizard page.
    * @return wizard page panel
    */
   JPanel createPanel(WizardPage page);

   /**
    * Construct the buttons at the bottom of the wizard GUI to work with
    * the given set of listeners.
    *
    * @param back Listener to fire when the back button is clicked
    * @param next Listener to fire when the next button is clicked
    * @param finish Listener to fire when the finish button is clicked
    * @param cancel Listener to fire when the cancel button is clicked
    * @return the button panel
    */
   JPanel createButtonPanel(ActionListener back, ActionListener next, ActionListener finish, ActionListener cancel);

   /**
    * Get a reference to the default button.
    * Button panel must have been created for the function to succeed.
    * @return default button
    */
   JButton getDefaultButton(WizardPage page);
}
