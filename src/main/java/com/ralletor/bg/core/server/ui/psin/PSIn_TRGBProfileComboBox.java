package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNoneCBRenderer;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.SortVector;
import com.ralletor.bg.core.server.utl.StringCompareCaseInsensitive;

import java.awt.Dimension;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/**
 * this class extends the <i>JComboBox</i> which presents all applicable CMS profiles in a desired color space.
 *
 *
*/
public class PSIn_TRGBProfileComboBox extends JComboBox {
	private 			   Vector					   iProfiles  = null;
	private		        Vector				       iDestProfiles  = null;
	private	    		String					       iOptionsKey;
	private				 TGF_IOptions					    iOptionsModel;
	/**
	 * 0 selects RGB profiles from the mon and scan queries. Any other value selects link profiles
	 * filtered by iDestProfiles, with iColorspace choosing gray or scan links.
	 */
	private				 int 						 iMethod;
	private				 int 						 iColorspace;

	// CMS server
	private CMS_TProxy cmsProxy  =  Finder.getCMSServer();

	/**
	 *  Constructor
	 *  @param aOptionsModel  The options model holding the selected profile.
	 *  @param aOptionsKey    The option key of the selected profile.
	 */
	public PSIn_TRGBProfileComboBox( TGF_IOptions aOptionsModel, String aOptionsKey ) {
		super();

		iOptionsKey   = aOptionsKey;
		iOptionsModel = aOptionsModel;
		iMethod       = 0;
		iColorspace   = 0;

		setRenderer( new TGC_TNoneCBRenderer() );

		updateSize();
	}



	void Recall(){

		// create the default content
		setModel( new DefaultComboBoxModel( GetContents( iMethod, iColorspace, iDestProfiles ) ) );

	}

	/**
	 * Update the size of the combo box
	 */
	public void updateSize() {
		double h = getPreferredSize().height;
		// Set default size of profilecombolist item
		setPreferredSize( new Dimension( 60, ((int) h) ) );

	}

	/**
	 * @param aDestProfiles
	 */
	public void setVars( int aMethod, int aColorspace, Vector aDestProfiles) {

		iMethod	      		= aMethod;
		iColorspace      	= aColorspace;
		iDestProfiles 		= aDestProfiles;
		// All three values are set before one update, so the list is queried only once.
		update();

	}


	/**
	 * @return iProfiles (don't update)
	 */
	public Vector getProfiles() {
		return iProfiles;
	}

	/**
	 *  Query content and update the ComboBox
	 */
	public void update() {

		// Query for dynamic part
		Recall();

		Object       profilename;
		Object		s;

		// set customer profile name in combo box, or the default if not found
		profilename = null;
		s = iOptionsModel.getOption( iOptionsKey );
		// As in the CMYK box, the default is used only when the stored value is not listed and the
		// list is not empty.
		if (!(( (DefaultComboBoxModel)getModel() ).getIndexOf( s ) >= 0 || iProfiles.size()<=0) ) {

			// use default
			if ( iMethod == 0 ) { // now should be calibrator
				// Method 0 defaults to this name. Other methods default by colorspace: 1 for gray,
				// otherwise the scan default. Each falls back to the first sorted entry.
				profilename = "calibrator";
				if ( ( (DefaultComboBoxModel)getModel() ).getIndexOf( profilename ) < 0 ) {
					profilename = iProfiles.elementAt( 0 );
				}
				iOptionsModel.setOption( iOptionsKey, profilename );
			} else {
				// iMethod != 0
				if (iColorspace == 1) {
					profilename = "crom_offs_k_gray";
				} else {
					profilename = "calib_crom";
				}
				if ( ( (DefaultComboBoxModel)getModel() ).getIndexOf( profilename ) < 0 ) {
					profilename = iProfiles.elementAt( 0 );
				}
				iOptionsModel.setOption( iOptionsKey, profilename );
			}

		} else {
			profilename = s;
		}

		getModel().setSelectedItem( profilename );

		selectedItemChanged();

		updateSize();

	}


