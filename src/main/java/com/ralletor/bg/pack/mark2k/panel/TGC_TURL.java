/*
 * A file-selection control tied to one named option in an options model. Each constructor
 * registers the control as its own change listener, so every new selection is written back to the
 * model under the option name and under name+"_dir" and name+"_name". update reads those keys to
 * refresh the shown directory and file name. The constructors differ only in the flags they pass
 * to the superclass and in whether template names are loaded from the config server.
 */
package com.ralletor.bg.pack.mark2k.panel;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

public class TGC_TURL extends BG_TBG_TURL implements BG_IBG_TURLChangeListener{
    private TGF_IOptions iModel;
    private String    iOptionName;  
    
    public TGC_TURL(TGF_IOptions iOptionsModelToUse, String iOptionNameToUse, boolean dirsOnly) {
    	super(dirsOnly);
		iModel = iOptionsModelToUse;
        iOptionName = iOptionNameToUse;       
        // Without this registration, selections made in the control would never reach the model.
        AddOutputSpecChangeListener(this);        
    }
    
    
    
    /**
     * A file control that takes templates; the caller gives the template names with setTemplate.
     */
    public TGC_TURL(TGF_IOptions iOptionsModelToUse, String iOptionNameToUse) {
    	super(false, false, true, false);
    	iModel = iOptionsModelToUse;
        iOptionName = iOptionNameToUse;
        AddOutputSpecChangeListener(this);
    }

    public void setTemplate(T_TName aTemplateNames) {
        allowTemplate(aTemplateNames);
    }

    public TGC_TURL(TGF_IOptions iOptionsModelToUse, String iOptionNameToUse, boolean dirsOnly, String iTaskTemplate) {
    	super(dirsOnly, false, true, false);
    	iModel = iOptionsModelToUse;
        iOptionName = iOptionNameToUse;       
        AddOutputSpecChangeListener(this);
        
        // Template names are built from the config server's tree name in lower case, first with no
        // section and then under "TaskTemplateNames" for the given task template.
        T_TName lBacTName = new T_TName();        
        // Add The default template name to allow the user to access several
        // different setting with Public parameters support in the same file.
        try {
            CFS_TProxy lCfs = Finder.getConfigServer();
            String lTreeName = lCfs.GetServerTreeName().toLowerCase();

            T_TCFS.FillTempl(lBacTName, lCfs, lTreeName, null, null, null);
            T_TCFS.FillTempl(lBacTName, lCfs, lTreeName, "TaskTemplateNames", iTaskTemplate, null);
            Object lDefFileName = null;
            allowTemplate(lBacTName);
        }
        catch (Throwable e)
        {
            // On any failure the stack trace is printed and allowTemplate is skipped, so the
            // control is built without these templates.
            e.printStackTrace();
        }
        
    }
        
    
	public void update() {
        // A null base option clears the display, even if the "_dir" or "_name" keys still hold
        // values.
        if ( iModel.getOption(iOptionName) != null ) {
            // we need to check to see if an object of type BG_TURL is stored
            BG_TURL selectedURL = null;
            Object value = iModel.getOption(iOptionName+"_dir");
            // A "_dir" value that is not a BG_TURL is ignored, leaving selectedURL null.
            if ( value instanceof BG_TURL)
                selectedURL = (BG_TURL) iModel.getOption(iOptionName+"_dir");
            String filename =  (String) iModel.getOption(iOptionName+"_name");
            
            // The combined base value is used only when neither split key is available; for
            // example, a plain String "out.txt" gives update(null, "out.txt").
            if (selectedURL == null && filename == null) {
                value = iModel.getOption(iOptionName);
    
                try {
                    if ( value instanceof BG_TURL ) {
                        BG_TURL url = (BG_TURL) value;
                        update(url.Parent(), url.FileName());
                    } else if ( value instanceof String ) {
                        update(null, (String) value);
                    }
                } catch (Exception e) {
                    // If reading the parent or file name of the URL throws, the display is
                    // cleared.
                    update(null, null);
                }
            } else {
                update(selectedURL, filename);
            }
        } else {
            update(null, null);
        }
    }
    
    /**
     * Capture the event which is triggered by the browse button to store the
     * newly selected file as a BG_TURL.
     */
    public void OutputSpecChanged(BG_TURL url, String filename) {
        String temp = filename;
        // With a null url the stored value is the bare file name; otherwise it is the url's
        // toString2 text, a slash, and the file name.
        if ( url != null )
            temp = url.toString2()+"/"+filename;
        
        // All three keys are written so that update can later rebuild the selection from the split
        // directory and name.
        iModel.setOption(iOptionName, temp);
        iModel.setOption(iOptionName+"_dir", url);
        iModel.setOption(iOptionName+"_name", filename);        
    }

}
