package com.ralletor.bg.core.server.ui.components.wizard;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.components.wizard.event.WizardEvent;
import com.ralletor.bg.core.server.ui.components.wizard.event.WizardListener;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

/**
 * A Wizard dialog, this class provides several panels in which you can
 * enter information. The criteria for passing to the next panel is provided
 * by the WizardComponent, so it can be usable for all your wizard needs.
 */
@SuppressWarnings("serial")
public abstract class Wizard extends JDialog
{

	/** The layout aplied to the component panel */
	private CardLayout iLayout;

	/** The panel that holds all the components */
	private JPanel iComponentPanel;

	/** An arraylist containing all the components */
	private ArrayList iComponents;

	/** An arraylist containing all the listeners */
	private ArrayList iWizardListeners;

	/** Back button */
	private BG_TButton iBackButton;

	/** Next button */
	private BG_TButton iNextButton;
	private BG_TButton iCancelButton;

	/** Maps the component titles to their panels */
	private Hashtable iPanels;

	/** The current position in the set of WizardComponents */
	private int iCurrent = 0;

	/**
	 * Registers the localization database before init() translates the applications.caption keys
	 * for the button captions.
	 */
	static
	{
		Loc.addDatabase("applications");
	}

	/**
	 * Creates a new Wizard with the given title.
	 * @param aParent The parent Frame
	 * @param aTitle The title of this wizard
	 */
	public Wizard(Frame aParent, String aTitle)
	{
		super(aParent, aTitle, true);
		// The close box goes through WindowCloseAdapter instead, which clicks the cancel button.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		iPanels = new Hashtable();
		iComponents = new ArrayList();
		iWizardListeners = new ArrayList();
		init();
	}

	public Dimension getPreferredSize()
	{
		// Fixed size regardless of the pages' contents, so pack() uses this value.
		return new Dimension(503, 385);
	}

	/**
	 * Adds the specified WizardComponent to the wizard as an icon panel.
	 * The component is added at the front of the cue; the index is not used.
	 * @param aComponent The WizardComponent to add
	 */
	public void addIconPanel(int aIndex, WizardComponent aComponent)
	{
		aComponent.setWizard(this);
		// Always inserted at the front; aIndex is ignored. The title is the key for both the card
		// and iPanels, so titles must be distinct.
		iComponents.add(0, aComponent);
		WizardIconPanel penal = new WizardIconPanel(aComponent);
		iPanels.put(aComponent.getTitle(), penal);
		iComponentPanel.add(penal, aComponent.getTitle());
	}

	public void addEndPanel(WizardComponent aComponent)
	{
		aComponent.setWizard(this);
		iComponents.add(iComponents.size(), aComponent);
		WizardIconPanel penal = new WizardIconPanel(aComponent);
		iPanels.put(aComponent.getTitle(), penal);
		iComponentPanel.add(penal, aComponent.getTitle());
	}

	/**
	 * Adds the specified WizardComponent to the wizard.
	 * The component is added at the end of the cue.
	 * @param aComponent The WizardComponent to add
	 */
	public void addComponent(WizardComponent aComponent)
	{
		aComponent.setWizard(this);
		iComponents.add(iComponents.size(), aComponent);
		WizardPanel penal = new WizardPanel(aComponent);
		iPanels.put(aComponent.getTitle(), penal);
		iComponentPanel.add(penal, aComponent.getTitle());
	}

	/**
	 * Only the caption changes; the button still calls cancel(). back() on the last page and
	 * next() wrapping restore the Cancel caption.
	 */
	public void SetFinish()
	{
		iCancelButton.setText(Loc.translate("applications.caption.FINISH"));
	}

	public void removeComponent(WizardComponent aComponent)
	{
		aComponent.setWizard(null);
		iComponents.remove(aComponent);
		JPanel f = (JPanel) iPanels.get(aComponent.getTitle());
		iComponentPanel.remove(f);
		iPanels.remove(aComponent.getTitle());
		f = null;
	}

	/**
	 * Adds the given WizardComponent on the given position
	 * in the cue
	 * @param aComponent The Componennt to add
	 * @param aIndex The position in the Cue
	 * @throws Exception Thrown if the index is not a valid index
	 */
	public void addComponent(
		WizardComponent aComponent,
		int aIndex)
		throws Exception
	{
		// An index equal to size() appends. A negative index passes this check, and ArrayList.add
		// then throws IndexOutOfBoundsException.
		if (aIndex <= iComponents.size())
		{
			aComponent.setWizard(this);
			iComponents.add(aIndex, aComponent);
			WizardPanel f = new WizardPanel(aComponent);
			iPanels.put(aComponent.getTitle(), f);
			iComponentPanel.add(f, aComponent.getTitle());
			
		}
		else
		{
			throw new Exception("Not a valid index for the wizardpanel");
		}
	}

