/*
 * Builds a Swing editor for one name definition and converts between that editor's state and the
 * Hashtable definition that setDef reads and getDef returns. The state lives in an inner options
 * model, which is a flat key/value table, and each control is bound to one option key. The
 * constructor fills the model with defaults. ConstructPart2 must then be called to build the
 * controls and attach a listener that switches card panels and recomputes the example on every
 * option change. The example is produced by defining the current definition under a temporary name
 * in the template name bag and resolving it. Scope, script and XMP settings are held as separate
 * per-field options and are packed into, or parsed from, strings of flagged key=value entries
 * joined by a fixed separator.
 */
package com.ralletor.bg.pack.mark2k.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Panel whose controls all read and write options in iModel. The card shown in the centre follows
 * the "Type" option, and the text area at the bottom shows the resolved example.
 */
class SmartNames_TDefinitionEditor
 extends JPanel
{
  // Typ Konstanten real
  private static final Integer DBaseType = new Integer(0);
  /**
   * Values of the "Type" option. They are compared with equals, so any Integer of the same value
   * matches. XMPType and XMLType share one card and one set of options.
   */
  private static final Integer StringType = new Integer(1);
  private static final Integer DBaseJType = new Integer(2);
  private static final Integer ScopeType = new Integer(10);
  private static final Integer ScriptType = new Integer(11);
  private static final Integer XMPType = new Integer(12);
  private static final Integer XMLType = new Integer(13);
	/**
	 * Values of the "StrType" option, which selects how the string type derives its value: by
	 * element of a split, by substring extraction, or by regular expression. For each, getDef
	 * writes the key "Elem", "Extract" or "RegEx".
	 */
	private static final int StringElemType=2;
	private static final int StringExtrType=1;
	private static final int StringRegxType=3;
  /**
   * Method written for the script type. setDef recognises a script definition only by this exact
   * name; any other ElemServer method starting with "ScopeSN" is read as the scope type.
   */
  private static final String sSSNScriptMeth="ScopeSNScript";
  /**
   * Prefixes build the option keys of single fields, e.g. SSN_Script + script + _val gives
   * SSN_Scriptscript_val.
   */
  private static final String sSSNScriptPrfx="SSN_Script";
  
  /**
   * XMP and XML both go to the JNotify server and differ only by method. The XMP prefix also lets
   * the listener recognise any XMP option change by its key.
   */
  private static final String sSNXMPMeth="XMPXPath";
  private static final String sSNXMPPrfx="SSN_XMP";
  private static final String sSNXMLMeth="XPath";

  /**
   * Job URL scope variant: value 1 of "ScopeSNType", plus its method, key prefix and the filter
   * names that each get a checkbox and a text field. GetScopeSNValue appends orderby as an extra
   * entry after the filters.
   */
  private static final String sSSNURLMeth="ScopeSNSelJobURL";;
  private static final String sSSNOrderBy="orderby";
  private static final Integer sSSNURLType=new Integer(1);
  private static final String sSSNURLPrfx="SSN_URL";
  private static final String[] sSSNFiltersUrl = {"OrderId","SubOrderId","Name","CustomerRef","Customer"};
  
  /**
   * Product part URL scope variant, value 2 of "ScopeSNType". Its filters map by position to the
   * P1 vector built by GetScopeSNValue.
   */
  private static final String sSSNPrdURLMeth="ScopeSNGetProductPartURL";
  private static final Integer sSSNPrdURLType=new Integer(2);
  private static final String sSSNPrdURLPrfx="SSN_PrdURL";
  private static final String[] sSSNFiltersPrdUrl = {"ProductID","ProductName",
                                                     "CustomerID","CustomerName","CustomerRef","CustomerDesc",
                                                     "PartName","PartUsage"};
  /**
   * Filter name of the product SPL checkbox, whose flag is sent as P2.
   */
  private static final String sSPL="SPL"; 		

	// Daten
	private T_TName iTNameBag;
	/**
	 * Configuration proxy, read only by FetchExternalDBs to list external databases.
	 */
	private CFS_TProxy iCFSProxy;
	
	// Bedienelemente, die eine Referenz brauche
	private TOptionsModel iModel;
	private TGC_TTextField iDSN;
	private TGC_TTextField iSeparator;
	private TGC_TTextField iRegEx;
	private TGC_TComboBox iEDB;
	private TGC_TTemplateText iSQL;
	private TGC_TTemplateText iInput;
	private TGC_TTemplateText iScript;
	private TGC_TTemplateText iSQLj;
	private TGC_TNumericField iElemnr;
	private TGC_TNumericField iFrom;
	private TGC_TNumericField iLength;
	/**
	 * Holds the main cards S, DB, DBJ, SC, SCR and XMP, added in BuildActionPanel and selected in
	 * AfterTypeChange.
	 */
	private JPanel iCardPanel;
	private JRadioButton iUiElem,iUiExtr,iUiRegx;
	/**
	 * Read-only area that calculateExample fills with the resolved example.
	 */
	private JTextArea iValue;
	private TGC_TCheckBox iCached;
	private TGC_TComboBox iCBScopeType;
  private JPanel iScopeCardPanel;
  /**
   * One checkbox and one template text per job URL filter, in the same order as sSSNFiltersUrl.
   */
  private TGC_TCheckBox[] iSSNURLCBs;
  private TGC_TTemplateText[] iSSNURLTTs;
  /**
   * These stay null when BuildScopePanel skips the product variant, which is why update and
   * WhenTemplateChanges test them.
   */
  private TGC_TCheckBox[] iSSNPrdURLCBs=null;
  private TGC_TTemplateText[] iSSNPrdURLTTs=null;
  private MultiLineCheckBox iSSNPrdURLSPL=null;
  private TGC_TTemplateText iXMPXPath;
  private TGC_TComboBox iXMPFmt;
  private TGC_TRadioGroup2 iXMPDefRG;
  private TGC_TTextField iXMPDefElm;
  private TGC_TCheckBox  iXMPDefAttrCB;
  private TGC_TTextField iXMPDefAtt;
  /**
   * Shown only for the XML type; AfterTypeChange switches its visibility.
   */
  private JLabel iXMLSourceLab;
  private TGC_TTemplateText iXMLSource;
  
  
  
	//
	SmartNames_TDefinitionEditor(T_TName TNameBag, CFS_TProxy pCFSProxy)
	 {
		// The model must exist before initializeModel fills it. Controls are not built here, so
		// ConstructPart2 has to follow before the panel is used.
		iModel = new TOptionsModel();
		this.initializeModel();
		iTNameBag=TNameBag;
		iCFSProxy=pCFSProxy;
	 }

	//
	TOptionsModel GetOptionsModell()
	 {
		return iModel;
	 }
	 
  //
  void ConstructPart2()
   {
    // Build must run first, because the listener and AfterTypeChange use the card panels and
    // controls it creates. Build also reads iTNameBag and iCFSProxy, which the constructor sets.
    this.Build();
    // Automatisch den Example aktualisieren
    iModel.addPropertyChangeListener(new TPropertyChangeListener());
    // Shows the card for the current type directly, since adding the listener fires no "Type"
    // event.
    this.AfterTypeChange();
   }

	/** Default Werte
	*/
	void initializeModel()
	 {
		// With firing suspended, no default value raises an event. iCanFire starts false anyway,
		// and resumeFiring at the end leaves firing on for later edits.
		iModel.suspendFiring();
		
		// String Parameter
		iModel.setOption("DSN","");
		iModel.setOption("SQL","Select");
		iModel.setOption("EDB","");
		iModel.setOption("SQLj","Select");
		iModel.setOption("String","");
		iModel.setOption("separator","_");
		// Element number and extraction start are one-based in the UI; getDef subtracts one from
		// each.
		iModel.setOption("elemnr",new BG_TUInt32(1L));
		iModel.setOption("from",new BG_TUInt32(1L));
		iModel.setOption("length",new BG_TUInt32(999L));
		iModel.setOption("regex","(.*)");
		iModel.setOption("Type",StringType);
		iModel.setOption("StrType",new Integer(StringExtrType));
		iModel.setOption("Cached",Boolean.FALSE);
		
  	// SetScopeSNValue loads defaults for whichever variant "ScopeSNType" names at that moment. So
  	// the type is first set to the product variant and its defaults loaded, then switched to the
  	// job URL variant and loaded again. Both option sets end up filled, with job URL selected.
  	iModel.setOption("ScopeSNType",sSSNPrdURLType);
    iModel.SetScopeSNValue(null);
 		iModel.setOption("ScopeSNType",sSSNURLType);
    iModel.SetScopeSNValue(null);
    //
    iModel.SetScriptSNMethod();
    iModel.SetScriptSNValue(null);
    //
    iModel.SetXMPSNMethod();
    iModel.SetXMPSNValue(null);
		
		iModel.resumeFiring();
	 }
	 
	/** Definition fuer einen Name
	*/
	Hashtable getDef()
	 {
	  // With the flag false, the script and XMP values carry no debug entry.
	  return this.getDef(false);
	 }

	/** Definition fuer einen Name
	*/
	private Hashtable getDef(boolean pWithName)
	 {
    Integer iTyp;
    String iSub;
    Integer itmp;
    String istmp;
    // Every definition carries "Type"="Name". The other entries depend on the "Type" option; a
    // type that matches no branch gets only this entry and "Category".
    Hashtable iNam=new Hashtable(8);
		iNam.put("Type","Name");
    iTyp=(Integer)iModel.getOption("Type");
 		if (StringType.equals(iTyp))
 		 {
      iNam.put("Value",iModel.getOption("String"));
      itmp=(Integer)iModel.getOption("StrType");
      // Example: separator "_" and element number 2 give Elem "_,1", where the index after the
      // comma is zero-based. setDef reads it back as 2.
      if (itmp.intValue()==StringElemType) {
        int iCount=((BG_TUInt32)iModel.getOption("elemnr")).intValue()-1;
        istmp=(String)iModel.getOption("separator");
        iNam.put("Elem",istmp+","+iCount);
      } else if (itmp.intValue()==StringExtrType) {
        // Example: from 3 and length 5 give Extract "2,5", a zero-based start followed by the
        // unchanged length.
        int iFrom=((BG_TUInt32)iModel.getOption("from")).intValue()-1;
        iNam.put("Extract",iFrom+","+(((BG_TUInt32)iModel.getOption("length")).toString()));
      } else if (itmp.intValue()==StringRegxType) {
        iNam.put("RegEx",(String)iModel.getOption("regex"));
      }
     }
		else if (DBaseType.equals(iTyp))
		 {
      // The database type queries TNServer, sending DSN as P1 and SQL as P2. P3 is fixed at 1 and
      // Cached follows the checkbox option.
      iNam.put("Host","<masterserver/>");
      iNam.put("Server","TNServer");
      iNam.put("Method","query");
      iNam.put("P1",iModel.getOption("DSN"));
      iNam.put("P2",iModel.getOption("SQL"));
      iNam.put("P3",new Integer(1));
      iNam.put("Cached",iModel.getOption("Cached"));
     }
		else if (DBaseJType.equals(iTyp))
		 {
      iNam.put("Host","<masterserver/>");
      iNam.put("Server","WFTasks");
      iNam.put("Method","queryj");
      iNam.put("P1",iModel.getOption("EDB"));
      iNam.put("P2",iModel.getOption("SQLj"));
      // This branch ignores the Cached option and sends TRUE in every case.
      iNam.put("P3","|");
      // cached dringend empfohlen
      iNam.put("Cached",Boolean.TRUE);
     }
		else if (ScopeType.equals(iTyp))
		 {
		  Object iSNType;
      iNam.put("Host","<masterserver/>");
      iNam.put("Server","ElemServer");
      iNam.put("Method",iModel.GetScopeSNMethod());
      iNam.put("Cached",iModel.getOption("Cached"));
      iSNType=iModel.getOption("ScopeSNType");
      // The job URL variant sends the packed string from GetScopeSNValue as P1.
      if (sSSNURLType.equals(iSNType))
       {
        iNam.put("P1",iModel.GetScopeSNValue());
       }
      else if (sSSNPrdURLType.equals(iSNType))
       {
        // GetScopeSNValue builds a fresh table on each call, so removing UIFilter here changes no
        // stored option. The remaining entries become Params. UIFilter and the SPL flag go under
        // UI, which setDef later passes back to SetScopeSNValue.
        Hashtable iHash=(Hashtable)iModel.GetScopeSNValue();
        Hashtable iNew=new Hashtable();
        iNew.put("P1",iHash.get("UIFilter"));
        iHash.remove("UIFilter");
        iNew.put("P2",iHash.get("P2"));
        iNam.put("Params",iHash);
        iNam.put("UI",iNew);
       }
     }
		else if (ScriptType.equals(iTyp))
		 {
      // The script type sends the packed engine and script entries as P1; the debug entry is added
      // only for the example.
      iNam.put("Host","<masterserver/>");
      iNam.put("Server","ElemServer");
      iNam.put("Method",iModel.GetScriptSNMethod());
      iNam.put("P1",iModel.GetScriptSNValue(pWithName));
      iNam.put("Cached",iModel.getOption("Cached"));
     }
		else if (XMPType.equals(iTyp) || XMLType.equals(iTyp))
		 {
      // XMP and XML share the packed value from GetXMPSNValue; only the method name differs.
      iNam.put("Host","<masterserver/>");
      iNam.put("Server","JNotify");
      iNam.put("P1",iModel.GetXMPSNValue(pWithName));
      iNam.put("Cached",iModel.getOption("Cached"));
      if (XMPType.equals(iTyp)) iNam.put("Method",iModel.GetXMPSNMethod());
      else iNam.put("Method",iModel.GetXMLSNMethod());
     }
    // Category is present only after WhenTemplateChanges has set it.
    iSub=(String)iModel.getOption("Category");
    if (iSub!=null) iNam.put("Category",iSub);
  	return iNam;
	 }

	/** Definition eines Names uebernehmen
	*/
	void setDef(Hashtable pName)
	 {
    Object iSNType;
		// Events stay off while options load; the update() call at the end refreshes every control
		// and the cards in one pass.
		iModel.suspendFiring();
		// A definition that matches none of the branches below keeps the scope type and leaves the
		// scope options as they were.
		Integer iTyp=ScopeType;
		// Definitions with Server and Method are the remote kinds. The others are told apart by
		// which of Extract, Elem or RegEx is present, checked in that order.
		if (pName.containsKey("Server") && pName.containsKey("Method"))
		 {
      String server=(String)pName.get("Server");
      String method=(String)pName.get("Method");
      if (server.equals("ElemServer"))
       {
        if (method.equals(sSSNScriptMeth))
         {
          iTyp=ScriptType;
          iModel.SetScriptSNMethod();
          iModel.SetScriptSNValue((String)pName.get("P1"));
         }
        else
         {
          // Any other ElemServer method starting with ScopeSN selects the scope type.
          // SetScopeSNMethod maps the method to a variant, with job URL as the fallback. The value
          // is then read from P1, or from the UI table that getDef wrote.
          if (method.startsWith("ScopeSN")) 
           {
            iTyp=ScopeType;
            iModel.SetScopeSNMethod(method);
            iSNType=iModel.getOption("ScopeSNType");
            if (sSSNURLType.equals(iSNType))
             {
              iModel.SetScopeSNValue(pName.get("P1"));
             }
            else if (sSSNPrdURLType.equals(iSNType))
             {
              iModel.SetScopeSNValue(pName.get("UI"));
             }
           }
         }
       }
      else if (server.equals("JNotify"))
       {
        // The JNotify method alone picks XMP or XML; both parse P1 into the same XMP options.
        if (sSNXMPMeth.equals(method)) 
         {
          iTyp=XMPType;
          iModel.SetXMPSNMethod();
          iModel.SetXMPSNValue((String)pName.get("P1"));
         }
        else if (sSNXMLMeth.equals(method)) 
         {
          iTyp=XMLType;
          iModel.SetXMLSNMethod();
          iModel.SetXMPSNValue((String)pName.get("P1"));
         }
       }
			else if (server.equals("TNServer") )
			 {
				// TNServer needs P1, P2, P3 and the method query. Otherwise the type does not
				// become database and the DSN and SQL options are left unchanged.
				if (pName.containsKey("P1") 
						&& pName.containsKey("P2")
						&& pName.containsKey("P3")
						&& ((String)pName.get("Method")).equals("query")
						) 
				 {
					iModel.setOption("DSN",pName.get("P1"));
					iModel.setOption("SQL",pName.get("P2"));
					iTyp=DBaseType;
				 }
			 }
			else if (server.equals("WFTasks") )
			 {
        // Only the queryj method is taken as the external database type.
        if ("queryj".equals(method))
         {
  				iModel.setOption("EDB",pName.get("P1"));
  				iModel.setOption("SQLj",pName.get("P2"));
  				iTyp=DBaseJType;
         }           
			 }
		 }
		else if (pName.containsKey("Extract" ))
		 {
			iModel.setOption ( "String", pName.get("Value"));
			// Extract holds the start and the length, split at the first comma. Example: "2,5"
			// sets from 3 and length 5. Both numbers are parsed as Double and truncated to whole
			// values.
			String iStr = (String)pName.get("Extract");
			int spos = iStr.indexOf(",");
			// On any parse failure, including a missing comma where substring gets index -1, from
			// becomes 0 and length 999.
			try
			 {
				 Double d1=Double.valueOf(iStr.substring(0, spos));
				 iModel.setOption ( "from", new BG_TUInt32((long)d1.doubleValue()+1));
         Double d2=Double.valueOf(iStr.substring(spos+1,iStr.length()));
				 iModel.setOption ( "length", new BG_TUInt32 ((long)d2.doubleValue()));
			 }
			catch ( Throwable e )
			 {
        e.printStackTrace(); 
         iModel.setOption ( "from", new BG_TUInt32 (0L));
         iModel.setOption ( "length", new BG_TUInt32 (999L));
			 }
			iTyp = StringType;
			iModel.setOption("StrType",(new Integer(StringExtrType)));
		 }
		else if (pName.containsKey("Elem"))
		 {
			iModel.setOption ( "String", pName.get("Value"));
			String iStr = (String)pName.get("Elem");
			// The separator is everything before the first comma, and the element index is
			// everything after it.
			int spos=iStr.indexOf(",");
      // Handles a separator that is itself a comma. Example: ",,1" gives spos 0 and the next
      // character is a comma, so spos moves to 1; the separator becomes "," and the element number
      // 2.
      if (spos==0 && iStr.substring(1,2).equals(",")) spos=1;
      // separator
      iModel.setOption ( "separator", iStr.substring(0,spos));
			try
			 {
         // The stored index is zero-based, so one is added for the UI. A parse failure resets the
         // element number to 1.
         Double d2=Double.valueOf(iStr.substring(spos+1,iStr.length()));
				 iModel.setOption ( "elemnr", new BG_TUInt32 ((long)d2.doubleValue()+1));
			 }
			catch ( Throwable e )
			 {
        e.printStackTrace(); 
				iModel.setOption ( "elemnr", new BG_TUInt32 (1L));
			 }
			iTyp = StringType;
			iModel.setOption("StrType",(new Integer(StringElemType)));
		 }
		else if (pName.containsKey("RegEx"))
		 {
			iModel.setOption ( "String", pName.get("Value"));
			String iStr = (String)pName.get("RegEx");
      iModel.setOption ( "regex", iStr);
			iTyp = StringType;
			iModel.setOption("StrType",(new Integer(StringRegxType)));
		 }
		
		// A definition without Cached resets the flag to FALSE rather than keeping the previous
		// value.
		if (pName.containsKey("Cached"))
		 {
      iModel.setOption("Cached",pName.get("Cached"));
		 }
    else iModel.setOption("Cached",Boolean.FALSE);
		iModel.setOption("Type",iTyp);
		iModel.resumeFiring();
    this.update();
	 }
	 
	/** Cardlayout steuern
	*/
	private void AfterTypeChange()
	 {
		// Maps the type to a card name. The string type and any unknown value show "S", and XMP
		// and XML share the "XMP" card.
		Integer iTyp = (Integer) iModel.getOption("Type");
    String iStr="S";
		if (DBaseType.equals(iTyp)) iStr="DB";
		else if (DBaseJType.equals(iTyp)) iStr="DBJ";
		else if (ScopeType.equals(iTyp)) iStr="SC";
		else if (ScriptType.equals(iTyp)) iStr="SCR";
		else if (XMPType.equals(iTyp)) iStr="XMP";
		else if (XMLType.equals(iTyp)) iStr="XMP";
		((CardLayout) iCardPanel.getLayout()).show(iCardPanel,iStr);
		// For the scope type the inner card follows the variant; a value other than the two known
		// variants shows "url".
		if (ScopeType.equals(iTyp))
		 {
      Integer iSNType=(Integer)iModel.getOption("ScopeSNType");
      String iScopeCP="url";
      if (iSNType.equals(sSSNURLType)) iScopeCP="url";
      else if (iSNType.equals(sSSNPrdURLType)) iScopeCP="prdurl";
      ((CardLayout) iScopeCardPanel.getLayout()).show(iScopeCardPanel,iScopeCP);
     }
    else if (XMPType.equals(iTyp))
     {
      // The XML source field applies only to XML, because GetXMPSNValue fixes the XMP source to
      // <filespec/>.
      iXMLSourceLab.setVisible(false);
      iXMLSource.setVisible(false);
     }
    else if (XMLType.equals(iTyp))
     {
      iXMLSourceLab.setVisible(true);
      iXMLSource.setVisible(true);
     }
	 }
	 
	/** Nach Tausch des TNameBag
	*/
	void WhenTemplateChanges(T_TName TNameBag, String pCategory)
	 {
		// Every template text control gets the new bag so it works against it. The product
		// controls are included only when BuildScopePanel created them.
		iTNameBag=TNameBag;
		iInput.setTemplate(iTNameBag);
		iSQL.setTemplate(iTNameBag);
		iSQLj.setTemplate(iTNameBag);
    iScript.setTemplate(iTNameBag);
   	iXMPXPath.setTemplate(iTNameBag);
  	iXMLSource.setTemplate(iTNameBag);
    for (int i=0; i<iSSNURLTTs.length; i++) iSSNURLTTs[i].setTemplate(iTNameBag);
    if (iSSNPrdURLTTs!=null)
     for (int i=0; i<iSSNPrdURLTTs.length; i++) iSSNPrdURLTTs[i].setTemplate(iTNameBag);
		// The category is stored for getDef, and the example is recomputed against the new bag.
		iModel.setOption("Category", pCategory);
		this.calculateExample();
	 }
	 
	/** Weise alle Bedienelemente auf den Inhalt ihrer Optionen zu
	*/ 
	public void update()
	 {
		// Pushes every option value into its control. setDef calls this after loading options with
		// events off.
		iDSN.update();
		iSQL.update();
		iEDB.update();
		iSQLj.update();
		iCached.update();
		iInput.update();
		iSeparator.update();
		iElemnr.update();
		iFrom.update();
		iLength.update();
		iRegEx.update();
		// A missing StrType selects extraction, which matches the default.
		Integer iStrType=(Integer) iModel.getOption("StrType");
		if (iStrType==null || iStrType.intValue()==StringExtrType) iUiExtr.setSelected(true);  
		else if (iStrType.intValue()==StringElemType) iUiElem.setSelected(true);
    else if (iStrType.intValue()==StringRegxType) iUiRegx.setSelected(true);
		iCBScopeType.update();
    // economische Job Selection
    for (int i=0; i<iSSNURLCBs.length; i++) iSSNURLCBs[i].update();
    for (int i=0; i<iSSNURLTTs.length; i++) iSSNURLTTs[i].update();
    // product Jobs selektion
    if (iSSNPrdURLCBs!=null) 
     {
      for (int i=0; i<iSSNPrdURLCBs.length; i++) iSSNPrdURLCBs[i].update();
      for (int i=0; i<iSSNPrdURLTTs.length; i++) iSSNPrdURLTTs[i].update();
      iSSNPrdURLSPL.update();
     }
    // Script
    iScript.update();
    // XMP
 		iXMPXPath.update();
		iXMPDefRG.update();
		iXMPDefElm.update();
		iXMPDefAttrCB.update();
		iXMPDefAtt.update();
		iXMPFmt.update();
		// XMLSource fuer XMP unnoetig
		iXMLSource.update();
    // XMP enabling and the card choice come last, so they match the options just loaded.
    this.RecallXMPPanel();
    // Karten richtig
		this.AfterTypeChange();
	 }


	/** definiere einen Namen mit den Parametern als Baum
	*/
  private void DefineTName(T_TName pTName, String pName, Hashtable pParam)
   {
    // Each parameter value becomes a child tree under its key, and the whole tree is defined as
    // pName in the given bag.
    BG_TTree iCont=new BG_TTree();
    for (Enumeration iEnum=pParam.keys(); iEnum.hasMoreElements(); )
     {
      String iKey=(String)iEnum.nextElement();
      BG_TTree iCo2=new BG_TTree(pParam.get(iKey));
      iCont.Add(iKey,iCo2);
     }
    pTName.Define(pName,iCont);
   }

	/** erzeuge einen TNameBag und zeige das Ergebnis im Text-Feld an
	*/
	private void calculateExample()
	 {
 	  // Uses a fixed temporary name and getDef(true), so script and XMP values include the debug
 	  // entry. The name is undefined right after resolving.
 	  String iNa="TNameConfigExample";
    this.DefineTName(iTNameBag,iNa,this.getDef(true));
		String iVal = iTNameBag.Resolve( "<"+iNa+"/>");
		iTNameBag.UnDefine(iNa);
		iValue.setText(iVal);
	 }
	 
	//
	private class TPropertyChangeListener
		implements PropertyChangeListener
	 {
    public void propertyChange(PropertyChangeEvent evt)
     {
      // Events without a property name are ignored.
      String iStr = evt.getPropertyName();
      if (iStr == null) return;
      // A Type change switches the main card, ScopeSNType switches the inner scope card, and any
      // XMP option, recognised by its prefix, re-evaluates which XMP controls are enabled. Every
      // named change then recomputes the example. Errors are printed and not passed back to the
      // setOption caller.
      try
       {
        if (iStr.equals("Type")) 
         {
          SmartNames_TDefinitionEditor.this.AfterTypeChange();
         }
        else if (iStr.equals("ScopeSNType"))
         {
          Object iSNType=iModel.getOption("ScopeSNType");
          String iScopeCP="url";
          if (iSNType.equals(sSSNURLType)) iScopeCP="url";
          else if (iSNType.equals(sSSNPrdURLType)) iScopeCP="prdurl";
          ((CardLayout)iScopeCardPanel.getLayout()).show(iScopeCardPanel,iScopeCP);
         }
        else if (iStr.startsWith(sSNXMPPrfx)) SmartNames_TDefinitionEditor.this.RecallXMPPanel();
        SmartNames_TDefinitionEditor.this.calculateExample();
       }
      catch ( Throwable e )
       {e.printStackTrace();}
     }
   }

	// 
	private class RBListener
		implements ActionListener
	 {
		/**
		 * All three radio buttons share this listener. The selected one is written to StrType, or
		 * 0 if none is selected.
		 */
		public void actionPerformed (ActionEvent e)
		 {
			try
			 {
				if (iModel != null)
				 {
					int iType=0;
					if (iUiExtr.isSelected()) 
						iType=StringExtrType;
					else if (iUiElem.isSelected()) 
						iType=StringElemType;
          else if (iUiRegx.isSelected()) 
            iType=StringRegxType;
					iModel.setOption("StrType",new Integer(iType));
				 }
			}
		  catch ( Exception ex )
			 {ex.printStackTrace();}
		 }
	 }

  // Build Panel
  private void Build()
   {
    // Sub-panels are built first, because BuildActionPanel only places the finished panels as
    // cards.
    JPanel iADB=this.BuildDBasePanel();
    JPanel iJDB=this.BuildDBasejPanel();
    JPanel iSTR=this.BuildStringPanel();
    JPanel iSCO=this.BuildScopePanel();
    // Action Card Panel
    JPanel iAct=this.BuildActionPanel(iSTR,iADB,iJDB,iSCO,this.BuildScriptPanel(),this.BuildXMPPanel());
    // example
    JPanel iexmpl=this.BuildExamplePanel();

    // A CardLayout takes the largest preferred size of its cards, so this size on the string,
    // database and scope cards sets the card area's size.
    Dimension iD=new Dimension(400,300);
    iSTR.setPreferredSize(iD);
    iADB.setPreferredSize(iD);
    iSCO.setPreferredSize(iD);
    this.setLayout(new BorderLayout());
    this.add(iAct,BorderLayout.CENTER);
    this.add(iexmpl, BorderLayout.SOUTH);
   }

  // Build Action Panel
  private JPanel BuildActionPanel(JPanel pStrPan, JPanel pADB, JPanel pJDB,
                                  JPanel pScopePan, JPanel pScriptPan, JPanel pXMPPan)
   {
    JPanel iSter=new JPanel(new GridBagLayout());
    iSter.setBorder(BorderFactory.createTitledBorder(Loc.translate("sn.cap.details")));
  	// Card names here must match the names chosen in AfterTypeChange.
  	iCardPanel = new JPanel(new CardLayout());
	  iCardPanel.add(pStrPan, "S");
    iCardPanel.add(pADB,"DB");
    iCardPanel.add(pJDB, "DBJ");
    iCardPanel.add(pScopePan,"SC");
    iCardPanel.add(pScriptPan,"SCR");
    iCardPanel.add(pXMPPan,"XMP");
    GridBagConstraints iC=new GridBagConstraints();
    iC.insets=new Insets(2,2,2,2);
    iC.weightx=1;
    iC.weighty=1;
    iC.fill=GridBagConstraints.BOTH;
    iSter.add(iCardPanel,iC);
    return iSter;
   }

  //
	private JPanel BuildStringPanel()
	 {
		JPanel iSTR = new JPanel (new GridBagLayout());
		JLabel iInputLab = new JLabel(Loc.translate("smartnames.caption.input")+": ");
    // The input text edits option String, and the characters ?, double quote, newline and tab are
    // declared illegal in it.
    iInput=new TGC_TTemplateText(false,iModel,"String");
    iInput.setTemplate(iTNameBag);
    iInput.AllowURLAlways();
    char ill[]={'?','"','\n','\t'};
    iInput.setIllegalCharacterSet(ill);
		// The button group keeps at most one radio button selected; each click goes through
		// RBListener into StrType.
		RBListener iLis = new RBListener();
  	ButtonGroup iBut = new ButtonGroup();
		iUiExtr = new JRadioButton (Loc.translate("smartnames.caption.from")+": ");
		iUiExtr.addActionListener(iLis);
		iBut.add(iUiExtr);
		iUiElem = new JRadioButton (Loc.translate("smartnames.caption.separator") + ": ");
		iUiElem.addActionListener(iLis);
		iBut.add(iUiElem);
		iUiRegx = new JRadioButton (Loc.translate("smartnames.cap.regex") + ": ");
		iUiRegx.addActionListener(iLis);
		iBut.add(iUiRegx);
		// from and elemnr get a minimum of 1 because they are one-based; length gets no minimum.
		iFrom = new TGC_TNumericField(iModel,"from",4, BG_TUInt32.class);
		iFrom.setHorizontalAlignment(JTextField.RIGHT);
		iFrom.setMin(1);
		JLabel iLenLab = new JLabel(Loc.translate("smartnames.caption.length")+ ": ");
		iLength = new TGC_TNumericField (iModel,"length",4, BG_TUInt32.class);
		iLength.setHorizontalAlignment(JTextField.RIGHT);
		iSeparator=new TGC_TTextField(iModel,"separator");
		iSeparator.setColumns(4);
		iSeparator.setHorizontalAlignment(JTextField.CENTER);
		JLabel iPartLab=new JLabel(Loc.translate("smartnames.caption.part"));
		iElemnr=new TGC_TNumericField(iModel,"elemnr",4, BG_TUInt32.class);
		iElemnr.setHorizontalAlignment(JTextField.RIGHT);
		iElemnr.setMin(1);
		iRegEx = new TGC_TTextField(iModel,"regex");
    GridBagConstraints iC=new GridBagConstraints();
    iC.insets=new Insets(2,2,2,2);
    // Row 0 holds the input label and row 1 the input, which takes spare space. Rows 2 to 6 hold
    // the radio buttons and indented labels in columns 0 and 1. Rows 2 to 5 hold the matching
    // fields in column 2, and the regex field spans two columns in row 6.
    iC.anchor=GridBagConstraints.NORTHWEST;
    iC.gridx=0; iC.gridy=0;
    iSTR.add(iInputLab, iC);
					       iC.gridwidth=4;
    					   iC.weightx=1;
    					   iC.weighty=1;
					       iC.fill=GridBagConstraints.BOTH;
					       iC.gridy=1;
    iSTR.add(iInput, iC);
  						 iC.fill=GridBagConstraints.NONE;
    					   iC.weightx=0;
    					   iC.weighty=0;
					       iC.gridwidth=2;
				    	   iC.gridx=0;
					       iC.gridy=2;
    iSTR.add(iUiExtr, iC);
					        // Labels under a radio button are indented by 20 pixels to show they
					        // belong to it.
					        iC.insets=new Insets(2,20,2,2);
					        iC.gridy=3;
    iSTR.add(iLenLab, iC);
					        iC.insets=new Insets(2,2,2,2);
					        iC.gridy=4;
    iSTR.add(iUiElem, iC);
					        iC.insets=new Insets(2,20,2,2);
					        iC.gridy=5;
    iSTR.add(iPartLab, iC);
					        iC.insets=new Insets(2,2,2,2);
					        iC.gridy=6;
    iSTR.add(iUiRegx, iC);
				      	  iC.gridwidth=1;
					       iC.anchor=GridBagConstraints.WEST;
    					   iC.gridx=2;
					       iC.gridy=2;
    iSTR.add(iFrom, iC);
					       iC.gridy=3;
    iSTR.add(iLength, iC);
					       iC.gridy=4;
    iSTR.add(iSeparator, iC);
					       iC.gridy=5;
    iSTR.add(iElemnr, iC);
					    	   iC.gridwidth=2;
					    	   iC.fill=GridBagConstraints.HORIZONTAL;
					       iC.gridy=6;
    iSTR.add(iRegEx,iC);
    return iSTR; 
	 }
	 

  //
	private JPanel BuildDBasePanel()
	 {
		JPanel iADB = new JPanel(new GridBagLayout());
		JLabel iJDSNLab = new JLabel(Loc.translate("smartnames.caption.dsn")+ ": ");
		iDSN = new TGC_TTextField(iModel,"DSN");
		JLabel iJSQLLab = new JLabel(Loc.translate("smartnames.caption.sql") + ": ");
		// The Cached checkbox sits on the database card but edits the shared Cached option, which
		// the scope, script and XMP definitions also send.
		iCached=new TGC_TCheckBox(iModel,Loc.translate("smartnames.caption.cached"),"Cached",false);
		// The SQL text treats only ? as an illegal character.
		iSQL=new TGC_TTemplateText(false,iModel,"SQL");
		iSQL.setTemplate(iTNameBag);
    iSQL.AllowURLAlways();
    char ill[]={'?'};
    iSQL.setIllegalCharacterSet(ill);
    GridBagConstraints iC=new GridBagConstraints();
    iC.insets=new Insets(2,2,2,2);
		iC.anchor=GridBagConstraints.WEST;
		// Labels go in the even rows with their fields in the odd rows below them; the SQL field
		// takes all spare height.
		iC.gridy=0;
      iADB.add(iJDSNLab,iC);
		iC.gridy=2;
      iADB.add(iJSQLLab,iC);
		  iC.gridy=4;
      iADB.add(iCached,iC);
      iC.weightx=1;
    	iC.fill=GridBagConstraints.HORIZONTAL;
			iC.gridy=1;
      iADB.add(iDSN,iC);
    	iC.weighty=1;
    	iC.fill=GridBagConstraints.BOTH;
			iC.gridy=3;
      iADB.add(iSQL,iC);
      return iADB;
	 }

	private JPanel BuildDBasejPanel()
	 {
		JPanel iJDBP = new JPanel(new GridBagLayout());
		JLabel iEDBLab = new JLabel(Loc.translate("sn.cap.db"));
		JLabel iJSQLLab = new JLabel(Loc.translate("smartnames.caption.sql") + ": ");
		// Each external database name serves as both the stored value and the shown label. An
		// empty list gives an empty combo box.
		String iDBS[] = iModel.FetchExternalDBs();
		Vector iVec = new Vector (iDBS.length+3);
		for (int i=0; i<iDBS.length; i++) 
			iVec.addElement(iDBS[i]);
		// The external database selection edits option EDB; the SQL text edits SQLj.
		iEDB = new TGC_TComboBox(iModel,"EDB",iVec,iDBS);
		iSQLj=new TGC_TTemplateText(false,iModel,"SQLj");
		iSQLj.setTemplate(iTNameBag);
    iSQLj.AllowURLAlways();
    char ill[]={'?'};
    iSQLj.setIllegalCharacterSet(ill);
    GridBagConstraints iC=new GridBagConstraints();
    iC.insets=new Insets(2,2,2,2);
		iC.anchor=GridBagConstraints.WEST;
		iC.gridy=0;
      iJDBP.add(iEDBLab,iC);
		iC.gridy=2;
      iJDBP.add(iJSQLLab,iC);
      iC.weightx=1;
    	iC.fill=GridBagConstraints.HORIZONTAL;
			iC.gridy=1;
      iJDBP.add(iEDB,iC);
    	iC.weighty=1;
    	iC.fill=GridBagConstraints.BOTH;
			iC.gridy=3;
      iJDBP.add(iSQLj,iC);
      return iJDBP;
	 }

  //
  private JPanel BuildScopePanel()
   {
    JPanel iSCOP=new JPanel(new GridBagLayout());
    GridBagConstraints iC=new GridBagConstraints();
    iC.insets=new Insets(2,2,2,2);
    // Keys and labels grow together, so index i of iScopeKey is shown with label i.
    Vector iScopeKey=new Vector(3);
    iScopeKey.addElement(sSSNURLType);
    Vector iScoLab=new Vector(2);
    iScoLab.addElement(Loc.translate("sysvalsn.joburl"));
    JPanel iJobSel=this.BuildSelJobURLPanel();
    iScopeCardPanel=new JPanel(new CardLayout());
    iScopeCardPanel.add(iJobSel,"url");
    // The product variant is offered only when this check passes. Otherwise its card, controls and
    // combo entry are never created.
    if (BG_TPerm.FlexInfo("BSProducts"))
     {
      iScopeKey.addElement(sSSNPrdURLType);
      iScoLab.addElement(Loc.translate("sysvalsn.prdurl"));
      JPanel iPrdUrl=this.buildSelPrdURLPanel();
      iScopeCardPanel.add(iPrdUrl,"prdurl");
     }
    String iSta[]=(String[])iScoLab.toArray(new String[iScoLab.size()]);
    iCBScopeType=new TGC_TComboBox(iModel,"ScopeSNType",iScopeKey,iSta);
    // ------------- Scope 
    JLabel iScopType=new JLabel(Loc.translate("sn.cap.sysvaltyp"));
    iC.gridy=0;
    iC.anchor=GridBagConstraints.NORTHWEST;
    iC.gridx=0;
    iSCOP.add(iScopType,iC);
    iC.gridx=1;
    iSCOP.add(iCBScopeType,iC);
      iC.gridx=0;
      iC.gridwidth=2;
      iC.weightx=1;
      iC.fill=GridBagConstraints.HORIZONTAL;
      iC.gridy=1;
			iSCOP.add(iScopeCardPanel,iC);
      iC.weightx=1;
      iC.weighty=1;
      iC.fill=GridBagConstraints.BOTH;
      iC.gridy=1;
      iSCOP.add(new JPanel(),iC);
    return iSCOP;
    }
    
  //
  private JPanel BuildSelJobURLPanel()
   {
    JPanel iURL=new JPanel(new GridBagLayout());
   	// -------------- job filter 
    iSSNURLCBs=new TGC_TCheckBox[sSSNFiltersUrl.length];
    iSSNURLTTs=new TGC_TTemplateText[sSSNFiltersUrl.length];
    for (int i=0; i<iSSNURLCBs.length; i++)
     {
      iSSNURLCBs[i]=new TGC_TCheckBox(iModel,Loc.translate("sn.cap.filt"+sSSNFiltersUrl[i]),
        iModel.GetScopeSNCBOption(sSSNFiltersUrl[i]),false);
      iSSNURLTTs[i]=new TGC_TTemplateText(true,iModel,
        iModel.GetScopeSNTTOption(sSSNFiltersUrl[i]));
      iSSNURLTTs[i].setTemplate(iTNameBag);
     }
    GridBagConstraints iC=new GridBagConstraints();
    iC.insets=new Insets(2,2,2,2);
    iC.anchor=GridBagConstraints.NORTHWEST;
    // Checkboxes fill column 0, and the text fields fill column 1 with all the spare width.
    for (int i=0; i<iSSNURLCBs.length; i++)
     {
    	iC.gridy=i;
      iURL.add(iSSNURLCBs[i],iC);
     }
      iC.gridx=1;
      iC.weightx=1;
      iC.fill=GridBagConstraints.HORIZONTAL;
     for (int i=0; i<iSSNURLTTs.length; i++)
      {
        iC.gridy=i;
        iURL.add(iSSNURLTTs[i],iC);
      }
      // After the loop, gridy holds the last filter row. Incrementing it places a filler below
      // that takes the spare height and pushes the rows to the top.
      iC.gridy++;
      iC.weightx=1;
      iC.weighty=1;
      iURL.add(new JPanel(),iC);
     return iURL;
   }

  private JPanel buildSelPrdURLPanel()
   {
    JPanel iPrd=new JPanel(new GridBagLayout());
   	// -------------- product filter 
    iSSNPrdURLCBs=new TGC_TCheckBox[sSSNFiltersPrdUrl.length];
    iSSNPrdURLTTs=new TGC_TTemplateText[sSSNFiltersPrdUrl.length];
    for (int i=0; i<iSSNPrdURLCBs.length; i++)
     {
      iSSNPrdURLCBs[i]=new TGC_TCheckBox(iModel,Loc.translate("sn.cap.filt."+sSSNFiltersPrdUrl[i]),
        iModel.getScopeSNPrdURLCBOption(sSSNFiltersPrdUrl[i]),false);
      iSSNPrdURLTTs[i]=new TGC_TTemplateText(true,iModel,
        iModel.getScopeSNPrdURLTTOption(sSSNFiltersPrdUrl[i]));
      iSSNPrdURLTTs[i].setTemplate(iTNameBag);
     }
    // The SPL box edits option SSN_PrdURLSPL_enb, which GetScopeSNValue sends as P2 and treats as
    // TRUE when unset.
    iSSNPrdURLSPL=new MultiLineCheckBox(iModel,Loc.translate("sn.cap.spl"),
          iModel.getScopeSNPrdURLCBOption(sSPL),false);
    GridBagConstraints iC=new GridBagConstraints();
    iC.insets=new Insets(2,2,2,2);
    iC.anchor=GridBagConstraints.NORTHWEST;
    for (int i=0; i<iSSNPrdURLCBs.length; i++)
     {
      iC.gridy=i;
      iPrd.add(iSSNPrdURLCBs[i],iC);
     }
      iC.gridx=1;
      iC.weightx=1;
      iC.fill=GridBagConstraints.HORIZONTAL;
      for (int i=0; i<iSSNPrdURLTTs.length; i++)
       {
        iC.gridy=i;
        iPrd.add(iSSNPrdURLTTs[i],iC);
       }
      iC.gridx=0;
      iC.weightx=0;
      iC.fill=GridBagConstraints.BOTH;
      // Placed one row below the last filter, spanning both columns with a 20-pixel gap above.
      iC.gridy++;
      iC.gridwidth=2;
      iC.weighty=1;
      iC.insets.top=20;
      iPrd.add(iSSNPrdURLSPL,iC);
     return iPrd;
   }
   
  // Build Script panel
  private JPanel BuildScriptPanel()
   {
    JPanel iP=new JPanel(new GridBagLayout());
    JLabel iScrLab=new JLabel(Loc.translate("sn.cap.jscript"));
    // The script text edits SSN_Scriptscript_val, which GetScriptSNValue packs under the script
    // key. No character is illegal.
    iScript=new TGC_TTemplateText(false,iModel,iModel.GetScriptSNTTOption("script"));
    iScript.setTemplate(iTNameBag);
    iScript.AllowURLAlways();
    char ill[]={};
    iScript.setIllegalCharacterSet(ill);
    GridBagConstraints iC=new GridBagConstraints();
    iC.insets=new Insets(2,2,2,2);
    iC.gridx=0;
    iC.anchor=GridBagConstraints.WEST;
    iC.gridy=0;
    iP.add(iScrLab,iC);
    
    iC.weightx=1;
    iC.weighty=1;
    iC.fill=GridBagConstraints.BOTH;
    iC.gridy=1;
    iP.add(iScript,iC);
    return iP; 
   }

  //
  private JPanel BuildXMPPanel()
   {
    JPanel iP=new JPanel(new GridBagLayout());
    // XML Definition Selection
    String[] iBs={"sn.cb.elm","sn.cb.xp"};
    iXMPDefRG=new TGC_TRadioGroup2(iModel,iModel.GetXMPSNTTOption("definition"),iModel.GetXMPValuesForDefinition(),iBs);
    // std definition 
    iXMPDefElm=new TGC_TTextField(iModel,iModel.GetXMPSNTTOption("elemnam"));
    iXMPDefAttrCB=new TGC_TCheckBox(iModel,Loc.translate("sn.cb.att"),iModel.GetXMPSNCBOption("attrnam"),false);
    iXMPDefAtt=new TGC_TTextField(iModel,iModel.GetXMPSNTTOption("attrnam"));
    // xpath 
    iXMPXPath=new TGC_TTemplateText(false,iModel,iModel.GetXMPSNTTOption("xpath"));
    iXMPXPath.setTemplate(iTNameBag);
    iXMPXPath.AllowURLAlways();
    char ill[]={};
    iXMPXPath.setIllegalCharacterSet(ill);
    // Format values are an empty string, %.0f to %.5f, and %js, eight in all. The labels run
    // parallel: index 3 holds %.2f with label key sn.fmt.dec2.
    Vector iV=new Vector(6);
    iV.addElement("");
    for (int i=0; i<=5; i++)
     {
      iV.addElement("%."+i+"f"); 
     }
    iV.addElement("%js");
    String[] iDis=new String[iV.size()];
    iDis[0]=Loc.translate("sn.fmt.none");
    for (int i=1; i<iDis.length-1; i++)
     {
      iDis[i]=Loc.translate("sn.fmt.dec"+(i-1));
     }
    iDis[iDis.length-1]=Loc.translate("sn.fmt.js");
    iXMPFmt=new TGC_TComboBox(iModel,iModel.GetXMPSNTTOption("format"),iV,iDis);
    JLabel iFormatLab=new JLabel(Loc.translate("sn.cap.fmt"));
    // XMLSource
		iXMLSourceLab=new JLabel(Loc.translate("sn.cap.xmlsource"));
    // The XML source edits SSN_XMPurl_val; for XMP, GetXMPSNValue overwrites it with <filespec/>.
    iXMLSource=new TGC_TTemplateText(true,iModel,iModel.GetXMPSNTTOption("url"));
    iXMLSource.setTemplate(iTNameBag);
    iXMLSource.AllowURLAlways();
    // def
    JRadioButton[] iRB=iXMPDefRG.GetRadioButtons();
    GridBagConstraints iC=new GridBagConstraints();
    iC.insets=new Insets(2,2,2,2);
    iC.gridx=0;
    iC.fill=GridBagConstraints.HORIZONTAL;
    iC.anchor=GridBagConstraints.WEST;
    iC.gridy=0; 
    iP.add(iRB[0],iC);
    iC.gridy=4; 
    iP.add(iRB[1],iC);
    //
    iC.gridy=6; 
    iP.add(iFormatLab,iC);
    iC.gridy=7; 
    iP.add(iXMPFmt,iC);
    // XMLSource fuer XMP unnoetig
    iC.gridy=8; 
    iP.add(iXMLSourceLab,iC);
    iC.gridy=9; 
    iP.add(iXMLSource,iC);
      // Changing the insets in place after earlier adds is fine, because GridBagLayout stores a
      // copy of the constraints. The left inset goes from 2 to 22 for the element fields, to 42
      // for the attribute name, then back to 22.
      iC.insets.left+=20;
      iC.gridy=1; 
      iP.add(iXMPDefElm,iC);
      iC.gridy=2; 
      iP.add(iXMPDefAttrCB,iC);
        iC.insets.left+=20;
        iC.gridy=3; 
        iP.add(iXMPDefAtt,iC);
      iC.insets.left-=20;
    // xpath
      iC.weightx=1;
      iC.weighty=1;
      iC.fill=GridBagConstraints.BOTH;
      iC.gridy=5; 
      iP.add(iXMPXPath,iC);
    //
      iC.gridy=10;
      iP.add(new JPanel(),iC);
    return iP; 
   }
   
  //
  private void RecallXMPPanel()
   {
    // In XPath mode the element and attribute controls are disabled and the XPath text is enabled;
    // element mode is the reverse. The attribute name is enabled only in element mode with its
    // checkbox on, and a missing checkbox option counts as off.
    boolean iOn=iModel.IsXPathExprEditingEnabled();
    iXMPDefElm.setEnabled(!iOn);
    iXMPDefAttrCB.setEnabled(!iOn);
    iXMPXPath.enablePanel(iOn);
    boolean iCB=false;
    if (!iOn)
     {
      Boolean iBo=(Boolean)iModel.getOption(iModel.GetXMPSNCBOption("attrnam"));
      if (iBo!=null) iCB=iBo.booleanValue();
     }
    iXMPDefAtt.setEnabled(iCB);
   }
   
	/** Example-Feld aufbauen
	*/
	private JPanel BuildExamplePanel()
	 {
		// The value area is read-only, wraps at word boundaries, shows three rows, and scrolls
		// when the text is longer.
		JPanel iCut = new JPanel(new GridBagLayout());
		iCut.setBorder(BorderFactory.createTitledBorder(Loc.translate("smartnames.caption.example")));
		JLabel iValLab = new JLabel(Loc.translate("smartnames.caption.value")+":");
		iValue= new JTextArea();
		iValue.setRows(3);
		iValue.setEditable(false);
		iValue.setText("");
		iValue.setLineWrap(true);
		iValue.setWrapStyleWord(true);
    JScrollPane iSp=new BG_TTextAreaScrollPane(iValue);
    iSp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
    GridBagConstraints iC=new GridBagConstraints();
    iC.insets=new Insets(2,2,2,2);
    iC.gridx=0;
    iCut.add(iValLab,iC);
      iC.weightx=1;
      iC.weighty=1;
      iC.fill=GridBagConstraints.BOTH;
      iC.gridx=1;
      iCut.add(iSp,iC);	
		return iCut;
	 }


	/** Innerklasse OptionsModel
	*/ 
	private class TOptionsModel
		extends TGF_TDefaultOptionsModel
	 {
		/**
		 * Holds every option, both under fixed names and under the keys generated from the
		 * prefixes.
		 */
		private Hashtable iOptions;
		/**
		 * When false, setOption stores values without firing. The field starts false until
		 * resumeFiring.
		 */
		private boolean iCanFire;
		/**
		 * Separator between entries of the packed scope, script and XMP strings. Each entry is a 0
		 * or 1 flag, a key, = and the value. String.split reads it as a regex, and it contains no
		 * special characters.
		 */
		private String iSSNSep="&@&";
		//
		TOptionsModel()
		 {
			// The table is created here, so the getOption and setOption paths find it from the
			// start.
			super();
			// leer, iOptions != null
			iOptions = new Hashtable (11);
		 }

		// Schaltet wirkliches Feuern von PCL aus
		public void suspendFiring()
		 {
			iCanFire=false;
		 }

		// Schaltet das Feuern von PCL wieder ein
		public void resumeFiring()
		 {
			iCanFire=true;
		 }

		public Object setOption( String key, Object val )
		 {
			if ( iOptions==null )	return null;
			Object ret = iOptions.put (key, val );
			// The previous value is passed along, so listeners receive both the old and the new
			// value.
			if ( iCanFire ) firePropertyChange ( key, ret, val );
			return ret;
		 }

		//
		public Object getOption( String key )
		 {
			if ( iOptions==null )	return null;
			return iOptions.get (key);
		 }

		// do nothing, da die Variablen direkt in einem Hashtable stehen
		public void update(){}

		// do nothing
		public void launch(){}
    
    // Scope-Session option names for Job URL method
    String GetScopeSNCBOption(String pFilter)
     {
      // Example: filter OrderId gives SSN_URLOrderId_enb for its checkbox, and the next method
      // gives SSN_URLOrderId_val for its text.
      return sSSNURLPrfx+pFilter+"_enb";
     }
    //
    String GetScopeSNTTOption(String pFilter)
     {
      return sSSNURLPrfx+pFilter+"_val";
     }
    //  
    String getScopeSNPrdURLCBOption(String pFilter)
     {
      return sSSNPrdURLPrfx+pFilter+"_enb";
     }
    //  
    String getScopeSNPrdURLTTOption(String pFilter)
     {
      return sSSNPrdURLPrfx+pFilter+"_val";
     }

    // Scope-Session get method
    String GetScopeSNMethod()
     {
      // Returns null when ScopeSNType names neither known variant.
      String iSNMeth=null;
      Object iSNType=this.getOption("ScopeSNType");
      if (sSSNURLType.equals(iSNType))
       {
        iSNMeth=sSSNURLMeth;
       }
      else if (sSSNPrdURLType.equals(iSNType))
       {
        iSNMeth=sSSNPrdURLMeth;         
       }
      return iSNMeth;
     }
    
    // scope Session set Method
    void SetScopeSNMethod(String pMeth)
     {
      // Any method other than the product one selects the job URL variant.
      Integer iSNType=sSSNURLType;
      if (sSSNURLMeth.equals(pMeth)) iSNType=sSSNURLType;
      else if (sSSNPrdURLMeth.equals(pMeth)) iSNType=sSSNPrdURLType;
      this.setOption("ScopeSNType",iSNType);
     }
    //
    Object GetDefaultScopeSNValue()
     {
      // For an unknown variant a bare Object is returned, and SetScopeSNValue ignores it.
      Object iBuf=new Object();
      Object iSNType=this.getOption("ScopeSNType");
      if (sSSNURLType.equals(iSNType))
       {
        // Keine Filter
        StringBuffer iAns=new StringBuffer(100);
        // Job URL default: every filter off with an empty value, then orderby on with
        // -CreationDate, e.g. 0OrderId=&@&...0Customer=&@&1orderby=-CreationDate, with no
        // separator at the end.
        for (int i=0; i<sSSNFiltersUrl.length; i++)
         {
          iAns.append("0");
          iAns.append(sSSNFiltersUrl[i]);
          iAns.append("=");
          iAns.append(iSSNSep);
         }
        // Anordnung nur nach Created.
        iAns.append("1");
        iAns.append(sSSNOrderBy);
        iAns.append("=");
        iAns.append("-CreationDate");
        iBuf=iAns.toString();
       }
      else if (sSSNPrdURLType.equals(iSNType))
       {
        // Product default: P1 holds a "0" + filter + "=" string for each filter, all off, and P2
        // is TRUE for SPL.
        Hashtable iHash=new Hashtable();
        // keine Filter
        Vector iVec=new Vector();
        for (int i=0; i<sSSNFiltersPrdUrl.length; i++)
         {
          StringBuffer iAns=new StringBuffer();
          iAns.append("0");
          iAns.append(sSSNFiltersPrdUrl[i]);
          iAns.append("=");
          iVec.addElement(iAns.toString());
         }
        iHash.put("P1",iVec);
        iHash.put("P2",Boolean.TRUE);
        iBuf=iHash;
       }
      return iBuf;
     }
     
    //
    Object GetScopeSNValue()
      {
      // Missing options count as off and empty. Example: with only OrderId on and value 42, the
      // string starts 1OrderId=42&@&0SubOrderId=&@& and ends 1orderby=-OrderId,-SubOrderId&@&.
      // With OrderId off it ends 1orderby=-CreationDate&@&.
      Object iBuf=new Object();
       
      Object iSNType=this.getOption("ScopeSNType");
      if (sSSNURLType.equals(iSNType))
       {
        StringBuffer iAns=new StringBuffer(100);
        for (int i=0; i<sSSNFiltersUrl.length; i++)
         {
          Boolean iEnb=(Boolean)this.getOption(this.GetScopeSNCBOption(sSSNFiltersUrl[i]));
          if (iEnb==null) iEnb=Boolean.FALSE;
          String iVal=(String)this.getOption(this.GetScopeSNTTOption(sSSNFiltersUrl[i]));
          if (iVal==null) iVal="";
          iAns.append(iEnb.booleanValue()?"1":"0");
          iAns.append(sSSNFiltersUrl[i]);
          iAns.append("=");
          iAns.append(iVal);
          iAns.append(iSSNSep);
         }
        // bei aktivem OrderId-Filter nach OrderId sortieren
         String iOrdBy=null;
				 // An enabled OrderId filter switches the order to order id then sub-order id;
				 // otherwise the order is by creation date.
				 if (iAns.toString().indexOf("1OrderId=")>=0)
  				{iOrdBy="-OrderId,-SubOrderId";}
				 else iOrdBy="-CreationDate";
        iAns.append("1");
        iAns.append(sSSNOrderBy);
        iAns.append("=");
        iAns.append(iOrdBy);
        iAns.append(iSSNSep);
        iBuf=iAns.toString();
       }
      else if (sSSNPrdURLType.equals(iSNType))
       {
        // Builds two parallel forms per filter. UIFilter keeps the flagged entry for restoring the
        // controls, and P1 holds the value at the filter's index when enabled, else null. Example:
        // only ProductName on with value X gives P1 [null, X, null, ...] and the UIFilter entry
        // 1ProductName=X.
        Hashtable iHash=new Hashtable();
        String iBu;
        Boolean iEnb;
        //
        Vector iVec=new Vector();
        Vector iUIFilter=new Vector();
        for (int i=0; i<sSSNFiltersPrdUrl.length; i++)
         {
          iEnb=(Boolean)this.getOption(this.getScopeSNPrdURLCBOption(sSSNFiltersPrdUrl[i]));
          if (iEnb==null) iEnb=Boolean.FALSE;
          iBu=(String)this.getOption(this.getScopeSNPrdURLTTOption(sSSNFiltersPrdUrl[i]));
          if (iBu==null) iBu="";
          StringBuffer iAns=new StringBuffer();
          iAns.append(iEnb.booleanValue()?"1":"0");
          iAns.append(sSSNFiltersPrdUrl[i]);
          iAns.append("=");
          iAns.append(iBu);
          // UIfilter
          iUIFilter.addElement(iAns.toString());
          // jobfilter
          iVec.addElement(null);
          if (iEnb.booleanValue()) iVec.setElementAt(iBu,i);
         }
        //
        iEnb=(Boolean)this.getOption(this.getScopeSNPrdURLCBOption(sSPL));
        // An unset SPL option counts as TRUE, unlike the filters, which default to off.
        if (iEnb==null) iEnb=Boolean.TRUE;
        iHash.put("P1",iVec);
        iHash.put("P2",iEnb);
        // default Wert
        iHash.put("P3","<jobid/>");
        iHash.put("P4","< file/>");
        iHash.put("ElemType","product");
        iHash.put("UIFilter",iUIFilter);
        iBuf=iHash;
       }
      return iBuf;
     }

    //
    void SetScopeSNValue(Object pBuf)
     {
      // null loads the default for the current variant. The value is parsed according to the
      // current ScopeSNType, so that option must be set first, as setDef and initializeModel do.
      if (pBuf==null) pBuf=GetDefaultScopeSNValue();
      Object iSNType=this.getOption("ScopeSNType");
      if (sSSNURLType.equals(iSNType))
       {
        if (pBuf instanceof String)
         {
          int iKPos;
          Boolean iBool;
          String iKey,iVal;
          String[] iUrl=((String)pBuf).split(iSSNSep);
          for (int i=0; i<iUrl.length; i++)
           {
            // An entry is used when = follows at least the flag character, and any flag other than
            // 0 means enabled. Unlike the script and XMP parsers, an empty value is accepted and
            // clears the text. The orderby entry is stored the same way, under its own keys.
            iKPos=iUrl[i].indexOf('=');
            if (iKPos>0 && iKPos<iUrl[i].length())
             {
              iBool=iUrl[i].charAt(0)=='0'?Boolean.FALSE:Boolean.TRUE;
              iKey=iUrl[i].substring(1,iKPos);
              iVal="";
              if (iKPos<iUrl[i].length()-1) iVal=iUrl[i].substring(iKPos+1);
              this.setOption(this.GetScopeSNCBOption(iKey),iBool);
              this.setOption(this.GetScopeSNTTOption(iKey),iVal);
             }
           }
         }
       }
      else if (sSSNPrdURLType.equals(iSNType) && pBuf instanceof Hashtable)
       {
        int iKPos;
        Boolean iBool;
        String iKey,iVal;
        Hashtable iPrd=(Hashtable)pBuf;
        // A table without P1 or P2 is replaced by the default, which resets every product filter
        // to off.
        if (!iPrd.containsKey("P1") || !iPrd.containsKey("P2"))
          iPrd=(Hashtable)this.GetDefaultScopeSNValue();
        Vector iFlt=(Vector)iPrd.get("P1");
        // Each P1 string is parsed like a job URL entry; e.g. 1ProductName=X enables that filter
        // with value X.
        for (int i=0; i<iFlt.size(); i++)
         {
          String iO=(String)iFlt.elementAt(i);
          iKPos=iO.indexOf('=');
          if (iKPos>0 && iKPos<iO.length())
           {
            iBool=iO.charAt(0)=='0'?Boolean.FALSE:Boolean.TRUE;
            iKey=iO.substring(1,iKPos);
            iVal="";
            if (iKPos<iO.length()-1) iVal=iO.substring(iKPos+1);
            this.setOption(this.getScopeSNPrdURLCBOption(iKey),iBool);
            this.setOption(this.getScopeSNPrdURLTTOption(iKey),iVal);
           }
         }
        // P2 goes straight into the SPL checkbox option.
        this.setOption(this.getScopeSNPrdURLCBOption(sSPL),iPrd.get("P2"));
       }
     }

    // ------------------------------------ Script 
    String GetScriptSNMethod()
     {return sSSNScriptMeth;}

    // scope Session set Method
    void SetScriptSNMethod()
     {this.setOption(sSSNScriptMeth,sSSNScriptMeth);}
    
    // Default: JavaScript-Engine mit einer Beispielfunktion
    String GetDefaultScriptSNValue()
     {
      // The default enables engine JavaScript and a small script, and each entry ends with the
      // separator.
      StringBuffer iAns=new StringBuffer(80);
      // engine
      iAns.append("1engine=JavaScript");
      iAns.append(iSSNSep);
      // Skript 
      iAns.append("1script=function f ()\n  {\n  return \"hello\";\n  }\n\nf ();");
      iAns.append(iSSNSep);
      return iAns.toString();
     }
     
    //
    String GetScriptSNValue(boolean pWithName)
      {
       // Packs engine and script in that order with their flags; missing options count as off and
       // empty. Only the script has a control, so the engine option comes from the default or a
       // loaded definition. With pWithName, a 1debug=1 entry is appended for the example.
       StringBuffer iAns=new StringBuffer(250);
       String[] iFil={"engine","script"};
       for (int i=0; i<iFil.length; i++)
        {
          Boolean iEnb=(Boolean)this.getOption(this.GetScriptSNCBOption(iFil[i]));
          if (iEnb==null) iEnb=Boolean.FALSE;
          String iVal=(String)this.getOption(this.GetScriptSNTTOption(iFil[i]));
          if (iVal==null) iVal="";
          iAns.append(iEnb.booleanValue()?"1":"0");
          iAns.append(iFil[i]);
          iAns.append("=");
          iAns.append(iVal);
          iAns.append(iSSNSep);
        }
       if (pWithName)
        {
         iAns.append("1debug=1");
         iAns.append(iSSNSep);
        }
       return iAns.toString();
      }

    //
    void SetScriptSNValue(String pBuf)
     {
      // Unlike SetScopeSNValue, this skips entries with nothing after =, so those options keep
      // their previous value. Example: 1script=f(); sets SSN_Scriptscript_enb TRUE and
      // SSN_Scriptscript_val to f();. Keys such as debug are stored under their own keys.
      if (pBuf==null) pBuf=GetDefaultScriptSNValue();
      int iKPos;
      Boolean iBool;
      String iKey,iVal;
      String[] iUrl=pBuf.split(iSSNSep);
      for (int i=0; i<iUrl.length; i++)
       {
        iKPos=iUrl[i].indexOf('=');
        if (iKPos>0 && iKPos<iUrl[i].length()-1)
         {
          iBool=iUrl[i].charAt(0)=='0'?Boolean.FALSE:Boolean.TRUE;
          iKey=iUrl[i].substring(1,iKPos);
          iVal=iUrl[i].substring(iKPos+1);
          this.setOption(this.GetScriptSNCBOption(iKey),iBool);
          this.setOption(this.GetScriptSNTTOption(iKey),iVal);
         }
       }
     }
    //
    String GetScriptSNCBOption(String pFilter)
     {
      return sSSNScriptPrfx+pFilter+"_enb";
     }
    //
    String GetScriptSNTTOption(String pFilter)
     {
      return sSSNScriptPrfx+pFilter+"_val";
     }
    
    // -------------------------------------- XMP
    String GetXMPSNMethod()
     {
      return sSNXMPMeth;
     }
    String GetXMLSNMethod()
     {
      return sSNXMLMeth;
     }
    // xmlpath method
    void SetXMPSNMethod()
     {
      // The method is stored under option ScopeSNXMP or ScopeSNXML. getDef does not read these
      // options; it calls GetXMPSNMethod or GetXMLSNMethod instead.
      this.setOption("ScopeSNXMP",sSNXMPMeth);
     }
    // xml method
    void SetXMLSNMethod()
     {
      this.setOption("ScopeSNXML",sSNXMLMeth);
     }
    // related to UI
    Object[] GetXMPValuesForDefinition()
     {
      // Values of the definition radio group, in the order of its two buttons.
      Object[] iO={"elemnam","xpathexpr"};
      return iO;
     }
    
    // Default-Definition fuer XMP
    String GetDefaultXMPSNValue()
     {
      // The default reads from <filespec/> by element name vsize. The attrnam, xpath and format
      // entries have empty values, so SetXMPSNValue skips them and those options stay unset.
      StringBuffer iAns=new StringBuffer(80);
      // url
      iAns.append("1url=<filespec/>");
      iAns.append(iSSNSep);
      // entschieden durch die liste von oben
      iAns.append("1definition=elemnam");
      iAns.append(iSSNSep);
      // elemnam. vsize als default
      iAns.append("1elemnam=vsize");
      iAns.append(iSSNSep);
      //
      iAns.append("0attrnam=");
      iAns.append(iSSNSep);
      //
      iAns.append("0xpath=");
      iAns.append(iSSNSep);
      // 
      iAns.append("1format=");
      return iAns.toString();
     }
     
    //
    String GetXMPSNValue(boolean pWithName)
      {
       // Flags here come from the mode, not from stored options. url, definition and format are
       // always on, and exactly one of elemnam and xpath is on, xpath in XPath mode. Example in
       // element mode:
       // 1url=<filespec/>&@&1definition=elemnam&@&1elemnam=vsize&@&0xpath=&@&1format=&@&, followed
       // by the attrnam entry.
       StringBuffer iAns=new StringBuffer(250);
       String[] iFil={"url","definition","elemnam","xpath","format"};
       boolean[] iEn=new boolean[iFil.length];
       iEn[0]=true; iEn[1]=true; iEn[2]=false; iEn[3]=true; iEn[4]=true;
       if (!this.IsXPathExprEditingEnabled())
        {
         iEn[2]=true; iEn[3]=false;
        }
			// bei XMP ist die Quelle immer die Datei selbst
  		if (XMPType.equals(this.getOption("Type")))
	  	 {
		    this.setOption(this.GetXMPSNTTOption("url"),"<filespec/>");
		   }
       for (int i=0; i<iFil.length; i++)
        {
          String iVal=(String)this.getOption(this.GetXMPSNTTOption(iFil[i]));
          if (iVal==null) iVal="";
          iAns.append(iEn[i]?"1":"0");
          iAns.append(iFil[i]);
          iAns.append("=");
          iAns.append(iVal);
          iAns.append(iSSNSep);
        }
       // attrnam is the only entry whose flag comes from its checkbox option; a missing value is
       // written as empty.
       Boolean iE=(Boolean)this.getOption(this.GetXMPSNCBOption("attrnam"));
       if (iE==null) iE=Boolean.FALSE;
       iAns.append(iE.booleanValue()?"1":"0");
       iAns.append("attrnam=");
       String iVal=(String)this.getOption(this.GetXMPSNTTOption("attrnam"));
       if (iVal!=null) iAns.append(iVal);
       iAns.append(iSSNSep);
       // Debug
       if (pWithName)
        {
         iAns.append("1debug=1");
         iAns.append(iSSNSep);
        }
       return iAns.toString();
      }

    //
    void SetXMPSNValue(String pBuf)
     {
      // Parses the same way as SetScriptSNValue, setting an _enb and a _val option per entry. Of
      // the _enb options, only attrnam is read back, by its checkbox and by GetXMPSNValue.
      if (pBuf==null) pBuf=GetDefaultXMPSNValue();
      int iKPos;
      Boolean iBool;
      String iKey,iVal;
      String[] iUrl=pBuf.split(iSSNSep);
      for (int i=0; i<iUrl.length; i++)
       {
        iKPos=iUrl[i].indexOf('=');
        if (iKPos>0 && iKPos<iUrl[i].length()-1)
         {
          iBool=iUrl[i].charAt(0)=='0'?Boolean.FALSE:Boolean.TRUE;
          iKey=iUrl[i].substring(1,iKPos);
          iVal=iUrl[i].substring(iKPos+1);
          this.setOption(this.GetXMPSNCBOption(iKey),iBool);
          this.setOption(this.GetXMPSNTTOption(iKey),iVal);
         }
       }
     }
    //
    String GetXMPSNCBOption(String pFilter)
     {
      return sSNXMPPrfx+pFilter+"_enb";
     }
    //
    String GetXMPSNTTOption(String pFilter)
     {
      return sSNXMPPrfx+pFilter+"_val";
     }
    
    //
    boolean IsXPathExprEditingEnabled()
     {
      // True only when the definition option is exactly xpathexpr; an unset option counts as
      // element mode.
      String iDef =(String)this.getOption(this.GetXMPSNTTOption("definition"));
      return "xpathexpr".equals(iDef);
     }
    
		// nie null, im Fehlerfall leer
		String[] FetchExternalDBs()
		 {
			// Lists the child names of /Resources/DatabasesExternal in the configuration. Any
			// failure, including a node of another type, is printed, and the finally block turns
			// the null result into an empty array.
			String iDBs[] = null;
			try
			 {
				iDBs = ((BG_TTree)iCFSProxy.Get("/Resources/DatabasesExternal")).GetChildrenList ();
			 }
			catch ( Throwable e )
			 {
	      e.printStackTrace();
			 }
      finally
       {
        if (iDBs==null) iDBs = new String[0];         
       }
			return iDBs;
		 }
	 }
   
  /**
   * Checkbox beside a wrapping label. The checkbox has no text and the label is a separate
   * component, so the mouse listener turns clicks on the label into toggles of the same option.
   */
  private class MultiLineCheckBox
    extends JPanel
   {
    // 
    private TGC_TCheckBox iCB;
    private EG_TMultiLineLabel iLabel;
    /**
     * Track whether the pointer is over the checkbox or the label: set on enter, cleared on exit.
     */
    private boolean iInsideCB=false;
    private boolean iInsideLabel=false;
    /**
     * Hides the editor's iModel; inverse works on the model passed to the constructor.
     */
    private TGF_IOptions iModel;
    private String iOptionKey;

    //
    public MultiLineCheckBox(TGF_IOptions pModel,String pText, String pOption, boolean pDefaultState)
     {
      super();
      this.setLayout(new GridBagLayout());
      iCB=new TGC_TCheckBox(pModel,"",pOption,pDefaultState);
      iLabel=new EG_TMultiLineLabel(pText);
      iLabel.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
      // The label takes neither focus nor drags; pressing it moves focus to the checkbox.
      iLabel.setFocusable(false);
      iLabel.setDragEnabled(false);
      ML iML=new ML();
      iCB.addMouseListener(iML);
      iLabel.addMouseListener(iML);
      GridBagConstraints iC=new GridBagConstraints();
      iC.anchor=GridBagConstraints.NORTHWEST;
      this.add(iCB,iC);
        iC.gridx=1;
        iC.weightx=1;
        iC.fill=GridBagConstraints.HORIZONTAL;
      this.add(iLabel,iC);
      iModel=pModel;
      iOptionKey=pOption;
     }
    //
    public void update()
     {
      // Only the checkbox shows the state, so refreshing it is enough.
      iCB.update();
     }
    
    //
    private class ML
      extends MouseAdapter
     {
      public void mouseReleased(MouseEvent e)
       {
        // Only the left button toggles. A release from the checkbox inverts only while the pointer
        // is marked inside the label. A release from the label inverts when the pointer is inside
        // either part.
        if (e.getButton()!=MouseEvent.BUTTON1) return;
        if (e.getSource().equals(iCB))
         {
          if (iInsideLabel) inverse();
         }
        else
         {
          if (iInsideLabel || iInsideCB) inverse();
         }
       }
      
      public void mouseEntered(MouseEvent evt)
       {
        if (evt.getSource().equals(iCB)) iInsideCB=true;
        else iInsideLabel=true;
       }
    
      public void mouseExited(MouseEvent evt)
       {
        if (evt.getSource().equals(iCB)) iInsideCB=false;
        else iInsideLabel=false;
       }
    
      public void mousePressed(MouseEvent e)
       {
        if (e.getSource().equals(iLabel)) iCB.requestFocus();
       }
      
      //
      private void inverse()
       {
        // Flips the Boolean option and refreshes the checkbox. For the SPL box, initializeModel
        // seeds the option TRUE through the product default.
        Boolean iBoo=(Boolean)iModel.getOption(iOptionKey);
        iModel.setOption(iOptionKey,iBoo.booleanValue()?Boolean.FALSE:Boolean.TRUE);
        iCB.update();      
       }
     }
   }
 }
