/*
 * A modal "go to path" dialog. The user types a path, cycles through completions of its last
 * segment with Tab and Shift-Tab, and presses Go to resolve the text to a BG_TURL. Both completion
 * and resolution run in SwingWorkers. Each new trigger cancels the previous worker of its kind,
 * and a repeat for the same text is ignored while a worker is still running. Container lists and
 * folder listings come from the container and file servers through Proxy, which keeps them for the
 * dialog's life. Go works in two steps: the first yes() starts resolution, and the worker's done()
 * calls yes() again once mUrl is set.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class PL_TGoToFolderDialog
	extends BG_TOptionDialog
{
	/**
	 * Static, so every instance shares it. The constructor puts it back into the field, so the
	 * dialog reopens with the last text submitted with Go.
	 */
	private static String sPreviousPath = null;
	private Proxy mProxy;
	/**
	 * The base for relative paths. When it is null, text that no parser accepts stays unresolved.
	 */
	private BG_TURL mRoot;
	/**
	 * Null until ResolvePathWorker finds the path. Once it is set, yes() closes the dialog through
	 * super.yes().
	 */
	private BG_TURL mUrl;
	private BG_TTextField mPath;
	private JLabel mInfo;

	/**
	 * The text typed before the first Tab of a completion cycle. Null means the next Tab starts a
	 * new cycle. DocumentHandler clears it on every edit.
	 */
	private String mPartialPath;

	/**
	 * The latest worker of each kind, kept for duplicate detection and cancellation.
	 */
	private AutoCompletePathWorker mAutoCompleteWorker;
	private ResolvePathWorker mResolvePathWorker;

	public PL_TGoToFolderDialog(Window aParent,
								BG_TURL aRoot)
	{
		super(aParent,
			  Loc.translate("pilot2.title.gotopath"));

		setModal(true);

		mProxy = new Proxy();
		mRoot = aRoot;
		mPath = new BG_TTextField(40);
		mPath.setPlaceholderText(Loc.translate("pilot2.placeholder.enterapath"));
		// Auto complete with TAB and SHIFT-TAB
		mPath.setFocusTraversalKeysEnabled(false);
		mPath.getDocument().addDocumentListener(new DocumentHandler());
		mPath.getActionMap().put("autoComplete", new AutoCompleteAction());
		mPath.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "autoComplete");
		// Both keystrokes run the same action, which treats any modifier as reverse, so Shift-Tab
		// cycles backwards.
		mPath.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, KeyEvent.SHIFT_MASK), "autoComplete");

		// The label grows to adapt to the contents and we want it to shrink to the size of the other rows.
		// In a ideal world we could disable the growth and define a custom size. We cannot do it, so we
		// overriding the minimum width to 0.
		mInfo = new TruncableLabel(" ");
		mInfo.putClientProperty("JComponent.sizeVariant", "small");

		BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
		BG_TPageBox pageBox = new BG_TPageBox();

		pageBox.add(new BG_TParameterContainer(parameterGroup, new JLabel(Loc.translate("pilot2.label.gotopath")), null, 1));
		pageBox.add(new BG_TParameterContainer(parameterGroup, mPath, null, 1));
		pageBox.add(new BG_TParameterContainer(parameterGroup, mInfo, null, 1));

		setContent(pageBox);

		getYesButton().setText(Loc.translate("pilot2.button.go"));
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		pack();
		// The dialog cannot shrink below its packed size. TruncableLabel keeps a long message from
		// raising that minimum.
		setMinimumSize(getSize());

		setLocationRelativeTo(null);

		mPath.setText(sPreviousPath);
	}

	@Override
	public void yes()
	{
		BG_TSwingUtilities.commitWindow(this);
		// Remembered even when resolution later fails.
		sPreviousPath = mPath.getText();

		// On the first press mUrl is null, so resolution starts here. ResolvePathWorker.done sets
		// mUrl and calls yes() again, which then takes the else branch.
		if (mUrl == null)
		{
			mInfo.setText(" ");

			String path = mPath.getText();

			// For example, pressing Go twice on unchanged text while the lookup is still running.
			if (mResolvePathWorker != null
					&& !mResolvePathWorker.isDone()
					&& mResolvePathWorker.getPath().equals(path))
			{
				// Duplicate trigger
				return;
			}
			
			if (mResolvePathWorker != null)
			{
				// Text has changed, so the old worker is cancelled. Its done() then returns early
				// and cannot set mUrl for stale text.
				mResolvePathWorker.cancel(true);
			}

			getThrobber().setVisible(true);
			mResolvePathWorker = new ResolvePathWorker(mRoot, path);
			mResolvePathWorker.execute();
		}
		else
		{
			super.yes();
		}
	}

	public BG_TURL getUrl()
	{
		return mUrl;
	}

	/**
	 * Applies a fetched candidate list to the field and returns false when nothing fits, which
	 * makes the caller beep. It looks for a candidate equal (ignoring case) to the field's current
	 * last segment. On the first Tab such a match only rewrites the text with the candidate's
	 * spelling. Otherwise it cycles, matching names against the prefix typed before the first Tab.
	 * Example with [Alpha, Apple, Beta], typed "a" and field "dir/Alpha": forward searches indexes
	 * 1..2 and gives "dir/Apple"; from Apple it finds nothing in 2..2 and wraps to 0..0, giving
	 * "dir/Alpha".
	 */
	private boolean autoComplete(String aPath,
								 boolean aInitialAutoComplete,
								 boolean aReverse,
								 List<String> aAutoCompleteStrings)
	{
		String path = mPath.getText();
		// Taken from the current field text, which may already be a completion, while the prefix
		// below comes from aPath.
		String enclosingPath = getEnclosingPath(path);
		String lastPart = getLastPart(path);
		int matchIndex = -1;

		for (int i = 0; i < aAutoCompleteStrings.size(); i++)
		{
			if (lastPart.equalsIgnoreCase(aAutoCompleteStrings.get(i)))
			{
				matchIndex = i;
				break;
			}
		}

		if (aInitialAutoComplete
			&& matchIndex != -1)
		{
			// Setting the text makes the DocumentHandler clear the partial path;
			// restore it so the navigation through the completions continues.
			String autoCompletePath = enclosingPath + aAutoCompleteStrings.get(matchIndex);
			String partialPath = mPartialPath;

			mPath.setText(autoCompletePath);

			mPartialPath = partialPath;

			return true;
		}

		String autoCompletePath = null;

		if (matchIndex != -1)
		{
			// Using the originally typed prefix keeps the cycle among names that match what the
			// user typed, not the current completion.
			String partialLastPart = getLastPart(aPath);

			if (aReverse)
			{
				// Reverse: search downward from the previous entry to index 0, then wrap from the
				// last entry down to just above the match.
				autoCompletePath = getAutoCompletePath(enclosingPath,
													   partialLastPart,
													   matchIndex - 1,
													   -1,
													   aAutoCompleteStrings);

				if (autoCompletePath == null)
				{
					autoCompletePath = getAutoCompletePath(enclosingPath,
														   partialLastPart,
														   aAutoCompleteStrings.size() - 1,
														   matchIndex,
														   aAutoCompleteStrings);
				}
			}
			else
			{
				autoCompletePath = getAutoCompletePath(enclosingPath,
													   partialLastPart,
													   matchIndex + 1,
													   aAutoCompleteStrings.size(),
													   aAutoCompleteStrings);

				if (autoCompletePath == null)
				{
					autoCompletePath = getAutoCompletePath(enclosingPath,
														   partialLastPart,
														   0,
														   matchIndex,
														   aAutoCompleteStrings);
				}
			}
		}
		else
		{
			// No exact match means this is a fresh completion, so the first prefix match in list
			// order wins.
			autoCompletePath = getAutoCompletePath(enclosingPath,
												   getLastPart(aPath),
												   0,
												   aAutoCompleteStrings.size(),
												   aAutoCompleteStrings);
		}

		if (autoCompletePath != null)
		{
			// Saved around setText because the DocumentHandler nulls mPartialPath, which would
			// restart the cycle on the next Tab.
			String partialPath = mPartialPath;

			mPath.setText(autoCompletePath);

			mPartialPath = partialPath;

			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * When aEnd >= aBegin it scans upward over [aBegin, aEnd); otherwise it scans downward over
	 * (aEnd, aBegin]. Equal bounds scan nothing, so a begin of -1 with an end of -1 never reads
	 * index -1. The prefix test ignores case, and an empty prefix matches the first entry scanned.
	 */
	private String getAutoCompletePath(String aEnclosingPath,
									   String aPartialLastPart,
									   int aBegin,
									   int aEnd,
									   List<String> aAutoCompleteStrings)
	{
		String partialLastPart = aPartialLastPart.toLowerCase();

		if (aEnd >= aBegin)
		{
			for (int i = aBegin; i < aEnd; i++)
			{
				String autoCompleteString = aAutoCompleteStrings.get(i);

				if (autoCompleteString.toLowerCase().startsWith(partialLastPart))
				{
					return aEnclosingPath + autoCompleteString;
				}
			}
		}
		else
		{
			for (int i = aBegin; i > aEnd; i--)
			{
				String autoCompleteString = aAutoCompleteStrings.get(i);

				if (autoCompleteString.toLowerCase().startsWith(partialLastPart))
				{
					return aEnclosingPath + autoCompleteString;
				}
			}
		}
		return null;
	}

	private String getEnclosingPath(String aPath)
	{
		int lastSlashIndex = aPath.lastIndexOf("\\");

		if (lastSlashIndex == -1)
		{
			lastSlashIndex = aPath.lastIndexOf("/");
		}
		if (lastSlashIndex == -1)
		{
			return "";
		}
		else
		{
			return aPath.substring(0, lastSlashIndex + 1);
		}
	}

	private String getLastPart(String aPath)
	{
		int lastSlashIndex = aPath.lastIndexOf("\\");
		String lastPart = "";

		if (lastSlashIndex == -1)
		{
			lastSlashIndex = aPath.lastIndexOf("/");
		}
		if (lastSlashIndex != -1)
		{
			lastPart = aPath.substring(lastSlashIndex + 1);
		}
		else
		{
			lastPart = aPath;
		}
		return lastPart;
	}

	private String getNormalizedPath(String aPath)
		throws Exception
	{
		BG_TURL url = null;

		try
		{
			url = new BG_TURL(aPath);
		}
		catch (BG_EHRSyntaxError ex)
		{
			try
			{
				url = BG_TURL.FromString2(aPath);
			}
			catch (BG_EHRSyntaxError ex2)
			{
				try
				{
					if (aPath.startsWith("\\\\"))
					{
						url = BG_TURL.LocalToBG_TURL(aPath);
					}
					else if (aPath.startsWith("file:"))
					{
						// Text starting with "file:" is left unparsed so the bare-host check below
						// can handle it.
						url = null;
					}
					else if (url == null)
					{
						if (mRoot != null)
						{
							url = new BG_TURL(mRoot, aPath);
						}
					}
				}
				catch (Exception ex3)
				{
				}
			}
		}

		if (url == null)
		{
			if (aPath.startsWith("\\\\"))
			{
				// \\hostName\
				int slashIndex = aPath.lastIndexOf('\\');

				if (slashIndex == 1)
				{
					return "file://" + aPath.substring(slashIndex + 1);
				}
			}
			else if (aPath.startsWith("file://"))
			{
				// file://
				int slashIndex = aPath.lastIndexOf('/');

				if (slashIndex == 6)
				{
					return "file://" + aPath.substring(slashIndex + 1);
				}
			}
			return null;
		}

		// Maps the parsed host and share onto a known container URL, so aliases and different
		// spellings produce the same cache key.
		String path = getNormalizedPath(url.GetHost(), url.GetShareName());

		if (path != null)
		{
			String urlPath = url.GetPath();
			int firstSlash = urlPath.indexOf("/");

			if (firstSlash != -1)
			{
				// Only the part of GetPath after its first slash is resolved against the container
				// URL.
				urlPath = urlPath.substring(firstSlash + 1);
				BG_TURL tmpUrl = new BG_TURL(path);
				BG_TURL tmpUrl2 = new BG_TURL(tmpUrl, urlPath);

				path = tmpUrl2.toString2();
			}
			// The trailing slash is kept because getEnclosingPath relies on it. With "dir/", Tab
			// lists the children of dir itself rather than those of its parent.
			if ((aPath.endsWith("\\")
					|| aPath.endsWith("/")
					|| aPath.equals(""))
				&& !path.endsWith("/"))
			{
				path += "/";
			}
		}
		return path;
	}

	private String getNormalizedPath(String aHost, String aShareName)
		throws Exception
	{
		Hashtable containers = mProxy.getContainers();

		for (Iterator itr = containers.values().iterator(); itr.hasNext();)
		{
			Hashtable container = (Hashtable) itr.next();
			BG_TURL url = (BG_TURL) container.get("URL");

			if (url != null)
			{
				String shareName = url.GetShareName();

				if (aShareName.equals("")
					|| shareName.equalsIgnoreCase(aShareName))
				{
					if (url.GetHost().equalsIgnoreCase(aHost))
					{
						if (aShareName.equals(""))
						{
							return "file://" + url.GetHost() + "/";
						}
						return url.toString();
					}
				}
			}
		}

		// Resolved once here, so the loop compares each container host against one address. A host
		// that cannot be resolved makes getByName throw out of this method.
		String hostAddress = InetAddress.getByName(aHost).getHostAddress();

		for (Iterator itr = containers.values().iterator(); itr.hasNext();)
		{
			Hashtable container = (Hashtable) itr.next();
			BG_TURL url = (BG_TURL) container.get("URL");

			if (url != null)
			{
				String shareName = url.GetShareName();

				if (aShareName.equals("")
					|| shareName.equalsIgnoreCase(aShareName))
				{
					if (InetAddress.getByName(url.GetHost()).getHostAddress().equals(hostAddress))
					{
						if (aShareName.equals(""))
						{
							return "file://" + url.GetHost() + "/";
						}
						return url.toString();
					}
				}
			}
		}

		if (!"".equals(aShareName))
		{
			return getNormalizedPath(aHost, "") + aShareName;
		}
		return null;
	}

	private class DocumentHandler implements DocumentListener
	{
		@Override
		public void insertUpdate(DocumentEvent ev)
		{
			update(ev);
		}


		@Override
		public void removeUpdate(DocumentEvent ev)
		{
			update(ev);
		}

		@Override
		public void changedUpdate(DocumentEvent ev)
		{
			update(ev);
		}

		private void update(DocumentEvent ev)
		{
			// Any change, including programmatic setText, ends the current completion cycle.
			mPartialPath = null;
		}
	}

	private class AutoCompleteAction extends AbstractAction
	{
		@Override
		public void actionPerformed(ActionEvent e)
		{
			// True for the first Tab after an edit. That Tab also snapshots the typed text as the
			// cycle's prefix.
			boolean initialAutoComplete = mPartialPath == null;

			if (mPartialPath == null)
			{
				mPartialPath = mPath.getText();
			}

			boolean reverse = e.getModifiers() != 0;

			// For example, a held-down Tab repeating while the listing for the same text is still
			// being fetched.
			if (mAutoCompleteWorker != null
					&& !mAutoCompleteWorker.isDone()
					&& mAutoCompleteWorker.getPartialPath().equals(mPartialPath))
			{
				// Duplicate trigger
				return;
			}

			if (mAutoCompleteWorker != null)
			{
				mAutoCompleteWorker.cancel(true);
			}

			getThrobber().setVisible(true);
			mAutoCompleteWorker = new AutoCompletePathWorker(mPartialPath, initialAutoComplete, reverse);
			mAutoCompleteWorker.execute();
		}
	}

	private class AutoCompletePathWorker extends SwingWorker<List<String>, Void>
	{
		private String mPartialPath;
		private boolean mInitialAutoComplete;
		private boolean mReverse;

		public AutoCompletePathWorker(String aPartialPath,
									  boolean aInitialAutoComplete,
									  boolean aReverse)
		{
			mPartialPath = aPartialPath;
			mInitialAutoComplete = aInitialAutoComplete;
			mReverse = aReverse;
		}

		public String getPartialPath()
		{
			return mPartialPath;
		}

		@Override
		protected List<String> doInBackground()
			throws Exception
		{
			// Runs off the event thread because it may make DNS lookups and server calls.
			final String path = getNormalizedPath(mPartialPath);
			String enclosingPath = getEnclosingPath(path);

			// Cached per enclosing path in Proxy, so further Tabs in the same folder reuse one
			// fetch.
			return mProxy.getChildren(enclosingPath);
		}

		@Override
		protected void done()
		{
			// A cancelled worker has been replaced. Returning here leaves the throbber and the
			// field to the newer worker.
			if (isCancelled())
			{
				// Important for the worker managent!
				return;
			}

			try
			{
				getThrobber().setVisible(false);

				List<String> autoCompleteStrings = get();

				if (!autoComplete(mPartialPath, mInitialAutoComplete, mReverse, autoCompleteStrings))
				{
					Toolkit.getDefaultToolkit().beep();
				}
			}
			catch (InterruptedException ex)
			{
			}
			catch (ExecutionException ex)
			{
				// A background failure, such as an unresolvable host, is printed and signalled
				// with a beep.
				ex.printStackTrace();
				Toolkit.getDefaultToolkit().beep();
			}
		}
	}

	private class ResolvePathWorker extends SwingWorker<BG_TURL, Void>
	{
		private BG_TURL mRoot;
		private String mPath;

		public ResolvePathWorker(BG_TURL aRoot,
								 String aPath)
		{
			// The worker keeps its own clone of the root.
			mRoot = aRoot != null ? (BG_TURL) aRoot.clone() : null;
			mPath = aPath;
		}

		public String getPath()
		{
			return mPath;
		}

		@Override
		protected BG_TURL doInBackground()
			throws Exception
		{
			BG_TURL url = null;

			try
			{
				url = new BG_TURL(mPath);
			}
			catch (BG_EHRSyntaxError ex)
			{
				try
				{
					url = BG_TURL.FromString2(mPath);
				}
				catch (BG_EHRSyntaxError ex2)
				{
					// Check for '\\'.
					if (mPath.startsWith("\\\\"))
					{
						url = BG_TURL.LocalToBG_TURL(mPath);
					}

					// Maybe relative
					if (url == null)
					{
						if (mRoot != null)
						{
							url = new BG_TURL(mRoot, mPath);
						}
					}
				}
			}

			// First the text is accepted as parsed: it must lie in a container whose "status" is
			// not "NO" and have file info on the file server.
			Hashtable container =
				Finder.getContainerServer().FindParentContainer(url);

			if (container != null
					&& !"NO".equals(container.get("status")))
			{
				try
				{
					BG_TFileInfo fileInfo = Finder.getFileServer().GetFileInfo(url);

					if (fileInfo != null)
					{
						return url;
					}
				}
				catch (Exception ex)
				{
				}
			}


			// Otherwise, it searches for a container with the same share name (ignoring case) on a
			// host with the same IP address. The rest of the path is rebuilt on that container's
			// URL and accepted if the file exists. If GetPath has no slash, the container URL is
			// returned without a check.
			String host = url.GetHost();
			String shareName = url.GetShareName().toLowerCase();
			String hostAddress = InetAddress.getByName(host).getHostAddress();

			for (Iterator itr = mProxy.getContainers().values().iterator(); itr.hasNext();)
			{
				Hashtable tmp = (Hashtable) itr.next();
				BG_TURL tmpUrl = (BG_TURL) tmp.get("URL");

				if (tmpUrl == null)
				{
					continue;
				}
				if (!tmpUrl.GetShareName().toLowerCase().equals(shareName))
				{
					continue;
				}
				if (!InetAddress.getByName(tmpUrl.GetHost()).getHostAddress().equals(hostAddress))
				{
					continue;
				}

				String urlPath = url.GetPath();
				int firstSlash = urlPath.indexOf("/");

				if (firstSlash == -1)
				{
					return tmpUrl;
				}

				urlPath = urlPath.substring(firstSlash + 1);

				BG_TURL url2 = new BG_TURL(tmpUrl, urlPath);

				try
				{
					BG_TFileInfo fileInfo = Finder.getFileServer().GetFileInfo(url2);

					if (fileInfo != null)
					{
						return url2;
					}
				}
				catch (Exception ex)
				{
				}
			}
			// No match. A null result leaves mUrl null, so the dialog stays open.
			return null;
		}

		@Override
		protected void done()
		{
			// Superseded by a Go on different text, so this result must not set mUrl.
			if (isCancelled())
			{
				// Important for the worker managent!
				return;
			}

			try
			{
				getThrobber().setVisible(false);

				BG_TURL url = get();
				// Set before calling yes() so that the second yes() sees a non-null mUrl and
				// closes.
				mUrl = url;
				if (mUrl != null)
				{
					yes();
				}
			}
			catch (InterruptedException ex)
			{
			}
			catch (ExecutionException ex)
			{
			}
			mInfo.setText(Loc.translate("pilot2.message.cannotfindpath"));
			super.done();
		}
	}

	private class Proxy
	{
		/**
		 * Loaded lazily on first use and then reused. Each value is a table whose "URL" entry
		 * holds the container's BG_TURL.
		 */
		private Hashtable<String, Hashtable<String, Object>> mContainers;
		/**
		 * Child names keyed by the exact path string. Entries are only added, never refreshed
		 * while the dialog is open.
		 */
		private Hashtable<String, List<String>> mChildren;

		public Proxy()
		{
			mChildren = new Hashtable<String, List<String>>();
		}

		/**
		 * Synchronized because completion and resolution workers call it from background threads.
		 */
		public synchronized Hashtable<String, Hashtable<String, Object>> getContainers()
			throws Exception
		{
			if (mContainers == null)
			{
				mContainers = Finder.getContainerServer().GetJobContainers();
			}
			return mContainers;
		}

		public synchronized List<String> getChildren(String aPath)
			throws Exception
		{
			List<String> children = mChildren.get(aPath);

			if (children == null)
			{
				BG_TURL url = null;

				try
				{
					url = getUrl(aPath);
				}
				catch (Exception ex)
				{
				}
				// The empty list is cached too, so text that cannot be parsed is not retried.
				children = new ArrayList<String>();
				if (url != null)
				{
					if ("".equals(url.GetShareName()))
					{
						String host = url.GetHost();
						String hostAddress = null;

						try
						{
							hostAddress = InetAddress.getByName(host).getHostAddress();
						}
						catch (Exception ex)
						{
						}

						for (Iterator itr = PL_TGoToFolderDialog.this.mProxy.getContainers().values().iterator(); itr.hasNext();)
						{
							Hashtable container = (Hashtable) itr.next();
							BG_TURL tmp = (BG_TURL) container.get("URL");
							String hostName = tmp.GetHost();

							if (host.equalsIgnoreCase(hostName))
							{
								children.add(tmp.GetShareName());
							}
							else
							{
								try
								{
									if (hostAddress != null
										&& InetAddress.getByName(hostName).getHostAddress().equals(hostAddress))
									{
										children.add(tmp.GetShareName());
									}
								}
								catch (UnknownHostException ex)
								{
								}
							}
						}
						// Share and host names are sorted ignoring case, so Tab cycles through
						// them alphabetically. File names keep the file server's order.
						Collections.sort(children, String.CASE_INSENSITIVE_ORDER);
					}
					else
					{
						BG_TList fileInfos = Finder.getFileServer().Children(url);
						children = new ArrayList<String>(fileInfos.size());

						for (Iterator itr = fileInfos.toVector().iterator(); itr.hasNext();)
						{
							BG_TFileInfo fileInfo = (BG_TFileInfo) itr.next();

							children.add(fileInfo.GetURL().FileName());
						}
					}
				}
				else if (aPath.equals("file://"))
				{

					for (Iterator itr = PL_TGoToFolderDialog.this.mProxy.getContainers().values().iterator(); itr.hasNext();)
					{
						Hashtable container = (Hashtable) itr.next();
						BG_TURL tmp = (BG_TURL) container.get("URL");
						String hostName = tmp.GetHost();
						boolean found = false;

						for (Iterator itr2 = children.iterator(); itr2.hasNext();)
						{
							String host = (String) itr2.next();

							if (hostName.equalsIgnoreCase(host))
							{
								found = true;
								break;
							}
						}
						if (!found)
						{
							children.add(hostName);
						}
					}
					Collections.sort(children, String.CASE_INSENSITIVE_ORDER);
				}
				mChildren.put(aPath, children);
			}
			return children;
		}

		private BG_TURL getUrl(String aPath)
			throws BG_EHRSyntaxError
		{
			return BG_TURL.FromString2(aPath);
		}
	}

	private class TruncableLabel extends JLabel
	{
		public TruncableLabel(String aText)
		{
			super(aText);
		}

		@Override
		public Dimension getMinimumSize()
		{
			// Keeps the preferred height but reports a width of 0, so long messages do not widen
			// the pinned minimum size.
			Dimension d = super.getPreferredSize();

			d.width = 0;
			return d;
		}
	}
}
