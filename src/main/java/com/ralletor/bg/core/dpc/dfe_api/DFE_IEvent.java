package com.ralletor.bg.core.dpc.dfe_api;

/**
 * getType() returns sTypePrg or sTypeMsg. The meaning of getPhase() and getMessage() changes when
 * the event is a print progress event.
 */
public interface DFE_IEvent 
{
	/** the returned type is a program event, which is e.g. an 'Added' event */
	public static final  String sTypePrg=	"P";
	
	/** the returned type is a message event, that contains an error, warning, information message */
	public static final  String sTypeMsg=	"M";
	
	/**
	 * @return the event type
	 */
	public String getType();
	
	/**
	 * @return the device, in this case the pressname 
	 */
	public String getDevice();
	
	/**
	 * @return the id of the Print Run
	 */
	public String getId();
	
	/**
	 * @return a PrintRunState
	 * or progress event if a print progress event
	 */
	public String getPhase();
	
	/**
	 * @return a plain string description of the error or warning
	 * or plain string of resulting XML Object if a print progress event
	 */
	public String getMessage();
}
