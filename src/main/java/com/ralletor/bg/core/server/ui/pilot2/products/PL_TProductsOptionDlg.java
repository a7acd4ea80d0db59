/*
 * Shows a dialog about the products in a folder before a job is created or relocated there. If
 * job-linked products exist, it shows an error with OK; if unlinked products exist, it asks
 * Yes/No. build chooses the message pane from the dialog type and prepares a ProductFilter for the
 * folder and the linked flag. The Details button builds a products table from that filter on first
 * use and then toggles it below the message. Yes and No store iAnswer, which getAnswer reads after
 * the dialog hides, and dispose closes the table model and the product source. The static
 * checkProductsInFolder queries the product proxy for linked, then unlinked, products and returns
 * one of the folder codes.
 */
package com.ralletor.bg.core.server.ui.pilot2.products;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.api.IProductFilter;
import com.ralletor.bg.core.server.products.base.IProducts;
import com.ralletor.bg.core.server.products.bs.base.BSProducts;
import com.ralletor.bg.core.server.products.bs.bgmware.P_TProxy;
import com.ralletor.bg.core.server.products.bs.comps.BSProductsModel;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.products.bs.session.ProductQuery;
import com.ralletor.bg.core.server.products.comps.ProductsTable;
import com.ralletor.bg.core.server.ui.general.BGUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.TableModel;

public class PL_TProductsOptionDlg extends JDialog implements ActionListener
{
  /**
   * Values for dlgtype: creation versus relocation chooses the message wording, and linked versus
   * unlinked chooses an error message or a question.
   */
  public static final int sTypeJobCreationLinkedPrds = 0;
  public static final int sTypeJobCreationUnlinkedPrds = 1;
  public static final int sTypeJobRelocLinkedPrds = 2;
  public static final int sTypeJobRelocUnlinkedPrds = 3;
  
  /**
   * Values returned by getAnswer; sAnswerNoAnswer remains when the dialog is left by OK, by the
   * close box or by the option pane's own value change.
   */
  public static final int sAnswerNoAnswer = -1;
  public static final int sAnswerYes = 0;
  public static final int sAnswerNo = 1;
  
  /**
   * Result codes of checkProductsInFolder.
   */
  public static final int sNoProductsInFolder = 0;
  public static final int sUnlinkedProductsInFolder = 1;
  public static final int sLinkedProductsInFolder = 2;
  public static final int sErrorDuringProductQuery = 3;
  
  /**
   * Action commands set on the buttons and dispatched in actionPerformed.
   */
  private static final String sAcCmdYes = "Yes";
  private static final String sAcCmdNo = "No";
  private static final String sAcCmdDetails = "Details";
  private static final String sAcCmdOK = "OK";
  
  /**
   * The dialog's minimum width, and the preferred height of the details panel that holds the
   * table.
   */
  private static final int sMinimalWidth = 400;
  private static final int sPreferredTableHeight = 100;

  private JOptionPane           iOptionPane;
  /**
   * Only createUnlinkedPrdsQuestion sets this (to the No button); build reads it after the switch
   * to move focus there when the dialog is shown.
   */
  private Component             iDefaultOption = null;
  private int                   iAnswer = sAnswerNoAnswer;
  /**
   * Created lazily on the first Details click and released in dispose.
   */
  private PrdsTable             iPrdsTable = null;
  private IProducts             iProducts = null;
  private ProductFilter         iProductFilter;
  private JPanel                iDetailsPanel;
  private JButton               iDetailsButton;
  private BG_TURL               iFolder;
  private String                iTableTitle;
  
  public PL_TProductsOptionDlg(Dialog dialog, String title, 
                               boolean modal, int dlgtype, BG_TURL folder)
  {
    // build runs pack, so the dialog has its final size before it is centered on the parent.
    super(dialog, title, modal);
    build(dialog, dlgtype, folder);
    BGUtilities.setLocationCentered(dialog, this);
  }
  
  public PL_TProductsOptionDlg(Window window, String title, 
                               boolean modal, int dlgtype, BG_TURL folder)
  {
    // Window has no boolean-modal constructor, so true maps to the default modality type and false
    // to MODELESS.
    super(window, title, modal ? DEFAULT_MODALITY_TYPE : ModalityType.MODELESS);
    build(window, dlgtype, folder);
    BGUtilities.setLocationCentered(window, this);
  }

  public PL_TProductsOptionDlg(Frame frame, String title, 
                               boolean modal, int dlgtype, BG_TURL folder)
  {
    super(frame, title, modal);
    build(frame, dlgtype, folder);
    BGUtilities.setLocationCentered(frame, this);
  }
  
