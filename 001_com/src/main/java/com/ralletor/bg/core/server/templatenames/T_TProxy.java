/*
 * Client for the "SmartNamesServer" service on one host. A shared BGM_TClient, set up in the
 * constructor, carries the synchronous calls that fetch, create, delete, update and import smart
 * names. getSmartNameUsage instead runs SmartNameUsageFuture on a new thread. That task opens its
 * own client, polls "snu" every 100 ms, hands each response to the observer, and completes when a
 * response holds "result". cancel sends "csnu" and closes the task's client. CancelConnection
 * closes only the shared client.
 */
package com.ralletor.bg.core.server.templatenames;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.util.Hashtable;
import java.util.Observer;
import java.util.Vector;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class T_TProxy {
		private String mHost;
		private BGM_TClient mServer;


		/**
		 * The state moves from WAITING to RUNNING and then to RAN or CANCELLED. mValue is the
		 * monitor for every transition to done and is also the returned table. It holds "report"
		 * on success, "error.message" and "error.exception" on failure, and nothing when
		 * cancelled.
		 */
		private class SmartNameUsageFuture implements RunnableFuture<Hashtable<String, Object>> {
			private final int WAITING = -1;
			private final int RUNNING = 0;
			private final int RAN = 1;
			private final int CANCELLED = 2;

			/**
			 * Volatile because run sets it on the worker thread, while cancel reads and clears it
			 * from another thread.
			 */
			private volatile BGM_TClient mDedicatedClient;
			private volatile int mState = WAITING;
			private Hashtable<String, Object> mValue = new Hashtable<String, Object>();
			private Observer mObserver;

			public SmartNameUsageFuture(Observer observer) {
				mObserver = observer;
			}

			/**
			 * Returns false if the worker has not yet created its client, if the task is already
			 * done, or if the "csnu" call throws. mayInterruptIfRunning is not used. The state is
			 * rechecked under the lock because the worker may finish during the RPC.
			 */
			public boolean cancel(boolean mayInterruptIfRunning) {
				BGM_TClient client = mDedicatedClient;
				if (client == null) {
					return false;
				}
				if (mState == RAN || mState == CANCELLED) {
					return false;
				}
				try {
					client.RPC("csnu");
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				synchronized (mValue) {
					if (mState == RAN || mState == CANCELLED) {
						return false;
					}
					mState = CANCELLED;
					mValue.notifyAll();
				}
				// Closing the client can make the worker's pending RPC fail. error() then sees
				// CANCELLED and leaves mValue untouched.
				client.CancelConnection();
				mDedicatedClient = null;

				return true;
			}

			public boolean isCancelled() {
				return mState == CANCELLED;
			}

			public boolean isDone() {
				return mState == CANCELLED || mState == RAN;
			}

			public Hashtable<String, Object> get() throws InterruptedException, ExecutionException {
				synchronized (mValue) {
					while (!isDone()) {
						mValue.wait();
					}
				}
				return mValue;
			}

			/**
			 * Waits only once. If the timeout converts to 0 ms, wait(0) blocks until notified.
			 */
			public Hashtable<String, Object> get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
				synchronized (mValue) {
					if (!isDone()) {
						mValue.wait(unit.toMillis(timeout));
					}
				}
				if (!isDone()) {
					throw new TimeoutException();
				}
				return mValue;
			}

			public void run() {
				try {
					if (isCancelled()) {
						return;
					}
					mState = RUNNING;
					BGM_TClient client = new BGM_TClient(mHost, "SmartNamesServer");
					mDedicatedClient = client;

					// The loop ends when a response with "result" sets RAN, or when cancel sets
					// CANCELLED. The observer receives every response, including the last one.
					while (!isDone()) {
						Thread.sleep(100);
						// The 100 ms sleep comes before every poll, including the first.
						Hashtable response = (Hashtable) client.RPC("snu");

						Hashtable result = (Hashtable) response.get("result");
						if (result != null) {
							synchronized (mValue) {
								if (mState != CANCELLED) {
									mValue.put("report", result);
									mState = RAN;
								}
								mValue.notifyAll();
							}
						}
						mObserver.update(null, response);
					}
				} catch (Throwable e) {
					// Failures from the RPC or the observer end up here. The finally block closes
					// the dedicated client unless cancel has already cleared it.
					error(e);
					return;
				} finally {
					BGM_TClient dedicated = mDedicatedClient;
					if (dedicated != null) {
						dedicated.CancelConnection();
						mDedicatedClient = null;
					}
				}
			}

			private void error(Throwable e) {
				e.printStackTrace();
				String message;
				if (e instanceof BG_EException) {
					message = ((BG_EException) e).GetMessage();
				} else {
					message = e.getLocalizedMessage();
				}
				if (message == null) {
					message = "";
				}
				synchronized (mValue) {
					// After a cancel, errors are not recorded, so get returns an empty table.
					if (mState == CANCELLED) {
						mValue.notifyAll();
						return;
					}
					mValue.put("error.message", message);
					mValue.put("error.exception", e);
					mState = RAN;
					mValue.notifyAll();
				}
			}
		}

		public T_TProxy(String pHost) throws Exception {
			mHost = pHost;
			mServer = new BGM_TClient();
			mServer.SetConnectionAddress(pHost, "SmartNamesServer");
		}

		/**
		 * Each call starts a new thread with its own connection, and the observer is called on
		 * that thread.
		 */
		public Future<Hashtable<String, Object>> getSmartNameUsage(Observer observer) throws Exception {
			SmartNameUsageFuture usageFuture = new SmartNameUsageFuture(observer);
			new Thread(usageFuture).start();

			return usageFuture;
		}

		/*
			* getSmartNames:
			* Retrieves the SmartName trees for the given names, keyed by name.
		 */
		public Hashtable<String, BG_TTree> getSmartNames(Vector<String> pNames) throws Exception {
			// Unlike the other calls, this builds the request table itself: method "getsn", the
			// names as "P1", PZIPPED set, and an explicit timeout of 600000.
			Hashtable sns = new Hashtable(2);
			sns.put("M", "getsn");
			sns.put("P1", pNames);
			sns.put("PZIPPED", Boolean.TRUE);
			return (Hashtable<String, BG_TTree>)mServer.RPC(60000 * 10, sns);
		}

		public void createSmartName(String pFolder, String pName, BG_TTree pTree) throws Exception {
			mServer.RPC("cresn", new Object[]{pFolder, pName, pTree});
		}

		public void deleteSmartName(String pFolder, String pName) throws Exception {
			mServer.RPC("delsn", new Object[]{pFolder, pName});
		}

		public void updateSmartName(String pFolder, String pName, BG_TTree pTree) throws Exception {
			mServer.RPC("updsn", new Object[]{pFolder, pName, pTree});
		}

		public void importSmartName(String pFolder, BG_TTree pTree) throws Exception {
			mServer.RPC("impsn", new Object[]{pFolder, pTree});
		}

		/*
			* A single call to extend/modify several SmartNames's attributes.
		 */
		public void updateSmartNameAttributes(Vector<String> names, Vector<String> attributeNames, Vector<Hashtable<String, Object>> attributeValues) throws Exception {
			// The two overloads differ only in whether attributeValues is a Vector of tables or a
			// single table; both send "updsnattr".
			mServer.RPC("updsnattr", names, attributeNames, attributeValues);
		}

		/*
			* A single call to extend/modify several SmartNames's attributes.
		 */
		public void updateSmartNameAttributes(Vector<String> names, Vector<String> attributeNames, Hashtable<String, Object> attributeValues) throws Exception {
			mServer.RPC("updsnattr", names, attributeNames, attributeValues);
		}

		/**
		 * Running usage tasks keep their own connections until they finish or are cancelled.
		 */
		public void CancelConnection() {
			if (mServer != null) {
				mServer.CancelConnection();
			}
		}
	}
