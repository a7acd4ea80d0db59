/*
 * Models one node of a file-selector tree: a root in one of several modes, a container, or a file
 * or folder reached by a URL, holding its file info, its children and a bit set of UI flags. File
 * info and true file types come from a file server proxy and container details from a container
 * proxy, both kept in static fields that initialize must set up for a single host before any node
 * queries the server. Child lists arrive through updateChildren, which carries state over from old
 * children matched by name, or through addChild and addChildSorted. Nodes built from a parent
 * share its NodeComparator, and sort recurses into children, so one sortBy call reorders a whole
 * family. Selection marks bubble up to ancestors as implicit marks, and view states move from
 * unknown to a viewability answer and then to a verified view-file state. Static helpers resolve
 * types for many nodes with one server call and refetch sizes and view states node by node.
 */
package com.ralletor.bg.core.server.ui.fileselector;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TStringComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Vector;

import javax.swing.tree.TreePath;

/**
 * Root modes come first: sCustom makes every node in that mode a leaf, and an sNothing root never
 * accepts child updates. Equality and hashing go by URL, while most child lookups here go by name
 * or by comparator order.
 */
public final  class FS_TNode
{	public static final byte 	sContainers = 1;
	public static final byte 	sImports = 2;
	public static final byte 	sCustom = 3;
	public static final byte 	sURLs = 4;
	public static final byte	sNothing = 5;

	/**
	 * Sort criteria, kept by NodeComparator in priority order; they order files only, because
	 * folders always compare by name.
	 */
	public static final int SORT_BY_NAME 	= 0;
	public static final int SORT_BY_TYPE 	= 1;
	public static final int SORT_BY_SIZE 	= 2;
	public static final int SORT_BY_DATE 	= 3;
	public static final int SORT_BY_VIEW 	= 4;

	/**
	 * Bits of iFlags; a new node starts with only FLAG_DIRTY set, and each bit is set and cleared
	 * by its own accessors below.
	 */
	private static final int FLAG_DIRTY 		= 0x01;
	private static final int FLAG_EXPANDED 		= 0x02;
	private static final int FLAG_SELECTED 		= 0x04;
	private static final int FLAG_IMPLICIT 		= 0x08;
	private static final int FLAG_TEMPORARY 	= 0x10;
	private static final int FLAG_HIDDENSELECT 	= 0x20;
	private static final int FLAG_TYPE_KNOWN	= 0x40;
	private static final int FLAG_TYPE_OVERRULED= 0x80;
	private static final int FLAG_NACC			= 0x0100;
	private static final int FLAG_GETCI			= 0x0200;
	private static final int FLAG_GETQUICK		= 0x0400;
	private static final int FLAG_UNFILLEDSIZE	= 0x0800;
	private static final int FLAG_ISCONTAINER	= 0x8000;

	static final String sWindowsNetWorking = "LANMAN";

	//file info nodes:
	static final Byte VIEWEABLE_UNKNOWN = (Byte)(byte)10;

	//non viewable (== info known)
	static final Byte VIEWABLE_NOT = (Byte)(byte)9;

	//viewable (== info known)
	static final Byte VIEWABLE_VF_UNKNOWN = (Byte)(byte)8;
	/**
	 * The numeric values are also the order under SORT_BY_VIEW: OK (1), then none (2), outdated
	 * (3), needs view data (5), view files unknown (8), not viewable (9) and unknown (10).
	 */
	static final Byte VIEWABLE_VF_OK = (Byte)(byte)1;
	static final Byte VIEWABLE_VF_NONE = (Byte)(byte)2;
	static final Byte VIEWABLE_VF_OUTDATED = (Byte)(byte)3;
	static final Byte VIEWABLE_VF_NEED_VIEW_DATA = (Byte)(byte)5;

	// The view states under the names the type updater and the file tables use. Digital films
	// (codes sDFVF* of FS_IViewerHandler) share the states of the other files, except that one
	// without view files needs view data.
	public static final Byte sViewableNot = VIEWABLE_NOT;
	public static final Byte sViewableVFUnknown = VIEWABLE_VF_UNKNOWN;
	public static final Byte sViewableVFOK = VIEWABLE_VF_OK;
	public static final Byte sViewableVFNone = VIEWABLE_VF_NONE;
	public static final Byte sViewableVFOutdated = VIEWABLE_VF_OUTDATED;
	public static final Byte sViewableDFVFOK = VIEWABLE_VF_OK;
	public static final Byte sViewableDFVFNone = VIEWABLE_VF_NEED_VIEW_DATA;
	public static final Byte sViewableDFVFOutdated = VIEWABLE_VF_OUTDATED;

	/** Child fetch modes of SetChildFetchMode. */
	public static final int sFetchDefault = 0;
	public static final int sFetchQuick = 1;
	public static final int sFetchContainerInfo = 2;

	/**
	 * Shared by all nodes: the single host and the two proxies, set once by initialize.
	 */
	private static String sHost;
	public static FS_TProxy sFS;

	public static CW_TProxy sCSProxy;

	/**
	 * Caches display type labels by raw type across all nodes; Hashtable methods are synchronized.
	 */
	private static Map<String, String> sQuickTypeMap = new Hashtable<String, String>(20);

	/**
	 * Only the byte and String constructors change this, so child nodes keep the sContainers
	 * default.
	 */
	private byte iRootMode = sContainers;

	private String iName;
	private String iNameLowerCase;
	private String iNameMac;

	private BG_TURL 	  iUrl;
	private BG_TFileInfo iFileInfo;

	private int iDepth = 0;
	private FS_TNode iParent;

	/**
	 * Child constructors copy this reference, so changing the criterion on one node changes the
	 * order for all nodes built from it.
	 */
	private NodeComparator iComparator;
	private Vector<FS_TNode> iChildren;
	/**
	 * Cached subset of iChildren that are non-leaf and not of type hidden; null means getFolders
	 * must rebuild it.
	 */
	private Vector<FS_TNode> iFolders;

	private int iFlags = FLAG_DIRTY;

	/**
	 * Cached display type, null until GetTypeString computes it; cleared whenever the file info or
	 * its type changes.
	 */
	private String iTypeString;

	/**
	 * One of the view state constants; it starts unknown and getViewInfo resolves it lazily.
	 */
	private Byte iViewInfo = VIEWEABLE_UNKNOWN;

	/**
	 * Named values from the container proxy, read here under the keys status, Network, Name and
	 * URL.
	 */
	private Hashtable iContainerInfo;

	//set in the component that is going to display this tnode
	//to avoid that the information is cleared when updating children
	private boolean iNeverUpdateChildren = false;

	/**
	 * Builds a root without URL or parent; an sNothing root is fixed, so updateChildren never
	 * replaces its children.
	 */
	FS_TNode(byte storedRootMode)
	{	iRootMode = storedRootMode;
		if (sNothing == iRootMode)
			setNeverUpdateChildren(true);
		// Roots start with the quick fetch flag, which unloadGetQuick consumes or
		// SetChildFetchMode resets.
		iFlags |= FLAG_GETQUICK;

		iComparator = new NodeComparator();
	}


	//returns whether the quick flag was set, and clears it
	Boolean unloadGetQuick()
	{	Boolean bb = (0 != (FLAG_GETQUICK & iFlags)) ? Boolean.TRUE:Boolean.FALSE;
		iFlags &= ~FLAG_GETQUICK;
		return bb;
	}

