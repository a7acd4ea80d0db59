package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.ui.general.animation.BG_TInstantTransitionAnimator;
import com.ralletor.bg.core.server.ui.general.animation.BG_TWindowTransitionAnimator;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;

import javax.swing.JDialog;

/**
 * The <code>BG_TDialog</code> class is defined as extension of the javax.swing.JDialog.
 * It could be used to simplify the implementation of dialogs.
 * On Mac OS X the dirty state and the alternate key state are passed to the platform via client properties.
 * On other platforms the dirty state is emulated in the title.
 */
public class BG_TDialog extends JDialog 
{
	// member variables
	private HashMap<String, BG_TCommandAction> mCommandActions;
	private String mTitle;
	private BG_TWindowTransitionAnimator mTransition;
	private KeyEventHandler mKeyEventHandler;
	private TransitionHandler mTransitionHandler;
	private boolean mDirty;
	private Boolean mAlternate = Boolean.FALSE;

	public BG_TDialog()
	{
		super();
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a dialog without a title with the specified owner {@code Dialog} and modality.
	 * 
	 * @param owner The {@code Dialog} from which the dialog is displayed.  
	 * @param modal    specifies whether dialog blocks input to other
	 *                 app windows when shown.
	 */
	public BG_TDialog(Dialog owner, boolean modal)
	{
		super(owner, modal);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a dialog with the specified title, modality, owner {@code Dialog} and graphics configuration.
	 * 
	 * @param owner The {@code Dialog} from which the dialog is displayed.
	 * @param title The {@code String} to display in the dialog's
	 *                 title bar.  
	 * @param modal    specifies whether dialog blocks input to other
	 *                 app windows when shown.
	 * @param graphicsConfiguration the {@code GraphicsConfiguration} of the target screen device
	 */
	public BG_TDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration graphicsConfiguration) 
	{
		super(owner, title, modal, graphicsConfiguration);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mTitle = title;
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a dialog with the specified title, modality and owner {@code Dialog}.
	 * 
	 * @param owner The {@code Dialog} from which the dialog is displayed.
	 * @param title The {@code String} to display in the dialog's
	 *                 title bar.  
	 * @param modal    specifies whether dialog blocks input to other
	 *                 app windows when shown.
	 */
	public BG_TDialog(Dialog owner, String title, boolean modal)
	{
		super(owner, title, modal);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mTitle = title;
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a modeless dialog with the specified title and owner {@code Dialog}.
	 * 
	 * @param owner The {@code Dialog} from which the dialog is displayed.
	 * @param title The {@code String} to display in the dialog's
	 *                 title bar.  
	 */
	public BG_TDialog(Dialog owner, String title)
	{
		super(owner, title);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mTitle = title;
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a modeless dialog without a title with the specified owner {@code Dialog}.
	 * 
	 * @param owner The {@code Dialog} from which the dialog is displayed.
	 */
	public BG_TDialog(Dialog owner)
	{
		super(owner);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a dialog without a title with the specified owner {@code Frame} and modality.
	 * 
	 * @param owner The {@code Frame} from which the dialog is displayed.  
	 * @param modal    specifies whether dialog blocks input to other
	 *                 app windows when shown.
	 */
	public BG_TDialog(Frame owner, boolean modal)
	{
		super(owner, modal);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a dialog with the specified title, modality, owner {@code Frame} and graphics configuration.
	 * 
	 * @param owner The {@code Frame} from which the dialog is displayed.
	 * @param title The {@code String} to display in the dialog's
	 *                 title bar.  
	 * @param modal    specifies whether dialog blocks input to other
	 *                 app windows when shown.
	 * @param graphicsConfiguration the {@code GraphicsConfiguration} of the target screen device
	 */
	public BG_TDialog(Frame owner, String title, boolean modal, GraphicsConfiguration graphicsConfiguration) 
	{
		super(owner, title, modal, graphicsConfiguration);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mTitle = title;
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a dialog with the specified title, modality and owner {@code Frame}.
	 * 
	 * @param owner The {@code Frame} from which the dialog is displayed.
	 * @param title The {@code String} to display in the dialog's
	 *                 title bar.  
	 * @param modal    specifies whether dialog blocks input to other
	 *                 app windows when shown.
	 */
	public BG_TDialog(Frame owner, String title, boolean modal)
	{
		super(owner, title, modal);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mTitle = title;
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a modeless dialog with the specified title and owner {@code Frame}.
	 * 
	 * @param owner The {@code Frame} from which the dialog is displayed.
	 * @param title The {@code String} to display in the dialog's
	 *                 title bar.  
	 */
	public BG_TDialog(Frame owner, String title)
	{
		super(owner, title);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mTitle = title;
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a modeless dialog without a title with the specified owner {@code Frame}.
	 * 
	 * @param owner The {@code Frame} from which the dialog is displayed.
	 */
	public BG_TDialog(Frame owner)
	{
		super(owner);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mTitle = null;
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}
    
	/**
	 * Constructs a dialog without a title with the specified owner {@code Window} and modality type.
	 * 
	 * @param owner The {@code Window} from which the dialog is displayed.  
	 * @param modalityType the modality type of the dialog
	 */
	public BG_TDialog(Window owner, Dialog.ModalityType modalityType)
	{
		super(owner, modalityType);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a dialog with the specified title, modality type, owner {@code Window} and graphics configuration.
	 * 
	 * @param owner The {@code Window} from which the dialog is displayed.  
	 * @param title The {@code String} to display in the dialog's title bar.
	 * @param modalityType the modality type of the dialog
	 * @param graphicsConfiguration the {@code GraphicsConfiguration} of the target screen device
	 */
	public BG_TDialog(Window owner, String title, Dialog.ModalityType modalityType, GraphicsConfiguration graphicsConfiguration) 
	{
		super(owner, title, modalityType, graphicsConfiguration);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mTitle = title;
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a dialog with the specified title, modality type and owner {@code Window}.
	 * 
	 * @param owner The {@code Window} from which the dialog is displayed.  
	 * @param title The {@code String} to display in the dialog's title bar.
	 * @param modalityType the modality type of the dialog
	 */
	public BG_TDialog(Window owner, String title, Dialog.ModalityType modalityType)
	{
		super(owner, title, modalityType);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mTitle = title;
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a modeless dialog with the specified title and owner {@code Window}.
	 * 
	 * @param owner The {@code Window} from which the dialog is displayed.  
	 * @param title The {@code String} to display in the dialog's title bar.
	 */
	public BG_TDialog(Window owner, String title) 
	{
		super(owner, title);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mTitle = title;
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Constructs a modeless dialog without a title with the specified owner {@code Window}.
	 * 
	 * @param owner The {@code Window} from which the dialog is displayed.  
	 */
	public BG_TDialog(Window owner)
	{
		super(owner);
		mCommandActions = new HashMap<String,BG_TCommandAction>();
		mKeyEventHandler = new KeyEventHandler();
		mTransitionHandler = new TransitionHandler();
	}

	/**
	 * Creates one action per key on first request and returns that same instance afterwards. After
	 * dispose() a request creates a fresh action.
	 */
	public BG_TCommandAction getCommandAction(String commandKey)
	{
		BG_TCommandAction commandAction = mCommandActions.get(commandKey);
		if (commandAction == null)
		{
			commandAction = new BG_TCommandAction(commandKey, this);
			mCommandActions.put(commandKey, commandAction);
		}
		
		return commandAction;
	}
	
	/**
	 * If the flag matches the current state, nothing happens and no event fires. Because of that
	 * early return, the old value passed to firePropertyChange is always the opposite of the new
	 * one.
	 */
	public void setDirty(boolean flag)
	{
		boolean tempResult = isDirty(); 
		if (flag ==tempResult)
			return;
		mDirty = flag;
		// On Mac OS X the platform shows the modified state itself. Elsewhere a "*" is appended to
		// the title. With no title (mTitle null) the title becomes just "*".
		if (BG_TSystem.MAC_OS_X)
			getRootPane().putClientProperty("Window.documentModified", flag ? Boolean.TRUE : Boolean.FALSE);
		else
			super.setTitle(BG_TDialog.getDirtyTitle(mTitle, mDirty));
		firePropertyChange("dirty", !mDirty, mDirty);
	}
	
	/**
	 * Off the Mac, mTitle keeps the undecorated title so that setDirty can re-append or drop the
	 * "*". On the Mac, mTitle is not updated here.
	 */
	public void setTitle(String title)
	{
		if (BG_TSystem.MAC_OS_X)
			super.setTitle(title);
		else 
		{
			mTitle = title;
			super.setTitle(BG_TDialog.getDirtyTitle(mTitle, mDirty));
		}
	}
	
	/**
	 * Off the Mac this returns the title without the dirty "*", even when the title bar shows one.
	 */
	public String getTitle()
	{
		if (BG_TSystem.MAC_OS_X)
			return super.getTitle();
		else 
			return mTitle;
	}
	
	public boolean isDirty() 
	{
		return mDirty;
	}
	
	/**
	 * While a transition is running, its snapshot image is drawn at the origin instead of the
	 * dialog's contents. Normal painting is used when the animator has no image yet.
	 */
	public void paint(Graphics g)
	{
		if ((mTransition != null) && mTransition.isRunning())
		{
			BufferedImage image = mTransition.getTransitionImage();
			if (image != null)
				g.drawImage(image, 0, 0, null);
			else
				super.paint(g);
		}
		else
			super.paint(g);
	}
	
	/**
	 * Animates from the dialog's current size to the given size.
	 */
	public void transitionWindow(Dimension size)
	{
		transitionWindow(new BG_TInstantTransitionAnimator(this, getSize(), size));
	}
	
	/**
	 * Any running transition is detached and stopped before the new one starts. Passing null only
	 * cancels the current one.
	 */
	public void transitionWindow(BG_TWindowTransitionAnimator transition)
	{
		if (mTransition != null)
		{
			// The listener is removed before stopping. TransitionHandler clears whatever
			// mTransition holds, so a late event from the old animator must not clear the new one.
			mTransition.removePropertyChangeListener(mTransitionHandler);
			if (mTransition.isRunning())
				mTransition.stop();
			mTransition = null;
		}
		
		mTransition = transition;
		if (mTransition != null)
		{
			mTransition.addPropertyChangeListener(mTransitionHandler);
			mTransition.start(mTransition.getPreferredDuration());
		}
	}
	
	/**
	 * The dispatcher is registered with the application-wide focus manager, so it sees key events
	 * for every window, not only this dialog.
	 */
	public void addNotify()
	{
		super.addNotify();
		
		// update the key event handler
		KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Removing before adding keeps a repeated addNotify from registering the same dispatcher
		// twice.
		manager.removeKeyEventDispatcher(mKeyEventHandler);
		manager.addKeyEventDispatcher(mKeyEventHandler);
	}
	
	/**
	 * Stops any transition and unregisters the global dispatcher, so the focus manager no longer
	 * holds this dialog.
	 */
	public void removeNotify()
	{
		if (mTransition != null)
		{
			mTransition.removePropertyChangeListener(mTransitionHandler);
			if (mTransition.isRunning())
				mTransition.stop();
			mTransition = null;
		}
		
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(mKeyEventHandler);
		super.removeNotify();
	}
	
	/**
	 * Disposes and forgets every command action before the window itself is disposed.
	 */
	public void dispose()
	{
		for (BG_TCommandAction commandAction : mCommandActions.values())
			commandAction.dispose();
		
		mCommandActions.clear();
		
		super.dispose();
	}
	
	/**
	 * The assertion expects dispose() to have emptied the map already. The loop below still
	 * disposes leftovers when assertions are disabled.
	 */
	protected void finalize() throws Throwable
	{
		assert mCommandActions.isEmpty();
		
		for (BG_TCommandAction commandAction : mCommandActions.values())
			commandAction.dispose();
		
		mCommandActions.clear();
		
		super.finalize();
	}
	
	private static String getDirtyTitle(String title, boolean dirty)
	{
		if (dirty)
			return (title == null) ? "*" : (title + "*");
		else
			return title;
	}
	
	/**
	 * When an animator reports running=false, it is detached and dropped, so paint() falls back to
	 * normal painting.
	 */
	private class TransitionHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			if ("running".equals(e.getPropertyName()) && Boolean.FALSE.equals(e.getNewValue()))
			{
				mTransition.removePropertyChangeListener(mTransitionHandler);
				mTransition = null;
			}
		}
	}
	
	/**
	 * Mirrors the Alt key state into the "Window.alternate" client property, updating it only on
	 * change.
	 */
	private class KeyEventHandler implements KeyEventDispatcher
	{
		public boolean dispatchKeyEvent(KeyEvent e)
		{
			// One operand is a primitive boolean, so mAlternate is unboxed and compared by value.
			// It must therefore never be set to null.
			if (mAlternate != e.isAltDown())
			{
				getRootPane().putClientProperty("Window.alternate", e.isAltDown());
				mAlternate = e.isAltDown();
			}
			
			// Returning false lets the event continue to its normal target.
			return false;
		}
	}
	
}
