package com.ralletor.bg.core.server.ui.general;

/**
 * Text table cell renderer
 *
 * @param <E> the element type
 */
public class BG_TTextTableRenderer<E> extends BG_TFormattedTableCellRenderer<E> {
    // ======================================================================
    // Ctors
    // ======================================================================

    /**
     * Creates a text table cell renderer
     * 
     * @param formatter the formatter or null
     */
    public BG_TTextTableRenderer(BG_IFormatter<? super E> formatter) {
        // The cast selects the superclass constructor that takes an icon provider, here with none.
        super(formatter, (BG_IIconProvider<? super E>)null);
    }

    /**
     * Creates a text table cell renderer
     * 
     * @param iconProvider the icon provider or null
     */
    public BG_TTextTableRenderer(BG_IIconProvider<? super E> iconProvider) {
        // No formatter; text comes from the superclass default.
        super(null, iconProvider);
    }

    /**
     * Creates a text table cell renderer
     *
     * @param formatter the formatter or null
     * @param iconProvider the icon provider or null
     */
    public BG_TTextTableRenderer(BG_IFormatter<? super E> formatter, BG_IIconProvider<? super E> iconProvider) {
        // No custom null value.
        super(formatter, iconProvider, null);
    }

    /**
     * Creates a text table cell renderer
     *
     * @param formatter the formatter or null
     * @param iconProvider the icon provider or null
     * @param nullValue the custom null value or null
     */
    public BG_TTextTableRenderer(BG_IFormatter<? super E> formatter, BG_IIconProvider<? super E> iconProvider, BG_IFormatter<? super E> nullValue) {
        // Any of the three may be null.
        super(formatter, iconProvider, nullValue);
    }
}
