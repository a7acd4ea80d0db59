/*
 * Supplies a menu or toolbar action that follows keyboard focus: when the permanent focus owner
 * changes inside its window, it walks up from that component to the first ancestor whose ActionMap
 * holds one of its names. It then forwards execution to that action and mirrors its enabled state,
 * name and command key, with a listener that passes on later changes. For paste, enablement
 * instead follows whether the focused component can import the clipboard's flavors, rechecked
 * whenever those flavors change. dispose removes the global focus and clipboard listeners.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.FlavorEvent;
import java.awt.datatransfer.FlavorListener;
import java.awt.event.ActionEvent;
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
import javax.swing.TransferHandler;

public class BG_TCommandAction extends AbstractAction {

	public static final String		DELETE_ACTION			= "delete";
	public static final String		EDIT_ACTION				= "edit";
	public static final String		UNDO_ACTION				= "undo";
	public static final String		REDO_ACTION				= "redo";
	public static final String		OPEN_PARENT_ACTION		= "openparentworkflow";
	public static final String		SELECT_ALL_ACTION		= "selectall";
	public static final String		DESELECT_ALL_ACTION		= "deselectall";
	/**
	 * Cut, copy and paste names come from TransferHandler's own actions, so they match the
	 * ActionMap keys that standard Swing components register.
	 */
	public static final String		CUT_ACTION				= (String) TransferHandler.getCutAction()
																.getValue(Action.NAME);
	public static final String		COPY_ACTION				= (String) TransferHandler.getCopyAction()
																.getValue(Action.NAME);
	public static final String		PASTE_ACTION			= (String) TransferHandler.getPasteAction()
																.getValue(Action.NAME);

	private ArrayList<String>			iActionNames			= new ArrayList<String>();								// multiple
																															// actions
																															// can
																															// have
																															// their
																															// states
																															// linked
																															// together
	private Window					iWindow;
	private PropertyChangeListener	iFocusChangeListener;
	private PropertyChangeListener	iDelegatePropChangeListener;
	private FlavorListener			iFlavorListener;

	/**
	 * Delegate and the component it was found on; both are null when nothing in the focus chain
	 * handles any name, and the action is then disabled.
	 */
	private Action					iDelegate				= null;
	private JComponent				iFocusOwner				= null;
	/**
	 * When true, the delegate's name is never copied into this action.
	 */
	private boolean					iHideActionText			= false;
	
	public BG_TCommandAction(final String pActionName, final Window pWindow) {
		// Starts disabled with no command key until a focus change finds a delegate.
		setEnabled(false);
		putValue(Action.ACTION_COMMAND_KEY, null);

		iActionNames.add(pActionName);
		iWindow = pWindow;

		iFocusChangeListener = new FocusChangeHandler();
		iDelegatePropChangeListener = new DelegatePropertyChangeHandler();

		if (pActionName.equals(BG_TCommandAction.PASTE_ACTION)) {
			iFlavorListener = new FlavorHandler();
			Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(iFlavorListener);
		}

		// The listener is registered with the current focus manager and stays there until dispose.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(iFocusChangeListener);
	}
	
	public void setWindow(final Window pWindow) {
		iWindow = pWindow;
		
		if (iDelegate == null) { // we've got no
			// delegate, so we need
			// to call the focus
			// owner method now
			
			final PropertyChangeEvent aFocusEvent = new PropertyChangeEvent(this, "permanentFocusOwner", null,
				KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner());
			
			iFocusChangeListener.propertyChange(aFocusEvent);
		}
	}

	public void addAlternateActionName(final String pActionName) {
		// Names are tried in insertion order, so on one component an earlier name wins over a
		// later one.
		iActionNames.add(pActionName);

		if (pActionName.equals(BG_TCommandAction.PASTE_ACTION)) {
			iFlavorListener = new FlavorHandler();
			Toolkit.getDefaultToolkit().getSystemClipboard().addFlavorListener(iFlavorListener);
		}
	}

	public void setHideActionText(final boolean pHideActionText) {
		iHideActionText = pHideActionText;
	}

	public void actionPerformed(final ActionEvent pEvent) {
		if (iDelegate != null) {
			// re-dispatch to the delegate with the focus owner as the event source
			iDelegate.actionPerformed(new ActionEvent(iFocusOwner, pEvent.getID(), pEvent.getActionCommand(), pEvent
				.getWhen(), pEvent.getModifiers()));
		}
	}

	public void dispose() {
		if (iActionNames.contains(BG_TCommandAction.PASTE_ACTION)) {
			Toolkit.getDefaultToolkit().getSystemClipboard().removeFlavorListener(iFlavorListener);
			iFlavorListener = null;
		}

		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(iFocusChangeListener);
		if (iDelegate != null) {
			iDelegate.removePropertyChangeListener(iDelegatePropChangeListener);
		}
	}

	private void setDelegate(final Action pAction, final JComponent pComponent) {
		// The listener leaves the old delegate first, so only the current delegate can change this
		// action's state.
		if (iDelegate != null) {
			iDelegate.removePropertyChangeListener(iDelegatePropChangeListener);
		}

		if (pAction != null) {
			setEnabled(pAction.isEnabled());
			// On Mac OS X paste is always enabled; elsewhere it is enabled only if the focused
			// component's TransferHandler accepts the clipboard's flavors, e.g. a text field while
			// the clipboard holds text.
			if (iActionNames.contains(BG_TCommandAction.PASTE_ACTION)) {
				if (BG_TSystem.MAC_OS_X) {
					setEnabled(true);
				}
				else if ((pComponent != null) && (pComponent.getTransferHandler() != null)
					&& (pComponent.getTransferHandler().canImport(
						pComponent,
						Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors()))) {
					setEnabled(true);
				}
				else {
					setEnabled(false);
				}
			}
			if (!iHideActionText) {
				putValue(Action.NAME, pAction.getValue(Action.NAME));
			}
			putValue(Action.ACTION_COMMAND_KEY, pAction.getValue(Action.ACTION_COMMAND_KEY));
		}
		else {
			setEnabled(false);
			putValue(Action.ACTION_COMMAND_KEY, null);
		}
		iDelegate = pAction;
		iFocusOwner = pComponent;

		if (iDelegate != null) {
			iDelegate.addPropertyChangeListener(iDelegatePropChangeListener);
		}
	}

	private class FlavorHandler implements FlavorListener {

		public void flavorsChanged(final FlavorEvent pFlavorEvent) {
			if (iFocusOwner != null && iFocusOwner.getTransferHandler() != null
				&& iFocusOwner.getTransferHandler().canImport(
					iFocusOwner,
					Toolkit.getDefaultToolkit().getSystemClipboard().getAvailableDataFlavors())) {
				setEnabled(true);
			}
			else {
				setEnabled(false);
			}
		}
	}

	private class FocusChangeHandler implements PropertyChangeListener {

		public void propertyChange(final PropertyChangeEvent pEvent) {
			if ("permanentFocusOwner".equals(pEvent.getPropertyName())) {
				Object aSearchObject = pEvent.getNewValue();
				// A null or non-Component focus owner falls back to the root pane of a JFrame or
				// JDialog window; for any other window the event is ignored.
				if ((aSearchObject == null) || !(aSearchObject instanceof Component)) {
					if (iWindow instanceof JFrame) {
						aSearchObject = ((JFrame) iWindow).getRootPane();
					}
					else if (iWindow instanceof JDialog) {
						aSearchObject = ((JDialog) iWindow).getRootPane();
					}
					else {
						return;
					}
				}

				aSearchObject = (Component) aSearchObject;

				final Window aLocalWindew = SwingUtilities.getWindowAncestor((Component) aSearchObject);
				if ((iWindow != null) && (iWindow != aLocalWindew)) { // if we're not
					// the focus
					// manager for
					// this
					// window,
					// then we
					// won't
					// undo/redo
					// anything
					return;
				}

				boolean aFoundAction = false;
				// The walk climbs the parent chain and stops at the first JComponent that maps one
				// of the names.
				while (!aFoundAction && (aSearchObject != null)) {
					if (aSearchObject instanceof JComponent) {
						for (Iterator it = iActionNames.iterator(); it.hasNext();) {
							final String aActionName = (String) it.next();
							final Action aAction = ((JComponent) aSearchObject).getActionMap().get(aActionName);
							if (aAction != null) {
								setDelegate(aAction, (JComponent) aSearchObject);
								aFoundAction = true;
								break;
							}
						}
					}
					aSearchObject = ((Component) aSearchObject).getParent();
				}

				if (!aFoundAction) {
					setDelegate(null, null);
				}
			}
		}
	}

	private class DelegatePropertyChangeHandler implements PropertyChangeListener {

		public void propertyChange(final PropertyChangeEvent pEvent) {
			final String aPropertyName = pEvent.getPropertyName();

			// The new value of "enabled" is cast to Boolean and mirrored as is.
			if (aPropertyName.equals("enabled")) {
				if (!iActionNames.contains(BG_TCommandAction.PASTE_ACTION)) { // paste enablement
																		// follows the
																		// clipboard
																		// contents instead
					final Boolean aEnabled = (Boolean) pEvent.getNewValue();
					setEnabled(aEnabled.booleanValue());
				}
			}
			else if (aPropertyName.equals(Action.NAME) && !iHideActionText) {
				putValue(Action.NAME, pEvent.getNewValue());
			}
		}
	}
}
