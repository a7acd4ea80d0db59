/*
 * Edits a system-value smart-name definition whose scope is a job URL selection, a product part
 * URL or a product part data zone; the two product kinds are offered only when
 * BG_TPerm.FlexInfo("BSProducts") is true. All widget state lives in one PL_TSNOptionsModel, under
 * option names built from a prefix, a filter name and "_enb" or "_val". setScopeSNValue unpacks a
 * stored value into those options, and getScopeSNValue packs them back for getDefinition.
 * setDefinition detaches the change listener while it loads and reattaches it afterwards. Once
 * attached, each option change reselects the card for the current "ScopeSNType" and fires a
 * "definition" property change.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class PL_TSNSystemValuePanel extends PL_TSNPanel
{
	// smart name scope separator

	private static final String iSSNSep = "&@&";

	// smart name select job url method name

	private static final String sSSNURLMeth = "ScopeSNSelJobURL";

	// smart name select job url order by name

	private static final String sSSNOrderBy = "orderby";

	// smart name select job url type

	private static final Integer sSSNURLType = 1;

	// smart name select job url prefix

	private static final String sSSNURLPrfx = "SSN_URL";

	// smart name select job url filters

	private static final String[] sSSNFiltersUrl = {
		"OrderId",
		"SubOrderId",
		"Name",
		"CustomerRef",
		"Customer"
	};

	// smart name get product part url method name

	private static final String sSSNPrdURLMeth = "ScopeSNGetProductPartURL";

	// smart name get product part data zone method name

	private static final String sSSNPrdDZMeth = "ScopeSNGetProductPartDataZone";

	// smart name get product part url type

	private static final Integer sSSNPrdURLType = 2;

	// smart name get product part data zone type

	private static final Integer sSSNPrdDZType = 3;

		// smart name get product part url prefix

	private static final String sSSNPrdURLPrfx = "SSN_PrdURL";

	// smart name get product part data zone prefix

	private static final String sSSNPrdDZPrfx = "SSN_PrdDZ";

	// smart name get product part filters

	private static final String[] sSSNFiltersPrdUrl = {
		"ProductID",
		"ProductName",
		"CustomerID",
		"CustomerName",
		"CustomerRef",
		"CustomerDesc",
		"PartName",
		"PartUsage"
	};

	// SPL option name

	private static final String sSPL = "SPL";

	/**
	 * Single store for every option shown here: the scope type, "Cached", and each filter's enable
	 * flag and text, read and written through the keys the getScope... helpers build.
	 */
	private PL_TSNOptionsModel iModel;

	/**
	 * Detached during setDefinition so the bulk of setOption calls there fire no definition
	 * events.
	 */
	private OptionChangeHandler iOptionChangeHandler;

	private TGC_TComboBox iCBScopeType;
	private TGC_TCheckBox[] iSSNURLCBs;
	private TGC_TTemplateText[] iSSNURLTTs;
	/**
	 * The four product arrays and iSSNPrdURLSPL stay null when the BSProducts permission is
	 * absent, because their panels are never built; every loop over them checks for null first.
	 */
	private TGC_TCheckBox[] iSSNPrdURLCBs;
	private TGC_TTemplateText[] iSSNPrdURLTTs;
	private MultiLineCheckBox iSSNPrdURLSPL;
	private TGC_TCheckBox[] iSSNPrdDZCBs;
	private TGC_TTemplateText[] iSSNPrdDZTTs;

	/**
	 * CardLayout holding "url" and, when permitted, "prdurl" and "prddz"; updateCard picks the
	 * card that matches ScopeSNType.
	 */
	private JPanel iScopeCardPanel;

	/**
	 * Kept only so getDefinition can write back the "FormattingOptions" entry it received,
	 * unchanged.
	 */
	private Hashtable<String, Object> iFormattingOptions;

	/**
	 * Creates a new panel 
	 */
	public PL_TSNSystemValuePanel() 
	{
		setBorder(new CompoundBorder(BorderFactory.createTitledBorder(""), new EmptyBorder(5,5,5,5)));

		iOptionChangeHandler = new OptionChangeHandler();
		iModel = new PL_TSNOptionsModel();
		// Product URL defaults are loaded first and job URL defaults second, so ScopeSNType ends
		// as the job URL type. Both filter sets, and the SPL flag (default TRUE), then hold values
		// before any widget reads them. Data-zone options are not seeded here.
		iModel.setOption("Cached", Boolean.FALSE);
		iModel.setOption("ScopeSNType", sSSNPrdURLType);
		setScopeSNValue(null);
		iModel.setOption("ScopeSNType", sSSNURLType);
		setScopeSNValue(null);

		// the scope panel cards

		JPanel tJPnl;
		GridBagConstraints tGBC = new GridBagConstraints();
		tGBC.insets = new Insets(2,2,2,2);
		// Values and captions go to the combo box as parallel lists in the same order, so index i
		// of each describes one scope type.
		Vector tValues = new Vector(3);
		tValues.addElement(sSSNURLType);
		Vector tNames = new Vector(2);
		tNames.addElement(Loc.translate("sysvalsn.joburl"));
		tJPnl = buildSelJobURLPanel();
		iScopeCardPanel = new JPanel(new CardLayout());
		iScopeCardPanel.add(tJPnl,"url");
		// Without this permission, only the job URL entry and card exist.
		if (BG_TPerm.FlexInfo("BSProducts"))
		{
			tValues.addElement(sSSNPrdURLType);
			tNames.addElement(Loc.translate("sysvalsn.prdurl"));
			tJPnl = buildSelPrdURLPanel();
			iScopeCardPanel.add(tJPnl,"prdurl");
			tValues.addElement(sSSNPrdDZType);
			tNames.addElement(Loc.translate("sysvalsn.prddz"));
			tJPnl = buildSelPrdDZPanel();
			iScopeCardPanel.add(tJPnl,"prddz");
		}

		// the type combo box

		iCBScopeType = new TGC_TComboBox(iModel, "ScopeSNType", tValues, (String[])tNames.toArray(new String[tNames.size()]));
		JLabel tJLbl = new JLabel(Loc.translate("sn.cap.sysvaltyp"));

		// the combo box panel

		setLayout(new GridBagLayout());
		tGBC = new GridBagConstraints();

		tGBC.insets.right = 2;
		tGBC.insets.bottom = 10;
		tGBC.gridx = 0;
		tGBC.gridy = 0;
		tGBC.anchor = GridBagConstraints.EAST;
		add(tJLbl,tGBC);

		tGBC.gridx = 1;
		tGBC.insets.right = 0;
		tGBC.anchor = GridBagConstraints.WEST;
		add(iCBScopeType,tGBC);

		// Moves the card panel 6 pixels left on Mac OS X only.
		if (BG_TSystem.MAC_OS_X)
			tGBC.insets.left = -6;
		tGBC.insets.bottom = 0;
		tGBC.gridx = 0;
		tGBC.gridwidth = 2;
		tGBC.gridy = 1;
		tGBC.weightx = 1;
		tGBC.fill = GridBagConstraints.HORIZONTAL;	
		add(iScopeCardPanel,tGBC);

		// Glue in row 2 absorbs the spare height, so the combo box and the cards stay at the top.
		tGBC.weighty = 1;
		tGBC.fill = GridBagConstraints.BOTH;
		tGBC.gridy = 2;
		add(Box.createGlue(),tGBC);

		// The listener is added only after the defaults are set and the widgets are synced, so
		// construction fires no "definition" event.
		update();
		iModel.addOptionChangeListener(iOptionChangeHandler);
	}

	//
	// set the template selector
	//

	@Override
	public void setTemplate(T_TName aTemplate)
	{
		// The job URL array always exists after construction; the product arrays may be null,
		// hence the checks.
		for (int i = 0; i < iSSNURLTTs.length ; i++) 
			iSSNURLTTs[i].setTemplate(aTemplate);
		if (iSSNPrdURLTTs != null)
			for (int i = 0; i < iSSNPrdURLTTs.length ; i++) 
				iSSNPrdURLTTs[i].setTemplate(aTemplate);
		if (iSSNPrdDZTTs != null)
			for (int i = 0; i < iSSNPrdDZTTs.length ; i++) 
				iSSNPrdDZTTs[i].setTemplate(aTemplate);
	}

	//
	// set the smart name editor
	//

	@Override
	public void setSmartNameEditor(SN_ISmartNameEditor aSmartNameEditor) 
	{
		for (int i = 0; i < iSSNURLTTs.length ; i++) 
			iSSNURLTTs[i].getSNField().setSmartNameEditor(aSmartNameEditor);
		if (iSSNPrdURLTTs != null)
			for (int i = 0; i < iSSNPrdURLTTs.length ; i++) 
				iSSNPrdURLTTs[i].getSNField().setSmartNameEditor(aSmartNameEditor);
		if (iSSNPrdDZTTs != null)
			for (int i = 0; i < iSSNPrdDZTTs.length ; i++) 
				iSSNPrdDZTTs[i].getSNField().setSmartNameEditor(aSmartNameEditor);
	}

	//
	// set the definition
	//

	@Override
	public void setDefinition(Map<String, Object> aDefinition) 
	{
		// The finally block reattaches the listener even if a cast below throws on a malformed
		// definition.
		iModel.removeOptionChangeListener(iOptionChangeHandler);
		// Holds whatever the definition carries under this key, or null; getDefinition omits the
		// key when it is null.
		iFormattingOptions = (Hashtable<String, Object>)aDefinition.get("FormattingOptions");
		try
		{
			// The method is applied before the value because setScopeSNValue decides how to parse
			// by reading ScopeSNType. Job URL values come from "P1" as a packed string. Product
			// values come from "UI", the hashtable getDefinition writes with the UI filter
			// strings. A missing key yields null, which loads the defaults. If Server or Method is
			// absent, or the method does not start with "ScopeSN", the earlier type and filters
			// stay as they were.
			if (aDefinition.containsKey("Server") && aDefinition.containsKey("Method"))
			{
				String tHost = (String)aDefinition.get("Server");
				String tMethod = (String)aDefinition.get("Method");
				if (tHost.equals("ElemServer") && tMethod.startsWith("ScopeSN"))
				{
					setScopeSNMethod(tMethod);
					Object tType = iModel.getOption("ScopeSNType");
					if (sSSNURLType.equals(tType))
						setScopeSNValue(aDefinition.get("P1"));
					else if (sSSNPrdURLType.equals(tType))
						setScopeSNValue(aDefinition.get("UI"));
					else if (sSSNPrdDZType.equals(tType))
						setScopeSNValue(aDefinition.get("UI"));
				}
			}
			// A definition without "Cached" resets it to FALSE instead of keeping the previous
			// value.
			if (aDefinition.containsKey("Cached"))
				iModel.setOption("Cached", aDefinition.get("Cached"));
			else
				iModel.setOption("Cached", Boolean.FALSE);
			update();
		}
		finally
		{
			iModel.addOptionChangeListener(iOptionChangeHandler);
		}
	}

	//
	// get the definition
	//

	@Override
	public Hashtable<String, Object> getDefinition(boolean aCached) 
	{
		// Builds a fresh table on each call; "Method" comes from the current scope type and is
		// null for an unknown type.
		Hashtable<String, Object>tDefinition = new Hashtable<String, Object>();
		tDefinition.put("Type", "Name");
		tDefinition.put("Host", "<masterserver/>");
		tDefinition.put("Server", "ElemServer");
		tDefinition.put("Method", getScopeSNMethod());
		tDefinition.put("Cached", iModel.getOption("Cached"));
		Object tType = iModel.getOption("ScopeSNType");
		if (sSSNURLType.equals(tType))
		{
			tDefinition.put("P1", getScopeSNValue());
		}
		else if (sSSNPrdURLType.equals(tType))
		{
			// getScopeSNValue returns a new table on each call, so removing "UIFilter" here leaves
			// the model untouched. The UI filter strings are read before the removal and go to
			// "UI"."P1", while "Params" keeps P1 to P4 and ElemType. "P2" (the SPL flag) is copied
			// to "UI" and also stays in "Params".
			Hashtable tValue = (Hashtable)getScopeSNValue();
			Hashtable tUI = new Hashtable();
			tUI.put("P1", tValue.get("UIFilter"));
			tValue.remove("UIFilter");
			tUI.put("P2", tValue.get("P2"));
			
			tDefinition.put("Params", tValue);
			tDefinition.put("UI",tUI);
		}
		else if (sSSNPrdDZType.equals(tType))
		{
			// Same split as the product URL case, but the data-zone value has no P2, so "UI" holds
			// only "P1".
			Hashtable tValue = (Hashtable)getScopeSNValue();
			Hashtable tUI = new Hashtable();
			tUI.put("P1", tValue.get("UIFilter"));
			tValue.remove("UIFilter");
			
			tDefinition.put("Params", tValue);
			tDefinition.put("UI",tUI);
		}
		if (iFormattingOptions != null)
			tDefinition.put("FormattingOptions", iFormattingOptions);
		return tDefinition;
	}

	/**
	 * Updates the component.  Transfers the data from the model to the GUI elements.
	 */
	private void update()
	{
		// Syncs every widget from the model, including the product ones only when they were built,
		// then shows the matching card.
		iCBScopeType.update();
		for (int i = 0; i < iSSNURLCBs.length ; i++) 
			iSSNURLCBs[i].update();
		for (int i = 0; i < iSSNURLTTs.length ; i++) 
			iSSNURLTTs[i].update();
		if (iSSNPrdURLCBs != null)
		{
			for (int i = 0; i < iSSNPrdURLCBs.length ; i++) 
				iSSNPrdURLCBs[i].update();
			for (int i = 0; i < iSSNPrdURLTTs.length ; i++) 
				iSSNPrdURLTTs[i].update();
			iSSNPrdURLSPL.update();
		}
		if (iSSNPrdDZCBs != null)
		{
			for (int i = 0; i < iSSNPrdDZCBs.length ; i++) 
				iSSNPrdDZCBs[i].update();
			for (int i = 0; i < iSSNPrdDZTTs.length ; i++) 
				iSSNPrdDZTTs[i].update();
		}
		updateCard();
	}

	private void updateCard()
	{
		// Maps the scope type to a card name; any type other than the three known ones shows
		// "url".
		Integer tType = (Integer)iModel.getOption("ScopeSNType");
		String tCard = "url";
		if (tType.equals(sSSNURLType))
			tCard = "url";
		else if (tType.equals(sSSNPrdURLType))
			tCard = "prdurl";
		else if (tType.equals(sSSNPrdDZType))
			tCard = "prddz";
		((CardLayout)iScopeCardPanel.getLayout()).show(iScopeCardPanel, tCard);
	}

	/**
	 *	Build the select job URL panel
	 */
	private JPanel buildSelJobURLPanel()
	{
		// Creates one checkbox and one template text per job filter, each bound to the model
		// through that filter's "_enb" and "_val" keys. Checkboxes fill column 0, texts fill the
		// stretched column 1, and one row per filter.
		JPanel tJPnl = new JPanel(new GridBagLayout());
		iSSNURLCBs = new TGC_TCheckBox[sSSNFiltersUrl.length];
		iSSNURLTTs = new TGC_TTemplateText[sSSNFiltersUrl.length];
		for (int i = 0; i < iSSNURLCBs.length ; i++) 
		{
			iSSNURLCBs[i] = new TGC_TCheckBox(iModel, Loc.translate("sn.cap.filt" + sSSNFiltersUrl[i]), getScopeSNCBOption(sSSNFiltersUrl[i]), false);
			iSSNURLTTs[i] = new TGC_TTemplateText(true, iModel, getScopeSNTTOption(sSSNFiltersUrl[i]));
			iSSNURLTTs[i].setAllowHiddenSmartNames(true);
		}
		GridBagConstraints tGBC = new GridBagConstraints();
		tGBC.insets.right = 2;
		tGBC.insets.bottom = 2;
		tGBC.anchor = GridBagConstraints.NORTHWEST;
		for (int i = 0; i < iSSNURLCBs.length ; i++) 
		{
			tGBC.gridy = i;
			tJPnl.add(iSSNURLCBs[i],tGBC);
		}
		tGBC.insets.right = 0;
		tGBC.gridx = 1;
		tGBC.weightx = 1;
		tGBC.fill = GridBagConstraints.HORIZONTAL;	
		for (int i = 0; i < iSSNURLTTs.length ; i++) 
		{
			tGBC.gridy = i;
			tJPnl.add(iSSNURLTTs[i],tGBC);
		}
		// After the loop gridy is still the last filter row, so incrementing it puts the glue one
		// row below the last filter.
		tGBC.gridy++;
		tGBC.weighty = 1;
		tJPnl.add(Box.createGlue(),tGBC);
		return tJPnl;
	}

	/**
	 *	Build the select product URL panel
	 */
	private JPanel buildSelPrdURLPanel()
	{
		// Builds the same two-column filter grid for the product filters, then the SPL checkbox
		// under them. The SPL row spans both columns with a 20-pixel top gap. Its weighty of 1 and
		// fill BOTH take the spare height, so no glue row is needed.
		JPanel tJPnl = new JPanel(new GridBagLayout());
		iSSNPrdURLCBs = new TGC_TCheckBox[sSSNFiltersPrdUrl.length];
		iSSNPrdURLTTs = new TGC_TTemplateText[sSSNFiltersPrdUrl.length];
		for (int i = 0; i < iSSNPrdURLCBs.length ; i++) 
		{
			iSSNPrdURLCBs[i] = new TGC_TCheckBox(iModel, Loc.translate("sn.cap.filt." + sSSNFiltersPrdUrl[i]), getScopeSNPrdURLCBOption(sSSNFiltersPrdUrl[i]), false);
			iSSNPrdURLTTs[i] = new TGC_TTemplateText(true, iModel, getScopeSNPrdURLTTOption(sSSNFiltersPrdUrl[i]));
			iSSNPrdURLTTs[i].setAllowHiddenSmartNames(true);
		}
		iSSNPrdURLSPL = new MultiLineCheckBox(iModel, Loc.translate("sn.cap.spl"), getScopeSNPrdURLCBOption(sSPL), false);
		GridBagConstraints tGBC = new GridBagConstraints();
		tGBC.insets.right = 2;
		tGBC.insets.bottom = 2;
		tGBC.anchor = GridBagConstraints.NORTHWEST;
		for (int i = 0; i < iSSNPrdURLCBs.length ; i++) 
		{
			tGBC.gridy = i;
			tJPnl.add(iSSNPrdURLCBs[i],tGBC);
		}
		tGBC.insets.right = 0;
		tGBC.gridx = 1;
		tGBC.weightx = 1;
		tGBC.fill = GridBagConstraints.HORIZONTAL;	
		for (int i = 0; i < iSSNPrdURLTTs.length ; i++) 
		{
			tGBC.gridy = i;
			tJPnl.add(iSSNPrdURLTTs[i],tGBC);
		}
		tGBC.gridx = 0;
		tGBC.weightx = 0;
		tGBC.fill = GridBagConstraints.BOTH;
		tGBC.gridy++;
		tGBC.gridwidth = 2;
		tGBC.weighty = 1;
		tGBC.insets.top = 20;
		tJPnl.add(iSSNPrdURLSPL,tGBC);
		return tJPnl;
	}

	/**
	 *	Build the select product data zone panel
	 */
	private JPanel buildSelPrdDZPanel()
	{
		JPanel tJPnl = new JPanel(new GridBagLayout());
		// Reuses the product filter list but the data-zone prefix, so these options are kept apart
		// from the product URL ones with the same filter names.
		iSSNPrdDZCBs = new TGC_TCheckBox[sSSNFiltersPrdUrl.length];
		iSSNPrdDZTTs = new TGC_TTemplateText[sSSNFiltersPrdUrl.length];
		for (int i = 0; i < iSSNPrdDZCBs.length ; i++) 
		{
			iSSNPrdDZCBs[i] = new TGC_TCheckBox(iModel, Loc.translate("sn.cap.filt." + sSSNFiltersPrdUrl[i]), getScopeSNPrdDZCBOption(sSSNFiltersPrdUrl[i]), false);
			iSSNPrdDZTTs[i] = new TGC_TTemplateText(true, iModel, getScopeSNPrdDZTTOption(sSSNFiltersPrdUrl[i]));
			iSSNPrdDZTTs[i].setAllowHiddenSmartNames(true);
		}
		GridBagConstraints tGBC = new GridBagConstraints();
		tGBC.insets.right = 2;
		tGBC.insets.bottom = 2;
		tGBC.anchor = GridBagConstraints.NORTHWEST;
		for (int i = 0; i < iSSNPrdDZCBs.length ; i++) 
		{
			tGBC.gridy = i;
			tJPnl.add(iSSNPrdDZCBs[i],tGBC);
		}
		tGBC.insets.right = 0;
		tGBC.gridx = 1;
		tGBC.weightx = 1;
		tGBC.fill = GridBagConstraints.HORIZONTAL;	
		for (int i = 0; i < iSSNPrdDZTTs.length ; i++) 
		{
			tGBC.gridy = i;
			tJPnl.add(iSSNPrdDZTTs[i],tGBC);
		}
		tGBC.gridy++;
		tGBC.weighty = 1;
		tJPnl.add(Box.createGlue(),tGBC);
		return tJPnl;
	}

	// some getters

	private String getScopeSNCBOption(String aFilter)
	{
		// Example: filter "OrderId" gives "SSN_URLOrderId_enb"; the matching text key at 491 is
		// "SSN_URLOrderId_val".
		return sSSNURLPrfx + aFilter + "_enb";
	}

	private String getScopeSNTTOption(String aFilter)
	{
		return sSSNURLPrfx + aFilter + "_val";
	}

	/**
	 * Also used with "SPL", giving the key "SSN_PrdURLSPL_enb" for the multi-line checkbox.
	 */
	private String getScopeSNPrdURLCBOption(String aFilter)
	{
		return sSSNPrdURLPrfx + aFilter + "_enb";
	}

	private String getScopeSNPrdURLTTOption(String aFilter)
	{
		return sSSNPrdURLPrfx + aFilter + "_val";
	}

	/**
	 * Example: "PartName" gives "SSN_PrdDZPartName_enb", apart from "SSN_PrdURLPartName_enb".
	 */
	private String getScopeSNPrdDZCBOption(String aFilter)
	{
		return sSSNPrdDZPrfx + aFilter + "_enb";
	}

	private String getScopeSNPrdDZTTOption(String aFilter)
	{
		return sSSNPrdDZPrfx + aFilter + "_val";
	}

	private String getScopeSNMethod()
	{
		// Returns null when ScopeSNType matches none of the three types.
		String tMeth = null;
		Object tType = iModel.getOption("ScopeSNType");
		if (sSSNURLType.equals(tType))
			tMeth = sSSNURLMeth;
		else if (sSSNPrdURLType.equals(tType))
			tMeth = sSSNPrdURLMeth;
		else if (sSSNPrdDZType.equals(tType))
			tMeth = sSSNPrdDZMeth;
		return tMeth;
	}

	private void setScopeSNMethod(String aMeth)
	{
		// Any unrecognized method name falls back to the job URL type.
		Integer tType = sSSNURLType;
		if (sSSNURLMeth.equals(aMeth))
			tType = sSSNURLType;
		else if (sSSNPrdURLMeth.equals(aMeth))
			tType = sSSNPrdURLType;
		else if (sSSNPrdDZMeth.equals(aMeth))
			tType = sSSNPrdDZType;
		iModel.setOption("ScopeSNType", tType);
	}

	private Object getDefaultScopeSNValue()
	{
		// For an unknown type this returns a plain Object, which no branch of setScopeSNValue
		// accepts, so nothing is loaded.
		Object tValue = new Object();
		Object tType = iModel.getOption("ScopeSNType");
		if (sSSNURLType.equals(tType))
		{
			// Each filter is written disabled with empty text and followed by the separator,
			// giving "0OrderId=&@&0SubOrderId=&@&…". The result ends with "1orderby=-CreationDate"
			// and no trailing separator.
			StringBuffer tSBuf = new StringBuffer(100);
			for (int i=0; i < sSSNFiltersUrl.length; i++) 
			{
				tSBuf.append("0");
				tSBuf.append(sSSNFiltersUrl[i]);
				tSBuf.append("=");
				tSBuf.append(iSSNSep);
			}
			tSBuf.append("1");
			tSBuf.append(sSSNOrderBy);
			tSBuf.append("=");
			tSBuf.append("-CreationDate");
			tValue = tSBuf.toString();
		}
		else if (sSSNPrdURLType.equals(tType))
		{
			// "P1" lists one disabled, empty entry per product filter, such as "0ProductID=". "P2"
			// = TRUE switches SPL on by default.
			Hashtable tVal = new Hashtable();
			Vector tP1 = new Vector();
			for (int i=0; i < sSSNFiltersPrdUrl.length; i++) 
			{
				StringBuffer tSBuf = new StringBuffer();
				tSBuf.append("0");
				tSBuf.append(sSSNFiltersPrdUrl[i]);
				tSBuf.append("=");
				tP1.addElement(tSBuf.toString());
			}
			tVal.put("P1",tP1);
			tVal.put("P2",Boolean.TRUE);
			tValue = tVal;
		}
		else if (sSSNPrdDZType.equals(tType))
		{
			// The same "P1" list as the product URL default, but with no "P2", since the data-zone
			// type has no SPL option.
			Hashtable tVal = new Hashtable();
			Vector tP1 = new Vector();
			for (int i=0; i < sSSNFiltersPrdUrl.length; i++) 
			{
				StringBuffer tSBuf = new StringBuffer();
				tSBuf.append("0");
				tSBuf.append(sSSNFiltersPrdUrl[i]);
				tSBuf.append("=");
				tP1.addElement(tSBuf.toString());
			}
			tVal.put("P1",tP1);
			tValue = tVal;
		}
		return tValue;
	}

	private Object getScopeSNValue()
	{
		// A missing flag counts as disabled and missing text as empty. Each job filter is packed
		// as flag digit, name, "=", text and separator. Example: OrderId enabled with "123" gives
		// "1OrderId=123&@&0SubOrderId=&@&…".
		Object tValue = new Object();
		Object tType = iModel.getOption("ScopeSNType");
		if (sSSNURLType.equals(tType))
		{
			StringBuffer tSBuf = new StringBuffer(100);
			for (int i=0; i < sSSNFiltersUrl.length; i++) 
			{
				Boolean tCB = (Boolean)iModel.getOption(getScopeSNCBOption(sSSNFiltersUrl[i]));
				if (tCB == null)
					tCB = Boolean.FALSE;
				String tTT = (String)iModel.getOption(getScopeSNTTOption(sSSNFiltersUrl[i]));
				if (tTT == null)
					tTT = "";
				tSBuf.append(tCB.booleanValue() ? "1" : "0");
				tSBuf.append(sSSNFiltersUrl[i]);
				tSBuf.append("=");
				tSBuf.append(tTT);
				tSBuf.append(iSSNSep);
			}
			String tS = tSBuf.toString();

			// With OrderId enabled the string contains "1OrderId=", so it sorts by
			// "-OrderId,-SubOrderId"; otherwise it sorts by "-CreationDate". The orderby entry is
			// always enabled and, unlike the default, ends with a separator.
			String tSortCol = null; 
			// sort by order id when the order id filter is enabled
			if (tS.indexOf("1OrderId=") >= 0)
				tSortCol = "-OrderId,-SubOrderId";
			else 
			{
				tSortCol = "-CreationDate";
			}

			tSBuf.append("1");
			tSBuf.append(sSSNOrderBy);
			tSBuf.append("=");
			tSBuf.append(tSortCol);
			tSBuf.append(iSSNSep);
			tValue = tSBuf.toString();
		}
		else if (sSSNPrdURLType.equals(tType))
		{
			// Two parallel vectors, one entry per product filter in list order. "UIFilter" keeps
			// every flag and text for the editor. "P1" holds the text only where the filter is
			// enabled and null elsewhere. Example: only ProductName enabled with "abc" gives P1 =
			// [null, "abc", null, …] and UIFilter = ["0ProductID=", "1ProductName=abc", …].
			Hashtable tVal = new Hashtable();
			Vector tP1 = new Vector();
			Vector tUIFilter = new Vector();
			for (int i=0; i < sSSNFiltersPrdUrl.length; i++) 
			{
				Boolean tCB = (Boolean)iModel.getOption(getScopeSNPrdURLCBOption(sSSNFiltersPrdUrl[i]));
				if (tCB == null)
					tCB = Boolean.FALSE;
				String tTT = (String)iModel.getOption(getScopeSNPrdURLTTOption(sSSNFiltersPrdUrl[i]));
				if (tTT == null)
					tTT = "";
				StringBuffer tSBuf = new StringBuffer();
				tSBuf.append(tCB.booleanValue() ? "1" : "0");
				tSBuf.append(sSSNFiltersPrdUrl[i]);
				tSBuf.append("=");
				tSBuf.append(tTT);
				tUIFilter.addElement(tSBuf.toString());
				
				// Exactly one element is added per iteration, so slot i exists when setElementAt
				// replaces it.
				tP1.addElement(null);
				if (tCB.booleanValue())
					tP1.setElementAt(tTT, i);
			}
			// A missing SPL flag is taken as TRUE, matching the default value.
			Boolean tSPL = (Boolean)iModel.getOption(getScopeSNPrdURLCBOption(sSPL));
			if (tSPL == null)
				tSPL = Boolean.TRUE;
			tVal.put("P1",tP1);
			tVal.put("P2",tSPL);
			tVal.put("P3","<jobid/>");
			tVal.put("P4","<filespec/>");
			tVal.put("ElemType","product");
			tVal.put("UIFilter",tUIFilter);
			tValue = tVal;
		}
		else if (sSSNPrdDZType.equals(tType))
		{
			// Same packing as the product URL case, but without P2, P3 or P4.
			Hashtable tVal = new Hashtable();
			Vector tP1 = new Vector();
			Vector tUIFilter = new Vector();
			for (int i=0; i < sSSNFiltersPrdUrl.length; i++) 
			{
				Boolean tCB = (Boolean)iModel.getOption(getScopeSNPrdDZCBOption(sSSNFiltersPrdUrl[i]));
				if (tCB == null)
					tCB = Boolean.FALSE;
				String tTT = (String)iModel.getOption(getScopeSNPrdDZTTOption(sSSNFiltersPrdUrl[i]));
				if (tTT == null)
					tTT = "";
				StringBuffer tSBuf = new StringBuffer();
				tSBuf.append(tCB.booleanValue() ? "1" : "0");
				tSBuf.append(sSSNFiltersPrdUrl[i]);
				tSBuf.append("=");
				tSBuf.append(tTT);
				tUIFilter.addElement(tSBuf.toString());
				
				tP1.addElement(null);
				if (tCB.booleanValue())
					tP1.setElementAt(tTT, i);
			}
			tVal.put("P1",tP1);
			tVal.put("ElemType","product");
			tVal.put("UIFilter",tUIFilter);
			tValue = tVal;
		}
		return tValue;
	}

	private void setScopeSNValue(Object aValue)
	{
		// Null loads the default for the current type. The value's class must match the type, a
		// String for job URL or a Hashtable for the product types; otherwise no option changes.
		if (aValue == null)
			aValue = getDefaultScopeSNValue();
		Object tType = iModel.getOption("ScopeSNType");
		if (sSSNURLType.equals(tType) && (aValue instanceof String))
		{
			String tS = (String)aValue;
			// String.split drops trailing empty strings, so a trailing separator adds no entry.
			// Entries with no '=', or with '=' first, are skipped.
			String[] tFilter = tS.split(iSSNSep);
			for (int i = 0; i < tFilter.length; i++)
			{
				int tSep = tFilter[i].indexOf('=');
				if ((tSep > 0) && (tSep < tFilter[i].length()))
				{
					// Example: "1OrderId=123" gives enable flag '1', name "OrderId" and text
					// "123". Any first character other than '0' counts as enabled. An entry like
					// "1orderby=-CreationDate" also sets options, though no widget shows them.
					char tEnb = tFilter[i].charAt(0);
					String tName = tFilter[i].substring(1, tSep);
					String tVal = "";
					// When '=' is the last character, the text stays empty instead of calling
					// substring past the end.
					if (tSep < (tFilter[i].length() - 1))
					{
						tVal = tFilter[i].substring(tSep + 1);
					}
					iModel.setOption(getScopeSNCBOption(tName), (tEnb == '0') ? Boolean.FALSE : Boolean.TRUE);
					iModel.setOption(getScopeSNTTOption(tName), tVal);
				}
			}
		}
		else if (sSSNPrdURLType.equals(tType) && (aValue instanceof Hashtable))
		{
			Hashtable tValue = (Hashtable)aValue;
			// A table missing either P1 or P2 is replaced as a whole by the defaults, so a partial
			// value never half-loads.
			if (!tValue.containsKey("P1") || !tValue.containsKey("P2"))
				tValue = (Hashtable)getDefaultScopeSNValue();
			Vector tFilter= (Vector)tValue.get("P1");
			for (int i = 0; i < tFilter.size(); i++)
			{
				String tVal = (String)tFilter.elementAt(i);
				int tSep = tVal.indexOf('=');
				if ((tSep > 0) && (tSep < tVal.length()))
				{
					char tEnb = tVal.charAt(0);
					String tName = tVal.substring(1, tSep);
					String tText = "";
					if (tSep < (tVal.length() - 1))
						tText = tVal.substring(tSep + 1);
					iModel.setOption(getScopeSNPrdURLCBOption(tName), (tEnb == '0') ? Boolean.FALSE : Boolean.TRUE);
					iModel.setOption(getScopeSNPrdURLTTOption(tName), tText);
				}
			}

			// The SPL option takes P2 exactly as stored; the multi-line checkbox's toggle expects
			// a Boolean there.
			iModel.setOption(getScopeSNPrdURLCBOption(sSPL), tValue.get("P2"));
		}
		else if (sSSNPrdDZType.equals(tType) && (aValue instanceof Hashtable))
		{
			Hashtable tValue = (Hashtable)aValue;
			// Only P1 is required here, since data-zone values carry no P2.
			if (!tValue.containsKey("P1"))
				tValue = (Hashtable)getDefaultScopeSNValue();
			Vector tFilter= (Vector)tValue.get("P1");
			for (int i = 0; i < tFilter.size(); i++)
			{
				String tVal = (String)tFilter.elementAt(i);
				int tSep = tVal.indexOf('=');
				if ((tSep > 0) && (tSep < tVal.length()))
				{
					char tEnb = tVal.charAt(0);
					String tName = tVal.substring(1, tSep);
					String tText = "";
					if (tSep < (tVal.length() - 1))
						tText = tVal.substring(tSep + 1);
					iModel.setOption(getScopeSNPrdDZCBOption(tName), (tEnb == '0') ? Boolean.FALSE : Boolean.TRUE);
					iModel.setOption(getScopeSNPrdDZTTOption(tName), tText);
				}
			}
		}
	}

	/**
	 * Event handler class for OPTION_CHANGE events.
	 */
	private class OptionChangeHandler implements TGF_IOptionChangeListener
	{
		//**************************************************************
		// Event handler methods
		//**************************************************************

		/**
		 * Handles OPTION_CHANGE events
		 */
		public void optionChange(TGF_TOptionChangeEvent event) 
		{
			// Any exception from updateCard is printed and swallowed, so the "definition" property
			// change below still fires on each option change.
			try
			{
				// change scope panel

				if ("ScopeSNType".equals(event.getOptionName()))
					PL_TSNSystemValuePanel.this.updateCard();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// fire property change
			
			PL_TSNSystemValuePanel.this.firePropertyChange("definition", null,PL_TSNSystemValuePanel.this.getDefinition());
		}
	} 

	/**
	 * Enchance multiline checkbox 
	 */
	private class MultiLineCheckBox extends JPanel
	{
		/**
		 * A checkbox with empty text beside a multi-line label, so long text can wrap; clicks on
		 * the label also toggle the bound option.
		 */
		private TGC_TCheckBox iCB;
		private EG_TMultiLineLabel iLabel;
		/**
		 * Set and cleared by mouseEntered and mouseExited to record whether the pointer is
		 * currently over the checkbox or the label.
		 */
		private boolean iInsideCB = false;
		private boolean iInsideLabel = false;
		
		/**
		 * Holds the model passed in; inside this class it hides the outer panel's iModel field.
		 */
		private TGF_IOptions iModel;
		private String iOptionKey;
		
		public MultiLineCheckBox(TGF_IOptions aModel, String aText, String aOptionKey, boolean aEnabledByDefault)
		{
			this.setLayout(new GridBagLayout());
			iCB = new TGC_TCheckBox(aModel, "", aOptionKey, aEnabledByDefault);
			iLabel = new EG_TMultiLineLabel(aText);
			iLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			iLabel.setFocusable(false);
			iLabel.setDragEnabled(false);

			iCB.addMouseListener(new MouseHandler());
			iLabel.addMouseListener(new MouseHandler());

			GridBagConstraints tGBC = new GridBagConstraints();
			tGBC.anchor = GridBagConstraints.NORTHWEST;
			add(iCB,tGBC);
			tGBC.gridx = 1;
			tGBC.weightx = 1;
			tGBC.fill  = GridBagConstraints.HORIZONTAL;
			add(iLabel,tGBC);	
			
			iModel = aModel;
			iOptionKey = aOptionKey;
		}
		
		/**
		 * Only the checkbox reflects model state; the label text is fixed at construction.
		 */
		public void update()
		{
			iCB.update();
		}
		
		private class MouseHandler extends MouseAdapter
		{
			public void mouseReleased (MouseEvent aEvent)
			{
				// Only the left button toggles.
				if (aEvent.getButton() != MouseEvent.BUTTON1) 
					return;

				// A release reported by the checkbox toggles here only when the pointer is over
				// the label. A release reported by the label toggles when the pointer is over
				// either part.
				if (aEvent.getSource().equals(iCB))
				{
					if (iInsideLabel)
						inverse();
				}
				else if (iInsideLabel || iInsideCB)
				{
					inverse();
				}
			}
			
			public void mouseEntered (MouseEvent aEvent)
			{
				if (aEvent.getSource().equals(iCB))
					iInsideCB = true;
				else
					iInsideLabel = true;
			}

			public void mouseExited (MouseEvent aEvent)
			{
				if (aEvent.getSource().equals(iCB))
					iInsideCB = false;
				else
					iInsideLabel = false;
			}

			@Override
			public void mousePressed(MouseEvent aEvent)
			{
				// The label is not focusable, so pressing it moves focus to the checkbox instead.
				if (aEvent.getSource().equals(iLabel))
					iCB.requestFocus();
			}
			
			private void inverse()
			{
				// Flips the stored Boolean and then refreshes the checkbox to show it. This
				// expects a non-null Boolean, which the constructor's defaults supply as TRUE.
				Boolean tVal = (Boolean)iModel.getOption(iOptionKey);
				iModel.setOption(iOptionKey, tVal.booleanValue() ? Boolean.FALSE : Boolean.TRUE);
				iCB.update();
			}
		}
	}
}
