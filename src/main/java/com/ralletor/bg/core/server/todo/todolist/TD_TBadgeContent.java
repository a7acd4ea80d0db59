package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.todo.utl.TDV_ITodoUpdateListener;
import com.ralletor.bg.core.server.todo.utl.TDV_TMiscChecker;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.pilot2.PL_IBadgeContent;
import com.ralletor.bg.core.server.ui.pilot2.PL_IFrameContext;
import com.ralletor.bg.core.server.ui.pilot2.eb.PL_IHandler;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TFilter;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.core.predicate.BG_IPredicate;

import java.util.Hashtable;

/**
 * Badge that shows the to-do count for the job selected in the pilot frame, narrowed by the
 * optional filter. There is at most one registration with TDV_TMiscChecker, keyed by user, job ID
 * and predicate.
 */
public class TD_TBadgeContent extends PL_IBadgeContent
{
  private PL_IFrameContext  mContext;

  private TodoUpdateHandler mTodoUpdateHandler;

  private PilotEventHandler mPilotEventHandler;

  private PL_TFilter        mFilter;

  private String            mJobID;

  private BG_IPredicate     mPredicate;

  /**
   * Stores the frame context of the parent frame and registers the listeners.
   * 
   * @param con
   *          PL_IFrameContext
   */
  public void init( final PL_IFrameContext con )
  {
    mContext = con;
    mPilotEventHandler = new PilotEventHandler( );
    try
    {
      // A failed registration is only printed. The badge then keeps counting for the job it had at
      // init.
      mContext.AddListener( mPilotEventHandler );
    }
    catch( Exception ex )
    {
      ex.printStackTrace( );
    }
    // The handler must exist before updateChecker adds it. If setFilter has not been called yet,
    // mFilter is null here and no predicate is used.
    mTodoUpdateHandler = new TodoUpdateHandler( );
    updateChecker( (PL_TJobElement)mContext.GetJob( ), mFilter );
  }

  /**
   * Sets the filter that selects which toDo's the badge counts.
   * 
   * @param filter
   *          PL_TFilter
   */
  public void setFilter( final PL_TFilter filter )
  {
    mFilter = filter;
    // Before init there is no context, so the filter is only stored and applied when init runs.
    if( mContext != null )
      updateChecker( (PL_TJobElement)mContext.GetJob( ), mFilter );
  }

  /**
   * Re-registers the update listener for the current job and filter.
   */
  public void refresh( )
  {
    if( mContext != null )
      updateChecker( (PL_TJobElement)mContext.GetJob( ), mFilter );
  }

  /**
   * Unregisters the pilot and todo update listeners.
   */
  public void destroy( )
  {
    try
    {
      if( mPilotEventHandler != null )
        mContext.RemoveListener( mPilotEventHandler );
    }
    catch( Throwable thr )
    {
      thr.printStackTrace( );
    }
    mPilotEventHandler = null;
    // Uses the job ID and predicate of the last registration, so the remove matches the earlier
    // add exactly.
    TDV_TMiscChecker.getInstance( ).removeTodoUpdateListener( UserInfo.Who( ).toString2( ), mJobID, mPredicate, mTodoUpdateHandler );
    mTodoUpdateHandler = null;
  }

  /**
   * Vervangt de listener die hij ingeschreven had op de aanpassingen op toDo's en schrijft zich in voor de nieuwe job.
   * 
   * @param job
   *          PL_TJobElement
   * @param filter
   *          PL_TFilter
   */
  private void updateChecker( final PL_TJobElement job, final PL_TFilter filter )
  {
    // The previous key is kept so the listener is removed under the same user, job and predicate
    // it was added with. On the first call both are null.
    final String oldJobID = mJobID;
    final BG_IPredicate oldPredicate = mPredicate;
    // With no job selected, the listener is registered with a null job ID.
    mJobID = ( job != null ? (String)job.GetUniqueID( ) : (String)null );
    mPredicate = null;
    if( filter != null )
      mPredicate = (BG_IPredicate)filter.getPredicate( );
    try
    {
      final TDV_TMiscChecker check = TDV_TMiscChecker.getInstance( );
      final String user = UserInfo.Who( ).toString2( );
      // Remove comes before add so the handler is never registered twice.
      check.removeTodoUpdateListener( user, oldJobID, oldPredicate, mTodoUpdateHandler );
      check.addTodoUpdateListener( user, mJobID, mPredicate, mTodoUpdateHandler );
    }
    catch( Exception ex )
    {
      ex.printStackTrace( );
    }
  }

  /**
   * Luistert naar de events van de pilot en volgt de selectie van een andere job.
   */
  private class PilotEventHandler extends PL_IHandler
  {
    public PilotEventHandler( )
    {
      super( null );
    }

    public void HandleEBEvent( final Hashtable<?,?> htIn )
    {
    }

    public void HandleCEEvent( final Hashtable<?,?> htIn )
    {
      final String op = (String)htIn.get( "Operation" );
      if( op.equals( "JobSelected" ) )
      {
        PL_TJobElement job = null;
        // A JobSelected event without a "Job" entry means no job; the checker is then
        // re-registered with a null job ID.
        if( htIn.containsKey( "Job" ) )
          job = (PL_TJobElement)htIn.get( "Job" );
        updateChecker( job, mFilter );
      }
    }

  }

  /**
   * Geeft het aantal toDo's door aan de badge.
   */
  private class TodoUpdateHandler implements TDV_ITodoUpdateListener
  {
    /**
     * The checker pushes each new count here, and it goes straight to the badge.
     */
    public void SetTodoCount( int count )
    {
      setCount( count );
    }
  }

}
