/*
 * Shows a labelled combo box for choosing the "screenfilter" option of a psin_toptionsmodel. Every
 * panel shares one static sorted list of choices. That list is fetched from the server through
 * ScreenFilter_TProxy on the first update() and fetched again after F5 clears it. update() copies
 * the list into the combo and selects the model's current value, falling back to "<None>".
 * Selection events write the choice back to the model, storing "<None>" as an empty string.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.base.dshlib.server.ScreenFilter_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompare;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * Panel for selecting the screen filter option
 */

public class PSIn_TScreenFilterPanel  extends JPanel   {

	private psin_toptionsmodel	iModel;
	JComboBox					 iCoB_ScreenFilter	= new JComboBox();
	JLabel					 	iL_ScreenFilter;
	String 					 	i_ScreenFilter;
	/**
	 * Shared by all instances; only getScreenFilters fills it and only the F5 action empties it.
	 */
	static SortVector  screens = new SortVector(new StringCompare());
	ComboBoxListener 		iCoB_listener = new ComboBoxListener();
	/**
	 * 0 means screens must be fetched; it is set to 1 before the fetch, so a failed fetch is not
	 * retried until F5 resets it.
	 */
	private static int		init = 0;
	private static boolean iDebug = false;
	/**
	 * Placeholder entry meaning no filter; the model stores it as an empty string.
	 */
	private static String sNone="<None>";	


	public PSIn_TScreenFilterPanel(TGF_TAbstractOptionsModel model )
	{

  	// The cast throws ClassCastException if any other options model is passed.
  	iModel = (psin_toptionsmodel) model;

	iL_ScreenFilter           = new JLabel(  Loc.translate("psin.other.caption.L_screenfilter") );
	iCoB_ScreenFilter.addActionListener(iCoB_listener);
	// F5 reloads the screen filter list from the server
	ClearScreenFilterList clearList = new ClearScreenFilterList();
	iCoB_ScreenFilter.registerKeyboardAction(clearList,KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0),JComponent.WHEN_FOCUSED);
	iCoB_ScreenFilter.setPreferredSize( new Dimension(160,21));
	Dimension dim    = new Dimension();
	JComboBox tmp = new JComboBox();
	// The label takes the height of a default combo box so both sit on one row; its width is fixed
	// at 150.
	dim.height                = tmp.getPreferredSize().height;
	dim.width                 = 150;
	iL_ScreenFilter.setSize( dim);
	iL_ScreenFilter.setPreferredSize( dim);
	iL_ScreenFilter.setMaximumSize( dim);
	iL_ScreenFilter.setMinimumSize( dim);
	layoutonpanel();
  }

	private void layoutonpanel () {
		GridBagLayout panelLayout = new GridBagLayout();
		JPanel panel = new JPanel( panelLayout );
		add( panel );

		GridBagConstraints constr = new GridBagConstraints();
			constr.weightx			= 1.0;
			constr.weighty			= 1.0;
			constr.fill				= GridBagConstraints.NONE;
			constr.anchor			= GridBagConstraints.WEST;
			constr.insets			= new Insets(0, 5, 0, 3);
			constr.gridx			= 0;
			constr.gridy			= 0;
		 // GridBagLayout clones the constraints when a component is added, so constr can be
		 // changed and reused for the next component.
		 panelLayout.addLayoutComponent( iL_ScreenFilter,constr);
		panel.add( iL_ScreenFilter);
			constr.gridx			= 1;
			constr.gridy			= 0;
		panelLayout.addLayoutComponent( iCoB_ScreenFilter,constr);
		panel.add( iCoB_ScreenFilter);
		// Empty fillers: panel2 in row 3 with weighty 1000 and panel3 in column 3 with weightx
		// 1000 absorb spare space, keeping the label and combo at the top left.
		JPanel panel2 = new JPanel( panelLayout ); 					//cosmetics
		constr.gridx = 0; constr.gridy = 3;
		constr.weightx = 1.0; constr.weighty = 1000.0;
		panelLayout.setConstraints( panel2,constr);
		panel.add( panel2);
		JPanel panel3 = new JPanel( panelLayout );					//cosmetics again
		constr.gridx = 3; constr.gridy = 0;
		constr.weightx = 1000.0; constr.weighty = 1.0;
		panelLayout.setConstraints( panel3,constr);
		panel.add( panel3);
	} 