	/**
	 * Builds a parentless node for a URL and queries the file server at once, so initialize must
	 * have set sFS first; a failed query leaves the file info null. Container info is requested on
	 * first use.
	 */
	FS_TNode(BG_TURL urlInfo)
	{	iComparator = new NodeComparator();

		iUrl = urlInfo;
		iName = iUrl.FileName();

		setShouldGetContainerInfo(true);

		query(iUrl, new Hashtable(1));
	}

	/**
	 * Builds a parentless node from known file info; its type counts as known, so no true-type
	 * lookup is made for it.
	 */
	FS_TNode(BG_TFileInfo info)
	{	iComparator = new NodeComparator();

		iUrl = info.GetURL();
		iName = iUrl.FileName();

		setShouldGetContainerInfo(true);

		setInfo(info);
		setTypeKnown(true);
		clearTypeString();
	}

	/**
	 * Depth is one more than the parent's, and the file info is fetched from the server during
	 * construction.
	 */
	FS_TNode(FS_TNode parent, BG_TURL urlInfo)
	{	iDepth = parent.iDepth + 1;
		iParent = parent;

		iComparator = parent.iComparator;

		iUrl = urlInfo;
		iName = iUrl.FileName();

		setShouldGetContainerInfo(true);

		//query the file info NOW
		query(iUrl, new Hashtable(1));
	}

	/**
	 * Child without any query, as containerInfoToNode builds for containers; file info stays null,
	 * so the node is not a leaf and its type is an empty string.
	 */
	FS_TNode(FS_TNode parent, String name, BG_TURL urlInfo)
	{	iDepth = parent.iDepth + 1;
		iParent = parent;

		iUrl = urlInfo;
		iName = name;

		iComparator = parent.iComparator;
	}

	/**
	 * Child from file info that was already fetched, with no server call; the type is not marked
	 * known, so the type helpers still resolve it.
	 */
	FS_TNode(FS_TNode parent, BG_TFileInfo info)
	{	iDepth = parent.iDepth + 1;
		iParent = parent;

		iFileInfo = info;
		iUrl = iFileInfo.GetURL();
		iName = iUrl.FileName();

		iComparator = parent.iComparator;
	}

	/**
	 * Custom-mode node holding only a name: it is a leaf and has no URL, parent or comparator.
	 * findChild builds one as a search key for name comparison.
	 */
	public FS_TNode(String name)
	{
		iRootMode = sCustom;
		iName = name;
	}

	//the host is kept in static state, so only one host is supported
	static boolean initialize(String iHost)
	{
		// The first call fixes the host; a later call with another host throws, and a repeat call
		// with the same host only creates proxies that are still missing. Returns false when a
		// proxy constructor throws, leaving that proxy null.
		if (sHost == null)
		{
			sHost = iHost;
		}
		else
		if (!sHost.equals(iHost))
		{
			throw new RuntimeException("Multiple hosts not supported in FS_TNode");
		}

		try
		{
			if (sFS == null)
			{
				sFS = new FS_TProxy(sHost);
			}

			if (sCSProxy == null)
			{
				sCSProxy = new CW_TProxy(sHost);
			}

			return true;
		}
		catch (Exception e) {	e.printStackTrace(); }

		return false;
	}

	/**
	 * True only for a bare root of the given mode, one with neither URL nor parent.
	 */
	boolean matchesRootWise1(byte root)
	{
		return iRootMode == root && iUrl == null && iParent == null;
	}

	//Smart operations:
	synchronized boolean isDirty()	{	return ((iFlags & FLAG_DIRTY) != 0);	}
	/**
	 * Marks the children as stale; guessChildCount then reports -1 unless child updates are
	 * disabled.
	 */
	public void invalidate()
	{
		iFlags |= FLAG_DIRTY;
	}

	/**
	 * Also asks for a quick fetch the next time the children are loaded.
	 */
	public void invalidateQuick()
	{
		iFlags |= FLAG_DIRTY;
		iFlags |= FLAG_GETQUICK;
	}


	/**
	 * Forgets times, size and type so they are fetched again; size -1 makes GetSizeString show an
	 * empty string, and the view state goes back to unknown. Does nothing when there is no file
	 * info.
	 */
	public void invalidateFileInfo()
	{
		if (iFileInfo != null)
		{
			iFileInfo.SetCreationTime(null);
			iFileInfo.SetAccessTime(null);
			iFileInfo.SetModificationTime(null);
			iFileInfo.SetSize(-1);

			clearTypeString();
			setTypeKnown(false);
			setViewInfo(VIEWEABLE_UNKNOWN);
		}
	}

	public void validate()
	{
		iFlags &= ~FLAG_DIRTY;
	}

	/**
	 * Outside custom mode only file info with type code 1 makes a leaf, so a node without file
	 * info counts as a folder.
	 */
	public boolean isLeaf()
	{	if (iRootMode == sCustom)
		{	return true;
		}
		return iFileInfo != null && iFileInfo.GetType() == 1;
	}

	/**
	 * Marking a node inaccessible also makes it dirty; granting access leaves the dirty flag
	 * alone.
	 */
	void setAccessible(boolean access)
	{
		if (!access)	{	iFlags |= FLAG_NACC;	invalidate();	}
		else			{	iFlags &= ~FLAG_NACC;				}
	}

	final boolean isAccessible()	{	return (iFlags & FLAG_NACC) == 0;				}
	/**
	 * Leaves and inaccessible nodes never report as expanded, whatever the expanded bit holds.
	 */
	final boolean isExpanded()		{	return (!isLeaf() && isAccessible()) && ((iFlags & FLAG_EXPANDED) != 0);	}
	void expand()					{	iFlags |= FLAG_EXPANDED;								}
	void collapse()					{	iFlags &= ~FLAG_EXPANDED;									}

	/**
	 * Clears the expanded bit here and in every loaded descendant; leaves stop the recursion.
	 */
	void fullCollapse()
	{	iFlags &= ~FLAG_EXPANDED;
		if (isLeaf() || iChildren == null){	return; }

		for (int i = iChildren.size(); i-->0; )
		{	iChildren.elementAt(i).fullCollapse();
		}
	}

	//Selection mgmt. Selections "bubble up" to all parents as FLAG_IMPLICIT.
	public boolean isSelected()					{	return (iFlags & FLAG_SELECTED) != 0;									}
	/**
	 * True when this node is selected itself or is an ancestor of a selected node.
	 */
	public boolean containsSelected()			{	return (iFlags & (FLAG_SELECTED | FLAG_IMPLICIT)) != 0;					}

	/**
	 * Selecting sets the implicit mark on every ancestor up to the root; deselecting lets each
	 * ancestor drop its mark only when no child still contains a selection.
	 */
	void select()	{	iFlags |= FLAG_SELECTED;	if (iParent != null)	{	iParent.selectImplicit();		}		}
	void deselect()	{	iFlags &= ~FLAG_SELECTED;	if (iParent != null)	{	iParent.deselectImplicit();	}		}

	/**
	 * Clears own and implicit selection in the whole loaded subtree without touching ancestors.
	 */
	void deselectAll()
	{	iFlags &= ~(FLAG_SELECTED | FLAG_IMPLICIT);
		if (isLeaf() || iChildren == null){	return; }

		for (int i = iChildren.size(); i-->0; ){	iChildren.elementAt(i).deselectAll(); }
	}

