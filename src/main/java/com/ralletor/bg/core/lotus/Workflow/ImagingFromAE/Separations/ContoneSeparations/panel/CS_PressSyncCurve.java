/*
 * Shows two side-by-side combos, one for a press sync series letter and one for a midpoint number,
 * bound to the PressSyncSeries and PressSyncMidPoint options of the supplied model. The combos and
 * the static name list are built from the same letter array and number range, so changing those
 * constants changes both. setSNTemplate hands a new template to the shared SN model and to both
 * combos, then refreshes them.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Separations.ContoneSeparations.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class CS_PressSyncCurve extends JPanel {
	private static final long		serialVersionUID	= 1L;
	private TGF_IOptions			iModel;
	private T_TName					iSNTemplate;
	private SN_TModel				iSNModel;
	private TGC_TSmartCombo			iPCLetterCombo;
	private TGC_TSmartCombo			iPCNumberCombo;

	/**
	 * Used by the combos and by GetAllPressSyncCurvesNames; both number bounds are inclusive.
	 */
	private static String[]			sPressSyncLetters	= { "A", "B", "C", "D", "E", "F", "G", "H" };
	private static int				sPressSyncNumberMin	= 20;
	private static int				sPressSyncNumberMax	= 70;

	public CS_PressSyncCurve(TGF_IOptions model, SN_TModel snModel, T_TName snTemplate) {
		iModel = model;
		iSNModel = snModel;
		iSNTemplate = snTemplate;
		initializeComponents();
		buildOnPanel();
	}

	/* STATIC */

	public static Vector<String> GetAllPressSyncCurvesNames() {
		// The translated "none" entry comes first, then every letter paired with every number,
		// letter-major: "A 20" to "A 70", then "B 20", giving 1 + 8 × 51 = 409 entries.
		Vector<String> pressSyncChoices = new Vector<String>();
		pressSyncChoices.add(0, Loc.translate("ie.separations.option.none"));
		for (int i = 0; i < CS_PressSyncCurve.sPressSyncLetters.length; i++) {
			for (int j = sPressSyncNumberMin; j <= sPressSyncNumberMax; j++) {
				pressSyncChoices.add(CS_PressSyncCurve.sPressSyncLetters[i] + " " + String.valueOf(j));
			}
		}
		return pressSyncChoices;
	}

	/* PRIVATE */

	private void initializeComponents() {
		// PressSyncSeries
		Vector<?> pressSyncValues = new Vector<Object>(Arrays.asList(sPressSyncLetters));
		iPCLetterCombo = new TGC_TSmartCombo(iModel, "PressSyncSeries", pressSyncValues, sPressSyncLetters, iSNTemplate);

		// PressSyncMidPoint
		Vector<String> pressSyncDisplays = new Vector<String>();
		for (int i = sPressSyncNumberMin; i <= sPressSyncNumberMax; i++) {
			pressSyncDisplays.add(Integer.toString(i));
		}
		// The same strings serve as both stored values and displayed texts.
		String[] pressSyncDisplaysArray = pressSyncDisplays.toArray(new String[pressSyncDisplays.size()]);
		iPCNumberCombo = new TGC_TSmartCombo(iModel, "PressSyncMidPoint", pressSyncDisplays, pressSyncDisplaysArray, iSNTemplate);
	}

	private void buildOnPanel() {
		setOpaque(false);
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		add(iPCLetterCombo);
		add(Box.createHorizontalStrut(10));
		add(iPCNumberCombo);
	}

	public void update() {
		iPCLetterCombo.update();
		iPCNumberCombo.update();
	}

	@Override
	public void setEnabled(boolean enabled) {
		iPCLetterCombo.setEnabled(enabled);
		iPCNumberCombo.setEnabled(enabled);
	}

	public void setSNTemplate(T_TName template) {
		iSNTemplate = template;
		// Each combo is refreshed right after it receives the new template.
		iSNModel.SetTName(iSNTemplate);
		iPCLetterCombo.setSNTemplate(iSNTemplate);
		iPCLetterCombo.update();
		iPCNumberCombo.setSNTemplate(iSNTemplate);
		iPCNumberCombo.update();
	}

	/* GETTERS AND SETTERS */
	public TGC_TSmartCombo getPressSyncSeries() {
		return iPCLetterCombo;
	}

	public TGC_TSmartCombo getPressSyncMidpoint() {
		return iPCNumberCombo;
	}

}
