/*
 * Provides one menu or toolbar action that forwards to the action of the same name found on the
 * focused component or one of its ancestors. A listener on the keyboard focus manager calls
 * updateDelegate on each permanent focus change. That method walks up from the focused component,
 * and setDelegate copies the found action's enabled state, name and command key onto this action
 * and listens to it for later changes. actionPerformed forwards to that delegate. For paste, the
 * enabled state comes from the clipboard contents instead, and a clipboard flavor listener keeps
 * it current. Call dispose to remove the registered listeners.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.TransferHandler;

/**
 *  Action delegating to the action of the same name found on the focused component
 *  or one of its ancestors.
 *
 */
public class BG_TCommandAction extends AbstractAction {

	public static final String DELETE_ACTION = "delete";
    public static final String EDIT_ACTION = "edit";
	public static final String UNDO_ACTION = "undo";
	public static final String REDO_ACTION = "redo";
	public static final String OPEN_PARENT_ACTION = "openparentworkflow";	
    public static final String SELECT_ALL_ACTION = "selectall";
    public static final String DESELECT_ALL_ACTION = "deselectall";
    /**
     * Cut, copy and paste names are read from TransferHandler's own actions so they match the keys
     * Swing components use in their action maps.
     */
    public static final String CUT_ACTION = (String)TransferHandler.getCutAction().getValue(Action.NAME);
    public static final String COPY_ACTION = (String)TransferHandler.getCopyAction().getValue(Action.NAME);
    public static final String PASTE_ACTION = (String)TransferHandler.getPasteAction().getValue(Action.NAME);
    public static final String MOVE_ACTION = "move";

	/**
	 * Names looked up in each component's action map, in the order they were added; the
	 * constructor's name is first.
	 */
	private ArrayList<String> iActionNames= new ArrayList<String>();
	private Window iWindow;
	private PropertyChangeListener iFocusChangeListener;
	private PropertyChangeListener iDelegatePropChangeListener;
	private FlavorListener iFlavorListener;
	private Action iDelegate;
	/**
	 * Component whose action map supplied iDelegate; it is used as the event source when
	 * forwarding and for the paste clipboard checks.
	 */
	private JComponent iFocusOwner;
	private String iDefaultActionText;

	private boolean iHideActionText = false;    // if true, the delegate's action name is not shown
	
    public BG_TCommandAction(String actionName, Window window) {
		// Stays disabled until a focus change, update() or setWindow finds a delegate.
		setEnabled(false);
		
		// remove the default action key.
		putValue(Action.ACTION_COMMAND_KEY, null);

		iActionNames.add(actionName);

		iWindow = window;
		iFocusChangeListener = new FocusChangeHandler();
		iDelegatePropChangeListener = new DelegatePropertyChangeHandler();

		// Only paste listens to the system clipboard, since its enabled state depends on what the
		// clipboard holds.
		if (actionName.equals(PASTE_ACTION)) {
			iFlavorListener = new FlavorHandler();
			Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(iFlavorListener);
		}
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(iFocusChangeListener);
	}

	public void setWindow(Window window) {
		iWindow = window;
		
		// With no delegate yet, the search is re-run against the current focus owner so a newly
		// set window takes effect at once; an existing delegate is kept.
		if (iDelegate == null) {
			// Synthesize a property change event to trigger an update.
			PropertyChangeEvent evt = new PropertyChangeEvent(this, "permanentFocusOwner", null, KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner());
			iFocusChangeListener.propertyChange(evt);
		}
	}

	public void addAlternateActionName(String actionName) {
		iActionNames.add(actionName);

		if (actionName.equals(PASTE_ACTION)) {
			iFlavorListener = new FlavorHandler();
			Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(iFlavorListener);
		}
	}

	public void setDefaultActionText(String defaultActionText) {
		iDefaultActionText = defaultActionText;
	}

