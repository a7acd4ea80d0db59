/*
 * Modal dialog for adding, editing or viewing one job parameter wrapper, with a scope selector
 * above a switchable value area. The constructor copies and sorts the candidate definitions,
 * builds the layout, then update() reads the wrapper to pick a scope mode and value card. Value
 * cards are loaded on demand through updatePanel(), which both update() and combo selections call.
 * Closing with yes runs commit() to write the edited fields back into the wrapper, and Show()
 * returns whether that was accepted. Without candidates the scope row is left out and only the
 * general name/value panel is used.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSeparatorRendererComponent;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames.PL_TSNStringUtils;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TClassLoader;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

class PL_TJobParamDlg extends BG_TOptionDialog {

    /**
     * Keys shared by iScopeMode and the iScopePanel cards: "U" shows the combo for choosing a
     * scope, "D" shows the read-only scope name of a parameter that already has a name.
     */
    private static final String SCOPE_MODE_UNDEFINED = "U";
    private static final String SCOPE_MODE_DEFINED = "D";

    /**
     * This one localized label is the card key and cache key of the general panel, the first combo
     * entry and the scope text for non-system parameters.
     */
    private static final String sGeneral = Loc.translate( "plp.lab.general" );

    /**
     * Becomes true only in yes(), after commit() succeeded and the name passed the character
     * check.
     */
    private boolean iResult = false;

    private J_TJobParamWrapper iJP;
    private JPanel iScopePanel;
    private JPanel iValuePanel;
    /**
     * Value panels keyed by card name; each entry is also added to iValuePanel under the same key,
     * so a panel class is instantiated at most once per dialog.
     */
    private Hashtable<String, PL_IJobParamPanel> iJPPanels = new Hashtable<String, PL_IJobParamPanel>( 15 );
    private String iScopeMode = SCOPE_MODE_UNDEFINED;
    private JComboBox iScopeCombo;
    /**
     * Key of the card currently shown; commit() reads the panel stored under this key.
     */
    private String iModeValue = sGeneral;
    private BG_TTextField iScopeName;
    /**
     * Candidates sorted case-insensitively; null means no candidate list was given, which
     * isSimplestCase() reports.
     */
    private JP_TSys[] iJPCands;

    /**
     * Returns null when no definition exists, so callers can fall back to the raw name.
     */
    private static String JP2Loc( String pJPName ) {
        JP_TSys mJPDef = JP_TSys.GetJobParamDef( pJPName );
        return mJPDef != null ? Loc.translate( mJPDef.getLoc() ) : null;
    }


    public PL_TJobParamDlg( Window pParent, J_TJobParamWrapper pJP, Vector<JP_TSys> pJPCands, boolean pEditing,
        boolean pAdding ) {
        super( pParent );
        setModal( true );

        build( pJP, pJPCands, pEditing, pAdding );
    }

    /**
     * setVisible blocks because the dialog is modal, so iResult is read only after the dialog has
     * closed.
     */
    public boolean Show() {
        setLocationRelativeTo( null );
        setVisible( true );
        return iResult;
    }

    @Override
    public void yes() {
        boolean mCommited = false;
        try {
            // commit() writes into iJP before the name check, so the wrapper already holds the
            // entered values even when the dialog stays open below.
            commit();

            if ( !PL_TSNStringUtils.isAllowed( iJP.getName() ) ) {
                Msg.err( this, Loc.translate( "plp.message.ILLEGAL_CHARACTERS", iJP.getName() ),
                    Loc.translate( "plp.info.ILLEGAL_CHARACTERS" ) );
                // Returning before super.yes() keeps the dialog open with iResult false, so the
                // name can be corrected.
                return;
            }
            mCommited = true;
            iResult = true;

        } catch ( Throwable pExc ) {
            // Any failure in commit() or the check is reported and likewise leaves the dialog
            // open.
            pExc.printStackTrace();
            Msg.error( this, Loc.translate( "p.err.addjp1", pExc.getMessage() ), pExc );
        }

        if ( mCommited ) {
            super.yes();
        }
    }

    @Override
    public void dispose() {
        BG_TFree.BGFree( getContentPane() );
        super.dispose();
    }

    private JPanel build() {
        // True when candidates exist; only then are the scope caption and scope cards added and
        // the value area given a fixed 490x340 preferred size. iJPCands must be assigned before
        // this runs.
        boolean mSimpleCond = !isSimplestCase();
        JLabel mTit = new JLabel( Loc.translate( "plp.cap.scope" ), JLabel.LEFT );
        iScopeCombo = new JComboBox();
        // Wraps the combo's own renderer so the separator and localized names keep the default
        // look.
        iScopeCombo.setRenderer( new ScopeListCellRenderer( iScopeCombo.getRenderer() ) );
        iScopeName = new BG_TTextField( 40 );
        iScopeName.setEditable( false );

        JPanel mSName = new JPanel( new BorderLayout() );
        mSName.add( "Center", iScopeName );
        JPanel mSCombo = new JPanel( new BorderLayout() );
        mSCombo.add( "Center", iScopeCombo );

        iScopePanel = new JPanel( new CardLayout() );
        iScopePanel.add( mSCombo, SCOPE_MODE_UNDEFINED );
        iScopePanel.add( mSName, SCOPE_MODE_DEFINED );

        DefaultJobParamPanel mDefaultPanel = new DefaultJobParamPanel();
        iValuePanel = new JPanel( new CardLayout() );
        if ( mSimpleCond == true ) {
            iValuePanel.setPreferredSize( new Dimension( 490, 340 ) );
        }
        // The general panel is registered before anything else, so the fallback in updatePanel()
        // always finds a panel.
        iValuePanel.add( mDefaultPanel, sGeneral );
        iJPPanels.put( sGeneral, mDefaultPanel );

        ItemHandler mIH = new ItemHandler();
        iScopeCombo.addItemListener( mIH );

        JPanel mRet = new JPanel( new GridBagLayout() );
        GridBagConstraints mGBC = new GridBagConstraints();
        mGBC.anchor = GridBagConstraints.WEST;
        mGBC.gridy = 0;
        mGBC.gridx = 0;
        if ( mSimpleCond == true ) {
            mRet.add( mTit, mGBC );
        }
        mGBC.insets.left = 6;
        mGBC.weightx = 1.0;
        mGBC.fill = GridBagConstraints.HORIZONTAL;
        mGBC.gridx = 1;
        if ( mSimpleCond == true ) {
            mRet.add( iScopePanel, mGBC );
        }
        mGBC.insets.left = 0;
        mGBC.gridwidth = 2;
        mGBC.gridx = 0;

        mGBC.insets.top = 6;
        mGBC.weighty = 1;
        mGBC.fill = GridBagConstraints.BOTH;
        mGBC.anchor = GridBagConstraints.WEST;
        mGBC.gridy = 2;
        // Row 1 is never filled, so the value area sits directly below the scope row.
        mRet.add( iValuePanel, mGBC );

        return mRet;
    }

    /**
     * Order matters: the candidates are sorted before build() because build() and update() read
     * iJPCands, update() runs after setContent() so the combo and cards exist, and pack() comes
     * last to size the dialog to the chosen card.
     */
    private void build( J_TJobParamWrapper pJP, Vector<JP_TSys> pJPCands, boolean pEditing, boolean pAdding ) {
        iJP = pJP;

        if ( pJPCands != null ) {
            iJPCands = new JP_TSys[pJPCands.size()];
            pJPCands.copyInto( iJPCands );
            Arrays.sort( iJPCands, new ScopeComparator() );
        }

        setTitle( Loc.translate( pAdding ? "plp.tit.ADDJOBPARAM" : "plp.tit.EDTJOBPARAM" ) );
        setContent( build() );

        // When not editing, only the cancel button is shown, relabeled Close.
        if ( pEditing == true ) {
            getYesButton().setVisible( true );
            getCancelButton().setVisible( true );
        } else {
            getCancelButton().setText( Loc.translate( "applications.caption.CLOSE" ) );
            getCancelButton().setVisible( true );
        }

        update();

        pack();
    }

    private boolean isSimplestCase() {
        return iJPCands == null;
    }

    private void update() {
        String mType = iJP.getType();

        String mScope = iJP.getName();
        String mModeValue = null;
        String mValue = null;

        // A null or blank name means a new parameter: the scope is chosen in the combo and the
        // value area starts on the general panel, since mModeValue stays null.
        if ( mScope == null || mScope.trim().length() < 1 ) {
            iScopeMode = SCOPE_MODE_UNDEFINED;
            if ( isSimplestCase() != true ) {
                // A new model is built on each call; its constructor preselects the General entry.
                iScopeCombo.setModel( new ScopeComboBoxModel( iJPCands ) );
            }
        } else {
            iScopeMode = SCOPE_MODE_DEFINED;
            // Type "S" marks a system parameter: its definition's getPanel() gives the card key,
            // and without a definition mModeValue stays null and the general panel is used.
            if ( "S".equals( mType ) == true ) {
                String mLoc = JP2Loc( mScope );
                iScopeName.setText( mLoc != null ? mLoc : mScope );
                JP_TSys mDef = JP_TSys.GetJobParamDef( mScope );
                if ( mDef != null ) {
                    mModeValue = mDef.getPanel();
                }
            } else {
                iScopeName.setText( sGeneral );
                mModeValue = sGeneral;
            }
            mValue = iJP.getValue();
        }

        // In the simplest case the scope cards are not in the layout, so no card is switched.
        if ( isSimplestCase() != true ) {
            ( (CardLayout) iScopePanel.getLayout() ).show( iScopePanel, iScopeMode );
        }

        updatePanel( mModeValue, mScope, mValue );
    }

    /**
     * pModeValue is both the card key and, for panels not cached yet, the class name loaded
     * through TGFS_TClassLoader; pName feeds the general panel's name field and pMode becomes the
     * shown value.
     */
    private void updatePanel( String pModeValue, String pName, String pMode ) {
        PL_IJobParamPanel mPanel = null;

        if ( pModeValue != null ) {
            try {
                mPanel = iJPPanels.get( pModeValue );
                if ( mPanel == null ) {
                    // The loaded class must be a PL_IJobParamPanel; a loading or cast failure is
                    // caught below, mPanel stays null and the general panel is shown instead.
                    mPanel = (PL_IJobParamPanel) TGFS_TClassLoader.LoadClass( pModeValue ).newInstance();

                    iJPPanels.put( pModeValue, mPanel );
                    iValuePanel.add( mPanel, pModeValue );
                }
                // Set only once a panel was found, so iModeValue always names a registered card.
                iModeValue = pModeValue;
            } catch ( Throwable mExc ) {
                mExc.printStackTrace();
            }
        }

        // A null key, or a panel that could not be loaded, falls back to the general panel.
        if ( mPanel == null ) {
            iModeValue = sGeneral;
            mPanel = iJPPanels.get( iModeValue );
        }

        // Only the general panel has a name field; setName() disables it for a non-empty name, so
        // an existing parameter's name is shown but cannot be edited.
        if ( mPanel instanceof DefaultJobParamPanel ) {
            ( (DefaultJobParamPanel) mPanel ).setName( pName );
        }

        mPanel.setValue( pMode );
        ( (CardLayout) iValuePanel.getLayout() ).show( iValuePanel, iModeValue );
    }

    private void commit() {
        // Mode "U" takes the name from the scope choice; mode "D" keeps the existing name and
        // updates the value only.
        if ( SCOPE_MODE_UNDEFINED.equals( iScopeMode ) ) {
            Object mItem = iScopeCombo.getSelectedItem();

            // A String selection is the General entry or an unresolved name: the parameter is
            // stored as type "U" with the typed name.
            if ( isSimplestCase() == true || mItem instanceof String ) {
                DefaultJobParamPanel mDefaultPanel = (DefaultJobParamPanel) iJPPanels.get( iModeValue );

                iJP.setType( "U" );
                iJP.setName( mDefaultPanel.getName().trim());
                iJP.setValue( mDefaultPanel.getValue());
            } else if ( mItem instanceof JP_TSys ) {
                // A chosen definition fixes name, type and task; only the value comes from its
                // panel.
                JP_TSys mJPDef = (JP_TSys) mItem;
                iJP.setName( mJPDef.getName());
                iJP.setType( mJPDef.getType());
                iJP.setTaskName( mJPDef.getTask());

                PL_IJobParamPanel mPanel = iJPPanels.get( iModeValue );
                iJP.setValue( mPanel.getValue() );
            }
        } else {
            // For a general-panel parameter the name is written back too, taken trimmed from its
            // field.
            PL_IJobParamPanel mPanel = iJPPanels.get( iModeValue );
            iJP.setValue( mPanel.getValue() );
            if ( mPanel instanceof DefaultJobParamPanel ) {
                iJP.setName( ( (DefaultJobParamPanel) mPanel ).getName() );
            }
        }
    }

    /**
     * Fallback value panel with free-text name and value fields; the filler panel in row 2 takes
     * up the extra vertical space so the fields stay at the top.
     */
    private static class DefaultJobParamPanel extends PL_IJobParamPanel {

        private BG_TTextField iName, iVal;

        public DefaultJobParamPanel() {
            setLayout( new GridBagLayout() );

            JLabel mNTit = new JLabel( Loc.translate( "plp.cap.nam" ), JLabel.LEFT );
            JLabel mVTit = new JLabel( Loc.translate( "plp.cap.val" ), JLabel.LEFT );

            iVal = new BG_TTextField( 30 );
            iName = new BG_TTextField( 30 );

            GridBagConstraints mGBC = new GridBagConstraints();
            mGBC.anchor = GridBagConstraints.WEST;
            mGBC.insets = new Insets( 0, 0, 0, 0 );
            mGBC.gridx = 0;
            add( mNTit, mGBC );
            mGBC.gridy = 1;
            mGBC.insets.top = 6;
            add( mVTit, mGBC );

            mGBC.gridy = 0;
            mGBC.insets.top = 0;
            mGBC.weightx = 1.0;
            mGBC.fill = GridBagConstraints.HORIZONTAL;
            mGBC.gridx = 1;
            mGBC.insets.left = 6;
            add( iName, mGBC );
            mGBC.gridy = 1;
            mGBC.insets.top = 6;
            add( iVal, mGBC );

            mGBC.gridx = 0;
            mGBC.gridy = 2;
            mGBC.gridwidth = 2;

            mGBC.weighty = 1;
            mGBC.fill = GridBagConstraints.BOTH;
            add( new JPanel(), mGBC );
        }

        @Override
        public void setValue( String pValue ) {
            iVal.setText( pValue );
        }

        @Override
        public void setName( String pName ) {
            iName.setText( pName );

            // The field stays enabled for null or empty names so a new name can be typed.
            if ( pName != null && !pName.equals("")) {
                iName.setEnabled( false );
            }
        }

        @Override
        public String getValue() {
            // Values are trimmed, so surrounding blanks are never committed.
            return iVal.getText().trim();
        }

        @Override
        public String getName() {
            return iName.getText().trim();
        }
    }

    private static class ScopeListCellRenderer implements ListCellRenderer {
        private BG_TSeparatorRendererComponent mSeparator;

        private ListCellRenderer mDelegate;

        public ScopeListCellRenderer( ListCellRenderer pDelegate ) {
            mSeparator = new BG_TSeparatorRendererComponent();
            mDelegate = pDelegate;
        }

        @Override
        public Component getListCellRendererComponent( JList pList, Object pValue, int pIndex, boolean pIsSelected,
            boolean pCellHasFocus ) {
            // Null is the separator entry that ScopeComboBoxModel places after General.
            if ( pValue == null ) {
                return mSeparator;
            } else {
                String mText = pValue.toString();
                if ( pValue instanceof JP_TSys ) {
                    // Definitions show their localized label; any other entry shows its
                    // toString().
                    mText = Loc.translate( ( (JP_TSys) pValue ).getLoc() );
                }
                return mDelegate.getListCellRendererComponent( pList, mText, pIndex, pIsSelected, pCellHasFocus );
            }
        }
    }

    /**
     * Holds the entries in the order General, null separator, then the sorted candidates, with
     * General selected at the start.
     */
    private static class ScopeComboBoxModel extends DefaultComboBoxModel {
        public ScopeComboBoxModel( Object[] pJPDecls ) {
            super( pJPDecls );

            insertElementAt( null, 0 );
            insertElementAt( sGeneral, 0 );

            setSelectedItem( sGeneral );
        }

        @Override
        public void setSelectedItem( Object pItem ) {
            // Ignoring null keeps the separator from ever becoming the selection, so commit() sees
            // either a String or a definition.
            if ( pItem == null ) {
                return;
            }
            Object mItem = pItem;

            if ( pItem != null && pItem instanceof String ) {
                // Resolve a name string to the matching job parameter
                // definition; without a match the string itself is selected.
                int mSz = getSize();
                for ( int i = 0; i < mSz; i++ ) {
                    Object mElem = getElementAt( i );
                    // A candidate whose toString() is "Abc" is selected for the string "abc"; the
                    // General label itself normally matches no candidate and stays selected as a
                    // String.
                    if ( mElem instanceof JP_TSys && mElem.toString().equalsIgnoreCase( (String) pItem ) ) {
                        mItem = mElem;
                        break;
                    }
                }
            }
            super.setSelectedItem( mItem );
        }

    }

    /**
     * Orders by toString() ignoring case; String.valueOf turns a null element into "null".
     */
    private class ScopeComparator implements Comparator<JP_TSys> {
        @Override
        public int compare( JP_TSys o1, JP_TSys o2 ) {
            return String.valueOf( o1 ).compareToIgnoreCase( String.valueOf( o2 ) );
        }
    }

    private class ItemHandler implements ItemListener {
        /**
         * Every new selection replaces the value card and clears the name and value, because
         * updatePanel() gets null for both.
         */
        @Override
        public void itemStateChanged( ItemEvent pEvent ) {
            if ( pEvent.getStateChange() == ItemEvent.DESELECTED ) {
                return;
            }
            Object mItem = iScopeCombo.getSelectedItem();

            String mPanel = null;
            if ( mItem instanceof JP_TSys ) {
                mPanel = ( (JP_TSys) mItem ).getPanel();
            } else if ( mItem instanceof String ) {
                mPanel = sGeneral;
            }
            // A null panel key, for example from a definition with no panel, falls back to the
            // general panel inside updatePanel().
            updatePanel( mPanel, null, null );
        }
    }
}
