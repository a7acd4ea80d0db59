/*
 * Swing panel that lets the user give each input file of a chain an ink book and an ink, and shows
 * a colour swatch for the chosen ink. update() fills the file list from the model's chain inputs
 * and reloads the book list from the colour server. When the model holds no separations, update()
 * also guesses each file's ink through extractInks, using the file server, the colour server and
 * the file name. Selecting a file runs setvals, which selects the stored book and ink; selecting a
 * book loads that book's inks, and choosing an ink refreshes the swatch. Every write goes through
 * setseparation, which stores the shown file, book and ink into the model at the selected list
 * index, so combo indexes must stay aligned with iBooks and iInks.
 */
package com.ralletor.bg.core.io.grswrap.panel;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Grswrap.SeparationsPanel provides selection of an input file and selection of
 * the ink book and ink for a given file.
 */
public class GrsWrap_TSeparationsPanel extends JPanel {

    /**
     * Model cast from the constructor argument; it holds the separations per input and options
     * such as "Separations" and "Composite".
     */
    protected GrsWrap_TOptionsModel iModel;
    /**
     * Rebuilt on each update() from getChainInputs in the same order, so list index j also
     * identifies chain input j, which extractInks relies on.
     */
    protected DefaultListModel iListModel;
    protected JList iInputList;
    protected JScrollPane iListPane;
    /**
     * Book selector; its items are display names from BGNameToGUINameOfBook, while iBooks holds
     * the internal names at the same indexes.
     */
    protected JComboBox iInkKindCombo;
    /**
     * Ink selector whose model is built from iInks, so its indexes are indexes into iInks.
     */
    protected JComboBox iInkCombo;
    /**
     * Swatch label; updateColorPatch may replace it with a new label, which must then be laid out
     * again.
     */
    private JLabel iColorlabel;
    /**
     * Icon shown in iColorlabel; a new instance is made each time the swatch changes.
     */
    private ColorP iColorpatch;
    private JButton iRefresh;

    /**
     * Internal book names in the same order as the book combo's display names, with an unknown
     * entry appended last, so a book combo index indexes this vector too. Null until first loaded.
     */
    private Vector iBooks;
    /**
     * Ink combo items: the current book's inks, then "<Unknown>", then "<Multiple Separations>"
     * when present. A DefaultComboBoxModel built from this vector uses it as its backing list.
     */
    private Vector iInks;
    /**
     * First ink colour and type per file as read from the file server by extractInks, appended
     * only for files where both values were read.
     */
    private Vector iOriginalBooks;
    private Vector iOriginalInks;
    /**
     * Cache from internal book name to that book's ink list, filled lazily by the book listener
     * and cleared by update().
     */
    private Hashtable iBookInks;
    /**
     * Ink list of the selected book; its entries match the first entries of iInks in order, which
     * lets updateColorPatch map an ink combo index back to an ink name.
     */
    private Vector iInksInfo;
    /**
     * Colour server proxy from Finder that supplies books, inks, previews and ink lookups.
     */
    private CMS_TProxy iCms;

    /**
     * Build a Grswrap.SeparationsPanel with the given model.
     *
     * @param aModel The model for this panel.
     */
    public GrsWrap_TSeparationsPanel(TGF_TAbstractOptionsModel aModel) {

        super();
        // Any other model type makes this cast throw ClassCastException.
        iModel = (GrsWrap_TOptionsModel) aModel;
        iCms = Finder.getCMSServer();

        InkKindComboBoxListener t_InkBookSelector = new InkKindComboBoxListener();
        InputListListener t_InputSelector = new InputListListener();
        InkComboBoxListener t_InkSelector = new InkComboBoxListener();

        iInputList = new JList();
        iListPane = new JScrollPane(iInputList);
        iInkCombo = new JComboBox();
        // iInks starts empty rather than null, so the indexOf lookups and makeInkList work before
        // a book is chosen; iBooks and iInksInfo stay null until first loaded.
        iInks = new Vector();
        iBookInks = new Hashtable();
        iColorlabel = new JLabel();
        iColorlabel.setBorder(BorderFactory.createRaisedBevelBorder());
        iColorpatch = new ColorP();
        iRefresh = new JButton(Loc.translate("GrsWrap.Separations.Refresh"));
        iInkKindCombo = new JComboBox();
        iInkKindCombo.addActionListener(t_InkBookSelector);
        // The same listener object also gets mouse events, so a click runs setvals through the
        // click handler and, when the selection changes, through the selection handler as well.
        iInputList.addListSelectionListener(t_InputSelector);
        iInputList.addMouseListener(t_InputSelector);
        iInkCombo.addActionListener(t_InkSelector);
        iRefresh.addActionListener(new ButtonListener());

        // Builds the component tree once here; updateColorPatch calls layoutonPanel again whenever
        // it replaces the swatch label.
        layoutonPanel();

        TGFS_TDBG.Type(2, " GrsWrap_TSeprationsPanel: Construction done.");
    }

