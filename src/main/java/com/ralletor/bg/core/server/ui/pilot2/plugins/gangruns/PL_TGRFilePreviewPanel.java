/*
 * Shows a page thumbnail loaded from the file server in the background, or a "no preview"
 * placeholder. A card layout holds the image label and the placeholder, and both are pinned to the
 * placeholder's preferred size. updatePreviewIcon starts a SwingWorker that waits briefly, queries
 * the server, and turns raw RGB bytes into an image. Its done method picks the card on the event
 * dispatch thread, and cancel stops the current worker and shows the placeholder at once.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TNoPreviewIcon;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutionException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingWorker;
import javax.swing.border.LineBorder;

public class PL_TGRFilePreviewPanel extends JPanel
{
	/**
	 * Reports the preferred size as the maximum, so the panel is not stretched.
	 */
	private PreviewCardLayout iCardLayout;
    /**
     * Only the latest worker is held; updatePreviewIcon replaces it without cancelling, so the
     * details panel calls cancel first.
     */
    private PreviewUpdater iPreviewUpdater;
    
    private JLabel iPreview;
    private PL_TNoPreviewIcon iNoPreview;

    public PL_TGRFilePreviewPanel()
    {
    	iNoPreview = new PL_TNoPreviewIcon(Loc.translate("pilot2.nopreview"));
    	
    	// Create preview.
    	iPreview = new JLabel();
    	iPreview.setHorizontalAlignment(SwingConstants.CENTER);
    	// Pinning the label to the placeholder's size keeps the panel the same size whichever card
    	// is shown.
    	iPreview.setMaximumSize(iNoPreview.getPreferredSize());
    	iPreview.setMinimumSize(iNoPreview.getPreferredSize());
    	iPreview.setPreferredSize(iNoPreview.getPreferredSize());
    	
        // Add everything to the panel.
        setOpaque(false);
        setBorder(new LineBorder(new Color(0xe5, 0xe5, 0xe5)));
        
        iCardLayout = new PreviewCardLayout();
        setLayout(iCardLayout);
        add(iPreview, "PREVIEW");
        add(iNoPreview, "NOPREVIEW");
    }

    public void cancel()
    {
    	if (iPreviewUpdater != null)
    	{
    		// Passing true interrupts the worker thread, which can end its 250 ms wait early.
    		iPreviewUpdater.cancel(true);
    	}
    	
    	setPreviewIcon(null);
    }

    public void updatePreviewIcon(BG_TURL pPreviewIconURL, int pPageNumber)
    {
        iPreviewUpdater = new PreviewUpdater(pPreviewIconURL, pPageNumber);
        iPreviewUpdater.execute();
    }

    /**
     * A null icon shows the placeholder card; the label keeps its old icon but is hidden.
     */
    private void setPreviewIcon(ImageIcon pIcon)
    {
		if (pIcon != null)
		{
			iPreview.setIcon(pIcon);
			iCardLayout.show(this, "PREVIEW");
		}
		else
		{
			iCardLayout.show(this, "NOPREVIEW");
		}
    }
    
    private class PreviewUpdater extends SwingWorker<ImageIcon, String>
    {
        private BG_TURL iPreviewIconURL;
        private int iPageNumber;
        private Hashtable<String, Object> iPreviewIconInfo;
        
        public PreviewUpdater(BG_TURL pPreviewIconURL, int pPageNumber)
        {
            iPreviewIconURL = pPreviewIconURL;
            iPageNumber = pPageNumber;
        }

        @Override
        protected ImageIcon doInBackground() throws Exception
        {
        	ImageIcon tPreview = null;

        	// Wait a moment before querying the file server.
        	Thread.sleep(250);
        	
            // Any failure to fetch leaves the info null, so no icon is built and done shows the
            // placeholder.
            iPreviewIconInfo = getPreviewIconInfo();

			if (iPreviewIconInfo != null)
			{
				tPreview = createIcon(iPreviewIconInfo);
			}
			
			return tPreview;
        }

		@Override
		protected void done()
		{
			ImageIcon tIcon = null;
			
	        try
			{
				// A cancelled worker yields a null icon, and get is never called on it since that
				// would throw CancellationException, which is not caught here.
				if (isDone() && !isCancelled())
				{
					tIcon = get();
				}
			}
	        catch (InterruptedException ex)
	        {
	            ex.printStackTrace();
	        }
	        catch (ExecutionException ex)
	        {
	            ex.printStackTrace();
	        }

			// done runs on the event dispatch thread, so the card can be switched here directly.
			setPreviewIcon(tIcon);
		}

		@SuppressWarnings("unchecked")
        private Hashtable<String, Object> getPreviewIconInfo()
        {
            Hashtable<String, Object> tPreviewIconInfo = null;

			if (iPreviewIconURL != null)
			{
				if (iPreviewIconInfo != null)
				{
					BG_TURL tPreviewIconURL = (BG_TURL)iPreviewIconInfo.get("URL");
					
					if (iPreviewIconURL.equals(tPreviewIconURL))
					{
						tPreviewIconInfo = iPreviewIconInfo;
					}
				}
				
				try
				{
					Hashtable<String, Object> tCommand = new Hashtable<String, Object>();
					// Pages are numbered from 1 but the icon index starts at 0: page 3 asks for
					// index 2, and a page of 0 or less sends BG_TAnyNull instead.
					tCommand.put("Icon", iPageNumber > 0 ? new BG_TUInt32(iPageNumber - 1) : BG_TAnyNull.sInstance);
					tCommand.put("Pages", BG_TAnyNull.sInstance);
					tCommand.put("Icon_Size", new BG_TUInt32(getPreferredIconSize()));
	
		        	Hashtable<String, Object> tQueryResult = Finder.getFileServer().Query(iPreviewIconURL, tCommand);
		
		        	// Accepted only when "Icon" is a Vector whose first element is a Hashtable; an
		        	// empty Vector throws inside the try and gives null.
		        	if (tQueryResult.containsKey("Icon") && tQueryResult.get("Icon") instanceof Vector &&
		        		((Vector<Object>)tQueryResult.get("Icon")).elementAt(0) instanceof Hashtable)
		        	{
		        		tPreviewIconInfo = (Hashtable<String, Object>)((Vector<Object>)tQueryResult.get("Icon")).elementAt(0);
		        		// The URL is stored with the icon data it came from.
		        		tPreviewIconInfo.put("URL", iPreviewIconURL);
		        	}
				}
	            catch (Exception ex)
	            {
	                ex.printStackTrace();
	            }
			}

        	return tPreviewIconInfo;
        }
        
        private ImageIcon createIcon(Hashtable<String, Object> pPreviewIconInfo)
        {
        	ImageIcon tPreviewIcon = null;
        	
			try
			{
				// Only "RGB" data is decoded; other types return null and the placeholder stays,
				// and a missing "Type" throws and is caught below.
				if (pPreviewIconInfo.containsKey("Data") && ((String)pPreviewIconInfo.get("Type")).equals("RGB"))
				{
	                int tWidth = ((BG_TUInt32)pPreviewIconInfo.get("Columns")).intValue();
	                int tHeight = ((BG_TUInt32)pPreviewIconInfo.get("Rows")).intValue();
	                byte tRawIconData[] = ((BG_TDataBlock)pPreviewIconInfo.get("Data")).GetData();
	                int tIconData[] = new int[tWidth * tHeight];

	                for (int i = 0; i < tWidth * tHeight; i++)
	                {               
			            // Three bytes per pixel in row order, packed as opaque ARGB: bytes 0x12,
			            // 0x34, 0x56 give 0xFF123456. Masking with 0xff undoes sign extension, so
			            // byte 0x80 becomes 128, not -128.
			            tIconData[i] =
			                0xff000000 |
			                ((0xff & (int)tRawIconData[3 * i]) << 16) |
			                ((0xff & (int)tRawIconData[3 * i + 1]) << 8) |
			                (0xff & (int)tRawIconData[3 * i + 2]);
			        }
	                
		            // Offset 0 and scan width tWidth mean rows follow each other with no padding.
		            MemoryImageSource tIconImage = new MemoryImageSource(tWidth, tHeight, tIconData, 0, tWidth);
		            tPreviewIcon = new ImageIcon(Toolkit.getDefaultToolkit().createImage(tIconImage));
				}
        	}
	        catch (Throwable ex)
	        {
	            ex.printStackTrace();
	        }
        	
        	return tPreviewIcon;
        }

		private Integer getPreferredIconSize()
		{
		    Integer tSize = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "FI_IconSize");
		    // The requested size is capped at the placeholder's width: a preference of 200 with a
		    // width of 128 asks for 128.
		    Integer tMaxAllowedSize = iNoPreview.getPreferredSize().width;
		    
		    // No larger than the size the panel can display!
		    return (tSize > tMaxAllowedSize ? tMaxAllowedSize : tSize);
		}
    }

    private class PreviewCardLayout extends CardLayout
    {
    	/**
    	 * Layouts that honour maximum sizes, such as BoxLayout, will then not grow the preview
    	 * beyond its preferred size.
    	 */
    	@Override
    	public Dimension maximumLayoutSize(Container parent)
    	{
    		return super.preferredLayoutSize(parent);
    	}
    }
}
