/*
 * Keeps one validation dialog per frame in a static table. The dialog is created on first show,
 * reused and raised on later calls, and dropped when its window closes. It wraps a validation
 * panel and copies the panel's "status" property into a label in the bottom bar. Size and position
 * are written to JVM system properties on dispose and read back when a dialog is built, so a new
 * dialog in the same process opens where the last one was left. Escape and menu-shortcut+W both
 * cancel it.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TBottomBarContainer;
import com.ralletor.bg.core.server.ui.general.BG_TEmphasizedLabelUI;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;

/**
 * Dialog for showing workflow validation messages, one per frame.
 *
 */
public class TGFS_TSWFTValidateDialog extends BG_TOptionDialog {
	/**
	 * Hashtable rejects null keys, so every frame passed to get, put or remove here must be
	 * non-null, or a NullPointerException is thrown.
	 */
	private static Hashtable<Frame, TGFS_TSWFTValidateDialog> sDialogs = 
			new Hashtable<Frame, TGFS_TSWFTValidateDialog>();
	private static Border sLabelBorder;
	
	static {
		// On macOS and under the Windows 7 look and feel the status label gets only 5 pixels of
		// padding on each side; elsewhere that padding sits inside a lowered etched border.
		if (BG_TSystem.MAC_OS_X) {
			sLabelBorder = new EmptyBorder(0, 5, 0, 5);
		}
		else {
			if (BG_TSystem.useWindows7LookAndFeel()) {
				sLabelBorder = new EmptyBorder(0, 5, 0, 5);
			}
			else {
				sLabelBorder = BorderFactory.createCompoundBorder(
						BorderFactory.createEtchedBorder(EtchedBorder.LOWERED), 
						BorderFactory.createEmptyBorder(0, 5, 0, 5));
			}
		}
	}
	
	/**
	 * Returns the SWFTValidate dialog for the given frame. May return <code>null</code>.
	 * @param iFrame the frame
	 * @return the dialog or <code>null</code>
	 */
	public static TGFS_TSWFTValidateDialog getSWFTValidateDialog(Frame iFrame) {
		return sDialogs.get(iFrame);		
	}
	
