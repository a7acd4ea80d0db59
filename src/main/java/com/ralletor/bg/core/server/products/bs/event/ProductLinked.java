/*
 * Event carrying two strings, id and jid, under the keys ID and JID; both must be non-null because
 * Hashtable.put rejects null values.
 */
package com.ralletor.bg.core.server.products.bs.event;

import java.util.Hashtable;

public class ProductLinked extends AbstractEvent
{
    public String id;
    public String jid;

    public ProductLinked()
    {
    }

    public ProductLinked(String aProductId, String aJobId)
    {
        id = aProductId;
        jid = aJobId;
    }

    @Override
    public Hashtable toDict()
    {
        Hashtable lEvent = super.toDict();
        lEvent.put("ID", id);
        lEvent.put("JID", jid);
        return lEvent;
    }

    /**
     * Reads the same keys toDict writes, so a round trip restores both fields.
     */
    protected void parseDict(Hashtable aDict)
    {
        id = (String)aDict.get("ID");
        jid = (String)aDict.get("JID");
    }
}
