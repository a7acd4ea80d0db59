/*
 * Edits a folder and file-name pattern for a workflow task and keeps both in sync with a
 * WF_TOptionsModel under the options "pattern.folder" and "pattern.file". update() reads those
 * options and pushes them into the inherited output-spec widgets, while UrlChangeHandler writes
 * the user's edits back into the model. A regex editor can be attached to the file-name field, and
 * a document listener keeps that field's "regex" edit button caption and visibility in step with
 * the scheme prefix typed in the field. upgradeRegexNotation rewrites the older "name@regex" form
 * of a stored pattern into the "regex:" prefix form.
 */
package com.ralletor.bg.core.server.workflowtasks.selectfile.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractJsonPathEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractRegexEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TAbstractXPathEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TOutputSpecPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

class WF_TTemplateBrowser extends TGFS_TOutputSpecPanel
{
	
	/**
	 * Model option keys for the folder and the file pattern, read by update() and written by
	 * UrlChangeHandler.
	 */
	private static final String OPTION_NAME_FOLDER = "pattern.folder";
	private static final String OPTION_NAME_FILE = "pattern.file";
	
	/**
	 * Option key that RegexEditor edits; RegexEditor.update() copies its value into the file-name
	 * field.
	 */
	private static final String OPTION_NAME_REGEX_EDITOR = "pattern.regexeditor";
	
	/**
	 * Field initializers run after the superclass constructor returns, so this handler is bound to
	 * the file-name field that the superclass built. It is only attached to the document by
	 * setFileSupportedSchemes.
	 */
	private DocumentHandler iFileDocumentHandler = new DocumentHandler(getOutputFileNameField());
	
  private WF_TOptionsModel iModel;

  // Convert « fichier@regex » to a regex editor instruction, if needed
  public static void upgradeRegexNotation(TGF_IOptions opt, String iOptionName)
  {
  	// Values without the "@regex" suffix are left untouched, including a missing option.
  	String expr = (String)opt.getOption(iOptionName);
  	if (expr == null || !expr.endsWith("@regex"))
  		return;
  	String prefix = "";
  	// Only the part after the last real path slash is rewritten. For example, "dir/abc@regex"
  	// splits into prefix "dir/" and "abc@regex", which gives "dir/regex:abc". A slash at index 0
  	// is not split off, so "/abc@regex" becomes "regex:/abc".
  	int ix = expr.lastIndexOf("/");
  	// skip slashes that close a template tag ("/>")
  	while (ix > 0 && isTemplateSlash(expr, ix))
  	{
  		ix = expr.substring(0,ix).lastIndexOf("/");
  	}
  	if (ix > 0)
  	{
  		prefix = expr.substring(0,ix+1);
  		expr = expr.substring(ix+1);
  	}
  	// The "regex:" check stops a value that already carries the prefix from being prefixed a
  	// second time.
  	if (expr != null && !expr.startsWith("regex:") && expr.endsWith("@regex"))
  		expr = "regex:"+expr.substring(0, expr.length() - "@regex".length());
  	opt.setOption(iOptionName, prefix+expr);
  }
    
  /**
   * Same setup as the four-argument constructor with aMultiStdSel set to true.
   */
  WF_TTemplateBrowser(WF_TOptionsModel aModel, T_TName aDefaultTemplate, boolean aSubDirs)
  {
    this(aModel, aDefaultTemplate, aSubDirs, true);
    // Don't check the folder validity
		setCheckValidFolder(false);
  }

