/*
 * Edits the optional object placed inside a Design: an on/off toggle, content width, length and
 * depth, edge roundness, and an optional square-bottom toggle, with a 2D image preview and an
 * OpenGL 3D preview. Each widget listener writes its value into iDesign through setField or
 * tryToSetField. updateContentControls then reads the design back, recomputes the radius limits
 * that scale the two roundness sliders, and repositions the widgets. The iIgnoreEvents counter
 * keeps those programmatic slider and radio changes from re-entering the listeners. Listeners and
 * the 3D canvas dereference iDesign, so setDesign must run before the user can interact or the
 * canvas draws.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Design;
import com.ralletor.bg.pack.flexibles.JNI.Icons;
import com.ralletor.bg.pack.flexibles.JNI.OpenGLCanvas;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ContentPanel extends JPanel {
	/**
	 * Design model that every listener reads and writes; it stays null until setDesign, and
	 * updateContentControls and setPreviewForField return early while it is null.
	 */
	private Design iDesign;
	private JToggleButton	iContentToggle;
	private JLabel iContentPreview;
	private OpenGLCanvas iContent3DPreview;
	private DimensionField iContentWidthField;
	private DimensionField iContentLengthField;
	private DimensionField 	iContentDepthField;
	private JLabel iWidthInfo;
	private JLabel iLengthInfo;
	private JLabel iDepthInfo;
	private RadioButtonsPanel iMainRoundnessButtonsPanel;
	private JSlider iContentMainRoundness;
	private JSlider iContentOtherRoundness;
	private JLabel iMainRoundnessLabel;
	private JLabel iOtherRoundnessLabel;
	private JToggleButton iContentFlatbottomToggle;
	/**
	 * Radius that the main roundness slider's 100 position stands for. Listeners convert slider
	 * value v to radius v * iMaxMainRadius / 100. It is recomputed only when updateContentControls
	 * runs with refreshValues true.
	 */
	private double	iMaxMainRadius;
	/**
	 * Same scale for the other roundness slider, taken from the next axis after the main one
	 * (index (main + 1) % 3).
	 */
	private double	iMaxOtherRadius;

/*
 	.....................................................................................................................
	Sets the design shown by this panel.
	.....................................................................................................................
*/
	void setDesign(Design design) {
		iDesign = design;
		// Passing true reloads every field and slider from the new design, not just the enabled
		// states.
		updateContentControls(true);
		setPreviewForField(null);			// force the "type" shape
	}

/*
 	.....................................................................................................................
	Constructor
	.....................................................................................................................
*/
	ContentPanel(boolean inAMDIFrame) {
		setName("Content");
		setLayout(new GridBagLayout());
		if (inAMDIFrame)
			setBorder(new TitledBorder(Localization.translate("flexcad.content.Content")));
        // JComponent.setEnabled does not propagate to children, so the child widgets are enabled
        // or disabled one by one in updateContentControls.
        setEnabled(false);

		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridwidth = 3;
		constraints.anchor = GridBagConstraints.WEST;
		iContentToggle = new JCheckBox(Localization.translate("flexcad.content.Putanobjectinside"));
		iContentToggle.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Stores 1 or 0 as the content type. Refreshing with false then only switches the
				// enabled states of the other widgets and keeps their displayed values.
				tryToSetField("contenttype", iContentToggle.isSelected() ? 1 : 0);
				updateContentControls(false);
				iContent3DPreview.display();
			}
		});
		add(iContentToggle, constraints);