	protected void selectedItemChanged() {
		if ( getModel().getSelectedItem() != null ) {

			iOptionsModel.setOption( iOptionsKey, getModel().getSelectedItem() );
		}
		super.selectedItemChanged();
	}


	/**
	 * Returns the Vector containing all CMY-profile names
	 * @return the profile names, or null on failure
	 */
	public Vector getCMYProcs() {

		Vector  rhacs = null;
		Vector  colorants, processes;

		colorants = new Vector(4);
		colorants.addElement("cyan"); colorants.addElement("magenta"); colorants.addElement("yellow"); colorants.addElement("black");


		processes = new Vector(4);
		processes.addElement("process");processes.addElement("process");processes.addElement("process");processes.addElement("process");


		try {
			rhacs = cmsProxy.GetListOfDestinationProfiles( new String("print"), new BG_TUInt32(4L), new BG_TUInt32(1L),
					new BG_TUInt32(1L), colorants, processes, new BG_TUInt32(1L), "TCMS_ALL_PROFILES", "", "" );
		} catch(Throwable th) {
			th.printStackTrace();
		}
		return rhacs;


	}


	/**
	 * Get the RGBProcs installed, CMS and scan
	 * @return the profile names, or null on failure
	 */
	public Vector getRGBProcs() {

		Vector  rhacs = null;
		Vector  colorants, processes;

		colorants = new Vector(3);
		// Three empty colorants and processes, matching the count 3 passed below.
		colorants.addElement(""); colorants.addElement(""); colorants.addElement("");

		processes = new Vector(3);
		processes.addElement("");processes.addElement("");processes.addElement("");

		try {
			// get croms/LV-profiles
			rhacs = cmsProxy.GetListOfDestinationProfiles( new String("mon"), new BG_TUInt32(3L), new BG_TUInt32(1L),
					new BG_TUInt32(1L), colorants, processes, new BG_TUInt32(1L), "TCMS_ALL_PROFILES", "", "" );

			// get scansets
			Vector ch;
			// Uses the same colorant and process vectors as the mon query.
			ch = cmsProxy.GetListOfDestinationProfiles( new String("scan"), new BG_TUInt32(3L), new BG_TUInt32(1L),
					new BG_TUInt32(1L), colorants, processes, new BG_TUInt32(1L), "TCMS_ALL_PROFILES", "", "" );

			// Scan results are appended only when both lists exist. A null mon list returns null
			// and drops the scan results, while a null scan list returns the mon list alone.
			if ((rhacs != null) && (ch != null)) {
				// append if both exist
				int	  i;
				for (i=0; i<ch.size(); i++)
					rhacs.addElement(ch.elementAt(i));
			}


		} catch(Throwable th) {
			th.printStackTrace();
		}
		return rhacs;
	}



	/**
	 * Get the Gray Procs installed
	 * @return the profile names, or null on failure
	 */
	public Vector getGrayProcs() {

		Vector  rhacs = null;
		Vector  colorants, processes;

		colorants = new Vector(1);
		colorants.addElement("black");


		processes = new Vector(1);
		processes.addElement("process");


		try {
			rhacs = cmsProxy.GetListOfDestinationProfiles( new String("print"), new BG_TUInt32(1L), new BG_TUInt32(1L),
					new BG_TUInt32(1L), colorants, processes, new BG_TUInt32(1L), "TCMS_ALL_PROFILES", "", "" );
		} catch(Throwable th) {
			th.printStackTrace();
		}
		return rhacs;
	}



	/**
	 * Get the destination profile from the Link2SrcDst
	 * @param aDestination link_name of the destination
	 * @return Destination profile
	 */
	public String getDestinationProfile(String aDestination) {
		// Every failure returns an empty string, never null.
		String sDestProfile = "";	// Destination profile
		String product      = "scan";
		Vector SrcDst       = new Vector(2);  // SrcDst return profile


		try {
			SrcDst = cmsProxy.Link2SrcDst( product, new String(aDestination) );
			// Entry 1 of the result is the destination. A result with only one entry throws, and
			// the catch also returns an empty string.
			if ( SrcDst.size() <= 0 ) {
				return "";		// No destination profile found
			}

			// test if destination profile in iDestProfiles-vector
			if ( (iDestProfiles != null) && (iDestProfiles.indexOf(SrcDst.elementAt(1)) >= 0) ) {
				sDestProfile = (String)SrcDst.elementAt(1);
			} else {
				// Destination not found
				return "";
			}
		} catch (Exception e) {
			// Destination not found
			return "";
		}

		return sDestProfile;
	}


