/*
 * Runs the client app's update flow: checkForUpdates starts an SU_TUpdateChecker as a SwingWorker,
 * and when it finishes, checkingForUpdatesDone asks the user through requestInstallUpdate whether
 * to install. An accepted update that needs a reinstall opens the downloads page in the browser.
 * Any other accepted update launches SU_TUpdater, and the app quits once it has started. Host,
 * tunneling and ignore flags are copied into the checker or updater when one is created, so the
 * setters must run first. Subclasses decide how the app quits through quitClientApp.
 */
package com.dorviza.server.softwareupdate.clientapps;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TAlertDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.SwingWorker;

public abstract class SU_TUpdateHandler {
	private SU_TClientApp iClientApp;

	private String iClientAppName;

	private String iServerHost;

	/**
	 * With tunneling on, URLs use HTTPS on port 443 and the per-host workspaces settings are never
	 * read.
	 */
	private boolean iTunnelingEnabled;

	/**
	 * Only checkForUpdates looks at this; explicit calls to startUpdate or requestInstallUpdate
	 * still work.
	 */
	private boolean iIgnoreUpdates;

	private String[] iLaunchClientAppCommand;

	/**
	 * Set by checkForUpdates and read back by checkingForUpdatesDone once the worker reports DONE.
	 */
	private SU_TUpdateChecker iUpdateChecker;

	public SU_TUpdateHandler(SU_TClientApp clientApp, String clientAppName, String[] launchClientAppCommand) {
		iClientApp = clientApp;
		this.iClientAppName = clientAppName;
		this.iLaunchClientAppCommand = launchClientAppCommand;
	}

	public void setServerHost(String serverHost) {
		this.iServerHost = serverHost;
	}

	public void setTunnelingEnabled(boolean enable) {
		this.iTunnelingEnabled = enable;
	}

	public void setIgnoreUpdates(boolean ignoreUpdates) {
		this.iIgnoreUpdates = ignoreUpdates;
	}

	/**
	 * Starts checking in the background whether an update is available.<br>
	 * When the check is done and an update is available, the user is asked to install it.
	 */
	public void checkForUpdates() {
		if (iIgnoreUpdates) {
			return;
		}
		// Host and tunneling are captured here, so later setter calls do not affect a check
		// already running.
		iUpdateChecker = new SU_TUpdateChecker(iClientApp, iServerHost, iTunnelingEnabled);
		iUpdateChecker.addPropertyChangeListener(new UpdateCheckerPropertyChangeHandler());
		iUpdateChecker.execute();
	}

	public String getDownloadsPageUrl() {
		return getClientAppsPageUrl();
	}

	/**
	 * Passes updateRequired as false, so the cancel button keeps its "remind me later" text.
	 */
	public boolean showUpdateAvailableDialog(Window parent, boolean reinstallRequired) {
		return showUpdateAvailableDialog(parent, reinstallRequired, false);
	}

