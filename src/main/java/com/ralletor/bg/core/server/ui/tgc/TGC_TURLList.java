package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_ISmartNameEditor;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TDlg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTableCellRenderer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.table.TableCellEditor;

/**
 * TGC_TURLList is a <code>TGC_TList</code> augmented with fonctions specific to lists of URLs.
 * 
 */
public class TGC_TURLList extends TGC_TList
{
  /** The model for generating a list of SmartNames available for the editor. */
  private SN_TModel mTemplateModel = null;

  /**
   * Constructor.
   *
   * @param pOptions
   *          The TGF_IOptions which indicates how the list must be displayed.
   * @param pEmptyText
   *          The text to display when the list is empty.
   * @param pEditable
   *          Define if the vector of URL can be edited.
   * @param pTemplateModel
   *          the model for generating a list of SmartNames available for editor
   */
  public TGC_TURLList(final TGF_IOptions pOptions, final String pEmptyText, final boolean pEditable, final SN_TModel pTemplateModel)
  {
    // The template model is kept so that getItemTypeInfo can report whether SmartName templates
    // are allowed.
    super(pOptions, pEmptyText);
    mTemplateModel = pTemplateModel;

    // The renderer and the editor get the same model, so a cell shows the same kind of value that
    // the editor works on.
    setRenderer(new SN_TTableCellRenderer(pTemplateModel));
    final UrlEditor lUrlListCellEditor = new UrlEditor(pEditable, pTemplateModel);
    lUrlListCellEditor.setSmartNameEditor(SN_TDlg.getDefaultEditor());
    setEditor(lUrlListCellEditor);
  }


  /**
   * Return the type info of the items for this table.
   *
   * @return Returns the type of items for this vector.
   */
  @Override
  protected AT_ITypeInfo getItemTypeInfo()
  {
    // This test matches the one in UrlEditor. With a model, the editor exchanges String values;
    // without one, it exchanges BG_TURL values.
    final boolean lTemplateSupported = mTemplateModel != null;
    return new AT_TURLType(lTemplateSupported);
  }



  /**
   * UrlEditor is a <code>TableCellEditor</code> for the <code>TGC_TList</code> it represents an editor for TURL
   * SnapShot listes.
   */
  private static class UrlEditor extends AbstractCellEditor implements TableCellEditor
  {
    /** The model for generating a list of SmartNames available for URLs. */
    private SN_TModel mTemplateModel = null;
    /** The TGC_TTURLField for edition of a cell. */
    private BG_TBG_TURL mUrlField;
    /** the container for the urlfield, to ensure update on focus ganged from Table From BG_TJTable */
    private JPanel mContainer;

    /**
     * Create a new UrlEditor.
     *
     * @param pEditable
     *          true if the editor can be edited.
     * @param pTemplateModel
     *          the model for generating a list of SmartNames available for editor
     */
    public UrlEditor(final boolean pEditable, final SN_TModel pTemplateModel)

    {
      mTemplateModel = pTemplateModel;
      // Allow template if mTemplateModel != null.
      final boolean lTemplateSupported = mTemplateModel != null;
      // The third flag turns on template input, but only when a SmartName model was given.
      mUrlField = new BG_TBG_TURL(pEditable, false, lTemplateSupported, false);
      if (lTemplateSupported)
      {
        try
        {
          // If this throws, the trace is printed and the editor is still built, without the
          // template name.
          mUrlField.allowTemplate(mTemplateModel.GetTName());
        }
        catch (final Exception e)
        {
          e.printStackTrace();
        }
      }
      // The field must not become its own focus cycle root, or keyboard focus would stay trapped
      // inside the editor.
      mUrlField.setFocusCycleRoot(false);
      // The field and its scroll pane are made transparent so the editor border and table colours
      // show through.
      mUrlField.setOpaque(false);

      // The table font is used so that editing text lines up with the rendered cells.
      mUrlField.setFont(UIManager.getFont("Table.font"));
      mUrlField.getOutputDirectoryField().setOpaque(false);
      mUrlField.getOutputDirectoryField().setFont(UIManager.getFont("Table.font"));

      // Only this scroll pane, not mUrlField itself, is placed in the editor container. Its border
      // is hidden and it keeps 3 px on the right.
      final BG_TTextPaneScrollPane lScrollPane = mUrlField.getOutputDirectoryField().GetScrollPane();
      lScrollPane.setBorderPainted(false);
      lScrollPane.setBorderInsets(new Insets(0, 0, 0, 3));
      lScrollPane.getViewport().setOpaque(false);
      lScrollPane.setOpaque(false);
      // The table gets mContainer as the editor component, so it receives the border and the focus
      // forwarding.
      mContainer = new EditorComponent();
      mContainer.setBorder(new EditorBorder());
      mContainer.setLayout(new BorderLayout());
      mContainer.add(lScrollPane);
    }


    /**
     * Return the UrlEditor value.
     *
     * @return Object a BG_TURL object.
     */
    @Override
    public Object getCellEditorValue()
    {
      // The value type depends on the mode: the output dir with a model, otherwise a BG_TURL. It
      // is null if building the BG_TURL throws.
      if (mTemplateModel != null)
      {
        return mUrlField.getOutputDir();
      }
      else
      {
        try
        {
          return mUrlField.GetBG_TURL();
        }
        catch (final Exception e)
        {
          e.printStackTrace();
        }
      }
      return null;
    }


    /**
     * Stops editing only if the edited text gives a valid value.
     *
     * @return false if the text cannot be turned into a BG_TURL, so that editing goes on.
     */
    @Override
    public boolean stopCellEditing()
    {
      if (mTemplateModel == null)
      {
        try
        {
          mUrlField.GetBG_TURL();
        }
        catch (final Exception e)
        {
          return false;
        }
      }
      return super.stopCellEditing();
    }


