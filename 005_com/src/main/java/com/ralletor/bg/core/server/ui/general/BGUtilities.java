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
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Vector;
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

public abstract class BGUtilities
{
  static private OS_IUtils sOSUtils = null;

  /**
   * Provide the closest Window Of Activation ("WOA") for the given component. If a Window is
   * found, it will do. If a Applet is found on a higher level in the hierarchy. The Applet is the WOA but not
   * as good as a real Window ( e.g. if the applet is root of a Menu ). However we give more
   * importance to a lower component ( containing our widget ) than to a higher one. Only If we
   * find nothing but an Applet, we return it. In any other case we return null.
   *
   * @param component the component for which the WOA is requested
   *
   * @return the "WOA" of this component.
   */
  static public final Component WOAForComponent(Component component)
  {
    // A null component throws NullPointerException here and in FrameForComponent and
    // WindowForComponent.
    if (component instanceof Window)
      return (component);

    Container parent = component.getParent();
    Container applet = null;

    while (parent != null)
    {
      if (parent instanceof Window)
      {
        return (Component) parent;
      }
      else if (parent instanceof Applet)
      {
        // The walk does not stop at an applet, so an enclosing Window further up still wins. If
        // there is none, the outermost applet found is returned.
        applet = parent;
      }
      parent = parent.getParent();
    }
    return applet;
  }

  /**
   * Do the same as SwingUtilities.getWindowAncestor except that we do NOT return an applet as
   * WOA which is not a valid WOA.
   *
   * @param component the component for which to find the WOA
   *
   * @return the "WOA" of this component.
   */
  static public final Frame FrameForComponent(Component component)
  {
    if (component instanceof Frame)
      return (Frame) component;

    Container parent = component.getParent();
    while (parent != null)
    {
      if (parent instanceof Frame)
      {
        return (Frame) parent;
      }
      // A popup's own parent chain does not reach the window that opened it, so the walk jumps to
      // the popup's invoker. If the invoker is null or not a Container, the search ends with null.
      if (parent instanceof JPopupMenu)
      {
        Component popupInvoker = ((JPopupMenu) parent).getInvoker();

        parent = (popupInvoker instanceof Container) ? (Container) popupInvoker : null;
      }
      else
      {
        parent = parent.getParent();
      }
    }
    return null;
  }


  /**
   * Do the same as SwingUtilities.getWindowAncestor except that we DO NOT return an applet as
   * WOA which is not a valid WOA.
   *
   * @param component the component for which to find the WOA
   *
   * @return the "WOA" of this component.
   */
  static public final Window WindowForComponent(Component component)
  {
    if (component instanceof Window)
      return (Window) component;

    Container parent = component.getParent();
    while (parent != null)
    {
      if (parent instanceof Window)
      {
        return (Window) parent;
      }
      // Same popup handling as in FrameForComponent, but any Window, including a dialog, is
      // accepted.
      if (parent instanceof JPopupMenu)
      {
        Component popupInvoker = ((JPopupMenu) parent).getInvoker();

        parent = (popupInvoker instanceof Container) ? (Container) popupInvoker : null;
      }
      else
      {
        parent = parent.getParent();
      }
    }
    return null;
  }

  /** Looking for a certain component in the same window.
   *  @param dmComp Search this component
   *  @param classWanted The class of the spec
   *  @return A component found the the window, null when not found
   */
  static public final Component FindFirstCompInSameWin(Component dmComp, Class<?> classWanted)
  {
    Component found = null;
    Window wW = WindowForComponent(dmComp);
    if (wW != null)
    {
      Container container = wW;
      // For a JWindow only the content pane is searched. Other windows are searched from the
      // window itself, including their root pane parts.
      if (wW instanceof JWindow)
        container = ((JWindow) wW).getContentPane();

      found = FindFirstChild(container, classWanted);
    }
    return found;
  }

  /**
   * Private helper method for FindFirstCompInSameWin.
   */
  private static Component FindFirstChild(Container dmOwner, Class<?> classWanted)
  {
    Component found = null;
    // Depth-first and in child order. A matching container is returned without looking inside it,
    // and the first match stops all further searching.
    for (int i = 0; found == null && i < dmOwner.getComponentCount(); i++)
    {
      Component ithChild = dmOwner.getComponent(i);
      if (classWanted.isInstance(ithChild))
        found = ithChild;
      else if (ithChild instanceof Container)
        found = FindFirstChild((Container) ithChild, classWanted);
    }
    return found;
  }


  /**
   * Helper method for recursifly enabling and disabling entire containers.
   *
   * @param inContainer The root of the container hierarchy to be enabled or disabled
   * @param inEnabled true mean enable, false mean disable
   */
  static public final void setEnabled(Component inContainer, boolean inEnabled)
  {
    if (inContainer != null)
    {
      inContainer.setEnabled(inEnabled);

      // Recursion only descends through JComponents. Children of a plain AWT container are left as
      // they were, although the container itself is changed.
      if (inContainer instanceof JComponent)
      {
        JComponent theContainer = (JComponent) inContainer;
        for (int i = theContainer.getComponentCount() - 1; i >= 0; i--)
        {
          Component theComp = theContainer.getComponent(i);
          if (theComp != null)
            setEnabled(theComp, inEnabled);
        }
      }
    }
  }

  /**
   * Commit a window.
   *
   * @param inWindow Window to be committed
   */
  static public void commitWindow(Window inWindow)
  {
    BG_TSwingUtilities.commitWindow(inWindow);
  }

  /**
   * Centers a window on screen.
   *
   * @param aFrame the window to center; nothing happens when null.
   */
  static public final void centerWindow(Window aFrame)
  {
    if (aFrame == null) return;
    Toolkit theToolkit = aFrame.getToolkit();
    Dimension theScreenSize = theToolkit.getScreenSize();
    Dimension theWindowSize = aFrame.getSize();
    // There is no clamping: a window larger than the screen gets negative coordinates. For
    // example, a screen of 1920x1080 and a window of 800x600 give (560, 240).
    aFrame.setLocation((theScreenSize.width - theWindowSize.width) / 2,
                  (theScreenSize.height - theWindowSize.height) / 2);
  }

  /**
   * Centers a window on another window. If the context window is null or not visible, the
   * window is centered on the screen.
   *
   * @param aFrame context window, may be null to use screen as context.
   * @param aDialog the window to be centered
   */
  static public void setLocationCentered(Window aFrame, Window aDialog)
  {
    if (aFrame == null || !aFrame.isVisible())
    {
      centerWindow(aDialog);
    }
    else
    {
      Point theWindowLoc = aFrame.getLocation();
      Dimension theWindowSize = aFrame.getSize();
      // Uses the dialog's preferred size, not its current size, so the dialog should be packed or
      // sized to its preferred size. Only the left and top edges are clamped to 0.
      int theAdditionalSpace =
         (theWindowSize.width - aDialog.getPreferredSize().width) / 2;
      int theXCoord = theWindowLoc.x + theAdditionalSpace;
      if (theXCoord < 0)
        theXCoord = 0;
      theAdditionalSpace =
         (theWindowSize.height - aDialog.getPreferredSize().height) / 2;
      int theYCoord = theWindowLoc.y + theAdditionalSpace;
      if (theYCoord < 0)
        theYCoord = 0;
      aDialog.setLocation(theXCoord, theYCoord);
    }
  }

