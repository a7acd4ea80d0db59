package com.ralletor.bg.core.apdlout.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

/** 
 * Option page for font options.
 *
 */
public class APDL_TFontsPanel extends JPanel {

	private JRadioButton iRB_contourize;
	private JRadioButton iRB_embed;

	private JLabel iL_warnIcon;
	// use TextArea to get word wrap text
	private JTextArea iL_warnHint;
	
	private APDL_TOptionsModel iModel;

	/**
	 * A single listener serves both radio buttons and reads only the embed button's state.
	 */
	private RBListener iRBListener=new RBListener();
	
	/**
	 * Constructor.
	 *
	 * @param aModel Model of options
	 */
	public APDL_TFontsPanel(APDL_TOptionsModel aModel) {
		super();
		// This must be assigned before initialize, because getEmbedText reads the model. A null
		// model fails at the next line.
		iModel = aModel;
		iModel.addPropertyChangeListener(new ModelListener());
		initialize();
	}

	/**
	 * This method initializes this.
	 */
	private void initialize() {
		this.setLayout(new GridBagLayout());
		// set title of panel
		TitledBorder tb = new TitledBorder(Loc.translate("apdlout.caption.fonts"));
		this.setBorder(tb);
		
		// Each full-width row advances this counter. The icon and hint text then share the last
		// row, in columns 0 and 1.
		int row = 0;
		// contourize
		iRB_contourize = new JRadioButton();
		iRB_contourize.setText(Loc.translate("apdlout.caption.workaround.fonts.contourize"));
		iRB_contourize.addActionListener(iRBListener);
		GridBagConstraints c_cb1 = new GridBagConstraints();
		c_cb1.insets = new Insets(0,5,2,1);
		c_cb1.gridx = 0;
		c_cb1.gridy = row;
		// This spans both columns, so it lines up with the icon and hint row below.
		c_cb1.gridwidth = 2;
		c_cb1.weightx = 1.0;
		c_cb1.fill = GridBagConstraints.HORIZONTAL;
		this.add(iRB_contourize, c_cb1);
		row += 1;
		// embed
		iRB_embed = new JRadioButton();
		// This is evaluated only once, so the label follows the output type the model has at
		// construction.
		iRB_embed.setText(getEmbedText());
		iRB_embed.addActionListener(iRBListener);
		GridBagConstraints c_cb2 = new GridBagConstraints();
		c_cb2.insets = new Insets(0,5,2,1);
		c_cb2.gridx = 0;
		c_cb2.gridy = row;
		c_cb2.gridwidth = 2;
		c_cb2.weightx = 1.0;
		c_cb2.fill = GridBagConstraints.HORIZONTAL;
		this.add(iRB_embed, c_cb2);
		row += 1;
		// separator
		JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
		GridBagConstraints c_sep = new GridBagConstraints();
		c_sep.insets = new Insets(0,5,2,1);
		c_sep.gridx = 0;
		c_sep.gridy = row;
		c_sep.gridwidth = 2;
		c_sep.weightx = 1.0;
		c_sep.fill = GridBagConstraints.HORIZONTAL;
		this.add(separator, c_sep);
		row += 1;
		// warning icon
		iL_warnIcon = new JLabel();
		iL_warnIcon.setIcon(new BG_TImageIcon("get_info_small"));
		GridBagConstraints c_warnIcon = new GridBagConstraints();
		// A left inset of 20 against 5 indents the icon under the radio buttons.
		c_warnIcon.insets = new Insets(0,20,1,1);
		c_warnIcon.gridx = 0;
		c_warnIcon.gridy = row;
		c_warnIcon.anchor = GridBagConstraints.NORTHWEST;
		this.add(iL_warnIcon, c_warnIcon);
		// warning text
		iL_warnHint = new JTextArea();
		// This is a placeholder. setOptionsEnabled replaces it according to the selection.
		iL_warnHint.setText(Loc.translate("apdlout.caption.workaround.fonts.warningContourize"));
		// A null background makes the text area take the panel's background, so it reads as a
		// label.
		iL_warnHint.setBackground(null);
		iL_warnHint.setWrapStyleWord(true);
		iL_warnHint.setLineWrap(true);
		// we need to define size to get word wrap and not always to be the biggest
		int dim1 = 230;
		int dim2 = 50;
		iL_warnHint.setPreferredSize(new Dimension(dim1,dim2));
		iL_warnHint.setMinimumSize(iL_warnHint.getPreferredSize());	// for small dialog mode
		GridBagConstraints c_warnText = new GridBagConstraints();
		c_warnText.insets = new Insets(0,5,2,1);
		c_warnText.gridx = 1;
		c_warnText.gridy = row;
		c_warnText.weightx = 1.0;
		// The hint row takes all spare height, so the radio buttons stay at the top.
		c_warnText.weighty = 1.0;
		c_warnText.fill = GridBagConstraints.BOTH;
		this.add(iL_warnHint, c_warnText);
		
		// buttons can be in one group 
		ButtonGroup buttongroup = new ButtonGroup();
		buttongroup.add(iRB_contourize);
		buttongroup.add(iRB_embed);
	}

