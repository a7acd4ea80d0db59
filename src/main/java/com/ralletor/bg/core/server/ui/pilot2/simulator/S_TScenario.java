/*
 * Immutable-reference holder pairing a client identification with a script of steps and a
 * configuration map; the constructor stores the given objects without copying or null checks, and
 * each getter hands back that same object.
 */
package com.ralletor.bg.core.server.ui.pilot2.simulator;

import java.util.Hashtable;
import java.util.Vector;

public class S_TScenario
{
    private String mClientIdentification;
    /**
     * Ordered steps, each a string-keyed map of values.
     */
    private Vector<Hashtable<String, Object>> mScript;
    private Hashtable<String, Object> mConfiguration;

    public S_TScenario(String clientIdentification,
                       Vector<Hashtable<String, Object>> script,
                       Hashtable<String, Object> configuration)
    {
        mClientIdentification = clientIdentification;
        mScript = script;
        mConfiguration = configuration;
    }

    public String getClientIdentification()
    {
        return mClientIdentification;
    }

    /**
     * Returns the stored Vector itself, so edits made by callers change this scenario's script.
     */
    public Vector<Hashtable<String, Object>> getScript()
    {
        return mScript;
    }

    public Hashtable<String, Object> getConfiguration()
    {
        return mConfiguration;
    }
}
