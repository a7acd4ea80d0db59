/*
 * Lets the user edit four colour options of a proofing options model in a dialog: source profile,
 * whether to use the output intent from the file, destination profile and rendering intent. Each
 * control is bound to an option name in the model. update() fills defaults, reloads the profile
 * lists and pushes model values back into the controls. An option-change listener keeps the
 * rendering-intent choices in line with the chosen destination profile. It also reloads the
 * profile lists when file type, assembly or compression change. The OK button checks the three
 * choices against the current lists before closing, and setParentDialog must be called before
 * either button is pressed, because both listeners dispose that dialog.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.panel;

import com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.CMS.CMSUtils;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SmartName;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateCheckBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.apache.commons.lang.StringUtils;

public class IEPrf_ColorStrategyDetailsPanel extends JPanel
{
    private IEPrf_OptionsModel iModel;
    private T_TName iSNTemplate;
    private SN_TModel iSNModel;

    private JButton iOkButton;
    private JButton iCancelButton;
    /**
     * True only after OK passed every check and closed the dialog; setParentDialog resets it, and
     * Cancel leaves it false.
     */
    private Boolean iOkButtonPressed = false;
    private JDialog iParentDialog;

    private TGC_TSmartCombo iSourceProfileCombo;
    private TGC_TParameterContainer iSourceProfileContainer;
    private TGC_TTemplateCheckBox iUseOutputIntentFromFile;
    private TGC_TParameterContainer iUseOutputIntentFromFileContainer;
    private TGC_TSmartCombo iDestinationProfileCombo;
    private TGC_TParameterContainer iDestinationProfileContainer;
    private TGC_TSmartCombo iRenderingIntentCombo;
    private TGC_TParameterContainer iRenderingIntentContainer;

    /**
     * The three lists hold the values each combo currently accepts, and the OK validation reads
     * them. The update methods replace these references rather than edit them in place, so they
     * must be read from the fields each time.
     */
    private Vector<String> iSourceProfiles;
    private Vector<String> iDestinationProfiles;
    private Vector<String> iRenderingIntents;

    /**
     * When non-null, update() writes this into DestinationProfile and locks the destination combo;
     * null leaves the combo editable.
     */
    private String iDeviceProfile = null;

    /**
     * Prefix for rendering-intent display keys, so an intent value v is shown as the translation
     * of "ie.color.option." + v.
     */
    private static String sRenderingIntentBase = "ie.color.option.";

    //----------------------------------------------------------------------------------------------

    public IEPrf_ColorStrategyDetailsPanel(IEPrf_OptionsModel theModel)
    {
        iModel = theModel;

        //initialize the components
        initializeComponents();

        //build the components on the panel's layout
        buildOnPanel();

        //add a listener for the changes in values that could affect the UI
        iModel.addOptionChangeListener(new DestinationProfileListener(this));
    }//-constructor

    //----------------------------------------------------------------------------------------------

    public void setParentDialog(JDialog theValue)
    {
        // Clears the result of any earlier showing, so a new dialog does not report an old OK.
        iOkButtonPressed = false;
        iParentDialog = theValue;
    }//-setParentDialog

    //----------------------------------------------------------------------------------------------

    public void setDeviceProfile(String theValue)
    {
        iDeviceProfile = theValue;
        // Applies the profile at once, so the destination option and the combo's enabled state
        // match the new value.
        update();
    }//-setDeviceProfile

    //----------------------------------------------------------------------------------------------

    public void setTemplateNames(T_TName theTemplateNames)
    {
        iSNTemplate = theTemplateNames;
        // All three combos and the checkbox's model must see the same template names for
        // smart-name values to resolve.
        iSNModel.SetTName(iSNTemplate);
        iSourceProfileCombo.setSNTemplate(iSNTemplate);
        iDestinationProfileCombo.setSNTemplate(iSNTemplate);
        iRenderingIntentCombo.setSNTemplate(iSNTemplate);
    }

    //----------------------------------------------------------------------------------------------

    public boolean okButtonIsPressed()
    {
        return iOkButtonPressed;
    }//-okButtonIsPressed

    //----------------------------------------------------------------------------------------------

    private void initializeComponents()
    {
        // One group is shared by all four containers so they lay out together.
        TGC_TParameterGroup group = new TGC_TParameterGroup(true);

        iSNTemplate = new T_TName();
        iSNModel = new SN_TModel();

        // Both lists start empty, so the arrays below have length zero and the profile combos have
        // no choices until the first update() runs updateProfiles.
        iSourceProfiles = new Vector<String>();
        iDestinationProfiles = new Vector<String>();

        String sourceProfilesArray[] = new String[iSourceProfiles.size()];
        sourceProfilesArray = iSourceProfiles.toArray(sourceProfilesArray);

        String destinationProfilesArray[] = new String[iDestinationProfiles.size()];
        destinationProfilesArray = iDestinationProfiles.toArray(destinationProfilesArray);

        //SourceProfile
        iSourceProfileCombo = new TGC_TSmartCombo(iModel, "SourceProfile", iSourceProfiles, sourceProfilesArray, iSNTemplate);
        iSourceProfileCombo.setAutoCompleteAllowed(true);

        String labelValue = Loc.translate("ie.color.label.sourceprofile") + ":";
        iSourceProfileContainer = new TGC_TParameterContainer(group, iSourceProfileCombo, labelValue, true);
        iSourceProfileContainer.getLabel().setLabelFor(iSourceProfileCombo);

        //UseDocumentProfile
        iUseOutputIntentFromFile = new TGC_TTemplateCheckBox(iModel, "OutputIntentFromFile", Loc.translate("ie.color.label.documentprofile"), iSNModel);
        iUseOutputIntentFromFileContainer = new TGC_TParameterContainer(group, iUseOutputIntentFromFile, "", false);

        //DestinationProfile
        iDestinationProfileCombo = new TGC_TSmartCombo(iModel, "DestinationProfile", iDestinationProfiles, destinationProfilesArray, iSNTemplate);
        iDestinationProfileCombo.setAutoCompleteAllowed(true);

        labelValue = Loc.translate("ie.color.label.destinationprofile") + ":";
        iDestinationProfileContainer = new TGC_TParameterContainer(group, iDestinationProfileCombo, labelValue, true);
        iDestinationProfileContainer.getLabel().setLabelFor(iDestinationProfileCombo);

        //RenderingIntent
        iRenderingIntents = new Vector<String>(Arrays.asList(CMSUtils.sAllRenderingIntents));
        String[] renderingIntentsArray = new String[iRenderingIntents.size()];
        for(int i = 0; i < iRenderingIntents.size(); i++)
            renderingIntentsArray[i] = Loc.translate(sRenderingIntentBase + iRenderingIntents.get(i));

        iRenderingIntentCombo = new TGC_TSmartCombo(iModel, "RenderingIntent", iRenderingIntents, renderingIntentsArray, iSNTemplate);

        labelValue = Loc.translate("ie.color.label.renderingintent") + ":";
        iRenderingIntentContainer = new TGC_TParameterContainer(group, iRenderingIntentCombo, labelValue, true);
        iRenderingIntentContainer.getLabel().setLabelFor(iRenderingIntentCombo);

        //OK button
        iOkButton = new JButton(Loc.translate("ie.separations.button.OK"));
        iOkButton.addActionListener(new OKButtonListener(this));

        //Cancel button
        iCancelButton = new JButton(Loc.translate("ie.separations.button.Cancel"));
        // Cancel only closes the dialog and does not set iOkButtonPressed, so callers see
        // okButtonIsPressed() as false.
        iCancelButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent theEvent)
            {
                iParentDialog.dispose();
            }
        });
    }//-initializeComponents

    //----------------------------------------------------------------------------------------------

    private void buildOnPanel()
    {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        add(iSourceProfileContainer);
        add(iUseOutputIntentFromFileContainer);
        add(iDestinationProfileContainer);
        add(iRenderingIntentContainer);

        //create the buttons panel
        JPanel buttonsPanel = new JPanel(new GridLayout(1, 2, 5, 5));
        // Cancel goes first on Mac and OK goes first elsewhere.
        if(BG_TUtils.RunningOnMac())
        {
            buttonsPanel.add(iCancelButton);
            buttonsPanel.add(iOkButton);
        }
        else
        {
            buttonsPanel.add(iOkButton);
            buttonsPanel.add(iCancelButton);
        }

        //keep the buttons panel from getting too wide when resizing
        Dimension maxDimension = buttonsPanel.getPreferredSize();
        // Keeps the preferred height but caps the width at 250 so the two buttons do not stretch
        // with the dialog.
        buttonsPanel.setMaximumSize(new Dimension(250, maxDimension.height));
        //-buttonsPanel

        JPanel auxPanel = new JPanel();
        auxPanel.setLayout(new BoxLayout(auxPanel, BoxLayout.LINE_AXIS));
        auxPanel.setOpaque(false);

        // The glue takes the spare width, which pushes the buttons to the right edge.
        auxPanel.add(Box.createHorizontalGlue());
        auxPanel.add(buttonsPanel);

        //and add it to the layout
        add(Box.createVerticalStrut(10));
        add(auxPanel);
    }//-buildOnPanel

    //----------------------------------------------------------------------------------------------

    public void update()
    {
        // A missing value is replaced by "false" so the checkbox always has a value to show.
        String outputIntentFromFile = (String)iModel.getOption("OutputIntentFromFile");
        if(outputIntentFromFile == null)
        {
            iModel.setOption("OutputIntentFromFile", "false");
        }
        //-if

        if(iSourceProfiles.isEmpty() && iDestinationProfiles.isEmpty())
            updateProfiles();
        else
            updateDestinationProfiles();

        if(iDeviceProfile == null)
            iDestinationProfileCombo.setEnabled(true);
        else
        {
            //the device profile is used as the destination profile
            iModel.setOption("DestinationProfile", iDeviceProfile);
            iDestinationProfileCombo.setEnabled(false);
        }
        //-if

        iSourceProfileCombo.update();
        iUseOutputIntentFromFile.update();
        iDestinationProfileCombo.update();
        iRenderingIntentCombo.update();
    }//-update

    //----------------------------------------------------------------------------------------------

    private void updateProfiles()
    {
        updateSourceProfiles();
        updateDestinationProfiles();
    }//-updateProfiles

    //----------------------------------------------------------------------------------------------

    private void updateSourceProfiles()
    {
        // The combo gets the same list as its values and as its display strings, so profiles are
        // shown untranslated.
        iSourceProfiles = iModel.getPressProfiles();

        String sourceProfilesArray[] = new String[iSourceProfiles.size()];
        sourceProfilesArray = iSourceProfiles.toArray(sourceProfilesArray);

        iSourceProfileCombo.getCombo().SetChoices(iSourceProfiles, sourceProfilesArray);
    }//-updateSourceProfiles

    //----------------------------------------------------------------------------------------------

    private void updateDestinationProfiles()
    {
        iDestinationProfiles = iModel.getProoferProfiles();

        String destinationProfilesArray[] = new String[iDestinationProfiles.size()];
        destinationProfilesArray = iDestinationProfiles.toArray(destinationProfilesArray);

        iDestinationProfileCombo.getCombo().SetChoices(iDestinationProfiles, destinationProfilesArray);
    }//-updateDestinationProfiles

    //----------------------------------------------------------------------------------------------

    private static boolean validateOption(String theOptionValue, Vector<String> theValidValues)
    {
        boolean retValue;

        // A value containing template names is accepted without checking the list, because it is
        // only resolved later. Any other value must appear in theValidValues.
        if(SmartName.ContainsTemplates(theOptionValue))
            retValue = true;
        else
            retValue =  theValidValues.contains(theOptionValue);

        return retValue;
    }//-validateOption

    //----------------------------------------------------------------------------------------------

    private class OKButtonListener implements ActionListener
    {
        private JPanel iMainPanel;
        public OKButtonListener(JPanel theMainPanel)
        {
            iMainPanel = theMainPanel;
        }

        @Override
        public void actionPerformed(ActionEvent theEvent)
        {
            //validate source profile
            boolean isValidOption;
            // The checks run in order: source, then destination, then rendering intent. Each one
            // runs only if the one before passed, so at most one warning is shown. For example, a
            // valid source with a destination not in iDestinationProfiles gives one destination
            // warning, skips the rendering-intent check and leaves the dialog open.
            String optionValue = (String)iModel.getOption("SourceProfile");
            isValidOption = validateOption(optionValue, iSourceProfiles);
            if(isValidOption)
            {
                //validate destination profile
                optionValue = (String)iModel.getOption("DestinationProfile");
                isValidOption &= validateOption(optionValue, iDestinationProfiles);
                if(!isValidOption)
                    Msg.warning(iMainPanel, Loc.translate("ie.color.warning.NoValidDestinationProfile"), new Object[0]);
            }
            else
                Msg.warning(iMainPanel, Loc.translate("ie.color.warning.NoValidSourceProfile"), new Object[0]);
            //-if


            //validate rendering intent
            if(isValidOption)
            {
                optionValue = (String)iModel.getOption("RenderingIntent");
                isValidOption &= validateOption(optionValue, iRenderingIntents);
                if(!isValidOption)
                    Msg.warning(iMainPanel, Loc.translate("ie.color.warning.NoValidRenderingIntent"), new Object[0]);

            }

            if(isValidOption)
            {
                // Only a fully valid set of options records OK and closes the dialog.
                iOkButtonPressed = true;
                iParentDialog.dispose();
            }
            //if
        }//-actionPerformed
    }//-innerclass

    //----------------------------------------------------------------------------------------------

    /**
     * Updates the UI when the destination profile or the output file settings change
     */
    private class DestinationProfileListener implements TGF_IOptionChangeListener
    {
        private JPanel iMainPanel;

        public DestinationProfileListener(JPanel theMainPanel)
        {
            iMainPanel = theMainPanel;
        }

        /**
         * @see TGF_IOptionChangeListener#optionChange(TGF_TOptionChangeEvent)
         */
        @Override
        public void optionChange(TGF_TOptionChangeEvent theEvent)
        {
            String optionName = theEvent.getOptionName();

            if(optionName.equals("DestinationProfile"))
            {
                // By default every rendering intent is offered. A concrete, non-empty profile that
                // is not the placeholder text narrows the list to that profile's intents. A
                // templated profile keeps the full list, because it cannot be looked up yet.
                iRenderingIntents = new Vector<String>(Arrays.asList(CMSUtils.sAllRenderingIntents));

                String newProofDestinationProfile = (String)theEvent.getNewValue();
                // For an empty or placeholder profile the choices are left unchanged and only the
                // combo is refreshed below.
                if(!StringUtils.isEmpty(newProofDestinationProfile) && !newProofDestinationProfile.equals(Loc.translate("ie.color.option.selectProfile")))
                {
                    if(!SmartName.ContainsTemplates(newProofDestinationProfile))
                        iRenderingIntents = iModel.getRenderingIntentsForProfile(newProofDestinationProfile);
                    //-if

                    String[] renderingIntentsArray = new String[iRenderingIntents.size()];
                    for(int i = 0; i < iRenderingIntents.size(); i++)
                        renderingIntentsArray[i] = Loc.translate(sRenderingIntentBase + iRenderingIntents.get(i));

                    iRenderingIntentCombo.getCombo().SetChoices(iRenderingIntents, renderingIntentsArray);

                    String renderingIntent = (String)iModel.getOption("RenderingIntent");
                    // A concrete intent that is not in the new list is replaced by the list's
                    // first entry. The warning shows both names translated with the prefix. Empty,
                    // templated or placeholder values are kept as they are.
                    if(!StringUtils.isEmpty(renderingIntent) && !SmartName.ContainsTemplates(renderingIntent) &&
                       !renderingIntent.equals(Loc.translate("ie.color.option.selectRenderingIntent")) && !iRenderingIntents.contains(renderingIntent))
                    {
                        String oldValue = Loc.translate(sRenderingIntentBase + renderingIntent);
                        String newValue = Loc.translate(sRenderingIntentBase + iRenderingIntents.get(0));

                        Msg.warning(iMainPanel, Loc.translate("ie.color.warning.NotValidRenderingIntent"), new Object[]{oldValue, newValue});
                        iModel.setOption("RenderingIntent", iRenderingIntents.get(0));
                    }
                    //-if
                }
                //-if

                iRenderingIntentCombo.update();
            }
            else if(optionName.equals("FileType") ||
                    optionName.equals("FileAssembly") ||
                    optionName.equals("Compression"))
            {
                // The current destination is read before updateProfiles replaces
                // iDestinationProfiles, so it can be checked against the new list.
                String newDestinationProfile = (String)iModel.getOption("DestinationProfile");
                String colorStrategy = (String)iModel.getOption("ColorStrategy");
                updateProfiles();

                // The destination is reset only for a custom colour strategy with a concrete,
                // non-empty destination that the reloaded list no longer contains. It is then set
                // to the first entry, with a warning naming the old and new values.
                if(CMSUtils.isCustomStrategy(colorStrategy) &&
                        !CMSUtils.isEmptyProfile(newDestinationProfile) &&
                        !SmartName.ContainsTemplates(newDestinationProfile) &&
                        !iDestinationProfiles.contains(newDestinationProfile))
                {
                    String newValue = iDestinationProfiles.get(0);
                    Msg.warning(iMainPanel, Loc.translate("ie.color.warning.NotValidDestinationProfile"), new Object[]{newDestinationProfile, newValue});

                    iModel.setOption("DestinationProfile", newValue);
                }

                // Only the two profile combos are refreshed here. A destination reset above
                // refreshes the rendering intents through the DestinationProfile branch.
                iSourceProfileCombo.update();
                iDestinationProfileCombo.update();
            }//-if
        }//-optionChange

    }//--DestinationProfileListener
}//-colorstrategy-details
