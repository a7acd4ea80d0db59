/*
 * A list model for a GenChooser that loads the current location's resources on a background thread
 * and fills the list on the Swing event thread. validateFileCache cancels any running load, bumps
 * iFetchID, clears the caches and starts a LoadPathsThread. That thread fetches, filters and sorts
 * the resources, then posts DoChangeContents batches that append to iPathCache. Each batch
 * compares its fetch id with iFetchID, so results from an older load are dropped. getFiles and
 * getDirectories split iPathCache lazily into traversable locations and other paths; that split is
 * cleared whenever the contents change.
 */
package com.ralletor.bg.core.server.ui.GenChooser;

import com.ralletor.bg.core.server.ui.general.BG_TStringComparator;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;

public class BasicBranchModel extends AbstractListModel
	implements PropertyChangeListener
{
	private GenChooser iBranchChooser = null;
	/**
	 * The loaded resources in list order. It grows as batches arrive and is null when there is no
	 * current location.
	 */
	private Vector iPathCache = null;
	private BasicBranchModel.LoadPathsThread iLoadPathsThread = null;
	private Vector iPaths = null;
	private Vector iLocations = null;
	/**
	 * Increases with each load. A batch is applied only while its id still matches, which discards
	 * the results of superseded loads.
	 */
	private int iFetchID = 0;

	BasicBranchModel(GenChooser branchChooser)
	{
		this.iBranchChooser = branchChooser;
		validateFileCache();
	}

	public void propertyChange(PropertyChangeEvent event)
	{
		String propertyName = event.getPropertyName();
		// Each of these chooser changes restarts the load from scratch.
		if ((propertyName == "directoryChanged") || (propertyName == "fileViewChanged") || (propertyName == "fileFilterChanged")
				|| (propertyName == "FileHidingChanged") || (propertyName == "fileSelectionChanged"))
		{
			invalidateFileCache();
			validateFileCache();
		}
	}

	public void invalidateFileCache()
	{
		this.iPaths = null;
		this.iLocations = null;
		this.iPathCache = null;
	}

	public Vector getDirectories()
	{
		if (this.iLocations != null) return this.iLocations;
		getFiles();
		return this.iLocations;
	}

	public Vector getFiles()
	{
		// Kept until invalidateFileCache or fireContentsChanged resets it, so both vectors are
		// always rebuilt together.
		if (this.iPaths != null) return this.iPaths;
		this.iPaths = new Vector();
		this.iLocations = new Vector();
		// Locations always begin with an entry named ".." under the current directory, followed by
		// the traversable resources in cache order.
		this.iLocations.addElement(this.iBranchChooser.getFileSystemView().createFileObject(this.iBranchChooser.getCurrentDirectory(), ".."));
		for (int i = 0; i < this.iPathCache.size(); i++)
		{
			IResource resource = (IResource)this.iPathCache.elementAt(i);
			if (this.iBranchChooser.isTraversable(resource))
				this.iLocations.addElement(resource);
			else
				this.iPaths.addElement(resource);
		}
		return this.iPaths;
	}

	public void validateFileCache()
	{
		IResource currentLocation = this.iBranchChooser.getCurrentDirectory();
		// With no current location the model is left empty and no thread is started.
		if (currentLocation == null)
		{
			invalidateFileCache();
			return;
		}
		if (this.iLoadPathsThread != null)
		{
			// The old thread sees this at its next isCanceled check and stops posting. Batches it
			// has already posted are dropped by the fetch id.
			this.iLoadPathsThread.setInterrupted(true);
		}
		this.iFetchID += 1;
		invalidateFileCache();
		// A fresh vector, so batches from the new load append to an empty list.
		this.iPathCache = new Vector(50);
		this.iLoadPathsThread = new BasicBranchModel.LoadPathsThread(currentLocation, this.iFetchID);
		this.iLoadPathsThread.start();
	}

	public void fireContentsChanged()
	{
		// Clearing the split makes getFiles rebuild it from the grown cache on its next call.
		this.iPaths = null;
		this.iLocations = null;
		// Reports the whole cache as changed; with an empty cache the range is 0 to -1.
		fireContentsChanged(this, 0, this.iPathCache.size() - 1);
	}

	public int getSize()
	{
		if (this.iPathCache != null) return this.iPathCache.size();
		return 0;
	}

	public boolean contains(Object object)
	{
		if (this.iPathCache != null) return this.iPathCache.contains(object);
		return false;
	}

	public int indexOf(Object object)
	{
		if (this.iPathCache != null) return this.iPathCache.indexOf(object);
		return 0;
	}

	public Object getElementAt(int index)
	{
		if (this.iPathCache != null) return this.iPathCache.elementAt(index);
		return null;
	}

	public void intervalAdded(ListDataEvent event)
	{
	}

	public void intervalRemoved(ListDataEvent event)
	{
	}

	protected void sort(Vector vector)
	{
		quickSort(vector, 0, vector.size() - 1);
	}

	/**
	 * Partitions around the middle element. i moves right past names that sort before the pivot,
	 * and j moves left past names that sort after it. Out-of-place pairs are swapped until i and j
	 * cross, and then each side is sorted recursively. For example, with b, a, c the pivot is a: b
	 * and a swap, then the range b, c is sorted again, giving a, b, c.
	 */
	private void quickSort(Vector vector, int low, int high)
	{
		int i = low;
		int j = high;
		if (high > low)
		{
			IResource pivot = (IResource)vector.elementAt((low + high) / 2);
			while (i <= j)
			{
				while ((i < high) && (lt((IResource)vector.elementAt(i), pivot))) i++;
				while ((j > low) && (lt(pivot, (IResource)vector.elementAt(j)))) j--;
				if (i <= j)
				{
					swap(vector, i, j);
					i++;
					j--;
				}
			}
			if (low < j) quickSort(vector, low, j);
			if (i < high) quickSort(vector, i, high);
		}
	}

	private void swap(Vector vector, int first, int second)
	{
		Object element = vector.elementAt(first);
		vector.setElementAt(vector.elementAt(second), first);
		vector.setElementAt(element, second);
	}

	protected boolean lt(IResource first, IResource second)
	{
		// Orders by getNameForSorting using the comparator's NATURAL_ORDER.
		String firstName = first.getNameForSorting();
		String secondName = second.getNameForSorting();
		return BG_TStringComparator.NATURAL_ORDER.compare(firstName, secondName) < 0;
	}

	class DoChangeContents implements Runnable
	{
		private Vector iPaths;
		private boolean iDoFire = true;
		private Object iLock = new Object();
		private int iFID;

		public DoChangeContents(Vector paths, int fid)
		{
			this.iPaths = paths;
			this.iFID = fid;
		}

		synchronized void cancel()
		{
			synchronized (this.iLock)
			{
				// Set under iLock, so a batch whose run has not yet started will not add its
				// elements.
				this.iDoFire = false;
			}
		}

		public void run()
		{
			// A different fetch id means validateFileCache has started a newer load, and the batch
			// is skipped entirely.
			if (BasicBranchModel.this.iFetchID == this.iFID)
			{
				synchronized (this.iLock)
				{
					if (this.iDoFire)
					{
						for (int i = 0; i < this.iPaths.size(); i++)
						{
							BasicBranchModel.this.iPathCache.addElement(this.iPaths.elementAt(i));
						}
					}
					// The change event fires even when the batch was cancelled.
					BasicBranchModel.this.fireContentsChanged();
				}
			}
		}
	}

	class LoadPathsThread extends Thread
	{
		IResource iCurrentLocation = null;
		private boolean iInterrupted = false;
		private Object iLock = new Object();
		int iFID;

		public LoadPathsThread(IResource currentLocation, int fid)
		{
			super("Basic L&F IResource Loading Thread");
			this.iCurrentLocation = currentLocation;
			this.iFID = fid;
		}

		public void setInterrupted(boolean interrupted)
		{
			synchronized (this.iLock)
			{
				this.iInterrupted = interrupted;
			}
		}

		public boolean isCanceled()
		{
			synchronized (this.iLock)
			{
				// Reading the flag also resets it, so a single setInterrupted(true) is reported by
				// only one isCanceled call. run returns right after that call.
				if (this.iInterrupted)
				{
					this.iInterrupted = false;
					return true;
				}
				return false;
			}
		}

		public void run()
		{
			Vector runnables = new Vector(10);
			IResourceMgr resourceMgr = BasicBranchModel.this.iBranchChooser.getFileSystemView();
			// Cancellation is checked between each costly step, so a superseded load stops early.
			if (isCanceled()) return;
			IResource[] resources = resourceMgr.getResources(this.iCurrentLocation, BasicBranchModel.this.iBranchChooser.isFileHidingEnabled());
			if (isCanceled()) return;
			Vector accepted = new Vector();
			for (int i = 0; i < resources.length; i++)
			{
				if (BasicBranchModel.this.iBranchChooser.accept(resources[i])) accepted.addElement(resources[i]);
			}
			if (isCanceled()) return;
			BasicBranchModel.this.sort(accepted);
			if (isCanceled()) return;
			Vector locations = new Vector(10);
			Vector paths = new Vector();
			for (int j = 0; j < accepted.size(); j++)
			{
				IResource resource = (IResource)accepted.elementAt(j);
				boolean traversable = BasicBranchModel.this.iBranchChooser.isTraversable(resource);
				// Non-traversable resources are kept only when file selection is enabled;
				// otherwise they are dropped.
				if (traversable) locations.addElement(resource);
				else if ((!traversable)
						&& (BasicBranchModel.this.iBranchChooser.isFileSelectionEnabled())) paths.addElement(resource);
				// hand the locations over in chunks of 10
				if ((locations.size() == 10) || (j == accepted.size() - 1))
				{
					// The last index also triggers a post, so a final chunk of fewer than 10 is
					// sent as well. Each batch gets its own runnable so cancelRunnables can stop
					// those that have not yet run.
					DoChangeContents contents = new DoChangeContents(locations, this.iFID);
					runnables.addElement(contents);
					SwingUtilities.invokeLater(contents);
					locations = new Vector(10);
				}
				if (isCanceled())
				{
					cancelRunnables(runnables);
					return;
				}
			}
			// Paths are posted in one batch after all locations. Since invokeLater runs these in
			// order, every location precedes every path in iPathCache.
			DoChangeContents contents = new DoChangeContents(paths, this.iFID);
			runnables.addElement(contents);
			SwingUtilities.invokeLater(contents);
			if (isCanceled())
			{
				cancelRunnables(runnables);
				return;
			}
		}

		public void cancelRunnables(Vector runnables)
		{
			// Batches that have already run keep their elements; only pending ones stop adding.
			for (int i = 0; i < runnables.size(); i++)
				((BasicBranchModel.DoChangeContents)runnables.elementAt(i)).cancel();
		}
	}
}
