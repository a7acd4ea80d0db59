package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * With this custom layout, either the component or a label with an icon is displayed. 
 * In combination with a combobox, a card panel is simulated
 */
public class TGC_TLabelFieldCardLayout extends BG_TLineBox{
	/**
	 * Select a matching icon. String parameter could be the name of a workflow.
	 * Proofer workflows map to DISPATCHER_FP, known image/file outputs to DISPATCHER_IE, everything else to DISPATCHER.
	 */
	public static TGC_TOptionSource selectMatchingIcon(String param) {
		TGC_TOptionSource source = TGC_TOptionSource.DISPATCHER;
		if (param != null) {
			// Proofer markers are checked first, so a name matching both lists maps to
			// DISPATCHER_FP. Matching is a case-sensitive substring test, and null or unmatched
			// names stay DISPATCHER.
			if (!param.contains("fripproof.Proofer_Output.grx") && !param.contains("fripproof.Proofer_Output.imp")
					&& !param.contains("FlexProof") && !param.contains("IDTask_merge")) {
				if (param.contains("fripfile_dcs_s.grx") || param.contains("fripfile_dcs_u.grx")
						|| param.contains("fastripb.megasetter.grx") || param.contains("fastripb.megasetter.imp")
						|| param.contains("expose.tiff") || param.contains("batchbrix.imp2grs")
						|| param.contains("flexripbi.bimodel1.grx") || param.contains("flexripcdi.cdi.grx")
						|| param.contains("flexripcdi.cdi_compact.grx") || param.contains("flexripcdi.cdi_spark.grx")
						|| param.contains("fripfile_s.file_sModel1.grx") || param.contains("fripfile_u.file_uModel1.grx")
						|| param.contains("fripfile_pdf_s.grx") || param.contains("fripfile_pdf_u.grx")
						|| param.contains("fripfile_ps_s.grx") || param.contains("fripfile_ps_u.grx")
						|| param.contains("FlexRIP-File_s") || param.contains("FlexRIP-File_u") || param.contains("FastRIP-B")
						|| param.contains("FlexRIP-BI") || param.contains("FlexRIP-Filepdf_u")
						|| param.contains("FlexRIP-Filepdf_s") || param.contains("FlexRIP-Fileps_s")
						|| param.contains("FlexRIP-Fileps_u") || param.contains("FlexRIP-Filedcs_s")
						|| param.contains("FlexRIP-Filedcs_u") || param.contains("FlexRIP-CDISpark")
						|| param.contains("FlexRIP-CDI") || param.contains("FlexRIP-CDICompact")) {
					source = TGC_TOptionSource.DISPATCHER_IE;
				}
			} else {
				source = TGC_TOptionSource.DISPATCHER_FP;
			}
		}
		return source;
	}	
	
	private JLabel iLabelField = new JLabel();
	private JComponent iComponent;
	
	public TGC_TLabelFieldCardLayout(JComponent pComponent){
		// transparent label
		iLabelField.setOpaque(false);
		iComponent = pComponent;
		// The label is shown at first; the component stays hidden until update is called with
		// TICKET.
		iComponent.setVisible(false);
		this.add(iLabelField);
		this.add(pComponent);
	}
	

	/** 
	 * @deprecated use {@link #update(TGC_TOptionSource, String)}.
	 */
	@Deprecated
	public void update(int pIndex, String pText){
		// pIndex is the enum ordinal, and an out-of-range value throws
		// ArrayIndexOutOfBoundsException.
		update(TGC_TOptionSource.values()[pIndex], pText);
	}
	
	/**
	 * Update label with given source and text.
	 * 
	 * @param pSource the option source (specifying the icon) 
	 * @param pText the text to be displayed
	 */
	public void update(TGC_TOptionSource pSource, String pText){
		iLabelField.setIcon(pSource.getIcon());
		iLabelField.setText(pText);
		// Exactly one child is visible: TICKET shows the component, and every other source shows
		// the icon label.
		iComponent.setVisible(pSource==TGC_TOptionSource.TICKET);
		iLabelField.setVisible(pSource!=TGC_TOptionSource.TICKET);
	}
	
	/**
	 * sets the enabling for this panel, iComponent and the label
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Both children follow the enabled state, including the hidden one, so it is correct when
		// it becomes visible.
		iComponent.setEnabled(enabled);
		iLabelField.setEnabled(enabled);
	}

		
	
}
