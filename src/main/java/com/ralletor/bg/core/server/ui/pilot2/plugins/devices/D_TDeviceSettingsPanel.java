/*
 * Provides a device settings panel built around an agent field: a text field plus a browse button
 * that picks from the agent list fetched through the device proxy. Typing refreshes the yes button
 * state and the warning icon on the agent label. Leaving the field or choosing from the browser
 * also calls the onAgentBecomeAccessible or onAgentCleared hooks, whose base versions do nothing.
 * Accessibility checks use an agent list fetched once and cached, while the browse button fetches
 * a fresh list. Event broker messages about lost or restored connections recompute the warning
 * icon.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringBrowser;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class D_TDeviceSettingsPanel extends D_TAbstractDeviceSettingsPanel
{
	private DEV_TDevice mDevice;
	private BG_TTextField mAgent;
	private BG_TLabel mAgentLabel;
	private BG_TTextFieldPane mAgentPane;
	private JButton mSelectAgentNameButton;
	/**
	 * Default until the constructor stores the category it is given.
	 */
	private String mCategory = "ALL";
	private JButton mYesButton;
	private EventBrokerHandler mEventBrokerHandler;
	/**
	 * Lazily filled cache; once set, isAgentAccessible never reloads it, so connection events
	 * recheck against the same list.
	 */
	private List<String> mAgents;
	
	/**
	 * @return true if AESaaS or AEPS2 version, false otherwise
	 */
	public static boolean isAgentFunctionalitySupported() {
		// Returns true when either of the two FlexInfo flags is set.
		if(!BG_TPerm.FlexInfo("aesaas")) {
			return BG_TPerm.FlexInfo("aeps2") ? true : false;
		}
		return true;
	}

	/**
	 * Checks whether the device inputs are valid.
	 * 
	 * @return <code>true</code> if the inputs are valid.
	 */
	public boolean isDeviceValid()
	{
		// The base version accepts any input; updateEnabledState passes this result to the yes
		// button.
		return true;
	}
	
	public String getCategory()
	{
		return mCategory;
	}
	
	public DEV_TDevice getDevice()
	{
		return mDevice;
	}
	
	public DEV_TDevice createDevice()
	{
		// Creates a device tagged with the panel's category only when none was passed in; later
		// calls return that same instance.
		if (mDevice == null)
		{
			mDevice = new DEV_TDevice();
			mDevice.setCategory(mCategory);
		}
		return mDevice;
	}
	
	protected D_TDeviceSettingsPanel(String category, DEV_TDevice device, DEV_TProxy proxy, JButton yesButton)
	{
		super(proxy);

		mCategory = category;
		mDevice = device;
		mYesButton = yesButton;
		
		mAgentLabel = new BG_TLabel(Loc.translate("devices.label.AGENT"));
		mAgentLabel.setWarningToolTipText(Loc.translate("devices.message.AGENT_NOT_ACCESSIBLE"));
		
		mAgent = new BG_TTextField(5);
		// Losing focus runs the full check with hooks, while typing only refreshes the icon.
		mAgent.addFocusListener(new AgentFocusHandler());
		mAgent.getDocument().addDocumentListener(new DocumentHandler());
		
		mSelectAgentNameButton = new JButton(BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"));
		mSelectAgentNameButton.setBorderPainted(false);
		mSelectAgentNameButton.setBorder(BorderFactory.createEmptyBorder());
		mSelectAgentNameButton.setContentAreaFilled(false);
		// Not focusable, so clicking the button does not take focus from the agent field and fire
		// focusLost.
		mSelectAgentNameButton.setFocusable(false);
		mSelectAgentNameButton.addActionListener(
			new SelectAgentNameActionHandler());
		
		mAgentPane = new BG_TTextFieldPane(mAgent);
		mAgentPane.addButton(mSelectAgentNameButton);
		
		mEventBrokerHandler = new EventBrokerHandler();
		// A failed registration is only logged; the panel still works without connection updates.
		try {
			BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);		
		} catch(Exception E) {
			E.printStackTrace();
		}
		
		
		
	}

	protected BG_TTextField getAgent()
	{
		return mAgent;
	}
	
	protected BG_TLabel getAgentLabel()
	{
		return mAgentLabel;
	}
	
	protected BG_TTextFieldPane getAgentPane()
	{
		return mAgentPane;
	}
	
	protected JButton getYesButton()
	{
		return mYesButton;
	}
	
	/**
	 * Called when the agent name is filled in an does exist (is 
	 * online and can be reached).
	 * 
	 * @param agentName
	 */
	protected void onAgentBecomeAccessible(String agentName)
	{
		// empty base implementation
	}
	
	/**
	 * Called when the agent name is cleared or an agent with a specific
	 * name is not accessible (e.g. offline).
	 */
	protected void onAgentCleared()
	{
		// empty base implementation
	}
	
	protected boolean isAgentAccessible(String agentName)
	{
		// The first call fetches the list; a failure caches an empty list, so later calls return
		// false without retrying.
		if (mAgents == null)
		{
			try
			{
				mAgents = getDeviceProxy().listAgents();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				mAgents = new ArrayList<String>();
			}
		}
		
		if (mAgents.isEmpty())
		{
			return false;
		}
		
		return mAgents.contains(agentName);
	}
	
	protected void updateEnabledState()
	{
		// The yes button may be null, in which case there is nothing to enable.
		if (mYesButton != null)
		{
			mYesButton.setEnabled(isDeviceValid());
		}
	}
	
	protected void updateAgentStatusIcon()
	{
		if (mAgent != null)
		{
			String agentName = mAgent.getText().trim();
			if (agentName != null && !agentName.isEmpty())
			{
				// The warning shows when a non-blank trimmed name, for example "srv1" from " srv1
				// ", is not in the cached list.
				showAgentWarning(!isAgentAccessible(agentName));
			}
			else
			{
				showAgentWarning(false);
			}
		}
	}
	
	protected void showAgentWarning(boolean visible)
	{
		mAgentLabel.setWarningVisible(visible);
	}
	
	private void checkAgentNameValue()
	{
		// Unlike updateAgentStatusIcon, this also calls the hooks, and a blank name counts as
		// cleared.
		final String agentName = mAgent.getText().trim();
		if (agentName.length() > 0)
		{
			if (isAgentAccessible(agentName))
			{
				showAgentWarning(false);
				onAgentBecomeAccessible(agentName);
			}
			else
			{
				showAgentWarning(true);
				onAgentCleared();
			}
		}
		else
		{
			showAgentWarning(false);
			onAgentCleared();
		}
	}
	
	protected class DocumentHandler implements DocumentListener
	{
		public DocumentHandler()
		{
			
		}
		
		public void insertUpdate(DocumentEvent e)
		{
			update(e);
		}

		public void removeUpdate(DocumentEvent e)
		{
			update(e);
		}

		public void changedUpdate(DocumentEvent e)
		{
			update(e);
		}
		
		private void update(DocumentEvent e)
		{
			// The enable state is updated first, then the warning icon.
			updateEnabledState();
			updateAgentStatusIcon();
		}
	}
	
	private class SelectAgentNameActionHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Component c = (Component) e.getSource();		
			// The window holding the clicked button becomes the owner of the browser.
			Window window = SwingUtilities.getWindowAncestor(c);
						
			List<String> list = new ArrayList<String>();
	    	try
			{
	    	    // The busy indicator wraps the fetch, and the finally block turns it off even if
	    	    // something throws.
	    	    BGUtilities.setGlobalBusyOn(c);
	    		Vector<String> agents = null;
	    		try
	    		{
	    			// A failed fetch leaves agents null, so the browser opens with an empty list.
	    			agents = getDeviceProxy().listAgents();
	    		}
	    		catch (Exception exception)
	    		{
	    			exception.printStackTrace();
	    		}
	            if (agents != null)
	            {
	        		list.addAll(agents);
	        		// Sorting is locale-aware through the default Collator rather than by raw
	        		// character codes.
	        		Collections.sort(list, Collator.getInstance());
	            }
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
	    	finally
	    	{
	    		BGUtilities.setGlobalBusyOff(c);
	    	}
			
			BG_TStringBrowser browser = new BG_TStringBrowser(
				window,
				Loc.translate("devices.title.SELECT_AGENT"),
				Loc.translate("devices.header.AGENT"),
				list.toArray(new String[list.size()]));
			browser.setTitle(Loc.translate("applications.caption.SELECT"));
			browser.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			browser.setVisible(true);
			
			String[] strings = browser.getStrings();
			// Only exactly one selected string is applied; otherwise the field stays unchanged.
			// The check runs explicitly because setText causes no focus loss.
			if (strings != null && strings.length == 1)
			{
				mAgent.setText(strings[0]);
				checkAgentNameValue();
			}
		}
	}
	
	
	
	private class AgentFocusHandler implements FocusListener
	{
		@Override
		public void focusGained(FocusEvent e)
		{
		}
		
		@Override
		public void focusLost(FocusEvent e)
		{
			checkAgentNameValue();
		}
	}
	
	private class EventBrokerHandler implements EB_IHandler{
		public void HandleEvent(Hashtable<?,?> properties) {
			Object action = properties.get("Action");
			// Other actions are ignored; the icon is recomputed against the cached agent list.
			if("ConnectionLost".equals(action) || "ConnectionRestored".equals(action)){
				updateAgentStatusIcon();
			}
		}
	}
}