	/**
	 * Shows the SWFTValidate dialog for the given frame, creating it if needed.
	 * @param iFrame the frame
	 * @param iHandler the handler
	 * @param iSWFTId the name of the workflow
	 * @param iSWFTFileName the file name of the workflow
	 */
	public static void showSWFTValidateDialog(final Frame iFrame, TGFS_TSWFTHandler iHandler, String iSWFTId, String iSWFTFileName) {
		// Handlers are compared by identity: if the same handler is passed again, a changed id or
		// file name is not applied to the existing dialog.
		TGFS_TSWFTValidateDialog lDialog = getSWFTValidateDialog(iFrame);
		if (lDialog == null) {
			lDialog = new TGFS_TSWFTValidateDialog(iFrame);
			lDialog.setSWFTHandler(iHandler, iSWFTId, iSWFTFileName);
			sDialogs.put(iFrame, lDialog);
			// windowClosed fires once the dialog is disposed; dropping the entry then makes the
			// next call build a new dialog rather than return the disposed one.
			lDialog.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent iEvent) {
					sDialogs.remove(iFrame);
				}
			});
		}
		else if (iHandler != lDialog.getSWFTHandler()) {
			lDialog.setSWFTHandler(iHandler, iSWFTId, iSWFTFileName);
		}
		// toFront runs in both cases, so a dialog that is already visible but hidden behind other
		// windows is still brought forward.
		if (!lDialog.isVisible()) {
			lDialog.setVisible(true);
		}
		lDialog.toFront();
	}
	
	/**
	 * Set the handler. See {@link #showSWFTValidateDialog(Frame, TGFS_TSWFTHandler, String, String)}.
	 * @param iHandler the handler
	 * @param iSWFTId the name of the workflow
	 * @param iSWFTFileName the file name of the workflow
	 */
	public void setSWFTHandler(TGFS_TSWFTHandler iHandler, String iSWFTId, String iSWFTFileName) {
		iMainPanel.setSWFTHandler(iHandler, iSWFTId, iSWFTFileName);
		// While the panel reports busy, no refresh is started here, so a running validation is not
		// restarted; refreshing with the new handler is left to a later refresh call.
		if (!iMainPanel.isBusy()) {
			iMainPanel.refresh();
		}
	}
	
	/**
	 * Returns the handler.
	 * @return the handler
	 */
	public TGFS_TSWFTHandler getSWFTHandler() {
		return iMainPanel.getSWFTHandler();
	}
	
	/**
	 * Set the context handler.
	 * @param iSWFTContext the workflow context
	 */
	public void setSWFTContext(TGFS_ISWFTContext iSWFTContext) {
		iMainPanel.setSWFTContext(iSWFTContext);
	}
	
	/**
	 * Refreshes the validation panel.
	 */
	public void refresh() {
		iMainPanel.refresh();
	}
	
	@Override
	public void dispose() {
		// Settings are saved before the window is disposed, recording its final size and location
		// for the constructor's loadSettings call in the next instance.
		saveSettings();
		super.dispose();
	}

	private TGFS_TSWFTValidatePanel iMainPanel;
	private JLabel iStatusLabel;
	
	private TGFS_TSWFTValidateDialog(Frame iFrame) {
		super(iFrame);

		// general dialog settings
		setTitle(Loc.translate("tgf.bswfedit.valid.tit"));
		getRootPane().putClientProperty("Window.style", "small");
		// escape or cmd + w closes window
		final int lMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "defaultCancelAction");
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_W, lMask), "defaultCancelAction");
		getRootPane().getActionMap().put("defaultCancelAction", new DefaultCancelAction());
		
		iMainPanel = new TGFS_TSWFTValidatePanel();
		iMainPanel.addPropertyChangeListener(new PropertyChangeHandler());
	
		iStatusLabel = new JLabel();
		iStatusLabel.setBorder(sLabelBorder);
		if (BG_TSystem.MAC_OS_X) {
			iStatusLabel.setUI(new BG_TEmphasizedLabelUI());
			iStatusLabel.putClientProperty("JComponent.sizeVariant", "small");
		}
		// The label is seeded with the panel's current status so it is not blank before the first
		// "status" event arrives.
		iStatusLabel.setText(iMainPanel.getStatus());
		JPanel lLeftButtonPanel = new JPanel();
		lLeftButtonPanel.setOpaque(false);
		lLeftButtonPanel.setLayout(new BoxLayout(lLeftButtonPanel, BoxLayout.LINE_AXIS));
		lLeftButtonPanel.add(iStatusLabel);
		lLeftButtonPanel.add(new JLabel(" "));
		lLeftButtonPanel.add(Box.createHorizontalGlue());
		BG_TBottomBarContainer lBottomBar = new BG_TBottomBarContainer(this, lLeftButtonPanel);
		lLeftButtonPanel.setBorder(new EmptyBorder(0, 1, 2, 1));
		
		JPanel lContentPane = new JPanel(new BorderLayout());
		lContentPane.add(iMainPanel, BorderLayout.CENTER);
		lContentPane.add(lBottomBar, BorderLayout.SOUTH);
		
		// content pane
		setContentPane(lContentPane);
		pack();
		// resize
		setMinimumSize(getSize());
		// move to top right
		setLocation(Math.max(0, getToolkit().getScreenSize().width - getSize().width), 0);

		// This runs last so stored values replace the packed size and the top-right position.
		// Width and height apply only as a pair, as do x and y, and a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		loadSettings();
	}
	
	private void saveSettings() {
		// size
		Dimension lSize = getSize();
		System.setProperty("pilot.valid.dialog.width", Integer.toString(lSize.width));
		System.setProperty("pilot.valid.dialog.height", Integer.toString(lSize.height));
		// position
		Point lPos = getLocation();
		System.setProperty("pilot.valid.dialog.x", Integer.toString(lPos.x));
		System.setProperty("pilot.valid.dialog.y", Integer.toString(lPos.y));
	}

	private void loadSettings() {
		// size
		String lWidth = System.getProperty("pilot.valid.dialog.width");
		String lHeight = System.getProperty("pilot.valid.dialog.height");
		// position
		String lPosX = System.getProperty("pilot.valid.dialog.x");
		String lPosY = System.getProperty("pilot.valid.dialog.y");
		// size
		if (lWidth != null && lHeight != null) {
			setSize(new Dimension(Integer.valueOf(lWidth), Integer.valueOf(lHeight)));
		}
		// position
		if (lPosX != null && lPosY != null) {
			setLocation(new Point(Integer.valueOf(lPosX), Integer.valueOf(lPosY)));
		}		
	}

	private class PropertyChangeHandler implements PropertyChangeListener {
		@Override
		public void propertyChange(PropertyChangeEvent iEvent) {
			// Events for any other property name are ignored.
			if ("status".equals(iEvent.getPropertyName())) {
				iStatusLabel.setText((String)iEvent.getNewValue());
			}			
		}		
	}
	
	private class DefaultCancelAction extends AbstractAction {
		@Override
		public void actionPerformed(ActionEvent iEvent) {
			cancel();
		}		
	}
}
