package com.ralletor.bg.core.server.ui.general;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListModel;
import javax.swing.JViewport;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * A list component that allows filtering and sorting.
 * Use a BG_IFilter to specify anything from simple filtering on object's toString() representation to complex filtering.
 * <br><br>
 * Note that BG_TFilteredList wraps the user model in an internal filtered model; setModel() and setUserModel() both set the user model.
 */
public class BG_TFilteredList<E> extends BG_TList<E>
{
  private FilteredListModel mModelAdapter;
  /**
   * The filter and comparator are stored on the list, not in the adapter, so setUserModel with a
   * new model keeps the current filter and sort order.
   */
  private BG_IFilter<? super E> mFilter;
  private Comparator<? super E> mComparator;
  private boolean mFillsViewportHeight;

  public BG_TFilteredList()
  {
    this(new DefaultListModel());
  }

  public BG_TFilteredList(ListModel<E> aModel)
  {
    setUserModel(aModel);
  }

  /**
   * Routed through setUserModel so the list never shows an unfiltered model directly.
   */
  public void setModel(ListModel<E> aModel)
  {
    setUserModel(aModel);
  }

  public void setUserModel(ListModel<E> aModel)
  {
    // Each call builds a fresh adapter and row mapping. JList.setModel clears the selection.
    if(mModelAdapter!=null) {mModelAdapter.mUserModel.removeListDataListener(mModelAdapter.mDataHandler);}
    mModelAdapter=new FilteredListModel(aModel);
    super.setModel(mModelAdapter);
  }

  public ListModel<E> getUserModel()
  {
    return mModelAdapter.getUserModel();
  }

  public void setFilter(BG_IFilter<? super E> aFilter)
  {
    mModelAdapter.setFilter(aFilter);
  }

  public BG_IFilter<? super E> getFilter()
  {
    return mModelAdapter.getFilter();
  }

  public void setComparator(Comparator<? super E> aComparator)
  {
    mModelAdapter.setComparator(aComparator);
  }

  public Comparator<? super E> getComparator()
  {
    return mModelAdapter.getComparator();
  }

  /**
   * @return the model row corresponding to the view row specified.
   */
  public int convertToModel(int aViewRow)
  {
    // Throws IndexOutOfBoundsException for a row outside the view.
    return mModelAdapter.mRowMapper.get(aViewRow);
  }

  /**
   * @return the view row corresponding to the model row specified.
   * Returns -1 if the model row is filtered out.
   */
  public int convertToView(int aModelRow)
  {
    // Linear search over the view rows.
    return mModelAdapter.mRowMapper.indexOf(aModelRow);
  }

  public void setFillsViewportHeight(boolean aFillsViewportHeight)
  {
    boolean oldValue=mFillsViewportHeight;
    mFillsViewportHeight=aFillsViewportHeight;
    revalidate();
    repaint();
    firePropertyChange("fillsViewportHeight",oldValue,aFillsViewportHeight);
  }

  public boolean getFillsViewportHeight()
  {
    return mFillsViewportHeight;
  }

  public boolean getScrollableTracksViewportHeight()
  {
    if(getFillsViewportHeight())
    {
      // Stretches only while the list is shorter than the viewport, so the empty area below the
      // last row belongs to the list. A taller list scrolls normally.
      return getParent() instanceof JViewport &&  ((JViewport)getParent()).getHeight()>getPreferredSize().height;
    }
    else
    {
      return super.getScrollableTracksViewportHeight();
    }
  }

  protected ListSelectionModel createSelectionModel()
  {
    return new BG_TDefaultListSelectionModel();
  }

  private class FilteredListModel extends AbstractListModel<E>
  {
    private ListModel<E> mUserModel;
    private ListDataHandler mDataHandler;
    /**
     * View row i shows user-model row mRowMapper.get(i). For example, with rows 1 and 3 filtered
     * out of five rows, it holds [0, 2, 4].
     */
    private ArrayList<Integer> mRowMapper;

    public FilteredListModel(ListModel<E> aModel)
    {
      mUserModel=aModel;

      updateRowMapper();
      mDataHandler=new ListDataHandler();
      mUserModel.addListDataListener(mDataHandler);
    }

    public int getSize()
    {
      return mRowMapper.size();
    }

    public E getElementAt(int aRow)
    {
      int modelRow=mRowMapper.get(aRow);
      return mUserModel.getElementAt(modelRow);
    }

