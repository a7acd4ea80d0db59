// Stand-in for the file server "FileServer" (the FS, not in the Java code), as FS_TProxy calls it:
// file information, folder listings and file operations on the local folders of this machine.
package com.ralletor.bg.stubs.fs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.dorviza.utl.xmp.XMPExtracter;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.stream.Stream;

/**
 * Stands in for the file server "FileServer": the URLs (BG_TURL) it gets name files of this
 * machine, and it works on them with java.nio.
 * <p>
 * Calls served, as FS_TProxy makes them:
 * <ul>
 * <li>Children (url, wildcard, sort column, descending, depth, recurse, verbose): the file infos of
 * the entries of a folder whose names match the wildcard (*, ?), sorted by name (or "size",
 * "date", "type"); a file that is no folder is refused with BG_ENotADirectory.</li>
 * <li>Query (url or list of urls, properties, all): "Info" gives the file info (BG_TFileInfo);
 * "NrPages" the number of pages of a file (BG_TUInt32): a PDF's pages counted with PDFBox (unset
 * for one it cannot read), 1 for any other file; "Type" the type of the file as TrueType gives
 * it; "Inks" the inks of a PDF as its XMP metadata
 * names them (see Inks), unset for one without; other properties are not known here and stay
 * unset (BG_TAnyNull, which callers such as the publish task read as "could not be computed"). A
 * missing file is refused with BG_ECouldNotGetFileInfo.</li>
 * <li>TypeByExtension / TrueType / TrueType2 / IsOfType / SupportedFileTypes: the type of a file is
 * taken from its extension (PDF, TIFF, JPEG, ... in capitals), "" for folders and names without
 * one; the contents are not examined.</li>
 * <li>CreateFolder, CreateFolderX, RenameFolder, DeleteFolder, MoveTheFolder, CopyTheFile,
 * MoveTheFile, DeleteTheFile, DeleteFiles, Reconfigure.</li>
 * </ul>
 * Start: {@code bin/stubs start FileServer=com.ralletor.bg.stubs.fs.FS_TFileServer}, or
 * {@code bin/run com.ralletor.bg.stubs.fs.FS_TFileServer} with the BGMD stand-in running.
 */
public class FS_TFileServer extends BGM_TServer implements BGM_IHandler
{
	public static final String sServerName = "FileServer";

	private static final Map<String, String> sTypes = new LinkedHashMap<>();

	static
	{
		sTypes.put("pdf", "PDF");
		sTypes.put("tif", "TIFF");
		sTypes.put("tiff", "TIFF");
		sTypes.put("jpg", "JPEG");
		sTypes.put("jpeg", "JPEG");
		sTypes.put("png", "PNG");
		sTypes.put("eps", "EPS");
		sTypes.put("ps", "PS");
		sTypes.put("ai", "AI");
		sTypes.put("grs", "GRS");
		sTypes.put("xml", "XML");
		sTypes.put("jdf", "JDF");
		sTypes.put("txt", "TEXT");
		sTypes.put("zip", "ZIP");
	}

