/*
 * Static helpers for a Swing client, in four groups. The first group walks component hierarchies,
 * following popup-menu invokers, to find the owning window, frame or applet, and applies enabled
 * state, cursors or client properties down the tree. The second converts between backslash-u
 * escapes and characters and reads settings from the context properties. The third opens server
 * URLs with native applications through an OS_IUtils implementation that is loaded on first use.
 * Resources that must be local are first pulled into a temp folder by a SwingWorker shown in a
 * blocking progress dialog, and when the server is not site local a tunnel URL is opened instead.
 * The last group keeps logon history in the file named by the bg.properties system property,
 * guarded by an in-process lock plus a file lock, and stores per-host application and editor maps
 * in the config server.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TAuthenticator;
import com.ralletor.bg.core.server.bgmware.BGM_TBasicHeader;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.utlos.OS_IUtils;
import com.ralletor.bg.core.server.notify.server.NTF_IUploadLink;
import com.ralletor.bg.core.server.notify.server.NTF_TProxy;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.MemoryImageSource;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.FocusManager;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JWindow;
import javax.swing.SwingWorker;

/**
 * Holds only static members; the abstract modifier keeps it from being instantiated directly.
 */
public abstract class BGUtilities {
	// used to have "open URL" functionality
	private static OS_IUtils sOSUtils = null;
	
	/**
	 * Cached answer of isSiteLocalServerHost; null means not yet computed, and volatile makes a
	 * value written by one thread visible to the others.
	 */
	private static volatile Boolean sSiteLocalHost;
	/**
	 * Returns the argument itself when it is a Window, otherwise the first Window among its
	 * parents. With no Window ancestor it returns the outermost Applet passed on the way, or null.
	 * The argument must not be null because getParent is called on it.
	 */
	public static final Component WOAForComponent(Component parComponentIn) {
		if (parComponentIn instanceof Window) {
			// The given component is a Window itself, do not go up any further
			return parComponentIn;
		} else {
			// Overwritten by each higher Applet, so when no Window is found the one nearest the
			// root is returned.
			Container retValLastApplet = null;
			Container container = parComponentIn.getParent();
			while (container != null) {
				if (container instanceof Window) {
					return container;
				} else if (container instanceof Applet) {
					// Remember this applet
					// Do not return here, later on we can find a window.
					retValLastApplet = container;
				}
				container = container.getParent();
			}
			// Reached only when no ancestor is a Window; null when no Applet was seen either.
			return retValLastApplet;
		}
	}
	/**
	 * Same walk as WindowForComponent but accepts only Frames, so a component inside a dialog
	 * resolves to a Frame only if one is reached through parents or popup invokers; otherwise
	 * null. A null argument is not checked and fails at getParent.
	 */
	public static final Frame FrameForComponent(Component parComponentIn) {
		if (parComponentIn instanceof Frame) {
			return (Frame)parComponentIn;
		} else {
			Component tempParent = parComponentIn.getParent();
			while (tempParent != null) {
				if (tempParent instanceof Frame) {
					return (Frame)tempParent;
				} else if (tempParent instanceof JPopupMenu) {
					// Continue with the invoker of the popup menu
					tempParent = ((JPopupMenu)tempParent).getInvoker();
					// When the popup has no invoker, or the invoker is not a Container, the search
					// ends and null is returned.
					if (tempParent instanceof Container) {
						// Loop
						tempParent = (Container)tempParent;
					} else {
						// Back to main loop
						tempParent = null;
					}
				} else {
					tempParent = tempParent.getParent();
				}
			}
			// No Frame was found on the parent or invoker chain.
			return null;
		}
	}
	
	/**
	 * Finds the Window containing the given component, following the invokers of popup menus.
	 *
	 * @param parComponentIn
	 * @return null if no Window is found, otherwise the Window representing the root container of the component
	 */
	public static final Window WindowForComponent(Component parComponentIn) {
		// Unlike the other lookups, a null argument is accepted and gives null.
		if (parComponentIn == null) {
			return null;
		}
		if (parComponentIn instanceof Window) {
			return (Window)parComponentIn;
		} else {
			Component tempParent = parComponentIn.getParent();
			while (tempParent != null) {
				if (tempParent instanceof Window) {
					return (Window)tempParent;
				} else if (tempParent instanceof JPopupMenu) {
					// Continue with the invoker of the popup menu
					tempParent = ((JPopupMenu)tempParent).getInvoker();
					// A popup is not a child of the component that opened it, so jumping to the
					// invoker lets a component inside a popup resolve to the window of its opener;
					// a non-Container invoker ends the search with null.
					if (tempParent instanceof Container) {
						// Loop
						tempParent = (Container)tempParent;
					} else {
						// Back to main loop
						tempParent = null;
					}
				} else {
					tempParent = tempParent.getParent();
				}
			}
			return null;
		}
	}
	/**
	 * First find the window of the given component and then find the first child containing a component
	 * which is an instance of parWhatClazzIn
	 * 
	 * @return the component when found or null
	 */
	public static final Component FindFirstCompInSameWin(Component parCompIn, Class<?> parWhatClazzIn) {
		Component theReturn = null;
		// Null when the component has no Window ancestor, in which case nothing is searched.
		Window window = WindowForComponent(parCompIn);
		if (window != null) {
			// Get the content pane for a JWindow only. 
			Container actualWindow = window;
			if (window instanceof JWindow) {
				// JWindow has a content pane, JFrame has a content pane which is a JRootPane which has again a contentpane....
				actualWindow = ((JWindow)window).getContentPane();
			}
			// Other window types are searched from the Window itself, so for a JFrame the search
			// runs through its root pane and its layers as well.
			theReturn = FindFirstChild(actualWindow, parWhatClazzIn);
		}
		return theReturn;
	}
	/**
	 * Depth-first, pre-order search that tests the children but not the parent itself. The loop
	 * condition stops as soon as a match is set, so an earlier sibling's subtree wins over later
	 * siblings; for example, with children [panel holding button B, button C] and JButton as the
	 * class, B is returned.
	 */
	private static Component FindFirstChild(Container parParentCompIn, Class<?> parWhatClazzIn) {
		Component theReturn = null;
		int index;
		// An empty container yields null.
		for (index = 0; theReturn == null && index < parParentCompIn.getComponentCount() ; index++) {
			Component child = parParentCompIn.getComponent(index);
			if (parWhatClazzIn.isInstance(child)) {
				theReturn = child;
			} else if (child instanceof Container) {
				theReturn = FindFirstChild((Container)child, parWhatClazzIn);
			}
		}
		return theReturn;
	}

	/** 
	 * Recursive setEnabled(parEnableIn) for Swing implementation of Component.
	 * @param parCompIn Top component
	 * @param parEnableIn Value for setEnabled(parEnableIn)
	 */
	public static final void setEnabled(Component parCompIn, boolean parEnableIn) {
		// Null is ignored.
		if (parCompIn != null) {
			parCompIn.setEnabled(parEnableIn);
			// Only JComponents are descended into, so the children of a plain AWT Container keep
			// their state while the container itself is changed; walking children from last to
			// first does not change the result.
			if (parCompIn instanceof JComponent) {
				JComponent jComp = (JComponent)parCompIn;
				for (int delta = jComp.getComponentCount()-1; delta >= 0; --delta) {
					Component comp = jComp.getComponent(delta);
					if (comp != null) {
						setEnabled(comp, parEnableIn);
					}
				}
			}
		}
	}
	
	/**
	 * Commits the given Window.
	 *
	 * @param parWindowIn The window to be committed.
	 */
	public static void commitWindow(Window parWindowIn) {
		BG_TSwingUtilities.commitWindow(parWindowIn);
	}
	
	/**
	 * Centers on the full screen size reported by the toolkit. For example, a 1920x1080 screen and
	 * an 800x600 window give (560, 240); a window larger than the screen gets negative coordinates
	 * because nothing is clamped here.
	 */
	public static final void centerWindow(Window parCompIn) {
		if (parCompIn == null) {
			return;
		}
		Toolkit toolkit = parCompIn.getToolkit();
		Dimension screen = toolkit.getScreenSize();
		Dimension window = parCompIn.getSize();
		// Uses the current size, so the window should be sized, for example by pack, before this
		// call.
		parCompIn.setLocation((screen.width - window.width) / 2, (screen.height - window.height) / 2);
	}	

