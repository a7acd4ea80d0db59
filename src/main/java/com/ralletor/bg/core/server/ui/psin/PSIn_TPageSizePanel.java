/*
 * Builds a Swing panel for page size, scale, offset, rotation and reader's-spread options, bound
 * to an options model. Six numeric edit fields are each built with the model and a key name, while
 * three combo boxes share one action listener that writes their selections back to the model. The
 * model's values reach the widgets only when update() is called. The page-size combo index is kept
 * in a field read by update, the listener and setSizeOptionsEnabled, which enables the size
 * widgets only for the custom entry. Picking a preset writes its dimensions into the size fields
 * and stores both the raw index and a clamped one.
 */
package com.ralletor.bg.core.server.ui.psin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgc.TGC_NumericUnitEditField;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;

import java.awt.Component;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Left block: page size, its two dimensions and reader's spread. Right block, after a vertical
 * separator: scales, rotation and offsets. The model is registered for property changes during
 * construction, before the widgets exist.
 */
public class PSIn_TPageSizePanel extends JPanel {
	/**
	 * Shared by every edit field and both listeners. Its options map may be null, which the combo
	 * listener checks before writing.
	 */
	private TGF_TAbstractOptionsModel iModel;

	/**
	 * Every visible widget's constraints use this same instance. Changing it changes all spacing
	 * at once.
	 */
	private static final Insets DEFAULT_INSETS = new Insets(4, 4, 4, 4);
	
	/**
	 * The vertical size of the page.
	 */
	protected TGC_NumericUnitEditField iVSize;
	
	/**
	 * The horizontal size of the page.
	 */
	protected TGC_NumericUnitEditField iHSize;
	
	/**
	 * An offset vertically shifting the origin of result.
	 */
	protected TGC_NumericUnitEditField iVOffset;
	
	/**
	 * An offset horizontally shifting the origin of result.
	 */
	protected TGC_NumericUnitEditField iHOffset;
	
	/**
	 * The vertical scale factor for the page.
	 */
	protected TGC_NumericUnitEditField iVScale;

	/**
	 * The horizontal scale factor for the page.
	 */
	protected TGC_NumericUnitEditField iHScale;
	
	private JComboBox iCoB_PageSize;
	private JLabel iL_VSize;
	private JLabel iL_HSize;
	
	private JComboBox iCoB_ReadersSpread;
	
	private JComboBox iCoB_Rotation;
	
	/**
	 * Index of the page-size combo, 0 to 15 for the sixteen entries added in initialize. 2 is the
	 * custom entry and the only value that enables the size widgets.
	 */
	private int iPageSize_RealPageSize;
	
	/**
	 * One instance serves all three combos and tells them apart by event source, so each combo
	 * must stay a field for the identity checks to match.
	 */
	private ComboBoxListener iCoB_listener = new ComboBoxListener();
	
	/**
	 * The listener goes on the model before initialize runs. A property change fired during
	 * construction could therefore reach setSizeOptionsEnabled while the size widgets are still
	 * null.
	 */
	public PSIn_TPageSizePanel(TGF_TAbstractOptionsModel aModel) {
		iModel = aModel;
		iModel.addPropertyChangeListener(new ModelListener());
		initialize();
	}
	
