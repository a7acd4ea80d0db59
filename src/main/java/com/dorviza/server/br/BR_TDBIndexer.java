package com.dorviza.server.br;

import org.apache.log4j.Logger;

/**
 * Each reindex call runs a fresh actor. Only the data root is kept between calls.
 */
public class BR_TDBIndexer
{
    static private Logger sLogger = Logger.getLogger(BR_TDBIndexer.class);
    private java.io.File iDataRoot;
    
    public BR_TDBIndexer(java.io.File aDataRoot) {
    	this.iDataRoot = aDataRoot;
    }
    /**
     * Reindexes the given documents by running the "RRBI" actor.
     * Exceptions are passed on to the caller.
     */
    public void reindex(String aDocs) throws Exception
    {
    	// Instantiate actor with name and parameters
    	SM_TActor actor = new SM_TActor("RRBI",aDocs);
    	// set DataRoot before actor run
    	actor.setDataRoot(iDataRoot);
    	actor.run();
    }
}
