/*
 * Shows verification tolerance settings as rows under five bold headings, followed by OK and
 * Cancel buttons, for use inside a caller-supplied JDialog. Each row binds a checkbox to one model
 * option and a numeric field to a matching value option. It also registers the field with a shared
 * parameter manager through a locker tied to the checkbox option. A model listener per row re-runs
 * that manager whenever the row's checkbox option changes. The caller sets the dialog with
 * setParentDialog() before showing it, then reads okButtonIsPressed() once the dialog has been
 * disposed.
 */
package com.ralletor.bg.core.lotus.Workflow.ImagingFromAE.Proofing.ProofToSimpleDevice.ProofToDevice.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TNumericField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Panel on which the verification tolerances can be edited.
 */
public class PD_TolerancesPanel extends JPanel
{
    /**
     * All rows read and write their options through this model; the rows are inner classes and use
     * it directly.
     */
    private     PD_OptionsModel            iModel;
    /**
     * Both buttons dispose this dialog, so it must be set before either is clicked; while it is
     * null, a click throws NullPointerException.
     */
    private     JDialog                    iParentDialog;
    /**
     * True only when the dialog was closed with OK; any other close leaves the false set by
     * setParentDialog().
     */
    private     boolean                    iOkButtonPressed;
    
    private     JButton                    iOkButton;
    private     JButton                    iCancelButton;
    
    /**
     * Holds only the rows, in creation order, so update() can refresh them; the title labels carry
     * no model state and are not kept here.
     */
    private     Vector<ToleranceLine>          iComponents;
    
    private     TGC_TParameterContainer    iGeneralTolerancesContainer;
    private     TGC_TParameterContainer    iAverageAllPatchesContainer;
    private     TGC_TParameterContainer    iMaximumAllPatchesContainer;
    private     TGC_TParameterContainer    iMaximumOutputGamutContainer;
    private     TGC_TParameterContainer    iMaximum95Container;
    private     TGC_TParameterContainer    iMaximumWhiteContainer;
    
    private     TGC_TParameterContainer    iPrimaryColorTolerancesContainer;
    private     TGC_TParameterContainer    iAverageCMYKContainer;
    private     TGC_TParameterContainer    iMaximumCyanContainer;
    private     TGC_TParameterContainer    iMaximumMagentaContainer;
    private     TGC_TParameterContainer    iMaximumYellowContainer;
    private     TGC_TParameterContainer    iMaximumBlackContainer;
    
    private     TGC_TParameterContainer    iHueContainer;
    private     TGC_TParameterContainer    iMaximumCMYKContainer;
    private     TGC_TParameterContainer    iMaximumCMYKRGBContainer;
    private     TGC_TParameterContainer    iMaximumGrayContainer;

    private     TGC_TParameterContainer    iToneContainer;
    private     TGC_TParameterContainer    iMaximumCMYKToneContainer;

    private     TGC_TParameterContainer    iChromaticnessContainer;
    private     TGC_TParameterContainer    iAverageContainer;
    
    /**
     * Collects the locker for every row's numeric field; update() and each row listener call its
     * update() to re-apply them.
     */
    private     TGC_TParameterManager      iParameterManager;
    
    /**
     * Vertical gap in pixels placed before every heading except the first.
     */
    private static int SPACE_TITLE = 10;
    /**
     * Horizontal gap in pixels between the flexible space and the numeric field in each row.
     */
    private static int SPACE_END = 3;

    public PD_TolerancesPanel(PD_OptionsModel model)
    {
        iModel = model;
        
        initializeComponents();
        buildOnPanel();
    }
    
    public void setParentDialog(JDialog dialog)
    {
        // Resetting the flag here means a panel shown a second time does not report an earlier OK.
        iOkButtonPressed = false;
        iParentDialog = dialog;
    }

    /**
     * Updates all model depending components
     */
    public void update()
    {
        // Reloads each row's checkbox and field from the model, then re-applies every locker once.
        for (ToleranceLine tLine : iComponents)
        {
            tLine.update();
        }
        
        iParameterManager.update();
    }
    
    public boolean okButtonIsPressed()
    {
        return iOkButtonPressed;
    }

