package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TInkWrapper;
import com.ralletor.bg.core.server.products.bs.base.CustomFields;
import com.ralletor.bg.core.server.products.bs.entity.P_TStatus;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TTextAreaScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TURILabel;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.dorviza.server.cloud.map.clt.CM_TCloudPart;

import java.awt.Font;
import java.awt.Window;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingWorker;

/**
 * A {@link CL_TProductPartInfoDialog} shows details derived from a {@link ProductPart} content in a
 * dialog. It shows the information in a tabbed user interface.
 */
public class CL_TProductPartInfoDialog extends BG_TOptionDialog
{
   // Member variables
   private CL_TProductPartInksTable mInksTable;

   /**
    * Show product part information in a modal dialog.
    * <p>
    * @param theParent The parent window of the dialog
    * @param thePppw The product part to show
    */
   public static void showInfo( Window theParent, ProductPart thePppw )
   {
      CL_TProductPartInfoDialog dialog = new CL_TProductPartInfoDialog( theParent, thePppw );
      dialog.pack();
      // The dialog can never be shrunk below its packed size.
      dialog.setMinimumSize( dialog.getPreferredSize() );
      // A null reference centres the dialog on the screen rather than on theParent.
      dialog.setLocationRelativeTo( null );
      // The dialog is modal, so this blocks until it is closed. The worker was already started in
      // the constructor, and its done() still runs because the event queue keeps being processed
      // while the modal dialog is open.
      dialog.setVisible( true );
   }

   /**
    * Creates a new {@link CL_TProductPartInfoDialog} for the given product part.
    * <p>
    * @param theParent The parent window for the dialog.
    * @param thePart The product part to show.
    */
   private CL_TProductPartInfoDialog( Window theParent, ProductPart thePart )
   {
      super( theParent );

      setModal( true );
      setTitle( Loc.translate( "clproducts.title.PRODUCT_PART_INFO", thePart.getPart().getName() ) );

      BG_TTabbedPane tp = new BG_TTabbedPane();
      tp.addTab( Loc.translate( "clproducts.tabtitle.GENERAL" ), createGeneralInfoTabPane( thePart ) );
      tp.addTab( Loc.translate( "clproducts.tabtitle.STATUS" ), createStatusTabPane( thePart ) );
      // Must run before the worker is created below. RetrieveAllWorker's constructor writes to
      // mInksTable, which this call creates.
      tp.addTab( Loc.translate( "clproducts.tabtitle.INKS" ), createInksTabPane( thePart ) );
      tp.addTab( Loc.translate( "clproducts.tabtitle.PARAMETERS" ), createParametersTabPane( thePart ) );
      tp.addTab( Loc.translate( "clproducts.tabtitle.BARCODES" ), createBarcodesTabPane( thePart ) );

      setContent( tp );

      // Set standard buttons
      getYesButton().setVisible( true );
      getYesButton().setText( Loc.translate( "applications.caption.CLOSE" ) );
      // The Close button doubles as the dialog's cancel button, so cancelling closes it the same
      // way.
      setDefaultCancelButton( getYesButton() );

      // Initiate the background thread to retrieve product part data
      ( new RetrieveAllWorker( thePart ) ).execute();
   }

   /**
    * Create the component for the "general" tab.
    *
    * @param thePart The product part to show
    *
    * @return the component containing general information on the product part
    */
   private JComponent createGeneralInfoTabPane( ProductPart thePart )
   {
      BG_TParameterGroup pg = new BG_TParameterGroup( true );
      CM_TCloudPart pp = (CM_TCloudPart)thePart.getPart();

      BG_TPageBox pb = new BG_TPageBox( 4 );

      pb.setBorder( BG_TBorderFactory.createDefaultTabBorder() );

      pb.add( new BG_TParameterContainer( pg, createValueLabel( pp.getName() ),
                                          new JLabel( Loc.translate( "clproducts.label.NAME" ) ) ) );
      pb.add( new BG_TParameterContainer( pg, createURIValueLabel( CL_TProductUtilities.formatProductPartFile( pp ), pp.getPath() ),
                                          new JLabel( Loc.translate( "clproducts.label.FILE" ) ) ) );

      pb.add( BG_TParameterSeparator.createGradientSeparator() );

      // The codes "PaC1" to "PaC3" both look up the custom field name and form the fallback key,
      // e.g. "clproducts.label.CATEGORY.PaC1".
      pb.add( new BG_TParameterContainer( pg, createValueLabel( pp.getCategory1() ), new JLabel( getCategoryLabel( "PaC1" ) ) ) );
      pb.add( new BG_TParameterContainer( pg, createValueLabel( pp.getCategory2() ), new JLabel( getCategoryLabel( "PaC2" ) ) ) );
      pb.add( new BG_TParameterContainer( pg, createValueLabel( pp.getCategory3() ), new JLabel( getCategoryLabel( "PaC3" ) ) ) );

      return pb;
   }

