/*
 * Provides a Swing window for typing a request as human-readable text, sending it to a server on
 * one host, and showing the reply or the error's stack trace. Request text is parsed by getRequest
 * into a Hashtable. InvokeMethodAction picks an asynchronous or a synchronous client depending on
 * whether the request holds an "AsyncRPCId" key, and getResponseText renders what comes back.
 * Named templates (server plus request) are read from and written to the config server under one
 * branch. The server list is fetched once over port 8088 and cached in a static list shared by
 * every editor in the JVM.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import com.ralletor.bg.core.server.bgmware.BGM_TAsyncClient;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TFrame;
import com.ralletor.bg.core.server.ui.general.BG_TGradientSplitPaneUI;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarIconButton;
import com.ralletor.bg.core.server.ui.general.BG_TToolbarItemContainer;
import com.ralletor.bg.core.server.ui.general.BG_TWindowMenu;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringBrowser;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

public class S_TInvocationEditor extends BG_TFrame
{
	/**
	 * Server names shared by all editors; filled once by getAllServers and never refreshed, so a
	 * failed first fetch leaves whatever was added before the failure (at least "#8088") for the
	 * rest of the JVM's life. ServerComboBoxModel sorts this same list in place.
	 */
	private	static	List<String>	sAllServers;
	/**
	 * Host every client connects to; the selected server is resolved relative to it.
	 */
	private			String			mHost;
	private			ServerComboBoxModel	mServerModel;
	private			BG_TComboBox<String>		mServer;
	private			JTextArea		mRequest;
	private			JTextArea		mResponse;
	/**
	 * Name of the last template opened or saved here; null until then, and used to prefill the
	 * save dialog.
	 */
	private			String			mTemplateName;

	/**
	 * Each template is a child of this branch, keyed by template name, whose data is a Hashtable
	 * with "Server" and "Request" entries.
	 */
	private static final	String		INVOCATION_TEMPLATES_CFS_PATH	= "Resources/PilotPlus/InvocationTemplates";
	
	public static void showRemoteInvocationEditor(String inHost)
	{
		showRemoteInvocationEditor(inHost, null, null);
	}

	/**
	 * inServer and inRequest may be null; the editor is packed here because the constructor only
	 * packs when no request is given.
	 */
	public static void showRemoteInvocationEditor(String inHost, String inServer, Object inRequest)
	{
		S_TInvocationEditor	invocationEditor	= new S_TInvocationEditor(inHost, inServer, inRequest);
		invocationEditor.pack();
		invocationEditor.setLocationRelativeTo(null);
		invocationEditor.setVisible(true);
	}

	public S_TInvocationEditor(String inHost, String inServer, Object inRequest)
	{
		super("Remote Invocation Editor");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		JMenu	fileMenu	= new JMenu("File");
		fileMenu.add(new JMenuItem(new CloseWindowAction()));
		fileMenu.addSeparator();
		fileMenu.add(new JMenuItem(new OpenTemplateAction()));
		fileMenu.add(new JMenuItem(new SaveTemplateAction()));

		JMenuBar	menuBar	= new JMenuBar();
		menuBar.add(fileMenu);

		if (BG_TSystem.MAC_OS_X)
			menuBar.add(new BG_TWindowMenu());

		setJMenuBar(menuBar);

		mHost		= inHost;
		OpenInvocationBuilderAction	openInvocationBuilderAction	= new OpenInvocationBuilderAction();
		InvokeMethodAction			invokeMethodAction			= new InvokeMethodAction();

		mServerModel	= new ServerComboBoxModel();
		// Adds the caller's server before the combo box exists, so a server missing from the
		// fetched list can still be selected below.
		mServerModel.ensureServer(inServer);
		mServer			= new BG_TComboBox<String>(mServerModel)
		{
			// Capping the maximum at the preferred size keeps the toolbar from stretching the
			// combo box into the space meant for the glue.
			public Dimension getMaximumSize()
			{
				return super.getPreferredSize();
			}
		};
		// A look-and-feel hint stored as a client property; look and feels that do not read this
		// key ignore it.
		mServer.putClientProperty("JComboBox.buttonType", "segmentedTextured");
		if (null != inServer)
			mServer.setSelectedItem(inServer);

		mRequest	= new S_TTextArea();
		JPopupMenu	requestPopupMenu	= new JPopupMenu();
		requestPopupMenu.add(new S_TEditTextAction(this, mRequest));
		requestPopupMenu.add(new S_TEditDataBlockAction(this, mRequest));
		requestPopupMenu.addSeparator();
		requestPopupMenu.add(new S_TOpenUrlAction(this, mRequest));
		requestPopupMenu.add(new S_TDownloadUrlAction(this, mRequest));
		requestPopupMenu.addSeparator();
		requestPopupMenu.add(new S_TConvertToPackableAction(this, mRequest));
		requestPopupMenu.add(new S_TEditPackableAction(this, mRequest));
		mRequest.setComponentPopupMenu(requestPopupMenu);
		JScrollPane	requestScrollPane	= new JScrollPane(mRequest);
		requestScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		// The request is rendered with the same writer as replies; a rendering error is only
		// printed, so the editor still opens with an empty request.
		if (null != inRequest)
		{
			try
			{
				mRequest.setText(getRequestText(inRequest));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		mResponse	= new S_TTextArea();
		JPopupMenu	responsePopupMenu	= new JPopupMenu();
		// Only the response pane offers JSON and XML formatting; both panes share the edit, URL
		// and packable actions.
		responsePopupMenu.add(new S_TFormatJsonAction(mResponse, true));
		responsePopupMenu.add(new S_TFormatXmlAction(mResponse, true));
		responsePopupMenu.addSeparator();
		responsePopupMenu.add(new S_TEditTextAction(this, mResponse));
		responsePopupMenu.add(new S_TEditDataBlockAction(this, mResponse));
		responsePopupMenu.addSeparator();
		responsePopupMenu.add(new S_TOpenUrlAction(this, mResponse));
		responsePopupMenu.add(new S_TDownloadUrlAction(this, mResponse));
		responsePopupMenu.addSeparator();
		responsePopupMenu.add(new S_TConvertToPackableAction(this, mResponse));
		responsePopupMenu.add(new S_TEditPackableAction(this, mResponse));
		mResponse.setComponentPopupMenu(responsePopupMenu);
		JScrollPane	responseScrollPane	= new JScrollPane(mResponse);
		responseScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		BG_TToolbarItemContainer	serverContainer	= new BG_TToolbarItemContainer(mServer);
		serverContainer.setText("Server");

		JToolBar	toolBar	= new JToolBar();
		toolBar.setOpaque(false);
		toolBar.setFloatable(false);
		toolBar.setRollover(true);
		toolBar.setFocusable(false);

		toolBar.add(serverContainer);
		// The strut separates the Build button from the server box, and the glue pushes Execute to
		// the toolbar's right end.
		toolBar.add(Box.createHorizontalStrut(23));
		toolBar.add(new BG_TToolbarIconButton(openInvocationBuilderAction));
		toolBar.add(Box.createHorizontalGlue());
		toolBar.add(new BG_TToolbarIconButton(invokeMethodAction));
		
		JSplitPane	splitPane	= new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		splitPane.setContinuousLayout(true);

		if (BG_TSystem.MAC_OS_X)
			splitPane.setUI(new BG_TGradientSplitPaneUI());

		splitPane.setTopComponent(requestScrollPane);
		splitPane.setBottomComponent(responseScrollPane);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new BG_TToolbarContainer(this, toolBar), BorderLayout.NORTH);
		getContentPane().add(splitPane, BorderLayout.CENTER);
		// setDividerLocation(double) needs a laid-out split pane, hence the pack first; with a
		// request the caller packs later and the divider keeps its default position.
		if (null == inRequest)
		{
			pack();
			splitPane.setDividerLocation(0.25);
		}
		
		// Bind the find key to the response pane
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()), "find");
		// Registered on the root pane for the focused window, so the find shortcut searches the
		// response even while the request pane has focus.
		getRootPane().getActionMap().put("find", new S_TFindTextAction(this, mResponse));
	}

	/**
	 * A fixed size makes every pack() produce an 800 by 700 window regardless of content.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		return new Dimension(800, 700);
	}

	/**
	 * Reads the whole request text as one object; if it is not a Hashtable the cast throws
	 * ClassCastException, which callers catch like a parse error.
	 */
	private	Hashtable<String, Object>	getRequest()
	throws Exception
	{
		String		requestText			= mRequest.getText();
		StringReader	requestReader		= new StringReader(requestText);
		BG_THumanReadableInputStream	requestInputStream	= new BG_THumanReadableInputStream(requestReader);

		return (Hashtable<String, Object>) requestInputStream.ReadObject();
	}

	private	String
	getRequestText(Object inRequest)
	{
		return getResponseText(inRequest);
	}

	/**
	 * Null gives an empty string, a Throwable gives its printed stack trace, and anything else is
	 * written with the human-readable stream; a write failure shows an error and yields "".
	 * bytes.toString() decodes with the platform default charset.
	 */
	private	String
	getResponseText(Object inObject)
	{
		if (null == inObject)
			return "";

		if (inObject instanceof Throwable)
		{
			StringWriter	stringWriter	= new StringWriter();
			PrintWriter		printWriter		= new PrintWriter(stringWriter);
			((Throwable)inObject).printStackTrace(printWriter);
			return stringWriter.toString();
		}
		else
		{
			ByteArrayOutputStream	bytes	= new ByteArrayOutputStream();
			BG_THumanReadableOutputStream	out	= new BG_THumanReadableOutputStream(bytes);
			out.SetAppendBlank( false );
			try
			{
				out.WriteObject(inObject);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				Msg.error(this, "The request cannot be written to a BG_THumanReadableOutputStream.", e);
				return "";
			}
			String	restponseText	= bytes.toString();
			return restponseText;
		}
	}

	/**
	 * Synchronized so concurrent editors trigger a single fetch. Asks the service on port 8088 for
	 * "Servers", expecting a list of Hashtables whose "Name" entry is a server name; empty or
	 * duplicate names are skipped, and a bad entry is skipped alone. The list is assigned before
	 * the RPC, so after the first call it is never null.
	 */
	private static synchronized List<String> getAllServers(String inHost)
	{
		if (null == sAllServers)
		{
			BGM_TClient	client				= null;

			try
			{
				sAllServers	= new ArrayList<String>();
				// A leading "#" marks a port number rather than a server name;
				// InvokeMethodAction's synchronous path parses it as such.
				sAllServers.add("#8088");

				BG_TList	servers;
				client	= new BGM_TClient(inHost, 8088);
				servers	= (BG_TList)client.RPC("Servers");
				for (Enumeration list = servers.elements();list.hasMoreElements();)
				{
					Hashtable<String, Object>	ht		= (Hashtable<String, Object>)list.nextElement();
					try
					{						
						String						server	= (String)ht.get("Name");
						if (null != server && !server.isEmpty() && !sAllServers.contains(server))
							sAllServers.add(server);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The connection is cancelled whether the fetch succeeded or failed.
				if (null != client)
					client.CancelConnection();
			}
		}
		return sAllServers;
	}

	/**
	 * Used by the save dialog to detect overwrites; any failure yields an empty list, in which
	 * case no replace prompt appears.
	 */
	private static List<String> getInvocationTemplateNames()
	{
		try
		{
			return Finder.getConfigServer().KeysAt(INVOCATION_TEMPLATES_CFS_PATH).toVector();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return Collections.emptyList();
		}
	}

	/**
	 * Each child's data must be a Hashtable with a String "Server" and a Hashtable "Request"; one
	 * malformed child, or a missing branch, empties the whole result rather than skipping that
	 * child.
	 */
	private static List<Template> getInvocationTemplates()
	{
		try
		{
			BG_TTree	treeItem		= (BG_TTree)Finder.getConfigServer().Get(INVOCATION_TEMPLATES_CFS_PATH);
			List<Template>	templates	= new ArrayList<>();
			for (String templateName : treeItem.GetChildrenList())
			{
				Hashtable<String, Object>	dataHashtable	= (Hashtable)treeItem.GetDataOfChild(templateName);
				templates.add(new Template(templateName, (String)dataHashtable.get("Server"), (Hashtable<?, ?>)dataHashtable.get("Request")));
			}

			return templates;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return Collections.emptyList();
		}
	}


	/**
	 * Lists the cached servers in case-insensitive order; servers added later by ensureServer go
	 * at the end, not in sorted position.
	 */
	private class ServerComboBoxModel extends DefaultComboBoxModel<String>
	{
		public ServerComboBoxModel()
		{
			List<String>	allServers	= getAllServers(mHost);
			if (null != allServers)
			{
				Collections.sort(allServers, String.CASE_INSENSITIVE_ORDER);
				for (String server : allServers)
					addElement(server);
			}
			else
			{
				addElement("#8088");
				addElement("ElemServer");
			}
		}

		/**
		 * Null or empty names are ignored, and an existing name is not added twice.
		 */
		public void ensureServer(String inServer)
		{
			if (null == inServer || inServer.isEmpty())
				return;

			if (contains(inServer))
				return;

			addElement(inServer);
		}

		/**
		 * A linear, case-sensitive equals scan, unlike the case-insensitive sort used when filling
		 * the model.
		 */
		private boolean contains(String inServer)
		{
			int	size	= getSize();
			for (int i= 0; i < size; ++i)
				if (inServer.equals(getElementAt(i)))
					return true;

			return false;
		}
	}

	private class CloseWindowAction extends AbstractAction
	{
		public CloseWindowAction()
		{
			putValue(Action.NAME, "Close Window");
			putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			// Posting WINDOW_CLOSING makes the menu item behave like the title-bar close button,
			// so DISPOSE_ON_CLOSE and any window listeners apply.
			dispatchEvent(new WindowEvent(S_TInvocationEditor.this, WindowEvent.WINDOW_CLOSING));
		}
	}

	/**
	 * A snapshot of one stored template, built by getInvocationTemplates from the config server
	 * data.
	 */
	private static class Template
	{
		private	String		mName;
		private	String		mServer;
		private	Hashtable<?, ?>	mRequest;
		
		public Template(String inTemplateName, String inServer, Hashtable<?, ?> inRequest)
		{
			mName		= inTemplateName;
			mServer		= inServer;
			mRequest	= inRequest;
		}

		public String getName()
		{
			return mName;
		}

		public String getServer()
		{
			return mServer;
		}

		/**
		 * Renders the stored request the same way as getResponseText, but a write failure only
		 * prints and returns "" without a dialog.
		 */
		public String getRequestText()
		{
			ByteArrayOutputStream	bytes	= new ByteArrayOutputStream();
			BG_THumanReadableOutputStream	out	= new BG_THumanReadableOutputStream(bytes);
			out.SetAppendBlank( false );
			try
			{
				out.WriteObject(mRequest);
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				return "";
			}
			String	requestText	= bytes.toString();
			return requestText;
		}
	}

	/**
	 * Makes the selection table show each template by its name.
	 */
	private class TemplateFormatter implements BG_IFormatter<Template>
	{
		@Override
		public String getString(Template inValue)
		{
			return inValue.getName();
		}
	}
	
	/**
	 * Templates are loaded when the dialog is built, so each opening reflects the config server's
	 * current contents.
	 */
	private class OpenTemplateDialog extends BG_TTableSelectionDialog<Template>
	{
		public OpenTemplateDialog(Window inParent)
		{
			super(inParent, "Template", new TemplateFormatter());
			
			setTitle("Open Template");
			setValues(getInvocationTemplates());
			getYesButton().setText("Open");
			pack();
			setLocationRelativeTo(null);
		}
	}

	private class OpenTemplateAction extends AbstractAction
	{
		public OpenTemplateAction()
		{
			putValue(Action.NAME, "Open Template...");
		}

		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			OpenTemplateDialog	openTemplateDialog	= new OpenTemplateDialog(S_TInvocationEditor.this);

			openTemplateDialog.setVisible(true);
			List<Template>	selectedValues	= openTemplateDialog.getSelectedValues();
			if (null == selectedValues || selectedValues.size() != 1)
				return;

			Template	template	= selectedValues.get(0);
			mRequest.setText(template.getRequestText());
			mServerModel.ensureServer(template.getServer());
			mServer.setSelectedItem(template.getServer());
			mTemplateName	= template.getName();
		}
	}

	/**
	 * Overrides Component's setName and getName so they read and write the text field, making the
	 * typed template name the dialog's component name.
	 */
	private class SaveTemplateDialog extends BG_TOptionDialog
	{
		private	BG_TTextField	mName;

		public SaveTemplateDialog(Window inParent)
		{
			super(inParent);
			setModal(true);
			setTitle("Save Template");
			
			mName					= new BG_TTextField(25);
			BG_TParameterGroup	group	= new BG_TParameterGroup(true);
			setContent(new BG_TParameterContainer(group, mName, new JLabel("Save As:"), 1));
			getYesButton().setText("Save");
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			
			pack();
			setMinimumSize(getSize());
			setLocationRelativeTo(null);
		}

		@Override
		public void setName(String inName)
		{
			mName.setText(inName);
		}

		@Override
		public String getName()
		{
			return mName.getText();
		}

		/**
		 * commitWindow runs first so a pending text edit is committed before the name is read. An
		 * empty name keeps the dialog open; an existing name proceeds only if the user picks
		 * Replace.
		 */
		@Override
		public void yes()
		{
			BG_TSwingUtilities.commitWindow(this);
			
			String	name	= getName();
			if (null == name || name.isEmpty())
			{
				Msg.err(this, "Please complete the name field.", " A valid name is required.");
				return;
			}
			
			if (getInvocationTemplateNames().contains(name))
			{
				String	content		= "A template with the same name already exists. Replacing it will overwrite its current contents.";
				int		option		= Msg.yesc(this, "\"" + name + "\" already exists. Do you want to replace it?", content, "Replace");
				if (JOptionPane.YES_OPTION != option)
					return;
			}
			
			super.yes();
		}
	}

	private class SaveTemplateAction extends AbstractAction
	{
		public SaveTemplateAction()
		{
			putValue(Action.NAME, "Save Template...");
		}

		/**
		 * The request is parsed before the name dialog opens, so invalid text is reported without
		 * asking for a name. The parsed Hashtable, not the raw text, is stored together with the
		 * selected server under the branch path plus "/" plus the name.
		 */
		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			String				server	= (String)mServer.getSelectedItem();
			Hashtable<String, Object>	request;
			
			try
			{
				request		= getRequest();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.exerr(S_TInvocationEditor.this, "The request is not a valid BG_THumanReadableInputStream.", e.getLocalizedMessage(), e);
				return;
			}
			SaveTemplateDialog	saveTemplateDialog	= new SaveTemplateDialog(S_TInvocationEditor.this);
			saveTemplateDialog.setName(mTemplateName);
			saveTemplateDialog.setVisible(true);
			if (!BG_TOptionPane.Option.YES.equals(saveTemplateDialog.getOption()))
				return;
			
			String						name	= saveTemplateDialog.getName();
			Hashtable<String, Object>	data	= new Hashtable<String, Object>();
			data.put("Server",	server);
			data.put("Request",	request);

			String	templatePath	= INVOCATION_TEMPLATES_CFS_PATH + '/' + name;
			try
			{
				Finder.getConfigServer().SetAt(templatePath, data);
				mTemplateName	= name;
			} 
			catch (CFS_TProxy.CFS_EIllegalPath exIllegalPath)
			{
				// The templates branch may not exist yet: create it and retry
				try
				{
					Finder.getConfigServer().BranchAt(INVOCATION_TEMPLATES_CFS_PATH);
					Finder.getConfigServer().SetAt(templatePath, data);
					mTemplateName	= name;
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
					// Reports the original illegal-path exception; the exception from the retry is
					// only printed.
					Msg.exerr(S_TInvocationEditor.this, "Failed to save the invocation template.", exIllegalPath.getLocalizedMessage(), exIllegalPath);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				Msg.exerr(S_TInvocationEditor.this, "Failed to save the invocation template.", ex.getLocalizedMessage(), ex);
			}
		}
	}

	private class OpenInvocationBuilderAction extends AbstractAction
	{
		public OpenInvocationBuilderAction()
		{
			super("Build", new BG_TImageIcon("tool_build"));
			putValue(Action.SHORT_DESCRIPTION,	"Build invocation request");
		}
		
		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			String						server		= (String)mServer.getSelectedItem();
			Hashtable<String, Object>	request		= null;
			try
			{
				request	= getRequest();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			IvocationBuilderDialog	builder		= new IvocationBuilderDialog(S_TInvocationEditor.this, server, request);
			builder.pack();
			builder.setLocationRelativeTo(null);
			builder.setVisible(true);
			if (!BG_TOptionPane.Option.YES.equals(builder.getOption()))
				return;

			server							= builder.getServer();
			Hashtable<?, ?>	newRequest		= builder.getRequest();

			String		newRequestText		= getRequestText(newRequest);
			mRequest.setText(newRequestText);
			mServerModel.ensureServer(server);
			mServer.setSelectedItem(server);
			
		}
	}
	
	/**
	 * Sends the parsed request with a 20000 ms timeout and shows the rendered reply, or the
	 * exception's stack trace, in the response pane.
	 */
	private class InvokeMethodAction extends AbstractAction
	{
		public InvokeMethodAction()
		{
			super("Execute", new BG_TImageIcon("tool_release_mac"));
			putValue(Action.SHORT_DESCRIPTION,	"Execute request");
		}
		
		@Override
		public void actionPerformed(ActionEvent inEvent)
		{
			// Cleared first so an old reply is never left beside a new failure.
			mResponse.setText("");
			
			String						server		= (String)mServer.getSelectedItem();
			int							timeout		= 20000;
			Hashtable<String, Object>	request;
			
			try
			{
				request	= getRequest();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.exerr(S_TInvocationEditor.this, "The request is not a valid BG_THumanReadableInputStream.", e.getLocalizedMessage(), e);
				return;
			}

			// The presence of "AsyncRPCId" selects the asynchronous client; the key is removed
			// before sending, so it never reaches the server.
			if (null != request.get("AsyncRPCId"))
			{
				request.remove("AsyncRPCId");
				BGM_TAsyncClient	client	= null;
			
				try
				{
					client	= new BGM_TAsyncClient(mHost, server);
					// Alt-click toggles tunneling for this invocation
					if (0 < (inEvent.getModifiers() & ActionEvent.ALT_MASK))
					{
						boolean	isTunnelingEnabled	= client.isTunnelingEnabled();
						client.setTunnelingEnabled(!isTunnelingEnabled);
					}

					Future<?>		future	= client.ARPC(timeout, request);
					// Future.get() waits until the asynchronous reply or a failure arrives.
					Object			reply	= future.get();

					String	replyText	= getResponseText(reply);
					mResponse.setText(replyText);
				}
				catch (Exception e)
				{
					e.printStackTrace();
					String	replyText	= getResponseText(e);
					mResponse.setText(replyText);
				}
				finally
				{
					if (null != client)
						client.CancelConnection();
				}
			}
			else
			{
				BGM_TClient	client	= null;
			
				try
				{
					client	= new BGM_TClient();
					if (0 < (inEvent.getModifiers() & ActionEvent.ALT_MASK))
					{
						boolean	isTunnelingEnabled	= client.isTunnelingEnabled();
						client.setTunnelingEnabled(!isTunnelingEnabled);
					}
					
					// For "#8088" the substring "8088" gives port 8088, so the client connects to
					// mHost:8088 directly. A non-numeric suffix throws NumberFormatException and
					// no selection gives a null server; both are caught below and shown as a stack
					// trace.
					if (server.startsWith("#"))
					{
						int	port	= Integer.valueOf(server.substring(1));
						client.SetHostPort(mHost, port);
					}
					else
					{
						client.SetConnectionAddress(mHost, server);
					}
					Object	reply	= client.RPC(timeout, request);
					
					String	replyText	= getResponseText(reply);
					mResponse.setText(replyText);
				} 
				catch (Exception e)
				{
					e.printStackTrace();
					String	replyText	= getResponseText(e);
					mResponse.setText(replyText);
				}
				finally
				{
					if (null != client)
						client.CancelConnection();
				}
			}
		}
	}
	
	/**
	 * Edits a request as separate fields: M, up to eight parameters P1 to P8, and ElemType, plus
	 * the target server.
	 */
	private class IvocationBuilderDialog extends BG_TOptionDialog
	{
		private	BG_TTextField		mServer;
		private	BG_TTextField		mMethod;
		private List<BG_TTextField>	mParameters;
		private	BG_TTextField		mElemType;

		public IvocationBuilderDialog(Window inParent, String inServer, Hashtable<?, ?> inRequest)
		{
			super(inParent);
			setTitle("Method Invocation Builder");
			setModal(true);

			Action							selectServerAction	= new SelectServerAction();
			JButton							button				= new JButton(selectServerAction);
			button.setUI(new BG_TTextFieldButtonUI());
			mServer												= new BG_TTextField(30);
			BG_TTextFieldPane container	= new BG_TTextFieldPane(mServer);
			container.addButton(button);
			// Ctrl+Space in the server field opens the same chooser as the Select button.
			mServer.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, InputEvent.CTRL_DOWN_MASK), "selectServer");
			mServer.getActionMap().put("selectServer", selectServerAction);

			mMethod												= new BG_TTextField(30);
			// Only eight parameter fields exist, so P9 and higher keys in an incoming request are
			// neither shown nor kept.
			final	int			maxParameters				= 8;
			mParameters											= new ArrayList<BG_TTextField>(maxParameters);
			for (int parameterCounter = 0; parameterCounter < maxParameters; ++parameterCounter)
				mParameters.add(new BG_TTextField(30));
			mElemType											= new BG_TTextField();
			
			BG_TPageBox		content		= new BG_TPageBox();
			BG_TParameterGroup	group		= new BG_TParameterGroup(true);
			content.add(new BG_TParameterContainer(group, container, new JLabel("Server:"), 1));
			content.add(BG_TParameterSeparator.createGradientSeparator());
			content.add(new BG_TParameterContainer(group, mMethod, new JLabel("M:"), 1));
			for (int parameterCounter = 0; parameterCounter < mParameters.size(); ++parameterCounter)
			{
				BG_TTextField parameter	= mParameters.get(parameterCounter);
				content.add(new BG_TParameterContainer(group, parameter, new JLabel("P" + (parameterCounter+1) + ":"), 1));
			}
			content.add(new BG_TParameterContainer(group, mElemType, new JLabel("ElemType:"), 1));
			
			update(inServer, inRequest);
			addActionButton(new BG_TButton(new ClearAttributesAction()));

			setContent(content);
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);
			
			pack();
			setMinimumSize(getSize());
		}

		public String getServer()
		{
			return mServer.getText();
		}

		/**
		 * M is always present, even when empty; parameters and ElemType appear only when
		 * non-empty. With method "Get" and only P2 = "x" filled in, the result is {M=Get, P2=x}
		 * with no P1. The capacity of 6 is only an initial size.
		 */
		public Hashtable<?, ?> getRequest()
		{
			Hashtable<String, String>	request	= new Hashtable<String, String>(6);
			request.put("M", mMethod.getText());
			
			for (int parameterCounter = 0; parameterCounter < mParameters.size(); ++parameterCounter)
			{
				String	key		= "P" + (parameterCounter+1);
				String	value	= mParameters.get(parameterCounter).getText();
				if (null != value && !value.isEmpty())
					request.put(key, value);
			}
			String						elemType	= mElemType.getText();
			if (null != elemType && !elemType.isEmpty())
				request.put("ElemType", elemType);
			
			return request;
		}
		
		/**
		 * Only String values are copied into the fields, so a non-string parameter shows blank and
		 * is lost if the dialog is confirmed.
		 */
		private void update(String inServer, Hashtable<?, ?> inRequest)
		{
			try
			{
				mServer.setText(inServer);
				if (null != inRequest)
				{
					Object	request	= inRequest.get("M");
					if (request instanceof String)
						mMethod.setText(request.toString());
					for (int parameterCounter = 0; parameterCounter < mParameters.size(); ++parameterCounter)
					{
						Object	object	= inRequest.get("P" + (parameterCounter+1));
						if (object instanceof String)
							mParameters.get(parameterCounter).setText(object.toString());
					}
					Object	elemType	= inRequest.get("ElemType");
					if (elemType instanceof String)
						mElemType.setText(elemType.toString());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		private class SelectServerAction extends AbstractAction
		{
			public SelectServerAction()
			{
				super("Select");
			}

			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				String			message	= "Please select a server:";
				List<String>	servers	= getAllServers(mHost);
				String[]		array	= new String[servers.size()];
				servers.toArray(array);

				BG_TStringBrowser	browser	= new BG_TStringBrowser(IvocationBuilderDialog.this, message, "Server", array);
				browser.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				browser.setVisible(true);
				String[]		strings	= browser.getStrings();
				if (null == strings || strings.length != 1)
					return;

				String			server	= strings[0];
				mServer.setText(server);
			}
		}
		
		private class ClearAttributesAction extends AbstractAction
		{
			public ClearAttributesAction()
			{
				super("Clear");
			}
			
			@Override
			public void actionPerformed(ActionEvent inEvent)
			{
				mServer.setText("");
				mMethod.setText("");
				for (BG_TTextField parameter : mParameters)
					parameter.setText("");
				mElemType.setText("");
			}
		}
	}
}
