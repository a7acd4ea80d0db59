package com.ralletor.bg.core.server.products.cloud.ui;

import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.bgtypes.BG_TPartialResultException;
import com.ralletor.bg.core.server.products.bs.entity.ProductPart;
import com.ralletor.bg.core.server.ui.general.BG_TPreviewManager;
import com.ralletor.bg.core.server.ui.general.BG_TResourceContainer;
import com.dorviza.server.cloud.map.clt.CM_TProxy;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.event.EventListenerList;

/**
 * Fetches product part thumbnails through the cloud proxy and tells registered listeners when a
 * batch is processed.
 */
public class CL_TProductPartPreviewManager extends BG_TPreviewManager<ProductPart>
{
  private EventListenerList mEventListeners = new EventListenerList();
  /**
   * One shared empty icon for parts without a thumbnail, so callers can compare against
   * getErrorImageIcon by identity.
   */
  private ImageIcon mErrorImageIcon = new ImageIcon();

  public ImageIcon getErrorImageIcon()
  {
    return mErrorImageIcon;
  }

  public void addPreviewListener(CL_IProductPartPreviewListener iPreviewListener)
  {
    mEventListeners.add(CL_IProductPartPreviewListener.class, iPreviewListener);
  }

  public void removePreviewListener(CL_IProductPartPreviewListener iPreviewListener)
  {
    mEventListeners.remove(CL_IProductPartPreviewListener.class, iPreviewListener);
  }

  protected void firePreviewEvent(CL_TProductPartPreviewEvent iEvent)
  {
    Object[] listeners = mEventListeners.getListenerList();
    // EventListenerList stores class and listener pairs. Walking back from the end notifies the
    // most recently added listener first.
    for (int i = listeners.length - 2; i >= 0; i -= 2)
    {
      if (listeners[i] == CL_IProductPartPreviewListener.class)
      {
        ((CL_IProductPartPreviewListener) listeners[i + 1]).previewsFetched(iEvent);
      }
    }
  }

  /**
   * The result is keyed by entry id, and every requested entry gets an icon. Exceptions other than
   * partial results propagate.
   */
  protected Map<String,ImageIcon> fetchInBackground(
      List<Entry<ProductPart>> iToBeFetched) throws Exception
  {
    //collect the cloud paths of the parts to fetch:
    List<String> itemsToFetch = new ArrayList<>();
    for (Entry<ProductPart> entry : iToBeFetched)
    {
      itemsToFetch.add(CL_TProductUtilities.getCloudPath(entry.getValue()));
    }

    //parts that are not found will have null thumbnails...
    Map<String,BG_TDataBlock> fetchedThumbNails;
    try
    {
      CM_TProxy proxy = BG_TResourceContainer.getInstance().getResource(CM_TProxy.class);
      fetchedThumbNails = proxy.FetchPreviewForParts(itemsToFetch);
    }
    catch (BG_TPartialResultException ex)
    {
      ex.printStackTrace();

      // Only BG_TDataBlock values from the partial result are kept. Anything else counts as
      // missing and gets the error icon.
      fetchedThumbNails = new HashMap<>();//the non-existing parts should get null data blocks

      //this means we have partial result in the exception
      Map<String,Object> partialResult = (Map<String,Object>) ex.getPartialResult();
      for (Map.Entry<String,Object> entry : partialResult.entrySet())
      {
        String key = entry.getKey();
        Object value = entry.getValue();
        if (value instanceof BG_TDataBlock)
          fetchedThumbNails.put(key, (BG_TDataBlock) value);
      }
    }

    //guarantee that every entry will be set the icon before it's returned
    Map<String,ImageIcon> preparedForDisplay = new HashMap<>(iToBeFetched.size());
    for (Entry<ProductPart> entry : iToBeFetched)
    {
      // The path must be built the same way as for the request, since it is the key into the
      // server result.
      String pathId = CL_TProductUtilities.getCloudPath(entry.getValue());

      // if nothing is returned from the server, the error icon is used
      ImageIcon icon;
      BG_TDataBlock thumbNail = fetchedThumbNails.get(pathId);
      if (thumbNail != null)
      {
        //if there IS a thumbnail we can use it to create the image icon
        Image image = Toolkit.getDefaultToolkit().createImage(thumbNail.GetData());
        icon = new ImageIcon(image);
      }
      else
      {
        //...otherwise, put the default error image:
        icon = mErrorImageIcon;
      }

      preparedForDisplay.put(entry.getId(), icon);
    }

    return preparedForDisplay;
  }

  protected void process(List<BG_TPreviewManager.Entry<ProductPart>> iToBeProcessed) {
    firePreviewEvent(new CL_TProductPartPreviewEvent(this, iToBeProcessed));
  }

}