   /**
    * Create the component for the "status" tab.
    *
    * @param thePart The product part to show
    *
    * @return the component containing status related information on the product part
    */
   private JComponent createStatusTabPane( ProductPart thePart )
   {
      String status = CL_TProductUtilities.formatPartStatus( (CM_TCloudPart)thePart.getPart(), null );
      String user = null;
      String dateStr = null;
      String notes = null;

      if( thePart != null )
      {
         P_TStatus ps = thePart.getPart().getStatus();

         if( ps != null )
         {
            user = ps.getUser();
            Date date = ps.getCreationDate();
            dateStr = BG_TDateFormats.getPanelInstance().format( date );
            notes = ps.getNotes();
         }
      }

      BG_TParameterGroup pg = new BG_TParameterGroup( true );

      BG_TTextArea ta = new BG_TTextArea( notes );
      ta.setColumns( 32 );
      ta.setRows( 5 );
      ta.setEditable( false );
      BG_TTextAreaScrollPane tsp = new BG_TTextAreaScrollPane( ta );

      BG_TPageBox pb = new BG_TPageBox( 4 );

      pb.setBorder( BG_TBorderFactory.createDefaultTabBorder() );

      pb.add( new BG_TParameterContainer( pg, createValueLabel( status ),
                                          new JLabel( Loc.translate( "clproducts.label.STATUS" ) ) ) );
      pb.add( new BG_TParameterContainer( pg, createValueLabel( user ),
                                          new JLabel( Loc.translate( "clproducts.label.USER" ) ) ) );
      pb.add( new BG_TParameterContainer( pg, createValueLabel( dateStr ),
                                          new JLabel( Loc.translate( "clproducts.label.DATE" ) ) ) );
      // A negative strut pulls the notes row up by the box gap plus the scroll pane's top border
      // inset, so the notes text lines up with the rows above. For example, a gap of 4 and an
      // inset of 1 give a strut of height -5.
      pb.add( Box.createVerticalStrut( -( pb.getGap() + tsp.getBorder().getBorderInsets( tsp ).top ) ) );
      pb.add( new BG_TParameterContainer( pg, tsp,
                                          new JLabel( Loc.translate( "clproducts.label.NOTES" ) ), 1 ) );

      return pb;
   }

   /**
    * Create the component for the "inks" tab.
    *
    * @param thePart The product part to show
    *
    * @return the component listing the inks for this product part
    */
   private JComponent createInksTabPane( ProductPart thePart )
   {
      this.mInksTable = new CL_TProductPartInksTable();

      BG_TScrollPane sp = new BG_TScrollPane( this.mInksTable );

      BG_TPageBox pb = new BG_TPageBox();

      pb.setBorder( BG_TBorderFactory.createDefaultTabBorder() );
      pb.add( sp, "Both" );
      return pb;
   }

   /**
    * Create the component for the "parameters" tab.
    *
    * @param thePart The product part to show
    *
    * @return the component listing parameters for this product part
    */
   private JComponent createParametersTabPane( ProductPart thePart )
   {
      Part pp = thePart.getPart();
      CL_TProductPartParametersTable ppt = new CL_TProductPartParametersTable( pp.getParameters() );

      BG_TScrollPane sp = new BG_TScrollPane( ppt );

      BG_TPageBox pb = new BG_TPageBox();

      pb.setBorder( BG_TBorderFactory.createDefaultTabBorder() );
      pb.add( sp, "Both" );
      return pb;
   }

