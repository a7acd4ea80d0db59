package com.ralletor.bg.core.server.ui.general;

import static org.junit.Assert.assertEquals;

import java.awt.Font;
import java.awt.Insets;

import org.junit.Test;

public class BG_TRichTextFieldTest
{
    /** With line spacing set, a new font's rows are measured with that font, not the old one. */
    @Test
    public void newFontSetsRowHeightWithLineSpacing()
    {
        BG_TRichTextField field = new BG_TRichTextField();
        field.setRows(2);
        field.setLineSpacing(4);
        Font big = field.getFont().deriveFont(40f);
        field.setFont(big);

        Insets insets = field.getInsets();
        int expected = 2 * field.getFontMetrics(big).getHeight() + insets.top + insets.bottom + 2 * 4;
        assertEquals(expected, field.getPreferredScrollableViewportSize().height);
    }
}
