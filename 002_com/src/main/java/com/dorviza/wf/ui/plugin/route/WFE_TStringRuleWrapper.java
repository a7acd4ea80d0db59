/*
 * Edits a WFR_TRouteStringRule inside a table cell as one horizontal row. The row holds an
 * operator combo box, a 5-pixel gap and a text-field pane carrying an edit button, all added by
 * fillContents. The wrapper is handed to those controls as a TGF_IOptions together with the keys
 * "op" and "value". setOption writes into the rule and calls fireChange; for "op" it also shows or
 * hides the value pane and the edit button. Controls are created on first request and refreshed
 * from the rule on every request, and the focus methods use those fields, so fillContents must run
 * before them.
 */
package com.dorviza.wf.ui.plugin.route;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.regex.BG_TRegexBuilderDialog;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.dorviza.wf.route.WFR_TRouteStringRule;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

class WFE_TStringRuleWrapper extends Box
    implements TGF_IOptions, WFE_IRouteCellWrapper
{
	/**
	 * Only stores the rule; no child is added until fillContents is called.
	 */
	WFE_TStringRuleWrapper( WFR_TRouteStringRule aoRule )
	{
        super( BoxLayout.LINE_AXIS );
	    mRule = aoRule;
	}

	/**
	 * The trailing glue takes up any extra width, so the controls keep their pinned sizes at the
	 * left edge.
	 */
	public void fillContents()
    {
        add( getOperatorDropDown() );
        add( Box.createHorizontalStrut( 5 ) );
        add( getValueFieldPane() );
        add( Box.createHorizontalGlue() );
    }

    //  TGF_IOptions implementation:

	public Object getOption( String asName )
    {
    	// asName must not be null, since equals is called on it; unknown names return null.
    	if ( asName.equals( "op" ) )
		    return mRule.getOperator();
        else if ( asName.equals( "value" ) )
		    return mRule.getValue();
        else
            return null;
    }

    public Object setOption( String asName, Object aoValue )
    {
        if ( asName.equals( "op" ) )
        {
            // aoValue must be an Operators constant, or the cast throws.
            WFR_TRouteStringRule.Operators eOperator = (WFR_TRouteStringRule.Operators)aoValue;
            // Visibility is adjusted only once the pane exists; before that, getValueFieldPane
            // sets it from the rule. For example, RS_IS_EMPTY hides the value pane, while
            // RS_MATCHES shows it along with the regex edit button.
            if ( mValueFieldPane != null )
            {
                mValueFieldPane.setVisible(    eOperator != WFR_TRouteStringRule.Operators.RS_IS_EMPTY );
                mValueFieldEditButton.setVisible(   eOperator == WFR_TRouteStringRule.Operators.RS_MATCHES
                                                 || eOperator == WFR_TRouteStringRule.Operators.RS_DOES_NOT_MATCH );
            }
            mRule.setOperator( eOperator );
            // Listeners are notified after the rule is updated, and the caller gets back the
            // operator the rule now holds.
            mRule.fireChange();
    		return mRule.getOperator();
        }
        else if ( asName.equals( "value" ) )
        {
            mRule.setValue( (String)aoValue );
            mRule.fireChange();
    	    return mRule.getValue();
        }
        else
            return null;
    }

    /**
     * No public parameters model is offered.
     */
    public TGFS_TPublicParametersModel getPublicParametersModel()
    {
        return null;
    }

    //  Cell interaction:

    public Component requestInitialFocus()
    {
        // Returns the focused component, or null when the focus request is refused.
        if ( mOperatorBox.requestFocusInWindow() )
            return mOperatorBox;
        else
            return null;
    }

    public Component moveFocusToNextComponent( Component aoComponent )
    {
        // Only the step from the operator box to a visible value pane is handled; anything else
        // returns null.
        if ( ( aoComponent == mOperatorBox )  &&  mValueFieldPane.isVisible() )
        {
            mValueField.requestFocusInWindow();
            // Placing the caret at 0 and then moving it to the text length selects the whole text.
            // For "abc" the selection is 0 to 3, so typing replaces the old value.
            mValueField.setCaretPosition( 0 );
            if ( mValueField.getText() != null )
                mValueField.moveCaretPosition( mValueField.getText().length() );
            return mValueFieldPane;

        }
        else
            return null;
    }

    protected TGC_TComboBox getOperatorDropDown()
    {
        // Labels are built once and shared by all instances through the static field. They are
        // passed next to Operators.values(), so keep both lists in the same order when changing
        // either one.
        if ( sLocalizedOps == null )
        {
            sLocalizedOps = new String[]
            {
                Loc.translate( "wfui.route.ruleop.empty" ),
                Loc.translate( "wfui.route.ruleop.equal" ),
                Loc.translate( "wfui.route.ruleop.noequal" ),
                Loc.translate( "wfui.route.ruleop.contain" ),
                Loc.translate( "wfui.route.ruleop.nocontain" ),
                Loc.translate( "wfui.route.ruleop.match" ),
                Loc.translate( "wfui.route.ruleop.nomatch" ),
                Loc.translate( "wfui.route.ruleop.begins" ),
                Loc.translate( "wfui.route.ruleop.ends" ),
            };
        }

        if ( mOperatorBox == null )
        {
            mOperatorBox = new TGC_TComboBox( this, "op", new Vector( Arrays.asList( WFR_TRouteStringRule.Operators.values() ) ), sLocalizedOps );
            // Minimum and maximum are pinned to the preferred size so BoxLayout neither shrinks
            // nor stretches the box.
            mOperatorBox.setMinimumSize( mOperatorBox.getPreferredSize() );
            mOperatorBox.setMaximumSize( mOperatorBox.getPreferredSize() );
            // Nine rows show all nine labels without scrolling.
            mOperatorBox.setMaximumRowCount( 9 );
            mOperatorBox.setFocusable( true );
        }
        // The box is reused, so its selection is synced from the rule on every call.
        mOperatorBox.setSelectedItem( mRule.getOperator() );
        return mOperatorBox;
    }

    private BG_TTextFieldPane getValueFieldPane()
    {
        if ( mValueFieldPane == null )
        {
            mValueField = new TGC_TTextField( this, "value" );
            mValueField.setFocusable( true );
            mValueFieldEditButton = new JButton( new EditAction() );
            mValueFieldEditButton.setUI( new BG_TTextFieldButtonUI() );
            // Hidden by default; only the regex operators reveal it.
            mValueFieldEditButton.setVisible( false );

            mValueFieldPane = new BG_TTextFieldPane( mValueField );
            mValueFieldPane.addButton( mValueFieldEditButton );
        }
        // Refreshed from the rule on every call, since the field is reused.
        mValueField.setText( mRule.getValue() );

        if ( mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_IS_EMPTY )
            mValueFieldPane.setVisible( false );
        else if ( mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_MATCHES  ||  mRule.getOperator() == WFR_TRouteStringRule.Operators.RS_DOES_NOT_MATCH )
            mValueFieldEditButton.setVisible( true );

        return mValueFieldPane;
    }

	protected WFR_TRouteStringRule mRule;
    private TGC_TTextField mValueField;
    private JButton mValueFieldEditButton;
    private BG_TTextFieldPane mValueFieldPane;
    private TGC_TComboBox mOperatorBox;
    /**
     * Shared by all instances and filled on first use.
     */
    private static String[]  sLocalizedOps;

    private class EditAction extends AbstractAction
    {
        public EditAction()
        {
            super();
            putValue( Action.NAME, Loc.translate( "applications.caption.EDIT" ) );
        }

        public void actionPerformed( ActionEvent e )
        {
            Window oWindow = SwingUtilities.getWindowAncestor( mValueField );
            String sPattern = mValueField.getText();

            // The field's window becomes the dialog's owner.
            BG_TRegexBuilderDialog oDialog = new BG_TRegexBuilderDialog( oWindow , null );
            oDialog.setRegex( sPattern );
            oDialog.pack();
            // A null argument centres the dialog on the screen.
            oDialog.setLocationRelativeTo( null );
            oDialog.setVisible( true );

            // The field text is replaced only when the dialog ends with YES; otherwise it stays
            // unchanged.
            if ( BG_TOptionPane.Option.YES.equals( oDialog.getOption() ) )
            {
                sPattern = oDialog.getRegex();
                mValueField.setText( sPattern );
                mValueField.requestFocusInWindow();
            }
        }
    }
}