	public FS_TFileServer()
	{
		super();
		SetHandler(this);
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " FileServer: " + s);
	}

	// ------------------------------------------------------------------ files and types

	private static File Local(Object url) throws Exception
	{
		if (url instanceof BG_TURL)
		{
			return new File(((BG_TURL)url).LocalName());
		}
		if (url instanceof BG_TFileInfo)
		{
			return Local(((BG_TFileInfo)url).GetURL());
		}
		throw Error(new BG_EException(), "not a file: " + url);
	}

	private static BG_TURL Url(File f) throws Exception
	{
		return BG_TURL.LocalToBG_TURL(f.getAbsolutePath());
	}

	static String TypeOfName(String name)
	{
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot == name.length() - 1)
		{
			return "";
		}
		String ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
		String t = sTypes.get(ext);
		return t != null ? t : ext.toUpperCase(Locale.ROOT);
	}

	private static String TypeOf(Object x) throws Exception
	{
		if (x instanceof String)
		{
			String s = (String)x;
			return TypeOfName(s.contains(".") ? s : "." + s);
		}
		File f = Local(x);
		return f.isDirectory() ? "" : TypeOfName(f.getName());
	}

	static BG_TFileInfo Info(File f) throws Exception
	{
		if (!f.exists())
		{
			throw Error(new FS_TProxy.BG_ECouldNotGetFileInfo(), "no such file: " + f);
		}
		BasicFileAttributes a = Files.readAttributes(f.toPath(), BasicFileAttributes.class);
		BG_TFileInfo i = new BG_TFileInfo();
		i.SetURL(Url(f));
		i.SetType(a.isDirectory() ? BG_TFileInfo.sDirectory : BG_TFileInfo.sFile);
		i.SetSize(a.isDirectory() ? 0 : a.size());
		i.SetModificationTime(new Date(a.lastModifiedTime().toMillis()));
		i.SetAccessTime(new Date(a.lastAccessTime().toMillis()));
		i.SetCreationTime(new Date(a.creationTime().toMillis()));
		i.SetFileType(a.isDirectory() ? "" : TypeOfName(f.getName()));
		return i;
	}

	private static BG_EException Error(BG_EException e, String message)
	{
		e.SetMessage(message);
		return e;
	}

	// ------------------------------------------------------------------ calls

	private BG_TList<BG_TFileInfo> Children(Object url, String wildcard, String sortCol, boolean descending,
			boolean recurse) throws Exception
	{
		File dir = Local(url);
		if (!dir.isDirectory())
		{
			throw Error(new FS_TProxy.BG_ENotADirectory(), "not a folder: " + dir);
		}
		String glob = wildcard == null || wildcard.isEmpty() ? "*" : wildcard;
		PathMatcher m = FileSystems.getDefault().getPathMatcher("glob:" + glob);
		List<BG_TFileInfo> infos = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir.toPath()))
		{
			for (Path p : ds)
			{
				if (m.matches(p.getFileName()) || Files.isDirectory(p))
				{
					infos.add(Info(p.toFile()));
				}
			}
		}
		Comparator<BG_TFileInfo> c;
		String col = sortCol == null ? "" : sortCol.toLowerCase(Locale.ROOT);
		if (col.contains("size"))
		{
			c = Comparator.comparingDouble(BG_TFileInfo::GetSize);
		}
		else if (col.contains("date") || col.contains("time"))
		{
			c = Comparator.comparing(BG_TFileInfo::GetModificationTime);
		}
		else if (col.contains("type"))
		{
			c = Comparator.comparing(BG_TFileInfo::GetFileType);
		}
		else
		{
			c = Comparator.comparing(i -> i.GetURL().FileName().toLowerCase(Locale.ROOT));
		}
		infos.sort(descending ? c.reversed() : c);
		BG_TList<BG_TFileInfo> rv = new BG_TList<>();
		for (BG_TFileInfo i : infos)
		{
			rv.addElement(i);
		}
		return rv;
	}

	private Hashtable<String, Object> Query(Object url, Object props) throws Exception
	{
		File f = Local(url);
		Hashtable<String, Object> rv = new Hashtable<>();
		if (props instanceof Map)
		{
			for (Object k : ((Map<?, ?>)props).keySet())
			{
				rv.put(String.valueOf(k), BG_TAnyNull.sInstance);
			}
			if (((Map<?, ?>)props).containsKey("NrPages") && f.isFile())
			{
				try
				{
					rv.put("NrPages", new BG_TUInt32(NrPages(f)));
				}
				catch (IOException e)
				{
					// a PDF that PDFBox cannot read: its page count stays unset
				}
			}
			if (((Map<?, ?>)props).containsKey("Type"))
			{
				rv.put("Type", f.isDirectory() ? "" : TypeOfName(f.getName()));
			}
			if (((Map<?, ?>)props).containsKey("Inks") && f.isFile())
			{
				Vector<Hashtable<String, Object>> inks = Inks(f);
				if (inks != null)
				{
					rv.put("Inks", inks);
				}
			}
		}
		rv.put("Info", Info(f));
		return rv;
	}

	/** The pages of a PDF (read with PDFBox); any other file is one page (a single image). */
	static long NrPages(File f) throws IOException
	{
		if (!"PDF".equals(TypeOfName(f.getName())))
		{
			return 1;
		}
		try (PDDocument d = Loader.loadPDF(f))
		{
			return d.getNumberOfPages();
		}
	}

	/**
	 * The inks of a PDF, read from the XMP of its metadata stream in the form the code's own XMP
	 * reader (F2J_TBaseTask) takes: egGr:inks holding one entry per ink (egInk:name, book, egname,
	 * r, g, b, attribute), egScreenC:screenContainer one screen per ink in the same order
	 * (egScreen:frequency, angle, dotshape). Each ink is answered as the callers of Query read it
	 * (EXP_TTask, FI_TInks): Color (C, M, Y or K for a process ink, else egname or name), Type
	 * (the book), Attribute, R, G, B (0 to 1), LPI, Angle and Dotshape; a value the XMP does not give
	 * is -1.0 (numbers, as FI_IData.getDouble reads a missing one), "" (book, dot shape) or "Normal"
	 * (attribute). Null for a file that is no PDF, or whose XMP names no inks.
	 */
	static Vector<Hashtable<String, Object>> Inks(File f)
	{
		if (!"PDF".equals(TypeOfName(f.getName())))
		{
			return null;
		}
		Document[] docs;
		try (PDDocument d = Loader.loadPDF(f))
		{
			PDMetadata md = d.getDocumentCatalog().getMetadata();
			docs = md == null ? null : new XMPExtracter(md.exportXMPMetadata(), false).ExtractDOM();
		}
		catch (Exception e)
		{
			return null;
		}
		NodeList groups = docs == null ? null : docs[0].getElementsByTagName("egGr:inks");
		if (groups == null || groups.getLength() == 0)
		{
			return null;
		}
		NodeList screens = docs[0].getElementsByTagName("egScreenC:screenContainer");
		List<Element> screen = screens.getLength() > 0 ? Entries(screens.item(0)) : new ArrayList<>();
		Vector<Hashtable<String, Object>> rv = new Vector<>();
		for (Element e : Entries(groups.item(0)))
		{
			Element s = rv.size() < screen.size() ? screen.get(rv.size()) : null;
			String name = Text(e, "egInk:name");
			String book = Text(e, "egInk:book");
			String attribute = Text(e, "egInk:attribute");
			String dotshape = s != null ? Text(s, "egScreen:dotshape") : null;
			int cmyk = "process".equalsIgnoreCase(book)
					? List.of("cyan", "magenta", "yellow", "black").indexOf(String.valueOf(name).toLowerCase(Locale.ROOT)) : -1;
			String color = cmyk >= 0 ? "CMYK".substring(cmyk, cmyk + 1) : Text(e, "egInk:egname");
			color = color != null ? color : name != null ? name : "color?";
			Hashtable<String, Object> ink = new Hashtable<>();
			ink.put("Color", color);
			ink.put("Type", book != null ? book : "");
			ink.put("Attribute", attribute != null ? attribute : "Normal");
			ink.put("R", Number(e, "egInk:r"));
			ink.put("G", Number(e, "egInk:g"));
			ink.put("B", Number(e, "egInk:b"));
			ink.put("LPI", Number(s, "egScreen:frequency"));
			ink.put("Angle", Number(s, "egScreen:angle"));
			ink.put("Dotshape", dotshape != null ? dotshape : "");
			rv.add(ink);
		}
		return rv;
	}

	/** The entries of an XMP list property (its rdf:Seq or rdf:Bag items). */
	private static List<Element> Entries(Node property)
	{
		List<Element> rv = new ArrayList<>();
		for (Node l = property.getFirstChild(); l != null; l = l.getNextSibling())
		{
			for (Node i = l.getFirstChild(); i != null; i = i.getNextSibling())
			{
				if (i instanceof Element)
				{
					rv.add((Element)i);
				}
			}
		}
		return rv;
	}

	private static String Text(Element e, String tag)
	{
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() > 0 ? l.item(0).getTextContent().trim() : null;
	}

	private static Double Number(Element e, String tag)
	{
		String t = e == null ? null : Text(e, tag);
		return t != null ? Double.valueOf(t) : Double.valueOf(-1.0);
	}

	private static void DeleteTree(Path p) throws IOException
	{
		if (Files.isDirectory(p))
		{
			try (Stream<Path> s = Files.list(p))
			{
				for (Path c : (Iterable<Path>)s::iterator)
				{
					DeleteTree(c);
				}
			}
		}
		Files.delete(p);
	}

	private static Boolean Move(Object from, Object to, boolean overwrite) throws Exception
	{
		Path t = Local(to).toPath();
		if (Files.exists(t) && !overwrite)
		{
			return Boolean.FALSE;
		}
		Files.move(Local(from).toPath(), t, StandardCopyOption.REPLACE_EXISTING);
		return Boolean.TRUE;
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Object p2 = request.get("P2");
		Object p3 = request.get("P3");

		switch (m)
		{
		case "Children":
			return Children(p1, (String)p2, (String)p3, Boolean.TRUE.equals(request.get("P4")),
					Boolean.TRUE.equals(request.get("P6")));
		case "Query":
			if (p1 instanceof List)
			{
				Hashtable<BG_TURL, Hashtable<String, Object>> rv = new Hashtable<>();
				for (Object u : (List<?>)p1)
				{
					try
					{
						rv.put((BG_TURL)u, Query(u, p2));
					}
					catch (BG_EException e)
					{
						// a file that does not exist is left out
					}
				}
				return rv;
			}
			return Query(p1, p2);
		case "SupportedFileTypes":
		{
			BG_TList<String> rv = new BG_TList<>();
			for (String t : new java.util.TreeSet<>(sTypes.values()))
			{
				rv.addElement(t);
			}
			return rv;
		}
		case "TypeByExtension":
		case "TrueType":
			if (p1 instanceof List)
			{
				Hashtable<Object, String> rv = new Hashtable<>();
				for (Object x : (List<?>)p1)
				{
					rv.put(x, TypeOf(x));
				}
				return rv;
			}
			return TypeOf(p1);
		case "TrueType2":
		{
			Hashtable<BG_TURL, String> rv = new Hashtable<>();
			if (p1 instanceof List)
			{
				for (Object x : (List<?>)p1)
				{
					rv.put((BG_TURL)x, TypeOf(x));
				}
			}
			return rv;
		}
		case "IsOfType":
			if (p1 instanceof List)
			{
				Hashtable<Object, Boolean> rv = new Hashtable<>();
				for (Object x : (List<?>)p1)
				{
					rv.put(x, Boolean.valueOf(TypeOf(x).equalsIgnoreCase(String.valueOf(p2))));
				}
				return rv;
			}
			return Boolean.valueOf(TypeOf(p1).equalsIgnoreCase(String.valueOf(p2)));
		case "CreateFolder":
		{
			File f = new File(Local(p1), (String)p2);
			return Boolean.valueOf(f.isDirectory() || f.mkdirs());
		}
		case "CreateFolderX":
		{
			File f = new File(Local(p1), (String)p2);
			if (!f.isDirectory() && !f.mkdirs())
			{
				throw Error(new BG_EException(), "cannot make " + f);
			}
			return Url(f);
		}
		case "RenameFolder":
		{
			File parent = Local(p1);
			File from = new File(parent, (String)p2);
			if (!from.exists())
			{
				from = parent;
				parent = parent.getParentFile();
			}
			return Boolean.valueOf(from.renameTo(new File(parent, (String)p3)));
		}
		case "DeleteFolder":
		{
			Path p = Local(p1).toPath();
			if (Boolean.TRUE.equals(p2))
			{
				DeleteTree(p);
			}
			else
			{
				Files.delete(p);
			}
			return Boolean.TRUE;
		}
		case "MoveTheFolder":
		case "MoveTheFile":
			return Move(p1, p2, Boolean.TRUE.equals(p3));
		case "CopyTheFile":
		{
			Path t = Local(p2).toPath();
			if (Files.exists(t) && !Boolean.TRUE.equals(p3))
			{
				return Boolean.FALSE;
			}
			Files.copy(Local(p1).toPath(), t, StandardCopyOption.REPLACE_EXISTING);
			return Boolean.TRUE;
		}
		case "DeleteTheFile":
			return Boolean.valueOf(Local(p1).delete());
		case "DeleteFiles":
		{
			Vector<Boolean> rv = new Vector<>();
			if (p1 instanceof List)
			{
				for (Object u : (List<?>)p1)
				{
					rv.add(Boolean.valueOf(Local(u).delete()));
				}
			}
			return rv;
		}
		case "Reconfigure":
			return Boolean.TRUE;
		default:
			throw Error(new BG_EException(), m + " is not served by the FileServer stand-in");
		}
	}

	/**
	 * Starts the file server stand-in and registers it with the BGMD of this machine.
	 */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			FS_TFileServer s = new FS_TFileServer();
			s.Bind(sServerName, new BG_TUInt32(BG_TUtils.ProcessID()));
			long end = System.currentTimeMillis() + 15000;
			while (s.GetInstance() == 0 && System.currentTimeMillis() < end)
			{
				Thread.sleep(50);
			}
			Print(s.GetInstance() > 0 ? "registered with the BGMD as " + sServerName + "-" + s.GetInstance()
					+ ", port " + s.Port() : "not registered with the BGMD (is it running?)");
			s.SetTimeOut(-1);
			s.EventLoop();
			Print("stopped");
			System.exit(0);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
