package com.ralletor.bg.pack.ui.licensing;

/// Interface for classes that can check for the availability of (network) license servers.
public interface LicenseServerCheck
{
	/// Use the supplied address to contact the license server; return whether it was found.
	boolean check(String address);
}
