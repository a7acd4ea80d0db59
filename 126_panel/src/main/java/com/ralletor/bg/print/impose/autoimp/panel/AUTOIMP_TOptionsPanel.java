/*
 * Builds the Swing options panel for the automatic imposition task: a template chooser, a
 * paper-size group, a finished-page (trim) size group and two check boxes, all created against the
 * single AUTOIMP_TOptionsModel made in the constructor and each given an option key. update()
 * refreshes every control and then calls checkOptions, which enables each size field only when its
 * paired check box or combo asks for a user-entered value. The nested TemplateChooser writes the
 * chosen file's URL into the "Template" option and can be published as a public parameter whose
 * editor works on its own separate simple options model.
 */
package com.ralletor.bg.print.impose.autoimp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ui.GenChooser.FileResource;
import com.ralletor.bg.core.server.ui.GenChooser.IResource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TDistance;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.print.impose.tgc.IMP_TGroup;
import com.ralletor.bg.print.impose.tgc.IMP_TTemplateChooser;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * This is the default panel for the auto imposition module
 *
 */
public class AUTOIMP_TOptionsPanel extends TGF_TAbstractOptionsPanel {
	public AUTOIMP_TOptionsPanel() {
		// The model is created here and reached later only through getModel(); the option keys
		// used below must match those that AUTOIMP_TOptionsModel fills with defaults.
		super(new AUTOIMP_TOptionsModel());
		// These localization databases are added before build() runs, because build() translates
		// "tgc." and "autoimp." caption keys.
		Loc.addDatabase("tgc");
		Loc.addDatabase("imptgc");
		Loc.addDatabase("autoimp");

		setLayout(new java.awt.BorderLayout());
		// An 8-pixel empty margin sits inside the raised bevel.
		setBorder(BorderFactory.createCompoundBorder(BorderFactory
				.createRaisedBevelBorder(), BorderFactory.createEmptyBorder(8,
				8, 8, 8)));

		// Placed NORTH so the content keeps its preferred height instead of stretching with the
		// panel.
		add(BorderLayout.NORTH, build());
	}

	/*
	 * build global component inside the panel
	 */
	private JPanel build() {
		// The template group, the size groups and the check boxes stack north, center and south,
		// with 6-pixel gaps.
		JPanel panel = new JPanel(new BorderLayout(6, 6));
		panel.add(BorderLayout.NORTH, iTemplateGroup = buildTemplateGroup());
		panel.add(BorderLayout.CENTER, buildPaperTrimPanel());
		JPanel addblanksPanel = new JPanel(new BorderLayout());
		String capt = Loc.translate("autoimp.caption.AddBlanks");
		// Both check boxes are bound by key; the caption key and the option key differ for the
		// second one ("AutoExtend" caption, "Dynamic" option).
		iAddBlanks = new TGC_TCheckBox(getModel(), capt, "AddBlanks", false);
		addblanksPanel.add(BorderLayout.NORTH, iAddBlanks);
		String capt1 = Loc.translate("autoimp.caption.AutoExtend");
		iDynamic = new TGC_TCheckBox(getModel(), capt1, "Dynamic", false);
		addblanksPanel.add(BorderLayout.SOUTH, iDynamic);
		panel.add(BorderLayout.SOUTH, addblanksPanel);

		return panel;
	}

	/*
	 * Template selection component
	 */
	private IMP_TGroup buildTemplateGroup() {
		IMP_TGroup group = new IMP_TGroup("autoimp.caption.Template");
		group.setLayout(new BorderLayout(6, 6));

		TGC_TLabel label = new TGC_TLabel(Loc
				.translate("autoimp.caption.TemplateName"));
		// The display name comes from a "pubparam" key, separate from the on-screen caption above.
		label.setDisplayName(Loc.translate("autoimp.pubparam.TemplateName"));
		iChooser = new TemplateChooser(getModel(), "Template");
		// iChooser must be assigned before this call so the label is linked to the chooser.
		label.setLabelFor(iChooser);

		group.add(BorderLayout.WEST, label);
		group.add(BorderLayout.CENTER, iChooser);

		return group;
	}

	/*
	 * Paper and finished page size
	 */
	private JPanel buildPaperTrimPanel() {
		// One row, two columns with a 6-pixel horizontal gap: paper on the left, trim on the
		// right.
		JPanel panel = new JPanel(new GridLayout(1, 2, 6, 0));
		panel.add(buildPaperGroup());
		panel.add(buildTrimGroup());
		return panel;
	}