    public ListModel<E> getUserModel()
    {
      return mUserModel;
    }

    public void setFilter(BG_IFilter<? super E> aFilter)
    {
      mFilter=aFilter;

      // The selection is saved as model rows before the mapping changes, because the old view rows
      // mean nothing afterwards. The mapping is cleared before the removal event so listeners see
      // an empty model, then rebuilt and announced as one insertion.
      int[] selection=saveSelection();
      int size=mRowMapper.size();

      // Remove all current elements
      mRowMapper.clear();
      if(size>0) {fireIntervalRemoved(this,0,size-1);}

      updateRowMapper();

      // Add the new elements
      if(getSize()>0)  {fireIntervalAdded(this,0,getSize()-1);}

      restoreSelection(selection);
    }

    public BG_IFilter<? super E> getFilter()
    {
      return mFilter;
    }

    public void setComparator(Comparator<? super E> aComparator)
    {
      mComparator=aComparator;

      int[] selection=saveSelection();
      int size=mRowMapper.size();

      // Remove all current elements
      mRowMapper.clear();
      if(size>0) {fireIntervalRemoved(this,0,size-1);}

      updateRowMapper();

      // Add the new elements
      if(getSize()>0)  {fireIntervalAdded(this,0,getSize()-1);}

      restoreSelection(selection);
    }

    public Comparator<? super E> getComparator()
    {
      return mComparator;
    }

    private int[] saveSelection()
    {
      int[] viewSelection=getSelectedIndices();
      int[] modelSelection=new int[viewSelection.length];
      for(int loop=0; loop<viewSelection.length; loop++)
      {
        // Must run while mRowMapper still holds the old mapping.
        modelSelection[loop]=mRowMapper.get(viewSelection[loop]);
      }
      return modelSelection;
    }

    private void restoreSelection(int[] aModelSelection)
    {
      if(aModelSelection.length==0)
      {
        // Do nothing
      }
      else if(aModelSelection.length==1)
      {
        int viewSelection=mRowMapper.indexOf(aModelSelection[0]);
        if(viewSelection!=-1)   {setSelectionInterval(viewSelection,viewSelection);}
        else                    {clearSelection();}
      }
      else // More than one row is selected
      {
        // A reverse lookup from model row to view row, -1 when filtered out, so each selected row
        // is found without a linear search.
        int[] viewModelCache=new int[mUserModel.getSize()];
        for(int loop=0; loop<viewModelCache.length; loop++) {viewModelCache[loop]=-1;}
        for(int loop=0; loop<mRowMapper.size(); loop++)
        {
          viewModelCache[mRowMapper.get(loop)]=loop;
        }

        // Groups the clear and re-add into one adjusting sequence for selection listeners.
        getSelectionModel().setValueIsAdjusting(true);
        try
        {
          clearSelection();
          for(int loop=0; loop<aModelSelection.length; loop++)
          {
            // Skip selected model rows that no longer exist in the user model.
            int modelIndex = aModelSelection[loop];
            if(modelIndex < 0 || modelIndex >= viewModelCache.length)
              continue;
            int viewSelection=viewModelCache[aModelSelection[loop]];
            if(viewSelection!=-1) {addSelectionInterval(viewSelection,viewSelection);}
          }
        }
        finally
        {
          getSelectionModel().setValueIsAdjusting(false);
        }
      }
    }

    private void updateRowMapper()
    {
      // Rebuild the row mapping from the user model
      int size=mUserModel.getSize();
      mRowMapper=new ArrayList<Integer>(size);
      for(int loop=0; loop<size; loop++)
      {
        E element=mUserModel.getElementAt(loop);
        if(mFilter==null || mFilter.include(element))
        {
          mRowMapper.add(loop);
        }
      }

      // Sort the row mapping
      if(mComparator!=null)
      {
        // Sorts model indices by comparing their elements. The sort is stable, so equal elements
        // keep their model order.
        Collections.sort(mRowMapper,new Comparator<Object>()
        {
          public int compare(Object o1,Object o2)
          {
            return mComparator.compare(mUserModel.getElementAt((Integer) o1),mUserModel.getElementAt((Integer) o2));
          }
        });
      }
    }