	protected void selectImplicit()
	{	iFlags |= FLAG_IMPLICIT;
		if (iParent != null)
		{	iParent.selectImplicit();
		}
	}

	/**
	 * Stops climbing as soon as any child is still selected or implicitly selected; otherwise
	 * clears the mark and asks the parent the same question. Example: with two selected siblings,
	 * deselecting one leaves the parent marked because the other still counts.
	 */
	protected void deselectImplicit()
	{	if (isLeaf() || iChildren == null){	}
		else
		{
			//Assumed: if no children are implicitely selected: no children are selected.
			for (int i = iChildren.size(); i-->0; )
			{	if (iChildren.elementAt(i).containsSelected())	{	return;	}
			}
		}

		iFlags &= ~FLAG_IMPLICIT;
		if (iParent != null)
		{	iParent.deselectImplicit();
		}
	}

	/**
	 * Temporary selection is a separate bit that is not propagated to ancestors; updateChildren
	 * copies it to leaves that changed.
	 */
	boolean isTmpSelected()				{	return (iFlags & FLAG_TEMPORARY) != 0;						}
	void tmpSelect()					{	iFlags |= FLAG_TEMPORARY;											}
	void tmpDeselect()					{	iFlags &= ~FLAG_TEMPORARY;												}
	void tmpDeselectAll()
	{	tmpDeselect();
		if (isLeaf() || iChildren == null){	return; }

		for (int i = iChildren.size(); i-->0; ){	iChildren.elementAt(i).tmpDeselectAll(); }
	}


	/**
	 * Hidden selection is another independent bit with its own recursive clear.
	 */
	boolean isHiddenSelected()				{	return (iFlags & FLAG_HIDDENSELECT) != 0;	}
	void hiddenSelect()	{	iFlags |= FLAG_HIDDENSELECT;	}
	void hiddenDeselect()	{	iFlags &= ~FLAG_HIDDENSELECT;	}
	void hiddenDeselectAll()
	{
		hiddenDeselect();
		if (isLeaf() || iChildren == null)
		{
			return;
		}

		for (int i = iChildren.size(); i-->0; )
		{	iChildren.elementAt(i).hiddenDeselectAll();
		}
	}

	public String getName()	{		return iName;	}

	/**
	 * Computes the UnSFM form of the name once and caches it.
	 */
	public String getMacName()
	{		if (iNameMac == null)
		{		iNameMac = BG_TURL.UnSFM(iName);
		}
		return iNameMac;
	}

	public String toString()
	{		return (iName == null) ? "":iName;
	}

	//expensive, so better init this lazily;
	String getLowerCaseName()
	{	if (iNameLowerCase == null && iName != null)
		{	iNameLowerCase = iName.toLowerCase();
		}
		// Cached after the first call; stays null for a nameless node.
		return iNameLowerCase;
	}

	public BG_TURL getURL()	{	return iUrl;	}

	/**
	 * Empty string when there is no file info; otherwise whatever the file info holds, which may
	 * be null.
	 */
	public String getType()
	{		if (iFileInfo == null){	return "";	}
		return iFileInfo.GetFileType();
	}

	/**
	 * 0 without file info, and -1 after invalidateFileInfo.
	 */
	public long getSize()
	{
		if (iFileInfo == null){	 return 0;	}
		return (long)iFileInfo.GetSize();
	}


	/**
	 * Null when there is no file info or no modification time.
	 */
	public Date getDate()
	{
		if (iFileInfo == null){	 return null;	}
		return iFileInfo.GetModificationTime();
	}

	private void clearTypeString()
	{
		iTypeString = null;
	}

 	/**
 	 * Looks up the translation key filetype.<type>; when the translator returns the key itself,
 	 * the raw type is shown instead. Example: type jpg without a translation gives jpg. A null
 	 * type gives an empty string, an empty type stays empty, and each result is cached on the node
 	 * and in sQuickTypeMap.
 	 */
 	public String GetTypeString()
 	{
		if (iTypeString != null)
		{	return iTypeString;
		}

		String type = getType();
		if (type == null)
		{	iTypeString = "";
		}
	    else
	    if (type.length() <= 0)
	    {	iTypeString = type;
	    }
	    else
	    {	iTypeString = sQuickTypeMap.get(type);

			String verbaseType = Loc.translate("filetype." +type);
			iTypeString = ("filetype."+type ).equals(verbaseType) ? type:verbaseType;

		    sQuickTypeMap.put(type, iTypeString);
		}

		return iTypeString;
 	}


	/**
	 * Returns the stored state without the lazy resolution of getViewInfo, so sorting never calls
	 * a viewer handler.
	 */
	private Byte getViewInfoRaw()	{	return iViewInfo;	}

	//Returns one of the constants defined above.
	Byte getViewInfo(FS_IViewerHandler viewerHandler)
	{
		//check viewability only when it still unknown so file operations and file checker can change this
		if (VIEWEABLE_UNKNOWN.equals(iViewInfo))
		{
			// Defaults to not viewable, so a null handler or a refusal settles the state; it is
			// not asked again until something resets it to unknown.
			setViewInfo(VIEWABLE_NOT);

			if (viewerHandler != null && viewerHandler.IsViewable(iFileInfo))
			{
				setViewInfo(VIEWABLE_VF_UNKNOWN);
			}
		}

		return iViewInfo;
	}

	//true when the view files are OK, but also when they are absent (VIEWABLE_VF_NONE)
	boolean isViewStartable(FS_IViewerHandler viewerHandler)
	{	boolean retval = false;
		// Resolving the state here can move it away from unknown, as getViewInfo does.
		Byte status = getViewInfo(viewerHandler);
		if (VIEWABLE_VF_OK.equals(status) || VIEWABLE_VF_NONE.equals(status))
			retval = true;
		return retval;
	}

	void setViewInfo(Byte v)
	{
		iViewInfo = v;
	}

	int getCriterion()			{	return iComparator.getCriterion();	}
	boolean getInverted()			{	return iComparator.getInverted();	}
	Comparator<FS_TNode> getComparator()	{	return iComparator;					}

	byte getRootMode()	{	return iRootMode;	}
	public final FS_TNode getParent()	{	return iParent;	}
	public final int	getDepth()		{	return iDepth;	}

	/**
	 * Builds the path recursively, so its first element is the topmost ancestor and its last is
	 * this node.
	 */
	public TreePath toTreePath()
	{
		if (iParent == null)
		{	return new TreePath(this);
		}

		return iParent.toTreePath().pathByAddingChild(this);
	}

	public BG_TFileInfo getInfo()		{	return iFileInfo;	}
	/**
	 * Any new file info drops the cached display type; the type-known flag is left to the caller.
	 */
	private void setInfo(BG_TFileInfo info)
	{
    	iFileInfo = info;

		clearTypeString();
	}


	public boolean equals(Object obj)
	{
		if (! (obj instanceof FS_TNode))
		{
			return false;
		}

		// Two nodes with null URLs, such as two custom roots, are equal, and a rebuilt node equals
		// the old one for the same URL.
		return Objects.equals(getURL(), ((FS_TNode)obj).getURL());
	}


