package com.ralletor.bg.core.server.gen.Context;

import java.net.URL;
import java.util.Properties;

/**
 * What code needs to know about the program it runs in: an application (EG_TApplication), an
 * applet (BG_TApplet) or a command line tool. The program registers itself with
 * Context.setContext; code without a reference to it reads Context.getContext().
 */
public interface IContext
{
	/**
	 * @return the BG properties: the settings of bg.properties (e.g. bg.server, dev.dat.locale,
	 *         dev.dat.icons), never null
	 */
	public Properties getBGProperties();

	public boolean isApplication();

	public boolean isApplet();

	/**
	 * @return the applet's code base, or for an application its working directory as URL; may
	 *         be null
	 */
	public URL getCodeBase();

	/**
	 * @return the applet's document base, or for an application its working directory as URL;
	 *         may be null
	 */
	public URL getDocumentBase();

	/**
	 * @return the host of the BG servers (bg.server), null when unknown
	 */
	public String getServerHost();

	public void setServerHost(String aServerHost);

	/**
	 * @return the value of the named start parameter (applet parameter or "name=value" argument),
	 *         null when not given
	 */
	public String getParameter(String aName);
}
