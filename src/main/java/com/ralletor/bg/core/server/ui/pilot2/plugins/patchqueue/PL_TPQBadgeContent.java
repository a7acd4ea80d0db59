/*
 * Keeps a badge count of patch queue images current. init stores the frame context, builds the
 * query builder, looks up the proxy and registers a frame-context listener and an event-broker
 * listener for "PQPlugIn" events, then counts once. refresh combines an optional job filter with
 * an optional smart-view predicate and asks the proxy for the count. Job selections and entry
 * create or delete events trigger a recount. destroy removes both listeners.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.patchqueue;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PQ_TProxy;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.pilot2.PL_IBadgeContent;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.core.predicate.BG_IPredicate;

import java.util.Hashtable;

public class PL_TPQBadgeContent extends PL_IBadgeContent {

  /**
   * Looked up in init. If the lookup throws, this stays null, so every refresh fails inside its
   * try and reports a count of 0.
   */
  private PQ_TProxy mPQProxy;

  private EventBrokerHandler mEventBrokerHandler;
  private FrameContextHandler mFrameContextHandler;

  private PL_IFrameContext mContext;

  /**
   * Stored by setFilter without recounting, so a new filter takes effect only on the next refresh.
   */
  private PL_TFilter mSmartViewFilter;

  /**
   * ID of the selected job, or null when no job is selected; null means the count is not
   * restricted by job.
   */
  private String mJobContainerID;

  SQL_TQueryBuilder mQueryBuilder;

  @Override
  public void init(final PL_IFrameContext context) {
    mContext = context;
    mQueryBuilder = PL_TPQImagesFilter.getQueryBuilder();
    try {
      mPQProxy = context.GetProxyProvider().getResource(PQ_TProxy.class);
      mFrameContextHandler = new FrameContextHandler();
      context.AddListener(mFrameContextHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }

    try {
      // Registers a "PQPlugIn" type filter with the global broker listener; the handler still
      // checks the type of each event itself.
      Hashtable<String, String> eventFilter = new Hashtable<String, String>(1);
      eventFilter.put("Type", "PQPlugIn");
      BG_TEBListener.GetInstance().AddFilter(eventFilter);
    } catch (Exception e) {
      e.printStackTrace();
    }
    mEventBrokerHandler = new EventBrokerHandler();
    try {
      BG_TEBListener.GetInstance().AddEBListener(mEventBrokerHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }
    // The first count happens after both listeners are registered.
    refresh();
  }

  @Override
  public void setFilter(final PL_TFilter filter) {
    mSmartViewFilter = filter;
  }

  private DB_TFilter getFilterOnJobContainerID() {
    if (mJobContainerID != null) {
      // Matches the column at index 2 of sPlateSepsCols against the selected job ID.
      return new DB_TFilter(PL_IIF.sPlateSepsCols[2], " = ", mJobContainerID);
    }
    return null;
  }

  @Override
  public void refresh() {
    // Stays 0 when any step below throws, so a failure shows as an empty badge rather than the
    // previous count.
    int count = 0;
    try {
      DB_TFilterSet filterSet = new DB_TFilterSet();

      DB_TFilter filterOnJobContainerID = getFilterOnJobContainerID();
      if (filterOnJobContainerID != null) {
        filterSet.Add(filterOnJobContainerID);
      }

      if (mSmartViewFilter != null) {
        BG_IPredicate predicate = (BG_IPredicate) mSmartViewFilter.getPredicate();
        if (predicate != null) {
          DB_TFilterSet contentSet = mQueryBuilder.createFilterSet(predicate);
          if (contentSet != null) {
            filterSet.Add(contentSet);
            // AND is added only when both parts are present. With a job filter and a predicate
            // set, Size() is 2 and the two are combined; with the predicate set alone, Size() is 1
            // and nothing is added.
            if (filterSet.Size() > 1) {
              filterSet.AddAnd();
            }
          }
        }
      }
      count = mPQProxy.getPQImgsCount(filterSet);
    } catch (Exception e) {
      e.printStackTrace();
    }
    setCount(count);
  }

  // ======================================================================================== clean up
  @Override
  public void destroy() {
    try {
      BG_TEBListener.GetInstance().RemoveEBListener(mEventBrokerHandler);
      // The handler is null when the proxy lookup in init threw before it was created.
      if (mFrameContextHandler != null) {
        mContext.RemoveListener(mFrameContextHandler);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  // ======================================================================================== PL_IHandler for FrameContext
  
  private class FrameContextHandler extends PL_IHandler {

    @Override
    public void HandleEBEvent(final Hashtable<?, ?> data) {
      // not used
    }

    @Override
    public void HandleCEEvent(final Hashtable<?, ?> data) {
      // Only "JobSelected" is handled; a null "Job" value clears the job restriction.
      Object action = data.get("Operation");
      if ("JobSelected".equals(action)) {
        PL_TJobElement job = (PL_TJobElement) data.get("Job");
        setJobContext(job);
      }
    }
  }

  private void setJobContext(final PL_TJobElement job) {
    String newJID = null;
    if (job != null) {
      newJID = job.GetWrapper().getJID();
    }
    
    // A recount happens only on an actual change. null to "J1" is a change; "J1" to "J1" is not;
    // "J1" to null is a change through equals(null); null to null is not.
    boolean changed = null == mJobContainerID && null != newJID
     || null != mJobContainerID && !mJobContainerID.equals(newJID);
    mJobContainerID = newJID;
    if(changed) {
      refresh();
    }
  }
  
  // ========================================================================================  EB_IHandler for PQ plugin

  /**
   * Refreshes the count when patch queue entries are created or deleted.
   */
  private class EventBrokerHandler implements EB_IHandler {
    /**
     * Events of other types are ignored. Creation and deletion both trigger a full recount from
     * the server rather than adjusting the count locally.
     */
    public void HandleEvent(final Hashtable<?, ?> data) {
      Object type = data.get("Type");
      if (!"PQPlugIn".equals(type)) {
        return; // unknown type
      }
      Object action = data.get("Operation");

      if ("pqe-del".equals(action)) {
          refresh();
      } else if ("pqe-created".equals(action)) {
          refresh();
      } 
    }
  }
}
