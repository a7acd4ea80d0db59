// Stand-in for the server "UploadCenter" (not in the Java code), as BUC_TProxy and ElemServer's web
// plug-in (W_TServletWS) call it: it keeps the access points, in an embedded Derby database.
package com.ralletor.bg.stubs;

import com.dorviza.server.buc.clt.BUC_IIF;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * Stands in for the server "UploadCenter": it keeps the access points (BUC_TPoint, the columns of
 * BUC_IIF.sAccessPointsCols) in the table AccessPoints of an embedded Derby database,
 * DATAROOT/UploadCenter/db. It polls no FTP, mail, cloud or folder point: none is reached from here.
 * <p>
 * Calls served, as BUC_TProxy and W_TServletWS make them:
 * <ul>
 * <li>cp (point): adds it under a new id, "exists" when a point has that name; up (id, changed
 * columns), ap (id, active), dp (id): the number of points changed.</li>
 * <li>pqo (filter set, columns) / pqg (query, first row counted from 1, count) / pqc (query); pqa
 * (filter set, columns): the points the filter set (its WHERE clause) selects, by name.</li>
 * <li>pcoli: the lengths of the text columns (acoli, appacoli, scoli: none, no authorisations or
 * sites are kept); plistn: the names of the points.</li>
 * <li>fwapp (name) / lwapp: the web service ("H_POST") access point of that name / all of them as
 * the mappings the web plug-in serves at /ws/&lt;name&gt;: {source, sourcetype, active, ticket (the
 * workflow its automatic action launches), prio, sync, synctimeout}.</li>
 * <li>lappa, aqa, sqa: no app authorisations, authorisations or sites are kept here (they come from
 * sign-ins at outside services), so the config editor's mail accounts and the point settings list
 * none.</li>
 * <li>FQDN: the name of this machine.</li>
 * </ul>
 * Start: {@code bin/stubs start UploadCenter}, with the BGMD stand-in running.
 */
