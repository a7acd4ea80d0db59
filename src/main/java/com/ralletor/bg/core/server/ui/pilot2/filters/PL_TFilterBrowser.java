package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;

/**
 * Class to browse the user created filters
 */
public class PL_TFilterBrowser extends BG_TOptionDialog
{
    //
    //--- Construction ---
    //

    /**
     * Pick a filter from the list managed by the filter provider
     * @param owner dialog owner
     * @param filterProvider filter provider
     * @return selected filter, or null when the dialog was not confirmed
     */
    public static PL_TFilter pick (Window owner, PL_IFilterProvider filterProvider)
    {
        // The dialog is modal (see initialize), so setVisible blocks until the user closes it.
        PL_TFilterBrowser browser = new PL_TFilterBrowser (owner, filterProvider);
        browser.setVisible (true);
        if (browser.getOption ().equals (BG_TOptionPane.Option.YES))
        {
            // return selected filter
            String filterID = browser.getFilterID ();
            // The filter is looked up again by ID in the provider's current map rather than taken
            // from the table row. YES is only enabled with exactly one row selected, so the ID is
            // set here.
            Map<String, PL_TFilter> filters = filterProvider.getFilters ();
            return filters.get (filterID);
        }
        else
        {
            return null;
        }
    }

    /**
     * Construction
     * @param owner dialog owner
     * @param fiterProvider filter provider
     */
    public PL_TFilterBrowser (Window owner, PL_IFilterProvider fiterProvider)
    {
        super (owner);

        initialize (fiterProvider);
    }

    /**
     * @return id of the selected filter
     */
    public String getFilterID ()
    {
        int[] selection = mTable.getSelectedRows ();
        // At most one row can be selected (SINGLE_SELECTION). Any count other than one yields
        // null.
        if (selection.length != 1)
        {
            return null;
        }

        int row = selection[0];
        // Column 0 holds the PL_TFilter object itself; the name renderer turns it into text.
        PL_TFilter filter = (PL_TFilter) mTable.getModel ().getValueAt (row, 0);
        String filterID = filter.getID ();
        return filterID;
    }

    //
    //--- Implementation ---
    //

    /*
     * Listener to changes of search string
     */
    private class SearchStringChangeHandler implements DocumentListener
    {
        @Override
        public void insertUpdate (DocumentEvent e)
        {
            update ();
        }

        @Override
        public void removeUpdate (DocumentEvent e)
        {
            update ();
        }

        @Override
        public void changedUpdate (DocumentEvent e)
        {
            update ();
        }

        /**
         * Called for every document change, including attribute changes, so the table filter
         * always follows the current text.
         */
        private void update ()
        {
            // decide if the content of the table should be filtered or not
            if (mSearchField.getText ().length () == 0)
            {
                // An empty search string removes the filter so every filter is listed again.
                mTable.setFilter (null);
            }
            else
            {
                mTable.setFilter (new PL_TFilterTableFilter (mSearchField.getText ()));
            }

            // make sure there is one row selected
            if (mTable.getSelectedRowCount () == 0 && mTable.getModel ().getRowCount () > 0)
            {
                // Filtering can clear the selection. Selecting the first row keeps the Load button
                // enabled through ListSelectionHandler.
                mTable.getSelectionModel ().setSelectionInterval (0, 0);
            }
        }
    }

    /*
     * Listener performing the action of the yes button on a double click.
     */
    private class DoubleClickHandler extends MouseAdapter
    {
        @Override
        public void mouseClicked (MouseEvent e)
        {
            // Only a left-button double click counts. Checking the YES button's enabled state
            // ensures exactly one row is selected before yes() runs.
            if (e.getButton () == MouseEvent.BUTTON1)
            {
                if (e.getClickCount () == 2 && getYesButton ().isEnabled ())
                {
                    // perform action of yes button
                    yes ();
                }
            }
        }
    }

