/*
 * Keeps a sorted, lazily paged view of the products matching a filter, and keeps it current as
 * product, part and link events arrive. A worker thread runs the first query, then takes fetch
 * requests and events from one queue in order; it alone replaces the cached window of database
 * rows (dbdata from dbOffset). Changes are not written into that window but recorded in modr, with
 * inserted products kept sorted in userdata, so realIdx can map a visible index either to a
 * database row or to an inserted product, and size() is dbSize plus dbDiff. Products whose place
 * falls outside the cached window wait in ins, and removed ids whose row is not cached wait in
 * rem, until fetchIndex loads the page that settles them. Public reads and the worker's updates
 * synchronize on the list; change notices reach listeners later on the Swing event thread.
 */
package com.ralletor.bg.core.server.products.bs.base;

import com.ralletor.bg.core.server.products.api.ProductEvent;
import com.ralletor.bg.core.server.products.api.ProductEventListener;
import com.ralletor.bg.core.server.products.base.IProductList;
import com.ralletor.bg.core.server.products.base.ProductListChanged;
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
import java.util.Vector;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/**
 * Receives events from the context when the constructor registers it, and hands each one to the
 * worker rather than handling it on the caller's thread.
 */
public class ProductList implements IProductList, ProductEventListener
{
  private static Logger logger = Logger.getLogger(ProductList.class
      .getName());
  /**
   * True unless the system property SKIP_PRODUCTLIST_OPTIMIZATION is set to true; when true,
   * fetchIndex drops requests that lie far from the newest one.
   */
  private static final boolean sOptimize = !Boolean.getBoolean("SKIP_PRODUCTLIST_OPTIMIZATION");
  private static final int sDEFAULT_PAGE_SIZE = 10;
  private static final int sDEFAULT_MAX_PAGES = 20;
  private static final int sDEFAULT_MAX_SELECTION = 10;
  private static final int sFlags = 15;

  private BSProducts context;
  private ProductFilter filter;
  private ProductFilterCli filterCli;
  private String jid;

  /**
   * Flags sent to loadProduct and queryref.list; dup checks bit 2 to decide whether usages are
   * copied one by one.
   */
  private int  iFlags;
  private int  iMaxSelection;

  private Worker worker;

  /**
   * Cached window of database rows in query order, covering db indices dbOffset to dbOffset +
   * dbdata.size() - 1; dbSize is the total row count of the query.
   */
  private List<Product> dbdata;
  private int dbOffset = 0;
  private int dbSize = 0;
  /**
   * Ids of cached database rows already recorded as removals in modr; findInDb ignores them so a
   * removed row is not found again.
   */
  private HashSet<String> dbrem;
  /**
   * Ids of removals that could not be placed because their row was not cached; fetchIndex turns
   * them into removals when the row's page arrives, and fetchIndices skips such rows.
   */
  private List<String> rem;
  /**
   * Matching products whose sorted position lies outside the cached window, so no visible index
   * can be given yet.
   */
  private List<Product> ins;
  /**
   * Inserted products in filter order; realIdx relies on the k-th insertion entry in modr matching
   * userdata[k].
   */
  private List<Product> userdata;
  // sorted list of modifications: n >= 0 is an insertion at db index n,
  // -(n + 1) is a removal of db index n
  private ArrayList<Integer> modr;
  /**
   * Net count of rows inserted minus rows removed by events, kept by fireInserted and fireRemoved.
   */
  private int dbDiff = 0;

  int pageSize;
  int maxPages;
  /**
   * Distance around the newest requested index within which fetchIndex still loads pages: half of
   * maxPages times pageSize, 100 with the defaults.
   */
  private int windowSize;

  /**
   * Resume point for realIdx: the last index scanned, plus the modr position and the insertion and
   * removal counts reached; -1 disables reuse and is set whenever modr changes.
   */
  int lastIndex = -1;
  int lastModrIdx;
  int lastModrIns;
  int lastModrRem;

  /**
   * Uses 10-row pages, a 20-page cache and a 10-product selection limit, and registers for events.
   */
  public ProductList(BSProducts context, ProductFilter filter)
  {
    this(context, filter, true, sDEFAULT_PAGE_SIZE, sDEFAULT_MAX_PAGES);
  }

  public ProductList(BSProducts context, ProductFilter filter, boolean addEventListener,
      int pageSize, int maxPages)
  {
    this(context, filter, addEventListener, pageSize, maxPages, sDEFAULT_MAX_SELECTION);
  }

  /**
   * Builds every structure before starting the worker, since its run method reads filter, dbdata
   * and the counters at once; the listener is registered first, and events arriving early wait in
   * the queue until the first query has been handled.
   */
  public ProductList(BSProducts context, ProductFilter filter, boolean addEventListener,
      int pageSize, int maxPages, int iMaxSelection)
  {
    this.context = context;
    jid = filter.getJid();

    // parameterize page size and page count
    this.pageSize = pageSize;
    this.maxPages = maxPages;
    this.windowSize = (int)(.5 * maxPages * pageSize);

    this.filter = filter;
    // maximum number of products returned by getProducts
    this.iMaxSelection = iMaxSelection;
    iFlags = sFlags;
    // A job restriction sets bit 2 of iFlags, which dup checks.
    if (this.filter.hasJobRestriction())
    {
      iFlags |= 2;
    }

    filterCli = new ProductFilterCli(filter);

    modr = new ArrayList<Integer>();
    dbdata = new ArrayList<Product>();
    userdata = new ArrayList<Product>();
    dbrem = new HashSet<String>();
    rem = new LinkedList<String>();
    ins = new LinkedList<Product>();
    worker = new Worker();

    if (addEventListener)
    {
      context.addEventListener(this);
    }

    worker.start();
  }

