/*
 * Keeps the latest selection reported by each ISelectionSource and notifies listeners about the
 * selection of the active source. set records the active source, converts its getSelection result
 * into an array of Vectors stored for that source, and fires an event carrying a copy of that
 * array. The previous source is remembered, so getSource can fall back to it when the active
 * source is set to null. The map is read and written only inside blocks synchronized on the map
 * itself.
 */
package com.ralletor.bg.core.server.products.ui;

import com.ralletor.bg.core.server.products.base.ISelectionSource;
import com.ralletor.bg.core.server.products.base.ProductLog;

import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

public class Selection
{
    /**
     * One entry per source. An entry is replaced on each set for that source and never removed, so
     * the selections of inactive sources remain stored.
     */
    private Map<ISelectionSource, Vector<Object>[]> iSelectedElements = new Hashtable<ISelectionSource, Vector<Object>[]>();
    
    private ISelectionSource iSelectionSource;
    private ISelectionSource iOldSelectionSource;

    private HashSet<P_SelectionListener> iSelectionListeners = new HashSet<P_SelectionListener>();

    public ISelectionSource getSource()
    {
        // For example, after set(table, ...) then set(null, ...), the old source is table and the
        // current one is null, so table is returned. A second set(null, ...) makes both null.
        return iSelectionSource != null ? iSelectionSource : iOldSelectionSource;
    }
    
    @SuppressWarnings("unchecked")
    public void set(ISelectionSource source, boolean pFireEvent)
    {
        iOldSelectionSource = iSelectionSource;
        iSelectionSource = source;
        
        // With the flag false, the source's selection is not re-read. Listeners are still
        // notified, with whatever was last stored for the now active source, or with a null array
        // if nothing was stored.
        if(!pFireEvent)
        {
            fireSelectionChanged();
            return;
        }
        
        try
        {
            // A null source reaches this line only with the flag true; the NullPointerException is
            // logged by the catch, and the source fields have already changed.
            Object selection = source.getSelection();
            
            Vector[] vectors = null;
            // Conversion rules: a Collection[] of length 2 gives two Vectors, a single Collection
            // gives one, null gives an empty array, and any other type throws. The catch logs the
            // error and leaves the stored entry and listeners untouched.
            if (selection instanceof Collection[])
            {
                Collection<Object>[] selectedElements = (Collection[]) selection;
                vectors = new Vector[selectedElements.length];
                for (int i = 0; i < selectedElements.length; i++)
                {
                    vectors[i] = new Vector<Object>(selectedElements[i]);
                }
            }
            else if (selection instanceof Collection)
            {
                Collection c = (Collection) selection;
                vectors = new Vector[1];
                vectors[0] = new Vector(c);
            }
            else if (selection == null)
            {
                vectors = new Vector[0];
            }
            else
            {
                throw new RuntimeException("Selection has wrong type. It has to be Collection or Collection[]."); //$NON-NLS-1$
            }
            synchronized (iSelectedElements)
            {
                iSelectedElements.put(source, vectors);
            }

            ProductLog.debug("selection changed: " + this); //$NON-NLS-1$

            fireSelectionChanged();
        }
        catch (Exception e)
        {
            ProductLog.error(e);
        }
    }

    /**
     * Returns the stored array itself for the active source, not a copy. Returns null when there
     * is no source or nothing has been stored for it.
     */
    public Vector<Object>[] getSelectedElements()
    {
        ISelectionSource activeSource = getSource();
        if (activeSource == null)
        {
            return null;
        }
        synchronized (iSelectedElements)
        {
            return iSelectedElements.get(activeSource);
        }
    }
    
    public void addSelectionListener(P_SelectionListener listener)
    {
        iSelectionListeners.add(listener);
    }
    
    public void removeSelectionListener(P_SelectionListener listener)
    {
        iSelectionListeners.remove(listener);
    }

    public void fireSelectionChanged()
    {
        // we use only the current selection here, ignoring other selecting widgets
        Vector[] clonedSelection = null;
        synchronized (iSelectedElements)
        {
            ISelectionSource activeSource = getSource();
            if(activeSource != null && iSelectedElements.containsKey(activeSource))
            {
                Vector[] currentSelection = iSelectedElements.get(activeSource);
                // clone copies only the array; its Vectors are the stored ones. The lock is
                // released before listeners run, so listener code never holds the map lock.
                clonedSelection = currentSelection.clone();
            }
        }
        // clonedSelection stays null when no source is active or none was stored, so listeners
        // receive a null selection.
        P_SelectionEvent event = new P_SelectionEvent(this, clonedSelection);
        for (P_SelectionListener listener : iSelectionListeners)
        {
            listener.selectionChanged(event);
        }
    }
    
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append(" ["); //$NON-NLS-1$
        synchronized (iSelectedElements)
        {
            if (iSelectedElements.size() == 0)
            {
                builder.append("<no selection>"); //$NON-NLS-1$
            }
            else
            {
                for (ISelectionSource key : iSelectedElements.keySet())
                {
                    Vector[] selections = iSelectedElements.get(key);

                    builder.append(key.getClass().getSimpleName());
                    builder.append(":"); //$NON-NLS-1$
                    if (selections.length == 0)
                    {
                        builder.append("<no selection>"); //$NON-NLS-1$
                        continue;
                    }
                    for (int i = 0; i < selections.length; i++)
                    {
                        // A source of class X with one Vector [a, b] appends "X:[a, b]/2". Entries
                        // for several sources follow one another with no separator.
                        builder.append((i > 0 ? "," : "") + selections[i] + "/" + selections[i].size()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

                    }
                }
            }
        }
        builder.append("]; "); //$NON-NLS-1$
        return builder.toString();
    }

    public interface P_SelectionListener
    {
        public void selectionChanged(P_SelectionEvent event);
    }

    /**
     * An inner, non-static class, so each event is created through a Selection;
     * fireSelectionChanged passes that Selection as the source.
     */
    public class P_SelectionEvent
    {
        private Object iSource;
        private Vector<Object>[] iSelection;

        public P_SelectionEvent(Object source, Vector<Object>[] selection)
        {
            iSource = source;
            iSelection = selection;
        }

        public Object getSource()
        {
            return iSource;
        }

        public Vector<Object>[] getSelection()
        {
            return iSelection;
        }
    }
}