	/**
	 * Hashes the URL to stay consistent with equals.
	 */
	@Override
	public int hashCode()
	{
		return Objects.hashCode(getURL());
	}

	private final void setTypeKnown(boolean bTypeKnown)
	{
		if (bTypeKnown)
		{	iFlags = iFlags | FLAG_TYPE_KNOWN;
		}
		else
		{	iFlags &= ~FLAG_TYPE_KNOWN;
		}
	}

	private final boolean isTypeKnown()	{	return (iFlags & FLAG_TYPE_KNOWN) != 0;	}

	/**
	 * Resolves the true type of one leaf with its own server call; an overruled type is never
	 * touched.
	 */
	void updateType()
	{	if ((iFlags & FLAG_TYPE_OVERRULED) != 0)
		{	return;
		}

		if (!isTypeKnown() && isLeaf() && iUrl != null && iFileInfo != null)
		{
			try
			{
				String sTrueType = sFS.TrueType(iFileInfo);

				// The stored type is replaced even when the server answers null, but the display
				// type is only reset when a non-null answer differs.
				boolean bTypeChanged = (sTrueType != null && !sTrueType.equals(iFileInfo.GetFileType()));

				iFileInfo.SetFileType(sTrueType);

				if (bTypeChanged)
				{  clearTypeString();
				}
			}
			catch (Exception e)  {	e.printStackTrace(); }
		}

		// The type is marked known even when the conditions failed or the call threw, so the node
		// is not asked again until the flag is reset.
		setTypeKnown(true);
	}

	/**
	 * Same selection as updateType but for many nodes: URLs go into two lists by file info type
	 * code, 0 to the file list and any other to the directory list, and one server call resolves
	 * them all.
	 */
	static void updateTypes(Vector<FS_TNode> nodes)
	{
		if (nodes == null || nodes.isEmpty())
		{	return;
		}

		BG_TList<BG_TURL> filesUrls = new BG_TList<BG_TURL>();
		BG_TList<BG_TURL> dirUrls = new BG_TList<BG_TURL>();

		for (int n = nodes.size(); n-->0; )
		{	FS_TNode node = nodes.elementAt(n);

			if ((node.iFlags & FLAG_TYPE_OVERRULED) != 0)
			{	continue;
			}

			if (!node.isTypeKnown() && node.isLeaf() && node.iUrl != null && node.iFileInfo != null)
			{	if (0 == node.iFileInfo.GetType())
				{	filesUrls.addElement(node.iUrl);
				}
				else
				{	dirUrls.addElement(node.iUrl);
				}
			}
		}

		calculateTrueTypes(nodes, filesUrls, dirUrls);
	}

	//only resolves the types of nodes that have no file type yet
	static void updateTypesForNoExt(Vector<FS_TNode> nodes)
	{
		if (nodes == null || nodes.isEmpty())
		{	return;
		}

		BG_TList<BG_TURL> filesUrls = new BG_TList<BG_TURL>();
		BG_TList<BG_TURL> dirUrls = new BG_TList<BG_TURL>();

		for (int n = nodes.size(); n-->0; )
		{	FS_TNode node = nodes.elementAt(n);

			if ((node.iFlags & FLAG_TYPE_OVERRULED) != 0)
			{	continue;
			}

			if (!node.isTypeKnown() && node.isLeaf() && node.iUrl != null && node.iFileInfo != null)
			{	String sType = node.iFileInfo.GetFileType();
				// Unlike updateTypes, nodes that already carry a non-blank file type are skipped,
				// so only untyped ones go to the server.
				if (sType != null && sType.trim().length() > 0)
				{	continue;
				}

				if (0 == node.iFileInfo.GetType())
				{	filesUrls.addElement(node.iUrl);
				}
				else
				{	dirUrls.addElement(node.iUrl);
				}
			}
		}

		calculateTrueTypes(nodes, filesUrls, dirUrls);
	}

	/**
	 * Returns at once when both lists are empty, with no server call; a failed call is logged and
	 * changes nothing.
	 */
	private static void calculateTrueTypes(Vector<FS_TNode> nodes, BG_TList<BG_TURL> files, BG_TList<BG_TURL> dirs)
	{
		if ((files == null || files.isEmpty()) && (dirs==null || dirs.isEmpty()))
		{	return;
		}

		Hashtable hTypes = null;
		try
		{	hTypes = sFS.TrueType(files, dirs);
		}
		catch (Exception e)
		{	e.printStackTrace();
		}

		// Results are matched back by URL; nodes the server gave no type for keep their state and
		// stay unknown.
		if (hTypes != null)
		{	for (int n = nodes.size(); n-->0; )
			{	FS_TNode node = nodes.elementAt(n);
				if (node.iUrl != null)
				{	String type = (String)hTypes.get(node.iUrl);
					if (type != null)
					{	node.iFileInfo.SetFileType(type);
						node.setTypeKnown(true);
						node.clearTypeString();
					}
				}
			}
		}
	}

	// builds a URL-to-type map without modifying the nodes
	static Map<BG_TURL, String> getTypeMap(Vector<FS_TNode> nodes, FS_TProxy fileServer)
	{
		// Collects as updateTypes does but asks the given server and returns its URL-to-type
		// table, or null when nodes are empty, nothing needs resolving or the call fails;
		// applyTypeMapToNodes applies it later.
		if (nodes == null || nodes.isEmpty())
			return null;

		BG_TList<BG_TURL> filesUrls = new BG_TList<BG_TURL>();
		BG_TList<BG_TURL> dirUrls = new BG_TList<BG_TURL>();

		for (int n = nodes.size(); n-->0; )
		{	FS_TNode node = nodes.elementAt(n);

			if ((node.iFlags & FLAG_TYPE_OVERRULED) != 0)
				continue;

			if (!node.isTypeKnown() && node.isLeaf() && node.iUrl != null && node.iFileInfo != null)
			{	if (0 == node.iFileInfo.GetType())
				{	filesUrls.addElement(node.iUrl);
				}
				else
				{	dirUrls.addElement(node.iUrl);
				}
			}
		}

		return calculateTrueTypes(nodes, filesUrls, dirUrls, fileServer);
	}

	/**
	 * Same as getTypeMap but skips nodes whose file type is already non-blank.
	 */
	static Map<BG_TURL, String> getTypeMapForNoExt(Vector<FS_TNode> nodes, FS_TProxy fileServer)
	{
		if (nodes == null || nodes.isEmpty())
			return null;

		BG_TList<BG_TURL> filesUrls = new BG_TList<BG_TURL>();
		BG_TList<BG_TURL> dirUrls = new BG_TList<BG_TURL>();

		for (int n = nodes.size(); n-->0; )
		{	FS_TNode node = nodes.elementAt(n);

			if ((node.iFlags & FLAG_TYPE_OVERRULED) != 0)
			{	continue;
			}

			if (!node.isTypeKnown() && node.isLeaf() && node.iUrl != null && node.iFileInfo != null)
			{	String sType = node.iFileInfo.GetFileType();
				if (sType != null && sType.trim().length() > 0)
				{	continue;
				}

				if (0 == node.iFileInfo.GetType())
				{	filesUrls.addElement(node.iUrl);
				}
				else
				{	dirUrls.addElement(node.iUrl);
				}
			}
		}

		return calculateTrueTypes(nodes, filesUrls, dirUrls, fileServer);
	}

