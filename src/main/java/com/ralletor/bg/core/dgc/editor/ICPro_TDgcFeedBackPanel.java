/*
 * Shows the properties of one DGC_THandle in a read-only panel: its name in bold, its minimum and
 * maximum values as percentages, the keep-zero range, the keep-hundred and use-reference flags,
 * the reference name, and a DGC_TGraph preview of the curve. The constructor builds the labels,
 * lays them out and fills them through Update. SetDgc later swaps in another handle with its
 * reference validity and refreshes the panel the same way. The open button asks the application
 * window to open the handle currently held, and it is enabled only while that handle is non-null.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

public class ICPro_TDgcFeedBackPanel extends JPanel  {

    /**
     * Every instance shares this formatter, which uses the default locale, so values get that
     * locale's separators and at most three fraction digits; for example, 12.3456 becomes "12.346"
     * under an English locale.
     */
    private static NumberFormat sNumberFormat = NumberFormat.getInstance();
    
    private DGC_THandle    iDgc = null;
    /**
     * Only SetDgc changes this flag; while it is false and the handle uses a reference, Update
     * draws the reference name in red and raises a warning.
     */
    private boolean iValidRef = true; // is the reference dgc present in the database?
    private ICPro_TApplWindow iApplParent;
    
    private JLabel         iDgcName;
    private DGC_TGraph    iCurvePreview;
    private JLabel         iMinValLab, iMinValue;
    private JLabel         iMaxValLab, iMaxValue;
    private JLabel         iKeepZeroLab, iZeroRange;
    private JLabel         iKeepHundredLab, iKeepHundred;
    private JLabel         iUseReferenceLab, iUseReference;
    private JLabel         iReferenceName;
    private JButton        iOpenDgcButton;


    //==> Construction
    //
    ICPro_TDgcFeedBackPanel(DGC_THandle dgc, ICPro_TApplWindow applParent)
    {
        // Passing no second-curve panel makes the preview show the handle as its passive curve.
        this(dgc, applParent, null);
    }
    
    ICPro_TDgcFeedBackPanel(DGC_THandle passiveDgc, ICPro_TApplWindow applParent, DGC_TSecondCurvePanel graphFeedback)
    {
        // LayoutOnContentPane replaces the GridBagLayout given here with a BorderLayout.
        super(new GridBagLayout());

        iDgc = passiveDgc;
        iApplParent = applParent;
        
        // With no handle the name shows "-"; a handle with an empty name shows
        // ICPro_TApplWindow.sNoneDgcName instead, which is the same rule Update applies later.
        String dgcname = "-";

        if (iDgc != null)
        {
            dgcname = iDgc.GetName();
            if (dgcname.equals(""))
            {
                dgcname = ICPro_TApplWindow.sNoneDgcName;
            }
        }

        iDgcName = new JLabel(dgcname);
        Font f = iDgcName.getFont();
        iDgcName.setFont(new Font(f.getFamily(), Font.BOLD, f.getSize()));

        iCurvePreview = new DGC_TGraph(graphFeedback, iApplParent);
        iCurvePreview.setPreferredSize(new Dimension(200, 200));
        iCurvePreview.setMinimumSize(new Dimension(200, 200));
        
        // With a second-curve panel, the handle becomes the preview's active curve instead of its
        // passive one.
        if (graphFeedback == null)
        {
            iCurvePreview.setPassiveDgc(iDgc);
        }
        else
        {
            iCurvePreview.setActiveDgc(iDgc);
        }
        
        iMinValLab = new JLabel(Loc.translate("dgceditor.label.MINVAL"));
        iMinValue = new JLabel("-");
        iMaxValLab = new JLabel(Loc.translate("dgceditor.label.MAXVAL"));
        iMaxValue = new JLabel("-");
        iKeepZeroLab = new JLabel(Loc.translate("dgceditor.label.KEEP0"));
        iZeroRange = new JLabel("-");
        iKeepHundredLab = new JLabel(Loc.translate("dgceditor.label.KEEP100") + ":");
        iKeepHundred = new JLabel("-");
        iUseReferenceLab = new JLabel(Loc.translate("dgceditor.label.USEREF"));
        iUseReference = new JLabel("-");
        iReferenceName = new JLabel("");

        // fix the sizes of (some of) the fields
        Dimension d = new Dimension(40, iMinValue.getPreferredSize().height);
        // The five value labels share one size that is 40 pixels wide and as tall as a "-" label,
        // so the value column keeps its width as the texts change.
        iMinValue.setPreferredSize(d);
        iMaxValue.setPreferredSize(d);
        iZeroRange.setPreferredSize(d);
        iKeepHundred.setPreferredSize(d);
        iUseReference.setPreferredSize(d);

        iOpenDgcButton = new JButton(Loc.translate("dgceditor.label.icpro.BTN_OPEN"));
        iOpenDgcButton.addActionListener(new ActionListener() {
   				public void actionPerformed(ActionEvent e) {
                    // This reads iDgc at click time, so it opens whichever handle SetDgc installed
                    // last.
                    iApplParent.OpenDgcDocument(iDgc.GetName());
   				}
   			}
        );
        // iDgc might be null at construction time.
        //
        iOpenDgcButton.setEnabled(false);
        
        LayoutOnContentPane();
        Update();
    }
    
    private void LayoutOnContentPane()
    {
    	// This gc is reused for p1, p3 and p4, so a field set for one add carries into the next
    	// unless it is reset; the preview in p3 still gets the weightx 1 and the anchor EAST left
    	// over from the open button.
    	GridBagConstraints gc = new GridBagConstraints();

        JPanel p1 = new JPanel(new GridBagLayout());
		
		gc.gridx = 0;
		gc.insets = new Insets(0,5,0,5);
		gc.anchor = GridBagConstraints.WEST;
		p1.add(new JLabel(Loc.translate("dgceditor.label.icpro.PREVDOTGAINNAME")), gc);
		gc.gridx++;
		gc.fill = GridBagConstraints.HORIZONTAL;
		gc.anchor = GridBagConstraints.WEST;
		p1.add(iDgcName, gc);
		gc.gridx++;
		gc.fill = GridBagConstraints.NONE;
		gc.weightx = 1;
		gc.anchor = GridBagConstraints.EAST;
		// weightx 1 gives this last column all the spare width, and anchor EAST pushes the button
		// to the right edge of the header row.
		p1.add(iOpenDgcButton, gc);

		JPanel p2 = new JPanel(new GridBagLayout());
		p2.setBorder(new EmptyBorder(5,0,5,5));
		
		// n places a label in the left column; v puts its value beside it and ends the row through
		// REMAINDER; r puts the reference name on a row of its own, indented 20 pixels; padding is
		// an empty filler that takes all leftover space.
		GridBagConstraints n = new GridBagConstraints();
		n.anchor = GridBagConstraints.WEST;
		n.insets = new Insets(0,0,10,10);
    
		GridBagConstraints v = new GridBagConstraints();
		v.gridwidth = GridBagConstraints.REMAINDER;
		v.anchor = GridBagConstraints.WEST;
		v.fill = GridBagConstraints.HORIZONTAL;
		v.insets = new Insets(0,0,10,0);

		GridBagConstraints r = new GridBagConstraints();
		r.anchor = GridBagConstraints.WEST;
		r.gridwidth = GridBagConstraints.REMAINDER;
		r.insets = new Insets(0,20,10,0);
		r.weightx = 1;

        GridBagConstraints padding = new GridBagConstraints();
		padding.gridwidth = GridBagConstraints.REMAINDER;
		padding.weightx = 1;
		padding.weighty = 1;

		p2.add(iMinValLab, n);
		p2.add(iMinValue, v);
		p2.add(iMaxValLab, n);
		p2.add(iMaxValue, v);
		p2.add(iKeepZeroLab, n);
		p2.add(iZeroRange, v);
		p2.add(iKeepHundredLab, n);
		p2.add(iKeepHundred, v);
		p2.add(iUseReferenceLab, n);
		p2.add(iUseReference, v);
		p2.add(iReferenceName, r);
        // The filler's weighty 1 absorbs the extra height, which keeps the property rows packed at
        // the top of p2.
        p2.add(new JPanel(), padding);		

        JPanel p3 = new JPanel(new GridBagLayout());
		gc.gridx = 0;
		gc.gridy = 0;
		gc.gridwidth = 1;
		gc.fill = GridBagConstraints.BOTH;
		gc.insets = new Insets(0,0,0,0);
		p3.add(iCurvePreview, gc);

        JPanel p4 = new JPanel(new GridBagLayout());
		gc.gridx = 0;
		gc.gridy = 0;
		gc.weightx = 1;
		gc.weighty = 1;
		gc.fill = GridBagConstraints.BOTH;
		gc.insets = new Insets(20,0,10,10);
		gc.anchor = GridBagConstraints.NORTHWEST;
		p4.add(p2, gc);
		gc.gridx++;
		// The separator and preview columns keep weightx 0, so all extra width goes to the
		// property column p2.
		gc.weightx = 0;
		gc.fill = GridBagConstraints.VERTICAL;
		gc.insets = new Insets(10,0,10,0);
        p4.add(new JSeparator(JSeparator.VERTICAL), gc);
		gc.gridx++;
		gc.fill = GridBagConstraints.BOTH;
		gc.insets = new Insets(0,0,0,0);
		p4.add(p3, gc);
		
		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		
        GridBagConstraints gb = new GridBagConstraints();
		gb.gridx = 0;
		gb.gridy = 0;
		gb.weightx = 1;
		gb.gridwidth = 1;
		gb.insets = new Insets(10,5,7,7);
		gb.fill = GridBagConstraints.HORIZONTAL;
		panel.add(p1, gb);
        gb.gridy++;
		gb.insets = new Insets(0,10,0,10);
        JSeparator sep = new JSeparator();
        // Setting the minimum size to the preferred size keeps the separator from collapsing when
        // the panel is smaller than its preferred size.
        sep.setMinimumSize(sep.getPreferredSize());
        panel.add(sep, gb);
		gb.gridy++;
		gb.insets = new Insets(0,10,0,0);
		panel.add(p4, gb);
		
		// This replaces the constructor's GridBagLayout: the caption label goes north, and the
		// bevelled panel fills the centre 3 pixels below it.
		setLayout(new BorderLayout(0,3));
		
		JLabel l = new JLabel(Loc.translate("dgceditor.label.icpro.PREVDOTGAINCOMP"));
		l.setBorder(new EmptyBorder(0,1,0,0));
		add(l, BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);
    }


    /**
     * Refreshes the preview first, then copies each property of iDgc into its label; when there is
     * no handle, it resets the value labels to "-" and disables the open button.
     */
    public void Update()
    {
        iCurvePreview.Update();
        if (iDgc != null) {
            // An exception from any getter is caught and ignored, which leaves the labels set
            // before it, and the button state, as they were.
            try {
                String dgcname = iDgc.GetName();
                if (dgcname.equals("")) dgcname = ICPro_TApplWindow.sNoneDgcName; 
                iDgcName.setText(dgcname);
                // Each value gets a percent sign after formatting; for example, a minimum of 5.5
                // shows as "5.5%".
                iMinValue.setText(sNumberFormat.format(iDgc.GetMinimumValue()) + "%");
                iMaxValue.setText(sNumberFormat.format(iDgc.GetMaximumValue()) + "%");
                if (iDgc.GetKeepZero()) {
                    // The label text is the same in both branches; only the value differs, showing
                    // either the range as a percentage or the translated NO.
                    iKeepZeroLab.setText(Loc.translate("dgceditor.label.KEEP0"));
                    iZeroRange.setText(sNumberFormat.format(iDgc.GetKeepZeroRange()) + "%");
                } else {
                    iKeepZeroLab.setText(Loc.translate("dgceditor.label.KEEP0"));
                    iZeroRange.setText(Loc.translate("dgceditor.label.NO"));
                }
                if (iDgc.GetKeepHundred()) {
                    iKeepHundred.setText(Loc.translate("dgceditor.label.YES"));
                } else {
                    iKeepHundred.setText(Loc.translate("dgceditor.label.NO"));
                }
                if (iDgc.GetUseReference()) {
                    iUseReference.setText(Loc.translate("dgceditor.label.YES"));
                    
                    // The warning is raised on each Update while the reference stays invalid, not
                    // only the first time.
                    if (iValidRef)
                    {
                        iReferenceName.setForeground(SystemColor.controlText);
                        iReferenceName.setText(iDgc.GetReferenceName());
                    }
                    else
                    {
                        String refName = iDgc.GetReferenceName();
                        iReferenceName.setForeground(new Color(228, 0, 0));
                        iReferenceName.setText(refName);
                        // The message receives the reference name and the displayed dgc name,
                        // which has already been replaced by sNoneDgcName if it was empty.
                        Msg.warning(this, "dgceditor.icpro.WARNING_REFDGCNOTFOUND", new Object[] { refName, dgcname });
                    }
                } 
                else 
                {
                    iUseReference.setText(Loc.translate("dgceditor.label.NO"));
                    // The colour is reset because an earlier invalid reference may have left the
                    // label red.
                    iReferenceName.setForeground(SystemColor.controlText);
                    iReferenceName.setText("");
                }

                iOpenDgcButton.setEnabled(true);
            }
            catch (Exception e)
            {
            }
        }
        else
        {
                iDgcName.setText("-");
                iMinValue.setText("-");
                iMaxValue.setText("-");
                iZeroRange.setText("-");
                iKeepHundred.setText("-");
                iUseReference.setText("-");
             	iReferenceName.setText("");
     	        iOpenDgcButton.setEnabled(false);
        }
    }
    
    /**
     * Always hands the handle to the preview as its passive curve, even when the panel was built
     * with a second-curve panel; the button is enabled before Update runs, and Update disables it
     * again if dgc is null.
     */
    public void SetDgc(DGC_THandle dgc, boolean validReference)
    {
    	iDgc = dgc;
		iValidRef = validReference;
		
		iCurvePreview.setPassiveDgc(iDgc);
        iOpenDgcButton.setEnabled(true);
        Update();
    }

}