  WF_TTemplateBrowser(WF_TOptionsModel aModel, T_TName aDefaultTemplate, boolean aSubDirs, boolean aMultiStdSel)
  {
    super(aSubDirs, aMultiStdSel, true, true, true);

		// Don't check the folder validity
		setCheckValidFolder(false);

    iModel = aModel;
    SetFlag(1, false);

    // Each folder or file change made in the dialog is written straight back into iModel.
    AddOutputSpecChangeListener(new UrlChangeHandler()); // handle changes in dialog
    
    // A template that cannot be applied is logged and the panel is still built.
    try {
      if (aDefaultTemplate != null)
        allowTemplate(aDefaultTemplate);
    } catch (Throwable ex) {
      ex.printStackTrace();
    }

    // Do not allow carriage return or tabulation
    SN_TTextField[] fields = getAllTextFields(this);
    // getAllTextFields returns null when no SN_TTextField is found, hence the null check. Every
    // text field found in the subtree rejects newline and tab characters.
    if (fields != null && fields.length > 0)
    {
    	char[] illegalChars = { '\n', '\t' };
    	for (int i=0; i< fields.length; i++)
    		fields[i].DefineIllegalCharacters(illegalChars);
    }
  }

	public String getFolderOptionName() 
  {
		return OPTION_NAME_FOLDER;
	}

	public String getFileOptionName() 
  {
		return OPTION_NAME_FILE;
	}

  /**
   * Sets the "regex" edit button from the field text: with no scheme list the caption becomes EDIT
   * and visibility is left as is; with no matching prefix the caption becomes REGEX and the button
   * is shown; with a "regex:" prefix the caption becomes EDIT and the button is shown. Any other
   * matched scheme leaves the button unchanged.
   */
  private void updateEditButtons(SN_TTextField aField)
  {
  	String expr, supported[];
  	try {
			expr = aField.getDocument().getText(0, aField.getDocument().getLength());
		} catch (BadLocationException ex) {
			ex.printStackTrace();
			return;
		}
		supported = aField.getSupportedSchemes();
		
		// The first supported scheme that prefixes the text wins.
		String whichTemplate = null;
  	if (supported != null)
  		for (String s: supported)
  			if (expr.startsWith(s))
  			{
  				whichTemplate = s;
  				break;
  			}
  		
		if (supported == null)
			// no filtering type supported so only templates
		{
			if (aField.getTextComponentEditor("regex") != null)
				aField.getEditButton("regex").setText(Loc.translate("applications.caption.EDIT"));
		}
		else if (whichTemplate == null)
			// filtering type supported but no current filter
		{
			if (aField.getTextComponentEditor("regex") != null)
			{
				aField.getEditButton("regex").setText(Loc.translate("applications.caption.REGEX"));
				aField.getEditButton("regex").setVisible(true);
			}
		}
		else if ("regex:".equals(whichTemplate))
		{
			if (aField.getTextComponentEditor("regex") != null)
			{
				aField.getEditButton("regex").setText(Loc.translate("applications.caption.EDIT"));
				aField.getEditButton("regex").setVisible(true);
			}
		}
  }
    
  // Build BG_URL and display it
	public void update() 
  {
    BG_TURL lFolder = null;
    String  lFile;

    Object ibgurl = iModel.getOption(OPTION_NAME_FOLDER);
    String lPattern = (String)iModel.getOption(OPTION_NAME_FILE);
    if (ibgurl != null)
    {
    	if (ibgurl instanceof String && ((String)ibgurl).startsWith("file://"))
    	{
    		try {
        	ibgurl = new BG_TURL("file://"+BG_TURL.ToHex(((String)ibgurl).substring("file://".length())));
    		} catch (Throwable ex) {ex.printStackTrace();}
    	}
    	
    	if (ibgurl instanceof String)
    	// folder given as plain text
    	{
  			lFile = ((String)ibgurl).length() > 0 ? ((String)ibgurl)+"/" : "";
  			if (lPattern != null)
  				lFile = lFile + lPattern;
    	}
    	else
    	{
	      lFolder = (BG_TURL)ibgurl;
	      String lEncodedFile = lPattern != null? URLEncoder.encode(lPattern) : "";
	      lFile = lPattern != null? lPattern : "";
	      // With no pattern, a folder URL whose last name is "*" is replaced by its parent, with
	      // "*" as the file. Any failure while checking leaves the folder and the empty file
	      // unchanged.
	      if (lFile.length() <= 0)
	      // a "*" folder selector becomes a wildcard file in its parent
	      	try
	      	{
	      		if ("*".equals(lFolder.FileName()))
	      		{
	      			lFolder = lFolder.Parent();
	      			lFile   = "*";
	      		}
	      	}
	      	catch (Throwable ex) {} // ignore
    	}
    }
    else
    	lFile = lPattern != null? lPattern : "";
    update(lFolder,lFile);
  }

