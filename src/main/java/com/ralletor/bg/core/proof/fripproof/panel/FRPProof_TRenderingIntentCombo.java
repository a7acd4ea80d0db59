package com.ralletor.bg.core.proof.fripproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.util.Vector;

import javax.swing.DefaultComboBoxModel;

/**
 * Combo box to select a rendering intent. Depending on the properties type of
 * the profile given through the option set entry (by default
 * "DestinationProfile"), the editor contents switches between a
 * selection of the BG matching indices and the ICC matching indices.
 */
public class FRPProof_TRenderingIntentCombo extends TGC_TComboBox {

	/**
	 * loadMatchNames fills both lists with "Don't care" removed. A list stays null if the CMS call
	 * for it fails.
	 */
	private Vector iBGCMSMatchNames = null;
	private Vector iICCMatchNames = null;
	private String iOptionsKeyProfile = "DestinationProfile";

	private String sDontCare = "Don't care";
	private String sDefaultICCName = "Perceptual";
	private String sDefaultBGCMSName = "No Background";
	private TGF_IOptions iOptionsModel;

	/**
	 * Reference to the concrete instance of the editor used. As there is only
	 * one editor used globally, the new selected value will have to be set to
	 * all components of this subclass to synchronize the contents of the elements.
	 */
	private FRPProof_TRenderingIntentCombo iRenderCombo = null;

	/**
	 * Constructor. Reads the MatchNames from the CMS server
	 */
	public FRPProof_TRenderingIntentCombo(TGF_IOptions aOptionsModel) {
		// The choices start empty; Recall() fills them from the loaded match names.
		super(aOptionsModel, "RenderingIntent", new Vector(1), new String[1]);
		iOptionsModel = aOptionsModel;
		loadMatchNames();
	}

	public FRPProof_TRenderingIntentCombo(TGF_IOptions aOptionsModel,
			String aOptionName) {
		super(aOptionsModel, aOptionName, new Vector(1), new String[1]);
		iOptionsModel = aOptionsModel;
		loadMatchNames();
	}

	public FRPProof_TRenderingIntentCombo(TGF_IOptions aOptionsModel,
			String aOptionName,
			String aOptionsKeyProfile) {
		super(aOptionsModel, aOptionName, new Vector(1), new String[1]);
		iOptionsModel = aOptionsModel;
		iOptionsKeyProfile = aOptionsKeyProfile;
		loadMatchNames();
	}

	public FRPProof_TRenderingIntentCombo(TGF_IOptions aOptionsModel,
			String aOptionName,
			Vector aContents,
			String[] aCaptions) {
		super(aOptionsModel, aOptionName, aContents, aCaptions);
		iOptionsModel = aOptionsModel;
		loadMatchNames();
	}

	/**
	 * Loads the match names out of the CMS server
	 */
	synchronized private void loadMatchNames() {
		// The CMS reads are serialized across all instances by locking the class, on top of the
		// instance lock.
		synchronized (FRPProof_TRenderingIntentCombo.class) {
			try {
				int pos = -1;

				// load PDF matches from CMS server
				CMS_TProxy cms = Finder.getCMSServer();
				iBGCMSMatchNames = cms.GetBGCMSMatchNames();
				// An empty BGCMS list raises an error reported through Msg, and the ICC list is
				// then never loaded.
				if (iBGCMSMatchNames.isEmpty())
					throw new Throwable("No BGCMS MatchNames found!");

				// remove "Don't care"
				pos = iBGCMSMatchNames.indexOf(sDontCare);
				if (pos >= 0)
					iBGCMSMatchNames.removeElementAt(pos);

				iICCMatchNames = cms.GetICCMatchNames();
				if (iICCMatchNames.isEmpty())
					throw new Throwable("No ICC MatchNames found!");

				// remove "Don't care"
				pos = -1; // reset position
				pos = iICCMatchNames.indexOf(sDontCare);
				if (pos >= 0)
					iICCMatchNames.removeElementAt(pos);
			} catch (Throwable e) {
				e.printStackTrace();
				Msg.error(this, "tgc.message.CMS_EXCEPTION", e.toString());
			}
		}
	}

	/**
	 * Reloads the choices with translated captions for the current profile.
	 */
	public void Recall() {
		// Each caption comes from a translation key built from its value, e.g. "No Background"
		// becomes "frpproof.output.rendering_intent.NO_BACKGROUND".
		Vector vector = GetContents();
		if (vector == null)
			vector = new Vector();
		String[] captions = new String[vector.size()];
		int i;

		for (i = 0; i < vector.size(); i++) {
			captions[i] = vector.elementAt(i).toString();
			captions[i] = captions[i].toUpperCase();
			captions[i] = captions[i].replace(' ', '_');
			captions[i] = "frpproof.output.rendering_intent." + captions[i];
			captions[i] = Loc.translate(captions[i]);
		}

		SetChoices(vector, captions);

		// Copies the profile option into the editor's model so the editor picks the same match
		// name list. iRenderCombo is set only by createEditorComponent.
		if (iRenderCombo != null)
			iRenderCombo.getOptionsModel().setOption(iOptionsKeyProfile,
					(String) iOptionsModel.getOption(iOptionsKeyProfile));
	}

