/*
 * A Swing panel that stacks a header row (title, optional scope editor, action buttons and a
 * lazily created busy throbber) above an optional predicate editor. It also merges three predicate
 * sources into one AND compound predicate. Calling setImplicitPredicate, or any "predicate"
 * property change from the attached scope editor or predicate editor, runs updatePredicate. That
 * method flattens top-level AND compounds, joins the pieces and fires a "predicate" change on this
 * bar. Editors must be attached through their setters, which add and remove the shared listener in
 * pairs. The add and remove button handlers both require a predicate editor to be set.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TRoundRectButton;
import com.ralletor.bg.core.server.ui.general.BG_TRoundRectCircularButton;
import com.ralletor.bg.core.server.ui.general.BG_TSquareGradientButton;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TThrobber;
import com.ralletor.bg.core.server.ui.general.borders.BG_TGradientBorder;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class BG_TScopeBar extends JPanel
{
	static
	{
		// Runs once when the class loads, before any instance translates its "predicate.*" labels.
		Loc.addDatabase("predicate");
	}

	/*-[ INSTANCE MEMBERS ]--------------------------------------------------*/

	private boolean mHeaderToggleAddRemoveButton = false;
	private Header mHeader = new Header();
	/**
	 * Painted behind the header on macOS only. When it is null, a new BG_TGradientBorder is used
	 * in its place.
	 */
	private Border mHeaderBackgroundPaint;
	private BG_TScopeEditor mScopeEditor;
	private BG_TPredicateEditor mPredicateEditor;
	/**
	 * Always placed first in the combined predicate built by updatePredicate.
	 */
	private BG_IPredicate mImplicitPredicate;
	/**
	 * Cached result of updatePredicate. It is null when the implicit, scope and editor predicates
	 * are all null, and it is never recomputed anywhere else.
	 */
	private BG_IPredicate mPredicate;
	/**
	 * One shared instance, so removePropertyChangeListener is handed the same reference that was
	 * registered on either editor.
	 */
	private PredicateChangeHandler mPredicateChangeHandler = new PredicateChangeHandler();

	/*-[ CLASS METHODS ]-----------------------------------------------------*/

	public BG_TScopeBar()
	{
		// Vertical stacking: the header comes first, and a predicate editor set later is appended
		// below it.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		add(mHeader);
		// Picks a 1-pixel bottom separator whose colour depends on the macOS release group and on
		// Quartz rendering. Other platforms get the theme title border plus 3 pixels of bottom
		// padding.
		if (BG_TSystem.MAC_OS_X)
		{
			if (!(BG_TSystem.TIGER || BG_TSystem.LEOPARD || BG_TSystem.SNOW_LEOPARD || BG_TSystem.LION || BG_TSystem.MOUNTAIN_LION || BG_TSystem.MAVERICKS))
			{
				if (BG_TSystem.YOSEMITE || BG_TSystem.EL_CAPITAN || BG_TSystem.SIERRA || BG_TSystem.HIGH_SIERRA || BG_TSystem.MOJAVE || BG_TSystem.CATALINA)
				{
					setBorder(new MatteBorder(0,0,1,0,BG_TSystem.QUARTZ_RENDERING ? Color.decode("#b9b9b9") : Color.decode("#c5c5c5") ));
				} else
					setBorder(new MatteBorder(0,0,1,0,new Color(230,230,230) ));
			} else
			{
				setBorder(new MatteBorder(0,0,1,0,BG_TSystem.QUARTZ_RENDERING ? Color.decode("#8b8b8b") : Color.decode("#9d9d9d") ));
			}
		} else
		{
			setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(),new EmptyBorder(0,0,3,0)));
		}
		// Both handlers dereference mPredicateEditor, so clicking these buttons requires
		// setPredicateEditor to have been given a non-null editor.
		mHeader.getAddPredicateButton().addActionListener(new AddPredicateHandler());
		mHeader.getRemovePredicateButton().addActionListener(new RemovePredicateHandler());
	}

	/*-[ INSTANCE METHODS ]--------------------------------------------------*/

	public void setHeaderInsets(Insets pInsets)
	{
		mHeader.setHeaderInsets(pInsets);
	}

	public void setBusy(boolean pIsBusy)
	{
		mHeader.setBusy(pIsBusy);
	}

	/**
	 * For example, "Mail" gives "Mail | " followed by the translated search label, while null or
	 * "" gives only the translated label.
	 */
	public void setHeaderTitle(String pLabel)
	{
		String title;

		if ((pLabel == null) || pLabel.isEmpty())
		{
			title = Loc.translate("predicate.label.SEARCH");
		} else
		{
			title = pLabel + " | " + Loc.translate("predicate.label.SEARCH");
		}

		mHeader.setTitle(title);
	}

	/**
	 * Re-applies the current insets so the header border is rebuilt. On macOS the new paint only
	 * takes effect through Header.setHeaderInsets.
	 */
	public void setHeaderBackgroundPaint(Border pPaint)
	{
		mHeaderBackgroundPaint = pPaint;
		setHeaderInsets(getHeaderInsets());
	}

	/**
	 * Moves the listener from the old editor to the new one and swaps it into the header
	 * container. mPredicate is not recomputed here; it changes on the next predicate event or
	 * setImplicitPredicate call.
	 */
	public void setScopeEditor(BG_TScopeEditor pScopeEditor)
	{
		if (mScopeEditor != null)
		{
			mScopeEditor.removePropertyChangeListener("predicate",mPredicateChangeHandler);
		}

		if (pScopeEditor != null)
		{
			pScopeEditor.addPropertyChangeListener("predicate",mPredicateChangeHandler);
		}

		mHeader.setScopeEditor(pScopeEditor);
		mScopeEditor = pScopeEditor;
	}

	public void addHeaderComponent(JComponent pComponent)
	{
		mHeader.addComponent(pComponent);
	}

	public void setPredicateEditor(BG_TPredicateEditor pPredicateEditor)
	{
		// Returning early on the same editor keeps the listener from being registered twice and
		// the component from being added twice.
		if (mPredicateEditor == pPredicateEditor)
			return;

		if (mPredicateEditor != null)
		{
			remove(mPredicateEditor);
			mPredicateEditor.removePropertyChangeListener("predicate",mPredicateChangeHandler);
		}

		if (pPredicateEditor != null)
		{
			pPredicateEditor.addPropertyChangeListener("predicate",mPredicateChangeHandler);
			add(pPredicateEditor);
			// The add button is shown whenever an editor is attached. Setting a null editor does
			// not hide it again.
			mHeader.getAddPredicateButton().setVisible(true);
		}

		mPredicateEditor = pPredicateEditor;
	}

	/**
	 * Recomputes the combined predicate at once and fires a "predicate" change if the result
	 * differs.
	 */
	public void setImplicitPredicate(BG_IPredicate pPredicate)
	{
		mImplicitPredicate = pPredicate;
		updatePredicate();
	}

	public JButton getApplyButton()
	{
		return (mHeader.getApplyButton());
	}

	public JButton getCancelButton()
	{
		return (mHeader.getCancelButton());
	}

	public JButton getToggleSearchCriteriaButton()
	{
		return (mHeader.getToggleSearchCriteriaButton());
	}

	public JButton getLoadButton()
	{
		return (mHeader.getLoadButton());
	}

	public JButton getSaveButton()
	{
		return (mHeader.getSaveButton());
	}

	public JButton getAddPredicateButton()
	{
		return (mHeader.getAddPredicateButton());
	}

	public JButton getRemovePredicateButton()
	{
		return (mHeader.getRemovePredicateButton());
	}

	public BG_IPredicate getPredicate()
	{
		return (mPredicate);
	}

	public Insets getHeaderInsets()
	{
		return (mHeader.getHeaderInsets());
	}

	public BG_TScopeEditor getScopeEditor()
	{
		return (mScopeEditor);
	}

	public BG_TPredicateEditor getPredicateEditor()
	{
		return (mPredicateEditor);
	}

	public BG_IPredicate getImplicitPredicate()
	{
		return (mImplicitPredicate);
	}

	public boolean isBusy()
	{
		return (mHeader.isBusy());
	}

	/*-[ PRIVATE METHODS ]---------------------------------------------------*/

	private void updatePredicate()
	{
		// Sources are joined in the order implicit, scope editor, predicate editor. For example,
		// implicit A, scope AND(B,C) and editor OR(D,E) give AND(A,B,C,OR(D,E)); three nulls give
		// null.
		BG_IPredicate oldPredicate = mPredicate;
		List<BG_IPredicate> predicates = new ArrayList<BG_IPredicate>();

		addPredicates(predicates,mImplicitPredicate);
		addPredicates(predicates,(mScopeEditor != null) ? mScopeEditor.getPredicate() : null);
		addPredicates(predicates,(mPredicateEditor != null) ? mPredicateEditor.getPredicate() : null);

		if (predicates.isEmpty())
		{
			mPredicate = null;
		} else
		{
			BG_IPredicate[] array = new BG_IPredicate[predicates.size()];

			predicates.toArray(array);
			mPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND, array);
		}

		// Component.firePropertyChange sends nothing when both values are null or equal.
		firePropertyChange("predicate",oldPredicate,mPredicate);
	}

	/**
	 * Null sources are skipped. An AND compound contributes its direct children, so only one level
	 * is flattened; any other predicate, including an OR compound, is added whole.
	 */
	private void addPredicates(List<BG_IPredicate> pPredicates, BG_IPredicate pPredicate)
	{
		if (pPredicate == null)
			return;

		if ((pPredicate instanceof BG_TCompoundPredicate) && ((BG_TCompoundPredicate)pPredicate).getOperator().equals(BG_TCompoundPredicate.Operator.AND))
		{
			pPredicates.addAll(Arrays.asList(((BG_TCompoundPredicate)pPredicate).getPredicates()));
		} else
		{
			pPredicates.add(pPredicate);
		}

	}

    /*-[ NESTED CLASSES ]----------------------------------------------------*/

	private class Header extends JPanel
	{
		/**
		 * Created on the first setBusy call and placed in the WEST region of the header.
		 */
		private JComponent mProgressBar;
		private JLabel mTitle;
		/**
		 * Holds at most one scope editor, because setScopeEditor empties it first.
		 */
		private JPanel mScopeEditorContainer;
		private JButton mApplyButton;
		private JButton mCancelButton;
		private JButton mToggleSearchCriteriaButton;
		private JButton mLoadButton;
		private JButton mSaveButton;
		private JButton mAddPredicateButton;
		private JButton mRemovePredicateButton;
		/**
		 * Holds the caller's insets as given, not the macOS copy with the extra left padding.
		 */
		private Insets mHeaderInsets;
		private BG_TLineBox mButtonsContainer;

	    private AlternateStateHandler mAlternateStateHandler = new AlternateStateHandler();

		public Header()
		{
			super();

			mScopeEditorContainer = new BG_TLineBox();
			mScopeEditorContainer.setBorder(new EmptyBorder(0,7,0,0));

			// Apply, toggle, load and save start hidden while cancel starts visible; callers
			// change this through the getters.
			mApplyButton = new BG_TRoundRectButton(Loc.translate("predicate.scopebutton.APPLY"));
			mApplyButton.setVisible(false);
			mCancelButton = new BG_TRoundRectButton(Loc.translate("predicate.scopebutton.CANCEL"));
			mToggleSearchCriteriaButton = new BG_TRoundRectButton("");
			mToggleSearchCriteriaButton.setVisible(false);
			mLoadButton = new BG_TRoundRectButton(Loc.translate("predicate.scopebutton.LOAD"));
			mLoadButton.setVisible(false);
			mSaveButton = new BG_TRoundRectButton(Loc.translate("predicate.scopebutton.SAVE"));
			mSaveButton.setVisible(false);

			// Uses circular round-rect icon buttons on macOS and square gradient buttons
			// elsewhere.
			if (BG_TSystem.MAC_OS_X)
			{
				mAddPredicateButton = new BG_TRoundRectCircularButton(BG_TImageIcon.LoadImageFor("mac_plus"));
			} else
			{
				mAddPredicateButton = new BG_TSquareGradientButton(BG_TImageIcon.LoadImageFor("scope_button_add"));
			}

			mAddPredicateButton.setVisible(false);
			// The Alt modifier text is passed as a tooltip argument, matching the alternate-window
			// behaviour of AddPredicateHandler.
			mAddPredicateButton.setToolTipText(Loc.translate("predicate.tooltip.ADD_PREDICATE",InputEvent.getModifiersExText(InputEvent.ALT_DOWN_MASK)));

			if (BG_TSystem.MAC_OS_X)
			{
				mRemovePredicateButton = new BG_TRoundRectCircularButton(BG_TImageIcon.LoadImageFor("mac_min"));
			} else
			{
				mRemovePredicateButton = new BG_TSquareGradientButton(BG_TImageIcon.LoadImageFor("scope_button_remove"));
			}

			mRemovePredicateButton.setVisible(false);
			mRemovePredicateButton.setToolTipText(Loc.translate("predicate.tooltip.REMOVE_ALL_PREDICATES"));
			mTitle = new JLabel(Loc.translate("predicate.label.SEARCH"));
			if (BG_TTheme.WINDOWS_7)
			{
				// Color(int) ignores the alpha byte of getRGB, so the label colour is always
				// opaque.
				Color LabelColor = new Color(UIManager.getColor("textInactiveText").getRGB());
				mTitle.setForeground(LabelColor);
			}
			// Buttons are laid out in a row on macOS and stacked vertically on other platforms.
			mButtonsContainer = new BG_TLineBox(BG_TSystem.MAC_OS_X ? BoxLayout.X_AXIS : BoxLayout.PAGE_AXIS);
			mButtonsContainer.add(mToggleSearchCriteriaButton);
			mButtonsContainer.add(mApplyButton);
			mButtonsContainer.add(mCancelButton);
			mButtonsContainer.add(mLoadButton);
			mButtonsContainer.add(mSaveButton);
			mButtonsContainer.add(mRemovePredicateButton);
			mButtonsContainer.add(mAddPredicateButton);

			BG_TLineBox lineBox = new BG_TLineBox();
			lineBox.add(mTitle,"None");
			lineBox.add(mScopeEditorContainer,"Horizontal");
			lineBox.add(mButtonsContainer,"None");

			setLayout(new BorderLayout());
			add(lineBox,BorderLayout.CENTER);

			if (BG_TSystem.MAC_OS_X)
			{
				mTitle.setForeground(new Color(0x5c,0x5c,0x5c));
			} else
			{
				setOpaque(false);
			}

			// A null argument takes the default-insets branch, giving (0,5,0,5).
			setHeaderInsets(null);
		}

		public void setHeaderInsets(Insets pInsets)
		{
			if (pInsets == null)
			{
				// Recurses once with a non-null value, so mHeaderInsets is set on that second
				// pass.
				setHeaderInsets(new Insets(0,5,0,5));
			} else
			{
				if (BG_TSystem.MAC_OS_X)
				{
					// The insets are cloned so the caller's object is not changed. For example,
					// (0,5,0,5) yields a border of (0,10,0,5) while getHeaderInsets still returns
					// (0,5,0,5).
					Insets insets = (Insets)pInsets.clone();

					insets.left += 5;

					Border backgroundPaint = mHeaderBackgroundPaint;

					if (backgroundPaint == null)
						backgroundPaint = new BG_TGradientBorder();

					setBorder(new CompoundBorder(backgroundPaint,new EmptyBorder(insets)));
				} else
				{
					setBorder(new EmptyBorder(pInsets));
				}

				mHeaderInsets = pInsets;
			}
		}

		public void setBusy(boolean pIsBusy)
		{
			// The throbber panel is built only once, even if the first call is setBusy(false);
			// later calls only toggle its visibility.
			if (mProgressBar == null)
			{
				JPanel panel;

				// Glue above and below the throbber centres it vertically.
				mProgressBar = panel = new JPanel();
				panel.setOpaque(false);
				panel.setBorder(new EmptyBorder(0,0,1,5));
				panel.setLayout(new BoxLayout(panel,BoxLayout.PAGE_AXIS));
				panel.add(Box.createGlue());
				panel.add(new BG_TThrobber());
				panel.add(Box.createGlue());
				add(panel,BorderLayout.WEST);
			}

			mProgressBar.setVisible(pIsBusy);
		}

		public void setTitle(String pTitle)
		{
			mTitle.setText(pTitle);
		}

		public void setScopeEditor(BG_TScopeEditor pEditor)
		{
			mScopeEditorContainer.removeAll();

			if (pEditor != null)
			{
				mScopeEditorContainer.add(pEditor);
			}

			// Re-lays out the header after the container contents change.
			validate();
		}

		public void addComponent(JComponent pComponent)
		{
			// Index 0 puts custom components before the built-in buttons.
			mButtonsContainer.add(pComponent,0);
		}

		public Insets getHeaderInsets()
		{
			return (mHeaderInsets);
		}

		public JButton getApplyButton()
		{
			return (mApplyButton);
		}

		public JButton getCancelButton()
		{
			return (mCancelButton);
		}

		public JButton getToggleSearchCriteriaButton()
		{
			return (mToggleSearchCriteriaButton);
		}

		public JButton getLoadButton()
		{
			return (mLoadButton);
		}

		public JButton getSaveButton()
		{
			return (mSaveButton);
		}

		public JButton getAddPredicateButton()
		{
			return (mAddPredicateButton);
		}

		public JButton getRemovePredicateButton()
		{
			return (mRemovePredicateButton);
		}

		public boolean isBusy()
		{
			// Returns false before the first setBusy call, because the throbber panel does not
			// exist yet.
			if ((mProgressBar != null) && mProgressBar.isVisible())
				return (true);
			
			return (false);
		}

		@Override
		public void addNotify()
		{
			// The root pane is looked up after super.addNotify. The icon is first synced with the
			// current "Window.alternate" value, and only then is the listener attached for later
			// changes.
			super.addNotify();

			if (Boolean.TRUE.equals(getRootPane().getClientProperty("Window.alternate")))
				mAddPredicateButton.setIcon(BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X ? "mac_alt_plus" : "scope_button_alt_add"));
			else
				mAddPredicateButton.setIcon(BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X ? "mac_plus" : "scope_button_add"));

			getRootPane().addPropertyChangeListener("Window.alternate",mAlternateStateHandler);
		}

		@Override
		public void removeNotify()
		{
			// Detaching before super.removeNotify keeps repeated add and remove cycles from
			// stacking listeners on the root pane.
			getRootPane().removePropertyChangeListener("Window.alternate",mAlternateStateHandler);

			super.removeNotify();
	    }

	    /*-[ NESTED CLASSES ]------------------------------------------------*/

	    private class AlternateStateHandler implements PropertyChangeListener
	    {
			public void propertyChange(PropertyChangeEvent pEvent)
			{
				// Any new value other than Boolean.TRUE, including null, restores the normal plus
				// icon.
				if (Boolean.TRUE.equals(pEvent.getNewValue()))
					mAddPredicateButton.setIcon(BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X ? "mac_alt_plus" : "scope_button_alt_add"));
				else
					mAddPredicateButton.setIcon(BG_TImageIcon.LoadImageFor(BG_TSystem.MAC_OS_X ? "mac_plus" : "scope_button_add"));
			}
	    }
	}

	private class RemovePredicateHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent pEvent)
		{
			// Clears only the editor's predicate. The implicit and scope predicates still feed
			// updatePredicate.
			mPredicateEditor.setPredicate(null);
		}
	}

	private class AddPredicateHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent pEvent)
		{
			// Uses the first template only. Nothing happens when there are no templates or when
			// createDefaultRule returns null.
			BG_TTemplate[] templates = mPredicateEditor.getTemplates();

			if (templates.length > 0)
			{
				BG_TTemplate template = templates[0];
				BG_IRule newRule = BG_IRule.createDefaultRule(template.getRuleClass());

				if (newRule != null)
				{
					BG_IPredicate newPredicate = null;

					// In the alternate window state, the new comparison is wrapped in a
					// one-element OR compound so the editor starts an OR group.
					if (Boolean.TRUE.equals(getRootPane().getClientProperty("Window.alternate")))
						newPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.OR,new BG_IPredicate[]{new BG_TComparisonPredicate(template.getAttribute(),newRule)});
					else
						newPredicate = new BG_TComparisonPredicate(template.getAttribute(),newRule);

					BG_IPredicate oldPredicate = mPredicateEditor.getPredicate();
					BG_IPredicate compoundPredicate;

					// A new predicate is prepended to an existing compound through withPredicates,
					// which keeps that compound's operator. Otherwise a fresh one-element AND is
					// created, and any non-compound predicate the editor held is not carried over.
					if (oldPredicate instanceof BG_TCompoundPredicate)
					{
						List<BG_IPredicate> predicates = new ArrayList<BG_IPredicate>(Arrays.asList(((BG_TCompoundPredicate)oldPredicate).getPredicates()));

						predicates.add(0,newPredicate);
						compoundPredicate = ((BG_TCompoundPredicate)oldPredicate).withPredicates(predicates.toArray(new BG_IPredicate[predicates.size()]));
					} else
					{
						compoundPredicate = new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,new BG_IPredicate[]{newPredicate});
					}

					mPredicateEditor.setPredicate(compoundPredicate);

					// When the toggle flag is on, the header swaps to showing remove instead of
					// add once a predicate exists.
					if (mHeaderToggleAddRemoveButton)
					{
						mHeader.getAddPredicateButton().setVisible(false);
						mHeader.getRemovePredicateButton().setVisible(true);
					}

					// Invalidating the editor and validating its window lays out the rows added by
					// setPredicate.
					mPredicateEditor.invalidate();
					SwingUtilities.getWindowAncestor(mPredicateEditor).validate();
				}
			}
		}
	}

	private class PredicateChangeHandler implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent pEvent)
		{
			// The add/remove swap applies only when the toggle flag is on and the event comes from
			// the predicate editor. The recompute below runs for every event from either editor.
			if (mHeaderToggleAddRemoveButton && (pEvent.getSource() == mPredicateEditor))
			{
				if (mPredicateEditor.getPredicate() == null)
				{
					mHeader.getAddPredicateButton().setVisible(true);
					mHeader.getRemovePredicateButton().setVisible(false);
				} else
				{
					mHeader.getAddPredicateButton().setVisible(false);
					mHeader.getRemovePredicateButton().setVisible(true);
				}
			}

			updatePredicate();
		}
	}
}