	/**
	 * Adds the given WizardListener to this wizard
	 * @param aListener Listener
	 */
	public void addWizardListener(WizardListener aListener)
	{
		iWizardListeners.add(aListener);
	}

	/**
	 * Removes the given WizardListener from this wizard
	 * @param aListener Listener
	 */
	public void removeWizardListener(WizardListener aListener)
	{
		iWizardListeners.remove(aListener);
	}

	/**
	 * Shows the dialog modal.
	 * @deprecated Please use the setVisible(true) method;
	 */
	@Deprecated
	public void showDialog()
	{
		 // Needs at least one component; get() throws on an empty list. -1 as the old page marks
		 // the first show.
		 WizardComponent c = (WizardComponent) iComponents.get(iCurrent);
		 iLayout.show(iComponentPanel, c.getTitle());
		 updateButtons();
		 showCurrent();
		 fireShow(-1, 0);
		 pack();
		 super.show();
	}

	/**
	 * Shows the current wizardcomponent, packs the dialog
	 * and sets its visibility.
	 */
	public void setVisible(boolean process)
	{
		// These steps run for both true and false, so hiding also re-shows the current card and
		// fires a show event.
		WizardComponent c = (WizardComponent) iComponents.get(iCurrent);
		iLayout.show(iComponentPanel, c.getTitle());
		updateButtons();
		showCurrent();
		fireShow(-1, 0);
		pack();
		super.setVisible(process);
	}

	/**
	 * Sets the back button on this wizard enabled
	 * or disabled
	 * @param aValue true to enable the back button
	 */
	public void setBackButtonEnabled(boolean aValue)
	{
		iBackButton.setEnabled(aValue);
	}

	/**
	 * Sets this wizard to the previous
	 * wizardcomponent
	 */
	public void back()
	{
		// Leaving the last page undoes a Finish caption set by SetFinish.
		if (iCurrent == (iComponents.size() - 1))
		{
			iCancelButton.setText(Loc.translate("applications.caption.CANCEL"));
		}
		((
			WizardComponent) iComponents
				.get(iCurrent))
					.hideWizardComponent();
		fireHide();
		// Relies on the back button being disabled on the first page; called at index 0, the get
		// below throws.
		iCurrent--;
		updateButtons();
		WizardComponent c = (WizardComponent) iComponents.get(iCurrent);
		iLayout.show(iComponentPanel, c.getTitle());
		c.showWizardComponent();
		focusComponent(c.getInitialFocus());
		// iCurrent + 1 is the page just left.
		fireShow(iCurrent + 1, iCurrent);
	}

	/**
	 * Returns the current Wizardcomponent
	 * @return The current wizardcomponent
	 */
	public WizardComponent GetCurrentComponent()
	{
		return (WizardComponent) iComponents.get(iCurrent);
	}

	/**
	 * Sets the next button on this wizard enabled
	 * or disabled
	 * @param aValue true to enable the next button
	 */
	public void setNextButtonEnabled(boolean aValue)
	{
		iNextButton.setEnabled(aValue);
		if (aValue)
		{
			// Enter triggers Next only while it is enabled.
			getRootPane().setDefaultButton(iNextButton);
		}
		else
		{
			getRootPane().setDefaultButton(null);
		}
	}

	/**
	 * Sets this wizard to the next
	 * wizardcomponent
	 */
	public void next()
	{
		if (((WizardComponent) iComponents.get(iCurrent)).valid())
		{
			((WizardComponent) iComponents.get(iCurrent))
				.hideWizardComponent();
			// Fired before the index moves, so GetCurrentComponent still returns the page being
			// hidden.
			fireHide();
			if (iCurrent == (iComponents.size() - 1))
			{
				// Next on the last page wraps to the first; fireShow then reports -1 as the old
				// page, the same as the first show.
				iCurrent = 0;
				iCancelButton.setText(Loc.translate("applications.caption.CANCEL"));
			}
			else
			{
				iCurrent++;
			}
			updateButtons();
			WizardComponent c = (WizardComponent) iComponents.get(iCurrent);
			iLayout.show(iComponentPanel, c.getTitle());
			c.showWizardComponent();
			focusComponent(c.getInitialFocus());
			fireShow(iCurrent - 1, iCurrent);
		}
	}

	/**
	 * This method gets called when the finish button
	 * is clicked
	 */
	public abstract void finish();

	/**
	 * This method gets called when the Cancel button is
	 * clicked
	 */
	public abstract void cancel();

