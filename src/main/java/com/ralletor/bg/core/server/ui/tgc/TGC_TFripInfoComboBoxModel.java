package com.ralletor.bg.core.server.ui.tgc;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * TFripInfoComboBoxModel
 */

public class TGC_TFripInfoComboBoxModel extends AbstractListModel implements ComboBoxModel
{
  /**
   * Constructor
   */
  TGC_TFripInfoComboBoxModel()
  {}


  /**
   * Set the selected item.  The implementation of this  method should notify
   * all registered <code>ListDataListeners</code> that the contents 
   * have changed.
   *
   * @param anItem set the selected item
   */
  public void setSelectedItem(Object anItem)
  {
    iSelectedObject = anItem;
    // Indices -1, -1 tell combo box listeners that the selection changed rather than the list.
    fireContentsChanged(this, -1, -1);
  }
 
  /**
   * Returns true if the list contains this object
   */
  public boolean contains(Object anItem)
  {
    // A null item is never reported as contained.
    if (anItem == null)
    {
      return false;
    }
    return iObjects.contains(anItem);
  }


  /**
   * Returns the selected item
   */
  public Object getSelectedItem()
  {
    return iSelectedObject;
  }

  /**
   * Returns the size of  the combo-box
   */
  public int getSize()
  {
    return iObjects.size();
  }

  /**
   * returns an object at position i
   * @param i the position
   */
  public Object getElementAt(int i)
  {
    if ((i >= 0) && (i < iObjects.size()))
    {
      return iObjects.elementAt(i);
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns the index of one of the objects
   * @param anItem the Objects
   */
  public int getIndexOf(Object anItem)
  {
    if (anItem == null)
    {
      return -1;
    }
    return iObjects.indexOf(anItem);
  }


  /**
   * updates the combo-box
   * First, all elements will be removed, then, added and the index of the selected object will be found
   * @param aVector the objects
   * @param aSelected the selected object
   */
  public void update(Object[] aVector, Object aSelected)
  {
    // The selection becomes the first element equal to aSelected, otherwise the first element. It
    // stays null for an empty array.
    iSelectedObject = null;
    iObjects.removeAllElements();
    for (int i = 0; i < aVector.length; i++)
    {
      iObjects.addElement(aVector[i]);
      if ((aSelected != null) && (iSelectedObject == null))
      {
        if (aSelected.equals(aVector[i]))
        {
          iSelectedObject = aSelected;
        }
      }
    }
    if (iSelectedObject == null)
    {
      if (iObjects.size() > 0)
      {
        iSelectedObject = iObjects.elementAt(0);
      }
    }
    // Listeners get one interval-added event covering the whole new list. No event fires for an
    // empty array.
    if (aVector.length > 0)
    {
      fireIntervalAdded(this, 0, aVector.length - 1);
    }
  }

  // INTERNAL STORAGE
  // ================

  // the data
  protected Vector iObjects = new Vector(5);
  Object iSelectedObject;
}
