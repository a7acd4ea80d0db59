/*
 * Shows and edits the properties of one curve held in a PS_TModifiedCurveModel: the separation
 * name, the desired curve, an optional screen info section, an optional transition point section
 * and a lightest printable dot section. Each edit field writes its value into the model when the
 * user commits it, through updatePoint. update() reads the model back into the fields and hides
 * the expanding sections when the logic is THREE_C_K. The Adjust checkbox switches between a
 * transition point seeded from the FM screen step and a cleared one. The constructor must create
 * the components before buildOnPanel lays them out.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTransitionPoint;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TUnitFormat;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class PS_TCurvePropertiesPanel extends JPanel implements ActionListener
{
    /**
     * Prefix prepended to every localization key that getLabel and the section titles look up.
     */
    private static String sLocalizationBase = "dgceditor.prsync.setup.processcolors.curveProperties.";
    private static BG_TImageIcon kAMFMTransitionIcon = new BG_TImageIcon("IconAMFMTransition.png");
    private static BG_TImageIcon kLightestPrintableIcon = new BG_TImageIcon("IconLightestransition.png");

    private JLabel                              iColorName;
    private JLabel                              iDesiredCurveLbl;
	private JLabel                              iDesiredCurveInfo;
	
	private JLabel                              iTPToneValueLbl;
    private TransitionPointEditField			iTPToneValueEdit;
	private JLabel                              iTPPrintLbl;
    private TransitionPointEditField			iTPPrintEdit;
    
	private JCheckBox							adjustTransitionPoint;
	
	private LightestPrintableDotEditField		iLPDToneValueEdit;
	private JLabel                              iLPDPrintLbl;
	private LightestPrintableDotEditField		iLPDPrintEdit;

	/**
	 * Expanding sections gathered by buildOnPanel, so that update() can hide or show them
	 * together.
	 */
	private Vector<JComponent>  				iInvisibleComps;
	
	private PS_TModifiedCurveModel              iCurveModel;
	/**
	 * Format shared by both print fields; updatePrintUnits replaces it with the model's tone value
	 * format.
	 */
	private BG_TUnitFormat						iToneFormat;
    private static int sSizeBetweenLabelAndValue = 10;
    
    
	
	
    /**
     * The order matters: buildOnPanel adds fields that only initializeComponents creates.
     */
    public PS_TCurvePropertiesPanel(PS_TModifiedCurveModel pCurveModel) {
    	iCurveModel = pCurveModel;
    	initializeComponents();
        buildOnPanel();
        setPreferredSize(new Dimension(300,500));
        
    }
    
    
	private void initializeComponents() 
	{
		iColorName = new JLabel(iCurveModel.getSeparation());
		Font f = iColorName.getFont();
		Font bold = new Font(f.getFontName(),Font.BOLD,f.getSize());
		iColorName.setFont(bold);
		
		// The separation name is passed as an argument to the translated text, and a colon is
		// appended.
		iDesiredCurveLbl = new JLabel(Loc.translate(sLocalizationBase+"DesiredCurve",iCurveModel.getSeparation())+":");
		iDesiredCurveInfo = new JLabel(iCurveModel.getBaseTargetCurveName());
		
		
        iTPToneValueLbl = new JLabel(iCurveModel.getMetric().getMetricName()+":");
        // The transition tone value is bounded to 0..0.40 in the fraction units of the percent
        // format.
        BG_TUnitFormat percentFormat = BG_TUnitFormat.getPercentFormat();
        percentFormat.setMinimumValue(0d);
        percentFormat.setMaximumValue(0.40d);
        iTPToneValueEdit = new TransitionPointEditField(percentFormat);
        iTPToneValueEdit.setEnabled(true);

        iTPPrintLbl = new JLabel(getLabel("ToneValue")+":");

        // Two fixed decimals; the same instance also backs iLPDPrintEdit below.
        iToneFormat = BG_TUnitFormat.getPercentFormat();
        iToneFormat.setMaximumFractionDigits(2);
        iToneFormat.setMinimumFractionDigits(2);
        iTPPrintEdit = new TransitionPointEditField(iToneFormat);
        iTPPrintEdit.setEnabled(true);
        
        adjustTransitionPoint = new JCheckBox("Adjust",false);
        adjustTransitionPoint.addActionListener(this);
        adjustTransitionPoint.setOpaque(false);
        // This must run after both transition fields exist, because it writes their values.
        // JCheckBox.setSelected fires no ActionEvent, so actionPerformed is not called back here.
        updateTransitionPoint();

        
        BG_TUnitFormat lightestPercentFormat = BG_TUnitFormat.getPercentFormat();
        lightestPercentFormat.setMinimumValue(0d);
        // The lightest tone value has a tighter upper bound, 0.02, than the transition tone value.
        lightestPercentFormat.setMaximumValue(0.02d);
        iLPDToneValueEdit = new LightestPrintableDotEditField(lightestPercentFormat);
        
        iLPDPrintLbl = new JLabel(iCurveModel.getMetric().getMetricName()+":" );
        iLPDPrintEdit = new LightestPrintableDotEditField(iToneFormat);

        // This runs after both lightest dot fields are created, since it fills both.
        updateLightestPoint();
        
        // This disables every editor, including the checkbox, on top of the enabled state that
        // updateTransitionPoint already set.
        if (iCurveModel.isReadOnly()) {
        	 iTPToneValueEdit.setEnabled(false);
 	        iTPPrintEdit.setEnabled(false);
 	        iLPDToneValueEdit.setEnabled(false);
 	        iLPDPrintEdit.setEnabled(false);
 	        adjustTransitionPoint.setEnabled(false);
        }
        
	}

	private String getLabel(String pLabelAtEnd) {
		return Loc.translate(sLocalizationBase+pLabelAtEnd);
	}
	
	/**
	 * Lays out the icon in column 2 from row 0, spanning the remaining rows at the top right. The
	 * checkbox goes in row 1, the tone value label and field in row 2, the print label and field
	 * in row 3, and a filler in row 4.
	 */
	private JPanel createTransitionOptionsPanel() {
		JPanel lRetPanel = new JPanel();
    	lRetPanel.setOpaque(false);
    	lRetPanel.setLayout(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = 0;
        g.gridx = 2;
        g.anchor = GridBagConstraints.NORTHEAST;
        g.gridwidth = GridBagConstraints.REMAINDER;
        g.gridheight = GridBagConstraints.REMAINDER;
        lRetPanel.add(new JLabel(kAMFMTransitionIcon),g);
        g.gridy++;
        
        g.gridx = 0;
        g.anchor = GridBagConstraints.WEST;
        g.gridwidth = 1;
        g.gridheight = 1;
        lRetPanel.add(adjustTransitionPoint, g);
        g.gridy++;
       	g.gridx=0;
       	g.insets = new Insets(4, 4, 0, 0);
       	lRetPanel.add(iTPToneValueLbl,g);
       	g.insets = new Insets(4, sSizeBetweenLabelAndValue, 0, 0);
       	g.gridx=1;
       	lRetPanel.add(iTPToneValueEdit,g);
       	g.gridy++;
       	g.insets = new Insets(4, 4, 0, 0);
       	g.gridx=0;
       	lRetPanel.add(iTPPrintLbl,g);
       	g.insets = new Insets(4, sSizeBetweenLabelAndValue, 0, 0);
       	g.gridx=1;
       	lRetPanel.add(iTPPrintEdit,g);

        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0;
        g.gridy++;
        g.gridwidth = GridBagConstraints.REMAINDER;
        g.weightx = 1.0;
        g.weighty = 1.0;
        // The filler takes all extra weight, so the rows above stay packed at the top left.
        lRetPanel.add(new JLabel(""),g);
		return lRetPanel;
	}
	
	/**
	 * The icon sits at the top right as in the transition panel, but only the print label and
	 * field are placed, in row 1.
	 */
	private JPanel createLightestOptionsPanel() {
		JPanel lRetPanel = new JPanel();
    	lRetPanel.setOpaque(false);
    	lRetPanel.setLayout(new GridBagLayout());
        GridBagConstraints g = new GridBagConstraints();
        g.gridy = 0;
        g.gridx = 2;
        g.gridheight = GridBagConstraints.REMAINDER;
        g.gridwidth = GridBagConstraints.REMAINDER;
        g.anchor = GridBagConstraints.NORTHEAST;
        lRetPanel.add(new JLabel(kLightestPrintableIcon),g);
        g.gridx = 0;
        g.gridwidth = 1;
        g.gridheight = 1;
        g.anchor = GridBagConstraints.WEST;
       	g.insets = new Insets(4, 0, 0, 0);

       	g.insets = new Insets(4, sSizeBetweenLabelAndValue, 0, 0);
       	g.gridx=1;
       	g.gridy++;
       	g.gridx=0;
       	g.insets = new Insets(4, 0, 0, 0);
       	// This print row uses a left inset of 0, where the transition rows use 4.
       	lRetPanel.add(iLPDPrintLbl,g);
       	g.insets = new Insets(4, sSizeBetweenLabelAndValue, 0, 0);
       	g.gridx=1;
       	lRetPanel.add(iLPDPrintEdit,g);

        g.anchor = GridBagConstraints.WEST;
        g.gridx = 0;
        g.gridy++;
        g.gridwidth = GridBagConstraints.REMAINDER;
        g.weightx = 1.0;
        g.weighty = 1.0;
        lRetPanel.add(new JLabel(""),g);
		return lRetPanel;

	}
	
	private void buildOnPanel() {
		setOpaque(false);
		// The top inset of 17 is larger than the other sides, which are 10.
		setBorder(BorderFactory.createEmptyBorder(17, 10, 10, 10));
	    setLayout(new GridBagLayout());
		GridBagConstraints g = new GridBagConstraints();
		
        // One CompoundBorder instance is reused by every section: a one-pixel line plus 5 pixels
        // of padding.
        MatteBorder mb = new MatteBorder(1, 1, 1, 1, PS_MeasurementFrame.kPanelBorderColor);
        EmptyBorder eb = new EmptyBorder(5, 5, 5, 5);
        CompoundBorder innerBorder = new CompoundBorder(mb, eb);

        g.gridx = 0; 
        g.gridy = 0;
        g.anchor = GridBagConstraints.NORTHWEST;
        g.gridwidth = 1;
        g.insets = new Insets(0, 0, 8, sSizeBetweenLabelAndValue);
        JLabel c = iDesiredCurveLbl;
        add(c,g);
    
        g.gridx = 1;
        g.gridwidth = GridBagConstraints.REMAINDER;
        c = iDesiredCurveInfo;
        add(c, g);
        
        // This is created here and not in the constructor, so update() relies on buildOnPanel
        // having already run.
        iInvisibleComps = new Vector<JComponent>();

        g.insets = new Insets(8, 0, 0, 0);
        g.gridx = 0;
        g.gridwidth = GridBagConstraints.REMAINDER;
        // Each section spans the whole row and fills horizontally; g.gridy is incremented only
        // when a section is really added, so no rows are left empty.
        g.fill = GridBagConstraints.HORIZONTAL;
        // The screen info section appears only when the screen has a non-empty name.
        if (!iCurveModel.getScreenInfo().getScreenName().isEmpty()) {
            PS_TScreenInfoComponent c1 = new PS_TScreenInfoComponent(iCurveModel.getScreenInfo());
            c1.setBorder(innerBorder);
            String lExpandTitle = "<html>" + Loc.translate(sLocalizationBase+"ScreenInfo") + "</html>";
            ExpandingPanel expPanel = new ExpandingPanel(lExpandTitle, c1, true, false, false);
            g.gridy++;
            add(expPanel, g);
            iInvisibleComps.add(expPanel);
        }


        // The transition section appears only for a positive FM screen step. Its fields are still
        // created and updated when the section is absent.
        if (iCurveModel.getScreenInfo().getFMScreenStep() > 0d) {
            JPanel lTPPanel = createTransitionOptionsPanel();
            lTPPanel.setBorder(innerBorder);
            String lExpandTitle = "<html>" + getLabel("TransitionPoint") + "</html>";
            ExpandingPanel tppPanel = new ExpandingPanel(lExpandTitle, lTPPanel, true, false, false);
            g.gridy++;
            add(tppPanel, g);
            iInvisibleComps.add(tppPanel);
        }

        JPanel lLPDPanel = createLightestOptionsPanel();
        lLPDPanel.setBorder(innerBorder);
        String lExpandTitle = "<html>" + getLabel("LightestPrintableDot") + "</html>";
        ExpandingPanel lpdPanel = new ExpandingPanel(lExpandTitle, lLPDPanel, true, false, false);
        g.gridy++;
        add(lpdPanel,g);
        // The final filler row takes the extra space and pushes the sections upward.
        g.gridy++;
        g.weightx = 1.0;
        g.weighty = 1.0;
        add(new JLabel(""),g);
        iInvisibleComps.add(lpdPanel);
        
	}
	
	
	
	/**
	 * The desired curve name is always refreshed. With THREE_C_K logic, the sections are hidden
	 * and their values are left as they were. Otherwise they are shown, and the units are
	 * refreshed before the point values that they format.
	 */
	public void update() {
		iDesiredCurveInfo.setText(iCurveModel.getBaseTargetCurveName());
		if (iCurveModel.getLogic() == PSC_TLogic.THREE_C_K) {
			for (JComponent c : iInvisibleComps) {
				c.setVisible(false);
			}
		}
		else {
			for (JComponent c : iInvisibleComps) {
				c.setVisible(true);
			}
			updatePrintUnits();
			updateTransitionPoint();
			updateLightestPoint();
		}
		
	}
	
	/**
	 * The transition print field gets a clone of the model's format. The lightest print field gets
	 * the same object held in iToneFormat. For relative metrics, the clone is bounded to 0..0.40
	 * and the shared object to 0..0.30, so the 0.30 bound also applies to iToneFormat itself.
	 */
	public void updatePrintUnits() {
		iToneFormat = iCurveModel.getToneValueFormat();
		BG_TUnitFormat tpFormat = (BG_TUnitFormat) iToneFormat.clone();
		BG_TUnitFormat lpdFormat = iToneFormat;
	    if (iCurveModel.getMetric().isRelative()) {
	    	//Fixing the min and max of Relative metrics
	    	tpFormat.setMinimumValue(0d);
	    	tpFormat.setMaximumValue(0.40d);
	    	lpdFormat.setMinimumValue(0d);
	    	lpdFormat.setMaximumValue(0.30d);
	    }
	    
	    iTPPrintEdit.setFormat(tpFormat);
       	iLPDPrintEdit.setFormat(lpdFormat);
    	// The current values are rendered again in the new format; a field whose value is null
    	// keeps its text.
    	Object temp = iTPPrintEdit.getValue();
    	if(temp != null)
    		iTPPrintEdit.setText(iToneFormat.format(temp));
    	temp = iLPDPrintEdit.getValue();
    	if(temp != null)
    		iLPDPrintEdit.setText(iToneFormat.format(temp));
	}
	
	/**
	 * With two modified points, the fields show the absolute transition point, the box is ticked,
	 * and editing follows the read-only flag. Otherwise both fields are set to 0, the box is
	 * cleared, and the fields are disabled whatever the read-only flag says.
	 */
	public void updateTransitionPoint() {

		PSC_TTransitionPoint tp = iCurveModel.getTransitionPointAbs();
        if (iCurveModel.hasTwoModPoints()) {
        	iTPToneValueEdit.setValue(tp.getToneValue());
        	iTPPrintEdit.setValue(tp.getPrint());
           	adjustTransitionPoint.setSelected(true);
          	iTPToneValueEdit.setEnabled(!iCurveModel.isReadOnly());
            iTPPrintEdit.setEnabled(!iCurveModel.isReadOnly());
        }
        else {
           	iTPToneValueEdit.setValue(0d);
        	iTPPrintEdit.setValue(0d);
        	adjustTransitionPoint.setSelected(false);
        	iTPToneValueEdit.setEnabled(false);
            iTPPrintEdit.setEnabled(false);
	        
        }
	}
	
	
	/**
	 * When either transition field commits, it reads both fields and writes the pair to the model
	 * only if both hold Numbers. It then syncs the checkbox and the enabled state with the model.
	 */
	private class TransitionPointEditField extends BasicPointEditField {
        public TransitionPointEditField(BG_TUnitFormat pFormat) {
			super(pFormat);
		}

		@Override
		protected void updatePoint() {
			Object toneValueObj = iTPToneValueEdit.getValue();
    		Object printObj = iTPPrintEdit.getValue();
    		if (toneValueObj instanceof Number && printObj instanceof Number) {
    			double toneValue = ((Number)toneValueObj).doubleValue();
    			double print = ((Number)printObj).doubleValue();
    			iCurveModel.setTransitionPointAbs(toneValue, print);
    		}
    		// This state is read back from the model instead of being assumed from the write,
    		// because the model decides whether two modified points now exist.
    		if (iCurveModel.hasTwoModPoints()) {
            	adjustTransitionPoint.setSelected(true);
           	  	iTPToneValueEdit.setEnabled(!iCurveModel.isReadOnly());
                iTPPrintEdit.setEnabled(!iCurveModel.isReadOnly());
            }
            else {
            	adjustTransitionPoint.setSelected(false);
            	iTPToneValueEdit.setEnabled(false);
                iTPPrintEdit.setEnabled(false);
    	        
            }
		}
    }
	
	/**
	 * When either lightest dot field commits, it writes the pair to the model only if both values
	 * are Numbers. The transition state is left alone.
	 */
	private class LightestPrintableDotEditField extends BasicPointEditField {
		public LightestPrintableDotEditField(BG_TUnitFormat pFormat) {
			super(pFormat);
		}

		@Override
		protected void updatePoint() {
			Object lpdToneValueObj = iLPDToneValueEdit.getValue();
			Object lpdPrintObj = iLPDPrintEdit.getValue();
			if (lpdToneValueObj instanceof Number && lpdPrintObj instanceof Number) {
				double lpdToneValue = ((Number)lpdToneValueObj).doubleValue();
				double lpdPrint = ((Number)lpdPrintObj).doubleValue();
	    		iCurveModel.setLightestPrintableDot(lpdToneValue,lpdPrint);
    		}
		}
	}
	
	
	
	/**
	 * A seven-column formatted field that calls updatePoint on Enter and after each commitEdit, so
	 * a committed value can reach the model twice. Both hooks go through the subclass override.
	 */
	private class BasicPointEditField extends BG_TFormattedTextField {
		public BasicPointEditField(BG_TUnitFormat pFormat) {
			super(7, pFormat);
	        addActionListener(new ActionListener() {
	            @Override public void actionPerformed(ActionEvent e)
	            {
	            	updatePoint();
	            }
	        });
		
		}
        @Override public void commitEdit()
        {
            // The super call comes first so that getValue in updatePoint already sees the
            // committed value.
            super.commitEdit();
       		updatePoint();
    	}
        
        /**
         * It does nothing by default; subclasses supply the write to the model.
         */
        protected void updatePoint() {}
		
	}
	
	/**
	 * With two modified points, it shows the absolute lightest printable dot. Otherwise it shows
	 * the values of getTransitionPoint, which is the non-absolute getter, unlike
	 * updateTransitionPoint.
	 */
	public void updateLightestPoint() {
		PSC_TTransitionPoint lpd = iCurveModel.getLightestPrintableAbs();
		PSC_TTransitionPoint tp = iCurveModel.getTransitionPoint();
        if (iCurveModel.hasTwoModPoints()) {
        	iLPDToneValueEdit.setValue(lpd.getToneValue());
        	iLPDPrintEdit.setValue(lpd.getPrint());
        }
        else {
        	iLPDToneValueEdit.setValue(tp.getToneValue());
        	iLPDPrintEdit.setValue(tp.getPrint());	        
        }
	}
	
	/**
	 * Ticking seeds the transition point at the FM screen step. For example, with a step of 0.12,
	 * the tone value becomes 0.12 and the print value becomes getModifiedDesiredValue(0.12).
	 * Unticking sets the point to (0, 0). Either way, updateTransitionPoint then redisplays the
	 * point and the enabled state from the model.
	 */
	public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == adjustTransitionPoint) {
            if (adjustTransitionPoint.isSelected()) {
        		//Take the position of the FM screen as an initial value for the modified transition point
            	double ttAbs = iCurveModel.getScreenInfo().getFMScreenStep();
            	double ttPrint = iCurveModel.getModifiedDesiredValue(ttAbs);
            	iCurveModel.setTransitionPointAbs(ttAbs, ttPrint);
            }
            else {
            	iCurveModel.setTransitionPoint(0d, 0d);
            }
        	updateTransitionPoint();
        }
    }


	
	
}
