/*
 * Loads named icons through a pluggable image loader that is set up once on first use, either from
 * a services properties resource or else from a file loader rooted at a configured icons folder. A
 * name that fails to load gets an empty toolkit image and is recorded in a shared missing-images
 * list. LoadImageFor caches icons by name, failed ones included, so a missing image is tried only
 * once. On Mac OS X at scale factor 2, paintIcon loads a double-resolution version once and draws
 * it at the normal icon size.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.appl.EG_IImageResourceLoader;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class BG_TImageIcon extends ImageIcon implements BG_ITemplateIcon
{
	private static boolean sIsImageLoaderSet = false;
	private static EG_IImageResourceLoader sImageLoader = null;
	private static ArrayList<String> sMissingImages = null;

	private static Hashtable<String, BG_TImageIcon> sIconCache = new Hashtable<String, BG_TImageIcon>(10);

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

	public static final String sPriority = "priority";
	public static final String sPriority_Immediate = "priority_immediate";
	public static final String sPriority_High = "priority_high";
	public static final String sPriority_Low = "priority_low";

	private Image iRetinaImage = null;
	private boolean iRetinaImageLoaded = false;
	private String iName = null;
	private boolean iFound = true;
	private boolean iTemplate = false;

	/**
	 * Runs at most once: the flag is set before anything is loaded, so a failure to read the
	 * resource or to create the loader is never retried and sImageLoader stays null, leaving every
	 * later icon missing.
	 */
	private static final synchronized void SetupImageLoader()
	{
		//only once
		if (sIsImageLoaderSet)
			return;
	
		sIsImageLoaderSet = true;
	
		//first look in the resources if a serviceloader set
		//if not a serviceloader set then on root and apply default filter plus platform postfix 
		
		Properties props = null;
		String serviceloader = null;
		
		try
		{
			String META_INF_LOADER = "META-INF/services/eg_images"; 
			InputStream propstream = null;
			ClassLoader cl = BG_TImageIcon.class.getClassLoader();
			if (cl == null)
				propstream = ClassLoader.getSystemResourceAsStream(META_INF_LOADER);
			else 
				propstream = cl.getResourceAsStream(META_INF_LOADER);
			
			// When the services resource exists, its "class" property names the loader class and
			// its other properties are passed to that loader.
			if (propstream != null)
			{		
				props = new Properties();
				props.load(propstream);
				propstream.close();
				serviceloader = props.getProperty("class");
			}
		}
		catch(Throwable th)
		{
			th.printStackTrace();
		}			
		
		// "dev.dat.icons" wins; otherwise "bg.client.root" gets "/dat/icons" appended, e.g.
		// "/opt/bg" gives "/opt/bg/dat/icons". With neither property set, no root is passed.
		if (props == null)
		{
			String root = null;
			IContext ctx = Context.getContext();
			Properties  bgprops = (ctx != null)?ctx.getBGProperties():System.getProperties(); 
				
			root = bgprops.getProperty("dev.dat.icons");
			if (root == null)
			{
				root = bgprops.getProperty("bg.client.root");
				if (root != null)
					root += "/dat/icons";
			}
			serviceloader = "com.ralletor.bg.core.server.appl.EG_TFileImageLoader";
			props = new Properties();
			if (root != null)
				props.setProperty("root", root);
			props.setProperty("extension",".gif;.png");
		}		

		// Set on both paths, so it overrides any postfix given in the services resource.
		props.setProperty("postfix",BG_TSystem.MAC_OS_X?"_mac":"_win");
		System.out.println("BG_TImageIcon:imageloading:");
		props.list(System.out);
		try
		{
			sImageLoader = (EG_IImageResourceLoader)Class.forName(serviceloader).newInstance();
			sImageLoader.SetProperties(props);
			System.out.println("   instantiated :"+sImageLoader.getClass().getName());
		}
		catch (Throwable th)
		{
			th.printStackTrace();
		}
	}
	
	public BG_TImageIcon(String aName)
	{
		this(aName, aName);
	}

	public BG_TImageIcon(String aName, String aDescription)
	{
		if (aName == null)
			throw new IllegalArgumentException("invalid name specified");

		setDescription(aDescription);
		iName = aName;
		// A name containing "template" anywhere, e.g. "toolbar-template", marks the icon as a
		// template.
		iTemplate = iName.contains("template");
		Image lresult = null;

		// A cheap check before the synchronized setup, which tests the flag again itself.
		if (!sIsImageLoaderSet)
			SetupImageLoader();

		if (sImageLoader != null)
		{
			try
			{
				lresult = sImageLoader.CreateImage(aName);
			}
			catch (Throwable th)
			{
				th.printStackTrace();
			}
		}
		
		// A thrown loader exception and a null result are treated the same way.
		if (lresult == null)
		{
			AddMissingImage(aName);
			iFound=false;
			lresult = Toolkit.getDefaultToolkit().getImage("");
		}
		setImage(lresult);
	}

	public boolean isFound()
	{
		if (iFound)
		{
			// Once the image's load status is anything other than COMPLETE, iFound turns false and
			// stays false on later calls.
			iFound = getImageLoadStatus() == MediaTracker.COMPLETE;
		}
		return iFound;
	}

	public boolean isTemplate() {
		return iTemplate;
	}

	public static BG_TImageIcon LoadImageFor(String aBaseName)
	{
		// Each Hashtable call is synchronized on its own, so two threads may both build an icon
		// for the same name and the later put wins.
		BG_TImageIcon lresult = sIconCache.get(aBaseName);
		if (lresult == null)
		{
			lresult = new BG_TImageIcon(aBaseName);
			// We still add to the cache because we don't want to try again next time
			sIconCache.put(aBaseName, lresult);
		}
		return lresult;
	}

	public synchronized void paintIcon(Component c, Graphics g, int x, int y)
	{
		//MAC_OS_X only
		if (BG_TSystem.MAC_OS_X && (!iRetinaImageLoaded || iRetinaImage != null))
		{			
			double scaleFactor = BG_TSwingUtilities.getScaleFactor(c);
			// Only a factor of exactly 2 uses the high-resolution image; any other factor falls
			// through to the normal image.
			if (scaleFactor == 2)
			{
				if (!iRetinaImageLoaded)
				{
					iRetinaImageLoaded = true;
					//try to create a retina image version
					if (sImageLoader != null)
					{
						try
						{
							iRetinaImage = sImageLoader.CreateImage(iName,scaleFactor);
							if (iRetinaImage != null)
								new ImageIcon(iRetinaImage);
						}
						catch(Throwable th)
						{
							th.printStackTrace();
						}
					}
				}
				
				// Drawn at the base icon size so the double-resolution image fills the same layout
				// space.
				if(iRetinaImage != null) // must have been loaded 
				{
					ImageObserver iobs = getImageObserver();
					if(iobs == null)
						g.drawImage(iRetinaImage, x, y, getIconWidth(), getIconHeight(), c);
					else	
						g.drawImage(iRetinaImage, x, y, getIconWidth(), getIconHeight(), iobs);
					return;
				}
			}
		}
		super.paintIcon(c, g, x, y);
	}

	/**
	 * Height comes before width here, unlike the usual width-then-height order.
	 */
	public static EmptyIcon GetEmptyIcon(int aH, int aW)
	{
		return new EmptyIcon(aH, aW);
	}

	public static class EmptyIcon implements Icon
	{

		int iHeight, iWidth;

		public EmptyIcon(int aH, int aW)
		{
			iHeight = aH;
			iWidth = aW;
		}

		public int getIconHeight()
		{
			return iHeight;
		}

		public int getIconWidth()
		{
			return iWidth;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{

		}
	}
	
	/**
	 * When the last name is removed the list is reset to null, so GetMissingImages returns null
	 * rather than an empty list.
	 */
	public static void IgnoreMissingImage(String aName)
	{
		if (sMissingImages != null)
		{
			sMissingImages.remove(aName);
			if (sMissingImages.size() <= 0)
				sMissingImages = null;
		}
	}
	
	static ArrayList<String> GetMissingImages()
	{
		return sMissingImages;
	}
	
	/**
	 * Null or empty names and names ending in "-file" or "-folder" are never recorded, and each
	 * name is stored only once.
	 */
	private static void AddMissingImage(String aName)
	{
		if (aName == null || aName.length() <= 0)
			return ;
	
		if (aName.endsWith("-file"))
			return;
	
		if (aName.endsWith("-folder"))
			return;
	
		if (sMissingImages == null)
			sMissingImages = new ArrayList<String>(20);
		
		if (!sMissingImages.contains(aName))
			sMissingImages.add(aName);
	}
}
