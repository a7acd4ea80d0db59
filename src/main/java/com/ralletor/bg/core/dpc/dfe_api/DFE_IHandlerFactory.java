package com.ralletor.bg.core.dpc.dfe_api;

import java.util.Hashtable;

/**
 * This interface is used by the DFE Integration Kit to connect to the resource under control.
 * 
 * This interface defines the behavioral interface of a factory device.
 * To connect to a resource under control, an instance of a class implementing this interface is needed.
 * After creating the instance, clients shall call setServer() to specify the server of the resource under control.
 * A call to connect() will subsequently result in the connection.
 */
public interface DFE_IHandlerFactory 
{
    /**
     * Key names for the Hashtable returned by getDfeInfo().
     */
    public static final String sDfeTypeKey=	"dfeType";
	public static final String sPDFVersionKey=		"pdfVersion";
	
	/**
	 * Must be called before connect(), because connect() targets the server given here.
	 */
	public void setServer( String inServer );
	
	/**
	 * connect to the specified dfe
	 * @throws Exception
	 */
	public void connect() throws Exception;
	
	/**
	 * disconnect from the previous specified DFE
	 * @throws Exception
	 */
	public void disconnect() throws Exception;
	
	/**
	 * @return Hashtable with infos about the dfe
	 */
	public Hashtable<String, Object> getDfeInfo();
	
	/**
	 * These names are what getPressInfo(String) and createPressHandler(String) take as
	 * inPressName.
	 */
	public String[] listPresses();

	public Hashtable<String, Object> getPressInfo( String inPressName );
	
	public DFE_IPressHandler createPressHandler( String inPressName );
	
	public boolean addEventListener( DFE_IEventListener listener );
	
	public void removeEventListener( DFE_IEventListener listener );
}
