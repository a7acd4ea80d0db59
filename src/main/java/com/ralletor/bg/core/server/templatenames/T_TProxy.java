package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TRequest;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Client for "SmartNamesServer" on mHost. Ordinary calls share mServer, while each usage poll
 * opens its own connection.
 */
public class T_TProxy {
	public interface UsageObserver {
		public void usageUpdate(Hashtable<String, Object> pStats);
	}

	/**
	 * Polls "snu" every 100 ms on its own connection until a report arrives, it is cancelled, or
	 * an error occurs. The state moves from WAITING to RUNNING, then to RAN or CANCELLED.
	 */
	private class SmartNameUsageFuture implements RunnableFuture<Hashtable<String, Object>> {
		// Future states, see .state
		private final int WAITING = -1;
		private final int RUNNING = 0;
		private final int RAN = 1;
		private final int CANCELLED = 2;

		private volatile BGM_TClient mDedicatedClient;
		private volatile int mState = WAITING; // -1 Waiting, 0 Running, 1 Ran, 2 Cancelled
		private Hashtable<String, Object> mValue = new Hashtable<String, Object>();
		private UsageObserver mObserver;

		public SmartNameUsageFuture(UsageObserver pObserver) {
			mObserver = pObserver;
		}

		@Override
		public boolean cancel(boolean mayInterruptIfRunning) {
			// Cancel every time if not already ran or cancelled
			BGM_TClient client = mDedicatedClient;
			if (client == null)
				return false;
			// Returns false before run has created the dedicated client, and again once the future
			// has finished.
			if (mState == RAN || mState == CANCELLED)
				return false;

			// Asks the server to stop collecting. If that request fails, the future stays
			// uncancelled.
			try {
				client.RPC("csnu");
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			// If we know for sure that the rpc runs, we have to remove its
			// corresponding dedicated client
			synchronized (mValue) {
				if (mState == RAN || mState == CANCELLED)
					return false;
				mState = CANCELLED;
				mValue.notifyAll();
			}
			client.CancelConnection();
			mDedicatedClient = null;
			return true;
		}

		@Override
		public boolean isCancelled() {
			return (mState == CANCELLED);
		}

		@Override
		public boolean isDone() {
			return (mState == CANCELLED || mState == RAN);
		}

		@Override
		public Hashtable<String, Object> get() throws InterruptedException, ExecutionException {
			synchronized (mValue) {
				// Blocks until run, error or cancel has made the future done.
				while (!this.isDone())
					mValue.wait(); // Releases local lock, reqacquire when
									// interrupted or f.e. .notify()
			}
			return mValue;
		}

		@Override
		public Hashtable<String, Object> get(long timeout, TimeUnit unit)
				throws InterruptedException, ExecutionException, TimeoutException {
			synchronized (mValue) {
				// A done future returns at once. Otherwise a timeout of 0 waits without limit, as
				// Object.wait(0) does. A TimeoutException follows only when the state is still not done.
				if (!this.isDone())
					mValue.wait(unit.toMillis(timeout)); // block up to exectime
				// listen to incoming smartname collected messages
			}

			if (!this.isDone()) {
				throw new TimeoutException();
			} else {
				return mValue;
			}
		}

		@Override
		public void run() {
			try {
				if (isCancelled())
					return;

				mState = RUNNING;
				// 1. Create new dedicated client!!!
				BGM_TClient client = new BGM_TClient(mHost, "SmartNamesServer");
				mDedicatedClient = client;

				// 2. Stat request loop
				Hashtable<String, Object> lRetVal; // transReceiver Hash
				Hashtable<String, Object> rDebug = null;
				// End when request is cancelled (((1))) or smartname collected
				// (((2)))
				while (!this.isDone()) {
					Thread.sleep(100L);

					lRetVal = (Hashtable<String, Object>) client
							.RPC(BGM_TRequest.builder().method("snu").zipped().build());
					// A null "result" means collection is still going on, so polling continues.
					rDebug = (Hashtable<String, Object>) lRetVal.get("result"); // (((1)))

					// The observer receives every poll response, including the one that carries
					// the final report.
					if (rDebug != null) {
						synchronized (mValue) {
							if (mState != CANCELLED) {
								mValue.put("report", rDebug);
								// The state is set under the same lock before notify, so a woken get
								// sees the future as done.
								mState = RAN; // (((2)))
							}
							mValue.notifyAll();
						}
					}

					// 3. inform parent thead
					mObserver.usageUpdate(lRetVal);
				}
			} catch (Throwable exc) { // Remove dedicated client if sth. bad
										// happens
				error(exc);
			} finally {
				// The dedicated connection is closed on every exit path.
				BGM_TClient dedicated = mDedicatedClient;
				if (dedicated != null) {
					dedicated.CancelConnection();
					mDedicatedClient = null;
				}
			}
		}

		/**
		 * Unless the future was cancelled, stores the message ("" when there is none) and the
		 * exception, then marks the future RAN. Waiting callers wake up either way.
		 */
		private void error(Throwable exc) {
			exc.printStackTrace();
			String rMsg = null;
			if (exc instanceof BG_EException) {
				rMsg = ((BG_EException) exc).GetMessage();
			} else {
				rMsg = exc.getLocalizedMessage();
			}
			if (rMsg == null)
				rMsg = "";

			synchronized (mValue) {
				if (mState != CANCELLED) {
					mValue.put("error.message", rMsg);
					mValue.put("error.exception", exc);
					mState = RAN;
				}
				mValue.notifyAll();
			}
		}

	}