	/**
	 * Writes the resolved types into the nodes and resets their view state to unknown, so
	 * viewability is judged again for the new type. A null map does nothing.
	 */
	static void applyTypeMapToNodes(Map<BG_TURL, String> mapPath2Type, Vector<FS_TNode> nodes)
	{
		if (mapPath2Type != null)
		{	for (FS_TNode node : nodes)
			{	if (node.iUrl != null)
				{	String type = mapPath2Type.get(node.iUrl);
					if (type != null)
					{	node.iFileInfo.SetFileType(type);
						node.setTypeKnown(true);
						node.setViewInfo(FS_TNode.VIEWEABLE_UNKNOWN);
						node.clearTypeString();
					}
				}
			}
		}
	}

	//seems redundant with method: applyTypeMapToNodes
	// but here we apply the BG_TFileInfo, and in the other case we only merge the type.
	static boolean applyFileInfoMapToNodes(Hashtable<BG_TURL,BG_TFileInfo> bgURL2FileInfo, Vector<FS_TNode> nodes)
	{
		// Returns true if at least one node got new file info; those nodes also lose the
		// unfilled-size mark, so checkForUnfilledSizeInfo does not fetch them again.
		boolean applied = false;
		if (bgURL2FileInfo != null)
		{	for (FS_TNode node : nodes)
			{	if (node.iUrl != null)
				{	BG_TFileInfo fi = bgURL2FileInfo.get(node.iUrl);
					if (fi != null)
					{	node.setInfo(fi);
						applied = true;
						node.iFlags &= ~FLAG_UNFILLEDSIZE;
					}
				}
			}
		}
		return applied;
	}

	/**
	 * Variant that uses the caller's proxy and hands back the raw table instead of applying it.
	 */
	private static Map<BG_TURL, String> calculateTrueTypes(Vector<FS_TNode> nodes, BG_TList<BG_TURL> files, BG_TList<BG_TURL> dirs, FS_TProxy fileServer)
	{
		if ((files == null || files.isEmpty()) && (dirs==null || dirs.isEmpty()))
		{	return null;
		}

		Hashtable<BG_TURL, String> hTypes = null;
		try
		{	hTypes = fileServer.TrueType(files, dirs);
		}
		catch (Exception e)
		{	e.printStackTrace();
		}
		return hTypes;
	}

	public  boolean typeIsOverruled()	{	return (iFlags & FLAG_TYPE_OVERRULED) != 0;	}
	/**
	 * Only a leaf with file info can be overruled; the flag then shields its type from updateType,
	 * the batch helpers and query.
	 */
	void overrideType(String type)
	{
		System.err.println("Overruling type for " +getName() +" to "+type);

		if (isLeaf() && iFileInfo != null)
		{
			try
			{
				iFileInfo.SetFileType(type);
				clearTypeString();
			}
			catch (Exception e)
			{	e.printStackTrace();
			}

			iFlags |= FLAG_TYPE_OVERRULED;
		}
	}

	/**
	 * Puts the Info key with the null marker into the given table, changing it in place, to ask
	 * the file server for this node's file info. Returns the server's result table, or null when
	 * the call throws.
	 */
	Hashtable query(BG_TURL url, Hashtable<String, Object> FSQueryInfo)
	{	Hashtable queryResult = null;

		try
		{
			FSQueryInfo.put("Info", BG_TAnyNull.sInstance);
			queryResult = sFS.Query(url,FSQueryInfo);

			// Only a file info result replaces the current one; the node then counts its type as
			// known.
			if (queryResult.get("Info") instanceof BG_TFileInfo)
			{
				BG_TFileInfo newInfo = (BG_TFileInfo)queryResult.get("Info");
				//an overruled type survives the new file info
				if ((iFlags & FLAG_TYPE_OVERRULED) != 0)
				{
					// Copies the overruled type onto the new info before storing it.
					newInfo.SetFileType(this.iFileInfo.GetFileType());
				}

				setInfo(newInfo);
				setTypeKnown(true);
				clearTypeString();
			}

			return queryResult;
		}
		catch (Exception e)
		{	e.printStackTrace();
		}

		return null;
	}

	int guessChildCount()
	{
		// The count is given only when the list is current or updates are disabled. Example: a
		// dirty node with five loaded children reports -1, meaning its children must be fetched
		// first.
		return (!isDirty() || iNeverUpdateChildren) && iChildren != null ? iChildren.size() : -1;
	}

	Vector<FS_TNode> getChildren()	{	return iChildren;	}

	//	Cached Vector of children that are visible folders:
	Vector<FS_TNode> getFolders()
	{
		// Built on first use from the current children and kept until a change to the child list
		// sets it back to null; null while there are no children.
		if (iFolders == null)
		{
			Vector<FS_TNode> allChildren = getChildren();

			if (allChildren == null)
			{
				return null;
			}
			Vector<FS_TNode> folderv = new Vector<FS_TNode>(allChildren.size());
			for (FS_TNode node : allChildren)
			{
				if (isVisibleFolder(node))
				{
					folderv.add(node);
				}
			}
			iFolders = folderv;
		}
		return iFolders;
	}

	/**
	 * A visible folder is any non-leaf node whose type is not hidden.
	 */
	private boolean isVisibleFolder(FS_TNode node)
	{
		if (node.isLeaf())
		{
			return false;
		}
		return !"hidden".equals(node.getType());
	}

	void addChild(FS_TNode child)
	{
		if (iChildren == null)	{	iChildren = new Vector<FS_TNode>(10);	}
		// The folder cache is dropped and rebuilt by the next getFolders call.
		iFolders = null;
		iChildren.addElement(child);
	}

	/**
	 * Inserts at the first position not before the child in comparator order, keeping iChildren
	 * sorted if it was; an existing folder cache gets the same insertion, so it stays valid.
	 * Returns the index in iChildren.
	 */
	int addChildSorted(FS_TNode child)
	{
		if (iChildren == null)	{	iChildren = new Vector<FS_TNode>(10);	}

		if (iFolders != null && isVisibleFolder(child))
		{
			int index = upperBound(iFolders, child, iComparator);
			iFolders.add(index, child);
		}

		int index = upperBound(iChildren, child, iComparator);
		iChildren.add(index, child);
		return index;
	}

	FS_TNode removeChild(BG_TURL url)
	{
		if (iChildren == null)
		{	return null;
		}

		if (url == null)
		{	return null;
		}

		// Drops the folder cache before searching, even when no child matches.
		iFolders = null;
		synchronized (iChildren )
		{	for (int i = iChildren.size(); i-->0; )
			{	FS_TNode node = iChildren.get(i);
				if(url.equals(node.getURL()))
				{	iChildren.remove(i);
					return node;
				}
			}
		}

		return null;
	}

