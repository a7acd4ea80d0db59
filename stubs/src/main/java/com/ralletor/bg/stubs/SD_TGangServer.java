// Stand-in for the gang-run server "iCutAutomate" (not in the Java code), as SD_TProxy calls it: it keeps
// the gang run queues (nesting settings, one a substrate), their stock sizes and their jobs; it nests nothing.
package com.ralletor.bg.stubs;

import com.dorviza.server.snd.clt.SD_IIF;
import com.dorviza.server.snd.clt.SD_TJob;
import com.dorviza.server.snd.clt.SD_TNestingSetting;
import com.dorviza.server.snd.clt.SD_TStockEntry;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TOutputStream;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.ralletor.bg.core.server.eventbroker.EB_TSender;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;

/**
 * Stands in for the gang-run server "iCutAutomate": a gang run queue is the nesting setting
 * (SD_TNestingSetting) of a substrate, with the stock sizes (SD_TStockEntry) it may be nested on and
 * the jobs (SD_TJob) waiting in it. They are kept in DATAROOT/iCutAutomate/store (the project's binary
 * BG format). No nester runs here: no queue is ever busy and no sheet is produced.
 * <p>
 * Calls served, as SD_TProxy makes them:
 * <ul>
 * <li>queues: lstns (substrates), nsins (setting: its id), nsget1 (substrate), nsupd1 (substrate,
 * changed columns), nsdel1 (substrate; its stock sizes go with it; told to the EventBroker: Type SnD,
 * Operation nsdel, Substrate), ps (substrate, paused);
 * lstknownsubstr (substrate and remaining jobs, one after the other), lstknownsubstrpp,
 * lstactsubstr (those with jobs), lstbusysubstr (none), lstsubstrnosize / lstsubstrnotic (queues
 * without stock size / output ticket), lstnesubstrwjobs (substrates of jobs without a queue),
 * rnoh (0 nesters); mnreg / mnunreg (a Pilot that nests by hand registers; it is only noted).</li>
 * <li>stock sizes: seins, seupd (id, columns, with the name), sedel (ids), stockqall (substrate),
 * stockqo / stockqg / stockqc (pages: first row, counted from 1, and count).</li>
 * <li>jobs: sdins (job or jobs, as the SD_IIF names it: the way jobs come in), sdjqo / sdjqg / sdjqc /
 * sdjqf, sdjhold (hold, ids or filter set), sdjfo (force out), sddel, m2q (move to another queue),
 * sdupd (columns of jobs). Filter sets select by their WHERE clause, evaluated by Derby in
 * memory. Changed jobs are told to the EventBroker (Type SnD, Operation substrjobsupdated, Substrate).</li>
 * <li>sdjcoli, sdsecoli, sdnscoli: the lengths of the text columns.</li>
 * </ul>
 * Start: {@code bin/stubs start iCutAutomate}, with the BGMD stand-in running.
 */
