/*
 * Backs a configuration panel that edits one preflight engine node: recalled copies the node's
 * settings Hashtable into the text fields and combo boxes, and consolidated parses the edited
 * values and writes them back into a settings Hashtable, setting "Enabled" to whether the required
 * values parsed. Each of the three path rows pairs a visible JTextField with a BG_TBG_TURL browse
 * widget. A Listener seeds each widget's browse start point from the typed text, and a URLListener
 * copies the chosen URL back into that text field. The executor class name kept by recalled
 * decides which optional rows (action folder, unit, report type) are enabled and later saved.
 * BGFree detaches these listeners once the panel is discarded.
 */
package com.ralletor.bg.print.preflight.client.configtool;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.FileResourceMgr;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.utl.Compare;
import com.ralletor.bg.core.server.utl.SortVector;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Instances come only from createPanel, since the constructor is private; recalled must run before
 * consolidated so that iExecutor holds the node's executor class.
 */
public class EngineNodeCustomizer extends JPanel implements BG_IFreeable
{
	private static final String COMMAND_BROWSE_EXE = "btnBrowse1";
	private static final String COMMAND_BROWSE_DIR = "btnBrowse2";
 	private BG_TBG_TURL urlActionDir;
 	private BG_TBG_TURL urlProfileDir;
 	private BG_TBG_TURL urlEnginePath;
 	private JLabel lblActionDir;
 	private JLabel lblProfileDir;
 	private JLabel lblEnginePath;
 	private JLabel lblName;
 	private JLabel lblLanguage;
 	private JLabel lblUnit;
 	private JLabel lblReportType;
 	private JComboBox cmbLanguages;
 	private JComboBox cmbUnits;
 	private JComboBox cmbReportTypes;
 	private JTextField txtActionDir;
 	private JTextField txtProfileDir;
 	private JTextField txtEnginePath;
 	private JTextField txtName;

	private String iName;
	/**
	 * Executor class name read by recalled; it starts as "", so consolidated called before any
	 * recall sees no marker substrings and drops every optional key.
	 */
	private String iExecutor;
	/**
	 * Copy of the node's "Enabled" flag, false when the key is absent.
	 */
	private boolean iValid;
	private Listener iListener;
	/**
	 * Three separate URLListener instances let the shared OutputSpecChanged code tell, by
	 * comparing identity, which path widget fired.
	 */
	private URLListener iActionListener;
	private URLListener iProfileListener;
	private URLListener iEngineListener;	
	/**
	 * Maps each translated language shown in cmbLanguages back to the raw language key, so
	 * consolidated can store the key rather than the display text.
	 */
	private Hashtable	iLocalizedLanguages;

