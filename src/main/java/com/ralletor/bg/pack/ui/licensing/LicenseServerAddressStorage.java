package com.ralletor.bg.pack.ui.licensing;

/// Interface for classes that supply a license server address as a string. Used by {@link LicenseServerDialog}.
public interface LicenseServerAddressStorage
{
	/// Returns the current license server address.
	String getAddress();

	/// Sets the current license server address.
	void setAddress(String address);
}
