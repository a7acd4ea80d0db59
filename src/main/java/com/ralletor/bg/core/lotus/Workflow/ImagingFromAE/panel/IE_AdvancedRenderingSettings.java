/*
 * Provides a line box with one button that opens a modal dialog for the "AutoGR" rendering option,
 * backed by a transactional adapter around the options model. The constructor builds one panel at
 * once so a default is seeded before the dialog is ever shown. Each button press begins a
 * transaction, builds a fresh panel bound to the current template, and shows it in a blocking
 * dialog. It then commits on the YES option and rolls back on any other. The dialog's help button
 * builds a help address from a fixed language and a version string and opens it.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TTransactionalOptionsAdapter;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * 
 * Control with a button that opens the "advanced" rendering options dialog
 *
 */
public class IE_AdvancedRenderingSettings extends BG_TLineBox
{
	/**
	 * Prefix for the translation keys of the combo labels; each key is this prefix plus a stored
	 * value, e.g. "ie.rendering.option.AutoGR.forced".
	 */
	private static final String ADVANCED_BASE = "ie.rendering.option.AutoGR.";
	/**
	 * Stored option values in display order; the panel builds its translated label array with the
	 * same index.
	 */
	static public String[] sAutoGROptions = {"auto", "forced"};
	
	/**
	 * Every panel and the button handler share this adapter, so edits made in the dialog stay
	 * pending until commit or rollback.
	 */
	private TGF_TTransactionalOptionsAdapter iTransactionalModel;
	private IE_OptionsModel iModel;
	private T_TName iTemplate;
	private BG_TButton iAdvancedButton;
	
	private AdvancedSettingsPanel iAdvancedSettingsPanel;

    public IE_AdvancedRenderingSettings(IE_OptionsModel iModel, T_TName iTemplate) {
        this.iModel = iModel;
        this.iTransactionalModel = new TGF_TTransactionalOptionsAdapter(iModel);
        this.iTemplate = iTemplate;

        this.iAdvancedSettingsPanel = new AdvancedSettingsPanel();
        // Running update here writes "auto" when AutoGR is still absent, before any dialog opens.
        this.iAdvancedSettingsPanel.update();

        this.iAdvancedButton = new BG_TButton(Loc.translate("ie.rendering.label.AdvancedSettings")+"...");
        this.iAdvancedButton.addActionListener(new AdvancedButtonActionHandler());
        
        this.add(this.iAdvancedButton, "None");
    }

    /**
     * Only stores the template; panels built later by the button receive it, while combos already
     * built keep the template they were created with.
     */
    public void setSNTemplate(T_TName iTemplate) 
    {
        this.iTemplate = iTemplate;
    }
    
    private class AdvancedSettingsPanel extends BG_TPageBox
    {
        private boolean iInitialized = false;

        private TGC_TSmartCombo iAutoGRCombo;
        private TGC_TParameterContainer iAutoGRContainer;

        /**
         * Raised only while update refreshes the combo, so change events arriving during that
         * refresh are ignored by the listener.
         */
        private boolean iForceUpdate = false;

        public AdvancedSettingsPanel() {
            TGC_TParameterGroup group = new TGC_TParameterGroup(true);
            
            String txt_0 = Loc.translate("ie.rendering.label.AutoGR") + ":";
            // nl holds translated labels and _options the raw values; index i of both describes
            // the same choice.
            String[] nl = new String[sAutoGROptions.length];
            Vector _options = new Vector();
            for (int i=0; i<sAutoGROptions.length; i++) {
            	String option = sAutoGROptions[i];
              	_options.add( option );
            	nl[i] = Loc.translate(ADVANCED_BASE + option);
            }
            // The combo reads and writes "AutoGR" through the transactional adapter, not the plain
            // model.
            iAutoGRCombo = new TGC_TSmartCombo(iTransactionalModel, "AutoGR", _options, nl, iTemplate);
            BG_TInfoPane infoPane = new BG_TInfoPane(iAutoGRCombo, Loc.translate("ie.rendering.info.AutoGR"));
            iAutoGRContainer = new TGC_TParameterContainer(group, infoPane, txt_0, true);
            iAutoGRContainer.getLabel().setLabelFor(iAutoGRCombo);

            add(iAutoGRContainer);
            add(TGC_TParameterSeparator.createGradientSeparator());

            // Each new panel registers its own listener on the shared adapter, so every button
            // press adds one more.
            iTransactionalModel.addOptionChangeListener(new OptionChangeHandler());
        }
        
