/*
 * Wraps one search reply body, given either as text or as an already parsed tree; text is parsed
 * only on first use, and the hit data (hits array, total, max score, scroll id) is pulled out once
 * and cached in fields. IterateHits then pushes the totals, each hit and a final done flag to a
 * PropertyChangeListener as events named by the constants. Request ids can be added to record the
 * several partial requests behind one response.
 */
package com.dorviza.server.cloud.map.clt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CancellationException;

public class CM_TSearchResponse
{
	/** ElasticSearch personalities */
	public static final String sElasticSearch = "esq";          // ES extension to the search feature.
	public static final String sTotalHits     = "total";        // global hit state
	public static final String sScrollId      = "_scroll_id";
	public static final String sMaxScore      = "max_score";
	public static final String sHits          = "hits";         // list of hits
	public static final String sHit           = "hit";          // single hit
	public static final String sDone          = "done";         // The search has terminated.
	public static final String sRequestIds    = "RequestIds";   // list with requestIds - case with multiple partial requests.
	public static final String sException     = "exc";          // The search has failed.

	private String    iResponseStr; // Contains the HTTP response body as a string to be parsed on demand.
	private JsonNode  iResponseNod; // Contains the HTTP response body parsed.
	private JsonNode  iHits;        // ElasticSearch hits
	private Number    iTotalHits;   // ElasticSearch total-hits
	private double    iMaxScore     = 1.0;
	private String    iScrollId;    // ElasticSearch scroll-id
	private List<String> iRequestIds; // list with RequestIds - case with multiple partial requests.

	CM_TSearchResponse(String responsebody)
	{
		// The body is only parsed when the hit info is first needed.
		iResponseStr = responsebody;
	}

	public CM_TSearchResponse(JsonNode body)
	{
		iResponseNod = body;
		iResponseStr = null;
	}
	/**
	 * Starts the request id list with this one entry.
	 */
	public CM_TSearchResponse(JsonNode body, String requestId)
	{
		this(body);
		addRequestId(requestId);
	}
	/**
	 * The list is created on the first call, so getRequestIds returns null until an id is added;
	 * duplicates and nulls are kept as given.
	 */
	public void addRequestId(String iRequestId)
	{
		if (iRequestIds == null)
			iRequestIds = new ArrayList<String>(5);
		iRequestIds.add(iRequestId);
	}
	public List<String> getRequestIds()
	{
		return iRequestIds;
	}
	/**
	 * Returns -1 when the body has no hits object, or when its total is missing or not a number; a
	 * total of 42 or {"value":42} both give 42, and larger values are cut to int by intValue.
	 */
	public int getTotalHits() throws IOException
	{
		ExtractHitInfo();
		return iTotalHits != null ? iTotalHits.intValue() : -1;
	}
	/**
	 * If the body has no scroll id, each call runs the extraction again, which reparses nothing
	 * because the tree is already kept.
	 */
	public String getScrollId() throws IOException
	{
		if (iScrollId == null)
			ExtractHitInfo();
		return iScrollId;
	}
	/**
	 * Sends events in a fixed order: total, max score, one hit event per array element, then done.
	 * A CancellationException thrown by the listener stops the loop silently, and any other
	 * Throwable is passed on as an exc event; done follows in both cases. The count goes up only
	 * after a hit event returns, so it is the number of hits fully delivered, and an IOException
	 * from parsing escapes before any event.
	 */
	public int IterateHits(PropertyChangeListener aListener) throws IOException
	{
		int iCount = 0;
              
		ExtractHitInfo();
		try
		{
			aListener.propertyChange(new PropertyChangeEvent(this, sTotalHits,  null, iTotalHits));
			aListener.propertyChange(new PropertyChangeEvent(this, sMaxScore,   null, iMaxScore));
			if (iHits != null && iHits.isArray())
				for (Iterator<JsonNode> hitli = iHits.elements(); hitli.hasNext(); iCount += 1)
					aListener.propertyChange(new PropertyChangeEvent(this, sHit, null, hitli.next()));
		}
		catch (CancellationException aCancellation)
		{
			// someone has cancelled us...
		}
		catch (Throwable theError)
		{
			aListener.propertyChange(new PropertyChangeEvent(this, CM_TSearchResponse.sException,  null, theError));
		}
		aListener.propertyChange(new PropertyChangeEvent(this, sDone, null, Boolean.TRUE));
		return iCount;
	}

	/**
	 * Reads only the cached hits, so it returns null until getTotalHits, getScrollId or
	 * IterateHits has run the extraction, and also when the array is empty.
	 */
	public JsonNode getLastHit()
	{
		return (iHits != null && iHits.isArray() && iHits.size() > 0)
		      ? iHits.get(iHits.size()-1)
				: null;
	}

	/**
	 * Drops the text once parsed so only the tree is kept.
	 */
	private synchronized void ParseResponseNode() throws IOException
	{
		iResponseNod = (new ObjectMapper()).readTree(iResponseStr);
		iResponseStr = null;
	}

	/**
	 * Expects a body shaped like {hits:{hits:[...], total:..., max_score:...}, _scroll_id:...}.
	 * Once iHits is set the whole method is skipped; when there is no hits object or no inner hits
	 * array, iHits stays null and later calls repeat the lookups.
	 */
	private void ExtractHitInfo() throws IOException
	{
		if (iHits == null)
		{
			if (iResponseNod == null)
				ParseResponseNode();
			final JsonNode       lResult = iResponseNod.get(CM_TSearchResponse.sHits);
			final JsonNode totalhits;
			if (lResult != null)
			{
				iHits      = lResult.get(CM_TSearchResponse.sHits);
				totalhits  = lResult.get(CM_TSearchResponse.sTotalHits);
				if (totalhits != null)
				{
					if(totalhits.isNumber())
					{
						Number number = totalhits.numberValue();
						iTotalHits = number instanceof Integer ? (Integer)number : Integer.valueOf(number.intValue());
					}
					else if(totalhits.isObject())
					{
						JsonNode value = totalhits.get("value");
						if(value != null && value.isNumber())
						{
							Number number = value.numberValue();
							iTotalHits = number instanceof Integer ? (Integer)number : Integer.valueOf(number.intValue());
						}
						else
							iTotalHits = -1;
					}
				}
				else
					iTotalHits = -1;
				JsonNode msNode = lResult.get(CM_TSearchResponse.sMaxScore);
				// A missing max_score gives 0.0 in place of the 1.0 default, while a body with no
				// hits object keeps 1.0.
				iMaxScore  = msNode != null ? msNode.doubleValue() : 0.0;
			}
			JsonNode scrNode =  iResponseNod.get(CM_TSearchResponse.sScrollId);
			// Only a text value counts as a scroll id; a number or JSON null leaves it null.
			iScrollId  = (scrNode != null && !scrNode.isNull() && scrNode.isTextual())
			           ? scrNode.textValue()
						  : null;
		}
	}

}
