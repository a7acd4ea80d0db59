/*
 * Dialog that edits one smart name: a name field and a scope combo box bound to the private
 * TOptionsModel, plus a type combo box and a SmartNames_TDefinitionEditor for the definition. The
 * constructor runs build, initializeModel, doLoad and Recall in that order, so the widgets exist
 * before data is loaded, and the table model is set before any scope logic runs. Changes to the
 * options model go to AfterScopeChange, which gives the definition editor the T_TName bag of the
 * chosen scope, or to AfterNameChange, which restores the old name when the new one is illegal or
 * already in use. Callers read the result through getName, getScope, getDef and the dialog's
 * option.
 */
package com.ralletor.bg.pack.mark2k.cfsedt;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor for smart names
 */
class SmartNames_TNamesEditor extends BG_TOptionDialog
{
	/**
	 * Integer codes used as the item values of the type combo box; build pairs them by position
	 * with translated captions, and the combo box stores the chosen code under the Type option of
	 * the definition editor's options model.
	 */
	private static final Integer DBaseType = new Integer(0);
	private static final Integer StringType = new Integer(1);
	private static final Integer DBaseJType = new Integer(2);
	private static final Integer ScopeType = new Integer(10);
	private static final Integer ScriptType = new Integer(11);
	private static final Integer XMPType = new Integer(12);
	private static final Integer XMLType = new Integer(13);

	private T_TName iTNameBag;
	private TGC_TComboBox iUIScope;
	private TGC_TTextField iUIName;
	/**
	 * Holds the Name and Scope options shown by iUIName and iUIScope.
	 */
	private TOptionsModel iModel = new TOptionsModel();
	private SmartNames_TTableModel iTModel;
	/**
	 * Row being edited, or negative for a new name; AfterNameChange uses it so that a row's own
	 * name is not reported as in use.
	 */
	private int iIndex;
	private TGC_TComboBox iCB_Type;
	private SmartNames_TDefinitionEditor iEditor;

	SmartNames_TNamesEditor(Frame frame, String oldName, SmartNames_TTableModel tmodel, int ix)
	{
		super(frame, Loc.translate("smartnames.caption.edit.title"), true);

		// Created before build because the definition editor is constructed with this bag.
		iTNameBag = tmodel.CreateTName();
		build();
		initializeModel();
		doLoad(oldName, tmodel, ix);
		Recall();
		pack();
		setMinimumSize(getSize());
		setLocationRelativeTo(null);
	}

	//## Methods dealing with the model's data.

	private void initializeModel()
	{
		// Firing is off because iTModel is still null here, and a Scope event would run
		// AfterScopeChange, which dereferences it.
		iModel.suspendFiring();
		iModel.setOption("Name","");
		iModel.setOption("Scope",SmartNames_TCFS.scopes[0]);
		iModel.resumeFiring();
	}

	/** Fills in the data of the template at the given index of the table model. */
	void Load(String oldName, SmartNames_TTableModel tmodel, int ix)
	{
		doLoad(oldName, tmodel, ix);
		Recall();
	}

	/**
	 * @param oldName the name of the template
	 * @param tmodel the tablemodel of the template
	 * @param ix the row of the template, or a negative value for a new one
	 */
	private void doLoad(String oldName, SmartNames_TTableModel tmodel, int ix)
	{
		iIndex = ix;
		iTModel = tmodel;

		Hashtable def = null;
		String scope = null;
		// Firing stays off while Scope and Name are set, so the duplicate-name check does not run
		// on the loaded name; Recall afterwards applies the scope explicitly.
		iModel.suspendFiring();

		if (iIndex>=0) {
			setTitle(Loc.translate("smartnames.caption.edit.title"));
			def = (Hashtable)iTModel.getDefinitionAt(iIndex);
			scope = (String)iTModel.getScopeAt(iIndex);
			// A row without a scope keeps the current Scope option, Global after initializeModel.
			if (scope!=null) iModel.setOption("Scope",scope);
			if (def != null) {
				// The definition goes to the editor before the type combo box updates, so the
				// combo box shows the type of that definition.
				iEditor.setDef(def);
				iCB_Type.update();
			}
		} else {
			setTitle(Loc.translate("smartnames.caption.add.title"));
			update2();
		}
		iModel.setOption("Name",oldName);
		iModel.resumeFiring();
	}

