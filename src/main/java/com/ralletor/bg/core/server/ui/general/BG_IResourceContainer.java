package com.ralletor.bg.core.server.ui.general;

/**
 * Interface of objects which contain resource instances.
 */
public interface BG_IResourceContainer {

	/**
	 * Returns the resource registered for the given class.
	 */
    public <T> T getResource(Class<T> key) throws Exception;

	/**
	 * Associates the given object with the given name.
	 */
    @Deprecated
	public Object RegisterResource (String aName, Object aResourceObject);

	/**
	 * Returns the resource object associated with the given name.
	 */
    @Deprecated
	public Object GetResource (String aName);

	/**
	 * Returns the host name of the server that the container is connected to.
	 */
    @Deprecated
	public String GetHost ();
}