public class BUC_TUploadCenter extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "UploadCenter";
	private static final String	sTable = "AccessPoints";
	private static final int	sTextLength = 1024;
	private static final String	sWebService = "H_POST";

	private final Connection							iDB;
	private final Map<Integer, List<BUC_TPoint>>		iQueries = new Hashtable<>();
	private int											iNextQuery = 1;

	public BUC_TUploadCenter(File dataRoot) throws Exception
	{
		super();
		File dir = new File(dataRoot, "UploadCenter").getAbsoluteFile();
		dir.mkdirs();
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		iDB = DriverManager.getConnection("jdbc:derby:" + new File(dir, "db").getPath() + ";create=true");
		try (Statement s = iDB.createStatement())
		{
			StringBuilder sql = new StringBuilder("CREATE TABLE " + sTable + " (");
			for (String c : BUC_IIF.sAccessPointsCols)
			{
				sql.append(c).append(' ').append(Type(c)).append(c.equals(BUC_TPoint.sId) ? " PRIMARY KEY, " : ", ");
			}
			s.executeUpdate(sql.substring(0, sql.length() - 2) + ")");
		}
		catch (SQLException e)
		{
			// X0Y32: the table is there from an earlier run
			if (!"X0Y32".equals(e.getSQLState()))
			{
				throw e;
			}
		}
		SetHandler(this);
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " UploadCenter: " + s);
	}

	private static String Type(String column)
	{
		if (column.equals(BUC_TPoint.sCreationDate))
		{
			return "TIMESTAMP";
		}
		if (column.equals(BUC_TPoint.sPollInterval) || column.equals(BUC_TPoint.sSyncTimeout))
		{
			return "INT";
		}
		return "VARCHAR(" + sTextLength + ")";
	}

	private static Object ToSQL(Object value)
	{
		if (value instanceof BG_TAnyNull)
		{
			return null;
		}
		return value instanceof Date ? new Timestamp(((Date)value).getTime()) : value;
	}

	// ------------------------------------------------------------------ points

	private List<BUC_TPoint> Select(String where, Object... values) throws SQLException
	{
		return Select(null, where, values);
	}

	/** The points of the WHERE clause, its values bound from the filter set (as DB_TDB does) or given. */
	private List<BUC_TPoint> Select(DB_TFilterSet filter, String where, Object... values) throws SQLException
	{
		List<BUC_TPoint> rv = new ArrayList<>();
		try (PreparedStatement s = iDB.prepareStatement("SELECT * FROM " + sTable + where + " ORDER BY "
				+ BUC_TPoint.sName))
		{
			for (int i = 0; i < values.length; i++)
			{
				s.setObject(i + 1, values[i]);
			}
			DB_TDB.ResolveWhereClause(s, filter, (DB_TTableSchema)null);
			try (ResultSet r = s.executeQuery())
			{
				ResultSetMetaData md = r.getMetaData();
				while (r.next())
				{
					Hashtable<String, Object> cols = new Hashtable<>();
					for (int i = 1; i <= md.getColumnCount(); i++)
					{
						Object v = r.getObject(i);
						if (v != null)
						{
							cols.put(BUC_IIF.sAccessPointsCols[i - 1], v instanceof Timestamp
									? new Date(((Timestamp)v).getTime()) : v);
						}
					}
					BUC_TPoint p = new BUC_TPoint();
					p.TakeInChanges(cols);
					p.ClearDirtyFlags();
					rv.add(p);
				}
			}
		}
		return rv;
	}

	private List<BUC_TPoint> Query(Object filter) throws SQLException
	{
		if (!(filter instanceof DB_TFilterSet))
		{
			return Select("");
		}
		DB_TFilterSet f = (DB_TFilterSet)filter;
		return Select(f, f.AsWhereClauseString(true));
	}

	private BUC_TPoint Named(String name) throws SQLException
	{
		List<BUC_TPoint> l = Select(" WHERE " + BUC_TPoint.sName + " = ?", name);
		return l.isEmpty() ? null : l.get(0);
	}

	private synchronized String Create(BUC_TPoint p) throws SQLException
	{
		if (p.getName() == null || Named(p.getName()) != null)
		{
			return "exists";
		}
		Hashtable<String, Object> cols = new Hashtable<>();
		p.ToDict(cols);
		cols.put(BUC_TPoint.sId, UUID.randomUUID().toString());
		if (!cols.containsKey(BUC_TPoint.sCreationDate))
		{
			cols.put(BUC_TPoint.sCreationDate, new Date());
		}
		String[] names = cols.keySet().toArray(new String[0]);
		StringBuilder sql = new StringBuilder("INSERT INTO " + sTable + " (" + String.join(", ", names) + ") VALUES (");
		for (int i = 0; i < names.length; i++)
		{
			sql.append(i == 0 ? "?" : ", ?");
		}
		try (PreparedStatement s = iDB.prepareStatement(sql + ")"))
		{
			for (int i = 0; i < names.length; i++)
			{
				s.setObject(i + 1, ToSQL(cols.get(names[i])));
			}
			s.executeUpdate();
		}
		return (String)cols.get(BUC_TPoint.sId);
	}

	private synchronized int Update(String id, Map<?, ?> changes) throws SQLException
	{
		List<String> names = new ArrayList<>();
		for (Object k : changes.keySet())
		{
			if (!List.of(BUC_IIF.sAccessPointsCols).contains(k) || BUC_TPoint.sId.equals(k))
			{
				throw new SQLException("not a column of an access point: " + k);
			}
			names.add((String)k);
		}
		if (names.isEmpty())
		{
			return 0;
		}
		try (PreparedStatement s = iDB.prepareStatement("UPDATE " + sTable + " SET "
				+ String.join(" = ?, ", names) + " = ? WHERE " + BUC_TPoint.sId + " = ?"))
		{
			for (int i = 0; i < names.size(); i++)
			{
				s.setObject(i + 1, ToSQL(changes.get(names.get(i))));
			}
			s.setString(names.size() + 1, id);
			return s.executeUpdate();
		}
	}

	private synchronized int Delete(String id) throws SQLException
	{
		try (PreparedStatement s = iDB.prepareStatement("DELETE FROM " + sTable + " WHERE " + BUC_TPoint.sId + " = ?"))
		{
			s.setString(1, id);
			return s.executeUpdate();
		}
	}

	/** A web service access point as the web plug-in maps it. */
	private static Hashtable<String, Object> Mapping(BUC_TPoint p)
	{
		Hashtable<String, Object> m = new Hashtable<>();
		m.put("source", p.getName());
		m.put("sourcetype", p.getProtocol());
		m.put("active", Boolean.valueOf(p.isActive()));
		if (p.getAc2Dest() != null && !p.getAc2Dest().isEmpty())
		{
			m.put("ticket", p.getAc2Dest());
		}
		try
		{
			m.put("prio", Integer.valueOf(p.getAc2Prio()));
		}
		catch (NumberFormatException e)
		{
			// no priority set: the default one
		}
		m.put("sync", Boolean.valueOf(p.isSync()));
		m.put("synctimeout", Integer.valueOf(p.getSyncTimeout()));
		return m;
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Object p1 = request.get("P1");
		Object p2 = request.get("P2");
		Print(m + (p1 != null ? " " + p1 : ""));
		switch (m)
		{
		case "cp":
			return Create((BUC_TPoint)p1);
		case "up":
			return Integer.valueOf(Update((String)p1, (Map<?, ?>)p2));
		case "ap":
			return Integer.valueOf(Update((String)p1, Map.of(BUC_TPoint.sActive, Boolean.TRUE.equals(p2) ? "Y" : "N")));
		case "dp":
			return Integer.valueOf(Delete((String)p1));
		case "pqo":
		{
			List<BUC_TPoint> hits = Query(p1);
			Vector<Integer> rv = new Vector<>();
			synchronized (iQueries)
			{
				rv.add(Integer.valueOf(iNextQuery));
				iQueries.put(Integer.valueOf(iNextQuery++), hits);
			}
			rv.add(Integer.valueOf(hits.size()));
			return rv;
		}
		case "pqg":
		{
			List<BUC_TPoint> hits = iQueries.get(p1);
			if (hits == null)
			{
				throw new Exception("no query " + p1);
			}
			int from = Math.min(((Number)p2).intValue() - 1, hits.size());
			int to = Math.min(from + ((Number)request.get("P3")).intValue(), hits.size());
			return new Vector<>(hits.subList(from, to));
		}
		case "pqc":
			iQueries.remove(p1);
			return Boolean.TRUE;
		case "pqa":
			return new Vector<>(Query(p1));
		case "pcoli":
		{
			Hashtable<String, Integer> rv = new Hashtable<>();
			for (String c : BUC_IIF.sAccessPointsCols)
			{
				if (Type(c).startsWith("VARCHAR"))
				{
					rv.put(c, Integer.valueOf(sTextLength));
				}
			}
			return rv;
		}
		case "acoli":
		case "appacoli":
		case "scoli":
			// no authorisations, app authorisations or sites are kept here: no columns to size
			return new Hashtable<String, Integer>();
		case "lappa":
		{
			// app authorisations (mail, cloud storage) come from a sign-in at an outside service: none here
			Hashtable<String, Object> rv = new Hashtable<>();
			rv.put("total", Integer.valueOf(0));
			rv.put("hits", new Vector<Object>());
			return rv;
		}
		case "aqa":
		case "sqa":
			return new Vector<Object>();
		case "plistn":
		{
			Vector<String> rv = new Vector<>();
			for (BUC_TPoint p : Select(""))
			{
				rv.add(p.getName());
			}
			return rv;
		}
		case "fwapp":
		{
			String name = String.valueOf(p1).replaceFirst("^/+", "");
			BUC_TPoint p = Named(name);
			return p != null && sWebService.equals(p.getProtocol()) ? Mapping(p) : BG_TAnyNull.sInstance;
		}
		case "lwapp":
		{
			Vector<Hashtable<String, Object>> rv = new Vector<>();
			for (BUC_TPoint p : Select(" WHERE " + BUC_TPoint.sProtocol + " = ?", sWebService))
			{
				rv.add(Mapping(p));
			}
			return rv;
		}
		case "FQDN":
			return InetAddress.getLocalHost().getCanonicalHostName();
		default:
			throw new Exception(m + " is not served by the UploadCenter stand-in");
		}
	}

	/** Starts the stand-in on DATAROOT (default stubs/data) and registers it with the BGMD. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			BUC_TUploadCenter s = new BUC_TUploadCenter(new File(System.getProperty("DATAROOT", "stubs/data")));
			CFS_TConfigServer.Serve(s, sServerName, "", BUC_TUploadCenter::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
