/*
 * Base for XML-defined server tests. The host, data root, shared context and configuration tree
 * all come from a DI_TServerTestHelper given through setHelper. Each accessor forwards to that
 * helper.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.dorviza.server.diagnostics.DI_TXMLTestSuiteFactory;

import java.io.File;
import java.util.HashMap;

public abstract class DI_TServerTest extends DI_TXMLTestSuiteFactory.XMLTest {
    private DI_TServerTestHelper mHelper;
	
	public DI_TServerTest() {
		super();
	}

    /**
     * Must be called before any accessor below; otherwise the accessors throw NullPointerException
     * on the null helper.
     */
    public void setHelper(final DI_TServerTestHelper helper) {
        mHelper = helper;
    }
    
    protected DI_TServerTestHelper getHelper() {
        return mHelper;
    }

    protected File getDataRoot() {
        return mHelper.getDataRoot();
    }

	protected String getHost() {
        return mHelper.getHost();
	}
    
    protected HashMap<String, Object> getSharedContext() {
        return mHelper.getSharedContext();
    }
    
    protected BG_TTree getCFSChild(final String aPathToChildren) throws Exception {
        return mHelper.getCFSChild(aPathToChildren);
    }

    protected Object getCFSDataOfChild(final String aPathToChildren) throws Exception {
        return mHelper.getCFSDataOfChild(aPathToChildren);
    }
    
    protected boolean flexInfo(String aKey) throws Throwable {
        return mHelper.flexInfo(aKey);
    }
}