	FS_TNode findChild(BG_TURL url)
	{
		if (url == null || iChildren == null)
		{	return null;
		}

		BG_TURL myUrl = getURL();
		// Returns null at once for a URL this node's URL is not parent of; a node without a URL,
		// such as a root, searches all its children.
		if (myUrl != null && !myUrl.IsParentOf(url))
		{	return null;
		}

		synchronized (iChildren)
		{
			// Binary search by lower-case name is only valid while the children are sorted by
			// ascending name; the probe is a custom node holding just the file name.
			if (myUrl != null && iComparator.isEquivalentToNameCompare())
			{	int i = Collections.binarySearch(iChildren, new FS_TNode(url.FileName()), new NameComparator());
				if (i >= 0)
				{	return iChildren.get(i);
				}
				// Folders precede files, so a miss by name is checked again linearly.
				for (FS_TNode child : iChildren)
				{	if(url.equals(child.getURL()))
					{	return child;
					}
				}
			}
			else  // Fallback: Linear Search
			{	for (FS_TNode child : iChildren)
				{	if(url.equals(child.getURL()))
					{	return child;
					}
				}
			}
		}
		return 	  null;
	}

	/**
	 * Updates the comparator, then re-sorts this node's children and their loaded subtrees.
	 */
	void sortBy(final int criterion, final boolean inverted)
	{
		iComparator.sortBy(criterion, inverted);
		sort();
	}

	private void sort()
	{
		if (iChildren != null)
		{	synchronized (iChildren)
			{	Collections.sort(iChildren,iComparator);
				for (int i = iChildren.size(); i-->0; )
				{	iChildren.elementAt(i).sort();
				}
				// Sorting changes the order, so the folder cache is rebuilt on next use.
				iFolders = null;
			}
		}
	}

	boolean isContainer()	{	return (iFlags & FLAG_ISCONTAINER) != 0;	}
	void setIsContainer()	{	iFlags |= FLAG_ISCONTAINER;					}

	/**
	 * Storing container info stops further fetches and sets accessibility from it.
	 */
	void setContainerInfo(Hashtable namedValues)
	{
		iContainerInfo = namedValues;
		setShouldGetContainerInfo(false);

		recallContainerInfo();
	}

	private void recallContainerInfo()
	{
		String sStatus = (String)iContainerInfo.get("status");

		// A status of NACC makes the node inaccessible, and so dirty; any other status, or none,
		// makes it accessible.
		if (sStatus!= null && sStatus.equals("NACC"))
		{
			setAccessible(false);
			System.out.println("Unaccessible container "+iName);
		}
		else
		{	setAccessible(true);
		}
	}

	private void setShouldGetContainerInfo(boolean should)
	{
		if (should)
			iFlags |= FLAG_GETCI;
		else
			iFlags &= ~FLAG_GETCI;
	}

	private boolean isShouldGetContainerInfo()
	{
		return (iFlags & FLAG_GETCI) != 0;
	}

	/**
	 * Uses this node's container info, fetching it once if still requested; without it, climbs to
	 * the nearest ancestor with a URL, so a root without a URL ends the search.
	 */
	Hashtable getContainerInfo()
	{
		Hashtable hCI = getContainerInfoOrFetch();

		if (hCI == null)
		{
			//next try to get this from the parent
			FS_TNode hParentNode = getParent();

			if (hParentNode != null && hParentNode.getURL() != null)
				hCI = hParentNode.getContainerInfo();
		}

		return hCI;
	}

	private Hashtable getContainerInfoOrFetch()
	{
		// When FindParentContainer throws, the fetch flag stays set and the next call tries again.
		if (isShouldGetContainerInfo())
		{
			try
			{	setContainerInfo(sCSProxy.FindParentContainer(iUrl));
			}
			catch (Exception e)
			{	e.printStackTrace();
			}
		}

		return iContainerInfo;
	}

	/**
	 * The Network entry of the container info found by getContainerInfo, or null.
	 */
	String getNetworkInfo()
	{	String sNetworkInfo = null;

		Hashtable hCI = getContainerInfo();
		if (hCI != null)
		{	sNetworkInfo = (String)hCI.get("Network");
		}

		return sNetworkInfo;
	}

	/**
	 * Builds a container child from the Name and URL entries without any file server query, then
	 * stores the whole table as its container info.
	 */
	static FS_TNode containerInfoToNode(FS_TNode parent, Hashtable<String, Object> hContainer)
	{
		String name = (String)hContainer.get("Name");
		BG_TURL hURL = (BG_TURL)hContainer.get("URL");

		FS_TNode hNewNode = new FS_TNode(parent, name, hURL);
		hNewNode.setIsContainer();
		hNewNode.setContainerInfo(hContainer);

		return hNewNode;
	}

	/**
	 * Position of a child among the visible folders, or -1.
	 */
	int getIndexOfChildFolder(FS_TNode node)
	{
		Vector<FS_TNode> children = getFolders();
		if (children == null)
		{
			return -1;
		}

		// In the URL root mode the folders are searched with equals, that is by URL; other modes
		// binary search with the comparator, which needs the folders in comparator order.
		if (iRootMode == sURLs)
		{
			int i = children.indexOf(node);
			if (i >= 0)
			{	return i;
			}
		}
		else
		{
			int i = Collections.binarySearch(children, node, iComparator);
			if (i >= 0)
			{	return i;
			}
		}
		return -1;
	}

	/**
	 * Linear search by exact, case-sensitive name; the first match wins.
	 */
	public FS_TNode getChild(String name)
	{
		if (iChildren == null)
		{	return null;
		}
		for (FS_TNode child : iChildren)
		{	if (child.getName().equals(name))
			{	return child;
			}
		}
		return null;
	}

	public void setNeverUpdateChildren(boolean never)
	{
		iNeverUpdateChildren = never;
	}

	public boolean getNeverUpdateChildren()
	{
		return iNeverUpdateChildren;
	}

	/**
	 * Updates the child nodes with the ones requested from the container store.
	 * @param children the list of new FS_TNode from the FS.
	 */
	protected synchronized void updateChildren(Vector<FS_TNode> children)
	{
		// A fixed node ignores updates entirely and even stays dirty.
		if (iNeverUpdateChildren)
			return;

		// The node is clean from here on, even a leaf, which keeps no children.
		validate();
		if (isLeaf())
		{
			return;
		}

		// The first load takes the vector as it is.
		if (iChildren == null)
		{	iChildren = children;	// Assert: children not null
		}
		else
		{
			Vector<FS_TNode> oldChildren = iChildren;
			iChildren = children;

			// State is carried over only for an accessible node; otherwise the new children
			// replace the old ones bare.
			if (isAccessible())
			{
				// Old children are matched to new ones by name, so a renamed child counts as new;
				// with duplicate names the last new child wins.
				HashMap<String,FS_TNode> newChildrenMap = new HashMap(iChildren.size());

				for(FS_TNode node : iChildren)
				{
					newChildrenMap.put(node.getName(), node);
				}

				for (Enumeration en = oldChildren.elements(); en.hasMoreElements(); )
				{
					FS_TNode oldChild = (FS_TNode)en.nextElement();
					FS_TNode newChild = newChildrenMap.get(oldChild.getName());
					// Children that disappeared or switched between leaf and folder take nothing
					// from the old node.
					if (newChild == null || newChild.isLeaf() != oldChild.isLeaf())
					{
						continue;
					}

					{
						Date oldMTime = oldChild.getDate();
						Date newMTime = newChild.getDate();

						String oldType = oldChild.getType();
						String newType = newChild.getType();

						boolean regard = false;

						// Same type and same modification time, with two nulls counting as equal,
						// means unchanged: the new node reuses the old file info object and so
						// keeps the true type resolved earlier.
						if (Objects.equals(newType, oldType) && ((newMTime == null && oldMTime == null) || (newMTime != null && newMTime.equals(oldMTime))))
						{
							newChild.iFileInfo = oldChild.iFileInfo;
							regard = true;
						}
						else
						if (!oldChild.isLeaf())	// A directory, mtime is unreliable if sub tree has changed
						{	regard = true;
						}

						if (regard)
						{
							boolean newNacc = newChild.isAccessible();
							// Inherits every flag of the old node, such as selection, expansion
							// and type known, but is marked dirty, so guessChildCount reports -1
							// for it until its children are updated; it keeps its own
							// accessibility and takes over the old child list.
							newChild.iFlags = oldChild.iFlags | FLAG_DIRTY;
							newChild.setAccessible(newNacc);
							newChild.iChildren = oldChild.iChildren;
							continue;
						}
					}

					//Leaf, or change in type or mtime
					//Don't delete, save selection actions:
					if (oldChild.isTmpSelected())
					{	newChild.tmpSelect();
					}
				}
			}
		}
		// The folder cache always restarts after an update.
		iFolders = null;
	}

