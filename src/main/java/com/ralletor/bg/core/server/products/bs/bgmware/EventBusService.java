/*
 * Delivers posted events asynchronously on one daemon thread. subscribe registers each
 * @EventHandler method that has exactly one parameter, and post appends to an unbounded queue. The
 * thread launched by start takes events in posting order and calls every handler whose parameter
 * type accepts the event. Events posted before start wait in the queue.
 */
package com.ralletor.bg.core.server.products.bs.bgmware;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

class EventBusService implements EventBus {

	private static final Logger sLogger = Logger.getLogger(EventBusService.class);

	/**
	 * Copy-on-write, so subscribing or unsubscribing from other threads never disturbs a dispatch
	 * loop already running.
	 */
	private final CopyOnWriteArrayList<Handler> iHandlers = new CopyOnWriteArrayList<Handler>();

	private final BlockingQueue<Object> iEventQueue = new LinkedBlockingQueue<Object>();

	private Thread iEventHandlerThread = null;
	private boolean iStopped = false;

	public void start() {

		if (iEventHandlerThread == null) {
			sLogger.info("Starting");
			iEventHandlerThread = new Thread(new EventBusRunner(), "EventBus");
			iEventHandlerThread.setDaemon(true);
			iEventHandlerThread.start();

		}
	}

	public void stop() {

		if (iEventHandlerThread != null) {
			sLogger.info("Stopping");
			iStopped = true;
			iEventHandlerThread.interrupt();
		}
	}

	@Override
	public void subscribe(final Object pSubscriber) {

		// Only methods declared on the subscriber's own class are scanned. Subscribing the same
		// object twice registers its handlers twice.
		for (Method lM : pSubscriber.getClass().getDeclaredMethods()) {

			if (lM.getAnnotation(EventHandler.class) != null) {
				final Class<?>[] lParams = lM.getParameterTypes();
				if (lParams.length == 1) {
					iHandlers.add(new Handler(pSubscriber, lM, lParams[0]));
				}
			}
		}
	}

	@Override
	public void unsubscribe(final Object pSubscriber) {

		final List<Handler> lToRemove = new ArrayList<Handler>();
		for (Handler lH : iHandlers) {
			// Matches by identity, not by equals.
			if (lH.getSubscriber() == pSubscriber) {
				lToRemove.add(lH);
			}
		}
		iHandlers.removeAll(lToRemove);
	}

	@Override
	public void post(final Object pEvent) {

		try {
			// put never waits for space on this unbounded queue. An interrupt prints the trace and
			// drops the event, and a null event is rejected with NullPointerException.
			iEventQueue.put(pEvent);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void notifySubscribers(final Object pEvent) {

		for (Handler lH : iHandlers) {
			if (lH.canHandle(pEvent)) {
				lH.handleEvent(pEvent);
			}
		}
	}

	private static class Handler {
		private final Object iSubscriber;
		private final Method iMethod;
		private final Class<?> iEventClass;

		public Handler(final Object pSubscriber, final Method pMethod,
				final Class<?> pEventClass) {

			iSubscriber = pSubscriber;
			iMethod = pMethod;
			iEventClass = pEventClass;
		}

		public Object getSubscriber() {

			return iSubscriber;

		}

		public boolean canHandle(Object pEvent) {

			// For example, a handler taking Object receives every event, and one taking a
			// superclass also receives its subclasses.
			return iEventClass.isAssignableFrom(pEvent.getClass());
		}

		public Object handleEvent(final Object pEvent) {

			Object lResult = null;
			try {
				// Exceptions from the handler arrive wrapped by reflection and are printed and
				// swallowed, so the remaining handlers still get the event.
				lResult = iMethod.invoke(iSubscriber, pEvent);
			} catch (Exception e) {

				e.printStackTrace();
			}
			return lResult;
		}
	}

	private class EventBusRunner implements Runnable  {

		@Override
		public void run() {

			// stop sets iStopped and interrupts take, so the loop ends at its next check. Events
			// still queued are not delivered.
			while(!iStopped) {
				try {
					final Object lEvent = iEventQueue.take();
					notifySubscribers(lEvent);
				} catch (InterruptedException e) {

					e.printStackTrace();
				}
			}

			iEventHandlerThread = null;
		}
	}
}