	public String getName()
	{
		return (String)iModel.getOption("Name");
	}

	public String getScope()
	{
		return (String)iModel.getOption("Scope");
	}

	public Hashtable getDef()
	{
		return iEditor.getDef();
	}

	/**
	 * Keeps the dialog open with a warning when the name is null, empty or only whitespace; for
	 * example "  " trims to "" and is refused.
	 */
	public void yes()
	{
		String nam = getName();
		if (nam==null || nam.trim().length()<=0)
		{ Msg.warning(this, "sn.warn.givnam"); } // did not give a name
		else super.yes();
	}

	//## *************** Builder methods ************

	private void build()
	{
		Insets insets = new Insets(2, 2, 2, 2);

		JLabel name_lbl = new JLabel(Loc.translate("smartnames.caption.name")+": ");
		JLabel scope_lbl = new JLabel(Loc.translate("smartnames.caption.scope")+": ");
		JLabel type_lbl = new JLabel(Loc.translate("smartnames.caption.type")+": ");

		iUIName = new TGC_TTextField(iModel, "Name");
		iUIName.setMargin(insets);

		// SmartNames_TCFS.scopes and uiscopes are read with one index, so the combo box stores the
		// internal scope string and shows the caption at the same position; both arrays need the
		// same length and order.
		Vector items = new Vector(SmartNames_TCFS.scopes.length);
		String names[] = new String[SmartNames_TCFS.scopes.length];
		for (int i=0; i<SmartNames_TCFS.scopes.length; i++)
		{
			items.addElement(SmartNames_TCFS.scopes[i]);
			names[i] = Loc.translate(SmartNames_TCFS.uiscopes[i]);
		}
		iUIScope = new TGC_TComboBox(iModel, "Scope", items, names);

		items = new Vector(8);
		items.addElement(DBaseType);
		items.addElement(StringType);
		items.addElement(ScopeType);
		items.addElement(ScriptType);
		items.addElement(XMPType);
		items.addElement(XMLType);
		int ix = 0;
		// Six captions in the same order as the six items added above.
		names = new String[6];
		names[ix++] = Loc.translate("smartnames.action.query");
		names[ix++] = Loc.translate("smartnames.action.stringextract");
		names[ix++] = Loc.translate("sn.ac.sysval");
		names[ix++] = Loc.translate("sn.ac.script");
		names[ix++] = Loc.translate("sn.ac.xmp");
		names[ix++] = Loc.translate("sn.ac.xml");

		iEditor = new SmartNames_TDefinitionEditor(iTNameBag, Finder.getConfigServer());

		// The type combo box is bound to the definition editor's options model and created before
		// ConstructPart2 runs.
		iCB_Type = new TGC_TComboBox(iEditor.GetOptionsModell(), "Type", items, names);

		iEditor.ConstructPart2();
		
		JPanel main = new JPanel(new GridBagLayout());
		main.setBorder(BorderFactory.createTitledBorder(Loc.translate("sn.cap.sn")));
		{
			GridBagConstraints c = new GridBagConstraints();
			c.insets = insets;
			c.gridx = 0; c.anchor = GridBagConstraints.EAST;
			{
				c.gridy = 0; main.add(name_lbl, c);
				c.gridy = 1; main.add(scope_lbl, c);
				c.gridy = 2; main.add(type_lbl, c);
			}
			// Column 1 takes all extra width; the name field fills it, while the two combo boxes
			// keep their preferred width.
			c.gridx = 1; c.weightx=1.0; c.anchor = GridBagConstraints.WEST;
			{
				c.fill = GridBagConstraints.HORIZONTAL;
				c.gridy = 0; main.add(iUIName, c);

				c.fill = GridBagConstraints.NONE;
				c.gridy = 2; main.add(iCB_Type, c);
				c.gridy = 1; main.add(iUIScope, c);
			}
		}
		
		GridBagConstraints c2 = new GridBagConstraints();
		JPanel content = new JPanel(new BorderLayout());
		content.add(main, BorderLayout.NORTH);
		content.add(iEditor, BorderLayout.CENTER);
		setContent(content);

		getYesButton().setVisible(true);
		getCancelButton().setVisible(true);

		// Registered last, after every widget it can touch exists.
		iModel.addPropertyChangeListener(new TPropertyChangeListener());
	}