	/**
	 * If true, same as **iDefaultActionText** name
     * otherwise the name of the selected action
	 */
	public void setHideActionText(boolean hideActionText) {
		iHideActionText = hideActionText;
	}
	
	public void actionPerformed(ActionEvent e) {
		if (iDelegate != null) {
			// The event is rebuilt with the focus owner as its source, so delegates that act on
			// the event source, such as TransferHandler's cut, copy and paste, work on the focused
			// component and not on the menu item or button.
			iDelegate.actionPerformed(new ActionEvent(iFocusOwner, e.getID(), e.getActionCommand(), e.getWhen(), e.getModifiers()));
		}
	}

	public void update() {
		updateDelegate(KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner());
	}

	/**
	 * Without this the focus manager and clipboard keep referencing this action and go on updating
	 * it.
	 */
	public void dispose() {
		if (iActionNames.contains(PASTE_ACTION)) {
			Toolkit.getDefaultToolkit().getSystemClipboard().removeFlavorListener(iFlavorListener);
			iFlavorListener = null;
		}
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(iFocusChangeListener);
		if (iDelegate != null) {
			iDelegate.removePropertyChangeListener(iDelegatePropChangeListener);
		}
	}

	private void updateDelegate(Object newFocusOwner) {
		
		Object obj = newFocusOwner;
		Component component;
		
		// Translate from Object to specific Component, or main application window (JFrame / JDialog)
		if (obj instanceof Component) {
			component = (Component) newFocusOwner;
		}
		else {
			// Not a Component
			if (iWindow instanceof JFrame) {
				// Null, when there is no permanent focus owner, and any other non-Component value
				// land here; searching from the root pane can still find actions bound at window
				// level.
				component = ((JFrame) iWindow).getRootPane();
			}
			else if (iWindow instanceof JDialog) {
				component = ((JDialog) iWindow).getRootPane();
			}
			else {
				// Unknown instance
				return;
			}
		}

		boolean bFoundDelegate = false;
		
		// Only the active window should do something
		if (iWindow != null) {
			// A focus change inside another window leaves this action's delegate as it was; with
			// iWindow null the check is skipped.
			Window windowAncestor = SwingUtilities.getWindowAncestor(component);
			if (iWindow != windowAncestor) {
				return;
			} 
		}

		// Walk up the component tree, searching for a delegated action.
		while (!bFoundDelegate && component != null) {
		
			if (component instanceof JComponent) {
				JComponent jc = (JComponent) component;

				// On each component the names are tried in list order, so the nearest component
				// with any match wins, and on that component the earlier name wins. Example: with
				// names [paste, alt], a focused field holding only alt and its panel holding
				// paste, the field's alt action is chosen.
				Iterator i = iActionNames.iterator();
				while (i.hasNext()) {
					String actionName = (String) i.next();

					Action action = jc.getActionMap().get(actionName);
					if (action != null) {
						setDelegate(action, jc);
						bFoundDelegate = true;
						break;
					}
				}
			}
			component = component.getParent();
		}
		
		// Reaching the top of the tree without a match clears the delegate, which disables the
		// action and restores the default text.
		if (!bFoundDelegate) {
			setDelegate(null, null);
		}
	}

