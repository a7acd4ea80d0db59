/*
 * Shows a tab that pairs each input file of a proof job with an ink book and an ink, shows a color
 * preview of the chosen ink, and stores each pairing in the options model as a separation entry.
 * update() fills the file list from the model's inputs, reloads the books from the color server,
 * guesses a separation for every file in extractInks, and then loads the first file's entry into
 * the combo boxes through setvals. Choosing a file, a book or an ink fires listeners that keep
 * iBooks and iInks index-aligned with the two combo box models and write the current choice back
 * through setseparation. Each book's ink list is cached until the next update().
 */
package com.ralletor.bg.core.proof.flexproof.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Simple tab panel, showing separations for the given files
 *
 */
public class FlexProof_TSeparationsPanel extends JPanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Options model that supplies the inputs and options and receives each file's separation
     * entry.
     */
    protected FlexProof_TOptionsModel iModel;
    /**
     * Replaced with a fresh model on every update(), holding one file name per model input in
     * input order.
     */
    protected DefaultListModel iListModel;
    protected JList iInputList;
    protected JScrollPane iListPane;
    protected JComboBox iInkKindCombo;
    protected JComboBox iInkCombo;
    protected TGC_TCheckBox iOnSeperateProofs;

    private JLabel iColorlabel;
    /**
     * Icon drawn inside iColorlabel; it is replaced by a new instance each time the preview
     * changes.
     */
    private ColorP iColorpatch;
    /**
     * Refresh button that re-runs update(), though update() hides it.
     */
    private JButton iRefresh;
    
    /**
     * Internal book names from the color server plus one trailing unknown entry. Index i matches
     * entry i of the ink type combo, whose model holds the GUI names instead. Null until the book
     * listener, setvals or update first loads it.
     */
    private Vector<String> iBooks;
    /**
     * Names in the ink combo: the inks of the current book, then <Unknown>, then <Multiple
     * Separations> when a file needs it. An ink combo index is an index into this vector.
     */
    private Vector<String> iInks;

    /**
     * Maps a book name to its ink list from the color server, so each book is fetched once between
     * calls to update(), which clears it.
     */
    private Hashtable<String, Object> iBookInks;
    /**
     * Ink list of the current book. The first entries of iInks copy it in the same order, so an
     * ink combo index also indexes this vector.
     */
    private Vector<?> iInksInfo;
    private CMS_TProxy iCms;

    /**
     * Only builds and lays out the widgets; the list and combos stay empty until update() is
     * called.
     */
    public FlexProof_TSeparationsPanel(FlexProof_TOptionsModel theModel)
    {
        iModel = theModel;
        
        // Color server proxy used for book lists, ink lists, previews, name conversion and ink
        // extraction.
        iCms = Finder.getCMSServer();
        
        InkKindComboBoxListener inkKindComboBoxListener = new InkKindComboBoxListener();
        InputListListener inputListListener = new InputListListener();
        
        InkComboBoxListener inkComboBoxListener = new InkComboBoxListener();
        iInputList = new JList();
        iListPane = new JScrollPane(iInputList);
        iInkCombo = new JComboBox();
        iInks = new Vector<String>();
        iBookInks = new Hashtable<String, Object>();

        iColorlabel = new JLabel();
        iColorlabel.setBorder(BorderFactory.createRaisedBevelBorder());
        iColorpatch = new ColorP();
        iRefresh = new JButton(Loc.translate("frpproof.output.caption.REFRESH"));
        iInkKindCombo = new JComboBox();
        // Setting a combo's selected index later fires these handlers, which is how setvals
        // triggers a reload of the book's inks and the preview.
        iInkKindCombo.addActionListener(inkKindComboBoxListener);
        iInputList.addListSelectionListener(inputListListener);
        iInputList.addMouseListener(inputListListener);
        iInkCombo.addActionListener(inkComboBoxListener);
        iRefresh.addActionListener(new ButtonListener());

        // The check box is built with the model and the option key InksOnSeparateFilms; update()
        // later refreshes it and sets its visibility and enabled state.
        iOnSeperateProofs =
            new TGC_TCheckBox(iModel, Loc.translate("frpproof.output.caption.OnSeparateProofs"),
                "InksOnSeparateFilms", false);
        
        layoutonPanel();
        
        TGFS_TDBG.Type(2, " FlexProof_TSeprationsPanel: Construction done.");
    }

    /**
     * Builds the whole layout from scratch. removeAll lets it run again after updateColorPatch
     * puts a new JLabel into iColorlabel, because that new object appears only once it is added
     * here.
     */
    public void layoutonPanel()
    {
        // constraints for the grid
        this.removeAll();
        GridBagLayout mainGbl = new GridBagLayout();
        this.setLayout(mainGbl);
        this.setOpaque(false);
        // One constraints object is reused for every child; GridBagLayout.setConstraints stores a
        // copy, so later field changes affect only later children.
        GridBagConstraints mainGbc = new GridBagConstraints();

        //Check box for separation
        mainGbc.gridx = 0;
        mainGbc.gridy = 0;
        mainGbc.anchor = GridBagConstraints.NORTHWEST;
        mainGbc.gridheight = 1;
        mainGbc.weightx = 1.0f;
        mainGbc.insets = new Insets(5, 5, 5, 5);
        mainGbc.fill = GridBagConstraints.HORIZONTAL;
        mainGbl.setConstraints(iOnSeperateProofs, mainGbc);
        this.add(iOnSeperateProofs);
        
        // input list
        mainGbc.gridy = 1;
        mainGbc.fill = GridBagConstraints.BOTH;
        // Gives the file list a usable size; fill BOTH lets it grow with the panel.
        iListPane.setPreferredSize(new Dimension(250, 125));
        mainGbl.setConstraints(iListPane, mainGbc);
        this.add(iListPane);
        
        JSeparator separator = new JSeparator();
        mainGbc.gridy = 2;
        mainGbl.setConstraints(separator, mainGbc);
        this.add(separator);

        // ink stuff
        JPanel bookEntry = new JPanel();
        bookEntry.setOpaque(false);
        GridBagLayout bookGbl = new GridBagLayout();
        bookEntry.setLayout(bookGbl);
        GridBagConstraints bookGbc = new GridBagConstraints();

        // top: title
        JLabel iInkKindLabel = new JLabel(Loc.translate("frpproof.output.caption.INKTYPE"));
        iInkKindLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        bookGbc.gridx = 0;
        bookGbc.gridy = 0;
        bookGbc.anchor = GridBagConstraints.NORTHWEST;
        bookGbc.gridheight = 1;
        bookGbc.weightx = 1.0f;
        bookGbc.insets = new Insets(5, 5, 5, 5);
        bookGbc.fill = GridBagConstraints.HORIZONTAL;
        bookGbl.setConstraints(iInkKindLabel, bookGbc);
        bookEntry.add(iInkKindLabel);
        // top: ink type combobox
        bookGbc.gridx = 1;
        bookGbc.weightx = 10.0f;
        bookGbc.fill = GridBagConstraints.HORIZONTAL;
        bookGbl.setConstraints(iInkKindCombo, bookGbc);
        bookEntry.add(iInkKindCombo);

        // ink title
        JLabel space = new JLabel(Loc.translate("frpproof.output.caption.INK"));
        space.setHorizontalAlignment(SwingConstants.RIGHT);
        bookGbc.fill = GridBagConstraints.HORIZONTAL;
        bookGbc.gridx = 0;
        bookGbc.gridy = 1;
        bookGbc.weightx = 1.0f;
        bookGbl.setConstraints(space, bookGbc);
        bookEntry.add(space);
        // ink combobox
        bookGbc.gridx = 1;
        bookGbc.weightx = 10.0f;
        bookGbc.fill = GridBagConstraints.HORIZONTAL;
        bookGbl.setConstraints(iInkCombo, bookGbc);
        bookEntry.add(iInkCombo);

        // center: preview label
        JPanel iColorpanel = new JPanel();
        iColorpanel.setOpaque(false);
        GridBagLayout panelGbl = new GridBagLayout();
        GridBagConstraints panelGbc = new GridBagConstraints();
        iColorpanel.setLayout(panelGbl);

        panelGbc.gridx = 0;
        panelGbc.gridy = 0;
        panelGbc.weightx = 0.0f;
        panelGbc.insets = new Insets(4, 4, 4, 4);
        panelGbc.fill = GridBagConstraints.NONE;

        panelGbc.anchor = GridBagConstraints.NORTHWEST;
        panelGbl.setConstraints(iColorlabel, panelGbc);
        iColorpanel.add(iColorlabel);

        panelGbc.gridx = 1;
        panelGbc.gridy = 0;
        panelGbl.setConstraints(iRefresh, panelGbc);
        iColorpanel.add(iRefresh);

        JPanel sep1 = new JPanel();
        sep1.setOpaque(false);
        panelGbc.gridx = 2;
        panelGbc.gridy = 0;
        panelGbc.weightx = 10.0f;
        panelGbc.fill = GridBagConstraints.HORIZONTAL;
        panelGbl.setConstraints(sep1, panelGbc);
        iColorpanel.add(sep1);

        
        // Empty label that fills column 0 of row 2, so the preview row sits in column 1 under the
        // two combo boxes.
        JLabel iColorkindLabel = new JLabel();
        bookGbc.gridx = 0;
        bookGbc.gridy = 2;
        bookGbc.weightx = 1.0f;
        bookGbc.fill = GridBagConstraints.HORIZONTAL;
        bookGbl.setConstraints(iColorkindLabel, bookGbc);
        
        
        bookEntry.add(iColorkindLabel);

        bookGbc.gridx = 1;
        bookGbc.gridy = 2;
        bookGbc.fill = GridBagConstraints.HORIZONTAL;
        bookGbl.setConstraints(iColorpanel, bookGbc);
        bookEntry.add(iColorpanel);

        // Filler in column 2 that shares the spare width with the combo column.
        JPanel sep2 = new JPanel();
        sep2.setOpaque(false);
        bookGbc.gridx = 2;
        bookGbc.gridy = 0;
        bookGbc.weightx = 10.0f;
        bookGbc.fill = GridBagConstraints.HORIZONTAL;
        bookGbl.setConstraints(sep2, bookGbc);
        bookEntry.add(sep2);

        // filling out of edit frame

        mainGbc.gridy = 3;
        mainGbl.setConstraints(bookEntry, mainGbc);
        mainGbc.fill = GridBagConstraints.NONE;
        this.add(bookEntry);

        // Filler with a large vertical weight that takes all spare height, keeping the rows above
        // at the top; row 4 is left empty.
        JPanel sep3 = new JPanel();
        sep3.setOpaque(false);
        mainGbc.gridy = 5;
        mainGbc.weighty = 10.0f;
        mainGbc.fill = GridBagConstraints.BOTH;
        mainGbl.setConstraints(sep3, mainGbc);
        this.add(sep3);
    }
    
    //update the color patch
    //sets iColorLabel with new icon color
    private void updateColorPatch()
    {
        // Does nothing while no ink is selected.
        if (iInkCombo.getSelectedIndex() > -1)
        {
            // A book with no inks falls back to a white patch in the else branch below.
            if (iInksInfo.size() > 0)
            {
                int iBookSelectionIndex = 0;
                // Reads the ink from iInksInfo at the ink combo index; this works because iInks
                // begins with the same entries.
                String inkName = iInksInfo.elementAt(iInkCombo.getSelectedIndex()).toString();
                Dimension dim = new Dimension(65, 25);
                try
                {
                    //populate colorvalues vector with red, green, blue from selected ink or set to white
                    if(iInkKindCombo.getSelectedIndex()<0)
                    {
                        iBookSelectionIndex=0;
                    }
                    else
                    {
                        iBookSelectionIndex=iInkKindCombo.getSelectedIndex();
                    }                    
                        
                    // Asks the color server for a preview of this ink in the chosen book; the
                    // reply is read as red, green and blue Doubles in elements 0 to 2.
                    Vector values = iCms.GetPreviewForInk(inkName, iBooks.elementAt(iBookSelectionIndex).toString(),
                        "calibrator");
                    
                    iColorlabel.setPreferredSize(dim);
                    iColorpatch = new ColorP();
                    iColorpatch.setIconHeight(dim.height);
                    iColorpatch.setIconWidth(dim.width);
                    // Color(float, float, float) takes components from 0.0 to 1.0 and throws
                    // outside that range. That error, a short reply or a non-Double element all
                    // lead to the white fallback in the catch.
                    iColorpatch.setColor(new Color((float)((Double) values.elementAt(0)).doubleValue(), (float)((Double) values.elementAt(1)).doubleValue(),
                            (float)((Double) values.elementAt(2)).doubleValue()));
                    
                    iColorlabel.setIcon(iColorpatch);

                    
                    // Stores the current combo choice for the selected file once the preview is
                    // set.
                    setseparation();

                }
                catch (Exception e)
                {
                    // On failure the choice is still written to the model. A new label with a
                    // white patch replaces iColorlabel, and the layout is rebuilt so the new label
                    // is shown.
                    e.printStackTrace();
                    setseparation();
                    iColorlabel = new JLabel();
                    Dimension dims = new Dimension(65, 25);
                    iColorlabel.setPreferredSize(dims);
                    iColorpatch = new ColorP();
                    iColorpatch.setIconHeight(dims.height);
                    iColorpatch.setIconWidth(dims.width);
                    iColorpatch.setColor(new Color(1.0f, 1.0f, 1.0f));
                    
                    iColorlabel.setIcon(iColorpatch);
                    iColorlabel.setBorder(BorderFactory.createRaisedBevelBorder());
                    this.layoutonPanel();
                }
            }
            else
            {
                // Same white fallback when the book has no inks.
                setseparation();
                iColorlabel = new JLabel();
                Dimension dim = new Dimension(65, 25);
                iColorlabel.setPreferredSize(dim);
                iColorpatch = new ColorP();
                iColorpatch.setIconHeight(dim.height);
                iColorpatch.setIconWidth(dim.width);
                iColorpatch.setColor(new Color(1.0f, 1.0f, 1.0f));
                iColorlabel.setIcon(iColorpatch);
                iColorlabel.setBorder(BorderFactory.createRaisedBevelBorder());
                this.layoutonPanel();
            }   
        }    
    }

    /**
     * Reacts to a book choice: loads the book list on first use, fetches the selected book's inks,
     * rebuilds iInks and the ink combo, writes the choice to the model and refreshes the preview.
     */
    class InkKindComboBoxListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
            {
            try
                {
                if(iBooks == null)
                    {
                    iBooks = iCms.GetListOfBooks();
                    //convert booknames
                    Vector<String> temp = new Vector<String> (); //copy to hold GUI names
                    for (int i=0; i<iBooks.size(); i++)
                    {
                        temp.addElement(iCms.BGNameToGUINameOfBook(iBooks.elementAt(i).toString()));
                    }
                    // The translated caption is added to both the internal list and the GUI names
                    // so the two stay index-aligned.
                    String s = Loc.translate("frpproof.seps.caption.unknown");
                    temp.addElement(s);
                    iBooks.addElement(s);

                    iInkKindCombo.setModel(new DefaultComboBoxModel<String>(temp));
                    }

                String bookname = null;
                try
                    {
                    // With no selection the index is -1 and elementAt throws, so the catch falls
                    // back to the first book.
                    bookname = (iBooks.elementAt(iInkKindCombo.getSelectedIndex())).toString();
                    }
                catch (Exception e2)
                    {
                    bookname = (iBooks.elementAt(0)).toString();
                    }
                if(iBookInks.get(bookname) == null) // set the data if it is not in memory
                	{ // list of inks in this book
                	iInksInfo = iCms.GetListOfInks(bookname);
                	iBookInks.put(bookname, iInksInfo);
                	}
                // Reads from the cache whether it was filled just now or earlier.
                iInksInfo = (Vector<?>) (iBookInks.get(bookname));// recall stored kind values
                makeInkList();
                // A new combo model is built from the rebuilt iInks.
                iInkCombo.setModel(new DefaultComboBoxModel<String>(iInks));

		        setseparation();
    	
                }
            catch (Exception exc)
                {
                exc.printStackTrace();
                }
    
            // Runs even when loading failed, so the preview follows whatever ink is selected.
            updateColorPatch();
            }
    }

    //updates color patch display
    class InkComboBoxListener implements ActionListener
    {

        public void actionPerformed(ActionEvent e)
        {
            updateColorPatch();  
        }
    }
    
    class ButtonListener implements ActionListener
    {

        public void actionPerformed(ActionEvent e)
        {
            FlexProof_TSeparationsPanel.this.update();
        }
    }
    
    /**
     * Loads the stored separation of the selected file into the combo boxes, or <Unknown> in both
     * when nothing is stored or no file is selected.
     */
    private void setvals()
    {
        if (iInputList.getSelectedValue() != null)
        {
            String file_name = iInputList.getSelectedValue().toString();
            Hashtable ht = iModel.getSeparation(file_name);
            if (ht == null)
            {
                // indexOf gives -1 when <Unknown> is absent, which clears the combo's selection.
                // An exception, for example while iBooks is still null, returns without writing to
                // the model.
                try
                    {
                    String book = new String("<Unknown>");
                    String ink = new String("<Unknown>");
                    int index = iBooks.indexOf(book);
                    iInkKindCombo.setSelectedIndex(index);
    
                    index = iInks.indexOf(ink);
                    iInkCombo.setSelectedIndex(index);
                    }
                catch (Exception excep)
                    {
                    return;
                    }
            }
            else{
	            String book = ht.get("InkBook").toString();
	            String ink = ht.get("InkName").toString();
	            // Lazy load of the books, as in the book listener, but with the literal <Unknown>
	            // as the last entry.
	            if(iBooks == null)
	                {
	                try
	                    {
	                    iBooks = iCms.GetListOfBooks();
	                    //convert booknames
	                    Vector<String> temp = new Vector<String> (); //copy to hold GUI names
	                    for (int i=0; i<iBooks.size(); i++)
	                    {
	                        temp.addElement(iCms.BGNameToGUINameOfBook(iBooks.elementAt(i).toString()));
	                    }
	                    String s = "<Unknown>";
	                    iBooks.addElement(s);
	                    temp.addElement(s);

	                    iInkKindCombo.setModel(new DefaultComboBoxModel<String>(temp));
	                    }
	                catch (Exception exception)
	                    {
                        exception.printStackTrace();
                        }
	                }
	            // For a file with several inks the extra entry is added to iInks if missing, and
	            // both combos are disabled so a single ink can't be picked over it.
	            if(ink.equals("<Multiple Separations>"))
	                {
	                try
	                    {
	                    if(iInks.indexOf("<Multiple Separations>") == -1)
	                        {
	                        iInks.addElement("<Multiple Separations>");
	                        iInkCombo.setModel(new DefaultComboBoxModel<String>(iInks));
	                        }
	                    }
	                catch(Exception excep)
	                    {
                        excep.printStackTrace();
	                    }
	                iInkKindCombo.setEnabled(false);
	                iInkCombo.setEnabled(false);
	                }
	            else
	                {
	                // For any other ink the extra entry is dropped and both combos are enabled
	                // again.
	                try
		                {
		                if(iInks.indexOf("<Multiple Separations>") != -1)
		                    {
		                    iInks.removeElement("<Multiple Separations>");
		                    iInkCombo.setModel(new DefaultComboBoxModel<String>(iInks));
		                    }
		                }
	                catch(Exception exc)
	                    {
	                    exc.printStackTrace();
	                    }
	                iInkKindCombo.setEnabled(true);
	                iInkCombo.setEnabled(true);
	                }
	            // Selecting the book fires the book listener, which rebuilds iInks for that book
	            // and writes the combo state to the model, so the ink is looked up only after
	            // that.
	            int index = iBooks.indexOf(book);
	            iInkKindCombo.setSelectedIndex(index);
	
	            index = iInks.indexOf(ink);
	            iInkCombo.setSelectedIndex(index);
	            // If the stored ink is not in the rebuilt list, the ink combo stays empty. The
	            // stored entry is then written back at the file's list index, which undoes what
	            // the book listener wrote.
	            if (index == -1)
	                {
	                try
	                    {
	                    iModel.setSeparation(ht, iInputList.getSelectedIndex());
	                    }
	                catch(Exception exc)
	                    {
	                    exc.printStackTrace();
	                    }
	                }
            }
            // With the ink combo empty, setseparation fails on index -1 and writes nothing, so a
            // restored entry is kept.
            setseparation();
        }// no input list values selected, provide default
        else
            {
            String book = new String("<Unknown>");
            String ink = new String("<Unknown>");
            try
                {
            	int index = iBooks.indexOf(book);
    	        iInkKindCombo.setSelectedIndex(index);
    	        index = iInks.indexOf(ink);
                iInkCombo.setSelectedIndex(index);
                }
            catch(Exception excep)
                {
                return;
                }
            }
    }

    /**
     * Both a selection change and a mouse click call setvals, so clicking the file that is already
     * selected also reloads its entry.
     */
    class InputListListener implements ListSelectionListener, MouseListener
    {
        public void mouseClicked(MouseEvent e)
        {
            setvals();
        }

        public void mousePressed(MouseEvent e)
        {
        }

        public void mouseExited(MouseEvent e)
        {
        }

        public void mouseEntered(MouseEvent e)
        {
        }

        public void mouseReleased(MouseEvent e)
        {
        }

        public void valueChanged(ListSelectionEvent e)
        {
            setvals();
        }

        public void setcolor(String value)
        {
        }
    }

    /**
     * Rebuilds the tab from the model: file list, book list, guessed separations, check box state,
     * and finally the combos for the first file.
     */
    public void update()
    {
        // get the list of inputs
        iListModel = new DefaultListModel();
        for (int i = 0; i < iModel.getInputs().length; i++)
        {
            iListModel.addElement(iModel.getInputs()[i].GetURL().FileName());
        }
        iInputList.setModel(iListModel);

        // Clears the cache so each book fetches its inks from the color server again.
        iBookInks.clear();
        
        try
        {
            iBooks = iCms.GetListOfBooks();
            //convert booknames
            Vector<String> temp = new Vector<String> (); //copy to hold GUI names
            for (int i=0; i<iBooks.size(); i++)
            {
                temp.addElement(iCms.BGNameToGUINameOfBook(iBooks.elementAt(i).toString()));
            }
            String s = "<Unknown>";
            temp.addElement(s);
            iBooks.addElement(s);
            iInkKindCombo.setModel(new DefaultComboBoxModel<String>(temp));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // select the first input
        try
        {
            if (0 < iListModel.size())
            {
                // Selecting the first file fires valueChanged and thus setvals before extractInks
                // has written its guesses.
                iInputList.setSelectedIndex(0);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        if (0 < iListModel.size())
        {
            // Guesses are stored only when there is at least one file.
            extractInks();
        }

        iOnSeperateProofs.update();
        
        //retrieve "Composite" option
        BG_TUInt32 tOpt = ((BG_TUInt32)iModel.getOption("Composite"));
        boolean mergingEnabled = iModel.mergingEnabled();
        
        //default the option to 1 when it is missing
        if(tOpt == null)
        {
            iModel.setOption("Composite", new BG_TUInt32(1L));
            tOpt = (BG_TUInt32)iModel.getOption("Composite");
        }
        
        //check box only visible when merging is enabled
        setVisibleOnSeparateProofs(mergingEnabled);
        
        //composite value 1 disables the check box
        if(tOpt.intValue()==1)
            setEnabledOnSeparateProofs(false);
        else
            setEnabledOnSeparateProofs(true);
        
        // The refresh button is hidden after every update.
        iRefresh.setVisible(false);
            
        // Selecting index 0 again fires no event when it is already selected, so setvals is called
        // directly to load the entry extractInks just wrote. On an empty list JList ignores the
        // index, and setvals takes its no-selection branch.
        iInputList.setSelectedIndex(0);
        setvals();
    }

    /**
     * launch doesn't do anything...
     */
    public void launch()
    {
    }

    public void setVisibleOnSeparateProofs(boolean vis)
    {
        iOnSeperateProofs.setVisible(vis);
    }
    
    public void setEnabledOnSeparateProofs(boolean en)
    {
        iOnSeperateProofs.setEnabled(en);
    }
    
    /**
     * Rebuilds iInks from iInksInfo, keeping <Multiple Separations> if it was there before the
     * rebuild. Example: inks A and B with that entry present give A, B, <Unknown>, <Multiple
     * Separations>.
     */
    private void makeInkList()
    {
        // Checked before clearing, since removeAllElements drops the entry.
        int index = iInks.indexOf("<Multiple Separations>");
        iInks.removeAllElements();
        for(int i=0; i<iInksInfo.size(); i++)
            {
            iInks.addElement(iInksInfo.elementAt(i).toString());
            }
            
        iInks.addElement("<Unknown>");
        if (index != -1)
            {
            iInks.addElement("<Multiple Separations>");
            }
    }

    /**
     * Any failure is swallowed and the model is left unchanged, for example a combo at index -1 or
     * no selected file.
     */
    private void setseparation()
        {// writes the values selected in the combo-boxes to iModel
        Hashtable<String, String> vHash = new Hashtable<String, String>();
        try
            {
            int index = iInkCombo.getSelectedIndex();
            int listindex = iInkKindCombo.getSelectedIndex();
            String filename = iInputList.getSelectedValue().toString();
            vHash.put("InkName", iInks.elementAt(index).toString());
            vHash.put("InkBook", iBooks.elementAt(listindex).toString());
            vHash.put("FileName", filename);
            // The entry is stored at the file's position in the input list.
            iModel.setSeparation(vHash, iInputList.getSelectedIndex());
            }
        catch(Exception e)
            {
            }
        }

    /**
     * Guesses a book and ink for each input and writes them to the model as separation options:
     * the file's own ink when the ink database knows it, else a name derived from the file name,
     * else <Unknown>.
     */
    private void extractInks()
        {
        // The loop below runs over this vector's size and uses the same index for the inputs and
        // the file names. A null vector ends the method in the outer catch.
        Vector<?> separations = ((Vector<?>)iModel.getOption("Separations"));
        // copy the file names of the input list
        Vector files = new Vector();
        for (int a = 0; a < ((DefaultListModel) iInputList.getModel()).size(); a++)
        {
            files.addElement(UTL_TObjectCopier.Copy(((DefaultListModel) iInputList.getModel()).elementAt(a).toString()));
        }

        // ink names and books guessed from the file names, in pairs
	    Vector iExtractedNames = new Vector();
	    try
	       {
	       // file names without extension, blanks and dots replaced by underscores
	       Vector names = new Vector();
	       // Example: cover art.v2.tif loses its extension and becomes cover_art_v2 before it is
	       // sent for extraction.
	       for (int a = 0; a < files.size(); a++)
	           {
	           String name = files.elementAt(a).toString();
	           int dot = name.lastIndexOf(".");
	           if (dot >= 0)
	               {
	               name = name.substring(0, dot);
	               }
	           names.addElement(name.replace(' ', '_').replace('.', '_'));
	           }
	       // The reply is read in pairs: element 2a holds the ink name and element 2a+1 the book
	       // for file a. If the call fails, the vector stays empty and this source is skipped.
	       iExtractedNames = iCms.ExtractInkNameFromFile(names);
	       }
	    catch (Exception e)
	       {
	       e.printStackTrace();
	       }
	    try
	       {
           FS_TProxy fileServer = Finder.getFileServer();
	        for (int a = 0; a < separations.size(); a++)
	           {
	           try
	               {
	               // Asks the file server for the Inks entry of input a, with BG_TAnyNull as the
	               // value of the query key.
	               Hashtable query = new Hashtable();
	               query.put("Inks", BG_TAnyNull.sInstance);
	               Vector cmsValues = (Vector) fileServer.Query(iModel.getInputs()[a].GetURL(), query)
	                       .get("Inks");
		            // Only the first ink of the file is examined.
		            for (int i = 0; i < 1; i++)
		            {
		                boolean found = false;
		                String color, type;
		                    try
		                            {
		                       // A missing ink list or missing keys leave color and type empty and
		                       // found false.
		                       Hashtable colortype1 = (Hashtable) cmsValues.elementAt(i);           
		                       color = colortype1.get("Color").toString();
		                       type = colortype1.get("Type").toString();
		                       found=true;
		                            }
		                    catch(Exception e)
		                            {
		                        color = "";
		                        type = "";
		                        }
		                    //process inks may be given as C, M, Y, K
                            if (type.toLowerCase().equals("process")) 
                            {
                                // Case is ignored, so type Process with color C becomes cyan.
                                if (color.toLowerCase().equals("k"))
                                    color="black";
                                else if (color.toLowerCase().equals("c"))
                                    color="cyan";
                                else if (color.toLowerCase().equals("m"))
                                    color="magenta";
                                else if (color.toLowerCase().equals("y"))
                                    color="yellow";
                            }
		            
		               // A file with more than one ink is marked <Multiple Separations> with an
		               // unknown book, which setvals shows with disabled combos.
		               if(cmsValues.size() > 1)
		                   {
		                   iModel.setSeparationOption("InkName", "<Multiple Separations>", files.size(), a);
		                   iModel.setSeparationOption("InkBook", "<Unknown>", files.size(), a);
		                   iModel.setSeparationOption("FileName", files.elementAt(a), files.size(), a);                      
		                   }
		               else
			                   {
		        			   // The file's own ink is used only when it was read and the ink
		        			   // database has it; its type becomes the book.
		        			   if(iCms.TIDB_InkExists(type, color) && found)
		        			   {
		        			       iModel.setSeparationOption("InkName", color, files.size(), a);
		        			       iModel.setSeparationOption("InkBook", type, files.size(), a);
		        			   }
		        			   else if(iExtractedNames!=null && iExtractedNames.size()>0)
		        			   {
		                                      // The guess from the file name is used only when
		                                      // both the name and the book of the pair are
		                                      // present.
		                                      if (iExtractedNames.elementAt(a*2) != null &&
		                                       		iExtractedNames.elementAt(a*2+1) != null)
		                                           {   
		                                              iModel.setSeparationOption("InkName", iExtractedNames.elementAt(a*2), files.size(), a);
		                                              iModel.setSeparationOption("InkBook", iExtractedNames.elementAt(a*2+1), files.size(), a);
		                                           }
		                                          else
		                                           {
		                                              iModel.setSeparationOption("InkName", "<Unknown>" , files.size(), a);
		                                              iModel.setSeparationOption("InkBook", "<Unknown>" , files.size(), a);
		                                           }
		        			   }
					           else
					           {
		        			       iModel.setSeparationOption("InkName", "<Unknown>" , files.size(), a);
		        			       iModel.setSeparationOption("InkBook", "<Unknown>" , files.size(), a);
					           }
		                   iModel.setSeparationOption("FileName", files.elementAt(a), files.size(), a);
			                   }
		            }
    	           }
	               catch(Exception ee)
	               {
	            	   // Any failure for one file stores unknowns and moves on to the next file,
	            	   // for example a null ink list reaching size() above.
	            	   iModel.setSeparationOption("InkName", "<Unknown>", files.size(), a);
		               iModel.setSeparationOption("InkBook", "<Unknown>", files.size(), a);
		               iModel.setSeparationOption("FileName", files.elementAt(a), files.size(), a);
	               }
	           }
	       }
	    catch (Exception e)
	    {
	        e.printStackTrace();
	    }
        }

    /**
     * Icon that fills its area with one color, slightly inset; its size and color are set after
     * construction.
     */
    private class ColorP implements Icon
    {
        //draws a colored rectangle
        
        private Color iColor;

        private int iWidth;

        private int iHeight;

        /**
         * Starts with no color and zero size, so setColor and both sizes must be set before the
         * icon is painted.
         */
        public ColorP()
        {
            iColor = null;
            iWidth = 0;
            iHeight = 0;
        }

        public ColorP(Color c, int width, int height)
        {
            iColor = c;
            iWidth = width;
            iHeight = height;
        }

        public int getIconHeight()
        {
            return iHeight;
        }

        public int getIconWidth()
        {
            return iWidth;
        }

        public void setIconHeight(int height)
        {
            iHeight =  height;
        }

        public void setIconWidth(int width)
        {
            iWidth = width;

        }

        public void setColor(Color c)
        {
            iColor = c;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        throws NullPointerException
        {
            // Painting without a color throws, so setColor must come before the icon is shown.
            if (iColor == null)
            {
                throw new NullPointerException("No COlor was Defined!" );
            }
            g.setColor(iColor);
            // For the 65 by 25 patch this fills 61 by 20 pixels, starting 2 pixels right and 3
            // pixels down from the icon origin.
            g.fillRect(x+2,y+3,iWidth-4,iHeight-5);
        }
    }
}
