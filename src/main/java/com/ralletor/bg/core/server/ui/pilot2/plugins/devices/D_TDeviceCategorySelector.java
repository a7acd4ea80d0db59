/*
 * Shows one tab-styled toggle button per category inside a parameter box. The category codes and
 * display names are parallel arrays that share one index. Clicking a button runs its
 * CategoryAction, which selects that button, clears the rest and fires a "category" property
 * change carrying the selected code, while setCategory changes the selection without firing.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.ui.general.BG_TTabButtonUI;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterBox;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JToggleButton;

public class D_TDeviceCategorySelector extends BG_TParameterBox {

    private class CategoryAction extends AbstractAction {

        private int mIndex;

        public CategoryAction( int pIndex ) {
            // Reads mNames from the enclosing instance, so the constructor must assign mNames
            // before it creates any action.
            super( mNames[ pIndex ] );
            mIndex = pIndex;
        }

        @Override
        public void actionPerformed( ActionEvent pEvent ) {
            JToggleButton button = mButtons[ mIndex ];
            categorySelected( button );
        }
    }
    private String[] mCategories;
    private String[] mNames;
    private JToggleButton[] mButtons;

    public D_TDeviceCategorySelector( String[] pCategories, String[] pNames ) {
        super( 11 );

        mCategories = pCategories;
        mNames = pNames;

        // pNames must be at least as long as pCategories, or the name lookup throws.
        mButtons = new JToggleButton[ mCategories.length ];
        for( int i = 0; i < mCategories.length; i++ ) {
            JToggleButton button = createCategoryButton( mNames[ i ], new CategoryAction( i ) );
            mButtons[ i ] = button;
            add( button );
        }
    }

    public void setCategory( String pCategory ) {
        for( int i = 0; i < mCategories.length; i++ ) {
            JToggleButton button = mButtons[ i ];
            // An unknown or null category deselects every button, so getCategory then returns
            // null.
            if( mCategories[ i ].equals( pCategory ) ) {
                button.setSelected( true );
            } else {
                button.setSelected( false );
            }
        }
    }

    public String getCategory() {
        for( int i = 0; i < mCategories.length; i++ ) {
            if( mButtons[ i ].isSelected() ) {
                return mCategories[ i ];
            }
        }
        return null;
    }

    private JToggleButton createCategoryButton( String pLabel, Action pAction ) {
        JToggleButton button = new JToggleButton( pLabel );
        button.setUI( new BG_TTabButtonUI() );
        button.setAction( pAction );
        button.putClientProperty( "JComponent.sizeVariant", "small" );
        return button;
    }

    private void categorySelected( Object pSelected ) {
        for( JToggleButton button: mButtons ) {
            if( button == pSelected ) {
                button.setSelected( true );
            } else {
                button.setSelected( false );
            }
        }
        // Passing null as the old value means the event fires even when the same category is
        // clicked again.
        firePropertyChange( "category", null, getCategory() );
    }
}
