/*
 * Lets the user edit a rule made of a source field, a regular expression and a target location,
 * held as a Hashtable under the four key constants. The constructor builds the GUI, which calls
 * the subclass's getTName and getLocationSelector, and then loads a given rule through SetRule.
 * GetRule shows the modal dialog and returns iRule after it closes. yes fills iRule from
 * ConstructRule and cancel clears it, so a null result means the dialog was cancelled or never
 * accepted. The regex field has an edit button that opens a regex builder, and a help button that
 * opens a reference window.
 */
package com.ralletor.bg.core.server.ui.cfsedt_plugins.smartlocation;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldButtonUI;
import com.ralletor.bg.core.server.ui.general.BG_TTextFieldPane;
import com.ralletor.bg.core.server.ui.general.EG_TMultiLineLabel;
import com.ralletor.bg.core.server.ui.general.regex.BG_TRegexBuilderDialog;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TComboBox;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.locationselector.SL_ENoValidLocation;
import com.ralletor.bg.core.server.ui.locationselector.SL_TLocationSelector;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * This is the baseclass for rule dialogs for the automatic configurations.
 * You have to create a subclass of this class and implement the abstract
 * methods and its own LocationSelector implementation.
 * It supports to edit the 2 key attributes:
 *	- Source field
 * 	- Regular expression
 * 	And the location where to put the object.
 *
 * It holds the rule as a Hashtable.
 */

public abstract class SL_TAutoRuleDialog extends BG_TOptionDialog
{
	// key strings to save/load the rule
	public static final		String sKeySourceField = "sourcefield";
	/**
	 * Together with sKeySourceField these are the only keys ConstructRule writes and SetRule
	 * reads; the container value is a BG_TURL and the other three are Strings.
	 */
	public static final 	String sKeyRegEx = "regex";
	public static final 	String sKeyContainer = "container";
	public static final 	String sKeyPath = "path";

	/**
	 * Holds the regex text; ConstructRule rejects empty text, and EditRegexAction reads and
	 * overwrites it.
	 */
	protected JTextField iTFRegEx;
	/**
	 * Lists the smart names of the model built from getTName(false); GetSelectedSN returning null
	 * counts as no source field chosen.
	 */
	protected SN_TComboBox iCBSourceField;
	/**
	 * Supplied once by the subclass in build; it provides the container URL and path of the rule.
	 */
	protected SL_TLocationSelector iSelector;

	/**
	 * Result of the last yes, or null before any accept, after cancel, or when validation failed,
	 * because yes stores ConstructRule's result even when that is null.
	 */
	private Hashtable iRule = null;

	/**
	 * Protected so subclasses can replace the texts; they are translated before build runs and
	 * read each time ConstructRule fails.
	 */
	protected String iSourceFieldErrorMessage = Loc.translate("sl.at.ard.err.sourcefield");
	protected String iLocationErrorMessage = Loc.translate("sl.at.ard.err.location");

	/**
	 * Both are created in build and stay null until the constructor has called it.
	 */
	protected JPanel iLocationPanel;
	protected JLabel iSourceFieldLabel;


	/**
	 * Constructor
	 *
	 * @param parent The parent window.
	 */
	public SL_TAutoRuleDialog(Window parent)
	{
		// A null rule selects the "new" title and leaves every field empty.
		this(parent, null);
	}


	/**
	 * Constructor
	 *
	 * If a rule is given, the dialog is used to edit it.
	 * It sets the dialog title and loads the given rule.
	 *
	 * @param parent The parent window.
	 * @param rule The rule to load.
	 */
	public SL_TAutoRuleDialog(Window parent, Hashtable rule)
	{
		super(parent);

		// Only the title depends on whether a rule is given; the same GUI is built in both cases.
		if(rule == null)
		{
			this.setTitle(Loc.translate("sl.at.ard.title"));
		}
		else
		{
			this.setTitle(Loc.translate("sl.at.ard.title_edit"));
		}

		// build must run before SetRule, which writes into the components build creates. Because
		// build calls the abstract methods from this constructor, subclass instance fields are not
		// yet initialized when those methods run.
		build();
		// Modal, so setVisible in GetRule blocks until the dialog closes.
		setModal(true);
	    // A null argument centers the dialog on the screen instead of over the parent.
	    setLocationRelativeTo(null);

		if(rule != null) SetRule(rule);
	}


