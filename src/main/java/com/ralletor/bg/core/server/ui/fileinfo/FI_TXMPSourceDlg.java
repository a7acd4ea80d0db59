/*
 * Displays the XMP text blocks that a data provider returns for a file in a non-modal, read-only
 * text area, one block at a time and in the reverse of the provider's order. PlainXMPDocument
 * holds the block array and the current index, and replaces its whole content when it switches
 * blocks. BrowseAction steps through the blocks and then refreshes the browse buttons, the "x of
 * y" label and the search. The find bar searches case-insensitively with wrap-around. Every edit
 * of the term restarts the search at offset 0, while find-next and find-previous continue from two
 * shared cursor fields. The constructor has to create iDoc before build(), because build() hands
 * the document to the text area and reads its block state.
 */
package com.ralletor.bg.core.server.ui.fileinfo;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TResizeGripper;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TSearchField;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.Highlighter;
import javax.swing.text.PlainDocument;

/**
 * Zeigt den XMP-Quelltext einer Datei an.
 *
 * Es wird immer nur ein XMP-Block angezeigt; die anderen Blocks koennen mit den
 * Vor/Zurueck-Buttons angezeigt werden. Ueber eine Find-Leiste kann im aktuellen Block gesucht werden.
 * Der Dialog ist nicht modal.
 */
public class FI_TXMPSourceDlg extends JDialog {

    /**
     * Preferred size of the source area in text rows and columns; pack() derives the dialog's
     * initial size from it.
     */
    private static int sSourceAreaRows = 40;
    private static int sSourceAreaCols = 80;

    /**
     * These are field initializers, so they run before the constructor body calls build(). The
     * browse and find actions created there read these icons.
     */
    private final ImageIcon iArrow2Left = loadImageIcon("arrow_prev");//$NON-NLS-1$
    private final ImageIcon iArrow2Right = loadImageIcon("arrow_next");//$NON-NLS-1$

    private JTextArea iSourceArea;
    private PlainXMPDocument iDoc;
    private BrowseAction iPrevBlockAction;
    private BrowseAction iNextBlockAction;
    private JLabel iCurrBlockLabel;
    private JToolBar iFindBar;
    private BG_TSearchField iFindText;
    private JSeparator iFindBarSeparator;
    /**
     * Search cursor pair. After a hit at [start, end), find-previous looks for a match ending at
     * or before start and find-next continues at end. Initially previous starts from the end of
     * the document and next from offset 0.
     */
    private int iFindPrevUntilIdx;
    private int iFindNextFromIdx;
    private FindPrevAction iFindPrevAction;
    private FindNextAction iFindNextAction;
    private Highlighter.HighlightPainter iHighlightPainter;

