// Stand-in for macOS's com.apple.eawt.ApplicationListener: the Mac application events.
package com.apple.eawt;

public interface ApplicationListener
{
	void handleAbout (ApplicationEvent event) ;
	void handleOpenApplication (ApplicationEvent event) ;
	void handleOpenFile (ApplicationEvent event) ;
	void handlePreferences (ApplicationEvent event) ;
	void handleQuit (ApplicationEvent event) ;
}