  private void build(Component parent, int dlgtype, BG_TURL folder)
  {
    // Must be set before the create methods run, because they read it for the message text.
    iFolder = folder;
    
    // Created before the option pane so both create methods can put it among their options.
    iDetailsButton = new JButton(Loc.translate("pl.prd.btn.details")+" >>");
    iDetailsButton.setActionCommand(sAcCmdDetails);
    iDetailsButton.addActionListener(this);
    
    iProductFilter = new ProductFilter();
    iProductFilter.setPartUrl(folder.toString2());
    switch ( dlgtype )
    {
    case sTypeJobCreationLinkedPrds:
    case sTypeJobRelocLinkedPrds:
      iOptionPane = createLinkedPrdsErrorMsg(dlgtype);
      iProductFilter.setJobLinked(true);
      iTableTitle = Loc.translate("pl.prd.tab.tit.linked", folder.toString2());
      break;
    case sTypeJobCreationUnlinkedPrds:
    case sTypeJobRelocUnlinkedPrds:
      iOptionPane = createUnlinkedPrdsQuestion(dlgtype);
      iProductFilter.setJobLinked(false);
      iTableTitle = Loc.translate("pl.prd.tab.tit.unlinked", folder.toString2());
      break;
    // An unknown type gets a plain JOptionPane and an empty table title, and the filter's linked
    // flag is left unset.
    default:
      iOptionPane = new JOptionPane();
      iTableTitle = "";
    }
    // Hides the dialog when the pane's value changes, as the plain pane's own button does; the
    // custom JButton options do not set the value and are handled in actionPerformed instead.
    iOptionPane.addPropertyChangeListener( new PropertyChangeListener() 
    {
      public void propertyChange(PropertyChangeEvent e) 
      {
        String prop = e.getPropertyName();
        if (isVisible() && (e.getSource() == iOptionPane) 
         && prop.equals(JOptionPane.VALUE_PROPERTY)) 
        {  setVisible(false); }
      }
    });
    // Only true for the unlinked types, since iDefaultOption was assigned during the switch above.
    if ( null != iDefaultOption )
    {
      addComponentListener(new ComponentAdapter() 
      {
        public void componentShown(ComponentEvent ce) 
        { iDefaultOption.requestFocusInWindow(); }
      });
    }
    
    JPanel mainPan = new JPanel();
    mainPan.setLayout(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    // Row 0 holds the message and stretches only horizontally; row 1 (the details panel) has
    // weighty 1.0 and takes any extra height.
    mainPan.add(iOptionPane,gbc);
    iDetailsPanel = new JPanel();
    iDetailsPanel.setLayout(new BorderLayout());
    // Keeps the width the layout proposes but fixes the height at sPreferredTableHeight.
    Dimension prefDim = iDetailsPanel.getPreferredSize();
    prefDim.setSize(prefDim.getWidth(), sPreferredTableHeight);
    iDetailsPanel.setPreferredSize(prefDim);
    gbc.gridy = 1;
    gbc.weighty = 1.0;
    gbc.fill = GridBagConstraints.BOTH;
    mainPan.add(iDetailsPanel,gbc);

    // Hidden until Details is clicked, so the first pack sizes the dialog without the table.
    iDetailsPanel.setVisible(false);
    setContentPane(mainPan);
    setResizable(false);
    setDefaultCloseOperation(HIDE_ON_CLOSE);
    // Raises the minimum width to 400 while keeping the computed minimum height; Window sizing
    // then cannot shrink the dialog below it when pack runs.
    Dimension minDim = this.getMinimumSize();
    minDim.setSize(sMinimalWidth, minDim.height);
    this.setMinimumSize(minDim);
    pack();
  }
  
  /**
   * Error pane with OK and Details buttons; OK is the initial value.
   */
  private JOptionPane createLinkedPrdsErrorMsg(int dlgtype)
  {
    JPanel pan = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    gbc.weighty = 1.0;
    
    if ( dlgtype == sTypeJobCreationLinkedPrds )
    { 
      pan.add(new JLabel(Loc.translate("pl.prd.err.linked",
                                       iFolder.toString2())),
                                       gbc);
    }
    else
    {
      pan.add(new JLabel(Loc.translate("pl.prd.err.linked.reloc",
                                       iFolder.toString2())),
                                       gbc);
    }
    JButton btnOk = new JButton(Loc.translate("pilot2.yesno.ok"));
    btnOk.setActionCommand(sAcCmdOK);
    btnOk.addActionListener(this);
    Object[] options = 
    { 
      btnOk, 
      iDetailsButton 
    };
    // Because an explicit options array is given, JOptionPane shows those buttons instead of the
    // ones YES_NO_OPTION would create.
    JOptionPane optPn = new JOptionPane( pan, 
                                         JOptionPane.ERROR_MESSAGE,
                                         JOptionPane.YES_NO_OPTION,
                                         null, options, options[0] );
    return optPn;
  }
  
  /**
   * Question pane with a message row, a prompt row and Yes, No and Details buttons; No is both the
   * initial value and the focused default.
   */
  private JOptionPane createUnlinkedPrdsQuestion(int dlgtype)
  {
    JPanel pan = new JPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets = new Insets(5, 5, 5, 5);
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.anchor = GridBagConstraints.NORTHWEST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1.0;
    
    if (dlgtype == sTypeJobCreationUnlinkedPrds)
    {
      pan.add(new JLabel(Loc.translate("pl.prd.msg.unlinked",iFolder.toString2())),
        gbc);
    }
    else
    {
      pan.add(new JLabel(Loc.translate("pl.prd.msg.unlinked.reloc",iFolder.toString2())),
        gbc);      
    }
    
    // The prompt goes on the next row, and only this row gets weighty, so extra height collects
    // under it.
    gbc.gridy++;
    gbc.weighty = 1.0;
    if (dlgtype == sTypeJobCreationUnlinkedPrds)
    {
      pan.add(new JLabel(Loc.translate("pl.prd.yn.unlinked")),
        gbc);
    }
    else
    {
      pan.add(new JLabel(Loc.translate("pl.prd.yn.unlinked.reloc")),
                         gbc);
    }
    JButton btnYes = new JButton(Loc.translate("pilot2.yesno.yes"));
    btnYes.setActionCommand(sAcCmdYes);
    btnYes.addActionListener(this);
    JButton btnNo = new JButton(Loc.translate("pilot2.yesno.no"));
    btnNo.setActionCommand(sAcCmdNo);
    btnNo.addActionListener(this);

    Object[] options = 
    {
      btnYes,
      btnNo,
      iDetailsButton
    };
    iDefaultOption = btnNo;
    JOptionPane optPn = new JOptionPane(pan, 
                                        JOptionPane.QUESTION_MESSAGE,
                                        JOptionPane.YES_NO_OPTION, null, 
                                        options, options[1]);
    return optPn;
  }
  
  /**
   * Reuses an existing iProducts, or else creates a BSProducts. The model is registered as an
   * event listener on it, so the table follows product events. Any exception from these
   * constructors reaches the caller.
   */
  private PrdsTable getProductsTable() throws Exception
  {
    if ( iPrdsTable == null )
    {
      if ( iProducts == null )
      {
        iProducts = new BSProducts();
      }
      PrdsTableModel model = new PrdsTableModel(iProducts, iProductFilter);
      iPrdsTable = new PrdsTable(model);
      iProducts.addEventListener(model);
    }
    return iPrdsTable;    
  }
  
  public void actionPerformed(ActionEvent e)
  {
    String actionCmd = e.getActionCommand();
    // Yes and No store the answer and then hide; for a modal dialog this returns control to the
    // caller of setVisible(true), who then reads getAnswer.
    if (actionCmd.equals(sAcCmdYes))
    {
      iAnswer = sAnswerYes;
      setVisible(false);
    }
    else if (actionCmd.equals(sAcCmdNo))
    {
      iAnswer = sAnswerNo;
      setVisible(false);
    }
    else if (actionCmd.equals(sAcCmdDetails))
    {
      // Builds the table only while the panel is still empty. If getProductsTable throws, the
      // stack trace is printed and nothing is added, so the next click tries again.
      if ( iDetailsPanel.getComponentCount() <= 0 ) // one-time action
      {
        // create table
        try
        {
          PrdsTable table = getProductsTable();
          JScrollPane scrollPan = new JScrollPane(table);
          iDetailsPanel.add(scrollPan, BorderLayout.CENTER);
          JPanel panTitle = new JPanel(new FlowLayout(FlowLayout.LEFT));
          panTitle.add(new JLabel(iTableTitle));
          iDetailsPanel.add(panTitle, BorderLayout.NORTH);
        }
        catch ( Exception e2 )
        {
          e2.printStackTrace();                       
        }
      }
      // Toggles the table: the button shows "<<" while it is open and ">>" while it is closed, and
      // pack resizes the dialog to fit.
      iDetailsPanel.setVisible(!iDetailsPanel.isVisible());
      if ( iDetailsPanel.isVisible() )
      {
        iDetailsButton.setText(
          Loc.translate("pl.prd.btn.details")+" <<");
      }
      else
      {
        iDetailsButton.setText(
          Loc.translate("pl.prd.btn.details")+" >>");
      }
      pack();
    }
    else if (actionCmd.equals(sAcCmdOK))
    {
      // OK only hides the dialog, so getAnswer still returns sAnswerNoAnswer.
      setVisible(false);
    }
  }

  public int getAnswer()
  {
    return iAnswer;
  }
  
  /**
   * Closes the table model before the product source and clears both fields, so a second dispose
   * skips them.
   */
  public void dispose()
  {
    super.dispose();
    if (iPrdsTable != null)
    {
      ((PrdsTableModel)iPrdsTable.getModel()).close();
      iPrdsTable = null;
    }
    if ( iProducts != null )
    {
      iProducts.close();
      iProducts = null;
    }
  }
  
  private class PrdsTable extends ProductsTable
  {
    public PrdsTable(TableModel model)
    {
      super(model);
    }
  }
  
  /**
   * Model for the details table, built over the dialog's product source and filter.
   */
  private class PrdsTableModel extends BSProductsModel
  {
    public PrdsTableModel(IProducts aProxy,
                          IProductFilter aFilter)
    {
      super(aProxy,aFilter);
      {
        // narrow columns
        final int lColSizes[] = new int[13];
        // Columns 1, 3, 5, 6 and 8–10 get size 5; the other six of the 13 entries stay 0.
        lColSizes[1] = 5;
        lColSizes[3] = 5;
        lColSizes[5] = 5;
        lColSizes[6] = 5;
        // Covers indices 8, 9 and 10.
        for (int i = 8; i < 11; i++)
        {
          lColSizes[i] = 5;
        }
        setColumnSizes(lColSizes);
      }
      
      {
        // Uses the same indices as the sizes; entries that are not assigned keep Java's default
        // false.
        final boolean lColSelectable[] = new boolean[13];
        lColSelectable[1] = false;
        lColSelectable[3] = false;
        lColSelectable[5] = false;
        lColSelectable[6] = false;
        for (int i = 8; i < 11; i++)
        {
          lColSelectable[i] = false;
        }
        setColumnSelectable(lColSelectable);
      }
    }
  }
  
  /**
   * Checks if a given folder contains products 
   * @param folder
   * @return int 
   *  0 = NO products in folder
   *  1 = at least 1 UNLINKED product in folder
   *  2 = at least 1 LINKED product in folder
   *  3 = error during query for products
   */
  public static int checkProductsInFolder(BG_TURL folder) throws Throwable
  {
    // Returned if no product proxy is found or a query reports a negative size. Exceptions from
    // the query propagate after the finally block.
    int retval = sErrorDuringProductQuery;
    
    // No proxy means the folder cannot be checked, so the error code is returned.
    P_TProxy prdprxy = Finder.getProductProxy();
    if ( prdprxy == null )
    {
      return sErrorDuringProductQuery;
    }
    // A disabled or unlicensed proxy reports no products without running any query.
    if ( (prdprxy != null) && !prdprxy.isEnabledAndHasLicense() )
    {
      return sNoProductsInFolder;
    }
    
    ProductFilter filter = new ProductFilter();
    String folderfilter = folder.toString2();
    // Normalizes the path, e.g. "jobs/a" becomes "jobs/a/" before it is used as the part URL.
    if ( !folderfilter.endsWith("/") )
    {
      folderfilter += "/";
    }
    filter.setPartUrl(folderfilter);
    filter.setJobLinked(true);
    
    ProductQuery prdqy = null;
    try
    {
      // Linked products are checked first, so a folder holding both kinds returns
      // sLinkedProductsInFolder.
      prdqy = prdprxy.createProductQuery();
      prdqy.execute(filter);
      int nofelems = prdqy.size();
      if ( nofelems > 0 )
      {
        retval = sLinkedProductsInFolder;
      }
      else if ( nofelems == 0 )
      {
        // check for products in folder which are NOT linked to a job
        filter.setJobLinked(false);
        // The same query object is reused for the unlinked check, with remove called before the
        // second execute.
        prdqy.remove();
        prdqy.execute(filter);
        nofelems = prdqy.size();
        if ( nofelems > 0 )
        {
          retval = sUnlinkedProductsInFolder;
        }
        else if ( nofelems == 0 )
        {
          retval = sNoProductsInFolder;
        }
      }
    }
    finally
    {
      // Runs whether the queries succeed or throw, releasing the query and then returning it to
      // the proxy.
      if (prdqy != null)
      {
        prdqy.remove();
        prdprxy.removeProductQuery(prdqy);
      }
    }
    return retval;
  }
}
