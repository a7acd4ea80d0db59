/*
 * Swing panel for picking a job location made of a container and a path inside it, returned as one
 * string "containerURL/path". The constructor fetches the containers once from the container
 * server and keeps them in a combo model keyed by name, where each container is a Hashtable with
 * "Name" and "URL" entries. The path is typed in a smart-name text field whose template names come
 * from a static cache that F5 reloads. The browse button opens a file chooser on the host and
 * splits the chosen URL into a container and a relative path. Get and Set convert between the
 * combined string and the two widgets, and SetLocation falls back to combo index 0 when the
 * container is unknown.
 */
package com.ralletor.bg.core.server.ui.general.smartjoblocator;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.GenChooser;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

public class SJL_TLocationSelector extends javax.swing.JPanel
{
	/**
	 * Class initialisation runs before any constructor, so the "sjl" texts are registered before
	 * the constructor translates its labels.
	 */
	static
	{
		Loc.addDatabase("sjl");
	}
	/**
	 * Template-name cache shared by every instance; null until the first GetTName call, and
	 * replaced whenever GetTName is called with aReload true.
	 */
	static T_TName sBag = null;
	ContainerComboModel iContainerComboModel;
	SN_TModel iSNModel;
	javax.swing.JComboBox iContainerCombo;
	SN_TTextField iSmartnameField;

	public SJL_TLocationSelector()
	{
		javax.swing.JButton browseButton= new javax.swing.JButton(Loc.translate("sjl.but.browse"));
		browseButton.setActionCommand("browse");
		browseButton.addActionListener(new AL());

		// GetTName(false) loads template names from the config server only on first use; later
		// panels reuse the same T_TName.
		iSNModel= new SN_TModel(GetTName(false));
		SN_TButton templateButton= new SN_TButton(iSNModel, false);

		// The empty table is the fallback, so the combo still shows its blank entry when the
		// server is missing or the call fails.
		Hashtable containers= new Hashtable();
		try
		{
			CW_TProxy containerServer= Finder.getContainerServer();
			if(containerServer!=null)
				containers= containerServer.GetJobContainers(Boolean.valueOf(true));
		} catch(Throwable e)
		{
			e.printStackTrace();
			Msg.error(this, Loc.translate("sjl.err.cannotretrievecontainers"), e);
		}

		iContainerComboModel= new ContainerComboModel(containers);
		iContainerCombo= new javax.swing.JComboBox(iContainerComboModel);

		iSmartnameField= new SN_TTextField(iSNModel, true);
		// Being the button's first registered field, this field becomes the model's active field
		// at once.
		templateButton.RegisterTextField(iSmartnameField);


		ActionMap actionMap= iSmartnameField.getActionMap();
		// With WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, F5 triggers the refresh while the field or a
		// component inside it has focus.
		iSmartnameField.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(
			KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),
			"refresh");
		actionMap.put("refresh", new RefreshAction());

		javax.swing.JLabel containerLabel= new javax.swing.JLabel(Loc.translate("sjl.container"));
		javax.swing.JLabel pathLabel= new javax.swing.JLabel(Loc.translate("sjl.path"));

		// Grid: column 0 holds the labels, column 1 the combo and path field stretched by weightx
		// 1, column 2 the buttons; row 1 gets a 6-pixel top inset.
		setLayout(new GridBagLayout());
		GridBagConstraints constraints= new GridBagConstraints();
		constraints.insets= new Insets(0, 0, 0, 0);
		constraints.fill= GridBagConstraints.NONE;
		constraints.anchor= GridBagConstraints.WEST;
		add(containerLabel, constraints);

		constraints.insets.top= 6;
		constraints.gridy= 1;
		add(pathLabel, constraints);

		// The Insets object is shared and mutated, so this 6-pixel left gap stays for every
		// component added after it.
		constraints.insets.left= 6;
		constraints.insets.top= 0;
		constraints.gridy= 0;
		constraints.gridx= 1;
		constraints.fill= GridBagConstraints.HORIZONTAL;
		constraints.weightx= 1;
		add(iContainerCombo, constraints);

		constraints.insets.top= 6;
		constraints.gridy= 1;
		add(iSmartnameField.GetScrollPane(), constraints);

		constraints.insets.top= 0;
		constraints.gridy= 0;
		constraints.gridx= 2;
		constraints.weightx= 0;
		add(browseButton, constraints);

