// Stand-in for the cloud connector "CloudMapper" (an outside cloud service, not in the Java code), as
// CM_TProxy calls it: no cloud account is set up here, so it holds no cloud data and refuses sign-in.
package com.ralletor.bg.stubs;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.util.Date;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

/**
 * Stands in for the cloud connector "CloudMapper", an outside service: this machine has no cloud
 * account, so there is no location, domain, site, user, customer, product, ticket, job or file in
 * the cloud, and linking (signing in) to one is refused, like the licences.
 * <p>
 * Calls served, as CM_TProxy makes them:
 * <ul>
 * <li>fi: the mapper's info, with no Location and no Domain (no account); CloudCentric false.</li>
 * <li>fls (locations), listAllSitesNotShuttle (sites): none; search (the products, customers,
 * tickets, jobs and folders indexes): no hits; listUsers: no users; frhbs: no heartbeats; cme: 0
 * entries.</li>
 * <li>lnkequipm (sign-in) and every call that would change or fetch cloud data: refused, there is
 * no account.</li>
 * </ul>
 * Start: {@code bin/stubs start CloudMapper}, with the BGMD stand-in running.
 */
public class CM_TCloudMapper extends BGM_TServer implements BGM_IHandler
{
	public static final String	sServerName = "CloudMapper";

	/** The calls that list cloud data: nothing is in the cloud without an account. */
	private static final Set<String>	sLists = Set.of("fls", "listAllSitesNotShuttle");

	public CM_TCloudMapper()
	{
		super();
		SetHandler(this);
	}

	static void Print(String s)
	{
		System.out.println(new Date() + " CloudMapper: " + s);
	}

	public Object Process(BGM_TServer server, Hashtable request) throws Exception
	{
		String m = (String)request.get("M");
		Print(m);
		if (sLists.contains(m))
		{
			return new Vector<Object>();
		}
		switch (m)
		{
		case "fi":
		{
			Hashtable<String, Object> info = new Hashtable<>();
			info.put("CloudCentric", Boolean.FALSE);
			return info;
		}
		case "search":
			// a search of an index (products, customers, tickets, jobs) that holds nothing
			return "{\"hits\":{\"total\":0,\"max_score\":0,\"hits\":[]}}";
		case "listUsers":
			return "{\"total\":0,\"data\":[]}";
		case "frhbs":
			return new Hashtable<String, Date>();
		case "cme":
			return Long.valueOf(0);
		case "lnkequipm":
			throw new Exception("CloudMapper: sign-in refused, no cloud account is set up here");
		default:
			throw new Exception("CloudMapper: " + m + ": no cloud account is set up here");
		}
	}

	/** Starts the stand-in and registers it with the BGMD on this machine. */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args);
		try
		{
			CM_TCloudMapper s = new CM_TCloudMapper();
			CFS_TConfigServer.Serve(s, sServerName, "", CM_TCloudMapper::Print);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			System.exit(3);
		}
	}
}
