/*
 * Polls the given host on port 8088 from a daemon thread with a "Servers" RPC and presents the
 * reply as table rows. Each reply gets a local entry appended. Every entry's name and instance are
 * combined into a "name-instance" key and stored in iRealStorage. A sorted key array then replaces
 * iStorage under the model's lock, so rows read in key order. Debug levels the user picks are kept
 * in iReqDbgLvls by row key, which Reset never clears. When an RPC fails, the poller empties the
 * rows and reconnects until Stop is called.
 */
package com.ralletor.bg.core.server.bgmware.diag;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.utl.SortArray;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

final class BGM_TServerListTableModel extends AbstractTableModel
{
    // local column indices
    final static int sColName = 0;
    final static int sColHost = 1;
    final static int sColPID = 2;
    final static int sColDBG = 3;
    /**
     * Index 4 lies past the four entries of sCols, so instances are only read through getValueAt
     * and never shown as a column.
     */
    final static int sColInst = 4;
    // global column indices
    final static int sColPureName = 50;
    // keys
    private final static String sName = "Name";
    /**
     * Holds the "name-instance" string that Process builds, which is also the row key.
     */
    private final static String sNameInst = "N+I";
    private final static String sHost = "Host";
    private final static String sPID = "PID";
    private final static String sInstance = "Instance";
    // magic PID values
    private final static Integer sNoPid = -1;
    
    /**
     * The last combo choice; setValueAt stores it only briefly and then restores the previous
     * level.
     */
    final static Integer sDumpThreads = -100;

    private final static String sCols[] = new String[]{ 
        "Server", "Host", "PID", "Required DBG Level" };
    
    static Integer sLevels[] = new Integer[12];
    
    /**
     * Indices 0 to 10 receive the values 0 to 10, and index 11 receives sDumpThreads, giving
     * twelve choices.
     */
    static
    {
        for(int i = 0; i < sLevels.length - 1; i++)
            sLevels[i] = Integer.valueOf(i);
        
        sLevels[sLevels.length - 1] = sDumpThreads;
    }

    private String iHost;
    private String iStorage[];
    private Hashtable<String, Hashtable<String, Object>> iRealStorage;
    private Hashtable<String, Integer> iReqDbgLvls;
    private TBGMDPoller iThread;
    private Hashtable<String, Object> iEntryForBGMD;

    BGM_TServerListTableModel(String aHost)
    {
        iHost = aHost;
        
        // Creates the maps without firing an event, since no listener can be registered yet.
        Reset(false);
        
        iEntryForBGMD = new Hashtable<String, Object>(4);
        iEntryForBGMD.put(sName, "BGMD");
        iEntryForBGMD.put(sNameInst, "BGMD");
        iEntryForBGMD.put(sHost, iHost);
        iEntryForBGMD.put(sPID, sNoPid);
        iEntryForBGMD.put(sInstance, new BG_TUInt16(1));
        iEntryForBGMD.put("Port", new BG_TUInt16(8088)); 

        // Process and Reset are called from this thread once it runs.
        iThread = new TBGMDPoller();
        iThread.setDaemon(true);
        iThread.start();
    }
    
    void Stop()
    {
        try
        {
            // stopIt clears the loop flag, interrupts a sleep and cancels the connection. A second
            // Stop meets a null thread, and that exception is swallowed as well.
            iThread.stopIt();
        }
        catch(Throwable ex)
        {
        }
        finally
        {
            iThread = null;
        }
    }
    
    private void Reset(boolean fire)
    {
        // A null iStorage makes getRowCount return 0, while iReqDbgLvls is kept so chosen levels
        // return when the servers reappear.
        iStorage = null;

        if(iRealStorage == null)
            iRealStorage = new Hashtable<String, Hashtable<String, Object>>(50);
        else
            iRealStorage.clear();

        if(iReqDbgLvls == null)
            iReqDbgLvls = new Hashtable<String, Integer>(50);

        if(fire)
            fireTableDataChanged();
    }

    // TableModel part

    public int getRowCount()
    {
        return iStorage != null ? iStorage.length : 0;
    }

    public int getColumnCount()
    {
        return sCols.length;
    }

    @Override
    public String getColumnName(int aColumn)
    {
        return sCols[aColumn];
    }

    @Override
    public Class<?> getColumnClass(int aCol)
    {
        if(aCol == BGM_TServerListTableModel.sColDBG)
            return Integer.class;
    
        return super.getColumnClass(aCol);
    }

    @Override
    public boolean isCellEditable(int aRow, int aCol)
    {
        if(aCol == BGM_TServerListTableModel.sColDBG)
            return true;
        else
            return false;
    }

    @Override
    synchronized public Object getValueAt(int aRow, int aCol)
    {
        // omit case when iStorage is null
        Hashtable<String, Object> data = GetData(aRow);
        Object ret = null;

        switch(aCol)
        {
            case sColName:
                ret = data.get(sNameInst);
                break;
    
            case sColHost:
                ret = data.get(sHost);
                break;
    
            case sColPID:
                ret = data.get(sPID);
                // A null PID from the server is shown as -1.
                if(ret instanceof BG_TAnyNull)
                    ret = sNoPid;
                break;
    
            case sColDBG:
                // The lookup is by row key, so a level stays with its server when re-sorting moves
                // rows. A missing entry shows level 0.
                ret = iReqDbgLvls.get(iStorage[aRow]);
                if(ret == null)
                    ret = sLevels[0];
                break;
    
            case sColPureName:
                ret = data.get(sName);
                break;
    
            case sColInst:
                ret = data.get(sInstance);
                break;
        }

        return ret;
    }
    
