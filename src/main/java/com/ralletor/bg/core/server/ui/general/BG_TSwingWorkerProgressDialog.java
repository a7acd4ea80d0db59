/*
 * Shows a SwingWorker's progress in a dialog that closes itself when the worker finishes.
 * setSwingWorker registers an inner listener that routes the worker's bound properties ("progress"
 * or "progressDouble", "stage", "progressInfo", "message", "info", "indeterminate") to the
 * inherited dialog setters. requestVisible opens the dialog only if the worker is still busy after
 * a short wait, and the DONE state event later calls close. cancel stops the worker, when
 * permitted, before the inherited cancel.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingWorker;

public class BG_TSwingWorkerProgressDialog<T, V> extends BG_TProgressDialog
{
   /**
    * Observed worker; it must be non-null before requestVisible or cancel is called, since both
    * use it directly.
    */
   private SwingWorker<T, V> mSwingWorker;
   private boolean mCloseDialogWhenDone = true;
   private boolean mCancelSwingWorkerAllowed = true;
   private boolean mInterruptIfRunningAllowed = true;
   /**
    * Chooses which progress property drives the bar: the fraction in "progressDouble" when true,
    * the integer "progress" when false. The other one is ignored.
    */
   private boolean mProgressDoubleSupported = false;
   /**
    * Kept in a field so setSwingWorker can remove exactly this listener from the worker it
    * replaces.
    */
   private PropertyChangeHandler mPropertyChangeHandler = new PropertyChangeHandler();
   
   public BG_TSwingWorkerProgressDialog(Window parent)
   {
      super(parent);
   }
   
   public void setSwingWorker(SwingWorker<T, V> theSwingWorker)
   {
      // Unhooks the old worker first, so a replaced worker cannot update or close this dialog.
      if (mSwingWorker != null) mSwingWorker.removePropertyChangeListener(mPropertyChangeHandler);
      mSwingWorker = theSwingWorker;
      if (mSwingWorker != null) mSwingWorker.addPropertyChangeListener(mPropertyChangeHandler);
   }
   
   public void setCloseDialogWhenDone(boolean closeDialogWhenDone)
   {
      mCloseDialogWhenDone = closeDialogWhenDone;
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
   
   public void requestVisible()
   {
       if (mCloseDialogWhenDone)
       {
           // Gives the worker 700 ms, plus 300 ms more if progress is above 66. A task that ends
           // within that time never opens the dialog.
           awaitDone(700);
           if (!mSwingWorker.isDone() && mSwingWorker.getProgress() > 66) awaitDone(300);
           if (!mSwingWorker.isDone()) setVisible(true);
       }
       else
       {
           // With auto-close off, the dialog is shown immediately.
           setVisible(true);
       }
   }
   
   public SwingWorker<T, V> getSwingWorker()
   {
      return mSwingWorker;
   }
   
   @Override
   public void cancel()
   {
      // interruptIfRunning is passed through to SwingWorker.cancel. The dialog's own cancel runs
      // either way.
      if (mCancelSwingWorkerAllowed) mSwingWorker.cancel(mInterruptIfRunningAllowed);
      super.cancel();
   }
   
   private void awaitDone(long timeout)
   {
      long start = System.currentTimeMillis();
      // Sleeps in 10 ms steps until the worker is done or timeout milliseconds have passed.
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
               Double progress = (Double) e.getNewValue();
               int min = getProgressBar().getMinimum();
               // Maps the fraction onto minimum..maximum, for example min 0, max 200 and 0.5 give
               // 100.
               int value = (int) ((getProgressBar().getMaximum() - min) * progress) + min;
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
            if (mCloseDialogWhenDone)
            {
               SwingWorker.StateValue state = (SwingWorker.StateValue) e.getNewValue();
               if (SwingWorker.StateValue.DONE.equals(state))
               {
                  // Only the DONE state closes the dialog, and only when auto-close is enabled.
                  close();
               }
            }
         }
         else if (("message").equals(e.getPropertyName()))
         {
            String message = (String) e.getNewValue();
            setMessage(message);
         }
         else if (("info").equals(e.getPropertyName()))
         {
            String info = (String) e.getNewValue();
            setInfo(info);
         }
         else if (("indeterminate").equals(e.getPropertyName()))
         {
            Boolean indeterminate = (Boolean) e.getNewValue();
            getProgressBar().setIndeterminate(indeterminate);
         }
      }
   }
}
