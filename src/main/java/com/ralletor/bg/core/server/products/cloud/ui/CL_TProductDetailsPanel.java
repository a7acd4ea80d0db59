/*
 * Shows the details of one cloud product: a column of labelled text values, a parts-count header
 * and a parts table. The table's context menu offers part info, an optional file view and a save
 * to the local downloads folder. The constructor builds the whole component tree once and hides
 * it. setProduct fills the labels and table through updateProductInfo and shows the tree only for
 * a non-null product. Selection changes in the parts table reach updateActions, which enables each
 * menu action by how many rows, and which rows, are selected.
 */
package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.bs.base.CustomFields;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.fileselector.FS_IViewerHandler;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TPopupMenu;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TURLDownloader;
import com.ralletor.bg.core.server.ui.general.detailspanel.BG_TDetailsPane;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.dorviza.server.cloud.map.clt.CM_TCloudProduct;
import com.dorviza.server.cloud.map.clt.CM_TFolderEntry;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CL_TProductDetailsPanel extends BG_TDetailsPane
{
  /**
   * Value labels start empty and are overwritten by updateProductInfo, which shows "--" when the
   * matching product field is null or empty.
   */
  private JLabel        mName                 = createValueComponent( "" );

  private JLabel        mProductId            = createValueComponent( "" );

  private JLabel        mCustomerReference    = createValueComponent( "" );

  private JLabel        mLocationCategory     = createValueComponent( "" );

  private JLabel        mDescription          = createValueComponent( "" );

  private JLabel        mOrderMaterial        = createValueComponent( "" );

  private JLabel        mCustomerName         = createValueComponent( "" );

  private JLabel        mCategory1            = createValueComponent( "" );

  private JLabel        mCategory2            = createValueComponent( "" );

  private JLabel        mCategory3            = createValueComponent( "" );

  /**
   * Header above the parts table, set to a localized message that carries the part count.
   */
  private JLabel        mPartCount            = createLabel( "" );

  /**
   * Built in the constructor with the preview manager; the double click, selection handling and
   * every context menu action read their parts from its selected rows.
   */
  private CL_TProductPartsTable mPartsTable;

  /**
   * Outer holder that setProduct shows or hides; it stays hidden until the first non-null product
   * arrives.
   */
  private BG_TPageBox   mContainer;

  private BG_TPageBox   mSelectedProductContainer;

  /**
   * Each action is created once and added to the context menu; updateActions only toggles its
   * enabled state.
   */
  private PartsInfoAction mPartsInfoAction            = new PartsInfoAction();

  private ViewFilesAction mViewFilesAction            = new ViewFilesAction();

  private SaveToDownloadsFolderAction mSaveToDownloadsFolderAction = new SaveToDownloadsFolderAction();

  public CL_TProductDetailsPanel( CL_TProductPartPreviewManager previewManager )
  {
    BG_TPopupMenu partsContextMenu = new BG_TPopupMenu();
    partsContextMenu.add( mPartsInfoAction );
    partsContextMenu.addSeparator();
    // The view entry joins the menu only when the pilot.viewcloudfiles setting is the string "1";
    // with the default "0" it is left out, though updateActions still toggles it.
    if ( "1".equals( BGUtilities.GetString( "pilot.viewcloudfiles", "0" ) ) )
    {
      partsContextMenu.add( mViewFilesAction );
    }
    partsContextMenu.add( mSaveToDownloadsFolderAction );

    mPartsTable = new CL_TProductPartsTable( previewManager );
    mPartsTable.setComponentPopupMenu( partsContextMenu );

    BG_TParameterGroup group0 = new BG_TParameterGroup( true );

    BG_TLineBox partsCountBox = new BG_TLineBox();
    partsCountBox.setBorder( createHeaderBorder() );
    partsCountBox.add( mPartCount );

    BG_TPageBox contentPanel = new BG_TPageBox();
    contentPanel.setBorder( new EmptyBorder( 5, 5, 0, 5 ) );
    contentPanel.add( new BG_TParameterContainer( group0, mName, createLabel( Loc.translate( "clproducts.label.NAME" ) ) ) );
    contentPanel.add( new BG_TParameterContainer( group0, mProductId, createLabel( Loc.translate( "clproducts.label.PRODUCT_ID" ) ) ) );
    contentPanel.add( new BG_TParameterContainer( group0, mCustomerReference, createLabel( Loc.translate( "clproducts.label.CUSTOMER_REFERENCE" ) ) ) );
    contentPanel.add( new BG_TParameterContainer( group0, mLocationCategory, createLabel( Loc.translate( "clproducts.label.LOCATION_CATEGORY" ) ) ) );
    contentPanel.add( new BG_TParameterContainer( group0, mDescription, createLabel( Loc.translate( "clproducts.label.DESCRIPTION" ) ) ) );
    contentPanel.add( new BG_TParameterContainer( group0, mOrderMaterial, createLabel( Loc.translate( "clproducts.label.ORDER_MATERIAL" ) ) ) );
    // Strut of 10 pixels; two of them split the basic fields, the three category fields and the
    // customer name into three blocks.
    contentPanel.add( Box.createVerticalStrut( 10 ) );
    // Category captions come from custom field names when those are set, else from localized
    // defaults; see getCategoryLabel.
    contentPanel.add( new BG_TParameterContainer( group0, mCategory1, createLabel( getCategoryLabel("PrC1" ) ) ) );
    contentPanel.add( new BG_TParameterContainer( group0, mCategory2, createLabel( getCategoryLabel("PrC2") ) ) );
    contentPanel.add( new BG_TParameterContainer( group0, mCategory3, createLabel( getCategoryLabel("PrC3") ) ) );
    contentPanel.add( Box.createVerticalStrut( 10 ) );
    contentPanel.add( new BG_TParameterContainer( group0, mCustomerName, createLabel( Loc.translate( "clproducts.label.CUSTOMER_NAME" ) ) ) );

    // True only on macOS when none of the listed release flags is set. Off macOS, MAC_OS_X is
    // false, so the table is not rounded; on any listed macOS release the result is also false.
    boolean isRoundedTable = BG_TSystem.MAC_OS_X && !BG_TSystem.TIGER && !BG_TSystem.LEOPARD && !BG_TSystem.SNOW_LEOPARD && !BG_TSystem.LION &&
      !BG_TSystem.MOUNTAIN_LION && !BG_TSystem.MAVERICKS && !BG_TSystem.YOSEMITE && !BG_TSystem.EL_CAPITAN && !BG_TSystem.SIERRA && !BG_TSystem.HIGH_SIERRA &&
      !BG_TSystem.MOJAVE && !BG_TSystem.CATALINA;

    mPartsTable.setRounded( isRoundedTable );

    BG_TPageBox partsBox = new BG_TPageBox();
    // A rounded table gets 5 pixels of padding above and below; otherwise no border is set on this
    // box.
    if ( isRoundedTable )
    {
      partsBox.setBorder( new EmptyBorder( 5, 0, 5, 0 ) );
    }

    partsBox.add( mPartsTable, "Horizontal" );

    mSelectedProductContainer = new BG_TPageBox();
    mSelectedProductContainer.add( contentPanel );
    mSelectedProductContainer.add( Box.createVerticalStrut( 14 ) );
    mSelectedProductContainer.add( partsCountBox, "Horizontal" );
    mSelectedProductContainer.add( partsBox, "Horizontal" );

    mContainer = new BG_TPageBox();
    mContainer.add( mSelectedProductContainer );
    // Hidden until setProduct receives a product.
    mContainer.setVisible( false );

    setLayout( new BorderLayout() );
    add( mContainer, BorderLayout.CENTER );

    // A double click opens the part info dialog, and selection changes refresh which menu actions
    // are enabled.
    mPartsTable.addMouseListener( new PartsDoubleClickHandler() );
    mPartsTable.getSelectionModel().addListSelectionListener( new PartsSelectionHandler() );
  }

  /**
   * A null product only hides the panel; the previous values stay in the labels and table until
   * the next non-null product overwrites them.
   */
  public void setProduct( CM_TCloudProduct product )
  {
    if ( product != null )
    {
      updateProductInfo( product );
    }
    mContainer.setVisible( product != null );
  }

  public void dispose()
  {
    mPartsTable.dispose();
  }

  /**
   * Fills every label, falling back to "--". For order material and customer, a missing object
   * first becomes "", so it also maps to "--". getParts must not return null, because its size is
   * read for the count message.
   */
  private void updateProductInfo( CM_TCloudProduct product )
  {
    mName.setText( getOrDefault( product.getName(), "--" ) );
    mProductId.setText( getOrDefault( product.getProdid(), "--" ) );
    mCustomerReference.setText( getOrDefault( product.getCusref(), "--" ) );
    mLocationCategory.setText( getOrDefault( product.getLocationCategory(), "--" ) );
    mDescription.setText( getOrDefault( product.getDescr(), "--" ) );
    mOrderMaterial.setText( getOrDefault( product.getOrderMaterial() != null ? product.getOrderMaterial().getName() : "", "--" ) );
    mCustomerName.setText( getOrDefault( product.getCustomer() != null ? product.getCustomer().getName() : "", "--" ) );
    mCategory1.setText( getOrDefault( product.getCategory1(), "--" ) );
    mCategory2.setText( getOrDefault( product.getCategory2(), "--" ) );
    mCategory3.setText( getOrDefault( product.getCategory3(), "--" ) );

    List<ProductPart> parts = product.getParts();
    mPartCount.setText( Loc.translate( "clproducts.message.PARTS", parts.size() ) );
    mPartsTable.setParts( product.getParts() );
  }

  /**
   * Scans the selected rows only until the first viewable part. Info needs exactly one selected
   * row, view needs at least one viewable part, and save needs any selection. Example: two rows
   * selected with one of them viewable gives info off, view on and save on.
   */
  private void updateActions()
  {
    boolean foundViewable = false;
    for ( int row : mPartsTable.getSelectedRows() )
    {
      if ( CL_TProductUtilities.isViewable( mPartsTable.getElementAt( row ) ) )
      {
        foundViewable = true;
        break;
      }
    }

    mPartsInfoAction.setEnabled( mPartsTable.getSelectedRows().length == 1 );
    mViewFilesAction.setEnabled( foundViewable );
    mSaveToDownloadsFolderAction.setEnabled( mPartsTable.getSelectedRows().length > 0 );
  }

  /**
   * Null and "" are treated alike; a value made only of spaces is returned unchanged.
   */
  private static String getOrDefault( String value, String defaultValue )
  {
    return value == null || value.isEmpty() ? defaultValue : value;
  }


  /**
   * If the custom field with this id has a non-blank name, that name is followed by the localized
   * colon text, so a name "Size" yields "Size" plus the colon. Otherwise the key
   * clproducts.label.CATEGORY plus the id is translated, e.g. the key ending in PrC2 for the
   * second category.
   */
  private static String getCategoryLabel( String customFieldId )
  {
    String result;
    String name = CustomFields.getInstance().getCustomFieldName( customFieldId );
    if ( name != null && !name.trim().isEmpty())
    {
      result = name + Loc.translate("applications.colon");
    }
    else
    {
      result = Loc.translate( "clproducts.label.CATEGORY." + customFieldId );
    }
    return result;
  }

  /**
   * Acts only on an unconsumed left-button double click with exactly one row selected; the part is
   * read from column 0 of the table model.
   */
  private class PartsDoubleClickHandler extends MouseAdapter
  {
    @Override
    public void mouseClicked( MouseEvent event )
    {
      if ( event.getButton() == MouseEvent.BUTTON1 && event.getClickCount() == 2 && !event.isConsumed() )
      {
        int[] selectedRows = mPartsTable.getSelectedRows();
        if ( selectedRows.length == 1 )
        {
          int selectedRow = selectedRows[ 0 ];
          ProductPart part = (ProductPart)mPartsTable.getModel().getValueAt( selectedRow, 0 );
          CL_TProductPartInfoDialog.showInfo( SwingUtilities.getWindowAncestor( mPartsTable ), part );
        }
      }
    }
  }

  private class PartsSelectionHandler implements ListSelectionListener
  {
    @Override
    public void valueChanged( ListSelectionEvent event )
    {
      updateActions();
    }
  }

  /**
   * Context menu entry that opens the same info dialog as a double click; it does nothing unless
   * exactly one row is selected.
   */
  private class PartsInfoAction extends AbstractAction
  {
    public PartsInfoAction()
    {
      putValue( Action.NAME, Loc.translate( "p.m.PROP" ) );
    }

    @Override
    public void actionPerformed( ActionEvent event )
    {
      int[] rows = mPartsTable.getSelectedRows();
      if ( rows.length == 1 )
      {
        int row = rows[ 0 ];
        ProductPart part = mPartsTable.getElementAt( row );
        CL_TProductPartInfoDialog.showInfo( SwingUtilities.getWindowAncestor( mPartsTable ), part );
      }
    }
  }

  private class ViewFilesAction extends AbstractAction
  {
    public ViewFilesAction()
    {
      putValue( Action.NAME, Loc.translate( "p.m.VIEWER" ) );
    }

    @Override
    public void actionPerformed( ActionEvent event )
    {
      // Collects the cloud path of every selected part and hands the list to the viewer resource's
      // ViewInBrowser. Any exception is printed and nothing else happens.
      try
      {
        int[] selectedRows = mPartsTable.getSelectedRows();
        if ( selectedRows.length == 0 )
        {
          return;
        }

        List<ProductPart> parts = new ArrayList<>( selectedRows.length );
        for ( int row : selectedRows )
        {
          parts.add( mPartsTable.getElementAt( row ) );
        }

        List<String> viewablePaths = new ArrayList<>( parts.size() );
        for ( ProductPart part : parts )
        {
          viewablePaths.add( CL_TProductUtilities.getCloudPath( part ) );
        }

        FS_IViewerHandler viewer = BG_TResourceContainer.getInstance().getResource( FS_IViewerHandler.class );
        viewer.ViewInBrowser( viewablePaths );
      }
      catch ( Exception e )
      {
        e.printStackTrace();
      }
    }
  }

  /**
   * Saves the selected parts' content into the downloads folder by giving one content URL per part
   * to BG_TURLDownloader.downloadUrlsAsync.
   */
  private class SaveToDownloadsFolderAction extends AbstractAction
  {
    public SaveToDownloadsFolderAction()
    {
      putValue( Action.NAME, Loc.translate( "applications.menuitem.SAVE_TO_DOWNLOADS_FOLDER" ) );
    }

    @Override
    public void actionPerformed( ActionEvent event )
    {
      try
      {
        int[] selectedRows = mPartsTable.getSelectedRows();
        if ( selectedRows.length == 0 )
        {
          return;
        }

        List<ProductPart> parts = new ArrayList<>( selectedRows.length );
        for ( int row : selectedRows )
        {
          parts.add( mPartsTable.getElementAt( row ) );
        }

        String host = BG_TResourceContainer.getInstance().GetHost();
        // When the bgm.usetunnel system property equals "1", the URL uses https on the host's
        // default port. Any other value, including an unset property, uses plain http with the
        // fixed port below.
        boolean useTunnel = "1".equals( System.getProperty( "bgm.usetunnel" ) );

        List<URL> urls = new ArrayList<>( parts.size() );
        for ( ProductPart part : parts )
        {
          String url;
          // Both URL forms share the /CM/CONTENT/v0/ prefix followed by the part's cloud path;
          // only the scheme and port differ.
          String content_path = CL_TProductUtilities.getCloudPath( part );
          if ( useTunnel )
          {
            url = "https://" + host + "/CM/CONTENT/v0/" + content_path;
          }
          else
          {
            url = "http://" + host + ":38560/CM/CONTENT/v0/" + content_path;
          }
          urls.add( new URL( url ) );
        }

        // A single part passes -1 and skips the size lookup; with two or more parts the summed
        // size from the cloud listing is passed instead.
        int totalSize = -1;
        if ( parts.size() > 1 )
        {
          totalSize = getTotalFileSize( parts );
        }

        // Download!
        File destinationFolder = BGUtilities.getDownloadsFolder();
        Window parent = SwingUtilities.getWindowAncestor( CL_TProductDetailsPanel.this );

        BG_TURLDownloader downloader = new BG_TURLDownloader( parent );
        downloader.setDestinationFolder( destinationFolder );
        downloader.downloadUrlsAsync( urls, totalSize );
      }
      catch ( Exception e )
      {
        e.printStackTrace();
      }
    }

    /**
     * Builds one search request with a bool should clause holding a term on path for each part. It
     * sets from 0 and a size equal to the part count, then sums getFileSize over the entries the
     * proxy adds to results. Example: paths a and b give two term clauses and size 2, and entries
     * of sizes 100 and 250 return 350.
     */
    private int getTotalFileSize( List<ProductPart> parts ) throws Exception
    {
      JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();

      for ( ProductPart part : parts )
      {
        String content_path = CL_TProductUtilities.getCloudPath( part );
        arrayBuilder.add( Json.createObjectBuilder().add( "term", Json.createObjectBuilder().add( "path", content_path ) ) );
      }

      JsonObject jsonObject = Json.createObjectBuilder().add( "bool", Json.createObjectBuilder().add( "should", arrayBuilder ) ).build();
      String jsonString = Json.createObjectBuilder().add( "from", 0 ).add( "size", parts.size() ).add( "query", jsonObject ).build().toString();

      List<CM_TFolderEntry> results = new ArrayList<>();
      // The proxy fills the passed list in place; the sum below reads only what it added.
      getCloudProxy().ListFolderInCloud( results, jsonString );

      int fileSize = 0;
      for ( CM_TFolderEntry entry : results )
      {
        fileSize += entry.getFileSize();
      }
      return fileSize;
    }

    /**
     * Fetched from the shared resource container on each call.
     */
    private CM_TProxy getCloudProxy() throws Exception
    {
      return BG_TResourceContainer.getInstance().getResource( CM_TProxy.class );
    }
  }
}
