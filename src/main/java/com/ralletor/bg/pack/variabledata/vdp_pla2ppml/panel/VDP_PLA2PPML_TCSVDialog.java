package com.ralletor.bg.pack.variabledata.vdp_pla2ppml.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.GenChooser.ResourceFilter_Ext;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This class implements the dialog for setting up the options for a CSV data source.
 */
public class VDP_PLA2PPML_TCSVDialog extends JDialog implements VDP_PLA2PPML_IOptions, VDP_PLA2PPML_IOptionNames, ActionListener
{
	///////////////////////////////////////////////////////////////
	//
	// Constants
	//
	///////////////////////////////////////////////////////////////

	/**
	 * The supported encodings.
	 */
	static protected Vector sEncodingModel = new Vector(1);

	/**
	 * Display text for sEncodingModel, index for index. Both arrays must keep the same length and
	 * order, because the combo box stores the model value and shows the text at that index.
	 */
	static protected String[] sEncodingText;

	/**
	 * The supported field separators; the empty one means automatic detection.
	 */
	static protected Vector sSeparatorModel;

	/**
	 * Display text for sSeparatorModel, index for index. Index 0 is the empty separator, meaning
	 * automatic; update() uses it as the default.
	 */
	static protected String[] sSeparatorText;

	///////////////////////////////////////////////////////////////
	//
	// Data Members
	//
	///////////////////////////////////////////////////////////////

	/**
	 * The options model the controls work on (this dialog itself).
	 */
	protected VDP_PLA2PPML_IOptions iModel;

	/**
	 * Parameters
	 */
	protected Hashtable iParams = new Hashtable();

	/**
	 * Whether the dialog was exited with OK or Cancel. Returned from @c showDialog().
	 */
	protected boolean iOK;

	/**
	 * The DB file panel.
	 */
	protected JPanel iDbPanel;

	/**
	 * "File Location" label.
	 */
	protected JLabel iFileLbl;

	/**
	 * Data file location input control.
	 */
	protected VDP_PLA2PPML_TURL iFile;

	/**
	 * "Encoding" label.
	 */
	protected JLabel iEncodingLbl;

	/**
	 * Encoding format input control.
	 */
	protected TGC_TComboBox iEncoding;

	/**
	 * "Field Separator" label.
	 */
	protected JLabel iFieldSepLbl;

	/**
	 * Field separator input control.
	 */
	protected TGC_TComboBox iFieldSep;

	/**
	 * The panel for the field names input - group box.
	 */
	protected JPanel iNamesPanel;

	/**
	 * "Use first record in data file" choice.
	 */
	protected JRadioButton iUseFirstRec;

	/**
	 * "Load from file" choice.
	 */
	protected JRadioButton iUseFile;

	/**
	 * @c iUseFirstRec and @c iUseFile button group.
	 */
	protected ButtonGroup iButtonGroup;

	/**
	 * The names file location input.
	 */
	protected VDP_PLA2PPML_TURL iNamesFile;

	/**
	 * "Encoding" label.
	 */
	protected JLabel iNamesEncodingLbl;

	/**
	 * Encoding format input control.
	 */
	protected TGC_TComboBox iNamesEncoding;

	/**
	 * "Field Separator" label.
	 */
	protected JLabel iNamesFieldSepLbl;

	/**
	 * Field separator input control.
	 */
	protected TGC_TComboBox iNamesFieldSep;

	/**
	 * The dialog buttons.
	 */
	protected JButton iOKButton;

    /**
	 * The dialog buttons.
	 */
	protected JButton iCancelButton;

	/**
	 * Static constructor.
	 */
	static
	{
		// Each entry needs both a stored value and a localized label. Adding an encoding or
		// separator means adding to both the Vector and the String array.
		sEncodingModel.addElement("UTF-8");
		sEncodingText = new String[1];
		sEncodingText[0] = Loc.translate("vdp_pla2ppml.csv.encoding.UTF-8");

		sSeparatorModel = new Vector(5);
		sSeparatorModel.addElement("");
		sSeparatorModel.addElement(",");
		sSeparatorModel.addElement(";");
		sSeparatorModel.addElement(" ");
		sSeparatorModel.addElement("\t");
		sSeparatorText = new String[5];
		sSeparatorText[0] = Loc.translate("vdp_pla2ppml.csv.separator.Automatic");
		sSeparatorText[1] = Loc.translate("vdp_pla2ppml.csv.separator.Comma");
		sSeparatorText[2] = Loc.translate("vdp_pla2ppml.csv.separator.Semicolon");
		sSeparatorText[3] = Loc.translate("vdp_pla2ppml.csv.separator.Space");
		sSeparatorText[4] = Loc.translate("vdp_pla2ppml.csv.separator.Tab");
	}

