/*
 * Shows a modal dialog for editing a device's description, and for viewing its name, agent and
 * URL, then sends the change through the device proxy. The static edit method builds, shows and
 * reads back the dialog. The constructor fills the fields from the device and starts a SwingWorker
 * that fetches the device's JDF status map from the proxy in the background. Whichever of the
 * constructor's short wait or the worker's done callback delivers that map first stores it through
 * setProperties, which hides the throbber and enables the advanced options button. The advanced
 * options action renders the stored map as a sorted two-column HTML table in a second modal
 * dialog.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.hpidp;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBorderScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceSettingsPanel;
import com.dorviza.server.dev.clt.DEV_TAgentUtils;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Device information dialog for HP Indigo Press
 */
public class D_THPIDPInfoDialog extends BG_TOptionDialog
{
   
	/**
	 * Device being edited; set to null on cancel so that edit can report that the user backed out.
	 */
	private DEV_TDevice mDevice;

	/**
	 * Proxy used to update the device, list agents and fetch the device status; it can be null if
	 * the plugin failed to resolve it.
	 */
	private DEV_TProxy mDeviceProxy;

	private BG_TTextArea mDescription;

	private BG_TLabel mAgentLabel; 

	/**
	 * Holds the agent name taken from the device's id2; its text decides whether the warning on
	 * mAgentLabel is shown.
	 */
	private JLabel mAgent; 

	private JLabel mDeviceURL;

	/**
	 * Status map from the proxy; stays null until the first non-null map is stored, and once set
	 * it is never replaced.
	 */
	private Hashtable<String, String> mProperties;

	private AdvancedOptionsAction mAdvancedOptionsAction;

	private PropertiesLoader mPropertiesLoader;

    /**
     * Show an edit dialog for the specified device.
     * 
     * @param parent parent window
     * @param device the device to edit
     * @param icon the icon of the device
     * @param deviceProxy the device proxy
     * 
     * @return the modified device
     * 
     * <p>You can determine whether the device was modified by
     *    checking whether the returned result is <code>
     *    device</code> or not.
     */
    public static DEV_TDevice edit(Window parent, DEV_TDevice device, Icon icon, DEV_TProxy deviceProxy)
    {
        D_THPIDPInfoDialog dialog = new D_THPIDPInfoDialog(parent, device, icon, deviceProxy);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // Because the dialog is modal, setVisible(true) blocks until the dialog closes, so
        // getDevice reads the final state: the same device instance with its new description after
        // yes, or null after cancel.
        dialog.setVisible(true);
        return dialog.getDevice();
    }

    @Override
    public Dimension getPreferredSize()
    {
    	Dimension d = super.getPreferredSize();
    	// Widens the packed size by a fixed 60 pixels, e.g. a packed width of 400 becomes 460.
    	d.width += 60;
        return d;
    }

 
    /**
     * Invoked when the yes button is clicked; updates  device info.
     */
    @Override
    public void yes()
    {
        //
        // Save the text of the device description.

        String description = mDescription.getText();
        // The description is written into the device before the proxy call, so if the update fails
        // the device object already holds the new text even though the dialog stays open.
        mDevice.setDescription(description);

        try
        {
            mPropertiesLoader.cancelAll(true);
			mDeviceProxy.updateDevice(mDevice);
		}
        catch(Exception exc)
        {
        	exc.printStackTrace();
            // On failure the error is shown and the method returns without calling super.yes,
            // keeping the dialog open so the user can retry or cancel.
            Msg.exerr(this, Loc.translate("device.message.UPDATING_DEVICE_INFO_FAILED"), exc.getLocalizedMessage(), exc);
            return;
        }

        super.yes();
    }

    /**
     * Invoked when the user clicks "cancel" on the dialog.
     */
    @Override
    public void cancel()
    {
      
    	// reset the device to null ! 
    	mDevice = null ; 
    	super.cancel();
    
    }

    @Override
    public void dispose()
    {
    	try 
    	{
			// Any failure here is only logged, so super.dispose still runs and the window is
			// released.
			mPropertiesLoader.cancelAll(true);
		} 
    	catch (Exception e) 
		{
			e.printStackTrace();
		}
    	
    	super.dispose();
    }
    