    /**
     * Layout the panel now.
     */
    public void layoutonPanel() {

        // Clearing first makes the method repeatable; without it a second call would leave the old
        // components, including a replaced swatch label, added next to the new ones.
        removeAll();

        GridBagLayout t_Gridbag = new GridBagLayout();

        setLayout(t_Gridbag);
        GridBagConstraints t_Gbc = new GridBagConstraints();

        t_Gbc.gridx = 0;
        t_Gbc.gridy = 0;
        t_Gbc.anchor = GridBagConstraints.NORTHWEST;
        t_Gbc.gridheight = 1;
        t_Gbc.weightx = 1;
        t_Gbc.insets = new Insets(5, 5, 5, 5);
        // Rows 1, 2, 3 and 5 are used; the gridy of 0 above is overwritten before any component is
        // placed, and GridBagLayout gives unused rows no height.
        t_Gbc.gridy = 1;
        t_Gbc.fill = GridBagConstraints.BOTH;
        // A 250x125 preferred size gives the file list its starting height, while the filler at
        // row 5 takes any extra vertical space.
        iListPane.setPreferredSize(new Dimension(250, 125));
        t_Gridbag.setConstraints(iListPane, t_Gbc);
        add(iListPane);

        JSeparator t_Separator = new JSeparator();
        t_Gbc.gridy = 2;
        t_Gridbag.setConstraints(t_Separator, t_Gbc);
        add(t_Separator);

        // Nested grid holding the book row, the ink row and, below them, the swatch and refresh
        // strip.
        JPanel t_Layoutpanel = new JPanel();
        GridBagLayout t_Gridbag2 = new GridBagLayout();

        t_Layoutpanel.setLayout(t_Gridbag2);
        GridBagConstraints t_Gbc2 = new GridBagConstraints();
        JLabel t_InkLabel2 = new JLabel(Loc.translate("GrsWrap.Separations.InkType"));
        t_InkLabel2.setHorizontalAlignment(JLabel.RIGHT);

        t_Gbc2.gridx = 0;
        t_Gbc2.gridy = 0;
        t_Gbc2.anchor = GridBagConstraints.NORTHWEST;
        t_Gbc2.gridheight = 1;
        t_Gbc2.weightx = 1;
        t_Gbc2.insets = new Insets(5, 5, 5, 5);
        t_Gbc2.fill = GridBagConstraints.HORIZONTAL;
        t_Gridbag2.setConstraints(t_InkLabel2, t_Gbc2);
        t_Layoutpanel.add(t_InkLabel2);
        // The combos get weightx 10 against the labels' 1, so most extra width goes to them;
        // t_Gbc2 is reused, so each field carries into later placements until it is set again.
        t_Gbc2.gridx = 1;
        t_Gbc2.weightx = 10;
        t_Gbc2.fill = GridBagConstraints.HORIZONTAL;
        t_Gridbag2.setConstraints(iInkKindCombo, t_Gbc2);
        t_Layoutpanel.add(iInkKindCombo);

        JLabel d_InkLabel = new JLabel(Loc.translate("GrsWrap.Separations.Ink"));
        d_InkLabel.setHorizontalAlignment(JLabel.RIGHT);
        t_Gbc2.fill = GridBagConstraints.HORIZONTAL;
        t_Gbc2.gridx = 0;
        t_Gbc2.gridy = 1;
        t_Gbc2.weightx = 1;
        t_Gridbag2.setConstraints(d_InkLabel, t_Gbc2);
        t_Layoutpanel.add(d_InkLabel);
        t_Gbc2.gridx = 1;
        t_Gbc2.weightx = 10;
        t_Gbc2.fill = GridBagConstraints.HORIZONTAL;
        t_Gridbag2.setConstraints(iInkCombo, t_Gbc2);
        t_Layoutpanel.add(iInkCombo);

        // Swatch and refresh button keep their preferred sizes (weightx 0, no fill), and the
        // stretching dummy panel at column 2 pushes them to the left.
        JPanel t_BottomPart = new JPanel();
        GridBagLayout t_Layout3 = new GridBagLayout();
        GridBagConstraints t_Gbc3 = new GridBagConstraints();
        t_BottomPart.setLayout(t_Layout3);
        t_Gbc3.gridx = 0;
        t_Gbc3.gridy = 0;
        t_Gbc3.weightx = 0;
        t_Gbc3.insets = new Insets(4, 4, 4, 4);
        t_Gbc3.fill = GridBagConstraints.NONE;
        t_Gbc3.anchor = GridBagConstraints.NORTHWEST;
        t_Layout3.setConstraints(iColorlabel, t_Gbc3);
        t_BottomPart.add(iColorlabel);
        t_Gbc3.gridx = 1;
        t_Gbc3.gridy = 0;
        t_Layout3.setConstraints(iRefresh, t_Gbc3);
        t_BottomPart.add(iRefresh);
        JPanel t_Dummy = new JPanel();
        t_Gbc3.gridx = 2;
        t_Gbc3.gridy = 0;
        t_Gbc3.weightx = 10;
        t_Gbc3.fill = GridBagConstraints.HORIZONTAL;
        t_Layout3.setConstraints(t_Dummy, t_Gbc3);
        t_BottomPart.add(t_Dummy);

        // Empty label fills column 0 of row 2 so the bottom strip sits under the combos in column
        // 1.
        JLabel t_Dummy3 = new JLabel();
        t_Gbc2.gridx = 0;
        t_Gbc2.gridy = 2;
        t_Gbc2.weightx = 1;
        t_Gbc2.fill = GridBagConstraints.HORIZONTAL;
        t_Gridbag2.setConstraints(t_Dummy3, t_Gbc2);
        t_Layoutpanel.add(t_Dummy3);
        t_Gbc2.gridx = 1;
        t_Gbc2.gridy = 2;
        t_Gbc2.fill = GridBagConstraints.HORIZONTAL;
        t_Gridbag2.setConstraints(t_BottomPart, t_Gbc2);
        t_Layoutpanel.add(t_BottomPart);

        // Spacer at column 2 of row 0 with weightx 10 shares the extra width with the combos.
        JPanel t_Dummy2 = new JPanel();
        t_Gbc2.gridx = 2;
        t_Gbc2.gridy = 0;
        t_Gbc2.weightx = 10;
        t_Gbc2.fill = GridBagConstraints.HORIZONTAL;
        t_Gridbag2.setConstraints(t_Dummy2, t_Gbc2);
        t_Layoutpanel.add(t_Dummy2);

        t_Gbc.gridy = 3;
        t_Gridbag.setConstraints(t_Layoutpanel, t_Gbc);
        t_Gbc.fill = GridBagConstraints.NONE;
        add(t_Layoutpanel);

        // Filler at row 5 with weighty 10 takes all vertical slack, keeping the list and controls
        // at the top.
        JPanel t_Filler = new JPanel();

        t_Gbc.gridy = 5;
        t_Gbc.weighty = 10;
        t_Gbc.fill = GridBagConstraints.BOTH;
        t_Gridbag.setConstraints(t_Filler, t_Gbc);
        add(t_Filler);
    }

