/*
 * Edits three options: a Keep Layers checkbox, a Fit Margins checkbox and a directory chooser for
 * ImgDir. update() copies model values into the widgets, and the listeners write changes back.
 * Keep Layers is shown inverted from IgnoreLayers and also sets KeepLayers.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_IBG_TURLChangeListener;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ItemSelectable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PSIn_TOutputPanel extends JPanel
{
	private psin_toptionsmodel  iModel;

	private JCheckBox			iCB_KeepLayers;
	private JCheckBox			iCB_FitMargin;

	private BG_TBG_TURL			iTF_ImgDir;

	private CheckBoxListener	iCB_listener = new CheckBoxListener();

	/**
	 * int mirrors of the options, 0 or 1, kept in step by update and the listener.
	 */
	private int					iOutput_KeepLayers;
	private int					iOutput_FitMargin;

	/**
	 * Fetched on the first update and registered with the chooser only once.
	 */
	private T_TName				iTName				= null;
    
    public PSIn_TOutputPanel(TGF_TAbstractOptionsModel pModel)
     {  iModel = (psin_toptionsmodel) pModel;
         initialize();
     }


   private void initialize()
   {   setBorder(new EmptyBorder(5, 5, 5, 5));
       setLayout(new GridBagLayout());
	   // Running grid row index: the checkboxes go in rows 0 and 1, ImgDir in row 2 and the spacer
	   // in row 3.
	   int i = 0;

	   iCB_KeepLayers = new JCheckBox();
	   iCB_KeepLayers.setText(Loc.translate("psin.output.caption.CB_KeepLayers"));
	   iCB_KeepLayers.addItemListener(iCB_listener);

		GridBagConstraints gbc = new GridBagConstraints();
						   gbc.insets = new Insets(4, 4, 4, 4);
						   gbc.gridx = 0;
						   gbc.gridy = i;
						   gbc.gridwidth = 2;
						   gbc.anchor = GridBagConstraints.WEST;

		add(iCB_KeepLayers, gbc);
	    i++;

	   iCB_FitMargin = new JCheckBox();
	   iCB_FitMargin.setText(Loc.translate("psin.output.caption.CB_FitMargin"));
	   iCB_FitMargin.addItemListener(iCB_listener);

		GridBagConstraints gbc1 = new GridBagConstraints();
						   gbc1.insets = new Insets(4, 4, 4, 4);
						   gbc1.gridx = 0;
						   gbc1.gridy = i;
						   gbc1.gridwidth = 2;
						   gbc1.anchor = GridBagConstraints.WEST;

		add(iCB_FitMargin, gbc1);
	    i++;

		/*
		 * ImgDir
		 */
	   JLabel L_ImgDir = new JLabel();
				 L_ImgDir.setText(Loc.translate("psin.output.caption.L_ImgDir"));

	   GridBagConstraints gbcL_ImgDir = new GridBagConstraints();
						  gbcL_ImgDir.insets = new Insets(10,4,4,4);
						  gbcL_ImgDir.gridx = 0;
						  gbcL_ImgDir.gridy = i;
						  gbcL_ImgDir.anchor = GridBagConstraints.NORTHWEST;
	   add(L_ImgDir, gbcL_ImgDir);

	   // The chooser is limited to directories; its changes reach the model through
	   // ImgDirListener.
	   iTF_ImgDir = new BG_TBG_TURL(true, false, true, false, false);
	   iTF_ImgDir.SetDirOnly(true);
	   iTF_ImgDir.AddOutputSpecChangeListener(new ImgDirListener());

	   GridBagConstraints gbcTF_ImgDir = new GridBagConstraints();
						  gbcTF_ImgDir.insets = new Insets(8,4,4,4);
						  gbcTF_ImgDir.gridx = 1;
						  gbcTF_ImgDir.gridy = i;
						  gbcTF_ImgDir.weightx = 1.0;
						  gbcTF_ImgDir.fill = GridBagConstraints.HORIZONTAL;

	   add(iTF_ImgDir, gbcTF_ImgDir);
	   i++;

	   /*
	    * Spacer
		*/
        GridBagConstraints gbc21 = new GridBagConstraints();
                           gbc21.gridx = 0;
                           gbc21.gridy = i;
						   gbc21.weighty = 1.0;
						   gbc21.fill = GridBagConstraints.VERTICAL;
        add(new JPanel(),gbc21);
    }

	public void update()
	{   Object			lImgDir;

		if ( iTName == null )
		{	iTName = iModel.getTemplateNames();
			try	{  iTF_ImgDir.allowTemplate(iTName);  } 
			catch (Throwable t) {t.printStackTrace();}
		}
		
		// ImgDir may be a BG_TURL or a string; any other type fails the String cast, while null
		// passes as a null string.
		lImgDir = iModel.getOption("ImgDir");
		if ( lImgDir instanceof BG_TURL )
		{	iTF_ImgDir.update((BG_TURL)lImgDir, null);
		}
		else
		{	iTF_ImgDir.update(null, (String)lImgDir);
		}
		
        // Both casts throw if the option is missing or is not a BG_TUInt32. setSelected fires the
        // listener when the state changes, which writes the options back.
        iOutput_FitMargin = ((BG_TUInt32)(iModel.getOption("FitMargins"))).intValue();
		iCB_FitMargin.setSelected(iOutput_FitMargin == 1);

        iOutput_KeepLayers = ((BG_TUInt32)(iModel.getOption("IgnoreLayers"))).intValue();
		// IgnoreLayers 1 leaves the box unchecked; 0 or any other value checks it.
		iCB_KeepLayers.setSelected(iOutput_KeepLayers != 1);
	}

	public void launch()
	{
	}

	/*
	 * CheckBoxListener
	 */
	class CheckBoxListener implements ItemListener
	{	public void itemStateChanged(ItemEvent evt)
		{
			if(iModel.getOptions()==null) {return;}

			ItemSelectable cbEvt = evt.getItemSelectable();

			if (cbEvt == iCB_KeepLayers)
			{	iOutput_KeepLayers = (iCB_KeepLayers.isSelected())?0:1;
				iModel.setOption("IgnoreLayers",new BG_TUInt32(iOutput_KeepLayers));
				iModel.setOption("KeepLayers",new BG_TUInt32((iCB_KeepLayers.isSelected())?1:0));
			}
			else if (cbEvt == iCB_FitMargin)
			{	iOutput_FitMargin = (iCB_FitMargin.isSelected())?1:0;
				iModel.setOption("FitMargins",new BG_TUInt32(iOutput_FitMargin));
			}
		}
	}
	
	private class ImgDirListener implements BG_IBG_TURLChangeListener 
	{    
		/**
		 * Joins the URL text and the directory with exactly one slash. Example: "out" plus "img"
		 * gives "out/img", and "out/" plus "img" also gives "out/img". A null URL with an empty
		 * directory stores "".
		 */
		public void OutputSpecChanged(BG_TURL aChangedURL, String aChangedDir) throws Exception 
		{   String lImgDirStr = "";
		
			if ( aChangedURL != null )
				lImgDirStr = aChangedURL.toString2();

			if ( aChangedDir != null && aChangedDir.length() > 0 )
			{	if ( lImgDirStr != null && lImgDirStr.length() > 0 )
				{	if ( lImgDirStr.endsWith("/") )
						lImgDirStr += aChangedDir;
					else	
						lImgDirStr += "/" + aChangedDir;		
				}
				else
					lImgDirStr = aChangedDir;
			}

			iModel.setOption("ImgDir", lImgDirStr);
		}
	}   
}
