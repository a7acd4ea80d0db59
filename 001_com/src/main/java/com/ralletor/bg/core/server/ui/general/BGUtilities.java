/*
 * Provides static helpers for a Swing/AWT client. They find the window, frame or applet that holds
 * a component, switch busy cursors and enabled state down a component tree, centre windows, read
 * integer and string settings from the current context's properties, convert text to and from
 * backslash-u escapes, build an image from an RGB data block, and shorten a location string to a
 * pixel width. Opening URLs, files and applications is passed to a platform-specific OS_IUtils,
 * which OSUtilsInitialize loads on first use and caches in sOSUtils. Logon history lives in the
 * file named by the "bg.properties" system property. It is read by ParseBGPropsFile and rewritten
 * by SetPropsInBGPropsFile, both under the sBGPropsLock monitor and an exclusive file lock, with
 * ParseRAFFile sorting lines into buckets and WriteIt writing the buckets back.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.utlos.OS_IUtils;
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
import java.net.UnknownHostException;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BoundedRangeModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JWindow;

/**
 * Declared abstract and holding only static members, so its helpers are called on the class and no
 * instance is ever needed.
 */
public abstract class BGUtilities {

  /**
   * Platform helper shared by every method that opens URLs, files or applications. It stays null
   * until OSUtilsInitialize succeeds, so each of those methods checks it and triggers loading. If
   * loading fails it stays null, callers report false or null, and the next call tries again.
   */
  private static OS_IUtils sOSUtils = null;

  /**
   * Monitor that serialises reading and rewriting of the properties file inside this JVM. The
   * FileLock taken inside each synchronized block covers other processes; only object identity
   * matters here, not the value held.
   */
  private final static Byte sBGPropsLock = new Byte((byte) 5);
  /**
   * Hashtable key under which ParseRAFFile collects lines that match none of the patterns. It
   * differs from every sBGProps string, so it cannot collide with a pattern bucket.
   */
  private final static String sNoMatch = "_NO_MATCH_";
  /**
   * Whole-line patterns for the logon file: the active "bg.server = host" line, commented
   * "#bg.server = host" lines listing earlier servers, and "#last.user = server#user" lines. Group
   * 1 captures the value after '='. The pattern strings also serve as the keys of ParseRAFFile's
   * result, so indexes 0 to 2 are used as bucket names throughout. Index 0 cannot match a
   * commented line, because matches() requires the whole line to start with "bg".
   */
  private final static String[] sBGProps = new String[] { "bg\\.server\\s*=\\s*(.*)",
                                                          "#bg\\.server\\s*=\\s*(.*)",
                                                          "#last.user\\s*=\\s*(.*)"
                                                        };
  /**
   * Local host name, looked up once by the registered-application methods and then reused. It
   * becomes "unknown" if the lookup fails, so the configuration path is always built from a
   * non-null name.
   */
  private static String sCltName = null;

  /**
   * Returns the component itself if it is a Window, else the nearest Window ancestor. If the chain
   * has no Window, it returns the outermost Applet passed on the way up, because result is
   * overwritten at each Applet; otherwise it returns null. Example: a button in a panel in an
   * applet with no window above gives the applet.
   */
  public static final Component WOAForComponent(Component aComponent){
    if(  aComponent != null
      && aComponent instanceof Window ) return aComponent;
    Container result = null, aParent = aComponent.getParent();
    while(  aParent != null ){
      if( aParent instanceof Window ) return aParent;
      else if( aParent instanceof Applet ) result = aParent;
      aParent = aParent.getParent();
    }
    return result;
  }

  /**
   * Walks up to the nearest Frame. A popup menu is not necessarily a descendant of the component
   * that opened it, so at a JPopupMenu the walk jumps to the menu's invoker and continues there.
   * Because the JPopupMenu is met before whatever hosts it, a menu item resolves to the invoker's
   * frame. The walk ends with null when the invoker is not a Container or the chain ends without a
   * Frame.
   */
  public static final Frame FrameForComponent(Component aComponent){
    if(  aComponent != null
      && aComponent instanceof Frame ) return (Frame) aComponent;
    Container aParent = aComponent.getParent();
    while(  aParent != null ){
      if( aParent instanceof Frame ) return (Frame) aParent;
      else if( aParent instanceof JPopupMenu ) {
        Component anInvoker = ((JPopupMenu) aParent).getInvoker();
        aParent = anInvoker instanceof Container
                ? (Container) anInvoker : null;
      } else aParent = aParent.getParent();
    }
    return null;
  }

  /**
   * Same walk as FrameForComponent but accepts any Window. The popup-menu jump therefore yields
   * the invoker's window rather than a window that hosts the popup itself.
   */
  public static final Window WindowForComponent(Component aComponent){
    if(  aComponent != null
      && aComponent instanceof Window ) return (Window) aComponent;
    Container aParent = aComponent.getParent();
    while(  aParent != null ){
      if( aParent instanceof Window ) return (Window) aParent;
      else if( aParent instanceof JPopupMenu ) {
        Component anInvoker = ((JPopupMenu) aParent).getInvoker();
        aParent = anInvoker instanceof Container
                ? (Container) anInvoker : null;
      } else aParent = aParent.getParent();
    }
    return null;
  }

  /**
   * Searches the window that holds aComp, depth first, for the first component that is an instance
   * of aClass. For a JWindow only the content pane is searched, so root-pane parts are skipped.
   * Returns null when aComp has no window or nothing matches; aComp itself may be returned if it
   * matches.
   */
  public static final Component FindFirstCompInSameWin( Component      aComp
                                                    ,       Class<?> aClass
                                                    ){
    Component result = null;
    Window aWindow = BGUtilities.WindowForComponent(aComp);
    if( aWindow != null ){
      Container aCont;
      if( aWindow instanceof JWindow )
        aCont = ((JWindow) aWindow).getContentPane();
      else  aCont = aWindow;
      result = FindFirstChild(aCont, aClass);
    }
    return result;
  }