	/**
	 * initialize must run first because it creates the BG_TBG_TURL widgets that the listener
	 * registrations below dereference.
	 */
	private EngineNodeCustomizer()
	{
		setOpaque(false);
		// The database is registered before initialize, which looks up every label, tooltip and
		// filter text by its preflight.EngineNode key.
		Loc.addDatabase("cfsedt_preflight");
		iName = "";
		iExecutor = "";
		initialize();
		iListener = new Listener();
		iEngineListener = new URLListener();
		iActionListener = new URLListener();
		iProfileListener = new URLListener();
		urlEnginePath.AddOutputSpecChangeListener(iEngineListener);
		urlProfileDir.AddOutputSpecChangeListener(iProfileListener);
		urlActionDir.AddOutputSpecChangeListener(iActionListener);

		urlEnginePath.GetBrowseButton().addActionListener(iListener);
		urlProfileDir.GetBrowseButton().addActionListener(iListener);
		urlActionDir.GetBrowseButton().addActionListener(iListener);
		// Each widget gets its own NewFileResourceMgr, so browsing starts from the host's shares;
		// if one constructor throws, the error is printed and construction still completes.
		try
		{			
			System.out.println("Creating new ResourceMgr");
			urlEnginePath.SetResourceMgr(new NewFileResourceMgr());
			urlProfileDir.SetResourceMgr(new NewFileResourceMgr());
			urlActionDir.SetResourceMgr(new NewFileResourceMgr());
		}
		catch (Exception e)
		{
			System.out.println("Creation failed: " + e.toString());
		}
	}
	/**
	 * Factory for the panel; it runs the private constructor, which builds the layout and wires
	 * all listeners.
	 */
	public static EngineNodeCustomizer createPanel()
	{
		return new EngineNodeCustomizer();
	}
	/**
	 * Undoes the constructor's registrations on each widget and then nulls the fields; the null
	 * checks let a repeated call skip widgets that are already released, and any Throwable is
	 * swallowed.
	 */
	public void BGFree()
	{
		System.out.println("EngineNodeCustomizer - BGFree");
		try
		{
			if (urlEnginePath != null) 
			{
				urlEnginePath.GetBrowseButton().removeActionListener(iListener);
				urlEnginePath.RemoveOutputSpecChangeListener(iEngineListener);
				urlEnginePath = null;
			}
			
			if (urlProfileDir != null) 
			{
				urlProfileDir.GetBrowseButton().removeActionListener(iListener);
				urlProfileDir.RemoveOutputSpecChangeListener(iProfileListener);
				urlProfileDir = null;
			}			
			if (urlActionDir != null) 
			{
				urlActionDir.GetBrowseButton().removeActionListener(iListener);
				urlActionDir.RemoveOutputSpecChangeListener(iActionListener);
				urlActionDir = null;
			}
			lblProfileDir = null;
			lblEnginePath = null;
			lblName = null;
			lblLanguage = null;
			lblUnit = null;
			lblReportType = null;
			cmbLanguages = null;
			cmbUnits = null;
			cmbReportTypes = null;
			txtProfileDir = null;
			txtEnginePath = null;
			txtName = null;
			iListener = null;
			iProfileListener = null;
			iEngineListener = null;
			iLocalizedLanguages = null;
		}
		catch (Throwable e){}
	}
	/**
	 * Fills the panel from node.GetData(), which must be a Hashtable using the keys read below;
	 * each section has its own try block, so one bad value does not stop the others from loading.
	 */
	public void recalled(BG_TTree node)
	{
		Hashtable settings = (Hashtable) node.GetData();
		String itemName = (String) settings.get("LocalizedName");
		
		BG_TURL engine = (BG_TURL) settings.get("CmdLinePath");
		BG_TURL profile = (BG_TURL) settings.get("DefaultProfileFolder");
		BG_TURL action = (BG_TURL) settings.get("DefaultActionFolder");
		Boolean enabled = (Boolean) settings.get("Enabled");
		String  language = (String) settings.get("Language");		
		String  unit = (String) settings.get("Unit");
		String  reportType = (String) settings.get("ReportType");
		BG_TList avLanguages = (BG_TList) settings.get("Languages");						
		iExecutor = (String) settings.get("ExecutorClass");			

		// A missing "Enabled" entry counts as disabled.
		iValid   = ((enabled != null) ? enabled.booleanValue() : false);
		boolean isPitStop = iExecutor.contains("PitStopSrv");
		// isPitStop4 is true when the executor name contains either of the two marker substrings;
		// it gates the action folder, unit and report type rows below.
		boolean isPitStop4 = iExecutor.contains("PitStopSrv4") || iExecutor.contains("PitStopSrv09");		

		iName = itemName;
		// The name field is read-only (see initialize), so this text is display only.
		txtName.setText(itemName);		
		try
		{
			// A null engine URL leaves the field empty; a conversion exception lands in the catch
			// below instead.
			if (engine != null) txtEnginePath.setText(URL2GUI(engine));
			else
			{
				txtEnginePath.setText("");
				System.out.println("engine is null");
			}
		}
		catch (Exception e)
		{
			// The placeholder is fully selected so the user's first keystroke replaces it.
			txtEnginePath.setText("<Invalid path>");
			txtEnginePath.setSelectionStart(0);
			txtEnginePath.setSelectionEnd(txtEnginePath.getText().length());
			e.printStackTrace();
		}		
		try
		{				
			txtProfileDir.setText((profile != null) ? URL2GUI(profile) : ""); 
			if (profile == null) System.out.println("profile is null");
		}
		catch (Exception e)
		{
			txtProfileDir.setText("<Invalid path>");
			txtProfileDir.setSelectionStart(0);
			txtProfileDir.setSelectionEnd(txtProfileDir.getText().length());
			e.printStackTrace();
		}
		try
		{
			// the action folder is only available for pitstop 4 ...
			if (isPitStop4)
			{
				txtActionDir.setEnabled(true);
				urlActionDir.setEnabled(true);
				txtActionDir.setText((action != null) ? URL2GUI(action): ""); 
				if (action == null) System.out.println("action is null");
			}
			else
			{
				txtActionDir.setText("");
				txtActionDir.setEnabled(false);
				urlActionDir.setEnabled(false);
			}
		}
		catch (Exception e)
		{
			txtActionDir.setText("<Invalid path>");
			txtActionDir.setSelectionStart(0);
			txtActionDir.setSelectionEnd(txtActionDir.getText().length());
			e.printStackTrace();
		}		
		try
		{
			// If avLanguages is null, the resulting exception is swallowed and the combo stays
			// empty but enabled.
			cmbLanguages.removeAllItems();
			cmbLanguages.setEnabled(true);			
			Enumeration e = avLanguages.elements();
			while (e.hasMoreElements())
			{
				String next = (String) e.nextElement();
				String disp = Loc.translate(next);
				cmbLanguages.addItem(disp);
				// Two keys that translate to the same text share one display string, and the later
				// key overwrites the earlier mapping.
				iLocalizedLanguages.put(disp, next);
			}				
			// Selection is by translated text; a language not in the list leaves the non-editable
			// combo's selection as it was.
			cmbLanguages.setSelectedItem(Loc.translate(language));
		}
		catch (Exception e) {}			
		try { 
			// The five unit names are fixed here; setSelectedItem picks the stored unit only if it
			// matches one of them exactly.
			cmbUnits.removeAllItems();
			if (isPitStop4)
			{
				cmbUnits.setEnabled(true);
				cmbUnits.addItem("mm");
				cmbUnits.addItem("cm");
				cmbUnits.addItem("inch");
				cmbUnits.addItem("point");
				cmbUnits.addItem("pica");
				cmbUnits.setSelectedItem(unit);
			}
			else cmbUnits.setEnabled(false);				
		}
		catch (Exception e) {}	
		try { 
			// Report types are offered only when isPitStop4 is set; otherwise the emptied combo is
			// disabled.
			cmbReportTypes.removeAllItems();
			if (isPitStop4)
			{
				cmbReportTypes.setEnabled(true);
				cmbReportTypes.addItem("PDF");
				cmbReportTypes.addItem("XML");
				cmbReportTypes.addItem("PDF+XML");
				cmbReportTypes.setSelectedItem(reportType);
			}
			else cmbReportTypes.setEnabled(false);				
		}
		catch (Exception e) {}				
	}
	