	/**
	 * Returns true only when Yes is chosen; Cancel or closing the dialog gives false. The extra
	 * info line appears on macOS only.
	 */
	public boolean showUpdateRequiredDialog(Window parent) {
		BG_TAlertDialog dlg = new BG_TAlertDialog(parent);
		dlg.setTitle(Loc.translate("su.updaterequired.title"));
		dlg.setTitleVisible(true);
		if (BG_TSystem.MAC_OS_X) {
			dlg.setMessage(Loc.translate("su.updaterequired.mac.message", iClientAppName));
			dlg.setInfo(Loc.translate("su.updaterequired.mac.info"));
		} else {
			dlg.setMessage(Loc.translate("su.updaterequired.win.message", iClientAppName));
		}
		dlg.getYesButton().setVisible(true);
		dlg.getYesButton().setEnabled(true);
		dlg.getYesButton().setText(Loc.translate("su.updaterequired.installupdate"));
		dlg.getCancelButton().setVisible(true);
		dlg.getCancelButton().setEnabled(true);
		dlg.getCancelButton().setText(Loc.translate("su.updaterequired.cancel"));
		dlg.pack();
		// A null argument centres the dialog on the screen, not on the parent window.
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
		if (dlg.getOption().equals(BG_TOptionPane.Option.YES)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * @return true if the Software Update application started, false otherwise.
	 */
	public boolean startUpdate() {
		// A new updater per call, so it uses the host and tunneling values current at this moment.
		SU_TUpdater updater = new SU_TUpdater(iClientAppName, iServerHost, iTunnelingEnabled,
				iLaunchClientAppCommand);
		return updater.startUpdate();
	}

	/**
	 * Outcomes: accepted with reinstall opens the downloads page and quits only if required;
	 * accepted without reinstall quits only if the updater actually started; declined quits only
	 * if required.
	 */
	public void requestInstallUpdate(Window parent, boolean reinstallRequired, boolean updateRequired) {
		boolean doUpdate = showUpdateAvailableDialog(parent, reinstallRequired, updateRequired);
		if (doUpdate) {
			if (reinstallRequired) {
				try {
					BGUtilities.OpenURL(getClientAppsPageUrl());
				} catch (IOException e) {
					// A browser failure is only printed, and the flow still goes on to quit when
					// the update is required.
					e.printStackTrace();
				}
				if (updateRequired) {
					quitClientApp();
				}
			} else {
				boolean started = startUpdate();
				if (started) {
					System.out.println("Quitting the " + iClientAppName + " application...");
					quitClientApp();
				}
			}
		} else {
			if (updateRequired) {
				quitClientApp();
			}
		}
	}

	public abstract void quitClientApp();

	private boolean showUpdateAvailableDialog(Window parent, boolean reinstallRequired, boolean updateRequired) {
		BG_TAlertDialog dlg = new BG_TAlertDialog(parent);
		dlg.setTitle(Loc.translate("su.updateavailable.title"));
		dlg.setTitleVisible(true);
		if (BG_TSystem.MAC_OS_X) {
			if (reinstallRequired) {
				dlg.setMessage(Loc.translate("su.updateavailable.reinstallrequired.mac.message", iClientAppName));
				dlg.setInfo(Loc.translate("su.updateavailable.reinstallrequired.mac.info", iClientAppName));
			} else {
				dlg.setMessage(Loc.translate("su.updateavailable.mac.message", iClientAppName));
				dlg.setInfo(Loc.translate("su.updateavailable.mac.info"));
			}
		} else {
			dlg.setMessage(Loc.translate("su.updateavailable.win.message", iClientAppName));
		}
		dlg.getYesButton().setVisible(true);
		dlg.getYesButton().setEnabled(true);
		dlg.getYesButton().setText(Loc.translate("su.updateavailable.installupdate"));
		dlg.getCancelButton().setVisible(true);
		dlg.getCancelButton().setEnabled(true);
		dlg.getCancelButton().setText(Loc.translate("su.updateavailable.remindmelater"));
		// A required update turns the cancel choice into quitting, which requestInstallUpdate then
		// carries out.
		if (updateRequired) {
			dlg.getCancelButton().setText(Loc.translate("su.updaterequired.quit"));
		}
		dlg.pack();
		dlg.setLocationRelativeTo(null);
		dlg.setVisible(true);
		if (dlg.getOption().equals(BG_TOptionPane.Option.YES)) {
			return true;
		} else {
			return false;
		}
	}

	private void checkingForUpdatesDone() {
		if (iUpdateChecker.isUpdateAvailable()) {
			// No parent window, and updateRequired is false, so declining leaves the app running.
			requestInstallUpdate(null, iUpdateChecker.isReinstallRequired(), false);
		}
	}

	private class UpdateCheckerPropertyChangeHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent event) {
			// SwingWorker also reports STARTED through this property; only DONE means the
			// checker's results can be read.
			if ("state".equals(event.getPropertyName()) && event.getNewValue() == SwingWorker.StateValue.DONE) {
				checkingForUpdatesDone();
			}
		}
	}

	private String getClientAppsPageUrl() {
		if (iTunnelingEnabled) {
			return "https://" + iServerHost + ":443/workspaces/#/downloads";
		} else {
			SU_TWorkspacesSettings workspacesSettings = SU_TWorkspacesSettings.get(iServerHost);
			int port = workspacesSettings.getPort();
			boolean useHTTPS = workspacesSettings.getUseHTTPS();
			StringBuilder sb = new StringBuilder(80);
			sb.append(useHTTPS ? "https://" : "http://").append(iServerHost).append(":").append(port)
					.append("/#/downloads");
			return sb.toString();
		}
	}

}