// left 3D drawing
		constraints.gridwidth = 1;
		constraints.gridy = 1;
		// The image preview spans rows 1 to 4 in the leftmost column; the 3D canvas goes below it
		// from row 6.
		constraints.gridheight = 4;
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.NORTH;
		iContentPreview = new JLabel("",SwingConstants.CENTER);
		iContentPreview.setPreferredSize(new Dimension(160, 160));
		iContentPreview.setBackground(Color.WHITE);
		iContentPreview.setOpaque(true);
		add(iContentPreview, constraints);

		constraints.gridy = 6;
		constraints.gridheight = 5;
		{
			// drawOpenGL asks the design to render the content at the canvas's current pixel size,
			// so the canvas must not be displayed before a design is set.
			OpenGLCanvas glc = new OpenGLCanvas() {
				public void drawOpenGL() {
					Dimension dim = getCanvas().getSize();
					iDesign.drawContentPreview(dim.width,dim.height);
				}
			};
			iContent3DPreview = glc;
		}

		// Both size and preferred size are set so the 3D view matches the 160 by 160 image preview
		// above it.
		iContent3DPreview.getCanvas().setSize(160, 160);
		iContent3DPreview.getCanvas().setPreferredSize(new Dimension(160, 160));
		add(iContent3DPreview.getCanvas(), constraints);

		// These three column templates leave gridy RELATIVE, so each add lands below the previous
		// component in the same column. Adding one label, one field and one info label per row
		// keeps the rows aligned.
		GridBagConstraints leftColumnLabel = new GridBagConstraints();
		leftColumnLabel.gridx = 1;
		leftColumnLabel.anchor = GridBagConstraints.EAST;
		// The 40-pixel left inset separates the label column from the previews.
		leftColumnLabel.insets = new Insets(0, 40, 0, 6);

		GridBagConstraints middleColumnField = new GridBagConstraints();
		middleColumnField.gridx = 2;
		middleColumnField.anchor = GridBagConstraints.WEST;
		middleColumnField.insets = new Insets(3, 0, 3, 0);

		GridBagConstraints rightColumnField = new GridBagConstraints();
		rightColumnField.gridx = 3;
		rightColumnField.anchor = GridBagConstraints.WEST;
		rightColumnField.insets = new Insets(0, 10, 0, 6);
		// Only the right column has weightx, so it takes any extra horizontal space.
		rightColumnField.weightx = 1;

		GridBagConstraints groupTitleConstraints = new GridBagConstraints();
		groupTitleConstraints.gridwidth = 3;
		groupTitleConstraints.gridx = 1;
		groupTitleConstraints.fill = GridBagConstraints.HORIZONTAL;
		groupTitleConstraints.weightx = 1.0;
		groupTitleConstraints.insets = new Insets(6, 20, 8, 0);

// dimensions
		add(new TitledSeparator(Localization.translate("flexcad.content.ContentDimensions")), groupTitleConstraints);

		// The top inset is raised for later separators only. GridBagLayout clones constraints on
		// add, so the first separator keeps its 6-pixel top inset.
		groupTitleConstraints.insets.top = 16;
		add(new JLabel(Localization.translate("flexcad.dimension.Width:")), leftColumnLabel);
        iContentWidthField = new DimensionField(6);
		add(iContentWidthField, middleColumnField);
		// The placeholder text is replaced in updateContentControls with the package's own width,
		// for comparison.
		iWidthInfo = new JLabel("X");
		add(iWidthInfo,rightColumnField);

		add(new JLabel(Localization.translate("flexcad.dimension.Length:")), leftColumnLabel);
        iContentLengthField = new DimensionField(6);
        add(iContentLengthField, middleColumnField);
		iLengthInfo = new JLabel("X");
		add(iLengthInfo,rightColumnField);

		add(new JLabel(Localization.translate("flexcad.dimension.Depth:")), leftColumnLabel);
        iContentDepthField = new DimensionField(6);
        add(iContentDepthField, middleColumnField);
 		iDepthInfo = new JLabel("X");
 		add(iDepthInfo,rightColumnField);
		
		// set gridwidth for the following fields to 2
		middleColumnField.gridwidth = 2;
		
		// Returns false when the design rejects the width, after tryToSetField has shown the error
		// dialog; on success the panel refreshes and redraws. The length and depth listeners below
		// follow the same pattern.
		iContentWidthField.setChangeListener(new ValueChangeListener() {
			
			public boolean valueChanged() {
				if (!tryToSetField("contentwidth", iContentWidthField.getMM())){
					return false;
				}
				onContentDimensionsChanged();
				return true;
			}
		});
		// While the field has focus, the image preview shows the field-specific picture; on focus
		// loss it returns to the design-type picture.
		iContentWidthField.addFocusListener(new PreviewFocusListener("contentwidth"));
		
		iContentLengthField.setChangeListener(new ValueChangeListener() {
			public boolean valueChanged() {
				if (!tryToSetField("contentlength", iContentLengthField.getMM())) {
					return false;
				}
				onContentDimensionsChanged();
				return true;
			}
		});
		iContentLengthField.addFocusListener(new PreviewFocusListener("contentlength"));
		
		iContentDepthField.setChangeListener(new ValueChangeListener() {
			public boolean valueChanged() {
				if (!tryToSetField("contentdepth", iContentDepthField.getMM())) {
					return false;
				}
				onContentDimensionsChanged();
				return true;
			}
		});
		iContentDepthField.addFocusListener(new PreviewFocusListener("contentdepth"));
		
