/*
 * Opens a modal predicate editor that creates a new filter or changes an existing one, and stores
 * the result through a default filter provider. The static edit method blocks until the dialog
 * closes and returns the saved filter only when the yes option was chosen. A new filter is named
 * and saved through PL_TFilterSaveDialog. An existing one is written back into the provider's
 * filter table as a copy that carries the original's info. For an existing filter, a Save As
 * button copies it under another name while the dialog stays open.
 */
package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TPredicateEditor;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.predicate.BG_IPredicate;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TComparisonPredicate;
import com.dorviza.core.predicate.BG_TCompoundPredicate;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class PL_TFilterEditDialog extends BG_TOptionDialog
{
	private PL_TDefaultFilterProvider mFilterProvider;
	/**
	 * Null for a new filter; after Save As it points to the filter just saved, so a later yes
	 * rewrites that filter instead.
	 */
	private PL_TFilter mOriginalFilter;
	private BG_TPredicateEditor mPredicateEditor;
	/**
	 * Set only by a yes that succeeds; it stays null if the dialog is cancelled.
	 */
	private PL_TFilter mFilter = null;

	public static PL_TFilter edit(Window parent,
			PL_TDefaultFilterProvider filterProvider, PL_TFilter filter)
	{
		final PL_TFilterEditDialog dlg = new PL_TFilterEditDialog(parent,
				filterProvider, filter);

		// setModal(true) in initialize makes this call block until the dialog closes.
		dlg.setVisible(true);
		return dlg.getOption().equals(BG_TOptionPane.Option.YES) ? dlg
				.getFilter() : null;
	}

	public PL_TFilter getFilter()
	{
		return mFilter;
	}

	@Override
	public Dimension getPreferredSize()
	{
		Dimension preferredSize = super.getPreferredSize();
		// Sets a floor of 800 by 500 pixels; a larger content size is kept.
		preferredSize.width = Math.max(800, preferredSize.width);
		preferredSize.height = Math.max(500, preferredSize.height);
		return preferredSize;
	}

	@Override
	public void yes()
	{
		// With no original, this is a new filter: naming and storing are left to the save dialog,
		// which starts with no name and the current user's ID.
		if (mOriginalFilter == null)
		{
			BG_IPredicate predicate = mPredicateEditor.getPredicate();
			String name = null;
			String userID = UserInfo.Who().GetUserId();
			PL_TFilter finalFilter = PL_TFilterSaveDialog.save(this,
					mFilterProvider, predicate, name, userID, true);

			// A null result from the save dialog leaves this dialog open with the edits kept.
			if (finalFilter == null)
			{
				return;
			}

			mFilter = finalFilter;
		} else
		{
			try
			{
				Hashtable<String, PL_TFilter> filters = mFilterProvider
						.getFilters();

				// Copying the original's info into a new filter leaves the original object
				// unchanged; only the predicate is taken from the editor.
				Hashtable info = new Hashtable(mOriginalFilter
						.getInfo());
				PL_TFilter fn = new PL_TFilter();
				fn.setInfo(info);
				fn.setPredicate(mPredicateEditor.getPredicate());

				// Putting the filter under its ID replaces any entry with that key, and then the
				// whole table is stored.
				filters.put(fn.getID(), fn);
				mFilterProvider.storeFilters(filters);

				mFilter = fn;
			} catch (Exception e)
			{
				// The exception is printed and super.yes() is skipped, so the dialog stays open.
				e.printStackTrace();
				return;
			}
		}
		super.yes();
	}

	public PL_TFilterEditDialog(Window parent,
			PL_TDefaultFilterProvider filterProvider, PL_TFilter filter)
	{
		super(parent);
		initialize(filterProvider, filter);
	}

	private void initialize(final PL_TDefaultFilterProvider filterProvider,
			PL_TFilter original)
	{
		this.mFilterProvider = filterProvider;
		this.mOriginalFilter = original;

		setModal(true);

		if (original != null)
		{
			setTitle(original.getName());
		} else
		{
			setTitle(Loc.translate("p.title.FILTER"));
		}

		this.mPredicateEditor = new BG_TPredicateEditor();
		this.mPredicateEditor.setTopRowBorderPainted(false);
		// Templates and relationships come from the provider, so the editor offers only what the
		// provider defines.
		this.mPredicateEditor.setTemplates(filterProvider.getTemplates());
		this.mPredicateEditor.setRelationships(filterProvider
				.getRelationships());
		this.mPredicateEditor.setAllowEmpty(false);

		if (original != null)
		{
			// An existing filter's predicate is expected to be compound; any other type fails this
			// cast.
			this.mPredicateEditor
					.setPredicate((BG_TCompoundPredicate) original.getPredicate());
		} else
		{
			this.mPredicateEditor
					.setPredicate(createDefaultPredicate(filterProvider));
		}

		this.mPredicateEditor.setVerticalUnitIncrement(this.mPredicateEditor
				.getRowHeight());

		JScrollPane scrollPane = new JScrollPane(this.mPredicateEditor);

		// On macOS the scroll pane gets a thin grey frame; on other systems the editor gets only
		// two pixels of vertical padding.
		if (BG_TSystem.MAC_OS_X)
		{
			scrollPane
					.setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1,
							new Color(190, 190, 190)));
		} else
		{
			this.mPredicateEditor.setBorder(BorderFactory.createEmptyBorder(2,
					0, 2, 0));
		}

		// The viewport takes the dialog background, so the space below the last row matches the
		// dialog.
		scrollPane.getViewport().setBackground(getBackground());
		JPanel panel = new JPanel();
		panel.setLayout(new BG_TPageBoxLayout());
		panel.add(scrollPane, "Horizontal");
		setContent(panel);

		// For a new filter the yes button reads Save; an existing filter gets an extra Save As
		// button instead.
		if (original == null)
		{
			getYesButton().setText(Loc.translate("applications.caption.SAVE"));
		} else
		{
			addActionButton(new BG_TButton(new SaveAsAction()));
		}

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		// use a seven-row editor height as the minimum dialog size, then let the viewport follow the layout
		this.mPredicateEditor.setPreferredScrollableViewportHeight(
				mPredicateEditor.getRowHeight() * 7);
		setMinimumSize(getPreferredSize());
		this.mPredicateEditor.setPreferredScrollableViewportHeight(0);

		pack();

		// A null argument centers the dialog on the screen rather than over the parent.
		setLocationRelativeTo(null);
	}

	private BG_TCompoundPredicate createDefaultPredicate(
			final PL_TDefaultFilterProvider provider)
	{
		// With no templates, or no default rule for the first template's rule class, the editor
		// starts with no predicate; otherwise it starts with one AND group holding a single
		// comparison on the first template's attribute.
		BG_TTemplate[] templates = provider.getTemplates();

		if (templates.length == 0)
		{
			return null;
		}

		BG_TTemplate template = templates[0];

		BG_IRule rule = BG_IRule.createDefaultRule(template.getRuleClass());

		if (rule == null)
		{
			return null;
		}

		return new BG_TCompoundPredicate(BG_TCompoundPredicate.Operator.AND,
				new BG_IPredicate[] { new BG_TComparisonPredicate(template
						.getAttribute(), rule) });
	}


	private class SaveAsAction extends AbstractAction
	{

		public SaveAsAction()
		{
			super(Loc.translate("applications.caption.SAVE_AS"));

		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The save dialog is filled in with the current filter's name and user ID.
			PL_TFilter filter = PL_TFilterSaveDialog.save(
					PL_TFilterEditDialog.this, mFilterProvider, mPredicateEditor
							.getPredicate(),
					mOriginalFilter.getName(),
					mOriginalFilter.getUserID(), true);

			if (null != filter)
			{
				setTitle(filter.getName());

				// The saved filter becomes the original, so the title and any later yes apply to
				// the new copy while the dialog stays open.
				mOriginalFilter = filter;
			}

		}

	}

}
