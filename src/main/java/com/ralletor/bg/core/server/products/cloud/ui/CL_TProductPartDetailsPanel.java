package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.entity.PartInk;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.general.BG_IIconProvider;
import com.ralletor.bg.core.server.ui.general.BG_TList;
import com.ralletor.bg.core.server.ui.general.BG_TURILabel;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.cloud.map.clt.CM_TCloudPart;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

/**
 * A {@link CL_TProductPartDetailsPanel} displays information for a single selected {@link ProductPart}.
 * <p>
 * It displays a concise amount of information of the single selected product part.
 */
public class CL_TProductPartDetailsPanel extends BG_TDetailsPane
{
   //
   // Member variables
   //
   /** Label containing the part name */
   private JLabel         mName      = BG_TDetailsPane.createValueComponent( "" );

   /** Label containing the part file */
   private BG_TURILabel   mFile      = BG_TDetailsPane.createURIValueComponent();

   /** Label containing the part status */
   private JLabel         mStatus    = BG_TDetailsPane.createValueComponent( "" );

   /** List containing the part inks */
   private BG_TList< PartInk > mInks = createInkValueList();

   /** Top level page box */
   private BG_TPageBox    mContainer;

   /** Part information container */
   private BG_TPageBox    mSelectedPartContainer;


   /**
    * Create a new {@link CL_TProductPartDetailsPanel} component.
    *
    */
   public CL_TProductPartDetailsPanel()
   {
      super();

      BG_TParameterGroup pg =  new BG_TParameterGroup( true );

      // Selected part container
      mSelectedPartContainer = new BG_TPageBox();
      mSelectedPartContainer.setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
      mSelectedPartContainer.add( new BG_TParameterContainer( pg, mName, createLabel( Loc.translate( "clproducts.label.NAME" ) ) ) );
      mSelectedPartContainer.add( new BG_TParameterContainer( pg, mFile, createLabel( Loc.translate( "clproducts.label.FILE" ) ) ) );
      mSelectedPartContainer.add( new BG_TParameterContainer( pg, mStatus, createLabel( Loc.translate( "clproducts.label.STATUS" ) ) ) );
      mSelectedPartContainer.add( Box.createVerticalStrut( 13 ) );
      mSelectedPartContainer.add( new BG_TParameterContainer( pg, mInks,
                                                              createLabel( Loc.translate( "clproducts.label.INKS" ) ) ), "Horizontal" );

      // Top level page box
      mContainer = new BG_TPageBox();
      mContainer.add( mSelectedPartContainer );
      // Hidden until setProductPart receives a non-null part, so an empty panel shows no labels or
      // empty values.
      mContainer.setVisible( false );

      setLayout( new BorderLayout() );
      add( mContainer, BorderLayout.CENTER );
   }

   /**
    * Set the product part for display on this panel.
    * <p>
    * @param thePart The product part to display
    */
   public void setProductPart( ProductPart thePart )
   {
      if( thePart != null )
         updateProductPartInfo( thePart );

      // A null part only hides the container. The labels keep the previous part's values until the
      // next non-null part replaces them.
      mContainer.setVisible( thePart != null );
   }

   /**
    * Update the panel content for the provided product part.
    * <p>
    * @param thePart The product part the panel needs to reflect
    */
   private void updateProductPartInfo( ProductPart thePart )
   {
      // Create an ink model list containing the inks to list in the panel
      CM_TCloudPart pp = (CM_TCloudPart)thePart.getPart();
      // The part wrapped by thePart must be a CM_TCloudPart, or the cast above throws. Its ink
      // list must not be null, because the loop below does not check it.
      List< PartInk > inks = pp.getInks();

      // A new model on every call replaces the previous part's inks instead of adding to them.
      DefaultListModel lm = new DefaultListModel();
      for( PartInk pi : inks )
         lm.addElement( pi );

      // Set the properties on the display components
      mName.setText( pp.getName() );
      mFile.setText( CL_TProductUtilities.formatProductPartFile( pp ) );
      mFile.setURI( pp.getPath() );
      mStatus.setText( CL_TProductUtilities.formatPartStatus( pp, null ) );
      mInks.setModel( lm );
   }

   /**
    * Create the list showing the used inks.
    * <p>
    * @return The list component for the inks
    */
   private BG_TList< PartInk > createInkValueList()
   {
      BG_TList< PartInk > result =
         new BG_TList< PartInk >()
         {
            /**
             * @see javax.swing.JComponent#getMinimumSize()
             */
            @Override
            public Dimension getMinimumSize()
            {
               // Preferred height, but the width may shrink to nothing
               Dimension result = super.getPreferredSize();
               // Keeps the preferred height but allows zero width, so the inks list never forces
               // the panel wider than its layout gives it.
               result.width = 0;
               return result;
            }
         };
      result.putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );
      // Transparent, so the panel background shows behind unselected cells. The renderer makes
      // only selected cells opaque.
      result.setOpaque( false );
      result.setCellRenderer( new InkCellRenderer() );
      // Borrows the font of a freshly created value label, so ink names match the name, file and
      // status values.
      result.setFont( BG_TDetailsPane.createValueComponent( "" ).getFont() );

