/*
 * Builds the job-creation options editor as a tabbed pane with four tabs: job information,
 * customer, job parameters and template. Nearly every widget is created with the shared
 * JC_TOptionsModel and an option key. PrepareForAction must run first, because it creates the
 * widgets that update(), launch() and the listeners dereference. update() copies model values into
 * the widgets and refreshes which controls are enabled. launch() writes back the values that are
 * not tied to a single key, and merges the public parameters of a follow-up ticket into the job
 * ticket. PCL1 reacts to model property changes, and BGFree detaches the listeners added to the
 * model.
 */
package com.ralletor.bg.core.server.elm.job.task.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TCustomerWrapper;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameterGroup;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.customer.CU_TSelectionDialog;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TCopyFromPanel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels.PL_TCateg;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCSRSelector;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TCat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTicketComboBox;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_TTextFieldFormatter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITicketProxy;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TTicketMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * This panel is used for option definition in the job creation application.
 */
public class JC_TOptionsPanel
extends TGF_TAbstractOptionsPanel
implements BG_IFreeable
{	
    
	//Localization
	static
	{
		// Any Throwable from registering the localization database is swallowed, so a failure here
		// never stops the class from initializing.
		try
		{
			Loc.addDatabase("jobcreation");
		}
		catch(Throwable any)
		{
		}
	}
	
    //constants - JF=Job Field
    private static final int sJFOrderId = 0;
    private static final int sJFSubOrderId = 1;
    private static final int sJFName = 2;
    private static final int sJFDescription = 3;
    private static final int sJFDueDate = 4;
    private static final int sJFProjectId = 5;
    
    /**
     * The sJF index constants are positions in this array and in iJobFields and jobLabels, so the
     * order of the keys must match them; for example, sJFDueDate = 4 selects "job.due".
     */
    private static final String[] sJFields = {
    		"job.orderid",    //"Order ID"
    		"job.suborderid", //"Sub ID"
    		"job.name",        //"Job Name"
    		"job.description", //"Job Description"
    		"job.due",         //"Due date"
    		"job.projectid"    //"Project ID"
    		};
    
    //constants - CF=Customer Field
    private static final int sCFId = 0;
    private static final int sCFName = 1;
    private static final int sCFDesc = 2;
    private static final int sCFJobRef = 3;
    
    /**
     * The sCF constants index this array the same way; AL1 uses them to write the chosen
     * customer's ID, name and description.
     */
    private static final String[] sCFields = {
    		"job.customer",        //"Customer ID"
    		"cust.name",           //"Customer Name"
    		"cust.desc",           //"Customer Description"
    		"job.customerref"		 //"Customer Reference"
    		};
    
    /**
     * Each slot stays null until PrepareForAction builds the tabs, so calling update() earlier
     * would throw a NullPointerException on the first element.
     */
    private TGC_TTemplateText [] iJobFields = new TGC_TTemplateText[sJFields.length];
    private TGC_TTemplateText [] iCusFields = new TGC_TTemplateText[sCFields.length];
    
    private TGC_TCheckBox iCBApplyTempl;
                                      
    private TGC_TTemplateText iTemplField;
    
	private PL_TCopyFromPanel iCopyFromPanel;	
	
	/**
	 * Holds the three built-in category combos first, then any extra categories; index i is tied
	 * to JC_TOptionsModel.sOptionCat[i], so that array needs at least as many entries.
	 */
	private TGC_TSmartCombo[] iCat1;
	private BG_TBG_TURL iLocation;
	private PL_TCSRSelector iCSRSelector;
	
	/**
	 * Kept so that BGFree can remove exactly the listener instance that the constructor added.
	 */
	private PropertyChangeListener iPCL1;
	
	private TGC_TCheckBox  iJPCBFromXML;
	
	private TGC_TRadioGroup2  iJPRG;
	
	/**
	 * Index 0 is the element-by-name field and index 1 the XPath field, matching the radio values
	 * NAME and XPATH at the same indexes.
	 */
	private TGC_TTextField[] iJPXMLElBy = new TGC_TTextField[2];
	
	private TGC_TCheckBox  iLaunchTaskEnabled;
	
	private TGC_TComboBox  iTaskCombo;
	
	private TGC_TTicketComboBox  iTicketCombo;
    
	private TGC_TListTable iParamsTab;
	private SN_TModel      iTemplateModel;
	/**
	 * Characters refused in the parameter entry dialog; the job, customer and template fields
	 * refuse only the tab character.
	 */
	private char[]         iTemplateIllegalCharacterSet = new char[] {'?','"','|','\n','\t'};
	
	
	/**
	 * Constructor.
	 */
	public JC_TOptionsPanel()
	{
		// The model is created here and handed to the superclass; the cast on the next line relies
		// on getModel returning that same object.
		super(new JC_TOptionsModel());
		JC_TOptionsModel model = (JC_TOptionsModel)this.getModel();
		iPCL1 = new PCL1();
		// The listener is active from construction on, but its handlers dereference fields that
		// Build creates, so a matching property change before PrepareForAction would meet null
		// fields.
		model.addPropertyChangeListener(iPCL1);
	}
	
	
	/**
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel#PrepareForAction()
	 */
	public void PrepareForAction()
	{
		// Must run before update() or launch(), both of which use widgets created only by Build.
		Build();
	}
	
	
	/**
	 * Builds this panel.
	 */
	private void Build()
	{
		// Created first because BuildParTab's cell renderers and the parameter entry dialog both
		// use iTemplateModel.
		iTemplateModel = new SN_TModel( ((JC_TOptionsModel)this.getModel()).GetTName1() );
		JPanel lTabInfo = BuildJobTab();
		JPanel lTabCus = BuildCusTab();
		JPanel lTabPar = BuildParTab();
		JPanel lTabTem = BuildTemplPanel();
		// the automation controls are built but not shown as a tab
		JPanel lTabAut = null;
		// Still called because it creates iLaunchTaskEnabled, iTaskCombo and iTicketCombo, which
		// update() and RecallAutomationPanel use; the panel it returns is dropped.
		BuildAutomationPanel();
		JTabbedPane lTabbedPane = new JTabbedPane( );
		
		lTabbedPane.setBorder(new EmptyBorder(8,0,0,0));
		lTabbedPane.addTab(Loc.translate("pilot2.jobcreation.info.title") , lTabInfo);
		lTabbedPane.addTab(Loc.translate("pl.name.CUSTOMER")       , lTabCus);
		lTabbedPane.addTab(Loc.translate("plp.lab.PARAMS")         , lTabPar);
		lTabbedPane.addTab(Loc.translate("jc.tab.templ")           , lTabTem);
		
		if (null != lTabAut)
		{
			lTabbedPane.addTab(Loc.translate("jc.tab.auto") , lTabAut);
		}
		
		// One cell with both weights at 1 and fill BOTH, so the tabbed pane takes all the space of
		// this panel.
		this.setLayout(new GridBagLayout());
        GridBagConstraints cons = new GridBagConstraints();
        cons.weightx = 1.0;
        cons.weighty = 1.0;
        cons.fill = GridBagConstraints.BOTH;
        cons.gridx = 1;
        cons.gridy = 1;
        this.add(lTabbedPane,cons);
	}// end of Build()
	
	
	/**
	 * Builds the tab-sheet containing the fields related to the information of the job.
	 */
	private JPanel BuildJobTab()
	{
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
		T_TName template = jobOptions.GetTName1();
		char[] illegalChars = new char[] {'\t'};
		
		for (int i=0; i < iJobFields.length; i++)
		{
			// Field i edits option key sJFields[i], and all job fields share the template and
			// reject only tab.
			iJobFields[i] = new TGC_TTemplateText(true, jobOptions, sJFields[i]);
			iJobFields[i].setTemplate(template);
			((TGC_TTemplateText)iJobFields[i]).setIllegalCharacterSet(illegalChars);
		}
		((TGC_TTemplateText)iJobFields[sJFDueDate]).getSNField().setToolTipText(Loc.translate("jc.tt.due"));
			
		// Labels are filled in sJF index order so that setLabelFor below ties each label to the
		// field at the same index.
		TGC_TLabel[] jobLabels = new TGC_TLabel[iJobFields.length];
		jobLabels[sJFOrderId]     = new TGC_TLabel(Loc.translate("p.col.ordernr")    + ":", SwingConstants.RIGHT);
		jobLabels[sJFSubOrderId]  = new TGC_TLabel(Loc.translate("p.col.subordernr") + ":", SwingConstants.RIGHT);
		jobLabels[sJFName]        = new TGC_TLabel(Loc.translate("p.col.jobname")    + ":", SwingConstants.RIGHT);
		jobLabels[sJFDescription] = new TGC_TLabel(Loc.translate("p.col.description")+ ":", SwingConstants.RIGHT);
		jobLabels[sJFDueDate]     = new TGC_TLabel(Loc.translate("p.col.duedate")    + ":", SwingConstants.RIGHT);
		jobLabels[sJFProjectId]   = new TGC_TLabel(Loc.translate("p.col.projectid")  + ":", SwingConstants.RIGHT);
        for (int i=0; i< jobLabels.length; i++)
        {
        	jobLabels[i].setLabelFor(iJobFields[i]);
        }
		// Collects the non-null entries of PL_TCateg's iCats; for example {a, null, b} yields a
		// two-element array, while an all-null or missing array leaves mCats null.
		PL_TCat[] mCats = null;
		{
		   PL_TCateg categ1         = new PL_TCateg(false);
		   if (   null != categ1.iCats)
		   {
			   ArrayList lLi = new ArrayList(categ1.iCats.length + 1);
			   for (int i=0; i < categ1.iCats.length; i++)
			   {
			   		if (null != categ1.iCats[i])
			   		{
			   			lLi.add(categ1.iCats[i]);
			   		}
			   }
			   if (  0 < lLi.size() )
			   {
			   		mCats = new PL_TCat[lLi.size()];
			   		lLi.toArray(mCats);
			   }
		   }
		}		
		//
		int len = (null != mCats ? mCats.length : 0);
		// Three fixed categories (CAT1 to CAT3) plus the extras; with two extra categories, five
		// smart combos are built.
		iCat1 = new TGC_TSmartCombo[3 + len];
		PL_TCat[] allCats   = new PL_TCat[iCat1.length];
		JComboBox[] cCombos = new JComboBox[iCat1.length];
		JButton[] cButtons  = new JButton[iCat1.length];
		JLabel[] cLabels   = new JLabel[iCat1.length];
		String lCat1Name = Loc.translate("pilot2.label.category");
		String lCat2Name = PL_TCat.GetCustomName("Cat2","p.lab.custom1name","p.lab.custom1");
		String lCat3Name = PL_TCat.GetCustomName("Cat3","p.lab.custom2name","p.lab.custom2");
		allCats[0] = new PL_TCat("CAT1", lCat1Name, Loc.translate("p.but.cat"));
		allCats[1] = new PL_TCat("CAT2", lCat2Name, Loc.translate("p.but.manage"));
		allCats[2] = new PL_TCat("CAT3", lCat3Name, Loc.translate("p.but.manage"));
		if (0 < len)
		{
			for (int i=0; i < len; i++)
			{
				allCats[3 + i] = mCats[i];
			}
		}
		for (int i=0; i < allCats.length; i++)
		{
			// The PL_TCat combo serves only as a source of items; ExtrModelFrom copies its model
			// into the Vector and String array given to the smart combo.
			cCombos[i] = allCats[i].GetCombo();
			cButtons[i] = allCats[i].GetBtn();
			cLabels[i] = new TGC_TLabel(allCats[i].GetLab().getText(), SwingConstants.RIGHT);
				Object[] lO = ExtrModelFrom(cCombos[i].getModel());
				iCat1[i] = new TGC_TSmartCombo(jobOptions, JC_TOptionsModel.sOptionCat[i], (Vector)lO[0], (String[])lO[1], template);
			cLabels[i].setLabelFor(iCat1[i]);
		}	
			
		JLabel locationLabel = new JLabel(Loc.translate("pilot2.lab.LOCATION"), SwingConstants.RIGHT);
		iLocation = new BG_TBG_TURL(true, false, true, false);
		iLocation.SetDirOnly(true);
		try
		{
			// A failure to enable template support is printed and ignored, so the tab is still
			// built.
			iLocation.allowTemplate(jobOptions.GetTName2());	
		}
		catch(Exception any)
		{
			any.printStackTrace();
		}
		// jobOptions listens to location changes; BGFree removes this registration.
		iLocation.AddOutputSpecChangeListener(jobOptions);
		
		JPanel tabInfo = new JPanel(new GridBagLayout());
		tabInfo.setBorder(new EmptyBorder(10,10,10,10));
		
		// Column 0 holds right-aligned labels and column 1 the fields; with three categories the
		// rows are job fields 0 to 5, categories 6 to 8, yNextLab = 9 left empty, location at 10
		// and the filler at 11.
		GridBagConstraints cons = new GridBagConstraints();
		cons.gridx = 0;
		cons.insets.bottom += 3;
		cons.anchor = GridBagConstraints.EAST;
		for (int i=0; i < jobLabels.length; i++) 
		{
			// The extra 25 pixels are added before the due-date row and removed right after it, so
			// only that row gets the gap that separates it from the category rows.
			if (sJFDueDate == i) {cons.insets.bottom += 25;}
			cons.gridy = i;
			tabInfo.add(jobLabels[i], cons);
	    	if (sJFDueDate == i) {cons.insets.bottom -= 25;}
			
		}// end of for
		for (int i=0; i < iCat1.length; i++)
		{
			// gridy continues from 5, the last value the job-label loop set, so the first category
			// lands on row 6.
			cons.gridy++;
			tabInfo.add(cLabels[i], cons);
		}
		// With three categories cons.gridy is 8 here, giving yNextLab = 9 and the location row at
		// 10.
		int yNextLab = cons.gridy + 1;
		
		cons.insets.top += 25;
		cons.gridy = yNextLab + 1;
		tabInfo.add(locationLabel, cons);
		cons.insets.top -= 25;
		
		cons.gridx = 1;
		cons.insets.left += 7;
		cons.weightx = 1.0;
		cons.fill    = GridBagConstraints.HORIZONTAL;
		for (int i=0; i < iJobFields.length; i++)
		{
			if (sJFDueDate == i) {cons.insets.bottom += 25;}
			cons.gridy = i;
			tabInfo.add(iJobFields[i], cons);
			if (sJFDueDate == i) {cons.insets.bottom -= 25;}
		}// end of for
		// The field loop also ends at gridy 5, so each category combo lands on the same row as its
		// label.
		for (int i=0; i < iCat1.length; i++)
		{
			cons.gridy++;
			tabInfo.add(iCat1[i], cons);
		}
		cons.insets.top += 25;
		cons.gridy = yNextLab + 1;
		tabInfo.add(iLocation, cons);
		cons.insets.top -= 25;
		
		cons.gridx = 0;
		cons.weightx = 1.0;
		cons.gridwidth = 2;
		cons.gridy = yNextLab;
		cons.weighty = 1.0;
		cons.fill = GridBagConstraints.BOTH;
		cons.gridy = yNextLab + 2;
		// The filler takes weighty 1 and spans both columns, pushing all rows to the top of the
		// tab.
		tabInfo.add(new JPanel(), cons);
				
		return tabInfo;
	}// end of BuildJobTab()
	
	
	/**
	 * Builds the tab-sheet containing the fields related to the customer of the job.
	 */
	private JPanel BuildCusTab()
	{
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
		T_TName template = jobOptions.GetTName1();
		char[] illegalChars = new char[] {'\t'};
		
		for (int i=0; i < iCusFields.length; i++)
		{
			iCusFields[i]=new TGC_TTemplateText(true, jobOptions, sCFields[i]);	
			iCusFields[i].setTemplate(template);
			((TGC_TTemplateText)iCusFields[i]).setIllegalCharacterSet(illegalChars);
		}
		
		TGC_TLabel[] cusLabels = new TGC_TLabel[iCusFields.length];
		// Maps each customer field to its grid row; the customer reference is put on row 4,
		// leaving row 3 empty.
		int[] yCusLabel        = new int[iCusFields.length];
		cusLabels[0] = new TGC_TLabel(Loc.translate("p.lab.cusid"	) , SwingConstants.RIGHT);
		yCusLabel[0] = 0;
		cusLabels[1] = new TGC_TLabel(Loc.translate("p.lab.cusnam"	) , SwingConstants.RIGHT);
		yCusLabel[1] = 1;
		cusLabels[2] = new TGC_TLabel(Loc.translate("p.lab.cusdesc") , SwingConstants.RIGHT);
		yCusLabel[2] = 2;
		cusLabels[3] = new TGC_TLabel(Loc.translate("p.lab.custref" ) , SwingConstants.RIGHT);
		yCusLabel[3] = 4;
		for (int i=0; i < cusLabels.length; i++)
		{
			cusLabels[i].setLabelFor(iCusFields[i]);
		}
		iCSRSelector = new PL_TCSRSelector(template, GridBagConstraints.EAST, false);
		
		JButton cusBtn = new JButton(Loc.translate("p.but.cust"));
		cusBtn.setActionCommand("Customer");
		// AL1 reacts to the "Customer" command by opening the customer chooser.
		cusBtn.addActionListener(new AL1());
		
		JPanel tabCus = new JPanel(new GridBagLayout());
		tabCus.setBorder(new EmptyBorder(10,10,10,10));
		
		GridBagConstraints cons = new GridBagConstraints();
		cons.gridx = 0;
		cons.insets.bottom += 3;
		cons.anchor = GridBagConstraints.EAST;
		// Description and reference rows get an extra 25-pixel bottom gap, added and removed
		// around each of them.
		for(int i=0; i < cusLabels.length; i++) 
		{
			if (sCFDesc == i || sCFJobRef == i)
			{
				cons.insets.bottom += 25;
			}
			cons.gridy = yCusLabel[i];
			tabCus.add(cusLabels[i], cons);
	    	if (sCFDesc == i || sCFJobRef == i)
	    	{
	    		cons.insets.bottom -= 25;
	    	}
		} 
		
		// The customer button sits in column 2 of the ID row, next to the ID field placed later.
		cons.gridy = yCusLabel[0];
		cons.gridx = 2;
		tabCus.add(cusBtn, cons);
		
		cons.gridx = 1;
		cons.weightx = 1.0;
		cons.gridwidth = 2;
		cons.fill = GridBagConstraints.HORIZONTAL;
		cons.insets.left += 7;
		
		// Starts at 1 because the ID field is added separately with gridwidth 1, leaving column 2
		// for the button; the other fields span columns 1 and 2.
		for(int i=1; i < iCusFields.length; i++)
		{
			if (sCFDesc == i || sCFJobRef == i)
			{
				cons.insets.bottom += 25;
			}
			cons.gridy = yCusLabel[i];
			tabCus.add(iCusFields[i], cons);
			if (sCFDesc == i || sCFJobRef == i)
			{
				cons.insets.bottom -= 25;
			}
		}// end of for
		cons.gridwidth = 1;
		cons.gridy = yCusLabel[0];
		cons.gridx = 1;
		tabCus.add(iCusFields[0], cons);
		// The left inset is restored before the CSR selector, which spans all three columns on row
		// 6.
		cons.insets.left -= 7;
		cons.gridx = 0;
		cons.gridwidth = 3;
		cons.gridy = 3;
		cons.gridy = 5;
		cons.gridy = 6;
		tabCus.add(iCSRSelector, cons);		
		
		cons.weighty = 1.0;
		cons.fill = GridBagConstraints.BOTH;
		cons.gridy = 8;
		tabCus.add(new JPanel(), cons);
		
		// Gives the ID label the size the selector reports for its labels, which GridBagLayout
		// then uses when sizing column 0.
		JLabel lc = (JLabel)cusLabels[0];
		lc.setPreferredSize(iCSRSelector.getPreferredSizeLabels());
		
		return tabCus;
	}// end of BuildCusTab()
    
	
	/**
	 * Builds the tab-sheet containing the table of job parameters.
	 */
	private JPanel BuildParTab()
	{
		// Creates the XML-element checkbox, radio group and text fields that update() and
		// RecallJPFromXMLElPanel use.
		BuildJPFromXMLElPanel();
		
		JPanel tabPar = new JPanel(new GridBagLayout());
		tabPar.setBorder(new EmptyBorder(10,10,10,10));
		
		GridBagConstraints cons = new GridBagConstraints();
		
		// Rows of the "jp.table" option are Hashtables with "jp.name" and "jp.value" keys; each
		// column renders one key through the template model.
		iParamsTab = new TGC_TListTable(this.getModel(), "jp.table");
		iParamsTab.setEditor(new TJPTableEditor());
		iParamsTab.setColumnCount(2);
		iParamsTab.setColumnName(0, Loc.translate("jc.col.jpnam"));
		iParamsTab.setColumnName(1, Loc.translate("jc.col.jpval"));
		iParamsTab.setCellRenderer(0, 
				new SN_TTextTableCellRenderer(iTemplateModel, new TGC_THashtableFormatterAdapter("jp.name" , new TGC_TTextFieldFormatter())));
		iParamsTab.setCellRenderer(1, 
				new SN_TTextTableCellRenderer(iTemplateModel, new TGC_THashtableFormatterAdapter("jp.value", new TGC_TTextFieldFormatter())));
		
		cons.fill = GridBagConstraints.BOTH;
		cons.weightx = 1;
		cons.weighty = 1;
		cons.gridx = 0;
		cons.gridy = 0;
		tabPar.add(iParamsTab, cons);
		
    	return tabPar;
	}	
	
	/**
	 * Supplies the modal dialog used to add or edit a row of the parameter table, and extracts the
	 * edited row from it.
	 */
	private class TJPTableEditor implements TGC_TListTable.Editor
	{
		public JDialog getDialog(Window parent, Hashtable<String, Object> param)
		{
			// The parent must be a JDialog or a JFrame; any other Window type makes the cast below
			// throw ClassCastException.
			if (parent instanceof JDialog)
			{
				return new TJPTableEntryDialog((JDialog)parent, param);
			}
	    	return new TJPTableEntryDialog((JFrame)parent, param);
		}
		
		/**
		 * Returns null both for a cancelled dialog, whose cancel() clears iValue, and for an entry
		 * whose name is empty, so a nameless row is reported as no value.
		 */
		public Hashtable<String, Object> getValue(JDialog dialog)
		{
	    	Hashtable<String, Object> lRet = null;
	    	if (dialog instanceof TJPTableEntryDialog)
	    	{
	    		lRet = ((TJPTableEntryDialog)dialog).getValue();
	    		if ((null != lRet) && "".equals(lRet.get("jp.name")))
	    		{
	               lRet = null;
	    		}
	    	}
	    	return lRet;
		}
	}
	
    /**
     * Edits one name/value pair through two template text fields backed by a TOptionsAdapter over
     * the row's Hashtable.
     */
    private class TJPTableEntryDialog extends BG_TOptionDialog
    {
    	private Hashtable<String, Object> iValue;
    	private TGC_TTemplateText iJPName;
    	private TGC_TTemplateText iJPValue;
    	/*****************************************************************************************************/
    	//constructors

    	/**
    	 * Constructor.
		 * @param parent the parent dialog of this dialog.
		 * @param value the entry to edit, or null for a new entry
    	 */
    	TJPTableEntryDialog (JDialog parent, Hashtable<String, Object> value)
    	{
    		super(parent);
    		initialize(value);
    	}// end of constructor TJPTableEntryDialog()
    	
    	/**
    	 * Constructor.
    	 * @param parent the parent interactive frame of this dialog.
		 * @param value the entry to edit, or null for a new entry
    	 */
    	TJPTableEntryDialog (JFrame parent, Hashtable<String, Object> value)
    	{
    		super(parent);
    		initialize(value);
    	}// end of constructor TJPTableEntryDialog()
    	
    	public void cancel()
    	{
    		// Clearing iValue before the superclass cancel makes getValue return null, which
    		// TJPTableEditor treats as no result.
    		iValue = null;
    		super.cancel();
    	}
    	//utility
    	/**
    	 * Initialize
    	 * @param value the entry to edit, or null for a new entry
    	 */
    	private void initialize(Hashtable<String, Object> value)
    	{
    		setModal(true);
    		setTitle(Loc.translate("jc.tit.addjp"));
    		
    		// The adapter wraps this same Hashtable, so values the fields set through setOption go
    		// straight into the row map that was passed in.
    		this.iValue = value;
    		if (null == this.iValue)
    		{
    			// A new entry starts with both keys set to empty strings, and the editor treats an
    			// empty name as no entry.
    			this.iValue = new Hashtable<String, Object>(4);
    			this.iValue.put("jp.name" , "");
    			this.iValue.put("jp.value", "");
    		}
    		TOptionsAdapter resultOpt = new TOptionsAdapter(this.iValue);
    		{
	    		this.iJPName = new TGC_TTemplateText(resultOpt, "jp.name", iTemplateModel);
	    		this.iJPName.setColumns(25);
	    		this.iJPName.setIllegalCharacterSet(iTemplateIllegalCharacterSet);
	    		this.iJPValue = new TGC_TTemplateText(resultOpt, "jp.value", iTemplateModel);
	    		this.iJPValue.setColumns(25);
	    		this.iJPValue.setIllegalCharacterSet(iTemplateIllegalCharacterSet);
				// Both rows share one parameter group.
				TGC_TParameterGroup lPG = new TGC_TParameterGroup(true);
				
	    		JPanel pane2 = new JPanel(true);
	    		pane2.setLayout(new BoxLayout(pane2, BoxLayout.PAGE_AXIS));
	    		pane2.add(new TGC_TParameterContainer(lPG, this.iJPName , Loc.translate("jc.lab.jpnam")  , true));
	    		pane2.add(new TGC_TParameterContainer(lPG, this.iJPValue, Loc.translate("jc.lab.jpval")  , true));
	    		pane2.add(Box.createVerticalGlue());
	    		this.setContent(pane2);
	    		// Loads the current name and value into the fields once they are in place.
	    		this.update();
    		}
    		if (null == value)
    		{
    			// The yes button says "Add" only for a new entry; editing keeps the dialog's
    			// default caption.
    			this.getYesButton().setText("Add");
    		}
    		
    		this.getYesButton().setVisible(true);
    		this.getCancelButton().setVisible(true);
    		pack();
    		// The packed size becomes the minimum, so the dialog cannot shrink below its laid-out
    		// content.
    		setMinimumSize(getSize());
			setLocationRelativeTo(null);
    	}//end of initialize()
    	
    	private Hashtable<String, Object> getValue()
    	{
    		return iValue;
    	}
    	
    	/**
    	 * update fields from data.
    	 */
    	private void update()
    	{
    		iJPName.update();
    		iJPValue.update();
    	}//end of update()
    	
    }//end of class TJPTableEntryDialog
	
	/**
	 * Builds the checkbox "jp.fromxmlel", the radio group "jp.xmlelby" with values NAME and XPATH,
	 * and two text fields; each radio button shares a row panel with its text field, and
	 * RecallJPFromXMLElPanel finds those row panels again.
	 */
	private JPanel BuildJPFromXMLElPanel()
	{
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
		iJPCBFromXML = new TGC_TCheckBox(
				jobOptions, 
				Loc.translate("jc.cap.frxml"), 
				"jp.fromxmlel");
		Object[] vals = new Object[2];
		String[] labels = new String[2];
		vals[0]  = "NAME";
		labels[0] = Loc.translate("jc.cap.elnam");
		vals[1]   = "XPATH";
		labels[1] = Loc.translate("jc.cap.elxp");
		iJPRG = new TGC_TRadioGroup2(
				jobOptions, 
				"jp.xmlelby", 
				vals, 
				labels);
		// The loop below indexes butts and iJPXMLElBy together, so the group must yield exactly
		// two buttons, in NAME and XPATH order.
		JRadioButton[] butts = iJPRG.GetRadioButtons();

		iJPXMLElBy[0] = new TGC_TTextField(
				jobOptions, 
				"jp.xmlelbynam");
		iJPXMLElBy[1] = new TGC_TTextField(
				jobOptions, 
				"jp.xmlelbyxpath");
		
		// Public parameter support is turned off for all four XML-element controls.
		iJPCBFromXML.setAllowPublicParameterSupport(false);
		iJPRG.setAllowPublicParameterSupport(false);
		iJPXMLElBy[0].setAllowPublicParameterSupport(false);
		iJPXMLElBy[1].setAllowPublicParameterSupport(false);
		
		// Each row panel holds radio button i in column 0 and text field i in a stretching column
		// 1 with a 20-pixel right inset.
		JPanel lSmall[] = new JPanel[butts.length];
		for(int i=0;i<lSmall.length;i++)
		{
			lSmall[i] = new JPanel(new GridBagLayout());
		    GridBagConstraints c = new GridBagConstraints();
		    c.gridx = 0;
			lSmall[i].add(butts[i], c);
			c.weightx = 1.0;
		    c.fill = GridBagConstraints.HORIZONTAL;
			c.insets.right += 20;
			c.gridx = 1;
			lSmall[i].add(iJPXMLElBy[i], c);
		}
		
		JPanel lPanel = new JPanel(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
	    c.weightx = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    
	    c.gridy = 0;
	    lPanel.add(iJPCBFromXML, c);
	    
	    // Rows after the checkbox are indented 20 pixels under it.
	    c.insets.left += 20;
	    for(int i=0;i<lSmall.length;i++)
		{
	    	c.gridy++;
	    	lPanel.add(lSmall[i], c);
		}
	    return lPanel;
	}// end of BuildJPFromXMLElPanel()
	
	/**
	 * Enables the two rows from the checkbox, then enables only the text field that matches the
	 * chosen mode; for example, with from-XML on and by-name off, only the XPath field is
	 * editable.
	 */
	private void RecallJPFromXMLElPanel()
	{
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
		boolean enabled = jobOptions.IsJPFromXML();
		boolean enByName = jobOptions.IsJPFromXMLElByNam();
		// Each lookup returns the row panel that directly holds the field, so the fields must
		// already have been added by BuildJPFromXMLElPanel.
		JPanel pane1 = (JPanel)SwingUtilities.getAncestorOfClass(JPanel.class, iJPXMLElBy[0]);
		JPanel pane2 = (JPanel)SwingUtilities.getAncestorOfClass(JPanel.class, iJPXMLElBy[1]);
		
		// SetEnabled also sets both text fields, so the branch below must come after it to
		// override them.
		SetEnabled(pane1, enabled);
		SetEnabled(pane2, enabled);
		if (enabled)
		{
			iJPXMLElBy[0].setEnabled(enByName);
			iJPXMLElBy[1].setEnabled(!enByName);
		}
		else
		{
			iJPXMLElBy[0].setEnabled(false);
			iJPXMLElBy[1].setEnabled(false);
		}
	}// end of RecallJPFromXMLElPanel()
	
	/**
	 * Builds the tab-sheet containing the fields related to the template usage.
	 * @return the tabsheet to be shown by the user as such
	 */
	private JPanel BuildTemplPanel()
	{
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
		iCBApplyTempl = new TGC_TCheckBox(
				jobOptions, 
				Loc.translate("p.lab.startfromtempl"), 
				"templ.isapply");
		char[] illegalChars = new char[] {'\t'};
		
		// The template name field, key "templ.use"; like the job fields it rejects only tab.
		iTemplField = new TGC_TTemplateText(true, jobOptions, "templ.use");
		iTemplField.setTemplate( jobOptions.GetTName1() );
		iTemplField.setIllegalCharacterSet(illegalChars);
		
		iCBApplyTempl.setAllowPublicParameterSupport(false);
		iTemplField.setAllowPublicParameterSupport(false);
		
		// The copy-from panel wraps iTemplField; jobOptions listens for job selections there until
		// BGFree removes it.
		iCopyFromPanel = new PL_TCopyFromPanel(iTemplField);
		iCopyFromPanel.AddJobSelectionListener(jobOptions);
		
		JPanel tabTem = new JPanel(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();
	    c.gridx = 0;
	    c.insets.left += 8;
	    c.insets.top  += 8;
	    c.anchor = GridBagConstraints.WEST;
	    c.weightx = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;

	    
	    c.gridy = 0;
		tabTem.add(iCBApplyTempl, c);
		c.gridy++;
	    tabTem.add(new JSeparator(), c);
	    c.insets.right = 2;
	    c.gridy++;
	    tabTem.add(iCopyFromPanel, c);
	    
	    // The filler row absorbs extra height, keeping the checkbox, separator and copy-from panel
	    // at the top.
	    c.weighty = 1.0;
	    c.fill = GridBagConstraints.BOTH;
	    c.gridy++;
	    tabTem.add(new JPanel(), c);
		
		return tabTem;
	}// end of BuildTemplPanel()
	
	/**
	 * Lists every available action with the "*" filter and builds a combo of tasks shown by
	 * localized name, a ticket combo and the enabling checkbox.
	 */
	private JPanel BuildAutomationPanel()
	{
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
		String[] global = new String[1];
		 global[0] = "*";
		Vector lTasks = new Vector(20);
		TGFS_TActions.CalculateAvailableActions(global,lTasks,true,true);
		// lTasksNam is sized after the action list is filled, so entry i is the localized name of
		// task i in lTasks, the pairing the combo receives.
		String [] lTasksNam = new String[lTasks.size()];
		int i = 0;
		Enumeration lEnum = lTasks.elements();
		while( lEnum.hasMoreElements() )
		{
			String lTask = (String)lEnum.nextElement();
			lTasksNam[i++] = TGFS_TActions.GetApplication(lTask).getLocalizedTaskName();
		}
     	JLabel lTicketS  = new JLabel    (Loc.translate("jc.cap.tic")   );
		iLaunchTaskEnabled = new TGC_TCheckBox(
				jobOptions, 
				Loc.translate("jc.cap.lwf"), 
				"next.enabled");
		// The task combo is created and updated by update() but is not placed in tabAut; the
		// layout holds only the checkbox, the ticket label and the ticket combo.
		iTaskCombo       = new TGC_TComboBox(jobOptions,"next.task"   ,lTasks,lTasksNam);
		iTicketCombo     = new TGC_TTicketComboBox(jobOptions, "next.ticket");
	    
		iLaunchTaskEnabled.setAllowPublicParameterSupport(false);
		iTaskCombo.setAllowPublicParameterSupport(false);
		iTicketCombo.setAllowPublicParameterSupport(false);
		JPanel tabAut = new JPanel(new GridBagLayout());
	    GridBagConstraints c = new GridBagConstraints();

	    c.insets.left += 4;
	    c.insets.top  += 4;
	    
	    c.gridx  = 0;
	    c.gridy = 1;
	    tabAut.add(lTicketS, c);
	    
	    c.insets.right += 4;
	    c.weightx = 1.0;
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.gridx = 1;
	    c.gridy = 1;
	    tabAut.add(iTicketCombo, c);
	    
	    c.gridwidth = 2;
	    c.insets.top    += 10;
	    c.insets.bottom += 10;
	    // The checkbox spans both columns on row 0 above the ticket row 1, with extra 10-pixel top
	    // and bottom gaps.
	    c.gridy = 0;
	    c.gridx = 0;
	    tabAut.add(iLaunchTaskEnabled, c);
	    
	    c.weighty = 1.0;
	    c.gridwidth = 2;
	    c.fill = GridBagConstraints.BOTH;
	    c.gridy = 3;
	    tabAut.add(new JPanel(), c);
		
		return tabAut;
	}// end of BuildAutomationPanel()
	
	/**
	 * Disables everything in the checkbox's parent panel when launching is off, then re-enables
	 * the checkbox itself so the user can switch it back on.
	 */
	private void RecallAutomationPanel()
	{
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
		boolean enabled = jobOptions.IsLaunchTaskEnabled();
		JPanel pane1 = (JPanel)SwingUtilities.getAncestorOfClass(JPanel.class, iLaunchTaskEnabled);
		
		SetEnabled(pane1, enabled);
		iLaunchTaskEnabled.setEnabled(true);
	}
	
	/**
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel#update()
	 */
	public void update() 
	{
		// Runs first so that the "next.ticket." groups left by an earlier launchPP are removed
		// before the widgets are refreshed.
		updatePP();
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
		for (int i=0; i < iJobFields.length; i++)
		{
			iJobFields[i].update();
		}// end of for
		
		for (int i=0; i < iCusFields.length; i++)
		{
			iCusFields[i].update();
		}// end of for
		
		for (int i=0; i < iCat1.length; i++)
		{
			iCat1[i].update();
		}// end of for
		iCBApplyTempl.update();
		{
			// Passing the opposite value as the old value makes old and new differ, so listeners
			// such as PCL1 see a change and set iCopyFromPanel's enabled state even when the
			// option did not change.
			Boolean lBool = (Boolean)jobOptions.getOption("templ.isapply"); 
			jobOptions.firePropertyChange("templ.isapply", 
					(lBool.booleanValue() ? Boolean.FALSE : Boolean.TRUE),
					lBool);
		}
		iTemplField.update();
		{
			String lStr = (String)jobOptions.getOption("job.dir");
			// The location widget is filled from "job.dir".
			iLocation.update(null, lStr);
		}
		{
			String lStr = (String)jobOptions.getOption("job.csr");
			String lStr2 = (String)jobOptions.getOption("job.csremail");
			// The CSR name and email are read from two options and shown together.
			iCSRSelector.SetSelectedCSR(lStr, lStr2);
		}
		{
		   // "templ.copy" is the '1'/'0' flag string written by launch(); at most nine characters
		   // are read, so "101" gives true, false, true with the other six false, and extra
		   // characters are ignored.
		   String lStr = (String)jobOptions.getOption("templ.copy");
		   boolean [] lCopy = new boolean[9];
		   char[] lChar = lStr.toCharArray();
		   for (int i=0; i < lChar.length; i++){
			   if (i < lCopy.length)
			   {
			       lCopy[i] = ( lChar[i] == '1' );
			   }
		   }
		   this.iCopyFromPanel.SetToCopy(lCopy);
		}
		iJPCBFromXML.update();
		iJPRG.update();
		iJPXMLElBy[0].update();
		iJPXMLElBy[1].update();
		RecallJPFromXMLElPanel();
		{
			// Resolves the ticket named by "next.ticket"; when the name is non-empty but no proxy
			// exists, a warning names the short ticket name and the localized task name, or the
			// raw task name if no application is found.
			TGFS_TTicketMonitor lTK = TGFS_TTicketMonitor.getRegisteredInstance(jobOptions.GetProxyProvider());
			String lTicketProp = (String)jobOptions.getOption("next.ticket");
			try
			{			
			  TGFS_ITicketProxy lProxy = lTK.getTicketProxy(lTicketProp);
			  if (   null == lProxy 
					  
                  && 
                  (null != lTicketProp)
                  
                  &&
                  (0 < lTicketProp.length())
                  
                 )
			  {
                      String lTName = TGFS_TTicket.ShortTicketName( lTicketProp );
                      String lTask  = TGFS_TTicket.TaskNameFromTicketName( lTicketProp );
                      TGF_TApplication lApp = TGFS_TActions.GetApplication(lTask);
					Msg.warning(this,
							"p.warning.TicketNotFound",
							lTName,
							(null == lApp ? lTask : lApp.getLocalizedTaskName()) );
			  }			
			  // Without a proxy the literal ID "swft" is used; the ID chosen starts the ticket
			  // combo and is stored as "next.task".
			  String lID = (null == lProxy ? "swft" : lProxy.getTask().getID());
			  iTicketCombo.start(lTK, lID);
			  jobOptions.setOption("next.task", lID);
			}
			catch (Throwable t)
			{
				// Any failure in the ticket lookup is printed, and the rest of update() still
				// runs.
				t.printStackTrace();
			}
		}
		iParamsTab.update();
		iLaunchTaskEnabled.update();
		iTaskCombo.update();
		iTicketCombo.update();
		// Called last so the enabled state follows the "next.enabled" value just loaded into the
		// checkbox.
		RecallAutomationPanel();
	}// end of update()
	
	/**
	 * @see com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel#launch()
	 */
	public void launch() 
	{
		// launchPP uses "next.enabled" and "next.ticket" before the rest of launch changes any
		// options.
		launchPP();
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
		jobOptions.setOption("next.task"  , null);
		{
			// Element 0 is the CSR name and element 1 the email, the same order update() passes to
			// SetSelectedCSR.
			String[] lCSR = this.iCSRSelector.GetSelectedCSR();
			jobOptions.setOption("job.csr"      , lCSR[0]);
			jobOptions.setOption("job.csremail" , lCSR[1]);
		}
		{
		   // Encodes the copy flags as one character each; for example {true, false, true} becomes
		   // "101", the format update() decodes.
		   boolean[] lToCopy = iCopyFromPanel.GetToCopy();	
		   StringBuffer lBuff = new StringBuffer(lToCopy.length + 2);
		   for(int i=0; i < lToCopy.length; i++)
		   {
			   if (lToCopy[i])
			   {
				   lBuff.append("1");
			   }
			   else
			   {
				   lBuff.append("0");
			   }
		   }
		   jobOptions.setOption("templ.copy", lBuff.toString());
		}
	}// end of launch()
	
	
	/**
	 * Removes from the job ticket's public parameters every group whose name starts with
	 * "next.ticket.", the prefix launchPP adds.
	 */
	private void updatePP()
   	   {
   		 JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
			try
			{
		        
				Vector lPName = ((AT_TTicket)jobOptions.M1()).PublicParameters();
		        if ((lPName != null) && (lPName.size() > 0))
		        {
		          Iterator<AT_TPublicParameterGroup> lItr1 =  lPName.iterator();
		          ArrayList lGrpPar = new ArrayList(10);
		          while (lItr1.hasNext())
		          {
		              AT_TPublicParameterGroup lGrou =(AT_TPublicParameterGroup)lItr1.next();
		              if (null == lGrou)
		              {
		                 continue;
		              }
		              if (lGrou.getName().startsWith("next.ticket."))
		              {
		                 lGrpPar.add(lGrou);
		              }
		         }// end of while

		        // Matches are collected first and removed in a second pass, so the vector is not
		        // changed while its iterator is in use, which would throw
		        // ConcurrentModificationException.
		        if (lGrpPar.size() > 0)
		        {
		           Iterator lItr = lGrpPar.iterator();
		           while (lItr.hasNext())
		           {
		               lPName.removeElement(lItr.next());
		           }
		        }
		      }
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
   	   }//end of updatePP()
	
	/**
	 * Acts only when "next.enabled" is exactly Boolean.TRUE; it loads the ticket named by
	 * "next.ticket" and appends that ticket's public parameter groups to the job ticket.
	 */
	private void launchPP()
	{
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
		
		if (!Boolean.TRUE.equals(
				jobOptions.getOption("next.enabled")))
		{
			return;
		}
		String lTicketProp = (String)jobOptions.getOption("next.ticket");
		if ( (null != lTicketProp)
		  &&
		  (0 < lTicketProp.length())
		   )
		{
			try
			{
		         AT_TTicket lTicketS = TGFS_TTicket.LoadTicket(lTicketProp);
		         if (null != lTicketS)
		         {
		        	 {
		        		 AT_TTicket lTicketD = (AT_TTicket)jobOptions.M1();
		        		 {
		        		   Vector lPName   = lTicketD.PublicParameters();
		        		   {
		        			 Vector lPNameS   = lTicketS.PublicParameters();
		        			 if ((lPNameS != null) && (lPNameS.size() > 0))
		        			 {
		        			     Iterator<AT_TPublicParameterGroup> lItr1 = lPNameS.iterator();
						          while (lItr1.hasNext())
						          {
						              AT_TPublicParameterGroup lGrou =(AT_TPublicParameterGroup)lItr1.next();
		        		              if (null == lGrou)
		        		              {
		        		            	  continue;
		        		              }
		        		              // The loaded ticket's group object is renamed in place
		        		              // before it is added; for example "speed" becomes
		        		              // "next.ticket.speed", which lets updatePP find and remove
		        		              // it later.
		        		              lGrou.setName("next.ticket." + lGrou.getName());
		        		              lPName.addElement(lGrou);
						          }
		        			 }
		        		   }
		        		 }
		        		 // WorkFlowDefinition is copied only when the loaded ticket has one;
		        		 // otherwise the job ticket's value is left as it was.
		        		 Object lWFDef = lTicketS.Parameters().get("WorkFlowDefinition");
		        		 if (null != lWFDef)
		        		 {
		        			 lTicketD.Parameters().put("WorkFlowDefinition",lWFDef);
		        		 }
		        	 }
		         }
			}
			catch (Throwable t)
			{
				// Load or merge failures are printed and ignored, so launch() still stores the CSR
				// and copy options.
				t.printStackTrace();
			}
		}// end of if
	}// end of launchPP()
	
	/**
	 * Free unmanagerd stuff
	 */
	public void BGFree()
	{
		// Each listener is removed only if its object exists, so this also works when
		// PrepareForAction never ran.
		JC_TOptionsModel jobOptions = (JC_TOptionsModel)this.getModel();
	    if (null != jobOptions)
		{
		    if (null != this.iPCL1)
			{
		    	jobOptions.removePropertyChangeListener(this.iPCL1);
			}
		    if (null != iCopyFromPanel)
			{
		        this.iCopyFromPanel.RemoveJobSelectionListener(jobOptions);
			}
		    if (null != iLocation)
			{
		    	iLocation.RemoveOutputSpecChangeListener(jobOptions);
			}
		}
		// With iPCL1 cleared, a second call skips removing the model listener.
		this.iCopyFromPanel = null;
		this.iPCL1 = null;
	}//end of BGFree()
	
	/*-------------------------------------------------------------------------------------------------*
	 *------------------------------------Sub classes--------------------------------------------------*
	 *-------------------------------------------------------------------------------------------------*/
	private class PCL1 implements PropertyChangeListener 
	{
		PCL1()
		{
		}// end of constructor PCL1()
		
		/**
		 * {@inheritDoc}
		 */
		public void propertyChange(PropertyChangeEvent evt)
		{
		    // Routes model property changes to refreshes of dependent widgets; events without a
		    // property name are ignored.
		    String lName = evt.getPropertyName();
		    if (null == lName)
		    {
		        return;
		    }
			if ("templ.isapply".equals(lName))
			{
				Boolean lObj = (Boolean)evt.getNewValue();
		    	// The copy-from panel is enabled only while the "start from template" option is
		    	// on.
		    	iCopyFromPanel.setEnabled(lObj);
			}
			else if ("templ.use".equals(lName))
			{
				iTemplField.update();
			}
			else if ("job.dir".equals(lName))
			{
				String lNew = (String)evt.getNewValue();
				iLocation.update(null, lNew);
			}
			else if (   "jp.fromxmlel".equals(lName)
					||  "jp.xmlelby".equals(lName))
			{
				// Both the checkbox key and the radio key change which XML-element fields are
				// editable.
				RecallJPFromXMLElPanel();
			}
			else if ("next.enabled".equals(lName))
			{
				RecallAutomationPanel();
			}
			else if ("next.task".equals(lName))
			{
				// A null task is ignored, so the ticket combo keeps its current task.
				String lTask = (String)evt.getNewValue();
				if (null != lTask)
				{
					iTicketCombo.setTaskName(lTask);
					iTicketCombo.update();
				}
			}
		}// end of propertyChange()
		
	}// end of sub class PCL1
	
	private class AL1 implements ActionListener
    	   {
    	   	public AL1()
    	   	{
    	   	}// end of constructor AL1
    	   	
    	   	public void actionPerformed(ActionEvent p1)
    	   	{
		     // The window owning the clicked button becomes the owner of the customer chooser.
		     Window lOwner = BGUtilities.WindowForComponent( (Component)p1.getSource() ); 
    	   	 if ("Customer".equals(p1.getActionCommand()))
    	   	 {
    	   		 J_TCustomerWrapper lCUJ = CU_TSelectionDialog.ChooseCustomer(lOwner);
	    	     // When the chooser returns null, the options and fields stay untouched.
	    	     if (null != lCUJ)
	    	     {
	    	        JC_TOptionsModel jobOptions = (JC_TOptionsModel)getModel();
	    	        // ID, name and description are overwritten, and the customer reference keeps
	    	        // its value; all four fields are then refreshed from the model.
	    	        jobOptions.setOption(sCFields[sCFId  ] , lCUJ.getId());
	    	        jobOptions.setOption(sCFields[sCFName] , lCUJ.getName());
	    	        jobOptions.setOption(sCFields[sCFDesc] , lCUJ.getDescription());
                  for (int i=0; i < iCusFields.length; i++)
	    	        {
	    	        	iCusFields[i].update();
	    	        }// end of for
	    	     }// end of if
    	   	 }
            
    	   	}// end of actionPerformed
    	   }// end of class AL1
    /**
     * Returns a pair {Vector of the model's items, String[] copy of them}; for items "A" and "B"
     * this is [Vector{A, B}, {"A", "B"}]. A non-String item makes toArray throw
     * ArrayStoreException.
     */
    static private Object[] ExtrModelFrom(ComboBoxModel lC)
    	   {
    		   Object[] lRet = new Object[2];
               Vector lAll = new Vector(1 + lC.getSize());
               synchronized(lAll)
               {
	               for(int i=0; i < lC.getSize(); i++)
	               {
	            	   lAll.addElement( lC.getElementAt(i) );
	               }// end of for
               }
               String[] lValues = new String[lAll.size()];
	    	   lAll.toArray(lValues);
	    	   lRet[0] = lAll;
	    	   lRet[1] = lValues;
	    	   return lRet;
    	   }//end of ExtrModelFrom()
    
    /**
     * Recurses depth-first through all descendants but never changes the component passed in;
     * called on a row panel, it sets the radio button and text field, not the panel itself.
     */
    private static void SetEnabled(JComponent a, boolean enabled)
    {
    	Component [] lSub = a.getComponents();
    	for(int i=0;i<lSub.length;i++)
    	{
    		if (lSub[i] instanceof JComponent)
    		{
    			SetEnabled((JComponent)lSub[i], enabled);
    		}
    		lSub[i].setEnabled(enabled);
    	}
    }// end if SetEnabled()
    
    /**
     * Presents a single Hashtable as TGF_IOptions for the entry dialog's fields; it has no public
     * parameters model.
     */
    private static class TOptionsAdapter
    implements TGF_IOptions
    {

      private PropertyChangeSupport mPropertyChangeSupport;

      private Hashtable<String, Object> mOptions;

      public TOptionsAdapter (Hashtable<String, Object> aOpt)
        {
          mOptions    = aOpt;
          mPropertyChangeSupport = new PropertyChangeSupport(this);
         }// end of constructor TOptionsAdapter()


      public Object getOption(String key) 
	    {
          return mOptions.get(key);
	    }// end of getOption()

      public Object setOption(String key, Object obj) 
	    {
       Object lOldValue = mOptions.get(key);
       // Hashtable rejects null keys and values, so setting a null value throws
       // NullPointerException before any event fires.
       mOptions.put(key,obj);
       // The event is always named "option", so a listener registered through
       // addPropertyChangeListener with a key name receives it only if that name is "option";
       // PropertyChangeSupport also skips the event when old and new values are equal and
       // non-null.
       mPropertyChangeSupport.firePropertyChange("option", lOldValue, obj);
       return obj;
    	}// end of setOption()

      public TGFS_TPublicParametersModel getPublicParametersModel()
        {
         return null;
        }

      void addPropertyChangeListener(String param,
                                      PropertyChangeListener listener)
        {
         mPropertyChangeSupport.addPropertyChangeListener(param, listener);
        }// end of addPropertyChangeListener()

    }// end of class TOptionsAdapter

}// end of class JC_TOptionsPanel
