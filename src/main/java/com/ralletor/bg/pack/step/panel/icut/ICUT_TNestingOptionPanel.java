/*
 * Builds a three-tab Swing options panel for nesting settings, where each input control is bound
 * to a named option in one shared ICUT_TNestingOptionsModel and reads and writes that option
 * through the model. The constructor creates the controls and lays them out on the sheet setup,
 * nesting and output tabs. update() then hands template names to the controls once and refreshes
 * every control from the model. A PropertyChangeHandler on the model reacts to key options by
 * enabling, hiding or rewriting dependent options, and a busy flag drops the change events those
 * reactions raise. Plate choices come from XML files under dat/plate on the bg_data_custom share,
 * whose Material values are also offered as substrates, and choosing the multiple output-type
 * entry opens a modal checkbox dialog.
 */
package com.ralletor.bg.pack.step.panel.icut;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.log.Log_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCustomSettingFileSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TMarksComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartDestinationSelector;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The panel keeps the model it passes to the superclass as iModel, so every control, the change
 * handler and the helper methods all work on one option set.
 */
public class ICUT_TNestingOptionPanel extends TGF_TAbstractOptionsPanel 
{
	/**
	 * Becomes true only after the first update() has loaded substrates and handed out template
	 * names without an exception. A failed attempt leaves it false, so the next update() tries
	 * again.
	 */
	private boolean iTNamesInitialised = false;

	private TGC_TComboBox 			iFirstCut;
	private TGC_TLabel	 			iFirstCutL;
	private TGC_TComboBox			iNestMode;
	private TGC_TLabel				iNestModeL;
	private TGC_TComboBox			iNumTries;
	private TGC_TLabel				iNumTriesL;
	private TGC_TComboBox			iAlign;
	private TGC_TLabel				iAlignL;
	private TGC_TComboBox			iStartFill;
	private TGC_TLabel				iStartFillL;
	private TGC_TComboBox			iPrimaryFillDirection;
	private TGC_TLabel				iPrimaryFillDirectionL;
	private TGC_TComboBox			iVerso;
	private TGC_TLabel				iVersoL;
	/**
	 * Plate combo that also lists substrate names read from the plate files; which entry is
	 * selected decides how readPlateSettings fills the sheet options.
	 */
	private PlateSelector	iSheetPlate;
	private TGC_TLabel				iSheetPlateL;
	private TGC_TFormattedTemplateTextField 	iSheetVPlate;
	private TGC_TLabel				iSheetVPlateL;
	private TGC_TFormattedTemplateTextField 	iSheetHPlate;
	private TGC_TLabel				iSheetHPlateL;
	private TGC_TTemplateText		iSheetSubstrate;
	private TGC_TLabel				iSheetSubstrateL;
	private TGC_TFormattedTemplateTextField iSheetMarginT;
	private TGC_TFormattedTemplateTextField iSheetMarginB;
	private TGC_TFormattedTemplateTextField iSheetMarginL;
	private TGC_TFormattedTemplateTextField iSheetMarginR;
	private TGC_TLabel				iSheetMarginTL;
	private TGC_TLabel				iSheetMarginBL;
	private TGC_TLabel				iSheetMarginLL;
	private TGC_TLabel				iSheetMarginRL;
	private TGC_TFormattedTemplateTextField iSheetMinFill;
	private TGC_TLabel				iSheetMinFillL;
	private TGC_TFormattedTemplateTextField iSheetGutter;
	private TGC_TLabel				iSheetGutterL;

	private TGC_TLabel				iMaxOverrunL;
	private TGC_TFormattedTemplateTextField iMaxOverrun;
	private TGC_TComboBox			iSheetRotation;
	private TGC_TLabel				iSheetRotationL;
	private TGC_TMarksComboBox		iSheetMarks;
	private TGC_TLabel				iSheetMarksL;
	/**
	 * Same object as the superclass model, cast once so nesting-specific calls such as
	 * getTemplateNames, ensureOutputContext and removeOutputContext are available.
	 */
	private ICUT_TNestingOptionsModel iModel;
	private TGC_TComboBox			iSheetOutputType;
	private TGC_TLabel				iSheetOutputTypeL;
	private TGC_TTemplateText		iStructInks;
	private TGC_TLabel				iStructInksL;
	private TGC_TCheckBox			iResort;
	private TGC_TComboBox			iMultiPagePDF;
	private TGC_TLabel				iActionL;
	private TGC_TComboBox			iAction;
	private TGC_TCheckBox			iCreateLayoutReport;
	private TGC_TCheckBox			iCreate1UpReport;
	private TGC_TComboBox			iFitSheet;
	private TGC_TLabel				iFitL;
	private TGC_TCheckBox			iAllInSameFolder;
	private TGC_TSmartDestinationSelector iOutputFolder;
	private TGC_TSmartDestinationSelector iPrintFolder;
	private TGC_TSmartDestinationSelector iCutFolder;
	private TGC_TSmartDestinationSelector iReportFolder;
	private TGC_TSmartDestinationSelector iRemainingFolder;
	private TGC_TLabel				iOutputFolderL;
	private TGC_TLabel				iPrintFolderL;
	private TGC_TLabel				iCutFolderL;
	private TGC_TLabel				iReportFolderL;
	private TGC_TLabel				iRemainingFolderL;
	private TGC_TLabel				iBaseNameL;
	private TGC_TCheckBox			iPrintSideUp;
	private TGC_TCheckBox			iSequence;
	private TGC_TCheckBox			iCutAcrossGaps;

	private TGC_TTemplateText		iBaseName;

	/**
	 * Smart-name model shared by the formatted numeric fields; it receives the template names only
	 * in the first successful update().
	 */
	private SN_TModel				iSNModel = new SN_TModel();

	// -----------------------------------
	// inner classes
	// -----------------------------------
	private class PropertyChangeHandler implements PropertyChangeListener
	{
		/**
		 * Re-entrancy guard: the handlers below write options back into the model, and any change
		 * event raised from inside them arrives while this is true and is dropped.
		 */
		private boolean isBusy = false;
		public void propertyChange(PropertyChangeEvent e)
		{
			if(isBusy)
			{
				// ignore change events caused while handling another one
				return;
			}

			isBusy = true;
			String opt = e.getPropertyName();
			// Dispatches on the option name, and a name not listed here changes nothing in the
			// panel. Algorithm and Rotation share a handler because guillotine nesting rewrites
			// Rotation.
			if(opt.equals("Algorithm") || opt.equals("Rotation"))
			{
				nestModeChanged();
			}
			else if(opt.equals("StartFill"))
			{
				StartFillDirectionChanged();
			}
			else if(opt.equals("WriteLayoutReport") || opt.equals("Write1upReport"))
			{
				createReportChanged();
			}
			else if(opt.equals("Plate"))
			{
				// Selecting a plate copies its sizes, margins and material into the other sheet
				// options.
				readPlateSettings();
			}
			else if(opt.equals("VPlate") || opt.equals("HPlate") || opt.equals("Substrate"))
			{
				// Typing a size or substrate by hand switches the selection back to the custom
				// plate entry.
				ensureCustomPlate();
			}
			else if(opt.equals("AllInSameFolder"))
			{
				allSameFolderChanged();
			}
			else if(opt.equals("CutType"))
			{
				outputTypeChanged();
			}
			else if (opt.equals("Sequence"))
			{
				sequenceChanged();
			}

			// Cleared after the handler returns, so the next event from outside is processed
			// again.
			isBusy = false;
		}
	}


	/**
	 * Modal dialog listing one checkbox per output type. OK stores the ticked codes joined by ";
	 * ", while Cancel only sets a flag; the caller reads wasCanceled() and getValue() after
	 * setVisible(true) returns.
	 */
	private class OutputTypeSelector extends JDialog
	{
		private JButton						iOkButton;
		private JButton						iCancelButton;
		private String						iValue;
		private String						iLocValue;
		private Vector<String>				iOutChoices;
		private String						iOutChoicesLoc[];
		/**
		 * Boxes are added in the same order as iOutChoices, so index i links a box to its code and
		 * localized caption.
		 */
		private Vector<JCheckBox>			iCheckBoxes;
		private boolean						iWasCanceled;

		/**
		 * Both constructors pass true for modal, so setVisible(true) blocks the caller until the
		 * ActionHandler hides the dialog; two owner types exist because the owner window may be a
		 * Frame or a Dialog.
		 */
		OutputTypeSelector(Frame owner, Vector<String> outChoices, String outChoicesLoc[], String v)
		{
			super(owner, Loc.translate("icut.selectoutput.title"), true);
			Initialize(outChoices, outChoicesLoc, v);
		}