	/**
	 * Validates first and only then passes the accept on to the base dialog; on a validation error
	 * super.yes is skipped, so the user can correct the input.
	 */
	public void yes()
	{
		iRule = ConstructRule();

		if(iRule != null)
		{
			super.yes();
		}
	}

	/**
	 * Clears the result before closing so that GetRule reports no rule.
	 */
	public void cancel()
	{
		iRule = null;

		super.cancel();
	}

	/**
	 * Creates all the GUI components of this dialog and arranges them.
	 */
	private void build()
	{
		JPanel filterpanel = new JPanel();

		filterpanel.setBorder(new TitledBorder(Loc.translate("sl.at.ard.tit.filter")));

		iSourceFieldLabel = new JLabel(Loc.translate("sl.at.ard.lab.sourcefield"));
		JLabel reglabel = new JLabel(Loc.translate("sl.at.ard.lab.regex"));

		// The false flag is passed to getTName when choosing the smart names offered for the
		// source field.
		SN_TModel model = new SN_TModel(getTName(false));
		iCBSourceField = new SN_TComboBox(model);
		iTFRegEx = new JTextField();

		// The edit button is drawn inside the regex field's pane through BG_TTextFieldButtonUI.
		JButton but = new JButton(new EditRegexAction(iTFRegEx));
		but.setUI(new BG_TTextFieldButtonUI());

		BG_TTextFieldPane regexpane = new BG_TTextFieldPane(iTFRegEx);
		regexpane.addButton(but);

		JButton butHelp = new JButton(Loc.translate("sl.but.help"));
		butHelp.addActionListener(new HelpHandler());

		// layout the filter components
		filterpanel.setLayout(new GridBagLayout());
		// Row 0 holds the source label and combobox, row 1 holds the regex label, the regex pane
		// and the help button. Only the combobox and the regex pane get weightx 1, so extra width
		// goes to them.
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(11, 11, 0, 6);

		filterpanel.add(iSourceFieldLabel, c);

		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridx = 1;
		// GridBagLayout copies the constraints on add, so changing c and its insets afterwards
		// affects only later components.
		c.insets.left = 0;
		c.insets.right = 11;
		filterpanel.add(iCBSourceField, c);

		c.insets.left = 11;
		c.insets.right = 6;
		c.insets.top = 6;
		c.insets.bottom = 11;

		c.gridx = 0;
		c.gridy = 1;
		c.fill = GridBagConstraints.NONE;
		c.weightx = 0;
		filterpanel.add(reglabel, c);

		c.insets.left = 0;
		c.insets.right = 11;
		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		filterpanel.add(regexpane, c);

		c.fill = GridBagConstraints.NONE;
		c.gridx = 2;
		filterpanel.add(butHelp, c);

		// panel with the location branch
		iLocationPanel = new JPanel();
		iLocationPanel.setBorder(
			new TitledBorder(Loc.translate("sl.at.ard.tit.location")));

		// The subclass decides what kind of location is picked; it fills the whole location panel
		// in both directions.
		iSelector = getLocationSelector();

		// layout location components
		iLocationPanel.setLayout(new GridBagLayout());
		GridBagConstraints d = new GridBagConstraints();
		d.insets = new Insets(11, 11, 11, 11);
		d.weightx = 1;
		d.weighty = 1;
		d.fill = GridBagConstraints.BOTH;
		iLocationPanel.add(iSelector, d);

		// dialog panel
		JPanel mainpanel = new JPanel(new GridBagLayout());
		GridBagConstraints b = new GridBagConstraints();
		b.insets = new Insets(0, 0, 0, 0);
		b.weightx = 1;
		b.fill = GridBagConstraints.HORIZONTAL;
		b.anchor = GridBagConstraints.NORTHWEST;
		mainpanel.add(filterpanel, b);

		b.gridy = 1;
		// Extra height goes to the location panel, which keeps the filter panel at its preferred
		// height at the top.
		b.weighty = 1.0;
		b.insets.top = 6;
		mainpanel.add(iLocationPanel, b);

		setContent(mainpanel);
		// The base dialog's yes and cancel buttons are shown explicitly here.
		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		pack();
	}

