/*
 * Modal progress dialog that runs a subclass's PerformAction on a background thread while it shows
 * a progress bar, a message and a cancel button. StartAction starts a daemon Worker thread and
 * then shows the dialog, which blocks the caller because it is modal. When PerformAction returns
 * or throws, the Worker queues a WindowCloser on the event thread, and that closer disposes the
 * dialog and frees its content. Objects are handed over with SetObjects before StartAction, and
 * SetProgress, SetIndeterminate and SetDescription update the display while the work runs.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.BorderLayout;
import java.awt.Window;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class BG_TTimeConsumingAcDialog<E> extends BG_TAlertDialog
{
    private static class Worker<E>
        implements Runnable
    {

        public void run()
        {
            try
            {
                iDialog.doPerformAction();
            }
            finally
            {
                // The finally block closes the dialog even if PerformAction throws, and
                // invokeLater makes dispose run on the event dispatch thread.
                SwingUtilities.invokeLater(new WindowCloser(iDialog));
                iDialog = null;
            }
        }

        private BG_TTimeConsumingAcDialog<E> iDialog;

        public Worker(BG_TTimeConsumingAcDialog<E> abg_ttimeconsumingacdialog1)
        {
            iDialog = abg_ttimeconsumingacdialog1;
        }
    }

    private static class WindowCloser<E>
        implements Runnable
    {

        public void run()
        {
            iDialog.dispose();
            iDialog = null;
        }

        private BG_TTimeConsumingAcDialog<E> iDialog;

        public WindowCloser(BG_TTimeConsumingAcDialog<E> abg_ttimeconsumingacdialog1)
        {
            iDialog = abg_ttimeconsumingacdialog1;
        }
    }


    public BG_TTimeConsumingAcDialog(Window window, String title)
    {
        super(window);
        // The window's close box does nothing, so the dialog closes only through cancel or through
        // the worker finishing.
        setDefaultCloseOperation(BG_TAlertDialog.DO_NOTHING_ON_CLOSE);
        setTitle(title);
        setTitleVisible(true);
        setModal(true);
        build();
    }

    public abstract void PerformAction(List<E> objects);   
    public abstract void Cancel();

    public void SetObjects(List<E> objects) {
    	iObjects = objects;
    }
    
    public void SetDescription(String description) {
    	setMessage(description);
    }

    /**
     * At 100 the bar leaves indeterminate mode so the full value is drawn; lower values keep
     * whatever mode is set.
     */
    public void SetProgress(int progress) {
        if (progress == 100) {
            iProgressBar.setIndeterminate(false);
        }
        iProgressBar.setValue(progress);
    }
    
    public void SetIndeterminate() {
        iProgressBar.setIndeterminate(true);
    }
    
    public void StartAction() {
       // The thread starts before setVisible(true), because that call blocks on a modal dialog
       // until it is disposed.
       Thread thread = new Thread(new Worker(this));        
       // As a daemon, an action that is still running does not keep the JVM alive.
       thread.setDaemon(true);
       thread.start();
       setVisible(true);
    }
   
   /**
    * Runs the subclass's Cancel, then disposes at once on the calling thread.
    */
   public void cancel() {
       Cancel();
       (new WindowCloser(this)).run();
   }
   
   public void dispose() {
       free();
       super.dispose();     
   }
   
   public void free()
   {
       try
       {        	       	
           // Subclasses that implement BG_IFreeable do their own cleanup before the content pane
           // is freed; any error is only printed, so super.dispose still runs.
           if (this instanceof BG_IFreeable) {
               ((BG_IFreeable) this).BGFree();
           }
           BG_TFree.BGFree(getContentPane());
       }
       catch (Throwable _e)
       {
           _e.printStackTrace();
       }
   }
   
   private void doPerformAction() {
      PerformAction(iObjects);
   }

   private void build() {
        if (BG_TSystem.WINDOWS)
        {			
            setIcon(null);
        }    	        
        iProgressBar = new BG_TProgressBar();
        JPanel optionalPanel = new JPanel(new BorderLayout());
        optionalPanel.add(iProgressBar,BorderLayout.NORTH);       
        setMessage(" df ");
        getCancelButton().setVisible(true);
        setOptionalContent(optionalPanel);    	
        pack();
        setLocationRelativeTo(null);
    }
     
    private List<E> iObjects;
    private BG_TProgressBar iProgressBar;
}