	/**
	 * Writes the edited values into settings: a key is put when its value parses and removed
	 * otherwise. Only the engine path, profile folder and language affect the "Enabled" flag
	 * stored at the end.
	 */
	public String consolidated(Hashtable settings)
	{
		boolean valid = true;
		boolean isPitStop = iExecutor.contains("PitStopSrv");
		boolean isPitStop4 = iExecutor.contains("PitStopSrv4") || iExecutor.contains("PitStopSrv09");		
		String result = null;
		// Empty or malformed text makes GUI2URL throw, so an unset engine path removes CmdLinePath
		// and marks the node disabled.
		try { BG_TURL engine = GUI2URL(txtEnginePath.getText()); System.out.println("engine=" + engine.toString()); settings.put("CmdLinePath", engine); }
		catch (Exception e) { settings.remove("CmdLinePath"); valid = false; }		
		try { BG_TURL profile = GUI2URL(txtProfileDir.getText()); System.out.println("profile=" + profile.toString()); settings.put("DefaultProfileFolder", profile); }
		catch (Exception e) { settings.remove("DefaultProfileFolder"); valid = false; }		
		// A failed action folder removes its key but leaves valid unchanged.
		try { 
			if (isPitStop)
			{
				BG_TURL action = GUI2URL(txtActionDir.getText()); System.out.println("action=" + action.toString()); settings.put("DefaultActionFolder", action); 
			}
			else 
				settings.remove("DefaultActionFolder");
	        }
		catch (Exception e) { settings.remove("DefaultActionFolder"); }
		// With nothing selected, Hashtable.get(null) throws; an unmapped selection yields null,
		// and Hashtable.put rejects it. Either case removes "Language" and marks the node
		// disabled.
		try { settings.put("Language", (String) iLocalizedLanguages.get(cmbLanguages.getSelectedItem())); }
		catch (Exception e) { settings.remove("Language"); valid = false; }			
		try { if (isPitStop4) settings.put("Unit", (String) cmbUnits.getSelectedItem()); else settings.remove("Unit"); }
		catch (Exception e) { settings.remove("Unit"); }			
		try { if (isPitStop4) settings.put("ReportType", (String) cmbReportTypes.getSelectedItem()); else settings.remove("ReportType"); }
		catch (Exception e) { settings.remove("ReportType"); }			
		// The boolean is autoboxed, matching the Boolean cast that recalled applies to "Enabled".
		settings.put("Enabled", valid);		
		return result;		
	}
	