/**
 * GetScreenfilter gets all screenfiltes frome the server
 */
public void getScreenFilters() {
	try{
	ScreenFilter_TProxy scrProxy = new ScreenFilter_TProxy(Finder.getHost());
	Vector screensVec = scrProxy.getScreenFilters();

	  	if(screensVec!=null){
	  		if(screensVec.size() > 0)
	  		{
	  			for (int ii=0; ii< screensVec.size(); ii++) {
	  				String sc=(String)screensVec.elementAt(ii);
	  				// Null entries from the server are skipped.
	  				if(sc!= null){
	  					if(iDebug)
	  						System.out.println("screens : " + sc);
	  					screens.addElement(sc);
	  				}
  			}
  				// "<None>" is sorted in with the server names; on an empty or null result it is
  				// the only entry, and if the call throws nothing is added.
  				screens.addElement(sNone);
  				screens.Sort();
	  		}else{
	  			if(iDebug)
	  				System.out.println("screensVec is empty");
	  			screens.addElement(sNone);
	  		}
	  	}else{
	  		if(iDebug)
	  			System.out.println("screensVec is null");
	  		screens.addElement(sNone);
	  	}
	} catch (Exception ee) {
		System.out.println(ee + " ERROR while fetching screenfilters from server");
		 ee.printStackTrace();        
  	}
}
/**
 * update the combobox frame
 */
public void update(){
	try { 
		String screenfilter= (String)null;
        	if(iModel.getOption("screenfilter")!=null)
        	    screenfilter=(String)iModel.getOption("screenfilter");
			// init is checked outside and again inside the lock so that only one caller runs the
			// fetch.
			if (init == 0) {
				synchronized (PSIn_TOptionsPanel.class) {
					if (init == 0) {
						init = 1;
						getScreenFilters();
					}
				}
			}	
		iCoB_ScreenFilter.removeAllItems();
		// The combo gets a copy of the shared list, so later clearing of screens does not empty
		// this combo.
		iCoB_ScreenFilter.setModel(new DefaultComboBoxModel(new Vector(screens)));
		if(screenfilter!=null){
		    // A stored value missing from the list, such as "X" after the server dropped it, falls
		    // back to "<None>"; the action event from setSelectedItem then lets the listener store
		    // "" unless the model has no options.
		    if(((DefaultComboBoxModel)(iCoB_ScreenFilter).getModel()).getIndexOf((Object)screenfilter)<0)
		    	i_ScreenFilter = sNone;		    	
		    else
		    	i_ScreenFilter=screenfilter;
		    		    	
	
		    iCoB_ScreenFilter.setSelectedItem((Object)i_ScreenFilter);
		}else{
			i_ScreenFilter = sNone;
			iCoB_ScreenFilter.setSelectedItem(i_ScreenFilter);
		}
		} catch(Exception ex){ }
	}
	/******************************************************************************/
	/*          Data change event management                                      */
	/******************************************************************************/
	
	class ComboBoxListener implements ActionListener {

	  public void actionPerformed( ActionEvent event ) {

		try{

		        // Nothing is written back while the model has no options map.
		        if( iModel.getOptions() == null ) 
		            return;
		  
		        if( event.getSource()  ==  iCoB_ScreenFilter ) {
		
					i_ScreenFilter = (String) iCoB_ScreenFilter.getSelectedItem();
					if(i_ScreenFilter != null)
						{
							// Compared ignoring case, so any casing of "<None>" stores an empty
							// string instead of the label.
							if(i_ScreenFilter.compareToIgnoreCase(sNone)!=0)
		 					    iModel.setOption("screenfilter",i_ScreenFilter);
						      else
							    iModel.setOption("screenfilter","");
						}
		    	}}catch(Exception e){}
		  }
	}
	private class ClearScreenFilterList implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Clears the list under the same lock that guards the fetch in update, which then
			// fetches again because init is 0.
			synchronized (PSIn_TOptionsPanel.class) {
				init = 0;
				screens.removeAllElements();
			}
			update();
		}
	}
	public void launch(){}
	public void print(){}
}
