package com.ralletor.bg.core.server.ui.general;

import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractListModel;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * @class BG_TListSelectionDialog
 *
 * A selection dialog with a list of options for the user to select.
 */
public class BG_TListSelectionDialog<E> extends BG_TSelectionDialog
{
  /* MEMBERS */
  // Default list model
  private SelectionListModel mListModel = new SelectionListModel();
  
  // Shows the selection model
  private JList<E> mList;
  
  // Buffer containing selected values
  private List<E> mSelectedValues;

  /**
   * Creates a list selection dialog.
   * 
   * @param aParent parent window
   * @param aTitle dialog title (optional)
   * @param aMessage message text (optional)
   * @param aValues object values
   * @param aTexts array containing one text per value
   * @param anIcons array containing one icon per value
   * 
   * @return the selected object or {@code null} if nothing was selected or the dialog was cancelled.
   */
  public static <E> E selectObject(Window aParent, String aTitle, String aMessage, E[] aValues, String[] aTexts, Icon[] anIcons)
  {
    return selectObject(aParent, aTitle, aMessage, aValues, aTexts, anIcons, null);
  }

  /**
   * Creates a list selection dialog.
   * 
   * @param aParent parent window
   * @param aTitle dialog title (optional)
   * @param aMessage message text (optional)
   * @param aValues object values
   * @param aTexts array containing one text per value
   * @param anIcons array containing one icon per value
   * @param aDefaultValue value to selected by default (optional)
   * 
   * @return the selected object or {@code null} if nothing was selected or the dialog was cancelled.
   */
  public static <E> E selectObject(Window aParent, String aTitle, String aMessage, E[] aValues, String[] aTexts, Icon[] anIcons, E aDefaultValue)
  {
    return SimpleListSelectionDialog.selectObject(aParent, aTitle, aMessage, aValues, aTexts, anIcons, aDefaultValue);
  }

  /* CONSTRUCTORS */
  /**
   * Creates a new {@code BG_TListSelectionDialog} instance.
   *
   * @param aOwner dialog owner: either Window or Frame
   * @param aFormatter formats the object to a string
   * @param anIconProvider provides an icon for the object
   */
  public BG_TListSelectionDialog(Window aOwner, BG_IFormatter<? super E> aFormatter, BG_IIconProvider<? super E> anIconProvider)
  {
    super(aOwner);

    // The list is bound to the dialog's own model. setValues later swaps that model's contents,
    // not the model itself.
    mList = new JList<>(mListModel);
    mList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mList.setSelectedIndex(0);
    // HORIZONTAL_WRAP with one visible row lays the items out as a single horizontal row.
    mList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
    mList.setVisibleRowCount(1);
    mList.setCellRenderer(new BG_TIconViewListCellRenderer<>(anIconProvider, aFormatter));
    setSelectionComponent(new BG_TScrollPane(mList));

    getYesButton().setVisible(true);
    getCancelButton().setVisible(true);

    mList.addMouseListener(new DoubleClickHandler());
  }

  /* PUBLIC METHODS */
  /**
   * Returns the list of the dialog.
   *
   * @return the list of the dialog
   */
  public JList<E> getList()
  {
    return mList;
  }

  /**
   * Sets list of values from which the user can choose from.
   *
   * @param aValues list of values to display
   */
  public void setValues(List<E> aValues)
  {
    mListModel.setValues(aValues);
  }

  /**
   * Sets a list of preselected items. The items will be highlighted when the
   * dialogs open the first time.
   *
   * @param aValues list of items to highlight
   */
  public void setSelectedValues(List<E> aValues)
  {
    // The old selection is cleared first, so only the given values that exist in the model end up
    // selected. Values that are not found are skipped.
    mList.clearSelection();
    
    // MAX_VALUE marks that nothing was found. Otherwise the lowest matched index is scrolled into
    // view: with matches at 7 and 3, index 3 is shown.
    int minIndex = Integer.MAX_VALUE;
    for (E value : aValues)
    {
      int index = mListModel.indexOf(value);
      if (index == -1)
      {
        continue;
      }
      minIndex = Math.min(minIndex, index);
      mList.getSelectionModel().addSelectionInterval(index, index);
    }
    
    if (minIndex != Integer.MAX_VALUE)
    {
      mList.ensureIndexIsVisible(minIndex);
    }
  }

