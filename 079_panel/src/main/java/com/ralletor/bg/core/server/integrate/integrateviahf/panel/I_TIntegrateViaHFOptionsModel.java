/*
 * Holds the option values for launching integration via hot folders and checks them before a
 * launch. Every setOption call fires a property change under the option key, and the options panel
 * listens for it, while removeOption drops a key without any event. OKToLaunch runs the inherited
 * check first. It then requires a hot location and an OK location, plus the warning and error
 * locations when their toggles are on. If one is missing it throws a localized launch exception
 * naming the first one that failed.
 */
package com.ralletor.bg.core.server.integrate.integrateviahf.panel;

import static com.ralletor.bg.core.server.integrate.integrateviahf.panel.I_TIntegrateViaHFOptionsPanel.sOptionKeyErrorFile;
import static com.ralletor.bg.core.server.integrate.integrateviahf.panel.I_TIntegrateViaHFOptionsPanel.sOptionKeyErrorFolder;
import static com.ralletor.bg.core.server.integrate.integrateviahf.panel.I_TIntegrateViaHFOptionsPanel.sOptionKeyErrorToggle;
import static com.ralletor.bg.core.server.integrate.integrateviahf.panel.I_TIntegrateViaHFOptionsPanel.sOptionKeyHotFile;
import static com.ralletor.bg.core.server.integrate.integrateviahf.panel.I_TIntegrateViaHFOptionsPanel.sOptionKeyHotFolder;
import static com.ralletor.bg.core.server.integrate.integrateviahf.panel.I_TIntegrateViaHFOptionsPanel.sOptionKeyOKFile;
import static com.ralletor.bg.core.server.integrate.integrateviahf.panel.I_TIntegrateViaHFOptionsPanel.sOptionKeyOKFolder;
import static com.ralletor.bg.core.server.integrate.integrateviahf.panel.I_TIntegrateViaHFOptionsPanel.sOptionKeyWarningFile;
import static com.ralletor.bg.core.server.integrate.integrateviahf.panel.I_TIntegrateViaHFOptionsPanel.sOptionKeyWarningFolder;
import static com.ralletor.bg.core.server.integrate.integrateviahf.panel.I_TIntegrateViaHFOptionsPanel.sOptionKeyWarningToggle;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ITaskLaunchOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class I_TIntegrateViaHFOptionsModel extends TGF_TDefaultOptionsModel {
	/**
	 * Ticket creation is handed entirely to the inherited grouped launching, with the same three
	 * arguments.
	 */
	public AT_TTicket[] TicketsToLaunch(final BG_TFileInfo[] ainfos,
			final AT_TTicket aticket, final TGFS_ITaskLaunchOptionsModel amodel) {
		return (GroupedLaunching(ainfos, aticket, amodel));
	}

	/**
	 * Removes the key straight from the options map and bypasses setOption, so no property change
	 * fires and listeners are not told of the removal.
	 */
	protected void removeOption(final String akey) {
		getOptions().remove(akey);
	}

	@Override
    public Object setOption(final String akey, final Object avalue) {
		final Object oldValue = super.setOption(akey, avalue);
		// notify UI so that it can be updated
		firePropertyChange(akey, oldValue, avalue);
		return (oldValue);
	}

	@Override
    public boolean OKToLaunch() throws Exception {
		final boolean OK = super.OKToLaunch();

		// The checks run in a fixed order and stop at the first failure, so err holds at most one
		// message: hot, then OK, then warning, then error.
		String err = null;
		if (!isFolderSpecified(sOptionKeyHotFolder, sOptionKeyHotFile)) {
			err = Loc.translate("i.hf.pnl.msg.nohotfolder");
		} else if (!isFolderSpecified(sOptionKeyOKFolder, sOptionKeyOKFile)) {
			err = Loc.translate("i.hf.pnl.msg.nookfolder");
		} else {

			Object o = getOption(sOptionKeyWarningToggle);
			// A missing toggle counts as off, while a present value must be a Boolean.
			Boolean b = (o == null) ? Boolean.FALSE : (Boolean) o;
			if (b) {
				if (!isFolderSpecified(sOptionKeyWarningFolder,
						sOptionKeyWarningFile)) {
					err = Loc.translate("i.hf.pnl.msg.nowarningfolder");
				}
			}

			if (err == null) {
				o = getOption(sOptionKeyErrorToggle);
				b = (o == null) ? Boolean.FALSE : (Boolean) o;
				if (b) {
					if (!isFolderSpecified(sOptionKeyErrorFolder,
							sOptionKeyErrorFile)) {
						err = Loc.translate("i.hf.pnl.msg.noerrorfolder");
					}
				}
			}

		}

		// The inherited result is returned only when every required location passed; otherwise the
		// exception replaces it.
		if (err != null)
			throw new TGFS_ELaunchException(err);

		return (OK);
	}

	/**
	 * A location counts as given whenever its folder option is set, whatever the file name is.
	 * With no folder, the file name must be non-empty and must not start with a slash, so
	 * "out/a.xml" passes while "" and "/out/a.xml" fail.
	 */
	private boolean isFolderSpecified(final String aFolderOptionKey,
			final String aFileOptionKey) {
		boolean OK = true;
		final Object url = getOption(aFolderOptionKey);
		final String fileName = (String) getOption(aFileOptionKey);
		if (url == null)
			if (fileName == null || fileName.length() <= 0
					|| fileName.startsWith("/"))
				OK = false;
		return (OK);
	}

}
