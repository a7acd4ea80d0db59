/*
 * Hosts one plugin's panel at a time, filling all available space, and swaps it when pluginChanged
 * is called, hiding the old plugin before showing the new one. SetTTQ switches to a built-in
 * placeholder whose panel shows the localized server-unreachable message.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.MenuSelectionManager;

public class PL_TPluginPanel extends JPanel implements	PL_IPluginListener, BG_IFreeable {

	// can be modified to change the way a panel is put on screen
	private GridBagConstraints iGC;
	/**
	 * Null until the first successful pluginChanged, and left unchanged when a switch is rejected.
	 */
	private PL_IPlugin iPlugin; 
	private PL_TFrameContext iContext;
	
	/**
	 * Construct a new, empty PL_TPluginPanel instance
	 */
	public PL_TPluginPanel() {			
		super();
		
		this.setLayout(new GridBagLayout());			
		this.setBorder(null);			
		iGC = new GridBagConstraints();	
		
		setLayout(new GridBagLayout());
		iGC.insets = new Insets(0,0,0,0);
		// Weights of 1 with BOTH fill make the single child take the full panel size, anchored at
		// the top left.
		iGC.weightx = 1;
		iGC.weighty = 1;
		iGC.fill = GridBagConstraints.BOTH;		
		iGC.anchor = GridBagConstraints.NORTHWEST;
		
	}

	public void init(PL_TFrameContext pContext)
	{
		iContext = pContext;
	}
	
	/**
	 * Returns the current visible plugin
	 * @return a reference to the current visible plugin
	 */
	public PL_IPlugin GetSelectedPlugin() {
		return iPlugin;
	}
	
	public void SetTTQ() {			
		pluginChanged("TTQ", TTQPlugin.getInstance());
	}
	
	/**
	 * 'callback' method for the observable pattern, called by a instance of PL_IPlugin 
	 */	
	public void pluginChanged(String pName, PL_IPlugin pPlugin) {
		try	{
			// A null plugin or one without a panel is rejected before the current plugin is
			// touched; the exception is caught below and only logged.
			if ((pPlugin==null) || (pPlugin.getPanel()==null))
				throw new Exception("No panel to show or the plugin is null!");
			if (iPlugin != null)
			{
				// Failures while hiding the old plugin are logged, and the switch goes on.
				try
				{
					iPlugin.hide();		
					removeAll();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				// Clearing the menu selection closes any open menu when the content changes.
				MenuSelectionManager.defaultManager().clearSelectedPath();
			}
			iPlugin = pPlugin;				
			JPanel pnl = iPlugin.getPanel();
			add(pnl,iGC);			
			iPlugin.show();
			pnl.grabFocus();
			// Revalidation and repaint are needed because the component tree changed after
			// display.
			validate();
			repaint();
		}
		catch (Exception e)	{
			e.printStackTrace();				
		}
	}

	// releases the child components
	public void BGFree()
	{
		// Only removes the children; the current plugin is neither hidden nor destroyed.
		removeAll();
	}
			
	private static class TTQPlugin extends PL_IPlugin {
		
		private static TTQPlugin sInstance = null;
		
		/**
		 * Created on first use and then shared; its lifecycle methods do nothing.
		 */
		public static TTQPlugin getInstance() {
			if (sInstance == null)
				sInstance = new TTQPlugin();
			return sInstance;
		}
		
		TTQPlugin() {
			
		}
		
		public void init(PL_IFrameContext pContext) {
		}
		public void show() {
		}
		public void hide() {
		}
		public void destroy() {
		}
		
		public JPanel getPanel() {
			// A new panel is built on each call; on Mac OS X it is opaque white with bold grey
			// text, and the text area takes the panel's background. Default constraints center the
			// text.
			JPanel pnl = new JPanel();
			if (BG_TSystem.MAC_OS_X) {
				pnl.setOpaque(true);
				pnl.setBackground(Color.WHITE);
			}
			JTextArea txtArea = new JTextArea( Loc.translate( "tgf.fatal.SERVERUNREACHABLE", "EventBroker" ) );
			txtArea.setEditable(false);
			txtArea.setBackground(pnl.getBackground());
			if (BG_TSystem.MAC_OS_X) {
				txtArea.setFont(txtArea.getFont().deriveFont(Font.BOLD));
				txtArea.setForeground(new Color(0x808080));				
			}
			GridBagLayout gbl = new GridBagLayout();
			pnl.setLayout(gbl);
			GridBagConstraints gbc = new GridBagConstraints();			
			gbl.setConstraints(txtArea, gbc);
			pnl.add(txtArea);
			return pnl;
		}

	}
}
