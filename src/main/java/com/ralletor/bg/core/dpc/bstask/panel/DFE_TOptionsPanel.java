/*
 * Shows the DFE task options in a card layout that holds a fixed error card and, when loading
 * works, a press options panel for the selected output device. Each update first re-reads the size
 * and margin properties of the graphical inputs from the file server. It then tears down the
 * previous press panel and plugin handlers, loads the device's plugin jar, connects to its DFE
 * server and builds a new press panel from the returned press handler. That panel is registered on
 * the shared options model so launch checks can reach it, and BGFree releases the plugin handlers.
 */
package com.ralletor.bg.core.dpc.bstask.panel;

import com.ralletor.bg.core.dpc.bstask.gen.DFE_TPluginLoader;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IHandlerFactory;
import com.ralletor.bg.core.dpc.dfe_api.DFE_IPressHandler;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.dorviza.utl.crypto.secdc;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DFE_TOptionsPanel extends TGF_TAbstractOptionsPanel implements BG_IFreeable 
{
	private static final String sErrorPanel = "error";
	private static final String sCouldNotLoadOptionsPanelMessage = Loc.translate("dfetaskpanel.errormsg.failedToLoadOptionsPanel");

	/**
	 * Registers the localization tables when the class loads; a failure is only printed, and class
	 * loading goes on.
	 */
	static
	{
		try
		{
			Loc.addDatabase("dfetaskpanel");
			Loc.addDatabase("tgc");
			Loc.addDatabase("smartnames");
		}
		catch (Exception exception) 
		{
			exception.printStackTrace();
		}
	}

	/**
	 * Properties of the first graphical input; the same table is also the first element of
	 * iMultipleInputProperties.
	 */
	private Hashtable<String, Object> iInputProperties = null;
	/**
	 * One property table per graphical input, in input order, rebuilt on each update.
	 */
	private Vector<Hashtable<String, Object>> iMultipleInputProperties = new Vector<>();
	
	private String iPreferredDistanceUnit = "mm";
	private int iPreferredDistancePrecision = -1; 
	private DFE_TPressOptionsPanel iPressOptionsPanel = null;
	/**
	 * The plugin loader, handler factory and press handler are kept so unloadPressHandler can
	 * release them; getPressHandlerForDevice sets all three together.
	 */
	private DFE_IHandlerFactory iDFEHandlerFactory = null;
	private DFE_TPluginLoader iDFEPluginLoader = null;
	private DFE_IPressHandler iDFEPressHandler = null;
	
	public DFE_TOptionsPanel() 
	{
		// The model created here is shared with every press panel built later.
		super(new DFE_TOptionsModel());
		setLayout(new CardLayout());
		JLabel label = new JLabel(Loc.translate(sCouldNotLoadOptionsPanelMessage));
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.anchor = GridBagConstraints.WEST;
		JPanel errorPanel = new JPanel(new GridBagLayout());
		errorPanel.add(label, constraints);
		// The error card is added first and stays the card shown until a press panel loads.
		add(sErrorPanel, errorPanel);	

		// Preferences are read once, here; every press panel built later reuses these values.
		updateUserPreferences();
	}
	
	public void update() 
	{
		try
		{
			// Input properties are refreshed before the press panel is rebuilt, because the new
			// panel receives them when it is created.
			updateInputProperties();
			loadPressPanel();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public boolean isPackable() 
	{
		return true;
	}
	
	public void BGFree()
	{
		unloadPressHandler();
	}
	
	/**
	 * Starts from the error card and switches to the device card only after a press panel is built
	 * and updated. A missing setting, which yields a null handler, or any exception leaves the
	 * error card showing; the finally block shows the chosen card in every case.
	 */
	private void loadPressPanel() 
	{
		String cardName = sErrorPanel;
		try 
		{
			if(iPressOptionsPanel != null) 
			{
				// The old panel is removed, freed and cleared from the model before anything new
				// loads, so the model's grid check does not use a freed panel.
				remove(iPressOptionsPanel);
				iPressOptionsPanel.BGFree();
				iPressOptionsPanel = null;
				((DFE_TOptionsModel) getModel()).setPressOptionsPanel(null);
			}
			
			// Release the handlers of a previously loaded plugin before loading a new one.
			unloadPressHandler();
			
			String outputName = getModel().getOutputName();
			
			DFE_IPressHandler pressHandler = getPressHandlerForDevice(outputName);
			
			if(pressHandler != null)
			{
				DFE_TPressOptionsPanel pressPanel = new DFE_TPressOptionsPanel((DFE_TOptionsModel) getModel(), pressHandler);
				pressPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
				pressPanel.setInputProperties(iInputProperties,iMultipleInputProperties);
				pressPanel.setUserPreferences(iPreferredDistanceUnit,iPreferredDistancePrecision);
				// The card is named after the output device, so the finally block can show it by
				// that name.
				add(pressPanel, outputName);
				pressPanel.update();
				iPressOptionsPanel = pressPanel;
				((DFE_TOptionsModel) getModel()).setPressOptionsPanel(pressPanel);
				cardName = outputName;
			}
		} 
		catch (Exception exception) 
		{
			exception.printStackTrace();
			Msg.error(this, exception.getLocalizedMessage(), exception);
		}
		finally
		{
			CardLayout cardLayout = (CardLayout) getLayout();
			cardLayout.show(this, cardName);			
		}
	}
	
	/**
	 * Selects the device on the model before reading its settings, because the model's getters
	 * throw until a device is set. Returns null after an error message when the plugin jar path,
	 * DFE server or press ID is null or empty; the user name may be null. Otherwise it loads the
	 * jar, points the factory at the server, connects, and creates the handler for the press ID.
	 */
	private DFE_IPressHandler getPressHandlerForDevice(String deviceName) throws Exception
	{
		DFE_TOptionsModel model = (DFE_TOptionsModel) getModel();
		
		model.setDigitalPressDevice(deviceName);
		String pluginJarPath = model.getPluginJarPath();
		String dfeServer = model.getDFEServer();
		String dfeUserName = model.getDFEUserName();

		String dfePassword = model.getDFEPassword();
		// Only a non-empty stored password is decrypted; null or empty is passed on as it is.
		if(dfePassword != null && !dfePassword.isEmpty())
		{
			dfePassword = secdc.str_decrypt(dfePassword, secdc.str_ecdckey());
		}

		String pressID = model.getPressID();
		
		if(pluginJarPath == null || pluginJarPath.equals(""))
		{
			Msg.error(this, "dfetaskpanel.error.nopluginjarpath", new Object[]{deviceName});
			return null;
		}
		if(dfeServer == null || dfeServer.equals(""))
		{
			Msg.error(this, "dfetaskpanel.error.nodfeserver", new Object[]{deviceName});
			return null;
		}
		if(pressID == null || pressID.equals(""))
		{
			Msg.error(this, "dfetaskpanel.error.nopressid", new Object[]{deviceName});
			return null;
		}
		
		// A jar path that is not a valid URL throws here, and loadPressPanel then reports the
		// error.
		URL pluginJarURL = new URL(pluginJarPath);
		iDFEPluginLoader = new DFE_TPluginLoader(pluginJarURL, dfeUserName, dfePassword);
		iDFEHandlerFactory = iDFEPluginLoader.getDFEHandlerFactory();
		iDFEHandlerFactory.setServer(dfeServer);
		iDFEHandlerFactory.connect();
		iDFEPressHandler = iDFEHandlerFactory.createPressHandler(pressID);

		return iDFEPressHandler;
	}
	
	/**
	 * Releases in reverse order of creation: the press handler, then the factory connection, then
	 * the plugin loader. Each step has its own try, so one failure does not stop the later ones,
	 * and each field is cleared only when its release succeeds.
	 */
	private void unloadPressHandler()
	{
		try
		{
			if(iDFEPressHandler != null) { iDFEPressHandler.free(); iDFEPressHandler = null;}
		}catch(Exception e){e.printStackTrace();}
		try
		{
			if(iDFEHandlerFactory != null) { iDFEHandlerFactory.disconnect();iDFEHandlerFactory = null;}
		}catch(Exception e){e.printStackTrace();}
		try
		{
			if(iDFEPluginLoader != null) { iDFEPluginLoader.BGFree();iDFEPluginLoader = null;}
		}catch(Exception e){e.printStackTrace();}
	}
	
	private FS_TProxy getFileServerProxy() throws Exception 
	{
		return getModel().GetProxyProvider().getResource(FS_TProxy.class);
	}
	
	
	/**
	 * Asks the file server for six size and margin keys, each sent with a BG_TAnyNull placeholder.
	 * On failure the placeholders come back unchanged, so a failed query still yields a table with
	 * all six keys.
	 */
	private Hashtable<String, Object> getFilePropertiesFromServer(BG_TFileInfo fileInfo) 
	{
		Hashtable ret = new Hashtable(); 
		ret.put("VSize", BG_TAnyNull.sInstance);
		ret.put("HSize", BG_TAnyNull.sInstance);
		ret.put("LeftMargin", BG_TAnyNull.sInstance);
		ret.put("RightMargin", BG_TAnyNull.sInstance);
		ret.put("TopMargin", BG_TAnyNull.sInstance);
		ret.put("BottomMargin", BG_TAnyNull.sInstance);
		try
		{
			ret = getFileServerProxy().Query(fileInfo.GetURL(), ret);
		}
		catch (Exception exception){exception.printStackTrace();}
		return ret;
	}


	/**
	 * With no graphical inputs the list stays empty and iInputProperties becomes null.
	 */
	private void updateInputProperties() 
	{
		iMultipleInputProperties.clear();
		BG_TFileInfo[] inputInfo = ((DFE_TOptionsModel) getModel()).getGraphicalInputs();
		if(inputInfo != null && inputInfo.length > 0)
		{
			iInputProperties = getFilePropertiesFromServer(inputInfo[0]);
			iMultipleInputProperties.add(iInputProperties);
			// now perhaps more items to fill
			for (int counter=1; counter<inputInfo.length; counter++)
			{
				iMultipleInputProperties.add(getFilePropertiesFromServer(inputInfo[counter]));
			}
		}
		else
		{
			iInputProperties = null;
		}
	}
	
	/**
	 * Reads the current user's distance unit and precision; DIST_PREC must hold an Integer,
	 * because it is unboxed into an int field.
	 */
	private void updateUserPreferences()
	{
		PL_TPreferenceModel prefModel = PL_TPreferenceModel.getInstance();
		iPreferredDistanceUnit = (String) prefModel.GetPreference(UserInfo.Who(), "DIST_UNIT");
		iPreferredDistancePrecision = (Integer) prefModel.GetPreference(UserInfo.Who(), "DIST_PREC");
	}
	
	
}