	private void initialize() {
		setLayout(new GridBagLayout());

		
		//------------------------------
		int col = 0;
		int row = 0;
		//Page Size
		JLabel L_PageSize = new JLabel();		
		L_PageSize.setText(Loc.translate("psin.pagesize.caption.L_PageSize"));
		GridBagConstraints gbcPageSizeLabel= new GridBagConstraints();
		gbcPageSizeLabel.insets = DEFAULT_INSETS;
		gbcPageSizeLabel.gridx = col; 
		gbcPageSizeLabel.gridy = row;
		gbcPageSizeLabel.anchor = GridBagConstraints.WEST;
		gbcPageSizeLabel.fill = GridBagConstraints.HORIZONTAL;
		add(L_PageSize, gbcPageSizeLabel);		
	
		// Entry order is the index stored in the model and matched by the switch in setPageSize.
		// Inserting or reordering entries shifts every stored RealPageSize value.
		iCoB_PageSize = new JComboBox();
			iCoB_PageSize.addItem(Loc.translate("psin.pagesize.caption.CoB_PageSize_PsPageSize"));
			iCoB_PageSize.addItem(Loc.translate("psin.pagesize.caption.CoB_PageSize_BoundingBox"));
			iCoB_PageSize.addItem(Loc.translate("psin.pagesize.caption.CoB_PageSize_Custom"));
			iCoB_PageSize.addItem("A5");
			iCoB_PageSize.addItem("A4");
			iCoB_PageSize.addItem("A4 Tray");
			iCoB_PageSize.addItem("A3");
			iCoB_PageSize.addItem("A3 Tray");
			iCoB_PageSize.addItem("A3 Landscape");
			iCoB_PageSize.addItem("A2");
			iCoB_PageSize.addItem("A2 Landscape");
			iCoB_PageSize.addItem("B5");
			iCoB_PageSize.addItem("Letter");
			iCoB_PageSize.addItem("Legal");
			iCoB_PageSize.addItem("Tabloid");
			iCoB_PageSize.addItem("11 x 17");
			iCoB_PageSize.addActionListener(iCoB_listener);
			
		GridBagConstraints gbcPageSizeCombo= new GridBagConstraints();
		gbcPageSizeCombo.insets = DEFAULT_INSETS;
		gbcPageSizeCombo.gridx = col+1; 
		gbcPageSizeCombo.gridy = row;
		gbcPageSizeCombo.anchor = GridBagConstraints.WEST;
		gbcPageSizeCombo.fill = GridBagConstraints.HORIZONTAL;
		add(iCoB_PageSize, gbcPageSizeCombo);
		
		row++;
		iL_VSize = new JLabel();		
		iL_VSize.setIcon(new BG_TImageIcon("mc_vsize"));
		iL_VSize.setHorizontalAlignment(JLabel.RIGHT);
		GridBagConstraints gbcVSizeIcon= new GridBagConstraints();
		gbcVSizeIcon.insets = DEFAULT_INSETS;
		gbcVSizeIcon.gridx = col; 
		gbcVSizeIcon.gridy = row;
		gbcVSizeIcon.anchor = GridBagConstraints.WEST;
		gbcVSizeIcon.fill = GridBagConstraints.HORIZONTAL;
		add(iL_VSize, gbcVSizeIcon);
		
		// Bound to the model key "VSize" and limited to 0 through 1000000 in the dimension unit
		// set. The horizontal field below mirrors it with "HSize".
		iVSize = new TGC_NumericUnitEditField(iModel, 
											  "VSize", 
											  null, 
											  TGC_NumericUnitEditField.UNITSET_DIMENSION);
		iVSize.setMin(0);
		iVSize.setMax(1000000);
		
		GridBagConstraints gbcVSize = new GridBagConstraints();
		gbcVSize.insets = DEFAULT_INSETS;
		gbcVSize.gridx = col+1;
		gbcVSize.gridy = row;
		gbcVSize.anchor = GridBagConstraints.WEST;
		gbcVSize.fill = GridBagConstraints.HORIZONTAL;
		add(iVSize, gbcVSize);
		
		row++;
		iL_HSize = new JLabel();		
		iL_HSize.setIcon(new BG_TImageIcon("mc_hsize"));
		iL_HSize.setHorizontalAlignment(JLabel.RIGHT);
		GridBagConstraints gbcHSizeIcon= new GridBagConstraints();
		gbcHSizeIcon.insets = DEFAULT_INSETS;
		gbcHSizeIcon.gridx = col; 
		gbcHSizeIcon.gridy = row;
		gbcHSizeIcon.anchor = GridBagConstraints.WEST;
		gbcHSizeIcon.fill = GridBagConstraints.HORIZONTAL;
		add(iL_HSize, gbcHSizeIcon);
		
		iHSize = new TGC_NumericUnitEditField(iModel,
											  "HSize",
											  null,
											  TGC_NumericUnitEditField.UNITSET_DIMENSION);
		iHSize.setMin(0);
		iHSize.setMax(1000000);
		
		GridBagConstraints gbcHSize = new GridBagConstraints();
		gbcHSize.insets = DEFAULT_INSETS;
		gbcHSize.gridx = col+1;
		gbcHSize.gridy = row;
		gbcHSize.anchor = GridBagConstraints.WEST;
		gbcHSize.fill = GridBagConstraints.HORIZONTAL;
		add(iHSize, gbcHSize);
		
		row++;
		JLabel L_ReadersSpread = new JLabel();		
		L_ReadersSpread.setText(Loc.translate("psin.pagesize.caption.L_ReadersSpread"));
		GridBagConstraints gbcReadersSpreadLabel= new GridBagConstraints();
		gbcReadersSpreadLabel.insets = DEFAULT_INSETS;
		gbcReadersSpreadLabel.gridx = col; 
		gbcReadersSpreadLabel.gridy = row;
		gbcReadersSpreadLabel.anchor = GridBagConstraints.WEST;
		gbcReadersSpreadLabel.fill = GridBagConstraints.HORIZONTAL;
		add(L_ReadersSpread, gbcReadersSpreadLabel);
		
		iCoB_ReadersSpread = new JComboBox();
			iCoB_ReadersSpread.addItem(Loc.translate("psin.pagesize.caption.No"));
			iCoB_ReadersSpread.addItem(Loc.translate("psin.pagesize.caption.Yes"));
			iCoB_ReadersSpread.addActionListener(iCoB_listener);
		
		GridBagConstraints gbcReadersSpreadCombo= new GridBagConstraints();
		gbcReadersSpreadCombo.insets = DEFAULT_INSETS;
		gbcReadersSpreadCombo.gridx = col+1; 
		gbcReadersSpreadCombo.gridy = row;
		gbcReadersSpreadCombo.anchor = GridBagConstraints.WEST;
		gbcReadersSpreadCombo.fill = GridBagConstraints.HORIZONTAL;
		add(iCoB_ReadersSpread, gbcReadersSpreadCombo);

		//------------------------------
		// VERTICAL SEPARATOR
		col = col+2;
		row = 0;
		JSeparator separator = new JSeparator();
		separator.setOrientation(SwingConstants.VERTICAL);
		
		GridBagConstraints gbcSeparator = new GridBagConstraints();
		gbcSeparator.insets = DEFAULT_INSETS;
		gbcSeparator.gridx = col;
		gbcSeparator.gridy = row;
		gbcSeparator.gridheight = 5;
		gbcSeparator.anchor = GridBagConstraints.NORTH;
		gbcSeparator.fill = GridBagConstraints.VERTICAL;
		add(separator, gbcSeparator);

		//------------------------------

		col = col+1;
		row = 0;
		JLabel L_VScale = new JLabel();		
		L_VScale.setText(Loc.translate("psin.pagesize.caption.L_VScale1"));
		GridBagConstraints gbcVScaleLabel= new GridBagConstraints();
		gbcVScaleLabel.insets = DEFAULT_INSETS;
		gbcVScaleLabel.gridx = col; 
		gbcVScaleLabel.gridy = row;
		gbcVScaleLabel.anchor = GridBagConstraints.WEST;
		gbcVScaleLabel.fill = GridBagConstraints.HORIZONTAL;
		add(L_VScale, gbcVScaleLabel);
		
		JLabel L_VScaleIcon = new JLabel();		
		L_VScaleIcon.setIcon(new BG_TImageIcon("mb_disv_xs"));
		L_VScaleIcon.setHorizontalAlignment(JLabel.RIGHT);
		GridBagConstraints gbcVScaleIcon= new GridBagConstraints();
		gbcVScaleIcon.insets = DEFAULT_INSETS;
		gbcVScaleIcon.gridx = col+1; 
		gbcVScaleIcon.gridy = row;
		gbcVScaleIcon.anchor = GridBagConstraints.WEST;
		gbcVScaleIcon.fill = GridBagConstraints.HORIZONTAL;
		add(L_VScaleIcon, gbcVScaleIcon);
		
		// Scale fields use the relative unit set with "percent_one" as their unit argument, and
		// are clamped to 0 through 1000.
		iVScale = new TGC_NumericUnitEditField(iModel, 
													"VScale", 
													null, 
													TGC_NumericUnitEditField.UNITSET_RELATIVE,
													"percent_one");
		iVScale.setMin(0);
		iVScale.setMax(1000);
		
		GridBagConstraints gbcVScale = new GridBagConstraints();
		gbcVScale.insets = DEFAULT_INSETS;
		gbcVScale.gridx = col+2;
		gbcVScale.gridy = row;
		gbcVScale.gridwidth = 3;
		gbcVScale.anchor = GridBagConstraints.WEST;
		gbcVScale.fill = GridBagConstraints.NONE;
		add(iVScale, gbcVScale);

		row++;
		JLabel L_HScaleIcon = new JLabel();		
		L_HScaleIcon.setIcon(new BG_TImageIcon("mb_dish_xs"));
		L_HScaleIcon.setHorizontalAlignment(JLabel.RIGHT);
		GridBagConstraints gbcHScaleIcon= new GridBagConstraints();
		gbcHScaleIcon.insets = DEFAULT_INSETS;
		gbcHScaleIcon.gridx = col+1; 
		gbcHScaleIcon.gridy = row;
		gbcHScaleIcon.anchor = GridBagConstraints.WEST;
		gbcHScaleIcon.fill = GridBagConstraints.HORIZONTAL;
		add(L_HScaleIcon, gbcHScaleIcon);
		
		iHScale = new TGC_NumericUnitEditField(iModel, 
													"HScale", 
													null, 
													TGC_NumericUnitEditField.UNITSET_RELATIVE,
													"percent_one");
		iHScale.setMin(0);
		iHScale.setMax(1000);
		
		GridBagConstraints gbcHScale = new GridBagConstraints();
		gbcHScale.insets = DEFAULT_INSETS;
		gbcHScale.gridx = col+2;
		gbcHScale.gridy = row;
		gbcHScale.gridwidth = 3;
		gbcHScale.anchor = GridBagConstraints.WEST;
		gbcHScale.fill = GridBagConstraints.NONE;
		add(iHScale, gbcHScale);

		row++;
		JLabel L_Rotation = new JLabel();		
		L_Rotation.setText(Loc.translate("psin.pagesize.caption.L_Rotation"));
		GridBagConstraints gbcRotationLabel = new GridBagConstraints();
		gbcRotationLabel.insets = DEFAULT_INSETS;
		gbcRotationLabel.gridx = col; 
		gbcRotationLabel.gridy = row;
        gbcRotationLabel.gridwidth = 2;
		gbcRotationLabel.anchor = GridBagConstraints.WEST;
		gbcRotationLabel.fill = GridBagConstraints.HORIZONTAL;
		add(L_Rotation, gbcRotationLabel);

		iCoB_Rotation = new JComboBox();
			iCoB_Rotation.addItem("0");
			iCoB_Rotation.addItem("90");
			iCoB_Rotation.addItem("180");
			iCoB_Rotation.addItem("270");
			iCoB_Rotation.addActionListener(iCoB_listener);
		
		// The returned Dimension is modified in place, so this assumes getPreferredEditSize hands
		// back a fresh object. The extra 20 pixels widen the combo to the edit fields' width plus
		// room for its arrow button.
		Dimension size = iHScale.getPreferredEditSize(); // Hack: use same size as edit fields
		size.width += 20; // increase width to make dropdown button fit
		iCoB_Rotation.setPreferredSize(size);
		
		GridBagConstraints gbcRotationCombo= new GridBagConstraints();
		gbcRotationCombo.insets = DEFAULT_INSETS;
		gbcRotationCombo.gridx = col+2; 
		gbcRotationCombo.gridy = row;
		gbcRotationCombo.anchor = GridBagConstraints.WEST;
		add(iCoB_Rotation, gbcRotationCombo);
		
		JLabel degree = new JLabel();		
		degree.setText(TGC_NumericUnitEditField.getLocalizedUnit("degree"));
		GridBagConstraints gbcDegree = new GridBagConstraints();
		gbcDegree.insets = DEFAULT_INSETS;
		gbcDegree.gridx = col+3;
		gbcDegree.gridy = row;
		gbcDegree.anchor = GridBagConstraints.WEST;
		add(degree, gbcDegree);

		JLabel rotate = new JLabel();
		rotate.setIcon(new BG_TImageIcon("rotate_ccw"));
		GridBagConstraints gbcRotate = new GridBagConstraints();		
		gbcRotate.insets = DEFAULT_INSETS;
		gbcRotate.gridx = col+4;
		gbcRotate.gridy = row;
		gbcRotate.anchor = GridBagConstraints.WEST;
		add(rotate, gbcRotate);
		
		row++;
		JLabel L_VOffset = new JLabel();		
		L_VOffset.setText(Loc.translate("psin.pagesize.caption.L_VOffset1"));
		GridBagConstraints gbcVOffsetLabel= new GridBagConstraints();
		gbcVOffsetLabel.insets = DEFAULT_INSETS;
		gbcVOffsetLabel.gridx = col; 
		gbcVOffsetLabel.gridy = row;
		gbcVOffsetLabel.anchor = GridBagConstraints.WEST;
		gbcVOffsetLabel.fill = GridBagConstraints.HORIZONTAL;
		add(L_VOffset, gbcVOffsetLabel);
		
		JLabel L_VOffsetIcon = new JLabel();		
		L_VOffsetIcon.setIcon(new BG_TImageIcon("mc_origin_bl_v"));
		L_VOffsetIcon.setHorizontalAlignment(JLabel.RIGHT);
		GridBagConstraints gbcVOffsetIcon= new GridBagConstraints();
		gbcVOffsetIcon.insets = DEFAULT_INSETS;
		gbcVOffsetIcon.gridx = col+1; 
		gbcVOffsetIcon.gridy = row;
		gbcVOffsetIcon.anchor = GridBagConstraints.WEST;
		gbcVOffsetIcon.fill = GridBagConstraints.HORIZONTAL;
		add(L_VOffsetIcon, gbcVOffsetIcon);
		
		iVOffset = new TGC_NumericUnitEditField(iModel, 
												"VOffset", 
												  null, 
												  TGC_NumericUnitEditField.UNITSET_DIMENSION);
		// Offsets may be negative, ranging symmetrically from -1E06 to 1E06, unlike the sizes,
		// which start at 0.
		iVOffset.setMin(-1E06);
		iVOffset.setMax(1E06);
		
		GridBagConstraints gbcVOffset = new GridBagConstraints();
		gbcVOffset.insets = DEFAULT_INSETS;
		gbcVOffset.gridx = col+2;
		gbcVOffset.gridy = row;
		gbcVOffset.gridwidth = 3;
		gbcVOffset.anchor = GridBagConstraints.WEST;
		gbcVOffset.fill = GridBagConstraints.NONE;
		add(iVOffset, gbcVOffset);
		
		row++;
		JLabel L_HOffsetIcon = new JLabel();		
		L_HOffsetIcon.setIcon(new BG_TImageIcon("mc_origin_bl_h"));
		L_HOffsetIcon.setHorizontalAlignment(JLabel.RIGHT);
		GridBagConstraints gbcHOffsetIcon= new GridBagConstraints();
		gbcHOffsetIcon.insets = DEFAULT_INSETS;
		gbcHOffsetIcon.gridx = col+1; 
		gbcHOffsetIcon.gridy = row;
		gbcHOffsetIcon.anchor = GridBagConstraints.WEST;
		gbcHOffsetIcon.fill = GridBagConstraints.HORIZONTAL;
		add(L_HOffsetIcon, gbcHOffsetIcon);
		
		iHOffset = new TGC_NumericUnitEditField(iModel, 
													"HOffset", 
													null, 
													TGC_NumericUnitEditField.UNITSET_DIMENSION);
		iHOffset.setMin(-1E06);
		iHOffset.setMax(1E06);
		
		GridBagConstraints gbcHOffset = new GridBagConstraints();
		gbcHOffset.insets = DEFAULT_INSETS;
		gbcHOffset.gridx = col+2;
		gbcHOffset.gridy = row;
		gbcHOffset.gridwidth = 3;
		gbcHOffset.anchor = GridBagConstraints.WEST;
		gbcHOffset.fill = GridBagConstraints.NONE;
		add(iHOffset, gbcHOffset);
		

		
		//Column Filler
		GridBagConstraints gbcRightFill = new GridBagConstraints();
		gbcRightFill.gridx = col+5;
		gbcRightFill.gridy = row;
		gbcRightFill.weightx = 1;
		gbcRightFill.fill = GridBagConstraints.HORIZONTAL;
		add(new JPanel(), gbcRightFill);
		
		
		row++;
		// Row 5, one below the last used row, absorbs extra height with weighty 1, so the widgets
		// stay at the top.
		GridBagConstraints gbcBottomFill = new GridBagConstraints();
		gbcBottomFill.gridx = 0;
		gbcBottomFill.gridy = row;
		gbcBottomFill.weighty = 1;
		gbcBottomFill.fill = GridBagConstraints.VERTICAL;
		add(new JPanel(), gbcBottomFill);

		// Tab order follows the order in which components were added. Labels, the filler panels
		// and read-only text fields are skipped so focus lands only on inputs.
		setFocusCycleRoot(true);
		setFocusTraversalPolicy(new ContainerOrderFocusTraversalPolicy() {
			protected boolean accept(Component aComp) {
				if ((aComp instanceof JLabel) || (aComp instanceof JPanel))
					return false;
				if ((aComp instanceof JTextField) &&
					(((JTextField)aComp).isEditable() == false))
					return false;
				return super.accept(aComp);
			}
		});
	}
	
