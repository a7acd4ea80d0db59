package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelper;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.dorviza.wf.swft.ticket.SWFT_ITicketProxyProvider;
import com.dorviza.wf.swft.ticket.SWFT_TTicketHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;

// Makes SWFT_TTicketHandler instances
public class TM_TSWFTHelperFactory implements AT_ISWFTPPHelperFactory {

	private static Logger sLogger = Logger.getLogger(TM_TSWFTHelperFactory.class);
	private static int sATProxyPoolSize = 3;
	private static int sJobProxyPoolSize = 3;

	private DocumentBuilder iXMLParser;
	private SWFT_ITicketProxyProvider iTicProxyProvider;

	static {
		// Read once when the class loads. Later changes to the properties have no effect.
		sATProxyPoolSize = Integer.getInteger("swft.atpool.size", 3).intValue();
		sJobProxyPoolSize = Integer.getInteger("swft.jobpool.size", 3).intValue();
	}

	public TM_TSWFTHelperFactory(final String aHost) {
		// One parser is shared by every handler this factory makes. It stays null if no parser
		// could be built.
		iXMLParser = getDocumentBuilder(); // for XML parsing of ticket.
		iTicProxyProvider = new TTicketProxyProvider(aHost);
	}

	public AT_ISWFTPPHelper MakeSWFTPPHelper() throws Exception {
		return new SWFT_TTicketHandler(this, iXMLParser, iTicProxyProvider);
	}

	private static DocumentBuilder getDocumentBuilder() {
		DocumentBuilder lParser = null;
		try {
			final DocumentBuilderFactory lDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
			lDocumentBuilderFactory.setValidating(false);
			// A parser that rejects these features is still used, just without them.
			try {
				// no external entities or DTDs
				lDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				lDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				lDocumentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch (final Exception lUnsupported) {
				// parser does not support these features
			}
			lParser = lDocumentBuilderFactory.newDocumentBuilder();
		}
		catch (final Throwable lIgn) {
			// no parser available
		}
		return lParser;
	}

	private static class TTicketProxyProvider implements SWFT_ITicketProxyProvider {
		private TATProxyPool iATProxyPool; // connections to the TicketServer
		private TJobProxyPool iJobProxyPool; // connections to the ElemServer

		/**
		 * Pools create proxies lazily, and CreateResource returns null until the host is set, so
		 * setHost only needs to precede the first borrow.
		 */
		TTicketProxyProvider(final String aHost) {
			iATProxyPool = new TATProxyPool(sATProxyPoolSize);
			iJobProxyPool = new TJobProxyPool(sJobProxyPoolSize);
			iATProxyPool.setHost(aHost);
			iJobProxyPool.setHost(aHost);
		}

		public AT_TProxy BorrowATProxy() {
			return (AT_TProxy) iATProxyPool.CheckOutResource();
		}

		public boolean ReturnATProxy(final AT_TProxy aProxy) {
			return iATProxyPool.CheckInResource(aProxy);
		}

		public J_TProxy BorrowJobProxy() {
			return (J_TProxy) iJobProxyPool.CheckOutResource();
		}

		public boolean ReturnJobProxy(final J_TProxy aProxy) {
			return iJobProxyPool.CheckInResource(aProxy);
		}
	}

	
	private static class TATProxyPool extends ResourcePool {
		// Purpose: allow a restricted number AT connection per client
		// we do not want to have a de-facto connection-per-thread relation.

		private String iHost;

		TATProxyPool(final int aSize) {
			super(aSize);
		}

		void setHost(final String aHost) {
			iHost = aHost;
		}

		@Override
		protected Object CreateResource() {
			AT_TProxy lProxy = null;
			if (iHost == null) {
				return lProxy;
			}
			try {
				lProxy = new AT_TProxy(iHost);
			}
			catch (final Throwable lIgn) {
				sLogger.error("Problem connecting TicketServer on " + iHost, lIgn);
			}
			return lProxy;
		}
	} // class TATProxyPool

	private static class TJobProxyPool extends ResourcePool {

		private String iHost;

		TJobProxyPool(final int aSize) {
			super(aSize);
		}

		void setHost(final String aHost) {
			iHost = aHost;
		}

		@Override
		protected Object CreateResource() {
			J_TProxy lProxy = null;
			if (iHost == null) {
				return lProxy;
			}
			try {
				lProxy = new J_TProxy(iHost);
			}
			catch (final Throwable lIgn) {
				sLogger.error("Problem connecting ElemServer on " + iHost, lIgn);
			}
			return lProxy;
		}
	} // class TJobProxyPool

	/**
	 * Fixed-size pool. Free and busy arrays are parallel by index, and each resource keeps its
	 * slot for its whole life.
	 */
	private abstract static class ResourcePool {

		private Object[] iFreeResources; // free resources
		private Object[] iBusyResources; // checked-out resources
		private int iResourcesMade = 0;

		abstract protected Object CreateResource();

		ResourcePool(final int aSize) {
			iFreeResources = new Object[aSize]; // all will be null initially
			iBusyResources = new Object[aSize]; // all will be null initially
		}

		public synchronized Object CheckOutResource() {
			Object lResource = null;
			while (lResource == null) {
				for (int i = 0; lResource == null && i < iFreeResources.length; i++) {
					if (iFreeResources[i] != null) {
						lResource = iFreeResources[i];
						iFreeResources[i] = null;
						iBusyResources[i] = lResource;
						// break: no need
					}
				}

				// A new resource takes slot iResourcesMade, so slots fill from 0 upward until the
				// pool size is reached.
				if (lResource == null && (iResourcesMade < iFreeResources.length)) {
					// not found, make a new one
					lResource = CreateResource();
					if (lResource != null) {
						iBusyResources[iResourcesMade] = lResource;
						iResourcesMade++;
					}
				}

				// Nothing is free and no resource was made, either because the limit was reached
				// or creation returned null. The caller waits for a check-in and then retries the
				// scan. After a failed creation the wait is timed, so creation is tried again.
				if (lResource == null) {
					try {
						if (iResourcesMade < iFreeResources.length) {
							wait(1000);
						}
						else {
							wait();
						}
					}
					catch (final Throwable lNoInterruptExpected) {
					}
				}
			}
			return lResource;
		}

		public synchronized boolean CheckInResource(final Object aResource) {
			boolean lOK = false;
			for (int i = 0; !lOK && i < iBusyResources.length; i++) {
				// Matching is by identity. An object not currently checked out, such as one
				// returned twice, gives false and wakes no one.
				if (aResource == iBusyResources[i]) {
					iFreeResources[i] = aResource;
					iBusyResources[i] = null;
					lOK = true;
					// break: no need
				}
			}
			if (lOK) {
				notifyAll();
			}
			return lOK;
		}
	}
}
