package com.ralletor.bg.core.server.ui.general.borders;

import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TRoundedBorder;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Factory class for creating Swing border implementations.
 */
public class BG_TBorderFactory
{
    private static Border mSegmentedGradientBorder;
    private static Border mRoundedBorder;
    private static Border mTableBorder;


    /**
     * Only static factory methods are offered, so instances are never created.
     */
    private BG_TBorderFactory()
    {

    }

    /**
     * Create a dark gradient appearance frame border.
     *
     * @return an appropriate dark gradient appearance frame border
     */
    public static Border createDarkGradientBorder()
    {
        // A new instance is returned on every call because this border caches gradient images per
        // painted height and is not shared.
        return new BG_TDarkGradientBorder();
    }

    /**
     * Create a segmented gradient appearance frame border.
     *
     * @return an appropriate segmented gradient appearance frame border
     */
    public static Border createSegmentedGradientBorder()
    {
        // Border is shared
        if (mSegmentedGradientBorder == null)
        {
            // Created on the first call and returned to every later caller, so all components
            // using it see the same instance and any state on it.
            mSegmentedGradientBorder = new BG_TSegmentedGradientBorder();
        }

        return mSegmentedGradientBorder;
    }

    /**
     * Create an appropriate rounded border.
     *
     * @return an appropriate rounded border
     */
    public static Border createRoundedBorder()
    {
        // Border is shared
        if (mRoundedBorder == null)
        {
            // Same lazy single instance as the segmented border; callers must not change it per
            // component.
            mRoundedBorder = new BG_TRoundedBorder();
        }

        return mRoundedBorder;
    }

    /**
     * Create an appropriate table body border.
     *
     * @return an appropriate table body border
     */
    public static Border createTableBorder()
    {
        // Border is shared
        if (mTableBorder == null)
        {
            // Same lazy single instance; one table border object is painted for every table that
            // asks for it.
            mTableBorder = new BG_TTableBorder();
        }

        return mTableBorder;
    }

    /**
     * Create an appropriate component titled border.
     *
     * @param pTitleComponent the title component
     * @param pComponent      the component
     * @param pBorder         the border
     * @return an appropriate component titled border
     */
    public static Border createComponentTitledBorder(Component pTitleComponent, JComponent pComponent,
                                                     Border pBorder)
    {
        // A new instance is built on every call, since it holds the given title component,
        // component and border.
        return new ComponentTitledBorder(pTitleComponent, pComponent, pBorder);
    }

    /**
     * Create an appropriate default titled border.
     *
     * @param pTitle the title
     * @return an appropriate default titled border
     */
    public static Border createDefaultTitledBorder(final String pTitle)
    {
        return new BG_TTitledBorder(pTitle);
    }

    /**
     * Create an appropriate border for tabbed view.
     *
     * @return an appropriate border for default tabbed view
     */
    public static Border createDefaultTabBorder()
    {
        return new BG_TDefaultTabBorder();
    }

    /**
     * Create a titled border with the given title.
     *
     * @param pTitle the title
     * @return a titled border
     */
    public static Border createTitledBorder(String pTitle)
    {
        // The platform flag decides the border class: a BG_TTitledBorder on Mac OS X, the JDK
        // TitledBorder elsewhere.
        if (BG_TSystem.MAC_OS_X)
        {
            // On Mac OS use own titled border with zero content insets
            BG_TTitledBorder retval = new BG_TTitledBorder(pTitle);
            retval.setContentInsets(new Insets(0, 0, 0, 0));
            return retval;
        }

        // Use standard JDK border on other platforms
        return new TitledBorder(pTitle);
    }

    /**
     * Create a bottom shadow border.
     *
     * @return a bottom shadow border
     */
    public static Border createBottomShadowBorder()
    {
        return new BG_TBottomShadowBorder();
    }

    /**
     * Create a default bottom content border.
     *
     * @return a default bottom content border
     */
    public static Border createDefaultBottomContentBorder()
    {
        // Only the bottom gets space, equal to the top inset of the default option pane insets;
        // the other three sides are zero.
        return new EmptyBorder(0, 0, BG_TOptionDialog.getDefaultOptionPaneInsets().top, 0);
    }
}