	/**
	 * Takes a page-size combo index and returns nothing. It starts from the fields' current values
	 * so the custom case keeps whatever the user entered. Presets are the standard paper
	 * dimensions in millimetres, vertical first; for example, index 4 sets 297 and 210. Indices 0
	 * and 1 both zero the two fields.
	 */
	private void setPageSize(int pPageSize) {
		double vsize = iVSize.getValue().doubleValue();
		double hsize = iHSize.getValue().doubleValue();
		
    	 switch (pPageSize) {
         case 0:
         	// Pagesize from header
         	vsize = 0.0;
         	hsize = 0.0;
         	break;
         case 1:
         	// bounding box
         	vsize = 0.0;
         	hsize = 0.0;
         	break;
         case 2:
         	// user defined
         	break;
         case 3:
            // A5
            vsize = 210; 
            hsize = 148;
            break;
         case 4:
            // A4
            vsize = 297;
            hsize = 210;
            break;
         case 5:
            // A4-tray
            vsize = 297;
            hsize = 210;
            break;
         case 6:
            // A3
            vsize = 420;
            hsize = 297;
            break;
         case 7:
            // A3-tray
            vsize = 420;
            hsize = 297;
            break;
         case 8:
			// A3-landscape
			vsize = 297;
			hsize = 420;
			break;
         case 9:
            // A2
            vsize = 594;
            hsize = 420;
            break;
         case 10:
			// A2-landscape
			vsize = 420;
			hsize = 594;
			break;
         case 11:
            // B5
            vsize = 250;
            hsize = 176;
            break;
         case 12:
            // Letter
            vsize = 279.4;
            hsize = 215.9;
            break;
         case 13:
            // Legal
            vsize = 355.6;
            hsize = 215.9;
            break;
         case 14:
            // Tabloid
            vsize = 431.8;
            hsize = 279.4;
            break;
         case 15:
             // 11 x 17
             vsize = 431.8;
             hsize = 279.4;
             break;
         default:
             System.out.println("Any2GRS: an error occurrred (update - PageSize) ");
             break;
    	 }
    	 // Presets and the two zeroing cases overwrite both fields. Custom (2) leaves them
    	 // unchanged and instead moves focus to the vertical size so the user can type.
    	 if (pPageSize != 2) {
		 	iVSize.setValue(vsize);
			iHSize.setValue(hsize);
		 }
    	 if (pPageSize == 2)
    		 iVSize.requestFocus();
	}

