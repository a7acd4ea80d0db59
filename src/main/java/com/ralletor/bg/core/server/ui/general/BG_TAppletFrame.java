/*
 * Runs a BG_TApplet as a standalone desktop window. The constructor adds the applet to the content
 * pane, passes it the command-line properties, runs init, sizes and centres the frame, then starts
 * the applet. A window-closing event stops the applet, and destroys it unless the frame only
 * hides. On macOS the frame is registered with a link object found by reflection when it is built,
 * and unregistered when it closes.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.mail.M_TMailSenderSMTP;
import com.ralletor.bg.core.server.ui.mail.M_TMailMsg;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JFrame;

// ---------------------------------------------------------------------------------------------------------
// class BG_TAppletFrame
// ---------------------------------------------------------------------------------------------------------

public class BG_TAppletFrame extends JFrame {
	/**
	 * These are the names of the methods that CallMacLinkMethod invokes on the macOS link object;
	 * each must match a public method taking a single Frame.
	 */
	public static final String sRegister   = "Register";
	public static final String sUnRegister = "UnRegister";

	/**
	 * This is a root pane client property key; any non-null value makes Show close the frame
	 * instead of showing it.
	 */
	static final String sNotVisible = "NV";

	private BG_TApplet iApplet;

	//===========================================================================

	public BG_TAppletFrame(String aTitle, BG_TApplet aApplet, String[] theArgs, final String aIconId) {
		super();

		iApplet = aApplet;

		getContentPane().add(aApplet);

		aApplet.SetStandAlone(true);
		// Standalone mode and parameters are set here so they are already in place when init runs
		// below.
		aApplet.setParameters(PropertyCatcher.CatchProperties(theArgs));

		// The custom icon is applied only on Windows and only for a non-empty id.
		if (BG_TSystem.WINDOWS && (aIconId != null) && !aIconId.isEmpty()) {
			setIconImage((BG_TImageIcon.LoadImageFor(aIconId)).getImage());
		}

		BGUtilities.SetIconsForOrphanWindows(getIconImages());

		// show applet frame
		aApplet.requestFocus();
		// init runs before pack, so the frame is sized to whatever the applet holds after init.
		aApplet.init();
		pack();
		setTitle(Loc.translate(aTitle));

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Centring follows pack because the window needs its final size before it can be placed.
		BGUtilities.centerWindow(this);

		// The frame registers with the macOS link only once it is fully built; the call does
		// nothing on other systems.
		CallMacLinkMethod(sRegister, this);

		aApplet.start();
	}

	//---------------------------------------------------------------------------

	public void Show() {
		if (getRootPane().getClientProperty(sNotVisible) == null) {
			this.setVisible(true);
		} else {
			// This goes through processWindowEvent, so the applet is stopped, destroyed and
			// unregistered, and with EXIT_ON_CLOSE the application then exits.
			this.dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
		}
	}

	//---------------------------------------------------------------------------

	public void About() {
		iApplet.About();
	}

	//---------------------------------------------------------------------------

	public void OnQuit() {
		System.out.println("BG_TAppletFrame.OnQuit");
		dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
	}

	//===========================================================================

	@Override
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			switch (getDefaultCloseOperation()) {
			// Every close operation except DO_NOTHING_ON_CLOSE stops the applet; only hiding
			// leaves it undestroyed.
			case HIDE_ON_CLOSE:
				iApplet.stop();
				break;
			case DISPOSE_ON_CLOSE:
				iApplet.stop();
				iApplet.destroy();
				break;
			case EXIT_ON_CLOSE:
				iApplet.stop();
				iApplet.destroy();
				break;
			case DO_NOTHING_ON_CLOSE:
				// do nothing
				break;
			}
			// Unregistration happens on every closing request, even when the close operation keeps
			// the window open.
			CallMacLinkMethod(sUnRegister, this);
		}
		// The superclass then carries out the close operation itself: hiding, disposing or
		// exiting.
		super.processWindowEvent(e);
	}

	//---------------------------------------------------------------------------

	public static void CallMacLinkMethod(String aMethodName, Frame aFrame) {
		if (BG_TUtils.RunningOnMac()) {
			try {
				// The link class is looked up by name at run time, so this class has no
				// compile-time reference to it.
				Class aMacIntegrationClass = Class.forName("com.ralletor.bg.core.server.ui.general.BG_TMacApplLink");
				Class[] theParamTypes1 = {};
				Object[] theParams1 = {};

				// GetInstance is called as a static no-argument method, so the invoke target is
				// null.
				Object theObject = aMacIntegrationClass.getMethod("GetInstance", theParamTypes1).invoke(null, theParams1);

				Class[] theParamTypes2 = {Frame.class};
				Object[] theParams2 = new Object[1];
				theParams2[0] = aFrame;

				theObject.getClass().getMethod(aMethodName, theParamTypes2).invoke(theObject, theParams2);
			} catch (Throwable aError) {
				// Any failure, including a missing class or method, is printed and swallowed, so
				// the caller carries on.
				aError.printStackTrace();
			}
		}
	}

	//---------------------------------------------------------------------------

	public static void ReportMissingImages() {
		// Reporting of missing images is disabled
		if (true) return;

		ArrayList theMissingIcons = BG_TImageIcon.GetMissingImages();

		if (theMissingIcons != null) {
			try {
				String eol = System.getProperty("line.separator");
				StringBuffer theBuffer = new StringBuffer(500);

				Iterator theEnumeration = theMissingIcons.iterator();

				while (theEnumeration.hasNext()) {
					theBuffer.append("  ");
					theBuffer.append((String)theEnumeration.next());
					theBuffer.append(".gif   \\");
					theBuffer.append(eol);
				}

				String theICA = theBuffer.toString();

				File theFile = new File("BS2.0_missingicons.txt");
				FileOutputStream theOS = new FileOutputStream(theFile, false);

				theOS.write(theICA.getBytes("UTF-8"));
				theOS.flush();
				theOS.close();

				System.out.println("ReportMissingImages: " + theFile.getCanonicalPath() + " written.");

				if (BGUtilities.GetInteger("mail.missingicon", 0) > 0) {
					String theFrom = "icons@mail.example";
					String theTo   = BGUtilities.GetString("mail.missingicon.to", theFrom);
					String theHost = BGUtilities.GetString("mail.smtp.host", "mailhost.example");

					// Create a BG_TTree with appropriate mail settings

					BG_TTree theSettings = new BG_TTree();

					theSettings.Add("Host", new BG_TTree(theHost));
					theSettings.Add("SystemAddress", new BG_TTree(theFrom));
					theSettings.Add("SystemUser", new BG_TTree(theFrom));

					M_TMailMsg mail = new M_TMailMsg(new M_TMailSenderSMTP(theSettings), theFrom, theTo);

					mail.SetTos(theTo);
					mail.SetSubject("BS2.0: missing icons");
					mail.SetBody(theICA);
					mail.DoSend();

					System.out.println("ReportMissingImages: mail sent.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			System.out.println("No Missing Images.");
		}
	}
}//class BG_TAppletFrame