   /**
    * Create the component for the barcodes tab.
    *
    * @param thePart The product part to show
    *
    * @return the component listing the barcodes for this product part
    */
   private JComponent createBarcodesTabPane( ProductPart thePart )
   {
      CM_TCloudPart pp = (CM_TCloudPart)thePart.getPart();
      CL_TProductPartBarcodesTable ppt = new CL_TProductPartBarcodesTable( pp.getBarcodes() );

      BG_TScrollPane sp = new BG_TScrollPane( ppt );

      BG_TPageBox pb = new BG_TPageBox();

      pb.setBorder( BG_TBorderFactory.createDefaultTabBorder() );
      pb.add( sp, "Both" );
      return pb;
   }

   /**
    * Returns the title of the label for a given category.
    */
   private static String getCategoryLabel( String theType )
   {
      String result = null;

      String fieldName = CustomFields.getInstance().getCustomFieldName( theType );

      // A null, empty or whitespace-only custom name falls back to the localized default label. A
      // custom name gets the localized colon appended.
      if( ( fieldName != null ) && ( ! ( fieldName.trim().isEmpty() ) ) )
         result = fieldName + Loc.translate( "applications.colon" );
      else
         result = Loc.translate( "clproducts.label.CATEGORY." + theType );

      return result;
   }

   /**
    * Create a value component.
    * <p>
    * @return The resulting value component.
    */
   private static BG_TLabel createValueLabel( String theValue )
   {
      BG_TLabel result = BG_TLabel.createValueLabel();
      result.setFont( result.getFont().deriveFont( Font.BOLD ) );
      result.setText( theValue );
      return result;
   }

   /**
    * Create a URI value component.
    * <p>
    * @return The resulting value component.
    */
   private static BG_TURILabel createURIValueLabel( String theText, String theURI )
   {
      BG_TURILabel result = BG_TURILabel.createURIValueLabel();
      result.setFont( result.getFont().deriveFont( Font.BOLD ) );
      result.setText( theText );
      result.setURI( theURI );
      return result;
   }

   /**
    * A {@link RetrieveAllWorker} retrieves the details of the specified product part to display inside
    * the dialog.
    */
   private class RetrieveAllWorker extends SwingWorker< Void, Void >
   {
      // Member variables
      private ProductPart          mProductPart;
      private Map< String, String > mInkBooks;
      private List< J_TInkWrapper > mJobInks;

      /**
       * Create a new RetrieveAllWorker.
       *
       * @param thePppw The product part to retrieve the details for
       */
      public RetrieveAllWorker( ProductPart thePppw )
      {
         super();
         this.mProductPart = thePppw;

         String msg = Loc.translate( "applications.placeholder.LOADING" );
         // Runs in the dialog constructor before execute(), so the loading placeholder and
         // throbber are visible before any data is fetched.
         CL_TProductPartInfoDialog.this.mInksTable.setPlaceholderText( msg );
         getThrobber().setVisible( true );
      }

      /**
       * @see javax.swing.SwingWorker#doInBackground()
       */
      @Override
      protected Void doInBackground() throws Exception
      {
         try
         {
            // Runs off the event thread and only fills worker fields; the table is touched only in
            // done(). If conversion succeeds but fetching colour books fails, mJobInks is set
            // while mInkBooks stays null.
            this.mJobInks = CL_TProductPartInksTable.convertInks( this.mProductPart.getPart().getInks() );
            this.mInkBooks = CL_TProductPartInksTable.fetchColorBooks( this.mJobInks );
         }
         catch( Exception e )
         {
            // Failures are printed and swallowed, so done() still runs with whatever fields were
            // set.
            e.printStackTrace();
         }

         return null;
      }

      /**
       * @see javax.swing.SwingWorker#done()
       */
      @Override
      protected void done()
      {
         try
         {
            // Books are applied before the inks, and only when the fetch produced them.
            if( this.mInkBooks != null )
            {
               CL_TProductPartInfoDialog.this.mInksTable.setInkBooks( this.mInkBooks );
            }
            // mJobInks is null here when conversion failed.
            CL_TProductPartInfoDialog.this.mInksTable.setInks( this.mJobInks );
         }
         finally
         {
            // Inside finally, so the placeholder is cleared and the throbber hidden even if
            // setting books or inks throws.
            CL_TProductPartInfoDialog.this.mInksTable.setPlaceholderText( null );
            getThrobber().setVisible( false );
         }
      }
   }
}
