package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * A 3D-based set of radio buttons.
 * 
 */
public class TGC_T3DRadioGroup extends JPanel implements BG_IFreeable
{
	// Attributes:
	protected TGF_IOptions iModel;
	/**
	 * iValues, iCaptions and iBtns are parallel: button i shows caption i and stands for value i.
	 */
	private String iOptionName;
	private JToggleButton[] iBtns;
	private Object[] iValues;
	private String[] iCaptions;
	private Publishable iPublishable;

	/**
	 * OptionName can also be the name of an AT_TAttribute
	 * @param iModel
	 * @param iOptionName
	 */
	public TGC_T3DRadioGroup(TGF_IOptions iModel, String iOptionName,
			Object[] iValues, String[] iCaptions)
	{
		// The arrays are kept by reference, not copied. iCaptions must be at least as long as
		// iValues, or the loop below throws ArrayIndexOutOfBoundsException.
		super();
		this.iModel = iModel;
		this.iValues = iValues;
		this.iCaptions = iCaptions;
		this.iOptionName = iOptionName;
		iBtns = new JToggleButton[iValues.length];
		setOpaque(false);
		// The ButtonGroup keeps the toggles mutually exclusive. No button is selected until
		// update() runs.
		ButtonGroup bg = new ButtonGroup();
		RListener theRL = new RListener();
		setLayout(new GridLayout(iBtns.length, 1, 0, 0));
		for (int i = 0; i < iBtns.length; i++)
		{
			iBtns[i] = new JToggleButton(new BG_TImageIcon(iCaptions[i]));
			iBtns[i].addActionListener(theRL);
			iBtns[i].setMargin(new Insets(2,2,2,2));
			bg.add(iBtns[i]);
			add(iBtns[i]);
		}
		iPublishable = new Publishable(this);
	}

