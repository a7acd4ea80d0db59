/*
 * Connects the macOS application menu and system events to CADApplication. register adds a
 * Preferences menu item and a listener whose About, Preferences, open-file and quit handlers each
 * queue the matching CADApplication call on the Swing event thread. getPreferencesFolder looks up
 * the preferences folder path.
 */
package com.ralletor.bg.pack.flexibles.macos;

import com.apple.eawt.ApplicationEvent;
import com.apple.eio.FileManager;
import com.ralletor.bg.pack.flexibles.flexcad.CADApplication;

import javax.swing.SwingUtilities;

public class MacOS {
    /**
     * Yields the empty string when the folder lookup throws any exception, so an empty result
     * means the lookup failed.
     */
    static public String getPreferencesFolder() {
        String pref = "";
        try {
            // 1886545254 is the 'pref' folder type code
            pref = FileManager.findFolder(1886545254);
        }
        catch (Exception e) {
        }
        return pref;
    }
    static public void register() {
        // Get Mac's Application instance
        com.apple.eawt.Application app = com.apple.eawt.Application.getApplication();

        // Add Preferences menu to the Application app-menu
        app.addPreferencesMenuItem();
        app.setEnabledPreferencesMenu(true);

        // Add Mac-specific handlers that forward to the application's functions
        app.addApplicationListener(
                new com.apple.eawt.ApplicationAdapter() {
                    // Holds the filename from the most recent open-file event.
                    String iSpec;
                    public void handlePreferences(ApplicationEvent e) {
                        // Defers the call so that Swing code runs on the Swing event dispatch
                        // thread, not on the thread that delivers the Apple event.
                        SwingUtilities.invokeLater( new Runnable(){
                            public void run() {
                                CADApplication.preferences();
                            }
                        });
                    }
                    public void handleAbout(ApplicationEvent e) {
                        SwingUtilities.invokeLater( new Runnable(){
                            public void run() {
                                CADApplication.about();
                            }
                        });
                        // Marking the event handled stops the system from showing its own default
                        // About box.
                        e.setHandled( true );
                    }
                    public void handleOpenApplication(ApplicationEvent event){
                        //Do nothing
                    }
                    public void handleOpenFile(ApplicationEvent event){
                        iSpec = event.getFilename();
                        // The anonymous Runnable can only capture a final local, so the field is
                        // copied first; a null filename is ignored.
                        final String spec = iSpec;
                        if ( spec == null )
                            return;
                        SwingUtilities.invokeLater( new Runnable() {
                            public void run() {
                                CADApplication.openFile( spec );
                            }
                        });
                    }
                    public void handleQuit(ApplicationEvent e) {
                        SwingUtilities.invokeLater( new Runnable(){
                            public void run() {
                                CADApplication.quit();
                            }
                        });
                        // Leaving the quit unhandled cancels the system quit, so whether the
                        // program exits is left to CADApplication.quit.
                        e.setHandled( false );
                    }
                }
        );
    }
}