  /**
   * Return the selected items
   *
   * @return the selected values or {@code null} if nothing was selected or the dialog was cancelled.
   */
  public List<E> getSelectedValues()
  {
    return mSelectedValues;
  }

  /* INHERITED METHODS */
  @Override
  public void yes()
  {
    // The selected elements are copied out of the model in index order before super.yes() is
    // called. Cancel leaves the buffer null, so a null result tells a cancel apart from a
    // confirmed empty selection.
    int[] selectedIndices = mList.getSelectedIndices();
    if (selectedIndices.length >= 0)
    {
      mSelectedValues = new ArrayList<>(selectedIndices.length);
      for (int i = 0; i < selectedIndices.length; i++)
      {
        Object elementAt = mList.getModel().getElementAt(selectedIndices[i]);
        mSelectedValues.add((E) elementAt);
      }
    }
    else
    {
      mSelectedValues = null;
    }

    super.yes();
  }
  
  @Override  
  public void cancel()
  {
    mSelectedValues = null;
    super.cancel();
  }

  /* INNER CLASS */
  private class DoubleClickHandler extends MouseAdapter
  {

    @Override
    public void mouseClicked(MouseEvent aEvent)
    {
      /* Double click was detected => confirm the dialog.*/
      if ((aEvent.getButton() == MouseEvent.BUTTON1) && (aEvent.getClickCount() == 2))
      {
        // A double click confirms only under the same condition as the Yes button, namely that the
        // button is enabled.
        if (getYesButton().isEnabled())
        {
          yes();
        }
      }
    }

  }

  private class SelectionListModel extends AbstractListModel<E>
  {
    private List<E> mValues = new ArrayList<>();

    public SelectionListModel()
    {
      /* Intentionally left blank*/
    }

    /**
     * Sets list of values from which the user can choose from.
     *
     * @param aValues list of values to display
     */
    public void setValues(List<E> aValues)
    {
      // The list passed in is kept by reference. The previous list object is replaced, never
      // emptied.
      int oldSize = mValues.size();
      if (oldSize > 0)
      {
        mValues = new ArrayList<>();
        fireIntervalRemoved(this, 0, oldSize);
      }
      mValues = aValues;
      if (mValues.size() > 0)
      {
        fireIntervalAdded(this, 0, mValues.size());
      }
    }

    /* INHERITED METHODS */
    @Override
    public int getSize()
    {
      return mValues.size();
    }

    @Override
    public E getElementAt(int aIndex)
    {
      return mValues.get(aIndex);
    }

    public int indexOf(E aValue)
    {
      // A null value never matches, so a null probe selects nothing.
      if (aValue == null)
      {
        return -1;
      }

      for (int i = 0; i < mValues.size(); i++)
      {
        if (aValue.equals(mValues.get(i)))
        {
          return i;
        }
      }

      return -1;
    }

  } 

  private static class SimpleListSelectionDialog  {
    
