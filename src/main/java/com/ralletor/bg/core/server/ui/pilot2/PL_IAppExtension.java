package com.ralletor.bg.core.server.ui.pilot2;

import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;

import java.awt.Frame;
import java.awt.Window;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Application extension for the Pilot2 application.
 */
public interface PL_IAppExtension {


    /**
     * Set the service proxy provider for the application.
     *
     * @param proxyProvider the provider
     */
    void SetProxyProvider(PL_TProxyProvider proxyProvider);

    /**
     * Create an "about" window
     *
     * @param owner the owner to show the "about" for
     * @return the "about" window, null if no "about" is available
     */
    Window CreateAboutWin(final Frame owner);

    /**
     * Get the title for the Pilot frame
     *
     * @param frameTitle the default used title for the Pilot frame.
     * @return the frame title, null to take the default title
     */
    String GetFrameTitle(String frameTitle);

    /**
     * Get a scaled 16x16 image icon for the frame
     *
     * @return the imageIcon or scaled image for the frame, null to use the default image icon
     */
    ImageIcon GetFrameImageIcon();

    /**
     * Get the web address for opening the web site of the logo.
     * The link to the web site will be clickable in the "about screen".
     *
     * @return web address, null for no clickable link
     */
    String GetLogoWebAddr();

    /**
     * Get an image icon for the logo.
     * The icon is shown in the navigation panel (left configuration panel) and the "about screen".
     *
     * @return the imageIcon or scaled image of the logo, null to use the default icon
     */
    ImageIcon GetLogoImageIcon();

    /**
     * Create a status bar for the Pilot frame
     *
     * @param canShowProgressBar whether the status bar can show a progress bar
     * @param defaultText        the default shown text
     * @return the status bar component
     */
    PL_TStatusBar CreateStatusBar(boolean canShowProgressBar, String defaultText);

    /**
     * Create a toolbar icon, can take any component.
     *
     * @return a component to use as a toolbar icon
     */
    JComponent CreateToolbarBrandIcon();
}
