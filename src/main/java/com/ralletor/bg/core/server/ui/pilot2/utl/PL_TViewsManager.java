/*
 * Saves and loads named view settings, stored as a list of maps, in the job server's misc
 * settings. Each entry sits in the "PILOT" section under the key prefix/viewName, serialized with
 * the human-readable object streams. When the job server has no entry, loading falls back to the
 * config server and moves any value found there to the job server.
 */
package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PL_TViewsManager {

	/**
	 * Localized display name of the system default view; RetrieveView looks it up under the
	 * literal name "default".
	 */
	public static final String sSystemDefault;
	
	static {
		Loc.addDatabase("utl");
		sSystemDefault = Loc.translate("utl.preset.systemdefault");
	}
	
	/**
	 * If the job server cannot be reached, it shows an error and returns without saving.
	 * Serialization and store failures propagate to the caller.
	 */
	public static void SaveView( String iPrefix, String iViewName, List<Map<String, Object>> iValueList ) throws Exception {
		ELM_TProxy elmServer = null;

		try{
			elmServer = Finder.getJobServer();
		}
		catch(Exception e){
			Msg.error((Component)null, Loc.translate("utl.error.couldnotconnecttoserver"), e);
			return;
		}

		// determine key name
		StringBuffer key = new StringBuffer(iPrefix);
		key.append("/");
		key.append(iViewName);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		BG_THumanReadableOutputStream ros = new BG_THumanReadableOutputStream(os);
		ros.WriteObject(iValueList);
		byte[] data = os.toByteArray();

		elmServer.StoreMiscSetting("PILOT", key.toString(), data);
	}
	
	/**
	 * Returns null when the server cannot be reached, when no entry exists in either store, or
	 * after any read error, which is only printed.
	 */
	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> RetrieveView( String iPrefix, String iViewName ) {
		
		List<Map<String, Object>> pValues = null;
		ELM_TProxy elmServer = null;

		try{
			elmServer = Finder.getJobServer();
		}
		catch(Exception e){
			Msg.error((Component)null, Loc.translate("utl.error.couldnotconnecttoserver"), e);
			return pValues;
		}
		
		// determine key name
		StringBuffer key = new StringBuffer(iPrefix);
		key.append("/");
		if (iViewName.equals(sSystemDefault)) {
			iViewName = "default";
		}
		key.append(iViewName);
		try {
			byte[] data = elmServer.RetrieveMiscSetting("PILOT", key.toString());

			if (data != null) {
				ByteArrayInputStream is = new ByteArrayInputStream(data);
				BG_THumanReadableInputStream ris = new BG_THumanReadableInputStream(is);
				pValues = (Vector<Map<String, Object>>) ris.ReadObject();
			}
			else {
				// fall back to the old location in the config server and remove it there
				try {
					// Copies the config server value into the job server under the same key, then
					// deletes the config server entry. The next call then finds the value on the
					// job server.
					CFS_TProxy configServerProxy = Finder.getConfigServer();
					Vector<Map<String, Object>> cfsValues = (Vector<Map<String, Object>>) configServerProxy.Get(key.toString());
					SaveView(iPrefix, iViewName, cfsValues);
					System.out.println("Deleting CFS entry for the view settings for user " + iViewName);
					configServerProxy.Delete(key.toString());
					pValues = cfsValues;
				}
				catch (Exception e) {
					// A missing value or an invalid path in the config server just means there is
					// nothing to migrate. Any other exception is rethrown to the outer catch,
					// which prints it and returns null.
					if (e instanceof BG_EException && 
							("CFS_EValueNotSet".equals(((BG_EException)e).GetSubClassName()) ||
							 "CFS_EIllegalPath".equals(((BG_EException)e).GetSubClassName())) 
					   ) {
						System.out.println("RetrieveView: no value found in CFS for key:" + key.toString());
					} else throw e;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return pValues;
	}
}