	private void setDelegate(Action delegate, JComponent focusOwner) {

		if (iDelegate != null) {
			// Stop listening to the old delegate first so only the current one can change this
			// action's state.
			iDelegate.removePropertyChangeListener(iDelegatePropChangeListener);
		}

		if (delegate != null) {

			// Other actions simply mirror the delegate; for paste this value is overwritten below.
			setEnabled(delegate.isEnabled());
			
			// Paste command needs special behavior: its enabled state
			// depends on the current clipboard content.
			if (iActionNames.contains(PASTE_ACTION)) {
				if (BG_TSystem.MAC_OS_X) {
					// Paste is always enabled on Mac
					setEnabled(true);
				} else {
					boolean bEnabled;
					// The clipboard may not be accessible at this particular moment.
					try {
						// canImport is asked with the flavors now on the clipboard; a component
						// without a TransferHandler cannot paste.
						if (focusOwner != null && focusOwner.getTransferHandler() != null) {
							// canImport function need DataFlavors as argument. Get this data from clipboard
							Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
							DataFlavor[] transferFlavors = clipboard.getAvailableDataFlavors();
							bEnabled = focusOwner.getTransferHandler().canImport(focusOwner, transferFlavors);
						} else {
							bEnabled = false;
						}
						setEnabled(bEnabled);
					} catch(IllegalStateException ise) {
						// Assume paste is available if the clipboard could not be accessed
						setEnabled(true);
					}
				}
			}

			if (!iHideActionText) {
				putValue(Action.NAME, delegate.getValue(Action.NAME));
			}
			// The command key is copied whatever iHideActionText says, so buttons bound to this
			// action send the delegate's command, which actionPerformed passes on.
			putValue(Action.ACTION_COMMAND_KEY, delegate.getValue(Action.ACTION_COMMAND_KEY));

		} else {
			if (iDefaultActionText != null) {
				putValue(Action.NAME, iDefaultActionText);
			}
			setEnabled(false);

			// remove the default action key.
			putValue(Action.ACTION_COMMAND_KEY, null);
		}

		// Fields are assigned before the listener is attached, so a change reported by the new
		// delegate already sees them.
		iDelegate = delegate;
		iFocusOwner = focusOwner;

		if (iDelegate != null) {
			iDelegate.addPropertyChangeListener(iDelegatePropChangeListener);
		}
	}

	private class FocusChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
		
			try {
				if ("permanentFocusOwner".equals(evt.getPropertyName())) {
					Object newFocusOwner = evt.getNewValue();
					updateDelegate(newFocusOwner);
				}
			} catch (Exception e) {
				// Exceptions are printed rather than thrown, so a failure does not propagate into
				// the focus manager's property change dispatch.
				e.printStackTrace();
			}
		}
	}

	private class DelegatePropertyChangeHandler implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent evt) {
			String propUpdate = evt.getPropertyName();
			if (propUpdate.equals("enabled")) {
				// Paste ignores the delegate's enabled changes because its state follows the
				// clipboard.
				if (!iActionNames.contains(PASTE_ACTION)) {
					Boolean b = (Boolean) evt.getNewValue();
					setEnabled(b);
				}
			} else if (propUpdate.equals(Action.NAME)) {
				if (!iHideActionText) {
					putValue(Action.NAME, evt.getNewValue());
				}
			}
		}
	}

	private class FlavorHandler implements FlavorListener {
		public void flavorsChanged(FlavorEvent e) {
			// Each clipboard change starts with a fresh retry count.
			updateEnabledState(0);
		}

		private void updateEnabledState(final int inAttemptCount) {
			try {
				if (iFocusOwner != null && iFocusOwner.getTransferHandler() != null) {
					// canImport function need DataFlavors as argument. Get this data from clipboard
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					DataFlavor[] transferFlavors = clipboard.getAvailableDataFlavors();
					boolean bEnabled = iFocusOwner.getTransferHandler().canImport(iFocusOwner, transferFlavors);
					setEnabled(bEnabled);
				} else {
					setEnabled(false);
				}
			} catch (IllegalStateException e) {
				// The clipboard may be unavailable for a moment, so a one-shot Swing timer retries
				// 100 ms later. Counts 0, 1 and 2 schedule a retry, so at most four reads happen
				// before the failure is printed.
				if (inAttemptCount < 3) {
					Timer timer = new Timer(100, new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							updateEnabledState(inAttemptCount + 1);
						}
					});
					timer.setRepeats(false);
					timer.start();
				}
				else {
					System.out.println("Accessing the clipboard failed for the third time in a row.");
					e.printStackTrace();
				}
			}
		}
	}
}
