package com.ralletor.bg.pack.ui.licensing;

/// Interface for classes that save a deactivation request file.
public interface DeactivationRequestFileSaver
{
	/// Save the client deactivation request corresponding to the provided key, as a file containing the
	/// supplied encoded request.
	FileSaveResult save(ProductKey key, String encodedRequest);
}
