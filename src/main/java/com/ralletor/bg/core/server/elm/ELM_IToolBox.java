package com.ralletor.bg.core.server.elm;

public abstract class ELM_IToolBox
{
    protected ELM_TFW iFW;
    private String iName;
    
    void setName( String pName )
    {
        iName = pName;
    }
    protected String getName()
    {
        return iName;
    }

    /**
     * Package-private, so only classes in this package can inject the framework.
     */
    void InjectFW(ELM_TFW pFW)
    {
        iFW = pFW;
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

    /**
     * true if the current thread's name contains "Pilot"
     */
    protected boolean IsCallFromPilot()
    {
        // Decided only by the thread name: a case-sensitive "Pilot" anywhere in it counts, so
        // renaming threads changes the result.
        return (Thread.currentThread().getName().indexOf("Pilot") >= 0);
    }
}
