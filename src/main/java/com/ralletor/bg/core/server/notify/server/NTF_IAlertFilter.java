package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;

import java.util.Hashtable;

/**
 * NTF_IAlertFilter is the generic base interface to alter the contents of an alert before it gets sent to the gui.
 * Classes, implementing this interface and being listed (by name) on the aliasnode "Servers/JNotify/AlertFilters"
 * get used by the Notify-Server
 */

public interface NTF_IAlertFilter {
    /**
     * Set the cfs proxy
     * @param aCFSProxy aCFSProxy
     */
    public void SetCFSProxy(CFS_TProxy aCFSProxy);

    /**
     * Set the elm proxy
     * @param aELMProxy aELMProxy
     */
    public void SetELMProxy(ELM_TProxy aELMProxy);

    /**
     * Initialize the filter
     */
    public void Initialize();

    /**
     * Filter the content of the event
     * @param aHashTable aHashTable
     * @return Hashtable Hashtable
     */
    public Hashtable Filter(Hashtable aHashTable);
}
