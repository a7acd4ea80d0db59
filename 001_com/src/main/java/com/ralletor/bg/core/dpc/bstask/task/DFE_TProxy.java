/*
 * Queries a remote "dfe" service through one BGM_TClient opened on the given node. Each getter
 * sends a named RPC with its arguments in a fixed positional order and casts the untyped reply to
 * lists of strings or maps. All getters except getDeviceInfos turn the BG_TAnyNull reply marker
 * into Java null. CancelConnection ends the shared client.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

public class DFE_TProxy
{
    private BGM_TClient iSrv;
    
    public DFE_TProxy(String aCFSNode) 
            throws UnknownHostException, IOException, Exception
    {
       // Every RPC method in this class goes through this single client.
       iSrv = new BGM_TClient(aCFSNode, "dfe");
    }
    
    public void CancelConnection()
    {
        iSrv.CancelConnection();
    }

    public List<? extends Map<?, ?>> getDeviceInfos()
            throws Exception
    {
        Object lRetVal = iSrv.RPC("GetDeviceInfos");
        return (List<? extends Map<?, ?>>) lRetVal;
    }
    
    public List<? extends List<? extends String>> getSubstrates(String aCFSName, String aID) 
            throws Exception
    {
        Object lRetVal = iSrv.RPC("GetSubstrates", new Object[] { aCFSName, aID });
        // A BG_TAnyNull reply becomes null. The generic cast is unchecked, so a wrong element type
        // only shows up when a caller reads the items.
        return lRetVal instanceof BG_TAnyNull ? null : (List<? extends List<? extends String>>) lRetVal;
    }

    public List<? extends List<? extends String>> getPrintJobTickets(String aCFSName, String aFilter)
            throws Exception
    {
        // The remote call name differs from the method name. The arguments are sent as name first,
        // filter second.
        Object lRetVal = iSrv.RPC("GetAllDFETickets", new Object[] { aCFSName, aFilter });
        return lRetVal instanceof BG_TAnyNull ? null : (List<? extends List<? extends String>>) lRetVal;
    }
    
    public List<? extends String> getFinishingMarks(String aCFSName, String aID)
            throws Exception
   {
        Object lRetVal = iSrv.RPC("GetFinishingMarks", new Object[] { aCFSName, aID });
        return lRetVal instanceof BG_TAnyNull ? null : (List<? extends String>) lRetVal;
   }
    
    public List<? extends Map<?, ?>> getColorStrategyInfos(String aCFSName, String aFilter)
            throws Exception
    {
        Object lRetVal = iSrv.RPC("GetColorStrategyInfos", new Object[] { aCFSName, aFilter });
        return lRetVal instanceof BG_TAnyNull ? null : (List<? extends Map<?, ?>>) lRetVal;
    }
    
    public List<? extends String> getStepAndRepeatTemplates(String aCFSName, String aID)
            throws Exception
    {
        Object lRetVal = iSrv.RPC("GetSRTemplateNames", new Object[] { aCFSName, aID });
        return lRetVal instanceof BG_TAnyNull ? null : (List<? extends String>) lRetVal;
    }
}
