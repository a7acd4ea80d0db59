/*
 * Shows a read-only summary of one barcode's settings as a grid of captions and value labels. The
 * constructor calls build() once, which creates every value label and lays out the grid.
 * setBarcode then fills those labels, showing "-" for missing values, and enables or greys out
 * rows according to the feature flags that BarCode_TTypes reports for the barcode type. Passing
 * null blanks the values instead.
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TLabel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * 	Details pane of barcode dialog
 * 
 */
public class Barcode_TDetails extends JPanel
{
	private JLabel               iLType;
	private JLabel               iLSubType;
	private SN_TLabel            iLCode;
	private JLabel               iLCode2;
	private JLabel               iLErrorCorrection;
	private JLabel               iLRes;
	private JLabel               iLBwr;
	private JLabel               iLDc;
	private JLabel               iLMagn;
	private JLabel               iLXDim;
	private JLabel               iLRatio;
	/**
	 * This is the caption of the X dimension row, not a value; setBarcode switches its text
	 * between the plain and 2D X dimension captions.
	 */
	private JLabel               iLabXDimension;
	
	/**
	 * build() must run here, because setBarcode writes to the label fields that build() creates.
	 */
	Barcode_TDetails()
	{
		build();
	}
	
	/**
	 * A non-null barcode sets every value label and the enabled state of most rows. Null only
	 * clears the texts.
	 */
	public void setBarcode(Barcode barcode)
	{
		if ( barcode != null )
		{
			String type = barcode.getType();
			if ( type==null || type.equals("") ) type="-";
			iLType.setText(type);
			String subType = barcode.getSymbolType();
			if ( subType==null || subType.equals("") ) subType="-";
			// The shown subtype goes through the GUI conversion together with the type, so a
			// missing subtype is passed on as "-" rather than shown directly.
			iLSubType.setText(BarCode_TTypes.SymbolTypeToGUIString(type,subType));
			String code = barcode.getCode();
			if ( code==null || code.equals("") ) code="-";
			iLCode.setText(code);
			String code2 = barcode.getCompositeCode();
			if ( code2==null || code2.equals("") ) code2="-";
			iLCode2.setText(code2);
			String res = barcode.getResolution();
			if ( res==null || res.equals("") ) res="-";
			iLRes.setText(res);
			String errorCorrectionStr;
			String errorCorrection = barcode.getErrorCorrection();
			// Error correction is converted only when present. A missing value shows "-" without
			// going through ErrorCorrectionToGUIString.
			if ( errorCorrection==null || errorCorrection.equals("") )
			{
				errorCorrectionStr = "-";
			}
			else
			{
				errorCorrectionStr = BarCode_TTypes.ErrorCorrectionToGUIString(type,errorCorrection);
			}
			iLErrorCorrection.setText(errorCorrectionStr);
			String bwr = barcode.getBarWidthReduction();
			if ( bwr==null || bwr.equals("") ) bwr="-";
			iLBwr.setText(bwr);
			String dc = barcode.getDeviceCompensation();
			if ( dc==null || dc.equals("") ) dc="-";
			iLDc.setText(dc);
			String magnStr = barcode.getMagnification();
			// Magnification gets no "-" replacement here. The raw value, which may be null or
			// empty, goes straight to MagnificationToString.
			iLMagn.setText(BarCode_TTypes.MagnificationToString(magnStr));
			String xdim = barcode.getNarrow();
			if ( xdim==null || xdim.equals("") ) xdim="-";
			iLXDim.setText(xdim);
			String ratio = barcode.getRatio();
			if ( ratio==null || ratio.equals("") ) ratio="-";
			iLRatio.setText(ratio);
			// The subtype row is active only for these five 2D type names. Every other type,
			// including the "-" used for a missing type, greys it out.
			if ( "DATAMATRIX".equals(type) || "GS1_DATAMATRIX".equals(type) || "QR".equals(type) || "MicroQR".equals(type) || "AZTEC".equals(type) )
			{
				iLSubType.setEnabled(true);
			}
			else
			{
				iLSubType.setEnabled(false);
			}
			// Feature flags: 1 composite code, 64 error correction, 16 output resolution,
			// 8 magnification, 4 ratio, 2 X dimension, 32 2D X dimension
			iLCode2.setEnabled(BarCode_TTypes.hasFeature(type,1));
			iLErrorCorrection.setEnabled(BarCode_TTypes.hasFeature(type,64));
			iLRes.setEnabled(BarCode_TTypes.hasFeature(type,16));
			iLMagn.setEnabled(BarCode_TTypes.hasFeature(type,8));
			iLRatio.setEnabled(BarCode_TTypes.hasFeature(type,4));
			// Flag 2 is tested before flag 32, so a type reporting both gets the plain X dimension
			// caption. When neither flag is reported, the row is greyed out and the caption keeps
			// whatever text it last had.
			if ( BarCode_TTypes.hasFeature(type,2) )
			{
				iLXDim.setEnabled(true);
				iLabXDimension.setText(Loc.translate("bc.caption.XDimension"));
			}
			else if ( BarCode_TTypes.hasFeature(type,32) )
			{
				iLXDim.setEnabled(true);
				iLabXDimension.setText(Loc.translate("bc.caption.2DXDimension"));
			}
			else
			{
				iLXDim.setEnabled(false);
			}
		}
		else
		{
			// The code label gets "" rather than null. This branch leaves every enabled state and
			// the X dimension caption as the previous barcode set them.
			iLType.setText(null);
			iLSubType.setText(null);
			iLCode.setText("");
			iLCode2.setText(null);
			iLRes.setText(null);
			iLBwr.setText(null);
			iLDc.setText(null);
			iLMagn.setText(null);
			iLXDim.setText(null);
			iLRatio.setText(null);
			iLErrorCorrection.setText(null);
		}
	}
	
