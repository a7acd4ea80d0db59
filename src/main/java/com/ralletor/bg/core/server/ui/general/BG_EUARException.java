/*
 * Signals a missing user access right and shows it to the user in an error dialog. Msg looks the
 * exception message up in a table that is built once, on first use, from the configuration server
 * reached through the proxy given to setCFSProxy, so that proxy must be set before the first Msg
 * call. ApplOnlyForAdmin shows a fixed message and marks the enclosing frame's root pane.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Component;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class BG_EUARException extends Exception {
	private static CFS_TProxy	sCFSProxy;
	public static void setCFSProxy(CFS_TProxy aProxy) {
		sCFSProxy = aProxy;
	}
	public BG_EUARException() {
		super("?");
	}
	public BG_EUARException(String aMessage) {
		super(aMessage);
	}
	private static boolean sInitialized = false;
	private static Hashtable<String,String>	sLoc;
	public static void Msg(Component aComponent,BG_EUARException aException) {
		Initialize();
		String text = sLoc.get(aException.getMessage());
		// Keys missing from the table fall back to the raw message; an exception built with no
		// argument shows "?".
		if (text == null) text = aException.getMessage();
		Msg.err(aComponent,
			Loc.translate("appl.uar.message.NO_UAR"),
			Loc.translate("appl.uar.info.NO_UAR",text)
		);
	}
	public static void ApplOnlyForAdmin(Component aComponent){
		Msg.error(aComponent,"appl.uar.MUSTBEADMIN");
		if (aComponent != null) {
			JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class,aComponent);
			if (frame != null) {
				frame.getRootPane().putClientProperty("NV",Boolean.TRUE);
			}
		}
	}
	private static void Initialize() {
		if (sInitialized) return;
		// The flag is set before loading, so a failed load is never retried and later calls keep
		// whatever table was built.
		sInitialized = true;
		try {
			BG_TTree lTree = (BG_TTree)sCFSProxy.Get("Resources/Localization/uar");
			String[] lNodes = lTree.GetChildrenList();
			if (lNodes != null) for (int i=0; i<lNodes.length; i++) {
				Loc.addDatabase(lNodes[i]);
			}
		} catch (Throwable tt) {
			tt.printStackTrace();
		}
		try {
			BG_TTree lTree = (BG_TTree)sCFSProxy.Get("Resources/UserAccessRights");
			String[] lNodes = lTree.GetChildrenList();
			sLoc = new Hashtable<String,String>(lNodes.length+1);
			for (int i=0; i<lNodes.length; i++) {
				String data = (String)lTree.GetDataOfChild(lNodes[i],47);
				// only the part before the first comma is the localization key
				int index = data.indexOf(',');
				// For example, data "a.b.key,x" becomes "a.b.key" before translation.
				if (index >= 0) data = data.substring(0,index);
				sLoc.put(lNodes[i],Loc.translate(data));
			}
		} catch (Throwable tt) {
			tt.printStackTrace();
		} finally {
			// Any failure above, such as an unset proxy or a null child list, still leaves an
			// empty table, so Msg never reads null.
			if (sLoc == null) {
				sLoc = new Hashtable<String,String>(1);
			}
		}
	}
}