	/**
	 * Implement to use the correct smartnames in the SourceField combobox.
	 * Defines the scope of the sourcefield names.
	 *
	 * @param kind flag to signal if object can represent kind of object
	 * @return the tname to use.
	 */
	protected abstract T_TName getTName(boolean kind);

	/**
	 * Implement to return your own implementation of the SL_TLocationSelector.
	 * @return the location selector.
	 */
	protected abstract SL_TLocationSelector getLocationSelector();


	/**
	 * Construct the rule. Verifies the required fields.
	 */
	protected Hashtable ConstructRule()
	{
		// A fresh table on each call, so a rejected attempt never leaves a partial rule behind.
		Hashtable rule = new Hashtable();

		// retrieve source field
		String sourcefield = iCBSourceField.GetSelectedSN();

		// Fields are checked in the order source, regex, location, and the first failure shows its
		// message and returns null. For example, with a source chosen and the regex empty, only
		// the regex error appears and the location is not checked.
		if(sourcefield == null)
		{
			Msg.error(this, iSourceFieldErrorMessage, new Object[] {});
			return null;
		}

		// get regular expression
		String regex = iTFRegEx.getText();

		// Only emptiness is tested; the text is stored exactly as typed.
		if((regex == null) || (regex.equals("")))
		{
			Msg.error(this, Loc.translate("sl.at.ard.err.regex"), new Object[] {});
			return null;
		}

		// retrieve container and path
		BG_TURL container = iSelector.GetContainerURL();
		String path = iSelector.GetPath();

		// The container and path must both be present; either one alone is refused with the same
		// message.
		if((container == null) || (path == null))
		{
			Msg.error(this, iLocationErrorMessage, new Object[] {});
			return null;
		}

		// build hashtable
		rule.put(sKeySourceField, sourcefield);
		rule.put(sKeyRegEx, regex);
		rule.put(sKeyContainer, container);
		rule.put(sKeyPath, path);

		return rule;
	}

	/**
	 * Sets the rule. Fills in all required fields.
	 *
	 * @param rule Hashtable that represents the rule.
	 */
	protected void SetRule(Hashtable rule)
	{
		String s;

		// Keys that are absent leave their field untouched. A value of another type than the
		// expected one makes the cast throw ClassCastException.
		if(rule.containsKey(sKeySourceField))
		{
			s = (String)rule.get(sKeySourceField);
			iCBSourceField.SetSelectedSN(s); // should be present
		}

		if(rule.containsKey(sKeyRegEx))
		{
			String regex = (String)rule.get(sKeyRegEx);
			iTFRegEx.setText(regex);
		}

		// An absent container or path is passed on as null. If the selector rejects the pair with
		// SL_ENoValidLocation, the error is shown, but the source and regex already loaded stay in
		// place.
		BG_TURL container = null;
		String path = null;

		if(rule.containsKey(sKeyContainer))
		{
			container = (BG_TURL)rule.get(sKeyContainer);
		}

		if(rule.containsKey(sKeyPath))
		{
			path = (String)rule.get(sKeyPath);
		}

		try
		{
			iSelector.SetLocation(container, path);
		}
		catch (SL_ENoValidLocation e)
		{
			Msg.error(this,
				Loc.translate("sl.at.ard.err.novalidruleloc", container), e);
		}
	}


	/**
	 * Show the dialog and return the rule.
	 * @return the constructed rule.
	 *
	 */
	public Hashtable GetRule()
	{
		// Returns only after the modal dialog closes, giving whatever yes or cancel last left in
		// iRule.
		setVisible(true);
		return iRule;
	}




	//////////////////////
	// Classes
	//////////////////////

	private class EditRegexAction extends AbstractAction
	{
		/**
		 * The field whose text seeds the builder and receives its result.
		 */
		private JTextField mTextField;

		public EditRegexAction(JTextField textField)
		{
			putValue(Action.NAME, Loc.translate("applications.caption.EDIT"));
			mTextField = textField;
		}

