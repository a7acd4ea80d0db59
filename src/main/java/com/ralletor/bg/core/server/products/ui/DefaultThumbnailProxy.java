/*
 * Hands out page thumbnails for files without blocking the caller: getThumbnail answers from a
 * soft cache keyed by file and page, or caches and returns a placeholder and queues a request. A
 * daemon retriever thread takes queued requests, checks the file with the file server, fetches
 * icons from the DIM proxy, caches them and notifies listeners on the Swing event thread. File
 * events from the event broker evict every cached page of a changed file and announce the removal.
 * The request set is guarded by its own monitor, while the cache and its per-file index are
 * guarded by the cache's monitor. BGFree unregisters the handler and stops the thread.
 */
package com.ralletor.bg.core.server.products.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.thumbs.P_SoftCache;
import com.ralletor.bg.core.server.products.thumbs.P_Thumbnail;
import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailListener;
import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailProxy;
import com.ralletor.bg.core.server.products.thumbs.P_ThumbnailRequest;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class DefaultThumbnailProxy implements P_ThumbnailProxy, BG_IFreeable
{
	/**
	 * Floor for heights derived from a scale factor in addNullThumbnail.
	 */
	private static final int MIN_THUMB_HEIGHT = 32;
	/**
	 * Placeholder height used when the caller passes a height of -1.
	 */
	private static final int DEFAULT_THUMB_HEIGHT = 64;

	private static final Color PAGE_DESC_COLOR_MISSING = new Color(74, 96, 214);
	private static final Color PAGE_DESC_COLOR_WAITING = PAGE_DESC_COLOR_MISSING;
	private static final Color PAGE_BACK_COLOR_BLANK = Color.WHITE;
	/**
	 * Counter for numbering retriever threads; it only feeds the thread name.
	 */
	private static int sLastId = 0;

	/**
	 * Pending requests, queued by getThumbnail and drained by the retriever. Requests that are
	 * equal under P_ThumbnailRequest's equals and hashCode collapse into one entry.
	 */
	private final java.util.Set< P_ThumbnailRequest > iThumbnailRequests = new java.util.HashSet< P_ThumbnailRequest >();
	/**
	 * Maps FilePage keys to P_Thumbnail values.
	 */
	private final P_SoftCache iThumbnailCache = new P_SoftCache();
	/**
	 * Maps a file URL string to the FilePage keys cached for it, so a file event can evict all of
	 * a file's pages. Each cacheThumbnail call appends, so a re-cached page appears more than once
	 * in its list.
	 */
	private final Map< String, List< FilePage > > iThumbnailFiles = new HashMap< String, List< FilePage > >();

	private final List< P_ThumbnailListener > iThumbnailListeners = new ArrayList< P_ThumbnailListener >();

	private final RetrieverThread iRetrieverThread;
	private final EventBrokerHandler iEventBrokerHandler;

	/**
	 * The thread starts before the event broker is set up. A setup failure is only logged, so
	 * thumbnails still work but file changes no longer evict them.
	 */
	public DefaultThumbnailProxy()
	{
		iEventBrokerHandler = new EventBrokerHandler();
		iRetrieverThread = new RetrieverThread();
		iRetrieverThread.start();
		try
		{
			// Asks for FILEEVENT messages; HandleEvent still checks that flag itself.
			Map filters = new HashMap();
			filters.put("FILEEVENT", true);
			Finder.getEBListener().AddFilter(filters);
			Finder.getEBListener().AddEBListener(iEventBrokerHandler);
		}
		catch (Exception e)
		{
			ProductLog.error(e);
		}
	}

	/**
	 * Requests still in the set when this runs are never processed, and the cache is kept.
	 */
	public void BGFree()
	{
		Finder.getEBListener().RemoveEBListener(iEventBrokerHandler);
		iRetrieverThread.stopThread();
	}

	private P_Thumbnail getCachedThumbnail(FilePage key)
	{
		return key == null ? null : (P_Thumbnail) iThumbnailCache.get(key);
	}

	public void clearThumbnailCache()
	{
		iThumbnailCache.clear();
		iThumbnailFiles.clear();
	}

	/**
	 * Callers hold the iThumbnailCache monitor. A thumbnail with a null URL is neither cached nor
	 * indexed, so a later getThumbnail for a null file builds a fresh placeholder each time.
	 */
	private void cacheThumbnail(P_Thumbnail thumbnail)
	{
		ProductLog.trace("cacheThumbnail(" + thumbnail.getFileUrl() + "?page="
				+ thumbnail.getPageIndex() + ")");
		if (thumbnail.getFileUrl() != null)
		{
			FilePage filePage = new FilePage(thumbnail.getFileUrl(),
					thumbnail.getPageIndex());
			iThumbnailCache.put(filePage, thumbnail);
			String file = thumbnail.getFileUrl().toString();
			List<FilePage> pages = iThumbnailFiles.computeIfAbsent(file, k -> new ArrayList<FilePage>(1));
			pages.add( filePage );
		}
	}

	public void addThumbnailListener(P_ThumbnailListener listener)
	{
		iThumbnailListeners.add(listener);
	}

	public void removeThumbnailListener(P_ThumbnailListener listener)
	{
		iThumbnailListeners.remove(listener);
	}

	/**
	 * notifyAll wakes the retriever if it is blocked in wait() in run.
	 */
	private void addRequest(P_ThumbnailRequest request)
	{
		synchronized (iThumbnailRequests)
		{
			iThumbnailRequests.add(request);
			iThumbnailRequests.notifyAll();
		}
	}

	/**
	 * A factor of zero or less selects sizing by height; otherwise the factor is sent to the DIM.
	 * The method returns null for a cached failure that carries a throwable, or when an exception
	 * occurs.
	 */
	public P_Thumbnail getThumbnail(BG_TURL jobUrl, BG_TURL file, int page, int height, double factor)
	{
		synchronized (iThumbnailCache)
		{
			boolean byHeight = factor <= 0;
			try
			{
				ProductLog
						.trace("getThumbnail(" + file + "?page=" + page
								+ (byHeight ? "&height=" + height : "&factor=" + factor)
								+ ")");
				P_Thumbnail thumbnail = this
						.getCachedThumbnail(new FilePage(file, page));
				boolean cached = false;
				if (thumbnail == null)
				{
					// The non-definite placeholder is cached, so repeat calls during retrieval
					// find it rather than creating another.
					thumbnail = P_Thumbnail.createNullThumbnail(file, page, height == -1 ? DEFAULT_THUMB_HEIGHT : height, false);
					this.cacheThumbnail(thumbnail);
					cached = false;
					ProductLog.trace(
							"  not cached, using placeholder and trying to retrieve");
				}
				else
				{
					// A definite thumbnail without data is a finished retrieval that produced no
					// image. If it carries an exception, callers get null; if it does not, it goes
					// through the size check below.
					if (thumbnail.isDefinite() && thumbnail.getData() == null)
					{
						if (thumbnail.getThrowable() != null)
						{
							ProductLog
									.trace("  thumbnail for " + file + " has no image because of exception "
											+ thumbnail.getThrowable().getMessage());
							return null;
						}
						else
						{
							ProductLog.trace(
									"  thumbnail for " + file + " has no image");
						}
					}
					if (byHeight)
					{
						// Example: cached height 64 with a request for 128 gives 128 <= 64 false,
						// so the page is requested again; a request for 48 is served from the
						// cache. A null file or a negative page always counts as cached.
						cached = file == null || page < 0 || height <= thumbnail.getHeight();
					}
					else
					{
						cached = thumbnail.isDefinite();
					}
					if (!cached)
					{
						ProductLog.trace(
								"  cached, but not definitive, trying to retrieve");
					}
					else
					{
						ProductLog.trace("  cached");
					}
				}
				if (!cached)
				{
					this.addRequest( new P_ThumbnailRequest( jobUrl, file, page, height, factor ) );
				}
				if (thumbnail.isDefinite() && !cached)
				{
					// Replace by a non-definite copy so that the pending retrieval is awaited
					Throwable exception = thumbnail.getThrowable();
					thumbnail = new P_Thumbnail( thumbnail.getFileUrl(),
												 thumbnail.getPageIndex(),
												 thumbnail.getHeight(),
												 thumbnail.getData(),
												 thumbnail.getRealWidth(),
												 thumbnail.getRealHeight(),
												 false,
												 thumbnail.getImageWidth(),
												 thumbnail.getImageHeight() );
					// The constructor takes no throwable, so the old exception is copied onto the
					// new thumbnail by hand. The old image data is kept so it can be shown until
					// the new one arrives.
					thumbnail.setThrowable( exception );
					cacheThumbnail( thumbnail );
				}
				return thumbnail;
			}
			catch (Exception e)
			{
				ProductLog.error(e);
			}
		}
		return null;
	}

	/**
	 * Uses the label font, bold at 18 points.
	 */
	public ImageIcon makeBrokenImage(int width, int height)
	{
		return new ImageIcon(makeTextImage(width, height,
				Loc.translate( "Products.ThumbnailProxy.Image.MissingContent" ),
				PAGE_DESC_COLOR_MISSING, PAGE_BACK_COLOR_BLANK,
				UIManager.getFont("Label.font").deriveFont(Font.BOLD, 18)));
	}

	public ImageIcon makeWaitingImage(int width, int height)
	{
		return new ImageIcon(makeTextImage(width, height,
				Loc.translate("Products.ThumbnailProxy.Image.Waiting"), PAGE_DESC_COLOR_WAITING,
				PAGE_BACK_COLOR_BLANK, UIManager.getFont("Label.font")));
	}

	private Image makeTextImage(int width, int height, String text,
			Color textColor, Color backColor, Font font)
	{
		// A zero-sized BufferedImage cannot be created, so an empty, transparent image of at least
		// one pixel per side is returned as is.
		if (width == 0 || height == 0)
		{
			return new BufferedImage(Math.max(width, 1), Math.max(height, 1),
					BufferedImage.TYPE_INT_ARGB);
		}
		BufferedImage image = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		// Applies the desktop's font rendering hints, such as antialiasing, when the toolkit
		// provides them.
		Map desktopHints = (Map) Toolkit.getDefaultToolkit()
				.getDesktopProperty("awt.font.desktophints");
		if (desktopHints != null)
		{
			g.addRenderingHints(desktopHints);
		}
		g.setColor(backColor);
		g.fillRect(0, 0, width, height);
		// A null or empty text gives just the filled background.
		if (text == null || text.equals(""))
		{
			return image;
		}
		g.setColor(textColor);
		g.setFont(font);
		int strWidth = SwingUtilities
				.computeStringWidth(g.getFontMetrics(), text);
		int strHeight = g.getFontMetrics().getHeight();
		// Centres the text; drawString takes a baseline. Example: width 100 with text width 40
		// gives x 30; height 64 with line height 16 gives a baseline at 24 + 16 = 40.
		g.drawString(text, (width - strWidth) / 2,
				(height - strHeight) / 2 + strHeight);
		g.dispose();
		return image;
	}

	/**
	 * Runs as a daemon, so it does not keep the JVM alive.
	 */
	private class RetrieverThread extends Thread
	{
		private static final String RETRIEVER_THREAD = "Retriever thread #";
		private int iId = 0;
		/**
		 * Written by the thread calling stopThread and read by this thread. It lets run tell a
		 * stop from any other interrupt.
		 */
		private volatile boolean iStop = false;

		private RetrieverThread()
		{
			iId = ++sLastId;
			this.setName("RetrieverThread_" + this.iId);
			this.setDaemon(true);
		}

		private void stopThread()
		{
			iStop = true;
			if (isAlive())
			{
				// Interrupting ends a wait() in run; a retrieval that throws InterruptedException
				// also ends the loop.
				interrupt();
			}
		}

		private int getRetrieverId()
		{
			return iId;
		}

		/**
		 * In factor mode (negative height), the height is derived and stored back into the
		 * request. Example: factor 0.5 and size 200 give 100; size 0 gives 0, raised to 32. The
		 * placeholder is definite, so a cached one reads as a finished retrieval with no image.
		 */
		private P_Thumbnail addNullThumbnail(P_ThumbnailRequest request, double size)
		{
			if (request.getHeight() < 0)
			{
				request.setHeight((int) (request.getFactor() * size));
				request.setHeight(Math.max(MIN_THUMB_HEIGHT, request.getHeight()));
			}
			return P_Thumbnail.createNullThumbnail(request.getFile(),request.getPageIndex(), request.getHeight(), true);
		}

		private void fireThumbnailUpdated(P_Thumbnail thumbnail)
		{
			// Listeners are called on the Swing event thread, never on the retriever.
			SwingUtilities.invokeLater(() -> {
				for (P_ThumbnailListener listener : iThumbnailListeners)
				{
					listener.thumbnailArrived(thumbnail);
				}
			});
		}

		/**
		 * Returns thumbnails only for requests an icon was matched to. run ignores the result;
		 * delivery happens through the cache and listener events.
		 */
		private Vector<P_Thumbnail> retrieveThumbnail(P_ThumbnailRequest request, double size0)
				throws InterruptedException
		{
			Vector<P_Thumbnail> result = new Vector<P_Thumbnail>();
			Double size = size0;
			try
			{
				Map map1 = new HashMap(1);
				map1.put("Info", "");
				// Any exception from this Info query ends the retrieval with a failed placeholder,
				// before the DIM is asked.
				Finder.getFileServer().Query(request.getFile(), map1);
			}
			catch (Exception e)
			{
				// Size 0 gives factor-mode requests the 32-pixel minimum height.
				P_Thumbnail thumbnail = this.addNullThumbnail(request, 0);
				thumbnail.setThrowable(e);
				result.add(thumbnail);
				synchronized (iThumbnailCache)
				{
					cacheThumbnail(thumbnail);
				}
				this.fireThumbnailUpdated(thumbnail);
				return result;
			}
			try
			{
				Map map2 = new HashMap();
				map2.put("Icon_ResolutionUnits", "MM");
				map2.put("Icon_Type", "PNG");
				map2.put("Cache", true);
				map2.put("Icon", new BG_TUInt32(request.getPageIndex()));
				if (request.getJobUrl() != null)
				{
					map2.put("JobURL", request.getJobUrl());
				}
				// A negative height means factor mode, so a resolution is sent; otherwise a
				// vertical size in pixels is sent.
				if (request.getHeight() < 0)
				{
					map2.put("Icon_Resolution", request.getFactor());
				}
				else
				{
					map2.put("Icon_VSize", new BG_TUInt32(request.getHeight()));
				}
				ProductLog.trace("    -- asking DIM for the thumbnail...");
				ProductLog.trace("    -- query: " + map2);
				Map answer = Finder.getDIMProxy().GetIcon(request.getFile(), map2);
				ProductLog.trace("    -- DIM answer recieved");
				Double vSize = (Double) answer.get("VSize");
				if (vSize == null)
				{
					vSize = 0.0;
				}
				// Kept so that later placeholders in this call derive their height from the
				// reported size.
				size = vSize;
				Double hSize = (Double) answer.get("HSize");
				if (hSize == null)
				{
					hSize = 0.0;
				}
				ProductLog.trace("    -- size: " + hSize + " x " + vSize);
				Object icon = answer.get("Icon");
				if (request.getHeight() < 0)
				{
					// Example: factor 0.25 with VSize 400.0 gives 100. Unlike addNullThumbnail, no
					// minimum is applied here.
					request.setHeight((int) (request.getFactor() * vSize));
				}
				if (icon instanceof Vector && !(((Vector) icon).isEmpty()))
				{
					Vector v_icons = (Vector) icon;
					ProductLog.trace("    -- recieved " + v_icons.size() + " icons");
					for (int index = 0; index < v_icons.size(); ++index)
					{
						Object v_icon = v_icons.get(index);
						P_ThumbnailRequest icRequest = null;
						if (index == request.getPageIndex())
						{
							icRequest = request;
						}
						else
						{
							// Answer pending requests for other pages of the same file as well
							synchronized (iThumbnailRequests)
							{
								Iterator<P_ThumbnailRequest> iterator = iThumbnailRequests.iterator();
								while (iterator.hasNext())
								{
									P_ThumbnailRequest req = iterator.next();
									// A pending request for this other index is claimed and
									// removed from the set, so the thread does not fetch it again.
									if (req.equals(request, index))
									{
										icRequest = req;
										iterator.remove();
										break;
									}
								}
							}
							// When the original page index is negative, a request derived for each
							// index is created so every icon is added to the result.
							if (icRequest == null && request.getPageIndex() < 0)
							{
								icRequest = new P_ThumbnailRequest(request, index);
							}
						}
						if (icRequest != null)
						{
							ProductLog.trace("  -- " + (icRequest != request ? "also " : "") + "answering "	+ icRequest);
						}
						if (v_icon instanceof Map)
						{
							Map singleIcon = (Map) v_icon;
							int imageWidth = ((BG_TUInt32) singleIcon.get("Columns")).intValue();
							int iconHeight = ((BG_TUInt32) singleIcon.get("Rows")).intValue();
							int fullImageWidth = ((BG_TUInt32) singleIcon.get("OriginalColumns")).intValue();
							int fullImageHeight = ((BG_TUInt32) singleIcon.get("OriginalRows")).intValue();
							boolean preferredPng = "PNG"
									.equals(singleIcon.get("Type"));
							ProductLog.trace("    -- original icon size: " + fullImageWidth + " x " + fullImageHeight);
							byte[] data = ((BG_TDataBlock) singleIcon.get("Data")).GetData();
							P_Thumbnail thumbnail = null;
							// PNG data is stored as is; other types go through createThumbnail
							// with PNG as the target. Either way, the file and height come from
							// the original request.
							if (preferredPng)
							{
								thumbnail = new P_Thumbnail(request.getFile(),
										index, request.getHeight(),
										data, imageWidth, iconHeight, true, hSize, vSize);
							}
							else
							{
								thumbnail = P_Thumbnail.createThumbnail(
										request.getFile(), index,
										request.getHeight(),
										imageWidth, iconHeight, data,
										"PNG", true, hSize, vSize);
							}
							// Applied when the original image has fewer rows than the icon.
							if (fullImageHeight < iconHeight)
							{
								thumbnail.setMaxSize(fullImageWidth, fullImageHeight);
							}
							ProductLog.trace("    -- thumbnail [" + index + "] created (" + imageWidth  + "x" + iconHeight + " pixs)");
							// A thumbnail without data is not cached, but listeners are still told
							// about it.
							if (thumbnail.getData() != null)
							{
								synchronized (iThumbnailCache)
								{
									cacheThumbnail(thumbnail);
								}
								ProductLog.trace("    -- thumbnail [" + index + "] stored");
							}
							this.fireThumbnailUpdated(thumbnail);
							if (icRequest != null)
							{
								result.add(thumbnail);
							}
						}
						else
						{
							// An icon in an unknown format is neither cached nor announced; only a
							// placeholder for a matched request enters the result.
							ProductLog.trace("    -- unknown thumbnail [" + index + "] format, it is " + v_icon);
							if (icRequest != null)
							{
								result.add(this.addNullThumbnail(icRequest, size));
							}
						}
					}
				}
				else
				{
					ProductLog.trace("  -- answer: " + answer);
					ProductLog
							.warn("Unable to retrieve thumbnail for request " + request);
					// A definite placeholder without an exception is cached here. getThumbnail
					// later treats it as having no image and applies the size check.
					P_Thumbnail thumbnail = this.addNullThumbnail(request, size);
					synchronized (iThumbnailCache)
					{
						cacheThumbnail(thumbnail);
					}
					this.fireThumbnailUpdated(thumbnail);
					result.add(thumbnail);
				}
			}
			catch (InterruptedException ie)
			{
				// Rethrown so that run ends the thread.
				throw ie;
			}
			catch (Exception e)
			{
				ProductLog.error("Unable to retrieve thumbnail for request "
						+ request, e);
				// This failed placeholder is returned, cached and announced.
				P_Thumbnail thumbnail = this.addNullThumbnail(request, size);
				thumbnail.setThrowable(e);
				result.add(thumbnail);
				synchronized (iThumbnailCache)
				{
					cacheThumbnail(thumbnail);
				}
				this.fireThumbnailUpdated(thumbnail);
			}
			return result;
		}

		/**
		 * Waits while the set is empty. An interrupt without the stop flag is swallowed and the
		 * loop checks again. An empty set after waking gives a null request, which just loops.
		 */
		@Override
		public void run()
		{
			try
			{
				ProductLog.debug(
						RETRIEVER_THREAD + this.getRetrieverId() + " started.");
				while (true)
				{
					P_ThumbnailRequest request = null;
					synchronized (iThumbnailRequests)
					{
						try
						{
							if (iThumbnailRequests.isEmpty())
							{
								iThumbnailRequests.wait();
							}
						}
						catch (InterruptedException e)
						{
							if (this.iStop)
							{
								throw e;
							}
						}
						if (!iThumbnailRequests.isEmpty())
						{
							// HashSet iteration order is unspecified, so requests are not served
							// in arrival order.
							request = iThumbnailRequests.iterator().next();
							iThumbnailRequests.remove(request);
						}
					}
					if (request == null)
					{
						continue;
					}
					ProductLog.trace("Processing request for thumbnail: "
							+ request);
					try
					{
						this.retrieveThumbnail(request, 0.0);
					}
					catch (InterruptedException i)
					{
						throw i;
					}
					catch (Exception exc)
					{
						// Other failures of one request are logged and the loop goes on to the
						// next.
						ProductLog.warn(
								"Unable to send thumbnail for request "
										+ request + " -- " + exc.getMessage(),
								exc);
					}
				}
			}
			catch (InterruptedException i)
			{
				ProductLog.warn(RETRIEVER_THREAD + this.getRetrieverId()
						+ " stopped (reason:" + i.getMessage() + ").");
				// Reset the interrupted flag
				Thread.currentThread().interrupt();
			}
			catch (Exception e)
			{
				// Any other exception also ends the thread, after which queued requests are no
				// longer served.
				ProductLog.error(RETRIEVER_THREAD + this.getRetrieverId()
						+ " failed (reason:" + e.getMessage() + ").", e);
			}
			ProductLog.debug(RETRIEVER_THREAD + this.getRetrieverId() + " is dead.");
		}
	}

	/**
	 * Cache key: equal when page index and URL match; a null URL is allowed and equals only
	 * another null URL.
	 */
	private static class FilePage
	{
		private final BG_TURL iURL;
		private final int iPageIndex;

		private FilePage(BG_TURL url, int index)
		{
			iURL = url;
			iPageIndex = index;
		}

		private BG_TURL getURL()
		{
			return iURL;
		}

		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + iPageIndex;
			// Built from the same two fields that equals compares, keeping hashCode consistent
			// with equals.
			result = prime * result + ((iURL == null) ? 0 : iURL.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			FilePage other = (FilePage) obj;
			if (iPageIndex != other.iPageIndex)
				return false;
			if (iURL == null)
			{
				if (other.iURL != null)
					return false;
			}
			else if (!iURL.equals(other.iURL))
				return false;
			return true;
		}
	}

	private class EventBrokerHandler implements EB_IHandler
	{
		private void fireThumbnailRemoved(BG_TURL url)
		{
			SwingUtilities.invokeLater(() -> {
				for (P_ThumbnailListener listener : iThumbnailListeners)
				{
					listener.thumbnailRemoved(url);
				}
			});
		}

		@Override
		public void HandleEvent(Hashtable< ?, ? > hashtable)
		{
			Object fileEvent = hashtable.get("FILEEVENT");
			if (!Boolean.TRUE.equals(fileEvent))
			{
				return;
			}
			// Maps each directory URL to the names of its changed files.
			@SuppressWarnings("unchecked") Map<BG_TURL, Collection< String >> pathsMap = (Map< BG_TURL, Collection< String >>) hashtable.get("Files");
			if (pathsMap == null)
			{
				return;
			}
			for (BG_TURL dir : pathsMap.keySet())
			{
				Collection< String > files = pathsMap.get(dir);
				for (String file : files)
				{
					try
					{
						// The path is rebuilt through BG_TURL so it matches the keys
						// cacheThumbnail makes from the thumbnail URL's toString.
						String fullPath = BG_TURL
								.FromString2(dir.toString2() + "/" + file)
								.toString();
						synchronized (iThumbnailCache)
						{
							if (iThumbnailFiles.containsKey(fullPath))
							{
								// Cached pages are evicted, but the index entry stays. A page
								// listed twice is removed again and announced twice.
								List< FilePage > filePages = iThumbnailFiles.get(fullPath);
								for (FilePage filePage : filePages)
								{
									iThumbnailCache.remove(filePage);
									fireThumbnailRemoved(filePage.getURL());
								}
							}
						}
					}
					catch (Exception e)
					{
						// A failure for one file is logged, and the remaining files are still
						// handled.
						ProductLog.error(e);
					}
				}
			}
		}
	}
}
