package com.ralletor.bg.core.server.ui.components.outlookbar;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;

// Simple Layout that stores items vertically, also supplies the size of the component.
class TabItemScrollLayout implements LayoutManager2 
{	
	/**
	 * Any value other than these three is laid out as left aligned by the switch in
	 * layoutContainer.
	 */
	public static final int LEFT_ALIGNED   = 0;
	public static final int CENTER_ALIGNED = 1;	
	public static final int RIGHT_ALIGNED  = 2;
	
	//  Insets around and between the items
  protected int iTInset;
	protected int iLInset;
	protected int iBInset;
	
	// variable for storing item alignement ( LEFT, CENTER, RIGHT )
	protected int iAlignement;
  
	
  /**
   * The left inset is also the right margin for right-aligned items; the bottom inset is the gap
   * between consecutive items.
   */
  public TabItemScrollLayout( int aTInset , int aLInset,int aBInset , int aAlignement) 
  {
    iTInset    = aTInset;
		iLInset    = aLInset;
		iBInset    = aBInset;
    
    iAlignement = aAlignement;
  }

  public TabItemScrollLayout( ) 
  {
		// Default: 5-pixel insets, left aligned.
		this( 5,5,5, LEFT_ALIGNED);
  }

  public void layoutContainer(Container target) 
  {
    Insets grid = target.getInsets( );
    Dimension dlr = target.getSize( );
    int size = target.getComponentCount( );
    int xi = grid.left + iLInset;
    int yi = grid.top + iTInset;   
		int wi = 0;
		int max_x = Integer.MAX_VALUE;
		// first pass; for centered items compute the common left edge and width
		if(iAlignement == CENTER_ALIGNED)
		{
			   for ( int i = 0; i < size; i++) 
				 {
					 Component comp = target.getComponent( i );
					 // Hidden components are skipped, so they take no vertical space and do not
					 // affect the shared width.
					 if( ! comp.isVisible( ) ) continue;
					 // calculate the component width
					 Dimension dc=comp.getPreferredSize( );
					 // calculate the smallest left offset of all controls
					 int center= (dlr.width - dc.width)/2;
					 // The widest item has the smallest offset. Example: container width 200 and
					 // preferred widths 100 and 60 give offsets 50 and 70, so max_x = 50 and wi =
					 // 100.
					 if(center< max_x) max_x = center;
					 if(wi < dc.width) wi = dc.width;
				 }
		}
		// second pass; set the items coordinates
    for ( int i = 0; i < size; i++) 
    {
      Component comp = target.getComponent( i );
      if( ! comp.isVisible( ) ) continue;
			// calculate the component width			
			Dimension dc= comp.getPreferredSize( );		
			
			int x = 0;
			switch(this.iAlignement)
			{
				case RIGHT_ALIGNED : 
				{
					// Right edge is the container width minus its right inset and iLInset.
					x = dlr.width - grid.right - iLInset - dc.width;
				  break;
				}				
				case CENTER_ALIGNED : 
				{
					x = max_x;
					break;
				}
				case LEFT_ALIGNED : 
				default :
					x = xi;
			}
			
      comp.setBounds( x , yi,wi, dc.height);
			// advance to the next available y coordinate
			yi +=  dc.height + iBInset;    
    }
  }
    
  public Dimension preferredLayoutSize(Container target) 
  {
    return layoutSize( target, 1 );
  }

  public Dimension minimumLayoutSize(Container target) 
  {
    return layoutSize( target, 2 );
  }

  public Dimension maximumLayoutSize(Container target) 
  {
    return layoutSize( target, 3);
  }
    
  /**
   * what: 1 = preferred, 2 = minimum, anything else = maximum. Example with defaults: visible
   * heights 20, 20 and 30 give 70 + 2*5 + 2*5 = 90, plus the container's top and bottom insets.
   */
  protected Dimension layoutSize(Container target, int what ) 
  {
    int size = target.getComponentCount( );
    Dimension result = new Dimension(0, 0 );
    Insets grid = target.getInsets( );
		// count the number of visible components at first pass
		int n = 0;		
    for (int i=0; i < size; i++) 
    {
      Component comp = target.getComponent( i );
      if( ! comp.isVisible( ) ) continue;
			n++;
			// remember the biggest component width
      Dimension di;
			switch( what )
      {
        case 1:
          di = comp.getPreferredSize( );
          break;
        case 2:
          di = comp.getMinimumSize( );
          break;
        default:
          di = comp.getMaximumSize( );
      }
      if( di.width > result.width ) result.width = di.width;
			// calculate the total height of the window
      result.height = result.height + di.height;      
    }    
		// calculate the size of the target component with borders
    result.width += grid.left + grid.right + 2 * iLInset ;
    result.height += grid.top + grid.bottom + 2 * iTInset ;
		// add bottom inset for each component
		if(n > 1) result.height += (n - 1 ) * iBInset;
    return result;
  }
    
  /**
   * No per-component state is kept; every call reads the container's children directly.
   */
  public void addLayoutComponent( String name, Component comp ) 
  {
  }

  public void addLayoutComponent( Component comp, Object constraints ) 
  {
  }

  public void removeLayoutComponent( Component comp ) 
  {
  }

  /**
   * Nothing is cached, so there is nothing to discard.
   */
  public void invalidateLayout( Container target ) 
  {
  }

  /**
   * Reports centre alignment on both axes.
   */
  public float getLayoutAlignmentX( Container target )
  {
    return 0.5f;     
  }

  public float getLayoutAlignmentY( Container target )
  {
    return 0.5f;
  }
}