	boolean isSizeUnfilled()							{	return (iFlags & FLAG_UNFILLEDSIZE) != 0;	}
	void setSizeUnfilledFlag()							{	iFlags |= FLAG_UNFILLEDSIZE;	}


	/**
	 * Collects nodes marked with unfilled sizes and clears their mark before fetching, so a failed
	 * fetch is not repeated by the next check.
	 */
	static void checkForUnfilledSizeInfo(Vector<FS_TNode> nodes)
	{
		if (nodes == null || nodes.isEmpty())
		{	return;
		}
		List<FS_TNode> unfilledSizeNodes = null;

		for (int n = nodes.size(); n-->0; )
		{	FS_TNode node = nodes.elementAt(n);

			if (node.iUrl == null || (node.iFlags & FLAG_UNFILLEDSIZE) == 0)
			{	continue;
			}

			if (unfilledSizeNodes == null)
			{	unfilledSizeNodes = new ArrayList<FS_TNode>(nodes.size());
			}
			unfilledSizeNodes.add(node);
			node.iFlags &= ~FLAG_UNFILLEDSIZE;
		}

		if (unfilledSizeNodes != null)
		{	calculateFileInfo(unfilledSizeNodes);
		}
	}

	private static void calculateFileInfo(List<FS_TNode> nodes)
	{
		if (nodes == null || nodes.isEmpty()){	return;	}

		Object fileStoreAccess = null;

		// One query table serves every node; the Info key is set again before each call.
		Hashtable hQuery = new Hashtable(2);
		for (FS_TNode node : nodes)
		{
			try
			{	hQuery.put("Info", BG_TAnyNull.sInstance);
				// A failing node is logged and skipped, and the rest are still fetched.
				node.setInfo((BG_TFileInfo)sFS.Query(node.iUrl, hQuery).get("Info"));
			}
			catch (Exception e) {	e.printStackTrace();	}
		}
	}

	/**
	 * Replaces any verified view-file state of each node with a URL by the plain viewability
	 * answer, not viewable when the handler is null.
	 */
	static void purgeViewInfo(Vector<FS_TNode> children, FS_IViewerHandler viewerHandler)
	{
		if (children == null || children.isEmpty())
		{	return;
		}
		for (int i = children.size(); i-->0; )
		{	FS_TNode node = children.elementAt(i);
			if (node.iUrl == null)
			{	continue;
			}

			node.setViewInfo(VIEWABLE_NOT);

			if (viewerHandler != null && viewerHandler.IsViewable(node.getInfo()))
			{	node.setViewInfo(VIEWABLE_VF_UNKNOWN);
			}
		}
	}

	/**
	 * Only nodes in the view-files-unknown state are verified, one handler call each; nodes in
	 * other states keep them.
	 */
	static void checkForIncompleteViewInfo(Vector<FS_TNode> children, FS_IViewerHandler viewerHandler)
	{
		if (viewerHandler == null)
		{	return;
		}

		if (children == null || children.isEmpty())
		{	return;
		}

		for (int i = children.size(); i-->0; )
		{	FS_TNode node = children.elementAt(i);
			if (node.iUrl == null)
			{	continue;
			}

			if (VIEWABLE_VF_UNKNOWN.equals(node.iViewInfo))
			{
				byte nFresh;

				try
				{	nFresh = viewerHandler.VerifyViewFiles(node.iUrl);

					//digital films map states 1, 2, 3 onto their own states 4, 5, 6
					if (node.isDigitalFilm())
					{
						if (nFresh == 1)
						{
							nFresh = 4;
						}
						else if (nFresh == 2)
						{
							nFresh = 5;
						}
						else if (nFresh == 3)
						{
							nFresh = 6;
						}
					}
				}
				catch (Exception excp)
				{	excp.printStackTrace();
					// A failed check counts as no view files: needs view data for a digital film,
					// none for any other file.
					if (node.isDigitalFilm())
						nFresh = 5;
					else
						nFresh = 2;
				}

				// Codes 1 and 4 mean OK, 3 and 6 outdated, 2 none and 5 needs view data; any other
				// code leaves the node at view-files-unknown, so the next check verifies it again.
				// Example: a digital film answering 2 becomes 5 and needs view data, while a plain
				// file answering 2 has no view files.
				if (nFresh == 1 || nFresh == 4)
				{	node.setViewInfo(VIEWABLE_VF_OK);
				}
				else if (nFresh == 3 || nFresh == 6)
				{	node.setViewInfo(VIEWABLE_VF_OUTDATED);
				}
				else if (nFresh == 2)
				{	node.setViewInfo(VIEWABLE_VF_NONE);
				}
				else if (nFresh == 5)
				{	node.setViewInfo(VIEWABLE_VF_NEED_VIEW_DATA);
				}
			}
		}
	}

	/**
	 * Sets how the children are fetched the next time: sFetchQuick (names and types only, the
	 * details come later), sFetchContainerInfo (the container information as well, e.g. for the
	 * root of a table), sFetchDefault (neither).
	 */
	void SetChildFetchMode(int aMode)
	{
		// Quick and container-info modes exclude each other; the default mode clears both flags.
		if (aMode == sFetchQuick)
			iFlags |= FLAG_GETQUICK;
		else
			iFlags &= ~FLAG_GETQUICK;
		setShouldGetContainerInfo(aMode == sFetchContainerInfo);
	}

	/**
	 * The size as the size column shows it: "" for containers and unknown sizes, else in KB below
	 * one MB (a started KB counts as one), else in MB (one decimal below 10 MB).
	 */
	public String GetSizeString()
	{
		if (isContainer() || iFileInfo == null)
			return "";
		long size = getSize();
		// Negative sizes, such as the -1 left by invalidateFileInfo, show as empty.
		if (size < 0)
			return "";
		// Examples: 0 bytes gives 0KB, 500 gives 1KB, 1536 gives 1KB as whole KB are truncated,
		// 1572864 gives 1.5MB, and 15728640 gives 15MB with any fraction dropped.
		if (size < 1024 * 1024)
			return (size >= 1024 ? String.valueOf(size / 1024) : size > 0 ? "1" : "0") + "KB";
		double mb = size / (1024d * 1024d);
		return (mb < 10 ? new java.text.DecimalFormat("0.#").format(mb) : String.valueOf((long)Math.floor(mb))) + "MB";
	}