  /**
   * Set Busy ON for an entire window Callers should keep the returned cursor to reset it using
   * GlobalBusyOff(returned cursor) rather than "GlobalBusyOff()" for re-entrancy purpose
   *
   * @param component the component that needs to be busy-on
   * @return the cursor that was there before
   */
  static public final Cursor setGlobalBusyOn(Component component)
  {
    // AWT getCursor returns the parent's cursor when none is set on the component. A nested call
    // while busy therefore returns the wait cursor, and the inner restore keeps the window busy
    // until the outer one runs.
    Cursor currCur = component.getCursor();
    Component theWOA = WOAForComponent(component);
    if (theWOA != null)
    {
      theWOA.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
    return currCur;
  }

  /**
   * Reset the Global Busy cursor Sets the cursor to default instead of restoring it. Don't forget
   * to call GlobalBusyOn FIRST just in case....
   *
   * @param component the component to set cursor to default
   */
  static public final void setGlobalBusyOff(Component component)
  {
    setGlobalBusyOff(component, Cursor.getPredefinedCursor(java.awt.Cursor.DEFAULT_CURSOR));
  }

  /**
   * Reset the Global Busy cursor Works just like GlobalBusyOff(), but instead of setting the the
   * cursor to default it restores it to the cursor that was supposed to be there
   *
   * @param theCurrentCursor Restore theCurrentCursor
   * @param component the component on which the busy was set to off
   */
  static public final void setGlobalBusyOff(Component component, Cursor theCurrentCursor)
  {
    Component theWOA = WOAForComponent(component);
    if (theWOA != null)
    {
      // The cursor is set on the window of activation, not on the component. When no window or
      // applet is found, nothing changes.
      theWOA.setCursor(theCurrentCursor);
    }
  }


  /**
   * Return the integer property associated with this key (if not null) by interrogating
   * Context.theContext.props
   *
   * @param inKey Get this key
   * @param inDef default value to return when key is not found
   *
   * @return int value found
   */
  static public int GetInteger(String inKey, int inDef)
  {
    int inProperty = inDef;
    IContext theContext = Context.getContext();
    if (theContext != null)
    {
      Properties theProps = theContext.getBGProperties();
      if (theProps != null)
      {
        String theKey = theProps.getProperty(inKey);
        if (theKey != null)
        {
          try
          {
            // A non-numeric value silently keeps the default. Only positive results are printed,
            // whether they came from the file or from the default.
            inProperty = Integer.valueOf(theKey);
          }
          catch (Exception e)
          {
          }
        }
      }
    }

    /** if this is an int value > 0 then print it */
    if (inProperty > 0)
      System.out.println(inKey + " set to " + inProperty);

    return inProperty;
  }

  /**
   * Return the string property associated with this key (if not null) by interrogating
   * Context.theContext.props
   *
   * @param inKey Get this key
   * @param inDef default value to return when key is not found
   *
   * @return String value found
   */
  static public String GetString(String inKey, String inDef)
  {
    String inProperty = inDef;
    IContext theContext = Context.getContext();
    if (theContext != null)
    {
      Properties theProps = theContext.getBGProperties();
      if (theProps != null)
      {
        String theKey = theProps.getProperty(inKey);
        if (theKey != null)
        {
          inProperty = theKey;
          // Printed only when the key is present, unlike GetInteger.
          System.out.println(inKey + " set to " + inProperty);
        }
      }
    }

    return inProperty;
  }



  /**
   * Sets the icons of the shared Swing frame that owns windows without an owner.
   */
  static public void SetIconsForOrphanWindows(List<Image> inIcon)
  {
    if (inIcon == null) return;

    JDialog theDummyWindow = null;
    try
    {
      // An ownerless JDialog gets Swing's shared hidden frame as its parent, so setting icons on
      // that frame affects every ownerless window. The constructor throws HeadlessException in a
      // headless environment, and that is ignored.
      theDummyWindow = new JDialog();
      ((Frame) theDummyWindow.getParent()).setIconImages(inIcon);
    }
    catch (Exception e)
    {
    }
    finally
    {
      // Only the dummy dialog is disposed; the shared parent frame stays alive along with its
      // icons.
      if(theDummyWindow != null)
        theDummyWindow.dispose();
    }
  }


  /**
   * Helper function because the way Swing windows work Steal images from Swing frames
   *
   * @return the icon images of the shared Swing frame that owns windows without an owner
   */
  static public List<Image> GetIconsForOrphanWindows()
  {
    JDialog theDummyWindow = null;
    try
    {
      theDummyWindow = new JDialog();
      // Returns null when the dummy dialog cannot be created, for example when no display is
      // available.
      return ((Frame)theDummyWindow.getParent()).getIconImages();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      if(theDummyWindow != null)
        theDummyWindow.dispose();
    }

    return null;
  }


  /**
   * Construct for a BG_TTypeThumbnailRGB Hashtable an image for painting.
   *
   * @param pic Arguments to create the image.
   *
   * @return An image made up of the Hashtable given.
   */
  static public Image MakeImage(Hashtable<String, Object> pic)
  {
    Image img = null;
    try
    {
      // Only the "RGB" type is converted; any other type returns null. Missing keys or too little
      // data end in the catch block, which also returns null.
      if ( ((String) pic.get("Type")).equals("RGB"))
      {
        int width = ( (BG_TUInt32) pic.get("Columns")).intValue();
        int height = ( (BG_TUInt32) pic.get("Rows")).intValue();
        // Data holds 3 bytes per pixel (R, G, B), row by row, and needs at least 3 * width *
        // height bytes.
        byte[] data = ( (BG_TDataBlock) pic.get("Data")).GetData();

        /** Create the array of pixels for the MemoryImageSource */
        int[] pixels = new int[width * height];
        // Masking with 0xFF undoes Java's signed bytes; without it, 0x80 would sign-extend over
        // the other channels. Alpha is forced to opaque. For example, bytes 12 34 56 (hex) give
        // pixel 0xFF123456.
        for (int i = 0; i < width * height; ++i)
          pixels[i] = (0xFF << 24) |
              ( ( (0xFF) & data[3 * i]) << 16) |
              ( ( (0xFF) & data[3 * i + 1]) << 8) |
              ( (0xFF) & data[3 * i + 2]);

        /** Now the image itself */
        MemoryImageSource source = new MemoryImageSource(width, height, pixels, 0, width);
        Toolkit tk = Toolkit.getDefaultToolkit();
        img = tk.createImage(source);
      }
    }
    catch (Exception any)
    {
      any.printStackTrace();
    }
    return img;
  }



  /**
   * Translate GUI strings holding \\uNNNN escapes into Unicode strings.
   *
   * Every \\u in the string is taken to be followed by 4 hex digits, which are replaced by
   * the character they encode.
   *
   * @param inputString A String we might want to translate. We also accept a null string
   * to return null again....
   *
   * @return If no unicode char was found we give you back the original (no objects copied) or
   * we give you a fresh translated String holding the Unicode string.
   *
   */

  static public String GUI2Unicode(String inputString)
  {
    if (inputString == null)
      return (inputString);

    int currentIndex = inputString.indexOf("\\u") ;
    if (currentIndex < 0)
      return (inputString);

    /** we have to translate, prepare the translation buffer */
    StringBuffer translateString = new StringBuffer(inputString.length());
    int loopIndex = 0 ;

    while (currentIndex >= 0)
    {
      /** save the stuff we skipped (could even be empty). */
      translateString.append(inputString.substring(loopIndex, currentIndex));

      /** translate the HEX code (if any) to a decimal code below 64k:  \\uNNNN int base 16 */
      Integer decValue = new Integer(Integer.valueOf(inputString.substring(currentIndex +2, currentIndex +6),16));

      /** push this code to the string */
      translateString.append( (char)decValue.intValue() ) ;

      /** go on with the string and look for additional commands */
      loopIndex = currentIndex + 6 ;
      // After the last escape, the remaining tail, possibly empty, is appended once and the loop
      // ends.
      currentIndex = inputString.indexOf("\\u", loopIndex) ;
      if (currentIndex < 0 )
        translateString.append(inputString.substring(loopIndex));
    }

    return(translateString.toString());
  }


  /**
   * Translate Unicode strings into GUI strings, writing every non ASCII character as a \\uNNNN escape.
   *
   * @param inputString A String we might want to translate.
   * We also accept a null string to return null again....
   *
   * @return If no unicode char was found we give you back the original (no objects copied) or
   * we give you a fresh translated String holding the GUI string.
   *
   */

  static public String Unicode2GUI(String inputString)
  {
    if (inputString == null)
      return (inputString);

    /** check if there are non ASCII characters in the string. */
    int currentIndex = -1;
    int loopIndex = 0;

    for (loopIndex= 0; loopIndex< inputString.length(); loopIndex++)
    {
      if (inputString.charAt(loopIndex) > 127)
      {
        currentIndex = loopIndex;
        break;
      }
    }

    /** return the string as is if nothing more to do */
    if (currentIndex < 0)
      return (inputString);

    /** Now we take time to translate the UNICODE2GUI into something better */
    StringBuffer translateString = new StringBuffer(inputString.length()+12);

    /** copy the leading ASCII part */
    for (loopIndex= 0; loopIndex< currentIndex ; loopIndex++)
      translateString.append(inputString.charAt(loopIndex)) ;

    /** that's where the fun begins. */
    while (currentIndex >=0)
    {
      /** translate the char to HEX code  \\uNNNN int base 16 */
      String hexCode = Integer.toHexString(inputString.charAt(currentIndex));

      /** add the Unicode translation charaters */
      translateString.append("\\u");

      /** the code is less than 4 characters so far */
      loopIndex = 0 ;

      /** we have to fill up with zeros to get the standard 4 digit format */
      while (loopIndex < (4 - hexCode.length()))
      {
        // A char is at most 0xFFFF, so the hex code is one to four digits and the padding only
        // ever adds zeros. For example, "e9" is padded to "00e9".
        translateString.append( '0');
        loopIndex++;
      }

      /** Then the hex number */
      translateString.append(hexCode);

      /** reset processing variables and look for another Unicode character */
      loopIndex = currentIndex+1 ;
      // -1 tells the outer loop to stop unless the scan below finds another non-ASCII char.
      currentIndex = -1 ;

      /** do we have more unicode or do we have to copy the entire string? Let's have a look... */
      while (true)
      {
        /** if there is nothing more to check we jump out of the test loop */
        if (loopIndex>= inputString.length())
          break ;

        /** get the next character */
        char testChar = inputString.charAt(loopIndex);

        /** another non ASCII character to translate */
        if (testChar > 127)
        {
          /** saving the current index so that the parent knows something */
          currentIndex = loopIndex;

          /** go to the parent loop */
          break;
        }
        else
        {
          translateString.append(testChar);
          loopIndex++ ;
        }
      }
    }

    return translateString.toString() ;
  }

  /**
   * Create the OS specific utilities and pass them their properties.
   */
  static private void OSUtilsInitialize()
  {
    if (sOSUtils == null)
    {
      String basepackage = "com.ralletor.bg.core.server.gen.utlos.";
      // The platform-specific class is loaded by name and must implement OS_IUtils and have a
      // public no-argument constructor.
      String classname = BG_TUtils.RunningOnMacX() ?
                         basepackage + "OS_TOSXUtils" :
                         basepackage + "OS_TNTUtils";
                         try
                         {
                           // sOSUtils is assigned before its properties are set, so a failure in
                           // SetProperties leaves an instance without properties. If loading the
                           // class fails, sOSUtils stays null and the next caller tries again.
                           sOSUtils = (OS_IUtils) Class.forName(classname).newInstance();
                           Hashtable<String, Object> osbgprops = new Hashtable<String, Object>(3);
                           String useuncprop = "openurl.useunc";
                           // Both integer properties default to 0 when absent or not numeric.
                           osbgprops.put(useuncprop, new Integer(GetInteger(useuncprop, 0)));
                           String debugprop = "osutils.dbglevel";
                           osbgprops.put(debugprop, new Integer(GetInteger(debugprop, 0)));
                           IContext gc = Context.getContext();
                           // "bg.server" is passed only when a context with a known server host
                           // exists.
                           String host = gc != null ? gc.getServerHost() : null;
                           if (host != null)
                             osbgprops.put("bg.server",host);

                           sOSUtils.SetProperties(osbgprops);
                         }
                         catch (Exception e)
                         {
                           e.printStackTrace();
                         }
    }
  }

  /**
   * Returns null when the OS utilities cannot be created.
   */
  static public String CalcLocalFileSpec(BG_TURL inURL) throws Exception
  {
    String filespec = null;
    if (sOSUtils==null)
      OSUtilsInitialize();

    if (sOSUtils != null)
      filespec = sOSUtils.CalcLocalFileSpec(inURL);
    return filespec;
  }

  /**
   * Open the local file path of the given url.
   *
   * @param inURL This is the file or traget to be viewed.
   *
   * @throws exception if anything goes wrong
   */

  static public void Explore(BG_TURL inURL) throws Exception
  {
    if (sOSUtils==null)
      OSUtilsInitialize();

    if (sOSUtils != null)
    {
      String localfilespec = CalcLocalFileSpec(inURL);
      sOSUtils.OpenURL(localfilespec);
    }
  }


  /**
   * Open the application to be used for viewing a file with this TrueType extension.
   *
   * @param inURL This is the file or traget to be viewed.
   *
   * @throws exception if anything goes wrong
   *
   * @return Give a boolean to show that the request is accepted or something went wrong.
   */

  static public boolean OpenURL(BG_TURL inURL, FS_TProxy inFS) throws Exception
  {
    return OpenURL(inURL, null, inFS);
  }

  /**
   * Open the application to be used for viewing a file with this TrueType extension.
   *
   * @param inURL This is the file or traget to be viewed.
   * @param p_extension the true type extension used for. Pass null to
   * get the true type from the file server.
   *
   * @throws exception if anything goes wrong
   *
   * @return Give a boolean to show that the request is accepted or something went wrong.
   */
  static public boolean OpenURL(BG_TURL inURL, String p_extension, FS_TProxy inFS) throws Exception
  {
    //
    // Check if we must use notebook Scope to open PDF and then return.
    //
    String theFI_PDFScope = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "FI_PDFScope");
    String thePdfEditor = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "PdfEditor");
    // The preferred PDF applications are used only for file URLs and only when at least one
    // preference is set. Everything else falls through to the default opening below.
    if ( (theFI_PDFScope != null || thePdfEditor != null) && "file".equalsIgnoreCase(inURL.GetProtocol()))
    {
      // Get the truetype from the file, unless we get a value from the caller.
      String trueType = p_extension;
      // The server lookup for the file type happens only when the caller passes no extension.
      if (trueType == null)
      {
        // retrieve the true type of the file from the server to open it with the correct editor.
        trueType = inFS.TrueType(inURL);
      }

      // "PDFSC" goes to the PDFScope application and "PDF" to the PDF editor. Any other type falls
      // through to the default opening below.
      if (theFI_PDFScope != null && "PDFSC".equals(trueType))
      {
        return OpenFileWith(theFI_PDFScope, inURL);
      }
      else if (thePdfEditor != null && "PDF".equals(trueType))
      {
        return OpenFileWith(thePdfEditor, inURL);
      }
    }