		OutputTypeSelector(Dialog owner, Vector<String> outChoices, String outChoicesLoc[], String v)
		{
			super(owner, Loc.translate("icut.selectoutput.title"), true);
			Initialize(outChoices, outChoicesLoc, v);
		}

		/**
		 * Precondition: outChoicesLoc must be index-aligned with outChoices and at least as long,
		 * since each box caption is looked up by the vector index.
		 */
		void Initialize(Vector<String> outChoices, String outChoicesLoc[], String v)
		{
			setResizable(true);
			iWasCanceled = false;
			iOutChoices = outChoices;
			iOutChoicesLoc = outChoicesLoc;
			iValue = v;
			iCheckBoxes = new Vector<JCheckBox>();

			Container c = getContentPane();

			c.setLayout(new GridBagLayout());
			GridBagConstraints cs = new GridBagConstraints();

			cs.gridx = 1;
			cs.gridy = 0;
			cs.weightx = 0;
			cs.fill = GridBagConstraints.NONE;
			cs.anchor = GridBagConstraints.WEST;
			cs.gridwidth = 2;

			for(int i=0; i<outChoices.size(); i++)
			{
				JCheckBox cb;

				cb = new JCheckBox(iOutChoicesLoc[i]);
				// A box starts ticked when its code occurs anywhere in v; with v empty, as
				// outputTypeChanged passes it, every box starts clear.
				cb.setSelected((iValue.indexOf(outChoices.elementAt(i)) != -1));

				c.add(cb, cs);
				cs.gridy++;

				iCheckBoxes.add(cb);
			}

			// The separator spans three columns from column 0, on the row after the last checkbox.
			cs.gridwidth = 3;
			cs.gridx = 0;
			cs.fill = GridBagConstraints.HORIZONTAL;
			cs.insets = new Insets(3, 0, 3, 0);
			c.add(BG_TSeparator.createGradientSeparator(), cs);

			iOkButton = new JButton(Loc.translate("icut.selectoutput.caption.ok"));
			iCancelButton = new JButton(Loc.translate("icut.selectoutput.caption.cancel"));
			// One handler serves both buttons and tells them apart by the event source.
			ActionHandler ah = new ActionHandler();
			iOkButton.addActionListener(ah);
			iCancelButton.addActionListener(ah);
			JPanel p = new JPanel(new GridLayout(1, 2, 5, 5));
			p.add(iOkButton);
			p.add(iCancelButton);

			// The button panel sits one row below the separator, right-aligned in columns 1 and 2.
			cs.gridy++;
			cs.gridx = 1;
			cs.anchor = GridBagConstraints.EAST;
			cs.gridwidth = 2;
			c.add(p, cs);

			// set default dimension
			setSize(200,400);
			pack();
		}

		public boolean wasCanceled()
		{
			return iWasCanceled;
		}

		public String getValue()
		{
			return iValue;
		}

		private class ActionHandler implements ActionListener
		{
			public void actionPerformed(ActionEvent e)
			{
				Component comp;

				comp = (Component)e.getSource();
				// OK rebuilds the value from scratch in checkbox order, so the stored order
				// follows the choice list and not the order of clicks; ticking pdf and then icut
				// gives "icut; pdf".
				if(comp==iOkButton)
				{
					int i;

					iWasCanceled = false;
					iValue = "";
					for(i=0; i<iCheckBoxes.size(); i++)
					{
						if(iCheckBoxes.elementAt(i).isSelected())
						{
							if(!iValue.equals(""))
							{
								iValue += "; ";
								iLocValue += "; ";
							}
							iValue += iOutChoices.elementAt(i);
							iLocValue += iOutChoicesLoc[i];
						}
					}
				}
				else if(comp == iCancelButton)
				{
					// Cancel leaves iValue as it was and only sets the flag the caller checks.
					iWasCanceled = true;
				}
				// Hiding the modal dialog returns control to the caller's blocked
				// setVisible(true).
				setVisible(false);
			}
		}
	}

	/**
	 * Plate combo backed by the XML files of a settings folder, extended so substrate names appear
	 * as extra entries. When the current value is one of them, the model flag named after the
	 * option plus Substrate is set and the text turns blue.
	 */
	private class PlateSelector extends TGC_TCustomSettingFileSelector
	{
		private Vector<String> iSubstrates = null;
		private Color defaultForeground;
		
		public PlateSelector(TGF_IOptions iModel,
					 String optionName,
					 String settingShare,
					 String subFolder,
					 String extension,
					 Vector<String> inCorrectTests)
		{
			super(iModel, optionName, settingShare, subFolder, extension, inCorrectTests);
			// Kept so update() can restore the normal colour after a substrate was shown in blue.
			defaultForeground = getForeground();

			setRenderer(new SubstrateComboBoxRenderer());
		}

		// shows substrate entries in blue
		class SubstrateComboBoxRenderer extends DefaultListCellRenderer {
	         public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	           Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
	           
	           // Selected rows keep the look chosen by the default renderer; only unselected
	           // substrate entries are recoloured.
	           if(isSelected != true)
	           {
	        	   if(iSubstrates.contains(value))
	           		{
	        		   component.setForeground(Color.blue);
	           		}
	           }
	           
	           return component;
	         }
	       }

		/**
		 * Removes the entries of the previous substrate list from the combo model before replacing
		 * it; the new entries are added only by the next update(). The combo model is cast to
		 * DefaultComboBoxModel, so the superclass must use that type.
		 */
		public void setSubstrates(Vector<String> substrates)
		{
			if(iSubstrates != null)
			{
				//remove previous substrates from combobox
				DefaultComboBoxModel dcbm = ((DefaultComboBoxModel)getModel());
				for(int i = 0; i < iSubstrates.size(); i++)
				{
					String substrate = iSubstrates.elementAt(i);
					if(dcbm.getIndexOf(substrate) != -1)
					{
						dcbm.removeElement(substrate);
					}
				}
			}

			iSubstrates = substrates;
		}
		
		@Override
		public void update()
		{	
			// Adds each substrate not yet in the combo, so repeated updates never duplicate
			// entries.
			if(iSubstrates != null)
			{
				//add new substrates to combobox
				DefaultComboBoxModel dcbm = ((DefaultComboBoxModel)getModel());
				for(int i = 0; i < iSubstrates.size(); i++)
				{
					String substrate = iSubstrates.elementAt(i);
					if(dcbm.getIndexOf(substrate) == -1)
					{
						dcbm.addElement(substrate);
					}
				}
			}

			boolean bIsSubstrate = isSubstrate();
			// For iSheetPlate the flag is stored as PlateSubstrate, written before super.update()
			// refreshes the selection from the model.
			getOptionsModel().setOption(getOptionName() + "Substrate", bIsSubstrate);

			super.update();

			if(bIsSubstrate == true)
			{
				setForeground(Color.blue);
			}
			else
			{
				setForeground(defaultForeground);
			}
		}

		/**
		 * True only when substrates have been loaded and the model's current value for this option
		 * is one of them; a plate file name that is not a material gives false.
		 */
		public boolean isSubstrate()
		{
			if(iSubstrates == null)
			{
				return false;
			}
			
			String val = (String) getOptionsModel().getOption(getOptionName());
			return iSubstrates.contains(val);
		}