    @Override
    synchronized public void setValueAt(Object aValue, int aRow, int aColumn)
    {
        if(iStorage == null || aRow >= iStorage.length)
            return;
        
        // Only Integers are taken, which the combo editor supplies.
        if(aColumn == BGM_TServerListTableModel.sColDBG &&
            aValue instanceof Integer)
        {
            Integer old = iReqDbgLvls.get(iStorage[aRow]);

            iReqDbgLvls.put(iStorage[aRow], (Integer)aValue);
            fireTableCellUpdated(aRow, aColumn);
            
            // For example, if the old level is 3 and -100 is picked, the map briefly holds -100
            // and one cell update fires, then 3 is restored and a second update fires. With no
            // earlier level, 0 is stored.
            if(BGM_TServerListTableModel.sDumpThreads.equals(aValue))
            {
                // Set back old or zero value
                if(old == null)
                    old = Integer.valueOf(0);
                iReqDbgLvls.put(iStorage[aRow], old);
                fireTableCellUpdated(aRow, aColumn);
            }
        }
    }

    private final Hashtable<String, Object> GetData(int aRow)
    {
        if(iStorage == null || aRow >= iStorage.length)
            return null;

        String key = iStorage[aRow];

        return iRealStorage.get(key);
    }
    
    private void Process(BG_TList<Hashtable<String, Object>> aServers)
    {
        // Sized one larger because the local entry is appended to aServers below, which changes
        // the caller's list.
        String temp[] = new String[aServers.size() + 1];
        
        int idx = 0;
        
        // Add the BGMD
        aServers.addElement(iEntryForBGMD);
        
        for(Enumeration<Hashtable<String, Object>> theEnum = aServers.elements(); theEnum.hasMoreElements(); )
        {
            Hashtable<String, Object> qi = theEnum.nextElement();
            String name = (String)qi.get(sName);
            BG_TUInt16 instance = (BG_TUInt16)qi.get(sInstance);
            // For example, "BGMD" with instance 1 becomes "BGMD-1". Two entries with the same key
            // share one map slot but take two rows.
            name = name + '-' + String.valueOf(instance.intValue());
            
            qi.put(sNameInst, name);
            
            // iRealStorage is only cleared by Reset, so entries for servers that are no longer
            // reported stay in the map, but only keys in iStorage are shown.
            iRealStorage.put(name, qi);
            temp[idx++] = name;
        }
        
        // Sorting runs outside the lock, so readers are only blocked while the array is swapped.
        SortArray.SortArrayAscending(temp);

        synchronized(this)
        {
            iStorage = temp;
            fireTableDataChanged();
        }
    }
    
    private class TBGMDPoller extends Thread
    {
        private BGM_TClient iMainClient;
        private int iPollInterval;
        private boolean iCont;
        
        public TBGMDPoller()
        {
            super("BGMDPoller");
            
            setDaemon(true);
            // 12800 ms between polls. Connecting is retried every 5000 ms with effectively
            // unlimited attempts.
            iPollInterval = 12800;
            iCont = true;
            
            iMainClient = new BGM_TClient();
            iMainClient.SetConnectAttempts(Integer.MAX_VALUE);
            iMainClient.SetConnectInterval(5000);
            iMainClient.SetHostPort(iHost, 8088);
        }
        
        @SuppressWarnings("unchecked")
		public void run()
        {
            while(iCont)
            {
                System.out.println("BGMDPoller:connecting ...");
                try
                {
                    // When reconnecting fails, the outer loop tries again at once for as long as
                    // iCont stays set.
                    iMainClient.Reconnect();
                }
                catch(Throwable ex)
                {
                    ex.printStackTrace();
                    continue;
                }
                System.out.println("BGMDPoller:connected !");
                
                while(iCont)
                {
                    try
                    {
                        BG_TList<Hashtable<String, Object>> allServers = 
                            (BG_TList<Hashtable<String, Object>>)iMainClient.RPC(20000, "Servers");
                        
                        try
                        {
                            // Throwables from Process or the sleep, including the interrupt sent
                            // by stopIt, are swallowed so that the loop goes on to check iCont.
                            Process(allServers);
                            Thread.sleep(iPollInterval);
                        }
                        catch(Throwable ex)
                        {
                            
                        }
                    }
                    catch(Throwable ex)
                    {
                        ex.printStackTrace();
                        // Any RPC failure leaves the inner loop. The rows are then emptied and the
                        // outer loop reconnects.
                        break;
                    }
                }
                Reset(true);
                System.out.println("BGMDPoller:disconnected !");
            }
        }
        
        public void stopIt()
        {
            iCont = false;
            interrupt();
            // Cancelling the connection unblocks a pending connect or RPC so that run can see the
            // cleared flag.
            iMainClient.CancelConnection();
            iMainClient = null;
        }
    }   
}