    /**
     * Creates a list selection dialog.
     * 
     * @param aParent parent window
     * @param aTitle dialog title (optional)
     * @param aMessage message text (optional)
     * @param aValues object values
     * @param aTexts array containing one text per value
     * @param anIcons array containing one icon per value
     * @param aDefaultValue value to selected by default (optional)
     * 
     * @return the selected object or {@code null} if nothing was selected or the dialog was cancelled.
     */
    public static <E> E selectObject(Window aParent, String aTitle, String aMessage, E[] aValues, String[] aTexts, Icon[] anIcons, E aDefaultValue)
    {
      // aTexts and anIcons must be at least as long as aValues. anIcons[0] is also read as the
      // prototype icon, so aValues must not be empty.
      List<SimpleObjectModel<E>> models = new ArrayList<>(aValues.length);

      for (int i = 0; i < aValues.length; i++)
      {
        E value = aValues[i];
        String text = aTexts[i];
        Icon icon = anIcons[i];
        
        SimpleObjectModel<E> simpleObjectModel = new SimpleObjectModel<>(value, text, icon);
        models.add(simpleObjectModel);
      }
      
      BG_IFormatter<SimpleObjectModel<E>> formatter = new NameFormatter<>();
      BG_IIconProvider<SimpleObjectModel<E>> iconProvider = new IconProvider<>(anIcons[0]);
      
      BG_TListSelectionDialog<SimpleObjectModel<E>> dialog = new BG_TListSelectionDialog<>(aParent, formatter, iconProvider);
      dialog.setTitle(aTitle);
      dialog.setMessage(aMessage);
      dialog.setValues(models);

      if (aDefaultValue != null)
      {
        // This probe has no text or icon, but it still finds its row because SimpleObjectModel
        // equality compares only the wrapped value.
        dialog.setSelectedValues(Collections.singletonList(new SimpleObjectModel<>(aDefaultValue, null, null)));
      }
      
      /* Calculate the dialog size */
      BG_TScrollPane scrollPane = (BG_TScrollPane)SwingUtilities.getAncestorOfClass(BG_TScrollPane.class, dialog.getList());
      if (scrollPane != null)
      {
        // The preferred width is five times the width of the first cell. getCellBounds(0, 0)
        // depends on the list having at least one row.
        scrollPane.setPreferredWidth(dialog.getList().getCellBounds(0, 0).width * 5);
      }
      dialog.pack();
      // The packed size becomes the minimum, so the user cannot shrink the dialog below it.
      dialog.setMinimumSize(dialog.getSize());
      
      dialog.setLocationRelativeTo(null);
      dialog.setVisible(true);
      
      List<SimpleObjectModel<E>> selectedValues = dialog.getSelectedValues();
      // The list is in single-selection mode, so a confirmed choice yields exactly one value.
      // Cancel or an empty selection gives null.
      if (selectedValues != null && selectedValues.size() == 1)
      {
        return selectedValues.get(0).getValue();
      }
      else
      {
        return null;
      }
    }
    
    /**
     * Holds all information required to render a single object.
     */
    private static class SimpleObjectModel<T>
    {
      private T mValue;
      private String mText;
      private Icon mIcon;
      
      public SimpleObjectModel(T aValue, String aText, Icon anIcon)
      {
        mValue = aValue;
        mText = aText;
        mIcon = anIcon;
      }
      
      public T getValue()
      {
        return mValue;
      }
      
      public String getText()
      {
        return mText;
      }
      
      public Icon getIcon()
      {
        return mIcon;
      }
      
      @Override
      public boolean equals(Object aObj)
      {
        if (aObj instanceof SimpleObjectModel)
        {
          return Objects.equals(mValue, ((SimpleObjectModel)aObj).getValue());
        }
        else
        {
          return false;
        }
      }
    }
    
    private static class NameFormatter<T> implements BG_IFormatter<SimpleObjectModel<T>>
    {

      @Override
      public String getString(SimpleObjectModel<T> aObject)
      {
        return aObject.getText();
      }
      
    }
    
    private static class IconProvider<T> implements BG_IIconProvider<SimpleObjectModel<T>>
    {
      /**
       * The prototype icon is fixed at construction, while each row's icon comes from its own
       * model entry.
       */
      private Icon mPrototypeIcon;
      
      public IconProvider(Icon aPrototypeIcon)
      {
        mPrototypeIcon = aPrototypeIcon;
      }
      
      @Override
      public Icon getIcon(SimpleObjectModel<T> aObject)
      {
        return aObject.getIcon();
      }

      @Override
      public Icon getPrototypeIcon()
      {
        return mPrototypeIcon;
      }
      
    }
    
  }

}