	private static String URL2GUI(BG_TURL anURL)
	{
	 	StringBuffer sb = new StringBuffer(80);
        sb.append(anURL.GetProtocol());
        sb.append("://");
        sb.append(M2G(anURL.GetHost()));
        sb.append("/");
        sb.append(M2G(anURL.GetPath()));
        return(sb.toString());
	}

	private static BG_TURL GUI2URL(String aURL) throws Exception
	{
		final String begin = "GUI2URL:missing ";
		String aConvertedURL = G2M(aURL);
		String protocol;
		String host;
		String path;
		// Only the first character of the separator is searched for, and the following substring
		// skips three characters without checking them.
		int index = aConvertedURL.indexOf("://".charAt(0));
		if (index < 0) throw new Exception(begin + "protocolseparator");
		protocol = aConvertedURL.substring(0, index);
		aConvertedURL = aConvertedURL.substring(index + "://".length());
		index = aConvertedURL.indexOf("/".charAt(0));
		if (index < 0) throw new Exception(begin + "Host");
		host = aConvertedURL.substring(0, index);
		path = aConvertedURL.substring(index + "/".length());
	 	StringBuffer sb = new StringBuffer(80);
        sb.append(protocol);
        sb.append("://");
        sb.append(BG_TURL.ToHex(host));
        sb.append("/");
        sb.append(BG_TURL.ToHex(path));
        return(new BG_TURL(sb.toString()));
	}
	
	/**
	 * Returns its argument unchanged; URL2GUI passes host and path through it.
	 */
	private static String M2G(String s)
	{
		return(s);
	}

	/**
	 * Returns its argument unchanged; GUI2URL applies it to the whole text before splitting.
	 */
	private static String G2M(String s)
	{
		return(s);
	}
		
