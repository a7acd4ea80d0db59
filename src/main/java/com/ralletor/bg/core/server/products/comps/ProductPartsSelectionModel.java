package com.ralletor.bg.core.server.products.comps;

import com.ralletor.bg.core.server.products.api.IProduct;
import com.ralletor.bg.core.server.products.api.IProductFilter;
import com.ralletor.bg.core.server.products.api.IProductPart;
import com.ralletor.bg.core.server.products.api.ProductEvent;
import com.ralletor.bg.core.server.products.api.ProductEventListener;
import com.ralletor.bg.core.server.products.base.ISelectionSource;
import com.ralletor.bg.core.server.products.base.ProductListChanged;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;

import java.util.HashSet;
import java.util.Observer;
import java.util.Set;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;

/**
 * A ListSelectionModel for the parts of a product, which provides
 * the selected ProductParts as an ISelectionSource.
 */
public abstract class ProductPartsSelectionModel
		extends DefaultListSelectionModel
		implements ProductEventListener,BG_IFreeable, ISelectionSource {

	/**
	 * Set by interrupt() and cleared at the start of every rescan; the loops below check it after
	 * each step.
	 */
	private boolean iInterupted = false;
	private int [] iIndicies;
	private boolean iDirty = true;
	protected ProductPartsModel iProductPartsModel;

	/**
	 * Create an instance of th ProductPartsSelectionModel using
	 * an ProductPartsModel.
	 * @param aProdModel the corresponding ProductPartsModel
	 */
	public ProductPartsSelectionModel(ProductPartsModel aProdModel) {
		super();
		iProductPartsModel = aProdModel;
	}

	/**
	 * Closing the ProductPartsSelectionModel
	 */
	public void close() {
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.general.BG_IFreeable#BGFree()
	 */
	public void BGFree() {
		close();
		iProductPartsModel = null;
	}

	/**
	 * @param aFilter Filter on the corresponding ProductParts.
	 */
	public void setFilter(IProductFilter aFilter) {
		close();
	}
	
	
	/**
	 * Sets the job reference; closes the model.
	 * 
	 * @param aJFRef the JobRefernce
	 */
	public void setJobRef(BG_TJFRef aJFRef) {
		close();
	}

	public void onEvent(ProductEvent aEvent) {
		if (aEvent instanceof ProductListChanged) {

			// Only the overlap of the changed range with the old selection range matters; with no
			// overlap nothing is fired.
			int oldSelectionMinIndex = getMinSelectionIndex();
			int oldSelectionMaxIndex = getMaxSelectionIndex();
			
			int type = ((ProductListChanged) aEvent).getType();
			int index0 = ((ProductListChanged) aEvent).getIndex0();
			int index1 = ((ProductListChanged) aEvent).getIndex1();

			int first = Math.max(index0, oldSelectionMinIndex);
			int last = Math.min(index1, oldSelectionMaxIndex);
			if ((last < first)) {
				return;
			}

			switch (type) {
			case 0:
			case 2: {
				// fire one change event per contiguous run of selected indices
				int min = -1;
				int max = min;

				// Example: selected 3, 4, 5 and 8 in the range fire (3, 5) and then (8, 8).
				for (int i = first; i <= last; i++) {
					if (isSelectedIndex(i)) {
						if (min == -1) {
							max = i;
							min = i;
						} else if (i == max + 1){
							max++;
						} else {
							fireValueChanged(min, max);
							max = i;
							min = i;
						}
					}
				}
				if (min >= 0) {
					fireValueChanged(min, max);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Interrupt the selection acess.
	 * 
	 * @see com.ralletor.bg.core.server.products.base.ISelectionSource#interrupt()
	 */
	public void interrupt() {
		iInterupted = true;
	}

	/**
	 * @see javax.swing.event.ListSelectionListener#valueChanged(ListSelectionEvent)
	 * 
	 */
	protected void fireValueChanged(
		int firstIndex,
		int lastIndex,
		boolean isAdjusting) {
		// fireValueChanged(min, max) in onEvent also ends up here, so every selection change marks
		// the cached array stale.
		super.fireValueChanged(firstIndex, lastIndex, isAdjusting);

		// Invalidate the cached indicies array.
		iDirty = true;
	}

	/**
	 * Returns the array of selected indicies.
	 * If this may consume some time it checks iInterupted
	 * periodically.
	 * 
	 * @return the selected indicies
	 * @throws InterruptedException if interrupted
	 * @see com.ralletor.bg.core.server.products.base.ISelectionSource#getSelectedIndicies()
	 */
	public int[] getSelectedIndicies() throws InterruptedException {

		// Cache the indicies array.
		if (iDirty) {
			int idxmin = getMinSelectionIndex();
			int idxmax = getMaxSelectionIndex();
			// Cleared before the scan so that an interrupt aimed at an earlier call does not abort
			// this one.
			iInterupted = false;

			// First get the selected indicies.
			Vector indVec = new Vector();
			if (idxmin >= 0 && idxmax >= 0) {
				for (int i = idxmin; i <= idxmax; i++) {
					if (isSelectedIndex(i)) {
						indVec.add(Integer.valueOf(i));
					}
					if (iInterupted) {
						// Throwing leaves iDirty true, so the next call rescans from scratch.
						throw new InterruptedException();
					}
				}
			}
			iIndicies = new int[indVec.size()];
			for (int i = 0; i < iIndicies.length; i++) {
				iIndicies[i] = ((Integer) indVec.get(i)).intValue();
				if (iInterupted) {
					throw new InterruptedException();
				}
			}
			iDirty = false;
		}
		// The cached array itself is returned, so all callers share one instance until the next
		// change.
		return iIndicies;
	}

	/**
	 * Returns a vector containing all currently selected
	 * IProductPart objects.
	 * 
	 * @return a Vector containing the selected IProductPart objects
	 * @throws InterruptedException if the operation was interrupted
	 * @see com.ralletor.bg.core.server.products.base.ISelectionSource#getSelection()
	 */
	public Object getSelection() throws InterruptedException {
		// A HashSet drops duplicate parts, so the returned Vector does not follow index order; an
		// empty selection returns null, not an empty Vector.
		Set sel = new HashSet();
		int[] indicies;

		// get the selected indicies.
		indicies = getSelectedIndicies();

		// get the IProductPart Objects from the product
		// at the selected indicies.
		for (int i = 0; i < indicies.length; i++) {
			sel.add((IProductPart) getElementAt(iProductPartsModel.getProduct(),indicies[i]));
			if (iInterupted) {
				throw new InterruptedException();
			}
		}

		// create and return the selection vector.
		if (!sel.isEmpty()) {
			Vector vec = new Vector(sel);
			return vec;
		}
		return null;
	}

	/**
	 * Returns the IProductPart object form the given product at the given index.
	 * 
	 * @param aModel the IProduct
	 * @param aIndex the index
	 * @return the IProductPart
	 */

	private Object getElementAt(IProduct aModel,int aIndex) {
		IProductPart o;
		if (aIndex >= 0 && aModel != null) {
			// The parts are copied into a new Vector on every call; an index past the end throws
			// from elementAt, and a negative index or a null product gives null.
			Vector v = new Vector(aModel.getParts());
			o = (IProductPart)v.elementAt(aIndex);
			return o;
		} else {
			return null;
		}
	}

	/**
	 * Process the selection by calling
	 * aObs.update(null, product) for each selected ProductPart.
	 * 
	 * @param aObs the Observer
	 */
	public void processSelection(final Observer aObs) {
		try {
			// Any exception, including InterruptedException, is only logged; observers already
			// called are not rolled back.
			int indicies[] = getSelectedIndicies();
			Object product = null;

			for (int i = 0; i < indicies.length; i++) {
				product = getElementAt(iProductPartsModel.getProduct(),indicies[i]);
				aObs.update(null, product);
			}

		} catch (Exception e1) {
			ProductLog.error(e1);
		}
	}	
	
}