	/**
	 * A second call does nothing. After the first call, the publishable accessors below throw
	 * NullPointerException.
	 */
	public void BGFree()
	{
		if (iPublishable != null)
		{
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}
	
	// Methods to implement iPublishable
	
	/** Returns true if public parameter support is allowed for this button group. */
	public boolean getAllowPublicParameterSupport()
	{
		return iPublishable.getAllowPublicParameterSupport();
	}
	
	public String getDisplayName()
	{
		return iPublishable.getDisplayName();
	}
	
	public void setAllowPublicParameterSupport(boolean allow)
	{
		iPublishable.setAllowPublicParameterSupport(allow);
	}
	
	public void setDisplayName(String name)
	{
		iPublishable.setDisplayName(name);
	}
	
	// Custom methods
	
	/** Returns the associated options model. */
	public TGF_IOptions getOptionsModel()
	{
		return iModel;
	}
		
	public String getOptionName()
	{
		return iOptionName;
	}
	
	/**
	 * Disable/enable the buttons
	 * 
	 */
	public void setEnabled(boolean b)
	{
		// Overrides JPanel.setEnabled without calling super, so only the buttons change state and
		// the panel keeps its own flag.
		for (int i = 0; i < iBtns.length; i++)
		{
			iBtns[i].setEnabled(b);
		}
	}


    /**
     * Select the button matching the current option value,
     * or the first button if none matches.
     */
    public void update()
    {
        // If nothing matches, including a null option value, button 0 is selected and the model is
        // not written. A null entry in iValues throws here, and an empty iValues fails at the
        // selection below.
        Object aValue = iModel.getOption(iOptionName);
        int sIndex = 0;
        for (int i = 0; i < iValues.length; i++)
        {
            if (iValues[i].equals(aValue))
            {
                sIndex = i;
                break;
            }
        }
        // setSelected fires no action event, so RListener does not run and the model stays
        // unchanged.
        iBtns[sIndex].setSelected(true);
    }

    /**
	 * Implementation of the interface ActionListener.
	 * Update the model when a radio button is pressed
	 */
	private class RListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			int sIdx = 0;
			for (int i = 0; i < iBtns.length; i++)
			{
				if (iBtns[i].isSelected())
				{
					sIdx = i;
					break;
				}
			}				
			iModel.setOption(iOptionName, iValues[sIdx]);
		}
	}
	
	public void putClientProperties(Object key, Object aValue)
	{
		for(int i = 0; i < iBtns.length; i++)
		{
			iBtns[i].putClientProperty(key, aValue);	
		}
	}
	
	/**
	 * Create a new instance of the variable that must be shown in 
	 * a dialog. All values that have to be set explicitly in the sub-class
	 * must be copied from the current instance into the new instance.
	 * @param options The options used to store the information of
	 * the variable that is shown in the editor
	 * @param optionName The name of the option used to store the information of 
	 * the variable that is shown in the editor
	 */
	protected TGC_T3DRadioGroup createEditorComponent(TGF_IOptions options, String optionName)
	{
		// Exact class test: a subclass that does not override this fails at once instead of
		// getting a plain group without its own state.
		if (getClass().equals(TGC_T3DRadioGroup.class))
		{
			return new TGC_T3DRadioGroup(options, optionName, iValues, iCaptions);
		}
		else
		{
			throw new RuntimeException("Wrong editor component for "
					+ getClass().getSimpleName()
					+ ". Please override createEditorComponent() for "
					+ getClass().getSimpleName());
		}
	}
	
	private static class Publishable extends TGFS_TAbstractPublishable
	{
		public Publishable(TGC_T3DRadioGroup comp)
		{
			super(comp);
		}
			
		/**
		 * Return a simple type of the first possible parameter found.
		 * If none is found, return null;
		 */
		protected AT_ITypeInfo createTypeInfo() 
		{
			Object[] values =  ((TGC_T3DRadioGroup) getComponent()).iValues;
			// The first value with a recognised type sets the type for the whole group.
			for (Object obj : values) 
			{
				AT_TSimpleType.Type type = AT_TSimpleType.determineParameterType(obj);
				if (type != null) 
					return new AT_TSimpleType(type);
			}
			
			return null;
		}
		
		private void addML(Component aComponent, MouseListener aListener)
		{
			aComponent.addMouseListener(aListener);			
			if (aComponent instanceof JComponent)
			{
				Component[] someComponents = ((JComponent) aComponent).getComponents(); 
				for (Component sComp : someComponents)
				{
					addML(sComp, aListener);
				}
			}
		}
		
		private void removeML(Component aComponent, MouseListener aListener)
		{
			aComponent.removeMouseListener(aListener);
			if (aComponent instanceof JComponent)
			{
				Component[] someComponents = ((JComponent) aComponent).getComponents(); 
				for (Component sComp : someComponents)
				{
					removeML(sComp, aListener);
				}
			}		
		}
		
		/**
		 * After super's registration, the listener is also added to each button and all nested
		 * children, so a click on any part reaches it. Removal below undoes this in reverse order.
		 */
		protected void addPublicParameterMouseListener(MouseListener aListener)
		{
			super.addPublicParameterMouseListener(aListener);
			
			Component[] someComponents = getComponent().getComponents(); 
			for (Component sComp : someComponents)
			{
				addML(sComp, aListener);
			}
		}
		
		protected void removePublicParameterMouseListener(MouseListener aListener)
		{
			Component[] someComponents = getComponent().getComponents(); 
			for (Component sComp : someComponents)
			{
				removeML(sComp, aListener);
			}	
			super.removePublicParameterMouseListener(aListener);
		}
		
		
		/** 
		 * Custom methods
		 */
		
		public String getOptionName()
		{
			return ((TGC_T3DRadioGroup) getComponent()).getOptionName();
		}	
		
		private TGF_IOptions getOptionsModel()
		{
			return ((TGC_T3DRadioGroup) getComponent()).getOptionsModel();
		}
		
		/** Needed for TGFS_TAbstractPublishable */
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			TGC_T3DRadioGroup comp = (TGC_T3DRadioGroup) getComponent();
			return comp.getOptionsModel() == null ? null : comp.getOptionsModel().getPublicParametersModel();
		}
		
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			TGC_T3DRadioGroup comp = (TGC_T3DRadioGroup) getComponent();
			
			// The editor works on a separate simple options model seeded with the current value,
			// so choices made in it do not change the live model.
			TGF_IOptions options = new TGF_TSimpleOptionsModel();
			options.setOption(getOptionName(), getOptionsModel().getOption(getOptionName()));
			
			TGC_T3DRadioGroup radioGroup = comp.createEditorComponent(options, getOptionName());
			// The layout is copied so the editor arranges the buttons the same way, and update()
			// selects the seeded value.
			radioGroup.setLayout(comp.getLayout());
			radioGroup.update();
			return new Editor(radioGroup);
		}
	}
	
	private static class Editor extends TGFS_TAbstractPublishableEditor 
	{
		   public Editor(TGC_T3DRadioGroup aComponent) 
		   {
				super(aComponent);
		   }

		   protected Object launch() 
		   {
			   TGC_T3DRadioGroup aComponent = (TGC_T3DRadioGroup) getEditorComponent();
			   return aComponent.getOptionsModel().getOption(aComponent.getOptionName());
		   }

		   /**
		    * Refresh after writing so the selected button matches the new value.
		    */
		   protected void update(Object aValue) 
		   {
			   TGC_T3DRadioGroup aComponent = (TGC_T3DRadioGroup) getEditorComponent();
			   aComponent.getOptionsModel().setOption(aComponent.getOptionName(), aValue);
			   aComponent.update();
		   }
	}


 
}
