package com.ralletor.bg.core.server.todo.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.ui.general.EG_TApplication;
import com.ralletor.bg.core.server.ui.general.BG_TSwingUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.KeyStroke;

/**
 * Main window for the viewer
 */
public class TDV_TViewer extends JFrame {
	/***************************************************************************
	 * Private data
	 **************************************************************************/

	static {
		// Registered when the class loads, so translations exist before any viewer or panel is
		// built.
		Loc.addDatabase("todo_utl");
		Loc.addDatabase("alert");
	}

	/** The panel that is used by the dialog */
	private TDV_TViewerPanel iMainPanel;

    // The currently shown viewer, cleared when it is closed
    private static TDV_TViewer sDialog = null;

	/***************************************************************************
	 * Public methods
	 **************************************************************************/

	public static void main(String[] a) {
		try {
			// the client context (bg.properties: server host, icons, texts), as the other standalone windows set it up
			new EG_TApplication() {};
			new TDV_TViewer(null, "Red Alert viewer").setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Ignores its arguments. Returns the viewer last opened through showDialog, or null once one
     * has closed.
     */
    public static TDV_TViewer getDialog(Image icon, String title) throws Exception {
        return sDialog;
    }
    
    /**
     * Creates and shows the viewer and returns the reference of the created dialog.
     * All other actions are done via that reference.
     */
    public static TDV_TViewer showDialog(Image icon, String title) throws Exception {
        // Each call builds a new viewer and overwrites the shared reference.
        TDV_TViewer viewer = new TDV_TViewer(icon, title);
        sDialog = viewer;
        viewer.addWindowListener(new WindowClosedHandler());
        viewer.setVisible(true);
        
        return viewer;
    }
    
    /** Main constructor */
    public TDV_TViewer(Image icon, String title) throws Exception {
        // Disposing on close is what fires windowClosed, which clears sDialog.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle(title);
        
        // The frame icon is only set on Windows.
        if (BG_TSystem.WINDOWS) {
            setIconImage(icon);
        }

        // construct the main panel
        iMainPanel = new TDV_TViewerPanel(this);

        // main content pane
        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        c.add(BorderLayout.CENTER, iMainPanel);

        // menubar
        JMenuBar mb = iMainPanel.CreateJMenu();
        if (mb != null) {
            setJMenuBar(mb);
        }

        // ---size and position---
        pack();
        // Placed after pack so the position uses the packed size.
        setLocationRelativeTo(null);

        // start the panel
        iMainPanel.start();
        
        // register control-w to close the window
        final KeyStroke k_w = KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask());
        getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(k_w, "close");
        getRootPane().getActionMap().put("close", new CloseWindowAction());

    }
    
    /**
     * With no component given, the window is placed relative to the current focus owner.
     */
    public void setLocationRelativeTo(Component comp) {
        
        if (comp == null) {
            comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        }

        BG_TSwingUtilities.setWindowLocationRelativeTo(this, comp);
    }
        
    public void dispose() {
        
        // The content pane is freed before the frame is disposed.
        BG_TFree.BGFree(getContentPane());
        
        super.dispose();
    }

    /**
     * Defines the action to close the window (called with control-w)
     */
    @SuppressWarnings("serial")
    private class CloseWindowAction extends AbstractAction {
        
        public void actionPerformed(ActionEvent ev) {
            // Sends a WINDOW_CLOSING event so Ctrl-W follows the same path as the close button:
            // dispose, then windowClosed.
            dispatchEvent(new WindowEvent(TDV_TViewer.this, WindowEvent.WINDOW_CLOSING));
        }
    }

    private static class WindowClosedHandler extends WindowAdapter {

        public void windowClosed(WindowEvent ev) {

            // Only a viewer closing clears the shared reference.
            if (ev.getSource() instanceof TDV_TViewer) {
                sDialog = null;
            }

        }
    }
}
