/*
 * Builds the 3D export options panel: each control is bound to a key of a
 * ThreeDExport_TOptionsModel and placed in a GridBagLayout. Controls are shown, hidden or enabled
 * according to the format, camera and footer options. The model's property-change events reach
 * ModelListener, which reruns the matching step. update() reloads every control and reruns all the
 * steps, because loading defaults raises no events. Leaving TIFF also removes the transparent
 * background choice.
 */
package com.ralletor.bg.pack.lwbrix.d3.panel;

import static com.ralletor.bg.pack.lwbrix.d3.panel.ThreeDExport_IOptionNames.*;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ThreeDExport_TOptionsPanel extends TGF_TAbstractOptionsPanel {
	
	/**
	 * Same object the superclass holds, cast once so the typed getOption and setOption are at
	 * hand.
	 */
	private ThreeDExport_TOptionsModel iModel;
	private TGC_TComboBox iCoB_Format;
	private TGC_TComboBox iCoB_Camera;
	private TGC_TNumericField iNod;
	private TGC_TNumericField iTurn;
	private TGC_TNumericField iPerspective;
	private BG_TGroup iGrp_3DPresentation;
	private BG_TGroup iGrp_U3DDocument;
	private BG_TGroup iGrp_TiffDocument;
	private TGC_TNumericField iTiffSize;
    private TGC_NumericUnitEditField iTiffResolution;
    private TGC_NumericUnitEditField iWidth;
    private TGC_NumericUnitEditField iHeight;
	private TGC_TTemplateText iFooter;
	private TGC_TCheckBox iShowFooter;
	private TGC_TComboBox iCoB_Background;

    private TGC_TLabel iL_TiffSize;
    private TGC_TLabel iL_TiffResolution;
    private TGC_TLabel iL_TiffUnit;
    private TGC_TLabel iL_Width;
    private TGC_TLabel iL_Height;
    private TGC_TLabel iL_FooterText;
    private TGC_TLabel iL_BackGroundColor;
	
     	
	
	public ThreeDExport_TOptionsPanel() {
		super(new ThreeDExport_TOptionsModel());
		iModel = (ThreeDExport_TOptionsModel) getModel();
		iModel.setAllowPublicParameters(true);
        iModel.addPropertyChangeListener(new ModelListener());
		
		
        String formatPrompt = "3dout";
        // Added before the translate calls below that use the "3dout" prefix.
        Loc.addDatabase(formatPrompt);

		String[] choicenames = new String[3];
		Vector choiceobjs = new Vector(3);
		
		// The display order is TIFF, PDF, U3D, but the stored values are 0, 2 and 1. formatChanged
		// and checkBackgroundSettings switch on these values, so keep them in step.
		choicenames[0] = Loc.translate(formatPrompt+".caption.format.tiff"); 							
		choiceobjs.addElement(new Integer(0));    
		choicenames[1] = Loc.translate(formatPrompt+".caption.format.pdf");  										
		choiceobjs.addElement(new Integer(2));  
		choicenames[2] = Loc.translate(formatPrompt+".caption.format.u3d"); 	
		choiceobjs.addElement(new Integer(1));
		
		TGC_TLabel Lformat = new TGC_TLabel(Loc.translate(formatPrompt+".caption.Format"));
		iCoB_Format = new TGC_TComboBox(iModel, sFormat, choiceobjs,choicenames);
		Lformat.setLabelFor(iCoB_Format);
		
		
		
		choicenames = new String[2];
		choiceobjs = new Vector(2);
		
		// Value 1 takes the camera from the file and 0 enables the manual angle fields in
		// cameraChanged; the default 1 starts those fields disabled.
		choicenames[0] = Loc.translate(formatPrompt+".caption.camera.file"); 							
		choiceobjs.addElement(new Integer(1));    
		choicenames[1] = Loc.translate(formatPrompt+".caption.camera.manual");  										
		choiceobjs.addElement(new Integer(0));  
		
		TGC_TLabel Lcamera = new TGC_TLabel(Loc.translate(formatPrompt+".caption.Camera"));
		iCoB_Camera = new TGC_TComboBox(iModel, sCamera, choiceobjs,choicenames);
		Lcamera.setLabelFor(iCoB_Camera);
		
		
		
		TGC_TLabel Lturn = new TGC_TLabel(new BG_TImageIcon("rotate_vert_axis"));
		// Turn and nod accept fractional degrees from -180 to 180; their degree signs are added in
		// column 2 further down.
		iTurn = new TGC_TNumericField(iModel, sTurn, 5,Double.class);
		iTurn.setFloat(true);
		iTurn.setMin(-180);
		iTurn.setMax(180);
		iTurn.setDisplayName(Loc.translate(formatPrompt+".caption.turn"));
		
		TGC_TLabel Lnod = new TGC_TLabel(new BG_TImageIcon("rotate_hor_axis"));
		iNod = new TGC_TNumericField(iModel, sNod, 5,Double.class);
		iNod.setFloat(true);
		iNod.setMin(-180);
		iNod.setMax(180);
		iNod.setDisplayName(Loc.translate(formatPrompt+".caption.nod"));
		
		
		TGC_TLabel Lperspective = new TGC_TLabel(Loc.translate(formatPrompt+".caption.perspective"));
		iPerspective = new TGC_TNumericField(iModel, sPerspective, 5,Double.class);
		iPerspective.setFloat(true);
		iPerspective.setMin(-180);
		iPerspective.setMax(180);
		Lperspective.setLabelFor(iPerspective);
		
		
		iL_TiffSize = new TGC_TLabel(Loc.translate(formatPrompt+".caption.tiffsize"));
		// TIFF output size in whole pixels, from 1 to 100000, stored under the key "Height" with a
		// default of 900.
		iTiffSize = new TGC_TNumericField(iModel, sTiffSize,  5,Double.class);
		iTiffSize.setFloat(false);
		iTiffSize.setDisplayName(Loc.translate(formatPrompt+".caption.tiffsize"));
		iTiffSize.setMin(1);
		iTiffSize.setMax(100000);
		iL_TiffUnit = new TGC_TLabel(Loc.translate(formatPrompt+".caption.pixels"));
		iL_TiffSize.setLabelFor(iTiffSize);
		
		iL_TiffResolution = new TGC_TLabel(Loc.translate(formatPrompt+".caption.tiffresolution"));
        // Bound to sResolution, which is the same key as sTiffResolution, so it shows the
        // registered default of 300 ppi.
        iTiffResolution = new TGC_NumericUnitEditField(iModel, sResolution, null, TGC_NumericUnitEditField.UNITSET_RESOLUTION, "ppi");
    	    iTiffResolution.setMin(1);
		iTiffResolution.setMax(10000);
		iL_TiffResolution.setLabelFor(iTiffResolution);
		
		
		choicenames = new String[3];
		choiceobjs = new Vector(3);
		
		// Values are white 1, black 0 and transparent 2. setBackgrndChoices rebuilds this list in
		// the same order and drops transparent for formats other than TIFF.
		choicenames[0] = Loc.translate(formatPrompt+".caption.whitebckgrnd"); 							
		choiceobjs.addElement(new Integer(1));    
		choicenames[1] = Loc.translate(formatPrompt+".caption.blackbckgrnd");  										
		choiceobjs.addElement(new Integer(0)); 
		choicenames[2] = Loc.translate(formatPrompt+".caption.transpbckgrnd");  										
		choiceobjs.addElement(new Integer(2)); 
		iCoB_Background = new TGC_TComboBox(iModel, sBckgrnd, choiceobjs,choicenames);
        iL_BackGroundColor = new TGC_TLabel(Loc.translate(formatPrompt+".caption.bckgrndcolor"));
		iL_BackGroundColor.setLabelFor(iCoB_Background);
		
		
		iL_Width = new TGC_TLabel(Loc.translate(formatPrompt+".caption.width"));
        // Page width and height in millimetres, from 1 to 10000, defaulting to 297 by 210.
        iWidth = new TGC_NumericUnitEditField(iModel, sWidth, null, TGC_NumericUnitEditField.UNITSET_DIMENSION, "mm");
		iWidth.setMin(1);
		iWidth.setMax(10000);
		iL_Width.setLabelFor(iWidth);
		
		iL_Height = new TGC_TLabel(Loc.translate(formatPrompt+".caption.height"));
        iHeight = new TGC_NumericUnitEditField(iModel, sHeight, null, TGC_NumericUnitEditField.UNITSET_DIMENSION, "mm");
		iHeight.setMin(1);
		iHeight.setMax(10000);
		iL_Height.setLabelFor(iHeight);
		
		iShowFooter	= new TGC_TCheckBox(iModel,Loc.translate(formatPrompt+".caption.showfooter"),sShowFooter,false);
		iL_FooterText = new TGC_TLabel(Loc.translate(formatPrompt+".caption.footertext"));
		  iFooter = new TGC_TTemplateText(iModel, sFooter);
		iL_FooterText.setLabelFor(iFooter);
		  T_TName sample = new T_TName();
        CFS_TProxy cfs = Finder.getConfigServer();
        try {
            // Fills the footer's sample template from the config server's tree name in lower case.
            // On failure the trace is printed and the unfilled template is still set.
            T_TCFS.FillTempl(sample, cfs, cfs.GetServerTreeName().toLowerCase(), null, null, null);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        iFooter.setTemplate(sample);
		
		
		
		
		setLayout(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.EAST;
		constraints.fill = GridBagConstraints.NONE;
		// Column 0 holds right-aligned labels; only the first row gets the wider left inset.
		constraints.insets =  new Insets(2,35,2,2);
		add(Lformat, constraints);
		
		
		constraints.insets = new Insets(2,2,2,2);
		constraints.gridy++;
		// The TIFF size label and the width label share row 1 because formatChanged never shows
		// both.
		add(iL_TiffSize, constraints);
		
		add(iL_Width, constraints);
		
		constraints.gridy++;
		add(iL_Height, constraints);
		
		constraints.gridy++;
		add(iL_TiffResolution, constraints);
		
		// Row 4 stays empty here and later takes the show-footer check box, which spans two
		// columns, so the footer text label lands on row 5.
		constraints.gridy++;
		constraints.gridy++;
		add(iL_FooterText, constraints);
		
		constraints.gridy++;
		add(Lcamera, constraints);
		
		constraints.gridy++;
		add(Lturn, constraints);
		
		constraints.gridy++;
		add(Lnod, constraints);
		
		constraints.gridy++;
		add(Lperspective, constraints);
		
		constraints.gridx = 1;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
        constraints.insets =  new Insets(2,2,2,2);
		// Column 1 controls are left-aligned, stretch horizontally and span two columns; these
		// constraints carry over to the rows below.
		add(iCoB_Format, constraints);
			
		
		

		
		constraints.gridy++;
		add(iWidth,constraints);
		
		JPanel tiffResolutionGroup = new JPanel(new BorderLayout(5,0));
		tiffResolutionGroup.add(iTiffSize,BorderLayout.CENTER);
		tiffResolutionGroup.add(iL_TiffUnit,BorderLayout.EAST);
		// The pixel field and its unit label share the width field's cell, matching the shared
		// label row.
		add(tiffResolutionGroup,constraints);
		
		constraints.gridy++;
		add(iHeight ,constraints);
		
		constraints.gridy++;
		add(iTiffResolution ,constraints);


		constraints.gridwidth = 2;
		constraints.gridx = 0;
		constraints.gridy++;
		add(iShowFooter, constraints);
		
		constraints.gridy++;
		constraints.gridwidth = 3;
		constraints.gridx = 1;
		constraints.weightx = 1.0;
		// Footer text sits on row 5, spans three columns and takes all spare width through weightx
		// 1.
		add(iFooter, constraints);
		
			
		constraints.gridy++;
		constraints.weightx = 0;
		
		int row1insertLevel = 0;
		
		constraints.gridwidth = 1;
		add(iCoB_Camera, constraints);
		
		constraints.gridy++;
		add(iTurn, constraints);
		// Records the turn row (7) so the degree signs can be placed beside turn, nod and
		// perspective afterwards.
		row1insertLevel = constraints.gridy;
		
		constraints.gridy++;
		add(iNod, constraints);
		
		constraints.gridy++;
		add(iPerspective, constraints);
		
		constraints.gridy++;
		constraints.gridx = 0;
		constraints.gridwidth = 1;
		add(iL_BackGroundColor,constraints);
		
		constraints.gridx = 1;
		constraints.gridwidth = 2;
		add(iCoB_Background,constraints);
		// Row 10, the background row; the filler panel goes one row below it.
		int row2insertLevel = constraints.gridy;
		
		constraints.gridx = 2;
		constraints.gridy = row1insertLevel;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets =  new Insets(2,2,2,2);
		// Degree signs in column 2, next to the turn, nod and perspective fields on rows 7, 8 and
		// 9.
		add(new JLabel("\u00ba"), constraints);
		
	    constraints.gridy++;
		add(new JLabel("\u00ba"),constraints);
		
		constraints.gridy++;
		add(new JLabel("\u00ba"),constraints);
		
		constraints.gridx = 2;
		constraints.gridy = row2insertLevel+1;
		constraints.gridwidth = 2;
		constraints.weightx = 1;
		constraints.weighty = 1;
		constraints.fill = GridBagConstraints.BOTH;
		
		// Empty filler from row 11 that takes spare width and height, pushing the controls toward
		// the top left.
		add(new JPanel(),constraints);
		
		
		constraints.gridy= 6;
		constraints.gridx = 2;
		constraints.weighty = 0;
		constraints.gridwidth = 1;
		constraints.weightx = 1;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		  
		setBorder(BorderFactory.createCompoundBorder(BorderFactory.createRaisedBevelBorder(),
								BorderFactory.createEmptyBorder(5,5,5,5)));
	}

	/**
	 * Format 0 (TIFF) shows the pixel size, 1 (U3D) hides the size and footer controls, and 2
	 * (PDF) shows width, height and footer. Any other value leaves visibility as it is. The format
	 * option must hold an Integer.
	 */
	private void formatChanged() {
        switch(((Integer)iModel.getOption(sFormat)).intValue()) {
            case 0:
				iL_TiffSize.setVisible(true);
				iTiffSize.setVisible(true);
				iL_TiffUnit.setVisible(true);
				iL_Width.setVisible(false);
				iWidth.setVisible(false);
				iL_Height.setVisible(false);
				iHeight.setVisible(false);
				iShowFooter.setVisible(false);
				iL_FooterText.setVisible(false);
				iFooter.setVisible(false);
            break;
            case 1:
				iL_TiffSize.setVisible(false);
				iTiffSize.setVisible(false);
				iL_TiffUnit.setVisible(false);
				iL_Width.setVisible(false);
				iL_Height.setVisible(false);
				iWidth.setVisible(false);
				iHeight.setVisible(false);
				iShowFooter.setVisible(false);
				iL_FooterText.setVisible(false);
				iFooter.setVisible(false);
            break;
            case 2:
				iL_TiffSize.setVisible(false);
				iTiffSize.setVisible(false);
				iL_TiffUnit.setVisible(false);
				iL_Width.setVisible(true);
				iL_Height.setVisible(true);
				iWidth.setVisible(true);
				iHeight.setVisible(true);
				iShowFooter.setVisible(true);
				iL_FooterText.setVisible(true);
				iFooter.setVisible(true);
            break;
        }	
    }

    /**
     * Example: with TIFF and a transparent background, switching to PDF sets the background to 0
     * (black) and leaves only white and black in the list. Switching back to TIFF restores the
     * transparent choice but not the value.
     */
    private void checkBackgroundSettings() {
        int currentValue;
        
        currentValue = ((Integer)iModel.getOption(sFormat)).intValue();  
        // a transparent background is only offered for TIFF output
        if (currentValue != 0 
            && 
            ((Integer)iModel.getOption(sBckgrnd)).intValue() == 2) {
                // Background is a firing key, so this raises an event, which ModelListener
                // receives and ignores.
                iModel.setOption(sBckgrnd,new Integer(0));
                iCoB_Background.update();
        }
        setBackgrndChoices(currentValue == 0);
    }
	/**
	 * Turn, nod and field of view are editable only for the manual camera value 0.
	 */
	private void cameraChanged(){
		
		int newCamera = ((Integer)iModel.getOption(sCamera)).intValue();
		iNod.setEnabled(newCamera == 0);
		iTurn.setEnabled(newCamera == 0);
		iPerspective.setEnabled(newCamera == 0);
	
	}
	private void footerChanged(){
		
		// Reads the check box's own selection, not the model option.
		iFooter.setEnabled(iShowFooter.isSelected());
	
	}
	/**
	 * Sizes the arrays for two or three entries so that SetChoices gets no empty slot.
	 */
	private void setBackgrndChoices(boolean includeTransparent) {
			
        
        String choicenames[]; 
        Vector choiceobjs;
        
        if (includeTransparent) {
            choicenames = new String[3];
            choiceobjs  = new Vector(3);
        }
        else {
            choicenames = new String[2];
            choiceobjs  = new Vector(2);
        }
                
		choicenames[0] = Loc.translate("3dout.caption.whitebckgrnd"); 							
		choiceobjs.addElement(new Integer(1));    
		choicenames[1] = Loc.translate("3dout.caption.blackbckgrnd");  										
		choiceobjs.addElement(new Integer(0)); 
		if (includeTransparent) {
            choicenames[2] = Loc.translate("3dout.caption.transpbckgrnd");
		    choiceobjs.addElement(new Integer(2));
        }
		iCoB_Background.SetChoices(choiceobjs, choicenames);				
		
	
	}
	
	
	/**
	 * Handles format, camera and show-footer events; background events arrive too but need no
	 * action.
	 */
	public class ModelListener implements PropertyChangeListener {
		
		public void propertyChange(PropertyChangeEvent evt) {
			String evtName = evt.getPropertyName();
			if (evtName.equals(sFormat)){
				formatChanged();
                // Runs after formatChanged and reads the new format to decide whether the
                // transparent choice stays.
                checkBackgroundSettings();
			} else if (evtName.equals(sCamera)) {
				cameraChanged();
			}	 else if (evtName.equals(sShowFooter)){
				footerChanged();
			} else if (evtName.equals(sBckgrnd)) {
			}
		}
	}
	
	
	
	
	/**
	 * Each control reloads before its dependent step runs. footerChanged reads the check box
	 * itself, so iShowFooter must update first.
	 */
	public void update(){
		iCoB_Format.update();
		formatChanged();
		iCoB_Camera.update();
		cameraChanged();
		iTurn.update();
		iNod.update();
		iPerspective.update();
		iTiffResolution.update();
		iTiffSize.update();
		iWidth.update();
		iHeight.update();
		iShowFooter.update();
		footerChanged();
		iFooter.update();
        // May reset the background and rebuild its choices, so the background combo is refreshed
        // only afterwards.
        checkBackgroundSettings();
        iCoB_Background.update();
	}
}
