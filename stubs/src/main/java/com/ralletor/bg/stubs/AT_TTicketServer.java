// Stand-in for the ticket server "TicketServer", which is not in the Java code: stored tickets (AT_TTicket),
// kept as files under DATAROOT/tickets and served to AT_TProxy; changes are announced as TicketServer events.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stands in for the ticket server "TicketServer", which is not in the Java code: a tree of branches
 * (a task's name is the branch of its tickets, "task/ticket" the full name of a ticket) holding
 * stored tickets (AT_TTicket).
 * <p>
 * Each branch is a folder under DATAROOT/tickets (ticket.store overrides), each ticket a file
 * &lt;name&gt;.tkt in the project's packed form (BG_TOutputStream) gzip-compressed, as AT_TProxy
 * sends it. The attributes the ticket does not hold itself (CloudAttributes, ...) are kept packed in
 * &lt;name&gt;.attrs beside it. Characters that a file name cannot hold are written %XX.
 * </p>
 * Calls served, as AT_TProxy makes them (names may start or end with '/'):
 * <ul>
 * <li>Load name: the ticket; AT_ENoSuchTicket when there is none.</li>
 * <li>SaveZipped name, data block[, attributes]: stores the ticket (the branch is made), then sets
 * the attributes given; the answer is the stored size in bytes.</li>
 * <li>Delete name or list of names; Move and Copy old, new (tickets or branches);
 * CreateBranch, DeleteBranch branch[, with contents]; BranchesAt branch.</li>
 * <li>TicketsAt / TicketDescriptions / TicketAttributes branch, name mask, type mask: the names,
 * name to description (the ticket's task, the tasks of a chain joined by ';'), or the attribute
 * tables of the tickets whose name matches the mask (*, ?, [..], [^..], a|b, (..), \ escapes)
 * and whose task matches the type mask. A branch that does not exist has no tickets.</li>
 * <li>TicketAttributes list: the attribute tables of the tickets of the branches (or of the
 * tickets) named.</li>
 * <li>TicketAttrs name: the attribute table of one ticket; AT_EIllegalPath when there is none.</li>
 * <li>SetTicketAttributes names, table or list of tables: Public, Locked, LockedBy, UsrDesc, Tags,
 * CreationTime and UserName are set in the ticket, other keys kept beside it; BG_TAnyNull
 * removes a key.</li>
 * </ul>
 * An attribute table holds Name, TaskName (the branch), Description, Public, Locked, Size and,
 * when set, LockedBy, UsrDesc, Tags, CreationTime, UserName and the keys kept beside the ticket.
 * Saves, moves, copies and deletes are broadcast to the EventBroker as {Type: TicketServer,
 * Operation: TicketCreated / TicketUpdated / TicketMoved / TicketDeleted, ID, OldID, Attributes}.
 * Start: {@code bin/stubs start TicketServer}, or {@code bin/run com.ralletor.bg.stubs.AT_TTicketServer}
 * with the BGMD stand-in running.
 */
public class AT_TTicketServer extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "TicketServer";

	private static final String	sTicketExt = ".tkt";

	private static final String	sAttrsExt = ".attrs";

	/** The attributes held by the ticket itself. */
	private static final List<String>	sTicketKeys = Arrays.asList("Public", "Locked", "LockedBy", "UsrDesc"
			, "Tags", "CreationTime", "UserName");

	private final File			iRoot;

	private final ExecutorService	iNotifier = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "TicketServer-Notifier");
		t.setDaemon(true);
		return t;
	});

	private EB_TSender			iSender;

	public AT_TTicketServer(File root)
	{
		super();
		iRoot = root;
		SetHandler(this);
	}

	// ------------------------------------------------------------------ names and files

	/** A name split at '/', leading and trailing ones dropped; AT_EIllegalPath for "." and "..". */
	private static List<String> Split(String path) throws BG_EException
	{
		List<String> rv = new ArrayList<>();
		if (path != null)
		{
			for (String s : path.split("/"))
			{
				if (s.equals(".") || s.equals(".."))
				{
					throw Error(new AT_TProxy.AT_EIllegalPath(), "illegal name: " + path);
				}
				if (!s.isEmpty())
				{
					rv.add(s);
				}
			}
		}
		return rv;
	}

	/** A name part as a file name: '%', '/', '\' and control characters as %XX. */
	private static String Encode(String part)
	{
		StringBuilder sb = new StringBuilder(part.length());
		for (char c : part.toCharArray())
		{
			if (c == '%' || c == '/' || c == '\\' || c < 0x20)
			{
				sb.append(String.format("%%%02X", (int)c));
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String Decode(String file)
	{
		StringBuilder sb = new StringBuilder(file.length());
		for (int i = 0; i < file.length(); i++)
		{
			char c = file.charAt(i);
			if (c == '%' && i + 2 < file.length())
			{
				sb.append((char)Integer.parseInt(file.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
			{
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private File Branch(List<String> parts)
	{
		File f = iRoot;
		for (String p : parts)
		{
			f = new File(f, Encode(p));
		}
		return f;
	}

	private File Branch(String path) throws BG_EException
	{
		return Branch(Split(path));
	}

	/** The index of the '/' before a ticket's short name ("task/&lt;a/&gt;": the first one). */
	private static int LastSlash(String name)
	{
		int rv = name.lastIndexOf('/');
		if (rv != -1 && rv < name.length() - 1 && name.charAt(rv + 1) == '>')
		{
			int open = name.lastIndexOf('<', rv);
			if (open != -1 && (rv == 0 || name.lastIndexOf('/', rv - 1) < open))
			{
				rv = LastSlash(name.substring(0, open));
			}
		}
		return rv;
	}

	/** A ticket's full name as branch parts and short name (the last element). */
	private static List<String> TicketParts(String name) throws BG_EException
	{
		String n = name == null ? "" : name;
		while (n.startsWith("/"))
		{
			n = n.substring(1);
		}
		while (n.endsWith("/") && !n.endsWith("/>"))
		{
			n = n.substring(0, n.length() - 1);
		}
		int slash = LastSlash(n);
		String shortName = n.substring(slash + 1);
		if (shortName.isEmpty() || shortName.equals(".") || shortName.equals(".."))
		{
			throw Error(new AT_TProxy.AT_EIllegalPath(), "illegal ticket name: " + name);
		}
		List<String> rv = slash > 0 ? Split(n.substring(0, slash)) : new ArrayList<>();
		rv.add(shortName);
		return rv;
	}

	private File TicketFile(List<String> parts)
	{
		return new File(Branch(parts.subList(0, parts.size() - 1)), Encode(parts.get(parts.size() - 1)) + sTicketExt);
	}

	private static File AttrsFile(File ticketFile)
	{
		String n = ticketFile.getName();
		return new File(ticketFile.getParentFile(), n.substring(0, n.length() - sTicketExt.length()) + sAttrsExt);
	}

	private static String ShortName(File ticketFile)
	{
		String n = ticketFile.getName();
		return Decode(n.substring(0, n.length() - sTicketExt.length()));
	}

	private static String Join(List<String> parts)
	{
		return String.join("/", parts);
	}

	// ------------------------------------------------------------------ the stored forms

	private static byte[] Pack(Object o, boolean zip) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream(4096);
		if (zip)
		{
			try (GZIPOutputStream z = new GZIPOutputStream(b))
			{
				new BG_TOutputStream(z).WriteObject(o);
			}
		}
		else
		{
			new BG_TOutputStream(b).WriteObject(o);
		}
		return b.toByteArray();
	}

	private static Object Unpack(byte[] data, boolean zip) throws IOException
	{
		InputStream in = new ByteArrayInputStream(data);
		if (zip)
		{
			in = new GZIPInputStream(in);
		}
		return new BG_TInputStream(in).ReadObject();
	}

	private static void Write(File f, byte[] data) throws IOException
	{
		f.getParentFile().mkdirs();
		File tmp = new File(f.getParentFile(), f.getName() + ".tmp");
		Files.write(tmp.toPath(), data);
		Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	private static AT_TTicket ReadTicket(File f) throws Exception
	{
		Object o = Unpack(Files.readAllBytes(f.toPath()), true);
		if (!(o instanceof AT_TTicket))
		{
			throw Error(new AT_TProxy.AT_ETicketException(), f + " holds no ticket");
		}
		return (AT_TTicket)o;
	}

	@SuppressWarnings("unchecked")
	private static Hashtable<String, Object> ReadExtras(File ticketFile) throws IOException
	{
		File a = AttrsFile(ticketFile);
		return a.isFile() ? (Hashtable<String, Object>)Unpack(Files.readAllBytes(a.toPath()), false) : new Hashtable<>();
	}

	private static void WriteExtras(File ticketFile, Hashtable<String, Object> extras) throws IOException
	{
		File a = AttrsFile(ticketFile);
		if (extras.isEmpty())
		{
			Files.deleteIfExists(a.toPath());
		}
		else
		{
			Write(a, Pack(extras, false));
		}
	}

	private File ExistingTicket(String name) throws BG_EException
	{
		File f = TicketFile(TicketParts(name));
		if (!f.isFile())
		{
			throw Error(new AT_TProxy.AT_ENoSuchTicket(), "no ticket " + name);
		}
		return f;
	}

	// ------------------------------------------------------------------ attributes

	/** The task of a ticket, and of the first step of each chain after it, joined by ';'. */
	private static String Description(AT_TTicket t)
	{
		StringBuilder sb = new StringBuilder(t.TaskName() == null ? "" : t.TaskName());
		Hashtable<String, AT_TTicket> chain = t.TicketChain();
		while (chain != null && !chain.isEmpty())
		{
			AT_TTicket next = chain.elements().nextElement();
			sb.append(';').append(next.TaskName());
			chain = next.TicketChain();
		}
		return sb.toString();
	}

	private static void Put(Hashtable<String, Object> h, String key, Object value)
	{
		if (value != null)
		{
			h.put(key, value);
		}
	}

	private Hashtable<String, Object> Attributes(File f, String branch) throws Exception
	{
		AT_TTicket t = ReadTicket(f);
		Hashtable<String, Object> rv = new Hashtable<>();
		rv.putAll(ReadExtras(f));
		rv.put("Name", ShortName(f));
		rv.put("TaskName", branch);
		rv.put("Description", Description(t));
		rv.put("Public", Boolean.valueOf(t.Public()));
		rv.put("Locked", Boolean.valueOf(t.Locked()));
		rv.put("Size", Long.valueOf(f.length()));
		Put(rv, "LockedBy", t.LockedBy());
		Put(rv, "UsrDesc", t.GetUsrDescription());
		Put(rv, "Tags", new Vector<>(Arrays.asList(t.getTags())));
		Put(rv, "CreationTime", t.CreationTime());
		Put(rv, "UserName", t.UserName());
		return rv;
	}

	@SuppressWarnings("unchecked")
	private void SetAttributes(File f, Map<?, ?> attrs) throws Exception
	{
		AT_TTicket t = ReadTicket(f);
		Hashtable<String, Object> extras = ReadExtras(f);
		for (Map.Entry<?, ?> e : attrs.entrySet())
		{
			String k = String.valueOf(e.getKey());
			Object v = e.getValue() instanceof BG_TAnyNull ? null : e.getValue();
			switch (k)
			{
			case "Public":
				t.SetPublic(Boolean.TRUE.equals(v));
				break;
			case "Locked":
				t.SetLocked(Boolean.TRUE.equals(v));
				break;
			case "LockedBy":
				t.SetLockedBy((BG_TUserInfo)v);
				break;
			case "UsrDesc":
				t.SetUsrDescription((String)v);
				break;
			case "Tags":
				t.setTags(v == null ? null : ((List<String>)v).toArray(new String[0]));
				break;
			case "CreationTime":
				t.SetCreationTime((Date)v);
				break;
			case "UserName":
				t.SetUserName((BG_TUserInfo)v);
				break;
			default:
				if (v == null)
				{
					extras.remove(k);
				}
				else
				{
					extras.put(k, v);
				}
			}
		}
		Write(f, Pack(t, true));
		WriteExtras(f, extras);
	}

	// ------------------------------------------------------------------ mask

	/** A name mask (*, ?, [..], [^..], |, (..), \x) as a regular expression. */
	static Pattern Mask(String mask)
	{
		String m = mask == null || mask.isEmpty() ? "*" : mask;
		StringBuilder re = new StringBuilder();
		boolean inClass = false;
		for (int i = 0; i < m.length(); i++)
		{
			char c = m.charAt(i);
			if (c == '\\' && i + 1 < m.length())
			{
				re.append(Pattern.quote(String.valueOf(m.charAt(++i))));
			}
			else if (inClass)
			{
				if (c == ']')
				{
					inClass = false;
					re.append(']');
				}
				else if (c == '^' && m.charAt(i - 1) == '[' || c == '-')
				{
					re.append(c);
				}
				else
				{
					re.append(Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c);
				}
			}
			else if (c == '*')
			{
				re.append(".*");
			}
			else if (c == '?')
			{
				re.append('.');
			}
			else if (c == '[')
			{
				inClass = true;
				re.append('[');
			}
			else if (c == '|' || c == '(' || c == ')')
			{
				re.append(c);
			}
			else
			{
				re.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(re.toString(), Pattern.DOTALL);
	}

	// ------------------------------------------------------------------ calls

	/** The ticket files of a branch (none when it does not exist), sorted by name. */
	private List<File> Tickets(String branch) throws BG_EException
	{
		File dir = Branch(branch);
		List<File> rv = new ArrayList<>();
		File[] files = dir.listFiles((d, n) -> n.endsWith(sTicketExt));
		if (files != null)
		{
			rv.addAll(Arrays.asList(files));
			rv.sort(Comparator.comparing(AT_TTicketServer::ShortName));
		}
		return rv;
	}

	/** The ticket files of a branch whose name matches the name mask and task the type mask. */
	private List<File> Select(String branch, String nameMask, String typeMask) throws Exception
	{
		Pattern n = Mask(nameMask);
		boolean anyType = typeMask == null || typeMask.isEmpty() || typeMask.equals("*");
		Pattern t = Mask(typeMask);
		List<File> rv = new ArrayList<>();
		for (File f : Tickets(branch))
		{
			if (n.matcher(ShortName(f)).matches()
					&& (anyType || t.matcher(String.valueOf(ReadTicket(f).TaskName())).matches()))
			{
				rv.add(f);
			}
		}
		return rv;
	}

	private static String BranchName(String branch) throws BG_EException
	{
		return Join(Split(branch));
	}

	private synchronized Object TicketsAt(String branch, String nameMask, String typeMask) throws Exception
	{
		BG_TList<String> rv = new BG_TList<>();
		for (File f : Select(branch, nameMask, typeMask))
		{
			rv.addElement(ShortName(f));
		}
		return rv;
	}

	private synchronized Object TicketDescriptions(String branch, String nameMask, String typeMask) throws Exception
	{
		Hashtable<String, String> rv = new Hashtable<>();
		for (File f : Select(branch, nameMask, typeMask))
		{
			rv.put(ShortName(f), Description(ReadTicket(f)));
		}
		return rv;
	}

	private synchronized Object TicketAttributes(String branch, String nameMask, String typeMask) throws Exception
	{
		BG_TList<Hashtable<String, Object>> rv = new BG_TList<>();
		for (File f : Select(branch, nameMask, typeMask))
		{
			rv.addElement(Attributes(f, BranchName(branch)));
		}
		return rv;
	}

	/** The attribute tables of the tickets of the branches named, or of the tickets named. */
	private synchronized Object TicketAttributes(List<?> names) throws Exception
	{
		Vector<Hashtable<String, Object>> rv = new Vector<>();
		for (Object o : names)
		{
			String name = String.valueOf(o);
			File dir = Branch(name);
			if (dir.isDirectory())
			{
				for (File f : Tickets(name))
				{
					rv.add(Attributes(f, BranchName(name)));
				}
				continue;
			}
			List<String> parts = TicketParts(name);
			File f = TicketFile(parts);
			if (f.isFile())
			{
				rv.add(Attributes(f, Join(parts.subList(0, parts.size() - 1))));
			}
		}
		return rv;
	}

	private synchronized Hashtable<String, Object> TicketAttrs(String name) throws Exception
	{
		List<String> parts = TicketParts(name);
		File f = TicketFile(parts);
		if (!f.isFile())
		{
			throw Error(new AT_TProxy.AT_EIllegalPath(), "no ticket " + name);
		}
		return Attributes(f, Join(parts.subList(0, parts.size() - 1)));
	}

	private synchronized Number Save(String name, BG_TDataBlock data, Map<?, ?> attrs) throws Exception
	{
		List<String> parts = TicketParts(name);
		File f = TicketFile(parts);
		boolean existed = f.isFile();
		byte[] bytes = data.GetData();
		if (!(Unpack(bytes, true) instanceof AT_TTicket))
		{
			throw Error(new AT_TProxy.AT_ETicketException(), "no ticket sent for " + name);
		}
		Write(f, bytes);
		if (!existed)
		{
			WriteExtras(f, new Hashtable<>());
		}
		if (attrs != null && !attrs.isEmpty())
		{
			SetAttributes(f, attrs);
		}
		Notify(existed ? "TicketUpdated" : "TicketCreated", Join(parts), null, f);
		return Long.valueOf(f.length());
	}

	private synchronized AT_TTicket Load(String name) throws Exception
	{
		return ReadTicket(ExistingTicket(name));
	}

	private synchronized void Delete(String name) throws Exception
	{
		File f = ExistingTicket(name);
		Files.delete(f.toPath());
		Files.deleteIfExists(AttrsFile(f).toPath());
		Notify("TicketDeleted", Join(TicketParts(name)), null, null);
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

	private static void CopyTree(Path from, Path to) throws IOException
	{
		if (Files.isDirectory(from))
		{
			Files.createDirectories(to);
			try (Stream<Path> s = Files.list(from))
			{
				for (Path c : (Iterable<Path>)s::iterator)
				{
					CopyTree(c, to.resolve(c.getFileName()));
				}
			}
		}
		else
		{
			Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** A ticket's name, and that of the first step of each chain, set to task/short name. */
	private static void Rename(AT_TTicket t, String shortName)
	{
		for (AT_TTicket s = t; s != null; )
		{
			s.SetName(s.TaskName() + "/" + shortName);
			Hashtable<String, AT_TTicket> chain = s.TicketChain();
			s = chain != null && !chain.isEmpty() ? chain.elements().nextElement() : null;
		}
	}

	/** Moves or copies a ticket (renamed after its new name) or a branch. */
	private synchronized void MoveOrCopy(String from, String to, boolean move) throws Exception
	{
		File dir = Branch(from);
		if (!Split(from).isEmpty() && dir.isDirectory())
		{
			File target = Branch(to);
			if (target.exists())
			{
				throw Error(new AT_TProxy.AT_EIllegalPath(), to + " exists already");
			}
			target.getParentFile().mkdirs();
			if (move)
			{
				Files.move(dir.toPath(), target.toPath());
			}
			else
			{
				CopyTree(dir.toPath(), target.toPath());
			}
			return;
		}
		File f = ExistingTicket(from);
		List<String> toParts = TicketParts(to);
		File target = TicketFile(toParts);
		boolean existed = target.isFile();
		AT_TTicket t = ReadTicket(f);
		Rename(t, toParts.get(toParts.size() - 1));
		Write(target, Pack(t, true));
		WriteExtras(target, ReadExtras(f));
		if (move && !target.equals(f))
		{
			Files.delete(f.toPath());
			Files.deleteIfExists(AttrsFile(f).toPath());
		}
		Notify(move ? "TicketMoved" : existed ? "TicketUpdated" : "TicketCreated", Join(toParts)
				, move ? Join(TicketParts(from)) : null, target);
	}

	private synchronized void CreateBranch(String branch) throws Exception
	{
		File dir = Branch(branch);
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw Error(new AT_TProxy.AT_EIllegalPath(), "cannot make " + branch);
		}
	}

	private synchronized void DeleteBranch(String branch, boolean withContents) throws Exception
	{
		if (Split(branch).isEmpty())
		{
			throw Error(new AT_TProxy.AT_EIllegalPath(), "the root cannot be deleted");
		}
		File dir = Branch(branch);
		if (!dir.isDirectory())
		{
			throw Error(new AT_TProxy.AT_EIllegalPath(), "no branch " + branch);
		}
		String[] inside = dir.list();
		if (inside != null && inside.length > 0 && !withContents)
		{
			throw Error(new AT_TProxy.AT_ETicketException(), "branch " + branch + " is not empty");
		}
		DeleteTree(dir.toPath());
	}

	private synchronized Object BranchesAt(String branch) throws Exception
	{
		BG_TList<String> rv = new BG_TList<>();
		File[] dirs = Branch(branch).listFiles(File::isDirectory);
		if (dirs != null)
		{
			Arrays.sort(dirs);
			for (File d : dirs)
			{
				rv.addElement(Decode(d.getName()));
			}
		}
		return rv;
	}

	// ------------------------------------------------------------------ events

	/** Sends {Type: TicketServer, Operation, ID[, OldID][, Attributes]} to the EventBroker. */
	private void Notify(String operation, String id, String oldId, File ticket)
	{
		Hashtable<String, Object> ev = new Hashtable<>(6);
		ev.put("Type", sServerName);
		ev.put("Operation", operation);
		ev.put("ID", id);
		Put(ev, "OldID", oldId);
		if (ticket != null)
		{
			try
			{
				int slash = LastSlash(id);
				ev.put("Attributes", Attributes(ticket, slash > 0 ? id.substring(0, slash) : ""));
			}
			catch (Exception e)
			{
				Print("attributes of " + id + " not read: " + e);
			}
		}
		iNotifier.execute(() -> {
			try
			{
				if (iSender == null)
				{
					iSender = new EB_TSender(System.getProperty("bg.server", "localhost"), 1, 0);
				}
				iSender.Broadcast(ev);
			}
			catch (Exception e)
			{
				Print("event " + operation + " " + id + " not sent: " + e);
				if (iSender != null)
				{
					iSender.CancelConnection();
					iSender = null;
				}
			}
		});
	}

	// ------------------------------------------------------------------ RPC's

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Object p2 = request.get("P2");
		Object p3 = request.get("P3");

		switch (m)
		{
		case "Load":
			return Load((String)p1);
		case "SaveZipped":
			return Save((String)p1, (BG_TDataBlock)p2, (Map<?, ?>)p3);
		case "Delete":
			if (p1 instanceof List)
			{
				for (Object n : (List<?>)p1)
				{
					Delete(String.valueOf(n));
				}
			}
			else
			{
				Delete((String)p1);
			}
			return Boolean.TRUE;
		case "CreateBranch":
			CreateBranch((String)p1);
			return Boolean.TRUE;
		case "DeleteBranch":
			DeleteBranch((String)p1, Boolean.TRUE.equals(p2));
			return Boolean.TRUE;
		case "Move":
		case "Copy":
			MoveOrCopy((String)p1, (String)p2, "Move".equals(m));
			return Boolean.TRUE;
		case "BranchesAt":
			return BranchesAt((String)p1);
		case "TicketsAt":
			return TicketsAt((String)p1, (String)p2, (String)p3);
		case "TicketDescriptions":
			return TicketDescriptions((String)p1, (String)p2, (String)p3);
		case "TicketAttributes":
			if (p1 instanceof List)
			{
				return TicketAttributes((List<?>)p1);
			}
			return TicketAttributes((String)p1, (String)p2, (String)p3);
		case "TicketAttrs":
			return TicketAttrs((String)p1);
		case "SetTicketAttributes":
		{
			List<?> names = (List<?>)p1;
			for (int i = 0; i < names.size(); i++)
			{
				Map<?, ?> attrs = p2 instanceof List ? (Map<?, ?>)((List<?>)p2).get(i) : (Map<?, ?>)p2;
				String name = String.valueOf(names.get(i));
				File f;
				synchronized (this)
				{
					f = ExistingTicket(name);
					SetAttributes(f, attrs);
				}
				Notify("TicketUpdated", Join(TicketParts(name)), null, f);
			}
			return Boolean.TRUE;
		}
		default:
			throw Error(new AT_TProxy.AT_ETicketException(), m + " is not served by the TicketServer stand-in");
		}
	}

	// ------------------------------------------------------------------ helpers

	private static BG_EException Error(BG_EException e, String message)
	{
		e.SetMessage(message);
		return e;
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " TicketServer: " + s);
	}

	/**
	 * Stores the default tickets the tasks' installers store (AE_TTaskTool addtask: the ticket of
	 * its "ticket" argument, read from a &lt;name&gt;.ticket file in the human-readable form, saved as
	 * &lt;task&gt;/Default): each &lt;task&gt;.ticket of the folder is stored as its task's Default ticket
	 * unless one is stored already (the saved one is kept).
	 */
	void Seed(File folder) throws Exception
	{
		File[] seeds = folder.listFiles((d, n) -> n.endsWith(".ticket"));
		for (File f : seeds == null ? new File[0] : seeds)
		{
			AT_TTicket t;
			try (InputStream in = Files.newInputStream(f.toPath()))
			{
				t = (AT_TTicket)new BG_THumanReadableInputStream(in).ReadObject();
			}
			File tf = TicketFile(TicketParts(t.TaskName() + "/Default"));
			if (!tf.isFile())
			{
				t.SetName(t.TaskName() + "/Default");
				Write(tf, Pack(t, true));
			}
		}
	}

	/**
	 * Starts the ticket server stand-in and registers it with the BGMD of this machine.
	 * Arguments -Dname=value set properties: ticket.store (the folder of the tickets, else
	 * DATAROOT/tickets, else stubs/data/tickets), ticket.seed (the folder of the tasks' default
	 * tickets, else stubs/tickets), bg.server (the EventBroker's host).
	 */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			String dr = System.getProperty("DATAROOT");
			File dataRoot = dr != null ? new File(dr) : new File(CFS_TConfigServer.StubsDir(), "data");
			File root = new File(System.getProperty("ticket.store", new File(dataRoot, "tickets").getPath()))
					.getAbsoluteFile();
			root.mkdirs();
			AT_TTicketServer s = new AT_TTicketServer(root);
			s.Seed(new File(System.getProperty("ticket.seed", new File(CFS_TConfigServer.StubsDir(), "tickets").getPath())));
			CFS_TConfigServer.Serve(s, sServerName, ", tickets in " + root, AT_TTicketServer::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
