package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.appl.EG_IImageResourceLoader;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.ImageObserver;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * <b>Custom - extensible - image icon with custom failure heuristics.</b>
 * <br>
 * - This class uses the specified image loader to create a new image icon.
 *   When no such icon is found, the system default image icon is created instead.
 * - The singleton property keeps track of all requested images that were not available
 * - Based on the icon name (first param in the constructor) this class determines
 *   whether this icon is a template icon. In order to have a custom icon be treated
 *   as a template icon, add "template" somewhere in the icon name.
 */
public class BG_TImageIcon extends ImageIcon implements BG_ITemplateIcon
{
    /**
     * Static state shared by every icon. sMissingImages is null while no name is recorded.
     */
    private static boolean sIsImageLoaderSet = false; // image loader initially not set
    private static EG_IImageResourceLoader sImageLoader = null; // global object
    private static ArrayList<String> sMissingImages; // global missing images
    private static Hashtable<String, BG_TImageIcon> sIconCache = new Hashtable<String, BG_TImageIcon>(10);  // icon cache
    //
    public static final String sState_SuccessfullyDone = "status_successfully_done";
    public static final String sState_WarningDone = "status_warning_done";
    public static final String sState_Failed = "status_failed";
    public static final String sState_Waiting = "status_waiting";
    public static final String sState_Running = "status_running";
    public static final String sState_PausedUntil = "status_paused_untill";
    public static final String sState_Paused = "status_paused";
    public static final String sState_WorkflowFailed = "status_workflow_failed";
    public static final String sState_Cancelled = "status_cancelled";
    public static final String sState_Executed = "status_executed";
    public static final String sState_Finished = "status_finished";
    public static final String sState_InOutputWorkflow = "status_in_output_workflow";
    public static final String sState_InPlateMerger = "status_in_plate_merger";
    public static final String sState_Unknown = "status_unknown";
    //
    public static final String sPriority = "priority";
    public static final String sPriority_Immediate = "priority_immediate";
    public static final String sPriority_High = "priority_high";
    public static final String sPriority_Low = "priority_low";
    private Image iRetinaImage = null; // optional retina image
    private boolean iRetinaImageLoaded = false; // TRUE if retina image was loaded
    // members
    private String iName; // name
    /**
     * Starts true and only ever changes to false.
     */
    private boolean iFound = true; // TRUE if this image WAS retrieved
    private boolean iTemplate = false; // true when the name marks this image as template image

    // INITIALIZATION //////////////////////////////

