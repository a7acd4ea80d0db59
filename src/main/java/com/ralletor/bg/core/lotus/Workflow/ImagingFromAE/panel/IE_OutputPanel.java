/*
 * Builds a Swing panel of output settings (file name, folder, overwrite link, file type,
 * compression, prepare-for-viewing check box), with each widget bound to an option name on an
 * IE_OptionsModel. The constructor filters the model's file types by license, collects the
 * compression and file assembly values, then creates the widgets and stacks most of them
 * vertically. update() must be called before the panel is used: on its first call it replaces the
 * empty template-name objects with the model's ones, and on every call it refreshes each widget
 * from the model. A listener registered on the model trims FileName values to their file part and
 * recomputes which file types are enabled when the printing condition changes.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.lotus.Workflow.Imaging.Utils.ImagingUtils;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.HalftoneSeparations.panel.HS_OptionsModel;
import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Utils.ImagingAccessLogonServer;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class IE_OutputPanel extends JPanel
{
	private static final long serialVersionUID = 1L;
	
	private IE_OptionsModel iModel;
	
	protected T_TName iSNTemplate;
	protected T_TName iSNTemplateForFileName; 
	protected SN_TModel iSNModel;
	
	protected TGC_TSmartDestinationSelector iFileNameBrowser;
	protected TGC_TParameterContainer iFileNameContainer;
	
	private TGC_TSmartDestinationSelector iFolderBrowser;
	protected TGC_TParameterContainer iFolderContainer;
	
	private TGC_TSmartComboWithDisabledItems iFileTypeCombo;
	protected TGC_TParameterContainer iFileTypeContainer;
	
	/**
	 * Static, so each new panel overwrites it for every instance; holds only the licensed file
	 * types, in the model's order.
	 */
	public static String[] sFileTypeOptions;
	
	private TGC_TTemplateCheckBox iPrepareForViewing;
	protected TGC_TParameterContainer iPrepareForViewingContainer;
	
	protected static String sBaseOutputOption = "ie.output.option.";
	
	private IE_OverwriteLabel iOverwriteLabel;
	protected TGC_TParameterContainer iOverwriteContainer;
	
	protected CompressionCombo iCompressionCombo;
	protected TGC_TParameterContainer iCompressionContainer;
	
	/**
	 * Maps an upper-cased profile key, or two keys joined by a space (see getValuesForKeys), to
	 * the compression values allowed for it.
	 */
	protected Hashtable<String, Vector<String>> iCompressions = null;
	
	/**
	 * Static union of all compression values, rebuilt by each constructor; CompressionCombo's
	 * editor reads it at creation time.
	 */
	public static Vector<String> sAllCompressions = null;
	
	protected Hashtable<String, Vector<String>> iFileAssemblies = null;
	
	public static Vector<String> sAllFileAssembly = null;
	
	/**
	 * Makes the template swap in update() run once only.
	 */
	private boolean initialized = false;
	
	protected TGC_TParameterGroup iLayout;
	
	public IE_OutputPanel(IE_OptionsModel iModel)
	{
		super();
		
		this.iModel = iModel;
		OutputPanelListener listener = new OutputPanelListener();
		this.iModel.addOptionChangeListener(listener);
		
		// Needs iModel already set, and must run before initializeComponents, which sizes the file
		// type combo from this array.
		sFileTypeOptions = getAvailableFileTypes();

		iCompressions = this.iModel.getCompressions();
		sAllCompressions = getValuesForAllKeys(iCompressions);
		
		iFileAssemblies = this.iModel.getFileAssemblies();
		sAllFileAssembly = getValuesForAllKeys(iFileAssemblies);
		
		initializeComponents();
		buildOnPanel();		
	}

	/**
	 * A type is kept if the logon server reports an unlimited size license for it, or if a size
	 * license exists and hasSizeLicense passes for a 0.0 by 0.0 size. When none pass, a localized
	 * error is shown, but an empty array is still returned and construction goes on.
	 */
	private String[] getAvailableFileTypes()
	{
		String[] allFileTypes = iModel.getPossibleFileTypes();
		Vector<String> result = new Vector<String>();
		
		ImagingAccessLogonServer lAccessServer = new ImagingAccessLogonServer(Finder.getLogonServer());
		for (String lFileType : allFileTypes)
		{
			if (lAccessServer.hasUnlimitedSizeLicense(lFileType))
			{
				result.add(lFileType);
			}
			else if (lAccessServer.sizeLicenseExists(lFileType) && lAccessServer.hasSizeLicense(lFileType,0.0 ,0.0))
			{
				result.add(lFileType);
			}
		}
		
		if (result.isEmpty())
		{
			Msg.error((Component) null, Loc.translate("ie.model.error.Lic"));
		}
		
		return result.toArray(new String[result.size()]);
	}
	

	/**
	 * Union of every key's list with duplicates dropped, so {A:[X,Y], B:[Y,Z]} gives X, Y, Z if A
	 * is visited first; the key order comes from the Hashtable and is not the insertion order. A
	 * null map gives an empty vector.
	 */
	protected Vector<String> getValuesForAllKeys(Hashtable<String, Vector<String>> valuesForKeys)
	{
		Vector<String> result = new Vector<String>();
		if (valuesForKeys != null)
		{
			Iterator<String> iKeys = valuesForKeys.keySet().iterator();
			while (iKeys.hasNext())
			{
				Vector<String> curValuesForKey = valuesForKeys.get(iKeys.next());
				Iterator<String> iValues = curValuesForKey.iterator();
				while (iValues.hasNext())
				{
					String curValue = iValues.next();
					if (!result.contains(curValue))
					{
						result.add(curValue);
					}
				}
			}
		}			
		
		return result;
	}

	/**
	 * Tries the first key upper-cased, then both keys upper-cased and joined by a space: "pdf" and
	 * "x1a" look up "PDF", then "PDF X1A". Returns null if the map is null or neither key is
	 * found.
	 */
	protected Vector<String> getValuesForKeys(Hashtable<String, Vector<String>> valuesForKeys, String pdfProfile1Key, String pdfProfile2Key)
	{
		Vector<String> result = null;
		if (valuesForKeys != null)
		{
			result = valuesForKeys.get(pdfProfile1Key.toUpperCase());
			if (result == null)
			{
				result = valuesForKeys.get(pdfProfile1Key.toUpperCase() + " " +pdfProfile2Key.toUpperCase());
			}
		}	
		
		return result;
	}
	
	private void initializeComponents()
	{		
		// These template objects start empty; the first call to update() replaces them with the
		// model's template names.
		iLayout = new TGC_TParameterGroup(true);
		iSNTemplate = new T_TName();
		iSNTemplateForFileName = new T_TName();
		iSNModel = new SN_TModel();
		
		String lFileNameLabel = Loc.translate("ie.output.label.fileName") + ":";
		iFileNameBrowser = new TGC_TSmartDestinationSelector(iModel, "FileName");
		iFileNameBrowser.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_ONLY);
		iFileNameContainer = new TGC_TParameterContainer(iLayout, iFileNameBrowser, lFileNameLabel, true);
		iFileNameContainer.getLabel().setLabelFor(iFileNameBrowser);
		
		String lFolderLabel = Loc.translate("ie.output.label.folder") + ":";
		iFolderBrowser = new TGC_TSmartDestinationSelector(iModel, "OutputPath");
		iFolderBrowser.setBrowseMode(BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY);
		iFolderContainer = new TGC_TParameterContainer(iLayout, iFolderBrowser, lFolderLabel, true);
		iFolderContainer.getLabel().setLabelFor(iFolderBrowser);
		
		iOverwriteLabel = new IE_OverwriteLabel(iModel);
		JPanel overwritePanel = new JPanel();
		overwritePanel.setOpaque(false);
		overwritePanel.setLayout(new BorderLayout());
		overwritePanel.add(iOverwriteLabel, BorderLayout.LINE_END);
		// The empty label leaves the text column blank, and LINE_END puts the link at the right
		// end of the row.
		iOverwriteContainer = new TGC_TParameterContainer(iLayout, overwritePanel, "", true);
		
		String lFileTypeLabel = Loc.translate("ie.output.label.fileType") + ":";
		String[] lFileTypeTexts = new String[sFileTypeOptions.length];
		Vector<String> lFileTypes = new Vector<String>();
		// Builds two lists that line up by index: value i and its localized text under
		// "ie.output.option." plus the type.
		for (int i = 0; i < sFileTypeOptions.length; i++)
		{
			String curFileType = sFileTypeOptions[i];
			lFileTypes.add(curFileType);
			lFileTypeTexts[i] = Loc.translate(sBaseOutputOption + curFileType);
		}
		iFileTypeCombo = new TGC_TSmartComboWithDisabledItems(iModel, "FileType", lFileTypes, null, lFileTypeTexts, iSNTemplate);
        iFileTypeContainer = new TGC_TParameterContainer(iLayout, iFileTypeCombo, lFileTypeLabel, true);
        iFileTypeContainer.getLabel().setLabelFor(iFileTypeCombo);
        // With zero or one licensed type there is nothing to choose, so the row is disabled.
        if (sFileTypeOptions.length < 2)
        {
        	iFileTypeContainer.setEnabled(false);
        }

        String lCompressionLabel = Loc.translate("ie.output.label.compression") + ":";
		// Texts line up by index with sAllCompressions.
		String[] lViewOptions = getViewOptions(sAllCompressions);
		iCompressionCombo = new CompressionCombo(iModel, "Compression", sAllCompressions, lViewOptions, iSNTemplate);
		iCompressionContainer = new TGC_TParameterContainer(iLayout, iCompressionCombo, lCompressionLabel, true);
		iCompressionContainer.getLabel().setLabelFor(iCompressionCombo);
		
		String lViewText = Loc.translate("ie.output.label.prepareForViewing");
		iPrepareForViewing = new TGC_TTemplateCheckBox(iModel, "PrepareForViewing", lViewText, iSNModel);
		iPrepareForViewingContainer = new TGC_TParameterContainer(iLayout, iPrepareForViewing, "", true);
	}

	/**
	 * The order of the add calls sets the top-to-bottom order, with a 5-pixel gap between the
	 * overwrite row and the file type row.
	 */
	private void buildOnPanel() 
	{
		setOpaque(false);
		setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		
		add(iFileNameContainer);
		add(iFolderContainer);
		add(iOverwriteContainer);
		add(Box.createVerticalStrut(5));
		add(iFileTypeContainer);
		add(iCompressionContainer);
		add(TGC_TParameterSeparator.createGradientSeparator());
	}

	public void update() 
	{
		// The widgets were built with placeholder template objects, so each one is given the new
		// object here. The file name browser gets its own T_TName, extended with the config tree's
		// definitions, while the others share the model's.
		if (!initialized)
		{
			iSNTemplateForFileName = buildTName(true);
			iFileNameBrowser.setTemplate(iSNTemplateForFileName);
			iSNTemplate = buildTName(false);
			iFolderBrowser.setTemplate(iSNTemplate);
			iFileTypeCombo.setSNTemplate(iSNTemplate);
			iCompressionCombo.setSNTemplate(iSNTemplate);
			iSNModel.SetTName(iSNTemplate);
			initialized = true;
		}	
		String originalFileType = (String)iModel.getOption("FileType");
		// A literal FileType (no templates) missing from the licensed list, compared without
		// regard to case, is reset to the first licensed type: stored "B" with licensed ["A"]
		// becomes "A". Nothing is changed when the list is empty.
		if (!SmartName.ContainsTemplates(originalFileType) && !ImagingUtils.containsIgnoreCase(sFileTypeOptions, originalFileType) && sFileTypeOptions.length > 0)
		{
			iModel.setOption("FileType", sFileTypeOptions[0]);
		}	
		iFileNameBrowser.update();
		iFolderBrowser.update();
		iFileTypeCombo.update();
		iCompressionCombo.update();
		updateOutput();
		// A null start point leaves each browser's current start point as it is.
		BG_TURL browseStartPoint = iModel.getBrowseStartPoint();
		if (browseStartPoint != null) {
			iFolderBrowser.setBrowseStartPoint(browseStartPoint, null);
			iFileNameBrowser.setBrowseStartPoint(browseStartPoint, null);
		}
	}
	
	/**
	 * A literal "Composite" output type, in any case, forces PrepareForViewing to "false" and
	 * disables the row. Any other value, templated ones included, enables the row and turns an
	 * empty value into "false".
	 */
	protected void updatePrepareForViewing()
	{
		String outputType= (String)iModel.getOption("OutputType");
		if (!SmartName.ContainsTemplates(outputType) && outputType.equalsIgnoreCase("Composite"))
		{
			iPrepareForViewingContainer.setEnabled(false);
			iModel.setOption("PrepareForViewing", "false");
		}
		else
		{
			iPrepareForViewingContainer.setEnabled(true);
			if (StringUtils.isEmpty((String) iModel.getOption("PrepareForViewing"))) 
			{
				iModel.setOption("PrepareForViewing", "false");
			}
		}	
		iPrepareForViewing.update();
	}
	
	/**
	 * Refreshes the combo only when isValidOption accepts PrintingCondition against
	 * sNoPrintingCondition; the enabled items are then set from the model's supported types every
	 * time.
	 */
	private void updateOutput()
	{
		if (iModel.isValidOption("PrintingCondition", HS_OptionsModel.sNoPrintingCondition, true))
			iFileTypeCombo.update();
		iFileTypeCombo.setEnabledItems(iModel.getSupportedFileTypes());
	}
	
	/**
	 * Returns one localized text per value, at the same index; an empty vector gives an empty
	 * array.
	 */
	protected static String[] getViewOptions(Vector<String> values) 
	{
		String[] result = new String[values.size()];
		for (int i = 0; i < values.size(); i++) 
		{
			String curValue = values.get(i);
			result[i] = Loc.translate(sBaseOutputOption + curValue);
		}
		return result;
	}
	
	/**
	 * For file names, imports the model's template keys into a new T_TName and then tries to add
	 * definitions from the config server tree; any exception leaves only the imported keys.
	 * Otherwise it returns whatever getTemplateNames gives.
	 */
	private T_TName buildTName(boolean forFileName) 
	{
		if (forFileName) 
		{
	        T_TName tnfilename = new T_TName();
	        tnfilename.ImportKeys(iModel.getTemplateNames());
			try {
				BG_TTree lProgramTree = (BG_TTree) iModel.GetProxyProvider().GetConfigServerProxy().Get("Resources/tname_imaging_v010/");
				tnfilename.Define(lProgramTree);
			} catch (Exception e) {
				// keep only the imported template names
			}
	        return tnfilename;
		}
		else
		{
			return iModel.getTemplateNames();
		}
	}

	private class OutputPanelListener implements TGF_IOptionChangeListener
	{
		public OutputPanelListener()
		{
			super();
		}
		
		@Override
		public void optionChange(TGF_TOptionChangeEvent aOptionEvent) 
		{
			String optionName = aOptionEvent.getOptionName();
			// The value is parsed as a URL and only its file part is written back, so a pasted
			// full path is reduced to a name. If parsing throws, the value is left unchanged.
			if (optionName.equals("FileName"))
			{
				String curValue = (String)iModel.getOption("FileName");
				try 
				{
					String fileName = BG_TURL.FromString2(curValue).FilePart();
					iModel.setOption("FileName", fileName);
					iFileNameBrowser.update();
				}
				catch (Exception e) {}  
			}
			else if (optionName.equalsIgnoreCase(IE_OptionsModel.sPrintingConditionChangedOption))
			{
				// A change in printing condition can change the supported file types, so the
				// enabled items are recomputed.
				updateOutput();
			}
			
		}		
	}

	/**
	 * Binds to "Compression" whatever aOptionName is passed in.
	 */
	protected class CompressionCombo extends TGC_TSmartCombo
	{
		private static final long serialVersionUID = 1L;

		public CompressionCombo(TGF_IOptions aOptions, String aOptionName, Vector<String> aValueOptions, String[] aTextOptions, T_TName anSNTemplate)
		{
			super(aOptions, "Compression", aValueOptions, aTextOptions, anSNTemplate);
		}
		
		@Override
		protected TGC_TSmartCombo createEditorComponent(TGF_IOptions options, TGC_TSmartCombo smartCombo) 
		{
			// Exact class check: a subclass that does not override this method gets a
			// RuntimeException. The editor uses the iSNTemplate that is current when it is
			// created.
			if (this.getClass().equals(CompressionCombo.class) )
			{  
				String[] lViewOptions = getViewOptions(sAllCompressions);
				return new TGC_TSmartCombo(options, "Compression", sAllCompressions, lViewOptions, iSNTemplate);
			}					
			else
				throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() + ". Please override createEditorComponent() for " + this.getClass().getSimpleName() );
		}
	}
}
