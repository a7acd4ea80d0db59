package com.ralletor.bg.core.server.ui.tgc;

/**
 * Thrown when the dispatcher commander is not running. It keeps the dispatcher node and info port
 * so a caller can report where the dispatcher was expected.
 */
public class TGC_EDispatcherNotRunning extends TGC_EFripInfoException {

    String iDispatcherNode;
    String iInfoPort;
    
    /**
     * Constructs an exception object when the "dispatcher" commander is not
     * running
     * 
     * @param aKey Key in the call when service fails
     * 
     * @param aDispatcherNode Node of the dispatcher
     * @param aInfoPort Info port of the dispatcher
     */
    public TGC_EDispatcherNotRunning( String aKey, String aDispatcherNode, String aInfoPort )
    {
        // The reason text is fixed. Node and port are stored in their own fields, not in the
        // reason.
        super( aKey, "Dispatcher not running" );
        
        iDispatcherNode = aDispatcherNode;
        iInfoPort = aInfoPort;
    }
    
	/**
	 * Overrides the base mnemonic so this case gets its own message key instead of the generic
	 * one.
	 */
	public String getMnemonic()
    {
        return "tgc.message.DISPATCHER_NOT_RUNNING"; //$NON-NLS-1$
    }

	public String getDispatcherNode() {
		return iDispatcherNode;
	}

	public String getInfoPort() {
		return iInfoPort;
	}
}