	/**
	 * Pulls every option from the model into the widgets. Any exception, such as a missing key or
	 * a wrong type, aborts the rest of the block silently, but the enable state is still
	 * recomputed afterwards.
	 */
	public void update() {
		try {
			// Reset first so a failure before either read leaves the custom-only size widgets
			// disabled.
			iPageSize_RealPageSize = 0;
			// RealPageSize holds the full combo index. When it is absent, the clamped PageSize
			// value (0, 1 or 2) is used instead.
			if ((iModel.getOptions() != null) && (iModel.getOptions().containsKey("RealPageSize")))
				iPageSize_RealPageSize = ((BG_TUInt32)iModel.getOption("RealPageSize")).intValue();
			else
				iPageSize_RealPageSize = ((BG_TUInt32)iModel.getOption("PageSize")).intValue();
			iVSize.update();
			iHSize.update();
			iVScale.update();
			iHScale.update();
			iVOffset.update();
			iHOffset.update();
			
			// The stored value is used directly as the combo index: 0 is No, 1 is Yes.
			int readersSpread = ((BG_TUInt32)iModel.getOption("ReadersSpread")).intValue();
			iCoB_ReadersSpread.setSelectedIndex(readersSpread);

			double rotation = ((Double)iModel.getOption("Rotation")).doubleValue();
			// Degrees map to entries by division. For example, 180.0 / 90 gives index 2, the "180"
			// entry; 45 would truncate to index 0.
			iCoB_Rotation.setSelectedIndex((int) (rotation / 90));
			
			// JComboBox fires its action listeners on programmatic selection. Setting page size
			// last lets the listener reapply a preset's dimensions over the sizes refreshed above
			// and write PageSize and RealPageSize back to the model.
			iCoB_PageSize.setSelectedIndex(iPageSize_RealPageSize);
		} catch (Exception e) {  }
		
		setSizeOptionsEnabled();
	}
	
