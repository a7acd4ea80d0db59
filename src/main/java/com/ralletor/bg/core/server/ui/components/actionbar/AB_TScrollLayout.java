/*
 * Lays out a container's children in a fixed number of columns, in index order. Child i goes to
 * column i % iCols, and a new row starts after each child in the last column. Each visible child
 * gets its preferred height and the container's inner width minus its indent. The indent is 23
 * pixels unless the child's "abType" client property is "title". The size methods report a fixed
 * preferred width of 20 and a height taken from the tallest column. No per-component state is
 * kept, so every call rereads the container's children.
 */
package com.ralletor.bg.core.server.ui.components.actionbar;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

import javax.swing.JComponent;

class AB_TScrollLayout
        implements LayoutManager2
{
    /**
     * Column count; must be at least 1 because it is used as a modulus here and as an array length
     * in layoutSize.
     */
    protected int iCols;
    protected int iColSize = 120; // horizontal distance between columns


    public AB_TScrollLayout()
    {
        this( 1 /* 1 column */ );
    }


    public AB_TScrollLayout( int pCols )
    {
        iCols = pCols;
    }


    @Override
    public void layoutContainer( final Container pContainer )
    {
        final Insets insets = pContainer.getInsets();
        int offsetX = 0;
        // Outside Mac OS X every child is shifted one pixel right; x adds insets.left separately,
        // so offsetX starts at 0 rather than at the left inset.
        if( !BG_TSystem.MAC_OS_X )
            offsetX++;
        int offsetY = insets.top;

        final int max_w = pContainer.getWidth() - insets.left - insets.right;
        final int cnt = pContainer.getComponentCount();

        for( int i = 0; i < cnt; i++ )
        {
            final Component c = pContainer.getComponent( i );
            if( c.isVisible() )
            {
                // The column comes from the child's index with hidden children counted, so hiding
                // one does not move later children into other columns.
                final int col = i % iCols;

                int x = insets.left + iColSize * col + offsetX;

                // title components are not indented
                int colOffset = 23;
                if( c instanceof JComponent )
                {
                    final String abType = (String)( (JComponent)c ).getClientProperty( "abType" );
                    if( "title".equals( abType ) )
                        colOffset = 0;
                }

                final Dimension d = c.getPreferredSize();
                // With one column, zero insets and a 200-wide container, a non-title child of
                // preferred height 18 on a non-Mac system gets x = 0 + 0 + 1 + 23 = 24 and width
                // 200 - 23 = 177.
                c.setBounds( x + colOffset, offsetY, max_w - colOffset, d.height );

                // on last column - update the y
                if( col == iCols - 1 )
                    offsetY += d.height;

            } // isVisible
        } // for
    } // layoutContainer


    @Override
    public Dimension preferredLayoutSize( final Container pContainer )
    {
        // The height comes from the children's preferred sizes, but the width is then overwritten,
        // so the preferred width never depends on the children.
        final Dimension d = layoutSize( pContainer, 1 );
        // fixed preferred width
        d.width = 20;
        return d;
    } // preferredLayoutSize


    @Override
    public Dimension minimumLayoutSize( final Container pContainer )
    {
        return new Dimension( 20, 100 );
    }


    @Override
    public Dimension maximumLayoutSize( final Container pContainer )
    {
        return new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE );
    }


    /**
     * Nothing needs recording here, because the children and their "abType" property are read from
     * the container on every layout call.
     */
    @Override
    public void addLayoutComponent( final String pStr, final Component pComp )
    {
    }


    @Override
    public void addLayoutComponent( final Component pComp, final Object pObj )
    {
    }


    @Override
    public void removeLayoutComponent( final Component pComp )
    {
    }


    @Override
    public float getLayoutAlignmentX( final Container pContainer )
    {
        return 0.5f;
    }


    @Override
    public float getLayoutAlignmentY( final Container pContainer )
    {
        return 0.5f;
    }


    @Override
    public void invalidateLayout( final Container pContainer )
    {
    }


    /**
     * pSizeType 1 reads preferred sizes, 2 minimum sizes and anything else maximum sizes; only 1
     * is used here. Each column keeps its widest child and the sum of its children's heights. The
     * height is the tallest column plus the top and bottom insets, e.g. one column with visible
     * children 20, 30 and 25 high and insets of 2 gives 79.
     */
    private Dimension layoutSize( final Container pContainer, final int pSizeType )
    {
        final int cnt = pContainer.getComponentCount();
        final Dimension prefSize = new Dimension( 0, 0 );
        final int[] colWidth = new int[iCols];
        final int[] colHeight = new int[iCols];
        final Insets insets = pContainer.getInsets();

        for( int i = 0; i < cnt; i++ )
        {
            final int col = i % iCols;
            final Component c = pContainer.getComponent( i );
            if( c.isVisible() )
            {
                final Dimension d;
                if( pSizeType == 1 ) // preferred size
                    d = c.getPreferredSize();
                else if( pSizeType == 2 ) // minimum size
                    d = c.getMinimumSize();
                else
                    d = c.getMaximumSize();

                // update the max col width
                if( d.width > colWidth[col] )
                {
                    colWidth[col] = d.width;
                }

                colHeight[col] += d.height;

            } // isVisible            
        } // for


        for( int i = 0; i < iCols; i++ )
            prefSize.width += colWidth[i];

        prefSize.width += insets.left + insets.right;

        for( int i = 0; i < iCols; i++ )
            if( prefSize.height < colHeight[i] )
                prefSize.height = colHeight[i];

        prefSize.width += insets.left + insets.right;
        prefSize.height += insets.top + insets.bottom;

        return prefSize;
    } // layoutSize

} // AB_TScrollLayout
