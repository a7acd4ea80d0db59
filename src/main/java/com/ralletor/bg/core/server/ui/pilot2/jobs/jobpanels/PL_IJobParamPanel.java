package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import javax.swing.JPanel;

/**
 * Base for panels that edit one job parameter as a string; both getValue and setValue must handle
 * null.
 */
public abstract class PL_IJobParamPanel extends JPanel
{

	/**
	 * This method /must/ return the value as in wrapper (!)<br>
	 * A null value is possible
	 * @return the value of a panel
	 */
	public abstract String getValue();
	
	/**
	 * (Re)sets the panel to the correct value<br>
	 * Supports a null value
	 * @param aString
	 */
	public abstract void setValue( String aString );
}
