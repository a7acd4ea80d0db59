/*
 * Keeps a collapsible panel of appearance controls in step with the current document's appearance:
 * substrate and scene color patches, a preview image with its checkbox and rotate button, a
 * glossy/matte choice, and highlight, shadow and floor-reflection sliders, each paired with a
 * percentage field. User edits flow through the nativeSet* methods into the current Appearance and
 * then to checkDocumentChanged. refresh goes the other way: it reads every value through the
 * nativeGet* methods and pushes it into the controls through the javaSet* methods. While it does
 * so, iIgnoreEvents is raised so the listeners do not write those values back.
 */
package com.ralletor.bg.pack.flexibles.flexcad;

import com.ralletor.bg.pack.flexibles.JNI.Appearance;
import com.ralletor.bg.pack.flexibles.JNI.Delegate;
import com.ralletor.bg.pack.flexibles.JNI.Document;
import com.ralletor.bg.pack.flexibles.JNI.Graphics;
import com.ralletor.bg.pack.flexibles.JNI.Icons;
import com.ralletor.bg.pack.flexibles.JNI.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MouseInputAdapter;

/**
 * Appearance pane.
 */
class AppearancePane extends ExpandablePanel
{
	/**
	 * Identity this pane passes to the image delegate's isDirty and validate calls, so the
	 * delegate can track whether this pane has seen the current image.
	 */
	private Delegate iThis = new Delegate();

	/** Scene color field */
	private MyPatch iBackgroundColorLabel;
	/** Substrate color */
	private MyPatch iMaterialColorLabel;
	/** Preview display */
	private MyPatch iPreviewLabel;
	/** Rotate button for the preview image */
	private JButtonAlt iPreviewRotateButton;
	/** Path to preview image */
	private JLabel iPathLabel;

	/**
	 * Mirrors the appearance's graphics-active flag. Ticking it may open the image selector or the
	 * missing-file dialog instead of activating the graphics directly.
	 */
	private JCheckBox iPreviewCheckBox;

	/**
	 * Each percentage field is paired with the slider below it. A slider drag and a typed value
	 * both end in the same nativeSet* call.
	 */
	private PercentageField iFloorTextField;
	private FilledSlider iFloorSlider;

	private FilledSlider iHighlightsSlider;
	private FilledSlider iShadowsSlider;
	private PercentageField iHighlightsTextField;
	private PercentageField iShadowsTextField;

	/** Combobox for the substrate finish property */
	private JComboBox iFinishComboBox;

	/** Ignore UI events while the controls are being refreshed */
	private boolean iIgnoreEvents = false;
	/**
	 * Pointer of the appearance whose preview was last drawn, starting at -1. Being static, it is
	 * shared by every AppearancePane instance, so javaSetGraphics in one pane sees what another
	 * pane recorded.
	 */
	private static long lastAppPointer = -1;

