/*
 * Builds the options panel for a digital color conversion step, with three controls bound to
 * option keys on a shared options model: a combo of color strategies fetched from the color
 * management server, a combo of policies for inks not in the strategy, and a flatten checkbox. The
 * constructor creates and lays out the controls and registers a validator for the strategy combo.
 * update() first writes defaults into the model for missing options, then refreshes each control
 * and the parameter manager from the model. The strategy list is loaded only during construction.
 */
package com.ralletor.bg.pack.lwbrix_addons.convertcolor.digital.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TInfoPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSmartCombo;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TComboBoxValidator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.util.Collections;
import java.util.Vector;

import javax.swing.BoxLayout;

public class ConvertColorDigital_TOptionsPanel extends TGF_TAbstractOptionsPanel{
    
    static {
        // The static initializer runs when the class is initialized, so the localization database
        // is registered before any Loc.translate call in the constructor.
        Loc.addDatabase("convertcolordigital");
    }
    
    private ConvertColorDigital_TOptionsModel   iModel;                 //Handle on the options model

    private TGC_TSmartCombo                     iColorStrategy;         //The color strategy with which the document needs to be converted.
    
    private TGC_TSmartCombo                     iInkNotInStrategyPolicy;//Policy that needs to be applied on inks not in the color strategy
    
    private TGC_TCheckBox                       iFlattenDocument;       //The document can be flattened after conversion

    private TGC_TParameterManager               iParameterManager;      //Parameter Manager.

    
    /*
     * Constructor
     */
    public ConvertColorDigital_TOptionsPanel() throws Exception {
        // The panel gets a new model here; iModel is then the same instance, read back through
        // getModel() and cast.
        super(new ConvertColorDigital_TOptionsModel());
        
        // Make background transparent
        setOpaque(false);
        
        //Keep track of the model
        iModel = (ConvertColorDigital_TOptionsModel)getModel();
        
        //Policy options
        Vector<String> lPolicyValues = new Vector<String>();
        // These untranslated strings are the stored option values, and the translated captions
        // below are matched to them by position, so both lists must keep the same order. "Convert"
        // must stay among them because update() writes it as the default.
        lPolicyValues.add("Keep in Output");
        lPolicyValues.add("Convert");
        lPolicyValues.add("Error");
        
        String[] lPolicyCaptions = new String[] { 
                Loc.translate( "ConvertColorDigital.panel.caption.InkNotInStrategyPolicy_Keep_In_Output" ), 
                Loc.translate( "ConvertColorDigital.panel.caption.InkNotInStrategyPolicy_Convert" ),
                Loc.translate( "ConvertColorDigital.panel.caption.InkNotInStrategyPolicy_Error" ) };
        
        //Create the smart combo of the strategies
        iColorStrategy = new TGC_TSmartCombo( iModel,
                "ColorStrategy",
                new Vector<String>(),
                new String[0],
                getModel().getTemplateNames() );
        
        // The strategy combo is created with no choices; updateColorStrategies() fills them in
        // afterwards.
        iColorStrategy.setUnavailableChoiceAllowed( true );
        iColorStrategy.setAutoSelectAllowed( false );
        iColorStrategy.setEditable( false );
        iColorStrategy.setPlaceholderText( Loc.translate("ConvertColorDigital.panel.caption.NoStrategySelected") );
        iColorStrategy.setEmptyListText( Loc.translate("ConvertColorDigital.panel.caption.NoStrategiesFound") );
        // If the server call fails, the exception is only printed and the combo keeps its empty
        // choice list.
        updateColorStrategies();
        
        //Create the smart combo of the policies
        iInkNotInStrategyPolicy = new TGC_TSmartCombo( iModel,
                "InkNotInStrategyPolicy",
                lPolicyValues,
                lPolicyCaptions,
                getModel().getTemplateNames() );
        
        iInkNotInStrategyPolicy.setEditable( false );
        
        //Create the flatten document check box
        iFlattenDocument = new TGC_TCheckBox( iModel,
                Loc.translate( "ConvertColorDigital.panel.caption.FlattenDocument" ),
                "FlattenDocument",
                false);
        // The checkbox stores "0" or "1" strings rather than booleans, which matches the "1"
        // default written in update().
        iFlattenDocument.setUseStringValues( new String[] { "0", "1" } );

        // Container to group the parameters in a column
        TGC_TParameterGroup lParameterGroup = new TGC_TParameterGroup( true );

        //Build the info pane.
        BG_TInfoPane lInfoPane = new BG_TInfoPane( iInkNotInStrategyPolicy,
                Loc.translate( "ConvertColorDigital.panel.caption.InkNotInStrategyPolicyExplanation" ),
                BG_TInfoPane.ComponentPlacementPolicy.LEADING );
        
        
        //Parameter container with color strategy combo
        TGC_TParameterContainer lColorStrategyContainer = new TGC_TParameterContainer( 
                lParameterGroup,
                iColorStrategy,
                Loc.translate( "ConvertColorDigital.panel.caption.ColorStrategy" ) + ":",
                true );
        
        
        // With a page-axis layout, the order of the add calls sets the top-to-bottom order:
        // strategy, policy with its info pane, separator, then flatten. Each container shares
        // lParameterGroup, so they line up in one column.
        setLayout( new BoxLayout( this, BoxLayout.PAGE_AXIS ) );
        add( lColorStrategyContainer );
        
        add( new TGC_TParameterContainer( 
                lParameterGroup,
                lInfoPane,
                Loc.translate( "ConvertColorDigital.panel.caption.InkNotInStrategyPolicy" ) + ":", true ) );
        
        //Draw gradient separator
        add( TGC_TParameterSeparator.createGradientSeparator() );
        
        //Flatten checkbox        
        add( new TGC_TParameterContainer( 
                lParameterGroup,
                iFlattenDocument ) );

        setBorder( BG_TBorderFactory.createDefaultTitledBorder( null ) );
        
        // Validate that a color strategy is selected
        iParameterManager = new TGC_TParameterManager();
        // The validator is registered under the strategy container's label and checks the strategy
        // combo's inner combo. iParameterManager.update() runs the check again.
        iParameterManager.addValidator( lColorStrategyContainer.getLabel(), new TGC_TComboBoxValidator(iColorStrategy.getCombo()) );
    }
    
    
    