    private static final synchronized void SetupImageLoader()
    {
        // Safety.
        if (sIsImageLoaderSet)
        {
            return;
        }
        sIsImageLoaderSet = true; // setup
        // 
        // Property file loading.
        Properties lProperties = null;
        String lClassName = null;
        try
        {
            // An optional service file on the class path. Its "class" property names the loader
            // class, and all its properties are handed to that loader.
            String lPath = "META-INF/services/eg_images";
            ClassLoader lLoader = BG_TImageIcon.class.getClassLoader();
            // A null class loader means the bootstrap loader, so the system resource lookup is
            // used.
            InputStream lStream = lLoader == null ? ClassLoader.getSystemResourceAsStream(lPath) : lLoader.getResourceAsStream(lPath);
            //
            // Safety.
            if (lStream != null)
            {
                lProperties = new Properties();
                lProperties.load(lStream);
                lStream.close();
                //
                // Property file present - overwrite image loader
                lClassName = lProperties.getProperty("class");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace(); // default to fallback...
        }
        //
        // Fallback creational if not instantiated.
        if (lProperties == null)
        {
            IContext lContext = Context.getContext();
            Properties lBgProperties = null;
            if (lContext != null)
            {
                lBgProperties = lContext.getBGProperties();
            }
            else
            {
                lBgProperties = System.getProperties();
            }
            // Root comes from dev.dat.icons, otherwise bg.client.root followed by "/dat/icons".
            String lRoot = lBgProperties.getProperty("dev.dat.icons");
            if (lRoot == null)
            {
                lRoot = lBgProperties.getProperty("bg.client.root");
                if (lRoot != null)
                {
                    lRoot += "/dat/icons";
                }
            }
            // default image loader
            lClassName = "com.ralletor.bg.core.server.appl.EG_TFileImageLoader";
            lProperties = new Properties();
            if (lRoot != null)
            {
                lProperties.setProperty("root", lRoot);
            }
            lProperties.setProperty("extension", ".gif;.png");
        }
        // Determine the icon postfix based on the operating system.
        lProperties.setProperty("postfix", BG_TSystem.MAC_OS_X ? "_mac" : "_win");
        // The postfix set above overrides any postfix from the service file.
        System.out.println("BG_TImageIcon:imageloading:");
        lProperties.list(System.out);
        try
        {
            // create loader
            sImageLoader = (EG_IImageResourceLoader )Class.forName(lClassName).newInstance();
            sImageLoader.SetProperties(lProperties);
            System.out.println("   instantiated :"+sImageLoader.getClass().getName());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    // CONSTRUCTION //////////////////////

    public BG_TImageIcon(String aName)
    {
        this(aName, aName);
    }

    public BG_TImageIcon(String aName, String aDescription)
    {
        // Safety.
        if (aName == null)
        {
            throw new IllegalArgumentException("invalid name specified");
        }
        setDescription(aDescription);
        iName = aName;
        // Case-sensitive, and matches "template" anywhere in the name.
        iTemplate = aName.contains("template");
        // Setup image loader if needed
        if (!sIsImageLoaderSet)
        {
            // Unsynchronized fast check. SetupImageLoader checks again under its lock.
            SetupImageLoader();
        }
        // Retrieve image
        Image lImage = null;
        if (sImageLoader != null)
        {
            try
            {
                lImage = sImageLoader.CreateImage(aName);
                //
                // Try to retrieve a double resolution image on Windows
                if (BG_TSystem.WINDOWS)
                {
                    // On Windows an optional 2x variant is combined with the base image into a
                    // multi-resolution image. The base image comes first.
                    Image lImage2 = sImageLoader.CreateImage(aName, 2.0);
                    if (lImage2 != null)
                    {
                        // The ImageIcon constructor waits for the image to load, so both images
                        // are complete before being combined.
                        new ImageIcon(lImage2); // force image loading
                        new ImageIcon(lImage);  // current image

                        lImage = new BaseMultiResolutionImage(lImage, lImage2);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (lImage == null)
        {
            // The name is recorded as missing, and a placeholder image from the toolkit is used so
            // the icon still has an image.
            AddMissingImage(aName);
            iFound = false;
            lImage = Toolkit.getDefaultToolkit().getImage(""); // fall back default icon
        }
        setImage(lImage);
    }

    // HELPERS : MANIPULATORS ////////////////

    public boolean isFound()
    {
        if (iFound)
        {
            // A loaded image whose MediaTracker status is not COMPLETE also counts as not found.
            // Once false, this is never re-checked.
            iFound = (getImageLoadStatus() == MediaTracker.COMPLETE);
        }
        return iFound;
    }

    @Override
    public boolean isTemplate()
    {
        return iTemplate;
    }

    // HELPERS : STATIC FWD //////////////////

    public static BG_TImageIcon LoadImageFor(String aName)
    {
        // The same name always returns the same instance. Entries are never removed, so a missing
        // image is not retried through this method.
        BG_TImageIcon lIcon = sIconCache.get(aName);
        if (lIcon == null)
        {
            lIcon = new BG_TImageIcon(aName);
            sIconCache.put(aName, lIcon);
        }
        return lIcon;
    }

    /**
     * Synchronized so the lazy retina load below happens at most once per icon.
     */
    @Override
    public synchronized void paintIcon(Component aComponent, Graphics aGraphics, int aX, int aY)
    {
        // Only try the retina image while it is not yet loaded or was found
        if (BG_TSystem.MAC_OS_X && (!iRetinaImageLoaded || (iRetinaImage != null)))
        {
            double lScale = BG_TSwingUtilities.getScaleFactor(aComponent);
            if (lScale == 2.0)
            {
                //
                // Lazy loading of the retina image just as needed.
                if (!iRetinaImageLoaded)
                {
                    // Marked as loaded before the attempt, so a loader that throws is not retried.
                    iRetinaImageLoaded = true;
                    if (sImageLoader != null)
                    {
                        try
                        {
                            iRetinaImage = sImageLoader.CreateImage(iName, lScale);
                            if (iRetinaImage != null)
                            {
                                new ImageIcon(iRetinaImage); // force image loading
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                if (iRetinaImage != null)
                {
                    ImageObserver lObserver = getImageObserver();
                    if (lObserver == null)
                    {
                        // Drawn at the icon's logical size, so the 2x image fills the same area as
                        // the base image.
                        aGraphics.drawImage(iRetinaImage, aX, aY, getIconWidth(), getIconHeight(), aComponent);
                    }
                    else
                    {
                        aGraphics.drawImage(iRetinaImage, aX, aY, getIconWidth(), getIconHeight(), lObserver);
                    }
                    return; // DONE
                }
            }
        }
        //
        // Fall back to default rendering.
        super.paintIcon(aComponent, aGraphics, aX, aY);		// paint the icon
    }

    // STATIC HELPERS //////////////////

    public static EmptyIcon GetEmptyIcon(int aHeight, int aWidth)
    {
        // Arguments are height first, then width.
        return new EmptyIcon(aHeight, aWidth);
    }

    // STATIC FUNCTIONS : MANIPULATORS //////////////////

    public static void IgnoreMissingImage(String aName)
    {
        if (sMissingImages != null)
        {
            sMissingImages.remove(aName);
            //
            if (sMissingImages.size() <= 0)
            {
                // Reset to null rather than left empty, so GetMissingImages returns null when
                // nothing is missing.
                sMissingImages = null;
            }
        }
    }

    static ArrayList<String> GetMissingImages()
    {
        // Returns the shared list itself, or null.
        return sMissingImages;
    }

    // STATIC FUNCTIONS /////////////////

    private static void AddMissingImage(String aName)
    {
        // Safety
        if ((aName == null) || (aName.length() <= 0))
        {
            return;
        }
        // Tree related images are not present, but they are not an error.
        if (aName.endsWith("-file"))
        {
            return;
        }
        if (aName.endsWith("-folder"))
        {
            return;
        }
        //
        // Create the global array if it is still empty.
        if (sMissingImages == null)
        {
            sMissingImages = new ArrayList<String>(20);
        }
        //
        // only add new items
        if (!sMissingImages.contains(aName))
        {
            sMissingImages.add(aName);
        }
    }

    // INNER CLASS :: EMPTY ICON :///////////////////////////////

    public static class EmptyIcon implements Icon
    {
        int iHeight, iWidth;

        public EmptyIcon(int aHeight, int aWidth)
        {
            iHeight = aHeight;
            iWidth = aWidth;
        }

        @Override
		public int getIconHeight()
        {
            return iHeight;
        }

        @Override
		public int getIconWidth()
        {
            return iWidth;
        }

        @Override
		public void paintIcon(Component aComp, Graphics aGraphics, int aX, int aY)
        {
            // do nothing
        }
    }
}
