/*
 * Shows a modal dialog with a device's name, an editable description, its agent (when agent
 * support is on) and its URL, and on confirm saves the description through the device proxy. While
 * the dialog is built, a SwingWorker fetches the device's JDF status map off the event thread. The
 * constructor waits up to 100 ms for it; if the map is not ready by then, the worker's done()
 * delivers it later. setProperties stores the map, hides the throbber and enables the Advanced
 * Options button, which shows the map as a sorted HTML table in a second modal dialog.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.egidp;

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
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class D_TEGIDPInfoDialog extends BG_TOptionDialog
{
	private DEV_TDevice mDevice;
	private DEV_TProxy mDeviceProxy;

	private BG_TTextArea mDescription;
	private BG_TLabel mAgentLabel;
	private JLabel mAgent;

	private JLabel mDeviceURL;

	/**
	 * JDF status map from the loader; stays null until one arrives or while loading fails, and the
	 * advanced options button is enabled only while it is non-null.
	 */
	private Hashtable<String, String> mProperties;
	private AdvancedOptionsAction mAdvancedOptionsAction;

	private PropertiesLoader mPropertiesLoader;

	/**
	 * Display the device edit dialog.
	 *
	 * @param parent      - parent window
	 * @param device      - device to edit
	 * @param deviceProxy - used to update the device and read its status
	 * @return user edited device or null (if the dialog was cancelled).
	 */
	public static DEV_TDevice edit(Window parent, DEV_TDevice device, Icon icon, DEV_TProxy deviceProxy)
	{
		D_TEGIDPInfoDialog dialog = new D_TEGIDPInfoDialog(parent, device, icon, deviceProxy);
		dialog.pack();
		dialog.setLocationRelativeTo(null);
		// The dialog is modal, so this call blocks until yes() or cancel() closes it; getDevice
		// then returns the edited device, or null after cancel.
		dialog.setVisible(true);
		return dialog.getDevice();
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension s = super.getPreferredSize();
		// Adds 30 pixels to the width the layout asks for, e.g. 400 becomes 430; the height is
		// unchanged.
		s.width += 30;
		return s;
	}

	@Override
	public void yes()
	{
		String description = mDescription.getText();
		// The description is written into the device object before the update, so the object
		// already holds the new text even if the update below fails.
		mDevice.setDescription(description);

		try
		{
			// Stops the background loader before the device is sent to the proxy.
			mPropertiesLoader.cancelAll(true);
			mDeviceProxy.updateDevice(mDevice);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Msg.exerr(this, Loc.translate("device.message.UPDATING_DEVICE_INFO_FAILED"), e.getLocalizedMessage(), e);
			// Returning without super.yes() keeps the dialog open after the error, so the user can
			// retry or cancel.
			return;
		}

		super.yes();
	}

	@Override
	public void cancel()
	{
		// Clearing the device makes edit() return null, which callers read as a cancelled edit.
		mDevice = null;
		super.cancel();
	}

	@Override
	public void dispose()
	{
		try
		{
			mPropertiesLoader.cancelAll(true);
		}
		catch (Exception e)
		{
			// The exception is only printed so that super.dispose() still runs.
			e.printStackTrace();
		}
		super.dispose();
	}

	private D_TEGIDPInfoDialog(Window parent, DEV_TDevice device, Icon icon, DEV_TProxy deviceProxy)
	{

		super(parent);
		// Must be modal for edit() to block until the user closes the dialog.
		setModal(true);
		setTitle(Loc.translate("device.title.DEVICE_INFO", device.getName()));
		mDevice = device;
		mDeviceProxy = deviceProxy;

		JLabel deviceName = BG_TLabel.createValueLabel();
		deviceName.setText("");
		deviceName.setFont(deviceName.getFont().deriveFont(Font.BOLD));
		mDescription = new BG_TTextArea(4, 25);
		mDescription.setLineWrap(true);
		mDescription.setWrapStyleWord(true);
		mAgentLabel = new BG_TLabel(Loc.translate("devices.label.AGENT"));
		mAgentLabel.setWarningToolTipText(Loc.translate("devices.message.AGENT_NOT_ACCESSIBLE"));

		mAgent = BG_TLabel.createValueLabel();
		mDeviceURL = BG_TLabel.createValueLabel();

		mAdvancedOptionsAction = new AdvancedOptionsAction();
		// Disabled until setProperties receives a non-null status map.
		mAdvancedOptionsAction.setEnabled(false);

		BG_TParameterGroup pg = new BG_TParameterGroup(true);
		BG_TPageBox page = new BG_TPageBox();

		BG_TParameterContainer pc = new BG_TParameterContainer(pg, deviceName, new JLabel(Loc.translate("devices.label.DEVICE_NAME")));
		page.add(pc);

		pc = new BG_TParameterContainer(pg, new BG_TTextAreaScrollPane(mDescription), new JLabel(Loc.translate("devices.label.DEVICE_DESCRIPTION")), 1);
		page.add(pc);
		page.add(Box.createVerticalStrut(13));

		// The agent row is only added when agent support is on, but mAgent is still filled below
		// and the agent check in updateAgentStatusIcon still runs.
		if (D_TDeviceSettingsPanel.isAgentFunctionalitySupported())
		{
			pc = new BG_TParameterContainer(pg, mAgent, mAgentLabel);
			page.add(pc);
		}

		pc = new BG_TParameterContainer(pg, mDeviceURL, new JLabel(Loc.translate("devices.label.DEVICE_URL")));
		page.add(pc);

		BG_TScrollablePanel pageContainer = new BG_TScrollablePanel();
		pageContainer.setLayout(new BorderLayout());
		pageContainer.add(page, BorderLayout.CENTER);

		deviceName.setText(device.getName());

		String agentName = null;
		String agentURI = mDevice.getId2();
		agentName = DEV_TAgentUtils.getAgentNameFromUri(agentURI);
		// The agent name is shown only when Id2 refers to an agent; otherwise the label is empty
		// and no warning is shown.
		if (DEV_TAgentUtils.isForAgent(device.getId2()))
		{
			mAgent.setText(DEV_TAgentUtils.getAgentNameFromUri(device.getId2()));
		}
		else
		{
			mAgent.setText("");
		}

		Map properties = device.getProperties();
		// With no property map the device's Id2 is shown as the URL; with a map, its "JMFURL"
		// entry is used, and a missing entry gives an empty label.
		String deviceURL = properties == null ? device.getId2() : (String)properties.get("JMFURL");
		mDeviceURL.setText(deviceURL == null ? "" : deviceURL);
		mDescription.setText(device.getDescription());

		updateAgentStatusIcon();

		pageContainer.setOpaque(false);
		// Copies the dialog's content insets into the panel's border before they are zeroed below,
		// so the padding moves inside the scroll pane and scrolls with the page; swapping these
		// steps would lose the padding.
		pageContainer.setBorder(new EmptyBorder(getContentInsets()));

		BG_TBottomBorderScrollPane pageScrollPane = new BG_TBottomBorderScrollPane(pageContainer);
		pageScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		setContentInsets(new Insets(0, 0, 0, 0));
		setContent(pageScrollPane);

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);
		// Stays visible until setProperties runs, either below or later from the loader's done().
		getThrobber().setVisible(true);
		addActionButton(new BG_TButton(mAdvancedOptionsAction));

		mPropertiesLoader = new PropertiesLoader();
		mPropertiesLoader.execute();
		try
		{
			// Waits at most 100 ms so a quick result is shown before the dialog opens. A timeout
			// or interrupt is ignored because done() will deliver the result later.
			Hashtable<String, String> result = mPropertiesLoader.get(100, TimeUnit.MILLISECONDS);
			setProperties(result);
		}
		catch (InterruptedException ie)
		{
		}
		catch (TimeoutException te)
		{
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Shows the agent warning only when a non-empty agent name is missing from the proxy's agent
	 * list; an empty name always hides the warning.
	 */
	private void updateAgentStatusIcon()
	{
		if (mAgent != null)
		{
			String agent = mAgent.getText().trim();
			if (agent != null && !agent.isEmpty())
			{
				boolean agentAccessible = isAgentAccessible(agent);
				mAgentLabel.setWarningVisible(!agentAccessible);
			}
			else
			{
				mAgentLabel.setWarningVisible(false);
			}
		}
	}

	/**
	 * Matches the name exactly against the list from the proxy; a failed lookup or a null list
	 * counts as not accessible, so the warning is shown.
	 */
	private boolean isAgentAccessible(String agent)
	{
		Vector agents = null;

		try
		{
			agents = mDeviceProxy.listAgents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		if (agents != null)
		{
			return agents.contains(agent);
		}

		return false;
	}

	private DEV_TDevice getDevice()
	{
		return mDevice;
	}

	private void setProperties(Hashtable<String, String> properties)
	{
		// Once a non-null map is stored, later deliveries are ignored. This covers the case where
		// the constructor's wait and done() both deliver a result.
		if (mProperties != null)
		{
			/*
			 * Do not submit properties more than once.
			 */
			return;
		}
		mProperties = properties;
		getThrobber().setVisible(false);
		mAdvancedOptionsAction.setEnabled(properties != null);
	}

	/**
	 * Builds an html/body/table DOM with one row per property: a right-aligned bold name cell and
	 * a value cell. The table uses the look-and-feel's list font.
	 */
	private static Document createAdvacedOptionsDocument(Hashtable<String, String> properties) throws ParserConfigurationException
	{
		Font defaultFont = UIManager.getFont("List.font");

		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

		/*
		 * Create basic DOM structure.
		 */
		Element htmlElement = doc.createElement("html");
		doc.appendChild(htmlElement);

		Element bodyElement = doc.createElement("body");
		htmlElement.appendChild(bodyElement);

		Element tableElement = doc.createElement("table");
		tableElement.setAttribute("style", "font-size: " + defaultFont.getSize() + "pt; font-family:" + defaultFont.getName());
		bodyElement.appendChild(tableElement);

		List<String> propertiesTree = new ArrayList<String>(properties.keySet());
		// Rows are sorted by key in String order, so uppercase keys come before lowercase ones,
		// e.g. {b=2, A=3, a=1} gives rows A, a, b.
		Collections.sort(propertiesTree);
		for (String property : propertiesTree)
		{
			String value = properties.get(property);

			Element trElement = doc.createElement("tr");
			tableElement.appendChild(trElement);

			Element tdNameElement = doc.createElement("td");
			trElement.appendChild(tdNameElement);
			tdNameElement.setAttribute("style", "text-align: right; font-weight: bold");

			Text textPropertyNameElement = doc.createTextNode(property);
			tdNameElement.appendChild(textPropertyNameElement);

			Element tdValueElement = doc.createElement("td");
			trElement.appendChild(tdValueElement);

			// Values go in as text nodes, so characters such as < are escaped when the DOM is
			// serialized.
			Text textPropertyValueElement = doc.createTextNode(value);
			tdValueElement.appendChild(textPropertyValueElement);
		}

		return doc;
	}

	private static String createAdvancedOptionsHtmlPage(Hashtable<String, String> properties) throws ParserConfigurationException, TransformerException
	{
		Document doc = createAdvacedOptionsDocument(properties);

		/*
		 * Output the document tree as a string.
		 */
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		DOMSource source = new DOMSource(doc);
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		StreamResult result = new StreamResult(bo);
		// An identity transformer serializes the DOM into the byte buffer, and toString decodes it
		// with the platform default charset.
		transformer.transform(source, result);
		return bo.toString();
	}

	/**
	 * Fetches the device's JDF status off the event thread and hands the result to setProperties
	 * on the event thread.
	 */
	private class PropertiesLoader extends SwingWorker<Hashtable<String, String>, Hashtable<String, String>>
	{

		@Override
		protected Hashtable<String, String> doInBackground() throws Exception
		{
			Map jdfDeviceStatus = mDeviceProxy.getJDFDeviceStatus(mDevice);
			// Copies the map into a Hashtable; a null map or a null key or value makes this throw,
			// and done() then reports the load as failed.
			return new Hashtable(jdfDeviceStatus);
		}

		@Override
		protected void done()
		{
			// A cancelled load, as in yes() or dispose(), leaves the dialog unchanged.
			if (isCancelled())
			{
				return;
			}

			try
			{
				Hashtable<String, String> result = get();
				setProperties(result);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// On failure, the button stays disabled and the throbber is hidden.
				setProperties(null);
			}

			// Repacks so the dialog fits the hidden throbber and the enabled button.
			pack();
		}

		public void cancelAll(boolean b)
		{

		}
	}

	private class AdvancedOptionsAction extends AbstractAction
	{

		public AdvancedOptionsAction()
		{
			putValue(AbstractAction.NAME, Loc.translate("devices.button.ADVANCED_OPTIONS"));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			String html = null;

			try
			{
				// The action is only enabled while mProperties is non-null, so the page is always
				// built from a loaded map.
				html = createAdvancedOptionsHtmlPage(mProperties);
			}
			catch (ParserConfigurationException pce)
			{
				pce.printStackTrace();
			}
			catch (TransformerException te)
			{
				te.printStackTrace();
			}

			JEditorPane editorPane = new JEditorPane();
			editorPane.setEditable(false);
			editorPane.setContentType("text/html");
			editorPane.setText(html);
			JScrollPane scrollPane = new BG_TScrollPane(editorPane);
			scrollPane.setPreferredSize(new Dimension(600, 600));

			BG_TOptionDialog dlg = new BG_TOptionDialog(D_TEGIDPInfoDialog.this);
			dlg.setModal(true);
			dlg.setTitle(Loc.translate("devices.title.ADVANCED_OPTIONS"));
			dlg.setContent(scrollPane);
			dlg.getYesButton().setText(Loc.translate("applications.caption.CLOSE"));
			dlg.getYesButton().setVisible(true);
			// The single button is labelled Close and also acts as the dialog's default cancel
			// button, so both ways of closing use it.
			dlg.setDefaultCancelButton(dlg.getYesButton());
			dlg.pack();
			dlg.setLocationRelativeTo(null);
			dlg.setVisible(true);
		}
	}
}
