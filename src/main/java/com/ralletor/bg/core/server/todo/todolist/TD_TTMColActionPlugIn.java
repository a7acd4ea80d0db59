/*
 * Handles clicks and hovers in the task monitor for one kind of task: status
 * "taskmanager.Attention" and type "checkpoint". Each mouse callback runs that test and returns
 * its result to the caller. On a match, a click queues a TD_TTMColAction, and entering or leaving
 * the cell switches the hand cursor.
 */
package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.monitor.application.TM_TTask;
import com.ralletor.bg.core.server.monitor.application.table.TM_TColActionDefaultPlugIn;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

class TD_TTMColActionPlugIn extends TM_TColActionDefaultPlugIn
{
	private static final String sCheckPointTask = "checkpoint";

    private PL_TProxyProvider iProxyProvider;
    
    TD_TTMColActionPlugIn(PL_TProxyProvider aProxyProvider)
    {
        iProxyProvider = aProxyProvider;
    }
    
   @Override
	public boolean Clicked(TM_TTask aTask, MouseEvent aEvent)
   {
        boolean b = IsInterestingTask(aTask);

        if (b)
        {
            // invokeLater runs the action on the Swing event thread after the current mouse event
            // has been dispatched.
            SwingUtilities.invokeLater(new TD_TTMColAction(aTask, iProxyProvider, aEvent.getComponent()));
        }

        return b;
    }

    @Override
	public boolean Exited(TM_TTask aTask, MouseEvent aEvent)
    {
        boolean b = IsInterestingTask(aTask);

        if (b)
            SetHandCursor(false, aEvent);

        return b;
    }

    @Override
	public boolean Entered (TM_TTask aTask, MouseEvent aEvent)
    {
        boolean b = IsInterestingTask(aTask);

        if (b)
            SetHandCursor(true, aEvent);

        return b;
    }
    
    /**
     * Both tests use String.equals, so matching is exact and case-sensitive, and a null in either
     * column gives false rather than an exception.
     */
    private boolean IsInterestingTask(TM_TTask aTask)
    {
    	boolean lIsInterestingTask = false;
    	// column 15 is the status indicator column
    	Object lStatus = aTask.GetDataInColumn(15);
    	if("taskmanager.Attention".equals(lStatus))
    	{
    		// column 5: task type
    		lIsInterestingTask = sCheckPointTask.equals(aTask.GetDataInColumn(5));
    	}
    	
    	return lIsInterestingTask;
    }
}
