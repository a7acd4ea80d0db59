/*
 * Builds a file chooser that lists only files below one root directory, with file-type filters
 * picked by mode and by enabled features. The static factory sets the look-and-feel read-only flag
 * around the constructor call and then restores the old value. The constructor installs the
 * single-root file system view and removes the current default filter. It then adds one filter per
 * allowed type while also collecting the extensions and a joined label. In the open and pack
 * modes, a final filter then accepts every collected type at once.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;

import java.io.IOException;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.UIManager;

/**
 * A FileChooser that shows files with the selected extensions below a single root directory.
 *
 */
class ICPro_TOpenFile extends JFileChooser  
{
	/**
	 * Values for the mode argument; any other value adds no filters, so the chooser is left
	 * without a file filter.
	 */
	public static final int   OPEN_MODE        = 0;
	public static final int   IMPORT_MODE_SCRDGC= 1;
	public static final int   PACK_MODE        = 2;
	
	/**
	 * Extensions are stored without the dot; the filter labels add the "*." prefix themselves.
	 */
	private static String sDgcExtension         = "dgc";
	private static String sScrDgcExtension      = "scrdgc";
	private static String sICProExtension       = "icpro";
	private static String sPSCurveSetExtension  = "prsync";
	private static String sDgcDescription       = "DGC Files";
	private static String sScrDgcDescription    = "SCRDGC Files";
	private static String sICProDescription     = "Curve Strategies";
	private static String sPSCurveSetDescription= "PressSync Curve Sets";
			
	/**
	 * The old value may be null if the key was never set; putting it back restores the prior state
	 * either way, so other choosers made later keep their usual setting.
	 */
	static ICPro_TOpenFile CreateOpenFileInstance(String start, int mode, ICPro_TFeaturesManager featuresManager)
	{
	    // create the chooser with a read-only UI, then restore the previous setting
	    Boolean readOnly= (Boolean) UIManager.get("FileChooser.readOnly");
	    UIManager.put("FileChooser.readOnly", Boolean.TRUE);
	    ICPro_TOpenFile openFile = new ICPro_TOpenFile(start, mode, featuresManager);
	    UIManager.put("FileChooser.readOnly", readOnly);
	    
	    return openFile;
	}
	
