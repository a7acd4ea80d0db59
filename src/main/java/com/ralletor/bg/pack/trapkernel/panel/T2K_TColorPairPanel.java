/*
 * A Swing panel for editing one trap color pair, with a left and a right side, stored as named
 * entries in a Hashtable. Build creates each control with this panel and an option key such as
 * "leftColorType". The panel serves those keys through getOption and setOption. setRule or
 * setColorPair swaps in a new table and calls update, which fills in default minimal ink densities
 * and refreshes every control. setOption writes into the table and sends color type changes to
 * colorTypeChanged, which enables or disables the name, density and pure controls of that side and
 * replaces the name choices. saveStatus passes the same table reference back to the rule.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class T2K_TColorPairPanel extends JPanel
                                 implements TGF_IOptions
{
	/**
	 * Option table for the pair being edited; it stays null until setRule or setColorPair runs.
	 * While it is null, getOption returns null and setOption drops writes.
	 */
	private Hashtable				iColorPair			= null;
	private TGC_TComboBox			iCTRL_LeftColorType;
	private TGC_TComboBox			iCTRL_RightColorType;
	private T2K_TEditableCombo		iCTRL_LeftColorName;
	private T2K_TEditableCombo		iCTRL_RightColorName;
	private TGC_TNumericField		iCTRL_LeftMinimalInkDensity;
	private TGC_TNumericField		iCTRL_RightMinimalInkDensity;
	private TGC_TCheckBox			iCTRL_LeftColorIsPure;
	private TGC_TCheckBox			iCTRL_RightColorIsPure;

	private JPanel					iLeftDensityPanel;
	private JPanel					iRightDensityPanel;
	/**
	 * Set only inside update; while true, colorTypeChanged leaves the current color name selection
	 * alone instead of resetting it to the first entry.
	 */
	private boolean					iUpdating			= false;
	static
	{
		// Runs at class initialization, before any constructor, so the "t2k" captions can be
		// resolved when Build calls Loc.translate.
		Loc.addDatabase("t2k");
	}
	private T2K_TScanOptionsModel	iModel;

	/**
	 * With no model, getPublicParametersModel returns null.
	 */
	public T2K_TColorPairPanel()
	{
		this(null);
	}

	public T2K_TColorPairPanel(T2K_TScanOptionsModel iModel)
	{
		this.iModel = iModel;
		Build();
	}

	/**
	 * aRule must be non-null; the panel then edits the rule's own table.
	 */
	public void setRule(T2K_TRule aRule)
	{
		iColorPair = aRule.getColorPair();
		update();
	}

	public void saveStatus(T2K_TRule aRule)
	{
		aRule.setColorPair(iColorPair);
	}

	public void setColorPair(Hashtable aColorPair)
	{
		iColorPair = aColorPair;

		update();
	}

	public Hashtable getColorPair()
	{
		return (iColorPair);
	}

	/**
	 * A missing minimal density gets a default from the matching ink-is-solid flag: Boolean TRUE
	 * gives 100.0, while absent or FALSE gives 0.0. For example, a table holding
	 * leftInkIsSolid=TRUE and no leftMinimalInkDensity gets 100.0 on the left. A flag that is not
	 * a Boolean throws ClassCastException. With a null table, every get and set here is a no-op.
	 */
	private void update()
	{
		iUpdating = true;

		if (getOption("leftMinimalInkDensity") == null)
		{
			Object low = getOption("leftInkIsSolid");

			if (low != null && ((Boolean) low).booleanValue())
			{
				setOption("leftMinimalInkDensity", new Double(100.0));
			}
			else
			{
				setOption("leftMinimalInkDensity", new Double(0.0));
			}
		}

		if (getOption("rightMinimalInkDensity") == null)
		{
			Object low = getOption("rightInkIsSolid");

			if (low != null && ((Boolean) low).booleanValue())
			{
				setOption("rightMinimalInkDensity", new Double(100.0));
			}
			else
			{
				setOption("rightMinimalInkDensity", new Double(0.0));
			}
		}

		// Controls are refreshed only after the defaults are in place, so the density fields show
		// the filled values.
		iCTRL_LeftColorType.update();
		iCTRL_RightColorType.update();
		iCTRL_LeftColorName.update();
		iCTRL_RightColorName.update();
		iCTRL_LeftMinimalInkDensity.update();
		iCTRL_RightMinimalInkDensity.update();
		iCTRL_LeftColorIsPure.update();
		iCTRL_RightColorIsPure.update();

		iUpdating = false;
	}

	/**
	 * Hashtable.put throws NullPointerException on a null name or value. The returned value is the
	 * previous entry, or null when the key was new or the table is absent.
	 */
	@Override
	public Object setOption(String name, Object value)
	{
		if (iColorPair == null)
		{
			return (null);
		}

		Object oldObj = iColorPair.put(name, value);

		valueChanged(name, value);

		return (oldObj);
	}

	@Override
	public Object getOption(String name)
	{
		if (iColorPair == null)
		{
			return (null);
		}

		return (iColorPair.get(name));
	}

	/**
	 * Delegates to the model given at construction; null when none was given.
	 */
	@Override
	public TGFS_TPublicParametersModel getPublicParametersModel()
	{
		if (iModel == null)
		{
			return (null);
		}
		return (iModel.getPublicParametersModel());
	}

	/**
	 * Called once from the constructor, before any table is set. Layout: row 0 holds the type
	 * combos with the arrow between them in column 2, row 1 the name combos, row 2 the density
	 * sub-panels and row 3 the pure checkboxes. Columns 1 and 3 hold the left and right controls.
	 */
	public void Build()
	{
		// Panel
		setLayout(new GridBagLayout());

		setBorder(new TitledBorder(Loc.translate("t2k.caption.colorpairpanel")));

		// Header
		JLabel tmpLeft, tmpRight;
		tmpLeft = new JLabel(Loc.translate("t2k.caption.colorpairpanel.colortype"));
		tmpRight = new JLabel(Loc.translate("t2k.caption.colorpairpanel.colorname"));

		// Color Type
		Vector aColorTypePossible = new Vector();
		// Stored values, matched by position to the caption array below. "*" pairs with the "any"
		// caption.
		aColorTypePossible.addElement("*");
		aColorTypePossible.addElement("process");
		aColorTypePossible.addElement("spot");
		aColorTypePossible.addElement("opaque");
		aColorTypePossible.addElement("image");
		aColorTypePossible.addElement("vignette");
		aColorTypePossible.addElement("background");
		aColorTypePossible.addElement("registration");

		String[] aColorTypeViews =
		{
				Loc.translate("t2k.caption.colorpairpanel.colortype.any"),
				Loc.translate("t2k.caption.colorpairpanel.colortype.process"),
				Loc.translate("t2k.caption.colorpairpanel.colortype.spot"),
				Loc.translate("t2k.caption.colorpairpanel.colortype.opaque"),
				Loc.translate("t2k.caption.colorpairpanel.colortype.image"),
				Loc.translate("t2k.caption.colorpairpanel.colortype.vignette"),
				Loc.translate("t2k.caption.colorpairpanel.colortype.background"),
				Loc.translate("t2k.caption.colorpairpanel.colortype.registration"),
				null };
		// Both type combos share the same value vector and caption array instances.
		iCTRL_LeftColorType =  new TGC_TComboBox(this, "leftColorType", aColorTypePossible, aColorTypeViews);

		iCTRL_RightColorType = new TGC_TComboBox(this, "rightColorType", aColorTypePossible, aColorTypeViews);


		// Name combos start with only the "*" entry. colorTypeChanged replaces the list once a
		// process or spot type is chosen.
		Vector aColorPossible = new Vector();
		aColorPossible.addElement("*");

		String[] aColorTypeViewsSub =
		{ Loc.translate("t2k.caption.colorpairpanel.colorname.any") };
		iCTRL_LeftColorName =  new T2K_TEditableCombo(this, "leftColorName", aColorPossible,
				aColorTypeViewsSub);

		iCTRL_RightColorName = new T2K_TEditableCombo(this, "rightColorName", aColorPossible,
				aColorTypeViewsSub);


		iCTRL_LeftMinimalInkDensity = new TGC_TNumericField(this, "leftMinimalInkDensity", 3, Double.class);

		iCTRL_RightMinimalInkDensity = new TGC_TNumericField(this, "rightMinimalInkDensity", 3, Double.class);

		iCTRL_LeftColorIsPure = new TGC_TCheckBox(this, Loc.translate("t2k.caption.colorpairpanel.purecolor"),
				"leftColorIsPure", false);

		iCTRL_RightColorIsPure = new TGC_TCheckBox(this, Loc.translate("t2k.caption.colorpairpanel.purecolor"),
				"rightColorIsPure", false);

		{
			// Each sub-panel holds a caption, the density field and a percent label. It is kept in
			// a field so setChildrenEnabled can grey out the caption and the field together.
			JPanel aPan = new JPanel(new GridBagLayout());
			GridBagConstraints aC = new GridBagConstraints();

			aC.insets = new Insets(2, 2, 2, 2);
			aC.gridy = 0;
			aC.gridx = 0;

			aPan.add(new JLabel(Loc.translate("t2k.caption.colorpairpanel.colordensity.minimum")), aC);

			aC.gridx = 1;

			aPan.add(iCTRL_LeftMinimalInkDensity, aC);

			aC.gridx = 2;

			aPan.add(new JLabel(Loc.translate("%")), aC);

			iLeftDensityPanel = aPan;

			aPan = new JPanel(new GridBagLayout());
			aC = new GridBagConstraints();

			aC.insets = new Insets(2, 2, 2, 2);
			aC.gridy = 0;
			aC.gridx = 0;
			aPan.add(new JLabel(Loc.translate("t2k.caption.colorpairpanel.colordensity.minimum")), aC);

			aC.gridx = 1;

			aPan.add(iCTRL_RightMinimalInkDensity, aC);

			aC.gridx = 2;
			aPan.add(new JLabel(Loc.translate("%")), aC);

			iRightDensityPanel = aPan;
		}

		// Add
		JLabel arrow = new JLabel(new BG_TImageIcon("trap_arrow"));

		// One constraints object is reused for every cell, so each later cell must reset any fill,
		// weight, inset or anchor it does not want to inherit.
		GridBagConstraints c = new GridBagConstraints();

		c.insets = new Insets(2, 2, 2, 2);

		c.gridy = 0;
		c.gridx = 0;
		c.anchor = GridBagConstraints.WEST;
		add(tmpLeft, c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		add(iCTRL_LeftColorType, c);

		c.gridx = 2;
		c.anchor = GridBagConstraints.CENTER;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		// Wider side gaps set the arrow apart from the two columns. They are put back to 2 just
		// below, before the right combo is added.
		c.insets = new Insets(0, 12, 0, 12);
		add(arrow, c);

		c.insets = new Insets(2, 2, 2, 2);
		c.gridx = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		c.anchor = GridBagConstraints.WEST;
		add(iCTRL_RightColorType, c);

		c.gridx = 0;
		c.gridy = 1;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		add(tmpRight, c);
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1;
		add(iCTRL_LeftColorName, c);
		c.gridx = 3;
		add(iCTRL_RightColorName, c);

		c.gridx = 1;
		c.gridy = 2;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		// Density sub-panels keep their preferred width and use smaller vertical insets; the row 3
		// checkboxes inherit these settings.
		c.gridx = 1;c.insets = new Insets(0, 2, 0, 2);
		add(iLeftDensityPanel, c);
		c.gridx = 3;
		add(iRightDensityPanel, c);

		c.gridy = 3;c.gridx = 1;
		add(iCTRL_LeftColorIsPure, c);
		c.gridx = 3;
		add(iCTRL_RightColorIsPure, c);

		// Empecher le support du public parameter sur ces controles
		iCTRL_LeftColorIsPure.setAllowPublicParameterSupport(false);
		iCTRL_RightColorIsPure.setAllowPublicParameterSupport(false);
		iCTRL_LeftColorType.setAllowPublicParameterSupport(false);
		iCTRL_RightColorType.setAllowPublicParameterSupport(false);
		iCTRL_LeftMinimalInkDensity.setAllowPublicParameterSupport(false);
		iCTRL_RightMinimalInkDensity.setAllowPublicParameterSupport(false);

	}

	/**
	 * Only the four type and name keys trigger side effects; "right..." keys pass true as the side
	 * flag. Values for these keys are cast to String, so a non-String value throws
	 * ClassCastException.
	 */
	private void valueChanged(String aName, Object aValue)
	{
		if (aName.equals("leftColorType"))
		{
			colorTypeChanged((String) aValue, false);
		}
		else if (aName.equals("rightColorType"))
		{
			colorTypeChanged((String) aValue, true);
		}
		else if (aName.equals("leftColorName"))
		{
			colorNameChanged((String) aValue, false);
		}
		else if (aName.equals("rightColorName"))
		{
			colorNameChanged((String) aValue, true);
		}
	}

	private void colorNameChanged(String aValue, boolean aSide)
	{
		int aMode = (aValue.equals("*") ? 0 : 1);
	}

	/**
	 * aSide true means the right side. A type of process or spot enables the name combo; process,
	 * spot or opaque enables density and pure. For example, "opaque" disables the name combo and
	 * enables density and pure, while "image" disables all three. For other types the name choices
	 * are left unchanged.
	 */
	private void colorTypeChanged(String aValue, boolean aSide)
	{
		boolean aMode = (aValue.equals("process") || aValue.equals("spot"));

		if (aSide)
		{
			// A user change of type resets the name to the first entry, "*". This is skipped
			// during update so a stored name survives loading.
			if (iUpdating == false)
			{
				iCTRL_RightColorName.setSelectedIndex(0);
			}

			iCTRL_RightColorName.setEnabled(aMode);
			iCTRL_RightMinimalInkDensity.setEnabled(aMode || aValue.equals("opaque"));
			setChildrenEnabled(iRightDensityPanel, (aMode || aValue.equals("opaque")));
			iCTRL_RightColorIsPure.setEnabled((aMode || aValue.equals("opaque")));

			if (aMode)
			{
				Vector aColorPossible = new Vector();
				String[] aColorTypeViewsSub;

				// process gives a fixed, non-editable list of "*" plus four ink names, shown
				// untranslated apart from the "any" caption. spot gives only "*" in an editable
				// combo, so any name can be typed.
				if (aValue.equals("process"))
				{
					aColorPossible.addElement("*");
					aColorPossible.addElement("Cyan");
					aColorPossible.addElement("Magenta");
					aColorPossible.addElement("Yellow");
					aColorPossible.addElement("Black");

					aColorTypeViewsSub = new String[] { Loc.translate("t2k.caption.colorpairpanel.colorname.any"), "Cyan",
							"Magenta", "Yellow", "Black" };

					iCTRL_RightColorName.setEditable(false);
				}
				else
				{
					aColorPossible.addElement("*");

					aColorTypeViewsSub = new String[] { Loc.translate("t2k.caption.colorpairpanel.colorname.any") };

					iCTRL_RightColorName.setEditable(true);
				}

				iCTRL_RightColorName.SetChoices(aColorPossible, aColorTypeViewsSub);
				// Only spot names get a translator; process names drop any translator left over
				// from an earlier spot choice.
				if (aValue.equals("spot"))
					iCTRL_RightColorName.setTranslator(new T2K_TColorNameTranslator());
				else
					iCTRL_RightColorName.setTranslator(null);
			}
		}
		else
		{
			// Mirror of the right-side branch, applied to the left controls.
			if (iUpdating == false)
			{
				iCTRL_LeftColorName.setSelectedIndex(0);
			}

			iCTRL_LeftColorName.setEnabled(aMode);
			iCTRL_LeftMinimalInkDensity.setEnabled(aMode || aValue.equals("opaque"));
			setChildrenEnabled(iLeftDensityPanel, (aMode || aValue.equals("opaque")));
			iCTRL_LeftColorIsPure.setEnabled((aMode || aValue.equals("opaque")));

			if (aMode)
			{
				Vector aColorPossible = new Vector();
				String[] aColorTypeViewsSub;

				if (aValue.equals("process"))
				{
					aColorPossible.addElement("*");
					aColorPossible.addElement("Cyan");
					aColorPossible.addElement("Magenta");
					aColorPossible.addElement("Yellow");
					aColorPossible.addElement("Black");

					aColorTypeViewsSub = new String[] { Loc.translate("t2k.caption.colorpairpanel.colorname.any"), "Cyan",
							"Magenta", "Yellow", "Black" };

					iCTRL_LeftColorName.setEditable(false);
				}
				else
				{
					aColorPossible.addElement("*");

					aColorTypeViewsSub = new String[] { Loc.translate("t2k.caption.colorpairpanel.colorname.any") };

					iCTRL_LeftColorName.setEditable(true);
				}

				iCTRL_LeftColorName.SetChoices(aColorPossible, aColorTypeViewsSub);
				if (aValue.equals("spot"))
					iCTRL_LeftColorName.setTranslator(new T2K_TColorNameTranslator());
				else
					iCTRL_LeftColorName.setTranslator(null);
			}
		}
	}

	/**
	 * Changes only the direct children of aContainer; components nested deeper keep their state.
	 */
	private void setChildrenEnabled(Container aContainer, boolean aEnabled)
	{
		Component[] aCompList = aContainer.getComponents();

		for (Component element : aCompList)
		{
			element.setEnabled(aEnabled);
		}
	}

	/**
	 * Casts the event source to JComboBox, so it suits only combo box sources. It compares that
	 * source with the left type combo.
	 */
	public class ColorTypeListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent aEvent)
		{
			JComboBox aTmp = (JComboBox) aEvent.getSource();

			if (aTmp == iCTRL_LeftColorType)
			{
			}
		}
	}
}
