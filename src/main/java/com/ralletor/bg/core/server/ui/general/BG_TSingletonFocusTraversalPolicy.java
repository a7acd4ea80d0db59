package com.ralletor.bg.core.server.ui.general;

import java.awt.Component;
import java.awt.Container;
import java.awt.FocusTraversalPolicy;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

/**
 * Focus policy that returns the component in the container that last held permanent focus, or the
 * delegate's default when there is none.
 */
public class BG_TSingletonFocusTraversalPolicy extends FocusTraversalPolicy {

	private Container            mContainer;
	private Component            mComponent;
	private FocusTraversalPolicy mDelegate;

	private AncestorChangeHandler mAncestorChangeHandler;
	private FocusChangeHandler    mFocusChangeHandler;



	/**
	 * BG_TSingletonFocusTraversalPolicy
	 *
	 * @param container The GUI container, on which the policy has to be applied.
	 * @param delegate  The policy, which has to be used, if the GUI container doesn't have
	 *                  a managed component.
	 */
	public BG_TSingletonFocusTraversalPolicy(Container           container,
						 FocusTraversalPolicy delegate)
	{
		mContainer = container;
		mDelegate  = delegate;

		mAncestorChangeHandler = new AncestorChangeHandler();
		mFocusChangeHandler    = new FocusChangeHandler();

		// The container is already in a hierarchy, so tracking starts now. The ancestor listener
		// only reports later changes.
		if (mContainer.getParent() != null) {
			addNotify();
		}

		// Focus tracking follows the ancestor. It is registered on the global focus manager when
		// an ancestor is set and removed when the ancestor becomes null.
		mContainer.addPropertyChangeListener("ancestor", mAncestorChangeHandler);
	}



	/**
	 * @return Because only one component is managed, this method return null.
	 */
	public Component getComponentAfter(Container container, Component component)
	{
		return null;
	}



	/**
	 * @return Because only one component is managed, this method return null.
	 */
	public Component getComponentBefore(Container container, Component component)
	{
		return null;
	}



	/**
	 * @return The managed component. If the managed component is null, the delegate is asked.
	 */
	public Component getDefaultComponent(Container container)
	{
		return getComponent(container);
	}



	/**
	 * @return Returns the managed component.
	 */
	public Component getFirstComponent(Container container)
	{
		return getComponent(container);
	}



	/**
	 * @return Returns the managed component.
	 */
	public Component getLastComponent(Container container)
	{
		return getComponent(container);
	}



	private Component getComponent(Container container)
	{
		// The remembered component is returned only if it can take focus now. Otherwise the
		// delegate is asked for this policy's own container, not the argument.
		if (mComponent != null && mComponent.isVisible() && mComponent.isEnabled() && mComponent.isFocusable()) {
			return mComponent;
		}

		return mDelegate.getDefaultComponent(mContainer);
	}



	private void addNotify()
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", mFocusChangeHandler);
	}



	private void removeNotify()
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener("permanentFocusOwner", mFocusChangeHandler);
	}



	private class FocusChangeHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event)
		{
			// Failures are printed rather than thrown, so focus manager dispatch goes on.
			try {
				Component newValue = (Component) event.getNewValue();

				// Only owners inside the container are remembered. Focus moving elsewhere, or
				// being cleared to null, keeps the last one.
				if (newValue != null && SwingUtilities.isDescendingFrom(newValue, mContainer)) {
					mComponent = newValue;
				}
			}
			catch(Exception exception) {
				exception.printStackTrace();
			}
		}	

	} // class FocusChangeHandler



	private class AncestorChangeHandler implements PropertyChangeListener {

		public void propertyChange(PropertyChangeEvent event)
		{
			Container ancestor = (Container)event.getNewValue();

			if (ancestor != null) {
				addNotify();
			}
			else {
				removeNotify();
			}
		}

	} // class AncestorChangeHandler

}
