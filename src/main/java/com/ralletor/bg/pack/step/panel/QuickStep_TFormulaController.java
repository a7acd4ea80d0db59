/*
 * Builds four smart-name bags (a formula bag, a file bag and two general ones) and binds each to
 * its own SN_TModel, which callers reach through the getters. The constructor fills the bags from
 * the configuration server, the user quick step names, workflow parameters and a fixed set of
 * global formulas. SetJID moves the chosen job's parameters into all four bags and takes the
 * previous job's parameters out. updateFormulas adds formula names for each grid on demand. After
 * each change, every bag is handed to its model again so the model sees the new names.
 */
package com.ralletor.bg.pack.step.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.templatenames.T_TNameUtilities;
import com.ralletor.bg.core.server.templatenames.monitor.T_TSmartNameMonitor;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobParamMonitor;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.util.Collections;
import java.util.List;

public class QuickStep_TFormulaController
{

    /**
     * Options model that supplies the smart name monitor, the workflow parameters and the proxy
     * provider.
     */
    private TGF_TAbstractOptionsModel iModel;

    private T_TName iFormulaBag;
    private T_TName iFileBag;
    private T_TName iSNBag;
    private T_TName iSNAllBag;

    /**
     * Each model wraps the bag of the same kind and is created once, so fields holding a model
     * keep seeing later changes to its bag.
     */
    private SN_TModel iFormulaModel;
    private SN_TModel iFileModel;
    private SN_TModel iSNModel;
    private SN_TModel iSNAllModel;

    private String iJID;
    /**
     * Parameters of the job set by SetJID, kept so they can be removed from the bags when another
     * job is chosen; null when no job is set.
     */
    private J_TJobParamWrapper iCurrentJobParams[] = null;
    /**
     * Static, so the PDF check runs once per loaded class and is shared by every controller; null
     * means the check has not run yet.
     */
    private static Boolean iIsPDFNativeSupported = null;

    public QuickStep_TFormulaController(TGF_TAbstractOptionsModel aModel)
    {
        iModel = aModel;

        iFormulaModel = new SN_TModel();
        iSNModel = new SN_TModel();
        iSNAllModel = new SN_TModel();
        iFileModel = new SN_TModel();

        iFormulaBag = new T_TName();
        iFileBag = new T_TName();
        iSNBag = new T_TName();
        iSNAllBag = new T_TName();

        iJID = null;

        CFS_TProxy configServer = Finder.getConfigServer();

        // If getSmartNameMonitor throws, the error is only printed and proxy stays null.
        T_TSmartNameMonitor proxy = null;
        try
        {
			proxy = iModel.getSmartNameMonitor();
		}
		catch (Exception e2)
		{
			e2.printStackTrace();
		}
		
        try
        {
			String serverName;
			serverName = configServer.GetServerTreeName().toLowerCase();
            // Only the file bag and the all-names bag get the server's names, looked up by the
            // lowercased server tree name.
            T_TNameUtilities.addAll(iFileBag  , proxy, configServer, serverName, null, null, null);
            T_TNameUtilities.addAll(iSNAllBag, proxy, configServer, serverName, null, null, null);


            // getSmartNames answers with a map keyed by the requested name, so the list is read
            // back under the same key; it goes into all four bags only when present and not empty.
            List names = ( List ) proxy.getSmartNames( Collections.singletonList( "tname_user_quickstep" ) ).get( "tname_user_quickstep" );
            if ( names != null && !names.isEmpty() )
            {
                iFileBag.Define( names );
                iFormulaBag.Define( names );
                iSNBag.Define( names );
                iSNAllBag.Define( names );
            }

			// Workflow parameters go into the all-names bag alone.
			iModel.ExtendTNameWithWorkflowParams(iSNAllBag);
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
		}

            

        // Global formulas go into the formula bag under category Global and into the all-names bag
        // under Global Formulas; the file bag and iSNBag do not get them.
        DefineGlobalFormulas(iFormulaBag, "Global");
        DefineGlobalFormulas(iSNAllBag, "Global Formulas");

        iFormulaModel.SetTName(iFormulaBag);
        iFileModel.SetTName(iFileBag);
        iSNModel.SetTName(iSNBag);
        iSNAllModel.SetTName(iSNAllBag);
    }

