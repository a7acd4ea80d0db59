/*
 * Wraps a Swing Action and forwards every action event to it. When a delegate is assigned, the
 * adapter copies the delegate's keys, then mirrors later property changes through a listener on
 * the delegate. The enabled state follows the delegate only when the default menu bar flag is set;
 * otherwise the adapter is set disabled. When bringing to front is requested, a hidden frame is
 * made visible before the delegate runs.
 */
package com.ralletor.bg.core.server.ui.pilot2;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class PL_TActionAdapter extends AbstractAction {
	
	//Constructors
	
	public PL_TActionAdapter(Action aDelegate, boolean aEnableInDefaultMenuBar, boolean aBringFrameToFront) {
		super();
		
		iEnableInDefaultMenuBar= aEnableInDefaultMenuBar;
		iBringFrameToFront= aBringFrameToFront;
		// Both flags must be assigned before this call, because setDelegate reads
		// iEnableInDefaultMenuBar when it copies the enabled state.
		setDelegate(aDelegate);
	}

	//Operations
	
	public void setDelegate(Action aDelegate) {
		// Detaching from the old delegate stops its later property changes from overwriting values
		// copied from the new one.
		if (iDelegate != null) {
			iDelegate.removePropertyChangeListener(iDelegatePropertyChangeHandler);
		}
			
		iDelegate= aDelegate;
		
		if (iDelegate != null) {
			setEnabled(iEnableInDefaultMenuBar ? iDelegate.isEnabled() : false);
			putValue(AbstractAction.ACCELERATOR_KEY, iDelegate.getValue(AbstractAction.ACCELERATOR_KEY));
			putValue(AbstractAction.ACTION_COMMAND_KEY, iDelegate.getValue(AbstractAction.ACTION_COMMAND_KEY));
			putValue(AbstractAction.DEFAULT, iDelegate.getValue(AbstractAction.DEFAULT));
			// These string keys have the same values as Action's DISPLAYED_MNEMONIC_INDEX_KEY,
			// LARGE_ICON_KEY and SELECTED_KEY constants.
			putValue("SwingDisplayedMnemonicIndexKey", iDelegate.getValue("SwingDisplayedMnemonicIndexKey"));
			putValue("SwingLargeIconKey", iDelegate.getValue("SwingLargeIconKey"));
			putValue(AbstractAction.LONG_DESCRIPTION, iDelegate.getValue(AbstractAction.LONG_DESCRIPTION));
			putValue(AbstractAction.MNEMONIC_KEY, iDelegate.getValue(AbstractAction.MNEMONIC_KEY));
			putValue(AbstractAction.NAME, iDelegate.getValue(AbstractAction.NAME));
			putValue("SwingSelectedKey", iDelegate.getValue("SwingSelectedKey"));
			putValue(AbstractAction.SHORT_DESCRIPTION, iDelegate.getValue(AbstractAction.SHORT_DESCRIPTION));
			putValue(AbstractAction.SMALL_ICON, iDelegate.getValue(AbstractAction.SMALL_ICON));
		}
		else {
			// Only the enabled state and the command key are reset here; any other values copied
			// from a previous delegate are kept.
			setEnabled(false);
			putValue(AbstractAction.ACTION_COMMAND_KEY, null);
		}
			
		if (iDelegate != null) {
			iDelegate.addPropertyChangeListener(iDelegatePropertyChangeHandler);
		}
	}
	
	public void setFrame(PL_TFrame aFrame) {
		iFrame= aFrame;
	}
	
	@Override
	public void actionPerformed(ActionEvent aActionEvent) {
		// When iBringFrameToFront is true, setFrame must have been called before any event
		// arrives.
		if (iBringFrameToFront && !iFrame.isVisible()) {
			iFrame.setVisible(true);
		}
		// A delegate must be set when an event arrives, since this call is not guarded.
		iDelegate.actionPerformed(aActionEvent);
	}
	
	//Fields
	
	private Action iDelegate;
	/**
	 * A single handler instance is kept so that setDelegate can remove exactly the listener it
	 * added.
	 */
	private DelegatePropertyChangeHandler iDelegatePropertyChangeHandler= new DelegatePropertyChangeHandler();
	private boolean iEnableInDefaultMenuBar;
	
	private boolean iBringFrameToFront;
	private PL_TFrame iFrame;
	
	//Classes
	
	private class DelegatePropertyChangeHandler implements PropertyChangeListener  {
		@Override
		public void propertyChange(PropertyChangeEvent aPropertyChangeEvent) {
			String lPropertyName= aPropertyChangeEvent.getPropertyName();
			
			// the enabled state is only mirrored when enabled in the default menu bar
			if (!"enabled".equals(lPropertyName) || iEnableInDefaultMenuBar) {
				putValue(lPropertyName, aPropertyChangeEvent.getNewValue());
			}
		}
	}

} //PL_TActionAdapter
