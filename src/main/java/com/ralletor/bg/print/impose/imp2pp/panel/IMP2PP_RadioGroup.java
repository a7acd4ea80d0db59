/*
 * Shows one option of a TGF_IOptions model as a titled column of radio buttons, each paired with a
 * text label, an icon label, or both, and writes the chosen value back to the model. update
 * selects the button whose value equals the option. Button actions and left clicks on a label both
 * store the iValues entry at the selected index. Other mouse events on a label are forwarded to
 * the matching button's mouse listeners. aValues, aTexts and aIcons are matched by index, so there
 * must be at least as many texts and icons as values.
 */
package com.ralletor.bg.print.impose.imp2pp.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TGroup;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.reflect.Method;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

/**
 * This class is a control component (a group of radio button components) represents list of options for selection (radio button list).
 *
 */
class IMP2PP_RadioGroup extends BG_TGroup
{
	private static final long serialVersionUID = -2972881441547880482L;

	/*
    *********************** Attributes *****************************
    */
    
	/**
	 * Radio buttons component
	 */
	private JRadioButton[] iBtns;
	/**
	 * Radio buttons values
	 */
	private Object[]       iValues;
	/**
	 * Radio buttons option name
	 */
	private String         iOptionName;
	/**
	 * Model object
	 */
	private TGF_IOptions   iModel;

    /*
    *********************** Public Methods *****************************
    */

	/**
	 * Creates an instance of an object
	 * @param aModel Model to init the radio buttons
	 * @param aOptionName Radio buttons option name
	 * @param aValues Radio buttons values
	 * @param aTexts Radio buttons text
	 * @param aIcons Radio buttons icon
	 * @param aTitle Radio buttons Frame title
	 */
    public IMP2PP_RadioGroup(TGF_IOptions aModel,String aOptionName,Object[] aValues,String[] aTexts,Icon[] aIcons,
                       String aTitle)
    {
    	super(aTitle);
    	
    	iModel = aModel;
    	Build(aOptionName,aValues,aTexts,aIcons);   
    }
    
	/**
	 * Updates the radio buttons component
	 */
    public void update()
    {
        // If the model is null or no value matches, the first button is selected, so the value
        // array must not be empty.
        Object  lVal = null;
        int     lIdx = 0;

        if (iModel != null)
        	lVal = iModel.getOption(iOptionName);

        // Values are compared with equals; e.g. values {"A","B"} with option "B" select index 1.
        for (int i = 0;i < iValues.length;i++)  
        	if (iValues[i].equals(lVal))
        	{
        		lIdx = i;
        		break;
        	}

        	iBtns[lIdx].setSelected(true);
    }
    
    /**
     * Enables/Disables this group of components.
     */      
    public void setEnabled(boolean aValue)
    {
        super.setEnabled(aValue);
        
        // The enabled state is passed on to each button as well as to the group.
        for (int i = 0;i < iBtns.length;i++)
            iBtns[i].setEnabled(aValue);
    }
    
    /*
    *********************** Private Methods *****************************
    */

    private void Build(String aOptionName,Object[] aValues,String[] aTexts,Icon[] aIcons)
    {
    	iOptionName = aOptionName;
    	iValues     = aValues;
    	
    	iBtns = new JRadioButton[aValues.length];

    	ButtonGroup lGrp = new ButtonGroup();
    	RListener   lL   = new RListener();

    	setLayout(new GridBagLayout());
    	GridBagConstraints lConstr = new GridBagConstraints();

    	lConstr.anchor = GridBagConstraints.NORTHWEST;
    	lConstr.fill   = GridBagConstraints.VERTICAL;
    	lConstr.gridx  = 0;
    	lConstr.gridy  = 0;

    	JLabel[] lLabels = new JLabel[iBtns.length];
        int      lMaxIL=0;
        int      lILH;

        // Init. the labels and establish max icon height for the text labels
    	for (int i = 0;i < iBtns.length;i++)
    	{
            // Texts are translated through Loc, and only labels that carry an icon raise lMaxIL.
            lILH = 0;
    		if (aTexts[i] != null && aIcons[i] != null)
            {
                lLabels[i] = new JLabel(Loc.translate(aTexts[i]),aIcons[i],SwingConstants.LEFT);
                lILH = aIcons[i].getIconHeight();
            }
    		else
    			if (aTexts[i] != null)
    				lLabels[i] = new JLabel(Loc.translate(aTexts[i]));
    			else if (aIcons[i] != null)
                {
    				lLabels[i] = new JLabel(aIcons[i]);
                    lILH = aIcons[i].getIconHeight();
                }
    			else
    				lLabels[i] = new JLabel();
            lMaxIL = Math.max(lMaxIL,lILH);
    	}
    	
    	for (int i = 0;i < iBtns.length;i++)
    	{
    		iBtns[i] = new JRadioButton();
    		iBtns[i].addActionListener(lL);
    		lLabels[i].setLabelFor(iBtns[i]);
    		lLabels[i].addMouseListener(new LabelMListener(i));
    		lGrp.add(iBtns[i]);
    		
    		// Row i holds the button in column 0 and its label in column 1.
    		lConstr.anchor = GridBagConstraints.CENTER;
    		lConstr.gridx  = 0;
    		lConstr.gridy  = i;
            // ipady pads each row toward the tallest icon: with icons of 16 and 24 pixels lMaxIL
            // is 24, so a 16-pixel icon row gets 8 and a text-only row gets 12; the same ipady
            // stays set for the label added next.
            if (lLabels[i].getIcon() != null)
                lConstr.ipady  = lMaxIL - lLabels[i].getIcon().getIconHeight();
            else
                lConstr.ipady  = lMaxIL/2;
    		this.add(iBtns[i],lConstr);

    		lConstr.anchor = GridBagConstraints.WEST;
    		lConstr.gridx  = 1;
    		this.add(lLabels[i],lConstr);
    	}
    	
    	// This filler panel has weightx 1.0 and is the only component given horizontal weight, so
    	// spare width goes to column 1.
    	lConstr.gridx   = 1;
    	lConstr.gridy   = 0;
    	lConstr.fill    = GridBagConstraints.HORIZONTAL;
    	lConstr.weightx = 1.0;
    	this.add(new JPanel(),lConstr);
    }