    private class ListDataHandler implements ListDataListener
    {
      public void intervalAdded(ListDataEvent e)
      {
        // For one inserted row the mapping is rebuilt before converting, because the new row has a
        // view row only in the new mapping.
        if(e.getIndex0()==e.getIndex1())
        {
          // An element gets inserted at the specified index, update the row mapping
          updateRowMapper();

          // Fire a new event according to the type of event.
          int modelRow=e.getIndex0();
          int viewRow=convertToView(modelRow);
          if(viewRow>=0) {fireIntervalAdded(FilteredListModel.this,viewRow,viewRow);}
        }
        else // (e.getIndex0() != e.getIndex1())
        {
          int[] selection=saveSelection();

          // Remove all current elements
          int size=getSize();
          mRowMapper.clear();
          if(size>0) {fireIntervalRemoved(FilteredListModel.this,0,size-1);}

          updateRowMapper();

          // Add the new elements
          if(mRowMapper.size()>0) {fireIntervalAdded(FilteredListModel.this,0,mRowMapper.size()-1);}

          // Shift the selection indices before restoring the selection state, or the restoreSelection will fail!
          int index0=e.getIndex0();
          // Saved model rows at or after index0 move down by the inserted count: inserting rows 2
          // to 4 turns selected row 5 into 8.
          int shift=(e.getIndex1()-index0+1);
          for(int loop=0; loop<selection.length; loop++)
          {
            if(selection[loop]>=index0) {selection[loop]+=shift;}
          }

          restoreSelection(selection);
        }
      }

      public void intervalRemoved(ListDataEvent e)
      {
        if(e.getIndex0()==e.getIndex1())
        {
          // Element is removed at the specified index, find the row index to fire the event for
          int modelRow=e.getIndex0();
          // Converted before the rebuild, because once the row is gone the new mapping has no view
          // row for it.
          int viewRow=convertToView(modelRow);

          // Update the row mapping
          updateRowMapper();

          // Fire a new event according to the type of event.
          if(viewRow>=0)  {fireIntervalRemoved(FilteredListModel.this,viewRow,viewRow);}
        }
        else // (e.getIndex0() != e.getIndex1())
        {
          int[] selection=saveSelection();

          // Remove all current elements
          int size=getSize();
          mRowMapper.clear();
          if(size>0) {fireIntervalRemoved(FilteredListModel.this,0,size-1);}

          updateRowMapper();

          // Add the new elements
          if(mRowMapper.size()>0) {fireIntervalAdded(FilteredListModel.this,0,mRowMapper.size()-1);}

          // Shift the selection indices before restoring the selection state, or the restoreSelection will fail!
          int index0=e.getIndex0();
          int index1=e.getIndex1();
          int shift=(index1-index0+1);
          for(int loop=0; loop<selection.length; loop++)
          {
            // Rows after the removed range shift up, and rows inside it become -1 and are skipped
            // on restore. Removing rows 2 to 4 turns 6 into 3 and drops 3.
            if(selection[loop]>index1)       {selection[loop]-=shift;}
            else if(selection[loop]>=index0) {selection[loop]=-1;}
          }

          restoreSelection(selection);
        }
      }

      public void contentsChanged(ListDataEvent e)
      {
        // A range outside the user model triggers a full rebuild and a full refresh, without
        // restoring the selection.
        if(e.getIndex0()<0 || e.getIndex1()>=mUserModel.getSize())
        {
          updateRowMapper();
          fireContentsChanged(FilteredListModel.this,0,getSize()-1);
        }
        else
        {
          int[] selection=saveSelection();

          if(e.getIndex0()==e.getIndex1())
          {
            // Update only one index when only one row is changed
            int modelRow=e.getIndex0();
            int viewRow=convertToView(modelRow);

            updateRowMapper();
            int viewRow2=convertToView(modelRow);

            // The same view row means the row stayed in place. A different one means the sort or
            // filter moved it, brought it in or took it out, so the whole list is refreshed and
            // the selection restored. A row filtered out both before and after fires nothing.
            if(viewRow==viewRow2) {if(viewRow2!=-1)  {fireContentsChanged(FilteredListModel.this,viewRow2,viewRow2);}}
            else                  {fireContentsChanged(FilteredListModel.this,0,getSize()-1); restoreSelection(selection);}
          }
          else
          {
            // Update all indices when multiple row are changed
            updateRowMapper();
            fireContentsChanged(FilteredListModel.this,0,getSize()-1);
            restoreSelection(selection);
          }
        }
      }
    }
  }
}
