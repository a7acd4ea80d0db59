/*
 * Shows a SwingWorker's progress as an entry in the shared activity window. setSwingWorker
 * attaches the worker, and the inner handler maps the worker's bound properties onto the inherited
 * progress bar, stage, progress info and message setters. requestAddActivity decides whether the
 * entry appears at all. When auto-removal is on, it first polls the worker briefly, so tasks that
 * finish quickly never show up, and the DONE state event later removes the entry again. cancel
 * forwards to the worker according to the two permission flags before the inherited cancel runs.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

public class BG_TSwingWorkerActivityPanel<T, V> extends BG_TActivityPanel
{
   /**
    * Worker being observed. It is null until setSwingWorker is called, and requestAddActivity and
    * cancel use it without a check, so a worker must be set first.
    */
   private SwingWorker<T, V> mSwingWorker;
   private boolean mRemoveActivityWhenDone = true;
   private boolean mCancelSwingWorkerAllowed = true;
   private boolean mInterruptIfRunningAllowed = true;
   /**
    * When true, the bar follows the fractional "progressDouble" property and integer "progress"
    * events are ignored. When false, it is the other way round.
    */
   private boolean mProgressDoubleSupported = false;
   /**
    * One listener instance, so the same object can be detached from an old worker when a new one
    * is set.
    */
   private PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();
   
   public void setSwingWorker(SwingWorker<T, V> theSwingWorker)
   {
      // Detach from the previous worker so its later events no longer drive this panel.
      if (mSwingWorker != null) mSwingWorker.removePropertyChangeListener(mPropertyChangeHandler);
      mSwingWorker = theSwingWorker;
      if (mSwingWorker != null) mSwingWorker.addPropertyChangeListener(mPropertyChangeHandler);
   }
   
   public void setRemoveActivityWhenDone(boolean removeActivityWhenDone)
   {
      mRemoveActivityWhenDone = removeActivityWhenDone;
   }
   
   public void setCancelSwingWorkerAllowed(boolean cancelSwingWorkerAllowed)
   {
      mCancelSwingWorkerAllowed = cancelSwingWorkerAllowed;
   }
   
   public void setInterruptIfRunningAllowed(boolean interruptIfRunningAllowed)
   {
      mInterruptIfRunningAllowed = interruptIfRunningAllowed;
   }
   
   public void setProgressDoubleSupported(boolean progressDoubleSupported)
   {
      mProgressDoubleSupported = progressDoubleSupported;
   }
   
   public void requestAddActivity(Window parent)
   {
      if (mRemoveActivityWhenDone)
      {
         // Waits up to 700 ms. A worker already past 66 percent gets one more 300 ms wait, about
         // 1000 ms in total, before the entry is added.
         awaitDone(700);
         if (!mSwingWorker.isDone() && mSwingWorker.getProgress() > 66) awaitDone(300);
         if (!mSwingWorker.isDone()) BG_TActivityWindow.addActivity(parent, this);
      }
      else
      {
         // Without auto-removal the entry is added at once, because nothing would ever take it out
         // again.
         BG_TActivityWindow.addActivity(parent, this);
      }
   }
   
   public SwingWorker<T, V> getSwingWorker()
   {
      return mSwingWorker;
   }
   
   @Override
   public void cancel()
   {
      // The worker's cancel is skipped when it is not allowed, but super.cancel always runs.
      if (mCancelSwingWorkerAllowed) mSwingWorker.cancel(mInterruptIfRunningAllowed);
      super.cancel();
   }
   
   private void awaitDone(long timeout)
   {
      long start = System.currentTimeMillis();
      // Polls every 10 ms. It returns once the worker is done or the elapsed time exceeds timeout,
      // so the wait can overshoot by up to one sleep.
      while (!mSwingWorker.isDone() && (System.currentTimeMillis() - start) <= timeout)
      {
         try
         {
            Thread.sleep(10);
         }
         catch (InterruptedException e)
         {
            e.printStackTrace();
         }
      }
   }
   
   private class PropertyChangeHandler implements PropertyChangeListener
   {
      @Override
      public void propertyChange(PropertyChangeEvent e)
      {
         if (("progress").equals(e.getPropertyName()))
         {
            if (!mProgressDoubleSupported)
            {
               int value = (Integer) e.getNewValue();
               getProgressBar().setValue(value);
            }
         }
         else if (("progressDouble").equals(e.getPropertyName()))
         {
            if (mProgressDoubleSupported)
            {
               int min = getProgressBar().getMinimum();
               // Scales the 0..1 fraction onto the bar's range and truncates it, for example min
               // 10, max 110 and 0.255 give (int)(100 * 0.255) + 10 = 35.
               int value = (int) ((getProgressBar().getMaximum() - min) * ((Double) e.getNewValue())) + min;
               getProgressBar().setValue(value);
            }
         }
         else if (("stage").equals(e.getPropertyName()))
         {
            String stage = (String) e.getNewValue();
            setStage(stage);
         }
         else if (("progressInfo").equals(e.getPropertyName()))
         {
            String progressInfo = (String) e.getNewValue();
            setProgressInfo(progressInfo);
         }
         else if (("state").equals(e.getPropertyName()))
         {
            if (mRemoveActivityWhenDone)
            {
               SwingWorker.StateValue state = (SwingWorker.StateValue) e.getNewValue();
               // Only the DONE transition removes the entry; STARTED and PENDING events are
               // ignored.
               if (SwingWorker.StateValue.DONE.equals(state))
               {
                  BG_TActivityWindow.removeActivity(BG_TSwingWorkerActivityPanel.this);
               }
            }
         }
         else if (("message").equals(e.getPropertyName()))
         {
            String message = (String) e.getNewValue();
            setMessage(message);
         }
         else if (("indeterminate").equals(e.getPropertyName()))
         {
            Boolean indeterminate = (Boolean) e.getNewValue();
            getProgressBar().setIndeterminate(indeterminate);
         }
      }
   }
}
