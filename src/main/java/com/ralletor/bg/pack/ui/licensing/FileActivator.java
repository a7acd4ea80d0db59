package com.ralletor.bg.pack.ui.licensing;

/**
* Class for offline activation interface implementations. Provides access to the "activation by file"
* functionality.
*/
public interface FileActivator
{
	/// Read the supplied file and return the result of interpreting its contents as an activation response.
	ActivationResult activate(String filename);
}
