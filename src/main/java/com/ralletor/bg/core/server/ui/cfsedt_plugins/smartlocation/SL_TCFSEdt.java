package com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TDefaultDummyPlugIn;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;

/** This abstract class defines a "container" for all possible plug-ins providing predefined
 * location strings.
 */
public abstract class SL_TCFSEdt extends CFS_TDefaultDummyPlugIn {

	/** Data cached by the configuration dialog to detect data changes.
	 */
	private			Vector		iCachedData			= null;

	/** JPanel used by the plugin for configuration.
	 */
	protected	JPanel		iPanel				= null;

	/** Information panel in the north.
	 */
	protected JPanel iInfoPanel;
	
	/** Tabbed pane in the center.
	 */
	protected JTabbedPane iTabbedPane;

	
	//==============================================
	
	
	static {
		// load the smart location localization database
		Loc.addDatabase("smartlocation");
	}
	
	
	/** The constructor is forced to pass the message.
	 */
	public SL_TCFSEdt(String pMessage) {
	    super(pMessage);
	}
	

	//==============================================
	
	
	public JPanel GetConfigPanel() {
		
		// The panel is built on the first call only, and later calls return the same instance.
		if (iPanel == null)
			iPanel = createConfigPanel();
		
		return iPanel;
	}
	
	
	/** Used by {@link #GetConfigPanel()} to create the GUI (only called once).
	 */
	protected JPanel createConfigPanel() {
		
		iInfoPanel = new JPanel();
		iInfoPanel.setOpaque(false);

		JSeparator jSeparator1 = new JSeparator();
		iTabbedPane = new JTabbedPane();
		
		JPanel pnl = new JPanel(new GridBagLayout());
		pnl.setOpaque(false);
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(0, 0, 0, 0);
		
		c.anchor = GridBagConstraints.NORTHWEST;
		c.fill	= GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 0;
		c.gridy = 0;
		pnl.add(iInfoPanel, c);
		
		c.gridy++;
		// The tabbed pane gets all the extra vertical space, and the info panel keeps its
		// preferred height.
		c.weighty = 1.0;
		c.fill = GridBagConstraints.BOTH;
		// GridBagLayout stores a copy of the constraints on add, so changing them here does not
		// affect the info panel.
		c.insets.top = 6;
		pnl.add(iTabbedPane, c);
		
		jSeparator1.setMinimumSize(jSeparator1.getPreferredSize());
		
		return pnl;		
	}

	
	/** Called by the container when the dialog is recalled to be displayed.
	 */
	public abstract void RecallConfigPanel(JPanel pPanel);

	
	/** Shall check if all data in the configuration panel is valid and do what
	 * is neccessary to initialize the plugin accordingly.
	 * @throws Exception Shall be thrown with a message in case that it is
	 * impossible to continue.
	 */
	public abstract String Consolidate() throws Exception;

	
	/** Sets the cached data.
	 */
	protected void setCachedData(Vector pData) {
		// Stores the reference, not a copy.
		iCachedData = pData;
	}
	
	
	/** Returns true if the contents of pData are different from the cached data.
	 * @see #setCachedData(Vector)
	 */
	protected boolean isDataChanged(Vector pData) {
		
		// pData must not be null. A missing cache or a different size always counts as a change.
		if (iCachedData == null || iCachedData.size() != pData.size())
			return true;

		int i;

		for (i = 0; i < iCachedData.size(); i++) {
			// Elements are compared with equals, and a null matches only another null.
			if (iCachedData.elementAt(i) != null && pData.elementAt(i) != null) {
				if (!iCachedData.elementAt(i).equals(pData.elementAt(i)))
				break;
			}
			else {
				if ((iCachedData.elementAt(i) == null && pData.elementAt(i) != null) ||
					(iCachedData.elementAt(i) != null && pData.elementAt(i) == null))
					break;
			}
		}
		
		// Reaching the end without a break means no difference was found. For example, [a,null] vs
		// [a,null] gives false, and [a,b] vs [a,c] breaks at 1 and gives true.
		return (i == iCachedData.size()) ? false : true;
	}
}
