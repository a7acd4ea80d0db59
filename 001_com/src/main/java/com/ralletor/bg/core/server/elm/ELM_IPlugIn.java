package com.ralletor.bg.core.server.elm;

import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Hashtable;
import java.util.Vector;

/**
 * extended by all elem plugins
 */
public abstract class ELM_IPlugIn
{
    protected ELM_TFW iFW;
    protected ELM_TScriptHandler iScriptHandler;
    /**
     * Monitor and flag for the start state: 0 means not started, 1 means started. The field is
     * private and is only changed through setValue, so every thread locks the same object.
     */
    private BG_TUInt8 iStarted = new BG_TUInt8(0);

    protected abstract String GetElemTyp();

    /**
     * Package-private, so only classes in this package can inject the framework. Methods that use
     * iFW throw NullPointerException until this has run.
     */
    void InjectFW(ELM_TFW pFW)
    {
        iFW = pFW;
    }

    void InjectScriptHandler(ELM_TScriptHandler pScriptHandler)
    {
        iScriptHandler = pScriptHandler;
    }

    public ELM_TProxyProvider GetProxyProvider()
    {
        return iFW.GetProxyProvider();
    }

    public abstract Object Process(BGM_TServer pServer, Hashtable pMsg) throws Exception;

    /**
     * will be overridden by plugins for elem types, which may allow or by allowed to be used or not
     */
    public boolean IsUseAllowed(String pID, String pUsr) throws Exception
    {
        // By default, every use is allowed.
        return true;
    }

    /**
     * plugin should store a pointer to the dataroot passed in, so it can be looked
     * later with, at the later point of time when the query arrives
     *
     * @param pDataRoot
     */
    public void Initialize(BG_TTree pDataRoot)
    {
    }

    /**
     * must not be overriden
     */
    public void Start()
    {
        SetStarted(true);
    }

    /**
     * must not be overriden
     */
    public void Stop()
    {
        SetStarted(false);
    }

    /**
     * must call SetStarted(true) at the soonest moment plugin thinks it is started
     *
     * @param pTimeOutMillis
     * @return Flag if plugin is started yet. Could return false if plugin does not call SetStarted(true) before the given timeout expires.
     */
    protected boolean WaitUntilStarted(long pTimeOutMillis)
    {
        synchronized (iStarted)
        {
            for (; (iStarted.intValue() <= 0);)
            {
                try
                {
                    // Exceptions from wait, interrupts included, are swallowed. With a positive
                    // timeout they skip the break, so the loop waits again.
                    iStarted.wait(pTimeOutMillis);
                    // With a positive timeout, this waits at most once and then returns the
                    // current state. With 0, it keeps waiting until SetStarted(true).
                    if (pTimeOutMillis > 0)
                        break;
                    // else loop until started
                }
                catch (Throwable ee)
                {
                }
            }
        }
        return (iStarted.intValue() > 0);
    }

    protected void SetStarted(boolean pIsStarted)
    {
        synchronized (iStarted)
        {
            iStarted.setValue(pIsStarted ? 1 : 0);
            // Wakes every thread blocked in WaitUntilStarted so that each one rechecks the flag.
            iStarted.notifyAll();
        }
    }

    public Object DoDirectRPC(Hashtable pRPC) throws Exception
    {
        // No server connection is passed; the request goes straight to the framework's Process.
        return iFW.Process(null, pRPC);
    }

    public Object GetJobInfo(String pORDER_ID) throws Exception
    {
        // A capacity of 5 covers the most keys any of these requests uses: type, method, and up to
        // three parameters.
        Hashtable lRPC = new Hashtable(5);
        lRPC.put(ELM_IIF.sElemTypKey, "job");
        lRPC.put(ELM_IIF.sMeth, "jinfo");
        lRPC.put(ELM_IIF.sP1, pORDER_ID);
        return DoDirectRPC(lRPC);
    }