    private void initializeComponents()
    {
    	// A single group is shared by every container on the panel, titles and rows alike.
    	TGC_TParameterGroup group = new TGC_TParameterGroup(true);
    	
    	iParameterManager = new TGC_TParameterManager();
    	iComponents = new Vector<ToleranceLine>();
    	
        ToleranceTitle title;
    	ToleranceLine  tLine;
    	
        title = new ToleranceTitle("ie.verification.tolerances.generalTitle");
        iGeneralTolerancesContainer = new TGC_TParameterContainer(group, title, "", false);
        
        // Each row takes a label resource key, the checkbox option name and the value option name.
        // Throughout this panel, the value option is the checkbox option with a Value suffix.
        tLine = new ToleranceLine("ie.verification.tolerances.averageAll", "Tolerances_AverageAll", "Tolerances_AverageAllValue");
        iAverageAllPatchesContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);

        tLine = new ToleranceLine("ie.verification.tolerances.maximumAll", "Tolerances_MaxAll", "Tolerances_MaxAllValue");
        iMaximumAllPatchesContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);

        tLine = new ToleranceLine("ie.verification.tolerances.outerGamut", "Tolerances_OuterGamut", "Tolerances_OuterGamutValue");
        iMaximumOutputGamutContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);

        tLine = new ToleranceLine("ie.verification.tolerances.max95", "Tolerances_Max95", "Tolerances_Max95Value");
        iMaximum95Container = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);
        
        tLine = new ToleranceLine("ie.verification.tolerances.maxWhite", "Tolerances_MaxWhite", "Tolerances_MaxWhiteValue");
        iMaximumWhiteContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);

        title = new ToleranceTitle("ie.verification.tolerances.primaryTitle");
        iPrimaryColorTolerancesContainer = new TGC_TParameterContainer(group, title, "", false);

        tLine = new ToleranceLine("ie.verification.tolerances.averageCMYK", "Tolerances_AverageCMYK", "Tolerances_AverageCMYKValue");
        iAverageCMYKContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);
        
        tLine= new  ToleranceLine("ie.verification.tolerances.maxCyan", "Tolerances_MaxCyan", "Tolerances_MaxCyanValue");
        // addColorPatch() rebuilds this row with a 12-pixel swatch right after the checkbox,
        // before the row is wrapped in its container.
        tLine.addColorPatch(Color.CYAN);
        iMaximumCyanContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);
        
        tLine = new ToleranceLine("ie.verification.tolerances.maxMagenta", "Tolerances_MaxMagenta", "Tolerances_MaxMagentaValue");
        tLine.addColorPatch(Color.MAGENTA);
        iMaximumMagentaContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);
        
        tLine = new ToleranceLine("ie.verification.tolerances.maxYellow", "Tolerances_MaxYellow", "Tolerances_MaxYellowValue");
        tLine.addColorPatch(Color.YELLOW);
        iMaximumYellowContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);
        
        tLine = new ToleranceLine("ie.verification.tolerances.maxBlack", "Tolerances_MaxBlack", "Tolerances_MaxBlackValue");
        tLine.addColorPatch(Color.BLACK);
        iMaximumBlackContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);

        title = new ToleranceTitle("ie.verification.tolerances.hueTitle");
        iHueContainer = new TGC_TParameterContainer(group, title, "", false);

        tLine = new ToleranceLine("ie.verification.tolerances.maxCMYK", "Tolerances_MaxCMYK", "Tolerances_MaxCMYKValue");
        iMaximumCMYKContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);

        tLine = new ToleranceLine("ie.verification.tolerances.maxCMYKRGB", "Tolerances_MaxCMYKRGB", "Tolerances_MaxCMYKRGBValue");
        iMaximumCMYKRGBContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);

        tLine = new ToleranceLine("ie.verification.tolerances.maxGray", "Tolerances_MaxGray", "Tolerances_MaxGrayValue");
        iMaximumGrayContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);
        
        title = new ToleranceTitle("ie.verification.tolerances.toneTitle");
        iToneContainer = new TGC_TParameterContainer(group, title, "", false);
        
        // Reuses the maxCMYK label key from the hue section but binds the separate
        // Tolerances_MaxToneCMYK options.
        tLine = new ToleranceLine("ie.verification.tolerances.maxCMYK", "Tolerances_MaxToneCMYK", "Tolerances_MaxToneCMYKValue");
        iMaximumCMYKToneContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);
        
        title = new ToleranceTitle("ie.verification.tolerances.chromaticTitle");
        iChromaticnessContainer = new TGC_TParameterContainer(group, title, "", false);
        
        tLine = new ToleranceLine("ie.verification.tolerances.average", "Tolerances_AverageChroma", "Tolerances_AverageChromaValue");
        iAverageContainer = new TGC_TParameterContainer(group, tLine, "", true);
        iComponents.add(tLine);
    
        // The OK and Cancel labels come from the separations resource keys.
        iOkButton = new JButton(Loc.translate("ie.separations.button.OK"));
        iOkButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // The flag is set before dispose(), so it is already true by the time the dialog
                // closes.
                iOkButtonPressed = true;
                iParentDialog.dispose();
            }
        });

        iCancelButton = new JButton(Loc.translate("ie.separations.button.Cancel"));
        iCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                // Cancel sets the flag to false before closing, so okButtonIsPressed() reports
                // false.
                iOkButtonPressed = false;
                iParentDialog.dispose();
            }
        });
    }

    private void buildOnPanel()
    {
        // Stacks titles and rows top to bottom in the same order as initializeComponents(), with a
        // SPACE_TITLE gap before each later heading, then a right-aligned button bar.
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        setOpaque(false);
        setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        add(iGeneralTolerancesContainer);
        add(iAverageAllPatchesContainer);
        add(iMaximumAllPatchesContainer);
        add(iMaximumOutputGamutContainer);
        add(iMaximum95Container);
        add(iMaximumWhiteContainer);

        add(Box.createVerticalStrut(SPACE_TITLE));
        add(iPrimaryColorTolerancesContainer);
        add(iAverageCMYKContainer);
        add(iMaximumCyanContainer);
        add(iMaximumMagentaContainer);
        add(iMaximumYellowContainer);
        add(iMaximumBlackContainer);
        
        add(Box.createVerticalStrut(SPACE_TITLE));
        add(iHueContainer);
        add(iMaximumCMYKContainer);
        add(iMaximumCMYKRGBContainer);
        add(iMaximumGrayContainer);
        
        add(Box.createVerticalStrut(SPACE_TITLE));
        add(iToneContainer);
        add(iMaximumCMYKToneContainer);
        
        add(Box.createVerticalStrut(SPACE_TITLE));
        add(iChromaticnessContainer);
        add(iAverageContainer);
        
    	// GridLayout gives both buttons equal width with a 5-pixel gap between them.
    	JPanel buttonPanel = new JPanel(new GridLayout(1, 2, 5, 5));
    	
    	// When BG_TUtils.RunningOnMac() is true, Cancel is placed left of OK; otherwise OK is on
    	// the left.
    	if (BG_TUtils.RunningOnMac())
    	{
    		buttonPanel.add(iCancelButton);
    		buttonPanel.add(iOkButton);
    	}
    	else
    	{
    		buttonPanel.add(iOkButton);
    		buttonPanel.add(iCancelButton);
    	}
    	
    	Dimension buttonPanelPreferredSize = buttonPanel.getPreferredSize();
    	// Caps the button pair at 250 pixels wide and at its preferred height, so the vertical
    	// BoxLayout does not stretch it to the panel's full width or give it extra height.
    	buttonPanel.setMaximumSize(new Dimension(250, buttonPanelPreferredSize.height));
        
        JPanel buttonsPanel = new JPanel();
        buttonsPanel.setLayout(new BoxLayout(buttonsPanel, BoxLayout.LINE_AXIS));
        buttonsPanel.setOpaque(false);
        
        // Glue on the left pushes the capped button pair to the right edge.
        buttonsPanel.add(Box.createHorizontalGlue());
        buttonsPanel.add(buttonPanel);
        buttonsPanel.add(Box.createHorizontalStrut(-2));
    	
        add(Box.createVerticalStrut(10));
        add(buttonsPanel);
    }
    
    /**
     * Section heading: the translated resource text, in the label's current font made bold.
     */
    private class ToleranceTitle extends JLabel
    {
    	public ToleranceTitle(String aLabelResourceString)
    	{
    		super(Loc.translate(aLabelResourceString));
    		setFont(getFont().deriveFont(Font.BOLD));
    	}
    }
    
    /**
     * One tolerance row, laid out left to right: checkbox, optional colour swatch, flexible space,
     * then a numeric field.
     */
    private class ToleranceLine extends JPanel
    {
    	TGC_TCheckBox  iCheckBox;
    	TGC_TNumericField iEditField;

    	public ToleranceLine(String aLabelResourceString, String aCheckboxOption, String aTextfieldOption)
    	{
    		// Both controls take the model and an option name; the checkbox text and the field's
    		// display name are translated from the same resource key.
    		iEditField = new TGC_TNumericField(iModel, aTextfieldOption, 4, Double.class);
    		iCheckBox  = new TGC_TCheckBox(iModel, Loc.translate(aLabelResourceString), aCheckboxOption);
    		
     		iEditField.SetMinimumFractionDigits(2);

            // If the label key translates to X, the field's display name becomes X, a space, and
            // the translation of the value key.
            String label = Loc.translate(aLabelResourceString) + " " + Loc.translate("ie.verification.tolerances.value");
            iEditField.setDisplayName(label);
            
            // Ties the numeric field's lock to the row's checkbox option inside the shared
            // parameter manager, so the field's state follows that option whenever the manager
            // updates.
            TGC_TParameterLocker locker = new TGC_TParameterLocker(iModel, aCheckboxOption, false);
            iParameterManager.addLocker(iEditField, locker);
    		
    	    setOpaque(false);
    	    setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
    	    
    	    add(iCheckBox);
    	    add(Box.createHorizontalGlue());
    	    add(Box.createHorizontalStrut(SPACE_END));
    	    add(iEditField);
    	    
    	    // Re-applies lockers whenever this row's checkbox option changes in the model, whether
    	    // through the checkbox or through other code.
    	    iModel.addOptionChangeListener(new ToleranceLineListener(aCheckboxOption));
    	}
    	
    	/**
    	 * Reloads both controls from the model; the caller re-applies lockers afterwards.
    	 */
    	public void update()
    	{
    	    iCheckBox.update();
    	    iEditField.update();
    	}

    	public void addColorPatch(Color aColor)
    	{
    		ColorPatchIcon icon = new ColorPatchIcon(aColor);
    		
    		// Clears the children added by the constructor so the swatch can sit directly after
    		// the checkbox; the rest is re-added in the constructor's order.
    		removeAll();
    		
    		add(iCheckBox);
    		add(new JLabel(icon));
    	    add(Box.createHorizontalGlue());
    	    add(Box.createHorizontalStrut(SPACE_END));
    	    add(iEditField);
    	}
    	
    	/**
    	 * Filters model change events by the option name it was built with.
    	 */
    	private class ToleranceLineListener implements TGF_IOptionChangeListener
        {
    		 private String iOption;
        	 public ToleranceLineListener(String aOption)
        	 {
        		 iOption = aOption;
        	 }
        	 
             @Override
             public void optionChange(TGF_TOptionChangeEvent e)
             {
                 // A match updates the whole manager, so the lockers of all rows are re-applied,
                 // not just this row's.
                 if(e.getOptionName().equals(iOption))
                 {
                 	iParameterManager.update();
                 }
             }
        }
    	
        /**
         * Solid square swatch, sSize pixels on each side, in the given colour.
         */
        private class ColorPatchIcon implements Icon
        {
        	private int sSize = 12;
        	private Color iColor;
        	
        	public ColorPatchIcon(Color aColor)
        	{
        		iColor = aColor;
        	}
        	
			/**
			 * Fills the square at the position the label supplies; no border is drawn.
			 */
			@Override
			public void paintIcon(Component aComponent, Graphics aGraphics, int aX, int aY)
			{
				aGraphics.setColor(iColor);
				aGraphics.fillRect(aX, aY, sSize, sSize);
			}

			/**
			 * Width and height both report sSize, so the label reserves exactly a 12-by-12 area.
			 */
			@Override
			public int getIconWidth()
			{
				return sSize;
			}

			@Override
			public int getIconHeight()
			{
				return sSize;
			}
        }
    }
}