  /**
   * Pre-order search: each child is tested before its own children are searched, and the loop
   * stops as soon as a match is found. A Container that matches is returned without looking inside
   * it.
   */
  private static Component FindFirstChild(Container aParent, Class<?> aClass) {
    Component result = null;
    for( int i = 0; result == null && i < aParent.getComponentCount(); ++i ){
      Component aComp = aParent.getComponent(i);
      if( aClass.isInstance(aComp) ) result = aComp;
      else if( aComp instanceof Container )
        result = FindFirstChild((Container) aComp, aClass);
    }
    return result;
  }

  /**
   * Enables or disables c and, when c is a JComponent, every descendant reached through
   * JComponents, visiting children from last to first. A plain AWT container below is itself
   * switched, but its children are not visited because the recursion only descends through
   * JComponent. Null input does nothing.
   */
  public static final void setEnabled(Component c, boolean flg){ if( c != null ){
                                                        c.setEnabled(flg);
                                                        if( c instanceof JComponent ){
                                                          JComponent aCont = (JComponent) c;
                                                          for( int i = aCont.getComponentCount()-1; i >= 0; --i ){
                                                            Component aChild = aCont.getComponent(i);
                                                            if( aChild != null ) setEnabled(aChild,flg);
                                                          }
                                                        }
                                                      }
                                                    }

  /**
   * Delegates so that callers of this class can commit a window without referring to
   * BG_TSwingUtilities directly.
   */
  public static void commitWindow(Window aWindow) { BG_TSwingUtilities.commitWindow(aWindow); }

  /**
   * Places the window centrally on the screen of its toolkit using the window's current size.
   * Example: screen 1920x1080 and window 800x600 give location (560, 240). A window larger than
   * the screen gets negative coordinates, since nothing clamps them here.
   */
  public static final void centerWindow(Window aWindow){ if( aWindow == null ) return;
                                                  Dimension aScreenSize = aWindow.getToolkit().getScreenSize();
                                                  Dimension aSize = aWindow.getSize();
                                                  aWindow.setLocation( ((aScreenSize.width - aSize.width) / 2)
                                                                     , ((aScreenSize.height - aSize.height) / 2)
                                                                     );
                                                }

  /**
   * Centres aWindow over centreParent when the parent is non-null and visible, otherwise on the
   * screen. It uses aWindow's preferred size, not its current size, and clamps only the top-left
   * corner at 0. Example: parent at (100, 50) sized 600x400 and preferred size 200x100 give x =
   * 100 + 400/2 = 300 and y = 50 + 300/2 = 200. A parent at (0, 0) 100 wide with a 300-wide window
   * gives x = -100, which is clamped to 0.
   */
  public static void setLocationCentered( Window centreParent
                                        , Window aWindow
                                        ){
    if( centreParent == null || !centreParent.isVisible() ) centerWindow(aWindow);
    else {
      Point centrePt = centreParent.getLocation();
      Dimension centreSize = centreParent.getSize();
      int x = 0;
      { int parentWidth = centreSize.width;
        Dimension prefSize = aWindow.getPreferredSize();
        int dWidth  = parentWidth  - prefSize.width;
        x = centrePt.x+dWidth/2;
        if (x < 0) x = 0;
      }
      int y = 0;
      { int parentHeight = centreSize.height;
        Dimension prefSize = aWindow.getPreferredSize();
        int dHeight = parentHeight - prefSize.height;
        y = centrePt.y+dHeight/2;
        if (y < 0) y = 0;
      }
      aWindow.setLocation( x, y );
    }
  }