	/*
	 * Paper group
	 */
	private IMP_TGroup buildPaperGroup() {
		IMP_TGroup group = new IMP_TGroup("tgc.caption.PAPER");
		GridBagLayout layout = new GridBagLayout();
		group.setLayout(layout);

		GridBagConstraints constraints = new GridBagConstraints();
		// A right inset of 6 separates the check box column from the field column; the bottom
		// value is changed for each row.
		Insets insets = new Insets(0, 0, 0, 6);
		Insets noinsets = new Insets(0, 0, 0, 0);
		final int interspace = 6;

		/*
		 * Paper width
		 */
		iUseTemplatePaperWidth = new TGC_TCheckBox(getModel(), Loc
				.translate("autoimp.caption.UseTemplatePaperWidth"),
				"UseTemplatePaperWidth");
		iUseTemplatePaperWidth.setDisplayName(Loc
				.translate("autoimp.pubparam.UseTemplatePaperWidth"));
		// Toggling the check box re-runs checkOptions at once, so the paired field's enabled state
		// follows without waiting for update().
		iUseTemplatePaperWidth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				checkOptions();
			}
		});
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0;
		insets.bottom = interspace;
		constraints.insets = insets;
		// GridBagLayout stores a clone of the constraints, including their Insets, so mutating
		// constraints and insets afterwards for the next component leaves this one unchanged.
		layout.setConstraints(iUseTemplatePaperWidth, constraints);
		group.add(iUseTemplatePaperWidth);

		iPaperWidth = new TGC_TDistance(getModel(), "PaperWidth");
		// Sets an upper bound on the entered distance; the same bound is used for all four size
		// fields.
		iPaperWidth.setMax(new BG_TUInt32(100000000L));
		noinsets.bottom = interspace;
		constraints.insets = noinsets;
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		layout.setConstraints(iPaperWidth, constraints);
		group.add(iPaperWidth);
		iPaperWidth.setDisplayName(Loc.translate("autoimp.pubparam.PaperWidth"));

		/*
		 * Paper height
		 */
		iUseTemplatePaperHeight = new TGC_TCheckBox(getModel(), Loc
				.translate("autoimp.caption.UseTemplatePaperHeight"),
				"UseTemplatePaperHeight");
		iUseTemplatePaperHeight.setDisplayName(Loc
				.translate("autoimp.pubparam.UseTemplatePaperHeight"));
		iUseTemplatePaperHeight.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				checkOptions();
			}
		});
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridx = 0;
		constraints.gridy = 1;
		insets.bottom = 0;
		constraints.fill = GridBagConstraints.NONE;
		constraints.weightx = 0;
		insets.bottom = interspace;
		constraints.insets = insets;
		layout.setConstraints(iUseTemplatePaperHeight, constraints);
		group.add(iUseTemplatePaperHeight);

		iPaperHeight = new TGC_TDistance(getModel(), "PaperHeight");
		iPaperHeight.setMax(new BG_TUInt32(100000000L));
		// The last row gets no bottom gap, so the group ends flush.
		noinsets.bottom = 0;
		constraints.insets = noinsets;
		constraints.gridx = 1;
		constraints.gridy = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		layout.setConstraints(iPaperHeight, constraints);
		group.add(iPaperHeight);
		iPaperHeight.setDisplayName(Loc
				.translate("autoimp.pubparam.PaperHeight"));

		return group;
	}

	/*
	 * Trim size
	 */
	private IMP_TGroup buildTrimGroup() {
		IMP_TGroup group = new IMP_TGroup("autoimp.caption.Trim");
		GridBagLayout layout = new GridBagLayout();
		group.setLayout(layout);

		GridBagConstraints constraints = new GridBagConstraints();
		Insets insets = new Insets(0, 0, 0, 6);
		Insets noinsets = new Insets(0, 0, 0, 0);
		final int interspace = 6;

		/*
		 * Trim width
		 */
		String[] captionsW = {
				Loc.translate("autoimp.caption.UsePagesTrimWidth"),
				Loc.translate("autoimp.caption.UseTemplateTrimWidth"),
				Loc.translate("autoimp.caption.UseMyTrimWidth") };
		// Maps combo index to stored option value: index 0 ("pages") stores 2, index 1
		// ("template") stores 1, index 2 ("my size") stores 0. The model defaults this option to 1
		// when no finished size is set and to 0 when one is.
		Vector values3 = new Vector(3);
		values3.add(new Integer(2));
		values3.add(new Integer(1));
		values3.add(new Integer(0));
		iUseTemplateTrimWidth = new TGC_TComboBox(getModel(),
				"UseTemplateTrimWidth", values3, captionsW);
		iUseTemplateTrimWidth.setDisplayName(Loc
				.translate("autoimp.pubparam.UseTemplateTrimWidth"));
		iUseTemplateTrimWidth.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				checkOptions();
			}
		});
		constraints.anchor = GridBagConstraints.WEST;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 0;
		insets.bottom = interspace;
		constraints.insets = insets;
		layout.setConstraints(iUseTemplateTrimWidth, constraints);
		group.add(iUseTemplateTrimWidth);
		iUseTemplateTrimWidth.setDisplayName(Loc
				.translate("autoimp.pubparam.UseTemplateTrimWidth"));

		/*
		 * Trim height
		 */
		String[] captionsH = {
				Loc.translate("autoimp.caption.UsePagesTrimHeight"),
				Loc.translate("autoimp.caption.UseTemplateTrimHeight"),
				Loc.translate("autoimp.caption.UseMyTrimHeight") };
		// The same value list is shared by both trim combos, so index 2 means stored value 0 for
		// height too.
		iUseTemplateTrimHeight = new TGC_TComboBox(getModel(),
				"UseTemplateTrimHeight", values3, captionsH);
		iUseTemplateTrimHeight.setDisplayName(Loc
				.translate("autoimp.pubparam.UseTemplateTrimWidth"));
		iUseTemplateTrimHeight.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				checkOptions();
			}
		});
		iUseTemplateTrimHeight.setDisplayName(Loc
				.translate("autoimp.pubparam.UseTemplateTrimHeight"));
		// The height row reuses the width row's constraints, changing only gridy; setting
		// insets.bottom to 0 before setConstraints leaves no gap under the last row.
		constraints.gridx = 0;
		constraints.gridy = 1;
		insets.bottom = 0;
		layout.setConstraints(iUseTemplateTrimHeight, constraints);
		group.add(iUseTemplateTrimHeight);

		iTrimWidth = new TGC_TDistance(getModel(), "FinishedPageWidth");
		iTrimWidth.setMax(new BG_TUInt32(100000000L));
		iTrimWidth.setDisplayName(Loc.translate("autoimp.pubparam.TrimWidth"));
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.weightx = 1;
		constraints.insets = noinsets;
		// This mutates the Insets object already assigned to constraints.insets, which still takes
		// effect because the clone is made in the following setConstraints call.
		noinsets.bottom = interspace;
		layout.setConstraints(iTrimWidth, constraints);
		group.add(iTrimWidth);

		iTrimHeight = new TGC_TDistance(getModel(), "FinishedPageHeight");
		iTrimHeight.setMax(new BG_TUInt32(100000000L));
		iTrimHeight.setDisplayName(Loc.translate("autoimp.pubparam.TrimHeight"));

		constraints.gridx = 1;
		constraints.gridy = 1;
		noinsets.bottom = 0;
		layout.setConstraints(iTrimHeight, constraints);
		group.add(iTrimHeight);

		return group;
	}

	// launch some launch comps of the panels
	public void launch() {
		// Only the two paper check boxes are forwarded launch; the other controls receive no
		// launch call here.
		iUseTemplatePaperWidth.launch();
		iUseTemplatePaperHeight.launch();
	}

	// update the value of all the components
	public void update() {
		// Every control is refreshed from the model before checkOptions, so the enabled states
		// reflect the values just loaded.
		iUseTemplatePaperWidth.update();
		iUseTemplatePaperHeight.update();
		iUseTemplateTrimWidth.update();
		iUseTemplateTrimHeight.update();
		iPaperWidth.update();
		iPaperHeight.update();
		iTrimWidth.update();
		iTrimHeight.update();

		// The chooser's mode is taken from the model before doUpdate reads the "Template" option.
		iChooser.setMode(getModel().GetJobScopeMode());
		iChooser.doUpdate();
		iAddBlanks.update();
		iDynamic.update();

		checkOptions();
	}

	// enable the size fields according to the value of the options
	private void checkOptions() {
		// Paper fields are editable only when the "use template" box is cleared; trim fields only
		// at combo index 2, which stores value 0 ("my size"). For example, a model defaulted to
		// UseTemplateTrimWidth 1 shows index 1 and keeps the trim width field disabled.
		iPaperWidth.setEnabled(!iUseTemplatePaperWidth.isSelected());
		iPaperHeight.setEnabled(!iUseTemplatePaperHeight.isSelected());
		iTrimWidth.setEnabled(iUseTemplateTrimWidth.getSelectedIndex() == 2);
		iTrimHeight.setEnabled(iUseTemplateTrimHeight.getSelectedIndex() == 2);
	}

	/* ***************************************************************
	 * private class
	 */

	/*
	 * template chooser component
	 */
	private static class TemplateChooser extends IMP_TTemplateChooser {
		/**
		 * This may not be the panel's model: choosers made for the public-parameter editor get a
		 * fresh TGF_TSimpleOptionsModel.
		 */
		private TGF_IOptions iModel;
		private String iOptionName;

		private TemplateChooser(TGF_IOptions model, String optionName) {
			iModel = model;
			iOptionName = optionName;
			this.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					IResource template = getTemplate();
					// Only a FileResource selection is written; a null or other kind of resource
					// leaves the option unchanged.
					if (template != null && (template instanceof FileResource)) {
						iModel.setOption(iOptionName, ((FileResource) template)
								.getURL());
					}
				}
			});
			// The Publishable is not kept in a field; its constructor receives this chooser.
			new Publishable(this);
		}

		private TGF_IOptions getModel() {
			return iModel;
		}

		private String getOptionName() {
			return iOptionName;
		}

		private void doUpdate() {
			// The option is cast to BG_TURL, so any other stored type throws ClassCastException; a
			// null value clears the displayed template.
			BG_TURL url = (BG_TURL) iModel.getOption(iOptionName);
			if (url != null)
				setTemplate(new FileResource(url));
			else
				setTemplate(null);
		}

		private static class Publishable extends TGFS_TAbstractPublishable {
			public Publishable(TemplateChooser chooser) {
				super(chooser);
			}

			protected AT_ITypeInfo createTypeInfo() {
				// Public values are typed as URLs matching the pattern, that is, paths ending in
				// ".imp".
				return new AT_TURLType(".*\\.(imp)$");
			}

			/**
			 * Mouse events reach the deepest component under the pointer, so the listener is also
			 * put on each child present at this moment; children added later are not covered.
			 */
			protected void addPublicParameterMouseListener(MouseListener ml) {
				super.addPublicParameterMouseListener(ml);
				Component[] components = ((TemplateChooser) getComponent())
						.getComponents();
				for (int i = 0; i < components.length; i++)
					components[i].addMouseListener(ml);
			}

			/**
			 * Mirrors the add in reverse order: children first, then the parent's own removal.
			 */
			protected void removePublicParameterMouseListener(MouseListener ml) {
				Component[] components = ((TemplateChooser) getComponent())
						.getComponents();
				for (int i = 0; i < components.length; i++)
					components[i].removeMouseListener(ml);
				super.removePublicParameterMouseListener(ml);
			}

			public String getOptionName() {
				return ((TemplateChooser) getComponent()).getOptionName();
			}

			public TGFS_TPublicParametersModel getPublicParametersModel() {
				TemplateChooser chooser = (TemplateChooser) getComponent();
				// A chooser without a model yields no public parameters model.
				return chooser.getModel() == null ? null : chooser.getModel()
						.getPublicParametersModel();
			}

			/**
			 * The editor gets a new chooser with its own simple model but the same option name and
			 * mode, so editing never writes to the panel's model directly.
			 */
			protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
				TemplateChooser chooser = (TemplateChooser) getComponent();
				TemplateChooser ret = new TemplateChooser(
						new TGF_TSimpleOptionsModel(), chooser.getOptionName());
				ret.setMode(chooser.getMode());
				return new Editor(ret);
			}
		}

		private static class Editor extends TGFS_TAbstractPublishableEditor {
			public Editor(TemplateChooser component) {
				super(component);
			}

			/**
			 * Returns the current value held in the editor chooser's own model.
			 */
			protected Object launch() {
				TemplateChooser chooser = (TemplateChooser) getEditorComponent();
				return chooser.getModel().getOption(chooser.getOptionName());
			}

			protected void update(Object value) {
				TemplateChooser chooser = (TemplateChooser) getEditorComponent();
				// The value is stored first and then doUpdate redisplays it; reversing the order
				// would show the previous template.
				chooser.getModel().setOption(chooser.getOptionName(), value);
				chooser.doUpdate();
			}
		}
	}

	/**
	 * All controls are assigned by build() during construction; update(), launch() and
	 * checkOptions() rely on that.
	 */
	private TemplateChooser iChooser;
	private TGC_TCheckBox iUseTemplatePaperWidth;
	private TGC_TDistance iPaperWidth;
	private TGC_TCheckBox iUseTemplatePaperHeight;
	private TGC_TDistance iPaperHeight;
	private TGC_TComboBox iUseTemplateTrimWidth;
	private TGC_TDistance iTrimWidth;
	private TGC_TComboBox iUseTemplateTrimHeight;
	private TGC_TDistance iTrimHeight;
	private TGC_TCheckBox iAddBlanks;
	private TGC_TCheckBox iDynamic;
	private IMP_TGroup iTemplateGroup;
}
