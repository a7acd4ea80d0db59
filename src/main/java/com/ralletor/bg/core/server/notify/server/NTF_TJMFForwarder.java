/*
 * Keeps one forwarding worker per URL and keeps that set in line with listener configurations
 * delivered as "jmflisteners" property change events. Submit hands a JMF object to every worker; a
 * worker starts its daemon thread on the first submission, queues the object and posts its string
 * form as UTF-8 to its URL. Workers are matched to configurations by URL alone. Stop stops the
 * queue of each worker whose thread was started, and when a thread's loop ends it removes its own
 * worker from the list.
 */
package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.utl.http.H_TPoster;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

final class NTF_TJMFForwarder implements PropertyChangeListener {

	private static Logger sLogger = Logger.getLogger(NTF_TJMFForwarder.class);

	private ArrayList iJMFListeners = new ArrayList(10);

	/**
	 * Other property names are ignored. Removals and additions are collected first and applied
	 * afterwards, because changing iJMFListeners while iterating it would throw
	 * ConcurrentModificationException. Example: workers {A, B} and new array {B, C} give toRemove
	 * {A} and toAdd {C}, so B keeps its queue and thread. A null array removes every worker.
	 */
	public synchronized void propertyChange(PropertyChangeEvent event) {
		if ( event.getPropertyName().equals("jmflisteners") ) {
			NTF_TMain.TJMFListener[] listeners = (NTF_TMain.TJMFListener[]) event.getNewValue();
			ArrayList toRemove = new ArrayList(1+iJMFListeners.size());
			ArrayList toAdd = new ArrayList(10);
			Iterator it = iJMFListeners.iterator();
			while (it.hasNext()) {
				TJMFListener current = (TJMFListener) it.next();
				if (listeners == null) {
					toRemove.add(current);
				}
				else {
					if (!FindListener(listeners, current)) {
						toRemove.add(current);
					}
				}
			}
			if (listeners != null) {
				for (int i=0; i<listeners.length; i++) {
					if (!FindListener(iJMFListeners, listeners[i])) {
						toAdd.add(listeners[i]);
					}
				}
			}
			Iterator en = toRemove.iterator();
			while (en.hasNext()) {
				RemoveJMFListener((TJMFListener)(en.next()));
			}
			en = toAdd.iterator();
			while (en.hasNext()) {
				AddJMFListener((NTF_TMain.TJMFListener)(en.next()));
			}
		}
	}

	/**
	 * Synchronized because the worker thread also calls this from run when it finishes.
	 */
	private synchronized void RemoveJMFListener(TJMFListener tl) {
		tl.Stop();
		iJMFListeners.remove(tl);
	}

	/**
	 * Not synchronized itself; its only caller here is propertyChange, which already holds the
	 * lock.
	 */
	private void AddJMFListener(NTF_TMain.TJMFListener tl) {
		TJMFListener l = new TJMFListener(tl);
		sLogger.info(" adding TJMFListener for " + l.iUrl);
		iJMFListeners.add(l);
	}

	synchronized void Stop() {
		ArrayList all = new ArrayList(iJMFListeners);
		Iterator it = all.iterator();
		while (it.hasNext()) {
			TJMFListener current = (TJMFListener) it.next();
			current.Stop();
		}
	}

	/**
	 * The same object reference is queued to every worker.
	 */
	synchronized void Submit(Object jmfs) {
		Iterator it = iJMFListeners.iterator();
		while (it.hasNext()) {
			TJMFListener current = (TJMFListener) it.next();
			current.Submit(jmfs);
		}
	}

	private class TJMFListener implements Runnable {
		private Thread iThread;
		private SimpleQueue iQueue;
		private String iName;
		private String iUrl;
		private H_TPoster iPoster;

		/**
		 * The queue starts working at once. If the URL or poster cannot be built, iPoster stays
		 * null, so this worker ignores submissions and never starts a thread.
		 */
		TJMFListener(NTF_TMain.TJMFListener ltn) {
			iName = ltn.getName();
			iUrl = ltn.getUrl();
			iQueue = new SimpleQueue(50, 10);
			iQueue.StartWorking();
			try {
				iPoster = new H_TPoster(new URL(iUrl), ltn.isEchoResponse());
			}
			catch (Exception e) {
				sLogger.error(this, e);
			}
		}

		/**
		 * Start runs first so the first submission also launches the thread that drains the queue.
		 */
		private void Submit(Object jmfs) {
			Start();
			if (iPoster!=null)
				iQueue.AddQueueEntry(new SimpleQueueEntry(jmfs));
		}

		private void Start() {
			// iThread guards against a second thread; run clears it on exit.
			if (iThread==null && iPoster!=null) {
				sLogger.info(" starting TJMFListener for " + iUrl);
				iThread = new Thread(this, "JMFFwd_"+iName);
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		/**
		 * A worker whose thread never started keeps its queue running.
		 */
		private void Stop() {
			if (iThread!=null)
				iQueue.StopWorking();
		}

		/**
		 * Only SimpleQueueNotActiveException or an inactive queue ends the loop; any other failure
		 * is logged and the next entry is taken, so one failed post does not stop the worker.
		 */
		public void run() {
			boolean cont = true;
			while (cont && iQueue.IsActive()) {
				try {
					SimpleQueueEntry e = iQueue.GetHeadEntry();
					if (e!=null) { DoIt(e.GetTaskDescription()); }
				}
				catch (SimpleQueueNotActiveException exc) {
					cont = false;
				}
				catch (Exception e) {
					sLogger.error(this, e);
				}
				catch (Throwable e) {
					e.printStackTrace();
				}
			}
			iThread = null;
			sLogger.info(" stopped TJMFListener at " + iUrl);
			RemoveJMFListener(this);
		}

		private void DoIt(Object jmfs) throws Exception {
			if (iPoster==null)
				return;
			String msg = jmfs.toString();
			if (sLogger.isDebugEnabled()) {
				sLogger.debug("Forwarding JMF to " + iUrl);
				sLogger.debug(msg+"\n\n");
			}
			// A non-null reply from Send is treated as an error text.
			String ret = iPoster.Send(msg.getBytes("UTF-8"), "application/vnd.cip4-jmf+xml; charset=UTF-8");
			if (ret!=null) {
				sLogger.error("Forwarding JMF failed to " + iUrl + ":" + ret);
			}
			else {
				sLogger.info("Forwarded JMF to " + iUrl);
			}
		}
	}

	/**
	 * Returns true at the first listener with the same URL.
	 */
	private static boolean FindListener(NTF_TMain.TJMFListener[] listeners, TJMFListener l) {
		boolean retval = false;
		int i = 0;
		while (retval==false) {
			if (i>=listeners.length)
				break;
			if (listeners[i].getUrl().equals(l.iUrl))
				retval = true;
			i++;
		}
		return retval;
	}

	/**
	 * True if any worker has the configuration's URL.
	 */
	private static boolean FindListener(ArrayList l, NTF_TMain.TJMFListener ll) {
		boolean retval = false;
		Iterator it = l.iterator();
		while (it.hasNext()) {
			TJMFListener current = (TJMFListener) it.next();
			if (current.iUrl.equals(ll.getUrl()))
				retval = true;
		}
		return retval;
	}

}