	/**
	 * Centers on a visible reference window using the preferred size of the window being placed,
	 * clamping the left and top edges at 0. For example, a reference at (100, 50) of size 1000x800
	 * and a preferred size of 400x300 gives (400, 300). A null or hidden reference falls back to
	 * screen centering.
	 */
	public static void setLocationCentered(Window parWindowIn, Window parWindowToBeCenteredIn) {
		if (parWindowIn != null && parWindowIn.isVisible()) {
			Point xy = parWindowIn.getLocation();
			Dimension size = parWindowIn.getSize();
			// The window to be centered must not be null on this path, because its preferred size
			// is read.
			int x = xy.x + (size.width - parWindowToBeCenteredIn.getPreferredSize().width) / 2;
			if (x < 0) {
				x = 0;
			}
			int y = xy.y + (size.height - parWindowToBeCenteredIn.getPreferredSize().height) / 2;
			if (y < 0) {
				y = 0;
			}
			parWindowToBeCenteredIn.setLocation(x, y);
		} else {
			// This fallback uses the current size rather than the preferred size.
			BGUtilities.centerWindow(parWindowToBeCenteredIn);
		}
	}
	/**
	 * Returns the cursor of the given component, not of the top container, so callers can hand it
	 * back to setGlobalBusyOff(Component, Cursor); the wait cursor is set on the Window or Applet
	 * found by WOAForComponent.
	 */
	public static final Cursor setGlobalBusyOn(Component parCompIn) {
		Cursor faoreturn = parCompIn.getCursor();
		Component woa = WOAForComponent(parCompIn);
		if (woa != null) {
			woa.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}
		return faoreturn;
	}
	/**
	 * Resets to the default cursor, not to whatever cursor was there before setGlobalBusyOn.
	 */
	public static final void setGlobalBusyOff(Component parCompIn) {
		setGlobalBusyOff(parCompIn, Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	/**
	 * Nothing happens when the component has neither a Window nor an Applet ancestor.
	 */
	public static final void setGlobalBusyOff(Component parCompIn, Cursor parCursorIn) {
		Component woa = WOAForComponent(parCompIn);
		if (woa != null) {
			woa.setCursor(parCursorIn);
		}
	}
	
	/* Retrieve a property (integer type) from the BG properties. Return the
	 * default value passed in if property could not be retrieved.
	 *
	 */
	public static int GetInteger(String parPropNameIn, int parDefValueIn) {
		int theReturn = parDefValueIn;
		IContext context = Context.getContext();
		if (context != null) {
			Properties bgProps = context.getBGProperties();
			if(bgProps != null) {
				String value = bgProps.getProperty(parPropNameIn);
				if(value != null) {
					try {
						// Integer.valueOf is unboxed into the int result; a value such as "12x"
						// throws and keeps the default.
						theReturn = Integer.valueOf(value);
					}
					catch (Exception ex) {
						//Not interesting
					}
				}
			}
		}
		// Logging depends only on the final value being positive, so a default of 5 with no
		// property still prints "name set to 5", while a stored 0 or negative value prints
		// nothing.
		if (theReturn > 0) {
			System.out.println(parPropNameIn + " set to " + theReturn);
		}
		return theReturn;
	}
	
	/* Retrieve a property (string type) from Context. Return the
	 * default value passed in if property could not be retrieved.
	 *
	 */
	public static String GetString(String parPropNameIn, String parDefValueIn) {
		// Unlike GetInteger, this prints only when a value was actually found in the properties.
		String theReturn = parDefValueIn;
		IContext context = Context.getContext();
		if (context != null) {
			Properties bgProps = context.getBGProperties();
			if(bgProps != null) {
				String value = bgProps.getProperty(parPropNameIn);
				if(value != null) {
					theReturn = value;
					System.out.println(parPropNameIn + " set to " + theReturn);
				}
			}
		}
		return theReturn;
	}
		
	/* Sets the icons of the shared owner frame that is used by dialogs
	 * created without an owner.
	 */
	public static void SetIconsForOrphanWindows(List<Image> parIconListIn) {
		if(parIconListIn == null) return;

		JDialog orphan = null;
		try {
			// Any exception, including one from the cast or in a headless environment, is
			// swallowed and the icons stay unchanged.
			orphan = new JDialog();
			Frame f = (Frame)orphan.getParent();
			f.setIconImages(parIconListIn);
		}
		catch (Exception exc) {
		}
		finally {
			if(orphan != null) {
				orphan.dispose();
			}
		}
	}
	
	/**
	 * Uses the same temporary-dialog approach to read the shared owner frame's icons; returns null
	 * after printing the stack trace when this fails.
	 */
	public static List<Image> GetIconsForOrphanWindows() {
		JDialog orphan = null;
		try {
			orphan = new JDialog();
			Frame f = (Frame)orphan.getParent();
			return f.getIconImages();
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
		finally {
			if (orphan != null) {
				orphan.dispose();
			}
		}
		return null;
	}
	
	// Converts RGB image data into an Image
	public static Image MakeImage(Hashtable<String, Object> parImgDataIn) {
		Image theResult = null;
		try {
			// A missing Type throws a NullPointerException here, which the catch below turns into
			// a null result.
			if (((String)parImgDataIn.get("Type")).equals("RGB")) {
				int theWidth = ((BG_TUInt32)parImgDataIn.get("Columns")).intValue();
				int theHeight = ((BG_TUInt32)parImgDataIn.get("Rows")).intValue();
				byte byteData[] = ((BG_TDataBlock)parImgDataIn.get("Data")).GetData();
				// Pixels are packed three bytes each in R, G, B order, row by row with no padding,
				// so Data needs at least 3 * width * height bytes.
				int intData[] = new int[theWidth * theHeight];
				for (int i = 0; i < theWidth * theHeight; i++) {
					// Masking with 0xff stops Java's signed bytes from sign-extending into the
					// other channels; the top byte makes each pixel opaque, so bytes 0x12, 0x34,
					// 0x56 become 0xFF123456.
					intData[i] = 0xff000000
					| ((0xff & byteData[3 * i]) << 16)
					| ((0xff & byteData[3 * i + 1]) << 8)
					| (0xff & byteData[3 * i + 2]);
				}
				// The scan size equals the width, matching the unpadded rows built above.
				MemoryImageSource imageProducer = new MemoryImageSource(
						theWidth, theHeight, intData, 0, theWidth);
				Toolkit kit = Toolkit.getDefaultToolkit();
				theResult = kit.createImage(imageProducer);
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return theResult;
	}
	
	/**
	 * Convert UNICODE string back to UNICODE chars if it contains any.
	 * 
	 * @param p_instringlw input string
	 * @return return the UNICODE char string or the input string if no conversion was needed/possible.
	 */
    public static String GUI2Unicode(String p_instringlw) {
        if (p_instringlw == null)
            return p_instringlw;			
        // The Java literal here is the two characters backslash and u.
        final String AFXHEADER = "\\u";
        int intch = p_instringlw.indexOf(AFXHEADER);
        if (intch < 0) {
        	return p_instringlw;
        }
        StringBuffer buf = new StringBuffer(p_instringlw.length());
        
        int iBackslash = 0;
        while (intch >= 0) {
        	buf.append(p_instringlw.substring(iBackslash, intch));
            // The token is the four characters after the two-character header; radix 16 accepts
            // either letter case.
            String szToken = p_instringlw.substring(intch + 2, intch + 6);
            char ch = (char) Integer.valueOf(szToken, 16).intValue();
            buf.append(ch);
            iBackslash = intch + 6;
            intch = p_instringlw.indexOf(AFXHEADER, iBackslash);
            // Once no further header exists, the tail after the last escape is appended and the
            // loop ends.
            if (intch < 0) {
            	buf.append(p_instringlw.substring(iBackslash));
            }
        }
        return buf.toString();
    }
    
    public static String Unicode2GUI(String p_instringlw) {
        if (p_instringlw == null)
                return p_instringlw;

        String AFXHEADER = ("\\u");
        int iUnicode = -1;
        for (int iloop = 0; iloop < p_instringlw.length(); iloop++) {
            // The char widens to its numeric UTF-16 value before boxing.
            int iCurrChar = Integer.valueOf((p_instringlw.charAt(iloop)));
                    if (iCurrChar > 0x0000007F) {
                            iUnicode = iloop;
                            break;
                    }
        }
        if (iUnicode < 0) {
                return p_instringlw;
        }
        // The extra 12 is only a starting capacity; the buffer grows as needed.
        StringBuffer buf = new StringBuffer(p_instringlw.length() + 12);
        int iBackslash = 0;
        for (int iloop = 0; iloop < iUnicode; iloop++) {
                buf.append(p_instringlw.charAt(iloop));
        }
        // Each pass writes the escape for the unit at iUnicode, then copies the following ASCII
        // characters until the next non-ASCII unit, which becomes the next iUnicode; -1 ends the
        // loop.
        while (iUnicode >= 0) {
            String szToken = Integer.toHexString((int) p_instringlw.charAt(iUnicode));

            buf.append(AFXHEADER);
            // Zero-pads to four digits, so the value 0xe9 is written as 00e9.
            for (int i = 0; i < (4 - szToken.length()); i++) {
                    buf.append('0');
            }
                    buf.append(szToken);
            iBackslash = iUnicode + 1;
            iUnicode = -1;

            for (int iloop = iBackslash; iloop < p_instringlw.length(); iloop++) {
                char hChar=p_instringlw.charAt(iloop);
                if (hChar > 0x0000007F) {
                    iUnicode = iloop;
                    break;
                }
                buf.append(hChar);
            }
        }
        return buf.toString();

    }
    
	/**
	 * Picks the implementation class by name from the utlos package, one for Mac OS X and the
	 * other for every other platform. It creates the instance reflectively and passes it
	 * openurl.useunc and osutils.dbglevel, read through GetInteger with a default of 0, plus
	 * bg.server when a server host is known. Every public opener calls this on first use.
	 */
	private static void OSUtilsInitialize() {
		if(sOSUtils == null) {
			String packageName = "com.ralletor.bg.core.server.gen.utlos.";
			String factoryName = packageName;
			// The platform is decided once, at first use; the chosen instance is then kept in
			// sOSUtils for the rest of the process.
			if (BG_TUtils.RunningOnMacX()) {
				factoryName += "OS_TOSXUtils";
			}
			else {
				factoryName += "OS_TNTUtils";
			}
			
			try {
				// sOSUtils is assigned before SetProperties, so if configuring fails the instance
				// remains set; if loading fails it stays null and the next caller tries again.
				sOSUtils = (OS_IUtils)Class.forName(factoryName).newInstance();
				Hashtable<String, Object> nativeProps = new Hashtable<String, Object>(3);
				String openUrlPropTag = "openurl.useunc";
				int openUrlPropValue = GetInteger(openUrlPropTag, 0);
				nativeProps.put(openUrlPropTag, openUrlPropValue);

				String utilsDbgTag = "osutils.dbglevel";
				int utilsDbgValue = GetInteger(utilsDbgTag, 0);
				nativeProps.put(utilsDbgTag, utilsDbgValue);

				IContext context = Context.getContext();
				String serverName = null;
				if (context != null) {
					serverName = context.getServerHost();
				}
				// Hashtable rejects null values, so bg.server is added only when the context
				// supplies a host.
				if (serverName != null) {
					nativeProps.put("bg.server", serverName);
				}

				// All properties are handed over in one call after the map is complete.
				sOSUtils.SetProperties(nativeProps);
			} catch (Exception exc) {
				exc.printStackTrace();
			}	
		}
	}
	
	/* 
	 *  Calc full local file spec for the given URL.
	 *
	 */
	public static String CalcLocalFileSpec(BG_TURL parMgrURLIn) throws Exception {
		// Null when no OS implementation could be loaded.
		String retVal = null;
		if(sOSUtils == null) {
			OSUtilsInitialize();
		}

		if (sOSUtils != null) {
			retVal = sOSUtils.CalcLocalFileSpec(parMgrURLIn);
		}
		return retVal;
	}
	
	/* Opens the local file spec of the given URL.
	 */
	public static void Explore(BG_TURL parMgrURLIn) throws Exception {
		if(sOSUtils == null) {
			OSUtilsInitialize();
		}
		
		if (sOSUtils != null) {
			String theTargetURL = CalcLocalFileSpec(parMgrURLIn);
			sOSUtils.OpenURL(theTargetURL);
		}
	}
	
	/**
	 * Passes no known type, so the true type may be queried from the proxy when the URL qualifies.
	 */
	public static boolean OpenURL(BG_TURL parMgrURLIn, FS_TProxy parProxyIn) throws Exception {
		return OpenURL(parMgrURLIn, null, parProxyIn);
	}

	/**
	 *
	 *
	 * @return false when no native linking is available, otherwise true.
	 */
	public static boolean OpenURL(BG_TURL parMgrURLIn, String parTypeIn, FS_TProxy parProxyIn) throws Exception {

		BG_TURL mgrURL = parMgrURLIn;

		// After a download, mgrURL points at the local copy, while the type query below still uses
		// the original server URL.
		if( shouldDownloadResource(parMgrURLIn) ) {
			mgrURL = getSiteLocalUrl(mgrURL);
			if( mgrURL == null ) {
				return false;
			}
		}

		// Both preferences are read for the user returned by UserInfo.Who; with neither set, type
		// checks are skipped entirely.
		String tmpString = (String)(PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
						   "FI_PDFScope"));
		String tmpEditor = (String)(PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(),
						   "PdfEditor"));
		if ((tmpString != null) || (tmpEditor != null)) {
			String trueType = parTypeIn;
			// The proxy is dereferenced only on this path, for file URLs with a host and when the
			// caller gave no type.
			if (trueType == null && canGetTrueType(parMgrURLIn)) {
				trueType = parProxyIn.TrueType(parMgrURLIn);
			}
			if (trueType != null) {
				// "PDFSC" opens with the FI_PDFScope application and "PDF" with the PdfEditor
				// application; any other type falls through to native opening.
				if (tmpString != null && "PDFSC".equals(trueType)) {
					return(OpenFileWith(tmpString, mgrURL));
				} else if (tmpEditor != null
					   && "PDF".equals(trueType)) {
					return(OpenFileWith(tmpEditor, mgrURL));
				}
			}
		}
		boolean retVal = true;
		if(sOSUtils == null) {
			OSUtilsInitialize();
		}
		if (sOSUtils != null) {
			// An empty host marks a URL already on this machine, such as a file URL produced by
			// the download step.
			if( isSiteLocalServerHost() || mgrURL.GetHost().isEmpty() ) {
				sOSUtils.OpenURL(mgrURL);
			}
			else {
				// No application is given, so the tunnel URL carries no appl parameter.
				String syncerUrl = toSyncerUrl(mgrURL,null);
				sOSUtils.OpenURL(syncerUrl);
			}

		}
		else {
			retVal = false;
		}
		return retVal;
	}
	/**
	 * Given an URL, launches the file with the default application.
	 *
	 * @param parMgrURLSpec
	 * @return false when no native linking is available, otherwise true.
	 * @throws IOException
	 */
	public static boolean OpenURL(String parMgrURLSpec) throws IOException {
		boolean retVal = true;
		if(sOSUtils == null) {
			OSUtilsInitialize();
		}
		if (sOSUtils != null) {
			sOSUtils.OpenURL(parMgrURLSpec);
		}
		else {
			retVal = false;
		}
		return retVal;
	}
	/**
	 * The named application is passed to the native OpenFileWith for local targets, or encoded as
	 * the appl parameter of a tunnel URL. Unlike OpenURL(BG_TURL, ...), the implementation is
	 * loaded before any download, so without one false is returned and nothing is pulled.
	 */
	public static boolean OpenFileWith(String parMany, BG_TURL parMgrURLIn) throws Exception {
		boolean theReturn = true;
		if(sOSUtils == null) {
			OSUtilsInitialize();
		}
		if (sOSUtils != null) {

			BG_TURL mgrURL = parMgrURLIn;

			// A cancelled download returns false and opens nothing.
			if (shouldDownloadResource(parMgrURLIn)) {
				mgrURL = getSiteLocalUrl(mgrURL);
				if (mgrURL == null) {
					return false;
				}
			}

			// The same site-local or hostless test as in OpenURL decides between native opening
			// and the tunnel URL.
			if (isSiteLocalServerHost() || mgrURL.GetHost().isEmpty() ) {
				sOSUtils.OpenFileWith(parMany, mgrURL);	
			}
			else {
				String syncerUrl = toSyncerUrl(mgrURL,parMany);
				sOSUtils.OpenURL(syncerUrl);
			}
		}
		else {
			theReturn = false;
		}
		return theReturn;
	}

	/**
	 * A single URL goes through OpenFileWith. Larger arrays are downloaded as one batch when any
	 * element needs it, then opened together natively when the server is site local, or one by one
	 * through EditFilesWith otherwise. The array must not be null.
	 */
	public static boolean OpenFilesWith(String parMany, BG_TURL []parMgrURLsIn) throws Exception {


		if(parMgrURLsIn.length == 1) {
			return OpenFileWith(parMany, parMgrURLsIn[0]);
		}

		boolean theReturn = true;
		if(sOSUtils == null) {
			OSUtilsInitialize();
		}
		if (sOSUtils != null) {

			BG_TURL[] urls = parMgrURLsIn;
			// One progress dialog covers the whole batch; a cancel returns false for all files.
			if( shouldDownloadResources(parMgrURLsIn) ) {
				urls = getSiteLocalUrls(parMgrURLsIn);
				if( urls == null ) {
					return false;
				}
			}

			// Unlike the single-file path, the batch is not checked for empty hosts here;
			// EditFilesWith makes that choice per URL.
			if( isSiteLocalServerHost()  ) {
				sOSUtils.OpenFilesWith(parMany, urls);
			}
			else {
				EditFilesWith(parMany, urls);
			}
		}
		else {
			theReturn = false;
		}
		return theReturn;
	}
	
	/**
	 * Opens each URL separately: hostless ones with the application directly, others through a
	 * tunnel URL that carries the application. Returns true whatever the individual calls did.
	 */
	public static boolean EditFilesWith(String parMany, BG_TURL []parMgrURLsIn) throws Exception {

		// Loop on files for now
		for( BG_TURL url : parMgrURLsIn) {
			// A hostless URL goes back through OpenFileWith, which does not download again because
			// file URLs are never downloaded.
			if( url.GetHost().isEmpty() ) {
				OpenFileWith(parMany, url);
			}
			else {
				String syncerUrl = toSyncerUrl(url,parMany);
				OpenURL(syncerUrl);
			}
		}

		return true;
	}
	
	/**
	 * Null when no OS implementation is available or the implementation returns none.
	 */
	public static String SelectApplication(Window parWin) {
		String retVal = null;
		if(sOSUtils == null) {
			OSUtilsInitialize();
		}
		if (sOSUtils != null) {
			retVal = sOSUtils.SelectApplication(parWin);
		}
		return retVal;
	}
	
	/**
	 * Does nothing when no OS implementation could be loaded.
	 */
	public static void StartBGAppl(String parMgrURLIn) throws Exception {
		if(sOSUtils == null) {
			OSUtilsInitialize();
		}
		
		if (sOSUtils != null) {
			sOSUtils.StartBGAppl(parMgrURLIn);
		}
	}
	/**
	 * @deprecated use method with FontMetrics instead
	 */
	@Deprecated
	public static String BG_TURL2GUI(BG_TURL parTextToConvertIn, Font parFontIn,
			int parMaxWidthIn) {
		FontMetrics currentFormatter = Toolkit.getDefaultToolkit().getFontMetrics(parFontIn);
		return BG_TURL2GUI(parTextToConvertIn, parFontIn, currentFormatter, parMaxWidthIn);
	}
	/**
	 * Shortens the URL text to fit within the width minus a 5-pixel margin. It first drops
	 * characters from the front behind a leading "..." until the text fits or the cut reaches the
	 * last "/". Then it keeps that start and drops characters from the end, with "..." on both
	 * sides. The result can still be wider than the limit when nothing shorter remains.
	 */
	public static String BG_TURL2GUI(BG_TURL parTextToConvertIn, Font parFontIn, FontMetrics parCurrentFormatterIn,
			int parMaxWidthIn) {
		String theReturn = parTextToConvertIn.toString2();
		String temp = theReturn;
		FontMetrics currentFormatter = parCurrentFormatterIn;
		// A maximum width of 5 or less gives a limit of 0 or below, so every attempt keeps
		// shrinking down to the final candidates.
		int maxwidth = parMaxWidthIn - 5;

		int formattedwidth = currentFormatter.stringWidth(temp);
		// Strictly less than the limit counts as fitting; equal width is shortened.
		if (formattedwidth < maxwidth) {
			theReturn = temp;
		}
		else {
			// reverse search until either ellipsis have been added at
			// the beginning or the end of the string
			int reverseCut = temp.lastIndexOf("/");
			// Starting at 1 means the first character is dropped in the first attempt. A "/" at
			// index 0, or no "/" at all, never equals begidx, so the end is never trimmed and the
			// text shrinks down to "..." alone.
			int begidx = 1;
			int endidx = temp.length();
			// Each pass builds the candidate from the current begidx before testing the width
			// again.
			while (formattedwidth >= maxwidth && begidx <= endidx) {
				StringBuffer buf = new StringBuffer("...");
				buf.append(temp.substring(begidx, endidx));
				theReturn = buf.toString();
				formattedwidth = currentFormatter.stringWidth(theReturn);
				// For "host/dir/file.pdf", the front shrinks from "...ost/dir/file.pdf" until
				// "/file.pdf" is the remaining tail, at which point the end-trimming phase starts
				// if it still does not fit.
				if (begidx != reverseCut) {
					begidx++;
				}
				else {
					// stop here so that rev search can begin
					int reverseEnd = endidx-1;
					// With begidx fixed at the last "/", candidates become ".../file.pd...",
					// ".../file.p..." and so on until one fits or the middle is empty.
					while (formattedwidth >= maxwidth && reverseEnd >= begidx) {
						buf = new StringBuffer("...");
						buf.append(temp.substring(begidx, reverseEnd--));
						buf.append("...");
						theReturn = buf.toString();
						formattedwidth = currentFormatter.stringWidth(theReturn);
					}
					break;
				}
			}
		}
		return theReturn;
	}

    /**
     * Replaces the model with a copy of the current value, extent, minimum and maximum whose
     * change events are held back while the value is adjusting. Listeners registered on the
     * previous model object are not carried over.
     */
    public static void SetScrollBarIgnoreAdjusting(JScrollBar parScrollBarIn) {
        BoundedRangeModel m = parScrollBarIn.getModel();
        parScrollBarIn.setModel(new IgnoreAdjustingBoundedRangeModel(
                                    m.getValue(), m.getExtent(), m.getMinimum(), m.getMaximum()));
    }

    /**
     * DefaultBoundedRangeModel whose state-change notifications are suppressed during adjustment.
     */
    private static class IgnoreAdjustingBoundedRangeModel extends DefaultBoundedRangeModel {
        IgnoreAdjustingBoundedRangeModel(int value, int extent, int min, int max) {
            super(value, extent, min, max);
        }

        @Override
        protected void fireStateChanged() {
            // When valueIsAdjusting is set back to false, DefaultBoundedRangeModel fires again
            // through this method, so listeners receive the final state once dragging ends.
            if (!getValueIsAdjusting()) {
                super.fireStateChanged();
            }
        }
    }

	// created for logon panel
	public static Object [] GetPreviousLogonData() {
		Object [] retVal = new Object[4];
		retVal[1] = "";
		try {
			final Object [] props = GetBGPropsInfo();
			if (props != null) {
				final String user = (String)props[0];
				final String [] servers = (String [])props[1];
				final Hashtable<String,String> passwords = (Hashtable<String,String>)props[2];
				final String connectionType = (String)props[3];
				final String look = (String)props[4];
				final DefaultComboBoxModel<String> cbm = new DefaultComboBoxModel<String>(servers);
				// props[0] holds the current bg.server value from GetBGPropsInfo, so the selected
				// item is the current server.
				cbm.setSelectedItem(user);
				retVal[0] = cbm;
				// props[2] is the server-to-user table; when the server has no entry, get returns
				// null and replaces the "" default.
				if (user != null && passwords != null) {
					retVal[1] = passwords.get(user);
				}

				retVal[2] = connectionType;
				retVal[3] = look;
			}
			else {
				// Slot 1 keeps "" here because it was set before the try.
				retVal[0] = new DefaultComboBoxModel<String>();
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Sets the new logon data after a successful logon. The old values are used as fallback.
	 * If there are no new data nor the old data we skip this action.
	 *
 	 * @param parOldServerIn
	 * @param parCurrServerIn
	 * @param parOldUserNameIn
	 * @param parCurrUserNameIn
	 * @param parOldConnectionTypeIn
	 * @param parCurrConnectionTypeIn
	 * @param parOldLookIn
	 * @param parCurrLookIn
	 */
	public static void SetCurrLogonData(String parOldServerIn,String parCurrServerIn,
										String parOldUserNameIn,String parCurrUserNameIn,
										String parOldConnectionTypeIn,String parCurrConnectionTypeIn,
										String parOldLookIn,String parCurrLookIn) {
		try {
			// Without both a server and a user nothing is written.
			String server = (parCurrServerIn != null) ? parCurrServerIn : parOldServerIn;
			String user = (parCurrUserNameIn != null) ? parCurrUserNameIn : parOldUserNameIn;
			if (server != null && user != null) {
				// Writing only on a difference avoids rewriting the file after an unchanged logon.
				if (!Objects.equals(parOldServerIn, server)
					|| (!Objects.equals(parOldUserNameIn, user))
					|| (!Objects.equals(parOldConnectionTypeIn, parCurrConnectionTypeIn))
					|| (!Objects.equals(parOldLookIn, parCurrLookIn))) {
					SetPropsInBGPropsFile(server, user, parCurrConnectionTypeIn, parCurrLookIn);
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads the map stored in the config server under Resources/Applications/<client host name>,
	 * so every user on the same machine shares one entry. A missing path leads to attempts to
	 * create the parent and host branches, and an unset value leads to storing an empty table.
	 * Every failure returns a new empty Hashtable.
	 */
	public static Map<String,String> getRegisteredApplications(CFS_TProxy parCFSProxyIn) {
		Map<String, String> retval = null;
		Object obj = null;
		String user = getClientHostName();
		try {
			obj = parCFSProxyIn.Get("Resources/Applications/" + user);
			// A Map is returned as the proxy delivered it; any other stored value yields an empty
			// table.
			if (obj instanceof Map) {
				retval = (Map<String, String>)obj;
			} else {
				retval = new Hashtable<String,String>(0);
			}
		}
		catch (Exception ex) {
			if (ex instanceof BG_EException) {
				// For an illegal path, the parent branch is read first and created when that read
				// fails; then the host branch is created.
				if (((BG_EException)ex).GetSubClassName().equals("CFS_EIllegalPath")) {
					try {
						parCFSProxyIn.Get("Resources/Applications");
					}
					catch (Exception ex1) {
						if ((ex instanceof BG_EException)
							&& ((BG_EException)ex).GetSubClassName().equals("CFS_EIllegalPath")) {
							try {
								parCFSProxyIn.BranchAt("Resources/Applications");
							}
							catch (Exception ex2) {
								ex2.printStackTrace();
							}
						} else {
							ex1.printStackTrace();
						}
					}
					try {
						parCFSProxyIn.BranchAt("Resources/Applications/"+user);
					}
					catch (Exception ex1) {
						if ((ex1 instanceof BG_EException)
							&& ((BG_EException)ex).GetSubClassName().equals("CFS_EIllegalPath")) {
							try {
								parCFSProxyIn.BranchAt("Resources/Applications/"+user);
							}
							catch (Exception ex2) {
								ex2.printStackTrace();
							}
						} else {
							ex1.printStackTrace();
						}
					}
				} else if (((BG_EException)ex).GetSubClassName().equals("CFS_EValueNotSet")) {
					// When the branch exists but holds no value, an empty table is stored so later
					// reads find one.
					try {
						parCFSProxyIn.SetAt("Resources/Applications/"+user, new Hashtable<String,String>(0));
					} catch(Exception ex1) {
						ex1.printStackTrace();
					}
				}
			} else{
				ex.printStackTrace();
			}
			// Safety net
			retval = new Hashtable<String,String>(0);
		}
		// Never null: each path assigns a map.
		return retval;
	}

	/**
	 * Overwrites the entry for this client host; proxy exceptions propagate to the caller.
	 */
	public static void setRegisteredApplications(Map<String, String> parApplListIn, CFS_TProxy parCFSProxyIn) throws Exception {
		parCFSProxyIn.SetAt("Resources/Applications/"+getClientHostName(), parApplListIn);
	}

	/**
	 * Same handling as getRegisteredApplications under Resources/Editors, except that only a
	 * stored Hashtable is accepted; any other Map type yields an empty table.
	 */
	public static Map<String,String> getRegisteredEditors(CFS_TProxy parCFSProxyIn) {
		Map<String, String> retval = null;
		Object obj = null;
		String user = getClientHostName();
		try {
			obj = parCFSProxyIn.Get("Resources/Editors/" + user);
			// The check is on Hashtable rather than Map, so other map types stored here are
			// ignored.
			if (obj instanceof Hashtable) {
				retval = (Map<String, String>)obj;
			} else {
				retval = new Hashtable<String,String>(0);
			}
		}
		catch (Exception ex) {
			if (ex instanceof BG_EException) {
				if (((BG_EException)ex).GetSubClassName().equals("CFS_EIllegalPath")) {
					try {
						parCFSProxyIn.Get("Resources/Editors");
					}
					catch (Exception ex1) {
						if ((ex instanceof BG_EException)
							&& ((BG_EException)ex).GetSubClassName().equals("CFS_EIllegalPath")) {
							try {
								parCFSProxyIn.BranchAt("Resources/Editors");
							}
							catch (Exception ex2) {
								ex2.printStackTrace();
							}
						} else {
							ex1.printStackTrace();
						}
					}
					try {
						parCFSProxyIn.BranchAt("Resources/Editors/"+user);
					}
					catch (Exception ex1) {
						if ((ex1 instanceof BG_EException)
							&& ((BG_EException)ex).GetSubClassName().equals("CFS_EIllegalPath")) {
							try {
								parCFSProxyIn.BranchAt("Resources/Editors/"+user);
							}
							catch (Exception ex2) {
								ex2.printStackTrace();
							}
						} else {
							ex1.printStackTrace();
						}
					}
				} else if (((BG_EException)ex).GetSubClassName().equals("CFS_EValueNotSet")) {
					try {
						parCFSProxyIn.SetAt("Resources/Editors/"+user, new Hashtable<String, String>(0));
					} catch(Exception ex1) {
						ex1.printStackTrace();
					}
				}
			} else{
				ex.printStackTrace();
			}
			// Safety net
			retval = new Hashtable<String,String>(0);
		}
		return retval;
	}

	/**
	 * Overwrites the editors entry for this client host; proxy exceptions propagate.
	 */
	public static void setRegisteredEditors(Map<String, String> parApplListIn, CFS_TProxy parCFSProxyIn) throws Exception {
		parCFSProxyIn.SetAt("Resources/Editors/"+getClientHostName(), parApplListIn);
	}
		 /*
		  * A recursive method for putting "client" properties starting
		  * at the parIn component. Walks through the containership
		  * hierarchy putting the given parPropIn:parValueIn client property
		  * on all JComponents found.
		  */
		public static void putClientPropertyRecursive(Component parIn
													  , String parPropIn
													  , Object parValueIn) {
		 if (parIn instanceof JComponent) {
			 JComponent asScomp = (JComponent)parIn;
			 asScomp.putClientProperty(parPropIn, parValueIn);
			 Component subItems[] = asScomp.getComponents();
			 for (int iloop = 0; iloop < subItems.length; iloop++) {
					putClientPropertyRecursive(subItems[iloop], parPropIn, parValueIn);
			 }
			return;
		 } else {
			 // A plain AWT Container gets no property itself but is still descended into, so
			 // JComponents nested inside it are reached; a leaf that is not a JComponent is
			 // skipped.
			 if (parIn instanceof Container) {
				Container asContainer = (Container)parIn;
				Component subItems[] = asContainer.getComponents();
				for (int iloop = 0; iloop < subItems.length; iloop++) {
					putClientPropertyRecursive(subItems[iloop], parPropIn, parValueIn);
				}
			}
		 }
	 }

	/**
	 * Checks if the server host is reachable on the site local network.
	 *
	 * @return true if bgm.usetunnel is not "1", if the server host is unknown, or if the server host
	 * resolves to a site local address.
	  */
	public static boolean isSiteLocalServerHost() {

		// The first computed answer is cached for the rest of the process, so later changes to
		// bgm.usetunnel or the server host are not seen. A null server host returns true without
		// caching, so it is evaluated again on the next call. Context.getContext must not return
		// null on the tunnel path.
		if( null == sSiteLocalHost ) {
			final String value = System.getProperty("bgm.usetunnel");
			if( !"1".equals(value)) {
				sSiteLocalHost = Boolean.TRUE;
			}
			else {
				String serverHost = Context.getContext().getServerHost();
				if (serverHost == null) {
					return true;
				}
				sSiteLocalHost = isSiteLocalHost(serverHost);
			}
		}
		return sSiteLocalHost;
	}

	public  static boolean isSiteLocalHost( String parHostIn) {
		try {
			final InetAddress[] addressList = InetAddress.getAllByName(parHostIn);

			boolean result = false;
			// Check if we are dealing with a non public address
			for( InetAddress tmp : addressList) {
				// A single site-local address among several is enough.
				if( tmp.isSiteLocalAddress() ) {
					result = true;
					break;
				}
			}
			return result;

		} catch (Exception ex) {
			// If we cannot find the host
			// We work on local host assuming it is a site local host

		}
		// A host that cannot be resolved is treated as site local.
		return true;
	}

	/**
	 * Check the desired resource URL and create the corresponding site local resource URL.
	 * This check is only done when using a tunnel.
	 *
	 * @param parURLIn
	 * @param parResourceUrlFolder
	 * @return the resource URL, or the given URL when no conversion is needed
	 * @throws Exception
	 */
	public static BG_TURL toResourceUrlIfNeeded(BG_TURL parURLIn,String parResourceUrlFolder) throws Exception {

		// Returns null for null, the URL unchanged when no tunnel is used or it is already
		// aeresource, and otherwise an aeresource URL built from the host, the given folder and
		// the path after its first segment.
		if( null == parURLIn) {
			return null;
		}

		final String value = System.getProperty("bgm.usetunnel");

		if( !"1".equals(value)) {
			// Not using a tunnel all URL's are site local
			return parURLIn;
		}

		if( "aeresource".equalsIgnoreCase(parURLIn.GetProtocol())) {
			return parURLIn;
		}

		//  url could be host.example:8888/resources/Images/User/abc.png?tracetid=aaa
		// aeresource://domainserver:port/connection/resource/folder/query


		String host = parURLIn.GetHost();
		String resource = getQueryStringFromUrl(parURLIn.toString());
		int queryStart = resource.indexOf("/");
		if (queryStart == -1) {
			return parURLIn;
		}
		String resourceUrl = "aeresource://" + host + "/" + parResourceUrlFolder + "/" + resource.substring(queryStart + 1);
		return new BG_TURL(resourceUrl);
	}

	/**
	 * Returns the Downloads folder in the user's home directory.
	 *
	 * @return the Downloads folder
	 */
	public static File getDownloadsFolder() {
		// Only builds the path; the folder is not checked or created.
		String userHome = System.getProperty("user.home");
		return new File(userHome, "Downloads");
	}


	//
	// Private
	//

	/**
	 * Returns the host name of this client, or "unknown" when it cannot be resolved.
	 */
	private static String sClientHostName = null;
	/**
	 * The name is cached after the first call, including the "unknown" fallback, so a failed
	 * lookup is not retried; it serves as the per-machine key in the config server.
	 */
	private static String getClientHostName() {
		if (sClientHostName == null) {
			try {
				sClientHostName = InetAddress.getLocalHost().getHostName();
			} catch (UnknownHostException unkhostex){
				unkhostex.printStackTrace();
				sClientHostName = "unknown";
			}
		}
		return sClientHostName;
	}
	// bg.properties entries
	private static final String NO_MATCH = "_NO_MATCH_";
	/**
	 * Each pattern must match a whole line and capture its value in group 1. ParseRAFFile stops at
	 * the first pattern that matches a line, and the five indexes mean current server, earlier
	 * servers, last user per server, connection type and look. The pattern source strings also
	 * serve as the keys of the parsed tables.
	 */
	private final static String []BG_PROPERTIES_PATTERNS = {
			"bg\\.server\\s*=\\s*(.*)",
			"#bg\\.server\\s*=\\s*(.*)",
			"#last.user\\s*=\\s*(.*)",
			"#connection.type\\s*=\\s*(.*)",
			"#last.look\\s*=\\s*(.*)"};
	/**
	 * Serializes file access within this JVM. A FileLock is held on behalf of the whole JVM, and a
	 * second overlapping lock from another thread would throw, so the in-process lock is needed
	 * alongside it.
	 */
	private final static Object sBGPropsLock = new Object();


	/**
	 * Returns five slots: [0] current server, [1] sorted earlier servers including the current
	 * one, [2] server-to-user table, [3] connection type and [4] look. When the file yields no
	 * recognized line, only jnlp.bg.candserver can supply data; otherwise null is returned.
	 */
	private static Object [] GetBGPropsInfo() {
		Object [] retVal = null;
		// Values are extracted, so lists hold the text after the key rather than whole lines.
		final Hashtable<String, Object> nativePatternHash = ParseBGPropsFile(CreatePatterns(BG_PROPERTIES_PATTERNS), true);
		if (nativePatternHash != null && nativePatternHash.size() > 0) {
			retVal = new Object[5];
			List<String> theServerMatchList = (List<String>)nativePatternHash.get(BG_PROPERTIES_PATTERNS[0]);
			// Only the first bg.server line counts as current.
			retVal[0] = (theServerMatchList != null && theServerMatchList.size() > 0)
						 ? theServerMatchList.get(0)
						 : null;

			// For lines "bg.server=b" and "#bg.server=a", this list is ["a"] and b is added,
			// giving the sorted array ["a", "b"].
			theServerMatchList = (List<String>)nativePatternHash.get(BG_PROPERTIES_PATTERNS[1]);
			if (theServerMatchList == null) {
				theServerMatchList = new ArrayList<String>(1);
			}
			if (retVal[0] != null) {
				if (!theServerMatchList.contains(retVal[0])) {
					theServerMatchList.add((String)retVal[0]);
				}
			}
			String [] tmpServerMatches = new String[theServerMatchList.size()];
			theServerMatchList.toArray(tmpServerMatches);
			// Natural String order, which is case-sensitive.
			Arrays.sort(tmpServerMatches);
			retVal[1] = tmpServerMatches;
			//
			Hashtable<String, String> userServerMatchList = new Hashtable<String, String>(4);
			// Each "last.user" entry has the form server#user
			theServerMatchList = (List<String>)nativePatternHash.get(BG_PROPERTIES_PATTERNS[2]);
			if (theServerMatchList != null) {
				for (int i = 0; i < theServerMatchList.size(); i++) {
					String tmp = theServerMatchList.get(i);
					// The split uses the first separator found; loc > 0 rejects entries with an
					// empty server part, and a later entry for the same server replaces an earlier
					// one. For example, "srv1#alice" becomes srv1 mapped to alice.
					int loc = tmp.indexOf(35);
					if (loc > 0) {
						userServerMatchList.put(tmp.substring(0, loc), tmp.substring(loc + 1));
					}
				}
			}
			retVal[2] = userServerMatchList;

			// Retrieve connection type
			theServerMatchList = (List<String>)nativePatternHash.get(BG_PROPERTIES_PATTERNS[3]);
			if (theServerMatchList != null && !theServerMatchList.isEmpty()) {
				retVal[3] = theServerMatchList.get(0);
			}

			// Retrieve look
			theServerMatchList = (List<String>) nativePatternHash.get(BG_PROPERTIES_PATTERNS[4]);
			if (theServerMatchList != null && !theServerMatchList.isEmpty()) {
				retVal[4] = theServerMatchList.get(0);
			}
		} else {
			// Fallback server from a system property; slots 3 and 4 stay null in this case.
			String wrappedPropFileServer = System.getProperty("jnlp.bg.candserver");

			if (wrappedPropFileServer != null) {
				String [] tmpServerMatches = new String[1];
				tmpServerMatches[0] = wrappedPropFileServer;
				retVal = new Object[5];
				retVal[0] = wrappedPropFileServer;
				retVal[1] = tmpServerMatches;
				retVal[2] = new Hashtable<String,String>(1);
			}
		}
		return retVal;
	}

	/**
	 * Patterns are compiled anew on every call.
	 */
	private static Pattern [] CreatePatterns(String [] parPropPatternsIn) {
		Pattern  retVal [] = new Pattern[parPropPatternsIn.length];
		for (int i = 0; i < parPropPatternsIn.length; i++) {
			retVal[i] = Pattern.compile(parPropPatternsIn[i]);
		}
		return retVal;
	}
	/**
	 * Returns the recognized entries grouped by pattern, or null when the bg.properties property
	 * is unset or the file cannot be opened or read.
	 */
	private static Hashtable<String, Object> ParseBGPropsFile(Pattern [] parPatternsIn, boolean parExtractVals) {
		Hashtable<String, Object> retVal = null;
		String bgpropsFileName = System.getProperty("bg.properties");
		if (bgpropsFileName != null) {
			synchronized (sBGPropsLock) {
				RandomAccessFile propsFile = null;
				FileLock lo = null;
				try {
					// Opening in rw mode is required for an exclusive channel lock and creates an
					// empty file when it is missing but its directory exists; such a file matches
					// nothing and gives an empty table.
					propsFile = new java.io.RandomAccessFile(bgpropsFileName, "rw");
					// Blocks until other processes release their lock on the file.
					lo = propsFile.getChannel().lock();
					// Find pattern
					retVal = ParseRAFFile(parPatternsIn, propsFile, parExtractVals);
					// Readers want only recognized entries, so the unmatched lines are dropped.
					retVal.remove(NO_MATCH);
				} catch (FileNotFoundException fne) {
					System.out.println(fne.getMessage());
				} catch (Exception exc) {
					exc.printStackTrace();
				} finally {
					try {
						if (lo != null) {
							lo.release();
						}
						if (propsFile != null) {
							propsFile.close();
						}
					} catch (Exception ex) {
					}
				}
			}
		}
		return retVal;
	}
	/**
	 * Rewrites the bg.properties file with the given server as current. The previous current
	 * server is kept as a commented entry, and the last.user line for this server is replaced or
	 * appended. Connection type and look lines are replaced only when non-null. All other lines
	 * are kept, with unmatched lines first and then each group in pattern order.
	 */
	private static void SetPropsInBGPropsFile(String parServerNameIn, String parUserNameIn, String parConnectionIn, String parLookIn) {
		String bgpropsFileName = System.getProperty("bg.properties");
		synchronized (sBGPropsLock) {
			if (bgpropsFileName != null) {
				RandomAccessFile propsFile = null;
				FileLock lo = null;
				try {
					String oldBGServer = null;
					String newBGServer = null;
					Pattern [] patterns = CreatePatterns(BG_PROPERTIES_PATTERNS);
					File propsing = new File(bgpropsFileName);
					// A missing file gets a single comment line written as UTF-8 so that it exists
					// before random access.
					if (!propsing.exists()) {
						propsing.getParentFile().mkdirs();
						FileOutputStream fw = null;
						try {
							// Create the file with a dummy comment line before
							// opening it for random access.
							String dummyValue = "#" + System.getProperty("line.separator");
							fw = new FileOutputStream(propsing, true);
							fw.write(dummyValue.getBytes("UTF-8"));
							fw.flush();
						} catch(Exception ioex) {
							System.out.println(ioex.getMessage());
						} finally {
							if(fw != null) {
								fw.close();
							}
						}
					}
					// Open RAF which is for random access.
					propsFile = new java.io.RandomAccessFile(propsing, "rw");
					// Lock file
					lo = propsFile.getChannel().lock();
					// Get the current properties, full lines.
					Hashtable<String, Object> currentProps = ParseRAFFile(patterns, propsFile, false);
					// Parsed without value extraction, so each list holds the trimmed full lines.
					List<String> currentServList = (List<String>)currentProps.get(BG_PROPERTIES_PATTERNS[0]);
					// Store new values
					if (currentServList != null && currentServList.size() > 0) {
						oldBGServer = currentServList.get(0);
						// Cuts the line after the separator found by indexOf, leaving the trimmed
						// server name.
						int iloc = oldBGServer.indexOf(61);
						if (iloc > 0) {
							oldBGServer = oldBGServer.substring(iloc + 1).trim();
						}
						currentServList = (List<String>)currentProps.get(BG_PROPERTIES_PATTERNS[1]);
						if (currentServList == null) {
							currentServList = new ArrayList<String>(1);
							currentProps.put(BG_PROPERTIES_PATTERNS[1], currentServList);
						}
						// The old name is placed into the expression as is; the loop stops at the
						// first commented line that matches it.
						Pattern oldBGSPattern = Pattern.compile("#bg.server\\s*=\\s*" + oldBGServer);
						for (int i = 0; newBGServer == null && i < currentServList.size(); i++) {
							if (oldBGSPattern.matcher((CharSequence)currentServList.get(i)).matches()) {
								// Server exists, don't save it in the comments later
								newBGServer = currentServList.get(i);
							}
						}
						// Save old name as comment
						if (newBGServer == null) {
							// For a file holding "bg.server=a", a call with server "b" produces
							// "bg.server=b" followed by "#bg.server=a".
							currentServList.add("#bg.server=" + oldBGServer);
						}
					}
					//Save new server name
					currentServList = new ArrayList<String>(1);
					// The current-server group is replaced outright, not merged.
					currentServList.add("bg.server=" + parServerNameIn);
					currentProps.put(BG_PROPERTIES_PATTERNS[0], currentServList);


					// Store last.user entry as server#user
					List<String> userList = (List<String>)currentProps.get(BG_PROPERTIES_PATTERNS[2]);
					if (userList == null) {
						userList = new ArrayList<String>(1);
						currentProps.put(BG_PROPERTIES_PATTERNS[2], userList);
					}

					boolean changed = false;
					final String newUserWithSettings = "#last.user=" + parServerNameIn + "#" + parUserNameIn;
					// Matches this server's existing last.user line whatever user it names, so
					// each server keeps a single entry.
					final Pattern pat = Pattern.compile("#last.user\\s*=\\s*"+parServerNameIn + "#.*");
					for (int i = 0; !changed && i < userList.size(); i++) {
						changed = pat.matcher((CharSequence)userList.get(i)).matches();
						if (changed) {
							userList.set(i, newUserWithSettings);
						}
					}
					if (!changed) {
						userList.add(newUserWithSettings);
					}

					// Write connection type
					if (parConnectionIn != null) {
						// Connection type and look are written only when non-null; otherwise their
						// existing lines stay as parsed.
						userList = new ArrayList<String>(1);
						userList.add("#connection.type=" + parConnectionIn);
						currentProps.put(BG_PROPERTIES_PATTERNS[3], userList);
					}

					// Write look
					if (parLookIn != null) {
						userList = new ArrayList<String>(1);
						userList.add("#last.look=" + parLookIn);
						currentProps.put(BG_PROPERTIES_PATTERNS[4], userList);
					}

					// Rewrite the file from the start.
					propsFile.seek(0L);
					// The RandomAccessFile and this writer share one file descriptor and therefore
					// one position; the seek back to 0 is needed because ParseRAFFile read through
					// the same descriptor up to the end.
					BufferedWriter bw = new BufferedWriter(new java.io.FileWriter(propsFile.getFD()));
					// All other data (including comments) etc...
					WriteIt(bw, (List<String>)currentProps.get(NO_MATCH));
					// Current server
					WriteIt(bw, (List<String>)currentProps.get(BG_PROPERTIES_PATTERNS[0]));
					// List of previous servers
					WriteIt(bw, (List<String>)currentProps.get(BG_PROPERTIES_PATTERNS[1]));
					// Last user per server
					WriteIt(bw, (List<String>)currentProps.get(BG_PROPERTIES_PATTERNS[2]));
					// Connection type
					WriteIt(bw, (List<String>)currentProps.get(BG_PROPERTIES_PATTERNS[3]));
					// Look
					WriteIt(bw, (List<String>)currentProps.get(BG_PROPERTIES_PATTERNS[4]));
					// Flush all info and cut off at end pointer (to reflect
					// shrinked content correctly)
					bw.flush();
					// The shared position is at the end of the written text, so truncating there
					// removes leftovers when the new content is shorter.
					propsFile.setLength(propsFile.getFilePointer());
				} catch (Exception exc) {
					exc.printStackTrace();
				} finally {
					try {
						if (lo != null) {
							lo.release();
						}
						if (propsFile != null) {
							propsFile.close();
						}
					} catch (Exception ex) {
					}
				}
			}
		}
	}
	/**
	 * Reads lines from the descriptor's current position and assigns each to the first pattern
	 * that fully matches, keyed by the pattern's source string. Lines matching none are kept
	 * untrimmed under NO_MATCH in file order. The result is never null; an empty file gives an
	 * empty table.
	 */
	private static Hashtable<String, Object> ParseRAFFile(Pattern [] parPatternsIn, RandomAccessFile parPropsFileIn, boolean parExtractVals) throws Exception {
		BufferedReader br = null;
		String currLine;
		Matcher [] matchers = new Matcher[parPatternsIn.length];
		// Group 1 gives the value and group 0 the whole line.
		int groupIndex = (parExtractVals)? 1:0;
		Hashtable<String, Object> retval = new Hashtable<String, Object>(5);

		// The reader works on the same descriptor as the RandomAccessFile, so reading moves that
		// file's position.
		br = new BufferedReader(new java.io.FileReader(parPropsFileIn.getFD()));
		while((currLine = br.readLine()) != null) {
			// Find pattern
			boolean match = false;
			// Because matches() needs the whole line, a commented "#bg.server" line does not match
			// the first pattern and falls through to the second.
			for (int i = 0; !match && i < parPatternsIn.length; i++) {
				if (matchers[i] == null) {
					matchers[i] = parPatternsIn[i].matcher(currLine);
				} else {
					matchers[i].reset(currLine);
				}
				match = matchers[i].matches();
				if (match) {
					List<String> l = (List<String>)retval.get(parPatternsIn[i].pattern());
					if (l == null) {
						l = new ArrayList<String>(10);
						retval.put(parPatternsIn[i].pattern(), l);
					}
					// Values are trimmed, so spaces around them are not preserved on rewrite.
					l.add(matchers[i].group(groupIndex).trim());
				}
			}
			// Unmatched lines, including blanks and other settings, are kept so the rewrite
			// preserves them.
			if (!match) {
				List<String> noMatches = (List<String>)retval.get(NO_MATCH);
				if (noMatches == null) {
					noMatches = new ArrayList<String>(10);
					retval.put(NO_MATCH, noMatches);
				}
				noMatches.add(currLine);
			}
		}
		return retval;
	}
	/**
	 * A null list writes nothing; each entry is followed by the platform line separator.
	 */
	private static void WriteIt(BufferedWriter parBWIn, List<String> parThingsIn) throws Exception {
		if (parThingsIn == null) {
			return;
		}
		for (int i = 0; i < parThingsIn.size(); i++) {
			parBWIn.write(parThingsIn.get(i));
			parBWIn.newLine();
		}
	}
	
	/**
	 * Builds tmpdir / context class name / "containers" or "resources" / URL path, with "/" turned
	 * into the platform separator. Callers pass the parent URL, so the folder mirrors the
	 * resource's directory.
	 */
	private static File getTempDataFolderFor(BG_TURL parURLIn) {

		//  Get system temp folder.
		String tmpFolder = System.getProperty("java.io.tmpdir");

		// type part of the url becomes container or resources
		String container = "containers";
		if( "aeresource".equalsIgnoreCase(parURLIn.GetProtocol()) ) {
			container = "resources";
		}

		String distributedType;
		// On Mac OS X the fully qualified class name is used; elsewhere the simple name.
		if (BG_TSystem.MAC_OS_X) {
			IContext context = Context.getContext();
			distributedType = context.getClass().getCanonicalName();
		}
		else {
			distributedType = Context.getContext().getClass().getSimpleName();
		}

		// Path part of the url becomes subfolder in containers or resources
		String relative =  parURLIn.GetPath().replace("/".charAt(0), File.separatorChar);
		// Get final folder to download files to
		String targetFolder = tmpFolder + File.separatorChar + distributedType + File.separatorChar + container + File.separatorChar + relative;
		// The folder is not created here.
		return new File(targetFolder);
	}

	private static  String toSyncerUrl( BG_TURL parURLIn, String parAppIn) throws Exception {
		// aeresource://domainserver:port/connection/resource/folder/query
		// translate to aeresource://domainserver:port/connection/resource/folder/query?...
		// or for file URLs to eskoedit://domainserver:port/connection/folder/query?...

		String protocol = parURLIn.GetProtocol();
		// Thrown as an unchecked exception, so it reaches callers of the open methods.
		if (!("file".equalsIgnoreCase(protocol) || "aeresource".equalsIgnoreCase(protocol))) {
            throw new RuntimeException("Only the file and aeresource scheme is supported. url: " + parURLIn);
        }

		BGM_TAuthenticator authenticator = BGM_TAuthenticator.getInstance();
		BGM_TBasicHeader authHeader = authenticator.getAuthorizationHeader(null);

		String eskoeditPrefix = protocol;
		// Only the scheme changes; the rest of the URL text is kept.
		if ("file".equalsIgnoreCase(eskoeditPrefix)) {
			eskoeditPrefix = "eskoedit";
		}

		// One cannot use GetHost/Path/.. BG_TURL is to BG server view point and not client view point
		String bgPartUrl = parURLIn.toString().substring((protocol+"://").length());

		// The session id is the value of the authorization header from the authenticator.
		String SESSION_ID = "sessionid";
		String sessiongId = authHeader.getValue();

		String TUNNEL = "tnl";
		String tunnel = "true";

		String DOWNLOAD = "download";
		String download = "true";

		String PUBLI_AE_HOST = "publicAEHost";
		String publicAEHost = Context.getContext().getServerHost();

		String LANGUAGE = "language";
		String language = getLanguage();

		StringBuilder syncerUrl = new StringBuilder();
		syncerUrl.append(eskoeditPrefix).append("://")
				 .append(bgPartUrl).append("?")
				 .append(TUNNEL).append("=").append(tunnel).append("&")
				 .append(DOWNLOAD).append("=").append(download).append("&")
				 .append(PUBLI_AE_HOST).append("=").append(publicAEHost).append("&")
				 .append(SESSION_ID).append("=").append(sessiongId).append("&")
				 .append(LANGUAGE).append("=").append(language);

		// Only the application value is URL-encoded; the other values are appended raw.
		if(null != parAppIn) {
			String application = "appl";
			syncerUrl.append("&").append(application).append("=").append(URLEncoder.encode(parAppIn, StandardCharsets.UTF_8.toString()));
		}
		return syncerUrl.toString();
	}

	/**
	 * Uses the locale from Locale.getDefault().
	 * @return The locale in the format language or language-country.
	 */
	private static String getLanguage() {

		// For example, German in Germany gives "de-DE" and plain French gives "fr".
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		StringBuffer  retval = new StringBuffer(language);
		// An empty country gives the language alone.
		if (country != null && !country.isEmpty()) {
			retval.append("-").append(country);
		}
		return retval.toString();
	}

	/**
	 * Returns the local URL for one resource, or null when the download was cancelled.
	 */
	private static BG_TURL getSiteLocalUrl(final BG_TURL parURLIn) throws Exception {

		BG_TURL[] mgrURL = getSiteLocalUrls( new BG_TURL[] { parURLIn });
		if( null == mgrURL ) {
			return null;
		}
		return mgrURL[0];
	}

	/**
	 * Returns the input unchanged when nothing needs downloading. Otherwise it runs
	 * DownloadFilesWorker behind a modal progress dialog and returns the local URLs, or null on
	 * cancel. Worker failures are rethrown: an Exception cause as itself and anything else wrapped
	 * in the ExecutionException.
	 */
	private static BG_TURL[] getSiteLocalUrls(final BG_TURL[] parMgrURLsIn) throws Exception {

		// Past this check at least one element needs downloading, so the array is non-empty and
		// index 0 below exists.
		if( !shouldDownloadResources(parMgrURLsIn) ) {
			return parMgrURLsIn;
		}

		// The worker handles the whole array, including URLs that need no download.
		final DownloadFilesWorker downloadFileWorker = new DownloadFilesWorker(parMgrURLsIn);

		String message = null;
		if (parMgrURLsIn.length == 1) {
			message = Loc.translate("applications.download.downloadingxfile", parMgrURLsIn.length);
		} else {
			message = Loc.translate("applications.download.downloadingxfiles", parMgrURLsIn.length);
		}

		// The dialog is owned by the window that currently has focus, which may be null.
		final Window activeWindow = FocusManager.getCurrentManager().getActiveWindow();
		final BG_TSwingWorkerProgressDialog<BG_TURL[], Void> progressDialog = new BG_TSwingWorkerProgressDialog<BG_TURL[], Void>(activeWindow);
		progressDialog.setTitle(Loc.translate("applications.download.title.downloading"));
		progressDialog.setMessage(message);

		// Set stage before swingworker.execute() so that the initial stage is correct when rendering.
		progressDialog.setStage(Loc.translate("applications.download.downloadingfile", parMgrURLsIn[0].FileName()));

		// setup progress and cancelbutton
		progressDialog.setProgressDoubleSupported(true);
		progressDialog.getProgressBar().setMaximum(1000);
		progressDialog.setProgressInfo(" ");
		progressDialog.getCancelButton().setVisible(true);

		progressDialog.pack();
		// A null argument centers the dialog on the screen.
		progressDialog.setLocationRelativeTo(null);
		progressDialog.setSwingWorker(downloadFileWorker);
		downloadFileWorker.execute();
		// Returns only after the worker finishes or is cancelled, so get below does not wait.
		progressDialog.requestVisible();   // Blocking call!

		try {
			// Result order matches the input order.
			return downloadFileWorker.get();
		}
		catch (ExecutionException exception) {
			// Unwrap and throw from cause
			if (exception.getCause() instanceof Exception) {
				throw (Exception) exception.getCause();
			}
			else {
				throw exception;
			}
		}
		catch (CancellationException cancelEx) {
			// A cancel through the dialog ends here and gives null.
			return null;
		}
	}


	/**
	 * True when any element needs downloading; an empty array gives false.
	 */
	private static boolean shouldDownloadResources( final BG_TURL[] parMgrURLsIn ) {
		for( BG_TURL rUrl : parMgrURLsIn ) {
			if( shouldDownloadResource(rUrl)) {
				return true;
			}
		}
		return  false;
	}

	private static String getResourceType(BG_TURL parURLIn) {
		if (!"aeresource".equals(parURLIn.GetProtocol())) {
			return null;
		}
		String tmp = parURLIn.toString();
		int index = tmp.indexOf("://");
		if (index == -1) {
			return null;
		}
		int index2 = tmp.indexOf("/", index + "://".length());
		if (index2 == -1) {
			return null;
		}
		int index3 = index2 + "/".length();
		int index4 = tmp.indexOf("/", index3);
		if (index4 == -1) {
			return null;
		}
		// A URL with a single path segment and no further "/" gives null.
		return tmp.substring(index3, index4);
	}


	/**
	 * Only aeresource URLs are downloaded, in any letter case. Without a tunnel all of them are;
	 * with a tunnel only those whose first path segment is logging, tmpfolder or loggingbgmd.
	 * Every other URL is opened as given.
	 */
	private static boolean shouldDownloadResource(final BG_TURL parMgrURLIn) {

		// File URLs and other protocols are never downloaded.
		if( "aeresource".equalsIgnoreCase(parMgrURLIn.GetProtocol())) {
			// With a tunnel only tmpfolder or logging resources are downloaded
			final String tunnelValue = System.getProperty("bgm.usetunnel");
			if ("1".equals(tunnelValue)) {
				final String type = getResourceType(parMgrURLIn);
				if ("logging".equals(type) || "tmpfolder".equals(type) || "loggingbgmd".equals(type)) {
					return true;
				}
			}
			else {
				return true;
			}
		}
		return false;
	}

	/**
	 * The file type is queried from the server only for file URLs that name a host.
	 */
	private static boolean canGetTrueType(final BG_TURL parMgrURLIn) {

		if (parMgrURLIn.GetHost().isEmpty()) {
			return false;
		}

		if (!"file".equalsIgnoreCase(parMgrURLIn.GetProtocol())) {
			return false;
		}

		return true;
	}

	private static String getQueryStringFromUrl(String parUrlIn) {
		String url = parUrlIn;
		int index = url.indexOf("://");
		if (index == -1) {
			return url;
		}

		int index1 = index + "://".length();

		int index2 = url.indexOf("/", index1);
		if (index2 == -1) {
			return url.substring(index1);
		}

		return url.substring(index2 + "/".length());

	}

	/*
	 * Downloads the given resources into the local temp folder and returns
	 * the URLs of the local files.
	 */
	private static class DownloadFilesWorker extends SwingWorker<BG_TURL[], Void> {


		/**
		 * Runs the pulls on the worker thread while DownloadObserver updates the same fields from
		 * link callbacks. Progress is reported as property changes named progressDouble, stage,
		 * progressInfo and message. mResources is the input array, and index i of mFileSizes
		 * matches index i of mResources.
		 */
		private BG_TURL [] mResources;
		/**
		 * Filled by one query before downloading when there are several files; for a single file
		 * it is set from download messages.
		 */
		private long [] mFileSizes;
		/**
		 * -1 until known, which makes downloading() skip progress updates.
		 */
		private long mTotalFileSize;
		/**
		 * Advanced in downloaded() by the size at the position equal to the number of completed
		 * files, which assumes files complete in array order.
		 */
		private long mDownloadedFileSize;          // Size of all files that are fully downloaded
		/**
		 * Completion order; its size is the index used in downloaded().
		 */
		private List<BG_TURL> mDownloadedResources ; // Files that are downloaded

		/**
		 * Opened in doInBackground and closed in its finally block; the observer uses it to cancel
		 * a running transfer.
		 */
		private NTF_IUploadLink mLink;

		/**
		 * The total size starts unknown.
		 */
		public DownloadFilesWorker(BG_TURL[] parMgrURLsIn) {
			super();
			mResources = parMgrURLsIn;
			mTotalFileSize = -1;
			mFileSizes = new long[mResources.length];
			mDownloadedResources = new ArrayList<>();
		}

		/**
		 * Queries sizes for multi-file batches, opens an upload link and processes URLs in order.
		 * URLs that need no download are returned as is and counted at once. The others are pulled
		 * into their temp folder, checked, made read-only and returned as file URLs. Pulled files
		 * are counted when the link reports them downloaded.
		 */
		@Override
		protected BG_TURL[] doInBackground() throws Exception {

			// Get the proxies
			final BG_IResourceContainer container = BG_TResourceContainer.getInstance();
			final NTF_TProxy notifyProxy = container.getResource(NTF_TProxy.class);

			// Create list with local paths
			final BG_TURL[] resultList = new BG_TURL[mResources.length];


			// Get the sizes
			if (mResources.length > 1) {
				//Just query
				Hashtable<String, Object> embeddedOpts = new Hashtable<String, Object>();
				// Only basic information is requested; the null marker asks for it without further
				// options.
				embeddedOpts.put("BasicInfo", BG_TAnyNull.sInstance);
				FS_TProxy fsProxy = BG_TResourceContainer.getInstance().getResource(FS_TProxy.class);
				Hashtable<BG_TURL, Hashtable> infoList = (Hashtable) fsProxy.Query(new Vector<BG_TURL>(Arrays.asList(mResources)), embeddedOpts, false);

				// URLs missing from the query result keep size 0, which keeps them out of the
				// total.
				for (int i = 0; i < mResources.length; i++) {
					Hashtable<String, Object> currentFileNode = infoList.get(mResources[i]);
					if (currentFileNode != null) {
						BG_TFileInfo basicInfo = (BG_TFileInfo) currentFileNode.get("BasicInfo");
						long fileSize = (long) basicInfo.GetSize();
						mFileSizes[i] = fileSize;
					}
				}
				// For a single file the total stays -1 until download messages report it.
				mTotalFileSize = 0;
				for(long size:mFileSizes) {
					mTotalFileSize += size;
				}
			}

			// The observer receives progress messages from the link during PullFile.
			mLink = notifyProxy.GetUploadLink(new DownloadObserver());
			try {
				for (int i = 0; i < mResources.length; i++) {
						BG_TURL rsUrl = mResources[i];

					// Such a URL is counted immediately, advancing the remaining-files message.
					if( !shouldDownloadResource(rsUrl) ) {
						// Only resources that need downloading are pulled, others are returned as is
						resultList[i] = rsUrl;
						downloaded(rsUrl);
					}
					else {
						// The folder mirrors the resource's parent path under the temp directory.
						final File tempFolder = getTempDataFolderFor(rsUrl.Parent());
						final File resultFile = new File(tempFolder, rsUrl.FileName());
						if( resultFile.exists()) {
							// Remove a previous copy before downloading
							resultFile.setWritable(true);
							// A previous copy was made read-only below, so it is made writable
							// first to allow the delete.
							resultFile.delete();
						}

						// The pull writes into the folder; the file name is expected to match
						// FileName of the URL.
						final int response = mLink.PullFile(rsUrl, tempFolder);

						// The file must exist after a successful pull
						if (response <= 0 || !resultFile.exists()) {
							// A non-positive response or a missing file aborts the whole batch;
							// the message reaches the caller through getSiteLocalUrls.
							throw new RuntimeException(Loc.translate("applications.download.downloadfailed.info", rsUrl));
						}
						// Downloaded files are stored read-only
						resultFile.setReadOnly();
						// The local copy replaces the server URL at the same index.
						resultList[i] = BG_TURL.FromURI(resultFile.toURI());
					}
				}
			}
			finally {
				// Closed even when a pull fails or the worker is cancelled.
				if (mLink != null) {
					mLink.Close();
				}
			}
			return resultList;
		}

		/**
		 * Publishes overall progress as an int percentage, an exact fraction, the current file
		 * name as stage, and downloaded versus total size in MiB.
		 */
		private void downloading(final BG_TURL parUrlIn, long parDownloadedBytes, long parTotalBytes) {

			// An unknown (-1) or zero total skips the update, which avoids dividing by zero.
			if( parTotalBytes <= 0) {
				return;
			}

			// For example, 7 MiB done of 10 MiB gives 0.7 and an int progress of 70.
			final double progress = (double) parDownloadedBytes / parTotalBytes;

			// DecimalFormat follows the default locale, so the decimal separator may be a comma.
			DecimalFormat formatFloat = new DecimalFormat("0.0");
			final String message = Loc.translate("applications.download.downloadprogress",
					formatFloat.format(parDownloadedBytes/Math.pow(1024,2)),
					formatFloat.format(parTotalBytes/Math.pow(1024,2)));
			final String stage = Loc.translate("applications.download.downloadingfile", parUrlIn.FileName());

			// SwingWorker accepts only 0 to 100 here.
			setProgress((int)(100*progress));  //In SwingWorker
			// The progress property is an int, so the exact value is fired separately.
			firePropertyChange("progressDouble", 0.0, progress);

			// Update stage and message
			firePropertyChange("stage", "",stage);
			firePropertyChange("progressInfo", "",message);
		}

		/**
		 * Adds the finished file's size to the completed total and publishes how many files
		 * remain; zero remaining uses the plural key.
		 */
		private void downloaded(final BG_TURL parUrlIn) {
			// File is downloaded => Adjust total downloaded and total size
			int index = mDownloadedResources.size();
			// The index is the count before this file is added, matching the array position when
			// files finish in order.
			mDownloadedFileSize += mFileSizes[index];

			mDownloadedResources.add(parUrlIn);

			// Files are still being downloading
			int indexLeft = mResources.length - mDownloadedResources.size();
			// Exactly one remaining file selects the singular text.
			String message = null;
			if( indexLeft == 1 ) {
				message = Loc.translate("applications.download.downloadingxfile",indexLeft );
			}
			else {
				message = Loc.translate("applications.download.downloadingxfiles",indexLeft );
			}
			firePropertyChange("message","",message);
		}

		/**
		 * Receives the link's messages, expected as an Object array of [state, URL, bytes so far,
		 * total bytes].
		 */
		private class DownloadObserver implements Observer {

			/**
			 * Thread.interrupted tests and clears the calling thread's flag; an interrupt, such as
			 * cancel(true) on a SwingWorker delivers to its thread, makes the link cancel the
			 * transfer.
			 */
			@Override
			public void update(Observable parObservableIn, Object parMessageIn) {

				// Allows user  to stop the download via cancel button
				if( Thread.interrupted() ) {
					// The link is null only before GetUploadLink has returned.
					if( mLink != null ) {
						mLink.Cancel();
					}
				}
				if( null == parMessageIn) {
					return;
				}
				// Messages of other types are ignored.
				if( parMessageIn instanceof Object[]) {

					Object[] msg = (Object[]) parMessageIn;

					// File is currently downloading.
					Integer state = (Integer) msg[0];
					if( NTF_IUploadLink.sStateDownloading.equals(state) ) {
						BG_TURL urlDownloaded = (BG_TURL)msg[1];
						// A null byte count is treated as 0.
						long currentSize = msg[2] != null ? (Long) msg[2] : 0;

						// For a single file the total size is taken from the message
						if( mResources.length == 1) {
							// A multi-file batch keeps the total from the up-front query, while a
							// single file takes it from each message.
							long fileSize = msg[3] != null ? (Long) msg[3] : 0;
							mTotalFileSize = fileSize;
							mFileSizes[0] = fileSize;
						}

						// Adds bytes of finished files to the current file's progress; with files
						// of 4 and 6 MiB and the first done, 3 MiB into the second gives 7 of 10
						// MiB.
						downloading(urlDownloaded, mDownloadedFileSize + currentSize, mTotalFileSize);
					}
					// One file downloaded
					else if( NTF_IUploadLink.sStateDownloaded.equals(state) ) {
						BG_TURL urlDownloaded = (BG_TURL)msg[1];
						// Downloaded files are counted here rather than in doInBackground.
						downloaded(urlDownloaded);
					}
				}
			}
		}

	}
}