      return result;
   }

   /**
    * A {@link BG_TDefaultListCellRenderer} which uses the color of the {@link PartInk} as color patch
    * for an icon.
    */
   private class InkCellRenderer extends BG_TDefaultListCellRenderer
   {
      /**
       * One provider per renderer, so every cell of the list shares the same icon cache.
       */
      private ColorPatchProvider mColorPatchProvider = new ColorPatchProvider();

      /**
       * @see com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int,
       * boolean, boolean)
       */
      @Override
      public Component getListCellRendererComponent( JList list, Object value, int index, boolean isSelected, boolean cellHasFocus )
      {
         Icon icon;
         String text;
         PartInk ink = (PartInk)value;
         if( ink != null )
         {
            text = ink.getColorName();
            icon = this.mColorPatchProvider.getIcon( ink.getColorsRGB() );
         }
         else
         {
            text = "";
            // A null value gets the prototype icon. All its components are -1, so it paints a red
            // cross with the same 11x11 size as a real patch.
            icon = this.mColorPatchProvider.getPrototypeIcon();
         }
         // Passes the colour name rather than the ink, so the superclass renders text. Passing
         // false for cellHasFocus means no focus indicator is ever drawn.
         super.getListCellRendererComponent( list, text, index, isSelected, false );
         setOpaque( isSelected );
         setIcon( icon );
         return this;
      }
   }

   /**
    * Icon implementation that draws a color patch filled with a certain color. If the color is unknown,
    * the patch will have a red cross.
    */
   private static class ColorPatchIcon implements Icon
   {
      private int     iHeight = 11;
      private int     iWidth  = 11;
      private float[] iRgb    = new float[ 3 ];

      /**
       * @param theRgb The color to show inside this color patch.
       */
      public ColorPatchIcon( float[] theRgb )
      {
         // Copies exactly three floats, so later changes to the caller's array do not affect the
         // icon. A shorter array makes arraycopy throw.
         System.arraycopy( theRgb, 0, this.iRgb, 0, this.iRgb.length );
      }

      /**
       * @see javax.swing.Icon#getIconHeight()
       */
      public int getIconHeight()
      {
         return this.iHeight;
      }

      /**
       * @see javax.swing.Icon#getIconWidth()
       */
      public int getIconWidth()
      {
         return this.iWidth;
      }

      /**
       * @see javax.swing.Icon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
       */
      public void paintIcon( Component c, Graphics g, int x, int y )
      {
         try
         {
            // A negative component means unknown. Components above 1 make the Color constructor
            // throw IllegalArgumentException; the catch below prints it and nothing is painted.
            if( ! isValid( this.iRgb ) )
            {
               paintUnknown( c, g, x, y );
            }
            else
            {
               g.setColor( new Color( this.iRgb[ 0 ], this.iRgb[ 1 ], this.iRgb[ 2 ] ) );
               g.fillRect( x, y, this.iWidth, this.iHeight );
            }
         }
         catch( Exception e )
         {
            e.printStackTrace();
         }
      }

      /**
       * Check for valid RGB value
       *
       * @param theRgb
       * @return {@code true} if the array contains a valid RGB color definition, {@code false} otherwise
       */
      private static boolean isValid( float[] theRgb )
      {
         // Only negativity is checked, because -1 is the marker the provider uses for missing or
         // unparsable components.
         return ( theRgb[ 0 ] >= 0 ) && ( theRgb[ 1 ] >= 0 ) && ( theRgb[ 2 ] >= 0 );
      }

      /**
       * Draw a red cross to indicate an unknown color
       */
      private void paintUnknown( Component c, Graphics g, int x, int y )
      {
         ( (Graphics2D)g ).setRenderingHint( RenderingHints.KEY_ANTIALIASING,
                                             RenderingHints.VALUE_ANTIALIAS_ON );

         g.setColor( Color.RED );
         // The "- 1" keeps both diagonals inside the 11x11 patch: from (x, y) to (x + 10, y + 10).
         g.drawLine( x, y, x + this.iWidth - 1, y + this.iHeight - 1 );
         g.drawLine( x + this.iWidth - 1, y, x, y + this.iHeight - 1 );
      }
   }

   /**
    * Class which can provide a {@link ColorPatchIcon} for a given RGB value.
    */
   private static class ColorPatchProvider implements BG_IIconProvider< String >
   {
      private Map< String, Icon > mColorPatches       = new HashMap< String, Icon >();
      private Icon                mPrototypeColorPatch = new ColorPatchIcon( new float[] { -1, -1, -1 } );

      /**
       * @see com.ralletor.bg.core.server.ui.general.BG_IIconProvider#getIcon(java.lang.Object)
       */
      @Override
      public Icon getIcon( String theColor )
      {
         // Keyed by the raw colour string, including null. Each distinct string is parsed once,
         // and its icon is reused for as long as the provider exists.
         Icon result = this.mColorPatches.get( theColor );

         if( result == null )
         {
            // Components start as -1 so that anything not parsed stays unknown and draws the
            // cross.
            float[] rgb = { -1, -1, -1 };

            if( ( theColor != null ) && ( ! ( theColor.equals( "" ) ) ) )
            {
               // Components are separated by spaces only. At most three tokens are read and extra
               // tokens are ignored. "0.2 0.5 1" gives {0.2, 0.5, 1.0}, while "0.2 0.5" gives
               // {0.2, 0.5, -1}, which shows the cross.
               StringTokenizer st = new StringTokenizer( theColor, " " );

               try
               {
                  int i = 0;

                  while( st.hasMoreTokens() && ( i < 3 ) )
                     rgb[ i++ ] = Float.parseFloat( st.nextToken() );
               }
               catch( Exception e )
               {
                  // On a parse failure, components read so far are kept and the rest stay -1. The
                  // resulting icon is cached too, so the trace prints once per string.
                  e.printStackTrace();
               }
            }
            result = new ColorPatchIcon( rgb );
            this.mColorPatches.put( theColor, result );
         }
         return result;
      }

      /**
       * @see com.ralletor.bg.core.server.ui.general.BG_IIconProvider#getPrototypeIcon()
       */
      @Override
      public Icon getPrototypeIcon()
      {
         return this.mPrototypeColorPatch;
      }
   }
}