    /**
     * Returns the index of the first selected button, or 0 when none is selected.
     */
    private int getSelectedBtnIndex()
    {
    	int Res = 0;
    	
    	for (int i = 0;i < iBtns.length;i++)
    	{
    		if (iBtns[i].isSelected())
    		{
    			Res = i;
    			break;
    		}
    	}
    	
    	return Res;
    }
    
    private void setBtnOption(int aIndex)
    {
    	// Does nothing without a model; otherwise stores the value at aIndex under the option
    	// name.
    	if (iModel != null)
    		iModel.setOption(iOptionName,iValues[aIndex]);
    }
    
    /**
     * Action listener for the radio buttons.
     *
     */
    private class RListener implements ActionListener
    {

    	/*
         * (non-Javadoc)
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        public void actionPerformed(ActionEvent aEvent)
        {
            // The ButtonGroup allows only one selected button, so after an action the selected
            // index is the one that was chosen.
            setBtnOption(getSelectedBtnIndex());            
        }
    }

    /**
     * The class for a label listener.
     *
     */
    private class LabelMListener extends MouseAdapter
    {
    	/**
    	 * Label index
    	 */
    	private int iLabelIndex;
    	
    	/**
    	 * Creates an instance of an object
    	 * @param aLabelIndex Label index
    	 */
    	public LabelMListener(int aLabelIndex)
    	{
    		super();
    		iLabelIndex = aLabelIndex;
    	}

    	public void mouseEntered(MouseEvent aEvent)
        {
            super.mouseEntered(aEvent);
            // Exceptions from the reflective forwarding are printed and not rethrown, here and in
            // the other handlers.
            try
            {
                redirectLabelMEventToBtn("mouseEntered",aEvent);
            }
            catch (Exception aEx)
            {
                aEx.printStackTrace();
            }
        }
        public void mouseExited(MouseEvent aEvent)
        {
            super.mouseExited(aEvent);
            try
            {
                redirectLabelMEventToBtn("mouseExited",aEvent);
            }
            catch (Exception aEx)
            {
                aEx.printStackTrace();
            }
        }
        public void mousePressed(MouseEvent aEvent)
        {
            super.mousePressed(aEvent);
            try
            {
                redirectLabelMEventToBtn("mousePressed",aEvent);
            }
            catch (Exception aEx)
            {
                aEx.printStackTrace();
            }
        }
        public void mouseReleased(MouseEvent aEvent)
        {
            super.mouseReleased(aEvent);
            try
            {
                redirectLabelMEventToBtn("mouseReleased",aEvent);
            }
            catch (Exception aEx)
            {
                aEx.printStackTrace();
            }
        }

        public void mouseClicked(MouseEvent aEvent)
        {
        	super.mouseClicked(aEvent);
        	// setSelected does not fire an ActionEvent, so the option is written here directly,
        	// and only the left button changes the selection.
        	if (aEvent.getButton() == MouseEvent.BUTTON1)
        	{
        		iBtns[getILabelIndex()].setSelected(true);
        		setBtnOption(getILabelIndex());
        	}
        }
        
        /**
         * Returns the value of the label index
         * @return label index
         */
        public int getILabelIndex()
		{
			return iLabelIndex;
		}

        // Forwards a label mouse event to the mouse listeners of the matching radio button
        private void redirectLabelMEventToBtn(String aMethodName,MouseEvent aEvent) 
        throws Exception
        {
            MouseListener[] lLs = iBtns[getILabelIndex()].getMouseListeners();
            for (int i = 0;i < lLs.length;i++)
            {
                Method lM = lLs[i].getClass().getMethod(aMethodName,new Class[] {MouseEvent.class});
                MouseEvent lMvnt = new MouseEvent(iBtns[getILabelIndex()],aEvent.getID(),
                                                  aEvent.getWhen(),aEvent.getModifiers(),
                                                  1,1,
                                                  aEvent.getClickCount(),aEvent.isPopupTrigger());
                lM.invoke(lLs[i],new Object[] {lMvnt});
            }
        }
    }
}