	/**
	 * @return the modification date in the table date format, "" when not known
	 */
	public String getFormattedDate()
	{
		// Uses the shared table date format.
		Date date = getDate();
		return date == null ? "" : com.ralletor.bg.core.server.ui.general.BG_TDateFormats.getTableInstance().format(date);
	}

	/**
	 * Capitalized aliases that only forward to the lower-case methods.
	 */
	boolean IsViewStartable(FS_IViewerHandler viewerHandler)
	{
		return isViewStartable(viewerHandler);
	}

	boolean IsDigitalFilm()
	{
		return isDigitalFilm();
	}

	static boolean Initialize(String aHost)
	{
		return initialize(aHost);
	}

	static void CheckForUnfilledSizeInfo(Vector<FS_TNode> nodes)
	{
		checkForUnfilledSizeInfo(nodes);
	}

	static void PurgeViewInfo(Vector<FS_TNode> children, FS_IViewerHandler viewerHandler)
	{
		purgeViewInfo(children, viewerHandler);
	}

	static void CheckForIncompleteViewInfo(Vector<FS_TNode> children, FS_IViewerHandler viewerHandler)
	{
		checkForIncompleteViewInfo(children, viewerHandler);
	}

	/**
	 * Recognized only by the two CDI type strings.
	 */
	boolean isDigitalFilm()
	{	boolean bDF = false;
		String type = getType();
		if ((type.equals("CDI_bitmap")) || (type.equals("CDI_crystal")))
		{	bDF = true;
		}
		return bDF;
	}

	/**
	 * Binary search for the first index whose element does not compare less than the object, so a
	 * new element goes before any equal ones. Example: names a, c, e and new d: mid 1 (c < d)
	 * gives low 2, mid 2 (e not less) gives high 2, so d goes to index 2.
	 */
	private static <T> int upperBound(final List<T> list, final T object,	Comparator<T> comparator)
	{
	  int low = 0;
	  int high = list.size();

	  while(low < high) {
	    final int mid = (low + high) / 2;
	    if(comparator.compare(list.get(mid), object) < 0) {
	      low = mid + 1;
	    } else {
	      high = mid;
	    }
	  }
	  return low;
	}

	/**
	 * Orders by lower-case name in natural order only; findChild uses it for its binary search.
	 */
	private static class NameComparator implements Comparator<FS_TNode>
	{	public int compare(FS_TNode one, FS_TNode another)
		{	return BG_TStringComparator.NATURAL_ORDER.compare(one.getLowerCaseName(),another.getLowerCaseName());
		}
	}

	/**
	 * Holds a priority list of all five criteria, the first being primary, plus one inversion
	 * switch; one instance can be shared by many nodes.
	 */
	private static class NodeComparator implements Comparator<FS_TNode>, Cloneable
	{	private int[] iCriteria = {SORT_BY_NAME, SORT_BY_TYPE, SORT_BY_SIZE, SORT_BY_DATE, SORT_BY_VIEW};
		private boolean iInvert = false;

		/**
		 * Reports true only when the primary criterion stays the same and just the inversion
		 * flips; criterion and inversion are applied either way.
		 */
		boolean sortBy(final int criterion, final boolean inverted)
		{	//check for changes, report it:
			boolean hasChanged = false;
			if (iCriteria[0] == criterion)
			{	if (inverted != iInvert)	{	hasChanged = true;	}
			}

			//sort by new criterium, inversion:
			setCriterion(criterion);
			setInverted(inverted);
			return hasChanged;
		}

		int getCriterion()			{	return iCriteria[0];	}
		/**
		 * Moves the criterion to the front and shifts the entries before it back by one, keeping
		 * the rest in order. Example: from name, type, size, date, view, choosing size gives size,
		 * name, type, date, view. An unknown value leaves the list unchanged.
		 */
		void setCriterion(int criterion)
		{	//Bump criterium to front

			//find a place in the front-list
			int i = iCriteria.length;
			while(i-->0)
			{	if (iCriteria[i] == criterion)
				{	break;
				}
			}

			//bump from there to start
			for (;i>0; --i)
			{	iCriteria[i] = iCriteria[i-1];
			}

			//0 gets the criterium to bump
			if (i >= 0)
			{	iCriteria[0] = criterion;
			}
		}

		boolean getInverted()		{	return iInvert;		}
		void setInverted(boolean invert)
		{
			iInvert = invert;
		}

		/**
		 * True when the order equals plain ascending name order, the only case where findChild
		 * binary searches by name.
		 */
		boolean isEquivalentToNameCompare()
		{
			if (iCriteria.length == 0)	{	return false;	}
			if (SORT_BY_NAME != iCriteria[0])	{	return false;	}
			if (iInvert)				{	return false;	}
			return true;
		}


		public int compare(FS_TNode oone, FS_TNode oanother)
		{	if (oone == oanother)
			{	return 0;
			}

			int hResult = 0;
			FS_TNode one = oone, another = oanother;

			boolean oneIsLeaf = one.isLeaf();
			boolean anotherIsLeaf = another.isLeaf();

			// A folder and a file: the folder comes first, or last when inverted, as this result
			// still passes the inversion at the end.
			if (oneIsLeaf != anotherIsLeaf)
			{	hResult =  oneIsLeaf ? 1:-1;
			}
			else if (!oneIsLeaf || !anotherIsLeaf)
			{	//folders are always sorted by name, never inverted
				// Two folders return here before the inversion step, so folders stay in ascending
				// name order under every criterion and direction.
				return BG_TStringComparator.NATURAL_ORDER.compare(one.getLowerCaseName(),another.getLowerCaseName());
			}
			else
			{
				// Two files: criteria are tried in priority order until one tells them apart; if
				// all are equal the result is 0.
				criteria:
				for (int i = 0; i < iCriteria.length; i++)
				{
					switch (iCriteria[i])
					{	case SORT_BY_NAME:
							hResult =  BG_TStringComparator.NATURAL_ORDER.compare(one.getLowerCaseName(),another.getLowerCaseName());
							break;

						case SORT_BY_TYPE:
							hResult = one.GetTypeString().compareTo(another.GetTypeString());
							break;

						case SORT_BY_SIZE:
						{
						    // The size difference is reduced to its sign.
						    long hSizeResult = one.getSize() - another.getSize();
						    hResult = hSizeResult < 0 ? -1 : (hSizeResult > 0 ? 1 : 0);
							break;
						}

						case SORT_BY_DATE:
						{
							Date d1 = one.getDate(), d2 = another.getDate();
							// Missing dates sort before any known date.
							if (d1 == null)
								hResult = d2 == null ? 0 : -1;
							else if (d2 == null)
								hResult = 1;
							else
								hResult = d1.compareTo(d2);
							break;
						 }

						case SORT_BY_VIEW: //sorted on the raw view info value
							// Raw view states compare as numbers, in the order listed at the
							// constants.
							hResult = one.getViewInfoRaw().shortValue() - another.getViewInfoRaw().shortValue();
							break;
					}

					if (hResult != 0)
					{	break criteria;
					}
				}
			}

			if (iInvert)
			{	hResult = -hResult;
			}

			return hResult;
		}
	}
}
