/*
 * Builds and refreshes the output tab of the DCS export options. The resolution, single-file and
 * anti-aliasing controls sit in one group, and compression and previews each have their own group,
 * all laid out in a grid beside the inherited configuration group. Most controls are bound to the
 * options model's merge model. update() rebuilds the resolution group for the current DCS type and
 * reads the device's FastRip kernel version from the config server, turning failures into
 * TGC_EFripInfoException or TGC_EDispatcherNotRunning. It then refreshes the child controls and
 * marks each value that the dispatcher queue settings override. If no device is set, update()
 * stops right after the superclass update.
 */
package com.ralletor.bg.core.expose.frip_dcs.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOptionsModel;
import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TExpOutputPanel;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EDispatcherNotRunning;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCompressionComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabelFieldCardLayout;
import com.ralletor.bg.core.server.ui.tgc.TGC_TOptionSource;
import com.ralletor.bg.core.server.ui.tgc.TGC_TResolutionPanel;
import com.ralletor.bg.core.server.utl.UTL_TUnits;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class FRPDCS_TExpOutputPanel extends FRPGen_TExpOutputPanel
{
    private static final long serialVersionUID = 1L;
    /**
     * Option key passed to the resolution panel. It is always "ActualResolution".
     */
    private String                              key;
    private JPanel                              iResPanel;
    private TGC_TResolutionPanel                iResolutionPanel;
    private TGC_TLabelFieldCardLayout           iResolutionCardLayout;
    private TGC_TCompressionComboBox            iCompComboBox;
    private TGC_TLabelFieldCardLayout           iCompPanel;
    private FRPDCS_TPreviewspanel               iPreview;
    private TGC_TCheckBox                       iSingleFile;
    private TGC_TLabelFieldCardLayout           iSingleFilePanel;
    private TGC_TComboBox                       iAntiAlias;
    private TGC_TLabelFieldCardLayout           iAntiAliasPanel;
    private BG_TGroup                           resGrp;
    /**
     * Card name under which the resolution panel is registered in iResPanel's CardLayout; update()
     * shows that card again by this name.
     */
    private final static String                 sZero= "0";
  	private final static String					sSep = "/" ;
    /**
     * These constants are joined in update() into the config path
     * "Devices/Instances/<device>/Rip/Config/FastRip". sKernelVersion names the child that is read
     * under that node.
     */
    private final static String 				sDevicesInstancesKey = "Devices/Instances/";
	private final static String					sFastRip = "Rip/Config/FastRip";
	private final static String     			sKernelVersion = "KernelVersion";
	/**
	 * Set on every update() that gets past the device check, from the FastRip node's kernel
	 * version child.
	 */
	private String								iKernelVersion;

    
    public FRPDCS_TExpOutputPanel(FRPGen_TExpOptionsModel model)
    {
        super(model);
        key = "ActualResolution";
        iResPanel = new JPanel(new CardLayout());
        iResPanel.setOpaque(false);
        iResolutionPanel = new TGC_TResolutionPanel(key, model.getMergeModel());
        iResPanel.add(iResolutionPanel,sZero);
        iResolutionCardLayout = new TGC_TLabelFieldCardLayout( iResPanel );
        iSingleFile = new TGC_TCheckBox(model.getMergeModel(), Loc.translate("frpdcs.output.caption.singlefile"),"SingleFile");
        iSingleFilePanel = new TGC_TLabelFieldCardLayout( iSingleFile );
        
        {
        	String[] antialiasLabels; 
        	Vector entriesAA = new Vector();
        	// The anti-aliasing choices are eight values, 0 and then 2 through 8 with no entry for
        	// 1, matched index by index with labels. For example, label "No" stores 0 and label
        	// "5" stores 5, so both arrays must stay the same length and order.
        	entriesAA.addElement( new BG_TUInt32(0L) ); antialiasLabels= new String[8]; antialiasLabels[0] = new String("No");
        	entriesAA.addElement( new BG_TUInt32(2L) ); antialiasLabels[1] = new String("2");
        	entriesAA.addElement( new BG_TUInt32(3L) ); antialiasLabels[2] = new String("3");
        	entriesAA.addElement( new BG_TUInt32(4L) ); antialiasLabels[3] = new String("4");
        	entriesAA.addElement( new BG_TUInt32(5L) ); antialiasLabels[4] = new String("5");
        	entriesAA.addElement( new BG_TUInt32(6L) ); antialiasLabels[5] = new String("6");
        	entriesAA.addElement( new BG_TUInt32(7L) ); antialiasLabels[6] = new String("7");
        	entriesAA.addElement( new BG_TUInt32(8L) ); antialiasLabels[7] = new String("8");
        	this.iAntiAlias= new TGC_TComboBox(model.getMergeModel(), "AntiAliasing", entriesAA,antialiasLabels);
        }
        iAntiAliasPanel = new TGC_TLabelFieldCardLayout( this.iAntiAlias );
        this.resGrp= new BG_TGroup( TGC_TResolutionPanel.CaptionForLabel() );
        // The initial layout uses "t4", which fills the anti-aliasing row with two empty labels.
        // update() lays the group out again for the actual DCS type.
        this.layoutresgroup("t4");
        
                
        iCompComboBox    = new TGC_TCompressionComboBox(model.getMergeModel());
        iCompPanel       = new TGC_TLabelFieldCardLayout( iCompComboBox);
        BG_TGroup compressionGrp= new BG_TGroup(TGC_TCompressionComboBox.CaptionForLabel());
        compressionGrp.add(this.iCompPanel );
        
        // The cast requires the model to implement FRPDCS_IOptionsModel; otherwise construction
        // fails with a ClassCastException.
        iPreview= new FRPDCS_TPreviewspanel((FRPDCS_IOptionsModel)model);
        BG_TGroup grPreviews = new BG_TGroup( Loc.translate("frpdcs.output.caption.preview") );
        grPreviews.add(this.iPreview);
        
        {
        	// One GridBagConstraints object is reused for every cell, so each setting carries over
        	// until it is changed. Column 0 holds the configuration group across rows 0 to 2.
        	// Column 1 stacks the resolution, compression and preview groups in rows 0 to 2, and
        	// it keeps weightx 10 from column 0.
        	JPanel p= this; GridBagLayout layout= new GridBagLayout(); GridBagConstraints c= new GridBagConstraints();
        	p.setLayout( layout );
        	
        	c.gridx= 0;
        	c.gridy= 0;
        	c.weightx= 10;
        	c.fill= GridBagConstraints.BOTH;
        	c.anchor= GridBagConstraints.NORTHWEST;
        	c.gridheight= 3;
        	layout.setConstraints( iConfigurationGroup, c );
        	p.add( iConfigurationGroup);

        	c.gridx= 1;
        	c.gridy= 0;
        	c.anchor= GridBagConstraints.NORTHWEST;
        	c.fill= GridBagConstraints.BOTH;
        	c.gridheight= 1;
        	layout.setConstraints( this.resGrp, c );
        	p.add( this.resGrp);
        	
        	c.gridy= 1;
        	layout.setConstraints( compressionGrp, c );
        	p.add(  compressionGrp );
        	
        	
        	c.gridy= 2;
        	layout.setConstraints( grPreviews, c );
        	p.add(  grPreviews );
        	
        	// A transparent filler goes in column 2 at row 2, since gridy still holds 2. Its
        	// weightx of 1 against 10 gives it only a small share of any extra width.
        	c.gridx= 2;
        	c.weightx= 1;
        	c.gridheight= 1;
        	c.fill= GridBagConstraints.HORIZONTAL;

        	{
	        	JPanel pHorizontalStrutBag= new JPanel(); pHorizontalStrutBag.setOpaque( false );
	        	layout.setConstraints( pHorizontalStrutBag, c );
	        	p.add( pHorizontalStrutBag );
        	}
        	
        	
        	
        	// This filler stays in column 2 at row 3. Its weighty of 10 takes the extra height,
        	// which keeps the groups pressed to the top.
        	c.gridy= 3;
        	c.weighty= 10;
        	c.gridheight= 1;
        	c.fill= GridBagConstraints.VERTICAL;

        	{
	        	JPanel pVerticalStrutBag= new JPanel(); pVerticalStrutBag.setOpaque( false );
	        	layout.setConstraints( pVerticalStrutBag, c );
	        	p.add( pVerticalStrutBag );
        	}
        	
        	
        }
            }
    
    /**
     * Gives resGrp a fresh GridBagLayout and adds three rows: the resolution field, the
     * single-file field, and a new sub-panel for anti-aliasing. Only the exact string "t4" fills
     * that sub-panel with two empty labels; any other string shows an "AntiAliasing" label beside
     * the anti-alias field. update() empties resGrp before each call, because otherwise every call
     * would leave one more row-2 sub-panel behind.
     */
    private void layoutresgroup(String restype){
    	GridBagLayout layout= new GridBagLayout(); 
        this.resGrp.setLayout( layout ); 
        
        GridBagConstraints c= new GridBagConstraints();
        
        c.gridx= 0;
        c.gridy= 0;
        c.fill= GridBagConstraints.HORIZONTAL;
        c.anchor= GridBagConstraints.NORTHWEST;

        layout.setConstraints( this.iResolutionCardLayout, c );
        this.resGrp.add( this.iResolutionCardLayout );

        c.gridy= 1;
        layout.setConstraints( this.iSingleFilePanel, c );
        this.resGrp.add( this.iSingleFilePanel );
        
        {
        	c.gridy= 2;
        	{
				JPanel p= new JPanel(); p.setOpaque( false );
				GridBagLayout playout= new GridBagLayout(); 
				p.setLayout( playout ); 
				{
					GridBagConstraints c1= new GridBagConstraints();
                	c1.gridx= 0;
                	c1.gridy= 0;
                	c1.fill= GridBagConstraints.NONE;
                	c1.anchor= GridBagConstraints.NORTHWEST;
                	c1.insets= new Insets( 0,3,0,0 );
                	if (restype.equals("t4")){
                		JLabel l= new JLabel(); 
						playout.setConstraints( l, c1 ); 
						p.add( l );	
                	}
                	else{
	                	// Only the label gets a top inset of 3. The inset is reset afterwards so
	                	// the field in column 1 does not inherit it.
	                	c1.insets= new Insets( 3,3,0,0 );
	                	TGC_TLabel l= new TGC_TLabel("AntiAliasing"); 
	                	l.setLabelFor(this.iAntiAlias);
						playout.setConstraints( l, c1 ); 
						p.add( l );
						c1.insets= new Insets( 0,3,0,0 );
                	}

                	
                	c1.gridx= 1;
                	if (restype.equals("t4")){
                		JLabel l= new JLabel();
						playout.setConstraints( l, c1 ); 
						p.add( l );	
                	}
                	else{
						playout.setConstraints( this.iAntiAliasPanel, c1 ); 
						p.add( this.iAntiAliasPanel );	
                	}
				}
                
	        	
				layout.setConstraints( p, c );
        		this.resGrp.add( p );	
        	}
        	
        }
    }

    public void update() throws TGC_EFripInfoException
    {
        // The superclass refresh always runs first, even when no device is set.
        super.update();
        String _device = iOptionsModel.getDevice();
        // With no device, the layout, kernel version check and field refreshes below are all
        // skipped.
        if(_device == null) { return; }
        iSingleFile.update();
        // The group is rebuilt on every update, even if the type has not changed. "tg" shows
        // anti-aliasing with public parameter support on; any other type uses the "t4" layout with
        // support off.
        if(iOptionsModel.getOption("DCSType").toString().equals("tg")){
        	this.resGrp.removeAll();
        	this.layoutresgroup("tg");
        	this.iAntiAlias.setAllowPublicParameterSupport(true);
        }
        else{
        	this.resGrp.removeAll();
        	this.layoutresgroup("t4");
        	this.iAntiAlias.setAllowPublicParameterSupport(false);
        }
        this.iAntiAlias.update();
        
        // The plate size is shown only while merging is enabled. The cast requires the model to be
        // an FRPDCS_TExpOptionsModel.
        boolean _merging = ((FRPDCS_TExpOptionsModel)iOptionsModel).mergingEnabled();
        iConfigurationGroup.setVisiblePlateSize(_merging);
        
        CFS_TProxy _conf = Finder.getConfigServer();
		StringBuffer buf = new StringBuffer(80);
		// For device "dev1" this builds "Devices/Instances/dev1/Rip/Config/FastRip".
		buf.append(sDevicesInstancesKey).append(_device).append(sSep).append(sFastRip);
		String	_nodeName = buf.toString();
		try
		{	
			BG_TTree _ripNode = (BG_TTree)_conf.Get( _nodeName);
			// A null result throws TGC_EFripInfoException naming the node path plus
			// "/KernelVersion". The matching catch below prints it and rethrows it unchanged.
			iKernelVersion = (String)_ripNode.GetDataOfChild( sKernelVersion, 47);
			if(iKernelVersion == null)
			{
				throw new  TGC_EFripInfoException(_nodeName + sSep + sKernelVersion, "Could not find item");
			}
		}
		catch (BG_EException e)
		{
			e.printStackTrace();
			// A config server failure whose subclass name is "CFS_EDispatcherNotRunning" becomes
			// TGC_EDispatcherNotRunning, carrying the rip node name and info port from the
			// exception's data table. Any other BG_EException becomes TGC_EFripInfoException with
			// the exception's text. Exceptions thrown from inside a catch block are not caught by
			// the catches that follow it.
			if (e.GetSubClassName().equals("CFS_EDispatcherNotRunning"))
			{
				Hashtable h = (Hashtable) e.GetData();
				String ripNodeName    = (String)h.get("RipNodeName");
				String infoPortNumber = (String)h.get("InfoPortNumber");
				
				throw new TGC_EDispatcherNotRunning(
						_nodeName, ripNodeName, infoPortNumber);
			}
			throw new TGC_EFripInfoException(_nodeName,e.toString());
		}
		catch (TGC_EFripInfoException e) { e.printStackTrace(); throw e; }
		catch (Exception e) { e.printStackTrace(); throw new  TGC_EFripInfoException(_nodeName,e.toString()); }
		
		((CardLayout)iResPanel.getLayout()).show( iResPanel, sZero );
        // This point is reached only if the kernel version was read. Any exception above skips
        // these refreshes and the dispatcher markers below.
        iResolutionPanel.update(_device);
        iCompComboBox.update(_device);
        iPreview.update();
        
        

        // For each setting, a key present in the dispatcher queue settings marks the matching
        // field with iDispatcherIcon and the queue's text. A missing key resets the field to
        // TICKET with empty text.
        Hashtable qSettings= iOptionsModel.getDispatcherQueueSettings();
        if( qSettings.containsKey("Resolution") )
        {
        	String _unit = (String)PL_TPreferenceModel.getInstance().GetPreference( UserInfo.Who(), "RESOLUTION_UNIT");
      	  	// The queue's resolution is a ppi string, converted into the user's preferred unit.
      	  	// The text is the double followed by a space and the unit, so a whole value still
      	  	// shows ".0", for example "300.0".
      	  	double value = UTL_TUnits.convertPixelValue(Double.valueOf((String)qSettings.get("Resolution")).doubleValue(), "ppi", _unit);
            iResolutionCardLayout.update( iDispatcherIcon, value + " " + _unit );
        }
        else
        {
        	iResolutionCardLayout.update( TGC_TOptionSource.TICKET,  "" );
        }
        if( qSettings.containsKey("SingleMulti") )
        {	
        	String value = (String)qSettings.get("SingleMulti");
        	// Matching ignores case. A value other than "Single" or "Multi" leaves the single-file
        	// field as it was.
        	if(value.equalsIgnoreCase("Single")){
        		iSingleFilePanel.update(iDispatcherIcon, "Single File DCS");
        	}
        	if(value.equalsIgnoreCase("Multi")){
        		iSingleFilePanel.update(iDispatcherIcon, "Multi File DCS");
        	}
        }
        else
        {
        	iSingleFilePanel.update( TGC_TOptionSource.TICKET,  "" );
        }
          if( qSettings.containsKey("Compression") )
        {	
        	String value = (String)qSettings.get("Compression");
        	this.iCompPanel.update(iDispatcherIcon, value);
        }
        else
        {
        	this.iCompPanel.update( TGC_TOptionSource.TICKET,  "" );
        }
          if( qSettings.containsKey("Antialias") )
          {	
          	String value = (String)qSettings.get("Antialias");
          	this.iAntiAliasPanel.update(iDispatcherIcon, value);
          }
          else
          {
          	this.iAntiAliasPanel.update( TGC_TOptionSource.TICKET,  "" );
          }
    }
    
    
	public void launch() 
	{
		// Only delegates to the superclass launch.
		super.launch();
	}

}