    /**
     * Defines sixteen fixed formula names as table names in aBag, then files each one under
     * aCategory; a name must be defined before SetCategory is called for it.
     */
    private void DefineGlobalFormulas( T_TName aBag, String aCategory )
    {
        aBag.Define("VPLATEFIT",T_TName.sName,T_TName.sTable);
        aBag.Define("HPLATEFIT",T_TName.sName,T_TName.sTable);
        aBag.Define("VPLATE",T_TName.sName,T_TName.sTable);
        aBag.Define("HPLATE",T_TName.sName,T_TName.sTable);
        aBag.Define("VSHEETFIT",T_TName.sName,T_TName.sTable);
        aBag.Define("HSHEETFIT",T_TName.sName,T_TName.sTable);
        aBag.Define("VSHEETOFFSET",T_TName.sName,T_TName.sTable);
        aBag.Define("HSHEETOFFSET",T_TName.sName,T_TName.sTable);
        aBag.Define("VSHEET",T_TName.sName,T_TName.sTable);
        aBag.Define("HSHEET",T_TName.sName,T_TName.sTable);
        aBag.Define("SHEETTOP",T_TName.sName,T_TName.sTable);
        aBag.Define("SHEETLEFT",T_TName.sName,T_TName.sTable);
        aBag.Define("SHEETBOTTOM",T_TName.sName,T_TName.sTable);
        aBag.Define("SHEETRIGHT",T_TName.sName,T_TName.sTable);
        aBag.Define("NROFINKS",T_TName.sName,T_TName.sTable);
        aBag.Define("NROFGRIDS",T_TName.sName,T_TName.sTable);
        try
        {
            aBag.SetCategory("VPLATEFIT",aCategory);
            aBag.SetCategory("HPLATEFIT",aCategory);
            aBag.SetCategory("VPLATE",aCategory);
            aBag.SetCategory("HPLATE",aCategory);
            aBag.SetCategory("VSHEETFIT",aCategory);
            aBag.SetCategory("HSHEETFIT",aCategory);
            aBag.SetCategory("VSHEETOFFSET",aCategory);
            aBag.SetCategory("HSHEETOFFSET",aCategory);
            aBag.SetCategory("VSHEET",aCategory);
            aBag.SetCategory("HSHEET",aCategory);
            aBag.SetCategory("SHEETTOP",aCategory);
            aBag.SetCategory("SHEETLEFT",aCategory);
            aBag.SetCategory("SHEETBOTTOM",aCategory);
            aBag.SetCategory("SHEETRIGHT",aCategory);
            aBag.SetCategory("NROFINKS",aCategory);
            aBag.SetCategory("NROFGRIDS",aCategory);
        }
        catch ( Exception e )
        {
            // does not happen as these calls are used only with variables created a few lines above
            e.printStackTrace();
        }
    }

    /**
     * The old job's parameters are removed from all four bags first, while iCurrentJobParams still
     * holds them, and only then are the new job's parameters fetched and added. A null aJID or a
     * failed fetch leaves the bags with no job parameters, and a failed fetch also shows an error
     * message.
     */
    public void SetJID( String aJID )
    {
        iJID = aJID;

        if ( iCurrentJobParams != null )
        {
            J_TProxy.UnJPFromTName( iCurrentJobParams, iSNAllBag );
            J_TProxy.UnJPFromTName( iCurrentJobParams, iSNBag );
            J_TProxy.UnJPFromTName( iCurrentJobParams, iFormulaBag );
            J_TProxy.UnJPFromTName( iCurrentJobParams, iFileBag );
        }

        if ( iJID == null )
        {
            iCurrentJobParams = null;
        }
        else
        {
            try
            {
				// Fetched through the job parameter monitor of the model's proxy provider.
				iCurrentJobParams = PL_TJobParamMonitor.getInstance(iModel.GetProxyProvider()).getJobParameters(iJID);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Msg.error(null, Loc.translate("cp.err.jobparams", e.getMessage() ));
				iCurrentJobParams = null;
			}
        }

        if ( iCurrentJobParams != null )
        {
            J_TProxy.JP2TName( iCurrentJobParams, iSNAllBag );
            J_TProxy.JP2TName( iCurrentJobParams, iSNBag );
            J_TProxy.JP2TName( iCurrentJobParams, iFormulaBag );
            J_TProxy.JP2TName( iCurrentJobParams, iFileBag );
        }

        // Rebinding makes each model pick up its changed bag.
        iFormulaModel.SetTName(iFormulaBag);
        iFileModel.SetTName(iFileBag);
        iSNModel.SetTName(iSNBag);
        iSNAllModel.SetTName(iSNAllBag);

    }