  /**
   * Puts the wait cursor on the top-level window or applet that holds the component and returns
   * the component's own cursor as it was before. Callers pass that value to
   * setGlobalBusyOff(Component, Cursor); note that it is read from the component, while the wait
   * cursor is set on the ancestor.
   */
  public static final Cursor setGlobalBusyOn(Component aForComponent){ Cursor result = aForComponent.getCursor();
                                                                Component aWOA = BGUtilities.WOAForComponent( aForComponent );
                                                                if( aWOA != null )
                                                                  aWOA.setCursor( Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) );
                                                                return result;
                                                              }

  /**
   * Restores the default cursor on the same top-level window or applet that setGlobalBusyOn
   * changed.
   */
  public static final void setGlobalBusyOff(Component aForComponent){
    setGlobalBusyOff(aForComponent, Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Applies aCursor to the window or applet found by WOAForComponent, the same target
   * setGlobalBusyOn used. Nothing happens when there is none.
   */
  public static final void setGlobalBusyOff( Component aForComponent
                                           , Cursor   aCursor
                                           ){
    Component aWOA = BGUtilities.WOAForComponent( aForComponent );
    if( aWOA != null ) aWOA.setCursor( aCursor );
  }
  
  /**
   * Reads an integer setting from the current context's properties. The default asVal is kept when
   * there is no context, no properties, no such key, or a value Integer.valueOf cannot parse.
   * Example: "12" gives 12, while "abc" or " 12" (the parse does not trim) give the default. The
   * result, default included, is printed to standard output only when it is positive.
   */
  public static int GetInteger ( String aPropName
                               , int    asVal
                               ){
    int val = asVal;
    IContext cxt = Context.getContext();
    if( cxt != null ){
      Properties props = cxt.getBGProperties();
      if( props != null ){
        String aVal = props.getProperty(aPropName);
        if( aVal != null ){
          // Throwable is swallowed so that a malformed setting falls back to the default instead
          // of failing the caller.
          try { val = Integer.valueOf(aVal).intValue(); }
          catch( Throwable t ){}
        }
      }
    }
    if( val > 0 ) System.out.println(aPropName+" set to "+val);
    return val;
  }
  
  /**
   * Reads a string setting from the current context's properties, falling back to asStgVal when
   * context, properties or key is absent. Any value present, even an empty string, replaces the
   * default and is printed to standard output.
   */
  public static String GetString ( String aPropName
                                 , String asStgVal
                                 ){
    String aVal = asStgVal;
    IContext cxt = Context.getContext();
    if( cxt != null ){
      Properties props = cxt.getBGProperties();
      if( props != null ){
        String val = props.getProperty(aPropName);
        if( val != null ){
          aVal = val;
          System.out.println(aPropName+" set to "+aVal);
        }
      }
    }
    return aVal;
  }
  
  /**
   * A JDialog created without an owner gets Swing's shared hidden owner frame as its parent.
   * Setting the icon on that frame makes it show for other dialogs and windows created without an
   * owner. The throwaway dialog is always disposed, and errors are ignored. A null icon returns at
   * once.
   */
  public static void SetIconForOrphanWindows ( Image pssIcon
                                             ){
    if( pssIcon == null )return;
    JDialog aDialog = null;
    try { aDialog = new JDialog();
          Frame fram = (Frame) aDialog.getParent();
          fram.setIconImage(pssIcon);
        }
    catch( Throwable t ){}
    finally{ if( aDialog != null ) aDialog.dispose(); }
  }
  
  /**
   * Builds an AWT image from a table with "Type", "Columns", "Rows" and "Data" entries. Only Type
   * "RGB" is handled; any other type gives null. Data holds three bytes per pixel, red, green and
   * blue, row by row. Any missing key, wrong value type or short buffer is caught, printed, and
   * yields null.
   */
  public static Image MakeImage(Hashtable<String,Object> aNumImg){ Image aImg = null;
                                                            try{ if(((String)aNumImg.get("Type"))
                                                                   .equals("RGB")
                                                                   ){
                                                                   int w = ((BG_TUInt32)aNumImg.get("Columns")).intValue();
                                                                   int h = ((BG_TUInt32)aNumImg.get("Rows")).intValue();
                                                                   byte[] buf =((BG_TDataBlock)aNumImg.get("Data"))
                                                                              .GetData();
                                                                   int[] data = new int[w*h];
                                                                   for( int i = 0; i < w*h; ++i ){
                                                                     // Packs one pixel as opaque ARGB. Masking with 0xFF
                                                                     // stops sign extension: byte 0x80 reads as -128 but
                                                                     // contributes 0x80, not 0xFFFFFF80. Example: bytes
                                                                     // 0x10, 0x20, 0x30 give 0xFF102030.
                                                                     data[i] = 0xFF000000
                                                                             | ((0x000000FF & buf[3*i+0])<<16)
                                                                             | ((0x000000FF & buf[3*i+1])<<8)
                                                                             | ((0x000000FF & buf[3*i+2]));
                                                                   }
                                                                   // Offset 0 and scan width w match the row-by-row
                                                                   // layout of data, with no padding between rows.
                                                                   MemoryImageSource source = new MemoryImageSource(w,h,data,0,w);
                                                                   aImg = Toolkit.getDefaultToolkit().createImage(source);
                                                                 }
                                                                }
                                                            catch(Throwable t){t.printStackTrace();}
                                                            return aImg;
                                                          }

  public static String GUI2Unicode(String val){ if( val == null ) return val;
                                                int index = val.indexOf("\\u");
                                                if( index < 0 ) return val;
                                                StringBuffer aStg = new StringBuffer(val.length());
                                                int start = 0;
                                                while( index >= 0 ){
                                                  aStg.append( val.substring(start,index) );
                                                  int aLong = -1;
                                                  // Only parses when four characters follow the
                                                  // backslash-u; a shorter tail leaves aLong at -1 and
                                                  // is copied literally.
                                                  if( index+6 <= val.length() ){
                                                    try { aLong = Integer.valueOf(val.substring(index+2,index+6),16).intValue(); }
                                                    catch( NumberFormatException e ){}
                                                  }
                                                  // The non-negative test also rejects a value such as
                                                  // "-001", which Integer.valueOf accepts with radix
                                                  // 16 but which is not a character code.
                                                  if( aLong >= 0 ){
                                                    aStg.append((char)aLong);
                                                    start = index+6;
                                                  } else {
                                                    aStg.append("\\u");
                                                    start = index+2;
                                                  }
                                                  index = val.indexOf("\\u",start);
                                                  // The rest of the text after the last handled
                                                  // sequence is copied only once no further
                                                  // backslash-u is found, which also ends the loop.
                                                  if( index < 0 ) aStg.append( val.substring(start) );
                                                }
                                                return aStg.toString();
                                              }

  public static String Unicode2GUI(String val){ if( val == null ) return val;
                                                int index = -1;
                                                for( int i = 0; i < val.length(); ++i ){
                                                  if( val.charAt(i) > 127 ){
                                                    index = i;
                                                    break;
                                                  }
                                                }
                                                if( index < 0 ) return val;
                                                // The extra 12 only sizes the buffer to start with;
                                                // the buffer grows as escapes are added.
                                                StringBuffer aStg = new StringBuffer( val.length()
                                                                                    + 12
                                                                                    );
                                                int start = 0;
                                                for(int i = 0; i < index; ++i) aStg.append(val.charAt(i));
                                                // Each pass escapes the character at i, then copies
                                                // the ASCII characters after it until the next one
                                                // above 127, whose position becomes i. When none is
                                                // left, index stays -1 and the loop ends.
                                                for( int i = index; i >= 0; ){
                                                  String aStr = Integer.toHexString(val.charAt(i));
                                                  aStg.append("\\u");
                                                  // Pads with zeros to four digits; a char never needs
                                                  // more than four hex digits, so no truncation is
                                                  // needed.
                                                  for(int j = 0; j < 4-aStr.length(); ++j) aStg.append('0');
                                                  aStg.append(aStr);
                                                  index = -1;
                                                  for( int j = i+1; j < val.length(); ++j ){
                                                    char aChar = val.charAt(j);
                                                    if( aChar > 127 ){
                                                      index = j;
                                                      break;
                                                    } else aStg.append(aChar);
                                                  }
                                                  i = index;
                                                }
                                                return aStg.toString();
                                              }

  /**
   * Loads the platform helper by name, the Mac OS X class when BG_TUtils says so and the other
   * class otherwise. It then hands the helper the "openurl.useunc" and "osutils.dbglevel" integer
   * settings (0 when unset) and, when the context knows a server host, "bg.server". Failures are
   * printed and leave the helper as it was, so callers see null and may retry.
   */
  private static void OSUtilsInitialize() { if( sOSUtils == null ){
                                              String aClassName = "com.ralletor.bg.core.server.gen.utlos.";
                                              if( BG_TUtils.RunningOnMacX() )
                                                 aClassName += "OS_TOSXUtils";
                                              else aClassName += "OS_TNTUtils";
                                              // Reflection means only the class for the running
                                              // platform has to load; the other is never
                                              // referenced directly.
                                              try { sOSUtils = (OS_IUtils) Class.forName(aClassName).newInstance();
                                                    Hashtable<String,Object> initData = new Hashtable<String,Object>(3);
                                                    String aProp= "openurl.useunc";
                                                    initData.put( aProp
                                                                , new Integer(BGUtilities.GetInteger(aProp,0))
                                                                );
                                                    aProp= "osutils.dbglevel";
                                                    initData.put( aProp
                                                                , new Integer(BGUtilities.GetInteger(aProp,0))
                                                                );
                                                    IContext cxt = Context.getContext();
                                                    String aServer = null;
                                                    if( cxt != null ) aServer = cxt.getServerHost();
                                                    if( aServer != null ) initData.put("bg.server", aServer);
                                                    sOSUtils.SetProperties(initData);
                                                  }
                                              catch(Throwable t) {t.printStackTrace();}
                                            }
                                          }

  /**
   * Maps a URL to a local file specification through the platform helper, or returns null when the
   * helper cannot be loaded. Exceptions from the helper propagate.
   */
  public static String CalcLocalFileSpec(BG_TURL aURL) throws Exception{ String res = null;
                                                                 if( sOSUtils == null ) OSUtilsInitialize();
                                                                 if( sOSUtils != null )
                                                                   res = sOSUtils.CalcLocalFileSpec(aURL);
                                                                 return res;
                                                               }

  /**
   * When the file server reports the document's true type as "PDFSC" and the current user has a
   * "FI_PDFScope" preference, the document is opened with that preference's value through
   * OpenFileWith and its result is returned. Otherwise the platform helper opens the URL. False
   * means only that the helper could not be loaded; helper errors propagate as exceptions.
   */
  public static boolean OpenURL(BG_TURL aDoc, FS_TProxy aFS) throws Exception{ boolean open = true;
                                                                               if( aFS.TrueType(aDoc).equals( "PDFSC" ) ){
                                                                                 String aPDFSc = (String) PL_TPreferenceModel
                                                                                                      .getInstance()
                                                                                                      .GetPreference
                                                                                                        ( UserInfo.Who()
                                                                                                        , "FI_PDFScope"
                                                                                                        );
                                                                                 if(  aPDFSc != null )
                                                                                   return OpenFileWith(aPDFSc,aDoc);
                                                                               }
                                                                               if( sOSUtils == null ) OSUtilsInitialize();
                                                                               if( sOSUtils != null ) sOSUtils.OpenURL( aDoc );
                                                                               else open = false;
                                                                               return open;
                                                                             }

  /**
   * Opens a URL string through the platform helper; returns false only when the helper cannot be
   * loaded.
   */
  public static boolean OpenURL(String aURL) throws IOException{ boolean open = true;
                                                         if( sOSUtils == null ) OSUtilsInitialize();
                                                         if( sOSUtils != null ) sOSUtils.OpenURL( aURL );
                                                         else open = false;
                                                         return open;
                                                        }

  /**
   * Opens one file with the given handler value through the platform helper; returns false only
   * when the helper is unavailable.
   */
  public static boolean OpenFileWith(String aMime, BG_TURL aFile) throws Exception{ boolean open = true;
                                                                            if( sOSUtils == null ) OSUtilsInitialize();
                                                                            if( sOSUtils != null ) sOSUtils.OpenFileWith( aMime
                                                                                                                        , aFile
                                                                                                                        );
                                                                            else open = false;
                                                                            return open;
                                                                         }

  /**
   * A single-element array is routed to OpenFileWith. Empty and longer arrays go to the helper's
   * OpenFilesWith, and a null array fails on the length check.
   */
  public static boolean OpenFilesWith(String aMime, BG_TURL[] aFiles) throws Exception{ if( aFiles.length == 1 )
                                                                          return BGUtilities.OpenFileWith( aMime
                                                                                                         , aFiles[0]
                                                                                                         );
                                                                     boolean open = true;
                                                                     if( sOSUtils == null ) OSUtilsInitialize();
                                                                     if( sOSUtils != null ) sOSUtils.OpenFilesWith( aMime, aFiles );
                                                                     else open = false;
                                                                     return open;
                                                                   }

  /**
   * Lets the user choose an application through the platform helper, parented to aParent; returns
   * null when the helper is unavailable or nothing is chosen.
   */
  public static String SelectApplication(java.awt.Frame aParent){ String appl = null;
                                                          if( sOSUtils == null ) OSUtilsInitialize();
                                                          if( sOSUtils != null ) appl = sOSUtils.SelectApplication(aParent);
                                                          return appl;
                                                        }

  /**
   * Starts the command through the platform helper. There is no return value, so when the helper
   * cannot be loaded the call does nothing and the caller is not told.
   */
  public static void StartBGAppl(String aCmd) throws Exception{
    if( sOSUtils == null ) OSUtilsInitialize();
    if( sOSUtils != null ) sOSUtils.StartBGAppl( aCmd );
  }

  /**
   * Gets font metrics for aLabelFont from the default toolkit and delegates to the overload that
   * takes metrics.
   */
  @SuppressWarnings("javadoc")
  @Deprecated
  public static String BG_TURL2GUI( BG_TURL aLocation
                                  , Font    aLabelFont
                                  , int     aWidth
                                  ){
    FontMetrics metr = Toolkit
                      .getDefaultToolkit()
                      .getFontMetrics(aLabelFont);
    return BG_TURL2GUI(aLocation, aLabelFont, metr, aWidth);
  }

  /**
   * Shortens a location string to fit in aWidth minus 5 pixels. First it cuts characters from the
   * left and adds a leading "...". Once the cut reaches the last '/', it keeps that slash and cuts
   * from the right instead, adding a trailing "...". Example: "/a/bb/file.txt" that is too wide
   * tries "...a/bb/file.txt", then ".../bb/file.txt", and so on down to ".../file.txt". If that is
   * still too wide it goes on with ".../file.tx...". A string that already fits is returned whole.
   */
  public static String BG_TURL2GUI( BG_TURL     aLocation
                                  , Font        aLabelFont
                                  , FontMetrics metr
                                  , int         aWidth
                                  ){
    String location = aLocation.toString2();
    String result = location;
    int pos = aWidth -5;
    int displayWidth = metr.stringWidth(result);
    if( displayWidth < pos ) return result;
    int startPos   = 1;
    int lastoccurence = location.lastIndexOf("/");
    int endPos     = location.length();
    /*** Shorten String, Start from Left until Width is okay */
    while(displayWidth >= pos && startPos <= endPos){
      StringBuffer aStg = new StringBuffer("...");
      aStg.append(location.substring(startPos,endPos));
      result = aStg.toString();
      displayWidth = metr.stringWidth(result);
      // This check runs even when the text just built already fits. In that case the inner loop
      // does not run and the fitting ".../name" form is returned.
      if(startPos == lastoccurence ){
        endPos--;
        /*** Shorten String, Start from Right until Width is okay */
        while(displayWidth >= pos && endPos >= startPos){
          aStg = new StringBuffer("...");
          aStg.append(location.substring(startPos,endPos));
          aStg.append("...");
          result = aStg.toString();
          displayWidth = metr.stringWidth(result);
          endPos--;
        }
        break;
      }
     startPos++;
    }
    return result;
  }

  /**
   * Replaces the bar's model with a copy that sends no change events while the value is adjusting,
   * for example during a thumb drag. Listeners that were added to the old model are not moved to
   * the new one.
   */
  public static void SetScrollBarIgnoreAdjusting(JScrollBar aBar){
    BoundedRangeModel model = aBar.getModel();
    aBar.setModel(new IgnoreAdjustingBoundedRangeModel(model.getValue(),
          model.getExtent(),model.getMinimum(),model.getMaximum()));
  }

  /**
   * When the adjusting flag is switched back off, DefaultBoundedRangeModel fires a change.
   * Listeners therefore get one event at the end of a drag instead of one per intermediate value.
   */
  private static class IgnoreAdjustingBoundedRangeModel
                       extends DefaultBoundedRangeModel{

    /**
     * The superclass constructor rejects values that break minimum <= value <= value + extent <=
     * maximum; values copied from an existing model already satisfy that rule.
     */
    IgnoreAdjustingBoundedRangeModel( int aValue
                                    , int anExtent
                                    , int aMin
                                    , int aMax
                                    ){
      super(aValue, anExtent, aMin, aMax);
    }

    /**
     * Suppresses notification while getValueIsAdjusting() is true; other changes are passed on as
     * usual.
     */
    @Override
    protected void fireStateChanged() { if( !getValueIsAdjusting() )
                                          super.fireStateChanged();
                                      }

  }

  /**
   * Returns a two-element array: a combo box model of known servers with the current server
   * selected, and the last user recorded for that server or "". When the logon file yields
   * nothing, an empty model is returned. If an exception is thrown before the model is set,
   * element 0 stays null.
   */
  public static Object[] GetPreviousLogonData(){ Object[] aResult = new Object[2];
                                          aResult[1] = "";
                                          try { Object[] aRes = GetBGPropsInfo();
                                                if( aRes != null ){
                                                  ComboBoxModel aMdl = new DefaultComboBoxModel<String>((String[]) aRes[1]);
                                                  ((DefaultComboBoxModel<String>) aMdl).setSelectedItem(aRes[0]);
                                                  aResult[0] = aMdl;
                                                  // Table built by GetBGPropsInfo from "#last.user"
                                                  // lines, mapping server names to the last user name.
                                                  Hashtable aLogInfo = (Hashtable) aRes[2];
                                                  if( aLogInfo != null && aRes[0] != null ) aResult[1] = aLogInfo.get(aRes[0]);
                                                } else aResult[0] = new DefaultComboBoxModel<String>();
                                              }
                                            catch(Throwable t){t.printStackTrace();}
                                            return aResult;
                                          }

  /**
   * Writes the current server and user to the logon file only when both are non-null and something
   * is new: an old value is unknown, or the server or user differs from the old one. Example: old
   * "h1"/"bob" and current "h1"/"bob" write nothing, while current "h2"/"bob" writes. With no
   * model supplied and no old server given, the server selected in the stored history stands in as
   * the old server. Errors are printed, never thrown.
   */
  public static void SetCurrLogonData( ComboBoxModel aServerMdl
                                     , String        anOldServer
                                     , String        aCurrServer
                                     , String        anOldUser
                                     , String        aCurrUser
                                     ){ try{ if( aCurrServer != null && aCurrUser != null ){
                                               if( aServerMdl == null ){
                                                 // Re-reads the logon file to find which server was
                                                 // last stored, so an unchanged login can skip the
                                                 // rewrite.
                                                 ComboBoxModel aMdl = (ComboBoxModel) BGUtilities.GetPreviousLogonData()[0];
                                                 if( anOldServer == null ) anOldServer = (String)aMdl.getSelectedItem();
                                               }
                                               if(  anOldServer == null
                                                 || anOldUser   == null
                                                 || !aCurrServer.equals(anOldServer)
                                                 || !aCurrUser.equals(anOldUser)
                                                 ) BGUtilities.SetPropsInBGPropsFile(aCurrServer,aCurrUser);
                                             }
                                           }
                                         catch(Throwable t){t.printStackTrace();}
                                       }

  /**
   * Reads this host's registered applications from the configuration server under
   * "Resources/Applications/" plus the host name. A null or non-Hashtable value gives an empty
   * table.
   */
  @SuppressWarnings("unchecked")
   public static Hashtable<String,Object> GetRegisteredApplications(CFS_TProxy aCFS){ Hashtable<String,Object> result = null;
                                                                                   if( sCltName == null ){
                                                                                     try{ sCltName = InetAddress.getLocalHost().getHostName();}
                                                                                     catch( UnknownHostException e ){ e.printStackTrace();
                                                                                                                      sCltName = "unknown";
                                                                                                                    }
                                                                                   }
                                                                                   Object aData = null;
                                                                                   try{ aData = aCFS.Get("Resources/Applications/"+sCltName);
                                                                                        if( !(aData != null && aData instanceof Hashtable) )
                                                                                          result = new Hashtable<String,Object>(0);
                                                                                        else result = (Hashtable<String,Object>) aData;
                                                                                      }
                                                                                   catch(Exception e){
                                                                                     // For a BG_EException of kind CFS_EIllegalPath the
                                                                                     // path is built. If reading the parent path throws,
                                                                                     // the parent branch is created; then the host branch
                                                                                     // is created, with one retry when that throws a
                                                                                     // BG_EException. For CFS_EValueNotSet an empty table
                                                                                     // is stored at the host path. Every other failure is
                                                                                     // printed.
                                                                                     if( e instanceof BG_EException ){
                                                                                       if( ((BG_EException) e).GetSubClassName()
                                                                                           .equals("CFS_EIllegalPath")
                                                                                         ){ try { aData = aCFS.Get("Resources/Applications"); }
                                                                                            catch(Exception ef){ if( !( e instanceof BG_EException )
                                                                                                                      ||(   (BG_EException) e
                                                                                                                             ).GetSubClassName()
                                                                                                                            .equals("CFS_EIllegalPath")
                                                                                                                          )
                                                                                                                     try { aCFS.BranchAt("Resources/Applications"); }
                                                                                                                     catch(Exception e2){e2.printStackTrace();}
                                                                                                                   else ef.printStackTrace();
                                                                                                                 }
                                                                                            try { aCFS.BranchAt("Resources/Applications/"+sCltName); }
                                                                                            catch(Exception ef){ if(   ef instanceof BG_EException
                                                                                                                    && ((BG_EException) e).GetSubClassName()
                                                                                                                         .equals("CFS_EIllegalPath")
                                                                                                                  )
                                                                                                                   try { aCFS.BranchAt("Resources/Applications/"+sCltName); }
                                                                                                                   catch(Exception e2) {e2.printStackTrace();}
                                                                                                                 else ef.printStackTrace();
                                                                                                               }
                                                                                         }
                                                                                       else if( ((BG_EException) e).GetSubClassName()
                                                                                                .equals("CFS_EValueNotSet")
                                                                                              ){ try{ aCFS.SetAt( "Resources/Applications/"+sCltName
                                                                                                                , new Hashtable<String,Object>(0)
                                                                                                                );
                                                                                                    }
                                                                                                 catch(Exception ef) {ef.printStackTrace();}
                                                                                               }
                                                                                     }
                                                                                     else e.printStackTrace();
                                                                                     // After any exception the caller still gets a
                                                                                     // non-null, empty table instead of an error.
                                                                                     if( result == null ) result = new Hashtable<String,Object>(0);
                                                                                   }
                                                                              return result;
                                                                            }

  /**
   * Stores the table under this host's path on the configuration server, resolving and caching the
   * host name as GetRegisteredApplications does. Errors from SetAt reach the caller.
   */
  public static void SetRegisteredApplications( Hashtable anApps
                                              , CFS_TProxy aCFS
                                              ) throws Exception { if( sCltName == null )
                                                                     try{ sCltName = InetAddress.getLocalHost().getHostName();}
                                                                     catch( UnknownHostException e ){ e.printStackTrace();
                                                                                                      sCltName = "unknown";
                                                                                                    }
                                                                   aCFS.SetAt( "Resources/Applications/"+sCltName
                                                                             , anApps
                                                                             );
                                                                 }

  /**
   * Sets the client property on every JComponent in the tree below aComp. Plain AWT containers get
   * no property, but their children are still visited; leaves that are not JComponents and null
   * input are skipped.
   */
  public static void putClientPropertyRecursive(Component aComp, String anIdent, Object aValue) {
    if( aComp instanceof JComponent ){
      JComponent aJComp = (JComponent) aComp;
      aJComp.putClientProperty(anIdent, aValue);
      Component[] children = aJComp.getComponents();
      for( Component aChild : children )
             putClientPropertyRecursive(aChild, anIdent, aValue);
    } else if( aComp instanceof Container ){
      Component[] children = ((Container) aComp).getComponents();
      for( Component aChild : children )
             putClientPropertyRecursive(aChild, anIdent, aValue);
    }
  }

  /**
   * Reads the logon file and returns three elements: the active server (or null), a sorted array
   * of known servers that includes the active one, and a table from server to last user. Example
   * lines "bg.server=h2", "#bg.server=h1" and "#last.user = h2#bob" give "h2", {"h1", "h2"} and
   * {h2=bob}. With no file or no matching lines, the "jnlp.bg.candserver" system property, if set,
   * becomes the only server; otherwise null is returned.
   */
  private static Object[] GetBGPropsInfo(){ Object[] aResult = null;
                                            Hashtable aRes = ParseBGPropsFile(CreatePatterns(sBGProps),true);
                                            if( aRes != null && aRes.size() > 0 ){
                                              aResult = new Object[3];
                                              ArrayList aServer = (ArrayList)aRes.get(sBGProps[0]);
                                              // Only the first "bg.server" line counts as active
                                              // when the file holds several.
                                              aResult[0] = aServer != null && aServer.size() > 0
                                                         ? (String) aServer.get(0)
                                                         : null;
                                              aServer = (ArrayList)aRes.get(sBGProps[1]);
                                              if( aServer == null ) aServer = new ArrayList(1);
                                              // The active server is added to the history list so
                                              // the combo box always offers it, without a
                                              // duplicate when it is already listed.
                                              if(  aResult[0] != null
                                                && !aServer.contains(aResult[0])
                                                ) aServer.add(aResult[0]);
                                              String[] aList = new String[aServer.size()];
                                              aServer.toArray(aList);
                                              // Sorts in natural String order, which is
                                              // case-sensitive, so upper-case names come before
                                              // lower-case ones.
                                              Arrays.sort(aList);
                                              aResult[1] = aList;
                                              Hashtable table = new Hashtable(4);
                                              aServer = (ArrayList)aRes.get(sBGProps[2]);
                                              if( aServer != null )
                                                for( int i = 0;i < aServer.size(); ++i ){
                                                  String aEntry = (String) aServer.get(i);
                                                  // Splits each "server#user" value at its first '#'.
                                                  // An entry starting with '#' or holding none (index
                                                  // <= 0) is skipped.
                                                  int index = aEntry.indexOf('#');
                                                  if( index > 0 ) table.put( aEntry.substring(0,index)
                                                                           , aEntry.substring(index+1)
                                                                           );
                                                }
                                              aResult[2] = table;
                                            } else { String aServer = System.getProperty("jnlp.bg.candserver");
                                                     if( aServer != null ){
                                                       String[] aList = new String[1];
                                                       aList[0] = aServer;
                                                       aResult = new Object[3];
                                                       aResult[0] = aServer;
                                                       aResult[1] = aList;
                                                       aResult[2] = new Hashtable<String,String>(1);
                                                     }
                                                   }
                                            return aResult;
                                          }

  /**
   * Compiles the expressions in the same order, so index i of the result corresponds to
   * aRegExp[i]. A malformed expression throws PatternSyntaxException to the caller.
   */
  private static Pattern[] CreatePatterns(String[] aRegExp){ Pattern[] aResult = new Pattern[aRegExp.length];
                                                            for(int i = 0; i < aRegExp.length; ++i )
                                                                   aResult[i]=Pattern.compile(aRegExp[i]);
                                                            return aResult;
                                                          }

  /**
   * Returns the pattern buckets of the logon file, keyed by pattern string, or null when the
   * "bg.properties" property is unset or the file cannot be opened or read. Opening in "rw" mode
   * creates a missing file, so a new empty file gives an empty table, which GetBGPropsInfo treats
   * like null. grp1 chooses captured values (true) or whole lines (false).
   */
  private static Hashtable ParseBGPropsFile(Pattern[] aRegExp, boolean grp1){ Hashtable aResult = null;
                                                                            String aFileName = System.getProperty("bg.properties");
                                                                            if( aFileName != null ){
                                                                              synchronized( sBGPropsLock ){
                                                                                RandomAccessFile raFile = null;
                                                                                FileLock aLock = null;
                                                                                    try { raFile = new RandomAccessFile( aFileName
                                                                                                                       , "rw"
                                                                                                                       );
                                                                                          // Blocks until no other process holds the file lock,
                                                                                          // so a concurrent rewrite by SetPropsInBGPropsFile
                                                                                          // is never read halfway.
                                                                                          aLock = raFile.getChannel().lock();
                                                                                          aResult = ParseRAFFile( aRegExp
                                                                                                                , raFile
                                                                                                                , grp1
                                                                                                                );
                                                                                          // Unmatched lines are only needed when rewriting, so
                                                                                          // readers get pattern buckets alone.
                                                                                          aResult.remove(sNoMatch);
                                                                                        }
                                                                                    catch( FileNotFoundException e ) {System.out.println(e.getMessage());}
                                                                                    catch( Exception e ) {e.printStackTrace();}
                                                                                    finally{
                                                                                          // The lock is released before the file is closed;
                                                                                          // errors during cleanup are ignored so they do not
                                                                                          // hide the result.
                                                                                          try { if( aLock != null )
                                                                                                  aLock.release();
                                                                                                if( raFile != null )
                                                                                                  raFile.close();
                                                                                              }
                                                                                          catch( Exception e ) {}
                                                                                        }
                                              }
                                            }
                                            return aResult;
                                          }

  /**
   * Rewrites the logon file so it records aServer as active and aUser as that server's last user.
   * The previous active server is kept as a commented history line, and unrelated lines are
   * preserved. Everything runs under sBGPropsLock and the exclusive file lock. An unset
   * "bg.properties" property makes it do nothing, and errors are printed, not thrown.
   */
  private static void SetPropsInBGPropsFile(String aServer, String aUser){ String aFileName = System.getProperty("bg.properties");
                                                                    synchronized( sBGPropsLock ){
                                                                      if( aFileName != null ){
                                                                        RandomAccessFile raFile = null;
                                                                        FileLock aLock = null;
                                                                              try { String aPrompt = null;
                                                                                    Pattern[] aPtns = CreatePatterns(sBGProps);
                                                                                    File aFile = new File(aFileName);
                                                                                    // A missing file is first created with its
                                                                                    // directories and a single "#" header line, so the
                                                                                    // RandomAccessFile below opens an existing file.
                                                                                    if( !aFile.exists() ){
                                                                                      aFile.getParentFile().mkdirs();
                                                                                      FileOutputStream fOS = null;
                                                                                      try{ String aHeader = "#"+System.getProperty("line.separator");
                                                                                           fOS = new FileOutputStream( aFile
                                                                                                                     , true
                                                                                                                     );
                                                                                           fOS.write(aHeader.getBytes("UTF-8"));
                                                                                           fOS.flush();
                                                                                         }
                                                                                      catch( Throwable t ) {System.out.println(t.getMessage());}
                                                                                      finally{ if( fOS != null )
                                                                                                 fOS.close();
                                                                                             }
                                                                                    }
                                                                                    raFile = new RandomAccessFile(aFile,"rw");
                                                                                    aLock = raFile.getChannel().lock();
                                                                                    // False means group 0, so whole lines (trimmed) are
                                                                                    // collected and can be written back as they were
                                                                                    // read.
                                                                                    Hashtable aRes = ParseRAFFile(aPtns,raFile,false);
                                                                                    ArrayList aServers = (ArrayList) aRes.get(sBGProps[0]);
                                                                                    if( aServers != null && aServers.size() > 0 ){
                                                                                      String aOServer = (String) aServers.get(0);
                                                                                      // The bucket holds the full line, so the host is
                                                                                      // taken after '='. Example: "bg.server = h1" gives
                                                                                      // "h1".
                                                                                      int index = aOServer.indexOf('=');
                                                                                      if( index > 0 ) aOServer = aOServer.substring(index+1).trim();
                                                                                      aServers = (ArrayList) aRes.get(sBGProps[1]);
                                                                                      if( aServers == null ){
                                                                                        aServers = new ArrayList(1);
                                                                                        aRes.put(sBGProps[1],aServers);
                                                                                      }
                                                                                      // Looks for an existing history line for the old
                                                                                      // server; a new "#bg.server=" line is appended only
                                                                                      // when none matches, so history entries are not
                                                                                      // duplicated.
                                                                                      Pattern aPtn = Pattern.compile("#bg.server\\s*=\\s*"+aOServer);
                                                                                      for( int i = 0; aPrompt == null && i < aServers.size(); ++i ){
                                                                                        if (aPtn.matcher((String)aServers.get(i)).matches())
                                                                                          aPrompt = (String) aServers.get(i);
                                                                                      }
                                                                                      if( aPrompt == null )
                                                                                        aServers.add("#bg.server="+aOServer);
                                                                                    }
                                                                                    // The active bucket is replaced by exactly one line
                                                                                    // for the new server, which drops any other
                                                                                    // "bg.server" lines.
                                                                                    aServers = new ArrayList(1);
                                                                                    aServers.add("bg.server="+aServer);
                                                                                    aRes.put(sBGProps[0],aServers);
                                                                                    aServers = (ArrayList) aRes.get(sBGProps[2]);
                                                                                    if( aServers == null ){
                                                                                      aServers = new ArrayList(1);
                                                                                      aRes.put(sBGProps[2],aServers);
                                                                                    }
                                                                                    boolean found = false;
                                                                                    // One "#last.user" line per server. An existing line
                                                                                    // for aServer is replaced in place, and otherwise
                                                                                    // the new line is appended.
                                                                                    aPrompt = "#last.user = "+aServer+"#"+aUser;
                                                                                    Pattern aPtn = Pattern.compile("#last.user\\s*=\\s*"+aServer+"#.*");
                                                                                    for( int i = 0; found == false && i < aServers.size(); ++i ){
                                                                                      if( aPtn.matcher((String)aServers.get(i)).matches() ){
                                                                                        found = true;
                                                                                        aServers.set(i, aPrompt);
                                                                                      }
                                                                                    }
                                                                                    if( !found ) aServers.add(aPrompt);
                                                                                    // Reader and writer both work on the
                                                                                    // RandomAccessFile's descriptor and share its
                                                                                    // position. After parsing it sits at the end, so it
                                                                                    // is moved back to the start before writing.
                                                                                    raFile.seek(0L);
                                                                                    BufferedWriter aWriter = new BufferedWriter(new FileWriter(raFile.getFD()));
                                                                                    // Unmatched lines, including the header, are written
                                                                                    // first, followed by the active server, history and
                                                                                    // last-user lines, so the file keeps that fixed
                                                                                    // order after every rewrite.
                                                                                    WriteIt( aWriter, (ArrayList) aRes.get(sNoMatch) );
                                                                                    WriteIt( aWriter, (ArrayList) aRes.get(sBGProps[0]) );
                                                                                    WriteIt( aWriter, (ArrayList) aRes.get(sBGProps[1]) );
                                                                                    WriteIt( aWriter, (ArrayList) aRes.get(sBGProps[2]) );
                                                                                    aWriter.flush();
                                                                                    // Truncates at the end of what was just written,
                                                                                    // dropping leftover bytes when the new content is
                                                                                    // shorter than the old.
                                                                                    raFile.setLength(raFile.getFilePointer());
                                                                                  }
                                                                              catch( Exception e )
                                                                                {e.printStackTrace();}
                                                                              finally{
                                                                                    // Lock released before close, as in
                                                                                    // ParseBGPropsFile; cleanup errors are ignored.
                                                                                    try { if( aLock != null )
                                                                                            aLock.release();
                                                                                          if( raFile != null )
                                                                                            raFile.close();
                                                                                        }
                                                                                    catch( Exception e ) {}
                                                                                  }
                                                                      }
                                                                    }
                                                                  }

  /**
   * Reads every line from the descriptor's current position and files it under the first pattern
   * that matches the whole line, keyed by that pattern's string. The value stored is group 1, the
   * captured value, when puff is true, or group 0, the whole line, otherwise, trimmed either way.
   * Lines matching no pattern are stored untrimmed under sNoMatch, blank lines included. The
   * reader is not closed, because closing it would close the descriptor the caller still uses.
   */
  private static Hashtable ParseRAFFile( Pattern[]       aRegExp
                                       , RandomAccessFile aFile
                                       , boolean          puff
                                       ) throws Exception
                                         { String aLine = null;
                                           BufferedReader aReader = new BufferedReader(new FileReader(aFile.getFD()));
                                           Matcher[] aMatchers = new Matcher[aRegExp.length];
                                           int grp = puff ? 1 : 0;
                                           Hashtable aResult = new Hashtable(5);
                                           while( (aLine = aReader.readLine()) != null ){
                                             boolean match = false;
                                             for( int j = 0; !match && j < aRegExp.length; ++j ){
                                               // One Matcher per pattern is created on first use
                                               // and then reset for each line, so no new matchers
                                               // are built per line.
                                               if( aMatchers[j] == null )
                                                      aMatchers[j] = aRegExp[j].matcher(aLine);
                                               else   aMatchers[j].reset(aLine);
                                               // The assignment inside the condition records the
                                               // match and stops trying later patterns, so a line
                                               // is stored in one bucket only.
                                               if((match = aMatchers[j].matches()) == true ){
                                                 ArrayList list = (ArrayList)aResult.get(aRegExp[j].pattern());
                                                 if( list == null ){
                                                   list = new ArrayList(10);
                                                   aResult.put( aRegExp[j].pattern()
                                                              , list
                                                              );
                                                 }
                                                 list.add(aMatchers[j].group(grp).trim());
                                               }
                                             }
                                             if( !match ){
                                               ArrayList list = (ArrayList)aResult.get(sNoMatch);
                                               if( list == null ){
                                                 list = new ArrayList(10);
                                                 aResult.put( sNoMatch
                                                            , list
                                                            );
                                               }
                                               list.add(aLine);
                                             }
                                           }
                                           return aResult;
                                         }

  /**
   * Writes each string followed by the platform line separator; a null list, such as a bucket that
   * never received lines, writes nothing.
   */
  private static void WriteIt(BufferedWriter aWriter, ArrayList aBuf) throws Exception{
    if( aBuf == null ) return;
    for( int i = 0; i < aBuf.size(); ++i ){
      aWriter.write((String)aBuf.get(i));
      aWriter.newLine();
    }
  }

}