	private void build()
	{
		JLabel type = new JLabel(Loc.translate("bc.caption.Type"));
		JLabel type2 = new JLabel(Loc.translate("bc.caption.SubType"));
		JLabel code = new JLabel(Loc.translate("bc.caption.Code"));
		JLabel code2 = new JLabel(Loc.translate("bc.caption.CompositeCode"));
		JLabel res = new JLabel(Loc.translate("bc.caption.OutputResolution"));
		JLabel bwr = new JLabel(Loc.translate("bc.caption.BarWidthReduction"));
		JLabel dc = new JLabel(Loc.translate("bc.caption.DeviceCompensation"));
		JLabel magn = new JLabel(Loc.translate("bc.caption.Magnification"));
		iLabXDimension = new JLabel(Loc.translate("bc.caption.XDimension"));
		JLabel ratio = new JLabel(Loc.translate("bc.caption.Ratio"));
		JLabel errorCorrection = new JLabel(Loc.translate("bc.caption.ErrorCorrection"));
		
		// The model is given the name from Barcode.GetTName() and is used only by the code value
		// label.
		SN_TModel ltm1 = new SN_TModel();
		ltm1.SetTName( Barcode.GetTName() );

		iLType = new JLabel();
		iLSubType = new JLabel();
		iLCode = new SN_TLabel( ltm1 );
		iLCode2 = new JLabel();
		// The numeric values are right-aligned so they line up at the right edge of the middle
		// column.
		iLRes = new JLabel("",JLabel.RIGHT);
		iLBwr = new JLabel("",JLabel.RIGHT);
		iLDc = new JLabel("",JLabel.RIGHT);
		iLMagn = new JLabel("",JLabel.RIGHT);
		iLXDim = new JLabel("",JLabel.RIGHT);
		iLRatio = new JLabel("",JLabel.RIGHT);
		iLErrorCorrection = new JLabel("");
		
		setLayout(new GridBagLayout());
		// c1 places captions at the left, c11 puts a value right-aligned in the middle column, and
		// c2 ends a row (REMAINDER) and takes the spare width. c3 spans a full row for the
		// separator, and c4 is the final filler that takes spare height.
		GridBagConstraints c1 = new GridBagConstraints();
		c1.anchor = GridBagConstraints.WEST;
		c1.insets = new Insets(2,8,0,0);
		c1.fill = GridBagConstraints.NONE;
		GridBagConstraints c11 = new GridBagConstraints();
		c11.insets = new Insets(2,6,0,0);
		c11.anchor = GridBagConstraints.EAST;
		GridBagConstraints c2 = new GridBagConstraints();
		c2.anchor = GridBagConstraints.WEST;
		c2.insets = new Insets(2,6,0,0);
		c2.weightx = 1.0;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.gridwidth = GridBagConstraints.REMAINDER;
		GridBagConstraints c3 = new GridBagConstraints();
		c3.anchor = GridBagConstraints.WEST;
		c3.insets = new Insets(4,6,2,0);
		c3.weightx = 1.0;
		c3.gridwidth = GridBagConstraints.REMAINDER;
		c3.fill = GridBagConstraints.BOTH;
		GridBagConstraints c4 = new GridBagConstraints();
		c4.anchor = GridBagConstraints.WEST;
		c4.weightx = 1.0;
		c4.weighty = 1.0;
		c4.fill = GridBagConstraints.BOTH;
		c4.gridwidth = GridBagConstraints.REMAINDER;
		
		JSeparator separator1 = new JSeparator();
		// Fixing the minimum size at the preferred size keeps GridBagLayout from shrinking the
		// separator to nothing when space is short.
		separator1.setMinimumSize(separator1.getPreferredSize());
		JSeparator separator = new JSeparator();
		separator.setMinimumSize(separator.getPreferredSize());
		
		// Upper rows have two cells: a caption, then a value that fills the rest of the row.
		add(type,c1);
		add(iLType,c2);
		
		add(type2,c1);
		add(iLSubType,c2);

		add(errorCorrection,c1);
		add(iLErrorCorrection,c2);

		add(code,c1);
		add(iLCode,c2);
		
		add(code2,c1);
		add(iLCode2,c2);

		add(separator,c3);
		
		// Lower rows have three cells: a caption, a right-aligned value, and an empty label that
		// ends the row and takes the spare width. This keeps the values compact and aligned.
		add(res,c1);
		add(iLRes,c11);
		add(new JLabel(),c2);
		
		add(bwr,c1);
		add(iLBwr,c11);
		add(new JLabel(),c2);
		
		add(dc,c1);
		add(iLDc,c11);
		add(new JLabel(),c2);
		
		add(iLabXDimension,c1);
		add(iLXDim,c11);
		add(new JLabel(),c2);
		
		add(magn,c1);
		add(iLMagn,c11);
		add(new JLabel(),c2);
		
		add(ratio,c1);
		add(iLRatio,c11);
		add(new JLabel(),c2);
		
		// With weighty 1, this empty filler takes all spare height and pushes the rows to the top.
		add(new JLabel(),c4);
	}
}