	//--------------------------------------------------------------------------
	/**
	 * Sets the enabled state of the widgets used to specify the paper size.
	 */
	public void setSizeOptionsEnabled() 
	{
		iL_VSize.setEnabled	(iPageSize_RealPageSize == 0x02);
		iVSize.setEnabled	(iPageSize_RealPageSize == 0x02);
		iL_HSize.setEnabled	(iPageSize_RealPageSize == 0x02);
		iHSize.setEnabled	(iPageSize_RealPageSize == 0x02);
	}
	
	//--------------------------------------------------------------------------
	//
	// ActionListener for ComboBoxes
	//
	//--------------------------------------------------------------------------
	class ComboBoxListener implements ActionListener {
		/**
		 * Exits without writing while the model has no options, which also stops selection events
		 * from reaching the model before any options exist.
		 */
		public void actionPerformed(ActionEvent event) {
			if (iModel.getOptions() == null)
				return; // Nothing to do without options
			
			Object source = event.getSource();
			
			if (source == iCoB_PageSize) {
				// The order matters: the fields are filled, then enabled or disabled, and only
				// then are the two options stored.
				iPageSize_RealPageSize = iCoB_PageSize.getSelectedIndex();
				setPageSize(iPageSize_RealPageSize);
				setSizeOptionsEnabled();
				// PageSize is clamped to 2, so every named preset is stored as custom, with its
				// exact entry kept in RealPageSize. For example, A4 at index 4 stores PageSize 2
				// and RealPageSize 4.
				iModel.setOption("PageSize", new BG_TUInt32((iPageSize_RealPageSize > 2?2:iPageSize_RealPageSize)));
				iModel.setOption("RealPageSize", new BG_TUInt32(iPageSize_RealPageSize));
				repaint();
			}
			else if (source == iCoB_ReadersSpread) {
				int readersSpread = iCoB_ReadersSpread.getSelectedIndex();
				iModel.setOption("ReadersSpread", new BG_TUInt32(readersSpread));
			}
			else if (source == iCoB_Rotation) {
				// Index times 90 gives degrees, stored as a Double: index 3 becomes 270.0. This is
				// the inverse of the division in update.
				int rotation = iCoB_Rotation.getSelectedIndex() * 90;
				iModel.setOption("Rotation", new Double(rotation));
			}
		}
	} 
	
	/**
	 * Only the "ForceFlatten" property is handled. It recomputes the size widgets' enable state
	 * from the stored page-size index; other properties are ignored.
	 */
	public class ModelListener implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent anEvent) {
			if (anEvent.getPropertyName().equals("ForceFlatten")) {
				setSizeOptionsEnabled();
			}
		}
	}
}
