package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin;

import com.ralletor.bg.core.server.ui.pilot2.utl.PL_TClassLoader;

/**
 * Loads the user interface of a hot folder type: the class named under Tools/HotFolders/&lt;type&gt;
 * (for example HF_TDefaultUIImpl or HF_TJDFUIImpl), made with its no-argument constructor through
 * the class loader of Pilot's plug-ins.
 */
class HF_TUILoader {

    private HF_TUILoader() {
    }

    /**
     * Throws when the class is missing, cannot be made, or is no HF_IUIImpl.
     */
    static HF_IUIImpl LoadUI(String aClassName) throws Exception {
        return (HF_IUIImpl) PL_TClassLoader.LoadObject4Class(aClassName);
    }
}