  /**
   * Stops event delivery and lets the worker leave its loop, which then releases the query; items
   * still queued are not handled.
   */
  public void close()
  {
    context.removeEventListener(this);
    worker.terminate();
  }

  /**
   * Maps the visible index with realIdx: a negative result selects an inserted product, a cached
   * db index returns its row, and an uncached one queues a page fetch and returns null; the worker
   * later fires an update for the loaded rows, so the caller can ask again. Indices outside 0 to
   * size() - 1 throw.
   */
  public synchronized Product get(int index)
  {
    if ((index >= 0) && (index < size()))
    {
      int realIdx = realIdx(index);
      if (realIdx < 0)
      {
        return userdata.get(-(realIdx + 1));
      }
      else if (contains(realIdx))
      {
        return dbdata.get(realIdx - dbOffset);
      }
      else
      {
        logger.debug("index " + index + " (dbindex " + realIdx
            + ") is not cached, queueing request");
        worker.enqueue(Integer.valueOf(realIdx));
      }
    }
    else
    {
      throw new ArrayIndexOutOfBoundsException("index: " + index + " length: " + size());
    }
    return null;
  }

  /**
   * Reports cached products to the observer at once, in the order given, then fetches the uncached
   * ones on the calling thread through the query and reports them as they arrive; observer.update
   * runs while the list's lock is held.
   */
  public synchronized void iterateProducts(int indices[], Observer observer)
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("iterateProducts(" + Arrays.toString(indices) + ")");
    }

    if ((indices == null) || (indices.length == 0))
    {
      return;
    }

    List<Integer> queue = new ArrayList<Integer>();
    for (int index : indices)
    {
      if ((index >= 0) && (index < size()))
      {
        int realIdx = realIdx(index);
        if (realIdx < 0)
        {
          observer.update(null, userdata.get(-(realIdx + 1)));
        }
        else if (contains(realIdx))
        {
          observer.update(null, dbdata.get(realIdx - dbOffset));
        }
        else
        {
          queue.add(Integer.valueOf(realIdx));
        }
      }
      else
      {
        throw new ArrayIndexOutOfBoundsException("index: " + index + " length: " + size());
      }
    }
    if (queue.size() > 0)
    {
      fetchProducts(queue, observer);
    }
  }

  /**
   * Collects at most min(iMaxSelection, indices.length) distinct products and stops once that many
   * are found; uncached rows are fetched synchronously as in iterateProducts. Returns null for a
   * null or empty array and throws on an out-of-range index.
   */
  public synchronized Set<Product> getProducts(int indices[])
  {
    if (logger.isDebugEnabled())
    {
      logger.debug("getProducts(" + Arrays.toString(indices) + ")");
    }

    if ((indices == null) || (indices.length == 0))
    {
      return null;
    }

    // With the default limit of 10 and 25 indices, collection stops after 10 products.
    int releaseAfter = Math.min(iMaxSelection, indices.length);
    Set<Product> rslt = new HashSet<Product>(releaseAfter);
    List<Integer> queue = new ArrayList<Integer>();
    for (int index : indices)
    {
      if ((index >= 0) && (index < size()))
      {
        int realIdx = realIdx(index);
        if (realIdx < 0)
        {
          rslt.add(userdata.get(-(realIdx + 1)));
          if (rslt.size() >= releaseAfter)
          {
            break;
          }
        }
        else if (contains(realIdx))
        {
          rslt.add(dbdata.get(realIdx - dbOffset));
          if (rslt.size() >= releaseAfter)
          {
            break;
          }
        }
        else
        {
          queue.add(Integer.valueOf(realIdx));
        }
      }
      else
      {
        throw new ArrayIndexOutOfBoundsException("index: " + index + " length: " + size());
      }
    }
    // The query is consulted only when the cached rows were not enough.
    if (rslt.size() < releaseAfter)
    {
      fetchProducts(queue, releaseAfter, rslt);
    }
    return rslt;
  }

  /**
   * Sorts the db indices and groups consecutive ones into runs of at most pageSize rows, one query
   * call per run; for example [9, 3, 4, 5] with pageSize 10 fetches 3 to 5, then 9 to 9. The run
   * still open when the loop ends is fetched after it.
   */
  private void fetchProducts(List<Integer> queue, Observer observer)
  {
    Collections.sort(queue);

    int start = -1;
    int end = -1;

    for (Integer iter : queue)
    {
      if (start < 0)
      {
        start = iter.intValue();
        end = start;
      }
      else
      {
        if ((iter.intValue() == end + 1) && (end - start + 1 < pageSize))
        {
          end++;
        }
        else
        {
          worker.fetchIndices(start, end, observer);
          start = iter.intValue();
          end = start;
        }
      }
    }
    worker.fetchIndices(start, end, observer);
  }

  /**
   * Groups the same way, but a run grows only while rslt.size() plus the run's span end - start is
   * at most releaseAfter, and no further run is fetched once rslt holds releaseAfter products.
   */
  private void fetchProducts(List<Integer> queue, int releaseAfter, Set<Product> rslt)
  {
    Collections.sort(queue);

    int start = -1;
    int end = -1;

    for (Integer iter : queue)
    {
      if (start < 0)
      {
        start = iter.intValue();
        end = start;
      }
      else
      {
        if ((iter.intValue() == end + 1) && (rslt.size() + end - start <= releaseAfter)
            && (end - start + 1 < pageSize))
        {
          end++;
        }
        else
        {
          worker.fetchIndices(start, end, rslt, releaseAfter);
          start = iter.intValue();
          end = start;
        }
      }
      if (rslt.size() >= releaseAfter)
      {
        break;
      }
    }
    if (rslt.size() < releaseAfter)
    {
      worker.fetchIndices(start, end, rslt, releaseAfter);
    }
  }

  /**
   * Visible length: total query rows plus the net effect of event insertions and removals.
   */
  public synchronized int size()
  {
    return dbSize + dbDiff;
  }

  /**
   * Runs on the event source's thread; the event is only queued, and the worker handles it after
   * any earlier requests.
   */
  public void onEvent(ProductEvent event)
  {
    worker.enqueue(event);
  }

  /**
   * Blocks until the worker's first query has finished or failed; before that, size() is 0.
   */
  public void initialize() throws InterruptedException
  {
    worker.initialize();
  }
  
  public void waitUntilIdle()
  {
    worker.waitUntilIdle();    
  }

  /**
   * True when db index i lies in the cached window; with dbOffset 30 and 20 cached rows, indices
   * 30 to 49 are contained.
   */
  private boolean contains(int i)
  {
    return ((dbOffset + dbdata.size()) > i) && (dbOffset <= i);
  }

  /**
   * Turns a visible index into a db index, or into -(k + 1) for the k-th inserted product in
   * userdata. It walks modr while each entry's db index is at most index + removals - insertions
   * seen so far; each removal shifts later rows down, each insertion shifts them up, and an
   * insertion landing exactly on the index is returned. Example: modr [5] maps visible 4 to db 4,
   * 5 to -1 (userdata[0]) and 6 to db 5; modr [-4] (db row 3 removed) maps 3 to db 4.
   */
  private int realIdx(int index)
  {
    // resume from the last scanned position when moving forward
		int idx, widx, ridx;
		// Reuse happens only for a larger index, because any entry consumed for a smaller index is
		// consumed again for a larger one.
		if ((lastIndex >= 0) && (lastIndex < index)) {
		  idx = lastModrIdx + 1;
		  widx = lastModrIns;
		  ridx = lastModrRem;
		} else {
		  idx = 0;
	    widx = 0;
	    ridx = 0;
		}
    for ( ; idx < modr.size(); ++ idx)
    {
      int tmp = modr.get(idx).intValue();
      int m = (tmp < 0) ? -(tmp + 1) : tmp;
      // This entry lies past the row the index reaches, and so do all later entries, since modr is
      // sorted.
      if (m > index + ridx - widx)
      {
        break;
      }
      else if (tmp < 0)
        ridx += 1;
      else
      {
        widx += 1;
        if (index + ridx - widx + 1 == m)
        {
      		return -widx;
        }
      }
  		// Saving after each consumed entry lets the next forward call skip it.
  		lastIndex = index;
      lastModrIdx = idx;
    	lastModrIns = widx;
      lastModrRem = ridx;
    }
    return index + ridx - widx;
  }

  /**
   * Places a removal of db row index in modr after every entry before it and returns the visible
   * index the row had: index plus earlier insertions minus earlier removals. An insertion at db k
   * counts as before the row when index >= k, because it sits in front of db row k. Example: with
   * modr [2], removing db row 5 returns 6 and gives [2, -6]. With dryrun only the visible index is
   * computed, which fetchIndex uses for update events.
   */
  private int addRemoval(int index, boolean dryrun, String id)
  {
    int res, ins, rem;
    int n = modr.size();
    ins = rem = 0;
    for (int idx = 0; idx < n; idx++)
    {
      int tmp = modr.get(idx).intValue();
      int m = (tmp < 0) ? -(tmp + 1) : tmp - 1;
      if (index > m)
      {
        if (tmp < 0)
          rem++;
        else
          ins++;
      }
      else
      {
        n = idx;
        break;
      }
    }
    res = index + ins - rem;
    if (dryrun == false)
    {
      modr.add(n, -(index + 1));
      dbrem.add(id);
      lastIndex = -1;
    }
    return res;
  }

  /**
   * Called with the lock held; when the whole query is cached, the id cannot be in an unloaded
   * row, so nothing needs recording.
   */
  private void addUnresolvedRemoval(String id)
  {
    assert (Thread.holdsLock(this));

    if (dbSize > dbdata.size())
    {
      rem.add(id);
    }
  }

  /**
   * Records product as inserted before db row index and returns its visible index: index plus the
   * insertions sorted ahead of it minus earlier removals. Its place in userdata comes from the
   * filter's binary search; in modr it goes after removals of earlier rows and in front of a
   * removal of the same row. Example: with empty modr and userdata, index 4 gives modr [4] and
   * returns 4; with modr [-2] (db row 1 removed) it gives [-2, 4] and returns 3.
   */
  private int addInsertion(int index, Product product)
  {
    int resolved = -(filterCli.binarySearch(product, userdata) + 1);
    int n = modr.size();

    int rem = 0;
    for (int idx = 0; idx < n; ++idx)
    {
      int tmp = modr.get(idx).intValue();
      int m = (tmp < 0) ? -(tmp + 1) : tmp;
      if ((tmp < 0) && (index > m)) rem += 1;
      if ((index < m) || ((index == m) && (tmp < 0)))
      {
        n = idx;
        break;
      }
    }

    modr.add(n, index);
    userdata.add(resolved, product);
    lastIndex = -1;

    return index + resolved - rem;
  }

  /**
   * Finds the index-th insertion entry in modr, counting the removals passed on the way, and
   * returns the product's visible index: its db index plus index minus those removals. Example:
   * modr [-2, 4] and index 0 return 3. index must be below the number of insertions; without
   * dryrun the product is dropped from userdata and modr.
   */
  private int removeInsertion(int index, boolean dryrun)
  {
    int n = index;
    int rem = 0;
    int idx = 0;
    int res;
    for (;;)
    {
      int tmp = modr.get(idx);
      if (tmp < 0) rem += 1;
      else
      {
        if (n == 0)
        {
          if (dryrun == false)
          {
            userdata.remove(index);
            modr.remove(idx);
            lastIndex = -1;
          }
          res = tmp + index - rem;
          break;
        }
        n -= 1;
      }
      idx += 1;
    }
    return res;
  }

  /**
   * Copies product and each of its parts, pointing every part copy at the new product; usages are
   * copied one by one only when bit 2 of iFlags is set, otherwise the original's usage collection
   * is passed to the copy.
   */
  private Product dup(Product product)
  {
    Product n;
    n = new Product(product);
    for (ProductPart part : product.getParts())
    {
      ProductPart _part = new ProductPart(part);
      _part.setProduct(n);
      n.getParts().add(_part);
    }
    if ((iFlags & 2) == 0)
    {
      n.setProductUsage(product.getProductUsage());
    }
    else
    {
      for (ProductUsage usage : product.getProductUsage())
      {
        ProductUsage _usage = new ProductUsage(usage);
        _usage.setProduct(n);
        n.getProductUsage().add(_usage);
      }
    }
    return n;
  }

  /**
   * Position of product in the cached window, detecting an equal row when asked; see
   * resolveProduct.
   */
  private int resolveDbdata(Product product, boolean detectDupplicate)
  {
    return resolveProduct(product, dbdata, dbOffset, dbSize, detectDupplicate);
  }

  /**
   * Returns the list-local index where product sorts in a window of rows starting at db index
   * offset. It returns -1 when that place is the window's first slot with rows before it, or its
   * end with rows after it, because the product could belong among uncached rows, and -2 for an
   * equal row when duplicates are detected. Example: with a window at offset 20 holding 10 of 100
   * rows, a product sorting before its first row gives -1, and one sorting just after its third
   * row gives 3.
   */
  private int resolveProduct(Product product, List<Product> dbdata, int offset, int dbSize,
      boolean detectDupplicate)
  {
    int res;
    int binarySearch = filterCli.binarySearch(product, dbdata);
    if (binarySearch >= 0)
    {
      if (detectDupplicate)
      {
        res = -2;
      }
      else
      {
        if ((binarySearch == 0) && (offset > 0)
            || (binarySearch == dbdata.size())
                && (offset + dbdata.size() < dbSize))
        {
          res = -1;
        }
        else
        {
          res = binarySearch;
        }
      }
    }
    else
    {
      int ndx = -(binarySearch + 1);
      if ((ndx == 0) && (offset > 0)
          || (ndx == dbdata.size()) && (offset + dbdata.size() < dbSize))
      {
        res = -1;
      }
      else
      {
        res = ndx;
      }
    }
    return res;
  }

  /**
   * Looks up id in userdata, then in the cached db rows not yet removed, then in ins, stopping at
   * the first hit; index receives the position in each list in that order, with -1 where absent or
   * not searched, and the product found, or null, is returned.
   */
  private Product findProduct(String id, int[] index)
  {
    assert (index.length == 3);

    index[0] = findInUser(id);
    if (index[0] < 0)
    {
      index[1] = findInDb(id);
    }
    else
    {
      index[1] = -1;
    }
    if ((index[0] < 0) && (index[1] < 0))
    {
      index[2] = findInIns(id);
    }
    else
    {
      index[2] = -1;
    }

    if (index[0] >= 0)
    {
      return userdata.get(index[0]);
    }
    else if (index[1] >= 0)
    {
      return dbdata.get(index[1]);
    }
    else if (index[2] >= 0)
    {
      return ins.get(index[2]);
    }
    else
    {
      return null;
    }
  }

  /**
   * Ignores products outside the filter and products equal to a cached row; a product whose place
   * is inside the window becomes an insertion, and one outside it is parked in ins.
   */
  private void productCreated(Product product)
  {
    if (filterCli.match(product))
    {
      // resolveDbdata runs before the lock is taken; dbdata, dbOffset and dbSize are only written
      // on the worker thread, which is the thread running here.
      int ndx = resolveDbdata(product, true);
      if (ndx < 0)
      {
        if (ndx == -2)
        {
          return;
        }
        else
        {
          synchronized (this)
          {
            ins.add(product);
            // The new row may also come back from the query when its page is fetched; recording
            // its id in rem makes fetchIndex drop that row, so the product is not shown twice.
            addUnresolvedRemoval(product.getId());
          }
        }
      }
      else
      {
        synchronized (this)
        {
          // Converts the window-local position to a db index before recording it.
          ndx += dbOffset;
          ndx = addInsertion(ndx, product);
          fireInserted(ndx, ndx);
        }
      }
    }
  }

  /**
   * An inserted product is taken out of modr, a cached row gets a removal entry, and any other id
   * is kept for later only if some rows are still uncached.
   */
  private void productRemoved(String id)
  {
    int index[] = new int[3];
    findProduct(id, index);
    if (index[0] >= 0)
    {
      synchronized (this)
      {
        int ndx = removeInsertion(index[0], false);
        fireRemoved(ndx);
      }
    }
    else if (index[1] >= 0)
    {
      synchronized (this)
      {
        int ndx = addRemoval(dbOffset + index[1], false, id);
        fireRemoved(ndx);
      }
    }
    else
    {
      synchronized (this)
      {
        addUnresolvedRemoval(id);
      }
    }
  }

  /**
   * Replaces the product found at index, as filled in by findProduct, with its new state. The old
   * entry is withdrawn first, then the product is inserted where it now sorts. Listeners get an
   * update when the visible index is unchanged, a move when it changed, a removal when the new
   * place is unknown or the product no longer matches, and an insertion when it was not visible
   * before. A matching product with no known place is parked in ins.
   */
  private void productModified(Product product, int index[])
  {
    int dbx = -1;
    boolean match = filterCli.match(product);
    if (match)
    {
      dbx = resolveDbdata(product, false);
    }
    synchronized (this)
    {
      if (index[0] >= 0)
      {
        int ndx = removeInsertion(index[0], false);
        if (dbx < 0)
        {
          fireRemoved(ndx);
          if (match)
          {
            ins.add(product);
          }
        }
        else
        {
          dbx += dbOffset;
          dbx = addInsertion(dbx, product);
          if (ndx == dbx)
          {
            fireUpdated(ndx);
          }
          else
          {
            fireMoved(ndx, dbx);
          }
        }
      }
      else if (index[1] >= 0)
      {
        int ndx = addRemoval(dbOffset + index[1], false, product.getId());
        if (dbx < 0)
        {
          fireRemoved(ndx);
          if (match)
          {
            ins.add(product);
          }
        }
        else
        {
          dbx += dbOffset;
          dbx = addInsertion(dbx, product);
          // The indices match when the row keeps its place, because addInsertion sorts the new
          // entry ahead of the removal of the same row.
          if (ndx == dbx)
          {
            fireUpdated(ndx);
          }
          else
          {
            fireMoved(ndx, dbx);
          }
        }
      }
      else
      {
        // The product was not visible: drop its parked copy, or note an unresolved removal, since
        // its old row might sit in an uncached page.
        if (index[2] >= 0)
        {
          ins.remove(index[2]);
        }
        else
        {
          addUnresolvedRemoval(product.getId());
        }
        if (dbx < 0)
        {
          if (match)
          {
            ins.add(product);
          }
        }
        else
        {
          dbx += dbOffset;
          dbx = addInsertion(dbx, product);
          fireInserted(dbx, dbx);
        }
      }
    }
  }

  /**
   * Locates the product by id and applies its new state.
   */
  private void productModified(Product product) throws Exception
  {
    int[] index = new int[3];
    findProduct(product.getId(), index);
    productModified(product, index);
  }

  /**
   * Reloads and reapplies a product when it was linked to this filter's job, when the filter has
   * no job, or when the list already holds it.
   */
  private void productLinked(String id, String jid) throws Exception
  {
    int[] index = new int[3];
    Product modified = findProduct(id, index);
    if (jid.equals(filter.getJid()) || (filter.getJid() == null) || (modified != null))
    {
      modified = context.getProductManager().loadProduct(id, iFlags);
      productModified(modified);
    }
  }

  /**
   * Unlinking from this filter's job removes the product; otherwise it is reloaded if the filter
   * has no job or the list holds it, and a product no longer found is ignored.
   */
  private void productUnlinked(String id, String jid) throws Exception
  {
    if (jid.equals(filter.getJid()))
    {
      productRemoved(id);
    }
    else
    {
      int[] index = new int[3];
      Product modified = findProduct(id, index);
      if ((filter.getJid() == null) || (modified != null))
      {
        modified = null;
        try
        {
          modified = context.getProductManager().loadProduct(id, iFlags);
        }
        catch (ProductException.ProductNotFound e)
        {
        }
        if (modified != null)
        {
          productModified(modified);
        }
      }
    }
  }

  private void productUsageModified(ProductUsage usage) throws Exception
  {
    productModified(usage.getProduct());
  }

  /**
   * Removes the first part with the given id and reports whether one was found; the method returns
   * right after the removal, so iteration does not continue over the changed list.
   */
  private boolean doRemoveProductPart(Product product, String id)
  {
    List<ProductPart> parts = product.getParts();
    for (ProductPart part : parts)
    {
      if (part.getId().equals(id))
      {
        parts.remove(part);
        return true;
      }
    }
    return false;
  }

  /**
   * Appends part and points it at product.
   */
  private void doAddProductPart(Product product, ProductPart part)
  {
    List<ProductPart> parts = product.getParts();
    parts.add(part);
    part.setProduct(product);
  }

  /**
   * Works on a copy of a known product, which productModified then puts in place of the list's
   * entry. If the copy already has a part with that id, the part is taken out of the copy and the
   * copy is dropped, so nothing changes; otherwise the part is added. An unknown product is
   * loaded, and index then holds only -1, so productModified treats it as not yet visible.
   */
  private void productPartCreated(String productId, ProductPart part) throws Exception
  {
    int[] index = new int[3];
    Product product = findProduct(productId, index);
    if (product != null)
    {
      product = dup(product);
      if (doRemoveProductPart(product, part.getId()))
      {
        return;
      }
      else
      {
        doAddProductPart(product, part);
      }
    }
    else
    {
      product = context.getProductManager().loadProduct(productId, iFlags);
    }
    productModified(product, index);
  }

  /**
   * Applies the removal to a copy; nothing happens if the known product has no such part, or if an
   * unknown product cannot be loaded.
   */
  private void productPartRemoved(String productId, String partId) throws Exception
  {
    int[] index = new int[3];
    Product product = findProduct(productId, index);
    if (product != null)
    {
      product = dup(product);
      if (!doRemoveProductPart(product, partId))
      {
        return;
      }
    }
    else
    {
      try
      {
        product = context.getProductManager().loadProduct(productId, iFlags);
      }
      catch (ProductException.ProductNotFound e)
      {
        return;
      }
    }
    productModified(product, index);
  }

  /**
   * Swaps the part with that id in a copy, or loads an unknown product, then reapplies it.
   */
  private void productPartModified(String productId, ProductPart part) throws Exception
  {
    int[] index = new int[3];
    Product product = findProduct(productId, index);
    if (product != null)
    {
      product = dup(product);
      doReplaceProductPart(product, part.getId(), part);
    }
    else
    {
      product = context.getProductManager().loadProduct(productId, iFlags);
    }
    productModified(product, index);
  }

  /**
   * For each product part that refers to the changed part, reapplies its product with the new part
   * set on a copy, or loads the product when the list does not hold it.
   */
  private void partModified(List<ProductPart> productparts, Part part) throws Exception
  {
    Product modified;
    for (ProductPart productpart : productparts)
    {
      int[] index = new int[3];
      modified = findProduct(productpart.getProduct().getId(), index);
      if (modified != null)
      {
        modified = dup(modified);
        doReplacePart(modified, productpart.getId(), part);
      }
      else
      {
        modified = context.getProductManager().loadProduct(productpart.getProduct().getId(),
            iFlags);
      }
      productModified(modified, index);
    }
  }

  /**
   * A status change is handled like any other part change.
   */
  private void partStatusModified(List<ProductPart> productparts, Part part) throws Exception
  {
    partModified(productparts, part);
  }

  /**
   * Sets part on every product part whose id is partId.
   */
  private void doReplacePart(Product product, String partId, Part part)
  {
    List<ProductPart> parts = product.getParts();
    Iterator<ProductPart> iter = parts.iterator();
    while (iter.hasNext())
    {
      ProductPart next = iter.next();
      if (partId.equals(next.getId()))
      {
        next.setPart(part);
      }
    }
  }

  /**
   * Replaces every entry whose id is partId.
   */
  private void doReplaceProductPart(Product product, String partId, ProductPart part)
  {
    List<ProductPart> parts = product.getParts();
    for (int k = 0; k < parts.size(); ++k)
    {
      if (partId.equals(parts.get(k).getId()))
      {
        parts.set(k, part);
      }
    }
  }

  /**
   * Ids in dbrem count as absent, so a removed cached row is not found.
   */
  private int findInDb(String id)
  {
    if (dbrem.contains(id))
    {
      return -1;
    }
    return findId2(id, dbdata);
  }

  private int findInUser(String id)
  {
    return findId2(id, userdata);
  }

  private int findInIns(String id)
  {
    return findId2(id, ins);
  }

  /**
   * Linear scan by id; returns the first position, or -1.
   */
  private int findId2(String id, List<Product> products)
  {
    for (int k = 0; k < products.size(); ++k)
    {
      Product product = products.get(k);
      if (product.getId().equals(id))
      {
        return k;
      }
    }
    return -1;
  }

  /**
   * Must hold the lock; grows dbDiff by the length of the range, so inserting 5 to 7 adds 3, then
   * posts an insertion notice.
   */
  private void fireInserted(int ifrom, int ito)
  {
    assert (Thread.holdsLock(this));
    dbDiff += (ito - ifrom) + 1;
    fireDelayed(new ProductListChanged(this, 1, ifrom, ito));
  }

  /**
   * Must hold the lock; shrinks dbDiff by one and posts a removal notice.
   */
  private void fireRemoved(int index)
  {
    assert (Thread.holdsLock(this));
    dbDiff -= 1;
    fireDelayed(new ProductListChanged(this, -1, index, index));
  }

  /**
   * Updates and moves do not change size(); they only post a notice.
   */
  private void fireUpdated(int index)
  {
    fireDelayed(new ProductListChanged(this, 0, index, index));
  }

  private void fireMoved(int from, int to)
  {
    fireDelayed(new ProductListChanged(this, 2, from, to));
  }

  /**
   * Listeners are called later on the Swing event thread rather than inside the update that caused
   * the event.
   */
  private void fireDelayed(final ProductEvent event)
  {
    SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          context.fireEvent(event);
          event.setSource(null); // free ref to outer class
        }
      });
  }

  /**
   * Posts the whole batch as one task, so its events reach listeners together and in order.
   */
  private void fireDelayed(final Collection< ? extends ProductEvent> events)
  {
    SwingUtilities.invokeLater(new Runnable()
      {
        public void run()
        {
          for (ProductEvent event : events)
          {
            context.fireEvent(event);
            event.setSource(null); // free ref to outer class
          }
        }
      });
  }

  /**
   * Single background thread that performs the first query, then takes fetch requests (Integer db
   * indices) and product events from queue one at a time; queue is also the monitor for terminate,
   * initialized and waiting callers.
   */
  private class Worker extends Thread
  {
    LinkedList<Object> queue = new LinkedList<Object>();
    boolean terminate;
    boolean initialized = false;
    ProductQuery queryref;
    /**
     * Most recently queued fetch index; fetchIndex skips requests lying more than windowSize away
     * from it.
     */
    private int iLastRequestIndex = 0;

    public Worker()
    {
      super("ProductListWorker");
      // As a daemon, the thread does not keep the JVM alive if close is never called.
      setDaemon(true);
    }

    void terminate()
    {
      synchronized (queue)
      {
        terminate = true;
        queue.notifyAll();
      }
    }

    /**
     * Ignored after terminate. Recording the index at enqueue time lets requests queued earlier be
     * judged against the newest one.
     */
    void enqueue(Object obj)
    {
      synchronized (queue)
      {
        if (!terminate)
        {
          if (obj instanceof Integer)
          {
            iLastRequestIndex = ((Integer)obj).intValue();
          }
          queue.add(obj);
          queue.notifyAll();
        }
      }
    }

    /**
     * Waits on queue until run has set initialized, whether the first query worked or not.
     */
    void initialize() throws InterruptedException
    {
      synchronized (queue)
      {
        while (!initialized)
          queue.wait();
      }
    }
    
    /**
     * Returns once the queue is empty or the worker is stopping; an interrupt is ignored and the
     * wait resumes.
     */
    void waitUntilIdle()
    {
      synchronized (queue)
      {
        while (!queue.isEmpty() && !terminate)
          try
          {
            queue.wait();
          }
          catch (InterruptedException e)
          {
          }
      }
    }

    public void run()
    {
      try
      {
        List<com.ralletor.bg.core.server.products.bs.entity.Product> what = null;
        int count;
        long before;

        // get first page(s)
        if (jid != null)
        {
          // A job-restricted list loads every product at once, so the whole query is cached and
          // dbSize equals dbdata.size(); otherwise a query stays open and rows are fetched page by
          // page.
          what = context.getProductManager().listProducts(filter);
          count = what.size();
        }
        else
        {
          queryref = context.getProductQuery();
          before = System.currentTimeMillis();
          queryref.execute(filter);
          logger.debug("Time to execute query:" + (.001 * (System.currentTimeMillis() - before)));
          count = queryref.size();
          // An empty result keeps the worker running, so products created later are still added.
          if (count == 0)
          {
            logger.debug("Query returned no rows");
          }
        }
        // fireInserted announces rows 0 to dbSize - 1 and adds dbSize to dbDiff, which is reset
        // because dbSize already counts these rows; with 42 rows, size() becomes 42, not 84.
        synchronized (ProductList.this)
        {
          if (what != null)
          {
            dbdata.addAll(what);
          }
          dbSize = count;
          if (dbSize > 0)
          {
            fireInserted(0, dbSize - 1);
          }
          dbDiff = 0;
        }
      }
      catch (Exception e)
      {
        logger.error("Unable to fetch data", e);
        // A failed first query stops the worker; initialized is still set below, so initialize()
        // returns.
        terminate = true;
      }
      // indicate ready to handle requests
      synchronized (queue)
      {
        initialized = true;
        queue.notifyAll();
      }

      // event handling
      while (true)
      {
        Object obj;
        synchronized (queue)
        {
          while (queue.isEmpty() && !terminate)
          {
            try
            {
              queue.wait();
            }
            catch (InterruptedException e)
            {
            }
          }
          // Stops as soon as terminate is set, even with items still queued.
          if (terminate) break;

          obj = queue.removeFirst();
        }
        try
        {
          handle(obj);

          // Wakes waitUntilIdle callers once the last queued item has been handled.
          synchronized (queue)
          {
            if (queue.isEmpty())
            {
              queue.notifyAll();
            }
          }
        }
        catch (Exception e)
        {
          // A failing item is printed and skipped, and the loop goes on with the next one.
          e.printStackTrace();
        }
      }

      // clean up
      if (queryref != null)
      {
        // Releases the open query, if any, when the worker stops.
        queryref.remove();
        try
        {
          context.removeProductQuery(queryref);
        }
        catch (Exception ex)
        {
          logger.error("Failed to remove ProductQuery", ex);
        }
      }
    }

    /**
     * Runs on the caller's thread under the list's lock, reading rows first to last straight from
     * the query without caching them. Rows whose ids wait in rem are skipped, and parked products
     * from ins that sort inside the fetched rows are reported too.
     */
    void fetchIndices(int first, int last, Observer observer)
    {
      assert (Thread.holdsLock(ProductList.this));

      logger.debug("fetching " + first + " to " + last);

      List<com.ralletor.bg.core.server.products.bs.entity.Product> what = queryref.list(first, last
          - first + 1, iFlags);

      for (int k = 0; k < what.size(); ++k)
      {
        final Product product = what.get(k);
        if (rem.contains(product.getId()))
        {
          continue;
        }
        observer.update(null, product);
      }
      for (Product product : ins)
      {
        // The fetched rows are passed as their own window, so only a product sorting before the
        // first of them, when first > 0, is rejected.
        if (resolveProduct(product, what, first, what.size(), false) >= 0)
        {
          observer.update(null, product);
        }
      }
    }

    /**
     * Works like the observer form but collects into rslt; parked products are added only while
     * rslt holds fewer than releaseAfter.
     */
    void fetchIndices(int first, int last, Set<Product> rslt, int releaseAfter)
    {
      assert (Thread.holdsLock(ProductList.this));

      logger.debug("fetching " + first + " to " + last);

      List<com.ralletor.bg.core.server.products.bs.entity.Product> what = queryref.list(first, last
          - first + 1, iFlags);

      for (int k = 0; k < what.size(); ++k)
      {
        final Product product = what.get(k);
        if (rem.contains(product.getId()))
        {
          continue;
        }
        rslt.add(product);
      }

      if (rslt.size() >= releaseAfter)
      {
        return;
      }

      for (Product product : ins)
      {
        if (resolveProduct(product, what, first, what.size(), false) < 0)
        {
          continue;
        }
        rslt.add(product);
        if (rslt.size() >= releaseAfter)
        {
          break;
        }
      }
    }

    /**
     * Loads the page holding db index index into the cached window, unless it is already cached
     * or, with sOptimize on, lies more than windowSize from the newest request. The query is read
     * outside the list's lock; the lock is then taken to settle pending removals, attach the page,
     * place parked products and announce the newly loaded rows.
     */
    void fetchIndex(int index)
    {
      if (sOptimize && ((index < iLastRequestIndex - windowSize) || (index > iLastRequestIndex + windowSize)))
      {
        if (logger.isDebugEnabled() && !contains(index))
        {
          logger.debug("Skipping non-interesting fetch request:" + index);
        }
        return;
      }
      
      if (contains(index)) return;

      // fetch page
      int offset = (index / pageSize) * pageSize;
      // The page starts at index rounded down to a multiple of pageSize: index 37 with pageSize 10
      // fetches rows 30 to 39.
      logger.debug("fetching page at offset " + offset);
      long before = System.currentTimeMillis();
      List<com.ralletor.bg.core.server.products.bs.entity.Product> what = queryref.list(offset,
          pageSize, iFlags);
      long after = System.currentTimeMillis();
      logger.debug("Fetch time:" + (.001 * (after - before)));

      synchronized (ProductList.this)
      {
        // remove
        int ndx;
        for (int k = 0; k < what.size(); ++k)
        {
          Product product = what.get(k);
          // An id removed before its row was cached becomes a real removal, now that the row's db
          // index is known.
          if (rem.remove(product.getId()))
          {
            ndx = addRemoval(offset + k, false, product.getId());
            fireRemoved(ndx);
          }
        }

        // prepend or append the page
        if (offset == dbOffset - pageSize)
        {
          // Page just before the window: the old window keeps at most maxPages - 1 pages, so with
          // the defaults a 200-row window at 100 becomes rows 90 to 279.
          ArrayList<Product> tmp = new ArrayList<Product>(what);
          tmp.addAll(dbdata.subList(0, Math.min(dbdata.size(), (maxPages - 1) * pageSize)));
          dbOffset = offset;
          dbdata = tmp;

        }
        else if (offset == dbOffset + dbdata.size())
        {
          // Page just after the window: when the result would exceed maxPages pages, the first
          // page is dropped, so a 200-row window at 0 plus rows 200 to 209 becomes rows 10 to 209.
          if (dbdata.size() + what.size() > maxPages * pageSize)
          {
            dbdata = new ArrayList<Product>(dbdata.subList(pageSize, dbdata.size()));
            dbdata.addAll(what);
            dbOffset += pageSize;
          }
          else
          {
            dbdata.addAll(what);
          }

        }
        // replace entire page
        else
        {
          // Any other page replaces the window, dropping the rows cached so far.
          dbOffset = offset;
          dbdata = what;
        }

        // The new window may now hold the place of a parked product; those that resolve become
        // insertions and leave ins.
        for (Iterator<Product> iter = ins.iterator(); iter.hasNext();)
        {
          Product product = iter.next();
          ndx = resolveDbdata(product, false);
          if (ndx >= 0)
          {
            ndx += dbOffset;
            ndx = addInsertion(ndx, product);
            fireInserted(ndx, ndx);
            iter.remove();
          }
        }
        // collect change events for the newly loaded rows
        Vector<ProductListChanged> changes = new Vector<ProductListChanged>();
        // Each newly loaded row not yet removed gets its visible index from a dry-run addRemoval,
        // and consecutive indices are merged, so views can redraw the rows for which get returned
        // null.
        for (int k = 0; k < what.size(); ++k)
        {
          String id = what.get(k).getId();
          if (!dbrem.contains(id))
          {
            ndx = addRemoval(offset + k, true, id);
            merge(changes, ndx);
          }
        }
        // inform observers
        fireDelayed(changes);
      }
      // remove query if all data has been pre-fetched
      if (dbdata.size() == dbSize)
      {
        queryref.remove();
        try
        {
          context.removeProductQuery(queryref);
        }
        catch (Exception ex)
        {
          logger.error("Failed to remove ProductQuery", ex);
        }
        queryref = null;
      }
    }

    /**
     * Example: indices 30, 31 and 32 give one update for 30 to 32, and a following 35 starts a new
     * one.
     */
    void merge(Vector<ProductListChanged> out, int index)
    {
      // merge consecutive indices into one range event
      int size = out.size();
      if (size != 0 && out.lastElement().getIndex1() == index - 1)
      {
        out.set(size - 1,
            new ProductListChanged(ProductList.this, 0, out
                .lastElement().getIndex0(), index));
      }
      else
      {
        out.add(new ProductListChanged(ProductList.this, 0, index,
            index));
      }
    }

    /**
     * Dispatches a queued item on the worker thread: an Integer is a fetch request, each product
     * or part event goes to its handler, and items of any other type are ignored.
     */
    void handle(Object event) throws Exception
    {
      if (event instanceof Integer)
      {
        fetchIndex(((Integer)event).intValue());
      }
      else if (event instanceof ProductPartCreated)
      {
        ProductPartCreated e = (ProductPartCreated)event;
        productPartCreated(e.element.getProduct().getId(), e.element);
      }
      else if (event instanceof ProductPartRemoved)
      {
        ProductPartRemoved e = (ProductPartRemoved)event;
        productPartRemoved(e.id, e.partId);
      }
      else if (event instanceof ProductPartModified)
      {
        ProductPartModified e = (ProductPartModified)event;
        productPartModified(e.element.getProduct().getId(), e.element);
      }
      else if (event instanceof PartModified)
      {
        PartModified e = (PartModified)event;
        partModified(e.productparts, e.element);
      }
      else if (event instanceof ProductModified)
      {
        com.ralletor.bg.core.server.products.bs.entity.Product e = ((ProductModified)event).element;
        productModified(e);
      }
      else if (event instanceof ProductCreated)
      {
        com.ralletor.bg.core.server.products.bs.entity.Product e = ((ProductCreated)event).element;
        productCreated(e);
      }
      else if (event instanceof ProductRemoved)
      {
        String e = ((ProductRemoved)event).id;
        productRemoved(e);
      }
      else if (event instanceof PartStatusModified)
      {
        PartStatusModified e = (PartStatusModified)event;
        partStatusModified(e.productparts, e.element);
      }
      else if (event instanceof ProductLinked)
      {
        ProductLinked e = (ProductLinked)event;
        productLinked(e.id, e.jid);
      }
      else if (event instanceof ProductUnlinked)
      {
        ProductUnlinked e = (ProductUnlinked)event;
        productUnlinked(e.id, e.jid);
      }
      else if (event instanceof ProductUsageModified)
      {
        ProductUsageModified e = (ProductUsageModified)event;
        productUsageModified(e.element);
      }
    }
  }
}