public class SD_TGangServer extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "iCutAutomate";
	private static final int	sTextLength = 1024;
	private static final String	sAll = "_@_";

	/** SQL types of the columns that are no text, for the filter sets. */
	private static final Map<String, String>	sTypes = new Hashtable<>();

	static
	{
		for (String c : new String[] {"SubmitDate", "DueDate", "DueDateAlarm", "CreationDate"})
		{
			sTypes.put(c, "TIMESTAMP");
		}
		for (String c : new String[] {"Quantity", "QuantityRemaining", "PageNr", "PageCount", "InStock"})
		{
			sTypes.put(c, "INT");
		}
		for (String c : new String[] {"Scale", "Height", "Width", "MarginTop", "MarginBottom", "MarginLeft"
				, "MarginRight", "HeightMin", "HeightMax"})
		{
			sTypes.put(c, "DOUBLE");
		}
	}

	private final File									iStore;
	/** substrate -> its queue */
	private final Map<String, SD_TNestingSetting>		iQueues = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, SD_TStockEntry>			iStock = new LinkedHashMap<>();
	private final Map<String, SD_TJob>					iJobs = new LinkedHashMap<>();
	private final Map<Integer, List<?>>					iQueries = new Hashtable<>();
	private int											iNextQuery = 1;
	private Connection									iEval;
	private EB_TSender									iSender;
	/** the manual nesters (Pilots) registered */
	private final Set<String>							iManualNesters = new TreeSet<>();

	public SD_TGangServer(File dataRoot) throws Exception
	{
		super();
		SD_TJob.SetLengths(Lengths(SD_IIF.sSnDJobsCols));
		SD_TStockEntry.SetLengths(Lengths(SD_IIF.sSnDStockCols));
		SD_TNestingSetting.SetLengths(Lengths(SD_IIF.sSnDNestingSettingsCols));
		iStore = new File(dataRoot, "iCutAutomate/store").getAbsoluteFile();
		if (iStore.isFile())
		{
			try (InputStream in = new BufferedInputStream(new FileInputStream(iStore)))
			{
				Hashtable<?, ?> all = (Hashtable<?, ?>)new BG_TInputStream(in).ReadObject();
				for (Object o : (List<?>)all.get("queues"))
				{
					iQueues.put(((SD_TNestingSetting)o).getSubstrate(), (SD_TNestingSetting)o);
				}
				for (Object o : (List<?>)all.get("stock"))
				{
					iStock.put(((SD_TStockEntry)o).getId(), (SD_TStockEntry)o);
				}
				for (Object o : (List<?>)all.get("jobs"))
				{
					iJobs.put(((SD_TJob)o).getId(), (SD_TJob)o);
				}
			}
		}
		SetHandler(this);
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " iCutAutomate: " + s);
	}

	private static int[] Lengths(String[] cols)
	{
		int[] rv = new int[cols.length];
		for (int i = 0; i < cols.length; i++)
		{
			rv[i] = sTypes.containsKey(cols[i]) ? -1 : sTextLength;
		}
		return rv;
	}

	private static Hashtable<String, Integer> ColumnLengths(String[] cols)
	{
		Hashtable<String, Integer> rv = new Hashtable<>();
		int[] l = Lengths(cols);
		for (int i = 0; i < cols.length; i++)
		{
			if (l[i] > 0)
			{
				rv.put(cols[i], Integer.valueOf(l[i]));
			}
		}
		return rv;
	}

	private void Save() throws Exception
	{
		Hashtable<String, Object> all = new Hashtable<>();
		all.put("queues", new Vector<>(iQueues.values()));
		all.put("stock", new Vector<>(iStock.values()));
		all.put("jobs", new Vector<>(iJobs.values()));
		iStore.getParentFile().mkdirs();
		File tmp = new File(iStore.getPath() + ".new");
		try (OutputStream out = new BufferedOutputStream(new FileOutputStream(tmp)))
		{
			new BG_TOutputStream(out).WriteObject(all);
		}
		if (!tmp.renameTo(iStore))
		{
			throw new Exception("cannot write " + iStore);
		}
	}

	// ------------------------------------------------------------------ filter sets

	private static Object ToSQL(Object v)
	{
		if (v instanceof Date)
		{
			return new Timestamp(((Date)v).getTime());
		}
		if (v instanceof Short)
		{
			return Integer.valueOf(((Short)v).intValue());
		}
		if (v instanceof Number || v == null)
		{
			return v;
		}
		String s = v.toString();
		return s.length() > sTextLength ? s.substring(0, sTextLength) : s;
	}

	/** The rows (column -> value) the filter set selects: a table of them made in memory and queried. */
	private synchronized <T> List<T> Select(DB_TFilterSet filter, String table, String[] cols, List<T> items,
			List<Hashtable<String, Object>> rows) throws SQLException
	{
		if (filter == null || filter.Size() == 0 || items.isEmpty())
		{
			return new ArrayList<>(items);
		}
		if (iEval == null)
		{
			System.setProperty("derby.stream.error.file", new File(iStore.getParentFile(), "derby.log").getPath());
			iEval = DriverManager.getConnection("jdbc:derby:memory:iCutAutomate;create=true");
		}
		try (Statement s = iEval.createStatement())
		{
			try
			{
				s.executeUpdate("DROP TABLE " + table);
			}
			catch (SQLException e)
			{
				// not made yet
			}
			StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (Row_ INT");
			for (String c : cols)
			{
				sql.append(", ").append(c).append(' ').append(sTypes.getOrDefault(c, "VARCHAR(" + sTextLength + ")"));
			}
			s.executeUpdate(sql + ")");
		}
		StringBuilder ins = new StringBuilder("INSERT INTO " + table + " VALUES (?");
		for (int i = 0; i < cols.length; i++)
		{
			ins.append(", ?");
		}
		try (PreparedStatement s = iEval.prepareStatement(ins + ")"))
		{
			for (int r = 0; r < rows.size(); r++)
			{
				s.setInt(1, r);
				for (int i = 0; i < cols.length; i++)
				{
					s.setObject(i + 2, ToSQL(rows.get(r).get(cols[i])));
				}
				s.executeUpdate();
			}
		}
		List<T> rv = new ArrayList<>();
		try (PreparedStatement s = iEval.prepareStatement("SELECT Row_ FROM " + table + filter.AsWhereClauseString(true)
				+ " ORDER BY Row_"))
		{
			DB_TDB.ResolveWhereClause(s, filter, (DB_TTableSchema)null);
			try (ResultSet r = s.executeQuery())
			{
				while (r.next())
				{
					rv.add(items.get(r.getInt(1)));
				}
			}
		}
		return rv;
	}

	private List<SD_TJob> Jobs(Object which) throws SQLException
	{
		List<SD_TJob> all = new ArrayList<>(iJobs.values());
		if (which instanceof List)
		{
			all.removeIf(j -> !((List<?>)which).contains(j.getId()));
			return all;
		}
		List<Hashtable<String, Object>> rows = new ArrayList<>();
		for (SD_TJob j : all)
		{
			Hashtable<String, Object> d = new Hashtable<>();
			j.ToDict(d);
			rows.add(d);
		}
		return Select((DB_TFilterSet)which, SD_IIF.sSnDJobsTable, SD_IIF.sSnDJobsCols, all, rows);
	}

	private List<SD_TStockEntry> Stock(DB_TFilterSet filter) throws SQLException
	{
		List<SD_TStockEntry> all = new ArrayList<>(iStock.values());
		List<Hashtable<String, Object>> rows = new ArrayList<>();
		for (SD_TStockEntry e : all)
		{
			Hashtable<String, Object> d = new Hashtable<>();
			e.ToDict(d);
			rows.add(d);
		}
		return Select(filter, SD_IIF.sSnDStockTable, SD_IIF.sSnDStockCols, all, rows);
	}

	/** Changes columns of the jobs; answers their ids. */
	private Vector<String> Change(List<SD_TJob> jobs, Map<?, ?> cols) throws Exception
	{
		Vector<String> ids = new Vector<>();
		Set<String> substrates = new TreeSet<>();
		for (SD_TJob j : jobs)
		{
			Hashtable<Object, Object> d = new Hashtable<>();
			j.ToDict(d);
			substrates.add(j.getSubstrate());
			for (Map.Entry<?, ?> e : cols.entrySet())
			{
				if (e.getValue() instanceof BG_TAnyNull)
				{
					d.remove(e.getKey());
				}
				else
				{
					d.put(e.getKey(), e.getValue());
				}
			}
			SD_TJob changed = SD_TJob.FromDict(d);
			substrates.add(changed.getSubstrate());
			iJobs.put(j.getId(), changed);
			ids.add(j.getId());
		}
		Save();
		Notify(substrates);
		return ids;
	}

	/** Tells the EventBroker that the jobs of these queues changed (Type SnD, substrjobsupdated). */
	private void Notify(Set<String> substrates)
	{
		Notify(SD_IIF.sSnDJobsUpdatedForSubstrate, substrates);
	}

	/** Tells the EventBroker what happened to these queues (Type SnD, the operation, Substrate). */
	private void Notify(String operation, Set<String> substrates)
	{
		for (String s : substrates)
		{
			if (s == null)
			{
				continue;
			}
			Hashtable<String, Object> ev = new Hashtable<>();
			ev.put("Type", SD_IIF.sSDEventType);
			ev.put(SD_IIF.sOpKey, operation);
			ev.put("Substrate", s);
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
				Print("event for " + s + " not sent: " + e);
				if (iSender != null)
				{
					iSender.CancelConnection();
					iSender = null;
				}
			}
		}
	}

	private Vector<Integer> Open(List<?> hits)
	{
		Vector<Integer> rv = new Vector<>();
		synchronized (iQueries)
		{
			rv.add(Integer.valueOf(iNextQuery));
			iQueries.put(Integer.valueOf(iNextQuery++), hits);
		}
		rv.add(Integer.valueOf(hits.size()));
		return rv;
	}

	private Vector<Object> Page(Object id, Object from, Object count) throws Exception
	{
		List<?> hits = iQueries.get(id);
		if (hits == null)
		{
			throw new Exception("no query " + id);
		}
		int f = Math.min(((Number)from).intValue() - 1, hits.size());
		int t = Math.min(f + ((Number)count).intValue(), hits.size());
		return new Vector<>(hits.subList(f, t));
	}

	// ------------------------------------------------------------------ queues

	private Vector<Object> KnownSubstrates()
	{
		Map<String, Integer> count = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		for (SD_TJob j : iJobs.values())
		{
			count.merge(j.getSubstrate(), Integer.valueOf(1), Integer::sum);
		}
		Vector<Object> rv = new Vector<>();
		for (Map.Entry<String, Integer> e : count.entrySet())
		{
			rv.add(e.getKey());
			rv.add(e.getValue());
		}
		return rv;
	}

	private SD_TNestingSetting Queue(Object substrate) throws Exception
	{
		SD_TNestingSetting ns = iQueues.get(String.valueOf(substrate));
		if (ns == null)
		{
			throw new Exception("iCutAutomate: no gang run queue for " + substrate);
		}
		return ns;
	}

	public synchronized Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Object p2 = request.get("P2");
		Object p3 = request.get("P3");
		Print(m + (p1 != null ? " " + p1 : ""));
		switch (m)
		{
		case "sdjcoli":
			return ColumnLengths(SD_IIF.sSnDJobsCols);
		case "sdsecoli":
			return ColumnLengths(SD_IIF.sSnDStockCols);
		case "sdnscoli":
			return ColumnLengths(SD_IIF.sSnDNestingSettingsCols);
		// -------------------------------- queues
		case "lstns":
			return new Vector<>(iQueues.keySet());
		case "nsins":
		{
			SD_TNestingSetting ns = (SD_TNestingSetting)p1;
			if (ns.getSubstrate() == null || ns.getSubstrate().isEmpty() || iQueues.containsKey(ns.getSubstrate()))
			{
				throw new Exception("iCutAutomate: a queue for " + ns.getSubstrate() + " exists already or has no substrate");
			}
			ns.setId(UUID.randomUUID().toString());
			if (ns.getCreationDate() == null)
			{
				ns.setCreationDate(new Date());
			}
			ns.ClearDirtyFlags();
			iQueues.put(ns.getSubstrate(), ns);
			Save();
			return ns.getId();
		}
		case "nsget1":
		{
			SD_TNestingSetting ns = iQueues.get(String.valueOf(p1));
			return ns != null ? ns : BG_TAnyNull.sInstance;
		}
		case "nsupd1":
		{
			SD_TNestingSetting ns = iQueues.get(String.valueOf(p1));
			if (ns == null)
			{
				return Integer.valueOf(0);
			}
			for (Map.Entry<?, ?> e : ((Map<?, ?>)p2).entrySet())
			{
				Object v = e.getValue() instanceof BG_TAnyNull ? null : e.getValue();
				switch (String.valueOf(e.getKey()))
				{
				case "Options":
					ns.setOptions((Hashtable)v);
					break;
				case "Name":
					ns.setName((String)v);
					break;
				case "OutputTicket":
					ns.setOutputTicket((String)v);
					break;
				case "DueDateAlarm":
					ns.setDueDateAlarm(v == null ? 0 : ((Number)v).intValue());
					break;
				case "Paused":
					ns.setPaused("Y".equals(v) || Boolean.TRUE.equals(v));
					break;
				case "Type":
					ns.setType((String)v);
					break;
				default:
					throw new Exception("iCutAutomate: " + e.getKey() + " is no column of a queue");
				}
			}
			ns.ClearDirtyFlags();
			Save();
			return Integer.valueOf(1);
		}
		case "nsdel1":
		{
			SD_TNestingSetting ns = iQueues.remove(String.valueOf(p1));
			if (ns == null)
			{
				return Boolean.FALSE;
			}
			iStock.values().removeIf(e -> ns.getSubstrate().equalsIgnoreCase(e.getSubstrate()));
			Save();
			Notify(SD_IIF.sSnDNestingSettingDeleted, Set.of(ns.getSubstrate()));
			return Boolean.TRUE;
		}
		case "ps":
			Queue(p1).setPaused(Boolean.TRUE.equals(p2));
			Queue(p1).ClearDirtyFlags();
			Save();
			return Boolean.TRUE;
		case "lstknownsubstr":
			return KnownSubstrates();
		case "lstknownsubstrpp":
		{
			Set<String> rv = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			rv.addAll(iQueues.keySet());
			for (SD_TJob j : iJobs.values())
			{
				rv.add(j.getSubstrate());
			}
			return new Vector<>(rv);
		}
		case "lstactsubstr":
		{
			Vector<Object> rv = new Vector<>();
			Vector<Object> known = KnownSubstrates();
			for (int i = 0; i < known.size(); i += 2)
			{
				rv.add(known.get(i));
			}
			return rv;
		}
		case "lstbusysubstr":
			return new Vector<String>();
		case "mnreg":
			iManualNesters.add(String.valueOf(p1));
			return Boolean.TRUE;
		case "mnunreg":
			iManualNesters.remove(String.valueOf(p1));
			return Boolean.TRUE;
		case "rnoh":
			return Integer.valueOf(0);
		case "lstsubstrnosize":
		{
			Vector<String> rv = new Vector<>();
			for (String s : iQueues.keySet())
			{
				if (iStock.values().stream().noneMatch(e -> s.equalsIgnoreCase(e.getSubstrate())))
				{
					rv.add(s);
				}
			}
			return rv;
		}
		case "lstsubstrnotic":
		{
			Vector<String> rv = new Vector<>();
			for (SD_TNestingSetting ns : iQueues.values())
			{
				if (ns.getOutputTicket() == null || ns.getOutputTicket().isEmpty())
				{
					rv.add(ns.getSubstrate());
				}
			}
			return rv;
		}
		case "lstnesubstrwjobs":
		{
			Set<String> rv = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
			for (SD_TJob j : iJobs.values())
			{
				if (!iQueues.containsKey(j.getSubstrate()))
				{
					rv.add(j.getSubstrate());
				}
			}
			return new Vector<>(rv);
		}
		// -------------------------------- stock sizes
		case "seins":
		{
			SD_TStockEntry e = (SD_TStockEntry)p1;
			Queue(e.getSubstrate());
			e.setId(UUID.randomUUID().toString());
			e.ClearDirtyFlags();
			iStock.put(e.getId(), e);
			Save();
			return e.getId();
		}
		case "seupd":
		{
			SD_TStockEntry e = iStock.get(p1);
			if (e == null)
			{
				return Integer.valueOf(0);
			}
			Hashtable<Object, Object> cols = new Hashtable<>((Map<?, ?>)p2);
			if (!Boolean.TRUE.equals(p3))
			{
				cols.remove(SD_TStockEntry.sName);
			}
			e.TakeInChanges(cols);
			e.ClearDirtyFlags();
			Save();
			return Integer.valueOf(1);
		}
		case "sedel":
		{
			Vector<String> gone = new Vector<>();
			for (Object id : (List<?>)p1)
			{
				if (iStock.remove(id) != null)
				{
					gone.add((String)id);
				}
			}
			Save();
			Hashtable<String, Object> rv = new Hashtable<>();
			rv.put(SD_IIF.sSnDStockEntryIds, gone);
			return rv;
		}
		case "stockqall":
		{
			Vector<SD_TStockEntry> rv = new Vector<>();
			for (SD_TStockEntry e : iStock.values())
			{
				if (sAll.equals(p1) || String.valueOf(p1).equalsIgnoreCase(e.getSubstrate()))
				{
					rv.add(e);
				}
			}
			return rv;
		}
		case "stockqo":
			return Open(Stock((DB_TFilterSet)p1));
		case "stockqg":
			return Page(p1, p2, p3);
		case "stockqc":
			iQueries.remove(p1);
			return Boolean.TRUE;
		// -------------------------------- jobs
		case "sdins":
		{
			Vector<String> ids = new Vector<>();
			Set<String> substrates = new TreeSet<>();
			for (Object o : p1 instanceof List ? (List<?>)p1 : List.of(p1))
			{
				SD_TJob j = (SD_TJob)o;
				Hashtable<Object, Object> d = new Hashtable<>();
				j.ToDict(d);
				d.put(SD_TJob.sId, UUID.randomUUID().toString());
				if (!d.containsKey("SubmitDate"))
				{
					d.put("SubmitDate", new Date());
				}
				j = SD_TJob.FromDict(d);
				iJobs.put(j.getId(), j);
				ids.add(j.getId());
				substrates.add(j.getSubstrate());
			}
			Save();
			Notify(substrates);
			return ids;
		}
		case "sdjqo":
			return Open(Jobs(p1));
		case "sdjqg":
			return Page(p1, p2, p3);
		case "sdjqc":
			iQueries.remove(p1);
			return Boolean.TRUE;
		case "sdjqf":
		{
			List<?> hits = iQueries.get(p1);
			for (int i = 0; hits != null && i < hits.size(); i++)
			{
				if (((SD_TJob)hits.get(i)).getId().equals(p2))
				{
					// Positions count from 1, as the pages do.
					return Integer.valueOf(i + 1);
				}
			}
			return Integer.valueOf(-1);
		}
		case "sdjhold":
			return Integer.valueOf(Change(Jobs(p2), Map.of(SD_TJob.sOnHold, Boolean.TRUE.equals(p1) ? "Y" : "N")).size());
		case "sdjfo":
			return Integer.valueOf(Change(Jobs(p1 instanceof String ? p2 : p1), Map.of(SD_TJob.sForceOut, "Y")).size());
		case "sddel":
		{
			Set<String> substrates = new TreeSet<>();
			List<SD_TJob> gone = Jobs(p1);
			for (SD_TJob j : gone)
			{
				iJobs.remove(j.getId());
				substrates.add(j.getSubstrate());
			}
			Save();
			Notify(substrates);
			return Integer.valueOf(gone.size());
		}
		case "m2q":
		{
			// (version key, machine, from queue, to queue, job ids)
			Queue(request.get("P4"));
			List<SD_TJob> jobs = Jobs(request.get("P5"));
			jobs.removeIf(j -> !String.valueOf(p3).equalsIgnoreCase(j.getSubstrate()));
			return Change(jobs, Map.of(SD_TJob.sSubstrate, request.get("P4")));
		}
		case "sdupd":
			return Change(Jobs(p3), (Map<?, ?>)request.get("P4"));
		default:
			throw new Exception(m + " is not served by the iCutAutomate stand-in (no nester runs here)");
		}
	}

	/** Starts the stand-in on DATAROOT (default stubs/data) and registers it with the BGMD. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			SD_TGangServer s = new SD_TGangServer(new File(System.getProperty("DATAROOT", "stubs/data")));
			CFS_TConfigServer.Serve(s, sServerName, "", SD_TGangServer::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
