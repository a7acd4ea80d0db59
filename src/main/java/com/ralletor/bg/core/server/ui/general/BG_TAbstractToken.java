package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;

/**
 * Base class of a token which belongs to a component and has a text
 * in the component's document.
 *
 */
public abstract class BG_TAbstractToken {
	/* Component to which the token belongs. */
	private Component mComponent;
	/* Text of the token in the document. */
	private String mDocumentText;

	/**
	 * Constructor.
	 *
	 * @param	component
	 *		The component containing the token.
	 * @param	documentText
	 *		The text of the token in the document.
	 */
	public BG_TAbstractToken (Component component,String documentText) {
		// Both values are stored as given; neither is checked for null.
		mComponent = component;
		mDocumentText = documentText;
	}

	/**
	 * Returns the component which contains the token.
	 *
	 * @return	The corresponding component.
	 */
	public Component getComponent() {
		return mComponent;
	}

	/**
	 * Returns the text as it is shown inside the document.
	 *
	 * @return	The text which can be shown in the document.
	 */
	public String getDocumentText() {
		return mDocumentText;
	}

	/**
	 * Select this token in its corresponding component.
	 *
	 * @param	selected
	 *		Should be true if this token is selected, false if it is no longer selected.
	 */
	public abstract void setSelected(boolean selected);

	/**
	 * Returns text which should be shown to the user.
	 *
	 * @see	#getDocumentText()
	 * @return	The text to show.
	 *
	 */
	public String toString() {
		// Delegates to getDocumentText, so a subclass overriding that method also changes what is
		// shown here.
		return getDocumentText();
	}
}
