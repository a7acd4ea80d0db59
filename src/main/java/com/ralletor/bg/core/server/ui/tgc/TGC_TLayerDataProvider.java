package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Data provider for the layer combo box.
 * This data provider expects its input to be set by means
 * of setInputs(). When getChoices() is called, it
 * queries the file server for the layers of all the inputs.
 */
public class TGC_TLayerDataProvider extends TGC_TSmartCombo.TAbstractDataProvider
{
    private FS_TProxy mFileServerProxy;
    private BG_TFileInfo[] mInputs;
    /**
     * With 51 or more inputs the choice list stays empty and the file server is never queried.
     */
    private int mFileCountLimit; // If there are more than that many files, we disable the choice.

    /**
     * Constructs the data provider.
     * @param proxy file server proxy, must not be null
     */
    public TGC_TLayerDataProvider(FS_TProxy proxy)
    {
        if (proxy == null)
            throw new RuntimeException("The file server proxy must not be null");

        mFileCountLimit = 50;
        mFileServerProxy = proxy;
    }

    /**
     * Sets the inputs.
     * @param inputs  the inputs
     */
    public void setInputs(BG_TFileInfo[] inputs)
    {
        // Null means no inputs, and getChoices() then returns an empty list.
        mInputs = inputs;
    }

    /**
     * Returns each layer name once, in order of first appearance. Across files that order follows
     * the reply Hashtable's iteration order, which is not defined.
     */
    public Vector<?> getChoices(boolean willUpdate)
    {
        Vector vRet;
        
        vRet = new Vector();
        
        if (mInputs != null)
        {
            if (mInputs.length > mFileCountLimit)
                return vRet;
            
            try
            {
                Vector vURLs = new Vector(mInputs.length);
                
                for (BG_TFileInfo fi : mInputs)
                    vURLs.add(fi.GetURL());
                
                Hashtable iRequest = new Hashtable();
                // Asks only for the "Layers" attribute of each file; the value is just a
                // placeholder.
                iRequest.put("Layers", BG_TAnyNull.sInstance);
                
                Hashtable iRep = mFileServerProxy.Query(vURLs, iRequest, false);
                Iterator iIter = iRep.values().iterator();
                
                while (iIter.hasNext())
                {
                    // Each reply value is one file's attribute table, and "Layers" holds one
                    // Hashtable per layer with its "Name".
                    Vector vLayers = (Vector)((Hashtable)iIter.next()).get("Layers");

                    for (Hashtable iLayer : (Vector<Hashtable>)vLayers)
                    {
                        String sValue = (String)iLayer.get("Name");
                        // Several files often share a layer name, so duplicates are skipped.
                        if (!vRet.contains(sValue))
                            vRet.add(sValue);
                    }
                }
            }
            catch (Throwable e)
            {
                // Any failure, such as a file without a "Layers" entry, is printed, and the names
                // collected so far are still returned.
                e.printStackTrace();
            }
        }
        
        return vRet;
    }
}