  /**
   * Installs the regex editor on the file name field.
   */
  public void installFileRegexEditor() 
  {
		// The editor reads and writes the option "pattern.regexeditor". It is limited to the
		// "regex:" scheme only when the file field already lists that scheme.
		RegexEditor editor = new RegexEditor(OPTION_NAME_REGEX_EDITOR);
		String[] supportedSchemes = getFileSupportedSchemes();
		if (supportedSchemes != null && Arrays.asList(supportedSchemes).contains("regex:"))
			editor.setSupportedSchemes(new String[] { "regex:" });
		getOutputFileNameField().setTextComponentEditor("regex", editor);
		getOutputFileNameField().getEditButton("regex").setVisible(true);
		updateEditButtons(getOutputFileNameField());
  }
  
  public void uninstallFileRegexPathEditor() 
  {
  	// Only an editor installed by installFileRegexEditor is removed, because the instanceof check
  	// matches this class's RegexEditor only. Any other "regex" editor is left in place.
  	if (getOutputFileNameField().getTextComponentEditor("regex") instanceof RegexEditor)
    {
    	getOutputFileNameField().getEditButton("regex").setVisible(false);
    	getOutputFileNameField().setTextComponentEditor("regex", null);    	
    }
  }
	
  /**
   * Each XPath, JSONPath or regex editor on the field is limited to its own scheme if that scheme
   * is in the list, and is otherwise cleared to null. Passing null or an empty array also detaches
   * the text listener.
   */
  public void setFileSupportedSchemes(String[] schemes) 
  {
  	SN_TTextField outputFileNameField = getOutputFileNameField();
		if (outputFileNameField == null)
			return;
		
		// XPath support check
		
		List<BG_ITextComponentEditor> editors = outputFileNameField.getTextComponentEditors();
		for (BG_ITextComponentEditor edit: editors)
		{
			if (edit instanceof TGC_TAbstractXPathEditor)
			{
				if (schemes != null && Arrays.asList(schemes).contains("xpath:"))
					((TGC_TAbstractXPathEditor)edit).setSupportedSchemes(new String[] { "xpath:" });
				else
					((TGC_TAbstractXPathEditor)edit).setSupportedSchemes(null);
			}
			else if (edit instanceof TGC_TAbstractJsonPathEditor)
			{
				if (schemes != null && Arrays.asList(schemes).contains("jsonpath:"))
					((TGC_TAbstractJsonPathEditor)edit).setSupportedSchemes(new String[] { "jsonpath:" });
				else
					((TGC_TAbstractJsonPathEditor)edit).setSupportedSchemes(null);
			}
			// regex support check
			else if (edit instanceof TGC_TAbstractRegexEditor)
			{
				if (schemes != null && Arrays.asList(schemes).contains("regex:"))
					((TGC_TAbstractRegexEditor)edit).setSupportedSchemes(new String[] { "regex:" });	
				else
					((TGC_TAbstractRegexEditor)edit).setSupportedSchemes(null);				
			}
		}    			 		 
		
		// Add/Remove listener
		outputFileNameField.getDocument().removeDocumentListener(iFileDocumentHandler);
  	// The listener is removed before it is added so that repeated calls never register it twice.
  	if (schemes != null && schemes.length > 0)
  		outputFileNameField.getDocument().addDocumentListener(iFileDocumentHandler);
		
		outputFileNameField.setSupportedSchemes(schemes);
		updateEditButtons(outputFileNameField);    	
  }
  
