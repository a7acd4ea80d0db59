/*
 * Builds the LinkEdge options panel: one options model drives three tabs, and a listener on the
 * model routes each changed option name to the refresh method of the tab that shows it. update()
 * first inspects the first input through the file-server proxy. That tells the pack tab whether
 * the input is packed, and gives the JPEG tab the page size and page count. Only then are the tabs
 * refreshed, so the pack tab reads the detected mode. The static block loads the localisation
 * databases before any caption is translated.
 */
package com.ralletor.bg.pack.tools.linkedge.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

public class LinkEdge_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
    private LinkEdge_TOptionsModel iModel;
    private LinkEdge_TPackTab iPackTab;
    private LinkEdge_TJPEGTab iJPEGTab;
    private LinkEdge_TXMLTab  iXMLTab;


    static
    {
        try {
            Loc.addDatabase("apdlout");
            Loc.addDatabase("linkedge");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public LinkEdge_TOptionsPanel() throws Exception
    {
    	super(new LinkEdge_TOptionsModel());

        setLayout(new BorderLayout());

        // The model is read back from the superclass and cast. It is the same object passed to
        // super and given to every tab.
        iModel = (LinkEdge_TOptionsModel)this.getModel();
        iModel.addPropertyChangeListener(new PropertyChangeHandler());

        iPackTab = new LinkEdge_TPackTab(iModel);
        iXMLTab = new LinkEdge_TXMLTab(iModel);
        iJPEGTab = new LinkEdge_TJPEGTab(iModel);

        BG_TTabbedPane tabbedPane= new BG_TTabbedPane();
        tabbedPane.add(iPackTab,Loc.translate("linkedge.caption.panel.Pack"));
        tabbedPane.add(iXMLTab,Loc.translate("linkedge.caption.panel.XMLReport"));
        tabbedPane.add(iJPEGTab,Loc.translate("linkedge.caption.panel.Jpeg"));

        add(tabbedPane,BorderLayout.CENTER);
    }


    private class PropertyChangeHandler implements PropertyChangeListener
    {
        /**
         * Every name flagged in the model's setFireEvents has a branch here, and other names are
         * ignored. JPEGLimitHeight and JPEGLimitNumberOfRows share code 4, and JPEGLimitWidth and
         * JPEGLimitNumberOfCols share code 5.
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            String propertyName = evt.getPropertyName();

            if(propertyName.equals("JPEGResolution"))
            {
                iJPEGTab.updateJpeg(1);
            }
            else if(propertyName.equals("JPEGNumberOfRows"))
            {
                iJPEGTab.updateJpeg(2);
            }
            else if(propertyName.equals("JPEGNumberOfCols"))
            {
                iJPEGTab.updateJpeg(3);
            }
            else if(propertyName.equals("PAF"))
            {
                iPackTab.update();
            }
            else if(propertyName.equals("PafMode"))
            {
                iPackTab.update();
            }
            else if(propertyName.equals("UsePassWord"))
            {
                iPackTab.update();
            }
            else if(propertyName.equals("XML") ||
                    propertyName.equals("XMP") ||
                    propertyName.equals("HideOpacityMaskInks"))
            {
                iXMLTab.update();
            }
            else if(propertyName.equals("JPEG"))
            {
                iJPEGTab.update();
            }
            else if(propertyName.equals("JPEGLimitHeight"))
            {
                iJPEGTab.updateJpeg(4);
            }
            else if(propertyName.equals("JPEGLimitWidth"))
            {
                iJPEGTab.updateJpeg(5);
            }
            else if(propertyName.equals("JPEGLimitNumberOfRows"))
            {
                iJPEGTab.updateJpeg(4);
            }
            else if(propertyName.equals("JPEGLimitNumberOfCols"))
            {
                iJPEGTab.updateJpeg(5);
            }
        }
    }


    @Override
    public void update()
    {
        // Reading the file info and refreshing the tabs are separate try blocks, so a failure in
        // the first still lets the tabs refresh.
        try
        {
            retrieveFileInfo();
        }
        catch (Exception e)
        {
             e.printStackTrace();
        }

        try
        {
            iPackTab.update();
            iXMLTab.update();
            iJPEGTab.update();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    @Override
    public void launch()
    {
        iPackTab.launch();
        iJPEGTab.launch();
        iXMLTab.launch();
    }


    @Override
    public boolean isPackable()
    {
        return true;
    }


	private void retrieveFileInfo()
	{
		boolean isPAFInput = false;
		BG_TFileInfo[] fileInfos;
		BG_TFileInfo fileInfo;
		BG_TURL url;
		FS_TProxy fsProxy;
		String ext;
		Hashtable queryResult;
	    // -1.0 marks a size the query did not report, and such a size is not passed on.
	    double hsize = -1.0;
	    double vsize = -1.0;
	    int nrpages = 0;

		try
		{
			// Only the first input is examined. With no inputs the packed state is never set, so
			// the pack tab keeps deriving it from PafMode, and the page count becomes
			// Integer.MAX_VALUE.
			fileInfos = iModel.getInputs();
			if (fileInfos.length > 0)
			{
				fileInfo = fileInfos[0];
				url = fileInfo.GetURL();
				ext = url.Extension();

				// Extensions are compared case-insensitively against dot-prefixed forms, so an
				// extension of ".PAFSC" counts as packed.
				if (ext.equalsIgnoreCase(".paf") || ext.equalsIgnoreCase(".pafsc"))
					isPAFInput = true;

				if (isPAFInput == true)
					iPackTab.SetIsPackedFile(true);
				else
					iPackTab.SetIsPackedFile(false);

				try
				{
					fsProxy = iModel.GetProxyProvider().getResource(FS_TProxy.class);
					queryResult = fsProxy.Query(url);
					if (queryResult.containsKey("HSize"))
						hsize = ((Double)queryResult.get("HSize")).doubleValue();
					if (queryResult.containsKey("VSize"))
						vsize = ((Double)queryResult.get("VSize")).doubleValue();
					// Margins are added to the size in their direction. For example, HSize 210
					// with left and right margins of 5 gives 220 for SetGrsHSize.
					if (queryResult.containsKey("TopMargin"))
						vsize += ((Double)queryResult.get("TopMargin")).doubleValue();
					if (queryResult.containsKey("BottomMargin"))
						vsize += ((Double)queryResult.get("BottomMargin")).doubleValue();
					if (queryResult.containsKey("LeftMargin"))
						hsize += ((Double)queryResult.get("LeftMargin")).doubleValue();
					if (queryResult.containsKey("RightMargin"))
						hsize += ((Double)queryResult.get("RightMargin")).doubleValue();
					if (hsize != -1.0)
						iJPEGTab.SetGrsHSize(hsize);
					if (vsize != -1.0)
						iJPEGTab.SetGrsVSize(vsize);
					// A missing NrPages means Integer.MAX_VALUE. If the proxy lookup or the query
					// threw earlier, the count stays at 0.
					if (queryResult.containsKey("NrPages"))
						nrpages = ((BG_TUInt32)queryResult.get("NrPages")).intValue();
					else
						nrpages = Integer.MAX_VALUE;
				}
				catch (Exception ex)
				{
					System.out.println("LinkEdge - An error occurred while retrieving the file size");
					ex.printStackTrace();
				}
			}
			else
			{
				nrpages = Integer.MAX_VALUE;
			}
		}
		catch (Exception e)
		{
			System.out.println("LinkEdge - An error occurred while connecting to the file-server");
			e.printStackTrace();
		}
		// Runs even after either failure, so the JPEG tab is given a page count in every case: 0
		// after an early failure, or Integer.MAX_VALUE when the count is unknown.
		iJPEGTab.SetNumberOfPages(nrpages);
	}
}