    /**
     * Sets up the dialog text elements and puts the available filters to it.
     * @param filePath
     *   file system starting path to show all its subpaths.
     */
	protected ICPro_TOpenFile(String filePath, int mode, ICPro_TFeaturesManager featuresManager)
	{		
		// Turns off shell folder lookup, which look and feels that honor this client property
		// would otherwise use for system folders.
		putClientProperty("FileChooser.useShellFolder", Boolean.FALSE); 

		super.setFileSelectionMode(JFileChooser.FILES_ONLY);
		
	    try 
	    {
			// A null directory makes the chooser start in the view's default directory. If the
			// view can't be built, the trace is printed and the chooser keeps its normal file
			// system view.
			setFileSystemView(new SingleRootFileSystemView(filePath));
			setCurrentDirectory(null);
		}
	    catch (Exception e) {e.printStackTrace();}
			
	    setMultiSelectionEnabled(true);
	    // Removes the filter that is current right after construction, so only the filters added
	    // below are offered.
	    removeChoosableFileFilter(getFileFilter());
	    
	    String extensionDescription = null;
	    Vector legalExtensions = new Vector();
	    switch (mode)
	    {
	        case (OPEN_MODE) :
	        {
	    	    if (featuresManager.getFeature("DGCEditor"))
	    	    {
	    	        Vector extensions = new Vector(1);
	    	        extensions.addElement(sDgcExtension);
	    	        String description = sDgcDescription+" (*."+sDgcExtension+")";
	    	        addChoosableFileFilter(new ICPro_TFileFilter(extensions, description));
	                legalExtensions.addElement(sDgcExtension);
	                // The first type found opens the joined label; each later type adds a comma
	                // first. For example, with DGCEditor and PressSync on, the label becomes the
	                // translated file-types text followed by " (*.dgc,*.prsync", closed below.
	                extensionDescription = Loc.translate("dgceditor.label.FILE_TYPES")+" (";
	                extensionDescription = extensionDescription + "*."+sDgcExtension;
	    	    }
	    	    if (featuresManager.getFeature("ICProEditor"))
	    	    {
                    Vector extensions = new Vector(1);
                    extensions.addElement(sICProExtension);
                    String description = sICProDescription+" (*."+sICProExtension+")";
                    addChoosableFileFilter(new ICPro_TFileFilter(extensions, description));
                    legalExtensions.addElement(sICProExtension);
                    if (extensionDescription == null)
                        extensionDescription = Loc.translate("dgceditor.label.FILE_TYPES")+" (";
                    else
                        extensionDescription = extensionDescription + ",";
                    extensionDescription = extensionDescription + "*."+sICProExtension;
	    	    }
               if (featuresManager.getFeature("PressSync"))
                {
                  Vector extensions = new Vector(1);
                  extensions.addElement(sPSCurveSetExtension);
                  String description = sPSCurveSetDescription+" (*."+sPSCurveSetExtension+")";
                  addChoosableFileFilter(new ICPro_TFileFilter(extensions, description));
                  legalExtensions.addElement(sPSCurveSetExtension);
                  if (extensionDescription == null)
                      extensionDescription = Loc.translate("dgceditor.label.FILE_TYPES")+" (";
                  else
                      extensionDescription = extensionDescription + ",";
                  extensionDescription = extensionDescription + "*."+sPSCurveSetExtension; 
                 } 
	            break;
	        }
	        // Only a single scrdgc filter is added here, and its label has no pattern suffix.
	        // legalExtensions stays empty and the label stays null, so no combined filter follows.
	        case (IMPORT_MODE_SCRDGC) :
	        {
	            setDialogTitle(Loc.translate("dgceditor.title.IMPORTSCRDGC"));
	            setApproveButtonText(Loc.translate("dgceditor.label.FILE_IMPORTBTN"));

	            Vector extensions = new Vector(1);
	            extensions.addElement(sScrDgcExtension);
	            addChoosableFileFilter(new ICPro_TFileFilter(extensions, sScrDgcDescription));
	            break;
	        }
	        case (PACK_MODE) :
	        {
	            setDialogTitle(Loc.translate("dgceditor.title.ADD_FILES"));
	            setApproveButtonText(Loc.translate("dgceditor.label.OK"));
	            
	            if (featuresManager.getFeature("DGCEditor"))
	            {
	                Vector extensions = new Vector(1);
	                extensions.addElement(sDgcExtension);
	                String description = sDgcDescription+" (*."+sDgcExtension+")";
	                addChoosableFileFilter(new ICPro_TFileFilter(extensions, description));
	                legalExtensions.addElement(sDgcExtension);
                    extensionDescription = Loc.translate("dgceditor.label.FILE_TYPES")+" (";
	                extensionDescription = extensionDescription + "*."+sDgcExtension;
	            }
                if (featuresManager.getFeature("ICProEditor"))
                {
                    Vector extensions = new Vector(1);
                    extensions.addElement(sICProExtension);
                    String description = sICProDescription+" (*."+sICProExtension+")";
                    addChoosableFileFilter(new ICPro_TFileFilter(extensions, description));
                    legalExtensions.addElement(sICProExtension);
                    if (extensionDescription == null)
                        extensionDescription = Loc.translate("dgceditor.label.FILE_TYPES")+" (";
                    else
                        extensionDescription = extensionDescription + ",";
                    extensionDescription = extensionDescription + "*."+sICProExtension;
                }
                {
                    Vector extensions = new Vector(1);
                    extensions.addElement(sScrDgcExtension);
                    String description = sScrDgcDescription+" (*."+sScrDgcExtension+")";
                    addChoosableFileFilter(new ICPro_TFileFilter(extensions, description));
                    legalExtensions.addElement(sScrDgcExtension);
                    if (extensionDescription == null)
                        extensionDescription = Loc.translate("dgceditor.label.FILE_TYPES")+" (";
                    else
                        extensionDescription = extensionDescription + ",";
                    extensionDescription = extensionDescription + "*."+sScrDgcExtension;
                }
                if (featuresManager.getFeature("PressSync"))
                {
                  Vector extensions = new Vector(1);
                  extensions.addElement(sPSCurveSetExtension);
                  String description = sPSCurveSetDescription+" (*."+sPSCurveSetExtension+")";
                  addChoosableFileFilter(new ICPro_TFileFilter(extensions, description));
                  legalExtensions.addElement(sPSCurveSetExtension);
                  // No null check is needed because the scrdgc block above has already opened the
                  // label.
                  extensionDescription = extensionDescription + ",";
                  extensionDescription = extensionDescription + "*."+sPSCurveSetExtension; 
                 } 
	            break;
	        }
	    }
        // The label is still null only when no type was added, which happens in import mode or in
        // open mode with none of the three features on. Because the combined filter is added last,
        // the chooser also makes it the selected filter.
        if (extensionDescription != null)
        {
            extensionDescription = extensionDescription + ")";
            addChoosableFileFilter(new ICPro_TFileFilter(legalExtensions, extensionDescription));
        }
	}	
}