    /*
     * Reset UI components
     */
    public void update() {
        // Any exception is printed and swallowed, so a failure in an earlier step skips all the
        // later refreshes.
        try {
            //Initialise flattening to true in case it was not set yet
            if (iModel.getOption( "FlattenDocument" ) == null) {
                // Defaults are written before the controls refresh so that they display them. An
                // option that is already set, including "0", is left unchanged.
                iModel.setOption("FlattenDocument", "1");
            }
            
            if (iModel.getOption( "InkNotInStrategyPolicy" ) == null) {
                iModel.setOption("InkNotInStrategyPolicy", "Convert");
            }
            
            
            // The controls are refreshed before the parameter manager, so validation sees the
            // combo state taken from the model.
            iColorStrategy.update();
            iInkNotInStrategyPolicy.update();
            iFlattenDocument.update();
            iParameterManager.update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    
    /*
     * Nothing to launch for this panel
     */
    public void launch() {
    }

    
    /**
     * Asks the server for strategies of the digital transform type and sorts them
     * case-insensitively, for example "beta", "Alpha", "gamma" becomes "Alpha", "beta", "gamma".
     * Each name is used as both the value and the caption, and the combo is then refreshed.
     */
    private void updateColorStrategies() {
        try {
            // Fetch the digital color strategies from the color management server
            CMS_TProxy lInterface = new CMS_TProxy( Finder.getHost() );
            
            try {
                Vector lColorStrategies = lInterface.ColorStrategiesForType( new BG_TUInt32( CMS_TProxy.ColTransfType_Digital.intValue() ) );
                
                // The raw result is copied into a typed vector, which is the one that gets sorted.
                Vector<String> lSortedColorStrategies = new Vector<String>( lColorStrategies );
                Collections.sort( lSortedColorStrategies, String.CASE_INSENSITIVE_ORDER );
                
                String[] lSortedColorStrategyCaptions = new String[lSortedColorStrategies.size()];
                lSortedColorStrategies.toArray( lSortedColorStrategyCaptions );
                
                iColorStrategy.setChoices( lSortedColorStrategies, lSortedColorStrategyCaptions );
                iColorStrategy.update();
            
            } finally{
                
                if ( lInterface != null ) {
                    // The connection is cancelled in the finally block, whether the fetch and sort
                    // succeed or throw.
                    lInterface.CancelConnection();
                }
                
            }
        } catch (Exception e) {
            // A failure here, including one while creating the proxy, is printed and leaves the
            // combo's current choices as they were.
            e.printStackTrace();
        }
    }
    
}
