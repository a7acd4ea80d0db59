/*
 * Builds a cutting options panel: a sheets list fills the left column, and the lay selector, cut
 * blocks and print frames are then added through inherited helpers. launch and update each run the
 * inherited step first and then forward to the sheets list. buildPanel must therefore run before
 * either of them, because the list is only created in buildPanel.
 */
package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.ui.tgc.TGC_ISheetsOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TSheetsList;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

public class IMP2PP_CuttingPanel extends IMP2PP_SimCuttingPanel
{
	private static final long serialVersionUID = -4118157152369435195L;

    /*
    *********************** Attributes *****************************
    */

    private TGC_TSheetsList iSheetsList;
    
    /*
    *********************** Public Methods *****************************
    */

    public IMP2PP_CuttingPanel(TGF_IOptions aModel)
    {
        super(aModel);
    }

    public void buildPanel()
    {
        GridBagLayout lLay = getILay();
        GridBagConstraints lConstr = getIConstr();

        this.setLayout(lLay);

        // The model passed to the constructor must implement TGC_ISheetsOptionsModel, otherwise
        // this cast throws ClassCastException.
        iSheetsList = new TGC_TSheetsList((TGC_ISheetsOptionsModel)getIModel());

        lConstr.gridx = 0;          
        lConstr.gridy = 0;
        // The list spans three grid rows and takes all spare width and height (weights 1.0, fill
        // BOTH).
        lConstr.gridheight = 3;       
        lConstr.weightx = 1.0;
        lConstr.weighty = 1.0;
        lConstr.fill = GridBagConstraints.BOTH;
        lLay.setConstraints(iSheetsList,lConstr);
        add(iSheetsList);
        
        addTSheetLaySelector();
            
        addCutBlocksFrame();
            
        addPrintFrame();
    } 
    
	public void launch()
    {
    	super.launch();
    	
    	iSheetsList.launch();
    }
    
	public void update()
    {
        // Any Throwable from either update is printed and swallowed, so a failing super.update
        // also skips the sheets list refresh.
        try
        {
            super.update();
            
            iSheetsList.update();
        }
        catch (Throwable e)
        {
				e.printStackTrace();
        } 
    }
}