	private BGM_TClient mServer; // RPCed server string
	private String mHost;

	public T_TProxy(String pHost) throws Exception {
		this.mHost = pHost;
		mServer = new BGM_TClient();
		mServer.SetConnectionAddress(mHost, "SmartNamesServer");
	}

	/*
	 * Retrieve the list of smartnames that are currently
	 * collected/stored/summed-up by the smartnames server
	 */
	public Future<Hashtable<String, Object>> getSmartNameUsage(UsageObserver pObserver)
			throws Exception {
		Future<Hashtable<String, Object>> future;
		future = new SmartNameUsageFuture(pObserver);
		// Every call starts a new thread and, through run, a new dedicated connection.
		new Thread((Runnable) future).start();
		return future;
	}

	/*
	 * Retrieve a set of smartnames as a BG_TTrees: First string = scope, last = id or name
	 */
	public Hashtable<String, BG_TTree> getSmartNames(Vector<String> pScopedIDs) throws Exception {
		Hashtable<String, Object> p = new Hashtable<String, Object>(2);
		p.put("M", "getsn");
		p.put("P1", pScopedIDs);
		p.put("PZIPPED", Boolean.TRUE);
		// Method "getsn" with the ID vector as P1 and a zipped transfer.
		return (Hashtable<String, BG_TTree>) mServer.RPC(600000, p);
	}

	/*
	 * Create single Smartname as BG_TTree: First string = id, second = scope
	 */
	public void createSmartName(String pId, String pScope, BG_TTree pDestinationTree) throws Exception {
		mServer.RPC("cresn", new Object[] { pId, pScope, pDestinationTree });
	}

	/*
	 * Delete single Smartname: First string = id, second = scope
	 */
	public void deleteSmartName(String pId, String pScope) throws Exception {
		mServer.RPC("delsn", new Object[] { pId, pScope });
	}

	/*
	 * Change single SmartNames that already exists
	 */
	public void updateSmartName(String pId, String pScope, BG_TTree pDestinationTree) throws Exception {
		mServer.RPC("updsn", new Object[] { pId, pScope, pDestinationTree });
	}

	/*
	 * Import smartnames as a BG_TTrees
	 */
	public void importSmartName(String pScope, BG_TTree pDestinationTree) throws Exception {
		mServer.RPC("impsn", new Object[] { pScope, pDestinationTree });
	}

	/*
	 * Changes single Template Names attribute
	 */
	public void updateSmartNameAttributes(Vector<String> pIds, Vector<String> pScopes, Vector<Hashtable<String, Object>> pAttributeCatalog) throws Exception {
		mServer.RPC("updsnattr", pIds, pScopes, pAttributeCatalog);
	}

	/*
	 * Changes a set of Template Names attributes for one TN
	 */
	public void updateSmartNameAttributes(Vector<String> pIds, Vector<String> pScopes, Hashtable<String, Object> pAttributes) throws Exception {
		mServer.RPC("updsnattr", pIds, pScopes, pAttributes);
	}

	public void CancelConnection() {
		if (mServer != null)
			mServer.CancelConnection();
	}
}
