package com.ralletor.bg.core.server.ui.pilot2.utl;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.awt.Color;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Main Preview for the Pilot2.<br>
 * This panel holds the previewpane and the corresponding button to interact<br>
 * with the pane.<br>
 */
public class PL_TPreviewPanel extends JPanel
{
	/**
	 * The real preview
	 */
	private PL_TPreviewPane mPreviewPane;
	
	
	/**
	 * Create the preview panel.
	 */
	public PL_TPreviewPanel()
	{
		super();
		
		setBorder(new CompoundBorder(new LineBorder(Color.white),new EmptyBorder(5,5,5,5)));
		
		JLabel lab = new JLabel(Loc.translate("pilot2.lab.preview"));
		// All three children share alignment 0.5, so the vertical BoxLayout centers them. Mixed
		// alignments would shift them sideways.
		lab.setAlignmentX(0.5f);
		
		mPreviewPane = new PL_TPreviewPane();
		mPreviewPane.setAlignmentX(0.5f);
		
		// The button uses the pane's own select action, so it opens the same chooser and changes
		// the same preview.
		JButton selectButton = new JButton(mPreviewPane.getSelectAction());
		selectButton.setAlignmentX(0.5f);
		
		///////////////////////////
		// setup layout of panel //
		///////////////////////////
		setLayout(new BoxLayout(this,BoxLayout.PAGE_AXIS));
		add(lab);
		add(Box.createVerticalStrut(5));
		// The pane's maximum size equals its preferred size, so the BoxLayout keeps it at the
		// fixed preview size.
		add(mPreviewPane);
		add(Box.createVerticalStrut(5));
		add(selectButton);		
	}
	
	
	/**
	 * Set a new job represented by the job element.
	 * @param aJobElement The job element or null
	 */
	public void SetJob(PL_TJobElement aJobElement)
	{
		mPreviewPane.setJob(aJobElement);
	}
	
	/**
	 * @return true if the icon has been changed since the job was set.
	 */
    public boolean HasIconChanged()
    {
    	return mPreviewPane.hasIconChanged();
    }
    
    /**
     * Save the icon in the server
     * @param aJobID the job id
     */
    public void SaveIcon(String aJobID)
    {
    	mPreviewPane.saveIcon(aJobID);
    }
}