	public static String CaptionForTab() {
		return Loc.translate("apdlout.caption.fonts");
	}

	public void launch() {
	}

	/**
	 * LoadOptions must run first. It derives includefonts, which setOptionsEnabled then reads.
	 */
	public void update() {
		LoadOptions();
		setOptionsEnabled();
		setBitmapMode();
	}

	/**
	 * Change of this option affects if this page is available or not
	 */
	private void setBitmapMode() {
		// sbitmapmode must hold a non-null Boolean, otherwise the cast or unboxing throws.
		boolean bitmapMode = ((Boolean) iModel.getOption(APDL_IOptionNames.sbitmapmode)).booleanValue();
		iRB_contourize.setEnabled(!bitmapMode);
		iRB_embed.setEnabled(!bitmapMode);
		iL_warnIcon.setEnabled(!bitmapMode);
	}

	/**
	 * Text varies depending on specific case
	 */
	private String getEmbedText() {
		// set 2 cases when we embed
		String key = "apdlout.caption.workaround.fonts.";
		if ( iModel.isAPDLOutputType("PDFX") || iModel.isAPDLOutputType("PDF") )
			key += "embedAllFonts";
		else
			key += "embed";
		return Loc.translate(key);
	}
	
	/**
	 * Hint text varies depending on specific case
	 */
	private String getHintText(boolean isSelected) {
		// set cases depending on which radio button is selected and output type
		String key = "apdlout.caption.workaround.fonts.";
		// There are four keys: embed or contourize hint, each in a PDF/PDFX variant and a general
		// one.
		if ( isSelected ) {
			if ( iModel.isAPDLOutputType("PDFX") || iModel.isAPDLOutputType("PDF") )
				key += "embedAllCIDFonts";
			else
				key += "CIDFonts";
		}else{
			if ( iModel.isAPDLOutputType("PDFX") || iModel.isAPDLOutputType("PDF") )
				key += "warningContourizePDF";
			else
				key += "warningContourize";
		}
		return Loc.translate(key);
	}

	/**
	 * Sets the radio buttons with the options.
	 */
	private void setOptionsEnabled() {
		boolean isEmbedSelected;
		// Example: includefonts of 0 or -1 selects contourize, and only 1 selects embed.
		if ( iModel.isAPDLOutputType("PDFX") || iModel.isAPDLOutputType("PDF") )
			isEmbedSelected = ((Boolean) iModel.getOption(APDL_IOptionNames.sfntincl)).booleanValue();
		else
			isEmbedSelected = ((Integer) iModel.getOption(APDL_IOptionNames.sincludefonts)).intValue() == 1;
		iRB_contourize.setSelected(!isEmbedSelected);
		iRB_embed.setSelected(isEmbedSelected);
		// change hint 
		iL_warnHint.setText(getHintText(isEmbedSelected));
	}

	/**
	 * Set additional options based on widgets. NO loading of input data here.
	 */
	private void LoadOptions() {
		// set includefonts for PSI
		if ( !iModel.isAPDLOutputType("PDFX") && !iModel.isAPDLOutputType("PDF") ) {
			// Example: includebg true and includeat1 false gives includefonts 1. This overwrites
			// any earlier value, including -1.
			boolean CIDBg = ((Boolean) iModel.getOption(APDL_IOptionNames.sincludebg)).booleanValue();
			boolean CIDAt1 = ((Boolean) iModel.getOption(APDL_IOptionNames.sincludeat1)).booleanValue();
			iModel.setOption(APDL_IOptionNames.sincludefonts, Integer.valueOf(CIDBg||CIDAt1?1:0));
		}
	}

	/**
	 * Handles button
	 */
	private class RBListener implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			if ( iModel != null ) {
				// 2 cases depending on output type
				boolean embed = iRB_embed.isSelected();
				if ( iModel.isAPDLOutputType("PDFX") || iModel.isAPDLOutputType("PDF") ) {
					iModel.setOption(APDL_IOptionNames.sfntincl, Boolean.valueOf(embed));
				}else {
					// 3 different parameters to modify in case of PS / Brix  (0/1)
					iModel.setOption(APDL_IOptionNames.sincludefonts, Integer.valueOf(embed?1:0));
					// CID fonts: we set both
					iModel.setOption(APDL_IOptionNames.sincludebg, Boolean.valueOf(embed));
					iModel.setOption(APDL_IOptionNames.sincludeat1, Boolean.valueOf(embed));
				}
				// This refreshes the hint text to match the new selection.
				setOptionsEnabled();
			}
		}
	}

	/**
	 * Handles changes in model and applies changes in UI
	 */
	public class ModelListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			// Only bitmap mode changes are handled here. Other options refresh only through
			// update.
			if ( APDL_IOptionNames.sbitmapmode.equals(event.getPropertyName()) )
				setBitmapMode();
		}
	}

}
