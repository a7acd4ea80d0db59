/*
 * Shows a dialog where the user picks a category and then a template from a name bag and hands the
 * chosen Template to registered insertion listeners. setTemplate must supply the T_TName bag
 * first; BuildTemplates then turns each key into a Template, drops category "obsolete", and files
 * every Template under its localized category and under an extra "all" category in CategoryBag.
 * The category list drives the template list: selecting a category swaps the template model's data
 * to that category's vector. Inserting happens through the OK button or through menu items from
 * createSmartNamesPopup, both ending in Validate and fireTemplateInserted. A URL-allowed flag
 * decides whether URL-type templates can be inserted, and BGFree tears the whole dialog down.
 */
package com.ralletor.bg.core.server.ui.TemplateChooser;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TFree;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Overzicht Templates
 */
public class TemplateChooser extends JDialog implements
		IBG_TTemplateTextFieldListener, ListSelectionListener, ActionListener,BG_IFreeable {
	/**
	 * Factory for the only constructor path; the dialog is parented on the frame BGUtilities finds
	 * for owner, while owner itself is kept so showDialog and setLocationLeft can later look up
	 * its enclosing window.
	 */
	public static TemplateChooser GetInstance(Component owner) {
		
		TemplateChooser dialog = new TemplateChooser(BGUtilities
				.FrameForComponent(owner));
		dialog.iOwner = owner;
		return dialog;
	}

	/**
	 * Label of the extra category that receives every template; it is sorted among the other
	 * category names, so it is not necessarily listed first.
	 */
	private static final String sAllCat = Loc
			.translate("templates.categories.all");

	
	/**
	 * Source bag of template names; stays null until setTemplate is called, and BuildTemplates
	 * refuses to run without it.
	 */
	private T_TName			iTemplatesBag = null;
	private CategoryBag		iCategoryBag = new CategoryBag();
	/**
	 * Every non-obsolete Template, sorted; createSmartNamesPopup builds its menu from this list,
	 * not from the categories.
	 */
	private SortVector		iTemplates = null;

	private JList iTemplateList;

	private JList iCategoryList;

	private TemplateListModel iTemplateListModel = null;

	private CategoryListModel iCategoryListModel = null;

	private JTextArea iTADescription;

	private JButton iBOk;

	private JButton iBCancel = new JButton(Loc
			.translate("templates.button.cancel"));

	/**
	 * Template currently selected in the template list, or null; actionPerformed and URLAllowed
	 * read it.
	 */
	private Template iTemplate = null;

	/**
	 * When false, URL-type templates are drawn disabled, cannot be confirmed with OK and have
	 * their popup items disabled.
	 */
	private boolean iURLAllowed = false;

	/**
	 * Tells showDialog and createSmartNamesPopup whether BuildTemplates has completed; accessed
	 * through synchronized getter and setter.
	 */
	private boolean iInitialized = false;

	/**
	 * Menu items for URL templates created by createSmartNamesPopup, kept so URLAllowed can enable
	 * or disable them later.
	 */
	private Vector iURLPopupItems = new Vector();

	private Vector iTemplateInsertionListeners;

	/**
	 * Set after the first showDialog; later calls only make the dialog visible again, skipping
	 * modality, placement and selection reset.
	 */
	private boolean iShown = false;

	Component iOwner = null;

	static {
		// Registers the "templates" translation database with Loc when the class is initialized.
		Loc.addDatabase("templates");
	}

	/**
	 * The GUI and list models are created here, but the lists stay empty until setTemplate
	 * supplies a bag.
	 */
	private TemplateChooser(Frame owner) {
		super(owner, Loc.translate("templates.title"));

		BuildGUI();
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		iTemplateInsertionListeners = new Vector(5);
		setInitialized(false);
	}

	/**
	 * Fixed size; setLocationLeft uses the same 340 by 290 figures to decide whether the dialog
	 * fits beside its owner.
	 */
	public java.awt.Dimension getPreferredSize() {
		return new Dimension(340,290);
	}

	/**
	 * The buttons are switched along with the dialog itself.
	 */
	public void setEnabled(boolean aFlag) {
		super.setEnabled(aFlag);
		iBOk.setEnabled(aFlag);
		iBCancel.setEnabled(aFlag);
	}

	/**
	 * Laad de templates on demand voor de category bag en de template list model
	 * 
	 * !! aanpassen logica want hij bouwt mogelijks de templates twee maal op, of
	 * zelfs driemaal op!!!
	 * 
	 */

	private synchronized void BuildTemplates() throws Exception {
			// Without a bag an error is shown and nothing is built, so the initialized flag stays
			// false and a later showDialog tries again.
			if (iTemplatesBag == null) {
				// beter safe dan sorry.
				Msg.error(
						this,
						"Templates are not initialised!! Call setTemplates(T_TName ) before showing the templatechooser dialog!");
				return;
			}
			CreateTemplates(iTemplatesBag.GetAllKeys());

			// Categories are rebuilt from scratch each time, so repeated calls do not leave
			// duplicate entries in the bag.
			if (iTemplates != null) {
				//clean up
				if(iCategoryBag == null){
					iCategoryBag = new CategoryBag();
				}else{
					iCategoryBag.cleanUp();
				}
				//vul op via templates
				Enumeration enu = iTemplates.elements();
				while (enu.hasMoreElements()) {
					Template th = (Template) enu.nextElement();					
					iCategoryBag.addCategory(th);
				}
				// Category names are sorted case-insensitively only after all templates are added,
				// because addCategory appends new names unsorted.
				iCategoryBag.sort();
				// Both models are notified so the lists repaint, and the first sorted category is
				// selected, which through valueChanged fills the template list.
				iTemplateListModel.changed();
				iCategoryListModel.changed();
				iCategoryList.setSelectedIndex(0);
				setInitialized(true);
			}
	}

	/**
	 * Replaces the whole template list; a key whose category is exactly "obsolete"
	 * (case-sensitive) is left out, and a null category is kept.
	 */
	private void CreateTemplates(String[] keys) throws Exception {
		// maak de templates aan!
		iTemplates = new SortVector(new Template.TemplateCompare(), keys.length);
		for (int t = 0; t < keys.length; t++) {
				Template x = convertToTemplate(keys[t]);
			//skip the ones we don't want
			String cat = x.getCategory();
			if(cat !=null && cat.equals("obsolete")){
			}else{
				iTemplates.addElement(x);
			}
		}
		// Sorted once after all additions using Template.TemplateCompare.
		iTemplates.Sort();

	}

	/**
	 * Omzetten T_TName naar template..
	 */
	private Template convertToTemplate(String name) throws Exception {
		String cat = iTemplatesBag.GetCategory(name);
		Byte type = iTemplatesBag.GetType(name);
		String format = null;
		String loc = null;
		
		try {
			format = iTemplatesBag.GetFormat(name);
			if (format == null) {
				format = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
			format = "";
		}
		try {
			loc = iTemplatesBag.GetLocalization(name);
			if (loc == null) {
				loc = name;
			}
		} catch (Exception e) {
			e.printStackTrace();
			loc = "";
		}
		String desc = null;
		try {
			iTemplatesBag.GetDescription(name);
			
			//check vertaling
			desc = Loc.translate(iTemplatesBag.GetDescription(name));
			if (desc == null) {
				desc = "";
			} else if(desc.equals(iTemplatesBag.GetDescription(name))){
				desc = name;
			}
		} catch (Exception e) {
			e.printStackTrace();
			desc = "";
		}

		return new Template(name, cat, type,loc, format, desc);
	}

	/**
	 * Creates the model only once, so the list and the category bag keep working with the same
	 * instance.
	 */
	private void BuildCategoryModel() {
		if (iCategoryListModel == null) {
			iCategoryListModel = new CategoryListModel();
		}
	}

	private void BuildTemplatesModel() {
		if (iTemplateListModel == null) {
			iTemplateListModel = new TemplateListModel();
		}
	}

	/**
	 * Lays out two lists side by side above a read-only description area and a button row; the
	 * lists get their models and this dialog as selection listener here.
	 */
	private void BuildGUI() {
		JLabel cats = new JLabel(Loc.translate("templates.label.categories"));
		JLabel fields = new JLabel(Loc.translate("templates.label.fieldnames"));
		JLabel tekst = new JLabel(Loc.translate("templates.label.field"));

		BuildCategoryModel();
		iCategoryList = new JList();
		iCategoryList.addListSelectionListener(this);
		iCategoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		iCategoryList.setModel(iCategoryListModel);
		iCategoryList.setCellRenderer(new MyCellRendererCat());
		BuildTemplatesModel();
		iTemplateList = new JList();
		iTemplateList.setCellRenderer(new MyCellRenderer());
		iTemplateList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		iTemplateList.setModel(iTemplateListModel);
		iTemplateList.addListSelectionListener(this);

		// pane
		JScrollPane spCat = new JScrollPane(iCategoryList);
		JScrollPane spFields = new JScrollPane(iTemplateList);

		spCat.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		spCat.setPreferredSize(new Dimension(150, 200));
		spFields.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		spFields.setPreferredSize(new Dimension(150, 200));

		// knoppen
		iBOk = new JButton(Loc.translate("templates.button.insert"));
		iBOk.addActionListener(this);
		iBCancel.addActionListener(this);
		// The row is laid out for three cells although two buttons are added.
		JPanel status = new JPanel(new GridLayout(1, 3, 10, 2));
		status.add(iBOk);
		status.add(iBCancel);

		JPanel panel1 = new JPanel(new GridBagLayout());
		GridBagConstraints c2 = new GridBagConstraints();
		c2.insets = new Insets(2, 5, 2, 5);
		c2.gridx = 0;
		c2.gridy = 0;
		c2.weightx = 0.5;
		c2.weighty = 0;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.anchor = GridBagConstraints.NORTHWEST;
		panel1.add(cats, c2);
		c2.gridx = 1;
		panel1.add(fields, c2);
		c2.gridx = 0;
		c2.gridy = 1;
		c2.weighty = 1;
		c2.fill = GridBagConstraints.BOTH;
		panel1.add(spCat, c2);
		c2.gridx = 1;
		panel1.add(spFields, c2);

		iTADescription = new JTextArea();
		JScrollPane spTD = new JScrollPane(iTADescription);
		spTD.setBorder(BorderFactory.createTitledBorder(Loc
				.translate("templates.title.description")));

		iTADescription.setLineWrap(true);
		iTADescription.setWrapStyleWord(true);

		// The description area takes the label background so it reads as plain text rather than an
		// input field.
		iTADescription.setBackground((Color) UIManager.get("label.background"));
		iTADescription.setEditable(false);

		spTD.setPreferredSize(new Dimension(320, 80));

		getContentPane().setLayout(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		c.insets = new Insets(2, 5, 2, 5);
		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 1;
		// The lists get 70 percent of the extra height and the description 30 percent; the button
		// row keeps its own size at the right.
		c.weighty = 0.7;
		c.fill = GridBagConstraints.BOTH;
		c.anchor = GridBagConstraints.NORTHWEST;
		getContentPane().add(panel1, c);
		c.gridy = 1;
		c.weighty = 0.3;
		getContentPane().add(spTD, c);
		c.gridy = 2;
		c.weightx = 0;
		c.weighty = 0;
		c.fill = GridBagConstraints.NONE;
		c.anchor = GridBagConstraints.EAST;
		getContentPane().add(status, c);

		pack();

	}

	private synchronized void setInitialized(boolean init) {
		iInitialized = init;
	}

	private synchronized boolean getInitialized() {
		return iInitialized;
	}

	/**
	 * Storing a new bag resets the initialized flag and rebuilds at once; a failure is only
	 * printed, leaving the flag false so showDialog retries the build.
	 */
	public void setTemplate(T_TName templates) {
		iTemplatesBag = templates;
		setInitialized(false);
		try {
			BuildTemplates();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public T_TName getTemplate() {
		return iTemplatesBag;
	}

	/**
	 * On the first call the dialog copies the modality of an enclosing owner dialog, builds
	 * templates if needed, clears both selections and places itself; later calls just show it
	 * again.
	 */
	public void showDialog() throws Exception{

		if (iShown) {
			// gewoon zijn lifecycle verder laten zetten
			setVisible(true);
		} else {
			// window modality is locked by dialog modality
			Window owner = (Window) SwingUtilities.getAncestorOfClass(
					Window.class, iOwner);
			// A non-modal chooser over a modal dialog could not be used, so the chooser takes the
			// owner dialog's modality before it is shown.
			if (owner != null && owner instanceof Dialog) {
				setModal(((Dialog) owner).isModal());
			}

			if (!getInitialized()) {
				BuildTemplates();
			}

			iTemplateList.clearSelection();
			iCategoryList.clearSelection();
			// A modal chooser is centered and its button reads OK, since it closes after one
			// choice; a non-modal one sits beside its owner and reads Insert, since it stays open.
			if (isModal()) {
				BGUtilities.centerWindow(this);
				iBOk.setText(Loc.translate("templates.button.ok"));
			} else {
				setLocationLeft();
				iBOk.setText(Loc.translate("templates.button.insert"));
			}

			show();
			iShown = true;
		}
	}

	/**
	 * Puts the dialog against the right edge of the owner window, falling back to centering when
	 * there is no owner or not enough screen room.
	 */
	private void setLocationLeft() {
		Window owner = (Window) SwingUtilities.getAncestorOfClass(Window.class,
				iOwner);

		if (owner != null) {
			// The listener hides the chooser when the owner window closes.
			owner.addWindowListener(new WAL());
			Point p = owner.getLocation();
			Dimension d2 = owner.getSize();
			// Example: owner at (100,50) sized 600 by 400 on a 1280 by 1024 screen gives (700,50);
			// 1024-50-70=904 is at least 290 and 1280-700=580 is at least 340, so the dialog is
			// placed at (700,50).
			int adjx = p.x + d2.width;
			int adjy = p.y;

			Dimension d = owner.getToolkit().getScreenSize();
			// indien niet bruikbaar centreren

			if (d.height - adjy - 70 < 290) {
				BGUtilities.centerWindow(this);
			} else if (d.width - adjx < 340) {
				BGUtilities.centerWindow(this);
			} else {
				setLocation(adjx, adjy);
			}
		} else {
			BGUtilities.centerWindow(this);
		}
	}

	/**
	 * Shared end point of the OK button and the popup menu items; a template that arrives here is
	 * passed on to every insertion listener.
	 */
	private void Validate(Template th) {
		th.getType();
		if (th == null) {
			
			Msg.error(this, Loc.translate("templates.error.select"));
		} else {
			fireTemplateInserted(th);
		}
	}

	public void AddTemplateInsertionListener(ITemplateInsertedListener titl) {
		iTemplateInsertionListeners.addElement(titl);
	}

	public void RemoveTemplateInsertionListener(ITemplateInsertedListener titl) {
		iTemplateInsertionListeners.removeElement(titl);
	}

	/**
	 * Listeners are called in registration order; an exception from one is printed and the
	 * listeners after it are not called.
	 */
	protected void fireTemplateInserted(Template th) {
		ITemplateInsertedListener titl;
		try {
			for (int t = 0; t < iTemplateInsertionListeners.size(); t++) {
				titl = (ITemplateInsertedListener) iTemplateInsertionListeners
						.elementAt(t);
				titl.TemplateInserted(th);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * After OK a modal chooser always hides, even when nothing was selected; a non-modal one stays
	 * open for further insertions.
	 */
	public void actionPerformed(ActionEvent ae) {
		JButton button = (JButton) ae.getSource();
		if (button == iBOk) {
			if (iTemplate == null) {
				Msg.error(this, Loc.translate("templates.warning.select"));
			} else {
				Validate(iTemplate);
			}
			if (isModal()) {
				setVisible(false);
			}
		} else if (button == iBCancel) {
			setVisible(false);
			iTemplate = null;
				try {
					iTemplateList.clearSelection();
					iCategoryList.clearSelection();
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
	}

	/**
	 * Selects the given template only if it is in the currently shown category; otherwise the
	 * selection is left unchanged.
	 */
	public void TemplateSelected(Template thn) {
			int index = iTemplateListModel.contains(thn);
			if (index != -1) {
				iTemplateList.setSelectedIndex(index);
				iTemplateList.ensureIndexIsVisible(index);
			}
	}

	/**
	 * Acts only on a real change of the flag; the template list is repainted so the renderer
	 * redraws URL templates as enabled or disabled.
	 */
	public void URLAllowed(boolean allowed) {
		if (iURLAllowed != allowed) {
			iURLAllowed = allowed;
			// While a URL template is selected, OK follows the flag. Otherwise OK is left as it is.
			if (iTemplate != null && iTemplate.getType() == T_TName.sURL) {
				iBOk.setEnabled(iURLAllowed);
			}
			

			Enumeration enu = iURLPopupItems.elements();
			while (enu.hasMoreElements()) {
				JMenuItem jmi = (JMenuItem) enu.nextElement();
				jmi.setEnabled(iURLAllowed);
			}
			iTemplateList.repaint();
		}

	}

	public void valueChanged(ListSelectionEvent e) {
		JList list = (JList) e.getSource();
		// A category change shows that category's shared vector in the template list; a cleared
		// category selection shows an empty list.
		if (list == iCategoryList) {
			String cat = (String) iCategoryList.getSelectedValue();
			if(cat == null){
				iTemplateListModel.setData(null);
			}else{	
				iTemplateListModel.setData(iCategoryBag.getCategory(cat));
			}
			iTemplateListModel.changed();
			
			// The old template selection no longer matches the shown data, so selection, current
			// template and description are reset.
			iTemplateList.clearSelection();
			iTemplate = null;
			iTADescription.setText("");
		} else if (list == iTemplateList) {
			iTemplate = (Template) iTemplateList.getSelectedValue();
			boolean enabled = false;
			if (iTemplate != null) {
				short tdu = 0;
				if (iTemplate.getType() != T_TName.sURL) {
					enabled = true;
				} else {
					enabled = iURLAllowed;
				}
				String str = iTemplate.getDescription();
				if (str != null) {
					iTADescription.setText(str);
				} else {
					iTADescription.setText("");
				}
				iBOk.setEnabled(enabled);
			} else {
				iBOk.setEnabled(enabled);
				iTADescription.setText("");
			}

		}
	}

	/**
	 * Wraps the vector of the selected category; a null vector behaves as an empty list and
	 * indexes out of range return null.
	 */
	private class TemplateListModel extends AbstractListModel {
		SortVector	iData = null;

		TemplateListModel() {
		}

		public Object getElementAt(int index) {
			// able to work with empty model
			 if(iData == null){
				 return null;
			 }else if (index < 0 || index >= iData.size()) {
				return null;
			}
			return (Template) iData.elementAt(index);
		}

		public int getSize() {
			 if(iData == null){
				 return 0;
			 }else{
				 return iData.size();
			 }
		}

		public void setData(SortVector data) {
			iData = data;
		}
		/**
		 * 
		 * @param th
		 * @return index where found, otherwise -1
		 */
		public int contains(Template th) {
			// able to work with empty model
			if(iData == null){
				return -1;				
			}else{
				int index = -1;
				for (int t = 0; t < iData.size(); t++) {
					if (((Template) iData.elementAt(t)).equals(th)) {
						index = t;
						break;
					}
				}
				return index;
			}
		}

		/**
		 * Reports the whole range as changed, from 0 to the size.
		 */
		public void changed() {
			fireContentsChanged(this, 0, iData == null?0:iData.size() );
		}
		/**
		 * Clearing empties the vector it was given, which is the one held by the category bag.
		 */
		public void BGFree(){
			if(iData!= null){
				iData.clear();
			}
			iData = null;
		}


	}

	/**
	 * Reads straight from the outer class's CategoryBag, so it shows whatever the bag holds at
	 * call time.
	 */
	class CategoryListModel extends AbstractListModel {
		public Object getElementAt(int index) {
			return iCategoryBag.getElementAt(index);
		}

		public int getSize() {
			return iCategoryBag.size(); 
		}
		
		public void changed() {
			fireContentsChanged(this, 0, iCategoryBag.size());
		}
	}
	
	
	/**
	 * Maps localized category names to sorted vectors of templates, with a separate list of names
	 * for the category list's order.
	 */
	private class CategoryBag{
		SortVector iCategoriesSorted = null;
		Hashtable iCategories = null;
		
		public CategoryBag(){
			// build list of category names
			iCategoriesSorted = new SortVector(new StringCompareCaseInsensitive());
			iCategories =  new Hashtable();
		}
		
		/**
		 * Files a template under its localized category and under the "all" category, creating
		 * either vector on first use; a null category is filed as "misc".
		 */
		public void addCategory(Template th){
			
			// verify of the category is defined else used the "misc" category
			String cat = th.getCategory();
			if ( cat == null) {
					cat = "misc";
			}
			
			// use localisation for category
			String loc = Loc.translate("templates.categories."+cat);
			if ( loc.equals("templates.categories."+cat)) {
				loc = cat;
			}

			if (iCategoriesSorted.contains(loc)) {
				// voeg toe in deze vector.
				SortVector temp = (SortVector) iCategories.get(loc);
				temp.addElement(th);
				// Each addition re-sorts the vector, so it stays in TemplateCompare order after
				// every add.
				temp.Sort();
			} else {
				// maak nieuwe categorie aan en zorg dat alles in de
				// juiste volgorde blijft

				SortVector sv = new SortVector(new Template.TemplateCompare());
				sv.addElement(th);
				iCategories.put(loc, sv);
				iCategoriesSorted.addElement(loc);

			}
			// ook opvullen in all lijst
			if (iCategoriesSorted.contains(sAllCat) ) {
				SortVector tmp = (SortVector) iCategories.get(sAllCat);
				tmp.addElement(th);
				tmp.Sort();
			} else {
				// toevoegen en vullen met alle templates
				SortVector sv = new SortVector(new Template.TemplateCompare());
				sv.addElement(th);
				iCategoriesSorted.addElement(sAllCat);

				iCategories.put(sAllCat, sv);
			}
		}
		
		public void sort(){
			iCategoriesSorted.Sort();			
		}
		
		public String getElementAt(int index){
			if (index >= 0 && index < iCategoriesSorted.size()) {
				return (String) iCategoriesSorted.elementAt(index);
			}
			return null;
		}
		public SortVector getCategory(String category){
			return (SortVector) iCategories.get(category);
		}
		
		public int size(){
			return iCategoriesSorted.size();
		}
		
		/**
		 * Empties both collections but keeps them, so the bag can be refilled by BuildTemplates.
		 */
		public void cleanUp(){
			iCategoriesSorted.removeAllElements();			
			iCategories.clear();
		}
		
		/**
		 * Unlike cleanUp this drops the collections, so the bag cannot be used afterwards.
		 */
		public void BGFree(){
			iCategoriesSorted.removeAllElements();
			iCategoriesSorted = null;
			iCategories.clear();
			iCategories = null;
			
		}
	}
	
	/**
	 * Draws each template by its translated localization name; unselected URL templates appear
	 * disabled unless URLs are allowed, while the selected cell is always drawn enabled.
	 */
	class MyCellRenderer extends JLabel implements ListCellRenderer {
		public MyCellRenderer() {
		}

		// This is the only method defined by ListCellRenderer.
		// We just reconfigure the JLabel each time we're called.
		public Component getListCellRendererComponent(JList list,
				Object value, // value to display
				int index, // cell index
				boolean isSelected, // is the cell selected
				boolean cellHasFocus) // the list and the cell have the focus
		{
				setOpaque(true);
				if (value == null) {
					setText("");
				} else {
					Template temptht = (Template) value;
					String id = " " + Loc.translate(temptht.getLoc());
					if (isSelected) {
						setEnabled(true);
						setBackground(UIManager
								.getColor("List.selectionBackground"));
						setForeground(UIManager
								.getColor("List.selectionForeground"));
						setText(id);
					} else {
						setText(id);
						boolean enabled = false;
						short tdu = 0;

						if (temptht.getType() != T_TName.sURL) {
							enabled = true;
						} else {
							enabled = iURLAllowed;
						}
						setEnabled(enabled);
						setBackground(UIManager.getColor("List.background"));
						setForeground(UIManager.getColor("List.foreground"));
					}
				}
			return this;
		}
	}

	/**
	 * Draws category names with a leading space and follows the list's enabled state.
	 */
	class MyCellRendererCat extends JLabel implements ListCellRenderer {
		public MyCellRendererCat() {
		}

		// This is the only method defined by ListCellRenderer.
		// We just reconfigure the JLabel each time we're called.
		public Component getListCellRendererComponent(JList list,
				Object value, // value to display
				int index, // cell index
				boolean isSelected, // is the cell selected
				boolean cellHasFocus) // the list and the cell have the focus
		{

			setOpaque(true);
			String title = " " + (String) value;
			setText(title);
			setEnabled(list.isEnabled());
			if (isSelected) {
				setBackground(UIManager
						.getColor("List.selectionBackground"));
				setForeground(UIManager
						.getColor("List.selectionForeground"));
			} else {
				setBackground(UIManager.getColor("List.background"));
				setForeground(UIManager.getColor("List.foreground"));
			}

			return this;
		}
	}
	
	/**
	 * Attached to the owner window by setLocationLeft so the chooser hides when the owner is
	 * closing or closed.
	 */
	class WAL implements WindowListener{
		public void windowActivated(WindowEvent e) {
		}

		public void windowClosed(WindowEvent e) {
			TemplateChooser.this.setVisible(false);
		}

		public void windowClosing(WindowEvent e) {
			TemplateChooser.this.setVisible(false);			
		}

		public void windowDeactivated(WindowEvent e) {
			
		}

		public void windowDeiconified(WindowEvent e) {
		}

		public void windowIconified(WindowEvent e) {
			
		}

		public void windowOpened(WindowEvent e) {
			
		}
		
		
	}
	
	
	/**
	 * Builds a menu of all templates in sorted order; URL templates are only included when
	 * allowURL is true, and then start disabled unless URLs are currently allowed.
	 */
	public JMenu createSmartNamesPopup(boolean allowURL)  throws Exception{
		JMenu menu = new JMenu(Loc
				.translate("templates.button.caption.template"));
		
		if (!getInitialized()) {
			BuildTemplates();
		}
		
		// menu uit templates cache opbouwen
		Enumeration enu = iTemplates.elements();
		while (enu.hasMoreElements()) {
			// Final so each item's listener inserts the template it was built for.
			final Template templ = (Template) enu.nextElement();
			String type = templ.getStrType();
			if (!type.equals(Template.sURL) || allowURL) {
				String loc = Loc.translate(templ.getLoc());
				JMenuItem menuItem = new JMenuItem(loc);
				menuItem.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent e) {
						Validate(templ);
					}
				});
				if (type.equals(Template.sURL)) {
					// kept so URLAllowed can toggle the item later
					if(!iURLAllowed){
						menuItem.setEnabled(false);						
					}
					iURLPopupItems.addElement(menuItem);
				}
				menu.add(menuItem);
			}
		}

		return menu;
	}

	/**
	 * Releases components, listeners, models and data; after this the dialog must not be shown or
	 * used again, since most fields are null.
	 */
	public void BGFree() {
		System.out.println("TemplateChooser - BGFree");
		BG_TFree.BGFree(getContentPane());
		iOwner = null;
		if(iTemplateList!= null){
			iTemplateList.setCellRenderer(null);
			iTemplateList.removeListSelectionListener(this);
			iTemplateList.setListData(new Object[0]);
			iTemplateList = null;			
		}
		if(iTemplates != null){
			iTemplates.clear();
			iTemplates = null;
		}
		if(iCategoryBag != null){
			iCategoryBag.BGFree();
			iCategoryBag = null;
		}
		
		if(iTemplateListModel != null){
			iTemplateListModel.BGFree();
			iTemplateListModel = null;
		}
		
		if(iCategoryList != null){
			iCategoryList.setCellRenderer(null);
			iCategoryList.removeListSelectionListener(this);
			iCategoryList.setListData(new Object[0]);
			iCategoryList = null;
		}
		
		if(iCategoryListModel != null){
			iCategoryListModel = null;
		}
		
		iURLPopupItems.clear();
		iURLPopupItems = null;
		
		iTemplatesBag = null;
		iTemplateInsertionListeners = null;
		iTADescription = null;
		iBOk.removeActionListener(this);
		iBCancel.removeActionListener(this);
		iBOk = null;
		iBCancel = null;
		iTemplate = null;

	}
}