    //
    // Private Methods and inner classes
    //
    /**
     * Update the Color patch to reflect the selection of the ink combo for a
     * given filename .
     */
    private void updateColorPatch() {

        // Shows a preview colour from the colour server when an ink is selected and the current
        // book has inks; every other case, including a failed preview, shows a white patch. Each
        // branch also writes the current selection to the model through setseparation.
        Vector t_Preview;
        String t_Inkname;
        Dimension t_Size = null;
        int t_sel = 0;

        // check if something is selected in the ink combo box
        if (iInkCombo.getSelectedIndex() > -1) {
            // check that the ink info list is not empty
            if (iInksInfo.size() > 0) {
                // The ink combo index is applied to iInksInfo, relying on makeInkList putting the
                // book's inks first in the same order: inks [Red, Blue] give items [Red, Blue,
                // <Unknown>], and index 1 maps to Blue.
                t_Inkname = iInksInfo.elementAt(iInkCombo.getSelectedIndex()).toString();
                t_Size = new Dimension(65, 25);


                try {
                    // With no book selected, the preview uses the first book, index 0.
                    if (iInkKindCombo.getSelectedIndex() < 0) {
                        t_sel = 0;
                    } else {
                        t_sel = iInkKindCombo.getSelectedIndex();
                    }

                    // The first three preview elements are read as Doubles and used as red, green
                    // and blue floats; java.awt.Color needs each in 0..1 and throws otherwise,
                    // which lands in the catch below, as does a wrong element type.
                    t_Preview = iCms.GetPreviewForInk(t_Inkname, iBooks.elementAt(t_sel).toString(), "calibrator");
                    // On success the existing label is kept and only its icon changes, so no new
                    // layout is needed.
                    iColorlabel.setPreferredSize(t_Size);
                    iColorpatch = new ColorP();
                    iColorpatch.setIconHeight(t_Size.height);
                    iColorpatch.setIconWidth(t_Size.width);
                    iColorpatch.setColor(new Color((float) ((Double) t_Preview.elementAt(0)).doubleValue(), (float) ((Double) t_Preview.elementAt(1)).doubleValue(), (float) ((Double) t_Preview.elementAt(2)).doubleValue()));
                    iColorlabel.setIcon(iColorpatch);
                    setseparation();
                } catch (Exception E) {
                    // Fallback: a new label with a white 65x25 patch; since it is a new component,
                    // layoutonPanel must run to put it on the panel in place of the old one.
                    E.printStackTrace();
                    setseparation();
                    iColorlabel = new JLabel();
                    Dimension t_Size1 = new Dimension(65, 25);
                    iColorlabel.setPreferredSize(t_Size1);
                    iColorpatch = new ColorP();
                    iColorpatch.setIconHeight(t_Size1.height);
                    iColorpatch.setIconWidth(t_Size1.width);
                    iColorpatch.setColor(new Color(1.0F, 1.0F, 1.0F));
                    iColorlabel.setIcon(iColorpatch);
                    iColorlabel.setBorder(BorderFactory.createRaisedBevelBorder());
                    layoutonPanel();
                }
            }  // no ink info available
            else {
                // The book has no inks, so the same white-patch fallback is used.
                setseparation();
                iColorlabel = new JLabel();
                Dimension t_Size3 = new Dimension(65, 25);
                iColorlabel.setPreferredSize(t_Size3);
                iColorpatch = new ColorP();
                iColorpatch.setIconHeight(t_Size3.height);
                iColorpatch.setIconWidth(t_Size3.width);
                iColorpatch.setColor(new Color(1.0F, 1.0F, 1.0F));
                iColorlabel.setIcon(iColorpatch);
                iColorlabel.setBorder(BorderFactory.createRaisedBevelBorder());
                layoutonPanel();

            }
        }
        else {
            // No ink selected (index -1): setseparation fails on the -1 index and writes nothing,
            // and the swatch turns white.
            setseparation();
            iColorlabel = new JLabel();
            Dimension t_Size2 = new Dimension(65, 25);
            iColorlabel.setPreferredSize(t_Size2);
            iColorpatch = new ColorP();
            iColorpatch.setIconHeight(t_Size2.height);
            iColorpatch.setIconWidth(t_Size2.width);
            iColorpatch.setColor(new Color(1.0F, 1.0F, 1.0F));
            iColorlabel.setIcon(iColorpatch);
            iColorlabel.setBorder(BorderFactory.createRaisedBevelBorder());
            layoutonPanel();
        }
    }

