package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Panel for the selection of an ink book and an ink.
 */
public class ICPro_TInksPanel extends JPanel
{
	private JLabel         mInkBooksLab, mInksLab;
	private JComboBox < String > mInkBooksCombo, mInksCombo;
	private ICPro_TInkIcon mSelectedInkIcon;
	private ICPro_IInkInfo mCmsHandle;
	/**
	 * Sentinel entry appended to the ink book list. getSelectedInk turns it into an empty ink book
	 * name, and setSelectedInk turns an empty name back into it.
	 */
	static final String  kUnregisteredInkBook = "<unregistered ink book>";
	/**
	 * Only ink offered when the selected ink book is not registered. The ink combo is editable
	 * then, so a name can be typed over it.
	 */
	static final String  kUnregisteredInk = "<unregistered ink>";
		
	private class InkBookListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e) 
		{
			InkBookNameChanged();
		}
	}

	private class InkListener implements ActionListener    
	{
		public void actionPerformed(ActionEvent e) 
		{
		    // ignore edits, react only to selection changes
		    if ( "comboBoxEdited".equals(e.getActionCommand()) )
		        return;
		    // Only selection changes refresh the icon and fire the "ink" property. Edit events
		    // from the editable ink combo are ignored.
		    if ( "comboBoxChanged".equals(e.getActionCommand()) )
			    InkNameChanged();
		}
	}

    /**
     * Custom input verifier that is used to check if the user entered a non registered ink book.
     * It is used if the editable flag is true {@link ICPro_TInksPanel#InkBookNameChanged()}.
     */    
	private class CInkNameVerifier extends InputVerifier
	{
            private JComboBox<String> mInkBookCombo;
            
            /**
             * 
             * @param inkBookCombo the combo box for the ink book names.
             */
            public CInkNameVerifier(JComboBox<String> inkBookCombo)
            {
                mInkBookCombo = inkBookCombo;
            }

            @Override
            /**
             * Checks if the entered text is a valid ink name. If the ink book combo box is editable any
             * non-empty name is accepted, otherwise the ink has to be registered.
             * 
             * @return true if the name is valid, otherwise false
             */
            public boolean verify(JComponent input)
            {
                // Only a text editor can be checked; any other component is rejected.
                if (! (input instanceof JTextField))
                    return false;
                String inkName = ((JTextField)input).getText();
                
                String inkBookName = (String)mInkBookCombo.getSelectedItem();
                // An empty name, or one equal to the unregistered ink entry, is always
                // rejected, even when the combo is editable.
                if (("".equals(inkName)) || (inkName.equalsIgnoreCase(kUnregisteredInk)))
                {
                    Msg.error(ICPro_TInksPanel.this, "dgceditor.cms.ERR_SELECTINKBOOK", new Object[] { inkBookName,inkName});
                    return false;
                }
                
                // The ink book combo is editable only while an unregistered book is selected, so
                // any non-empty ink name is accepted without a registry check.
                if (mInkBookCombo.isEditable() == true)
                    return true;
                
                // Here the book is registered, so the typed ink has to be registered in it.
                Cms_TInk ink = new Cms_TInk(false, inkBookName, inkName, "calibrator");
                if (ink.isRegistered())
                    return true;
                
                Msg.error(ICPro_TInksPanel.this, "dgceditor.cms.ERR_SELECTINKBOOK", new Object[] { inkBookName,inkName});
                return false;
            }
	}
		
    /**
     * Constructor.
     * 
     * @param cmsHandle the cms handle that is used to fill the combo boxes.
     * @param addProcess Keeps the entry process in the combo box if true, removes it otherwise.  
     */
	public ICPro_TInksPanel(ICPro_IInkInfo cmsHandle, boolean addProcess)
	{
		super(new GridBagLayout());
		
        mCmsHandle = cmsHandle;

        mInkBooksLab = new JLabel(Loc.translate("dgceditor.label.previewCurves.inkBook") + ":", new BG_TImageIcon("inkbooks.png"), JLabel.LEADING);
        mInksLab = new JLabel(Loc.translate("dgceditor.label.previewCurves.inkName") + ":", new BG_TImageIcon("inksnames.png"), JLabel.LEADING);
        mSelectedInkIcon = new ICPro_TInkIcon(null, 20, 20);


        Vector inkBooks = null;
        try 
        {
            inkBooks = cmsHandle.GetListOfBooks();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            inkBooks = new Vector();
        }
        // The "process" book stays in the list only when addProcess is set.
        if (!addProcess) 
            inkBooks.remove("process");
        
        // The sentinel is always the last entry, so an unregistered book can be chosen even when
        // the registry lists none.
        inkBooks.add(kUnregisteredInkBook);
        mInkBooksCombo = new JComboBox < String > (inkBooks);
        // The prototype fixes the preferred width at 25 characters, whatever the entries are.
        mInkBooksCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXX");
    	// Both combos start locked; InkBookNameChanged unlocks them when the selected book is not
    	// registered.
    	mInkBooksCombo.setEditable(false);
		mInkBooksCombo.addActionListener(new InkBookListener());
		mInkBooksCombo.setRenderer(new MarginizedListCellRenderer());
		
        mInksCombo = new JComboBox < String > ();
    	mInksCombo.setPrototypeDisplayValue("XXXXXXXXXXXXXXXXXXXXXXXXX");
    	mInksCombo.setEditable(false);
        JTextField editor = (JTextField)mInksCombo.getEditor().getEditorComponent();
        // The verifier sits on the ink editor but reads the ink book combo, because its rules
        // depend on the selected book.
        editor.setInputVerifier(new CInkNameVerifier(mInkBooksCombo));
		mInksCombo.addActionListener(new InkListener());

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill   = GridBagConstraints.NONE;
        gbc.insets = new Insets(0, 0, 0, 0);
		add(mInkBooksLab, gbc);

        gbc.gridx++;
        // A weight of 10 gives the extra width to the combos, while the labels keep their
        // preferred size.
        gbc.weightx= 10.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(0, 5, 0, 0);
		add(mInkBooksCombo, gbc);

        gbc.gridy++;
        gbc.gridx = 0;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(10, 0, 0, 0);
        add(mInksLab, gbc);

        gbc.gridx++;
        gbc.weightx= 10.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(10, 5, 0, 0);
        add(mInksCombo, gbc);

        // gridx is still 1, so the ink preview goes in the third row under the ink combo.
        gbc.gridy++;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.insets = new Insets(10, 0, 0, 0);
        add(new JLabel(mSelectedInkIcon), gbc);

        // Fills the ink combo for the first book and fires the first "ink" property change.
        InkBookNameChanged();
    }

	/**
	 * Checks whether the current selection is valid.
	 * @param newInksPaneFocusOwner
	 * 		- The component that will get the focus.
	 * 
	 * If it is possible to input an unregistered ink book or ink name, the input verifier of the ink editor
	 * is called to do the error checking. 
	 * 
	 * @return
	 * 		true - The Value in this inks panel is valid, ok, the focus can be transfered.
	*/
    public boolean testValidSelection(Component newInksPaneFocusOwner)
    {
        // Call verifier directly! The user has to be notified if he decided not to use a registered ink
        if (mInksCombo.isEditable())
        {
            // Runs the editor's verifier directly, so its error message appears without moving the
            // focus first.
            JTextField editor = (JTextField)mInksCombo.getEditor().getEditorComponent();
            if (!editor.getInputVerifier().shouldYieldFocus(editor))
                return false;
        }
        
        Cms_TInk ink = getSelectedInk();
        if (!ink.isRegistered())
        {
            // A registered ink passes without a prompt. An unregistered one is accepted only with
            // OK; cancel or closing the dialog returns false.
            if (JOptionPane.showConfirmDialog(this,
                    Loc.translate("dgceditor.cms.WARN_UNREGISTEREDINKBOOK", new Object[]{ink.getUIInkBookName(),
                            ink.getCapitalizedUIInkName()}), Loc.translate("dgceditor.title.WARNING"), JOptionPane.OK_CANCEL_OPTION) != JOptionPane.OK_OPTION)
                return false;
        }
        
        return true;
    }
    

    /**
     * Returns the information about the selected ink book and ink.
     * 
     * @return
     * 		The selected ink book and ink. The unregistered ink book entry is returned as an empty ink book name.
     */
    public Cms_TInk getSelectedInk()
    {
        String inkBookName = (String)mInkBooksCombo.getSelectedItem();
        // The sentinel becomes an empty book name, which setSelectedInk maps back to the sentinel.
        if ( kUnregisteredInkBook.equalsIgnoreCase(inkBookName))
            inkBookName = "";
        
        // Null when the ink combo has no entries, e.g. a registered book whose ink list could not
        // be read.
        String inkName = (String)mInksCombo.getSelectedItem();
        Cms_TInk ink = new Cms_TInk(false, inkBookName, inkName, "calibrator");
        
        return ink;
    }

	/**
	 * Sets the information about the selected ink book and ink. Unregistered ink book and ink names
	 * are added to the combo boxes.
     * 
	 * @param ink 
	 * 		The Cms_TInk instance that contains the information. It can be null which means the first
	 * 		entry of the ink book combo box shall be selected.
	 * 
	 * @return
	 * 		true - ink is registered, or ink is null and the first ink book was selected.
	 * 		false - ink is not registered, or ink is null and there are no ink books.
	 */
	public boolean setSelectedInk(Cms_TInk ink)
	{
		if (ink == null)
		{
			if (mInkBooksCombo.getModel().getSize() > 0)
			{
				mInkBooksCombo.setSelectedIndex(0);
				return true;
			}
			else 
				return false;
		}
		
        // An empty book name stands for the unregistered book. Selecting it refills the ink combo
        // with the ink sentinel through the listener, so the ink name is added only afterwards.
        if (ink.getUIInkBookName().equalsIgnoreCase(""))
        {
   			mInkBooksCombo.setSelectedItem(kUnregisteredInkBook);
   			mInksCombo.addItem(ink.getCapitalizedUIInkName());
   			mInksCombo.setSelectedItem(ink.getCapitalizedUIInkName());
   		}
   		else if (!ink.isRegistered())
   		{
   			mInkBooksCombo.addItem(ink.getUIInkBookName());
   			mInksCombo.addItem(ink.getCapitalizedUIInkName());
   			// Selecting the book rebuilds the ink combo through InkBookNameChanged, so the ink is
   			// selected only after this.
   			mInkBooksCombo.setSelectedItem(ink.getUIInkBookName());
   			mInksCombo.setSelectedItem(ink.getCapitalizedUIInkName());
   		}
   		else
   		{
   			// Book first: its selection refills the ink list that the ink is then picked from.
   			mInkBooksCombo.setSelectedItem(ink.getUIInkBookName());
   			mInksCombo.setSelectedItem(ink.getCapitalizedUIInkName());
   		}
		
        return ink.isRegistered();
	}
	
	/**
	 * Writes the actual selection to the file.
	 * @param fileWriter
	 * 		The writer to print the selection to.
	 */
	public void saveToTextFile(PrintWriter fileWriter)
	{
		Cms_TInk selectedInk = getSelectedInk();
		
		// Spaces in the label become underscores, so the key is one token. A label "Ink book:"
		// gives the line "\tInk_book: <book name>".
		fileWriter.println("\t" + mInkBooksLab.getText().replace(" ", "_") + " " + selectedInk.getUIInkBookName());
		fileWriter.println("\t" + mInksLab.getText().replace(" ", "_") + " " + selectedInk.getCapitalizedUIInkName());
	}
	
	/**
	 * Refills the ink combo box for the selected ink book, switches the editable state of the combo boxes
	 * and calls InkNameChanged.
	 */
	private void InkBookNameChanged()
	{
		String selectedName = (String)mInkBooksCombo.getSelectedItem();
		
		Vector inkList = new Vector();
		
		// A registered book locks both combos and takes its inks from the registry. Otherwise both
		// become editable with the single sentinel ink.
		if (mCmsHandle.isRegisteredInkBook(selectedName))
		{
	        mInkBooksCombo.setEditable(false);
	        mInksCombo.setEditable(false);
			try 
			{
				inkList = mCmsHandle.GetListOfInks(false, selectedName);
			}
			catch (Exception e)
			{
				// On failure the ink list stays empty, and so does the ink combo.
				e.printStackTrace();
			}		
		}
		else
		{
	        mInkBooksCombo.setEditable(true);
	        mInksCombo.setEditable(true);
	        inkList.addElement(kUnregisteredInk);
		}
		
        // Drops duplicates in first-seen order. The names themselves are copied unchanged.
        Vector capitalizedInkList = new Vector();
        Iterator i = inkList.iterator();
        while (i.hasNext())
        {
            String inkName = (String)i.next();
            if (!capitalizedInkList.contains(inkName))
                capitalizedInkList.add(inkName);
        }
		// A new model with entries selects its first one before InkNameChanged reads it.
		mInksCombo.setModel(new DefaultComboBoxModel(capitalizedInkList));
		
		InkNameChanged();
	}

	/**
	 * Updates the ink icon for the selected ink and notifies the listeners of the "ink" property.
	 */
	private void InkNameChanged()
	{
        Cms_TInk ink = getSelectedInk();
      
		mSelectedInkIcon.setCmsInk(ink);
		repaint();

        // The old and new values always differ, so the event always fires. Listeners read
        // getSelectedInk, not the event values.
        firePropertyChange("ink", "", "nbxm");
	}
}