    // false means only that the OS utilities could not be created; a failed open throws instead.
    boolean result = true;
    if (null == sOSUtils)
      OSUtilsInitialize();

    if (sOSUtils != null)
    {
      if(isSiteLocalServerHost())
      {
        sOSUtils.OpenURL(inURL);
      }
      else
      {
        // Over a tunnel the URL is rewritten for the syncer, which throws for schemes other than
        // file and aeresource.
        String syncerUrl = toSyncerUrl(inURL, null);
        sOSUtils.OpenURL(syncerUrl);
      }
    }
    else
      result = false;

    return result;
  }

  /**
   * Open the given location with the OS specific utilities.
   *
   * @param inURL target of file or URL to be opened.
   *
   * @throws IOException if any I/O problem occurred.
   *
   * @return Give a boolean to show that the request succeded
   */
  static public boolean OpenURL(String inURL) throws IOException
  {
    boolean result = true;

    if (null == sOSUtils)
      OSUtilsInitialize();

    if (sOSUtils != null)
      sOSUtils.OpenURL(inURL);
    else
      result = false;

    return result;
  }


  /**
   * Open a file with the given application.
   *
   * @param inExtension the application to be used.
   * @param inURL This is the file or target to be viewed.
   *
   * @throws exception if any I/O problem occurred.
   *
   * @return Give a boolean to show that the request succeded
   */

  static public  boolean OpenFileWith(String inExtension, BG_TURL inURL) throws Exception
  {
    boolean result = true;

    if (null == sOSUtils)
        OSUtilsInitialize();

    if (null != sOSUtils)
    {
      BG_TURL cmdURL = inURL;

      // Resources that need a download are first copied to the temp folder, and the local copy is
      // opened instead.
      if(shouldDownloadResource(inURL))
      {
        cmdURL = getSiteLocalUrl(inURL);
        if (cmdURL == null)
          return false;
      }
      // Over a tunnel only URLs with a host go through the syncer; local files (empty host) are
      // opened directly with the application.
      if(!isSiteLocalServerHost() && !cmdURL.GetHost().isEmpty())
      {
        String syncerUrl = toSyncerUrl(cmdURL, inExtension);
        sOSUtils.OpenURL(syncerUrl);
      }
      else
      {
        sOSUtils.OpenFileWith(inExtension, cmdURL);
      }
    }
    else
      result = false;

    return result;
  }

  static public boolean OpenFilesWith(String inExtension, BG_TURL[] inURLs) throws Exception
  {
    // A single URL takes the single-file path, which decides tunnel handling per URL.
    if (inURLs.length == 1)
      return OpenFileWith(inExtension, inURLs[0]);

    boolean result = true;

    if (null == sOSUtils)
        OSUtilsInitialize();

    if (null != sOSUtils)
    {
      BG_TURL[] cmdURLs = inURLs;
      if(shouldDownloadResources(inURLs))
      {
        cmdURLs = getSiteLocalUrls(inURLs);
        if (cmdURLs == null)
          return false;
      }
      // Site local: one OS call opens all files. Over a tunnel, each file is handled separately.
      if(isSiteLocalServerHost())
      {
        sOSUtils.OpenFilesWith(inExtension, cmdURLs);
      }
      else
      {
        EditFilesWith(inExtension, cmdURLs);
      }
    }
    else
    {
      result = false;
    }

    return result;
  }

  static public boolean EditFilesWith(String inExtension, BG_TURL[] inURLs) throws Exception
  {
    for ( BG_TURL inURL : inURLs)
    {
      // Files without a host are opened locally; the others are opened through the syncer with the
      // application name passed along.
      if (inURL.GetHost().isEmpty())
        OpenFileWith(inExtension, inURL);
      else
        OpenURL(toSyncerUrl(inURL, inExtension));
    }

    // Always true; failures surface as exceptions.
    return true;
  }

  static public String SelectApplication(Window inWin)
  {
    String selection = null;
    if (null == sOSUtils)
        OSUtilsInitialize();

    if (null != sOSUtils)
      selection = sOSUtils.SelectApplication(inWin);

    return selection;
  }


  /**
   * Starts a BG aware application.
   *
   * @throws Exception if the application could not be started
   *
   * @param inEXEC identifies the application to be started
   */
   static public void StartBGAppl(String inEXEC) throws Exception
  {
    if (null == sOSUtils)
        OSUtilsInitialize();

    if (null != sOSUtils)
      sOSUtils.StartBGAppl(inEXEC);
  }

  /**
   * Translate a BG_TURL to a string that will fit a label. We have to put 3 dots (...) and
   * continue on with the tail of the file spec.
   *
   * @param inURL The given URL.
   * @param inFont The font to be used.
   * @param inWidth The desired fitting width.
   */
  @Deprecated
  static public String BG_TURL2GUI(BG_TURL inURL, Font inFont, int inWidth)
  {
    return BG_TURL2GUI(inURL, inFont, Toolkit.getDefaultToolkit().getFontMetrics(inFont), inWidth);
  }

  /**
   * Translate a BG_TURL to a string that will fit a label. We have to put 3 dots (...) and
   * continue on with the tail of the file spec.
   *
   * This version is much more efficient, because the calling method can store the metrics and reuse it in
   * order not to have the get default toolkit to be called every time.
   *
   * @param inURL The given URL.
   * @param inFont The font to be used.
   * @param inFontMetrics The metrics used to measure the string.
   * @param inWidth The desired fitting width.
   */
  static public String BG_TURL2GUI(BG_TURL inURL, Font inFont, FontMetrics inFontMetrics, int inWidth)
  {
    // The first pass drops leading characters one at a time and prefixes "...". When the cut
    // reaches the last '/', it also drops trailing characters and appends "...".
    String p_url_string = inURL.toString2();
    String rc_string = p_url_string;

    // //////////////////
    // Calculate the pixel String length.
    //
    int max_string_width = inWidth - 5;
    // A 5-pixel margin is kept. A string exactly as wide as the margin-reduced width is still
    // treated as too wide.
    int cur_url_string_width = inFontMetrics.stringWidth(p_url_string);

    if (cur_url_string_width < max_string_width)
    {
      // Is OK length.
      return rc_string;
    }

    // //////////////////
    // Calculate the smalest String we might have if just the type will fit the size.
    //
    int last_dir_indx = p_url_string.lastIndexOf("/");
    int p_url_string_len = p_url_string.length();

    // //////////////////
    // Start at the Head and do while the string length is larger than the maximum string length.
    //
    int indx = 1;
    // Starts at index 1, so even the first attempt replaces the first character with "...".
    while ((cur_url_string_width >= max_string_width) && (indx <= p_url_string_len))
    {
      StringBuffer buff = new StringBuffer("...");
      buff.append(p_url_string.substring(indx, p_url_string_len));

      rc_string = buff.toString();
      cur_url_string_width = inFontMetrics.stringWidth(rc_string);

      // At this point the file name is kept from its leading '/'; only the tail is shortened
      // further, for example "/longfilenam...".
      if (indx == last_dir_indx)
      {
        // //////////////////
        // We reached the last directory. Now cut at the tail as well.
        //
        int tail_indx = p_url_string_len - 1;
        while ((cur_url_string_width >= max_string_width) && (tail_indx >= indx))
        {
          StringBuffer buff2 = new StringBuffer("...");
          buff2.append(p_url_string.substring(indx, tail_indx--));
          buff2.append("...");

          rc_string = buff2.toString();
          cur_url_string_width = inFontMetrics.stringWidth(rc_string);
        }
        break;
      }
      else
      {
        indx++;
      }
    }

    return rc_string;
  }

  /**
   * Set the ignore adjusting flag for scroll bars. Many scrollbars are updated very
   * frequently (whenever the viewport is changed) which can lead to a performance problem.
   *
   * @param scrollBar The scrollbar for which we need to ignore adjusting
   */
  static public void SetScrollBarIgnoreAdjusting(JScrollBar scrollBar)
  {
    // The model is replaced rather than changed. Listeners that were added directly to the old
    // model no longer receive events; JScrollBar moves only its own listener to the new model.
    BoundedRangeModel currentModel = scrollBar.getModel();
    scrollBar.setModel(new BGUtilities.IgnoreAdjustingBoundedRangeModel(
        currentModel.getValue(),
        currentModel.getExtent(),
        currentModel.getMinimum(),
        currentModel.getMaximum()));
  }

  /**
   * Suppresses change events while the value is adjusting, for example during a thumb drag.
   * Clearing the adjusting flag fires one event after the flag is off, so listeners still receive
   * the final value.
   */
  static private class IgnoreAdjustingBoundedRangeModel extends DefaultBoundedRangeModel
  {
    IgnoreAdjustingBoundedRangeModel(int value, int extent, int min, int max)
    {
      super(value, extent, min, max);
    }

    @Override
    protected void fireStateChanged()
    {
      if (!getValueIsAdjusting())
      {
        super.fireStateChanged();
      }
    }
  }

  /**
   * Get previous logon data used to fill preselected fields in connect dialog.
   *
   * @return [0] combo box model with the known servers, [1] last user of the selected server,
   *         [2] last used connection type
   */
  static public Object[] GetPreviousLogonData()
  {
    Object[] arrReturn = new Object[3];
    // The last user defaults to "". It becomes null only when the users table has no entry for the
    // selected server.
    arrReturn[1] = "";
    try
    {
      Object[] bgpropinfo = GetBGPropsInfo();
      if (bgpropinfo != null)
      {
        String bgserver = (String) bgpropinfo[0];
        String[] servers = (String[]) bgpropinfo[1];
        Hashtable<String, Object> users = (Hashtable<String, Object>) bgpropinfo[2];
        String type = (String) bgpropinfo[3];

        DefaultComboBoxModel serveql = new DefaultComboBoxModel(servers);
        serveql.setSelectedItem(bgserver);
        arrReturn[0] = serveql;
        if ( bgserver != null && users != null)
          arrReturn[1] = users.get(bgserver);
        arrReturn[2] = type;
      }
      else
      {
        arrReturn[0] = new DefaultComboBoxModel();
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return arrReturn;
  }

  /*
   * Updates server list usernames and connection types.
   */
  public static void SetCurrLogonData(String oldbgserver, String bgserver,
                                      String oldbguser, String bguser,
                                      String oldConnType, String newConnType)
  {
    try
    {
        // Writes only when both the server and the user are known and at least one of server, user
        // or connection type differs from its old value. A null old value counts as different from
        // any non-null new value.
        if (bgserver != null && bguser != null &&
            (!Objects.equals(oldbgserver, bgserver) || !Objects.equals(oldbguser, bguser) ||
              !Objects.equals(oldConnType, newConnType)) )
        {
          SetPropsInBGPropsFile(bgserver, bguser, newConnType);
        }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Registered applications are stored per client host name. The result is never null: an empty
   * table is returned on any failure, after trying to create the missing branch or an empty value.
   */
  public static Hashtable<String, Object> GetRegisteredApplications(CFS_TProxy cfs)
  {
    Hashtable<String, Object> result = null;
    String folderName = getClientHostName();

    try
    {
      Object rapps = cfs.Get("Resources/Applications/" + folderName);
      if (rapps instanceof Hashtable)
        result = (Hashtable<String, Object>) rapps;
      else
        result = new Hashtable<String, Object>(0);
    }
    catch (Exception e)
    {
      if (e instanceof BG_EException)
      {
        if (((BG_EException) e).GetSubClassName().equals("CFS_EIllegalPath"))
        {
          try
          {
            cfs.Get("Resources/Applications");
          }
          catch (Exception e1)
          {
            if (e instanceof BG_EException && ((BG_EException) e).GetSubClassName().equals("CFS_EIllegalPath"))
            {
              try
              {
                cfs.BranchAt("Resources/Applications");
              }
              catch (Exception eBranch)
              {
                eBranch.printStackTrace();
              }

            }
            else
            {
              e1.printStackTrace();
            }
          }

          try
          {
            cfs.BranchAt("Resources/Applications/" + folderName);
          }
          catch (Exception e1)
          {
            if (e1 instanceof BG_EException && ((BG_EException) e).GetSubClassName().equals("CFS_EIllegalPath"))
            {
              try
              {
                cfs.BranchAt("Resources/Applications/" + folderName);
              }
              catch (Exception eBranch)
              {
                eBranch.printStackTrace();
              }
            }
            else
            {
              e1.printStackTrace();
            }
          }
        }
        else
        {
          if (((BG_EException) e).GetSubClassName().equals("CFS_EValueNotSet"))
          {
            try
            {
              cfs.SetAt("Resources/Applications/" + folderName, new Hashtable<String, Object>(0));
            }
            catch (Exception e1)
            {
              e1.printStackTrace();
            }
          }
        }
      }
      else
      {
        e.printStackTrace();
      }

      result = new Hashtable<String, Object>(0);
    }

    return result;
  }

  public static void SetRegisteredApplications(Hashtable<String, Object> rappl, CFS_TProxy in_cfs)  throws Exception
  {
    String folderName = getClientHostName();

    in_cfs.SetAt("Resources/Applications/" + folderName, rappl);
  }

  /**
   * Same scheme as GetRegisteredApplications, under "Resources/Editors".
   */
  public static Hashtable<String, Object> GetRegisteredEditors(CFS_TProxy cfs)
  {
    Hashtable<String, Object> result = null;
    String folderName = getClientHostName();

    try
    {
      Object rapps = cfs.Get("Resources/Editors/" + folderName);
      if (rapps instanceof Hashtable)
        result = (Hashtable<String, Object>) rapps;
      else
        result = new Hashtable<String, Object>(0);
    }
    catch (Exception e)
    {
      if (e instanceof BG_EException)
      {
        if (((BG_EException) e).GetSubClassName().equals("CFS_EIllegalPath"))
        {
          try
          {
            cfs.Get("Resources/Editors");
          }
          catch (Exception e1)
          {
            if (e instanceof BG_EException && ((BG_EException) e).GetSubClassName().equals("CFS_EIllegalPath"))
            {
              try
              {
                cfs.BranchAt("Resources/Editors");
              }
              catch (Exception eBranch)
              {
                eBranch.printStackTrace();
              }

            }
            else
            {
              e1.printStackTrace();
            }
          }

          try
          {
            cfs.BranchAt("Resources/Editors/" + folderName);
          }
          catch (Exception e1)
          {
            if (e1 instanceof BG_EException && ((BG_EException) e).GetSubClassName().equals("CFS_EIllegalPath"))
            {
              try
              {
                cfs.BranchAt("Resources/Editors/" + folderName);
              }
              catch (Exception eBranch)
              {
                eBranch.printStackTrace();
              }
            }
            else
            {
              e1.printStackTrace();
            }
          }
        }
        else
        {
          if (((BG_EException) e).GetSubClassName().equals("CFS_EValueNotSet"))
          {
            try
            {
              cfs.SetAt("Resources/Editors/" + folderName, new Hashtable<String, Object>(0));
            }
            catch (Exception e1)
            {
              e1.printStackTrace();
            }
          }
        }
      }
      else
      {
        e.printStackTrace();
      }

      result = new Hashtable<String, Object>(0);
    }

    return result;
  }

  public static void SetRegisteredEditors(Hashtable<String, Object> rapps, CFS_TProxy in_cfs)  throws Exception
  {
    String folderName = getClientHostName();

    in_cfs.SetAt("Resources/Editors/" + folderName, rapps);
  }

  /**
   * Put a client property in a component and its children recursively.
   *
   * @param component the component to put the property in
   * @param propertyName list the properties name
   * @param propertyValue the properties value
   */
  public static void putClientPropertyRecursive(Component component, String propertyName, Object propertyValue)
  {
    if (component instanceof JComponent)
    {
      JComponent comp = (JComponent) component;
      comp.putClientProperty(propertyName, propertyValue);

      Component[] subcomps = comp.getComponents();
      for (Component subcomp : subcomps)
      {
        putClientPropertyRecursive(subcomp, propertyName, propertyValue);
      }
    }
    else if (component instanceof Container)
    {
      // Plain containers are traversed without receiving the property themselves.
      Container container = (Container) component;

      for (Component subcomp : container.getComponents())
      {
        putClientPropertyRecursive(subcomp, propertyName, propertyValue);
      }
    }
  }

  public static boolean isSiteLocalServerHost()
  {
    // The answer is cached once known. Without bgm.usetunnel=1 the connection always counts as
    // site local.
    if(null == sSiteLocalHost)
    {
      if(!"1".equals(System.getProperty("bgm.usetunnel")))
      {
        sSiteLocalHost = Boolean.TRUE;
      }
      else
      {
        String host = Context.getContext().getServerHost();
        if(null == host)
        {
          // Not cached while the server host is unknown, so a later call can decide once the host
          // is set.
          return true;
        }
        sSiteLocalHost = isSiteLocalHost(host);
      }
    }

    return sSiteLocalHost;
  }

  /**
   * Returns true if one of the addresses of the host is a site local address,
   * or if the host can't be resolved.
   * @param siteLocal the host name or address
   * @return true for a site local host
   */
  public static boolean isSiteLocalHost(String siteLocal)
  {
    try
    {
      // True if any resolved address is in a private (site-local) range such as 10.x, 172.16-31.x
      // or 192.168.x.
      InetAddress[] addresses = InetAddress.getAllByName(siteLocal);

      for (InetAddress inetAddress : addresses)
      {
        if(inetAddress.isSiteLocalAddress())
          return true;
      }
      return false;
    }
    catch (Exception e)
    {
    }

     // A host that cannot be resolved counts as site local.
     return true;
  }



  /**
   * If we are connected over a tunnel then this will return the aeresource url of the given url
   * in the given container.
   *
   * @param theUrl Given url
   * @param container the resource container
   * @return a url usable over the tunnel.
   */
  public static BG_TURL toResourceUrlIfNeeded(BG_TURL theUrl, String container) throws Exception
  {
    if(null == theUrl)
      return null;

    // we are only interested in remote access, so not on local connections.
    if(!"1".equals(System.getProperty("bgm.usetunnel")))
      return theUrl;

    if("aeresource".equalsIgnoreCase(theUrl.GetProtocol()))
      return theUrl;

    String host = theUrl.GetHost();
    String query = getQueryStringFromUrl(theUrl.toString());
    int start = query.indexOf("/");
    if(start == -1)
      return theUrl;
    query = query.substring(start + 1);

    String urlStr = "aeresource://" + host + "/" +  container + "/" + query;

    BG_TURL ret = new BG_TURL(urlStr);

    return ret;
  }

  public static File getDownloadsFolder()
  {
    String userhome = System.getProperty("user.home");
    File f = new File(userhome, "Downloads");
    return f;
  }
  //==============================================
  // Locals
  //==============================================
  static private volatile Boolean sSiteLocalHost;
  private static final String NO_MATCH = "_NO_MATCH_";

  /**
   * Pattern strings double as the keys of the parsed result, so changing one also changes its
   * lookup key.
   */
  private static final String[] BG_PROPERTIES_PATTERNS = {
                            "bg\\.server\\s*=\\s*(.*)",                                                                                                                             // This must be the first item in this list!
                            "#bg\\.server\\s*=\\s*(.*)",                                                                                                                            // This must be the second item in this list!
                            "#last.user\\s*=\\s*(.*)",                                                                                                                              // This must be the third item in this list!
                            "#connection.type\\s*=\\s*(.*)" ,                                                                                                                       // This must be the fourth item in this list!
                            }; // You have to be careful in adding enties to this list. The calling code knows the order of inspection in this data array!

  /**
   * One shared monitor guards every read and write of the bg.properties file within this JVM.
   */
  private static final Byte sBGPropsLock = new Byte( (byte) 5);

  private static String sClientHostName;

  private static String getClientHostName()
  {
    if (sClientHostName == null)
    {
      try
      {
        sClientHostName = InetAddress.getLocalHost().getHostName();
      }
      catch (UnknownHostException e)
      {
        e.printStackTrace();
        // All clients whose host name cannot be resolved share the "unknown" folder in the
        // configuration server.
        sClientHostName = "unknown";
      }
    }

    return sClientHostName;
  }

  /**
   * Returns the client settings.
   *
   * @return Object[] - [0] = String current server
   *                    [1] = String[] sorted array of the known servers
   *                    [2] = Hashtable with the server as key and the last user of that server as value
   *                    [3] = String Connection Type used last time
   */
  private static Object[] GetBGPropsInfo()
  {
    Object[] result = null;

    Hashtable<String, Object> clientprops = ParseBGPropsFile( CreatePatterns(BG_PROPERTIES_PATTERNS), true);

    if(clientprops != null && clientprops.size() > 0)
    {
      result = new Object[4];
      List<String> trueServer = (List<String>) clientprops.get(BG_PROPERTIES_PATTERNS[0]);
      result[0] = (trueServer != null && trueServer.size() > 0) ? trueServer.get(0) : null;

      List<String> domainServers = (List<String>) clientprops.get(BG_PROPERTIES_PATTERNS[1]);
      if(domainServers == null)
        domainServers = new ArrayList<String>(1);
      // The active server is added to the known servers even when no alias line names it, so the
      // combo box can select it.
      if(result[0] != null && !domainServers.contains((String)result[0]))
        domainServers.add((String)result[0]);

      String[] servers = new String[domainServers.size()];
      domainServers.toArray(servers);
      // The server list is sorted alphabetically, independent of its order in the file.
      Arrays.sort(servers);
      result[1] = servers;

      Hashtable<String, Object> users = new Hashtable<String, Object>(4);
      List<String> lastUsers = (List<String>) clientprops.get(BG_PROPERTIES_PATTERNS[2]);
      if(lastUsers != null)
      {
        String user, key;
        int semiCoordPos;
        for(int i = 0; i < lastUsers.size(); i++)
        {
          key = lastUsers.get(i);
          // Values look like "<server>#<user>" and are split at the first '#'. For example,
          // "host1#alice" maps host1 to alice. A value that starts with '#' or has no '#' is
          // skipped.
          if((semiCoordPos = key.indexOf('#')) > 0)
            users.put(key.substring(0, semiCoordPos), key.substring(semiCoordPos + 1));
        }
      }

      result[2] = users;

      // Dig out connection type
      List<String> theConnTypeList = (List<String>) clientprops.get(BG_PROPERTIES_PATTERNS[3]);
      if(theConnTypeList != null)
      {
        if(!theConnTypeList.isEmpty())
        {
          String connType = theConnTypeList.get(0).toString();
          result[3] = connType;
        }
      }
    }
    else
    {
      // Fall back to the candidate server given by the JNLP.
      String bgServer = System.getProperty("jnlp.bg.candserver");
      // Only used when the file gave no known entries. In that case there is no connection type
      // and result[3] stays null. Without this property the whole result is null.
      if(bgServer != null)
      {
        String[] candServers = new String[1];
        candServers[0] = bgServer;

        result = new Object[4];
        result[0] =  bgServer;
        result[1] = candServers;
        result[2] = new Hashtable<String, Object>(1);
      }
    }

    return result;
  }

    /**
  *
  * @param patternarr String[] the patterns to compile
  * @return Pattern[]
  */
  private static Pattern[] CreatePatterns(String[] patternarr)
  {
    Pattern[] patterns = new Pattern[patternarr.length];
    for(int i = 0; i < patternarr.length; i++)
    {
      patterns[i] = Pattern.compile(patternarr[i]);
    }
    return patterns;
  }

    /**
  * Processes the properties file, checks all lines for match and assigns the keys with all matching entries
  * @param patterns Pattern[] precompiled patter array
  * @param considerContentBase boolean true to keep only the value of a matching line, false to keep the whole line.
  * @return Hashtable with pattern.pattern() as a key and a List value with all accoring entries
  */
  private static Hashtable<String, Object> ParseBGPropsFile(Pattern[] patterns, boolean considerContentBase)
  {
    Hashtable<String, Object> result = null;
    String theFileName = System.getProperty("bg.properties"); // the full path of the bg.properties file
    if(theFileName != null)
    {
      // The monitor serialises threads in this JVM and the FileLock below serialises other
      // processes. Both are needed because a FileLock is held for the whole JVM, and a second
      // overlapping lock() from another thread here would throw OverlappingFileLockException
      // instead of waiting.
      synchronized (sBGPropsLock)
      {
        RandomAccessFile theRaf = null;
        FileLock theLock = null;

        try
        {
          // "rw" is needed even for reading: lock() takes an exclusive lock, which requires a
          // writable channel. "rw" also creates an empty file when the file is missing but its
          // folder exists.
          theRaf = new RandomAccessFile(theFileName, "rw");
          theLock = theRaf.getChannel().lock();

          result = ParseRAFFile(patterns, theRaf, considerContentBase);
          // Only the four known entries are returned; comments and other lines are dropped from
          // this read-only view.
          result.remove(NO_MATCH); // jump over lines that don't represent entries
        }
        catch (FileNotFoundException ex)
        {
          System.out.println(ex.getMessage());
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
            try
            {
              if (theLock != null)
                theLock.release();
              if (theRaf != null)
                theRaf.close();
            }
            catch (Exception ignore)
            {
            }
        }
      }
    }
    return result;
  }

  /**
   * Stores the server, its last user and the connection type in the bg.properties file.
   * @param newBG_Server String
   * @param newUser String
   * @param newConnectionType String, not written when null
   */
  private static void SetPropsInBGPropsFile(String newBG_Server, String newUser, String newConnectionType)
  {
    String theFileName = System.getProperty("bg.properties"); // the full path of the bg.properties file
    synchronized (sBGPropsLock)
    {
      if (theFileName != null)
      {
        RandomAccessFile theRaf = null;
        FileLock theLock = null;

        try
        {
          String theTrueServer = null;

          Pattern[] patterns = CreatePatterns(BG_PROPERTIES_PATTERNS);
          File theFile = new File(theFileName);
          // When the file does not exist, its folders are created and a single "#" line is written
          // first, so the locked parse below reads an existing file.
          if (!theFile.exists())
          {
            File theParent = theFile.getParentFile();
            theParent.mkdirs();
            FileOutputStream theOut = null;
            try
            {
              String lineFeed = "#" + System.getProperty("line.separator");
              theOut = new FileOutputStream(theFile, true);
              theOut.write(lineFeed.getBytes("UTF-8"));
              theOut.flush();
            }
            catch (Exception e)
            {
              System.out.println(e.getMessage());
            }
            finally
            {
              if (theOut != null)
              {
                theOut.close();
              }
            }

          }
          theRaf = new RandomAccessFile(theFile, "rw");
          theLock = theRaf.getChannel().lock();
          // Parsed with whole lines (group 0), not values, so that every kept list can be written
          // back verbatim.
          Hashtable<String, Object> result = ParseRAFFile(patterns, theRaf, false);

          List<String> theTrueServerList = (List<String>) result.get(BG_PROPERTIES_PATTERNS[0]);

          if (theTrueServerList != null && theTrueServerList.size() > 0)
          {
            theTrueServer = theTrueServerList.get(0);
            int equPos = theTrueServer.indexOf('=');
            if (equPos > 0)
            {
              // Entries here are whole lines, so the value is cut after the first '='. "bg.server
              // = host1" gives "host1".
              theTrueServer = theTrueServer.substring(equPos + 1).trim();
            }

            // This might be some kind of alias name of the new True server
            // So if needed we should write it.

            // Checking if we should insert it in the file.
            List<String> domainServers = (List<String>) result.get(BG_PROPERTIES_PATTERNS[1]);

            if (domainServers == null)
            {
              domainServers = new ArrayList<String>(1);
              result.put(BG_PROPERTIES_PATTERNS[1], domainServers);
            }

            String line = null;
            String server = null;
            // Looks for a "#bg.server=<current server>" line so the server being replaced stays in
            // the known-servers list that GetBGPropsInfo builds from these commented lines.
            Pattern pattern = Pattern.compile("#bg.server" + "\\s*=\\s*" + Pattern.quote(theTrueServer));

            for (int i = 0; line == null && i < domainServers.size(); i++)
            {
              server = domainServers.get( i);
              Matcher m = pattern.matcher(server);
              if (m.matches())
              {
                line = server;
              }
            }

            String entry;
            // So if there was no entry matching the "alias entry" we add it.
            if (line == null)
            {
              // Adds the current server as a commented alias line at most once; an existing
              // matching line is left as it is.
              entry = "#bg.server=" + theTrueServer;
              domainServers.add(entry);
            }
          }

          // Because the value of the BG_PROPERTIES_PATTERNS[0] entry is a single frozen list with the new data we replace it
          List<String> trueServer = new ArrayList<String>(1);
          // The single active server line is always replaced, never appended, so the file keeps at
          // most one uncommented bg.server line.
          String entry = "bg.server=" + newBG_Server;
          trueServer.add(entry);
          result.put(BG_PROPERTIES_PATTERNS[0], trueServer);

          // Because we might have added a last user we bind that to the BG_PROPERTIES_PATTERNS[2] to be flushed as well
          List<String> lastUsers = (List<String>) result.get(BG_PROPERTIES_PATTERNS[2]);

          if(lastUsers == null)
          {
            lastUsers = new ArrayList<String>(1);
            result.put(BG_PROPERTIES_PATTERNS[2], lastUsers);
          }

          boolean found = false;

          // One last-user line per server, written as "#last.user=<server>#<user>". For example,
          // server "host1" and user "alice" give "#last.user=host1#alice".
          entry = "#last.user=" + newBG_Server + '#' + newUser;
          Pattern pattern = Pattern.compile("#last.user" + "\\s*=\\s*" + Pattern.quote(newBG_Server) + "#.*");

          // Replaces the first line for the same server, or appends when none matches. The loop
          // stops after the first replacement.
          for(int i = 0; found == false & i < lastUsers.size(); i++)
          {
            String listEntry = lastUsers.get(i);
            Matcher m = pattern.matcher(listEntry);
            found = m.matches();
            if(found == true)
            {
              lastUsers.set(i, entry);
            }
          }

          if(found == false)
            lastUsers.add(entry);

          // Save the last used connection type in the file
          if (newConnectionType != null)
          {
            List<String> theConnTypeString = new ArrayList<String>(1);
            theConnTypeString.add( "#connection.type=" + newConnectionType);
            result.put(BG_PROPERTIES_PATTERNS[3], theConnTypeString);
          }

          // Rewrites the file in place from the start while still holding the lock. Reading and
          // writing go through the same descriptor, so the position must be reset after parsing.
          theRaf.seek(0);
          // FileWriter on the descriptor writes at the RandomAccessFile position and uses the
          // platform default charset.
          BufferedWriter theWriter = new BufferedWriter(new FileWriter(theRaf.getFD()));

          // Fixed output order: all non-matching lines first, then bg.server, the #bg.server
          // aliases, the last users, and the connection type. The file is therefore reordered on
          // every save. "_NO_MATCH_" is the same key as NO_MATCH.
          WriteIt(theWriter, (List<String>) result.get("_NO_MATCH_"));
          WriteIt(theWriter, (List<String>) result.get(BG_PROPERTIES_PATTERNS[0]));
          WriteIt(theWriter, (List<String>) result.get(BG_PROPERTIES_PATTERNS[1]));
          WriteIt(theWriter, (List<String>) result.get(BG_PROPERTIES_PATTERNS[2]));
          WriteIt(theWriter, (List<String>) result.get(BG_PROPERTIES_PATTERNS[3]));

          theWriter.flush();

          // Truncates at the end of what was just written, so leftover bytes from a longer
          // previous file do not remain.
          theRaf.setLength(theRaf.getFilePointer() );
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
        finally
        {
            try
            {
              if (theLock != null)
                theLock.release();
              if (theRaf != null)
                theRaf.close();
            }
            catch (Exception ignore)
            {
            }
        }
      }
    }

  }

  /**
   * Does the actual analysis of the input
   * @param patterns String[] a list of all patterns the data is analyzed with
   * @param theRaf RandomAccessFile the data
   * @param considerContentBase boolean true to keep only the value of a matching line, false to keep the whole line.
   * @return Hashtable with pattern.pattern() as a key and a List value with all accoring entries.
   *         the entries NO_MATCH contains all all lines with no match
   */
  private static Hashtable<String, Object> ParseRAFFile(Pattern[] patterns, RandomAccessFile theRaf, boolean considerContentBase) throws Exception
  {
    Hashtable<String, Object> result = null;

    BufferedReader theReader = new BufferedReader(new FileReader(theRaf.getFD()));

    String line;
    Matcher[] matchers = new Matcher[patterns.length];
    // Group 1 keeps only the captured value, for example "host1" from "bg.server = host1". Group 0
    // keeps the whole matching line.
    int groupNr = considerContentBase ? 1 : 0;

    result = new Hashtable<String, Object>(5);
    while ( (line = theReader.readLine()) != null)
    {
      boolean matched = false;
      // Each line goes to the first pattern that matches the whole line, so the order of
      // BG_PROPERTIES_PATTERNS decides which list a line lands in. Results are keyed by
      // pattern.pattern().
      for (int i = 0; !matched && i < patterns.length; i++)
      {
        if (matchers[i] == null)
          matchers[i] = patterns[i].matcher(line);
        else
          matchers[i].reset(line);

        matched = matchers[i].matches();

        if (matched)
        {
          List<String> value = (List<String>) result.get(patterns[i].pattern());
          if (value == null)
          {
            value = new ArrayList<String>(10);
            result.put(patterns[i].pattern(), value);
          }
          // Matched entries are trimmed, whereas unmatched lines below are stored exactly as read.
          value.add(matchers[i].group(groupNr).trim());
        }
      }

      if (!matched)
      {
        List<String> value = (List<String>) result.get(NO_MATCH);
        if (value == null)
        {
          value = new ArrayList<String>(10);
          result.put(NO_MATCH, value);
        }
        value.add(line);
      }
    }
    return result;
  }

  /**
   * Writes all list entries into the given writer.
   * @param writer BufferedWriter
   * @param dataToWrite Object with lines to be written
   */
  private static void WriteIt(BufferedWriter writer, List<String> dataToWrite) throws Exception
  {
    if (dataToWrite == null)
      return;

    for (int i = 0; i < dataToWrite.size(); i++)
    {
      String data = dataToWrite.get(i);
      writer.write(data);
      writer.newLine();
    }
  }

  /**
   * Layout: <tmp>/<app name>/<containers|resources>/<URL path>. The app name is the context's
   * canonical class name on macOS and its simple name elsewhere.
   */
  private static File getTempDataFolderFor(BG_TURL targetUrl)
  {
    String tempFolder = System.getProperty("java.io.tmpdir"); // get the tempfolder

    tempFolder += File.separatorChar;

    // sub folder per kind of url
    String context = "containers";
    if ("aeresource".equalsIgnoreCase(targetUrl.GetProtocol()))
      context = "resources";

    // application name
    String appName;
    if (BG_TSystem.MAC_OS_X)
      appName = Context.getContext().getClass().getCanonicalName();
    else
      appName = Context.getContext().getClass().getSimpleName();

    tempFolder += appName + File.separatorChar;

    tempFolder += context + File.separatorChar;

    // URL slashes become platform separators, so "/vol/dir" maps to "vol\dir" under the base
    // folder on Windows.
    tempFolder += targetUrl.GetPath().replace("/".charAt(0), File.separatorChar);

    File result = new File(tempFolder);

    return result;
  }

  private static String toSyncerUrl(BG_TURL url, String extention) throws Exception
  {
    String urlScheme = url.GetProtocol();

    // Only file and aeresource URLs are accepted; anything else throws RuntimeException.
    if(!"file".equalsIgnoreCase(urlScheme) && !"aeresource".equalsIgnoreCase(urlScheme))
    {
      throw new RuntimeException("Only the file and aeresource scheme is supported. url: " + url);
    }

    BGM_TAuthenticator auth = BGM_TAuthenticator.getInstance();
    BGM_TBasicHeader authHeader = auth.getAuthorizationHeader(null);

    // start the Syncer in edit mode.
    String protocol = urlScheme;
    // file URLs switch to the edit scheme; aeresource keeps its own scheme.
    if ("file".equalsIgnoreCase(protocol))
      protocol = "eskoedit";

    String urlext = url.toString().substring((urlScheme + "://").length());
    String sessionId = authHeader.getValue();
    String serverHost = Context.getContext().getServerHost();

    // The host, session id and path are inserted as they are. Only the application name below is
    // URL-encoded, with form encoding, so spaces become '+'.
    String syncerUrl = protocol + "://" + urlext
           + "?tnl=" + "true"
           + "&download=" + "true"
           + "&publicAEHost=" + serverHost
           + "&sessionid=" + sessionId;

    if (extention != null)
    {
      String encodedExt = URLEncoder.encode(extention, StandardCharsets.UTF_8.toString());
      syncerUrl += "&appl=" + encodedExt;
    }

    return syncerUrl;
  }

  private static BG_TURL getSiteLocalUrl(BG_TURL sourceUrl) throws Exception
  {
    BG_TURL[] localUrls = getSiteLocalUrls(new BG_TURL[]{sourceUrl});
    // null means the user cancelled the download.
    if (localUrls == null)
    {
      return null;
    }
    return localUrls[0];
  }


  private static BG_TURL[] getSiteLocalUrls(BG_TURL[] sourceUrls) throws Exception
  {
    // URLs that need no download are returned as they are, without showing the dialog.
    if(!shouldDownloadResources(sourceUrls))
    {
      return sourceUrls;
    }

    DownloadFilesWorker worker = new DownloadFilesWorker(sourceUrls);

    String message;
    if (sourceUrls.length == 1)
      message = Loc.translate("applications.download.downloadingxfile", sourceUrls.length);
    else
      message = Loc.translate("applications.download.downloadingxfiles", sourceUrls.length);

    Window parent = FocusManager.getCurrentManager().getActiveWindow();
    BG_TSwingWorkerProgressDialog dialog = new BG_TSwingWorkerProgressDialog(parent);
    dialog.setTitle(Loc.translate("applications.download.title.downloading"));
    dialog.setMessage(message);
    dialog.setStage(Loc.translate("applications.download.downloadingfile", sourceUrls[0].FileName()));
    dialog.setProgressDoubleSupported(true);
    // The bar runs from 0 to 1000 because progress is driven by the fractional "progressDouble"
    // property, not by the 0-100 value.
    dialog.getProgressBar().setMaximum(1000);
    dialog.setProgressInfo(" ");
    dialog.getCancelButton().setVisible(true);
    dialog.pack();
    dialog.setLocationRelativeTo(null);
    dialog.setSwingWorker(worker);
    worker.execute();

    dialog.requestVisible();

    try
    {
      // Blocks until the worker finishes or is cancelled.
      return worker.get();
    }
    catch (ExecutionException e )
    {
      // The worker's own exception is rethrown, so callers see the download failure rather than
      // the ExecutionException wrapper.
      if (e.getCause() instanceof Exception)
        throw (Exception)e.getCause();
      else
        throw e;
    }
    catch (java.util.concurrent.CancellationException e )
    {
      // The download was cancelled.
      return null;
    }
  }

  static private boolean shouldDownloadResources(BG_TURL[] urls)
  {
    for(BG_TURL url : urls)
    {
      if(shouldDownloadResource(url))
        return true;
    }
    return false;
  }

  private static String getResourceType(BG_TURL url)
  {
    if(!"aeresource".equals(url.GetProtocol()))
      return null;

    String str = url.toString();
    int pos = str.indexOf("://");
    if(pos == -1)
      return null;
    pos = str.indexOf("/", pos + "://".length());
    if(pos == -1)
      return null;
    pos+= "/".length();
    int pos2 = str.indexOf("/", pos);
    if(pos2 == -1)
      return null;

    return str.substring(pos, pos2);
  }
  /*
   * Returns true if the url is a resource that has to be downloaded before it can be opened.
   */
  private static boolean shouldDownloadResource(BG_TURL url)
  {
    // Without a tunnel every aeresource is downloaded; over a tunnel only logging resources are.
    // Other schemes are never downloaded.
    if("aeresource".equalsIgnoreCase(url.GetProtocol()))
    {
      // if we are using a tunnel (and so not site local) then only log files
      // should be downloaded.
      if ("1".equals(System.getProperty("bgm.usetunnel")))
      {
        // we are using a tunnel, so only download logging resources.
        if ("logging".equals(getResourceType(url)))
          return true;

        return false;
      }

      return true;
    }

    return false;
  }

  /**
   * Returns the part of the url after the host, or the part after the scheme when there is no path.
   * @param inURL the url
   * @return the url without scheme and host
   */
  private static String getQueryStringFromUrl(String inURL)
  {
    int pos = inURL.indexOf("://");
    if(pos == -1)
      return inURL;
    pos += "://".length();

    int slashPos = inURL.indexOf("/", pos);
    if(slashPos == -1)
      return inURL.substring(pos);

    return inURL.substring( slashPos + "/".length());
  }

  /**
   * Downloads to the temp folder and returns the local URLs in the same order as the input.
   * Entries that need no download are passed through unchanged.
   */
  private static class DownloadFilesWorker extends SwingWorker<BG_TURL[], Void>
  {
    private BG_TURL[] mResources;
    private NTF_IUploadLink mLink;
    private long[] mFileSizes;
    private long mTotalFileSize;
    private long mDownloadedFileSize;
    private List<BG_TURL> mDownloadedResources;


    public DownloadFilesWorker(BG_TURL[] urls)
    {
      this.mResources = urls;
      // -1 until the total is known; progress is not reported while it is not positive.
      this.mTotalFileSize = -1;
      this.mFileSizes = new long[mResources.length];
      mDownloadedResources = new ArrayList<BG_TURL>();
    }


    @Override
    protected BG_TURL[] doInBackground() throws Exception
    {
      NTF_TProxy notify = (NTF_TProxy)BG_TResourceContainer.getInstance().getResource(NTF_TProxy.class);

      BG_TURL[] localUrls = new BG_TURL[mResources.length];

      // Sizes are queried up front only for several files. For one file the total comes from the
      // progress events. A file missing from the query result counts as 0 bytes.
      if (mResources.length >1)
      {
        Hashtable<String, Object> request = new Hashtable<String, Object>();
        request.put("BasicInfo", BG_TAnyNull.sInstance);
        FS_TProxy fs =(FS_TProxy)BG_TResourceContainer.getInstance().getResource(FS_TProxy.class);
        Hashtable<?, ?> result = fs.Query(new Vector<BG_TURL>(Arrays.asList(mResources)), request, false);

        for(int i = 0; i < mResources.length; i++)
        {
          Hashtable<String, Object> rs = (Hashtable<String, Object>)result.get(mResources[i]);
          if (rs != null)
          {
            BG_TFileInfo finfo = (BG_TFileInfo)rs.get("BasicInfo");
            long fsize = (long) finfo.GetSize();
            mFileSizes[i] = fsize;
          }
        }

        mTotalFileSize = 0;
        for (long l : mFileSizes)
          mTotalFileSize += l;
      }

      mLink = notify.GetUploadLink(new DownloadObserver());

      try
      {
        for(int i = 0; i < mResources.length; i++)
        {
          BG_TURL sourceUrl = mResources[i];
          if(!shouldDownloadResource(sourceUrl))
          {
            localUrls[i] = sourceUrl;
            downloaded(sourceUrl);
            continue;
          }

          File tmpFolder = getTempDataFolderFor(sourceUrl.Parent());
          File localFile = new File(tmpFolder, sourceUrl.FileName());
          // An old copy is deleted first so that the existence check after the pull reflects this
          // download.
          if(localFile.exists())
          {
            localFile.setWritable(true);
            localFile.delete();
          }

          long size = mLink.PullFile(sourceUrl,tmpFolder);
          // A pull of zero bytes or a missing file fails the whole batch.
          if(size <= 0 || !localFile.exists())
          {
            throw new RuntimeException(Loc.translate("applications.download.downloadfailed.info", sourceUrl));
          }

          // The local copy is made read-only.
          localFile.setReadOnly();
          BG_TURL url = BG_TURL.FromURI(localFile.toURI());
          localUrls[i] = url;
        }

        return localUrls;
      }
      finally
      {
        // The link is closed on success, failure and cancellation.
        if(mLink != null)
          mLink.Close();
      }
    }

    private void downloading(BG_TURL url, long currentBytes, long totalBytes)
    {
      if (totalBytes <= 0)
        return;

      double progressDouble = ((double)currentBytes)/totalBytes;
      // For example, 5 MiB of 20 MiB gives progress 25 and the texts "5.0" and "20.0".
      int progress = (int)(100 * progressDouble);

      DecimalFormat f = new DecimalFormat("0.0");
      String currentMBytes = f.format(currentBytes / Math.pow(1024, 2));
      String totalMBytes = f.format(totalBytes / Math.pow(1024, 2));
      String progressInfo = Loc.translate("applications.download.downloadprogress", currentMBytes, totalMBytes);
      String stage = Loc.translate("applications.download.downloadingfile", url.FileName());

      setProgress(progress);
      firePropertyChange("progressDouble", 0.0, progressDouble);

      firePropertyChange("stage", "", stage);
      firePropertyChange("progressInfo", "", progressInfo);
    }

    private void downloaded(BG_TURL url)
    {
      int startIndex = mDownloadedResources.size();
      // Sizes are taken in array order by the number of finished files, so completions must arrive
      // in the same order as mResources.
      mDownloadedFileSize += mFileSizes[startIndex];
      mDownloadedResources.add(url);

      int togo = mResources.length - mDownloadedResources.size();
      String message;
      if (togo == 1)
        message = Loc.translate("applications.download.downloadingxfile", togo);
      else
        message = Loc.translate("applications.download.downloadingxfiles", togo);

      firePropertyChange("message","", message);
    }


    private class DownloadObserver implements Observer
    {
      @Override
      public void update(Observable o, Object arg)
      {
        // Thread.interrupted also clears the flag; an interrupt, as from cancelling the worker,
        // cancels the link.
        if ( Thread.interrupted() && mLink != null )
          mLink.Cancel();

        if(null == arg)
          return;

        if (arg instanceof Object[])
        {
          Object [] args = (Object[]) arg;
          // Arguments: [0] state, [1] resource URL, [2] bytes done, [3] total bytes. Byte counts
          // may be null and are then read as 0.
          Integer state = (Integer) args[0];
          if (NTF_IUploadLink.sStateDownloading.equals(state))
          {
            BG_TURL resource = (BG_TURL) args[1];
            long currentBytes = args[2] != null ? ((Long)args[2]).longValue() : 0;
            // With a single file, its total is taken from the event because no size query was
            // made.
            if (mResources.length == 1)
            {
              long totalBytes = args[3] != null ? ((Long)args[3]).longValue() : 0;
              mTotalFileSize = totalBytes;
              mFileSizes[0] = totalBytes;
            }

            // Bytes of files already finished are added so the progress covers the whole batch.
            downloading(resource, currentBytes + mDownloadedFileSize, mTotalFileSize);
          }
          else if (NTF_IUploadLink.sStateDownloaded.equals(state))
          {
            BG_TURL resource = (BG_TURL) args[1];
            downloaded(resource);
          }
        }
      }
    }
  }
}
