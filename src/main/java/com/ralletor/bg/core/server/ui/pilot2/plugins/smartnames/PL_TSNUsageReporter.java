/*
 * Fetches smart-name usage data from a host in the background while a progress dialog shows
 * progress and lets the user cancel. getSmartNameUsage starts a SwingWorker, binds it to the
 * dialog and returns it as the Future. The worker opens a T_TProxy connection, waits for the usage
 * result, and forwards progress and stage updates as its own progress and property-change events.
 * When the worker finishes, the observer is told on the event thread.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_IFutureObserver;
import com.ralletor.bg.core.server.ui.general.BG_TSwingWorkerProgressDialog;

import java.awt.Window;
import java.util.Hashtable;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class PL_TSNUsageReporter {

    private String mHost;
    
    public PL_TSNUsageReporter(String host) {
        mHost = host;
    }

    public Future<Hashtable<String,Object>> getSmartNameUsage(Window window, BG_IFutureObserver<Hashtable<String,Object>> observer) {
        RetrieveSmartNameUsageWorker worker = new RetrieveSmartNameUsageWorker(observer);
        
        final ProgressDialog dialog = new ProgressDialog(window);
        dialog.setSwingWorker(worker);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        worker.execute();

        // The dialog is shown from a queued event-thread task, so this method returns the worker
        // without waiting on it.
        SwingUtilities.invokeLater(new Runnable(){public void run(){dialog.requestVisible();}});
        
        return worker;
    }
    
    
    private class RetrieveSmartNameUsageWorker extends SwingWorker<Hashtable<String,Object>,Object> {

        private BG_IFutureObserver<Hashtable<String,Object>> mObserver;
        private Future<Hashtable<String,Object>> mFuture;
        
        public RetrieveSmartNameUsageWorker(BG_IFutureObserver<Hashtable<String,Object>> observer) {
            mObserver = observer;
        }
        
        /**
         * Blocks on the usage future. The connection is cancelled whether the result arrives or an
         * exception is thrown, and such an exception surfaces when the worker's result is read.
         */
        protected Hashtable<String,Object> doInBackground() throws Exception {
            LinkObserver observer = new LinkObserver();
            T_TProxy proxy = new T_TProxy(mHost);

            try {
                mFuture = proxy.getSmartNameUsage(observer);
                return mFuture.get();
            }
            finally {
                if (proxy != null) {
                    proxy.CancelConnection();
                }
            }
        }
         
        @Override
        protected void done() {
            // done() runs on the event thread and hands the worker itself to the observer, which
            // can read the result or the exception through it.
            if (mObserver != null) {
                mObserver.done(this);
            }
        }
        
        private class LinkObserver implements T_TProxy.UsageObserver {

            public void usageUpdate(Hashtable<String, Object> data) {
                // Cancelling the worker is passed on to the server-side future at the next usage
                // update.
                if (isCancelled()) {
                    mFuture.cancel(true);
                }
                
                Integer progress = (Integer)data.get("progress");
                if (progress != null) {
                    // SwingWorker.setProgress accepts only 0 to 100, so the reported progress must
                    // stay in that range.
                    setProgress(progress);
                }

                String message = (String)data.get("stage");
                if (message != null) {
                    firePropertyChange("stage", null, Loc.translate("smartnames.stage.PROCESSING_RESOURCE", message));
                }
            }
        }
    }
    
    private class ProgressDialog extends BG_TSwingWorkerProgressDialog<Hashtable<String,Object>,Object> {

        public ProgressDialog(Window wnd) {
            super(wnd);
            getCancelButton().setVisible(true);
            setMessage(Loc.translate("smartnames.message.SEARCHING_FOR_SMARTNAMES"));
            setStage(" ");
        }
    }
}
