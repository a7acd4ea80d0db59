/*
 * Presents the rows of a product query as a sorted, indexable list that loads pages lazily and
 * patches itself from product events. A Worker thread runs the initial load, then drains a single
 * queue that holds both the page requests queued by get and the events forwarded by
 * ProductEventHandler. Query rows live in a sliding window, mDbData, which events never touch.
 * Local creations, changes and deletions are instead recorded in mModr and mUserdata, and realIdx
 * maps each view index through those records to a query row or an inserted product. A change whose
 * position falls outside the cached window waits in mIns or mRem until a fetched page settles it,
 * and each change to the view is posted as a ProductListChanged event on the Swing event thread.
 */
package com.ralletor.bg.core.server.products.bs.base;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.products.api.ProductEvent;
import com.ralletor.bg.core.server.products.api.ProductEventListener;
import com.ralletor.bg.core.server.products.base.IProductList;
import com.ralletor.bg.core.server.products.base.IProductListObserver;
import com.ralletor.bg.core.server.products.base.ProductListChanged;
import com.ralletor.bg.core.server.products.bs.bgmware.RPCException;
import com.ralletor.bg.core.server.products.bs.entity.Part;
import com.ralletor.bg.core.server.products.bs.entity.Product;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.products.bs.entity.ProductUsage;
import com.ralletor.bg.core.server.products.bs.event.PartModified;
import com.ralletor.bg.core.server.products.bs.event.PartStatusModified;
import com.ralletor.bg.core.server.products.bs.event.ProductCreated;
import com.ralletor.bg.core.server.products.bs.event.ProductLinked;
import com.ralletor.bg.core.server.products.bs.event.ProductModified;
import com.ralletor.bg.core.server.products.bs.event.ProductPartCreated;
import com.ralletor.bg.core.server.products.bs.event.ProductPartModified;
import com.ralletor.bg.core.server.products.bs.event.ProductPartRemoved;
import com.ralletor.bg.core.server.products.bs.event.ProductRemoved;
import com.ralletor.bg.core.server.products.bs.event.ProductUnlinked;
import com.ralletor.bg.core.server.products.bs.event.ProductUsageModified;
import com.ralletor.bg.core.server.products.bs.session.ProductException;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.products.bs.session.ProductQuery;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProductList implements IProductList {
	private static Logger logger = LoggerFactory.getLogger(ProductList.class.getName());
	/**
	 * Page requests far from the newest request are skipped unless the system property
	 * SKIP_PRODUCTLIST_OPTIMIZATION is true.
	 */
	private static final boolean OPTIMIZE = !(Boolean.getBoolean("SKIP_PRODUCTLIST_OPTIMIZATION"));

	private static final int DEFAULT_PAGE_SIZE = 10;
	private static final int DEFAULT_MAX_PAGES = 20;
	private static final int DEFAULT_MAX_SELECTION = 10;	// max nr of table rows to be selected

	private static final int FLAGS = 79;

	private BSProducts mContext;
	private ProductFilter mFilter;
	private ProductFilterCli mFilterCli;
	private IProductListObserver mObserver;
	private String mJobId;
	private int mFlags;

	private int mMaxSelection;	// max nr of table rows to be selected

	private ProductEventHandler mProductEventHandler;
	private Worker mWorker;

	/**
	 * Cached window of query rows in query order, starting at row mDbOffset; only the initial load
	 * and fetchIndex change it.
	 */
	private List<Product> mDbData;
	private int mDbOffset = 0;
	/**
	 * Row count of the query result as loaded.
	 */
	private int mDbSize = 0;
	/**
	 * Ids of cached query rows hidden by a removal entry; findInDb skips them.
	 */
	private HashSet<String> mDbRem;
	private List<String> mRem;		// removed products, position in the cached data not yet known
	private List<Product> mIns;		// inserted products, position in the cached data not yet known
	/**
	 * Products inserted by events, in filter sort order, matching the insertion entries of mModr
	 * one to one and in the same order.
	 */
	private List<Product> mUserdata;

	/**
	 * A removal of query row r is stored as -(r + 1), and an insertion before row p is stored as
	 * p.
	 */
	private ArrayList<Integer> mModr;	// sorted modification positions: negative for removals, non-negative for insertions
	/**
	 * Net number of rows added (positive) or removed by events; size() adds it to mDbSize.
	 */
	private int mDbDiff = 0;

	private int mPageSize;
	private int mMaxPages;
	private int mWindowSize;

	public ProductList(BSProducts products, ProductFilter filter, IProductListObserver observer) {
		this(products, filter, observer, true, DEFAULT_PAGE_SIZE, DEFAULT_MAX_PAGES, DEFAULT_MAX_SELECTION);
	}

	/**
	 * Builds all caches before starting the Worker, which begins the initial load at once. With
	 * start false no event listener is registered, so the list shows the load result without live
	 * updates.
	 */
	private ProductList(BSProducts products, ProductFilter filter, IProductListObserver observer, boolean start, int pageSize, int maxPages, int maxSelection) {
		mObserver = observer;
		mContext = products;

		mJobId = filter.getJid();

		mPageSize = pageSize;
		mMaxPages = maxPages;
		// Half the maximum number of cached rows; the defaults give 0.5 * 20 * 10 = 100 rows on
		// either side of the newest request.
		mWindowSize = (int) (0.5 * mMaxPages * mPageSize);

		mFilter = filter;

		mMaxSelection = maxSelection;

		// mFlags is passed to loadProduct and to every query page read; value 2 is added for a job
		// restriction, and dup tests it.
		mFlags = FLAGS;
		if (mFilter.hasJobRestriction()) {
			mFlags |= 2;
		}
		mFilterCli = new ProductFilterCli(products, mFilter);

		mModr = new ArrayList<Integer>();
		mDbData = new ArrayList<Product>();
		mUserdata = new ArrayList<Product>();
		mDbRem = new HashSet<String>();
		mRem = new LinkedList<String>();
		mIns = new LinkedList<Product>();
		mProductEventHandler = new ProductEventHandler();
		mWorker = new Worker();
		if (start) {
			products.addEventListener(mProductEventHandler);
		}
		mWorker.start();
	}

	public ProductList(BSProducts products, ProductFilter filter) {
		this(products, filter, true, DEFAULT_PAGE_SIZE, DEFAULT_MAX_PAGES);
	}

	public ProductList(BSProducts products, ProductFilter filter, boolean start) {
		this(products, filter, null, start, DEFAULT_PAGE_SIZE, DEFAULT_MAX_PAGES, DEFAULT_MAX_SELECTION);
	}

	public ProductList(BSProducts products, ProductFilter filter, boolean start, int pageSize, int maxPages) {
		this(products, filter, null, start, pageSize, maxPages, DEFAULT_MAX_SELECTION);
	}

	/**
	 * Blocks until the initial load has finished or failed.
	 */
	public void waitUntilInitialized() throws InterruptedException {
		mWorker.waitUntilInitialized();
	}

	public void waitUntilIdle() {
		mWorker.waitUntilIdle();
	}

	@Override
	public synchronized Product get(int idx) {
		if ((idx < 0) || (idx >= size())) {
			throw new ArrayIndexOutOfBoundsException("index: " + idx + " length: " + size());
		}
		int dbIdx = realIdx(idx);
		if (dbIdx < 0) {
			return mUserdata.get(-(dbIdx + 1));
		}

		if (contains(dbIdx)) {
			return mDbData.get(dbIdx - mDbOffset);
		}
		logger.debug("index {} (dbindex {}) is not cached, queueing request", idx, dbIdx);
		mWorker.enqueue(dbIdx);
		return null;
	}

	@Override
	public synchronized void iterateProducts(int[] selectedRows, Observer p) {
		if (logger.isDebugEnabled()) {
			logger.debug("iterateProducts({})", Arrays.toString(selectedRows));
		}
		if ((selectedRows == null) || (selectedRows.length <= 0)) {
			return;
		}

		List<Integer> fetch = new ArrayList<Integer>();

		for (int idx : selectedRows) {
			if ((idx < 0) || (idx >= size())) {
				throw new ArrayIndexOutOfBoundsException("index: " + idx + " length: " + size());
			}
			idx = realIdx(idx);
			if (idx < 0) {
				p.update(null, mUserdata.get(-(idx + 1)));
			} else if (contains(idx)) {
				p.update(null, mDbData.get(idx - mDbOffset));
			} else {
				fetch.add(idx);
			}
		}
		if (!fetch.isEmpty()) {
			fetchProducts(fetch, p);
		}
	}

	@Override
	public synchronized Set<Product> getProducts(int[] selectedRows) {
		if (logger.isDebugEnabled()) {
			logger.debug("getProducts({})", Arrays.toString(selectedRows));
		}
		Set<Product> ret = null;
		if ((selectedRows != null) && (selectedRows.length > 0)) {
			int maxSelection = Math.min(mMaxSelection, selectedRows.length);

			ret = new HashSet<Product>(maxSelection);

			List<Integer> fetch = new ArrayList<Integer>();

			for (int idx : selectedRows) {
				if ((idx < 0) || (idx >= size())) {
					throw new ArrayIndexOutOfBoundsException("index: " + idx + " length: " + size());
				}
				idx = realIdx(idx);
				if (idx < 0) {
					ret.add(mUserdata.get(-(idx + 1)));
					if (ret.size() >= maxSelection) {
						break;
					}
				} else if (contains(idx)) {
					ret.add(mDbData.get(idx - mDbOffset));
					if (ret.size() >= maxSelection) {
						break;
					}
				} else {
					fetch.add(idx);
				}
			}
			if (ret.size() < maxSelection) {
				fetchProducts(fetch, maxSelection, ret);
			}
		}
		return ret;
	}

	@Override
	public synchronized int size() {
		return mDbSize + mDbDiff;
	}

	@Override
	public void close() {
		mContext.removeEventListener(mProductEventHandler);
		mWorker.terminate();
	}

	/**
	 * Sorts the row numbers and groups consecutive ones into runs of at most mPageSize rows, with
	 * one server fetch per run; rows 9, 3, 4, 5 with page size 10 become the runs 3..5 and 9..9.
	 * The last run is fetched after the loop.
	 */
	private void fetchProducts(List<Integer> fetch, Observer p) {
		Collections.sort(fetch);
		int first = -1, last = -1;
		for (Integer i : fetch) {
			if (first < 0) {
				first = i;
				last = first;
			} else if ((i == (last + 1)) && (((last - first) + 1) < mPageSize)) {
				last++;
			} else {
				mWorker.fetchIndices(first, last, p);
				first = i;
				last = first;
			}
		}
		mWorker.fetchIndices(first, last, p);
	}

	/**
	 * Groups rows in the same way, but a run also grows only while ret's size plus the run's span
	 * stays within maxSelection. No further run is fetched once ret holds maxSelection products.
	 */
	private void fetchProducts(List<Integer> fetch, int maxSelection, Set<Product> ret) {
		Collections.sort(fetch);
		int first = -1, last = -1;
		for (Integer i : fetch) {
			if (first < 0) {
				first = i;
				last = first;
			} else if ((i == (last + 1)) && (((ret.size() + last) - first) <= maxSelection) && (((last - first) + 1) < mPageSize)) {
				last++;
			} else {
				mWorker.fetchIndices(first, last, ret, maxSelection);
				first = i;
				last = first;
			}
			if (ret.size() >= maxSelection) {
				break;
			}
		}
		if (ret.size() < maxSelection) {
			mWorker.fetchIndices(first, last, ret, maxSelection);
		}
	}

	/*
	 * Private Stuff, no API stuff from here.
	 */

	private boolean contains(int idx) {
		// True when a query row number lies inside the cached window [mDbOffset, mDbOffset +
		// mDbData.size()).
		return ((mDbOffset + mDbData.size()) > idx) && (mDbOffset <= idx);
	}

	/**
	 * Memo of the last realIdx walk: the view index, the mModr position reached, and the insertion
	 * and removal counts up to it. Each change to mModr sets mLastIndex to -1, so stale counts are
	 * not reused.
	 */
	private int mLastIndex = -1;
	private int mLastModrIdx;
	private int mLastModrIns;
	private int mLastModrRem;

	/**
	 * Walks the sorted mModr and turns a view index into a query row: each removal at or before
	 * the current estimate pushes it one row further, and each insertion pulls it one row back.
	 * Returns -k when the view index lands on the k-th insertion, which callers read as mUserdata
	 * index k-1. Example: with mModr = [2], view 2 gives -1, view 3 gives row 2 and view 1 gives
	 * row 1; with mModr = [-4] (row 3 removed), view 3 gives row 4.
	 */
	private int realIdx(int idxDb) {
		int idx = 0;
		int modrIns = 0;
		int modrRem = 0;

		// Resume from the memo only for a larger view index, since its counts cover just the
		// entries before the one reached.
		if ((mLastIndex >= 0) && (mLastIndex < idxDb)) {
			idx = mLastModrIdx + 1;
			modrIns = mLastModrIns;
			modrRem = mLastModrRem;
		}
		for (; idx < mModr.size(); idx++) {
			int modr = mModr.get(idx).intValue();
			int modrPos = modr < 0 ? -(modr + 1) : modr;
			if (modrPos > (idxDb + modrRem - modrIns)) {
				break;
			}
			if (modr < 0) {
				modrRem++;
			} else {
				modrIns++;
				// The insertion sits exactly where the view index falls, so the product comes from
				// mUserdata rather than from the query.
				if (((idxDb + modrRem - modrIns) + 1) == modrPos) {
					return -modrIns;
				}
			}
			mLastIndex = idxDb;
			mLastModrIdx = idx;
			mLastModrIns = modrIns;
			mLastModrRem = modrRem;
		}
		return idxDb + modrRem - modrIns;
	}

	/**
	 * Records the removal of query row old and returns the view index the row had: old plus
	 * earlier insertions minus earlier removals. With dry set, nothing changes and only that index
	 * is computed. Example: mModr = [2] and old = 5 give view index 6, and mModr becomes [2, -6].
	 */
	private int addRemoval(int old, boolean dry, String id) {
		int idx = mModr.size();
		int modrIns = 0;
		int modrRem = 0;
		for (int idx2 = 0; idx2 < idx; idx2++) {
			int modr = mModr.get(idx2).intValue();
			// An insertion stored as p lies before row p, so it counts as earlier once old >= p.
			int modrPos = modr < 0 ? -(modr + 1) : modr - 1;
			if (old > modrPos) {
				if (modr < 0) {
					modrRem++;
				} else {
					modrIns++;
				}
			} else {
				idx = idx2;
				break;
			}
		}
		if (!dry) {
			mModr.add(idx, Integer.valueOf(-(old + 1)));
			mDbRem.add(id);
			mLastIndex = -1;
		}

		return (old + modrIns) - modrRem;
	}

	/**
	 * Remembers a removal whose query row is unknown; fetchIndex turns it into a real removal when
	 * a fetched page holds the id. Nothing is kept when the window already covers as many rows as
	 * the query has.
	 */
	private void addUnresolvedRemoval(String id) {
		assert (Thread.holdsLock(this));

		if (mDbSize > mDbData.size()) {
			mRem.add(id);
		}
	}

	/**
	 * Adds p before query row pos. In mUserdata it goes to its sort position, decoded from the
	 * binary search's -(insertion point + 1) result. In mModr it goes after insertions at the same
	 * row but before a removal of that row. Returns its view index: pos plus the inserted products
	 * sorting before it, minus removals of earlier rows; with empty mModr and mUserdata, pos 4
	 * gives 4.
	 */
	private int addInsertion(int pos, Product p) {
		int idx0 = -(mFilterCli.binarySearch(p, mUserdata) + 1);

		int idx = mModr.size();
		int modrIns = 0;
		int modrRem = 0;
		for (int idx2 = 0; idx2 < idx; idx2++) {
			int modr = mModr.get(idx2).intValue();
			int curPos = modr < 0 ? -(modr + 1) : modr;
			if (modr < 0) {
				if (pos > curPos) {
					modrRem++;
				}
			}
			if ((pos < curPos) || ((pos == curPos) && (modr < 0))) {
				idx = idx2;
				break;
			}
		}
		mModr.add(idx, Integer.valueOf(pos));
		mUserdata.add(idx0, p);
		mLastIndex = -1;
		return (pos + idx0) - modrRem;
	}

	/**
	 * Finds the idx0-th insertion entry in mModr, counting the removals passed on the way, removes
	 * it together with mUserdata[idx0], and returns the view index it had. idx0 must be a valid
	 * mUserdata index, since the walk relies on finding that entry. Example: mModr = [-2, 5] and
	 * idx0 0 give 5 + 0 - 1 = 4.
	 */
	private int removeInsertion(int idx0, boolean dry) {
		int remaining = idx0;
		int modrRem = 0;

		int modrCnt = 0;
		while (true) {
			int modr = mModr.get(modrCnt).intValue();
			if (modr < 0) {
				modrRem++;
			} else {
				if (remaining == 0) {
					if (!dry) {
						mUserdata.remove(idx0);
						mModr.remove(modrCnt);
						mLastIndex = -1;
					}
					return modr + idx0 - modrRem;
				}
				remaining--;
			}
			modrCnt++;
		}
	}

	/**
	 * Copies a product and each of its parts, pointing the copied parts at the copy, so event
	 * handlers change the copy and not the cached instance. Usages are copied one by one only when
	 * value 2 is set in mFlags; otherwise the copy is given the original's usage collection.
	 */
	private Product dup(Product p) {
		Product ret = new Product(p);
		for (ProductPart pp : p.getParts()) {
			ProductPart pp2 = new ProductPart(pp);
			pp2.setProduct(ret);
			ret.getParts().add(pp2);
		}
		if ((mFlags & 2) == 0) {
			ret.setProductUsage(p.getProductUsage());
		} else {
			for (ProductUsage pp : p.getProductUsage()) {
				ProductUsage pp2 = new ProductUsage(pp);
				pp2.setProduct(ret);
				ret.getProductUsage().add(pp2);
			}
		}

		return ret;
	}

	private int resolveDbdata(Product p, boolean dry) {
		return resolveProduct(p, mDbData, mDbOffset, mDbSize, dry);
	}

	/**
	 * Finds where p sorts within items, which start at query row offset out of totsize rows, and
	 * returns that index. Returns -1 when the spot is an edge of items next to rows that are not
	 * cached, so the true position is unknown. With dry set, returns -2 when an equally sorting
	 * element is already present.
	 */
	private int resolveProduct(Product p, List<Product> items, int offset, int totsize, boolean dry) {
		int idx2 = mFilterCli.binarySearch(p, items);
		if (idx2 >= 0) {
			/*
			 * an equally sorting element is already cached
			 */
			if (dry) {
				return -2;
			}

			if (((idx2 == 0) && (offset > 0)) || ((idx2 == items.size()) && (((offset + items.size()) < totsize)))) {
				return -1;
			}
			return idx2;
		}
		idx2 = -(idx2 + 1);
		if (((idx2 == 0) && (offset > 0)) || ((idx2 == items.size()) && (((offset + items.size()) < totsize)))) {
			return -1;
		}
		return idx2;
	}

	/**
	 * Looks for the id first among inserted products, then among cached query rows not yet
	 * removed, then among pending insertions. The index of the hit goes in the matching slot of
	 * indices and -1 in the others; the database slot is relative to mDbOffset. Returns the
	 * product found, or null.
	 */
	private Product findProduct(String id, int[] indices) {
		assert (indices.length == 3);
		indices[0] = findInUser(id);
		if (indices[0] < 0) {
			indices[1] = findInDb(id);
		} else {
			indices[1] = -1;
		}
		if ((indices[0] < 0) && (indices[1] < 0)) {
			indices[2] = findInIns(id);
		} else {
			indices[2] = -1;
		}

		if (indices[0] >= 0) {
			return mUserdata.get(indices[0]);
		}
		if (indices[1] >= 0) {
			return mDbData.get(indices[1]);
		}
		if (indices[2] >= 0) {
			return mIns.get(indices[2]);
		}
		return null;
	}

	/**
	 * Ignores products the filter rejects and drops the event when an equally sorting element is
	 * already cached. A known position inside the window becomes an insertion with an insert
	 * event.
	 */
	private void productCreated(Product element) {
		if (mFilterCli.match(element)) {
			int idx0n = resolveDbdata(element, true);
			if (idx0n < 0) {
				if (idx0n == -2) {
					return;
				}
				synchronized (this) {
					mIns.add(element);
					// The position is unknown, so the product waits in mIns, and a row with this
					// id in a later fetched page is removed, leaving the mIns copy to be inserted.
					addUnresolvedRemoval(element.getId());
				}
			} else {
				synchronized (this) {
					idx0n = addInsertion(mDbOffset + idx0n, element);
					fireInserted(idx0n, idx0n);
				}
			}
		}
	}

	/**
	 * An inserted product is dropped and a cached query row gets a removal entry, each with a
	 * remove event at its view index. Otherwise any pending insertion is discarded and the id is
	 * kept as an unresolved removal.
	 */
	private void productRemoved(String id) {
		int[] indices = new int[3];

		findProduct(id, indices);
		if (indices[0] >= 0) {
			synchronized (this) {
				fireRemoved(removeInsertion(indices[0], false));
			}
		} else if (indices[1] >= 0) {
			synchronized (this) {
				fireRemoved(addRemoval(mDbOffset + indices[1], false, id));
			}
		} else {
			synchronized (this) {
				if (indices[2] >= 0) {
					mIns.remove(indices[2]);
				}
				addUnresolvedRemoval(id);
			}
		}
	}

	/**
	 * Replaces a product's old place with its new one. The new position is found before the old
	 * entry is taken out; this works because removals only add to mModr and leave mDbData
	 * unchanged. For a shown product with a known new position, an unchanged view index gives an
	 * update event and any other index a move event; an unknown position gives a remove event and,
	 * if the filter still matches, parks the product in mIns.
	 */
	private void productModified(Product element, int[] indices) {
		boolean match = mFilterCli.match(element);
		int idx0n = -1;
		if (match) {
			idx0n = resolveDbdata(element, false);
		}

		synchronized (this) {
			if (indices[0] >= 0) {
				int idx0e = removeInsertion(indices[0], false);
				if (idx0n < 0) {
					fireRemoved(idx0e);
					if (match) {
						mIns.add(element);
					}
				} else {
					int idx0n2 = addInsertion(mDbOffset + idx0n, element);
					if (idx0e == idx0n2) {
						fireUpdated(idx0e);
					} else {
						fireMoved(idx0e, idx0n2);
					}
				}
			} else if (indices[1] >= 0) {
				int idx0e = addRemoval(mDbOffset + indices[1], false, element.getId());
				if (idx0n < 0) {
					fireRemoved(idx0e);
					if (match) {
						mIns.add(element);
					}
				} else {
					int idx0n2 = addInsertion(mDbOffset + idx0n, element);
					if (idx0e == idx0n2) {
						fireUpdated(idx0e);
					} else {
						fireMoved(idx0e, idx0n2);
					}
				}
			} else {
				if (indices[2] >= 0) {
					mIns.remove(indices[2]);
				} else {
					// Not shown and not pending: an older copy may sit in an uncached page, so its
					// id is marked for removal when that page arrives.
					addUnresolvedRemoval(element.getId());
				}
				if (idx0n < 0) {
					if (match) {
						mIns.add(element);
					}
				} else {
					idx0n = addInsertion(mDbOffset + idx0n, element);
					fireInserted(idx0n, idx0n);
				}
			}
		}
	}

	private void productModified(Product element) {
		int[] indices = new int[3];

		findProduct(element.getId(), indices);
		productModified(element, indices);
	}

	/**
	 * Reloads the product when the link is to this list's job, the list has no job, or the product
	 * is already shown; productModified then places or drops it. Load failures propagate to the
	 * Worker loop.
	 */
	private void productLinked(String id, String jobId) throws Exception {
		int[] indices = new int[3];
		Product p = findProduct(id, indices);
		if (jobId.equals(mFilter.getJid()) || (mFilter.getJid() == null) || (p != null)) {
			productModified(mContext.getProductManager().loadProduct(id, mFlags));
		}
	}

	/**
	 * Unlinking from this list's job removes the product. For another job, the product is reloaded
	 * and re-placed only when the list has no job or already shows it; a product that no longer
	 * exists is ignored.
	 */
	private void productUnlinked(String id, String jobId) throws Exception {
		if (jobId.equals(mFilter.getJid())) {
			productRemoved(id);
		} else {
			int[] indices = new int[3];
			Product p = findProduct(id, indices);
			if ((mFilter.getJid() == null) || (p != null)) {
				p = null;
				try {
					p = mContext.getProductManager().loadProduct(id, mFlags);
				} catch (ProductException.ProductNotFound e) {
					// ignore product has disappeared
				}
				if (p != null) {
					productModified(p);
				}
			}
		}
	}

	private void productUsageModified(ProductUsage element) throws Exception {
		productModified(element.getProduct());
	}

	private boolean doRemoveProductPart(Product e, String id) {
		for (ProductPart pp : e.getParts()) {
			if (pp.getId().equals(id)) {
				e.getParts().remove(pp);
				return true;
			}
		}
		return false;
	}

	private void doAddProductPart(Product e, ProductPart pp) {
		e.getParts().add(pp);
		pp.setProduct(e);
	}

	/**
	 * Adds the new part to a copy of a shown product. If the copy already holds a part with that
	 * id, the event is dropped and the copy discarded. A product that is not shown is loaded only
	 * when the list has no job; otherwise the event is ignored.
	 */
	private void productPartCreated(String id, ProductPart pp) throws Exception {
		int[] indices = new int[3];
		Product p = findProduct(id, indices);
		Product newp = null;

		if (p != null) {
			newp = dup(p);
			if (doRemoveProductPart(newp, pp.getId())) {
				return;
			}
			doAddProductPart(newp, pp);
		} else if (mFilter.getJid() == null) {
			newp = mContext.getProductManager().loadProduct(id, mFlags);
		}

		if (newp != null) {
			productModified(newp, indices);
		}
	}

	/**
	 * Drops the part from a copy of a shown product and ignores the event when the part is absent.
	 * A product that is not shown is loaded, and one that no longer exists is ignored.
	 */
	private void productPartRemoved(String id, String ppid) throws Exception {
		int[] indices = new int[3];
		Product e = findProduct(id, indices);
		Product newe;
		if (e != null) {
			newe = dup(e);
			if (!doRemoveProductPart(newe, ppid)) {
				return;
			}
		} else {
			try {
				newe = mContext.getProductManager().loadProduct(id, mFlags);
			} catch (ProductException.ProductNotFound ex) {
				return; // nothing to do
			}
		}

		productModified(newe, indices);

	}

	/**
	 * Swaps the changed part into a copy of a shown product, or loads the product when it is not
	 * shown, then re-places it through productModified.
	 */
	private void productPartModified(String id, ProductPart newpp) throws Exception {
		int[] indices = new int[3];
		Product p = findProduct(id, indices);
		Product newp;
		if (p != null) {
			newp = dup(p);
			doReplaceProductPart(newp, newpp.getId(), newpp);
		} else {
			newp = mContext.getProductManager().loadProduct(id, mFlags);
		}
		productModified(newp, indices);
	}

	/**
	 * Handles each product part that uses the changed part in turn, each with its own lookup, so
	 * one event can move several products or drop them from the view.
	 */
	private void partModified(List<ProductPart> productParts, Part part) throws Exception {
		for (ProductPart pp : productParts) {
			int[] indices = new int[3];
			Product p = findProduct(pp.getProduct().getId(), indices);
			Product newp;
			if (p != null) {
				newp = dup(p);
				doReplacePart(newp, pp.getId(), part);
			} else {
				newp = mContext.getProductManager().loadProduct(pp.getProduct().getId(), mFlags);
			}
			productModified(newp, indices);
		}

	}

	private void partStatusModified(List<ProductPart> productParts, Part element) throws Exception {
		partModified(productParts, element);
	}

	private void doReplacePart(Product p, String id, Part part) {
		for (ProductPart pp : p.getParts()) {
			if (id.equals(pp.getId())) {
				pp.setPart(part);
			}
		}
	}

	private void doReplaceProductPart(Product p, String id, ProductPart newpp) {
		List<ProductPart> pp = p.getParts();
		for (int i = 0; i < pp.size(); i++) {
			if (id.equals(pp.get(i).getId())) {
				pp.set(i, newpp);
			}
		}
	}

	private int findInDb(String id) {
		if (mDbRem.contains(id)) {
			return -1;
		}

		return findId2(id, mDbData);
	}

	private int findInUser(String id) {
		return findId2(id, mUserdata);
	}

	private int findInIns(String id) {
		return findId2(id, mIns);
	}

	private int findId2(String id, List<Product> l) {
		for (int i2 = 0; i2 < l.size(); i2++) {
			if (((l.get(i2))).getId().equals(id)) {
				return i2;
			}
		}
		return -1;
	}

	/**
	 * Requires the list lock. mDbDiff changes at once, so size() matches the index arithmetic
	 * before the event reaches listeners on the Swing thread.
	 */
	private void fireInserted(int start, int end) {
		assert (Thread.holdsLock(this));
		mDbDiff += end - start + 1;
		fireDelayed(new ProductListChanged(this, 1, start, end));
	}

	private void fireRemoved(int n) {
		assert (Thread.holdsLock(this));
		mDbDiff--;
		fireDelayed(new ProductListChanged(this, -1, n, n));
	}

	private void fireUpdated(int n) {
		fireDelayed(new ProductListChanged(this, 0, n, n));
	}

	private void fireMoved(int n1, int n2) {
		fireDelayed(new ProductListChanged(this, 2, n1, n2));
	}

	/**
	 * Posts the event to the Swing event thread, then clears its source after mContext has
	 * dispatched it, so the posted event no longer refers to this list.
	 */
	private void fireDelayed(final ProductEvent inEvent) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				mContext.fireEvent(inEvent);
				inEvent.setSource(null);
			}
		});
	}

	/**
	 * Posts all the events in a single Runnable, so they reach listeners together and in list
	 * order.
	 */
	private void fireDelayed(final Collection<? extends ProductEvent> inEvents) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (ProductEvent pe : inEvents) {
					mContext.fireEvent(pe);
					pe.setSource(null);
				}
			}
		});
	}

	/**
	 * Single daemon thread that owns the server query. After the initial load it handles page
	 * requests and product events one at a time, in queue order. mQueue also serves as the monitor
	 * for waiting on initialization and termination.
	 */
	private class Worker extends Thread {
		private LinkedList<Object> mQueue = new LinkedList<Object>();
		private boolean mTerminate = false;
		private boolean mInitialized = false;
		private ProductQuery mProductQuery;
		/**
		 * Row number of the newest page request, set when it is queued; fetchIndex skips older
		 * requests far from it.
		 */
		private int mLastRequestIndex = 0;

		public Worker() {
			super("ProductListWorker");
			this.setDaemon(true);
		}

		@Override
		public void run() {
			List<Product> products = null;
			int products_sz = 0;
			Exception ex = null;
			try {
				if (!mTerminate) {
					// With a job id, the manager returns every matching product and the whole
					// result is cached at once. Otherwise a server query runs, and only its size
					// is known until pages are fetched.
					if (mJobId != null) {
						products = mContext.getProductManager().listProducts(mFilter);
						products_sz = products.size();
					} else {
						mProductQuery = mContext.getProductQuery();
						if (!mTerminate) {
							long t = System.currentTimeMillis();
							mProductQuery.execute(mFilter);
							logger.debug("Time to execute query:{}", 0.001 * (System.currentTimeMillis() - t));
							products_sz = mProductQuery.size();
							// An empty result is already wholly cached, so the server-side query
							// is released at once while events are still processed.
							if (products_sz == 0) {
								mProductQuery.remove();
								try {
									mContext.removeProductQuery(mProductQuery);
								} catch (Exception e) {
									logger.error("Failed to remove ProductQuery", e);
								}
								mProductQuery = null;
							}
						}
					}
					synchronized (ProductList.this) {
						if (products != null) {
							mDbData.addAll(products);
						}
						mDbSize = products_sz;
						if (products_sz > 0) {
							fireInserted(0, products_sz - 1);
						}
						// fireInserted added products_sz to mDbDiff; resetting it makes size()
						// equal mDbSize, which already counts the loaded rows.
						mDbDiff = 0;
					}
				}
			} catch (Exception e) {
				logger.error("Unable to fetch data", e);
				mTerminate = true;
				ex = e;
			}
			// Initialization is flagged even after a failure, so waitUntilInitialized returns; the
			// observer receives the exception or null.
			synchronized (mQueue) {
				mInitialized = true;
				mQueue.notifyAll();
				final Exception e = ex;
				if (mObserver != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							mObserver.productListInitialized(ProductList.this, e);
						}
					});
				}
			}
			// An interrupt is recorded on the thread and the wait resumes; only mTerminate ends
			// the loop, and it takes precedence over items still queued.
			while (true) {
				Object o = null;
				synchronized (mQueue) {
					while (mQueue.isEmpty() && !mTerminate) {
						try {
							mQueue.wait();
						} catch (InterruptedException outer) {
							Thread.currentThread().interrupt();
						}
					}
					if (mTerminate) {
						break;
					}
					o = mQueue.removeFirst();
				}
				try {
					if (o != null) {
						handle(o);
					}
					// Wakes waitUntilIdle once the queue has drained.
					synchronized (mQueue) {
						if (mQueue.isEmpty()) {
							mQueue.notifyAll();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Only a closed server query ends the Worker and is reported to the observer;
					// other failures are printed and the next item is handled.
					if (mProductQuery != null) {
						if (isBeanClosedException(e)) {
							mTerminate = true;
							mProductQuery = null;
							final Exception ex2 = e;
							if (mObserver != null) {
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										mObserver.productListFailed(ProductList.this, ex2);
									}
								});
							}
						}
					}
				}
			}
			if (mProductQuery != null) {
				mProductQuery.remove();
				try {
					mContext.removeProductQuery(mProductQuery);
				} catch (Exception e) {
					logger.error("Failed to remove ProductQuery", e);
				}
				mProductQuery = null;
			}
		}

		void terminate() {
			synchronized (mQueue) {
				mTerminate = true;
				mQueue.notifyAll();
			}
		}

		/**
		 * Drops items after termination. Each Integer is a query row requested by get and becomes
		 * the centre of the fetch window.
		 */
		void enqueue(Object o) {
			synchronized (mQueue) {
				if (!mTerminate) {
					if (o instanceof Integer) {
						mLastRequestIndex = ((Integer) o).intValue();
					}
					mQueue.add(o);
					mQueue.notifyAll();
				}
			}
		}

		void waitUntilInitialized() throws InterruptedException {
			synchronized (mQueue) {
				while (!mInitialized) {
					mQueue.wait();
				}
			}
		}

		/**
		 * Returns once the queue is empty or the Worker is terminating; the item last taken from
		 * the queue may still be in progress.
		 */
		void waitUntilIdle() {
			synchronized (mQueue) {
				while (!mQueue.isEmpty() && !mTerminate) {
					try {
						mQueue.wait();
					} catch (InterruptedException outer) {
						Thread.currentThread().interrupt();
					}
				}
			}
		}

		/**
		 * Runs on the caller's thread with the list lock held, reading rows first..last straight
		 * from the server query without caching them. Rows whose id awaits an unresolved removal
		 * are skipped. Pending insertions that sort within or after the fetched rows are passed as
		 * well; when first is above 0, one that sorts before the first fetched row is left out.
		 */
		void fetchIndices(int first, int last, Observer p) {
			assert (Thread.holdsLock(ProductList.this));

			logger.debug("fetching {} to {}", first, last);

			List<Product> items = mProductQuery.list(first, last - first + 1, mFlags);

			for (int idx2 = 0; idx2 < items.size(); idx2++) {
				Product prod = items.get(idx2);

				if (!mRem.contains(prod.getId()))
				{
					p.update(null, prod);
				}
			}
			for (Product prod : mIns) {
				if (resolveProduct(prod, items, first, items.size(), false) >= 0) {
					p.update(null, prod);
				}
			}
		}

		/**
		 * Works like the observer variant, but collects into ret and stops adding pending
		 * insertions once ret holds max products.
		 */
		void fetchIndices(int first, int last, Set<Product> ret, int max) {
			assert (Thread.holdsLock(ProductList.this));

			logger.debug("fetching {} to {}", first, last);

			List<Product> items = mProductQuery.list(first, last - first + 1, mFlags);

			for (int idx2 = 0; idx2 < items.size(); idx2++) {
				Product prod = items.get(idx2);

				if (!mRem.contains(prod.getId()))
				{
					ret.add(prod);
				}
			}
			if (ret.size() >= max) {
				return;
			}
			for (Product prod : mIns) {
				if (resolveProduct(prod, items, first, items.size(), false) < 0) {
					continue;
				}
				ret.add(prod);
				if (ret.size() >= max) {
					break;
				}
			}
		}

		/**
		 * Loads the page holding query row idxDb into the cached window and settles the pending
		 * removals and insertions it reveals. The server read happens before the list lock is
		 * taken.
		 */
		void fetchIndex(int idxDb) {
			if (OPTIMIZE) {
				// With the defaults mWindowSize is 100, so after a request for row 500 a
				// still-queued request for row 350 is skipped, while one for row 420 is fetched.
				if ((idxDb < (mLastRequestIndex - mWindowSize)) || (idxDb > (mLastRequestIndex + mWindowSize))) {
					if (logger.isDebugEnabled()) {
						if (!contains(idxDb)) {
							logger.debug("Skipping non-interesting fetch request:{}", idxDb);
						}
					}
					return; /* request lies outside the window around the last request */
				}
			}
			if (contains(idxDb)) {
				return;
			}

			// Page-aligned start: row 37 with page size 10 fetches rows 30..39.
			int first = (idxDb / mPageSize) * mPageSize;
			logger.debug("fetching page at offset {}", first);
			long t = System.currentTimeMillis();
			List<Product> items = mProductQuery.list(first, mPageSize, mFlags);
			logger.debug("Fetch time:{}", 0.001 * (System.currentTimeMillis() - t));
			synchronized (ProductList.this) {
				/*
				 * two things: see if some REMOVES must be fired. Next, see if the fetched data must be inserted in front or back of the DbData.
				 */
				for (int idx2 = 0; idx2 < items.size(); idx2++) {
					Product prod = items.get(idx2);
					// A fetched id awaiting an unresolved removal now has a known row, so it
					// becomes a real removal with its event.
					if (mRem.remove(prod.getId())) {
						/*
						 * fire remove event for this one...
						 */
						int idx0d = addRemoval(first + idx2, false, prod.getId());
						fireRemoved(idx0d);
					}
				}
				// The page directly precedes the window, so it is prepended and at most mMaxPages
				// - 1 old pages are kept. For example, 200 cached rows at offset 100 plus page 90
				// give 200 rows at offset 90.
				if (first == (mDbOffset - mPageSize)) {
					ArrayList<Product> lnew = new ArrayList<Product>(items);
					lnew.addAll(mDbData.subList(0, Math.min(mDbData.size(), (mMaxPages - 1) * mPageSize)));
					mDbOffset = first;
					mDbData = lnew;
				} else if (first == (mDbOffset + mDbData.size())) {
					if ((mDbData.size() + items.size()) > (mMaxPages * mPageSize)) {
						mDbData = new ArrayList<Product>(mDbData.subList(mPageSize, mDbData.size()));
						mDbData.addAll(items);
						mDbOffset += mPageSize;
					} else {
						mDbData.addAll(items);
					}
				} else {
					// A page not adjacent to the window replaces the window entirely.
					mDbOffset = first;
					mDbData = items;
				}
				// The new window may now cover the sort position of parked products; those become
				// insertions with insert events.
				for (Iterator<Product> it = mIns.iterator(); it.hasNext();) {
					Product prod = it.next();
					int idx0 = resolveDbdata(prod, false);
					if (idx0 >= 0) {
						idx0 = addInsertion(mDbOffset + idx0, prod);
						fireInserted(idx0, idx0);
						it.remove();
					}
				}
				// Reports each fetched row still present as updated, letting callers that received
				// null from get read it. The dry addRemoval only computes each row's view index,
				// and merge joins neighbouring indices into ranges.
				ArrayList<ProductListChanged> events = new ArrayList<ProductListChanged>();
				for (int idx2 = 0; idx2 < items.size(); idx2++) {
					Product prod = items.get(idx2);
					String id = prod.getId();
					if (!mDbRem.contains(id)) {
						int idx0d = addRemoval(first + idx2, true, id);
						merge(events, idx0d);
					}
				}
				fireDelayed(events);
			}

			// Once the window holds every query row, the server query is no longer needed and is
			// released.
			if (mDbData.size() == mDbSize) {
				mProductQuery.remove();
				try {
					mContext.removeProductQuery(mProductQuery);
				} catch (Exception e) {
					logger.error("Failed to remove ProductQuery", e);
				}
				mProductQuery = null;
			}
		}

		/**
		 * Example: view indices 5, 6, 7 and 10 give the update ranges 5..7 and 10..10.
		 */
		void merge(List<ProductListChanged> l, int n) {
			/*
			 * extend the last change event when n directly follows its range
			 */
			if (!l.isEmpty() && (l.get(l.size() - 1).getIndex1() == (n - 1))) {
				l.set(l.size() - 1, new ProductListChanged(ProductList.this, 0, l.get(l.size() - 1).getIndex0(), n));
			} else {
				l.add(new ProductListChanged(ProductList.this, 0, n, n));
			}
		}

		/**
		 * Dispatches a queued item by type: an Integer is a page request, and each event type goes
		 * to its handler; other objects are ignored.
		 */
		void handle(Object o) throws Exception {
			if (o instanceof Integer) {
				fetchIndex((Integer) o);
			} else if (o instanceof ProductPartCreated) {
				final ProductPartCreated pp = (ProductPartCreated) o;
				productPartCreated(pp.element.getProduct().getId(), pp.element);
			} else if (o instanceof ProductPartRemoved) {
				final ProductPartRemoved pp = (ProductPartRemoved) o;
				productPartRemoved(pp.id, pp.partId);
			} else if (o instanceof ProductPartModified) {
				final ProductPartModified ppm = (ProductPartModified) o;
				productPartModified(ppm.element.getProduct().getId(), ppm.element);
			} else if (o instanceof PartModified) {
				final PartModified cct = (PartModified) o;
				partModified(cct.productparts, cct.element);
			} else if (o instanceof ProductModified) {
				final ProductModified je = (ProductModified) o;
				productModified(je.element);
			} else if (o instanceof ProductCreated) {
				final Product p = ((ProductCreated) o).element;
				productCreated(p);
			} else if (o instanceof ProductRemoved) {
				final ProductRemoved pr = (ProductRemoved) o;
				productRemoved(pr.id);
			} else if (o instanceof PartStatusModified) {
				final PartStatusModified psm = (PartStatusModified) o;
				partStatusModified(psm.productparts, psm.element);
			} else if (o instanceof ProductLinked) {
				final ProductLinked pl = (ProductLinked) o;
				productLinked(pl.id, pl.jid);
			} else if (o instanceof ProductUnlinked) {
				final ProductUnlinked pu = (ProductUnlinked) o;
				productUnlinked(pu.id, pu.jid);
			} else if (o instanceof ProductUsageModified) {
				productUsageModified(((ProductUsageModified) o).element);
			}
		}

		/**
		 * Recognises a closed server query: an RPCException whose cause is a BG_EException
		 * reporting the subclass name IllegalStateException.
		 */
		private boolean isBeanClosedException(Exception e1) {
			if (!(e1 instanceof RPCException)) {
				return false;
			}
			Throwable e = e1.getCause();
			if (!(e instanceof BG_EException)) {
				return false;
			}
			BG_EException e2 = (BG_EException) e;
			return "IllegalStateException".equals(e2.GetSubClassName());
		}
	}

	/**
	 * Forwards each product event to the Worker queue, so handling runs on the Worker thread in
	 * arrival order rather than on the thread that fired the event.
	 */
	private class ProductEventHandler implements ProductEventListener {
		@Override
		public void onEvent(ProductEvent event) {
			mWorker.enqueue(event);
		}
	}
}