    /*
     * 
     * private constructor . To create the Dialog 
     */
    private D_THPIDPInfoDialog(Window parent, DEV_TDevice device, Icon icon, DEV_TProxy device_proxy)
    {
        super(parent);

        // Modal, so the caller's edit call blocks until the dialog closes.
        setModal(true);
        String deviceName = device.getName();
        setTitle(Loc.translate("device.title.DEVICE_INFO", deviceName));
        
       
        mDevice  = device ; 
        mDeviceProxy = device_proxy; 
                
        //
        // device name
        //--------------------------------------------------

        JLabel device_name_field = BG_TLabel.createValueLabel();
        // Emptied here and filled with the device name further down, after the layout is built;
        // the label is shown in bold.
        device_name_field.setText("");
        Font font = device_name_field.getFont();
        device_name_field.setFont(font.deriveFont(Font.BOLD));

        //
        // description field - resizable text area
        //--------------------------------------------------
      
        mDescription = new BG_TTextArea(4, 25);
        mDescription.setLineWrap(true);
        mDescription.setWrapStyleWord(true);
        
        //
        // Agent 
        //--------------------------------------------------
        mAgentLabel = new BG_TLabel( Loc.translate("devices.label.AGENT") );
        // The tooltip appears only when updateAgentStatusIcon turns the label's warning on.
        mAgentLabel.setWarningToolTipText(Loc.translate("devices.message.AGENT_NOT_ACCESSIBLE"));
        
        mAgent = BG_TLabel.createValueLabel();
        
        
        //
        // device URL field
        //--------------------------------------------------
        
        mDeviceURL = BG_TLabel.createValueLabel();

        
        //
        // advanced options button
        //--------------------------------------------------
        
        mAdvancedOptionsAction = new AdvancedOptionsAction();
        // Disabled until setProperties receives a non-null status map, so the action never renders
        // a missing map.
        mAdvancedOptionsAction.setEnabled(false);
            
        //
        // parameter container
        //--------------------------------------------------

        BG_TParameterGroup pg = new BG_TParameterGroup(true);

        // left column
        BG_TPageBox column = new BG_TPageBox();

        column.add(new BG_TParameterContainer(pg, device_name_field, new JLabel(Loc.translate("devices.label.DEVICE_NAME"))));
        
        column.add(new BG_TParameterContainer(pg, new BG_TTextAreaScrollPane(mDescription), new JLabel(Loc.translate("devices.label.DEVICE_DESCRIPTION")), 1));

        //
        // spacing
        //--------------------------------------------------
        column.add(Box.createVerticalStrut(13));
        
        //
        // agent 
        //
        // Only add the agent to the dialog if the agent functionality is supported.
        if(D_TDeviceSettingsPanel.isAgentFunctionalitySupported())
        {
            // The agent row is only laid out when supported, but mAgent is still filled and
            // checked below either way.
            column.add(new BG_TParameterContainer(pg, mAgent, mAgentLabel));
        }

        //
        // device URL;
        //--------------------------------------------------
        
        column.add(new BG_TParameterContainer(pg, mDeviceURL, new JLabel(Loc.translate("devices.label.DEVICE_URL"))));
        
        //
        // assemble dialog components
        //--------------------------------------------------

        BG_TScrollablePanel work = new BG_TScrollablePanel();
        work.setLayout(new BorderLayout());
        work.add(column, BorderLayout.CENTER);

        
        //
        // setup text fields
        //--------------------------------------------------
        device_name_field.setText(device.getName());        
        
        DEV_TAgentUtils.getAgentNameFromUri(mDevice.getId2());
        // The id2 names an agent only for agent devices; otherwise the field is blank, which later
        // suppresses the warning.
        if(DEV_TAgentUtils.isForAgent(device.getId2()))
        {
            mAgent.setText(DEV_TAgentUtils.getAgentNameFromUri(mDevice.getId2()));
        }
        else
        {
            mAgent.setText("");
        }
        
        Map properties = device.getProperties();
        String deviceUrl = null;
        // With no property map the device's id2 is shown as the URL; otherwise the JMFURL property
        // is used, and a missing entry shows as an empty label.
        if (properties == null)
        {
            deviceUrl = mDevice.getId2();
        }
        else
        {
            deviceUrl = (String) properties.get("JMFURL");      
        }
        mDeviceURL.setText((deviceUrl == null) ? "" : deviceUrl);

        
        mDescription.setText(device.getDescription());

        //
        // Make sure the agent warning icon is set correctly (if displayed)
        //--------------------------------------------------

        updateAgentStatusIcon();

        //
        // main panel components
        //--------------------------------------------------

        work.setOpaque(false);
        // The dialog's content insets move onto the inner panel as a border and are then zeroed,
        // so the scroll pane reaches the dialog edges while the fields keep their margin.
        work.setBorder(new EmptyBorder(getContentInsets()));


        BG_TBottomBorderScrollPane scroller = new BG_TBottomBorderScrollPane(work);
        // Horizontal scrolling is turned off, so only vertical scrolling is offered.
        scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        setContentInsets(new Insets(0, 0, 0, 0));
        setContent(scroller);

        //
        // buttons
        //--------------------------------------------------

        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
        // The throbber stays visible until setProperties runs, marking that the status is still
        // loading.
        getThrobber().setVisible(true);

        BG_TButton b = new BG_TButton(mAdvancedOptionsAction);
        addActionButton(b);


        //
        // initialize properties,
        // extract device status from proxy
        //--------------------------------------------------

        mPropertiesLoader = new PropertiesLoader();
        // The worker starts before the short wait below, so the proxy call runs off the event
        // thread.
        mPropertiesLoader.execute();
        
		try
		{
			// Waits at most 100 milliseconds for the status: a fast proxy fills the properties
			// before the dialog is shown, otherwise done() fills them later. Other failures are
			// only logged here, because done() then stores null and hides the throbber.
			setProperties(mPropertiesLoader.get(100, TimeUnit.MILLISECONDS));
		}
		catch (InterruptedException | TimeoutException e)
		{
			// still loading; the loader sets the properties when it is done
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    }

    /**
     * Update the agent warning icon depending on the agent set in the dialog.
     */
    private void updateAgentStatusIcon()
    {
    	
        if (mAgent != null)
        {
            // trim runs before the empty test, so an agent name made only of spaces counts as no
            // agent and shows no warning.
            String agentName = mAgent.getText().trim();
        
            if ((agentName != null) && (!agentName.isEmpty()))
            {
                boolean agentAccessible = isAgentAccessible(agentName);

                // Revert the value. If the agent is accessible, we do not want a warning.
                mAgentLabel.setWarningVisible(!agentAccessible);
            }
            else
            {
                // No agent set, never show the warning in that case.
                mAgentLabel.setWarningVisible(false);
            }
        }
    }
    
    /**
     * Check if the specified agent is accessible.
     * 
     * @param agentName Agent name to be checked for accessibility.
     * @return True if agent is accessible, False otherwise.
     */
    private boolean isAgentAccessible(String agentName)
    {
        boolean isAgentAccessible = false;
        Vector accessibleAgents = null;
        try
        {
            // Any failure while listing agents is logged and treated as not accessible, which
            // turns the agent warning on.
            accessibleAgents = mDeviceProxy.listAgents();
        }
        catch(Exception exc)
        {
            exc.printStackTrace();
            accessibleAgents = null;
        }
        
        if (accessibleAgents != null)
        {
            // Matches by equals against the listed entries, so the name must equal an entry
            // exactly, including case.
            isAgentAccessible = accessibleAgents.contains(agentName);
        }
        
        return isAgentAccessible;
    }

    /**
     * Get the device that was edited by this dialog.
     */
    private DEV_TDevice getDevice()
    {
        return mDevice;
    }

    

    /**
     * Set the connection properties retrieved from the device proxy
     */
    private void setProperties(Hashtable<String, String> properties)
    {
    	// Only the first non-null map is kept: when the constructor's wait already stored one, the
    	// later call from done() returns here. A null argument leaves mProperties null and falls
    	// through, hiding the throbber and keeping the button disabled.
    	if(mProperties != null)
    		return ; 
    	
    	mProperties = properties;
        getThrobber().setVisible(false);
        mAdvancedOptionsAction.setEnabled(mProperties != null);
    }
    
    //------------------------------------------------------------------------
    // inner classes
    //------------------------------------------------------------------------

    private class PropertiesLoader  extends SwingWorker <Hashtable<String, String>,Hashtable<String, String>>
    {
		@Override
		protected Hashtable<String, String> doInBackground() throws Exception	
		{
			// Runs on a worker thread. Copying into a Hashtable fails if the proxy returns a null
			// map or one with null keys or values; that failure reaches done() through get().
			Map map = mDeviceProxy.getJDFDeviceStatus(mDevice);
			Hashtable<String, String> ht = new Hashtable<String, String>(map);
			return ht ;
		}

		@Override
		protected void done()
		{
			// A cancelled worker stores nothing and skips the repack.
			if(isCancelled())
				return ; 
			
			try
			{	
				Hashtable<String, String> ht  = get();
				setProperties(ht);
			} 
			catch (Exception e)
			{
				e.printStackTrace();
				
				// Stores null so the throbber is hidden and the advanced options stay disabled
				// after a failed load.
				setProperties(null );
			}
			// Repacks because the hidden throbber and the enabled button can change the preferred
			// size.
			pack();
		}
		
		public void cancelAll(boolean flag)
		{
			
		}
    }
    
    private class AdvancedOptionsAction 
            extends AbstractAction
    {
        public AdvancedOptionsAction()
        {
            super();
            putValue(Action.NAME, Loc.translate("devices.button.ADVANCED_OPTIONS"));
        }

        @Override
        public void actionPerformed(ActionEvent theEvent)
        {
            String htmlPage = null;
            try
            {
                // Reachable only while the action is enabled, so mProperties is non-null here. If
                // building or transforming the document fails, the error is logged and htmlPage
                // stays null.
                htmlPage = createAdvancedOptionsHtmlPage(mProperties);
            }
            catch (ParserConfigurationException exc)
            {
                exc.printStackTrace();
            }
            catch (TransformerException exc)
            {
                exc.printStackTrace();
            }

            JEditorPane editorPane = new JEditorPane();
            editorPane.setEditable(false);
            editorPane.setContentType("text/html");
            editorPane.setText(htmlPage);
            JScrollPane scrollPane = new BG_TScrollPane(editorPane);
            // Fixed 600 by 600 viewport; longer tables scroll.
            scrollPane.setPreferredSize(new Dimension(600, 600));

            BG_TOptionDialog dialog = new BG_TOptionDialog(D_THPIDPInfoDialog.this);
            dialog.setModal(true);
            dialog.setTitle(Loc.translate("devices.title.ADVANCED_OPTIONS"));
            dialog.setContent(scrollPane);

            dialog.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
            dialog.getYesButton().setVisible(true);
            dialog.setDefaultCancelButton(dialog.getYesButton());
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        }
    }
    
    private static String createAdvancedOptionsHtmlPage(Hashtable<String, String> properties)
            throws ParserConfigurationException, TransformerException
    {
        Document document = createAdvacedOptionsDocument(properties);

        TransformerFactory factory = TransformerFactory.newInstance();
        // A transformer created without a stylesheet copies the DOM unchanged into the stream, so
        // the output is the markup built by createAdvacedOptionsDocument.
        Transformer transformer = factory.newTransformer();
        DOMSource source = new DOMSource(document);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamResult result = new StreamResult(out);

        transformer.transform(source, result);

        // Decodes the bytes with the platform default charset.
        return out.toString();
    }

    private static Document createAdvacedOptionsDocument(Hashtable<String, String> properties)
            throws ParserConfigurationException
    {
        // Table text copies the size and family of the look and feel's list font; for example, a
        // 12-point Dialog font gives the style "font-size: 12pt; font-family:Dialog".
        Font font = UIManager.getFont("List.font");

        int fontSize = font.getSize();
        String fontFamily = font.getName();

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.newDocument();

        Element html = document.createElement("html");
        document.appendChild(html);

        Element body = document.createElement("body");
        html.appendChild(body);

        Element table = document.createElement("table");
        String style = "font-size: " + fontSize + "pt; font-family:" + fontFamily;
        table.setAttribute("style", style);
        body.appendChild(table);

        ArrayList<String> list = new ArrayList<String>(properties.keySet());
        // Keys are sorted in natural String order, so rows appear alphabetically whatever the
        // Hashtable's iteration order.
        Collections.sort(list);

        for (String key : list)
        {
            String value = properties.get(key);

            Element row = document.createElement("tr");
            table.appendChild(row);

            // Each row has a right-aligned bold key cell followed by a plain value cell; both hold
            // text nodes, so the transformer escapes markup characters in keys and values.
            Element th = document.createElement("td");
            row.appendChild(th);
            th.setAttribute("style", "text-align: right; font-weight: bold");
            th.appendChild(document.createTextNode(key));

            Element td = document.createElement("td");
            row.appendChild(td);
            td.appendChild(document.createTextNode(value));
        }
        return document;
    }
}