	/**
	 * Constructor
	 */
	AppearancePane(boolean expanded, final UtilityWindow window)
	{
		// create title
		super(Localization.translate("flexcad.mainbar.Appearance"), expanded, window);

		// All controls built below are laid out into this content panel from the superclass at the
		// end of the constructor.
		JPanel panel = getContentPanel();

		iMaterialColorLabel = new MyPatch(Color.WHITE);
		iMaterialColorLabel.addMouseListener(new MouseInputAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Seeds the chooser with the stored color. A cancelled dialog returns null, and
				// the early return then leaves the appearance unchanged.
				Color color = nativeGetMaterialColor();
				color = JColorChooser.showDialog(AppearancePane.this, Localization.translate("flexcad.mainbar.ChooseSubstrateColor"), color);
				if (color==null)
					return;

				nativeSetMaterialColor(color);
			}
		});

		iBackgroundColorLabel = new MyPatch(Color.BLACK);
		iBackgroundColorLabel.addMouseListener(new MouseInputAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Same flow as the substrate patch, but it reads and writes the appearance's
				// background color.
				Color color = nativeGetBackgroundColor();
				color = JColorChooser.showDialog(AppearancePane.this, Localization.translate("flexcad.mainbar.ChooseSceneColor"), color);
				if (color==null)
					return;

				nativeSetBackgroundColor(color);
			}
		});

		// appearance preview components
		iPreviewLabel = new MyPatch();
		iPreviewLabel.addMouseListener(new MouseInputAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// Clicking the thumbnail opens the image selector inside one undo step.
				// checkDocumentChanged then runs after the step is closed.
				CADDocument document = DocumentWindow.getCurrentDocument();
				document.beginUndoStep();
				CADApplication.graphicsPreviewSelector(document.getCurrentAppearance());
				document.endUndoStep();
				document.checkDocumentChanged();
			}
		});

		iPathLabel = new JLabel(Localization.translate("flexcad.mainbar.(none)"));
		// Adds the italic bit to the pane font's style, so a plain font becomes italic at the same
		// name and size.
		iPathLabel.setFont(new Font(getFont().getName(), getFont().getStyle() + Font.ITALIC, getFont().getSize()));
		// Kept at 10 pixels wide until javaSetGraphics sets a file name and widens it to 155.
		iPathLabel.setMaximumSize(new Dimension(10, iPathLabel.getMaximumSize().height));

		iPreviewCheckBox = new JCheckBox(Localization.translate("flexcad.mainbar.PreviewImage"));
		iPreviewCheckBox.setFont(getFont());
		iPreviewCheckBox.setSelected(false);
		iPreviewCheckBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// Set during refresh, where setSelected would otherwise fire this listener and
				// write the refreshed state back into the document.
				if (iIgnoreEvents)
					return;

				e.getItemSelectable();
				// Unticking simply turns the graphics off. Ticking picks one of three outcomes: no
				// image chosen yet opens the selector, an image whose file no longer exists opens
				// the missing dialog, and otherwise the graphics are activated.
				if (e.getStateChange()==ItemEvent.DESELECTED)
				{
					CADDocument document = DocumentWindow.getCurrentDocument();
					document.getCurrentAppearance().setGraphicsActive(false);
					document.checkDocumentChanged();
				} else if (e.getStateChange()==ItemEvent.SELECTED)
				{
					CADDocument document = DocumentWindow.getCurrentDocument();
					document.beginUndoStep();
					Appearance appearance = document.getCurrentAppearance();
					Graphics graphics = appearance.getGraphics();
					if (graphics.isEmpty())
						CADApplication.graphicsPreviewSelector(appearance);
					else if (!graphics.fileExists())
						CADApplication.graphicsPreviewMissingDialog(appearance);
					else
						appearance.setGraphicsActive(true);

					document.endUndoStep();
					document.checkDocumentChanged();
				}
			}
		});

		iPreviewRotateButton = new JButtonAlt(Icons.getIcon("rotate_cw.png"),
				Icons.getIcon("rotate_ccw.png"));
		iPreviewRotateButton.putClientProperty("Quaqua.Button.style", "bevel");
		iPreviewRotateButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The button's alt state is handed to rotate, which picks the rotation direction
				// matching the clockwise and counterclockwise icons given to the button.
				boolean option = iPreviewRotateButton.isAltDown();

				CADDocument document = DocumentWindow.getCurrentDocument();
				Graphics graphics = document.getCurrentAppearance().getGraphics();
				// With no image there is nothing to rotate, so no undo step is opened and the
				// document is not marked.
				if (!graphics.isEmpty())
				{
					document.beginUndoStep();
					graphics.rotate(option);
					document.endUndoStep();
					document.checkDocumentChanged();
				}
			}
		});

		// Enabled only while the current appearance has active graphics. The state is rechecked on
		// every tool change and again in javaSetGraphics.
		iPreviewRotateButton.setEnabled(isGraphicsPreviewRotateEnabled());
		ToolDispatcher.addToolListener(new ToolListener()
		{
			public void currentToolChanged(Tool tool)
			{
				iPreviewRotateButton.setEnabled(isGraphicsPreviewRotateEnabled());
			}
		});

		// shadows fader
		iShadowsSlider = new FilledSlider(0.0, 1.0, 1.0, true, true);
		iShadowsSlider.addChangeListener(new javax.swing.event.ChangeListener()
		{
			public void stateChanged(javax.swing.event.ChangeEvent changeEvent)
			{
				if (iIgnoreEvents)
					return;

				// The slider value goes through the field's roundOff with 0.01 before being
				// stored. The floor slider below uses 0.002 instead.
				double value = iShadowsSlider.getValue();
				nativeSetReflectionShadows(iShadowsTextField.roundOff(value, 0.01));
			}
		});
		iShadowsTextField = new PercentageField(4, 1.0);
		iShadowsTextField.setFont(getFont());
		iShadowsTextField.setMaximumSize(iShadowsTextField.getPreferredSize());
		// Typed values bypass iIgnoreEvents and are stored as the field reports them. Returning
		// true tells the field to keep the entered value.
		iShadowsTextField.setChangeListener(new ValueChangeListener()
		{
			public boolean valueChanged()
			{
				nativeSetReflectionShadows(iShadowsTextField.getValue());
				return true; // accept new value
			}
		});

		// highlights fader
		iHighlightsSlider = new FilledSlider(0.0, 1.0, 1.0, true, true);
		iHighlightsSlider.addChangeListener(new javax.swing.event.ChangeListener()
		{
			public void stateChanged(javax.swing.event.ChangeEvent changeEvent)
			{
				if (iIgnoreEvents)
					return;

				double value = iHighlightsSlider.getValue();
				nativeSetReflectionHighlights(iHighlightsTextField.roundOff(value, 0.01));
			}
		});
		iHighlightsTextField = new PercentageField(4, 1.0);
		iHighlightsTextField.setFont(getFont());
		iHighlightsTextField.setMaximumSize(iHighlightsTextField.getPreferredSize());
		iHighlightsTextField.setChangeListener(new ValueChangeListener()
		{
			public boolean valueChanged()
			{
				nativeSetReflectionHighlights(iHighlightsTextField.getValue());
				return true; // accept new value
			}
		});

		// floor reflection fader
		iFloorSlider = new FilledSlider(0.0, 1.0, 0.0, true, true);
		iFloorSlider.addChangeListener(new javax.swing.event.ChangeListener()
		{
			public void stateChanged(javax.swing.event.ChangeEvent changeEvent)
			{
				if (iIgnoreEvents)
					return;

				double value = iFloorSlider.getValue();
				// Same path as the highlight and shadow sliders, but with 0.002 as the roundOff
				// argument.
				nativeSetFloorReflection(iFloorTextField.roundOff(value, 0.002));
			}
		});
		iFloorTextField = new PercentageField(4, 0.0);
		iFloorTextField.setFont(getFont());
		iFloorTextField.setMaximumSize(iFloorTextField.getPreferredSize());
		iFloorTextField.setChangeListener(new ValueChangeListener()
		{
			public boolean valueChanged()
			{
				nativeSetFloorReflection(iFloorTextField.getValue());
				return true; // accept new value
			}
		});

		// finish combobox
		final String finishes[] = { Localization.translate("flexcad.mainbar.Glossy"),
				Localization.translate("flexcad.mainbar.Matte") };
		iFinishComboBox = new JComboBox(finishes);
		iFinishComboBox.setFont(getFont());
		iFinishComboBox.setSelectedIndex(0);
		iFinishComboBox.addActionListener(new ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent actionEvent)
			{
				if (iIgnoreEvents)
					return;

				// A reference comparison, which holds because the combo box was built from this
				// same array and returns its String objects. Glossy, at index 0, gives true and
				// Matte gives false. javaSetGloss maps the flag back to those indices.
				boolean value = iFinishComboBox.getSelectedItem() == finishes[0];
				nativeSetGloss(value);
			}
		});

		// good spacing stuff
		final Dimension line10 = new Dimension(0, 5);
		final Dimension line01 = new Dimension(5, 0);
		final Dimension line20 = new Dimension(0, 2);
		final Dimension line30 = new Dimension(0, 6);
		final Dimension line40 = new Dimension(0, 8);

		// material and background color elements
		final Box topPanel = Box.createHorizontalBox();
		topPanel.add(iMaterialColorLabel);
		topPanel.add(Box.createHorizontalGlue());
		topPanel.add(iBackgroundColorLabel);
		JLabel substrateLabel = new JLabel(Localization.translate("flexcad.mainbar.SubstrateColor"));
		JLabel sceneLabel = new JLabel(Localization.translate("flexcad.mainbar.SceneColor"));
		substrateLabel.setFont(getFont());
		sceneLabel.setFont(getFont());
		Box bottomPanel = Box.createHorizontalBox();
		bottomPanel.add(substrateLabel);
		bottomPanel.add(Box.createHorizontalGlue());
		bottomPanel.add(sceneLabel);
		Box materialBox = Box.createVerticalBox();
		materialBox.add(bottomPanel);
		materialBox.add(Box.createRigidArea(line20));
		materialBox.add(topPanel);

		// preview checkbox and preview icon
		final Box top = Box.createHorizontalBox();
		top.add(iPreviewCheckBox);
		top.add(Box.createHorizontalGlue());
		top.add(iPreviewRotateButton);
		final Box bottom = Box.createHorizontalBox();
		bottom.add(iPreviewLabel);
		bottom.add(Box.createRigidArea(line01));
		bottom.add(iPathLabel);
		bottom.add(Box.createHorizontalGlue());
		Box previewBox = Box.createVerticalBox();
		previewBox.add(top);
		previewBox.add(Box.createRigidArea(line01));
		previewBox.add(bottom);

		JPanel faderPanel = new JPanel();

		GridBagLayout gbl = new GridBagLayout();
		faderPanel.setLayout(gbl);
		// Four constraint sets are reused for all the fader-grid cells, with gridx and gridy
		// changed before each add. GridBagLayout copies the constraints when a component is added,
		// so reuse does not disturb earlier cells.
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.NONE;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weightx = 0;
		constraints.insets = new Insets(0, 5, 0, 0);
		GridBagConstraints constraints2 = new GridBagConstraints();
		constraints2.fill = GridBagConstraints.HORIZONTAL;
		constraints2.weightx = 0.8;
		GridBagConstraints constraints3 = new GridBagConstraints();
		constraints3.fill = GridBagConstraints.NONE;
		constraints3.anchor = GridBagConstraints.SOUTH;
		constraints3.gridheight = 2;
		constraints3.weightx = 0;
		GridBagConstraints constraints4 = new GridBagConstraints();
		constraints4.fill = GridBagConstraints.HORIZONTAL;
		constraints4.gridwidth = GridBagConstraints.REMAINDER;
		constraints4.insets = new Insets(2, 3, 4, 1);
		constraints4.gridx = 0;
		constraints4.gridy = 0;
		// The grid's layout: row 0 holds the finish combo across the full width. Labels sit at
		// rows 1, 3 and 5 in column 0 and sliders at rows 2, 4 and 6. Each percentage field sits
		// at column 1, spanning its label row and slider row, anchored to the bottom.
		faderPanel.add(iFinishComboBox, constraints4);
		constraints.gridx = 0;
		constraints.gridy = 1;
		JLabel highlightsLabel = new JLabel(Localization.translate("flexcad.mainbar.Highlights"));
		highlightsLabel.setFont(getFont());
		faderPanel.add(highlightsLabel, constraints);
		constraints2.gridx = 0;
		constraints2.gridy = 2;
		faderPanel.add(iHighlightsSlider, constraints2);
		constraints3.gridx = 1;
		constraints3.gridy = 1;
		faderPanel.add(iHighlightsTextField, constraints3);
		constraints.gridx = 0;
		constraints.gridy = 3;
		JLabel shadowsLabel = new JLabel(Localization.translate("flexcad.mainbar.Shadows"));
		shadowsLabel.setFont(getFont());
		faderPanel.add(shadowsLabel, constraints);
		constraints2.gridx = 0;
		constraints2.gridy = 4;
		faderPanel.add(iShadowsSlider, constraints2);
		constraints3.gridx = 1;
		constraints3.gridy = 3;
		faderPanel.add(iShadowsTextField, constraints3);
		constraints.gridx = 0;
		constraints.gridy = 5;
		JLabel floorReflectionLabel = new JLabel(Localization.translate("flexcad.mainbar.FloorReflection"));
		floorReflectionLabel.setFont(getFont());
		faderPanel.add(floorReflectionLabel, constraints);
		constraints2.gridx = 0;
		constraints2.gridy = 6;
		faderPanel.add(iFloorSlider, constraints2);
		constraints3.gridx = 1;
		constraints3.gridy = 5;
		faderPanel.add(iFloorTextField, constraints3);

		JSeparator topSeparator = new JSeparator(SwingConstants.HORIZONTAL);
		JSeparator midSeparator = new JSeparator(SwingConstants.HORIZONTAL);
		// Stacks the sections top to bottom, with separators between the color row, the preview
		// group and the fader grid.
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		panel.add(materialBox);						// substrate and background color
		panel.add(Box.createRigidArea(line40));
		panel.add(topSeparator);
		panel.add(Box.createRigidArea(line10));
		panel.add(previewBox);						// graphics preview
		panel.add(Box.createRigidArea(line10));
		panel.add(midSeparator);
		panel.add(Box.createRigidArea(line30));
		panel.add(faderPanel);						// little faders
	}

	/**
	 * Returns false when no document is open. Otherwise it follows the current appearance's
	 * graphics-active flag.
	 */
	private boolean isGraphicsPreviewRotateEnabled()
	{
		final CADDocument baseView = DocumentWindow.getCurrentDocument();
		if (baseView==null)
			return false;

		Appearance appearance = baseView.getCurrentAppearance();
		if (baseView==null)
			return false;

		return appearance.isGraphicsActive();
	}

	/**
	 * Shows the translated "(none)" text for an empty graphic. Otherwise it shows only the
	 * file-name part of the stored file spec.
	 */
	private String getGraphicsPreviewName(Graphics graphics)
	{
		if (graphics.isEmpty())
			return Localization.translate("flexcad.mainbar.(none)");

		String path = graphics.getFileSpec();
		return Document.getFileNamePart(path);
	}

	/**
	 * The javaSet* methods only update controls. They are meant to be called from refresh, where
	 * iIgnoreEvents keeps the slider listeners from storing the values again.
	 */
	private void javaSetFloorReflection(double value)
	{
		iFloorSlider.setValue(value);
		iFloorTextField.setPercentage(value);
	}

	private void javaSetReflectionHighlights(double value)
	{
		iHighlightsSlider.setValue(value);
		iHighlightsTextField.setPercentage(value);
	}

	private void javaSetReflectionShadows(double value)
	{
		iShadowsSlider.setValue(value);
		iShadowsTextField.setPercentage(value);
	}

	private void javaSetGloss(boolean value)
	{
		// Inverse of the combo listener: true selects index 0 (Glossy) and false selects index 1
		// (Matte).
		iFinishComboBox.setSelectedIndex(value ? 0 : 1);
	}

	private void javaSetMaterialColor(Color color)
	{
		iMaterialColorLabel.setColor(color);
		// The tooltip shows the 0–255 channel values, for example RGB(255,128,0).
		iMaterialColorLabel.setToolTipText("RGB("+color.getRed()+","+color.getGreen()+","+color.getBlue()+")");
	}

	private void javaSetBackgroundColor(Color color)
	{
		iBackgroundColorLabel.setColor(color);
		iBackgroundColorLabel.setToolTipText("RGB("+color.getRed()+","+color.getGreen()+","+color.getBlue()+")");
	}

	/**
	 * The checkbox and rotate button are updated on every call. The thumbnail and path work is
	 * skipped when the same appearance is still shown and its image delegate is not dirty for this
	 * pane.
	 */
	private void javaSetGraphics()
	{
		final CADDocument document = DocumentWindow.getCurrentDocument();
		Appearance appearance = document.getCurrentAppearance();

		iPreviewCheckBox.setSelected(appearance.isGraphicsActive());
		iPreviewRotateButton.setEnabled(isGraphicsPreviewRotateEnabled());

		Graphics graphics = appearance.getGraphics();
		Delegate imageDelegate = graphics.getImageDelegate();

		// nothing to update when the appearance and its image are unchanged
		if (lastAppPointer==appearance.getPointer()
				&& !imageDelegate.isDirty(iThis))
			return;

		// Recording the pointer and validating the delegate before redrawing makes the next call
		// with no change return early.
		lastAppPointer = appearance.getPointer();
		imageDelegate.validate(iThis);

		// Three display states match the checkbox listener's cases: empty, file missing, and a
		// thumbnail with the full file spec as its tooltip.
		String fileSpec = graphics.getFileSpec();
		if (graphics.isEmpty())
			iPreviewLabel.setEmpty();
		else if (!graphics.fileExists())
			iPreviewLabel.setMissing();
		else
		{
			iPreviewLabel.setToolTipText(fileSpec);
			iPreviewLabel.setImage(graphics.getThumbnail());
		}
		iPathLabel.setText(getGraphicsPreviewName(graphics));
		// Widens the path label from its initial 10 pixels to a fixed 155 once a name is shown.
		iPathLabel.setMaximumSize(new Dimension(155, iPathLabel.getMaximumSize().height));
		iPathLabel.setPreferredSize(new Dimension(155, iPathLabel.getPreferredSize().height));
	}

	/**
	 * The nativeGet* methods read straight from the current document's current appearance. They
	 * assume a document is open, which refresh checks before calling them.
	 */
	private boolean nativeGetGloss()
	{
		Appearance appearance = DocumentWindow.getCurrentDocument().getCurrentAppearance();
		return appearance.getGloss();
	}

	private double nativeGetReflectionShadows()
	{
		Appearance appearance = DocumentWindow.getCurrentDocument().getCurrentAppearance();
		return appearance.getReflectionShadows();
	}

	private double nativeGetReflectionHighlights()
	{
		Appearance appearance = DocumentWindow.getCurrentDocument().getCurrentAppearance();
		return appearance.getReflectionHighlights();
	}

	/**
	 * Each nativeSet* method writes one property into the current appearance and then calls
	 * checkDocumentChanged. None of them opens an undo step.
	 */
	private void nativeSetGloss(boolean value)
	{
		CADDocument document = DocumentWindow.getCurrentDocument();
		Appearance appearance = document.getCurrentAppearance();
		appearance.setGloss(value);

		document.checkDocumentChanged();
	}

	private void nativeSetFloorReflection(double value)
	{
		CADDocument document = DocumentWindow.getCurrentDocument();
		Appearance appearance = document.getCurrentAppearance();
		appearance.setFloorReflection(value);

		document.checkDocumentChanged();
	}

	private double nativeGetFloorReflection()
	{
		Appearance appearance = DocumentWindow.getCurrentDocument().getCurrentAppearance();
		return appearance.getFloorReflection();
	}

	private void nativeSetReflectionShadows(double value)
	{
		CADDocument document = DocumentWindow.getCurrentDocument();
		Appearance appearance = document.getCurrentAppearance();
		appearance.setReflectionShadows(value);

		document.checkDocumentChanged();
	}

	private void nativeSetReflectionHighlights(double value)
	{
		CADDocument document = DocumentWindow.getCurrentDocument();
		Appearance appearance = document.getCurrentAppearance();
		appearance.setReflectionHighlights(value);

		document.checkDocumentChanged();
	}

	private void nativeSetMaterialColor(Color color)
	{
		// getRGBComponents with null allocates a new array holding red, green, blue and alpha in
		// 0–1, so the setter receives four values.
		float rgbArray[] = color.getRGBComponents(null);
		CADDocument document = DocumentWindow.getCurrentDocument();
		Appearance appearance = document.getCurrentAppearance();
		appearance.setMaterialColor(rgbArray);

		document.checkDocumentChanged();
	}

	private Color nativeGetMaterialColor()
	{
		// Only three floats are read back, so the returned Color is opaque. For example, 1, 0.5, 0
		// becomes RGB(255,128,0).
		float rgbArray[] = new float[3];
		Appearance appearance = DocumentWindow.getCurrentDocument().getCurrentAppearance();
		appearance.getMaterialColor(rgbArray);
		return new Color(rgbArray[0], rgbArray[1], rgbArray[2]);
	}

	private void nativeSetBackgroundColor(Color color)
	{
		float rgbArray[] = color.getRGBComponents(null);
		CADDocument document = DocumentWindow.getCurrentDocument();
		Appearance appearance = document.getCurrentAppearance();
		appearance.setBackgroundColor(rgbArray);

		document.checkDocumentChanged();
	}

	private Color nativeGetBackgroundColor()
	{
		float rgbArray[] = new float[3];
		Appearance appearance = DocumentWindow.getCurrentDocument().getCurrentAppearance();
		appearance.getBackgroundColor(rgbArray);
		return new Color(rgbArray[0], rgbArray[1], rgbArray[2]);
	}

	/**
	 * Does nothing when no document is open. Otherwise it copies every appearance property into
	 * the controls, finishing with javaSetGraphics.
	 */
	@Override
	void refresh()
	{
		if (DocumentWindow.getCurrentDocument()==null)
			return;

		// Raised around the control updates because setValue, setSelectedIndex and setSelected
		// fire the listeners, which would otherwise write each value back and mark the document
		// changed.
		iIgnoreEvents = true;

		javaSetReflectionShadows(nativeGetReflectionShadows());
		javaSetReflectionHighlights(nativeGetReflectionHighlights());
		javaSetFloorReflection(nativeGetFloorReflection());
		javaSetGloss(nativeGetGloss());
		javaSetBackgroundColor(nativeGetBackgroundColor());
		javaSetMaterialColor(nativeGetMaterialColor());
		javaSetGraphics();

		iIgnoreEvents = false;
	}
}