	//## *************** Helper methods ************

	private void AfterScopeChange()
	{
		// A scope change swaps in that scope's T_TName bag from the table model and passes it,
		// with the scope, to the definition editor.
		String scope = getScope();
		iTNameBag = iTModel.FindTNameBag(scope);
		iEditor.WhenTemplateChanges(iTNameBag, scope);
	}

	private void AfterNameChange(PropertyChangeEvent e)
	{
		String msg = null;

		// check if name contains illegal character
		String name = (String)e.getNewValue();
		// A null new value makes CheckForIllegalChars throw; TPropertyChangeListener catches and
		// prints the exception.
		boolean illegalchars = CheckForIllegalChars(name);
		
		if (illegalchars) {
			msg = "smartnames.error.illegalcharacters";
		}
		else { // check if the name is already in use
			int ix = iTModel.SearchForName(name);
			// The flag is reused to mean the name is rejected; for example, when editing row 3, a
			// name found at row 3 is accepted, while a name found at row 5 is refused.
			illegalchars = ix>=0 && ix!=iIndex;
			if (illegalchars) {
				msg = "smartnames.err.naminuse";
			}
		}
		
		if (msg != null) Msg.error(this, Loc.translate(msg));
		if (illegalchars) {
			// The old value is restored with firing off, so the restore does not re-enter
			// AfterNameChange.
			iModel.suspendFiring();
			iModel.setOption("Name", e.getOldValue()); // invalid name
			iModel.resumeFiring();
			iUIName.update(); // refresh the text field with the restored name
		}
	}

	private void Recall()
	{
		// Pushes the model values into the widgets, then loads the bag for the current scope.
		Model2GUI();
		AfterScopeChange();
	}

	private void Model2GUI()
	{
		iUIName.update();
		iUIScope.update();
	}


	private void update2()
	{
		iCB_Type.update();
		iEditor.update();
	}

	private static boolean CheckForIllegalChars(String name)
	{	// local maybe more restricted definition of illegal chars
		// Rejects names with a blank, '<', '/' or '>'; for example "a/b" is refused.
		final char[] carr = {' ', '<', '/', '>' };
		for (int i=0; i<carr.length; i++) {
			if (name.indexOf(carr[i]) != -1) return true;
		}
		return false;
	}

	//## ********************** Subclasses *****************

	private class TPropertyChangeListener implements PropertyChangeListener
	{
		public void propertyChange(PropertyChangeEvent e)
		{
			String s = e.getPropertyName();
			try
			{
				// A null property name is ignored; exceptions are printed and are not passed on to
				// the model firing the event.
				if (s!=null)
				{
					if (s.equals("Scope")) AfterScopeChange();
					else if (s.equals("Name")) AfterNameChange(e);
				}
			}
			catch (Exception x) {x.printStackTrace();}
		}
	}


	/**
	 * Simple model
	 */
	private class TOptionsModel extends TGF_TAbstractOptionsModel
	{
		private Hashtable iOptions = new Hashtable(11);
		/**
		 * While false, setOption stores values without firing property changes; suspendFiring and
		 * resumeFiring do not nest.
		 */
		private boolean canFire;
		TOptionsModel()
		{
			// Presets that the scope and name logic never reads.
			iOptions.put("Server", "TNServer");
			iOptions.put("Type", "Name");
			iOptions.put("Method", "extr");
			canFire = true;
		}

		void suspendFiring() {canFire = false;}
		void resumeFiring() {canFire = true;}

		public Object setOption(String aName, Object aValue)
		{
			if (iOptions == null) return null;
			Object oldval = iOptions.put(aName, aValue);
			// Returns the previous value and fires only while canFire is true.
			if (canFire) firePropertyChange(aName, oldval, aValue);
			return oldval;
		}

		public Object getOption(String aName)
		{
			if (iOptions == null) return null;
			return iOptions.get(aName);
		}

		public void launch() {}
		public void update() {}
	}

} // class SmartNames_TNamesEditor
