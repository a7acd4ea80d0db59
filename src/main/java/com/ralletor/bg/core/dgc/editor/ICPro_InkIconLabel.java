/*
 * List cell renderer that shows an ink as a swatch icon plus its capitalized name. Its tooltip
 * names the ink book, or says the ink is unregistered or other inks. One component is reused for
 * every cell: `getListCellRendererComponent` sets the colors, then calls `setCmsInk` with the cell
 * value to update the icon, text and tooltip.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

@SuppressWarnings( "serial" )
class ICPro_InkIconLabel extends DefaultListCellRenderer {

   private ICPro_InkIcon mInkIcon = null;
   private Color         mForeGroundColor = null;
   
 
   /**
    * This constructor creates no icon, so later `setCmsInk` calls change only the text and the
    * tooltip.
    */
   public ICPro_InkIconLabel( int inWidth,  int inHeight,  String inInkName,  Color inPatchColor ) {

      setHorizontalTextPosition( SwingConstants.RIGHT );
      setHorizontalAlignment( SwingConstants.LEFT );
      setToolTipText( inInkName );
      setText( inInkName );
   }
   
   
   public ICPro_InkIconLabel( Cms_TInk inInk,  int inWidth,  int inHeight ) {
      
      setHorizontalTextPosition( SwingConstants.RIGHT );
      setHorizontalAlignment( SwingConstants.LEFT );
      
      mInkIcon = new ICPro_InkIcon( inInk,  inWidth, inHeight );
      setIcon( mInkIcon );
      setCmsInk( inInk );
   }
   
   
   public void setCmsInk( Cms_TInk inInk ) {
      
      String toolTip;

      if( mInkIcon != null ) {
         mInkIcon.setCmsInk( inInk );
      }

      if( inInk != null ) {
         if( inInk.isRegistered() ) {
            toolTip = "Ink book: " + inInk.getUIInkBookName();
         }
         else {
            if ( inInk.isOtherInks() ) {
            	toolTip = "Other Inks";
            }
            else {
            	toolTip = "Ink book: " + inInk.getUIInkBookName() + " (Unregistered)";
            }
         }
         setToolTipText( toolTip );
         setText( inInk.getCapitalizedUIInkName() );
      }
      else {
         setToolTipText( "<no CMS Ink>" );
         setText( "<no CMS Ink>" );
      }

      repaint();
   }
   
   
   @Override
   public void setForeground( Color inFG ) {
	   
	  // Records the last foreground set through this method so unselected cells reuse it. Selected
	  // cells call super directly, so the selection color is never recorded.
	  mForeGroundColor = inFG;
      super.setForeground( inFG );
   }
   
   
   @Override
   public Component getListCellRendererComponent( JList<?> inList,  Object inValue,  int inIndex,
                                                  boolean inIsSelect,  boolean inFocus ) {

	  this.setComponentOrientation( inList.getComponentOrientation() );

      if ( inIsSelect ) {
         setBackground( inList.getSelectionBackground() );
         super.setForeground( inList.getSelectionForeground() );
      } else {
         setBackground( inList.getBackground() );
         
          setForeground( (mForeGroundColor != null) ? mForeGroundColor : inList.getForeground() );
      }
      
        // Values that are not `Cms_TInk`, null included, show "<no CMS Ink>".
        if( inValue instanceof Cms_TInk ) {
            setCmsInk( (Cms_TInk) inValue );
         }
         else {
            setCmsInk( null );
         }

        setEnabled( inList.isEnabled() );
        setFont( inList.getFont() );
        setBorder( new EmptyBorder( 0, 2, 0, 0 ) );
        
        return this;
   }
}
