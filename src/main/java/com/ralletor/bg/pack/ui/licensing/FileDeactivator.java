package com.ralletor.bg.pack.ui.licensing;

/**
* Class for offline deactivation interface implementations. Provides access to the "deactivation by file"
* functionality.
*/
public interface FileDeactivator
{
	/// Read the supplied file and return the result of interpreting its contents as a deactivation response.
	ActivationResult deactivate(String filename);
}
