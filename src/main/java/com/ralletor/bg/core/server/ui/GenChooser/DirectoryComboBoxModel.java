/*
 * Keeps a combo-box list made of the chooser's sorted roots, with the path of the selected
 * directory spliced in, top-down, below the highest ancestor already in the list. The constructor
 * and a "ResourceMgrChanged" event rebuild the list from the roots. A "directoryChanged" event
 * splices in the chooser's current directory. Each splice first removes the previous path using
 * topIndex and pathCount, so those two fields must always describe the entries inserted last.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

import com.ralletor.bg.core.server.utl.SortVector;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class DirectoryComboBoxModel extends AbstractListModel implements ComboBoxModel, PropertyChangeListener
{
    /**
     * Sorted roots, followed after position topIndex by pathCount spliced path entries in top-down
     * order.
     */
    SortVector directories;
    /**
     * Index of the list entry the spliced path hangs under, or -1 when no path is spliced in.
     */
    int topIndex;
    int pathCount;
    IResource selectedDirectory;
    GenChooser iChooser;

    public DirectoryComboBoxModel(GenChooser genChooser)
    {
        directories = new SortVector(new ResourceCompare());
        topIndex = -1;
        pathCount = 0;
        iChooser = genChooser;
        addRoots();
        if(getFileChooser().getCurrentDirectory() != null)
            addItem(getFileChooser().getCurrentDirectory());
    }

    private GenChooser getFileChooser()
    {
        return iChooser;
    }

    public void propertyChange(PropertyChangeEvent propertyChangeEvent)
    {
        String propertyName = propertyChangeEvent.getPropertyName();
        if(propertyName == "ResourceMgrChanged")
        {
            // Every field is cleared so that the rebuilt list keeps no positions that refer to the
            // old roots.
            directories.removeAllElements();
            topIndex = -1;
            pathCount = 0;
            selectedDirectory = null;
            addRoots();
            if(getFileChooser().getCurrentDirectory() != null)
                addItem(getFileChooser().getCurrentDirectory());
        }
        if(propertyName == "directoryChanged")
        {
            IResource currentDirectory = getFileChooser().getCurrentDirectory();
            if(currentDirectory != null)
                addItem(currentDirectory);
        }
    }

    private void addRoots()
    {
        IResource roots[] = getFileChooser().getFileSystemView().getRoots();
        if(roots == null)
            return;
        for(int i = 0; i < roots.length; i++)
            directories.addElement(roots[i]);
        directories.Sort();
        // Selects the first root after sorting; when getRoots returns null the method returns
        // early and the selection is left as it was.
        setSelectedItem(directories.elementAt(0));
    }

    private void removeSelectedDirectory()
    {
        if(topIndex >= 0)
        {
            // Removes pathCount entries, each time at topIndex + 1, because every removal shifts
            // the next path entry into that slot.
            for(int i = topIndex; i < topIndex + pathCount; i++)
                directories.removeElementAt(topIndex + 1);
        }
        topIndex = -1;
        pathCount = 0;
        selectedDirectory = null;
    }

    private void addItem(IResource directory)
    {
        if(directory == null)
            return;
        if(selectedDirectory != null)
            removeSelectedDirectory();
        IResource current = directory;
        Vector vector = new Vector(10);
        boolean reachedTop = false;
        // Walk up the parent chain until a resource is its own parent
        while(!reachedTop)
        {
            // A later hit overwrites an earlier one, so topIndex ends at the highest ancestor that
            // is already in the list.
            if(directories.contains(current))
                topIndex = directories.indexOf(current);
            IResource parent = getFileChooser().getFileSystemView().getParentDirectory(current);
            if(parent == current)
            {
                reachedTop = true;
                // A top that is not in the list is kept in the path so that it is inserted too, at
                // index 0.
                if(topIndex == -1)
                    vector.addElement(current);
            } else
            {
                vector.addElement(current);
            }
            current = parent;
        }

        pathCount = vector.size();
        if((topIndex < 0) && directories.contains(current))
            topIndex = directories.indexOf(current);
        // Each element goes in at topIndex + 1 and pushes the earlier ones down, so the
        // child-first vector ends up top-down. For example, with roots [A, B] and directory B/x/y,
        // the vector is [y, x] and topIndex is 1, so the list becomes [A, B, x, y].
        for(int i = 0; i < vector.size(); i++)
            directories.insertElementAt(vector.elementAt(i), topIndex + 1);

        setSelectedItem(directory);
    }

    public void setSelectedItem(Object obj)
    {
        selectedDirectory = (IResource)obj;
        // The index range -1, -1 is how Swing combo-box models report that the selection changed,
        // not the list contents.
        fireContentsChanged(this, -1, -1);
    }

    public Object getSelectedItem()
    {
        return selectedDirectory;
    }

    public int getSize()
    {
        return directories.size();
    }

    public Object getElementAt(int i)
    {
        return directories.elementAt(i);
    }
}
