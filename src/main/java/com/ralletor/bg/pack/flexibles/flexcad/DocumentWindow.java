/*
 * Shows one CADDocument in a frame whose OpenGL canvas draws either a 2D CADView or a 3D D3View of
 * the same document, starting in 3D. Mouse and key events from the canvas go to the active view
 * while holding Appearance.sAnimationLock, after which the view redraws if needed and the document
 * is checked for changes. Static fields track every open window in sInstances, the active one in
 * sCurrent, and a tool bar, main bar and Animator shared by all windows. Closing runs through
 * tryToClose, which asks to save only when no other window shows the same dirty document, then
 * disposes the frame, and windowClosed detaches its listeners.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import static com.ralletor.bg.pack.flexibles.flexcad.Localization.translate;

import com.ralletor.bg.pack.flexibles.JNI.Appearance;
import com.ralletor.bg.pack.flexibles.JNI.CADView;
import com.ralletor.bg.pack.flexibles.JNI.D3View;
import com.ralletor.bg.pack.flexibles.JNI.OpenGLCanvas;
import com.ralletor.bg.pack.flexibles.JNI.Preferences;
import com.ralletor.bg.pack.flexibles.JNI.Tool;
import com.ralletor.bg.pack.flexibles.JNI.View;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class DocumentWindow extends JFrame implements WindowListener, MouseMotionListener, MouseListener, MouseWheelListener, ToolListener, CADDocumentListener, KeyListener {
	/**
	 * The Document Window contains the View for a CADDocument.
	 * There can be several views on the same document.
	 * The views will never be on different data though because the data will be shared from the CADDocument
	 */
	public DocumentWindow(CADDocument iDocument) {
		this.iDocument = iDocument;
		// Registering here is what routes document edits to documentChanged, which redraws and
		// refreshes the title.
		iDocument.addDocumentListener(this);
		
		updateTitle();
		CADMenu menuBar = new CADMenu(true);
		setSize(900, 600);
		// Windows cascade by 20 pixels each: the third window opened (sCounter 2) lands at x 50
		// and y 50 plus the menu bar height.
		setLocation(10+20*sCounter, 10+20*sCounter+menuBar.getPreferredSize().height);
		sCounter++;

		setJMenuBar(menuBar);

		// The frame never closes by itself; windowClosing calls tryToClose so the user can still
		// cancel.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(this);
		
		// Must come before the views are built, because both views are created on iCanvas, which
		// buildContents assigns.
		buildContents();

		iCADView = new CADView(iCanvas, iDocument);
		i3DView  = new D3View(iCanvas, iDocument);
		iActiveView = i3DView;
		
		// Both views start with the dispatcher's current tool; later changes arrive through
		// currentToolChanged.
		iCADView.setActiveTool(ToolDispatcher.getCurrentTool());
		i3DView.setActiveTool(ToolDispatcher.getCurrentTool());
		
		ToolDispatcher.addToolListener(this);
		
		iShowExtras = Preferences.getShowExtras();
		
		i3DView.setConstraintsVisibility(iShowExtras);
		iCADView.setConstraintsVisibility(iShowExtras);
		
		
		// The tool bar and main bar are created only once and shared by all windows
		if (sToolBar == null)
			sToolBar = new ToolBar();
		sToolBar.makeContainer(this);

		if (sMainBar == null)
			sMainBar = new MainBar();
		sMainBar.makeContainer(this);

		
		/*
		 * We won't deadlock here because we've built the content and all we're going
		 * to do next is set the window visible and that shouldn't cause any opengl to happen
		 */
		synchronized (Appearance.sAnimationLock) {
			// Additions and removals of sInstances happen under the same lock that the event
			// handlers hold while driving the views.
			sInstances.add(this);		
		}
		if (sAnimator == null)
			sAnimator = new Animator();
		
		iDocument.checkDocumentChanged();
		// the setVisible call must be the first thing that causes swing
		// to start doing opengl stuff
		SwingUtilities.invokeLater(new Runnable() {public void run() {setVisible(true);}});
				
	}
	public CADDocument getDocument() {
		return iDocument;
	}

	public static CADDocument getCurrentDocument() {
		if (null == sCurrent)
			return null;
		return sCurrent.getDocument();
	}

	public static void addDocumentWindowListener(DocumentWindowListener dwl) {
		sDocumentWindowListeners.add(dwl);
	}

	public static void removeDocumentWindowListener(DocumentWindowListener dwl) {
		sDocumentWindowListeners.remove(dwl);
	}

	public void currentToolChanged(Tool iActiveTool) {
		iCADView.setActiveTool(iActiveTool);
		i3DView.setActiveTool(iActiveTool);
		// The canvas is repainted only when the active view reports itself dirty for this canvas
		// after the tool change.
		if (iActiveView.isDirty(iCanvas.id)) {
			iCanvas.display();
		}
	}

	public void buildContents() {
		Container contentPane = getContentPane();
		
		iCanvas = new OpenGLCanvas() {
			// Draws whichever view is active at that moment at the canvas's current size, then
			// validates it for this canvas id, which the isDirty(id) checks elsewhere read.
			public void drawOpenGL() {
				Dimension size = getCanvas().getSize();
				iActiveView.drawOpenGL(size.width, size.height);
				iActiveView.validate(id);
			}
		};
		
		contentPane.add(iCanvas.getCanvas());
		
		iCanvas.getCanvas().addMouseMotionListener(this);
		iCanvas.getCanvas().addMouseListener(this);
		iCanvas.getCanvas().addMouseWheelListener(this);
		// Listening on both the frame and the focusable canvas lets Space, Alt and Shift reach
		// keyPressed whichever of them has focus.
		addKeyListener(this);
		iCanvas.getCanvas().addKeyListener(this);
		
		iCanvas.getCanvas().setFocusable(true);
		
	}
	public static DocumentWindow getActive() {
		return sCurrent;
	}
	/**
	 * Returns true only if the document is no longer dirty after saving; a document with no file
	 * spec yet goes through saveFileAs.
	 */
	public boolean saveFile() {
		String fileSpec  = iDocument.getFileSpec();
		if (fileSpec != null) {
			iDocument.getCurrentAppearance().setAnimating(false);
			iDocument.saveAs(fileSpec);
			updateTitle();
			return !iDocument.fileIsDirty();
		}
		return saveFileAs();
	}
	public boolean saveFileAs() {
		// Stays false when the user cancels the file selector or the replace prompt, so callers
		// such as tryToClose keep the window open.
		boolean ok = false;
		
		String extension = ".bag";
		
		String fileSpec = CADApplication.fileSelector(this, translate("flexcad.label.SaveAs"), false, iDocument.getFolder(), iDocument.getName(), extension);
		if (fileSpec!=null) {
			// The extension is matched case-insensitively; "part" becomes "part.bag", and only
			// then is an existing file of that name checked and confirmed.
			if (!fileSpec.toLowerCase().endsWith(extension)) {
				fileSpec = fileSpec + extension;		
				File newFile = new File(fileSpec);
				if (newFile.exists()) {
					OptionsDialog dlg = new OptionsDialog(this, translate("flexcad.appl.Doyouwanttoreplace", newFile.getName()), 
							translate("flexcad.appl.Doyouwanttoreplace2"), 
							translate("flexcad.label.Replace"), translate("flexcad.label.Cancel"), true);
					dlg.setVisible(true);

					if (dlg.getAnswer() == translate("flexcad.label.Replace")) {
					} else {
						fileSpec = null;
					}
				}
			}
			if (fileSpec != null) {
				iDocument.getCurrentAppearance().setAnimating(false);
				iDocument.saveAs(fileSpec);
				ok = !iDocument.fileIsDirty();
			}
		}
		// The title is refreshed even when nothing was saved.
		updateTitle();
		return ok;
	}

	public void zoomIn() {
		iActiveView.zoomIn();
		iCanvas.display();
	}
	public void zoomOut() {
		iActiveView.zoomOut();
		iCanvas.display();
	}
	
	public void fullView() {
		iActiveView.fullView();
		iCanvas.display();
		
	}
	public boolean is3DView() {
		return iActiveView==i3DView;
	}
	/**
	 * Does nothing if the 2D view is already active; otherwise it repaints and updates the shared
	 * tool bar's 3D toggle.
	 */
	public void go2DView() {
		if (iActiveView!=iCADView) {
			iActiveView = iCADView;
			iCanvas.display();
			sToolBar.set3DView(false);
		}
	}
	public void go3DView() {
		if (iActiveView!=i3DView) {
			iActiveView = i3DView;
			iCanvas.display();
			sToolBar.set3DView(true);
		}
	}
	
	public void viewWireFrame() {
		// The mode is set on the 3D view even while the 2D view is active; refresh3DView repaints
		// only when the 3D view is active and dirty.
		i3DView.setViewMode(0);
		refresh3DView();
	}
	public void viewShaded() {
		i3DView.setViewMode(1);
		refresh3DView();
	}
	public void viewReflections() {
		i3DView.setViewMode(2);
		refresh3DView();
	}
	private void refresh3DView() {
		if ((iActiveView==i3DView) && i3DView.isDirty(iCanvas.id)) {
			iCanvas.display();
		}
		
	}
	public void viewConstraints(boolean aShow) {
		// Applied to both views and stored in Preferences, which the constructor reads, so later
		// windows start with the same setting.
		i3DView.setConstraintsVisibility(aShow);
		iCADView.setConstraintsVisibility(aShow);
		Preferences.setShowExtras(aShow);
		iShowExtras = aShow;
		iCanvas.display();			
	}
	public boolean getViewConstraints() {
		return iShowExtras;
	}
	public void updateTitle() {
		setTitle(iDocument.getName());
		// The root pane's windowModified property marks the window as having unsaved changes, both
		// for a dirty file and for a document never saved.
		if (iDocument.getFileSpec() == null) {
			// Save As on new document
			this.getRootPane().putClientProperty("windowModified", Boolean.TRUE);
		} else if (iDocument.fileIsDirty()) {
			this.getRootPane().putClientProperty("windowModified", Boolean.TRUE);
		} else {
			this.getRootPane().putClientProperty("windowModified", Boolean.FALSE);
		}
	}
	
	// The pressed position is kept until the first drag event, which then
	// starts the drag from there; -1 means a drag is in progress
	int iMousePressedX = -1;
	int iMousePressedY = -1;
	/**
	 * Button of the most recent press; drags are ignored unless it was button 1.
	 */
	int iLastButtonPressed = -1; 
	
	public void mouseDragged(MouseEvent aMouseEvent) {
		if (iLastButtonPressed!=MouseEvent.BUTTON1) { return; }
		synchronized (Appearance.sAnimationLock) {
			// On the first drag after a press, the drag starts from the stored press point, e.g.
			// pressed at (40,30) and first dragged to (44,31): startMouseDrag gets (40,30),
			// mouseDrag gets (44,31), and later events only call mouseDrag.
			if (iMousePressedX!=-1) {
				iActiveView.startMouseDrag(iMousePressedX, iMousePressedY, aMouseEvent.isMetaDown(), aMouseEvent.isAltDown(), aMouseEvent.isShiftDown(), sSpaceDown);
				iActiveView.updateCursor();
				iMousePressedX = -1;
			}
			iActiveView.mouseDrag(aMouseEvent.getX(), aMouseEvent.getY(), aMouseEvent.isMetaDown(), aMouseEvent.isAltDown(), aMouseEvent.isShiftDown(), sSpaceDown);
			iActiveView.updateCursor();
			iActiveView.redrawIfNeeded();
		}
	}
	public void mouseMoved(MouseEvent aMouseEvent) {
		synchronized (Appearance.sAnimationLock) {
			iActiveView.mouseMoved(aMouseEvent.getX(), aMouseEvent.getY(), aMouseEvent.isMetaDown(), aMouseEvent.isAltDown(), aMouseEvent.isShiftDown(), sSpaceDown);
			iActiveView.updateCursor();
		}
	}
	/**
	 * Only double clicks are forwarded here; single clicks are handled through mousePressed and
	 * mouseReleased.
	 */
	public void mouseClicked(MouseEvent aMouseEvent) {
		if (aMouseEvent.getButton()!=MouseEvent.BUTTON1) { return; }
		synchronized (Appearance.sAnimationLock) {
			if (aMouseEvent.getClickCount()==2) {
				iActiveView.mouseDoubleClicked(aMouseEvent.getX(), aMouseEvent.getY(), aMouseEvent.isMetaDown(), aMouseEvent.isAltDown(), aMouseEvent.isShiftDown(), sSpaceDown);
			}
			iActiveView.redrawIfNeeded();
			iDocument.checkDocumentChanged();
		}
	}
	public void mouseEntered(MouseEvent aMouseEvent) {
	}
	public void mouseExited(MouseEvent aMouseEvent) {
	}
	public void mousePressed(MouseEvent aMouseEvent) {
		// The button is stored before the filter, so a press of another button also stops a later
		// drag from reaching the view.
		iLastButtonPressed = aMouseEvent.getButton();
		if (iLastButtonPressed!=MouseEvent.BUTTON1) { return; }
		// Animation is paused outside the lock and resumed at the end of mouseReleased, only for
		// button 1 in both places.
		sAnimator.pause();
		synchronized (Appearance.sAnimationLock) {
			iActiveView.mouseClicked(aMouseEvent.getX(), aMouseEvent.getY(), aMouseEvent.isMetaDown(), aMouseEvent.isAltDown(), aMouseEvent.isShiftDown(), sSpaceDown);
			iActiveView.updateCursor();
			iMousePressedX = aMouseEvent.getX();
			iMousePressedY = aMouseEvent.getY();			
			iActiveView.redrawIfNeeded();
		}
	}
	public void mouseReleased(MouseEvent aMouseEvent) {
		if (aMouseEvent.getButton()!=MouseEvent.BUTTON1) { return; }
		synchronized (Appearance.sAnimationLock) {
			// A cleared press point means a drag started, so the view ends the drag; otherwise the
			// press and release form a click.
			if (iMousePressedX==-1) {
				iActiveView.endMouseDrag(aMouseEvent.getX(), aMouseEvent.getY());
			} else {
				iActiveView.mouseClickedEnd(aMouseEvent.getX(), aMouseEvent.getY());
			}
			iActiveView.updateCursor();
			iActiveView.redrawIfNeeded();
			
			// A failed view operation is reported after the view has redrawn.
			dealWithErrors();
			
			iDocument.checkDocumentChanged();
		}
		sAnimator.resume();

	}
	public void mouseWheelMoved(MouseWheelEvent aMouseEvent) {
		// Only line-unit wheel scrolling is used; it scrolls vertically by the event's unit count,
		// and the redraw is queued to run later on the event thread.
		if (aMouseEvent.getScrollType()!=MouseWheelEvent.WHEEL_UNIT_SCROLL) { return; }
		// Ignore scrolling with Shift held
		if ((aMouseEvent.getModifiers() & InputEvent.SHIFT_MASK)!=0) { return; }
		synchronized (Appearance.sAnimationLock) {
			iActiveView.scroll(0, aMouseEvent.getUnitsToScroll());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					iActiveView.redrawIfNeeded();
				}
			});
		}
	}
	/**
	 * Whether Space is held in this window; it is passed as the fourth modifier to every view
	 * call.
	 */
	private boolean sSpaceDown = false; 
	/**
	 * Modifiers go to modifierChanged in the same order the mouse handlers pass meta, Alt, Shift
	 * and Space; Alt and Shift changes redraw every window, while Space only updates the cursor.
	 */
	public void keyPressed(KeyEvent e) {
		synchronized (Appearance.sAnimationLock) {
			if (e.getKeyCode()==KeyEvent.VK_SPACE) {
				sSpaceDown = true;
				iActiveView.modifierChanged(false, false, false, true);
				iActiveView.updateCursor();
			} else if (e.getKeyCode() == KeyEvent.VK_ALT) {
				iActiveView.modifierChanged(false, true, false, sSpaceDown);
				redrawAllIfNeeded();
				iActiveView.updateCursor();
			} else if (e.getKeyCode() == KeyEvent.VK_SHIFT) {
				iActiveView.modifierChanged(false, false, true, sSpaceDown);
				redrawAllIfNeeded();
				iActiveView.updateCursor();
			}
		}
	}
	public void keyReleased(KeyEvent e) {
		synchronized (Appearance.sAnimationLock) {
			if (e.getKeyCode()==KeyEvent.VK_SPACE) {
				sSpaceDown = false;
				iActiveView.modifierChanged(false, false, false, false);
				iActiveView.updateCursor();
			} else if 	(e.getKeyCode() == KeyEvent.VK_ALT) {
				iActiveView.modifierChanged(false, false, false, sSpaceDown);
				iActiveView.updateCursor();
				redrawAllIfNeeded();
			} else if 	(e.getKeyCode() == KeyEvent.VK_SHIFT) {
				iActiveView.modifierChanged(false, false, false, sSpaceDown);
				redrawAllIfNeeded();
				iActiveView.updateCursor();
			}
		}
	}
	public void keyTyped(KeyEvent e) {
	}
	
	public void documentChanged(CADDocument document) {
		iActiveView.redrawIfNeeded();
		updateTitle();
	}
	public void documentSelected() {
	}
	public void appearanceSelected() {
	}
	
	public void windowActivated(WindowEvent aWindowEvent) {
		// Repeated activation of the current window sends no events; otherwise the previous window
		// is deselected first.
		if (sCurrent==this) {
			return;
		}
		if (sCurrent!=null)  { sendDocumentWindowSelectedEvent(sCurrent, false); }
		sCurrent = this;
		
		// Make the appearance shown by this window the current one,
		// matching appearances by their native pointers.
		Appearance ap = i3DView.getAppearance();
		CADDocument document = getCurrentDocument();
		// Makes the document's current appearance the one this window's 3D view shows, matching by
		// native pointer; getCurrentDocument is this window's document because sCurrent was just
		// set.
		for(int i = 0; i < document.getNrOfAppearances(); i++)
		{
			if ( document.getAppearance(i).getPointer() == ap.getPointer() )
			{
				document.setCurrentAppearanceIndex(i);
				break;
			}
		}
		sendDocumentWindowSelectedEvent(this, true);
	}
	public void windowClosed(WindowEvent aWindowEvent) {
		// Runs after dispose; clears the active window and detaches from the tool dispatcher and
		// document so they stop calling back into this frame.
		if (sCurrent==this) {
			sendDocumentWindowSelectedEvent(sCurrent, false);
			sCurrent = null;
		}
		ToolDispatcher.removeToolListener(this);
		iDocument.removeDocumentListener(this);
		iDocument = null;
		
	}
	public void windowClosing(WindowEvent aWindowEvent) {
		tryToClose(true);
	}
	public void windowDeactivated(WindowEvent aWindowEvent) {
	}
	public void windowIconified(WindowEvent aWindowEvent) {
	}
	public void windowDeiconified(WindowEvent aWindowEvent) {
	}
	public void windowOpened(WindowEvent aWindowEvent) {
		// Hides the welcome screen once a document window opens.
		CADApplication.welcomeScreen(false);
	}
	/**
	 * Redraws the active view of every open window; the callers hold sAnimationLock.
	 */
	private static void redrawAllIfNeeded() {
		for (int i=0; i<getNrOfInstances(); i++) {
			getInstance(i).iActiveView.redrawIfNeeded();
		}
	}
	private static void sendDocumentWindowSelectedEvent(DocumentWindow aCurrent, boolean selected) {
		for (int i=0; i<sDocumentWindowListeners.size() ; i++) { 
			DocumentWindowListener dwl = sDocumentWindowListeners.get(i);
			if (selected) {
				dwl.documentWindowSelected(aCurrent);
			} else {
				dwl.documentWindowDeselected(aCurrent);				
			}
		}
	}

	public static void setAllVisible(boolean value) {
		for (int i=0 ; i<sInstances.size() ; i++) {
			DocumentWindow d = sInstances.get(i);
			d.setVisible(value);
		}
	}
	public static boolean tryToCloseAll(boolean showWizardWhenAllClosed) {
		// Each successful close removes the window from sInstances, so i-- keeps the index at 0;
		// with three windows only the third call gets showWizardNow true, when it is the last one
		// left.
		for (int i=0 ; i<sInstances.size() ; i++) {
			DocumentWindow d = sInstances.get(i);
			boolean showWizardNow = (showWizardWhenAllClosed && i==sInstances.size()-1);
			if (!d.tryToClose(showWizardNow)) {
				return false;
			}
			i--;
		}
		return true;
	}
	
	public boolean tryToClose(boolean showWizardWhenAllClosed) {
		// Only ask to save when no other window still shows this document
		boolean askToSave = false;
		// Asks to save only when this is the last window on a dirty document; with two windows on
		// it, closing the first just closes.
		if (iDocument.fileIsDirty()) {
			askToSave = true;
			for (int i=0; i<sInstances.size(); i++) {
				DocumentWindow ad = sInstances.get(i);
				if (ad!=this && ad.getDocument()==this.getDocument()) {
					askToSave = false;
				}
			}
		}
		boolean doClose = true;
		if (askToSave) {
			OptionsDialog dlg = new OptionsDialog(this, translate("flexcad.appl.Doyouwanttosave"), 
					translate("flexcad.appl.Doyouwanttosave2"), 
					translate("flexcad.label.Save"), translate("flexcad.label.Cancel"),  translate("flexcad.label.DontSave"), true);
			dlg.setVisible(true);
			if (dlg.getAnswer()==translate("flexcad.label.Cancel")) {
				doClose = false;
			} else if (dlg.getAnswer()==translate("flexcad.label.Save")) {
				// A failed or cancelled save keeps the window open.
				if (!saveFile()) {
					doClose = false;
				}
			}
		}
		if (doClose) {
			synchronized (Appearance.sAnimationLock) {
				sInstances.remove(this);
			}
			// The welcome screen is queued only after the last window closes and the caller asked
			// for it.
			if (sInstances.size()==0 && showWizardWhenAllClosed) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						CADApplication.welcomeScreen(true);
					}
				});
			}
			dispose();
			return true;
		}
		return false;
	}
	void dealWithErrors() {
		// Reads and resets the active view's error code; 0 means no error, 1001 shows the
		// fold-line dialog, and any other code is cleared without a dialog.
		int errorCode = iActiveView.getAndResetErrorCode();
		if (errorCode==0) { return; }
		OptionsDialog dlg = null;
		// 1001: fold line problem
		if (errorCode==1001) {
			dlg = new OptionsDialog(this, translate("flexcad.appl.FoldLineProblem"), 
					translate("flexcad.appl.FoldLineProblem2"), 
					translate("flexcad.label.OK"));
		} 
		if (dlg!=null) {
			dlg.setVisible(true);
		}
	}
	public static int getNrOfInstances() {
		return sInstances.size();
	}
	public static DocumentWindow getInstance(int i) {
		// Index into sInstances, in the order the windows were opened.
		return sInstances.get(i);
	}

	/**
	 * Created by the first window and shared by every window.
	 */
	static MainBar sMainBar = null;
	static ToolBar sToolBar = null;
	
	CADDocument iDocument;
	CADView iCADView;
	D3View i3DView;
	/**
	 * Points to either iCADView or i3DView; every input handler and drawOpenGL act on it.
	 */
	View iActiveView;
	OpenGLCanvas iCanvas;
	/**
	 * Mirrors the constraint visibility stored in Preferences.
	 */
	boolean iShowExtras;
	/**
	 * Counts windows ever opened, for the cascading position only; it is never decremented.
	 */
	static int sCounter = 0;
	
	/**
	 * The last activated window, or null when none is active or it has closed.
	 */
	static DocumentWindow sCurrent = null;
	static ArrayList<DocumentWindowListener> sDocumentWindowListeners = new ArrayList<DocumentWindowListener>();
	/**
	 * Every open window; the add in the constructor and the remove in tryToClose run under
	 * sAnimationLock.
	 */
	static ArrayList<DocumentWindow> sInstances = new ArrayList<DocumentWindow>();
	public static Animator sAnimator;
}