	/**
	 * Selects the stored value, falling back to a default when it is not in the list.
	 */
	@Override
	public void update() {
		// Fallback order: the stored value, then its CMS round trip through a match id, then "No
		// Background", then "Perceptual", then the current selection. The model is written only
		// when the stored value was not in the list.
		Object old_value = iOptionsModel.getOption(iOptionName);
		CMS_TProxy cms = Finder.getCMSServer();

		if (((DefaultComboBoxModel) getModel()).getIndexOf(old_value) < 0) {
			// value has not found
			try { // re-try to find match
				// A null stored value also fails here and falls through to the defaults.
				old_value = cms.TCMS_MatchId2MatchName(cms.TCMS_MatchName2MatchId(old_value.toString()));
			} catch (Exception a) {
				System.out.println("Warning: Could not find rendering intent conversion!");
			}

			if (((DefaultComboBoxModel) getModel()).getIndexOf(old_value) < 0) {
				old_value = sDefaultBGCMSName;
				if (((DefaultComboBoxModel) getModel()).getIndexOf(old_value) < 0) { // use default
					old_value = sDefaultICCName;
					if (((DefaultComboBoxModel) getModel()).getIndexOf(old_value) < 0) {
						// even default is wrong: take selected element
						old_value = getModel().getSelectedItem();
					}
				}
			}
			// store new value to model
			iOptionsModel.setOption(iOptionName, old_value);
		}
		getModel().setSelectedItem(old_value);
		selectedItemChanged();
	}

	/**
	 * Creates the editor combo with the current contents.
	 */
	protected TGC_TComboBox createEditorComponent(TGF_IOptions aOptionsModel,
			String aOptionName) {
		String[] captions;

		Vector vector = GetContents();
		captions = new String[vector.size()];

		int i;

		for (i = 0; i < vector.size(); i++) {
			captions[i] = vector.elementAt(i).toString();
		}

		// The editor gets the same contents, with the raw names as captions rather than translated
		// ones.
		FRPProof_TRenderingIntentCombo ins = new FRPProof_TRenderingIntentCombo(
				aOptionsModel,
				aOptionName,
				vector,
				captions);
		ins.setEditable(isEditable);
		ins.setRenderer(this.getRenderer());
		ins.setEditor(this.getEditor());

		// set reference to this editor field for synchronization with all class
		// instances
		iRenderCombo = ins;

		return ins;
	}

	/**
	 * Stores the selected item into the options model.
	 */
	@Override
	protected void selectedItemChanged() {
		super.selectedItemChanged();
		// A null selection is never written to the model.
		if (getModel().getSelectedItem() != null) {
			iOptionsModel.setOption(iOptionName, getModel().getSelectedItem());
		}

	}

	/**
	 * Return the label caption for the RENDERING_INTENT option panel. 
	 */
	static public String CaptionForLabel() {
		return Loc.translate("frpproof.output.caption.RENDERING_INTENT");
	}

	/**
	 * Returns a vector including the BGCMS MatchNames when the given properties
	 * type is not "ICC", otherwise it includes the ICC MatchNames.
	 */
	synchronized private Vector GetContents() {
		// A null, empty or "<None>" profile gives the BGCMS list. If a "<" comes before a "/>",
		// only the text before the "<" is checked, e.g. "Press<x/>" becomes "Press". An unknown
		// result (-1), any other result, or any error also falls back to the BGCMS list.
		synchronized (FRPProof_TRenderingIntentCombo.class) {
			try {
				String proffer_profile_name = (String) (iOptionsModel
						.getOption(iOptionsKeyProfile));

				if (proffer_profile_name == null
						|| proffer_profile_name.equals("")
						|| proffer_profile_name.equals("<None>"))
					return iBGCMSMatchNames;

				CMS_TProxy cms = Finder.getCMSServer();

				Integer returned_value;

				if (proffer_profile_name != null
						&& 0 <= proffer_profile_name.indexOf("<")
						&& proffer_profile_name.indexOf("<") <= proffer_profile_name
								.indexOf("/>")) {
					String profile_name = "";
					int iPos = proffer_profile_name.indexOf("<");
					if (iPos > 0)
						profile_name = proffer_profile_name.substring(0, iPos);
					returned_value = cms.IsICCProcess(profile_name);
				} else {
					returned_value = cms.IsICCProcess(proffer_profile_name);
				}
				// -1: unknown, 0: BG profile, 1: ICC profile
				if (returned_value.intValue() == -1) {
					throw new Exception("Not able to retrieve information about Proofer Profile \""
							+ proffer_profile_name
							+ "\"");
				} else if (returned_value.intValue() == 0) {
					return iBGCMSMatchNames;
				} else if (returned_value.intValue() == 1) {
					return iICCMatchNames;
				}
			} catch (Throwable e) {
				e.printStackTrace();
				Msg.error(this, "tgc.message.CMS_EXCEPTION", e.toString());
			}
		}
		return iBGCMSMatchNames;
	}

}