    /**
     * Returns true if anEvent is a MouseEvent that the trigger for starting editing of the specified cell.
     * @param anEvent
     *          the EventObject.
     * @return true if this cell is editable
     */
    public boolean isCellEditable(final EventObject anEvent)
    {
      // Mouse editing starts only on a double click of the left button.
      if (anEvent instanceof MouseEvent)
      {
        final MouseEvent lEvent = (MouseEvent)anEvent;
        return lEvent.getButton() == MouseEvent.BUTTON1 && lEvent.getClickCount() == 2;
      }
      else
      {
        // Key events never start editing, and they are not consumed.
        if (anEvent instanceof KeyEvent)
        {
          // Ne pas demarrer l'edition sur un keyevent, ne pas consommer
          return false;
        }
      }
      // Other events, including a null event, fall back to AbstractCellEditor, which returns true.
      return super.isCellEditable(anEvent);
    }


    /**
     * Sets an initial <code>value</code> for the editor. This will cause the editor to stopEditing and lose any partially
     * edited value if the editor is editing when this method is called. <p>
     * 
     * Returns the component that should be added to the client's <code>Component</code> hierarchy. Once installed in the
     * client's hierarchy this component will then be able to draw and receive user input.
     * 
     * @param pTable
     *          the <code>JTable</code> that is asking the editor to edit; can be <code>null</code>
     * @param pValue
     *          the value of the cell to be edited; it is up to the specific editor to interpret and draw the value. For
     *          example, if value is the string "true", it could be rendered as a string or it could be rendered as a
     *          check box that is checked. <code>null</code> is a valid value
     * @param pIsSelected
     *          true if the cell is to be rendered with highlighting
     * @param pRow
     *          the row of the cell being edited
     * @param pColumn
     *          the column of the cell being edited
     * @return the component for editing
     */
    public Component getTableCellEditorComponent(final JTable pTable, final Object pValue, final boolean pIsSelected,
                                                 final int pRow, final int pColumn)
    {
      // pValue must match the mode: a String with a model, a BG_TURL without one. Any other type
      // throws ClassCastException. A null value leaves both arguments of update null.
      BG_TURL lTURL = null;
      String lString = null;
      if (mTemplateModel != null)
      {
        lString = (String)pValue;
      }
      else
      {
        lTURL = (BG_TURL)pValue;
      }
      mUrlField.update(lTURL, lString);

      // Keep focus in table on tab
      mUrlField.setNextFocusableComponent(pTable);


      // on ne retourne pas le boutton ici car il n'est encore pas visuellement parlant
      // et d'autre part, ( important ) il n'est pas clickable.
      // il faut donc utiliser le mContainer pour contourner le probleme
      return mContainer;
    }


    /**
     * Sets the SmartName editor in the TGC_TURLField.
     *
     * @param pSmartNameEditor
     *          the ISmartNameEditor used to edit SmartNames.
     */
    public void setSmartNameEditor(final SN_ISmartNameEditor pSmartNameEditor)
    {
      // The editor is forwarded to the URL field. The constructor installs SN_TDlg's default
      // editor.
      mUrlField.setSmartNameEditor(pSmartNameEditor);
    }


    /**
     * EditorBorder is a simple Border class for the TGC_TURLList editor.
     */
    private class EditorBorder implements Border
    {

      /**
       * Default constructor
       */
      public EditorBorder()
      {
        super();
      }


      /**
       * Reinitialise les marges necessaires pour conserver l'illusion que le BG_TBG_TURL se trouve dans le jtable d'origine
       * et non flotant au dessus ...
       * 
       * @param anC
       *          ignore
       * @return insets
       */
      public Insets getBorderInsets(final Component anC)
      {
        // On Mac OS X the insets are larger (2, 7, 1, 0 against 0, 4, 0, 0) so the field lines up
        // with the cell below it.
        if (BG_TSystem.MAC_OS_X)
        {
          return new Insets(2, 7, 1, 0);
        }
        return new Insets(0, 4, 0, 0);
      }


      /**
       * Return always true.
       *
       * @return true
       */
      public boolean isBorderOpaque()
      {
        // True is correct because paintBorder fills the whole border area.
        return true;
      }


      /** Dessine un rectangle de meme couleur que le fond du jtable ( ne pas afficher de bordure "blanche" ) */
      public void paintBorder(final Component anC, final Graphics aG, final int aX, final int aY, final int aWidth, final int aHeight)
      {
        // This draws a one pixel gray frame and fills the inside white. Swing paints children
        // after the border, so the scroll pane covers the inner area.
        aG.setColor(Color.GRAY);
        aG.fillRect(aX, aY, aWidth, aHeight);
        aG.setColor(Color.WHITE);
        aG.fillRect(aX + 1, aY + 1, aWidth - 2, aHeight - 2);
      }
    }


    /**
     * EditorComponent is a simple JPanel which forward the requestFocus to the TGC_TURLField. this is needed to ensure
     * the TGC_TURLList grab the focus
     */
    private class EditorComponent extends JPanel
    {
      /**
       * Default constructor
       */
      public EditorComponent()
      {
      }


      /**
       * Grabs the Focus in the TGC_TURLField, which in turn will grab the focus in the TGC_TURLList.
       */
      @Override
      public void requestFocus()
      {
        // When the table asks this panel for focus, focus goes to the text field instead of the
        // panel.
        mUrlField.GrabFocusInTextField();
      }
    }
  }
}