		/**
		 * Opens the regex builder preloaded with the current text. Only when it closes with YES is
		 * the text replaced and focus returned to the field; any other outcome leaves the field
		 * unchanged.
		 */
		public void actionPerformed(ActionEvent event)
		{
			// Uses the window holding the text field, i.e. this dialog, as the builder's parent.
			Window parent = SwingUtilities.getWindowAncestor(mTextField);
			String regex = mTextField.getText();

			BG_TRegexBuilderDialog dialog = new BG_TRegexBuilderDialog(parent, null);
			dialog.setRegex(regex);
			dialog.pack();
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);

			if (BG_TOptionPane.Option.YES.equals(dialog.getOption()))
			{
				String result = dialog.getRegex();
				mTextField.setText(result);
				mTextField.requestFocusInWindow();
			}
		}
	}


	/**
	 * Each click creates a new help window; HelpDlg shows itself from its constructor.
	 */
	private class HelpHandler implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			new HelpDlg(SL_TAutoRuleDialog.this);
		}
	}


	/**
	 * This JDialog constructor creates a non-modal dialog, so the rule dialog stays usable while
	 * help is open, and repeated clicks open several help windows.
	 */
	private class HelpDlg extends JDialog
	{
		public HelpDlg(Dialog parent)
		{
			super(parent, Loc.translate("sl.regexhelpdlg.tit"));

			JButton butClose = new JButton(Loc.translate("sl.but.close"));
			butClose.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e)
				{
					// Hides and disposes the window, freeing its native resources.
					setVisible(false);
					dispose();
				}
			});

			// create components

			// content: regex description
			JLabel specialchars = new JLabel(Loc.translate("sl.regexhelpdlg.lab.specialchars"));
			// One bold font is derived and shared by both section headings.
			Font font = specialchars.getFont().deriveFont(Font.BOLD);
			specialchars.setFont(font);
			JLabel examples = new JLabel(Loc.translate("sl.regexhelpdlg.lab.examples"));
			examples.setFont(font);

			EG_TMultiLineLabel lab_desc = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.regexdef"));
			JLabel lab_char = new JLabel(Loc.translate("sl.regexhelpdlg.lab.char"));
			JLabel c1 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc1"));
			JLabel c2 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc2"));
			JLabel c3 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc3"));
			JLabel c4 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc4"));
			JLabel c5 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc5"));
			JLabel c6 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc6"));
			JLabel c7 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc7"));
			JLabel c8 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc8"));
			JLabel c9 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc9"));
			JLabel c10 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc10"));
			JLabel c11 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.sc11"));

			JLabel lab_c = new JLabel(Loc.translate("sl.regexhelpdlg.lab.desc"));
			EG_TMultiLineLabel d1 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc1desc"));
			EG_TMultiLineLabel d2 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc2desc"));
			EG_TMultiLineLabel d3 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc3desc"));
			EG_TMultiLineLabel d4 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc4desc"));
			EG_TMultiLineLabel d5 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc5desc"));
			EG_TMultiLineLabel d6 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc6desc"));
			EG_TMultiLineLabel d7 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc7desc"));
			EG_TMultiLineLabel d8 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc8desc"));
			EG_TMultiLineLabel d9 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc9desc"));
			EG_TMultiLineLabel d10 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc10desc"));
			EG_TMultiLineLabel d11 = new EG_TMultiLineLabel(Loc.translate("sl.regexhelpdlg.lab.sc11desc"));

			JLabel ex1 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.example1"));
			JLabel ex2 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.example2"));
			JLabel ex3 = new JLabel(Loc.translate("sl.regexhelpdlg.lab.example3"));

			JLabel ex1desc = new JLabel(Loc.translate("sl.regexhelpdlg.lab.example1desc"));
			JLabel ex2desc = new JLabel(Loc.translate("sl.regexhelpdlg.lab.example2desc"));
			JLabel ex3desc = new JLabel(Loc.translate("sl.regexhelpdlg.lab.example3desc"));


			// all content
			JPanel mainpanel = new JPanel(new GridBagLayout());
			// A two-column grid: rows 0 and 1 span both columns, rows 2 to 13 pair each special
			// character with its description, row 14 is the examples heading, rows 15 to 17 hold
			// the examples, and row 18 holds the close button.
			GridBagConstraints c = new GridBagConstraints();
			c.insets = new Insets(0, 0, 0, 0);
			c.anchor = GridBagConstraints.NORTHWEST;

			c.gridwidth = 2;
 		   	c.weightx = 1;
 		   	c.fill = GridBagConstraints.HORIZONTAL;
 		   	mainpanel.add(lab_desc, c);

			c.gridy = 1;
			c.insets.top = 11;
 		   	mainpanel.add(specialchars, c);

			c.gridy = 2;
			c.insets.top = 6;
			c.gridwidth = 1;
			c.fill = GridBagConstraints.NONE;
			c.weightx = 0;
			mainpanel.add(lab_char, c);
			c.gridy = 3;
			mainpanel.add(c1, c);
			c.gridy = 4;
			mainpanel.add(c2, c);
			c.gridy = 5;
			mainpanel.add(c3, c);
			c.gridy = 6;
			mainpanel.add(c4, c);
			c.gridy = 7;
			mainpanel.add(c5, c);
			c.gridy = 8;
			mainpanel.add(c6, c);
			c.gridy = 9;
			mainpanel.add(c7, c);
			c.gridy = 10;
			mainpanel.add(c8, c);
			c.gridy = 11;
			mainpanel.add(c9, c);
			c.gridy = 12;
			mainpanel.add(c10, c);
			c.gridy = 13;
			mainpanel.add(c11, c);

			// The description column reuses rows 2 to 13 at gridx 1, indented 20 pixels from the
			// characters.
			c.gridx = 1;
			c.insets.left = 20;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.gridy = 2;
			c.weightx = 1;
			mainpanel.add(lab_c, c);
			c.gridy = 3;
			mainpanel.add(d1, c);
			c.gridy = 4;
			mainpanel.add(d2, c);
 		   	c.gridy = 5;
 		   	mainpanel.add(d3, c);
 		   	c.gridy = 6;
 		   	mainpanel.add(d4, c);
 		   	c.gridy = 7;
 		   	mainpanel.add(d5, c);
		    c.gridy = 8;
			mainpanel.add(d6, c);
			c.gridy = 9;
 		   	mainpanel.add(d7, c);
			c.gridy = 10;
 		   	mainpanel.add(d8, c);
 		   	c.gridy = 11;
			mainpanel.add(d9, c);
 		   	c.gridy = 12;
			mainpanel.add(d10, c);
 		   	c.gridy = 13;
			mainpanel.add(d11, c);


			c.insets.left = 0;
			c.gridwidth = 2;
			c.gridx = 0;
			c.insets.top = 11;
			c.gridy = 14;
			mainpanel.add(examples, c);

			c.insets.top = 6;
			c.gridwidth = 1;
			c.weightx = 0;
			c.fill = GridBagConstraints.NONE;
			c.gridy = 15;
			mainpanel.add(ex1, c);
			c.gridy = 16;
			mainpanel.add(ex2, c);
			c.gridy = 17;
			mainpanel.add(ex3, c);

			c.insets.left = 30;
			c.gridx = 1;
			c.weightx = 1;
			c.gridy = 15;
			mainpanel.add(ex1desc, c);
			c.gridy = 16;
			mainpanel.add(ex2desc, c);
			c.gridy = 17;
			// Setting weighty 1 on the last example row gives that row all spare height, which
			// pushes the close button to the bottom.
			c.weighty = 1;
			mainpanel.add(ex3desc, c);

			c.gridwidth = 2;
			c.gridy = 18;
			// The close button spans both columns and is right-aligned.
			c.anchor = GridBagConstraints.EAST;
			c.fill = GridBagConstraints.NONE;
			mainpanel.add(butClose, c);


			mainpanel.setBorder(new EmptyBorder(11, 11, 11, 11));

			this.setContentPane(mainpanel);
			pack();
			// Centers on the rule dialog and then shows itself, so callers only need to construct
			// it.
			BGUtilities.setLocationCentered(parent, this);
			setVisible(true);
		}

		/**
		 * A fixed preferred size of 600 by 700 overrides the content's size, so pack always yields
		 * that size whatever the translated texts need.
		 */
		public Dimension getPreferredSize()
		{
			return new Dimension(600, 700);
		}
	}
}