    /**
     * This listener reacts to changes on the selected combo ink kind and sets
     * the ink combo and color patch appropriately.
     */
    class InkKindComboBoxListener implements ActionListener {

        /**
         * React to combo selection.
         *
         * @param e Action event spec.
         */
        public void actionPerformed(ActionEvent e) {
            /* Get the value for the selected Book. Get the list of all Inks from Book. */
            try {
                // Books are loaded here if update() has not run yet; the unknown label goes onto
                // both lists so display and internal names keep the same length and indexes.
                if (iBooks == null) {
                    iBooks = iCms.GetListOfBooks();
                    Vector t_Display = new Vector();
                    for (int i = 0; i < iBooks.size(); ++i) {
                        t_Display.addElement(iCms.BGNameToGUINameOfBook(iBooks.elementAt(i).toString()));
                    }
                    t_Display.addElement(Loc.translate("GrsWrap.Separations.Unknown"));
                    iBooks.addElement(Loc.translate("GrsWrap.Separations.Unknown"));

                    iInkKindCombo.setModel(new DefaultComboBoxModel(t_Display));
                }
                String t_curbook = null;
                try {
                    // A selected index of -1 makes elementAt throw, and the first book is used
                    // instead.
                    t_curbook = iBooks.elementAt(iInkKindCombo.getSelectedIndex()).toString();
                } catch (Exception e1) {
                    t_curbook = iBooks.elementAt(0).toString();
                }

                // check if ink list of this book exists


                if (iBookInks.get(t_curbook) == null) {


                    // Each book's inks are fetched from the colour server once and then served
                    // from iBookInks until update() clears the cache.
                    iInksInfo = iCms.GetListOfInks(t_curbook);
                    iBookInks.put(t_curbook, iInksInfo);
                }


                // Reading back from the cache leaves iInksInfo holding t_curbook's list whether it
                // was just fetched or already cached.
                iInksInfo = (Vector) iBookInks.get(t_curbook);


                // Refills iInks in place and keeps "<Multiple Separations>" if it was present.
                makeInkList();

                // A new DefaultComboBoxModel on a non-empty vector selects its first item, so the
                // book's first ink becomes selected and setseparation stores it for the current
                // file.
                iInkCombo.setModel(new DefaultComboBoxModel(iInks));

                setseparation();
            } catch (Exception e1) {
                // Colour server errors are printed and handling goes on.
                e1.printStackTrace();
            }
            // Outside the try, so the swatch is refreshed even after a failure above.
            updateColorPatch();
        }
    }

    /**
     * This listener reacts to changes on the selected ink combo and sets
     * the color patch
     */
    class InkComboBoxListener implements ActionListener {

        /**
         * React to combo selection.
         *
         * @param e Action event spec.
         */
        public void actionPerformed(ActionEvent e) {
            // Only the swatch is refreshed here, but updateColorPatch also stores the chosen ink
            // through setseparation.
            updateColorPatch();
        }
    }

