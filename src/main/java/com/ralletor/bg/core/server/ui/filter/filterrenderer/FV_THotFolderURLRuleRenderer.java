/*
 * Supplies a URL rule renderer with the hot folders a user may pick. It asks the hot folder server
 * for all hot folders and keeps only those that the container server reports as lying inside a job
 * container. Each entry from the server is a Hashtable whose "element" key holds that folder's
 * URL. The filter localization database is loaded once in the static block so the prompt and
 * column label translate.
 */
package com.ralletor.bg.core.server.ui.filter.filterrenderer;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.containerserver.server.CW_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TURLRuleRenderer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;

public class FV_THotFolderURLRuleRenderer extends BG_TURLRuleRenderer
{
    static
    {
        Loc.addDatabase("filter");
    }
    
    public FV_THotFolderURLRuleRenderer()
    {
        super(new HotFolderURLProvider());
    }
    
    private static class HotFolderURLProvider implements BG_TURLRuleRenderer.URLProvider
    {
        @Override
        public Icon getIcon()
        {
            return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button"); 
        }
        @Override
        public String getMessage()
        {
            return Loc.translate("filter.label.SELECT_ONE_OR_MORE_HOT_FOLDERS");
        }
        @Override
        public String getAttributeName()
        {
            return Loc.translate("filter.column.HOT_FOLDER");
        }
        @Override
        public BG_TURL[] getURLs()
        {
            return getHotFolderUrls();
        }
        
        private BG_TURL[] getHotFolderUrls()
        {
            try
            {
                // The container proxy is fetched once before the loop and reused for every folder
                // check.
                CW_TProxy proxy = Finder.getContainerServer();
                Vector hotFolders = Finder.getHotFolderServer().HotFolders();
                ArrayList allowedHotFolders = new ArrayList();
                for (Object hotFolder1 : hotFolders)
                {
                    Hashtable hotFolder = (Hashtable) hotFolder1;
                    BG_TURL hotFolderURL = (BG_TURL) hotFolder.get("element");
                    // only hot folders that lie inside a job container are offered
                    if (Boolean.TRUE.equals(proxy.InJobContainer(hotFolderURL)))
                        allowedHotFolders.add(hotFolderURL);
                }
                // The array is sized to the filtered count so toArray fills it in place; with two
                // of five folders inside job containers, the result has length two.
                BG_TURL[] urls = new BG_TURL[allowedHotFolders.size()];
                allowedHotFolders.toArray(urls);
                return urls;
            }
            catch (Throwable ex)
            {
                // Any failure from either server or from a cast discards the folders gathered so
                // far and yields an empty array.
                ex.printStackTrace();
                return new BG_TURL[0];
            }
        }
    }
}
