/*
 * Keeps an ordered list of URI strings, each paired with an optional BG_TURL, plus a domain and
 * base path, and converts it to and from a JSON array of groups. Each group has domain, base, list
 * and llist fields: list entries are relative to base when base is non-empty, and llist holds the
 * matching URL texts by position, with an empty string for none. Writing puts URIs under the base
 * into one group, stored relative, and the rest into one group with an empty base; reading joins
 * all groups back into one list.
 */
package com.dorviza.server.cloud.map.clt;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class CM_TUriList implements Iterable
{
	/**
	 * One entry: the full URI text and its URL, which may be null.
	 */
	public static final class TFil
	{
		private String iUri;
		private BG_TURL iUrl;

		private TFil(String uri, BG_TURL url)
		{
			iUri = uri;
			iUrl = url;
		}

		public String getUri()
		{
			return iUri;
		}
		public BG_TURL getUrl()
		{
			return iUrl;
		}
	}

	private static final String sFieldDomain = "domain";
	private static final String sFieldBase   = "base";
	private static final String sFieldList   = "list";
	private static final String sFieldLList  = "llist";
	private static final String sNoUrl       = "";

	private String iDomain;
	private String iBase;
	private List<TFil> iUris;

	/**
	 * Forces the base to end in "/" so toJson can cut it off cleanly, turning "a/b" into "a/b/"; a
	 * null base throws a NullPointerException.
	 */
	public CM_TUriList(String domain, String base, int cap)
	{
		iDomain = domain;
		iBase   = base;
		if (!iBase.endsWith("/"))
			iBase += "/";
		iUris = new ArrayList<TFil>(cap + 1);
	}

	/**
	 * Wraps any parse error in a new exception whose message holds the input text.
	 */
	public CM_TUriList(String fmt) throws Exception
	{
		try
		{
			fromString(fmt);
		}
		catch (Exception err)
		{
			throw new Exception("Problem creating CM_TUriList instance from <" + fmt + ">.", err);
		}
	}
	private CM_TUriList(JsonNode node) throws Exception
	{
		fromJson(node);
	}

	public String getDomain()
	{
		return iDomain;
	}

	private void fromString(String fmt) throws Exception
	{
		JsonNode node = (new ObjectMapper()).readTree(fmt);
		fromJson(node);
	}

	/**
	 * Each group needs all four fields, with list and llist as arrays, or an exception is raised.
	 * Of the groups with a non-empty domain or base, the last one's values win, and a base read
	 * here is kept as written with no slash added. URIs pair with URLs by index: extra URLs are
	 * ignored and a URI without one gets null.
	 */
	private void fromJson(JsonNode node) throws Exception
	{
		if (!(node instanceof ArrayNode))
			throw new Exception("ArrayNode expected.");
		ArrayNode paals = (ArrayNode) node;
		for (Iterator gr = paals.iterator(); gr.hasNext(); )
		{
			JsonNode grpn = (JsonNode) gr.next();
			String domain = grpn.get(sFieldDomain).textValue();
			String base   = grpn.get(sFieldBase).textValue();
			ArrayNode list  = (ArrayNode)grpn.get(sFieldList);
			ArrayNode llist = (ArrayNode)grpn.get(sFieldLList);
			if (domain.length() > 0)
				iDomain = domain;
			if (base.length() > 0)
				iBase = base;
			if (iUris == null)
				iUris = new ArrayList<TFil>(list.size() + 1);
			ArrayList<String> vals = new ArrayList<String>(iUris.size());
			for (Iterator il = list.iterator(); il.hasNext(); )
			{
				JsonNode vn = (JsonNode)il.next();
				// Base "/r/" and item "x.txt" give "/r/x.txt".
				vals.add(base.length() > 0
				        ? base + vn.textValue()
						  : vn.textValue());
			}
			ArrayList<BG_TURL> urls = new ArrayList<BG_TURL>(iUris.size());
			for (Iterator iu = llist.iterator(); iu.hasNext(); )
			{
				JsonNode   vn  = (JsonNode)iu.next();
				String     val = vn.textValue();
				// An empty string marks an entry with no URL, matching what toJson writes.
				if (sNoUrl.equals(val))
					urls.add(null);
				else
					urls.add(new BG_TURL(val));
			}
			for (int i = 0; i < vals.size(); i++)
				iUris.add(new TFil(vals.get(i), (urls.size() > i) ? urls.get(i) : null));

		}
	}
	public int size()
	{
		return iUris.size();
	}
	public void add(String uri, BG_TURL url)
	{
		iUris.add(new TFil(uri, url));
	}
	public Iterator<TFil> iterator()
	{
		return iUris.iterator();
	}


	public static CM_TUriList parse(File jsonFile) throws Exception
	{
		JsonNode node = (new ObjectMapper()).readTree(jsonFile);
		return new CM_TUriList(node);
	}
	public void writeTo(File jsonFile) throws IOException
	{
		ObjectMapper json = new ObjectMapper();
		json.writeValue(jsonFile, toJson(json));
	}

	/**
	 * Orders by URI text alone with String.compareTo, so by char values rather than locale.
	 */
	public void sort()
	{
		if (iUris != null)
			Collections.sort(iUris, new TComparator());
	}

	private ArrayNode toJson()
	{
		final ObjectMapper json = new ObjectMapper();
		return toJson(json);
	}
	/**
	 * Entries that start with iBase go into the base group with that prefix removed; the others go
	 * whole into a single extra group with an empty base, added to the array first. The base group
	 * comes last, and only if it has entries or no other group exists, so an empty list still
	 * yields one empty base group. With base "/r/", URIs "/r/a" and "/x" give [{base:"",
	 * list:["/x"]}, {base:"/r/", list:["a"]}].
	 */
	private ArrayNode toJson(ObjectMapper json)
	{
		ArrayNode root = json.createArrayNode();
		ObjectNode basegroup = json.createObjectNode();
		ObjectNode otgroup   = null;
		ArrayNode  basels    = json.createArrayNode();
		ArrayNode  basells   = json.createArrayNode();
		ArrayNode  otls      = null;
		ArrayNode  otlls     = null;
		basegroup.put(sFieldDomain, iDomain);
		basegroup.put(sFieldBase,   iBase);
		basegroup.set(sFieldList,   basels);
		basegroup.set(sFieldLList,  basells);

		int nrbasels = 0;
		int nrotgrp  = 0;
		for (TFil tup : iUris)
			if (tup.iUri.startsWith(iBase))
			{
				basels.add(tup.iUri.substring(iBase.length()));
				nrbasels += 1;
				basells.add((tup.iUrl != null) ? tup.iUrl.toString() : "");
			}
			else
			{
				// Found link out of the base path.
				if (otgroup == null)
				{
					// First link out of the base, allocate group for it.
					otgroup = json.createObjectNode();
					otls    = json.createArrayNode();
					otlls   = json.createArrayNode();
					otgroup.put(sFieldDomain, iDomain);
					otgroup.put(sFieldBase,   "");          // Not relative any more.
					otgroup.set(sFieldList,   otls);
					otgroup.set(sFieldLList,  otlls);
					root.add(otgroup);
					nrotgrp += 1;
				}
				otls.add(tup.iUri);
				otlls.add((tup.iUrl != null) ? tup.iUrl.toString() : "");
			}
		if (nrbasels > 0 || nrotgrp <= 0)
			root.add(basegroup);
		return root;
	}
	/**
	 * Rebuilds the JSON on each call.
	 */
	public String toString()
	{
		return toJson().toString();
	}

	private final class TComparator implements Comparator<TFil>
	{
		public int compare(TFil o1, TFil o2)
		{
			return o1.iUri.compareTo(o2.iUri);
		}
	}
}