		constraints.insets.top= 6;
		constraints.gridy= 1;
		add(templateButton, constraints);
	}

	/**
	 * Rebuilds the cache when it is empty or aReload is true, filling global templates and then
	 * user templates. On failure it only prints the stack trace and returns whatever was filled,
	 * and sBag stays non-null, so later calls without reload do not retry.
	 */
	public static T_TName GetTName(boolean aReload)
	{
		if(	sBag==null || aReload)
		{
			sBag= new T_TName();
			try
			{
				CFS_TProxy configServer= Finder.getConfigServer();
				String treename= configServer.GetServerTreeName().toLowerCase();
				T_TCFS.FillTempl(sBag, configServer, treename, "TemplateNames", "global", null, "date,misc,job");
				T_TCFS.FillTempl(sBag, configServer, treename, "TemplateNames", "user", null, null);
			} catch(Throwable e)
			{
				e.printStackTrace();
			}
		}
		return sBag;
	}

	/**
	 * Handles only the "browse" action command; other commands are ignored.
	 */
	private class AL implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			String command= ev.getActionCommand();
			if("browse".equals(command))
			{
				try
				{
					String host= Finder.getHost();
					FileResourceMgr mgr= new FileResourceMgr(host);

					GenChooser chooser= new GenChooser(mgr);
					chooser.setFileSelectionMode(1);

					BG_TURL preselectedURL= null;
					// When the current combo selection names a container, the chooser starts in
					// that container's directory; otherwise it keeps its own default.
					Hashtable cont= iContainerComboModel.GetContainer((String) iContainerCombo.getSelectedItem());
					if(cont!=null)
					{
						BG_TURL containerURL= (BG_TURL) cont.get("URL");
						chooser.setCurrentDirectory(new FileResource(containerURL, false));
					}

					int retval= chooser.showDialog(BGUtilities.WindowForComponent(SJL_TLocationSelector.this), Loc.translate("applications.caption.OK"));
					// Only return value 0 applies the selection; any other value leaves the panel
					// unchanged.
					if(retval==0)
					{
						BG_TURL url= ((FileResource) chooser.getSelectedFile()).getURL();

						// The container is found by URL ancestry, so a folder picked anywhere
						// below a container maps to that container.
						Hashtable cont2= iContainerComboModel.GetContainer(url);
						if(cont2!=null)
						{
							iContainerCombo.setSelectedIndex(iContainerComboModel.GetContainerIndex((String) cont2.get("Name")));

							// since container exists, this will work
							String containerStr= ((BG_TURL)cont2.get("URL")).toString2();
							// The path is what follows the container prefix and one separator.
							// Example: container "srv/jobs" (length 8) and selection
							// "srv/jobs/a/b" give substring(9) = "a/b"; picking the container root
							// itself gives "".
							int pos= containerStr.length();
							String urlStr= url.toString2();
							String newpath="";
							if(urlStr.length()>pos+1)
								newpath= urlStr.substring(pos+1);
							iSmartnameField.setText(newpath);
						} else
						{
							// A selection outside every container reports an error and leaves both
							// fields as they were.
							Msg.error(SJL_TLocationSelector.this, Loc.translate("sjl.err.browse"));
						}
					}
				} catch(Throwable e)
				{
					e.printStackTrace();
					Msg.error(SJL_TLocationSelector.this, Loc.translate("sjl.err.couldnotbrowse"), e);
				}
			}
		}
	}

	/**
	 * Re-reads template names from the config server and gives the new set to the shared model.
	 */
	private class RefreshAction extends AbstractAction
	{
		public void actionPerformed(ActionEvent aEv)
		{
			iSNModel.SetTName(GetTName(true));
		}
	}

	/**
	 * Returns "containerURL/path" when both parts are set and null when both are empty; an empty
	 * path counts as missing. When exactly one part is set, it shows an error, clears both widgets
	 * and returns null.
	 */
	public String Get()
	{
		BG_TURL cont= GetSelectedContainer();
		String path= iSmartnameField.getModelString();
		if(path!=null && path.equals(""))
			path= null;

		if(	cont==null && path==null )
			return null;
		else
			if( cont!=null && path!=null )
				return cont.toString2()+"/"+path;
			else
			{
				Msg.error(this, Loc.translate("sjl.err.missingcontainerorpath"));
				try
				{
					// Set(null) only selects index 0 and clears the path; its declared exception
					// is ignored here.
					Set(null);
				} catch(Throwable e) {};
				return null;
			}
	}

	/**
	 * Inverse of Get: null clears both widgets. Example: with container "srv/jobs", "srv/jobs/a/b"
	 * selects that container and sets the path "a/b"; a string that has no container prefix
	 * followed by '/' throws.
	 */
	public void Set(String aStr) throws SJL_ENoValidLocation
	{
		if(aStr==null)
			SetLocation(null, null);
		else
		{
			BG_TURL containerURL= iContainerComboModel.GetContainerURLFromString2(aStr);
			if(containerURL==null)
				throw new SJL_ENoValidLocation("Container not found");

			// The +1 skips the '/' that GetContainerURLFromString2 checked after the prefix.
			String path= aStr.substring(
				containerURL.toString2().length()+1,
				aStr.length()
			);

			SetLocation(containerURL, path);
		}
	}

	public void SetLocation(BG_TURL aURL, String aObjectPath) throws SJL_ENoValidLocation
	{
		if(aURL==null)
			iContainerCombo.setSelectedIndex(0);
		else
		{
			// Matches the URL by ancestry, then maps the container's Name to its combo index. An
			// unknown container resets the combo to index 0 and throws before the path field is
			// touched.
			Hashtable cont= iContainerComboModel.GetContainer(aURL);

			int ret= -1;
			if(cont!=null)
			{
				String name= (String) cont.get("Name");
				ret= iContainerComboModel.GetContainerIndex(name);
			}
			if(ret==-1)
			{
				iContainerCombo.setSelectedIndex(0);
				throw new SJL_ENoValidLocation("Container "+aURL+" is not available");
			}
			else
				iContainerCombo.setSelectedIndex(ret);
		}

		// A null path is shown as empty text.
		if(aObjectPath==null)
			aObjectPath="";
		iSmartnameField.setText(aObjectPath);
	}

	public BG_TURL GetContainerURL()
	{
		return GetSelectedContainer();
	}

	/**
	 * Empty text is reported as null, the same rule Get applies.
	 */
	public String GetPath()
	{
		String path= iSmartnameField.getModelString();
		if(path!=null && path.equals(""))
			path= null;
		return path;
	}

	/**
	 * The combo holds names, so the URL is looked up by a case-insensitive name match; the blank
	 * entry yields null unless some container has an empty name.
	 */
	private BG_TURL GetSelectedContainer()
	{
		String selectedName= (String) iContainerCombo.getSelectedItem();
		Hashtable cont= iContainerComboModel.GetContainer(selectedName);
		if(cont==null)
			return null;
		else
			return (BG_TURL)cont.get("URL");
	}

	/**
	 * Serves its own case-insensitively sorted list iItems, a blank entry plus every container
	 * key, through getElementAt and getSize instead of the superclass storage; iContainers keeps
	 * the container tables.
	 */
	private class ContainerComboModel extends DefaultComboBoxModel
	{
		Hashtable iContainers;
		SortVector iItems;

		ContainerComboModel(java.util.Hashtable aContainers)
		{
			iContainers= aContainers;

			iItems= new SortVector(new StringCompareCaseInsensitive());
			iItems.add("");
			// Items come from the table keys, while GetContainerIndex searches for each table's
			// "Name" value, so a container is found only when its Name equals its key exactly.
			iItems.addAll(iContainers.keySet());
			iItems.Sort();
		}

		public Object getElementAt(int index)
		{
			if(iItems==null) return null;

			if( index<0 || index>=iItems.size() ) return null;
			else return iItems.elementAt(index);
		}

		public int getSize()
		{
			if(iItems==null) return 0;
			return iItems.size();
		}

		/**
		 * Linear, case-sensitive search over the listed names; returns -1 when nothing matches.
		 */
		public int getIndexOf(Object aObj)
		{
			for(int i=0; i<getSize(); i++)
			{
				if(((String)aObj).equals((String) iItems.elementAt(i)))
					return i;
			}
			return -1;
		}

		/**
		 * Returns the first container in Hashtable enumeration order whose URL IsAncestorOf a URL
		 * built from aURL with an extra "anysubdir" segment; returns null when none matches.
		 */
		Hashtable GetContainer(BG_TURL aURL)
		{
			Hashtable container= null;
			BG_TURL urlCopy= null;

			try
			{
				urlCopy= new BG_TURL(aURL, "anysubdir");
			} catch(Throwable e) {}

			Enumeration enumeration= iContainers.elements();
			while(container==null && enumeration.hasMoreElements())
			{
				Hashtable cont= (Hashtable) enumeration.nextElement();
				BG_TURL containerURL= (BG_TURL) cont.get("URL");
				if(containerURL.IsAncestorOf(urlCopy))
					container= cont;
			}
			return container;
		}

		/**
		 * Needs both the container prefix and a '/' right after it, so "srv/jobs2/x" is not
		 * matched to container "srv/jobs".
		 */
		BG_TURL GetContainerURLFromString2(String aStr)
		{
			Enumeration enumeration= iContainers.elements();
			while(enumeration.hasMoreElements())
			{
				Hashtable cont= (Hashtable) enumeration.nextElement();
				BG_TURL containerURL= (BG_TURL) cont.get("URL");

				String containerURLStr= containerURL.toString2();

				if(aStr.startsWith(containerURLStr))
				{
					char c= aStr.charAt(containerURLStr.length());
					System.out.println("charat: "+((int)c));
					if(c=='/')
					{
						return containerURL;
					}
				}
			}

			return null;
		}

		/**
		 * Case-insensitive name comparison; a null or unknown name returns null.
		 */
		Hashtable GetContainer(String aName)
		{
			Enumeration enumeration= iContainers.elements();
			while(enumeration.hasMoreElements())
			{
				Hashtable cont= (Hashtable) enumeration.nextElement();
				if(((String)cont.get("Name")).equalsIgnoreCase(aName))
					return cont;
			}
			return null;
		}

		/**
		 * Position in the sorted list by exact, case-sensitive equality; -1 when absent.
		 */
		int GetContainerIndex(String aName)
		{
			return iItems.indexOf(aName);
		}
	}
}