// rounded edges controls
		add(new TitledSeparator(Localization.translate("flexcad.content.RoundedEdges")), groupTitleConstraints);

		add(new JLabel(""), leftColumnLabel);

		// Icon order sets the radio indices used throughout: 0 length, 1 width, 2 depth, 3 all
		// edges. Indices 0 to 2 match the radii array order.
		Vector<Icon>	icons = new Vector<Icon>();
		icons.add(0,Icons.getIcon("round_edges_length.png"));
		icons.add(1,Icons.getIcon("round_edges_width.png"));
		icons.add(2,Icons.getIcon("round_edges_depth.png"));
		icons.add(3,Icons.getIcon("round_edges_all.png"));
		iMainRoundnessButtonsPanel = new RadioButtonsPanel(icons);
		iMainRoundnessButtonsPanel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// A positive count means the selection was changed by updateContentControls, not
				// by the user.
				if (iIgnoreEvents>0)
					return;
				// All three radii are first set to the other-slider radius, for example slider 50
				// with max 10 gives 5. The first refresh then recomputes iMaxMainRadius for the
				// newly selected axis. The chosen axis is then set to that maximum and refreshed
				// again so both sliders match. For index 3 all radii stay equal.
				int mainIndex = iMainRoundnessButtonsPanel.getSelectedIndex();
				double otherRadius = iContentOtherRoundness.getValue() * iMaxOtherRadius / 100;
				iDesign.setField("contentradiuslength",otherRadius);
				iDesign.setField("contentradiuswidth",otherRadius);
				iDesign.setField("contentradiusdepth",otherRadius);
				updateContentControls(true);
				if (mainIndex == 0) {
					iDesign.setField("contentradiuslength", iMaxMainRadius);
				}
				if (mainIndex == 1) {
					iDesign.setField("contentradiuswidth", iMaxMainRadius);
				}
				if (mainIndex == 2) {
					iDesign.setField("contentradiusdepth", iMaxMainRadius);
				}
				updateContentControls(true);
				iContent3DPreview.display();
			}
		});

		// Because middleColumnField.gridwidth was set to 2, the radio panel and the rows below it
		// span the middle and right columns.
		add (iMainRoundnessButtonsPanel, middleColumnField);

		iMainRoundnessLabel = new JLabel("");
		add(iMainRoundnessLabel,leftColumnLabel);

		iContentMainRoundness = new JSlider();

		// Create the label table
		Hashtable<Integer,Component> labelTable = new Hashtable<Integer,Component>();
		JLabel squareLabel = new JLabel(Localization.translate("flexcad.content.Square"),JLabel.LEFT);
		JLabel officialLabel = new JLabel(Localization.translate("flexcad.content.Round"),JLabel.RIGHT);
		Font f = squareLabel.getFont();
		// Slider end labels use 80 percent of the default font size truncated to int, for example
		// 12 becomes 9.
		Font smaller = new Font(f.getName(),Font.PLAIN,(int)(0.8*f.getSize())); 
		squareLabel.setFont(smaller);
		officialLabel.setFont(smaller);
		labelTable.put(0,squareLabel);
		// Labels sit only at positions 0 and 100, the ends of JSlider's default 0 to 100 range.
		// The same table is reused by the other slider.
		labelTable.put(100,officialLabel);
		iContentMainRoundness.setLabelTable(labelTable);
		iContentMainRoundness.setPaintTicks(true);
		iContentMainRoundness.setPaintLabels(true);
		// A major spacing of 100 puts major ticks only at the two ends; minor ticks every 10.
		iContentMainRoundness.setMajorTickSpacing(100);
		iContentMainRoundness.setMinorTickSpacing(10);
		add(iContentMainRoundness, middleColumnField);

		iOtherRoundnessLabel = new JLabel("");
		add(iOtherRoundnessLabel,leftColumnLabel);
		iContentOtherRoundness = new JSlider();
		
		iContentOtherRoundness.setLabelTable(labelTable);
		iContentOtherRoundness.setPaintTicks(true);
		iContentOtherRoundness.setPaintLabels(true);
		iContentOtherRoundness.setMajorTickSpacing(100);
		iContentOtherRoundness.setMinorTickSpacing(10);
		add(iContentOtherRoundness, middleColumnField);

		iContentFlatbottomToggle = new JCheckBox(Localization.translate("flexcad.content.Keepbottomedgessquare"));
		iContentFlatbottomToggle.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// Flat bottom changes the depth used for the radius limits, so the full refresh in
				// onContentDimensionsChanged recomputes the slider scales.
				tryToSetField("contentflatbottom", iContentFlatbottomToggle.isSelected()? 1 : 0);
				onContentDimensionsChanged();
			}
		});
		add(iContentFlatbottomToggle,middleColumnField);
		
		iContentMainRoundness.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (iIgnoreEvents>0)
					return;
				int mainIndex = iMainRoundnessButtonsPanel.getSelectedIndex();
				// Example: iMaxMainRadius 20 and slider 25 give mainRadius 5. A non-main radius of
				// 8 is clamped to 5, and the other slider moves to 100 * 5 / iMaxOtherRadius,
				// which is 50 when that maximum is 10.
				double mainRadius = iContentMainRoundness.getValue() * iMaxMainRadius / 100;
				double radii[] = new double[3]; 
				radii[0] = iDesign.getField("contentradiuslength");
				radii[1] = iDesign.getField("contentradiuswidth");
				radii[2] = iDesign.getField("contentradiusdepth");
				
				for (int i = 0; i < 3; i++)
				{
					if (i == mainIndex) 
						radii[i] = mainRadius;
					else
					{
						if (radii[i] > mainRadius) {					// other radii should never exceed mainradius
							// JSlider.setValue fires stateChanged synchronously, so the counter
							// stops the other slider's listener from reacting to this adjustment.
							iIgnoreEvents++;
							iContentOtherRoundness.setValue((int)(100*mainRadius/iMaxOtherRadius));
							radii[i] = mainRadius;
							iIgnoreEvents--;
						}
					}
				}
				iDesign.setField("contentradiuslength",radii[0]);
				iDesign.setField("contentradiuswidth",radii[1]);
				iDesign.setField("contentradiusdepth",radii[2]);
				iContent3DPreview.display();
			}
		});

		iContentOtherRoundness.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (iIgnoreEvents>0)
					return;
				int mainIndex = iMainRoundnessButtonsPanel.getSelectedIndex();
				// Both non-main axes get this radius. If the main radius is smaller, it is raised
				// to match and the main slider is moved under the same suppression.
				double otherRadius = iContentOtherRoundness.getValue() * iMaxOtherRadius / 100;
				Double radii[] = new Double[3]; 
				radii[0] = iDesign.getField("contentradiuslength");
				radii[1] = iDesign.getField("contentradiuswidth");
				radii[2] = iDesign.getField("contentradiusdepth");
				
				for (int i = 0; i < 3; i++)
				{
					if (i != mainIndex) 
						radii[i] = otherRadius;
					else 
					{
						if (radii[i] < otherRadius)	{
							iIgnoreEvents++;
							iContentMainRoundness.setValue((int)(100*otherRadius/iMaxMainRadius));
							iIgnoreEvents--;
							radii[i] = otherRadius;
						}
					}
				}
				iDesign.setField("contentradiuslength",radii[0]);
				iDesign.setField("contentradiuswidth",radii[1]);
				iDesign.setField("contentradiusdepth",radii[2]);
				iContent3DPreview.display();
			}
		});
	}

	/**
	 * called whenever a value affecting package dimensions was changed
	 * by editing one of the associated widgets
	 */
	void onContentDimensionsChanged() {
		updateContentControls(true);
		// The 3D preview is redrawn only while the panel is visible.
		if (isVisible()) {
			iContent3DPreview.display();
		}
	}

	/**
	 *	.....................................................................................
	 *	called whenever the enabled state must be toggled (based on whether there is
	 *	a content to property specify / or not
	 *
	 *	refreshValues - true means to fully refresh display state, false means to keep
	 *	display as is, only update enabled state of widgets
	 *	......................................................................................
	 */
	void updateContentControls(boolean refreshValues) {
		// if panel isn't initialized yet, return immediately
		if (iDesign == null)
			return;
		
		// Designs without a depth field hide the depth comparison label.
		iDepthInfo.setVisible(iDesign.hasField("depth"));

		iContentFlatbottomToggle.setVisible(iDesign.hasField("contentflatbottom"));
				
		iWidthInfo.setText(Localization.translate("flexcad.content.Package:") + 
				" " + DimensionField.formatDimension(iDesign.getField("width")));
		iLengthInfo.setText(Localization.translate("flexcad.content.Package:") + 				
				" " + DimensionField.formatDimension(iDesign.getField("length")));
		
		if (iDepthInfo.isVisible())
			iDepthInfo.setText(Localization.translate("flexcad.content.Package:") + 					
					" " + DimensionField.formatDimension(iDesign.getField("depth")));

		// Designs without a content type stop after the package labels; the content widgets keep
		// their previous values and enabled states.
		if (!iDesign.hasField("contenttype"))
			return;

		boolean enable = iDesign.getField("contenttype") != 0;

		double contentDimensions[] = new double[3];
		contentDimensions[0] = iDesign.getField("contentlength");
		contentDimensions[1] = iDesign.getField("contentwidth");
		contentDimensions[2] = iDesign.getField("contentdepth");

		// With false, values, slider scales and icons are left as they are, and only the enabled
		// states below are updated.
		if (refreshValues) {
			iContentToggle.setSelected(enable);
			iContentLengthField.setMM(contentDimensions[0]);
			iContentWidthField.setMM(contentDimensions[1]);
			iContentDepthField.setMM(contentDimensions[2]);
			
			double radii[] = new double[3];
			radii[0] = iDesign.getField("contentradiuslength");
			radii[1] = iDesign.getField("contentradiuswidth");
			radii[2] = iDesign.getField("contentradiusdepth");
	
			int mainIndex = iMainRoundnessButtonsPanel.getSelectedIndex();
			
			// The main axis is the one with the largest radius. Example with a single axis
			// selected as 0 and radii [3,4,4]: index 1 wins with 4. In all-edges mode (3), the
			// first radius that differs from radii[0] sets mainIndex to i - 1 before the size
			// check. For [2,5,5] this gives 1; for [5,2,2] it gives 0; with all radii equal, 3 is
			// kept.
			double largestRadius = radii[0];			// default
			if (mainIndex < 3)
				largestRadius = radii[mainIndex];
			for (int i = 0; i < 3; i++)
			{
				if ((mainIndex == 3) && (radii[i] != largestRadius))
				{
					// first value that differs from the other...
					mainIndex = i - 1;
				}
				if (radii[i] > largestRadius)
				{
					mainIndex = i;
					largestRadius = radii[i];
				}
			}
			double depths1 = contentDimensions[2];
			// With a flat bottom, depth is doubled before the halving below, so the depth-limited
			// maxima equal the full depth instead of half of it.
			if ((iDesign.hasField("contentflatbottom")) && (iDesign.getField("contentflatbottom") != 0))
				depths1 = depths1 * 2;
			
			double maxRadii[]  = new double[3];
			// An axis's edge radius is capped at half the smaller of the two other dimensions.
			// Example with width 40, length 60, depth 20 and no flat bottom: [10, 10, 20].
			maxRadii[0] = Math.min(contentDimensions[1], depths1) / 2;
			maxRadii[1] = Math.min(depths1, contentDimensions[0]) / 2;
			maxRadii[2] = Math.min(contentDimensions[0],contentDimensions[1]) / 2;
			iMaxOtherRadius = maxRadii[(mainIndex + 1) % 3];
		
			if (mainIndex == 0) {
				iMainRoundnessLabel.setIcon(Icons.getIcon("round_edges_length.png"));
				iOtherRoundnessLabel.setIcon(Icons.getIcon("round_edges_length_other.png"));
			}
			if (mainIndex == 1) {
				iMainRoundnessLabel.setIcon(Icons.getIcon("round_edges_width.png"));
				iOtherRoundnessLabel.setIcon(Icons.getIcon("round_edges_width_other.png"));
			}
			if (mainIndex == 2) {
				iMainRoundnessLabel.setIcon(Icons.getIcon("round_edges_depth.png"));
				iOtherRoundnessLabel.setIcon(Icons.getIcon("round_edges_depth_other.png"));
			}
	
			// In all-edges mode the main label is hidden, both sliders share one scale, and both
			// show radii[0].
			if (mainIndex == 3)
			{
				iMainRoundnessLabel.setVisible(false);
				iOtherRoundnessLabel.setIcon(Icons.getIcon("round_edges_length_all.png"));
				iMaxMainRadius = iMaxOtherRadius;
				iIgnoreEvents++;
				iMainRoundnessButtonsPanel.setSelectedIndex(3);
				iContentMainRoundness.setValue((int)(100*radii[0]/iMaxMainRadius));
				iContentOtherRoundness.setValue((int)(100 * radii[0] / iMaxOtherRadius));
				iIgnoreEvents--;
			}
			else {
				iMainRoundnessLabel.setVisible(true);
				iMaxMainRadius = maxRadii[mainIndex];
				iIgnoreEvents++;
				iMainRoundnessButtonsPanel.setSelectedIndex(mainIndex);
				// Slider positions are radius over maximum as a truncated percentage, for example
				// 5 / 10 gives 50.
				iContentMainRoundness.setValue((int)(100 * radii[mainIndex] / iMaxMainRadius));
				iContentOtherRoundness.setValue((int)(100 * radii[(mainIndex + 1) % 3] / iMaxOtherRadius));
				iIgnoreEvents--;
			}
		
			// The toggle state is reloaded only for designs that have the flat-bottom field.
			if (iContentFlatbottomToggle.isVisible()) 
				iContentFlatbottomToggle.setSelected(iDesign.getField("contentflatbottom") != 0);
		}
		
		iContentWidthField.setEnabled(enable);
		iContentLengthField.setEnabled(enable);
		iContentDepthField.setEnabled(enable);
		iMainRoundnessButtonsPanel.setEnabled(enable);
		// In all-edges mode only the other slider is active, because it drives every radius.
		iContentMainRoundness.setEnabled(enable &&
				(iMainRoundnessButtonsPanel.getSelectedIndex() != 3));
		iContentOtherRoundness.setEnabled(enable);
		if (iContentFlatbottomToggle.isVisible()) {
			iContentFlatbottomToggle.setEnabled(enable);
		}
	}
	
	/**
	 *	.....................................................................................
	 *	called whenever a widget's value tries to change a design's value
	 *	if the value was out of range, the user will get an error dialog
	 *
	 *	return true if the value could be set, false if it was out of range
	 *
	 *	i18ned
	 *	......................................................................................
	 */
    boolean tryToSetField(String fieldID, double value) {
		// setField returns false for a rejected value. The dialog is then shown and false is
		// returned, so the dimension listeners skip their refresh.
		if (!iDesign.setField(fieldID, value)) {
			// set field failed, display error dialog
            OptionsDialog optDialog = new OptionsDialog(
                    null,
                    Localization.translate("flexcad.error.valueoutofrange"),
                    Localization.translate("flexcad.error.valueoutofrange2"),
                    Localization.translate("flexcad.label.Cancel"));

            optDialog.setVisible(true);
			return false;
		}
		return true;
    }	

/*
 	.....................................................................................................................
	Preview icon listener: change preview image depending on focus state
	.....................................................................................................................
*/
	class PreviewFocusListener implements FocusListener {
		/**
		 * Field id used to look up this field's preview image.
		 */
		String iField;
		public PreviewFocusListener(String field) {
			iField = field;
		}
		
		public void focusGained(FocusEvent e) {
			setPreviewForField(iField);
		}
		public void	focusLost(FocusEvent e) {
			setPreviewForField(null);
		}
	}

/*
 	.....................................................................................................................
	Changes the icon displayed
	.....................................................................................................................
*/
	void setPreviewForField(String field) {
		if (iDesign != null) {
			// A null field selects the picture for the design type instead of a field-specific
			// one.
			if (field == null)
				iContentPreview.setIcon(new ImageIcon(Design.getTypeImagePath(iDesign.getType())));
			else
				iContentPreview.setIcon(new ImageIcon(iDesign.getFieldImagePath(field)));
		}
	}
	
	/**
	 * A counter rather than a flag, so nested suppressed updates balance out. The radio panel and
	 * slider listeners ignore events while it is above zero.
	 */
	private int iIgnoreEvents = 0;

}