    /**
     * List selection listener which ensures that the action button of the dialog is
     * enabled only when a filter is selected.
     */
    private class ListSelectionHandler implements ListSelectionListener
    {
        @Override
        public void valueChanged (ListSelectionEvent e)
        {
            // enable action button only when one filter is selected
            getYesButton ().setEnabled (mTable.getSelectedRowCount () == 1);
        }
    }

    /**
     * Initialization of the components
     * @param filterProvider filter provider
     */
    private void initialize (PL_IFilterProvider filterProvider)
    {
        setModal (true);
        setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
        setTitle (Loc.translate ("p.title.LOAD_FILTER"));

        // Settings panel
        mSearchField = new BG_TSearchField ();
        JPanel settingsPanel = new JPanel ();
        settingsPanel.setLayout (new BoxLayout (settingsPanel, BoxLayout.LINE_AXIS));
        settingsPanel.add (new JLabel (Loc.translate ("p.label.SELECT_FILTER")));
        settingsPanel.add (Box.createHorizontalGlue ());
        settingsPanel.add (mSearchField);

        // Table
        mTable = new BG_TListTable<> (new PL_TFilterTableModel (filterProvider));
        // Asks for the selection background to be painted even when the table has no focus, for
        // example while typing in the search field.
        mTable.putClientProperty ("paintInactiveSelectionBackground", Boolean.TRUE);
        // Two columns: index 0 shows the name, index 1 the scope, as configured below.
        mTable.setColumnCount (2);
        mTable.setSelectionMode (ListSelectionModel.SINGLE_SELECTION);

        // name column
        PL_TFilterNameFormatter nameFormatter = new PL_TFilterNameFormatter ();
        TableColumn nameColumn = mTable.getColumnModel ().getColumn (0);
        nameColumn.setHeaderValue (Loc.translate ("p.header.NAME"));
        nameColumn.setCellRenderer (new BG_TTextTableRenderer (nameFormatter));

        // scope column
        PL_TFilterScopeFormatter attributesFormatter = new PL_TFilterScopeFormatter ();
        TableColumn valuesColumn = mTable.getColumnModel ().getColumn (1);
        valuesColumn.setHeaderValue (Loc.translate ("p.header.SCOPE"));
        valuesColumn.setCellRenderer (new BG_TTextTableRenderer (attributesFormatter));

        // set preferred dimension to show 16 rows
        Dimension dimension = new Dimension (570, 16 * mTable.getRowHeight ());
        mTable.setPreferredScrollableViewportSize (dimension);

        // create a scroll pane for the table
        BG_TScrollPane scrollPane = new BG_TScrollPane (mTable);

        // set content
        JPanel content = new JPanel ();
        content.setLayout (new BorderLayout (0, 10));
        content.add (settingsPanel, BorderLayout.NORTH);
        content.add (scrollPane, BorderLayout.CENTER);
        setContent (content);

        getYesButton ().setText (Loc.translate ("p.button.LOAD"));
        // Stays disabled until a row is selected; nothing is selected when the dialog opens.
        getYesButton ().setEnabled (false);
        getYesButton ().setVisible (true);
        getCancelButton ().setVisible (true);

        // pack must run before centering so the location is computed from the final size.
        pack ();
        setLocationRelativeTo (null);

        // Listeners are attached after the layout is complete, so building the dialog triggers
        // none of them.
        mSearchField.getDocument ().addDocumentListener (new SearchStringChangeHandler ());
        mTable.addMouseListener (new DoubleClickHandler ());
        mTable.getSelectionModel ().addListSelectionListener (new ListSelectionHandler ());

        // disable the enter action in the table
        InputMap inputmap = mTable.getInputMap (JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Replaces JTable's default Enter binding, which moves the selection to the next row, with
        // an action name that has no matching action. Enter therefore leaves the selection
        // unchanged.
        inputmap.put (KeyStroke.getKeyStroke (KeyEvent.VK_ENTER, 0, false), "nop");
    }

    private BG_TSearchField mSearchField = null; //!< component to specify a search string
    private BG_TListTable<PL_TFilter> mTable = null;  //!< table component
}