    /**
     * Each getter returns the same model instance for the life of the controller; SetJID and
     * updateFormulas change its content in place.
     */
    public SN_TModel getFileModel()
    {
        return iFileModel;
    }

    public SN_TModel getFormulaModel()
    {
        return iFormulaModel;
    }

    public SN_TModel getSNModel()
    {
        return iSNModel;
    }

    public SN_TModel getSNAllModel()
    {
        return iSNAllModel;
    }

    /**
     * Adds the names for grids 1 through aGridCount that are still missing; names of grids above a
     * smaller later count stay defined.
     */
    public void updateFormulas(int aGridCount)
    {
        ensureCapacity( aGridCount );

        // The TName of the formula model stays the same; it is set again so the model picks up the new names.
        iFormulaModel.SetTName( iFormulaBag );
    }

    /**
     * Reads this server's file output format from the configuration server and answers true only
     * on an exact PDF match. The answer is cached in the static field, and after any exception
     * false is cached instead.
     */
    public boolean isPDFNativeSupported()
    {
        if ( iIsPDFNativeSupported == null )
        {
            try
            {
                CFS_TProxy configServer = Finder.getConfigServer();
                iIsPDFNativeSupported = "PDF".equals( (String) configServer.Get( "Resources/" + configServer.GetServerTreeName().toLowerCase() + "/FileOutput/Format" ) );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                iIsPDFNativeSupported = Boolean.FALSE;
            }
        }
        return iIsPDFNativeSupported.booleanValue();
    }

    /**
     * Grid i gets the sixteen labels with i appended; for aGridCount 2 that is VLABEL1 through
     * BLEED1 and VLABEL2 through BLEED2, with categories Grid1 and Grid2.
     */
    private void ensureCapacity( int aGridCount )
    {
        String labels[] = new String[] {
            "VLABEL",
            "HLABEL",
            "VSIZE",
            "HSIZE",
            "VSTEP",
            "HSTEP",
            "VCOUNT",
            "HCOUNT",
            "ANGLE",
            "GRIDVSIZE",
            "GRIDHSIZE",
            "TOP",
            "LEFT",
            "RIGHT",
            "BOTTOM",
            "BLEED"};

        for ( int i = 1; i <= aGridCount; i++ )
        {
            try
            {
                // VSIZE plus the grid number alone marks a grid as done, so a grid whose VSIZE
                // name exists is skipped whole; a zero or negative count defines nothing.
                if ( !iFormulaBag.IsDefined( "VSIZE" + i ) )
                {
                    for ( int j = 0; j < labels.length; j++ )
                    {
                        iFormulaBag.Define( labels[ j ] + i, T_TName.sName, T_TName.sTable );
                        // Grids 1 to 10 get a plain category such as Grid3; from 11 on the
                        // category is the translated grid label, a space and the number.
                        if ( i <= 10 )
                        {
                            iFormulaBag.SetCategory( labels[ j ] + i, "Grid" + i );
                        }
                        else
                        {
                            iFormulaBag.SetCategory( labels[ j ] + i, Loc.translate("templates.categories.Grid") + " " + i );
                        }
                    }
                }
            }
            catch ( Exception e )
            {
                // does not happen as these calls are used only with variables created a few lines above
                e.printStackTrace();
            }
        }

    }

}
