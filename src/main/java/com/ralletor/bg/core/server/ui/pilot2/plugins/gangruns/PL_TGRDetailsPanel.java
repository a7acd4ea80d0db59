/*
 * Shows the details of one selected gang-run job as labelled values beside a page preview. The
 * constructor calls build, and building InfoPanel assigns every value label and the preview panel,
 * so setSelectedJob depends on that having run. setSelectedJob fills or clears the labels, shows
 * or hides the scroll pane, and restarts the preview only when a different job is chosen. Except
 * on macOS a title bar sits on top with a button driven by the action passed in.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TScrollPane;
import com.ralletor.bg.core.server.ui.general.BG_TScrollablePanel;
import com.ralletor.bg.core.server.ui.general.BG_TSoftLabel;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTheme;
import com.ralletor.bg.core.server.ui.general.BG_TURILabel;
import com.dorviza.server.snd.clt.SD_TJob;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.text.DateFormat;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class PL_TGRDetailsPanel extends JPanel
{
    /**
     * Panel date format used for both the submit and due dates.
     */
    private DateFormat iDateFormat;
    
    /**
     * Job from the last setSelectedJob call, possibly null; compared with equals to decide whether
     * the preview must reload.
     */
    private SD_TJob iSelectedJob;
    
    /**
     * Drives the title bar button; its text is hidden and a close icon shown instead.
     */
    private Action iDetailsAction;
    
    /**
     * Holds all details; hidden while no job is selected, so only the title bar shows.
     */
    private BG_TScrollPane iScrollableDetailsPanel;
    private BG_TLabel iFileName;
    private BG_TURILabel iFilePath;
    private BG_TLabel iCustomerId;
    private BG_TLabel iSubmitDate;
    private BG_TLabel iDueDate;
    private BG_TLabel iSubstrateQueue;
    private BG_TLabel iSubstrateSize;
    private BG_TLabel iBackSide;
    private BG_TLabel iState;
    
    /**
     * Created while building InfoPanel; setSelectedJob cancels and restarts its background load.
     */
    private PL_TGRFilePreviewPanel iPreviewPanel;
    
    /**
     * build must run here, since the label fields stay null until InfoPanel is constructed.
     */
    public PL_TGRDetailsPanel(Action pDetailsAction)
    {
    	iDateFormat = BG_TDateFormats.getPanelInstance();
        iDetailsAction = pDetailsAction;
        build();
    }

    public void setSelectedJob(SD_TJob pJob)
    {
        if (pJob != null)
        {
            String tFileName = pJob.getFileName();
            // The page suffix is added only when both numbers are positive: page 2 of 5 gives the
            // file name, " (", the "gangruns.details.pagexofx" text with 2 and 5, then ")". A zero
            // page number or count leaves the plain name.
            if (pJob.getPageNr().shortValue() > 0 && pJob.getPageCount().shortValue() > 0)
            {
                tFileName += " (" + Loc.translate("gangruns.details.pagexofx", pJob.getPageNr(), pJob.getPageCount()) + ")";
            }
            
            iFileName.setText(tFileName);
            // toString2 gives the shown text and toString the link target; both are null when the
            // job has no folder.
            iFilePath.setText(pJob.getFolder() != null ? pJob.getFolder().toString2() : null);
            iFilePath.setURI(pJob.getFolder() != null ? pJob.getFolder().toString() : null);
            iCustomerId.setText(pJob.getCustomerId());
            // Missing dates give null text rather than being passed to the formatter.
            iSubmitDate.setText(pJob.getSubmitDate() != null ? iDateFormat.format(pJob.getSubmitDate()) : null);
            iDueDate.setText(pJob.getDueDate() != null ? iDateFormat.format(pJob.getDueDate()) : null);
            iSubstrateQueue.setText(pJob.getSubstrate());
            iSubstrateSize.setText(pJob.getSubstrateSize());

            // Refreshing the same job updates its text without restarting the preview fetch; the
            // first non-null job always differs because iSelectedJob starts null.
            if (!pJob.equals(iSelectedJob))
            {
            	try
                {
					// Cancelling first stops any load still running for the previous job and shows
					// the placeholder until the new icon arrives.
					iPreviewPanel.cancel();
	                // The preview URL uses the bare file name, without the page suffix shown in
	                // the label.
	                BG_TURL tFileURL = new BG_TURL(pJob.getFolder(), pJob.getFileName());
	                iPreviewPanel.updatePreviewIcon(tFileURL, pJob.getPageNr().shortValue());
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            iBackSide.setText(PL_TGRUtils.getBackSideSetting(pJob));
            // Rejection outranks forced out, which outranks on hold; see getStateText.
            iState.setText(getStateText(pJob));

            iScrollableDetailsPanel.setVisible(true);
        }
        else
        {
            // A null job clears every value, stops the preview and hides the details.
            iFileName.setText(null);
            iFilePath.setText(null);
            iFilePath.setURI(null);
            iCustomerId.setText(null);
            iSubmitDate.setText(null);
            iDueDate.setText(null);
            iSubstrateQueue.setText(null);
            iSubstrateSize.setText(null);
            iPreviewPanel.cancel();
            iBackSide.setText(null);
            iState.setText(null);
            
            iScrollableDetailsPanel.setVisible(false);
        }
        
        // Stored last so the equals check above still compares against the previous job.
        iSelectedJob = pJob;
    }
    
    private void build()
    {
        // Create the panel that holds the details.
        BG_TScrollablePanel tDetailsWrapper = new BG_TScrollablePanel();
        tDetailsWrapper.setBackground(UIManager.getColor("Table.background"));
        tDetailsWrapper.setBorder(new EmptyBorder(0, 0, 0, 0));
        tDetailsWrapper.setLayout(new BorderLayout());
        // NORTH keeps the info panel at its preferred height rather than stretching it to the
        // viewport.
        tDetailsWrapper.add(new InfoPanel(), BorderLayout.NORTH);
        
        // Create the scroll pane that holds the details.
        iScrollableDetailsPanel = new BG_TScrollPane(tDetailsWrapper);
        // Only vertical scrolling is offered.
        iScrollableDetailsPanel.setHorizontalScrollBarPolicy(BG_TScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        iScrollableDetailsPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
        iScrollableDetailsPanel.setVisible(false);

        // Build the main panel.
        setBackground(UIManager.getColor("Table.background"));
        setBorder(new EmptyBorder(0, 0, 0, 0));
        setLayout(new BorderLayout());
        
        // On macOS the title bar with its close button is left out.
        if (!BG_TSystem.MAC_OS_X)
        {
        	add(new TitlePanel(), BorderLayout.NORTH);
        }

        add(iScrollableDetailsPanel, BorderLayout.CENTER);
    }

    /**
     * A job that is both rejected and on hold reads as rejected; the reason is appended as "
     * (reason)" only when it is non-empty.
     */
    private static String getStateText(SD_TJob pJob)
    {
        if (pJob.isRejected())
        {
        	String tState = Loc.translate("gangruns.job.state.rejected");
        	String tRejectedReason = pJob.getRejectedReason();
        	
        	if (tRejectedReason != null && !tRejectedReason.isEmpty())
        	{
        		tState += " (" + tRejectedReason + ")";
        	}
        	
        	return tState;
        }
        else if (pJob.isForceOut())
        {
            return Loc.translate("gangruns.job.state.forcedout");
        }
        else if (pJob.isOnHold())
        {
            return Loc.translate("gangruns.job.state.onhold");
        }
        else
        {
            return Loc.translate("gangruns.job.state.waiting");
        }
    }

    /**
     * Shared factories so every value label gets the same minimum width setting.
     */
    private static BG_TLabel createSmallValueLabel()
    {
    	BG_TLabel tLabel = BG_TLabel.createSmallValueLabel();
    	tLabel.setMinimumWidth(-1);
    	return tLabel;
    }

    private static BG_TURILabel createSmallURIValueLabel()
    {
    	BG_TURILabel tLabel = BG_TURILabel.createSmallURIValueLabel();
    	tLabel.setMinimumWidth(-1);
    	return tLabel;
    }
    
    /**
     * The "JComponent.sizeVariant" client property asks look and feels that support it, such as
     * the Mac one, for the small control size.
     */
    private static class NameLabel extends BG_TSoftLabel
    {
    	public NameLabel(String pText)
    	{
    		super(pText);
    		putClientProperty("JComponent.sizeVariant", "small");
    	}
    }
    
    private class TitlePanel extends JPanel
    {
	    public TitlePanel()
	    {
	        // The action gives the button its behaviour; hiding its text and clearing fill, focus
	        // paint and border leave only the close icon.
	        JButton tButton = new JButton(iDetailsAction);
	        tButton.setContentAreaFilled(false);
	        tButton.setFocusPainted(false);
	        tButton.setHideActionText(true);
	        tButton.setIcon(BG_TImageIcon.LoadImageFor("close"));
			tButton.setBorder(new EmptyBorder(0, 0, 0, 0));
	        
			// The title border and side padding are added only under the Windows 7 look and feel.
			if (BG_TSystem.useWindows7LookAndFeel())
			{
				setBorder(new CompoundBorder(BG_TTheme.createTitleBorder(), new EmptyBorder(0, 5, 0, 5)));
			}
			
	        // Glue between the title and the button pushes the button to the far edge.
	        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
	        add(new JLabel(Loc.translate("gangruns.details.title")));
	        add(Box.createHorizontalGlue());
	        add(tButton);
	    }
    }

    /**
     * Building this panel also assigns the outer label fields and iPreviewPanel as a side effect.
     */
    private class InfoPanel extends JPanel
    {
	    public InfoPanel()
	    {
	    	JPanel tInfoPanel = new JPanel(new GridBagLayout());
	    	tInfoPanel.setOpaque(false);
	        
	        iFileName = PL_TGRDetailsPanel.createSmallValueLabel();
	        iFilePath = PL_TGRDetailsPanel.createSmallURIValueLabel();
	        iCustomerId = PL_TGRDetailsPanel.createSmallValueLabel();
	        iSubmitDate = PL_TGRDetailsPanel.createSmallValueLabel();
	        iDueDate = PL_TGRDetailsPanel.createSmallValueLabel();
	        iSubstrateQueue = PL_TGRDetailsPanel.createSmallValueLabel();
	        iSubstrateSize = PL_TGRDetailsPanel.createSmallValueLabel();
	        iBackSide = PL_TGRDetailsPanel.createSmallValueLabel();
	        iState = PL_TGRDetailsPanel.createSmallValueLabel();

	        // Name labels sit right-aligned in the first column; each field uses gridwidth
	        // REMAINDER, so it ends its row and the next name label starts a new one.
	        GridBagConstraints tLabelConstraints = new GridBagConstraints();
	        tLabelConstraints.anchor = GridBagConstraints.LINE_END;
	        tLabelConstraints.insets.bottom = 5;

	        GridBagConstraints tFieldConstraints = new GridBagConstraints();
	        tFieldConstraints.anchor = GridBagConstraints.LINE_START;
	        tFieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
	        tFieldConstraints.insets.bottom = 5;
	        tFieldConstraints.insets.left = 5;
	        // weightx 1 gives spare width to the field column, while fill NONE keeps each field at
	        // its preferred width.
	        tFieldConstraints.weightx = 1;
	        tFieldConstraints.fill = GridBagConstraints.NONE;
	        
	        GridBagConstraints tMultilineFieldConstraints = new GridBagConstraints();
	        tMultilineFieldConstraints.anchor = GridBagConstraints.LINE_START;
	        tMultilineFieldConstraints.gridwidth = GridBagConstraints.REMAINDER;
	        tMultilineFieldConstraints.weightx = 1;
	        tMultilineFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
	        
	        // The colon is translated once and appended to every name.
	        String tColon = Loc.translate("applications.colon");

	        tInfoPanel.add(new NameLabel(Loc.translate("gangruns.job.filename") + tColon), tLabelConstraints);
	        tInfoPanel.add(iFileName, tFieldConstraints);
	        
	        tInfoPanel.add(new NameLabel(Loc.translate("gangruns.job.filepath") + tColon), tLabelConstraints);
	        tInfoPanel.add(iFilePath,tFieldConstraints);
	        
	        tInfoPanel.add(new NameLabel(Loc.translate("gangruns.job.customerid") + tColon), tLabelConstraints);
	        tInfoPanel.add(iCustomerId, tFieldConstraints);
	        
	        tInfoPanel.add(new NameLabel(Loc.translate("gangruns.job.submitdate") + tColon), tLabelConstraints);
	        tInfoPanel.add(iSubmitDate, tFieldConstraints);
	        
	        tInfoPanel.add(new NameLabel(Loc.translate("gangruns.job.duedate") + tColon), tLabelConstraints);
	        tInfoPanel.add(iDueDate, tFieldConstraints);

	        tInfoPanel.add(new NameLabel(Loc.translate("gangruns.job.substratequeue") + tColon), tLabelConstraints);
	        tInfoPanel.add(iSubstrateQueue, tFieldConstraints);
	        
	        tInfoPanel.add(new NameLabel(Loc.translate("gangruns.job.substratesize") + tColon), tLabelConstraints);
	        tInfoPanel.add(iSubstrateSize, tFieldConstraints);
	        
	        tInfoPanel.add(new NameLabel(Loc.translate("gangruns.details.backside") + tColon), tLabelConstraints);
	        tInfoPanel.add(iBackSide, tFieldConstraints);
	        
	        tInfoPanel.add(new NameLabel(Loc.translate("gangruns.details.state") + tColon), tLabelConstraints);
	        tInfoPanel.add(iState, tFieldConstraints);
	        
	        JPanel tInfoPanelWrapper = new JPanel(new BorderLayout());
	        tInfoPanelWrapper.setOpaque(false);
	        // NORTH keeps the grid at the top instead of centring it vertically.
	        tInfoPanelWrapper.add(tInfoPanel, BorderLayout.NORTH);

	        iPreviewPanel = new PL_TGRFilePreviewPanel();
	        // The empty border outside the preview's own line border adds space on its left and
	        // below.
	        iPreviewPanel.setBorder(new CompoundBorder(new EmptyBorder(0, 5, 5, 0), iPreviewPanel.getBorder()));
	        
	        JPanel tPreviewPanelWrapper = new JPanel(new BorderLayout());
	        tPreviewPanelWrapper.setOpaque(false);
	        tPreviewPanelWrapper.add(iPreviewPanel, BorderLayout.NORTH);

	        // Add everything to the info panel.
	        setBackground(UIManager.getColor("Table.background"));
	        setBorder(new EmptyBorder(5, 5, 0, 5));
	        setLayout(new BorderLayout());
	        
	        add(tInfoPanelWrapper, BorderLayout.CENTER);
	        // LINE_END puts the preview after the text in reading order, on the right for
	        // left-to-right locales.
	        add(tPreviewPanelWrapper, BorderLayout.LINE_END);
	    }
    }
}