		/**
		 * Editor copies keep this selector's share, folder, extension and fixed entries and
		 * receive the same substrate list, so they show the same extra items.
		 */
		@Override
		protected PlateSelector createEditorComponent(TGF_IOptions iModel, String optionName) 
		{
			PlateSelector comboBox = new PlateSelector(iModel, optionName, getShareName(), getSubFolder(), getExtension(), getInitialFiles());
			comboBox.setSubstrates(iSubstrates);
			
			return comboBox;
		}

		
	}


	/**
	 * The change handler is attached before any control exists. The icut localization database is
	 * registered before createComponents because every caption there is translated with an icut
	 * key, and layoutOnPanel must follow createComponents because it adds the controls created
	 * there.
	 */
	public ICUT_TNestingOptionPanel()
	{
		super(new ICUT_TNestingOptionsModel(true));
		iModel = (ICUT_TNestingOptionsModel)getModel();
		iModel.addPropertyChangeListener(new PropertyChangeHandler());
		Loc.addDatabase("icut");
		createComponents();
		layoutOnPanel();
	}

	public boolean isPackable()
	{
		return true;
	}

	/**
	 * Refreshes the whole panel from the model. The first successful call also loads substrates
	 * and passes the template names to the smart-name model and all template-aware fields; after
	 * that each control rereads its option, and the dependent-state methods reapply enabling,
	 * visibility and choice lists.
	 */
	public void update()
	{
		try
		{
			// pass the template names to the smart name model and the template fields once
			if (!iTNamesInitialised)
			{
				Vector<String> substrates = readSubstrates();
				
				iSheetPlate.setSubstrates(substrates);

				T_TName tn = iModel.getTemplateNames();
				iSNModel.SetTName(tn);
				
				iSheetSubstrate.setTemplate(tn);
				iStructInks.setTemplate(tn);
				iBaseName.setTemplate(tn);
				iOutputFolder.setTemplate(tn);
				iPrintFolder.setTemplate(tn);
				iCutFolder.setTemplate(tn);
				iReportFolder.setTemplate(tn);
				iRemainingFolder.setTemplate(tn);
				
				iTNamesInitialised = true;
			}
		}
		catch (Exception e)
		{
			// A failure is only printed: the controls are still refreshed below, and the one-time
			// step is retried on the next call.
			e.printStackTrace();
		}
			
		iSheetPlate.update();
		iSheetVPlate.update();
		iSheetHPlate.update();
		iFitSheet.update();
		iSheetSubstrate.update();
		iSheetMarginT.update();
		iSheetMarginB.update();
		iSheetMarginL.update();
		iSheetMarginR.update();
		iSheetMinFill.update();
		iSheetMarks.update();
		iVerso.update();
		iSheetGutter.update();
		iMaxOverrun.update();
		iSheetRotation.update();
		iStructInks.update();
		iFirstCut.update();
		iNumTries.update();
		iNestMode.update();
		iAlign.update();
		iStartFill.update();
		iResort.update();
		iMultiPagePDF.update();
		iAction.update();
		iCreateLayoutReport.update();
		iCreate1UpReport.update();
		iAllInSameFolder.update();
		iBaseName.update();
		iOutputFolder.update();
		iPrintFolder.update();
		iCutFolder.update();
		iReportFolder.update();
		iRemainingFolder.update();
		// Runs after the folder selectors and the AllInSameFolder box are refreshed, because the
		// visibility it sets follows the checkbox state just read.
		allSameFolderChanged();
		iPrintSideUp.update();
		iSequence.update();
		iCutAcrossGaps.update();
		nestModeChanged();
		// Rebuilds the primary-fill choices for the current start corner before
		// iPrimaryFillDirection.update() at the end selects the stored value among them.
		StartFillDirectionChanged();
		createReportChanged();
		iFitSheet.update();
		readPlateSettings();
		// May open the output-type dialog when the stored CutType is the ILLEGAL marker, and
		// rebuilds the CutType choices before the combo is refreshed on the next line.
		outputTypeChanged();
		iSheetOutputType.update();
		iPrimaryFillDirection.update();
	}

	/**
	 * The log proxy serves here as a file reader: readPlateSettings and readSubstrates fetch plate
	 * XML text through its readLogUrl.
	 */
	private Log_TProxy getLogProxy() throws Exception
	{
		return iModel.GetProxyProvider().getResource(Log_TProxy.class);
	}

	/**
	 * Creates every control and label and binds each input to its option name in iModel; nothing
	 * is added to the panel here. Each choice list pairs model values with localized captions by
	 * index.
	 */
	private void createComponents()
	{
		// Newline and tab are rejected in the substrate and structural-ink text fields.
		char d[] = {'\n', '\t'};
		Vector<Integer> choices = new Vector<Integer>();
		String cn[] = new String[3];

		setLayout(new GridBagLayout());

		// Algorithm
		choices.add(Integer.valueOf(0));
		// Algorithm values are 0, 1 and 2. nestModeChanged treats 2 as guillotine nesting, enables
		// max overrun for 1 and 2, and enables resort for 0 and 2.
		choices.add(Integer.valueOf(1));
		choices.add(Integer.valueOf(2));
		cn[0] = Loc.translate("icut.NestMinWaste");
		cn[1] = Loc.translate("icut.NestMinLayouts");
		cn[2] = Loc.translate("icut.NestGuillotine");
		iNestMode = new TGC_TComboBox(iModel, "Algorithm", choices, cn);
		iNestModeL = new TGC_TLabel(Loc.translate("icut.NestMode") + ":");
		iNestModeL.setLabelFor(iNestMode);

		// FirstCut
		choices = new Vector<Integer>();
		choices.add(Integer.valueOf(0));
		choices.add(Integer.valueOf(1));
		choices.add(Integer.valueOf(2));
		cn = new String[3];
		cn[0] = Loc.translate("icut.Horizontal");
		cn[1] = Loc.translate("icut.Vertical");
		cn[2] = Loc.translate("icut.Auto");
		iFirstCut = new TGC_TComboBox(iModel, "FirstCut", choices, cn);
		iFirstCutL = new TGC_TLabel(Loc.translate("icut.FirstCut") + ":");
		iFirstCutL.setLabelFor(iFirstCut);

		// Align
		choices = new Vector<Integer>();
		cn = new String[4];
		choices.add(Integer.valueOf(0));
		choices.add(Integer.valueOf(1));
		choices.add(Integer.valueOf(2));
		choices.add(Integer.valueOf(3));
		cn[0] = Loc.translate("icut.NoAlign");
		cn[1] = Loc.translate("icut.AlignVertical");
		cn[2] = Loc.translate("icut.AlignHorizontal");
		cn[3] = Loc.translate("icut.AlignBoth");
		iAlign = new TGC_TComboBox(iModel, "AlignGraphics", choices, cn);
		iAlignL = new TGC_TLabel(Loc.translate("icut.caption.Align") + ":");
		iAlignL.setLabelFor(iAlign);

		// StartFill
		choices = new Vector<Integer>();
		cn = new String[4];
		choices.add(Integer.valueOf(0));
		choices.add(Integer.valueOf(1));
		choices.add(Integer.valueOf(2));
		choices.add(Integer.valueOf(3));
		cn[0] = Loc.translate("icut.start0");
		cn[1] = Loc.translate("icut.start1");
		cn[2] = Loc.translate("icut.start2");
		cn[3] = Loc.translate("icut.start3");
		Icon i[] = new Icon[4];
		i[0] = BG_TImageIcon.LoadImageFor("Start-top-left");
		i[1] = BG_TImageIcon.LoadImageFor("Start-top-right");
		i[2] = BG_TImageIcon.LoadImageFor("Start-bottom-left");
		i[3] = BG_TImageIcon.LoadImageFor("Start-bottom-right");
		// StartFill values 0 to 3 index the corner codes tl, tr, bl and br in
		// StartFillDirectionChanged, in the same order as these icons, so the two lists must stay
		// aligned.
		iStartFill = new TGC_TComboBox(iModel, "StartFill", choices, cn, i);
		iStartFillL = new TGC_TLabel(Loc.translate("icut.caption.StartFill") + ":");
		iStartFillL.setLabelFor(iStartFill);

		// PrimaryFillDirection; the real choices are set in StartFillDirectionChanged()
		choices = new Vector<Integer>();
		cn = new String[1];
		i = new Icon[1];
		choices.add(Integer.valueOf(0));
		cn[0] = Loc.translate("icut.prim.hor");
		i[0] = BG_TImageIcon.LoadImageFor("Start-tl-horizontal");
		iPrimaryFillDirection = new TGC_TComboBox(iModel, "PrimaryFill", choices, cn);
		iPrimaryFillDirectionL = new TGC_TLabel(Loc.translate("icut.caption.PrimaryFillDirection") + ":");
		iPrimaryFillDirectionL.setLabelFor(iPrimaryFillDirection);

		// Turn/Tumble
		choices = new Vector<Integer>();
		cn = new String[2];
		choices.add(Integer.valueOf(0));
		choices.add(Integer.valueOf(1));
		cn[0] = Loc.translate("icut.Turn");
		cn[1] = Loc.translate("icut.Tumble");
		iVerso = new TGC_TComboBox(iModel, "CreateBackSide", choices, cn);
		iVersoL = new TGC_TLabel(Loc.translate("icut.Verso") + ":");
		iVersoL.setLabelFor(iVerso);

		// numTries
		choices = new Vector<Integer>();
		cn = new String[4];
		choices.add(Integer.valueOf(0));
		choices.add(Integer.valueOf(1));
		choices.add(Integer.valueOf(2));
		choices.add(Integer.valueOf(3));
		cn[0] = Loc.translate("icut.NestVeryFast");
		cn[1] = Loc.translate("icut.NestFast");
		cn[2] = Loc.translate("icut.NestAccurate");
		cn[3] = Loc.translate("icut.NestVeryAccurate");
		iNumTries = new TGC_TComboBox(iModel, "NumTries", choices, cn);
		iNumTriesL = new TGC_TLabel(Loc.translate("icut.NumTries") + ":");
		iNumTriesL.setLabelFor(iNumTries);


		// Plate
		Vector<String> s = new Vector<String>();
		s.add("[" + Loc.translate("icut.nest.plate.custom") + "]");
		// Lists the .xml files from dat/plate on the bg_data_custom share, with the bracketed
		// custom caption as a fixed extra entry; readPlateSettings and ensureCustomPlate build and
		// compare the same bracketed string.
		iSheetPlate = new PlateSelector(iModel, "Plate", "bg_data_custom", "dat/plate", ".xml", s);
		iSheetPlateL = new TGC_TLabel(Loc.translate("icut.SheetPlate") + ":");
		iSheetPlateL.setLabelFor(iSheetPlate);
		iSheetPlate.showMessage(false);

		// sheet format
		String unit = (String)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		SN_TUnitFormat f = new SN_TUnitFormat("mm", unit, Loc.translate("tgc.units." + unit));
		f.setMinimumValue(0);
		f.setMaximumValue(50000);

		// Percent format with exactly one decimal, used by minimum fill and max overrun.
		SN_TUnitFormat fp = new SN_TUnitFormat("percent", "percent", Loc.translate("tgc.units.percent"));
		fp.setMaximumFractionDigits(1);
		fp.setMinimumFractionDigits(1);

		// VPlate and HPlate also carry a millimetre unit type; the margins and gutter get only the
		// format.
		iSheetVPlate = new TGC_TFormattedTemplateTextField(true, iModel, "VPlate", iSNModel, 0);
		iSheetVPlate.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
		iSheetVPlate.setFormat(f);
		iSheetVPlateL = new TGC_TLabel(Loc.translate("icut.SheetVPlate") + ":");
		iSheetVPlateL.setLabelFor(iSheetVPlate);

		iSheetHPlate = new TGC_TFormattedTemplateTextField(true, iModel, "HPlate", iSNModel, 0);
		iSheetHPlate.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
		iSheetHPlate.setFormat(f);
		iSheetHPlateL = new TGC_TLabel(Loc.translate("icut.SheetHPlate") + ":");
		iSheetHPlateL.setLabelFor(iSheetHPlate);

		iSheetSubstrate = new TGC_TTemplateText(true, iModel, "Substrate");
		iSheetSubstrate.setIllegalCharacterSet(d);
		iSheetSubstrateL = new TGC_TLabel(Loc.translate("icut.SheetSubstrate") + ":");
		iSheetSubstrateL.setLabelFor(iSheetSubstrate);

		iSheetMarginT = new TGC_TFormattedTemplateTextField(true, iModel, "TopMargin", iSNModel, 0);
		iSheetMarginT.setFormat(f);
		iSheetMarginTL = new TGC_TLabel(Loc.translate("icut.SheetMargin.top") + ":");
		iSheetMarginTL.setLabelFor(iSheetMarginT);

		iSheetMarginB = new TGC_TFormattedTemplateTextField(true, iModel, "BottomMargin", iSNModel, 0);
		iSheetMarginB.setFormat(f);
		iSheetMarginBL = new TGC_TLabel(Loc.translate("icut.SheetMargin.bottom") + ":");
		iSheetMarginBL.setLabelFor(iSheetMarginB);

		iSheetMarginL = new TGC_TFormattedTemplateTextField(true, iModel, "LeftMargin", iSNModel, 0);
		iSheetMarginL.setFormat(f);
		iSheetMarginLL = new TGC_TLabel(Loc.translate("icut.SheetMargin.left") + ":");
		iSheetMarginLL.setLabelFor(iSheetMarginL);

		iSheetMarginR = new TGC_TFormattedTemplateTextField(true, iModel, "RightMargin", iSNModel, 0);
		iSheetMarginR.setFormat(f);
		iSheetMarginRL = new TGC_TLabel(Loc.translate("icut.SheetMargin.right") + ":");
		iSheetMarginRL.setLabelFor(iSheetMarginR);

		iSheetMinFill = new TGC_TFormattedTemplateTextField(true, iModel, "MinFill", iSNModel, 0);
		iSheetMinFill.setFormat(fp);
		iSheetMinFillL = new TGC_TLabel(Loc.translate("icut.SheetMinFill") + ":");
		iSheetMinFillL.setLabelFor(iSheetMinFill);

		iSheetGutter = new TGC_TFormattedTemplateTextField(true, iModel, "Gutter", iSNModel, 0);
		iSheetGutter.setFormat(f);
		iSheetGutterL = new TGC_TLabel(Loc.translate("icut.SheetGutter") + ":");
		iSheetGutterL.setLabelFor(iSheetGutter);

		iMaxOverrun = new TGC_TFormattedTemplateTextField(true, iModel, "MaxOverrun", iSNModel, 0);
		iMaxOverrun.setFormat(fp);
		iMaxOverrunL = new TGC_TLabel(Loc.translate("icut.MaxOverrun") + ":");
		iMaxOverrunL.setLabelFor(iMaxOverrun);

		Vector<String> ro = new Vector<String>();
		String rn[] = new String[4];
		// Rotation values are stored as strings; nestModeChanged maps -1 to 90 and 180 to 0 when
		// guillotine nesting is chosen.
		ro.add("-1");
		ro.add("180");
		ro.add("90");
		ro.add("0");
		rn[0] = Loc.translate("icut.SheetRotationAll");
		rn[1] = Loc.translate("icut.SheetRotation180");
		rn[2] = Loc.translate("icut.SheetRotation90");
		rn[3] = Loc.translate("icut.SheetRotationNo");
		iSheetRotation = new TGC_TComboBox(iModel, "Rotation", ro, rn);
		iSheetRotationL = new TGC_TLabel(Loc.translate("icut.SheetRotation") + ":");
		iSheetRotationL.setLabelFor(iSheetRotation);

		Object oo[] = null;
		// Built with null, so the combo starts with only the seven plain output codes;
		// outputTypeChanged later swaps in the list for the current CutType.
		oo = buildChoices(null);
		iSheetOutputType = new TGC_TComboBox(iModel, "CutType", (Vector)oo[0], (String[])oo[1]);
		iSheetOutputTypeL = new TGC_TLabel(Loc.translate("icut.SheetOutputType") + ":");
		iSheetOutputTypeL.setLabelFor(iSheetOutputType);

		iSheetMarks = new TGC_TMarksComboBox("GMF", iModel);
		iSheetMarksL = new TGC_TLabel(Loc.translate("icut.SheetMarks") + ":");
		iSheetMarksL.setLabelFor(iSheetMarks);

		iStructInks = new TGC_TTemplateText(true, iModel, "StructuralInks");
		iStructInks.setIllegalCharacterSet(d);
		iStructInksL = new TGC_TLabel(Loc.translate("icut.caption.StructuralInks") + ":");
		iStructInksL.setLabelFor(iStructInks);

		iResort = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.resort"), "Resort", true);

		iPrintSideUp = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.printside"), "PrintSideUp", false);

		iSequence = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.sequence"), "Sequence", false);

		iCutAcrossGaps = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.cutacrossgaps"), "CutAcrossGaps", false);

		//multipagePDF
		Vector<Boolean> mpChoices = new Vector<Boolean>();
		// MultiPagePDF stores Boolean values: false for the single-page caption, true for the
		// multi-page one.
		cn = new String[2];
		mpChoices.add(Boolean.valueOf(false));
		mpChoices.add(Boolean.valueOf(true));
		cn[0] = Loc.translate("icut.mpage.single");
		cn[1] = Loc.translate("icut.mpage.multi");
		iMultiPagePDF = new TGC_TComboBox(iModel, "MultiPagePDF", mpChoices, cn);

		// action
		choices = new Vector<Integer>();
		cn = new String[3];
		choices.add(Integer.valueOf(0));
		choices.add(Integer.valueOf(1));
		choices.add(Integer.valueOf(2));
		cn[0] = Loc.translate("icut.action.problem");
		cn[1] = Loc.translate("icut.action.nestpdfpla");
		cn[2] = Loc.translate("icut.action.forcenest");
		// DueDateAction values 0 to 2; the explanatory hint under this combo is added in
		// layoutOnNestTab.
		iAction = new TGC_TComboBox(iModel, "DueDateAction", choices, cn);
		iActionL = new TGC_TLabel(Loc.translate("icut.Action") + ":");
		iActionL.setLabelFor(iAction);

		iCreateLayoutReport = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.createlayoutreport"), "WriteLayoutReport", false);
		iCreate1UpReport = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.create1upreport"), "Write1upReport", false);

		choices = new Vector<Integer>();
		choices.add(Integer.valueOf(0));
		choices.add(Integer.valueOf(1));
		choices.add(Integer.valueOf(2));
		choices.add(Integer.valueOf(3));
		cn = new String[4];
		cn[0] = Loc.translate("icut.fit.no");
		cn[1] = Loc.translate("icut.fit.height");
		cn[2] = Loc.translate("icut.fit.width");
		cn[3] = Loc.translate("icut.fit.both");
		// FitSheet values 0 to 3 pair with the no, height, width and both captions.
		iFitSheet = new TGC_TComboBox(iModel, "FitSheet", choices, cn);
		iFitL = new TGC_TLabel(Loc.translate("icut.caption.fit") + ":");
		iFitL.setLabelFor(iFitSheet);


		iBaseName = new TGC_TTemplateText(true, iModel, "BaseName");
		iBaseNameL = new TGC_TLabel( Loc.translate("icut.nest.basename") + ":" );
		iBaseName.setAllowPublicParameterSupport(true);
		iBaseName.setDisplayName(Loc.translate("icut.nest.basename"));
		iBaseNameL.setLabelFor(iBaseName);

		// allSameFolderChanged uses this box to switch between the single base folder and the four
		// specific folders.
		iAllInSameFolder = new TGC_TCheckBox(iModel, Loc.translate("icut.caption.allinsamefolder"), "AllInSameFolder", false);

		// Each of the five destination selectors browses directories only, allows public
		// parameters and receives the template names in the first update().
		iOutputFolder = new TGC_TSmartDestinationSelector(iModel, "BaseDir");
		iOutputFolder.setAllowPublicParameterSupport(true);
		iOutputFolder.setBrowseMode( BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY );
		iOutputFolder.setDisplayName(Loc.translate("icut.nest.basefolder"));

		iPrintFolder = new TGC_TSmartDestinationSelector(iModel, "PrintOutputDir");
		iPrintFolder.setAllowPublicParameterSupport(true);
		iPrintFolder.setBrowseMode( BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY );
		iPrintFolder.setDisplayName(Loc.translate("icut.nest.printspec"));

		iCutFolder = new TGC_TSmartDestinationSelector(iModel, "CutOutputDir");
		iCutFolder.setAllowPublicParameterSupport(true);
		iCutFolder.setBrowseMode( BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY );
		iCutFolder.setDisplayName(Loc.translate("icut.nest.cutspec"));

		iReportFolder = new TGC_TSmartDestinationSelector(iModel, "ReportOutputDir");
		iReportFolder.setAllowPublicParameterSupport(true);
		iReportFolder.setBrowseMode( BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY );
		iReportFolder.setDisplayName(Loc.translate("icut.nest.reportspec"));

		iRemainingFolder = new TGC_TSmartDestinationSelector(iModel, "RemainingOutputDir");
		iRemainingFolder.setAllowPublicParameterSupport(true);
		iRemainingFolder.setBrowseMode( BG_TBG_TURL.BrowseMode.DIRECTORIES_ONLY );
		iRemainingFolder.setDisplayName(Loc.translate("icut.nest.remainingspec"));

		iOutputFolderL = new TGC_TLabel( Loc.translate("icut.nest.basefolder") + ":" );
		iPrintFolderL = new TGC_TLabel( Loc.translate("icut.nest.printspec") + ":" );
		iCutFolderL = new TGC_TLabel( Loc.translate("icut.nest.cutspec") + ":" );
		iReportFolderL = new TGC_TLabel( Loc.translate("icut.nest.reportspec") + ":" );
		iRemainingFolderL = new TGC_TLabel( Loc.translate("icut.nest.remainingspec") + ":"  );

		iOutputFolderL.setLabelFor(iOutputFolder);
		iPrintFolderL.setLabelFor(iPrintFolder);
		iReportFolderL.setLabelFor(iReportFolder);
		iRemainingFolderL.setLabelFor(iRemainingFolder);
	}

	/**
	 * Places one tabbed pane that fills the whole panel and then fills its three tabs with the
	 * controls made in createComponents.
	 */
	private void layoutOnPanel()
	{
		BG_TTabbedPane tabPane = new BG_TTabbedPane();
		JPanel setupP = new JPanel();
		JPanel nestP = new JPanel();
		JPanel outP = new JPanel();
		tabPane.addTab(Loc.translate("icut.tabname.sheetsetup"), setupP);
		tabPane.addTab(Loc.translate("icut.tabname.nesting"), nestP);
		tabPane.addTab(Loc.translate("icut.tabname.output"), outP);

		setupP.setOpaque(false);
		nestP.setOpaque(false);
		outP.setOpaque(false);

		// set a layout manager that fills the panel.
		GridBagLayout g = new GridBagLayout();
		// Replaces the layout set in createComponents. The constraints are registered on this
		// layout directly, because add() below is called without them.
		setLayout(g);
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(4, 4, 0, 4);
		constraints.weightx = 4;
		constraints.weighty = 4;
		constraints.gridwidth = 3;
		g.addLayoutComponent(tabPane, constraints);
		add(tabPane);
		
		tabPane.setSelectedIndex(0);

		layoutOnSetupTab(setupP);
		layoutOnNestTab(nestP);
		layoutOnOutputTab(outP);
	}
	
	/**
	 * Labels go in column 0, right-aligned, and fields in column 1 on matching rows. Rows: plate
	 * 0, sizes 1 and 2, fit 3, substrate 4, separator 5, margins 6 to 9, separator 10, marks 11,
	 * verso 12, filler 13.
	 */
	private void layoutOnSetupTab(JPanel setupPanel)
	{
		setupPanel.setLayout(new GridBagLayout());
		setupPanel.setBorder(new EmptyBorder(new Insets(3, 3, 3, 3)));
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.insets = new Insets(4, 4, 0, 4);
		setupPanel.add(iSheetPlateL, constraints);
		constraints.gridy++;
		setupPanel.add(iSheetVPlateL, constraints);
		constraints.gridy++;
		setupPanel.add(iSheetHPlateL, constraints);
		constraints.gridy++;
		setupPanel.add(iFitL, constraints);
		constraints.gridy++;

		setupPanel.add(iSheetSubstrateL, constraints);
		// Skips row 5, which the separator takes in the field pass.
		constraints.gridy += 2;
		setupPanel.add(iSheetMarginTL, constraints);
		constraints.gridy++;
		setupPanel.add(iSheetMarginBL, constraints);
		constraints.gridy++;
		setupPanel.add(iSheetMarginLL, constraints);
		constraints.gridy++;
		setupPanel.add(iSheetMarginRL, constraints);
		constraints.gridy += 2;
		setupPanel.add(iSheetMarksL, constraints);
		constraints.gridy++;
		setupPanel.add(iVersoL, constraints);
		
		// The second pass restarts at row 0 for the fields; the plate combo spans two columns, and
		// the following fields span one.
		constraints.gridy = 0;
		constraints.gridx = 1;
		constraints.weightx = 1;
		constraints.gridwidth = 2;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		setupPanel.add(iSheetPlate, constraints);
		constraints.gridy++;
		constraints.gridwidth = 1;
		setupPanel.add(iSheetVPlate, constraints);
		constraints.gridy++;
		setupPanel.add(iSheetHPlate, constraints);
		constraints.gridy++;
		constraints.gridwidth = 1;
		setupPanel.add(iFitSheet, constraints);
		constraints.gridy++;
		constraints.gridwidth = 1;
		setupPanel.add(iSheetSubstrate, constraints);
		constraints.gridx = 0;

		constraints.gridwidth = 5;
		constraints.gridy++;
		// The separator spans five columns from column 0 across the whole tab.
		setupPanel.add(BG_TSeparator.createGradientSeparator(), constraints);

		constraints.gridwidth = 1;
		constraints.gridx = 1;
		
		constraints.gridy++;
		setupPanel.add(iSheetMarginT, constraints);
		constraints.gridy++;
		setupPanel.add(iSheetMarginB, constraints);
		constraints.gridy++;
		setupPanel.add(iSheetMarginL, constraints);
		constraints.gridy++;
		setupPanel.add(iSheetMarginR, constraints);

		constraints.gridx = 0;

		constraints.gridwidth = 5;
		constraints.gridy++;
		setupPanel.add(BG_TSeparator.createGradientSeparator(), constraints);

		constraints.gridx = 1;
		constraints.gridwidth = 2;
		constraints.gridy++;
		iSheetMarks.setOpaque(false);
		setupPanel.add(iSheetMarks, constraints);
		constraints.gridy++;
		constraints.gridwidth = 1;
		setupPanel.add(iVerso, constraints);

		constraints.gridy++;
		constraints.weighty = 1;
		constraints.gridx = 2;
		constraints.gridwidth = 3;
		constraints.fill = GridBagConstraints.BOTH;
		// An empty label with vertical weight takes the spare height, so the rows stay at the top
		// of the tab.
		setupPanel.add(new JLabel(), constraints);
	}

	/**
	 * Same two-pass scheme as the setup tab. Rows: mode 0, tries 1, resort 2, separator 3, first
	 * cut 4, start fill 5, primary direction 6, gutter 7, overrun 8, rotation 9, separator 10,
	 * align 11, separator 12, minimum fill 13, action 14, hint 15, fillers 16.
	 */
	private void layoutOnNestTab(JPanel nestPanel)
	{
		nestPanel.setLayout(new GridBagLayout());
		nestPanel.setBorder(new EmptyBorder(new Insets(3, 3, 3, 3)));
		
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.insets = new Insets(4, 4, 0, 4);

		nestPanel.add(iNestModeL, constraints);
		constraints.gridy++;
		nestPanel.add(iNumTriesL, constraints);
		// Leaves rows 2 and 3 free for the resort checkbox and a separator.
		constraints.gridy += 3;
		nestPanel.add(iFirstCutL, constraints);
		constraints.gridy++;
		nestPanel.add(iStartFillL, constraints);
		constraints.gridy++;
		nestPanel.add(iPrimaryFillDirectionL, constraints);
		constraints.gridy += 1;
		nestPanel.add(iSheetGutterL, constraints);
		constraints.gridy++;
		nestPanel.add(iMaxOverrunL, constraints);
		constraints.gridy++;
		nestPanel.add(iSheetRotationL, constraints);
		constraints.gridy += 2;
		nestPanel.add(iAlignL, constraints);
		constraints.gridy += 2;
		nestPanel.add(iSheetMinFillL, constraints);
		constraints.gridy++;
		nestPanel.add(iActionL, constraints);

		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		nestPanel.add(iNestMode, constraints);
		constraints.gridy++;
		nestPanel.add(iNumTries, constraints);
		
		constraints.gridy++;
		// Resort has no label of its own and sits in the field column at row 2.
		nestPanel.add(iResort, constraints);
		iResort.setOpaque(false);
		
		
		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 4;
		nestPanel.add(BG_TSeparator.createGradientSeparator(), constraints);

		constraints.gridwidth = 2;
		constraints.gridy++;
		constraints.gridx = 1;
		nestPanel.add(iFirstCut,constraints);
		constraints.gridy++;
		nestPanel.add(iStartFill,constraints);
		constraints.gridy++;
		nestPanel.add(iPrimaryFillDirection,constraints);
		constraints.gridy += 1;
		constraints.gridwidth = 1;
		nestPanel.add(iSheetGutter,constraints);
		constraints.gridy++;
		nestPanel.add(iMaxOverrun,constraints);
		constraints.gridy++;
		constraints.gridwidth = 2;
		nestPanel.add(iSheetRotation,constraints);
		

		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 4;
		nestPanel.add(BG_TSeparator.createGradientSeparator(), constraints);

		constraints.gridwidth = 2;
		constraints.gridy++;
		constraints.gridx = 1;
		nestPanel.add(iAlign,constraints);
		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 4;
		nestPanel.add(BG_TSeparator.createGradientSeparator(), constraints);
		constraints.gridy++;
		constraints.gridx = 1;	
		constraints.gridwidth = 1;
		nestPanel.add(iSheetMinFill, constraints);
		constraints.gridy++;
		constraints.gridwidth = 2;
		nestPanel.add(iAction, constraints);
		constraints.gridy++;
		// A read-only, wrapping, non-focusable text area shows the action hint in small text under
		// the action combo, across three columns.
		JTextArea l = new JTextArea(Loc.translate("icut.action.hint"));
		l.setEditable(false);
		l.setFocusable(false);
		l.putClientProperty("JComponent.sizeVariant", "small");
		l.setLineWrap(true);
		l.setWrapStyleWord(false);
		l.setOpaque(false);
		constraints.gridwidth = 3;
		nestPanel.add(l, constraints);
		constraints.gridy++;

		constraints.gridx = 2;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		// Two empty weighted labels in columns 2 and 3 absorb the extra width and height.
		nestPanel.add(new JLabel(), constraints);
		constraints.gridx = 3;
		constraints.gridwidth = 1;
		nestPanel.add(new JLabel(), constraints);
	}

	/**
	 * Rows: multipage 0, separator 1, output type 2 with three checkboxes in column 3 on rows 2 to
	 * 4, structural inks 5, hint 6, separator 7, reports 8 and 9, separator 10, base name 11,
	 * same-folder box 12, folders 13 to 16, fillers 17.
	 */
	private void layoutOnOutputTab(JPanel outPanel)
	{
		outPanel.setLayout(new GridBagLayout());
		outPanel.setBorder(new EmptyBorder(new Insets(3, 3, 3, 3)));

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.insets = new Insets(4, 4, 0, 4);
		TGC_TLabel l = new TGC_TLabel(Loc.translate("icut.caption.multipagepdf") + ":");
		l.setLabelFor(iMultiPagePDF);
		outPanel.add(l, constraints);
		// Row 1 is left for a separator.
		constraints.gridy += 2;
		outPanel.add(iSheetOutputTypeL, constraints);

		constraints.gridy += 3;
		outPanel.add(iStructInksL, constraints);
		constraints.gridy += 2;

		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		outPanel.add(iMultiPagePDF, constraints);

		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 4;
		outPanel.add(BG_TSeparator.createGradientSeparator(), constraints);

		constraints.gridwidth = 1;
		constraints.gridx = 1;
		constraints.gridy++;
		outPanel.add(iSheetOutputType, constraints);
		constraints.gridx = 3;
		constraints.gridwidth = 2;
		// Print side up, sequence and cut across gaps stack in column 3 on rows 2 to 4, beside the
		// output type combo.
		outPanel.add(iPrintSideUp, constraints);
		constraints.gridy++;
		outPanel.add(iSequence, constraints);
		constraints.gridy++;
		outPanel.add(iCutAcrossGaps, constraints);
		constraints.gridx = 1;
		constraints.gridwidth = 4;
		constraints.gridy++;

		constraints.gridwidth = 2;
		iStructInks.setOpaque(false);
		outPanel.add(iStructInks, constraints);
		constraints.gridy++;
		constraints.gridwidth = 3;
		JTextArea l2 = new JTextArea(Loc.translate("icut.structink.hint"));
		l2.setEditable(false);
		l2.setFocusable(false);
		l2.putClientProperty("JComponent.sizeVariant", "small");
		l2.setLineWrap(true);
		l2.setWrapStyleWord(false);
		l2.setOpaque(false);
		outPanel.add(l2, constraints);

		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 4;
		outPanel.add(BG_TSeparator.createGradientSeparator(), constraints);

		constraints.gridwidth = 1;
		constraints.gridx = 1;
		constraints.gridy++;
		outPanel.add(iCreateLayoutReport, constraints);
		iCreateLayoutReport.setOpaque(false);
		constraints.gridy++;
		outPanel.add(iCreate1UpReport, constraints);
		iCreate1UpReport.setOpaque(false);

		
		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 4;
		outPanel.add(BG_TSeparator.createGradientSeparator(), constraints);

		constraints.gridwidth = 1;
		constraints.gridy++;
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.EAST;
		outPanel.add(iBaseNameL, constraints);
		// Row 12 has no label because the AllInSameFolder checkbox carries its own caption.
		constraints.gridy+=2;
		outPanel.add(iPrintFolderL, constraints);

		// the base folder shares its row with the print folder; only one of them is visible
		outPanel.add(iOutputFolderL, constraints);
		constraints.gridy++;
		outPanel.add(iCutFolderL, constraints);
		constraints.gridy++;
		outPanel.add(iReportFolderL, constraints);
		constraints.gridy++;
		outPanel.add(iRemainingFolderL, constraints);


		// Goes back five rows, from 16 to 11, so the field pass lines up with the labels placed
		// above.
		constraints.gridy -= 5;
		constraints.gridx = 1;
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		iBaseName.setOpaque(false);
		outPanel.add(iBaseName, constraints);
		constraints.gridy++;
		outPanel.add(iAllInSameFolder, constraints);
		iAllInSameFolder.setOpaque(false);
		constraints.gridy++;
		iPrintFolder.setOpaque(false);
		outPanel.add(iPrintFolder, constraints);
		iOutputFolder.setOpaque(false);
		// Shown or hidden together with iOutputFolderL by allSameFolderChanged.
		outPanel.add(iOutputFolder, constraints);
		constraints.gridy++;
		iCutFolder.setOpaque(false);
		outPanel.add(iCutFolder, constraints);
		constraints.gridy++;
		iReportFolder.setOpaque(false);
		outPanel.add(iReportFolder, constraints);
		constraints.gridy++;
		iRemainingFolder.setOpaque(false);
		outPanel.add(iRemainingFolder, constraints);
		
		constraints.gridy++;
		constraints.gridx = 2;
		constraints.gridwidth = 1;
		constraints.weighty = 1;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.BOTH;
		outPanel.add(new JLabel(), constraints);
		constraints.gridx = 3;
		constraints.gridwidth = 1;
		constraints.weighty = 1;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.BOTH;
		outPanel.add(new JLabel(), constraints);
	}

	/**
	 * Returns the CutType choices as two index-aligned arrays: element 0 is the Vector of stored
	 * codes and element 1 the String[] of captions. With null only the seven codes are returned;
	 * any other value adds a separator and the ILLEGAL entry captioned as multiple, and a value
	 * containing ";" also gets itself as a tenth entry.
	 */
	private Object[] buildChoices(String cutType)
	{
		Vector<Object> oo = new Vector<Object>();
		// Length trace: null gives 7, "pdf" gives 9, and "icut; pdf" gives 10.
		int l = 7;
		if (cutType != null)
		{
			l = 9;
			if (cutType.contains(";")) l = 10;
		}
		String nn[] = new String[l];
		oo.add("jdfkbg");
		oo.add("icut");
		oo.add("hpgl");
		oo.add("pdf");
		oo.add("mfg");
		oo.add("acm");
		oo.add("jdf");
		nn[0] = Loc.translate("icut.SheetJDFKONGSBERG");
		nn[1] = Loc.translate("icut.SheetICUT");
		nn[2] = Loc.translate("icut.SheetHPGL");
		nn[3] = Loc.translate("icut.SheetPDF");
		nn[4] = Loc.translate("icut.SheetMFG");
		nn[5] = Loc.translate("icut.SheetACM");
		nn[6] = Loc.translate("icut.SheetJDF");
		if (cutType != null)
		{
			// add the "multiple" entry and, for a combined value, an entry listing its types
			oo.add(TGC_TComboBox.sSeparator);
			oo.add("ILLEGAL");
			// The separator entry gets an empty caption.
			nn[7] = "";
			nn[8] = Loc.translate("icut.SheetMultiple");
			if (cutType.contains(";"))
			{
				// Keeps the combined value as a selectable entry, so the combo can show what is
				// stored.
				oo.add(cutType);
				String tts = "";
				String ttl[] = cutType.split(";");
				for (int ttli = 0; ttli < ttl.length; ttli++)
				{
					String ttlis = ttl[ttli].trim();
					// Each trimmed code is compared with the first five codes in the list and its
					// caption appended; "icut; pdf" gives the ICUT caption, "; " and the PDF
					// caption.
					for (int ttlisi = 0; ttlisi < 5; ttlisi++)
					{
						if (ttlis.equals(oo.elementAt(ttlisi)))
						{
							if (!tts.equals("")) tts += "; ";
							tts += nn[ttlisi];
							break;
						}
					}
				}
				nn[9] = tts;
			}
		}

		Object oooo[] = new Object[2];
		oooo[0] = oo;
		oooo[1] = nn;
		return oooo;
	}

	private void sequenceChanged()
	{
		// Cut across gaps is editable only while Sequence is true; the cast requires the option to
		// hold a Boolean.
		iCutAcrossGaps.setEnabled((Boolean)iModel.getOption("Sequence"));
	}

	private void outputTypeChanged()
	{
		// ILLEGAL marks the multiple entry: the user picks several codes in the modal dialog and
		// the joined string replaces it. The resulting value is then stored, the combo choices are
		// rebuilt to include it, and the dependent checkboxes are enabled or disabled.
		String optionStr = (String)iModel.getOption("CutType");

		if (optionStr.equals("ILLEGAL"))
		{
			OutputTypeSelector w = null;
			// The dialog offers only the seven plain codes and starts with nothing ticked.
			Object oo[] = buildChoices(null);

			Window wnd = BGUtilities.WindowForComponent(iSheetOutputType);
			// The dialog is owned by the window holding the combo, which is expected to be a
			// Dialog or a Frame.
			if (wnd instanceof Dialog)
			{
				w = new OutputTypeSelector((Dialog)wnd, (Vector)oo[0], (String[])oo[1], "");
			}
			else if (wnd instanceof Frame)
			{
				w = new OutputTypeSelector((Frame)wnd, (Vector)oo[0], (String[])oo[1], "");
			}

			Dimension screenSize = getToolkit().getScreenSize();
			
			
			Dimension size = w.getSize();
			// Centred on the screen first; these coordinates stay if reading the pointer position
			// throws.
			int x = (screenSize.width - size.width) / 2;
			int y = (screenSize.height - size.height) / 2;
			try 
			{
				// place the dialog at the mouse pointer if possible
				x = (int)(MouseInfo.getPointerInfo().getLocation().getX());
				y = (int)(MouseInfo.getPointerInfo().getLocation().getY());

			}
			catch (Throwable e) 
			{
				//ignore any exception
			}
			
			
			w.setLocation(x, y);
			
			// Blocks here until OK or Cancel hides the modal dialog.
			w.setVisible(true);

			if (!w.wasCanceled())
			{
				optionStr = w.getValue();
			}
			else
			{
				// Cancel falls back to the plain icut code rather than leaving ILLEGAL stored.
				optionStr = "icut";
			}
			w.dispose();
		}

		// Rebuilding before setOption lets the combo find the new value, for example "icut; pdf"
		// as its tenth entry. When this runs from the handler, the CutType change raised here
		// arrives while it is busy and is ignored.
		Object oo[] = buildChoices(optionStr);
		iSheetOutputType.SetChoices((Vector)oo[0], (String[])oo[1]);
		iModel.setOption("CutType", optionStr);

		iSheetOutputType.update();

		// Substring test: print side up is enabled only when the value contains acm.
		if (optionStr.indexOf("acm") == -1)
		{
			iPrintSideUp.setEnabled(false);
		}
		else
		{
			iPrintSideUp.setEnabled(true);
		}

		// Any value containing jdf, which covers jdfkbg as well as jdf, disables sequence and cut
		// across gaps; otherwise cut across gaps follows the Sequence option.
		if (optionStr.indexOf("jdf") == -1)
		{
			iSequence.setEnabled(true);
			iCutAcrossGaps.setEnabled((Boolean)iModel.getOption("Sequence"));
		}
		else
		{
			iSequence.setEnabled(false);
			iCutAcrossGaps.setEnabled(false);
		}
	}

	private void nestModeChanged()
	{
		// Guillotine nesting (2) enables first cut, disables start fill and primary direction, and
		// narrows rotation: -1 becomes 90 and 180 becomes 0, while 90 and 0 stay. The other
		// algorithms disable first cut and enable rotation, start fill and primary direction.
		int algorithm = ((Integer)iModel.getOption("Algorithm")).intValue();

		// guillotine nesting
		if(algorithm == 2)
		{
			iFirstCut.setEnabled(true);
			String rotate = (String)iModel.getOption("Rotation");
			if (rotate.equals("-1"))
			{
				rotate = "90";
			}
			else if (rotate.equals("180"))
			{
				rotate = "0";
			}
			// When called from the handler, writing Rotation back raises an event that the busy
			// flag drops, so this method is not re-entered.
			iModel.setOption("Rotation", rotate);
			iSheetRotation.update();
			iStartFill.setEnabled(false);
			iPrimaryFillDirection.setEnabled(false);
		}
		else
		{
			iFirstCut.setEnabled(false);
			iSheetRotation.setEnabled(true);
			iStartFill.setEnabled(true);
			iPrimaryFillDirection.setEnabled(true);
		}
		// Max overrun applies to algorithms 1 and 2 and resort to 0 and 2; algorithm 1, for
		// example, enables overrun but disables resort.
		iMaxOverrun.setEnabled((algorithm != 0));
		
		iResort.setEnabled(algorithm != 1);
	}

	private void StartFillDirectionChanged()
	{
		// Rebuilds the primary-fill choices as horizontal (0) and vertical (1) with icons for the
		// start corner; StartFill 2 maps to bl and loads start-bl-horizontal and
		// start-bl-vertical. StartFill must lie between 0 and 3 to index stPos.
		int st = ((Integer)iModel.getOption("StartFill")).intValue();
		Vector<Integer> oo = new Vector<Integer>();
		String nn[] = new String[2];
		Icon i[] = new Icon[2];
		String stPos[] = new String[4];
		stPos[0] = "tl";
		stPos[1] = "tr";
		stPos[2] = "bl";
		stPos[3] = "br";
		oo.add(Integer.valueOf(0));
		oo.add(Integer.valueOf(1));
		i[0] = BG_TImageIcon.LoadImageFor("start-" + stPos[st] + "-horizontal");
		i[1] = BG_TImageIcon.LoadImageFor("start-" + stPos[st] + "-vertical");
		nn[0] = Loc.translate("icut.prim.hor");
		nn[1] = Loc.translate("icut.prim.ver");
		iPrimaryFillDirection.SetChoices(oo, nn, i);
	}

	private void allSameFolderChanged()
	{
		// Reads the checkbox rather than the model, so the box must be refreshed first. When
		// ticked, only the base folder and its label are shown; otherwise the print, cut, report
		// and remaining folders are shown and the base folder is hidden.
		if (iAllInSameFolder.isSelected())
		{
			iCutFolder.setVisible(false);
			iReportFolder.setVisible(false);
			iRemainingFolder.setVisible(false);
			iPrintFolder.setVisible(false);
			iCutFolderL.setVisible(false);
			iReportFolderL.setVisible(false);
			iRemainingFolderL.setVisible(false);
			iPrintFolderL.setVisible(false);
			iOutputFolderL.setVisible(true);
			iOutputFolder.setVisible(true);
		}
		else
		{
			iCutFolder.setVisible(true);
			iReportFolder.setVisible(true);
			iRemainingFolder.setVisible(true);
			iCutFolderL.setVisible(true);
			iPrintFolder.setVisible(true);
			iReportFolderL.setVisible(true);
			iRemainingFolderL.setVisible(true);
			iPrintFolderL.setVisible(true);
			iOutputFolderL.setVisible(false);
			iOutputFolder.setVisible(false);
		}
	}

	private void createReportChanged()
	{
		// Either report checkbox keeps the LayoutReports output context in the model, with
		// localized name and description; clearing both boxes removes it.
		if (iCreateLayoutReport.isSelected() || iCreate1UpReport.isSelected())
		{
			iModel.ensureOutputContext("LayoutReports", Loc.translate("icut.outputcontext.reportfiles"), Loc.translate("icut.outputcontext.reportfiles.descr"), "OK");
		}
		else
		{
			iModel.removeOutputContext("LayoutReports");
		}
	}

	private void ensureCustomPlate()
	{
		// Manual edits to plate height, width or substrate switch Mode to Custom and select the
		// bracketed custom entry. The Plate change this raises arrives while the handler is busy,
		// so readPlateSettings does not overwrite the typed values.
		iModel.setOption("Mode", "Custom");
		iModel.setOption("Plate", "[" + Loc.translate("icut.nest.plate.custom") + "]");
		iSheetPlate.update();
	}
	
	
	/*
	 * Collect the distinct material names from the plate xml files
	 */
	private Vector<String> readSubstrates()
	{
		// Files without a Material element are skipped. Any exception ends the scan, and the names
		// gathered up to that point are returned in first-seen order.
		Vector<String> result = new Vector<String>();
		try
		{
			Log_TProxy logProxy = getLogProxy();

			BG_TURL plateURL = iModel.GetProxyProvider().GetConfigServerProxy().GetRootDirectory("bg_data_custom").Child("dat/plate");

			//find all plate xml files
			BG_TList plateFileList = Finder.getFileServer().Children(plateURL, "*", "*.xml", false, 2);
			for (int i=0; i<plateFileList.size(); i++)
			{
				//read plate xml file
				BG_TFileInfo fi = (BG_TFileInfo)plateFileList.elementAt(i);
				// The file text is fetched as a string through the log proxy and encoded as UTF-8
				// bytes for the parser.
				byte[] bytes = logProxy.readLogUrl(fi.GetURL()).getBytes("UTF-8");

				ByteArrayInputStream in = new ByteArrayInputStream(bytes);

				// The factory disables external general and parameter entities, external DTD
				// loading and entity expansion before the document is parsed.
				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(in);
				if (doc != null)
				{
					String substrate = getNodeText(doc, "Material");
					if(substrate != null)
					{
						if(result.contains(substrate) == false)
						{
							result.add(substrate);
						}
					}
				}
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return result;
	}
	
	/*
	 * Read the plate properties from the selected xml file containing plate information
	 */
	private void readPlateSettings()
	{
		// Custom caption or empty: only Mode becomes Custom, and the stored sizes are kept.
		// Substrate entry: Substrate takes the name, both sizes are cleared and their fields
		// locked. Plate file: values are copied from the file. The last two cases end with Mode
		// set to Plate and the name stored again.
		String plateName = (String) iModel.getOption("Plate");
		
		// Size fields are re-enabled first, so moving away from a substrate selection unlocks
		// them.
		iSheetVPlate.setEnabled(true);
		iSheetHPlate.setEnabled(true);

		if(plateName.equals("[" + Loc.translate("icut.nest.plate.custom") + "]") || plateName.equals(""))
		{
			iModel.setOption("Mode", "Custom");
			iSheetPlate.update();
			return;
		}

		if(iSheetPlate.isSubstrate() == true)
		{
			iModel.setOption("Substrate", plateName);
			// Sizes are cleared because a substrate entry carries no dimensions.
			iModel.setOption("VPlate", null);
			iModel.setOption("HPlate", null);
			iSheetVPlate.setEnabled(false);
			iSheetHPlate.setEnabled(false);
		}
		else
		{
			try
			{
				Log_TProxy logProxy = getLogProxy();

				BG_TURL plateURL = iModel.GetProxyProvider().GetConfigServerProxy().GetRootDirectory("bg_data_custom").Child("dat/plate");
				// The file name is the plate name plus .xml; a plate named A3 reads A3.xml in
				// dat/plate.
				BG_TURL url = new BG_TURL(plateURL, plateName + ".xml");
				byte[] bytes = logProxy.readLogUrl(url).getBytes("UTF-8");

				ByteArrayInputStream in = new ByteArrayInputStream(bytes);

				DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docBuilderFactory.setExpandEntityReferences(false);
				DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
				Document doc = docBuilder.parse(in);
				if (doc != null)
				{
					// Height maps to VPlate, Width to HPlate, the four margins to their options
					// and Material to Substrate; any missing element leaves the current option
					// value unchanged.
					String text = getNodeText(doc, "Height");
					if(text != null)	iModel.setOption("VPlate", text);

					text = getNodeText(doc, "Width");
					if(text != null)	iModel.setOption("HPlate", text);

					text = getNodeText(doc, "MarginTop");
					if(text != null)	iModel.setOption("TopMargin", text);

					text = getNodeText(doc, "MarginBottom");
					if(text != null)	iModel.setOption("BottomMargin", text);

					text = getNodeText(doc, "MarginLeft");
					if(text != null)	iModel.setOption("LeftMargin", text);

					text = getNodeText(doc, "MarginRight");
					if(text != null)	iModel.setOption("RightMargin", text);

					text = getNodeText(doc, "Material");
					if(text != null)	iModel.setOption("Substrate", text);
				}
			}
			catch(Exception ex)
			{
				// A read or parse failure is only printed, and the panel still switches to Plate
				// mode below with the previous values.
				ex.printStackTrace();
			}
		}
		
		iSheetVPlate.update();
		iSheetHPlate.update();
		iSheetMarginT.update();
		iSheetMarginB.update();
		iSheetMarginL.update();
		iSheetMarginR.update();
		iSheetSubstrate.update();

		// Plate is written again after the size options, so the plate name stays selected; when
		// this runs inside the handler, the change events raised here are dropped.
		iModel.setOption("Mode", "Plate");
		iModel.setOption("Plate", plateName);
		iSheetPlate.update();
	}

	private String getNodeText(Document doc, String nodeName)
	{
		try
		{
			// Returns the value of the first child of the first element with this tag anywhere
			// below the root, which is its text for an element such as <Width>210</Width>. When no
			// such element exists, reading the null item throws, the exception is printed and null
			// is returned.
			Element rootElement = doc.getDocumentElement();
			NodeList nodeList = rootElement.getElementsByTagName(nodeName);
			if (nodeList == null) return null;
			Element element = (Element) nodeList.item(0);
			return element.getChildNodes().item(0).getNodeValue();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
}
