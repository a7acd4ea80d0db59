/*
 * Holds one site's identity (organization, site name, repository, domain, equipment, application
 * type) on top of a CM_TRepoEntry, with a versioned binary pack and unpack and a readable dump.
 * Token and user id are transient and BG_Pack does not write them, so they must be set again after
 * unpacking. BG_Pack writes version 3, then the base entry's fields, then seven strings; BG_UnPack
 * reads them in the same order and skips the later fields for older versions.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;

import java.io.IOException;
import java.io.PrintWriter;

public final class CM_TSite extends CM_TRepoEntry
{
	/**
	 * Version 2 added the application type and version 3 the organization name, as the checks in
	 * BG_UnPack show.
	 */
	private static final Short                 sVersion1     = (short) 1;
	private static final Short                 sVersion2     = (short) 2;
	private static final Short                 sVersion3     = (short) 3;

	private String iOrganizationId;
	private String iOrganizationName;
	private String iSiteName;
	private String iRepoId;
	private String iEquipmentId;
	private String iDomain;
	private String iApplicationType;
	private transient String iToken;
	private transient String iUserId;

	public String getSiteName()
	{
		return iSiteName;
	}
	public String getOrganizationId()
	{
		return iOrganizationId;
	}
	public String getOrganizationName()
	{
		return iOrganizationName;
	}
	public String getEquipmentId()
	{
		return iEquipmentId;
	}
	public String getDomain()
	{
		return iDomain;
	}
	public String getApplicationType()
	{
		return iApplicationType;
	}
	public String getToken()
	{
		return iToken;
	}
	public String getUserId()
	{
		return iUserId;
	}
	/**
	 * Falls back to the first segment of getPath when no repo id was set: path "r1/a/b" gives
	 * "r1", while a path with no slash, or one starting with a slash, is returned whole.
	 */
	public String getRepoId()
	{
		String repoid = iRepoId;
		if (repoid == null)
		{
			repoid      = getPath();
			int s       = repoid.indexOf('/');
			if (s > 0)
				repoid = repoid.substring(0, s);
		}
		return repoid;
	}
	void setRepoId(String repoId)
	{
		iRepoId = repoId;
	}
	void setSiteName(String siteName)
	{
		iSiteName = siteName;
	}
	void setOrganizationId(String orgid)
	{
		iOrganizationId = orgid;
	}
	public void setOrganizationName(String orgname)
	{
		iOrganizationName = orgname;
	}
	public void setDomain(String domain)
	{
		iDomain = domain;
	}
	public void setEquipmentId(String eqid)
	{
		iEquipmentId = eqid;
	}
	public void setApplicationType(String applicationType)
	{
		iApplicationType = applicationType;
	}
	public void setToken(String token)
	{
		iToken = token;
	}
	public void setUserId(String uid)
	{
		iUserId = uid;
	}
	/**
	 * Uses the organization id, so an unset field prints as "null"; toString2 prefers the
	 * organization name when it is set.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder(80);
		sb.append(iOrganizationId);
		sb.append("/");
		sb.append(iSiteName);
		return sb.toString();
	}

	public String toString2()
	{
		StringBuilder sb = new StringBuilder(80);
		sb.append(iOrganizationName != null ? iOrganizationName : iOrganizationId);
		sb.append("/");
		sb.append(iSiteName);
		return sb.toString();
	}

	/**
	 * Field order here is the stream format and must match BG_UnPack; a new field has to go at the
	 * end and be gated by a version check there, as the application type and organization name
	 * are.
	 */
	public final void        BG_Pack(BG_IOutputStream out) throws IOException
	{
		out.WriteObject(sVersion3);
		super.BG_Pack(out);
		out.WriteObject(iOrganizationId);
		out.WriteObject(iSiteName);
		out.WriteObject(iRepoId);
		out.WriteObject(iDomain);
		out.WriteObject(iEquipmentId);
		out.WriteObject(iApplicationType);
		out.WriteObject(iOrganizationName);
	}
	public final void        BG_UnPack(BG_IInputStream in)    throws IOException
	{
		short version;
		// The version is read before the base fields, matching the pack order; a version 1 stream
		// stops after the equipment id and leaves the application type and organization name at
		// their current values.
		version = ((Number)in.ReadObject()).shortValue(); 
		super.BG_UnPack(in);
		iOrganizationId = (String)in.ReadObject();
		iSiteName       = (String)in.ReadObject();
		iRepoId         = (String)in.ReadObject();
		iDomain         = (String)in.ReadObject();
		iEquipmentId    = (String)in.ReadObject();
		if(version >= sVersion2)
			iApplicationType = (String)in.ReadObject();
		if(version >= sVersion3)
			iOrganizationName = (String)in.ReadObject();
	}

	/**
	 * Prints this class's fields after the base dump, each on an indented line; token and user id
	 * are left out.
	 */
	public void BG_WriteTo(PrintWriter out) throws IOException
	{
		super.BG_WriteTo(out);
		BG_THumanReadableOutputStream o = new BG_THumanReadableOutputStream(out);
		String l = o.IndentString();
		o.WriteRaw(l); o.WriteRaw("[ OrganizationId   ] = "); o.WriteObject(iOrganizationId);
		o.WriteRaw(l); o.WriteRaw("[ OrganizationName ] = "); o.WriteObject(iOrganizationName);
		o.WriteRaw(l); o.WriteRaw("[ SiteName         ] = "); o.WriteObject(iSiteName);
		o.WriteRaw(l); o.WriteRaw("[ RepoId           ] = "); o.WriteObject(iRepoId);
		o.WriteRaw(l); o.WriteRaw("[ Domain           ] = "); o.WriteObject(iDomain);
		o.WriteRaw(l); o.WriteRaw("[ EquipmentId      ] = "); o.WriteObject(iEquipmentId);
		o.WriteRaw(l); o.WriteRaw("[ ApplicationType  ] = "); o.WriteObject(iApplicationType);
	}


	
}