	/**
	 * Runs when a browse widget reports a new URL; the text field is refreshed from the widget's
	 * current BG_TURL rather than from the aNewURL argument.
	 */
	private class URLListener implements BG_IBG_TURLChangeListener
	{
		public void OutputSpecChanged(BG_TURL aNewURL, String aNewSpec)
		{
			System.out.println("OutputSpecChanged " + aNewURL + "/" + aNewSpec);
			if (this == iProfileListener) 
			{
				try { txtProfileDir.setText(URL2GUI(urlProfileDir.GetBG_TURL()));}
				catch (Exception e) { System.out.println("Error occured when converting result " + aNewURL + ", " + aNewSpec); }
			}
			else if (this == iActionListener) 
			{
				try { txtActionDir.setText(URL2GUI(urlActionDir.GetBG_TURL())); }
				catch (Exception e) { System.out.println("Error occured when converting result " + aNewURL + ", " + aNewSpec); }				
			}
			else if (this == iEngineListener) 
			{
				try { txtEnginePath.setText(URL2GUI(urlEnginePath.GetBG_TURL())); }
				catch (Exception e) { System.out.println("Error occured when converting result " + aNewURL + ", " + aNewSpec); }				
			}
		}
	}

	/**
	 * Handles clicks on the three browse buttons by setting the browse start point from the text
	 * currently typed; text that fails to parse is ignored, leaving the start point unchanged.
	 */
	private class Listener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			Object o = e.getSource();
			if (o == urlProfileDir.GetBrowseButton())
			{
				try
				{
					BG_TURL aURL =  GUI2URL(txtProfileDir.getText());
					urlProfileDir.SetBrowseStartPoint(aURL, "");
				}
				catch (Exception ex) {}
			}
			else if (o == urlActionDir.GetBrowseButton())
			{
				try
				{
					BG_TURL aURL =  GUI2URL(txtActionDir.getText());
					urlActionDir.SetBrowseStartPoint(aURL, "");
				}
				catch (Exception ex) {}
			}
			else if (o == urlEnginePath.GetBrowseButton())
			{
				try
				{
					BG_TURL aURL =  GUI2URL(txtEnginePath.getText());
					// The engine path is a file, so browsing starts in its parent directory with
					// the file name passed as the second argument.
					urlEnginePath.SetBrowseStartPoint(aURL.Parent(), aURL.FileName());
				}
				catch (Exception ex) {}
			}						
		}
	}
	
	/**
	 * Orders resources by getNameForSorting using String.compareTo, so the order is
	 * case-sensitive.
	 */
	private class NewResourceCompare implements Compare
	{
		public boolean lessThan(Object a, Object b)
		{
			return ((IResource) a).getNameForSorting().compareTo(((IResource) b).getNameForSorting()) < 0;
		}		

		public boolean lessThanOrEqual(Object a, Object b)
		{
			return ((IResource) a).getNameForSorting().compareTo (((IResource) b).getNameForSorting()) <= 0;
		}
	}

	/**
	 * Resource manager whose roots are the shares of Finder.getHost() as reported by the container
	 * server, sorted by name.
	 */
	private class NewFileResourceMgr extends FileResourceMgr
	{
		public NewFileResourceMgr() throws Exception
		{
			super();
		}
		/**
		 * Overrides root discovery: it fills the inherited iRoots with one FileResource per share.
		 */
		protected void findRoots() throws Exception
		{
			System.out.println("NewFileResourceMgr.findRoots() called");
			try
			{
				Vector   shares;
				String   host = Finder.getHost();
				CW_TProxy proxy = Finder.getContainerServer();
				try 
				{
					// If listing shares fails, an empty vector is used, so browsing shows no roots
					// instead of failing.
					shares = proxy.GetSharesOnComputer(host);
				}
				catch (Exception e) 
				{
					shares = new Vector(0);
				}
				
				iRoots = new SortVector(new NewResourceCompare(), shares.size());
				Enumeration e = shares.elements();
				while (e.hasMoreElements())
				{
					Hashtable hash = (Hashtable) e.nextElement();
					String name = (String) hash.get("Name");
					BG_TURL anURL = new BG_TURL("file://" + BG_TURL.ToHex(host.toLowerCase()) + "/" + 
							BG_TURL.ToHex(name));
					iRoots.addElement(new FileResource(name, anURL, "ACC"));
					System.out.println("Adding share " + anURL);
				}
				iRoots.Sort();
			}
			catch (Exception ex) 
			{
				System.out.println("Exception occured: " + ex.toString());
				// Other failures are printed and rethrown to the caller.
				throw ex;
			}
			finally
			{
				// The finally block leaves iRoots non-null even when an exception escapes before
				// it was assigned.
				if (iRoots == null) iRoots = new SortVector(new NewResourceCompare(), 1);
			}
		}
	}		
	// must include "dummy" directories
	private class ResourceFilter_Name extends ResourceFilter
	{
		private String iName;
		private String iDescription;
		public ResourceFilter_Name(String name)
		{
			iName = name;
			iDescription = name;
		}
		public ResourceFilter_Name(String name, String description)
		{
			iName = name;
			iDescription = description;
		}		
		/**
		 * Directories always pass so the dialog can be navigated; files pass only on a
		 * case-insensitive match with iName, and a null resource also passes.
		 */
		public boolean accept(IResource r)
		{
			return ((r != null) ? (r.isDirectory() || r.getName().equalsIgnoreCase(iName)) : true);
		}
		public String getDescription()
		{
			return iDescription;
		}
	}	
		
	
	/**
	 * Lays out a two-column GridBagLayout with labels in column 0 and editors in column 1, one row
	 * per setting from gridy 0 to 6; all texts come from Loc keys.
	 */
	private void initialize()
	{			
		iLocalizedLanguages = new Hashtable(16);
 		lblName = new JLabel();
 		txtName = new JTextField();
 		lblLanguage = new JLabel();
 		cmbLanguages = new JComboBox();
 		lblUnit = new JLabel();
 		cmbUnits = new JComboBox();
 		lblReportType = new JLabel();
 		cmbReportTypes = new JComboBox();
		lblEnginePath = new JLabel();
		txtEnginePath = new JTextField();
		urlEnginePath = new BG_TBG_TURL(false);
 		lblProfileDir = new JLabel();
 		txtProfileDir = new JTextField();
 		urlProfileDir = new BG_TBG_TURL(false);
 		lblActionDir = new JLabel();
 		txtActionDir = new JTextField();
 		urlActionDir = new BG_TBG_TURL(false);

 		setLayout(new GridBagLayout());

 		// name
 		lblName.setText(Loc.translate("preflight.EngineNode.lblName.text"));
 		lblName.setToolTipText(Loc.translate("preflight.EngineNode.lblName.tooltip"));
 		GridBagConstraints gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 0;
 		gridBagConstraints.gridy = 0;
 		gridBagConstraints.insets = new Insets(12, 12, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		add(lblName, gridBagConstraints);
 		// The node name is shown but cannot be edited.
 		txtName.setEditable(false);
 		txtName.setToolTipText(Loc.translate("preflight.EngineNode.lblName.tooltip"));
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
 		gridBagConstraints.gridx = 1;
 		gridBagConstraints.gridy = 0;
 		gridBagConstraints.insets = new Insets(12, 6, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		gridBagConstraints.weightx = 0.10;
 		add(txtName, gridBagConstraints);
 		
 		// language
 		lblLanguage.setText(Loc.translate("preflight.EngineNode.lblLanguage.text"));
 		lblLanguage.setToolTipText(Loc.translate("preflight.EngineNode.lblLanguage.tooltip"));
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 0;
 		gridBagConstraints.gridy = 1;
 		gridBagConstraints.insets = new Insets(8, 12, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		add(lblLanguage, gridBagConstraints);
 		cmbLanguages.setToolTipText(Loc.translate("preflight.EngineNode.lblLanguage.tooltip"));
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 1;
 		gridBagConstraints.gridy = 1;
 		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
 		gridBagConstraints.insets = new Insets(6, 6, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		gridBagConstraints.weightx = 0.10;
 		add(cmbLanguages, gridBagConstraints);
	
 		// unit
 		lblUnit.setText(Loc.translate("preflight.EngineNode.lblUnit.text"));
 		lblUnit.setToolTipText(Loc.translate("preflight.EngineNode.lblUnit.tooltip"));
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 0;
 		gridBagConstraints.gridy = 2;
 		gridBagConstraints.insets = new Insets(8, 12, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		add(lblUnit, gridBagConstraints);
 		cmbUnits.setToolTipText(Loc.translate("preflight.EngineNode.lblUnit.tooltip"));
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 1;
 		gridBagConstraints.gridy = 2;
 		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
 		gridBagConstraints.insets = new Insets(6, 6, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		gridBagConstraints.weightx = 0.10;
 		add(cmbUnits, gridBagConstraints);
				
 		// report type
 		lblReportType.setText(Loc.translate("preflight.EngineNode.lblReportType.text"));
 		lblReportType.setToolTipText(Loc.translate("preflight.EngineNode.lblReportType.tooltip"));
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 0;
 		gridBagConstraints.gridy = 3;
 		gridBagConstraints.insets = new Insets(8, 12, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		add(lblReportType, gridBagConstraints);
 		cmbReportTypes.setToolTipText(Loc.translate("preflight.EngineNode.lblReportType.tooltip"));
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 1;
 		gridBagConstraints.gridy = 3;
 		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
 		gridBagConstraints.insets = new Insets(6, 6, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		gridBagConstraints.weightx = 0.10;
 		add(cmbReportTypes, gridBagConstraints);
				
 		// engine path
 		lblEnginePath.setText(Loc.translate("preflight.EngineNode.lblEnginePath.text"));
 		lblEnginePath.setToolTipText(Loc.translate("preflight.EngineNode.lblEnginePath.tooltip"));
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 0;
 		gridBagConstraints.gridy = 4;
 		gridBagConstraints.insets = new Insets(8, 12, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		add(lblEnginePath, gridBagConstraints);
 		txtEnginePath.setToolTipText(Loc.translate("preflight.EngineNode.lblEnginePath.tooltip"));

 		// The browse widget's own button is placed beside the text field, so the JTextField is the
 		// value that recalled and consolidated read and write.
 		BG_TTextFieldPane pnl = new BG_TTextFieldPane(txtEnginePath);
 		pnl.addButton(urlEnginePath.GetBrowseButton());
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 1;
 		gridBagConstraints.gridy = 4;
 		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
 		gridBagConstraints.insets = new Insets(6, 6, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		gridBagConstraints.weightx = 0.10;
 		add(pnl, gridBagConstraints);
 		urlEnginePath.setBrowseCaption(Loc.translate("preflight.EngineNode.btnEnginePath.text"));
 		urlEnginePath.GetBrowseButton().setToolTipText(Loc.translate("preflight.EngineNode.btnEnginePath.tooltip"));
 		// The widget's built-in text field is hidden; its value reaches txtEnginePath through
 		// iEngineListener.
 		urlEnginePath.setTextFieldVisible(false);
 		// Unlike the two folder rows, the engine path accepts files as well as directories.
 		urlEnginePath.SetDirOnly(false);

 		// profile directory
 		lblProfileDir.setText(Loc.translate("preflight.EngineNode.lblProfileDir.text"));
 		lblProfileDir.setToolTipText(Loc.translate("preflight.EngineNode.lblProfileDir.tooltip"));
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 0;
 		gridBagConstraints.gridy = 5;
 		gridBagConstraints.insets = new Insets(9, 12, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		add(lblProfileDir, gridBagConstraints);
 		txtProfileDir.setToolTipText(Loc.translate("preflight.EngineNode.lblProfileDir.tooltip"));

 		pnl = new BG_TTextFieldPane(txtProfileDir);
 		pnl.addButton(urlProfileDir.GetBrowseButton());
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 1;
 		gridBagConstraints.gridy = 5;
 		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
 		gridBagConstraints.insets = new Insets(6, 6, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		gridBagConstraints.weightx = 0.10;		
 		add(pnl, gridBagConstraints);
 		urlProfileDir.setBrowseCaption(Loc.translate("preflight.EngineNode.btnProfileDir.text"));
 		urlProfileDir.GetBrowseButton().setToolTipText(Loc.translate("preflight.EngineNode.btnProfileDir.tooltip"));
 		urlProfileDir.setTextFieldVisible(false);
 		urlProfileDir.SetDirOnly(true);

 		// action directory
 		lblActionDir.setText(Loc.translate("preflight.EngineNode.lblActionDir.text"));
 		lblActionDir.setToolTipText(Loc.translate("preflight.EngineNode.lblActionDir.tooltip"));
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 0;
 		gridBagConstraints.gridy = 6;
 		gridBagConstraints.insets = new Insets(9, 12, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		add(lblActionDir, gridBagConstraints);
 		txtActionDir.setToolTipText(Loc.translate("preflight.EngineNode.lblActionDir.tooltip"));

 		pnl = new BG_TTextFieldPane(txtActionDir);
 		pnl.addButton(urlActionDir.GetBrowseButton());
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 1;
 		gridBagConstraints.gridy = 6;
 		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
 		gridBagConstraints.insets = new Insets(6, 6, 0, 0);
 		gridBagConstraints.anchor = GridBagConstraints.WEST;
 		gridBagConstraints.weightx = 0.10;		
 		add(pnl, gridBagConstraints);
 		urlActionDir.setBrowseCaption(Loc.translate("preflight.EngineNode.btnActionDir.text"));
 		urlActionDir.GetBrowseButton().setToolTipText(Loc.translate("preflight.EngineNode.btnActionDir.tooltip"));
 		urlActionDir.setTextFieldVisible(false);
 		urlActionDir.SetDirOnly(true);

 		// invisible panel box
 		gridBagConstraints = new GridBagConstraints();
 		gridBagConstraints.gridx = 0;
 		gridBagConstraints.gridy = 7;
 		gridBagConstraints.weighty = 0.10;
 		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
 		add(new JPanel(), gridBagConstraints);
	
 		// File filters for the engine dialog: five match one exact file name each, and the last
 		// two match any file by extension "dll" or "exe".
 		urlEnginePath.AddFilter(new ResourceFilter_Name("EnfocusPitStopLibraryAA.dll", Loc.translate("preflight.EngineNode.selectDialog.filter_pitstop")));
 		urlEnginePath.AddFilter(new ResourceFilter_Name("PitStopLibraryAB.dll", Loc.translate("preflight.EngineNode.selectDialog.filter_pitstop4")));
 		urlEnginePath.AddFilter(new ResourceFilter_Name("pdfInspektor2.exe", Loc.translate("preflight.EngineNode.selectDialog.filter_pdfinsp2")));
 		urlEnginePath.AddFilter(new ResourceFilter_Name("pdfInspektor3.exe", Loc.translate("preflight.EngineNode.selectDialog.filter_pdfinsp3")));
 		urlEnginePath.AddFilter(new ResourceFilter_Name("pdfInspektor4.exe", Loc.translate("preflight.EngineNode.selectDialog.filter_pdfinsp4")));
 		urlEnginePath.AddFilter(new ResourceFilter_Ext("dll", Loc.translate("preflight.EngineNode.selectDialog.filter_dll")));
 		urlEnginePath.AddFilter(new ResourceFilter_Ext("exe", Loc.translate("preflight.EngineNode.selectDialog.filter_exe")));
	}
}