    protected void UpdateJobInfo(String pORDER_ID, Hashtable pJInfo) throws Exception
    {
        Hashtable lRPC = new Hashtable(5);
        lRPC.put(ELM_IIF.sElemTypKey, "job");
        lRPC.put(ELM_IIF.sMeth, "jupd");
        lRPC.put(ELM_IIF.sP1, pORDER_ID);
        lRPC.put(ELM_IIF.sP2, pJInfo);
        DoDirectRPC(lRPC);
    }

    public Vector InsideJob(BG_TURL pFile) throws Exception
    {
        Hashtable lRPC = new Hashtable(5);
        lRPC.put(ELM_IIF.sElemTypKey, "job");
        lRPC.put(ELM_IIF.sMeth, "ij");
        lRPC.put(ELM_IIF.sP1, pFile);
        lRPC.put(ELM_IIF.sP2, Boolean.TRUE); // pForGnR (only look for running)
        lRPC.put(ELM_IIF.sP3, Boolean.FALSE); // pInculdeEmbryos
        return (Vector) DoDirectRPC(lRPC);
    }

    public String IsFolderOfJob(BG_TURL pRootFolder) throws Exception
    {
        Hashtable lRPC = new Hashtable(5);
        lRPC.put(ELM_IIF.sElemTypKey, "job");
        lRPC.put(ELM_IIF.sMeth, "ifoj");
        lRPC.put(ELM_IIF.sP1, pRootFolder);
        Object lRet = DoDirectRPC(lRPC);
        String lResult = null;
        if (lRet instanceof String)
        {
            lResult = (String) lRet;
            // An empty string and any non-String reply both come back as null, so callers only
            // need a null check.
            if( lResult.length() <= 0 ) lResult = null;
        }
        return lResult;
    }

    public Vector QueryJobsAll(Object pFileBeginning, Vector<Short> pCols) throws Exception
    {
        Hashtable lRPC = new Hashtable(5);
        lRPC.put(ELM_IIF.sElemTypKey, "job");
        lRPC.put(ELM_IIF.sMeth, "jqa");
        lRPC.put(ELM_IIF.sP1, pFileBeginning);
        lRPC.put(ELM_IIF.sP2, pCols);
        return (Vector) DoDirectRPC(lRPC);
    }

    public Object GetCustomerInfo(String pCustomer) throws Exception
    {
        Hashtable lRPC = new Hashtable(5);
        lRPC.put(ELM_IIF.sElemTypKey, "job");
        lRPC.put(ELM_IIF.sMeth, "cinfo");
        lRPC.put(ELM_IIF.sP1, pCustomer);
        return DoDirectRPC(lRPC);
    }

    public String CreateCustomer(Object pCustomerDetails) throws Exception
    {
        Hashtable lRPC = new Hashtable(5);
        lRPC.put(ELM_IIF.sElemTypKey, "job");
        lRPC.put(ELM_IIF.sMeth, "ccrea");
        lRPC.put(ELM_IIF.sP1, pCustomerDetails);
        // A reply that is not a String throws ClassCastException.
        return (String) DoDirectRPC(lRPC);
    }

    public void UpdateCustomer(String pCustomKey, Hashtable pModifiedInfo) throws Exception
    {
        Hashtable lRPC = new Hashtable(5);
        lRPC.put(ELM_IIF.sElemTypKey, "job");
        lRPC.put(ELM_IIF.sMeth, "cupd");
        lRPC.put(ELM_IIF.sP1, pCustomKey);
        lRPC.put(ELM_IIF.sP2, pModifiedInfo);
        DoDirectRPC(lRPC);
    }

    /**
     * returns null by default; may be overridden by plugins
     *
     * @return a Hashtable of name/value to be put into dataroot of ElemServer
     */
    protected Hashtable GetCrossInjectables()
    {
        return null;
    }

    /**
     * hook for derived classes; does nothing by default
     *
     * @param pKey
     * @param pValue
     */
    protected void SetCrossInjectable(String pKey, Object pValue)
    {
    }
}
