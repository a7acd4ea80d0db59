/*
 * A single-line or multiline styled text field built on a text pane that sits inside its own
 * scroll pane, which the constructor creates and getScrollPane returns. Multiline mode switches
 * the vertical scroll bar, the scroll pane's mouse wheel listeners and the editor kit's wrapping
 * together. Columns, rows, line spacing and the cached font metrics drive the preferred, minimum
 * and maximum sizes. A border paints only the gray placeholder while the document is empty, and a
 * focus listener moves the caret or selection according to two behavior settings, while setEnabled
 * and setVisible carry the field's state to the scroll pane.
 */
package com.ralletor.bg.core.server.ui.general;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.lang.reflect.Method;
import java.util.Map;

import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class BG_TRichTextField extends JTextPane implements BG_IInsetable {

    /**
     * What focusLost does with the selection on a permanent focus loss.
     */
    public static enum FocusLostSelectionBehavior {
        CARET_AT_START, KEEP_SELECTION, CARET_AT_END
    }

    /**
     * What focusGained does with the selection when focus arrives by keyboard traversal or by the
     * first activation.
     */
    public static enum FocusGainedSelectionBehavior {
        SELECT_ALL, KEEP_SELECTION, CARET_AT_END
    }

    private boolean mMultiline = false;
    /**
     * Cached baseline; -1 means not yet measured, and setFont resets it.
     */
    private int mBaseLine = -1;
    /**
     * OTHER marks the value as not yet copied from a probe JTextField.
     */
    private Component.BaselineResizeBehavior mBaselineResizeBehavior = Component.BaselineResizeBehavior.OTHER;
    private FocusLostSelectionBehavior mFocusLostSelectionBehavior = FocusLostSelectionBehavior.CARET_AT_START;
    private FocusGainedSelectionBehavior mFocusGainedSelectionBehavior = FocusGainedSelectionBehavior.SELECT_ALL;

    // Space Control
    private int mColumns = 0;
    /**
     * Width of 'm' in the current font; 0 means not yet measured, and setFont resets it.
     */
    private int mColumnWidth;
    private int mRows = 0;
    /**
     * Font height cache with the same rule: 0 means not yet measured.
     */
    private int mRowHeight;
    /**
     * Read by layout only in getScrollableTracksViewportWidth; the editor kit's wrapping follows
     * the multiline flag instead.
     */
    private boolean mLineWrap = true;
    private int mLineSpacing = 0;

    // Place Holder Text
    private String mPlaceholderText;

    /**
     * Null until the constructor creates it, so setEnabled and setVisible check it before use.
     */
    private BG_TTextPaneScrollPane mScrollPane = null;

    /**
     * Becomes true on the first focus gain, so an ACTIVATION cause changes the selection only
     * once.
     */
    private boolean mPreviouslyFocused = false;

    /**
     * Listeners taken off the scroll pane in single-line mode, kept so multiline mode can add them
     * back.
     */
    private MouseWheelListener[] mPreviousMouseWheelListeners;

    public BG_TRichTextField() {
        // The custom kit must be installed before updateMultiline, which sets its wrapping.
        setEditorKit(new BG_TStyledEditorKit());

        // Must exist before updateMultiline below, which changes its scroll bar policy and
        // listeners.
        mScrollPane = new ScrollPane(this);

        // Only a subclass that also implements ComboBoxEditor matches; outside macOS its scroll
        // pane border is hidden and given zero insets.
        if (!BG_TSystem.MAC_OS_X && this instanceof ComboBoxEditor) {
            mScrollPane.setBorderPainted(false);
            mScrollPane.setBorderInsets(new Insets(0, 0, 0, 0));
        }
        setMargin((Insets) UIManager.get("TextField.margin"));
        setSelectedTextColor(UIManager.getColor("TextField.selectionForeground"));
        setSelectionColor(UIManager.getColor("TextField.selectionBackground"));
        setFont(UIManager.getFont("TextField.font"));

        // Zero-inset border whose only job is painting the placeholder.
        setBorder(new PlaceholderBorder());
        // Runs with false, so the scroll pane's current mouse wheel listeners are stored and
        // removed; a later switch to multiline depends on this stored array.
        updateMultiline(mMultiline);
        setFocusLostSelectionBehavior(FocusLostSelectionBehavior.CARET_AT_START);
        setFocusGainedSelectionBehavior(FocusGainedSelectionBehavior.SELECT_ALL);
        addFocusListener(new FocusHandler());

        // disable enter binding
        getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");
    }

    /**
     * Sets the text field to be single line or multiline.
     */
    public void setMultiline(boolean multiline) {
        // The early return keeps updateMultiline from running single-line twice, which would
        // record an already emptied listener set and lose the stored ones.
        if (mMultiline == multiline) {
            return;
        }

        // Called before mMultiline changes, though updateMultiline reads only its argument.
        updateMultiline(multiline);

        mMultiline = multiline;
    }

    /**
     * Whether the text field is single or multiline.
     */
    public boolean isMultiline() {
        return mMultiline;
    }

    /**
     * Sets whether lines are wrapped if they are too long to fit within the allocated width. By default this property is true.
     */
    public void setLineWrap(boolean lineWrap) {
        mLineWrap = lineWrap;
    }

    /**
     * Whether lines are wrapped if they are too long to fit within the allocated width
     */
    public boolean getLineWrap() {
        return mLineWrap;
    }

    public void setLineSpacing(int lineSpacing) {
        // Stored first because updateParagraphLineSpacing reads the field, not its argument.
        mLineSpacing = lineSpacing;
        updateParagraphLineSpacing(getFont(), lineSpacing);
    }

    public int getLineSpacing() {
        return mLineSpacing;
    }

    public void setFocusLostSelectionBehavior(FocusLostSelectionBehavior focusLostSelectionBehavior) {
        mFocusLostSelectionBehavior = focusLostSelectionBehavior;
    }

    public FocusLostSelectionBehavior getFocusLostSelectionBehavior() {
        return mFocusLostSelectionBehavior;
    }

    public void setFocusGainedSelectionBehavior(FocusGainedSelectionBehavior focusGainedSelectionBehavior) {
        mFocusGainedSelectionBehavior = focusGainedSelectionBehavior;
    }

    public FocusGainedSelectionBehavior getFocusGainedSelectionBehavior() {
        return mFocusGainedSelectionBehavior;
    }

    /**
     * Text-pane mode keeps the selection on both focus events and removes the local Enter entry,
     * since putting null deletes it, so the inherited Enter binding applies again; leaving the
     * mode restores the field defaults and the "nop" mask.
     */
    public void setTextPaneMode(boolean textPaneMode) {
        if (textPaneMode) {
            setFocusLostSelectionBehavior(FocusLostSelectionBehavior.KEEP_SELECTION);
            setFocusGainedSelectionBehavior(FocusGainedSelectionBehavior.KEEP_SELECTION);

            getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), null);
        } else {
            setFocusLostSelectionBehavior(FocusLostSelectionBehavior.CARET_AT_START);
            setFocusGainedSelectionBehavior(FocusGainedSelectionBehavior.SELECT_ALL);

            getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "nop");
        }
    }

    /**
     * Sets the number of columns for this text field. This is really the number of 'm' characters that will be displayed.
     * This is used to determine the preferred width.
     */
    public void setColumns(int columns) {
        int oldVal = mColumns;
        // Negative counts are rejected; 0 means no column-based width, and layout is invalidated
        // only when the value changes.
        if (columns < 0) {
            throw new IllegalArgumentException("columns less than zero.");
        }
        if (columns != oldVal) {
            mColumns = columns;
            invalidate();
        }
    }

    /**
     * Returns the number of columns
     */
    public int getColumns() {
        return mColumns;
    }

    /**
     * Sets the number of rows for this text field. This is used to determine the preferred height.
     */
    public void setRows(int rows) {
        int oldVal = mRows;
        if (rows < 0) {
            throw new IllegalArgumentException("rows less than zero.");
        }
        if (rows != oldVal) {
            mRows = rows;
            invalidate();
        }
    }

    /**
     * Sets a placeholder text (helper text) in the field
     */
    public void setPlaceholderText(String value) {
        mPlaceholderText = value;
        // Needed because the placeholder is painted by the border, not held in the document.
        repaint();
    }

    /**
     * Gets the place holder text (helper text)in the field
     */
    public String getPlaceholderText() {
        return mPlaceholderText;
    }

    /**
     * get the scroller pane holding the text field
     */
    public BG_TTextPaneScrollPane getScrollPane() {
        return mScrollPane;
    }

    /**
     * Set the enabled state of the component and update the scroll pane and viewport background colors.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // After the superclass call, the field, scroll pane and viewport all take the enabled or
        // inactive text field background from the UIManager.
        Color background;
        if (enabled) {
            background = UIManager.getColor("TextField.background");
        } else {
            background = UIManager.getColor("TextField.inactiveBackground");
        }
        setBackground(background);

        if (mScrollPane != null) {
            mScrollPane.setBackground(background);
            mScrollPane.getViewport().setBackground(background);
        }
    }

    /**
     * Set the visible state of the owning scroll pane, or of the component itself if there is none.
     */
    @Override
    public void setVisible(boolean visible) {
        // Once the scroll pane exists, hiding the field hides its wrapper, and the field's own
        // visible flag is left as it was.
        if (mScrollPane != null) {
            mScrollPane.setVisible(visible);
        } else {
            super.setVisible(visible);
        }
    }

    @Override
    public Insets getInsetableMarginInsets() {
        // A 3-pixel left margin on macOS; null everywhere else.
        if (BG_TSystem.MAC_OS_X) {
            return new Insets(0, 3, 0, 0);
        }
        return null;
    }

    /**
     * see BaselineResizeBehavior
     */
    @Override
    public int getBaseline(int width, int height) {
        // Measured once from a probe JTextField with this border and font, so only the first
        // call's width counts, and later arguments are ignored until setFont clears the cache.
        if (mBaseLine == -1) {
            JTextField f = new JTextField("test");
            f.setBorder(getBorder());
            f.setFont(getFont());
            mBaseLine = f.getBaseline(width, f.getPreferredSize().height);
        }
        return mBaseLine;
    }

    /**
     * see BaselineResizeBehavior
     */
    @Override
    public Component.BaselineResizeBehavior getBaselineResizeBehavior() {
        // Multiline fields keep the ascent constant; single-line ones copy a JTextField's
        // behavior, which is recomputed on each call only if it is itself OTHER.
        if (mMultiline) {
            return Component.BaselineResizeBehavior.CONSTANT_ASCENT;
        }
        if (mBaselineResizeBehavior == Component.BaselineResizeBehavior.OTHER) {
            mBaselineResizeBehavior = new JTextField("test").getBaselineResizeBehavior();
        }
        return mBaselineResizeBehavior;
    }

    /**
     * {@inheritDoc}
     * 
     * @see JTextComponent
     */
    @Override
    public boolean getScrollableTracksViewportWidth() {
        // Without wrapping, the pane tracks the viewport width only while its UI's preferred width
        // fits the parent, so longer lines make it wider and it scrolls horizontally; a parent
        // must be present here.
        if (mMultiline && mLineWrap) {
            return super.getScrollableTracksViewportWidth();
        } else {
            Component parent = getParent();

            return getUI().getPreferredSize(this).width <= parent.getSize().width;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see JTextComponent
     */
    public Dimension getPreferredScrollableViewportSize() {
        Dimension size = super.getPreferredScrollableViewportSize();
        // A null superclass size falls back to 0 by 16.
        size = (size == null) ? new Dimension(0, 16) : size;
        // Columns and rows replace the superclass size here rather than only widening it.
        if (mColumns != 0) {
            Insets insets = getInsets();
            size.width = mColumns * getColumnWidth() + insets.left + insets.right;
        }
        if (mRows != 0) {
            Insets insets = getInsets();
            size.height = mRows * getRowHeight() + insets.top + insets.bottom;
            // Example: 3 rows of 16 pixels, insets 2 and 2 and spacing 4 give 48 + 4 + 12 = 64.
            if (mLineSpacing > 0) {
                size.height += mRows * mLineSpacing;
            }
        }
        return size;
    }

    /**
     * {@inheritDoc}
     * 
     * @see JTextComponent
     */
    public Dimension getMinimumSize() {
        // A single-line field cannot shrink below its preferred size.
        if (mMultiline) {
            return super.getMinimumSize();
        } else {
            return getPreferredSize();
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see JTextArea
     * @see #getRows
     * @see #getColumns
     */
    public Dimension getPreferredSize() {
        Dimension size = super.getPreferredSize();
        // Example: 10 columns, an 'm' 9 pixels wide and insets 3 and 3 give a width of at least
        // 96.
        if (mColumns != 0) {
            Insets insets = getInsets();
            size.width = Math.max(size.width, mColumns * getColumnWidth() + insets.left + insets.right);
        }
        if (mRows != 0) {
            Insets insets = getInsets();
            size.height = Math.max(size.height, mRows * getRowHeight() + insets.top + insets.bottom);
        } else {
            // With no rows set, the height is still at least one row plus insets.
            Insets insets = getInsets();
            size.height = Math.max(size.height, getRowHeight() + insets.top + insets.bottom);
        }
        return size;
    }

    /**
     * {@inheritDoc}
     * 
     * @see JTextComponent
     */
    public Dimension getMaximumSize() {
        if (mMultiline) {
            // Multiline grows freely; single-line keeps its preferred height but may stretch
            // horizontally.
            return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
        } else {
            Dimension size = getPreferredSize();
            size.width = Integer.MAX_VALUE;
            return size;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * @see JComponent
     * @see #setFont
     */
    public void setFont(Font font) {
        // Clears the metric and baseline caches so they are measured again with the new font.
        mColumnWidth = 0;
        mRowHeight = 0;
        mBaseLine = -1;
        // Set before the spacing update, which measures the row height from getFont().
        super.setFont(font);
        // Paragraph spacing is stored as a ratio of row height, so it must be recomputed for the
        // new font.
        if (mLineSpacing > 0) {
            updateParagraphLineSpacing(font, mLineSpacing);
        }
    }

    /**
     * Returns the column width, defined to be the width of the character <em>m</em> for the font used.
     * 
     * @see JTextField
     * @return the column width >= 1
     */
    private int getColumnWidth() {
        if (mColumnWidth == 0) {
            FontMetrics metrics = getFontMetrics(getFont());
            mColumnWidth = metrics.charWidth('m');
        }
        return mColumnWidth;
    }

    /**
     * Returns the row height. The default is defined to be the result of {@link FontMetrics#getHeight}:
     * 
     * @see JTextField
     * @return the height >= 1
     */
    private int getRowHeight() {
        if (mRowHeight == 0) {
            FontMetrics metrics = getFontMetrics(getFont());
            mRowHeight = metrics.getHeight();
        }
        return mRowHeight;
    }

    /*
     * Single line text fields don't get mouse wheel events on the scroll pane;
     * the removed listeners are added back when switching to multiline.
     */
    private void updateMultiline(boolean isMultiline) {
        if (isMultiline) {
            mScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

            // Relies on the array filled by an earlier single-line call, which the constructor
            // always makes.
            for (MouseWheelListener m : mPreviousMouseWheelListeners) {
                mScrollPane.addMouseWheelListener(m);
            }
        } else {
            mScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

            // Stores the current listeners before removing them, so multiline mode can restore
            // exactly this set.
            mPreviousMouseWheelListeners = mScrollPane.getMouseWheelListeners();
            for (MouseWheelListener m : mPreviousMouseWheelListeners) {
                mScrollPane.removeMouseWheelListener(m);
            }
        }
        EditorKit kit = getEditorKit();
        // The kit's wrapping follows the multiline flag, not mLineWrap.
        if (kit instanceof BG_TStyledEditorKit) {
            ((BG_TStyledEditorKit) kit).setLineWrap(isMultiline);
        }
    }

    private void updateParagraphLineSpacing(Font font, int lineSpacing) {
        SimpleAttributeSet attributes = new SimpleAttributeSet();
        // The pixel gap becomes a fraction of the row height: spacing 4 with a 16-pixel row gives
        // 0.25, and zero or negative spacing resets it to 0.
        if (mLineSpacing > 0) {
            int height = getRowHeight();
            StyleConstants.setLineSpacing(attributes, (float) mLineSpacing / (float) height);
        } else {
            StyleConstants.setLineSpacing(attributes, 0.0f);
        }
        // With replace false, the attributes are merged into the paragraphs at the current
        // selection or caret, as JTextPane applies paragraph attributes.
        setParagraphAttributes(attributes, false);
    }

    /**
     * Place Holder Text border draw the help text in the text field
     */
    private class PlaceholderBorder implements Border {

        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            // Draws only when a placeholder is set and the document is empty.
            if (mPlaceholderText == null) {
                return;
            }

            String text = null;
            try {
                // If reading fails, text stays null and the placeholder is still drawn.
                text = getDocument().getText(0, getDocument().getLength());
            } catch (BadLocationException e) {
                e.printStackTrace();
            }

            if (text != null && text.length() > 0) {
                return;
            }

            // Applies the desktop's font rendering hints when the toolkit reports any.
            Map<?, ?> map = (Map<?, ?>) Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
            if (map != null) {
                ((Graphics2D) g).addRenderingHints(map);
            }

            g.setFont(getFont());
            g.setColor(Color.GRAY);
            FontMetrics metrics = g.getFontMetrics(getFont());
            int ascent = metrics.getAscent();
            // Drawn at the border origin and shifted down by the ascent, so the top of the text
            // sits at y.
            g.drawString(mPlaceholderText, x, y + ascent);
        }

        public Insets getBorderInsets(Component c) {
            // No insets, so the border never changes the text layout.
            return new Insets(0, 0, 0, 0);
        }

        public boolean isBorderOpaque() {
            return false;
        }
    }

    /**
     * Scroll pane holding the text field.
     */
    private class ScrollPane extends BG_TTextPaneScrollPane {

        public ScrollPane(Component view) {
            super(view);
        }

        @Override
        public Dimension getMinimumSize() {
            Dimension size = super.getMinimumSize();
            if (!mMultiline) {
                // A single-line pane cannot be shorter than its preferred height.
                size.height = getPreferredSize().height;
            }

            return size;
        }

        // the scroll pane itself never takes the focus
        @Override
        public boolean isFocusable() {
            return false;
        }

        @Override
        public void setEnabled(boolean value) {
            // Forwards the state to the field, whose setEnabled then recolors this pane and its
            // viewport as well.
            JViewport vp = getViewport();
            if (vp != null) {
                Component view = vp.getView();
                if (view != null) {
                    view.setEnabled(value);
                }
            }
            super.setEnabled(value);
        }
    }

    /**
     * Updates the selection when the field gains or loses the focus.
     */
    private class FocusHandler implements FocusListener {

        public void focusLost(FocusEvent e) {
            try {
                // KEEP_SELECTION leaves the caret alone.
                if (mFocusLostSelectionBehavior == FocusLostSelectionBehavior.KEEP_SELECTION) {
                    return;
                }

                // Temporary losses, such as focus going to a popup, also leave the selection as it
                // is.
                if (e.isTemporary()) {
                    return;
                }

                switch (mFocusLostSelectionBehavior) {
                    case CARET_AT_START:
                        select(0, 0);
                        break;
                    case CARET_AT_END:
                        int len = getDocument().getLength();
                        select(len, len);
                        break;
                    case KEEP_SELECTION:
                    default:
                        break;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        public void focusGained(FocusEvent e) {
            // Captured before the flag is set, so the ACTIVATION rule below applies only to the
            // first focus gain.
            boolean previouslyFocused = mPreviouslyFocused;
            mPreviouslyFocused = true;

            if (mFocusGainedSelectionBehavior == FocusGainedSelectionBehavior.KEEP_SELECTION) {
                return;
            }

            try {
                Method method;
                // getCause is looked up by reflection; any failure, including a missing method or
                // a null cause, is swallowed and the selection stays as it was.
                method = e.getClass().getMethod("getCause", (Class[]) null);
                Object cause = method.invoke(e, (Object[]) null);
                // check if the focus gained by TRAVERSE FORWARD or BACKWARD, or by a first activation
                if ("TRAVERSAL_FORWARD".equals(cause.toString()) || "TRAVERSAL_BACKWARD".equals(cause.toString()) || (!previouslyFocused && "ACTIVATION".equals(cause.toString()))) {
                    // Focus from a mouse click or any other cause leaves the caret where it is.
                    switch (mFocusGainedSelectionBehavior) {
                        case SELECT_ALL:
                            selectAll();
                            break;
                        case CARET_AT_END:
                            int len = getDocument().getLength();
                            select(len, len);
                            break;
                        case KEEP_SELECTION:
                        default:
                            break;
                    }
                }
            } catch (Exception ex) {
            }
        }
    }
}
