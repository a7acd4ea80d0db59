/*
 * Exposes a profile's URL and its forms as a file resource, GUI text and combo list value.
 */
package com.ralletor.bg.print.preflight.client.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;

public interface ProfileWrapper {
	public abstract BG_TURL getURL();
	public abstract IResource getAsFileResource() throws Exception;
	public abstract String getURLToGUI();
	public abstract String getComboListValue();
}