	/**
	 * Get all the link rhacs which have the specified destination profiles
	 * as a destination and the specified color conversion table as aPurpose.
	 * @param aPurpose  gray or RGB
	 * @param aDestProfiles The destination profile(s)
	 * @return the sorted link profiles, or null on failure
	 */
	public Vector getLinkProfiles( int aPurpose, Vector aDestProfiles ) {
		Vector ActualDest = aDestProfiles;
		String product    = "scan";			// product is scan

		// distinguish between gray and not gray
		if (aPurpose == 1) { product    = "gray"; }
		

		try {
			// get vector of all link profiles of the product
			Vector Profiles;
			
			Profiles    = cmsProxy.ProcessLinksForProduct(product);
			

			Vector SrcDst       = new Vector(2);  // SrcDst return profile

			int   i;
			for (i=0; i<Profiles.size(); i++) {

					SrcDst = cmsProxy.Link2SrcDst( product, new String((String)Profiles.elementAt(i)) );
					// Links that have no source or destination entry are kept.
					if ( SrcDst.size() <= 0 ) {
						continue;
					}
					// test if destination profile in ActualDest-vector
					if ( (ActualDest != null) && (ActualDest.indexOf(SrcDst.elementAt(1)) < 0)) {
						Profiles.removeElement(Profiles.elementAt(i));
						// Removing shifts later entries left, so i is stepped back to test the
						// entry that moved into this slot. For example, after removing index 2 of
						// 5, the former index 3 is now at 2.
						i--;
					} else {
						continue;  // profile found
					}
			}

			SortVector  orderedList = new SortVector( new StringCompareCaseInsensitive(), Profiles.size() );
			for (i=0; i<Profiles.size(); i++) {
				orderedList.addElement( Profiles.elementAt(i) );
			}

			orderedList.Sort();

			// copy for safety
			iProfiles = orderedList;

		}  catch ( Exception e ) {
			// no link profile available
			iProfiles = null;
		}
		return iProfiles;
	}

	/**
	 * clear the contents of the combo box
	 */
	private synchronized void ClearContents() {

		iProfiles = null;
	}



	/**
	 * Query the CMS profiles for the given method
	 *
	 * @param  aMethod        0 for RGB profiles, otherwise link profiles
	 * @param  aColorspace    color space used for the link profiles
	 * @param  aDestProfiles  destination profiles the links must point to
	 * @return Vector                sorted Vector of CMS profile names
	 */
	private synchronized Vector GetContents( int aMethod, int aColorspace, Vector aDestProfiles  ) {

		// create a new list for results
		ClearContents();


		//
		// Query
		//
		synchronized( PSIn_TRGBProfileComboBox.class ) {
			try {
				if ( aMethod == 0 ) {
					iProfiles = getRGBProcs();
				} else {
					// Without destination profiles no links are queried, and the list ends up
					// empty.
					iProfiles = ( aDestProfiles != null ) ? getLinkProfiles( aColorspace, aDestProfiles ) : null;
				}

				if ( iProfiles != null && !iProfiles.isEmpty() ) {

					// Sort profiles
					SortVector  orderedList = new SortVector( new StringCompareCaseInsensitive(), iProfiles.size() );

					for ( int i=0; i<iProfiles.size(); i++ ) {
						orderedList.addElement( iProfiles.elementAt(i) );
					}

					orderedList.Sort();

					// copy for safety
					iProfiles = orderedList;

				} else {

					// Empty vector
					iProfiles = new Vector( 0 );
				}


			} catch ( Throwable th ) {

				// Print stack trace
				th.printStackTrace();

				// Show error message in dialog
				Msg.error( this, "tgc.message.CMS_EXCEPTION", new Object[] { th.toString() } );
			}
		}


		// Ready
		return iProfiles;
	}
}
