/*
 * An options model for the fast variants job, shared by the panel's bound controls. The
 * constructor loads template names from the config server into a T_TName, which the panel hands to
 * both destination selectors. update() stores the first input file's URL under "_inputfile" and
 * turns a "keeppart" integer into the ExtractMaster and ExtractVariant flags. Every setOption
 * fires a property change, which the panel listens to. OKToLaunch checks the ink and output names
 * before deferring to the superclass.
 */
package com.ralletor.bg.print.fastvariants.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class FastVariants_TOptionsModel extends TGF_TDefaultOptionsModel
{
    private T_TName iTName;

    public boolean IsOutputDirOnly() {
        return true;
    }

    public boolean getAllowPublicParameters() {
    	return true;
    }

    public FastVariants_TOptionsModel()
    {
    	// Created before the try, so getTName has an object to return even when loading fails part
    	// way.
    	iTName = new T_TName();
        try {
	        System.out.println( "FastVariantsChecker_TOptionsModel - templates initialisation." );
	        CFS_TProxy cs = Finder.getConfigServer();
	        String treeName = cs.GetServerTreeName();
	        BG_TTree ldi = ( BG_TTree ) cs.Get( "Resources/" + treeName + "/TemplateNames" );
	        if( ldi != null ) {
				String[] serv = ldi.GetChildrenList();
				for( int i = 0; i < serv.length; i++ ) {
					// Each child's data, read with '/' as separator, names a resource path that is
					// then loaded from under /Resources and added to the template names.
					String type = ( String )ldi.GetDataOfChild( serv[ i ], '/' );
					iTName.Define( ( BG_TTree )cs.Get("/Resources/"+type) );
				}
			}
	    }
	    catch( Exception e ) {
	        // Any failure stops the loop at that point; names defined so far stay in iTName and
	        // construction still completes.
	        e.printStackTrace();
	    }  
    }

    public T_TName getTName() {
    	return iTName;
    }

    BG_TFileInfo[] getFileInfos()
    {
        // Falls back to the chain inputs when there are no direct inputs, either null or empty.
        BG_TFileInfo[] inputs = getInputs();
        if (inputs == null || inputs.length == 0)
            inputs = getChainInputs();
        return inputs;
    }

    public void update()
    {
        BG_TFileInfo[] fileInfos = getFileInfos();
        // With no inputs, "_inputfile" is left at whatever it held before.
        if (fileInfos.length > 0)
        {
            setOption("_inputfile", fileInfos[0].GetURL());
        }
        
        // translate the "keeppart" option into the two extract flags
        Integer keeppart = ( Integer )getOption( "keeppart" );
        // keeppart 0 gives master only, 1 gives variant only, and 2 gives both. Values above 2 act
        // like 1, and negatives set both flags false.
        if( keeppart != null ) {
        	setOption( "ExtractMaster", keeppart.intValue() == 0 || keeppart.intValue() == 2 );
        	setOption( "ExtractVariant", keeppart.intValue() > 0 );
        	setOption( "keeppart", null );
        }
    }

    /**
     * Each call, whatever the key, reports the old and new value as a property change. The panel
     * reacts by re-deriving which name rows are enabled.
     */
    public Object setOption( String pOptionKey, Object pValue ) {
		Object ancien = super.setOption( pOptionKey, pValue );
		firePropertyChange( pOptionKey, ancien, pValue );
		return ancien;
	}    
    
    /**
     * Checks run in a fixed order: ink variant, master name, variant name, then distinct names,
     * and the first failure is thrown with a translated message. The names are compared with
     * equals, so "a.pdf" and "A.pdf" count as different, while two "a.pdf" with both extract flags
     * set fail.
     */
    public boolean OKToLaunch() throws Exception
    {
        String inkvar = (String) getOption("inkvariant");
        if (inkvar.length() == 0)
            throw new Exception(Loc.translate("fastvariants.launch.error.NoInkVariant"));
        String mname = (String) getOption("mastername");
		String vname = (String) getOption("variantname");
        Boolean extractMaster = (Boolean) getOption("ExtractMaster");
		Boolean extractVariant = (Boolean) getOption("ExtractVariant");
        if (extractMaster.booleanValue() && mname.length() <= 0)
            throw new Exception(Loc.translate("fastvariants.launch.error.NoMasterName"));
		if (extractVariant.booleanValue() && vname.length() <= 0)
            throw new Exception(Loc.translate("fastvariants.launch.error.NoVariantName"));
		if (extractMaster.booleanValue() && extractVariant.booleanValue() && mname.equals(vname))
            throw new Exception(Loc.translate("fastvariants.launch.error.SameNames"));
        return super.OKToLaunch();
    }
}
