package com.ralletor.bg.core.expose.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
*<p>Description:
* Generic panel to handle URL of jdf station source</p>
*
*<p> Basic subpanel for complete rip panel.
*Instantiate it as a component and use the relevant methods</p>
*/

public class CFS_TFripJDFPanel extends JPanel{
	/** JMF source URL*/
	private JTextField iJMFURL = new JTextField();
	/**
	 * default prefix for localisation
	 */
	protected final static String sLocPrefix1 = "cfsfrip.caption.";
	
	/**
	 * bindings
	 *
	 */
	public CFS_TFripJDFPanel(){
		layoutonpanel();
		}
	
	/**
	 * Create and layout the JDF panel
	 *
	 */
	private void layoutonpanel(){
    // Two columns: label in column 0, text field in column 1 taking the spare width. The one
    // constraints object is reused, so later components inherit earlier settings.
    GridBagLayout aLayout = new GridBagLayout();
    GridBagConstraints aConstraints = new GridBagConstraints();
    this.setLayout(aLayout);
    JLabel aLJMF = new JLabel(Loc.translate(sLocPrefix1+"Adress"));
  	aConstraints.gridx = 0;
  	aConstraints.gridy = 0;
  	aConstraints.anchor = GridBagConstraints.NORTHWEST;
  	aConstraints.fill = GridBagConstraints.NONE;
  	aConstraints.insets = new Insets(5, 5, 2,2);
  	aConstraints.weightx = 0;
  	aLayout.setConstraints(aLJMF, aConstraints);
  	this.add(aLJMF);

  	aConstraints.gridy = 0;
  	aConstraints.gridx = 1;
  	aConstraints.fill = GridBagConstraints.HORIZONTAL;
  	aConstraints.weightx = 10;
  	aConstraints.insets = new Insets(3, 2, 2, 2);
  	aLayout.setConstraints(iJMFURL, aConstraints);
  	this.add(iJMFURL);

  	// The empty label in row 2 takes all spare height (weighty 100), keeping the fields at the
  	// top.
  	JLabel aSpaceJMF = new JLabel();
  	aConstraints.gridy = 2;
  	aConstraints.weighty = 100;
  	aLayout.setConstraints(aSpaceJMF, aConstraints);
  	this.add(aSpaceJMF);
		
		}
	
	
///////////////////
	
	/**
	 * set the values of the controls in the form acc to the info present in the tree
	 * @param aTree BG_TTree
	 */
	public void Tree2GUIJDF(BG_TTree aTree){
		BG_TTree aJDF, aJMFURL;
		try{
			// If reading JDF/JMFURL fails, a JDF branch with a null-valued JMFURL is added to the
			// caller's tree.
			aJDF = aTree.GetChild("JDF", 47);
			aJMFURL = aJDF.GetChild("JMFURL");
			}
		catch(Exception ex){
			aJDF = new BG_TTree();
			aJDF.Add("JMFURL", new BG_TTree());
			aJDF.GetChild("JMFURL").SetData(BG_TAnyNull.sInstance);
			aTree.Add("JDF",aJDF);
			aJMFURL = aJDF.GetChild("JMFURL");
			}
		try{
			String aURL = aJMFURL.GetData().toString();
			if(aURL.toLowerCase().startsWith("http://")){
				iJMFURL.setText(aURL.substring(7));
				}
			else{
				iJMFURL.setText("");
				}
			}
		catch(Exception ex1){
			iJMFURL.setText("");
			}
		
		}//end of Tree2GUIJDF()
	
	///#############################################################
	
	/**
	 * verify if present values in form differ from the existing configuration
	 * @param aTree BG_TTree
	 * @return boolean; true if same.
	 */
	public boolean isJDFDataSame(BG_TTree aTree){
		String aOLDJMFURL = null;
		String aJMFURL = iJMFURL.getText();
		BG_TTree aJDF = null;
		BG_TTree aJMFURLTree = null;
		try{
			aJDF = aTree.GetChild("JDF", 47);
			aJMFURLTree = aJDF.GetChild("JMFURL");
			// No stored URL but text typed counts as changed.
			if(aJMFURLTree == null && !aJMFURL.equals("")){
				return false;
				}
			}
		catch(Throwable ex){
			if(aJMFURL != null && !aJMFURL.equals("")){
				return false;
				}
			}

		// the nonexistence of a JMFURL is represented by an empty string
		String aNewUrl;
		if(aJMFURL != null &&
				!aJMFURL.toLowerCase().startsWith("http://")
				|| aJMFURL.indexOf("://") < 0){
			aNewUrl = "http://" + aJMFURL;
			}
		else{
			aNewUrl = aJMFURL;
			}
		if(aJMFURL != null){
			try{
				if(aJMFURL.equals("") && aJMFURLTree.GetData().toString().equals("http://")){
					return true;
					}
				if(aNewUrl.equals(aJMFURLTree.GetData().toString())){
					return true;
					}
				else{return false;}
				}
			catch(Exception ex){
				return false;
				}
			}
		else{return true;}
		}//end of isJDFDataSame()

	/**
	 * writes the URL of the form into the tree
	 * @param aTree BG_TTree
	 * @return String; always null
	 */
	public String GUI2TreeJDF(BG_TTree aTree){
		String aStatus = null;
		BG_TTree aJDF = null;
		BG_TTree aJMFURLTree = null;
          try
          {
            // Makes sure JDF/JMFURL exists, adding whichever node is missing, on both the normal
            // and the exception path.
            aJDF = aTree.GetChild("JDF", 47);
            aJMFURLTree = aJDF.GetChild("JMFURL");
            if(aJMFURLTree == null)
            {
              aJMFURLTree = new BG_TTree();
              if(aJDF == null)
              {
                aJDF = new BG_TTree();
                aTree.Add("JDF", aJDF);
                }
              aJDF.Add("JMFURL", aJMFURLTree);
              }
            }
          catch(Throwable ex)
          {
            if(aJMFURLTree == null)
            {
              aJMFURLTree = new BG_TTree();
              if(aJDF == null)
              {
                aJDF = new BG_TTree();
                aTree.Add("JDF", aJDF);
                }
              aJDF.Add("JMFURL", aJMFURLTree);
              }
            }
          String aNewJMFURL = iJMFURL.getText();
          String aNewUrl;
          if(aNewJMFURL.toLowerCase().startsWith("http://")
          		&& aNewJMFURL.indexOf("://") >= 0){
          	aNewUrl = aNewJMFURL;
          	}
          else{
          	aNewUrl = "http://" + aNewJMFURL;
          	}
          if(aNewJMFURL == null){
          	aJMFURLTree.SetData(BG_TAnyNull.sInstance);		
          	}
          else{
          	aJMFURLTree.SetData(aNewUrl);
          	}
		return aStatus;
		}//end of GUI2TreeJDF()

	}//end of class
