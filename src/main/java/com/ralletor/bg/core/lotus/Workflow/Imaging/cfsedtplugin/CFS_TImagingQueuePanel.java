package com.ralletor.bg.core.lotus.Workflow.Imaging.cfsedtplugin;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * This class is a panel for queue settings. It contains a field for the name of the queue.
 */
public class CFS_TImagingQueuePanel extends JPanel
{	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Translated once when the class is initialized.
	 */
	private static final String sQueueLabel = Loc.translate("cfsimaging.label.queue") ;
	
	private BG_TTextField iQueueTF;
	private TGC_TParameterContainer iQueueContainer;
	
	/**
	 * Constructor creates the panel components and lay out them on this panel.
	 */
	public CFS_TImagingQueuePanel()
	{
		initializeComponents();
		buildOnPanel();
	}

	private void initializeComponents()
	{
		TGC_TParameterGroup lParamGroup = new TGC_TParameterGroup(false) ;
		
		iQueueTF = new BG_TTextField(20);
		
		iQueueContainer = new TGC_TParameterContainer(lParamGroup, iQueueTF, sQueueLabel, true);
	}
	
	private void buildOnPanel()
	{
		setOpaque(false) ;
		// 10 pixels of padding top and bottom, 20 pixels left and right.
		setBorder(BorderFactory.createEmptyBorder(10,20,10,20));
		
		// PAGE_AXIS stacks the container vertically.
		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.add(iQueueContainer);
	}
	
	public void setQueue(String aQueue)
	{
		iQueueTF.setText(aQueue);
	}
	
	public String getQueue()
	{
		// Returned as typed, without trimming. The caller rejects only an empty name.
		return iQueueTF.getText();
	}
}
