/*
 * Builds Swing controls for a panel: a row with two horizontal toggles, a numeric scale field with
 * a percent caption, and two toggle groups. Each static builder is independent and returns a new
 * component. The toggle builders share only the options object passed in by the caller, and each
 * control is tied to one of two keys, "Reverse" or "Left".
 */
package com.ralletor.bg.core.expose.flexgen.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_THorTogglePanel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TToggleGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.GridLayout;
import java.text.DecimalFormat;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Declared abstract and holding only static builders, so it serves as a helper and cannot be
 * instantiated.
 */
public abstract class FRPGen_TUtl
{
    /*
     * Method to create the panel for the reverse and left toggles.
     */
    public static JPanel CreateTogglePanel(TGF_IOptions pOptions)
    {
        TGC_THorTogglePanel reversePanel;
        TGC_THorTogglePanel leftPanel;
        /*
         * Create the Horizontal Toggle panels.
         */
        Object[] toggleReverse =
        {
            new BG_TImageIcon("film_p"), "Reverse", Boolean.TRUE,
            new BG_TImageIcon("film_n"), "Reverse", Boolean.FALSE
        };
        // The array is read as consecutive triples of icon, key and value, so this toggle has two
        // states, TRUE first and then FALSE.
        reversePanel = new TGC_THorTogglePanel(pOptions, toggleReverse);
        Object[] toggleLeft =
        {
            new BG_TImageIcon("film_r"), "Left", Boolean.TRUE, new BG_TImageIcon("film_l"),
            "Left", Boolean.FALSE
        };
        leftPanel = new TGC_THorTogglePanel(pOptions, toggleLeft);
        /*
         * Setup the panel to contain the above two (2) panels and return the panel.
         */
        JPanel reverseLeftPanel = new JPanel(new GridLayout(1, 2, 10, 0));
        reverseLeftPanel.add(reversePanel, 0);
        reverseLeftPanel.add(leftPanel, 1);
        // Pinning the minimum and maximum sizes to the preferred size keeps a parent layout from
        // stretching or squeezing the toggle row.
        reverseLeftPanel.setMinimumSize(reverseLeftPanel.getPreferredSize());
        reverseLeftPanel.setMaximumSize(reverseLeftPanel.getPreferredSize());
        return reverseLeftPanel;
    }

    /*
     * Method to create the panel for the scaling text field.
     */
    public static Box CreateScalePanel()
    {
        BG_TNumericTextField scaleContent =
                new BG_TNumericTextField((DecimalFormat)DecimalFormat.getInstance());
        // Input is limited to the range 10 through 1000 in the units named by the percent caption.
        scaleContent.setMin(new Double(10.0));
        scaleContent.setMax(new Double(1000.0));
        scaleContent.setFloat(true);
        scaleContent.setColumns(6);
        // Capping the maximum size at the preferred size, six columns wide, keeps the horizontal
        // box from widening the field.
        scaleContent.setMaximumSize(scaleContent.getPreferredSize());
        JLabel scaleCaption = new JLabel(Loc.translate("applications.caption.PERCENT"));
        JLabel spacer = new JLabel("  ");
        /*
         * Create a Horizontal box consisting of the Scale caption and the Content panels.
         */
        Box scalePanel = Box.createHorizontalBox();
        scalePanel.add(scaleContent);
        scalePanel.add(spacer);
        scalePanel.add(scaleCaption);
        // Trailing glue takes up the extra width, so the field, spacer and caption stay packed at
        // the left.
        scalePanel.add(Box.createHorizontalGlue());
        return scalePanel;
    }

    /*
     * Method to create the Toggles of the Reverse Gruppe Widget
     */
    public static TGC_TToggleGroup CreateReverseGroup(TGF_IOptions pOptions)
    {
        // Values, icons and captions line up by index: FALSE gets the film_p icon and the positive
        // caption, and TRUE gets film_n and the negative caption.
        Object[] reverseValues = new Object[] { Boolean.FALSE, Boolean.TRUE };
        Icon[] reverseIcons = new Icon[] { new BG_TImageIcon("film_p"), new BG_TImageIcon("film_n") };
        String[] reverseCaptions = new String[]
        {
            Loc
                    .translate("frpgen.general.PublicCaption.positive"),
            Loc
                    .translate("frpgen.general.PublicCaption.negative")
        };
        return new TGC_TToggleGroup(pOptions, "Reverse", reverseValues, reverseIcons,
                reverseCaptions);
    }

    /*
     * Method to create the Toggles of the ReadingGruppe Widget
     */
    public static TGC_TToggleGroup CreateReadingGroup(TGF_IOptions pOptions)
    {
        // By the same index alignment, FALSE gets film_r with the nomirror caption, and TRUE gets
        // film_l with the mirror caption.
        Object[] readingValues = new Object[] { Boolean.FALSE, Boolean.TRUE };
        Icon[] readingIcons = new Icon[] { new BG_TImageIcon("film_r"), new BG_TImageIcon("film_l") };
        String[] readingCaptions = new String[]
        {
            Loc
                    .translate("frpgen.general.PublicCaption.nomirror"),
            Loc
                    .translate("frpgen.general.PublicCaption.mirror")
        };
        // The "Left" key is the same one used by the left toggle in CreateTogglePanel.
        return new TGC_TToggleGroup(pOptions, "Left", readingValues, readingIcons,
                readingCaptions);
    }
}