    /**
     * This listener updates the panel when the refresh button is pressed.
     */
    class ButtonListener implements ActionListener {

        /**
         * React to button press.
         *
         * @param e Action event spec.
         */
        public void actionPerformed(ActionEvent e) {
            // Reloads everything from the model, including a fresh book list and an empty ink
            // cache.
            update();
        }
    }

    /**
     * Shows the selected file's stored separation in the two combos, or the unknown entries when
     * there is none or no file is selected. setSelectedIndex on a JComboBox fires its action
     * listeners, so selecting a book runs the book listener and selecting an ink runs
     * updateColorPatch, and both write back through setseparation.
     */
    private void setvals() {
        if (iInputList.getSelectedValue() != null) {
            Hashtable t_sep;
            String t_filename = iInputList.getSelectedValue().toString();
            // Lookup is by file name, while setseparation writes by list index.
            t_sep = iModel.getSeparation(t_filename);
            if (t_sep == null) {
                try {
                    // No stored separation: select the "<Unknown>" entries, where indexOf gives -1
                    // for an absent entry and that clears the selection. A null iBooks throws, and
                    // the method returns with the combos unchanged.
                    String mybook = new String("<Unknown>");
                    String myink = new String("<Unknown>");

                    int mybookidx = iBooks.indexOf(mybook);
                    iInkKindCombo.setSelectedIndex(mybookidx);
                    int myinkidx = iInks.indexOf(myink);
                    iInkCombo.setSelectedIndex(myinkidx);
                } catch (Exception e) {
                    return;
                }
            } else {
                String xxbook = null;
                String xxink = null;
                // The keys match those written by setseparation and extractInks.
                xxbook = t_sep.get("InkBook").toString();
                xxink = t_sep.get("InkName").toString();
                // Same lazy book loading as in the book listener, here with the literal
                // "<Unknown>" entry.
                if (iBooks == null) {
                    try {
                        iBooks = iCms.GetListOfBooks();
                        Vector t_Display = new Vector();
                        for (int i = 0; i < iBooks.size(); ++i) {
                            t_Display.addElement(iCms.BGNameToGUINameOfBook(iBooks.elementAt(i).toString()));
                        }
                        iBooks.addElement("<Unknown>");
                        t_Display.addElement("<Unknown>");
                        iInkKindCombo.setModel(new DefaultComboBoxModel(t_Display));
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                }
                // A file with several inks cannot be mapped to one ink, so the marker is added to
                // the ink list and both combos are disabled so the choice cannot be changed here.
                if (xxink.equals("<Multiple Separations>")) {
                    try {
                        if (iInks.indexOf("<Multiple Separations>") == -1) {
                            iInks.addElement("<Multiple Separations>");
                            iInkCombo.setModel(new DefaultComboBoxModel(iInks));
                        }
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                    iInkKindCombo.setEnabled(false);
                    iInkCombo.setEnabled(false);

                } else {
                    try {
                        // For a single-ink file the marker is removed and both combos are enabled
                        // again.
                        if (iInks.indexOf("<Multiple Separations>") != -1) {
                            iInks.removeElement("<Multiple Separations>");
                            iInkCombo.setModel(new DefaultComboBoxModel(iInks));
                        }
                    } catch (Exception E) {
                        E.printStackTrace();
                    }
                    iInkKindCombo.setEnabled(true);
                    iInkCombo.setEnabled(true);
                }
                System.out.println("setvals - " + xxink + "@" + xxbook);
                int bookidx = -1;
                int inkidx = -1;
                // A book missing from iBooks falls back to the unknown entry; if that is missing
                // too, -1 clears the book selection.
                bookidx = iBooks.indexOf(xxbook);
                if (bookidx == -1) {
                    // book is unknown
                    bookidx = iBooks.indexOf("<Unknown>");
                }
                // Selecting the book runs the book listener, which rebuilds iInks for that book
                // before the ink lookup below; doing the lookup first would search the previous
                // book's inks.
                iInkKindCombo.setSelectedIndex(bookidx);
                inkidx = iInks.indexOf(xxink);
                // For a multi-ink file, makeInkList kept the marker during the book change, so it
                // is found here.
                iInkCombo.setSelectedIndex(inkidx);
                // The book listener wrote that book's first ink; an ink not found puts the stored
                // separation back.
                if (inkidx == -1) {
                    iModel.setSeparation(t_sep, iInputList.getSelectedIndex());
                }
            }
            // Writes the shown selection back; when the ink was not found, the -1 ink index makes
            // setseparation skip the write, so the separation restored above stays.
            setseparation();
        } else {
            // No file selected: show the unknown entries, or return unchanged if iBooks is still
            // null.
            try {
                String mybook = new String("<Unknown>");
                String myink = new String("<Unknown>");

                int mybookidx = iBooks.indexOf(mybook);
                iInkKindCombo.setSelectedIndex(mybookidx);
                int myinkidx = iInks.indexOf(myink);
                iInkCombo.setSelectedIndex(myinkidx);
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Runs setvals on both selection changes and clicks, so clicking a file that is already
     * selected still reloads its stored separation into the combos.
     */
    class InputListListener implements ListSelectionListener, MouseListener {

        public InputListListener() {
        }

        public void mouseClicked(MouseEvent event) {
            setvals();
        }

        public void mousePressed(MouseEvent event) {
        }

        public void mouseExited(MouseEvent event) {
        }

        public void mouseEntered(MouseEvent event) {
        }

        public void mouseReleased(MouseEvent event) {
        }

        /**
         * React to selection.
         *
         * @param e Action event spec.
         */
        public void valueChanged(ListSelectionEvent e) {
            setvals();
        }

        public void setcolor(String n2) {
        }
    }

    /**
     * Update the panel to reflect the model.
     */
    public void update() {
        // Set when the model has no "Separations" option or an empty Vector for it; only then are
        // inks guessed from the files. The option is cast to Vector, so any other non-null type
        // throws here.
        boolean t_NoSeps = false;

        Finder.getFileServer();



        if (iModel.getOption("Separations") == null || ((Vector) iModel.getOption("Separations")).size() == 0) {
            t_NoSeps = true;
        }

        // A new list model each time, filled from getChainInputs in order, so list index j matches
        // chain input j for extractInks.
        iListModel = new DefaultListModel();

        // Put the input filenames into the list model for the JList
        BG_TFileInfo[] t_Files1 = iModel.getChainInputs();
        for (int t_j = 0; t_j < t_Files1.length; ++t_j) {
            iListModel.addElement(t_Files1[t_j].GetURL().FileName());
        }

        // Set the model in the JList.
        iInputList.setModel(iListModel);

        // Clearing the cache makes each book's inks be fetched again the next time it is selected.
        iBookInks.clear();

        try {
            // The book list is always reloaded here; if the colour server fails, the error is
            // printed and the combo keeps its previous model.
            iBooks = iCms.GetListOfBooks();
            Vector t_Display = new Vector();
            for (int i = 0; i < iBooks.size(); ++i) {
                t_Display.addElement(iCms.BGNameToGUINameOfBook(iBooks.elementAt(i).toString()));
            }
            t_Display.addElement("<Unknown>");
            iBooks.addElement("<Unknown>");
            iInkKindCombo.setModel(new DefaultComboBoxModel(t_Display));
        } catch (Exception E) {
            E.printStackTrace();
        }

        try {
            // Selecting the first file fires the selection listener and so runs setvals.
            if (0 < iListModel.size()) {
                iInputList.setSelectedIndex(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Inks are guessed only for a non-empty list with no stored separations, so update()
        // leaves existing separations as they are.
        if (0 < iListModel.size() && t_NoSeps) {
            extractInks();
        }

        // "Composite" is set to 1 when absent; the cast expects a BG_TUInt32.
        BG_TUInt32 t_com = (BG_TUInt32) iModel.getOption("Composite");

        if (t_com == null) {
            iModel.setOption("Composite", new BG_TUInt32(1L));
            t_com = (BG_TUInt32) iModel.getOption("Composite");
        }

        iRefresh.setVisible(false);
        // Selecting again and calling setvals directly makes the combos show what extractInks just
        // stored; on an empty list JList ignores index 0 and setvals shows the unknown entries.
        iInputList.setSelectedIndex(0);
        setvals();
    }

    /**
     * Launch this panel.
     */
    public void launch() {
    }

    /**
     * Fixed-size icon that paints a solid rectangle of its colour inside its bounds.
     */
    private class ColorP implements Icon {

        private Color iColor;
        private int iWidth;
        private int iHeight;

        public ColorP() {
            iColor = null;
            iWidth = 0;
            iHeight = 0;
        }

        public ColorP(Color aColor, int aWidth, int aHeight) {
            iColor = aColor;
            iWidth = aWidth;
            iHeight = aHeight;
        }

        public int getIconHeight() {
            return iHeight;
        }

        public int getIconWidth() {
            return iWidth;
        }

        public void setIconHeight(int aHeight) {
            iHeight = aHeight;
        }

        public void setIconWidth(int aWidth) {
            iWidth = aWidth;
        }

        public void setColor(Color aColor) {
            iColor = aColor;
        }

        /**
         * Painting before setColor throws NullPointerException; each path in this class that puts
         * a ColorP on the label sets its colour first.
         */
        public void paintIcon(Component aComp, Graphics aGraph, int aX, int aY) throws NullPointerException {
            if (iColor == null) {
                throw new NullPointerException("No COlor was Defined!");
            }

            aGraph.setColor(iColor);
            // Insets are 2 left, 3 top and 2 right and bottom: for the 65x25 swatch the rectangle
            // starts at (x+2, y+3) and is 61x20.
            aGraph.fillRect(aX + 2, aY + 3, iWidth - 4, iHeight - 5);
        }
    }

    /**
     * Rebuilds iInks from iInksInfo, then "<Unknown>", then "<Multiple Separations>" only if it
     * was there before: inks [Cyan, Orange] with the marker give [Cyan, Orange, <Unknown>,
     * <Multiple Separations>]. Keeping the marker lets setvals find it after a book change.
     */
    private void makeInkList() {
        boolean t_isMulti = false;
        if (iInks.indexOf("<Multiple Separations>") != -1) {
            t_isMulti = true;
        }
        // Cleared in place, since the current ink combo model is backed by this same vector; the
        // book listener installs a new model right after.
        iInks.removeAllElements();
        for (int i = 0; i < iInksInfo.size(); ++i) {
            iInks.addElement(iInksInfo.elementAt(i).toString());
        }
        iInks.addElement("<Unknown>");
        if (t_isMulti) {
            iInks.addElement("<Multiple Separations>");
        }
    }

    /**
     * Writes the shown file, book and ink into the model at the list's selected index, with the
     * Original keys set to the same values. Any failure, such as no file selected, a -1 combo
     * index or iBooks not loaded, is swallowed and nothing is written; setvals relies on that
     * skip.
     */
    private void setseparation() {
        Hashtable t_sep = new Hashtable();
        int t_i = 0;
        int t_k = 0;
        String t_name = "";

        try {
            t_i = iInkCombo.getSelectedIndex();
            t_k = iInkKindCombo.getSelectedIndex();
            t_name = iInputList.getSelectedValue().toString();

            // Values come from iInks and iBooks, so the internal book name is stored rather than
            // the combo's display name.
            t_sep.put("InkName", iInks.elementAt(t_i).toString());
            t_sep.put("InkBook", iBooks.elementAt(t_k).toString());
            t_sep.put("OriginalInkName", iInks.elementAt(t_i).toString());
            t_sep.put("OriginalInkBook", iBooks.elementAt(t_k).toString());
            t_sep.put("FileName", t_name);

            iModel.setSeparation(t_sep, iInputList.getSelectedIndex());
        } catch (Exception E) {
        }
    }

    /**
     * Guesses a book and ink for each input file and stores them with setSeparationOption, passing
     * the file count and that file's index. The sources are tried in order: the file server's ink
     * when the colour server knows it under that book, the file server's ink alone, inks derived
     * from the file name, and otherwise "<Unknown>".
     */
    private void extractInks() {

        System.out.println("GrsWrap_TSeparationsPanel::extractInks");

        int t_siz = ((DefaultListModel) iInputList.getModel()).size();
        Vector t_filenames = new Vector(t_siz);

        for (int t_j = 0; t_j < t_siz; ++t_j) {
            // Names keep the list order, which matches getChainInputs.
            t_filenames.addElement(UTL_TObjectCopier.Copy(((DefaultListModel) iInputList.getModel()).elementAt(t_j).toString()));
        }

        iOriginalInks = new Vector(t_siz);
        iOriginalBooks = new Vector(t_siz);

        String t_ink = new String();
        Vector t_filinks = new Vector();

        try {
            String t_file;
            Vector t_files = new Vector();

            for (int t_j = 0; t_j < t_filenames.size(); ++t_j) {
                t_file = t_filenames.elementAt(t_j).toString();
                // Base name without its extension, with spaces and dots turned into underscores:
                // "Spot Red.v2.tif" becomes "Spot_Red_v2". A name without a dot makes substring
                // throw; the catch below then leaves t_filinks empty, so no file uses name-derived
                // inks.
                t_files.addElement(t_file.substring(0, t_file.lastIndexOf(".")).replace(' ', '_').replace('.', '_'));
            }
            // The result is read in pairs per file: element 2j is the ink and 2j+1 the book, so
            // the third file (j = 2) uses elements 4 and 5.
            t_filinks = iCms.ExtractInkNameFromFile(t_files);
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            int t_j = 0;

            BG_TFileInfo[] t_chainInputs = iModel.getChainInputs();
            FS_TProxy t_fileserver = Finder.getFileServer();
            int t_inkfound;
            String t_name;

            for (t_j = 0; t_j < t_filenames.size(); ++t_j) {
                try {
                    Hashtable t_query = new Hashtable();
                    // Asks the file server only for the "Inks" entry, which is read as a Vector of
                    // Hashtables with "Color" and "Type" keys.
                    t_query.put("Inks", BG_TAnyNull.sInstance);

                    System.out.println("extractInks - " + t_chainInputs[t_j].GetURL());

                    Vector t_inkcolor = (Vector) t_fileserver.Query(t_chainInputs[t_j].GetURL(), t_query).get("Inks");

                    System.out.println("extractInks - FS_TProxy = " + t_inkcolor.toString());

                    // only the first ink of the file is examined
                    for (int x = 0; x < 1; x++) {
                        // t_inkfound stays 0 when the file reports no ink or a key is missing;
                        // t_ink and t_name are then empty, and nothing is added to the original
                        // lists.
                        t_inkfound = 0;
                        try {
                            Hashtable t_inkc = (Hashtable) t_inkcolor.elementAt(x);
                            t_ink = t_inkc.get("Color").toString();
                            t_name = t_inkc.get("Type").toString();
                            iOriginalInks.addElement(t_ink);
                            iOriginalBooks.addElement(t_name);

                            t_inkfound = 1;
                        } catch (Exception e) {
                            t_ink = "";
                            t_name = "";
                        }

                        // One-letter process inks are spelled out, ignoring case: type "Process"
                        // with colour "C" becomes "cyan"; other letters stay as they are.
                        if (t_name.toLowerCase().equals("process")) {
                            if (t_ink.toLowerCase().equals("k")) {
                                t_ink = "black";
                            } else if (t_ink.toLowerCase().equals("c")) {
                                t_ink = "cyan";
                            } else if (t_ink.toLowerCase().equals("m")) {
                                t_ink = "magenta";
                            } else if (t_ink.toLowerCase().equals("y")) {
                                t_ink = "yellow";
                            }
                        }

                        System.out.println("extractInks = " + t_ink + "@" + t_name);
                        // More than one ink: the file is stored as multi-separation with an
                        // unknown book, which setvals shows with both combos disabled.
                        if (t_inkcolor.size() > 1) {
                            iModel.setSeparationOption("InkName", "<Multiple Separations>", t_filenames.size(), t_j);
                            iModel.setSeparationOption("InkBook", "<Unknown>", t_filenames.size(), t_j);
                            iModel.setSeparationOption("FileName", t_filenames.elementAt(t_j), t_filenames.size(), t_j);
                        } else {
                            // separation using a colour
                            System.out.println("extractInks - check using CMS");
                            // Both conditions are needed: the ink must exist in the colour server
                            // under this book and must have been read from the file server.
                            if (iCms.TIDB_InkExists(t_name, t_ink) && t_inkfound != 0) {
                                System.out.println("extractInks - found in CMS");
                                iModel.setSeparationOption("InkName", t_ink, t_filenames.size(), t_j);
                                iModel.setSeparationOption("InkBook", t_name, t_filenames.size(), t_j);
                            } else if (t_inkfound != 0 && t_ink.length() > 0) {
                                // fileserver knows what colour it is
                                System.out.println("extractInks - ink from server = " + t_ink);
                                // Ink known to the file server but not found under that book:
                                // stored with an empty book, and setvals falls back to the unknown
                                // book entry for a name not in iBooks.
                                iModel.setSeparationOption("InkName", t_ink, t_filenames.size(), t_j);
                                iModel.setSeparationOption("InkBook", "", t_filenames.size(), t_j);
                            } else if (t_filinks != null && t_filinks.size() > 0) {
                                System.out.println("extractInks - ink from filename");
                                // A null in either position of the pair stores unknown; a vector
                                // shorter than 2j+2 throws, and the per-file catch stores unknown
                                // too.
                                if (t_filinks.elementAt(t_j * 2) != null && t_filinks.elementAt(t_j * 2 + 1) != null) {
                                    iModel.setSeparationOption("InkName", t_filinks.elementAt(t_j * 2), t_filenames.size(), t_j);
                                    iModel.setSeparationOption("InkBook", t_filinks.elementAt(t_j * 2 + 1), t_filenames.size(), t_j);
                                } else {
                                    iModel.setSeparationOption("InkName", "<Unknown>", t_filenames.size(), t_j);
                                    iModel.setSeparationOption("InkBook", "<Unknown>", t_filenames.size(), t_j);
                                }
                            } else {
                                // couldn't find ink, set it to unknown
                                System.out.println("extractInks - unknown ink");
                                iModel.setSeparationOption("InkName", "<Unknown>", t_filenames.size(), t_j);
                                iModel.setSeparationOption("InkBook", "<Unknown>", t_filenames.size(), t_j);
                            }
                            iModel.setSeparationOption("FileName", t_filenames.elementAt(t_j), t_filenames.size(), t_j);
                        }
                    }
                } catch (Exception e) {
                    // A failure for one file, such as a file server error, a null "Inks" result or
                    // too few chain inputs, stores unknown values for that file only, and the loop
                    // goes on with the next.
                    iModel.setSeparationOption("InkName", "<Unknown>", t_filenames.size(), t_j);
                    iModel.setSeparationOption("InkBook", "<Unknown>", t_filenames.size(), t_j);
                    iModel.setSeparationOption("FileName", t_filenames.elementAt(t_j), t_filenames.size(), t_j);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