	///////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	///////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 * @param aOwner the owner window.
	 */
	public VDP_PLA2PPML_TCSVDialog(Window aOwner)
	{
		super(aOwner, Loc.translate("vdp_pla2ppml.csv.OpenCSV"), Dialog.ModalityType.APPLICATION_MODAL);

		// The dialog is its own options model. This must be set before BuildControls, because
		// every control and listener built there captures iModel.
		iModel = this;

		BuildControls();
		// LayoutControls adds the controls created by BuildControls, so the order matters.
		// Swapped, it would add null components.
		LayoutControls();
	}

	///////////////////////////////////////////////////////////////
	//
	// Methods
	//
	///////////////////////////////////////////////////////////////

	/**
	 * Initializes all the dialog controls.
	 */
	protected void BuildControls()
	{
		iDbPanel = new JPanel();
		iDbPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(Loc.translate("vdp_pla2ppml.csv.DatabaseFile")), iDbPanel.getBorder()));
		iFileLbl = new JLabel(Loc.translate("vdp_pla2ppml.csv.FileLocation"));
		iFile = new VDP_PLA2PPML_TURL(false);
		ResourceFilter_Ext lFilter = new ResourceFilter_Ext("csv", Loc.translate("vdp_pla2ppml.csv.CSVFiles")); //$NON-NLS-1$
		iFile.AddFilter(lFilter);
		iFile.setAcceptAllFileFilterUsed(false);
		iFile.SetBrowseMode(JFileChooser.FILES_ONLY);
		// The listener writes the chosen file into this dialog's own parameters under
		// sCSVFileName, not into the caller's options.
		iFile.AddOutputSpecChangeListener(new VDP_PLA2PPML_TURLChangeListener(iModel, VDP_PLA2PPML_IOptionNames.sCSVFileName, iFile));
		iEncodingLbl = new JLabel(Loc.translate("vdp_pla2ppml.csv.Encoding"));
		iEncoding = new TGC_TComboBox(iModel, VDP_PLA2PPML_IOptionNames.sCSVEncoding, sEncodingModel, sEncodingText);
		iFieldSepLbl = new JLabel(Loc.translate("vdp_pla2ppml.csv.FieldSeparator"));
		iFieldSep = new TGC_TComboBox(iModel, VDP_PLA2PPML_IOptionNames.sCSVSeparator, sSeparatorModel, sSeparatorText);

		iNamesPanel = new JPanel();
		iNamesPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createTitledBorder(Loc.translate("vdp_pla2ppml.csv.FieldNames")), iNamesPanel.getBorder()));
		iUseFirstRec = new JRadioButton(Loc.translate("vdp_pla2ppml.csv.NamesUseFirst"));
		// actionPerformed reads this command to decide the stored flag: "usefirst" stores 1,
		// anything else stores 0.
		iUseFirstRec.setActionCommand("usefirst");
		iUseFirstRec.addActionListener(this);
		iUseFile = new JRadioButton(Loc.translate("vdp_pla2ppml.csv.NamesLoad"));
		iUseFile.setActionCommand("usefile");
		iUseFile.addActionListener(this);
		// The group keeps the two choices mutually exclusive. It has no bearing on the stored
		// flag.
		iButtonGroup = new ButtonGroup();
		iButtonGroup.add(iUseFirstRec);
		iButtonGroup.add(iUseFile);
		iNamesFile = new VDP_PLA2PPML_TURL(false);
		ResourceFilter_Ext lFilter2 = new ResourceFilter_Ext("csv", Loc.translate("vdp_pla2ppml.csv.CSVFiles")); //$NON-NLS-1$
		iNamesFile.AddFilter(lFilter2);
		iNamesFile.setAcceptAllFileFilterUsed(false);
		iNamesFile.SetBrowseMode(JFileChooser.FILES_ONLY);
		iNamesFile.AddOutputSpecChangeListener(new VDP_PLA2PPML_TURLChangeListener(iModel, VDP_PLA2PPML_IOptionNames.sCSVFileName2, iNamesFile));
		iNamesEncodingLbl = new JLabel(Loc.translate("vdp_pla2ppml.csv.Encoding"));
		iNamesEncoding = new TGC_TComboBox(iModel, VDP_PLA2PPML_IOptionNames.sCSVEncoding2, sEncodingModel, sEncodingText);
		iNamesFieldSepLbl = new JLabel(Loc.translate("vdp_pla2ppml.csv.FieldSeparator"));
		iNamesFieldSep = new TGC_TComboBox(iModel, VDP_PLA2PPML_IOptionNames.sCSVSeparator2, sSeparatorModel, sSeparatorText);

		iOKButton = new JButton(Loc.translate("vdp_pla2ppml.csv.OK"));
		iOKButton.addActionListener(this);

		iCancelButton = new JButton(Loc.translate("vdp_pla2ppml.csv.Cancel"));
		iCancelButton.addActionListener(this);
	}


	/**
	 * Lays out all the dialog controls.
	 */
	protected void LayoutControls()
	{
		// DB file panel

		iDbPanel.setLayout(new GridBagLayout());
		GridBagConstraints lGBC = new GridBagConstraints();
		lGBC.gridy = 0;
		lGBC.gridx = 0;
		lGBC.insets = new Insets(2, 2, 2, 2);
		lGBC.anchor = GridBagConstraints.NORTHWEST;
		lGBC.fill = GridBagConstraints.NONE;
		lGBC.weightx = 1.0;
		// Spans three columns, so the row below can hold encoding, separator and a filler.
		lGBC.gridwidth = 3;
		iDbPanel.add(iFileLbl, lGBC);
		lGBC.gridy++;
		lGBC.gridwidth = 3;
		lGBC.fill = GridBagConstraints.HORIZONTAL;
		iDbPanel.add(iFile, lGBC);
		lGBC.gridy++;
		lGBC.weightx = 0.0;
		lGBC.gridwidth = 1;
		lGBC.fill = GridBagConstraints.NONE;
		iDbPanel.add(iEncodingLbl, lGBC);
		lGBC.gridx++;
		iDbPanel.add(iFieldSepLbl, lGBC);
		lGBC.gridy++;
		lGBC.gridx = 0;
		lGBC.weightx = 0.3;
		lGBC.fill = GridBagConstraints.HORIZONTAL;
		iDbPanel.add(iEncoding, lGBC);
		lGBC.gridx++;
		iDbPanel.add(iFieldSep, lGBC);
		lGBC.gridx++;
		// The filler takes the largest share of extra width (0.3, 0.3, 0.4), so the two combo
		// boxes do not stretch across the whole panel.
		lGBC.weightx = 0.4;
		iDbPanel.add(new JLabel(), lGBC);

		// Names panel

		iNamesPanel.setLayout(new GridBagLayout());
		GridBagConstraints lGBC2 = new GridBagConstraints();
		lGBC2.gridy = 0;
		lGBC2.gridx = 0;
		// No insets on the radio buttons, while the file and combo rows below get 2-pixel insets.
		lGBC2.insets = new Insets(0, 0, 0, 0);
		lGBC2.anchor = GridBagConstraints.NORTHWEST;
		lGBC2.fill = GridBagConstraints.NONE;
		lGBC2.weightx = 1.0;
		lGBC2.gridwidth = 3;
		iNamesPanel.add(iUseFirstRec, lGBC2);
		lGBC2.gridy++;
		iNamesPanel.add(iUseFile, lGBC2);
		lGBC2.gridy++;
		lGBC2.gridwidth = 3;
		lGBC2.insets = new Insets(2, 2, 2, 2);
		lGBC2.fill = GridBagConstraints.HORIZONTAL;
		iNamesPanel.add(iNamesFile, lGBC2);
		lGBC2.gridy++;
		lGBC2.weightx = 0.0;
		lGBC2.gridwidth = 1;
		lGBC2.fill = GridBagConstraints.NONE;
		iNamesPanel.add(iNamesEncodingLbl, lGBC2);
		lGBC2.gridx++;
		iNamesPanel.add(iNamesFieldSepLbl, lGBC2);
		lGBC2.gridy++;
		lGBC2.gridx = 0;
		lGBC2.weightx = 0.3;
		lGBC2.fill = GridBagConstraints.HORIZONTAL;
		iNamesPanel.add(iNamesEncoding, lGBC2);
		lGBC2.gridx++;
		iNamesPanel.add(iNamesFieldSep, lGBC2);
		lGBC2.gridx++;
		lGBC2.weightx = 0.4;
		iNamesPanel.add(new JLabel(), lGBC2);

		// The main panel

		Container lContentPane = getContentPane();
		// Clears the content pane so a second call to LayoutControls does not add every component
		// twice.
		lContentPane.removeAll();
		lContentPane.setLayout(new GridBagLayout());
		GridBagConstraints lGBC3 = new GridBagConstraints();
		lGBC3.gridy = 0;
		lGBC3.gridx = 0;
		lGBC3.insets = new Insets(2, 2, 2, 2);
		lGBC3.anchor = GridBagConstraints.NORTHWEST;
		lGBC3.fill = GridBagConstraints.HORIZONTAL;
		lGBC3.gridwidth = 3;
		lGBC3.weightx = 1.0;
		lGBC3.weighty = 0.0;
		lContentPane.add(iDbPanel, lGBC3);
		lGBC3.gridy++;
		lContentPane.add(iNamesPanel, lGBC3);
		lGBC3.gridy++;
		lGBC3.gridx = 0;
		lGBC3.anchor = GridBagConstraints.NORTHEAST;
		lGBC3.gridwidth = 1;
		lGBC3.weightx = 1.0;
		lGBC3.weighty = 0.0;
		lGBC3.fill = GridBagConstraints.BOTH;
		// An empty label with weightx 1.0 in the first column pushes OK and Cancel to the right
		// edge.
		lContentPane.add(new JLabel(), lGBC3);
		lGBC3.gridx++;
		lGBC3.fill = GridBagConstraints.NONE;
		lGBC3.weightx = 0.0;
		lContentPane.add(iOKButton, lGBC3);
		lGBC3.gridx++;
		lContentPane.add(iCancelButton, lGBC3);
		lGBC3.gridy++;
		lGBC3.gridx = 0;
		lGBC3.fill = GridBagConstraints.BOTH;
		lGBC3.weighty = 1.0;
		// The last row takes all extra height (weighty 1.0), so the panels stay at the top when
		// the dialog is taller.
		lContentPane.add(new JLabel(), lGBC3);

		// Size

		Dimension dim = lContentPane.getPreferredSize();
		// Enforces a minimum size plus padding. A preferred height of 280 gives 330 and 350 gives
		// 380; a width of 380 gives 420 and 450 gives 460.
		if (dim.height < 300)
			dim.height = 330;
		else
			dim.height += 30;
		if (dim.width < 410)
			dim.width = 420;
		else
			dim.width += 10;
		setSize(dim);
	}

	/**
	 * Updates the display.
	 */
	public void update()
	{
		Object lTemp;

		// The file name has no default and may be null here.
		lTemp = iModel.getOption(sCSVFileName);
		iFile.update(lTemp);
		// The return value is ignored. The call only stores UTF-8 in the parameters when no
		// encoding is set, so the combo box finds a value and saveOptions writes it back.
		iModel.getOptionDefault(sCSVEncoding, sEncodingModel.elementAt(0));
		iEncoding.update();
		iModel.getOptionDefault(sCSVSeparator, sSeparatorModel.elementAt(0));
		iFieldSep.update();
		// A missing flag defaults to 1 (use the first record) and is stored. Any stored value that
		// is not a BG_TUInt32 throws ClassCastException here.
		boolean lUseFirstRec = (((BG_TUInt32)iModel.getOptionDefault(sCSVUseFirstLine, new BG_TUInt32(1))).intValue() != 0);
		iUseFirstRec.setSelected(lUseFirstRec);
		iUseFile.setSelected(!lUseFirstRec);
		lTemp = iModel.getOption(sCSVFileName2);
		iNamesFile.update(lTemp);
		iModel.getOptionDefault(sCSVEncoding2, sEncodingModel.elementAt(0));
		iNamesEncoding.update();
		iModel.getOptionDefault(sCSVSeparator2, sSeparatorModel.elementAt(0));
		iNamesFieldSep.update();

		updateEnabling();
	}

	/**
	 * Enables/disables the input controls based on the state.
	 */
	protected void updateEnabling()
	{
		// Reads the stored flag, not the button state, so actionPerformed must store the flag
		// before calling this.
		boolean lUseFirstRec = (((BG_TUInt32)iModel.getOptionDefault(sCSVUseFirstLine, new BG_TUInt32(1))).intValue() != 0);
		iNamesFile.setEnabled(!lUseFirstRec);
		iNamesEncoding.setEnabled(!lUseFirstRec);
		iNamesEncodingLbl.setEnabled(!lUseFirstRec);
		iNamesFieldSep.setEnabled(!lUseFirstRec);
		iNamesFieldSepLbl.setEnabled(!lUseFirstRec);
	}

	///////////////////////////////////////////////////////////////
	//
	// Interface methods of IOptions
	//
	///////////////////////////////////////////////////////////////

	/**
	 * Gets the specified parameter.
	 * @param aOption the parameter identifier.
	 * @return        the specified parameter.
	 */
	public Object getOption(String aOption)
	{
		return iParams.get(aOption);
	}

	/**
	 * Gets the specified parameter, setting a default value if it is not already set.
	 * @param aOption the parameter identifier.
	 * @param aDefault the value to set and return if the parameter is not set.
	 * @return        the specified parameter.
	 */
	public Object getOptionDefault(String aOption, Object aDefault)
	{
		// A missing option gets aDefault stored and returned. A null default stores nothing,
		// because setOption removes on null.
		Object lRet = getOption(aOption);
		if (lRet == null)
		{
			setOption(aOption, aDefault);
			lRet = aDefault;
		}
		return lRet;
	}

	/**
	 * Sets the specified parameter.
	 * @param aOption the parameter identifier.
	 * @param aValue  the parameter value.
     * @return The old value of the option.
	 */
	public Object setOption(String aOption, Object aValue)
	{
		Object lRet;
		// Hashtable rejects null values, so null is stored as an absent key. getOption then
		// returns null either way.
		if (aValue == null)
			lRet = iParams.remove(aOption);
		else
			lRet = iParams.put(aOption, aValue);
		return lRet;
	}

	/**
	 * Gets the parameters that determine the content of this panel.
	 * @param aOptions where to get the parameters.
	 */
	protected void loadOptions(TGF_IOptions aOptions)
	{
		// Copies every option, including nulls. Because setOption removes on null, values left
		// from an earlier showDialog do not survive an option that is now unset.
		setOption(sCSVFileName, aOptions.getOption(sCSVFileName));
		setOption(sCSVEncoding, aOptions.getOption(sCSVEncoding));
		setOption(sCSVSeparator, aOptions.getOption(sCSVSeparator));
		setOption(sCSVUseFirstLine, aOptions.getOption(sCSVUseFirstLine));
		setOption(sCSVFileName2, aOptions.getOption(sCSVFileName2));
		setOption(sCSVEncoding2, aOptions.getOption(sCSVEncoding2));
		setOption(sCSVSeparator2, aOptions.getOption(sCSVSeparator2));
	}

	/**
	 * Sets the parameters to the content of this panel.
	 * @param aOptions where to set the parameters.
	 */
	protected void saveOptions(TGF_IOptions aOptions)
	{
		// Writes all seven options back, including defaults filled in by update(). Unset options
		// are passed as null.
		aOptions.setOption(sCSVFileName, getOption(sCSVFileName));
		aOptions.setOption(sCSVEncoding, getOption(sCSVEncoding));
		aOptions.setOption(sCSVSeparator, getOption(sCSVSeparator));
		aOptions.setOption(sCSVUseFirstLine, getOption(sCSVUseFirstLine));
		aOptions.setOption(sCSVFileName2, getOption(sCSVFileName2));
		aOptions.setOption(sCSVEncoding2, getOption(sCSVEncoding2));
		aOptions.setOption(sCSVSeparator2, getOption(sCSVSeparator2));
	}

	///////////////////////////////////////////////////////////////
	//
	// Interface methods of ActionListener
	//
	///////////////////////////////////////////////////////////////

	/**
	 * Handles the button actions.
	 * @param e the action event.
	 */
	public void actionPerformed(ActionEvent e)
	{
		Object lSource = e.getSource();
		if (lSource == iOKButton)
		{
			// OK: we are done
			iOK = true;
			setVisible(false);
		}
		else if (lSource == iCancelButton)
		{
			// Cancel: we are done
			iOK = false;
			setVisible(false);
		}
        else if ((lSource == iUseFirstRec) || (lSource == iUseFile))
		{
			// Stores 1 for "usefirst" and 0 for "usefile", then refreshes which names-file
			// controls are enabled.
			iModel.setOption(sCSVUseFirstLine, new BG_TUInt32((e.getActionCommand().equals("usefirst")) ? 1 : 0));
			updateEnabling();
		}
	}

	///////////////////////////////////////////////////////////////
	//
	// Public Methods
	//
	///////////////////////////////////////////////////////////////

	/**
	 * Shows the dialog.
	 * @param aOptions where to get and set the parameters.
	 * @return         OK/Cancel.
	 */
	public boolean showDialog(TGF_IOptions aOptions)
	{
		// Reset first so that closing the dialog any way other than OK returns false.
		iOK = false;
		loadOptions(aOptions);
		update();

		// The dialog is application-modal, so this blocks until OK, Cancel or closing the window
		// hides it.
		this.setVisible(true);

		if (iOK)
		{
			// The caller's options change only on OK. Edits made before Cancel stay in iParams but
			// are replaced by the next loadOptions.
			saveOptions(aOptions);
		}

		return iOK;
	}

	/**
	 * This dialog has no public parameters model.
	 */
	public TGFS_TPublicParametersModel getPublicParametersModel()
	{
		return null;
	}
}
