/*
 * Extends a Swing label with four opt-in behaviours: a copy-to-clipboard popup that tints the
 * label while it is open, a tooltip showing the full text when the label is too narrow, a warning
 * icon that toggles without shifting layout, and left or middle text truncation. A custom label UI
 * does the truncation, installed by setTextTruncateMode; it lets BasicLabelUI clip the text and
 * then re-clips it from the other side. Every constructor runs initialize so the "copyText" action
 * is in the action map before createPopupMenu reads it.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicLabelUI;

public class BG_TLabel
    extends JLabel
{
    /**
     * Loaded once for all labels; its size also fixes the size of the placeholder below.
     */
    private static final Icon INVALID_PARAMETER_ICON = BG_TImageIcon.LoadImageFor("rule-warning");
    /**
     * An empty icon with the warning icon's dimensions, shown while the warning is hidden so that
     * showing it later does not move the text.
     */
    private static final Icon PLACEHOLDER_ICON = BG_TImageIcon.GetEmptyIcon(INVALID_PARAMETER_ICON.getIconHeight(), INVALID_PARAMETER_ICON.getIconWidth());

    /**
     * When true, getToolTipText(MouseEvent) builds a tooltip from the label text instead of using
     * a fixed one.
     */
    private boolean mAutoCreateDefaultToolTipText = false;
    /**
     * Negative means "use the look and feel's minimum width"; zero or more replaces only the width
     * of the minimum size.
     */
    private int mMinimumWidth = -1;
    /**
     * Kept separately from the live tooltip so setWarningVisible can show and hide it repeatedly.
     */
    private String mWarningToolTipText;

    /**
     * A zero minimum width lets layouts shrink the label below its text width, and the auto
     * tooltip then reveals the clipped text.
     */
    public static BG_TLabel createValueLabel()
    {
        BG_TLabel label = new BG_TLabel();
        label.setAutoCreateDefaultToolTipText(true);
        label.setTextSelectable(true);
        label.setMinimumWidth(0);
        return label;
    }

    public static BG_TLabel createSmallValueLabel()
    {
        BG_TLabel label = createValueLabel();
        // Client property read by look and feels that support size variants; others ignore it.
        label.putClientProperty("JComponent.sizeVariant", "small");
        return label;
    }

    public BG_TLabel()
    {
        initialize();
    }

    public BG_TLabel(Icon image, int horizontalAlignment)
    {
        super(image, horizontalAlignment);
        initialize();
    }

    public BG_TLabel(Icon image)
    {
        super(image);
        initialize();
    }

    public BG_TLabel(String text, Icon icon, int horizontalAlignment)
    {
        super(text, icon, horizontalAlignment);
        initialize();
    }

    public BG_TLabel(String text, int horizontalAlignment)
    {
        super(text, horizontalAlignment);
        initialize();
    }

    public BG_TLabel(String text)
    {
        super(text);
        initialize();
    }

    /**
     * LEFT maps to "left" and CENTER to "middle"; any other value, RIGHT included, gives "right",
     * which keeps the default right-side clipping.
     */
    public void setTextTruncateMode(int mode)
    {
        String truncateMode = "right";
        if(mode == LEFT)
        {
            truncateMode = "left";
        }
        else if(mode == CENTER)
        {
            truncateMode = "middle";
        }

        putClientProperty("label.textTruncateMode", truncateMode);
        // The client property is only read by DefaultLabelUI, so that UI is installed here; a
        // later updateUI call would put the look and feel's own label UI back.
        setUI(new DefaultLabelUI());
    }

    /**
     * Installs a fresh popup each time it is enabled.
     */
    public void setTextSelectable(boolean selectable)
    {
        if(selectable)
        {
            setComponentPopupMenu(createPopupMenu());
        }
        else if(getComponentPopupMenu() instanceof SelectTextPopupMenu)
        {
            // A popup menu set by other code is left alone; only the copy popup created by this
            // class is removed.
            setComponentPopupMenu(null);
        }
    }

    public void setAutoCreateDefaultToolTipText(boolean value)
    {
        mAutoCreateDefaultToolTipText = value;

        if(mAutoCreateDefaultToolTipText && (getToolTipText() == null))
        {
            // A non-null tooltip registers the label with the tooltip manager, which is what makes
            // getToolTipText(MouseEvent) get called at all.
            setToolTipText("");
        }
    }

    /**
     * A non-null text reserves icon space with the placeholder and a wider gap (6 instead of 4)
     * but does not show the warning yet; null removes the icon and the reserved space.
     */
    public void setWarningToolTipText(String text)
    {
        mWarningToolTipText = text;

        if(text != null)
        {
            setIconTextGap(6);
            setIcon(PLACEHOLDER_ICON);
            setDisabledIcon(PLACEHOLDER_ICON);
        }
        else
        {
            setIconTextGap(4);
            setDisabledIcon(null);
            setIcon(null);
        }

        revalidate();
    }

    /**
     * Swaps the real warning icon and the equally sized placeholder, so the text stays in place.
     */
    public void setWarningVisible(boolean visible)
    {
        if(visible)
        {
            setToolTipText(mWarningToolTipText);
            // A non-empty tooltip here bypasses the auto tooltip in getToolTipText(MouseEvent), so
            // the warning text takes priority.
            setIcon(INVALID_PARAMETER_ICON);
        }
        else
        {
            setToolTipText(null);
            setIcon(PLACEHOLDER_ICON);
        }

        revalidate();
    }

    /**
     * Only affects getMinimumSize; call revalidate afterwards if the label is already laid out.
     */
    public void setMinimumWidth(int width)
    {
        mMinimumWidth = width;
    }

    /**
     * In auto mode with no fixed tooltip, a tooltip appears only when the text is clipped; for
     * example, a preferred width of 180 in a label 120 wide returns the full text, and a 200 wide
     * label returns null, which shows no tooltip.
     */
    @Override
    public String getToolTipText(MouseEvent event)
    {
        if(mAutoCreateDefaultToolTipText)
        {
            String toolTipText = getToolTipText();
            if((toolTipText == null) || toolTipText.isEmpty())
            {
                Dimension preferredSize = getPreferredSize();
                if(preferredSize.width > getSize().width)
                {
                    String s = getText();
                    if((s == null) || s.isEmpty())
                    {
                        return null;
                    }

                    return s;
                }

                return null;
            }
        }

        return super.getToolTipText(event);
    }

    /**
     * The object returned by super.getMinimumSize is modified in place before returning it.
     */
    @Override
    public Dimension getMinimumSize()
    {
        Dimension preferredSize = super.getMinimumSize();
        if(mMinimumWidth >= 0)
        {
            preferredSize.width = mMinimumWidth;
        }

        return preferredSize;
    }

    /**
     * Reads the action that initialize stored; a subclass can override this to add more items.
     */
    protected JPopupMenu createPopupMenu()
    {
        JPopupMenu popupMenu = new SelectTextPopupMenu();
        popupMenu.add(getActionMap().get("copyText"));
        return popupMenu;
    }

    private void initialize()
    {
        getActionMap().put("copyText", new CopyTextAction());
    }

    /**
     * Copies the whole label text, not the clipped text that is on screen.
     */
    private class CopyTextAction
        extends AbstractAction
    {
        public CopyTextAction()
        {
            super(Loc.translate("applications.menuitem.COPY"));
        }

        @Override
        public void actionPerformed(ActionEvent event)
        {
            // Clipboard ownership is not tracked, hence the null owner.
            String text = getText();
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        }
    }

    /**
     * Makes the label look selected while its copy menu is open, the way selected text looks in a
     * text field.
     */
    private class SelectTextPopupMenu
        extends JPopupMenu
    {
        private Color mForeground;
        private Color mBackground;
        private boolean mOpaque;

        /**
         * Runs when the popup is shown; the label's colours and opacity are saved before they are
         * overwritten so removeNotify can restore them.
         */
        @Override
        public void addNotify()
        {
            mForeground = BG_TLabel.this.getForeground();
            mBackground = BG_TLabel.this.getBackground();
            mOpaque = BG_TLabel.this.isOpaque();

            // Opaque is required, otherwise the selection background colour would not be painted.
            BG_TLabel.this.setOpaque(true);
            BG_TLabel.this.setForeground(UIManager.getColor("TextField.selectionForeground"));
            BG_TLabel.this.setBackground(UIManager.getColor("TextField.selectionBackground"));

            super.addNotify();
        }

        /**
         * Runs when the popup closes, whether or not an item was chosen.
         */
        @Override
        public void removeNotify()
        {
            super.removeNotify();

            BG_TLabel.this.setOpaque(mOpaque);
            BG_TLabel.this.setForeground(mForeground);
            BG_TLabel.this.setBackground(mBackground);
        }
    }

    /**
     * Install and uninstall go to the UI of a private JLabel, which is the current look and
     * feel's label UI. Paint uses BasicLabelUI, so the layoutCL override here applies.
     */
    private static class DefaultLabelUI
        extends BasicLabelUI
    {
        /**
         * Keeps a plain label whose current UI provides the look and feel's installation of
         * defaults, borders and listeners.
         */
        private JLabel mDelegate;

        public DefaultLabelUI()
        {
            mDelegate = new JLabel();
        }

        @Override
        public void installUI(JComponent c)
        {
            mDelegate.getUI().installUI(c);
        }

        @Override
        public void uninstallUI(JComponent c)
        {
            mDelegate.getUI().uninstallUI(c);
        }

        @Override
        public void paint(Graphics g, JComponent c)
        {
            super.paint(g, c);
        }

        /**
         * BasicLabelUI's paint calls this with the available view rectangle, so the text it
         * returns is the text drawn.
         */
        @Override
        protected String layoutCL(JLabel label, FontMetrics fontMetrics,
                String text, Icon icon,
                Rectangle viewR, Rectangle iconR,
                Rectangle textR)
        {
            // An unchanged string means the text fits and no re-clipping is needed.
            String truncatedText = super.layoutCL(label, fontMetrics, text, icon, viewR, iconR, textR);
            if(truncatedText.equals(text))
            {
                return truncatedText;
            }

            String textTruncateMode = (String)label.getClientProperty("label.textTruncateMode");
            if("left".equals(textTruncateMode))
            {
                if(truncatedText.endsWith("\u2026"))
                {
                    truncatedText = clipString(fontMetrics, text, "\u2026", LEFT, viewR.width);
                }
                else if(truncatedText.endsWith("..."))
                {
                    truncatedText = clipString(fontMetrics, text, "...", LEFT, viewR.width);
                }
            }
            else if("middle".equals(textTruncateMode))
            {
                if(truncatedText.endsWith("\u2026"))
                {
                    truncatedText = clipString(fontMetrics, text, "\u2026", CENTER, viewR.width);
                }
                else if(truncatedText.endsWith("..."))
                {
                    truncatedText = clipString(fontMetrics, text, "...", CENTER, viewR.width);
                }
            }

            return truncatedText;
        }

        /**
         * Clips the text to the given width, placing the dots at the given alignment.
         * Supports truncating left, middle and right.
         */
        private static String clipString(FontMetrics fontMetrics, String text, String dots, int alignment, int maxWidth)
        {
            // Text that fits, or a negative width, is returned unchanged.
            int fullStringWidth = SwingUtilities.computeStringWidth(fontMetrics, text);

            if((maxWidth >= 0) && (fullStringWidth > maxWidth))
            {
                int dotsWidth = SwingUtilities.computeStringWidth(fontMetrics, dots);
                switch(alignment)
                {
                case CENTER:
                {
                    // Adds characters alternately from both ends, picking the side with less width
                    // so far, until the next character would exceed maxWidth; with "abcdefgh" at
                    // 10 pixels a character, dots of 10 and maxWidth 50, it keeps "ab" and "gh"
                    // and returns "ab…gh".
                    int offsetBegin = 0;
                    int offsetEnd = text.length() - 1;
                    int totalWidth = dotsWidth;

                    int halfWidthBegin = 0;
                    int halfWidthEnd = 0;
                    // The loop ends either when a character no longer fits (its offset is not
                    // moved) or when the two offsets meet.
                    for(; (totalWidth <= maxWidth) && (offsetBegin < offsetEnd);)
                    {
                        if((halfWidthBegin <= halfWidthEnd))
                        {
                            int width = fontMetrics.charWidth(text.charAt(offsetBegin));
                            totalWidth += width;
                            halfWidthBegin += width;
                            if(totalWidth <= maxWidth)
                            {
                                offsetBegin++;
                            }
                        }
                        else
                        {
                            int width = fontMetrics.charWidth(text.charAt(offsetEnd));
                            totalWidth += width;
                            halfWidthEnd += width;
                            if(totalWidth <= maxWidth)
                            {
                                offsetEnd--;
                            }
                        }
                    }

                    return text.substring(0, offsetBegin) + dots + text.substring(offsetEnd + 1);
                }

                case LEFT:
                {
                    // Walks back from the last character while it still fits; with "abcdef" at 10
                    // pixels a character, dots of 10 and maxWidth 40, it keeps "def" and returns
                    // "…def".
                    int totalWidth = dotsWidth;
                    int offsetEnd = text.length() - 1;

                    while((offsetEnd >= 0) && (totalWidth <= maxWidth))
                    {
                        int width = fontMetrics.charWidth(text.charAt(offsetEnd));
                        totalWidth += width;
                        if(totalWidth <= maxWidth)
                        {
                            offsetEnd--;
                        }
                    }

                    return dots + text.substring(offsetEnd + 1);
                }

                case RIGHT:
                {
                    // Same walk as LEFT but forward from the first character, with the dots
                    // appended at the end.
                    int totalWidth = dotsWidth;
                    int offsetBegin = 0;
                    while((offsetBegin < (text.length() - 1)) && (totalWidth <= maxWidth))
                    {
                        int width = fontMetrics.charWidth(text.charAt(offsetBegin));
                        totalWidth += width;
                        if(totalWidth <= maxWidth)
                        {
                            offsetBegin++;
                        }
                    }

                    return text.substring(0, offsetBegin) + dots;
                }
                // Any other alignment returns the full text even though it is too wide.
                default:
                    return text;
                }
            }

            return text;
        }
    }
}