	public String[] getFileSupportedSchemes() 
	{
		return getOutputFileNameField().getSupportedSchemes();
	}

	public TGC_TAbstractRegexEditor getFileRegexEditor()
	{
		return (TGC_TAbstractRegexEditor)getOutputFileNameField().getTextComponentEditor("regex");
	}
	
  /**
   * A null folder or file removes the option rather than storing null.
   */
  private class UrlChangeHandler implements BG_IBG_TURLChangeListener
  {
    public void OutputSpecChanged(BG_TURL folder, String file)
    {
     if (folder != null)
        iModel.setOption(OPTION_NAME_FOLDER, folder);
      else
        iModel.removeOption(OPTION_NAME_FOLDER);
      if (file != null)
        iModel.setOption(OPTION_NAME_FILE, file);
      else
        iModel.removeOption(OPTION_NAME_FILE);   
    }
  }
  
	/**
	 * Any insert, remove or attribute change in the field's text recomputes that field's edit
	 * buttons.
	 */
	private class DocumentHandler implements DocumentListener
	{		
		private SN_TTextField mTextField;
		
		public DocumentHandler(SN_TTextField aTextField)
		{
			mTextField = aTextField;
		}

		@Override
		public void insertUpdate(DocumentEvent aEvent) 
		{
			update();
		}
		@Override
		public void removeUpdate(DocumentEvent aEvent) 
		{
			update();
		}
		@Override
		public void changedUpdate(DocumentEvent aEvent) 
		{
			update();
		}
		
		private void update()
		{
    	updateEditButtons(mTextField);			
		}
	}

  /**
   * Returns null rather than an empty array when the subtree holds no SN_TTextField.
   */
  private static SN_TTextField[] getAllTextFields(JComponent aPanel)
  {
    ArrayList<SN_TTextField> textFields = new ArrayList<SN_TTextField>(5);
    SN_TTextField[] result = null;
    addAllTextFields(aPanel, textFields);
    if (textFields.size() > 0)
    {
    	result = new SN_TTextField[textFields.size()];
    	textFields.toArray(result);    	
    }
    return result;
  }
  
  /**
   * Searches depth-first, but does not descend into an SN_TTextField once it has been collected.
   */
  private static void addAllTextFields(JComponent aPanel, ArrayList<SN_TTextField> textFields)
  {
    Component[] children = aPanel.getComponents();
    for (int i=0; i<children.length; i++)
      if (children[i] instanceof SN_TTextField)
        textFields.add((SN_TTextField)children[i]);
      else if (children[i] instanceof JComponent)
        addAllTextFields((JComponent)children[i], textFields);
    
  }
  
  /**
   * Returns true only when an occurrence of "/>" starts exactly at the given slash index. For
   * example, in "a<b/>c", the slash at index 3 returns true.
   */
  private static boolean isTemplateSlash(String aEntry, int slash)
  {
  	int next = aEntry.indexOf("/>");
  	while (next != -1 && next < slash)
  	{
  		next = aEntry.indexOf("/>", next+1);
  	}
  	if (next == -1)
  		return false;
  	if (next == slash)
  		return true;
  	return false;
  }
  
  /**
   * Edits the "pattern.regexeditor" option through the panel's model and smart-name model.
   */
  private class RegexEditor extends TGC_TAbstractRegexEditor
  {
  	
  	public RegexEditor(String aOptionName) 
  	{
  		super(iModel, aOptionName, WF_TTemplateBrowser.this.getSNModel());
		}

		@Override
		protected void update() 
		{
			// The edited regex is copied into the file-name field, validated there, and the field
			// takes back keyboard focus.
			String regex = (String)iModel.getOption(OPTION_NAME_REGEX_EDITOR);
			getOutputFileNameField().setModelString(regex);
			ValidateText();
			getOutputFileNameField().requestFocusInWindow();
		}
  	
  }
  
}