    public FI_TXMPSourceDlg(Dialog parent, FI_IDataProvider dataProvider, BG_TURL fileUrl) {
        super(parent, Loc.translate("fi.src.tit", fileUrl.toString2()), false);
        try {
            // Loading errors inside getXMPBlocks are caught and printed by PlainXMPDocument's
            // constructor, which then leaves a single empty block, so the dialog still opens.
            iDoc = new PlainXMPDocument(dataProvider, fileUrl);
        } catch (Exception e) {
            try {
                if (iDoc != null) {
                    iDoc.insertString(0, Loc.translate("fi.src.err.getxmp"), null);
                }
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            }
            e.printStackTrace();
        }
        iFindPrevUntilIdx = iDoc.getLength();
        iFindNextFromIdx = 0;
        iHighlightPainter = new MyHighlightPainter(Color.LIGHT_GRAY);
        // build() runs after iDoc is set because it passes the document to the text area and reads
        // the block count and position for the browse controls.
        build();
        // The find bar is built but stays hidden until FindAction shows it. pack() runs
        // afterwards, so the initial size comes from the visible parts.
        setFindBarVisible(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        pack();
    }

    private void build() {

        JPanel bg = new JPanel(new GridBagLayout());
        JPanel browsePanel = new JPanel(new GridBagLayout());

        iFindBar = new JToolBar();
        iFindBarSeparator = new BG_TSeparator();
        // The find actions are created before the menu bar, which adds these same instances to the
        // Edit menu. Menu items and bar buttons therefore share one enabled state.
        iFindPrevAction = new FindPrevAction();
        iFindNextAction = new FindNextAction();
        iFindText = new BG_TSearchField();
        iPrevBlockAction = new BrowseAction(BrowseAction.sActionCmd_Prev);
        iNextBlockAction = new BrowseAction(BrowseAction.sActionCmd_Next);
        iCurrBlockLabel = new JLabel();
        // The area shares iDoc, so a block switch inside the document appears in the area without
        // further calls.
        iSourceArea = new JTextArea(iDoc, null, sSourceAreaRows, sSourceAreaCols);
        iSourceArea.setEditable(false);

        JButton prevXMPBlockButton = new JButton(iPrevBlockAction);
        JButton nextXMPBlockButton = new JButton(iNextBlockAction);

        BG_TScrollPane sourceScrollPane = new BG_TScrollPane(iSourceArea);
        sourceScrollPane.setBorder(BorderFactory.createEmptyBorder());
        sourceScrollPane.setLowerRightCornerPolicy(1);
        sourceScrollPane.setCorner("LOWER_RIGHT_CORNER", new BG_TResizeGripper()); //$NON-NLS-1$

        // Action events from the search field run the same find-next as the button, the menu item
        // and F3.
        iFindText.addActionListener(iFindNextAction);
        // Both find actions start disabled. findNext enables them only when the current term
        // occurs at least twice in the shown block.
        iFindPrevAction.setEnabled(false);
        iFindNextAction.setEnabled(false);

        iPrevBlockAction.setEnabled(iDoc.isPreviousXMPBlockAvailable());
        iNextBlockAction.setEnabled(iDoc.isNextXMPBlockAvailable());
        iCurrBlockLabel.setText(Loc.translate("fi.src.lbl.block", iDoc.getCurrentXMPBlock(), iDoc.getXMPBlockCount()));

        // With a single block neither direction is available, so the whole [prev] [x of y] [next]
        // row is hidden.
        if (!iDoc.isPreviousXMPBlockAvailable() && !iDoc.isNextXMPBlockAvailable()) {
            // Komplett ausblenden
            browsePanel.setVisible(false);
        }

        // Every edit of the search term reruns the search from offset 0 of the current block.
        iFindText.getDocument().addDocumentListener(new FindFieldDocListener());

        // Menu

        setJMenuBar(new MenuBar());

        // Find-Leiste zusammenbauen

        iFindBar.add(Box.createHorizontalGlue());

        JButton findPrevButton = iFindBar.add(iFindPrevAction);
        // Aqua look-and-feel client properties that draw the previous and next buttons as the two
        // ends of one segmented control.
        findPrevButton.putClientProperty("JButton.buttonType", "segmentedRoundRect");
        findPrevButton.putClientProperty("JButton.segmentPosition", "first");
        // Not focusable, so clicking the button leaves the keyboard focus in the search field.
        findPrevButton.setFocusable(false);

        JButton findNextButton = iFindBar.add(iFindNextAction);
        findNextButton.putClientProperty("JButton.buttonType", "segmentedRoundRect");
        findNextButton.putClientProperty("JButton.segmentPosition", "last");
        findNextButton.setFocusable(false);

        iFindBar.add(Box.createHorizontalStrut(5));
        iFindBar.add(iFindText);
        iFindBar.add(Box.createHorizontalStrut(5));

        JButton closeFindButton = iFindBar.add(new CloseFindBarAction());
        closeFindButton.putClientProperty("JButton.buttonType", "roundRect");
        closeFindButton.setFocusable(false);

        // Aeussere Raender, Rollover
        iFindBar.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
        iFindBar.setFloatable(false);
        if (BG_TSystem.WINDOWS) {
            iFindBar.setRollover(true);
        }


        // Blaettern-Knoepfe zusammenbauen: [prev] [x von y] [next]

        GridBagConstraints cmsg = new GridBagConstraints();

        cmsg.gridx = 0;
        cmsg.gridy = 0;
        browsePanel.add(prevXMPBlockButton, cmsg);

        cmsg.gridx++;
        // Because cmsg is reused, this 5 px left inset applies to the label and also to the next
        // button.
        cmsg.insets = new Insets(0, 5, 0, 0);
        browsePanel.add(iCurrBlockLabel, cmsg);

        cmsg.gridx++;
        browsePanel.add(nextXMPBlockButton, cmsg);

        // c is reused for all three rows, so each row inherits weightx = 1 and any earlier setting
        // it does not overwrite.
        GridBagConstraints c = new GridBagConstraints();

        /*** Find-Leiste ***/
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1d;
        bg.add(iFindBarSeparator, c);

        /*** Xmp-Source-Area ***/
        c.fill = GridBagConstraints.BOTH;
        c.gridy++;
        // Only the scroll pane row gets vertical weight, so it takes all extra height when the
        // dialog is resized.
        c.weighty = 1d;
        bg.add(sourceScrollPane, c);

        /*** Blaettern-Knoepfe ***/
        c.anchor = GridBagConstraints.LINE_START;
        // The browse row keeps its preferred size and sits at the leading edge with a 5 px margin.
        c.fill = GridBagConstraints.NONE;
        c.gridy++;
        c.weighty = 0d;
        c.insets = new Insets(5, 5, 5, 5);
        bg.add(browsePanel, c);

        // Zusammenbau

        JPanel cp = new JPanel(new BorderLayout());

        // The find bar sits above the grid while its separator is grid row 0. setFindBarVisible
        // toggles both together.
        cp.add(iFindBar, BorderLayout.PAGE_START);
        cp.add(bg, BorderLayout.CENTER);

        setContentPane(cp);
    }

    private void setFindBarVisible(boolean v) {
        iFindBar.setVisible(v);
        iFindBarSeparator.setVisible(v);
    }

    /**
     * Laedt ein Icon ueber BG_TImageIcon.LoadImageFor; ausserhalb von Mac OS X wird es bei Bedarf
     * auf mindestens 15x15 px vergroessert.
     */
    private static ImageIcon loadImageIcon(String name) {
        ImageIcon lii = BG_TImageIcon.LoadImageFor(name);
        if (!BG_TSystem.MAC_OS_X) {
            // Nicht Mac => Icon muss mindestens 15x15 px gross sein => Unter Umstaenden vergroessern.
            // Das Icon wird dabei zentriert gezeichnet.
            Image img = lii.getImage();
            int w = img.getWidth(null);
            int h = img.getHeight(null);
            Dimension d2 = new Dimension(15, 15);
            // Example: a 10x12 icon gets a 15x15 canvas and is drawn shifted by (2.5, 1.5), so it
            // stays centered. An icon that is at least 15 px in both directions is returned
            // unchanged, and on Mac OS X no icon is padded.
            if (w < d2.width || h < d2.height) {
                // Icon muesste vergroessert werden => Resizen
                int w2 = Math.max(w, d2.width);
                int h2 = Math.max(h, d2.height);
                BufferedImage i2 = new BufferedImage(w2, h2, BufferedImage.TYPE_INT_ARGB);
                Graphics2D g2 = i2.createGraphics();
                g2.translate((w2-w)/2d, (h2-h)/2d);
                g2.drawImage(img, 0, 0, null);
                g2.dispose();
                lii = new ImageIcon(i2);
            }
        }
        return lii;
    }

    /**
     * Plain text document that keeps every XMP block of the file and shows exactly one. The block
     * index is zero-based internally, while getCurrentXMPBlock reports it one-based for the label.
     */
    private class PlainXMPDocument extends PlainDocument {

        private FI_IDataProvider iDataProvider;
        private BG_TURL iFileURL;
        private String[] iXMPBlocks = null;
        private int iCurrentXMPBlock;

        /**
         * Errors from loading are printed and swallowed here. Then block 0 is inserted, which
         * after the reversal is the provider's last block.
         */
        public PlainXMPDocument(FI_IDataProvider dataProvider, BG_TURL fileUrl) throws Exception {
            super();
            iDataProvider = dataProvider;
            iFileURL = fileUrl;
            try {
                getXMPBlocks(false);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            iCurrentXMPBlock = 0;
            insertString(0, iXMPBlocks[iCurrentXMPBlock], null);
        }

        /**
         * The provider is called only when no array is cached or forceRefresh is set. An exception
         * from the provider is rethrown after the finally block has put in the fallback.
         */
        private void getXMPBlocks(boolean forceRefresh) throws Exception {
            if (forceRefresh) {
                iXMPBlocks = null;
            }
            if (iXMPBlocks == null) {
                try {
                    iXMPBlocks = iDataProvider.getXMPBlocks(iFileURL.ToURI());
                    // Reihenfolge umkehren
                    if (iXMPBlocks != null) {
                        // Reverses the array, e.g. [A, B, C] from the provider becomes [C, B, A].
                        String[] iXMPBlocks2 = new String[iXMPBlocks.length];
                        int idx = iXMPBlocks.length-1;
                        for (int i=0; i<iXMPBlocks.length; i++) {
                            iXMPBlocks2[i] = iXMPBlocks[idx--];
                        }
                        iXMPBlocks = iXMPBlocks2;
                    }
                } catch (Exception e) {
                    throw e;
                } finally {
                    // The finally block also runs when the exception is rethrown, so the array is
                    // never left null. isNextXMPBlockAvailable and indexOf dereference it without
                    // checks.
                    if (iXMPBlocks == null) {
                        iXMPBlocks = new String[1];
                        iXMPBlocks[0] = ""; //$NON-NLS-1$
                    }
                }
            }
        }

        public boolean isPreviousXMPBlockAvailable() {
            // True for any index of 1 or more.
            return iCurrentXMPBlock-1 >= 0;
        }

        public void previousXMPBlock() throws BadLocationException {
            if (isPreviousXMPBlockAvailable()) {
                iCurrentXMPBlock--;
                // The whole content is replaced. BrowseAction then resets the caret, because the
                // old position no longer belongs to the shown text.
                remove(0, getLength());
                insertString(0, iXMPBlocks[iCurrentXMPBlock], null);
            }
        }

        public boolean isNextXMPBlockAvailable() {
            // Example with 3 blocks: at index 2 the test is 3 < 3, so it returns false.
            return iCurrentXMPBlock+1 < iXMPBlocks.length;
        }

        public void nextXMPBlock() throws BadLocationException{
            if (isNextXMPBlockAvailable()) {
                iCurrentXMPBlock++;
                remove(0, getLength());
                insertString(0, iXMPBlocks[iCurrentXMPBlock], null);
            }
        }

        public int getCurrentXMPBlock() {
            // One-based for the "x of y" label, so index 0 is shown as 1.
            return iCurrentXMPBlock+1;
        }

        public int getXMPBlockCount() {
            // Returns -1 only if no block array has been loaded.
            int ret = -1;
            if (iXMPBlocks != null) {
                ret = iXMPBlocks.length;
            }
            return ret;
        }

        /**
         * Both texts are lowercased, so the match ignores case. If nothing is found after
         * fromIndex, the search wraps to 0. Example: in "abcab", searching "AB" from 4 finds
         * nothing, and the retry from 0 returns 0. The offsets come from the lowercased copy and
         * are used as offsets into the document.
         */
        public int indexOf(String s, int fromIndex) {
            String lc = s.toLowerCase();
            String sl = iXMPBlocks[iCurrentXMPBlock].toLowerCase();
            int i = sl.indexOf(lc, fromIndex);
            if (i < 0 && fromIndex > 0) {
                i = sl.indexOf(lc, 0);
            }
            return i;
        }

        /**
         * Searching only the prefix [0, untilIndex) means the match must end at or before
         * untilIndex, so with the start of the current hit it finds the preceding non-overlapping
         * match. It wraps to the last match in the whole text unless untilIndex already covered
         * the whole text. Example: "abcab" with untilIndex 0 gives an empty prefix, then wraps to
         * 3.
         */
        public int lastIndexOf(String s, int untilIndex) {
            String lc = s.toLowerCase();
            String sl = iXMPBlocks[iCurrentXMPBlock].toLowerCase();
            int i = sl.substring(0, untilIndex).lastIndexOf(lc);
            if (i < 0 && untilIndex < sl.length()) {
                i = sl.lastIndexOf(lc);
            }
            return i;
        }

    } // PlainXMPDocument

    /*********************************************************************************************************/

    private class BrowseAction extends AbstractAction {

        /**
         * Stored as the action command, so the buttons send them with their events and
         * actionPerformed dispatches on them. Any other command gets no icon.
         */
        public static final String sActionCmd_Prev = "prev"; //$NON-NLS-1$
        public static final String sActionCmd_Next = "next"; //$NON-NLS-1$
        
        public BrowseAction(String actionCmd) {
            if (actionCmd.equals(sActionCmd_Prev)) {
                putValue(SMALL_ICON, iArrow2Left);
            } else if (actionCmd.equals(sActionCmd_Next)) {
                putValue(SMALL_ICON, iArrow2Right);
            }
            putValue(ACTION_COMMAND_KEY, actionCmd);
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            if (sActionCmd_Prev.equals(arg0.getActionCommand())) {
                try {
                    iDoc.previousXMPBlock();
                } catch (BadLocationException ble) {
                    ble.printStackTrace();
                }
            } else
            if (sActionCmd_Next.equals(arg0.getActionCommand())) {
                try {
                    iDoc.nextXMPBlock();
                } catch (BadLocationException ble) {
                    ble.printStackTrace();
                }
            }
            // After the switch the view scrolls to the top and the buttons and label are
            // refreshed. findNext(0) then searches the current term in the new block, which clears
            // the old highlight and, on a hit, resets both search cursors.
            iSourceArea.setCaretPosition(0); // Ganz oben hin scrollen
            iPrevBlockAction.setEnabled(iDoc.isPreviousXMPBlockAvailable());
            iNextBlockAction.setEnabled(iDoc.isNextXMPBlockAvailable());
            iCurrBlockLabel.setText(Loc.translate("fi.src.lbl.block", iDoc.getCurrentXMPBlock(), iDoc.getXMPBlockCount()));
            findNext(0); // den aktuellen Suchbegriff im neuen Block suchen
        }

    }

    /*********************************************************************************************************/

    private class CloseAction extends AbstractAction {

        public CloseAction() {
            putValue(NAME, Loc.translate("fi.src.close"));
            // The menu shortcut mask makes this Cmd-W on Mac OS X and Ctrl-W elsewhere.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            // Hides the dialog and then releases it, the same end state as closing the window with
            // DISPOSE_ON_CLOSE.
            setVisible(false);
            dispose();
        }
        
    }

    /*********************************************************************************************************/

    private class FindFieldDocListener implements DocumentListener {

        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            handleUpdate(e);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            handleUpdate(e);
        }

        private void handleUpdate(DocumentEvent e) {
            // The search restarts at offset 0 on each keystroke, so a longer term is found at its
            // first occurrence, not after the previous hit.
            findNext(0);
        }
    
    }

    /*********************************************************************************************************/

    private class FindAction extends AbstractAction {

        public FindAction() {
            putValue(NAME, Loc.translate("fi.src.find"));
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            // The first press shows the bar, and later presses only move the focus back to the
            // search field.
            if (!iFindBar.isVisible()) {
                setFindBarVisible(true);
            }
            iFindText.requestFocus();
        }

    }

    /*********************************************************************************************************/

    private class FindNextAction extends AbstractAction {

        public FindNextAction() {
            putValue(NAME, Loc.translate("fi.src.find.next"));
            putValue(SHORT_DESCRIPTION, Loc.translate("fi.src.find.next.tt"));
            putValue(SMALL_ICON, iArrow2Right);
            // F3 alone searches forward, while FindPrevAction uses Shift-F3.
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            // Continues at the end of the last hit. Thanks to indexOf's wrap-around it restarts at
            // the top after the last match.
            findNext(iFindNextFromIdx);
        }
    }

    /**
     * Clears old highlights first. With an empty term nothing is searched and both find actions
     * are disabled. On a hit the caret moves to the match start, which scrolls it into view, and
     * the match is highlighted. Since indexOf wraps, searching again from end returns the same
     * offset only when the term occurs once. In "xxabxx" the term "ab" hits 2 and the retry from 4
     * wraps back to 2, so the actions are disabled. In "abab" the retry returns 2, not 0, so they
     * stay enabled.
     */
    private void findNext(int fromIndex) {
        boolean matchFound = false;
        Document d = iFindText.getDocument();
        Highlighter hl = iSourceArea.getHighlighter();
        hl.removeAllHighlights();
        if (d.getLength() > 0) {
            try {
                String s = d.getText(0, d.getLength());
                PlainXMPDocument xd = (PlainXMPDocument) iSourceArea.getDocument();
                int search = xd.indexOf(s, fromIndex);
                if (search >= 0) {
                    iSourceArea.setCaretPosition(search);
                    int end = search + s.length();
                    hl.addHighlight(search, end, iHighlightPainter);
                    iFindPrevUntilIdx = search;
                    iFindNextFromIdx = end;
                    matchFound = xd.indexOf(s, end) != search; // Mindestens zwei Vorkommnisse?
                }
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            }
        }
        iFindPrevAction.setEnabled(matchFound);
        iFindNextAction.setEnabled(matchFound);
    }

    /*********************************************************************************************************/

    private class FindPrevAction extends AbstractAction {

        public FindPrevAction() {
            putValue(NAME, Loc.translate("fi.src.find.prev"));
            putValue(SHORT_DESCRIPTION, Loc.translate("fi.src.find.prev.tt"));
            putValue(SMALL_ICON, iArrow2Left);
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F3, InputEvent.SHIFT_MASK));
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            // Searches before the start of the last hit and wraps to the last match in the block.
            findPrevious(iFindPrevUntilIdx);
        }

    }

    /**
     * Same steps as findNext, but the enabled state of the find actions is left unchanged. Without
     * a match the highlight is gone and the cursors keep their values.
     */
    private void findPrevious(int untilIndex) {
        Document d = iFindText.getDocument();
        Highlighter hl = iSourceArea.getHighlighter();
        hl.removeAllHighlights();
        if (d.getLength() > 0) {
            try {
                String s = d.getText(0, d.getLength());
                PlainXMPDocument xd = (PlainXMPDocument) iSourceArea.getDocument();
                int search = xd.lastIndexOf(s, untilIndex);
                if (search >= 0) {
                    iSourceArea.setCaretPosition(search);
                    int end = search + s.length();
                    hl.addHighlight(search, end, iHighlightPainter);
                    iFindPrevUntilIdx = search;
                    iFindNextFromIdx = end;
                }
            } catch (BadLocationException ble) {
                ble.printStackTrace();
            }
        }
    }

    /*********************************************************************************************************/

    private class MyHighlightPainter extends DefaultHighlighter.DefaultHighlightPainter {

        /**
         * Paints hits in the color passed in, which is light gray in the constructor.
         */
        public MyHighlightPainter(Color color) {
            super(color);
        }

    }

    /*********************************************************************************************************/

    private class MenuBar extends JMenuBar {

        /**
         * Built once in the constructor. It adds the dialog's existing find action instances, so
         * these must be created first.
         */
        public MenuBar() {
            build();
        }

        private void build() {
            JMenu menuFile = new JMenu(Loc.translate("fi.src.menu.file"));
            JMenu menuEdit = new JMenu(Loc.translate("fi.src.menu.edit"));
            menuFile.add(new CloseAction());
            menuEdit.add(new FindAction());
            menuEdit.add(iFindPrevAction);
            menuEdit.add(iFindNextAction);
            add(menuFile);
            add(menuEdit);
        }

    }

    /*********************************************************************************************************/

    private class CloseFindBarAction extends AbstractAction {

        public CloseFindBarAction() {
            putValue(NAME, Loc.translate("fi.src.find.close"));
            putValue(SHORT_DESCRIPTION, Loc.translate("fi.src.find.close.tt"));
        }

        @Override
        public void actionPerformed(ActionEvent arg0) {
            // Only hides the bar. Search text, highlight and cursors stay, so reopening the bar
            // resumes the same search.
            setFindBarVisible(false);
        }

    }

}
