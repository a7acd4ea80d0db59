package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_ITextComponentEditor;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTableSelectionDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.server.auth.clt.A_TCredential;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * User interface component for editing credentials.
 *
 */
public abstract class TGC_TAbstractCredentialEditor implements BG_ITextComponentEditor {

    /** The options model. */
    private TGF_IOptions mOptions;

    /** The option name. */
    private String mOptionName;

    /** The smart names model. */
    private SN_TModel mSmartNameModel;

    /** The supported schemes. */
    private String[] mSchemes;

    /**
     * Instantiates a new tgc_ t abstract credential editor.
     *
     * @param pOptions the options model
     * @param pOptionName the option name
     */
    protected TGC_TAbstractCredentialEditor(TGF_IOptions pOptions, String pOptionName) {
        // No smart name model is passed here; setTemplateModel can set one later.
        this(pOptions, pOptionName, null);
    }

    /**
     * Instantiates a new TGC_TAbstractCredentialEditor.
     *
     * @param pOptions the options model
     * @param pOptionName the option name
     * @param pSmartNameModel the smart names model
     */
    protected TGC_TAbstractCredentialEditor(TGF_IOptions pOptions, String pOptionName, SN_TModel pSmartNameModel) {

        mOptions = pOptions;
        mOptionName = pOptionName;
        mSmartNameModel = pSmartNameModel;
    }

    // ---------------------------------------------------------------	

    /**
     * Sets the template model.
     *
     * @param pSmartNameModel the smart names model
     */
    public void setTemplateModel(SN_TModel pSmartNameModel) {

        mSmartNameModel = pSmartNameModel;
    }

    // ---------------------------------------------------------------	

    /**
     * Sets the supported schemes.
     *
     * @param pSchemes the supported schemes
     */
    public void setSupportedSchemes(String[] pSchemes) {

        // Order matters: getScheme returns the first entry that prefixes the text, ignoring case,
        // and edit falls back to entry 0. A scheme that starts with a shorter one must come first
        // to be matched. A null array turns scheme handling off.
        mSchemes = pSchemes;
    }

    // ---------------------------------------------------------------	
    @Override
    public void edit(JTextComponent pTextComponent, String pText) {

        // This is null when the text component has no window ancestor.
        Window window = SwingUtilities.getWindowAncestor(pTextComponent);

        String text = pText;

        // get the scheme
        String scheme = getScheme(pText);
        // The prefix is cut by the configured scheme's length and that configured spelling is
        // added back on save. For example, with scheme "cred:" the text "CRED:abc" shows "abc" and
        // is stored as "cred:abc".
        if (scheme != null) {

            // when a scheme is found, remove it from the text
            text = text.substring(scheme.length());
        }

        // use the first scheme by default
        if ((scheme == null) && (mSchemes != null) && (mSchemes.length > 0)) {
            scheme = mSchemes[0];
        }

        // Server calls run here on the calling thread. On failure this returns an empty list and
        // the dialog still opens.
        List<String> list = getAllCredentialNames();

        BG_TTableSelectionDialog dialog = new BG_TTableSelectionDialog(window, Loc.translate("tgc.column.CREDENTIAL"),
                (BG_IFormatter) new BG_TDefaultFormatter());

        dialog.setTitle(Loc.translate("applications.title.SELECT"));
        dialog.setMessage(Loc.translate("tgc.message.SELECT_CREDENTIAL"));
        dialog.setValues(list);
        dialog.getTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Preselects the name without its scheme so it can match the bare names in the list.
        dialog.setSelectedValues(Collections.singletonList(text));

        dialog.setVisible(true);

        // get the selected credential
        List<?> selectedValues = dialog.getSelectedValues();

        // only proceed if a credential was selected
        if (BG_TOptionPane.Option.YES.equals(dialog.getOption()) && (selectedValues.size() == 1)) {
            String selectedValue = (String) selectedValues.get(0);

            // when scheme is specified - add the scheme
            if (scheme != null) {
                selectedValue = scheme + selectedValue;
            }

            // update the model and fire the model change
            mOptions.setOption(mOptionName, selectedValue);

            update();
        }
    }

    /**
     * Fires a model change.
     */
    protected abstract void update();

    // ------------------------------------------------------------------	
    /**
     * Gets the scheme.
     *
     * @param pText the text
     * @return the scheme or <CODE>null</CODE> if no scheme is found
     */
    private String getScheme(String pText) {

        if (mSchemes == null) {
            return null;
        }

        for (String scheme : mSchemes) {

            if ((pText.length() >= scheme.length()) && pText.substring(0, scheme.length()).equalsIgnoreCase(scheme)) {
                return scheme;
            }
        }

        return null;
    }


   // ---------------------------------------------------------------	

	private List<String> getAllCredentialNames() {
		
		try {
			
			final int BATCH_SIZE = 100;
			
            // This type filter is sent unchanged with every batch request.
            short types[] = {6};
            List<A_TCredential> credentials = new ArrayList<A_TCredential>();
            // The windows run 1–100, 101–200 and so on, without gaps or overlap. The total comes
            // only from the first call. For example, a total of 250 leads to requests for 1–100,
            // 101–200 and 201–300.
            int start = 1, end = start+BATCH_SIZE-1, total = 0;
            
            total = UserInfo.getAuthenticateServer().listCredentials(credentials, null, types, start, end);
			
			// fetch the remaining credentials batch by batch
			while (end<total) {
				start += BATCH_SIZE;
				end += BATCH_SIZE;
				List<A_TCredential> credentials2 = new ArrayList<A_TCredential>();
				UserInfo.getAuthenticateServer().listCredentials(credentials2, null, types, start, end);
				credentials.addAll(credentials2);
			}
			
            // Names keep the order in which the server returned them and are not deduplicated.
            List<String> result = new Vector<String>();
            for (A_TCredential credential : credentials) {
            	result.add(credential.getName());
            }
			
			return result;
			
		} catch (Exception e) {
			
			// A failure in any batch, including a later one, discards every name fetched so far.
			e.printStackTrace();
			
		}
		
		return new Vector<String>();
	}

}