        private class OptionChangeHandler implements TGF_IOptionChangeListener {
            public void optionChange(TGF_TOptionChangeEvent theEvent){
                // Returns early for events raised by this panel's own update call.
                if(iForceUpdate) return;
                if(theEvent.getOptionName().equalsIgnoreCase( "AutoGR")) {
                	
                }
            }
        }

        public void setSNTemplate(T_TName template) {
            iAutoGRCombo.setSNTemplate(template);
        }

        /**
         * Defaults are seeded only on the first call per panel; later calls just refresh the combo
         * from the adapter.
         */
        public void update() {
            if (!iInitialized) {
                setDefaultValues();
                iInitialized = true;
            }

            iForceUpdate = true;
            iAutoGRCombo.update();

            iForceUpdate = false;
        }
        
        private void setDefaultValues() {
            // An existing value is kept as is; only a missing one becomes "auto".
            if(iTransactionalModel.getOption("AutoGR") == null){
                iTransactionalModel.setOption("AutoGR", "auto");
            }
        }

    }

    private class AdvancedButtonActionHandler implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            Window owner = SwingUtilities.getWindowAncestor(IE_AdvancedRenderingSettings.this);

            // The transaction starts before the panel is built, so its default seeding and any
            // user edits are all undone by a rollback.
            iTransactionalModel.beginTransaction();
        
        
            AdvancedSettingsPanel panel = new AdvancedSettingsPanel();
            panel.setSNTemplate(iTemplate);
            // Template is set before update, so the refresh runs with the current template.
            panel.update();

            BG_TOptionDialog dialog = new BG_TOptionDialog(owner);
            dialog.setModal(true);
            dialog.setTitle(Loc.translate("ie.rendering.label.AdvancedSettings"));
            dialog.setContent(panel);

            dialog.getHelpButton().addActionListener(new AdvancedHelpAction());
            dialog.getHelpButton().setVisible(true);

            dialog.getCancelButton().setVisible(true);
            dialog.getYesButton().setText(Loc.translate("ie.overwrite.button.set"));
            dialog.getYesButton().setVisible(true);
          
            dialog.pack();
            dialog.setMinimumSize(new Dimension(400, 50));
            dialog.setLocationRelativeTo(null);
            // The dialog is modal, so this call blocks until it closes and getOption below
            // reflects the button the user chose.
            dialog.setVisible(true);
            
            // Any result other than YES, such as cancel or closing the window, discards the
            // pending changes.
            if(BG_TOptionPane.Option.YES.equals(dialog.getOption())) {
                iTransactionalModel.commit();
            } else {
                iTransactionalModel.rollback();
            }
        }
    }

    private class AdvancedHelpAction implements ActionListener {
        @Override
        public void actionPerformed(ActionEvent e) {
            new AdvancedHelpManager().openContextHelp();
        }
    }
    
    private class AdvancedHelpManager {

        /**
         * Placeholder {0} is the language and appears twice; {1} is the version.
         */
        private static final String CONTEXT_HELP_URL_TEMPLATE = "https://docs.vendor.example/en/HelpDocuments?language={0}&productname=imagingengine&versionname={1}&docname=userguide&q={0}/common/ie/task/ta_ie_AdvancedRendering.html";
        private String iAdvancedURL = CONTEXT_HELP_URL_TEMPLATE;
        public AdvancedHelpManager() {
            // Formatted once here; each help click creates a new manager, so the version is looked
            // up again every time.
            iAdvancedURL = MessageFormat.format(iAdvancedURL, getLanguage(), getVersion());
        }

        public void openContextHelp() {
            try {
                // Failures are printed and not rethrown, so the help button never propagates an
                // exception into the dialog.
                BGUtilities.OpenURL(iAdvancedURL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private String getLanguage() {
            // Fixed value; the user interface locale is not consulted.
            return "en-us"; //on the help website, this is the english locale.
        }

        private String getVersion() {
            // A non-empty system property overrides the version derived from the build info.
            String version = System.getProperty("pilot.helpversion");
            if (version != null && !version.isEmpty()) return version;
            // A version with no dot, such as "24", gives one element and falls to the else branch,
            // returning "24".
            String[] arr = BG_TBuildInfo.GetMajorVersion().split("\\.");
            if (arr.length>1 && !"0".equals(arr[1])) {
                // e.g. "23.1.x" returns "23.1"
                return arr[0] + "." + arr[1];
            } else {
                // e.g. "24.0.x" returns "24"
                return arr[0];
            }
        }

    }
}