	/**
	 * Fires an event to the listeners
	 * informing how the wizard switched pages
	 * If the index param = -1 then it was a begin
	 */
	protected void fireShow(int aOldPage, int aNewPage)
	{
		WizardEvent e = new WizardEvent(this, aOldPage, aNewPage);
		WizardListener l = null;

		ArrayList v;
		//Copy the listener list before notifying
		synchronized (this)
		{
			// Iterating a copy lets listeners add or remove listeners from within show() without a
			// ConcurrentModificationException.
			v = (ArrayList) iWizardListeners.clone();
		}
		Iterator it = v.iterator();
		while (it.hasNext())
		{
			l = (WizardListener) it.next();
			l.show(e);
		}

	}

	/**
	 * Fires an event to the listeners
	 * informing how the wizard switched pages
	 * This is the hide event
	 * The difference with the previous one
	 * is that this event does not have an old page
	 */
	protected void fireHide()
	{
		// Carries -1 for both pages; listeners cannot tell from the event which page is hidden.
		WizardEvent e = new WizardEvent(this, -1, -1);
		WizardListener l = null;
		ArrayList v;
		//Copy the listener list before notifying
		synchronized (this)
		{
			v = (ArrayList) iWizardListeners.clone();
		}
		Iterator it = v.iterator();
		while (it.hasNext())
		{
			l = (WizardListener) it.next();
			l.hide(e);
		}
	}

	/**
	 * If the parameter is not null, the component will be given the
	 * focus.
	 * @param aComponent the component that will get the focus, may be null
	 */
	protected void focusComponent(Component aComponent)
	{
		if (aComponent != null)
		{
			aComponent.requestFocus();
		}
	}

	/**
	 * Updates the status of the buttons on this wizard
	 * and invalidates the component
	 */
	private void updateButtons()
	{
		// Recomputed on every move, so it overrides any earlier setBackButtonEnabled call.
		iBackButton.setEnabled(iCurrent > 0);
		invalidate();
	}

	/**
	 * Calls showWizardComponent on the current wizardcomponent
	 */
	private void showCurrent()
	{
		if (iCurrent < iComponents.size())
			((WizardComponent) iComponents.get(iCurrent))
				.showWizardComponent();
	}

	/**
	 * Method used to initialize this class
	 */
	private void init()
	{
		iLayout = new CardLayout();

		iComponentPanel = new JPanel();
		iComponentPanel.setLayout(iLayout);

		iBackButton = new BG_TButton(Loc.translate("applications.caption.BACK"));
		iBackButton.setEnabled(false);
		iBackButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent aE)
			{
				back();
			}
		});

		iNextButton = new BG_TButton(Loc.translate("applications.caption.NEXT"));
		iNextButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent aE)
			{
				next();
			}
		});

		iCancelButton = new BG_TButton(Loc.translate("applications.caption.CANCEL"));
		iCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent aE)
			{
				cancel();
			}
		});

		this.addWindowListener(new WindowCloseAdapter(iCancelButton));

		// One row with two columns gives Back and Next equal width.
		JPanel lNextBack = new JPanel(new GridLayout(1, 2, 0, 0));
		lNextBack.add(iBackButton);
		lNextBack.add(iNextButton);

		JPanel lCancel = new JPanel(new GridLayout(1, 2, 10, 10));
		lCancel.add(iCancelButton);

		this.getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();
		// Spans both button columns.
		g.gridwidth = 2;
		g.fill = GridBagConstraints.BOTH;
		g.weightx = 1.0d;
		g.weighty = 1.0d;
		this.getContentPane().add(iComponentPanel, g);

		g.gridy = 1;
		g.weighty = 0.0d;
		g.fill = GridBagConstraints.HORIZONTAL;
		this.getContentPane().add(new BG_TSeparator(), g);

		// Back/Next take the spare width but are anchored SOUTHEAST, so they sit against Cancel.
		// The zero right inset leaves only Cancel's 10-pixel left inset between them.
		g.insets = new Insets(10, 10, 10, 0);
		g.gridwidth = 1;
		g.gridy = 2;
		g.fill = GridBagConstraints.NONE;
		g.weightx = 1.0d;
		g.anchor = GridBagConstraints.SOUTHEAST;
		this.getContentPane().add(lNextBack, g);

		g.insets = new Insets(10, 10, 10, 10);
		g.weightx = 0.0d;
		g.gridx = 1;
		this.getContentPane().add(lCancel, g);

	}

	/************************************
	 * 
	 * Window Close Adapter
	 * 
	 */
	private class WindowCloseAdapter extends WindowAdapter
	{
		BG_TButton iCancel;

		WindowCloseAdapter(BG_TButton aCancelButton)
		{
			iCancel = aCancelButton;
		}
		public void windowClosing(WindowEvent aEvent)
		{
			// Closing the window is handled exactly like pressing the button, whatever its
			// caption.
			iCancel.doClick();
		}
	}

}
