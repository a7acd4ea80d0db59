package com.ralletor.bg.core.server.products.cloud.ui;

import java.util.EventListener;

/**
 * Specifies the interface to be implemented by visual components that want to get notified when the requested pages
 * of a product are fetched.
 * 
 * @see CL_TProductPartPreviewEvent
 */
public interface CL_IProductPartPreviewListener extends EventListener {

    /**
     * Called when the previews of the pages of the product have been fetched.
     * 
     * @param theEvent The preview event
     */
    void previewsFetched(CL_TProductPartPreviewEvent theEvent);

}
