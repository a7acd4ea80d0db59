/*
 * Builds a Swing panel that edits a smart-name definition which pulls a value out of an XML file
 * (XML mode) or out of XMP metadata (XMP mode) with an XPath expression, run on the "JNotify"
 * server. Every setting lives in one PL_TSNOptionsModel as a value option plus a lock option.
 * setP1 parses the P1 string into those options and getP1 writes it back, and getDefinition wraps
 * P1 with fixed keys. The text fields are bound to model options, so each edit reaches
 * OptionChangeHandler, which fires a "definition" property change. The XPath edit button opens a
 * generator dialog fed with an example document read from the configured URL.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.notify.server.NTF_TTextFileReader;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTitledContainer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.general.xml.BG_TXPathGeneratorDialog;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.measure.UnitFormatSymbols;

import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class PL_TSNXPathPanel extends PL_TSNPanel
{
	// both modes
	private static final String PREFIX_XMP = "SSN_XMP";
	/**
	 * Sent as the "Method" entry in XMP mode. setDefinition only loads a definition's P1 when its
	 * Method equals the constant for the panel's mode.
	 */
	private static final String METHOD_XMP = "XMPXPath";
	/**
	 * Splits the P1 entries. String.split reads it as a regex, but '&' and '@' are not
	 * metacharacters, so it matches literally.
	 */
	private static final String SEPARATOR = "&@&";
	private static final String METHOD_XML = "XPath";
	
	public enum Mode { XML, XMP };
	
	/**
	 * Names come from getValueOptionName and getLockerOptionName; for example "xpath" is held
	 * under "SSN_XMPxpath_val" and its lock flag under "SSN_XMPxpath_enb".
	 */
	private PL_TSNOptionsModel iModel;
	private SN_TModel iTemplateModel;
	
	private OptionChangeHandler iOptionChangeHandler;
	private Mode iMode;
	private T_TName iTName;
	private TGC_TTemplateTextField iXPath;
	private TGC_TTemplateTextField iSeparator;
	private TGC_TTemplateTextField iXMLSource;
	/**
	 * Either taken from the loaded definition or built from a "format" P1 entry in setP1;
	 * getDefinition passes it on only when it is non-null.
	 */
	private Hashtable<String, Object> iFormattingOptions;

	/**
	 * Holds the revealer that ties the separator row to the "extracttext" option; it is
	 * re-evaluated on every update() and option change.
	 */
	private TGC_TParameterManager iParameterManager = new TGC_TParameterManager();
	
	public PL_TSNXPathPanel(Mode mode)
	{
		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createTitledBorder(""));
		iMode = mode;
		iOptionChangeHandler = new OptionChangeHandler();
		iModel = new PL_TSNOptionsModel();
		iModel.setOption("Cached", Boolean.FALSE);
		iModel.setOption("ScopeSNXMP", METHOD_XMP);
		// Loads the default P1, so all of the url, definition, xpath, extracttext and separator
		// options hold values before the fields are bound to them.
		setP1(null);
		
		if (iMode.equals(Mode.XML))
		{
			iModel.setOption(getValueOptionName("url"), "<filespec/>");
		}
		
		iTemplateModel = new SN_TModel(new T_TName());
		TGC_TParameterGroup group = new TGC_TParameterGroup(true);
		iXPath = new TGC_TTemplateTextField(iModel, getValueOptionName("xpath"), iTemplateModel, false);
		iXPath.AllowURLAlways();
		iXPath.DefineIllegalCharacters(new char[0]);
		iXPath.getEditButton().setVisible(true);
		// The edit button opens the XPath generator dialog instead of editing in place; the
		// dialog's result is written straight into the "xpath" option.
		iXPath.getEditButton().addActionListener(new EditXPathHandler());
		TGC_TTemplateTextFieldContainer iXPathContainer = new TGC_TTemplateTextFieldContainer(iXPath);
		
		iSeparator = new TGC_TTemplateTextField(iModel, getValueOptionName("separator"), iTemplateModel);
		
		iXMLSource = new TGC_TTemplateTextField(iModel, getValueOptionName("url"), iTemplateModel);
		iXMLSource.AllowURLAlways();
		
		TGC_TParameterContainer sepContainer = new TGC_TParameterContainer(group, iSeparator.getScrollPane(), Loc.translate("sn.cap.separator"), true);
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBorder(new CompoundBorder(BorderFactory.createTitledBorder(""), new EmptyBorder(5, 5, 5, 5)));
		
		add(new BG_TTitledContainer(Loc.translate("sn.cap.xpathexpression"), iXPathContainer));
		add(Box.createVerticalStrut(4));

		add(sepContainer);
		
		if (iMode.equals(Mode.XML))
		{
		   add(new TGC_TParameterContainer(group, iXMLSource.getScrollPane(), Loc.translate("sn.cap.xmlsource"), true));
		}

		// Registers the separator container with the option "extracttext" and the value "0".
		// iParameterManager.update() then refreshes its visibility from the model.
		iParameterManager.addRevealer(sepContainer, new TGC_TParameterRevealer(iModel, getValueOptionName("extracttext"), "0"));
		// Runs before the listener is attached, so the initial refresh fires no "definition"
		// change.
		update();
		iModel.addOptionChangeListener(iOptionChangeHandler);
	}
	
	@Override
	public void setTemplate(T_TName template)
	{
		iTName = template;
		// All three text fields share iTemplateModel, so this one call updates the template for
		// each of them.
		iTemplateModel.SetTName(iTName, true);
	}
	
	@Override
	public void setSmartNameEditor(SN_ISmartNameEditor editor)
	{
		iXPath.setSmartNameEditor(editor);
		
		if (iMode.equals(Mode.XML))
		{
			iXMLSource.setSmartNameEditor(editor);
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setDefinition(java.util.Map<String, Object> definition)
	{
		// Detached while loading so that the many setOption calls below fire no "definition"
		// changes; it is re-attached after update().
		iModel.removeOptionChangeListener(iOptionChangeHandler);
		
		// remember the formatting options
		iFormattingOptions = (Hashtable<String, Object>)definition.get("FormattingOptions");
		
		// check things in JNotify
		if (definition.containsKey("Server") && definition.containsKey("Method"))
		{
			String server = (String)definition.get("Server");
			String method = (String)definition.get("Method");
			
			// Only a JNotify definition whose Method matches this panel's mode loads its P1. An
			// XMP panel given Method "XPath" keeps its current xpath and url options.
			if (server.equals("JNotify"))
			{
				if (iMode.equals(Mode.XML))
				{
					if (METHOD_XML.equals(method))
					{
						iModel.setOption("ScopeSNXML", METHOD_XML);
						setP1((String)definition.get("P1"));
					}
				}
				else if (iMode.equals(Mode.XMP))
				{
					if (METHOD_XMP.equals(method))
					{
						iModel.setOption("ScopeSNXMP", METHOD_XMP);
						setP1((String)definition.get("P1"));
					}
				}
			}
		}
		
		// cached
		if (definition.containsKey("Cached"))
		{
			// The value is copied as given, with no type check; getDefinition returns it
			// unchanged.
			iModel.setOption("Cached", definition.get("Cached"));
		}
		else
		{
			iModel.setOption("Cached", Boolean.FALSE);
		}
		
		update();
		iModel.addOptionChangeListener(iOptionChangeHandler);
	}
	
	@Override
	public Hashtable<String, Object> getDefinition(boolean addDebug)
	{
		Hashtable<String, Object> definition = new Hashtable<String, Object>();
		definition.put("Type", "Name");
		definition.put("Host", "<masterserver/>");
		definition.put("Server", "JNotify");
		// P1 carries all of the editable state; the other entries are fixed apart from Cached and
		// FormattingOptions.
		definition.put("P1", getP1(addDebug));
		definition.put("Cached", iModel.getOption("Cached"));
		if (iMode.equals(Mode.XMP))
		{
		    definition.put("Method", METHOD_XMP);
		}
		else
		{
			definition.put("Method", METHOD_XML);
		}
		if(iFormattingOptions!=null)
		{
			definition.put("FormattingOptions", iFormattingOptions);
		}
		
		return definition;
	}

	// local methods
	private void update()
	{
		iXPath.update();
		iSeparator.update();
		if (iMode.equals(Mode.XML))
		{
		iXMLSource.update();
		}

		iParameterManager.update();
	}
	
	private boolean isXPathEditingEnabled()
	{
		// "xpathexpr" means the XPath is typed directly; any other definition value changes the
		// lock flags that getP1 writes.
		return "xpathexpr".equals((String)iModel.getOption(getValueOptionName("definition")));
	}
	
	private void setP1(String P1)
	{
		// Clearing extracttext first lets the check near the end detect whether the new P1 defined
		// it.
		iModel.setOption(getLockerOptionName("extracttext"), null);
		iModel.setOption(getValueOptionName("extracttext"), null);
		
		String defP1;
		if (P1 == null)
			defP1 = getDefaultP1();
		else
			defP1 = P1;
		
		// split into individual names, values and lock/editable status
        String[] parts = defP1.split(SEPARATOR);
        for (String kv : parts)
        {
        	int pos = kv.indexOf('=');
        	// Skips entries with no '=' or starting with '=', and entries with an empty value.
        	// "0elemnam=" is skipped, so that option keeps its previous value. For "1xpath=//a",
        	// pos is 6, the name is "xpath" and the value is "//a".
        	if (pos <= 0 || pos >= kv.length() - 1)
        		continue;
        	
        	// Index 0 is the lock flag; any character other than '0' counts as locked.
        	boolean locked = kv.charAt(0) == '0' ? false : true;
        	String name = kv.substring(1, pos);
        	String value = kv.substring(pos + 1);

        	// formatting options are special
        	if ("format".equals(name))
        	{
        		// Accepts "%js" or "%." followed by one digit and "f". For "%.3f", substring(2, 3)
        		// is "3", giving 3 decimals; "%js" keeps -1.
        		if (value != null && value.matches("%js|%\\.\\df"))
        		{
        			int decimals = -1;
        			if (!"%js".equals(value))
        			{
           			   try {
           				   decimals = Integer.parseInt(value.substring(2, 3));
           			   } catch (Exception fex) { }
        			}
        			
    				Hashtable<String, Object> formatting = new Hashtable<String, Object>();
    				formatting.put("DataFormat", "NUMBER");
    				formatting.put("Decimals", decimals);
    				formatting.put("DecimalSeparator", ".");
    				formatting.put("ThousandsSeparator", "");
    				formatting.put("AddLeadingZeros", Boolean.FALSE);
    				formatting.put("PreferredIntegerLength", 0);
    				formatting.put("Convert", Boolean.FALSE);
    				formatting.put("ConvertUnitCategory", "LENGTH");
    				formatting.put("ConvertFromUnit", UnitFormatSymbols.getUCUMInstance().getSymbol(Unit.getInchUnit()));
    				formatting.put("ConvertToUnit", UnitFormatSymbols.getUCUMInstance().getSymbol(Unit.getMillimeterUnit()));
    				formatting.put("InputDecimalSeparator", ".");
    				formatting.put("InputThousandsSeparator", "");
    				
    				iFormattingOptions = formatting;
        		}
        		// Format entries never reach the model, and getP1 never writes one, so the entry
        		// is gone from the next P1 while its effect stays in FormattingOptions.
        		continue;
        	}
        	
        	iModel.setOption(getLockerOptionName(name), locked);
        	iModel.setOption(getValueOptionName(name), value);
        }
        
		// Translate ElemNam and AttrNam into an XPath expression
		String XPathExpr = (String)iModel.getOption(getValueOptionName("definition"));
		// Rewrites an element/attribute definition as an XPath expression. With elemnam "item" and
		// attrnam "id" it gives "//item/@id/text()". With both empty it gives "". The definition
		// then becomes "xpathexpr" and both name options are cleared and unlocked.
		if ("elemnam".equals(XPathExpr))
		{
			String Elemnam = (String)iModel.getOption(getValueOptionName("elemnam"));
			String Attrnam = (String)iModel.getOption(getValueOptionName("attrnam"));
			
			String XPath = "";
			// Envisoned XPaths will be of format: //xyz/@abc/text()
			if (Elemnam != null && ! Elemnam.isEmpty())
			{
				XPath += "//" + Elemnam;
			}
			if (Attrnam != null && ! Attrnam.isEmpty())
			{
				XPath += "/@" + Attrnam;
			}
			if (! XPath.isEmpty())
			{
				XPath += "/text()";
			}
			
			iModel.setOption(getLockerOptionName("definition"), Boolean.TRUE);
			iModel.setOption(getValueOptionName("definition"), "xpathexpr");
			iModel.setOption(getLockerOptionName("elemnam"), Boolean.FALSE);
			iModel.setOption(getValueOptionName("elemnam"), "");
			iModel.setOption(getLockerOptionName("attrnam"), Boolean.FALSE);
			iModel.setOption(getValueOptionName("attrnam"), "");
			iModel.setOption(getLockerOptionName("xpath"), Boolean.TRUE);
			iModel.setOption(getValueOptionName("xpath"), XPath);
		}
		
		// Set extract-text value as "1" when a given P1 does not define it
		if (P1 != null && iModel.getOption(getValueOptionName("extracttext")) == null)
		{
			iModel.setOption(getLockerOptionName("extracttext"), Boolean.TRUE);
			iModel.setOption(getValueOptionName("extracttext"), "1");
		}
	}
	
	private String getDefaultP1()
	{
		StringBuilder P1 = new StringBuilder(80);
		// Each entry is a lock flag, a name, '=' and a value. Entries with an empty value are
		// ignored by setP1 when parsed.
		P1.append("1url=<filespec/>");
		P1.append(SEPARATOR);
		P1.append("1definition=xpathexpr");
		P1.append(SEPARATOR);
		P1.append("0elemnam=");
		P1.append(SEPARATOR);
		P1.append("0attrnam=");
		P1.append(SEPARATOR);
		P1.append("1xpath=//*[local-name() = 'vsize']/text()");
		P1.append(SEPARATOR);
		P1.append("1extracttext=0");
		P1.append(SEPARATOR);
		P1.append("1separator=");
		return P1.toString();
	}

	private String getP1(boolean addDebug)
	{
		StringBuilder P1 = new StringBuilder();
		// The lock flags are fixed per name rather than read from the model. When definition is
		// not "xpathexpr", elemnam is written locked and xpath unlocked, e.g.
		// "1elemnam=...&@&0xpath=...".
		String[] names = {"url", "definition", "elemnam", "xpath"};
		boolean[] lockers = {true, true, false, true};
		if (! isXPathEditingEnabled())
		{
			lockers[2] = true;
			lockers[3] = false;
		}
		for (int index = 0; index < names.length; index++)
		{
			String name = names[index];
			String value = (String)iModel.getOption(getValueOptionName(name));
			if (value == null)
				value = "";
			P1.append(lockers[index] ? '1' : '0');
			P1.append(name);
			P1.append('=');
			P1.append(value);
			P1.append(SEPARATOR);
		}
		
		// attrnam keeps its own locker state
		Boolean locked = (Boolean)iModel.getOption(getLockerOptionName("attrnam"));
		if (locked == null)
			locked = Boolean.FALSE;
		P1.append(locked.booleanValue() ? '1' : '0');
		P1.append("attrnam");
		P1.append('=');
		String value = (String)iModel.getOption(getValueOptionName("attrnam"));
		if (value != null)
			P1.append(value);
		P1.append(SEPARATOR);
		
		// A missing extracttext is written as "1" and always marked locked, the same default setP1
		// applies to a P1 that lacks it.
		value = (String)iModel.getOption(getValueOptionName("extracttext"));
		if (value == null)
			value = "1";
		P1.append('1');
		P1.append("extracttext");
		P1.append('=');
		P1.append(value);
		P1.append(SEPARATOR);
		
		value = (String)iModel.getOption(getValueOptionName("separator"));
		if (value == null)
			value = "";
		P1.append('1');
		P1.append("separator");
		P1.append('=');
		P1.append(value);
		P1.append(SEPARATOR);
		
		// setP1 would parse this entry into an ordinary "debug" option, since it has no special
		// case for that name.
		if (addDebug)
		{
			P1.append('1');
			P1.append("debug=1");
			P1.append(SEPARATOR);			
		}
		
		// P1 ends with SEPARATOR; String.split drops the trailing empty string, so parsing sees no
		// extra entry.
		return P1.toString();
	}
	
	private static String getValueOptionName(String name)
	{
		return PREFIX_XMP + name + "_val";
	}
	
	private static String getLockerOptionName(String name)
	{
		return PREFIX_XMP + name + "_enb";
	}
	
	// nested classes
	private class OptionChangeHandler implements TGF_IOptionChangeListener
	{
		public void optionChange(TGF_TOptionChangeEvent event)
		{
			iParameterManager.update();
			// The old value is null, so PropertyChangeSupport fires the event even when the
			// definition is unchanged.
			firePropertyChange("definition", null, getDefinition());
		}
	}
	
	private class EditXPathHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Commits pending edits in the enclosing window first, so the "xpath" and "url"
			// options read below hold what the user typed.
			BG_TSwingUtilities.commitWindow(SwingUtilities.getWindowAncestor(PL_TSNXPathPanel.this));
			Window ancestor = SwingUtilities.getWindowAncestor(PL_TSNXPathPanel.this);
			String XPathExpr = (String)iModel.getOption(getValueOptionName("xpath"));
			String ExampleDocument = getExampleDocument();
			
			// The dialog gets its own SN_TModel built on the current template, separate from the
			// one the text fields share.
			BG_TXPathGeneratorDialog xPathDialog = new BG_TXPathGeneratorDialog(ancestor, new SN_TModel(iTName));
			xPathDialog.setXML(ExampleDocument);
			xPathDialog.setXPath(XPathExpr);
			xPathDialog.pack();
			xPathDialog.setLocationRelativeTo(null);
			xPathDialog.setVisible(true);
			 
			// Only a YES answer writes the XPath back; any other choice leaves the option
			// untouched.
			if (BG_TOptionPane.Option.YES.equals(xPathDialog.getOption()))
			{
				iModel.setOption(getValueOptionName("xpath"), xPathDialog.getXPath());
				// setOption above also notifies OptionChangeHandler, so a "definition" change is
				// fired as well.
				iXPath.update();
			}
		}
		
		private String getExampleDocument()
		{
			BG_TURL url = getExampleURL();
			// Without a usable URL the dialog receives null as its XML.
			if (url == null)
			{
				return null;
			}
			
			String document;
			
			if (iMode.equals(Mode.XML))
			{
				document = getXMLContent(url);
			}
			else
			{
				document = getXMPContent(url);
			}

			return document;
		}

		private BG_TURL getExampleURL()
		{
			try
			{
				String templateURL = (String)iModel.getOption(getValueOptionName("url"));
				BG_TURL url;
				
				// A URL containing templates needs the current T_TName to resolve; without one no
				// example is loaded.
				if (SmartName.ContainsTemplates(templateURL))
				{
					if (iTName == null)
					{
						return null;
					}
					
					String resolvedURL = resolve(templateURL);
					if (resolvedURL == null)
					{
						return null;
					}
					
					try
					{
						url = BG_TURL.FromString2(resolvedURL);
					}
					catch (BG_EHRSyntaxError e)
					{
						System.out.println("Could not parse example URL: " + resolvedURL);
						return null;
					}
				}
				else
				{
					try
					{
						url = BG_TURL.FromString2(templateURL);
					}
					catch (BG_EHRSyntaxError e)
					{
						System.out.println("Could not parse example URL: " + templateURL);
						return null;
					}
				}
				
				return url;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
			}
			
			return null;
		}

		private String resolve(String s)
		{
			return iTName.Resolve(s);
		}
		
		private String getXMLContent(BG_TURL url)
		{
			try
			{
				// Files above 300 * 1024 = 307200 bytes are refused with an error message instead
				// of being loaded into the dialog.
				if (Finder.getFileServer().GetFileInfo(url).GetSize() > 300 * 1024)
				{
					Msg.err(PL_TSNXPathPanel.this, Loc.translate("xml.message.loadfile", url.FileName()), Loc.translate("xml.info.filetoobig", 300));
					return null;
				}
				return NTF_TTextFileReader.readTextFile(Finder.getHost(), url);
			}
			catch (Exception ex)
			{
				Msg.err(PL_TSNXPathPanel.this, Loc.translate("xml.message.loadfile", url.FileName()), Loc.translate("xml.info.copycontents"));
				ex.printStackTrace();
			}
			
			return null;
		}
		
		private String getXMPContent(BG_TURL url)
		{
			NTF_TProxy remote;
			try
			{
				remote = new NTF_TProxy(Finder.getHost());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
			
			try
			{
			   // When a file holds several XMP blocks, only the last one is shown; with none the
			   // method returns null.
			   String[] content = remote.GetXMPBlocks(url);
			   if (content.length > 0)
			   {
			   	return content[content.length - 1];
			   }
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// The connection is cancelled whether reading succeeds, fails or returns no
				// blocks.
				remote.CancelConnection();
			}
			
			return null;
		}
	}
}
