package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.todo.todoserver.TD_TTodoWrapper;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

public class TD_TActions
{
  // -------------------------------------------------------------------------
  static final String sShowDetails = Loc.translate("td.ac.showdetails");
  static final String sHideDetails = Loc.translate("td.ac.hidedetails");
  /**
   * Each key is used both to look up the action and as its action command, so changing one value
   * changes both.
   */
  static final String sAcFilter  = "F";
  static final String sAcNew  = "new";
  static final String sAcOpen   = "open";
  static final String sAcDelete = "delete";
  static final String sAcSelect = "selectall";
  static final String sAcRefresh = "refresh";
  static final String sAcForward = "For";
  static final String sAcToJob = "openjob";
  static final String sAcShowInTasksView = "sitv";
  static final String sAcColumns = "columns";

  /**
   * Receives every action's event; dispose sets it to null.
   */
  private ActionListener mAL;

  private Hashtable<String,Action> mActions;

  public TD_TActions( ActionListener l )
  {
    mAL = l;
    mActions = new Hashtable<String,Action>();
    createActions();
  }

  public void dispose( )
  {
    // After dispose, the next getAction call builds the actions again.
    mActions = null;
    mAL = null;
  }

  public Action getAction( String key )
  {
    // Rebuilds the actions on demand when dispose has cleared the table.
    if( mActions == null )
    {
      mActions = new Hashtable<String,Action>();
      createActions( );
    }
    // Returns null for a key that was never put in the table.
    return mActions.get( key );
  }

  private void createActions( )
  {
    Action act = null;

    // Filter
    act = new TDAction( "td.ac.filter", BG_TImageIcon.LoadImageFor( "filter_menu" ), sAcFilter, "td.tt.filter" );
    mActions.put( sAcFilter, act );

    // New
    Icon baseIcon = BG_TImageIcon.LoadImageFor( "todo_action_new_button" );
    act = new TDAction( "td.ac.new", baseIcon, sAcNew, "td.tt.new" );
    mActions.put( sAcNew, act );

    // Open
    act = new TDAction( "td.ac.open", null, sAcOpen, "td.tt.open" );
    // Open, delete, forward and show-in-tasks-view start disabled; whoever holds the actions has
    // to enable them.
    act.setEnabled( false );
    mActions.put( sAcOpen, act );

    // Delete
    baseIcon = BG_TImageIcon.LoadImageFor( "delete_button" );
    act = new TDAction( "td.ac.delete", baseIcon, sAcDelete, "td.tt.delete" );
    act.setEnabled( false );
    mActions.put( sAcDelete, act );

    // Select all
    act = new TDAction( "td.ac.selectall", null, sAcSelect, "td.tt.selectall" );
    mActions.put( sAcSelect, act );

    // Refresh
    act = new TDAction( "td.ac.refresh", null, sAcRefresh, "td.tt.refresh" );
    mActions.put( sAcRefresh, act );

    // Forward
    baseIcon = BG_TImageIcon.LoadImageFor( "todo_forward_button" );
    act = new TDAction( "td.ac.forward", baseIcon, sAcForward, "td.tt.forward" );
    act.setEnabled( false );
    mActions.put( sAcForward, act );

    // To job
    act = new TDAction( "td.ac.2job", null, sAcToJob, "td.tt.2job" );
    mActions.put( sAcToJob, act );

    // Show in tasks view
    act = new TDAction( "td.ac.showintasksview", null, sAcShowInTasksView, "td.tt.showintasksview" );
    act.setEnabled( false );
    mActions.put( sAcShowInTasksView, act );

    // select columns
    act = new TDAction( "td.ac.selectcolumns", null, sAcColumns, null );
    act.setEnabled( true );
    mActions.put( sAcColumns, act );
  }

  private class TDAction extends AbstractAction
  {
    private static final long serialVersionUID = 1L;

    TDAction( String title,  Icon icon, String cmd, String help )
    {
      // Title and help are translation keys, translated here once when the action is made.
      super( Loc.translate( title ) );
      putValue( Action.ACTION_COMMAND_KEY, cmd );
      if( icon != null )
        putValue( Action.SMALL_ICON, icon );
      if( help != null )
        putValue( Action.SHORT_DESCRIPTION, Loc.translate( help ) );
    }

    public void actionPerformed( ActionEvent e )
    {
      // Passes the unchanged event on; its action command is the key set in the constructor.
      mAL.actionPerformed( e );
    }
  }

  /**
   * Checkt of de huidige user alle todo's in de collection mag bewerken: administrators en todo managers altijd,
   * anders alleen als elke receiver leeg, any user of de huidige user is.
   */
  public static boolean areToDosEditableByCurrentUser( Collection<TD_TTodoWrapper> todoCol )
  {
    BG_TUserInfo usrInfo = UserInfo.Who();
    // Without a logged-in user, nothing is editable.
    if( usrInfo == null )
      return false;

    if( BG_TPerm.IsAdministrator() || BG_TPerm.UAR( "todo.manage" ) )
      return true;

    Iterator< TD_TTodoWrapper > it = todoCol.iterator();
    while( it.hasNext() )
    {
      TD_TTodoWrapper todo = it.next();
      if( todo.getReceiver() != null && !TD_IIF.sAnyUser.equals( todo.getReceiver() ) && !usrInfo.equals( todo.getReceiver() ) )
        return false;
    }
    return true;
  }
}
