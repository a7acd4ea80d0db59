/*
 * Puts a template text field and its SmartNames button into a grid-bag panel and forwards the
 * field's settings to it: text, enablement, illegal characters, URL policy and placeholder. The SN
 * model holds the template names, and setTemplate replaces them. When the options model is a
 * TGF_TAbstractOptionsModel, update() reads the job id of its job folder and calls SetJID when
 * that id changes. SetJID takes the old job's parameters out of the names and merges the new job's
 * parameters in. A nested Publishable offers the panel for public-parameter support, and its
 * Editor works on a copy made by createEditorComponent over a one-option model. BGFree deactivates
 * the publishable and drops every reference.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_IInsetable;
import com.ralletor.bg.core.server.ui.general.BG_TJFRef;
import com.ralletor.bg.core.server.ui.general.BG_TTextPaneScrollPane;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TButton;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParameterPopupMenuChangeHandler;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

/// A TGC_TTemplateText is a panel wrapping a TGC_TTemplateTextField together with its SmartNames button.
///
/// The list of the SmartNames options is filled thanks to a T_TName object.
///
/// When the options model is a TGF_TAbstractOptionsModel, update() follows its job folder
/// and, if requested, merges the job parameters of that job into the T_TName.
///
/// setTemplate(String, boolean, boolean) obtains a T_TName through the TaskTemplateNames and
/// TaskUserTemplateNames entries of the CFS.
/// If includeGlobals == True, TemplateNames/global and TemplateNames/user list will be appended.
///
/// The T_TName is then used to fill the SN model.
public class TGC_TTemplateText extends JPanel implements BG_IFreeable, BG_IInsetable
{
	private TGC_TTemplateTextField		iSNField;
	private SN_TModel					iSNModel;
	private SN_TButton					iSNButton;
	private boolean						iOneLine;
	/**
	 * Set to true only by the CFS path of setTemplate(String, boolean, boolean); the other
	 * setTemplate paths clear it. While it is false, SetJID only records the job id.
	 */
	private boolean						iLoadJobParamsOnUpdate = false;
	/**
	 * Job parameters currently merged into the SN model's T_TName; SetJID removes them before it
	 * merges the next job's, and null means nothing is merged.
	 */
	private J_TJobParamWrapper[]		iCurrentJobParams = null;
	private TGF_IOptions				  iModel;

	/**
	 * Job id last passed to SetJID; update() compares the folder's id with it so that SetJID runs
	 * only when the id changes.
	 */
	private String						iJID = null;
	private TGFS_TAbstractPublishable	iPublishable;
	
	private boolean						iAllowHiddenSmartNames = false;
	
	
	public	TGC_TTemplateText( TGF_IOptions pModel, String pOptionName )
	{
		this( pModel, pOptionName, 0);
	}
	
	public	TGC_TTemplateText( TGF_IOptions pModel, String pOptionName, int rows)
	{
		this(true, pModel,pOptionName,rows);
	}
	
	public TGC_TTemplateText( boolean pOneLine, TGF_IOptions pModel, String pOptionName )
	{
		this( pOneLine, pModel, pOptionName, 0);
	}
	
	public TGC_TTemplateText( boolean pOneLine, TGF_IOptions pModel, String pOptionName, int rows)
	{
		this( pModel, pOptionName, new SN_TModel(), pOneLine );
		
		setColumns(rows);
	}
	
	public TGC_TTemplateText( TGF_IOptions pModel, String pOptionName, SN_TModel pSNModel )
	{
		this( pModel, pOptionName, pSNModel, true );
	}
	
	public TGC_TTemplateText( TGF_IOptions pModel, String pOptionName, SN_TModel pSNModel, boolean pOneLine )
	{
		super();
		
		iModel 			= pModel;
		iSNModel 		= pSNModel;

		// The button must exist before build(), because build passes it and iSNModel into the
		// field's constructor.
		iSNButton 		= new SN_TButton( iSNModel, false );
		
		this.build( pOneLine, pModel, pOptionName );
	}
	
	public void setColumns(int pColumns)
	{
		iSNField.setColumns(pColumns);
	}
	
	public void setRows(int Rows)
	{
		iSNField.setRows(Rows);
	}
	
	public TGC_TTemplateTextField getSNField()
	{
		return iSNField;
	}
	
	private	void	build( boolean pOneLine, TGF_IOptions pModel, String pOptionName )
	{
		setOpaque(false);
		
		
		// Only the field's scroll pane is added to this panel.
		iSNField		= new TGC_TTemplateTextField( pOneLine, pModel, pOptionName, iSNModel, iSNButton, false );
		
		BG_TTextPaneScrollPane lScrollPane = iSNField.GetScrollPane();
		
		this.setLayout(new GridBagLayout());
		
		GridBagConstraints lConstraints = new GridBagConstraints();
		
		lConstraints.fill		= GridBagConstraints.NONE;
		lConstraints.gridx		= 0;
		lConstraints.weightx	= 1;
		lConstraints.gridy		= 0;
		lConstraints.anchor		= GridBagConstraints.WEST;
		// Kept so that createEditorComponent builds its copy in the same line mode.
		iOneLine = pOneLine;
		
		// A multi-line field fills both directions and takes the vertical weight; a one-line field
		// stretches only horizontally.
		if(!pOneLine)
		{
			lConstraints.weighty	= 1;
			lConstraints.fill		= GridBagConstraints.BOTH;
		}
		else
		{
			lConstraints.fill		= GridBagConstraints.HORIZONTAL;
		}
		
		add( lScrollPane, lConstraints );
		
		// publishable
		iPublishable = new Publishable(this);
		// The change handler ties the publishable to the field's popup menu.
		iSNField.addPropertyChangeListener(new TGFS_TPublicParameterPopupMenuChangeHandler(iPublishable, iSNField.getPopup()));
	}
	

	/**
	 * Copies the option's current value into a fresh simple options model and delegates to the
	 * two-argument overload.
	 */
	@Deprecated
	protected TGC_TTemplateText createEditorComponent()
	{
		TGF_IOptions lOptions = new TGF_TSimpleOptionsModel();
		lOptions.setOption(iSNField.getOptionName(), iModel.getOption(iSNField.getOptionName()));
		return createEditorComponent(lOptions, iSNField.getOptionName());
	}
	
	protected TGC_TTemplateText createEditorComponent(TGF_IOptions pModel, String pOptionName)
	{
		// Compares the exact class, so a subclass that does not override this method gets a
		// RuntimeException rather than a plain TGC_TTemplateText.
		if(!getClass().equals(TGC_TTemplateText.class))
		{
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". " +
					"Please override createEditorComponent() for " + getClass().getSimpleName());
		}

		TGC_TTemplateText lTemplateText = new TGC_TTemplateText(iOneLine, pModel, pOptionName);
		// The flag is copied after setTemplate because setTemplate(T_TName) clears it; the
		// job-parameter array reference is shared with the copy.
		lTemplateText.setTemplate(iSNModel.GetTName());
		lTemplateText.iLoadJobParamsOnUpdate = iLoadJobParamsOnUpdate;
		lTemplateText.iCurrentJobParams = iCurrentJobParams;
		lTemplateText.setAllowURLPolicy(getAllowURLPolicy());
		lTemplateText.setIllegalCharacterSet(getIllegalCharacterSet());
		return lTemplateText;
	}
	
	/**
	 * @see com.ralletor.bg.core.server.ui.tgf.TGFS_IPublishable#getAllowPublicParameterSupport()
	 */
	public boolean getAllowPublicParameterSupport()
	{
		return iPublishable.getAllowPublicParameterSupport();
	}
	
	/**
	 * @see com.ralletor.bg.core.server.ui.tgf.TGFS_IPublishable#getDisplayName()
	 */
	public String getDisplayName()
	{
		return iPublishable.getDisplayName();
	}
	
	/**
	 * @see com.ralletor.bg.core.server.ui.tgf.TGFS_IPublishable#setAllowPublicParameterSupport(boolean)
	 */
	public void setAllowPublicParameterSupport(boolean pAllowPublicParameterSupport)
	{
		iPublishable.setAllowPublicParameterSupport(pAllowPublicParameterSupport);
	}
	
	/**
	 * @see com.ralletor.bg.core.server.ui.tgf.TGFS_IPublishable#setDisplayName(java.lang.String)
	 */
	public void setDisplayName(String pDisplayName)
	{
		iPublishable.setDisplayName(pDisplayName);
	}
	
	// Hidden smart names are not allowed by default
	public void setAllowHiddenSmartNames(boolean pAllowHiddenSmartNames)
	{
		iAllowHiddenSmartNames = pAllowHiddenSmartNames;
	}
	
	/// Whenever this panel is enabled or disabled, the field and button will do so as well. 
	///
	public		void		setEnabled(boolean pVal)
	{
		super.setEnabled(pVal);
		
		iSNField.setEnabled(pVal);
		iSNButton.setEnabled( pVal );
	}
	
	
	public		void		setTemplate( T_TName pName )
	{
		// Passes the hidden-smart-names flag along, so setAllowHiddenSmartNames must be called
		// before this method to take effect.
		iSNModel.SetTName( pName, iAllowHiddenSmartNames );
		
		// Names set directly are not tied to job parameters, so later job-id changes are only
		// recorded.
		iLoadJobParamsOnUpdate = false;
	}
	
	/// Builds the template names from the CFS entries and puts them into the SN model.
	@Deprecated
	public	T_TName  setTemplate( String pTemplateType, boolean pIncludeGlobal, boolean pIncludeJobParams )
	{
		// When both globals and job parameters are wanted and the model is abstract, the model's
		// own template names are used without reading the CFS, and loading job parameters is
		// turned off.
		if (pIncludeGlobal && pIncludeJobParams && (iModel instanceof TGF_TAbstractOptionsModel))
		{
			T_TName tname = ((TGF_TAbstractOptionsModel)iModel).getTemplateNames();
			iSNModel.SetTName( tname );
			iLoadJobParamsOnUpdate = false;
			return tname;
		}
		
		// For example, type "x" with pIncludeGlobal true fills in order from TaskTemplateNames/x,
		// TaskUserTemplateNames/x, TemplateNames/global and TemplateNames/user.
		T_TName tname = new T_TName();
		try
		{
			CFS_TProxy server = Finder.getConfigServer();
			
			String treeName = server.GetServerTreeName().toLowerCase();
			
			T_TCFS.FillTempl(tname, server, treeName, "TaskTemplateNames", pTemplateType, null);
			T_TCFS.FillTempl(tname, server, treeName, "TaskUserTemplateNames", pTemplateType, null);
			
			if ((pIncludeGlobal))
			{
				T_TCFS.FillTempl(tname, server, treeName, "TemplateNames", "global", null);
				T_TCFS.FillTempl(tname, server, treeName, "TemplateNames", "user", null);
			}
			
			// Reached only when every fill succeeds; on any Throwable the flag keeps its old
			// value, and whatever was filled so far still goes into the model.
			iLoadJobParamsOnUpdate = pIncludeJobParams;
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}
		
		iSNModel.SetTName( tname );
		
		return tname;
	}
	
	/// Always call this method from setter-threads (never in event threads)
	private void SetJID( String pJID )
	{
		// The id is stored even when job parameters are not loaded, so the change check in
		// update() keeps working.
		this.iJID = pJID;
		
		if (this.iLoadJobParamsOnUpdate)
		{
			boolean changed = false;
			
			T_TName tname = iSNModel.GetTName();
			
			// The previous job's parameters are removed first so they never pile up across jobs;
			// changed forces a refresh even if the new job brings none.
			if (this.iCurrentJobParams != null)
			{
				J_TProxy.UnJPFromTName(this.iCurrentJobParams, tname);
				changed = true;
			}
			
			// A null id, from a missing folder or a folder without an id, only clears the
			// parameters.
			if (this.iJID == null)
			{
				iCurrentJobParams = null;
			}
			else
			{
				try
				{
					iCurrentJobParams = Finder.getJobServer().GetJobParameters( this.iJID );
				}
				catch(Exception e)
				{
					// On failure no job parameters are merged, so the previous job's do not come
					// back.
					e.printStackTrace();
					Msg.error( this, Loc.translate( "cp.err.jobparams", e.getMessage() ) );
					iCurrentJobParams = null;
				}
			}
			
			if (this.iCurrentJobParams != null)
			{
				J_TProxy.JP2TName(this.iCurrentJobParams, tname);
				changed = true;
			}
			
			// SetTName runs only when something was removed or added.
			if (changed)
			{
				iSNModel.SetTName( tname );
			}
		}
	}
	
	public void	update()
	{
		// Only a TGF_TAbstractOptionsModel provides a job folder; other models go straight to the
		// field update.
		if( iModel instanceof TGF_TAbstractOptionsModel)
		{
			// The job folder may be missing
			BG_TJFRef jfref = ((TGF_TAbstractOptionsModel)iModel).GetJobFolder();
			String jid = null;
			
			if (jfref != null)
			{
				jid = jfref.GetJID();
			}
			
			// Cases: null then null does nothing; null then "A" calls SetJID("A"); "A" then null
			// calls SetJID(null), which clears parameters; "A" then "A" does nothing. The outer
			// null check keeps equals from being called on a null iJID.
			if (iJID == null)
			{
				if (jid != null)
				{
					SetJID(jid);
				}
			}
			// Now we know that iJID is already set
			else
			{
				if (!iJID.equals(jid))
				{
					SetJID(jid);
				}
			}
		}
		
		// Runs on every call, after any parameter merge, so the field sees the current names.
		iSNField.update();
	}
	
	public	void	update( String pVal )
	{
		iSNField.update( pVal );
	}
	
	public	void	launch()
	{
		// Editor.launch reads the option from the model right after this call.
		iSNField.Save();
	}
	
	// Same as setIllegalCharacterSet
	public void SetIllegalCharachterSet(char[] illegalChars)
	{
		iSNField.DefineIllegalCharacters(illegalChars);
	}
	
	public void setIllegalCharacterSet(char[] illegalChars)
	{
		iSNField.DefineIllegalCharacters(illegalChars);
	}
	
	public char[] getIllegalCharacterSet()
	{
		return iSNField.getIllegalCharacters();
	}
	
	public	void	AllowURLAlways(){ iSNField.AllowURLAlways(); }
	public	void	AllowURLNever (){ iSNField.AllowURLNever(); }
	
	public SN_TTextField.AllowURLPolicy getAllowURLPolicy()
	{
		return iSNField.getAllowURLPolicy();
	}

	public void setAllowURLPolicy(SN_TTextField.AllowURLPolicy allowURL)
	{
		iSNField.setAllowURLPolicy(allowURL);
	}
	
	public void setPlaceholderText(String txt)
	{
		iSNField.setPlaceholderText(txt);
	}
	public String getPlaceholderText()
	{
		return iSNField.getPlaceholderText();
	}
	public void setText(String txt)
	{
		iSNField.setText(txt);
	}
	public String getText()
	{
		return iSNField.getText();
	}
	
	public SN_TButton getButton()
	{
		return iSNButton;
	}
	
	/**
	 * Unlike setEnabled, this leaves the panel's own enabled state unchanged.
	 */
	public void enablePanel( boolean pEnable )
	{
		iSNField.setEnabled( pEnable );
		iSNButton.setEnabled( pEnable );
	}
   
	/**
	 * Reports the type as SmartText and copies public-parameter mouse listeners onto the button,
	 * so gestures on the button count too.
	 */
	private static class	Publishable extends TGFS_TAbstractPublishable
	{
		public	Publishable(TGC_TTemplateText pComponent)
		{
			super(pComponent);
		}

		protected	AT_ITypeInfo	createTypeInfo()
		{
			return new AT_TSimpleType(AT_TSimpleType.Type.SmartText);
		}
		
		protected void addPublicParameterMouseListener(MouseListener pListener)
		{
			super.addPublicParameterMouseListener(pListener);
			// Listeners are added to the button after super and removed before super, in mirror
			// order.
			getTT().iSNButton.addMouseListener(pListener);
		}
		
		protected void removePublicParameterMouseListener(MouseListener pListener)
		{
			getTT().iSNButton.removeMouseListener(pListener);
			super.removePublicParameterMouseListener(pListener);
		}
		
		private TGC_TTemplateText getTT()
		{
			return (TGC_TTemplateText)getComponent();
		}

		public String getOptionName()
		{
			TGC_TTemplateText lTemplateText = getTT();
			return lTemplateText.iSNField.getOptionName();
		}
		
		/**
		 * The editor is built on a copy holding only this option's current value, so editing works
		 * on a separate model.
		 */
		public Editor getPublishableEditor()
		{
			TGC_TTemplateText lTemplateText = getTT();
			
			TGF_IOptions lOptions = new TGF_TSimpleOptionsModel();
			lOptions.setOption(getOptionName(), lTemplateText.iModel.getOption(getOptionName()));
			lTemplateText = lTemplateText.createEditorComponent(lOptions, getOptionName());
			lTemplateText.update();
			return new Editor(lTemplateText);
		}
		
	    public  TGFS_TPublicParametersModel getPublicParametersModel()
	    {
			// Returns null once the panel's model has been cleared, for example by BGFree.
			return getTT().iModel == null ? null : getTT().iModel.getPublicParametersModel();
	    }
	}
	
	/**
	 * Works on the copy made by createEditorComponent: launch saves and returns the copy's option
	 * value, and update writes a value into the copy's model and refreshes it.
	 */
	private static class	Editor extends TGFS_TAbstractPublishableEditor
	{
		public			Editor(TGC_TTemplateText pTemplateText)
		{
			super(pTemplateText);
		}
	
	    protected Object launch()
		{
	    	TGC_TTemplateText lTTWrapper = (TGC_TTemplateText)getEditorComponent();
			lTTWrapper.launch();
			return lTTWrapper.iModel.getOption(lTTWrapper.iSNField.getOptionName());
		}
		
	    protected void update(Object pValue)
	    {
	    	TGC_TTemplateText lTTWrapper = (TGC_TTemplateText)getEditorComponent();
	    	lTTWrapper.iModel.setOption(lTTWrapper.iSNField.getOptionName(), pValue);
	    	lTTWrapper.update();
		}
	}

	@Override
	public Insets getInsetableMarginInsets() {
		// Insets and baseline come from the field's scroll pane, so layouts align this panel as
		// they would the field.
		return iSNField.getScrollPane().getInsetableMarginInsets();
	}
	
	@Override
	public int getBaseline(int width, int height) {
		return iSNField.getScrollPane().getBaseline(width, height);
	}
	
	@Override
	public BaselineResizeBehavior getBaselineResizeBehavior() {
		return iSNField.getScrollPane().getBaselineResizeBehavior();
	}

	/**
	 * The publishable is deactivated before the children are removed, and the field is freed last.
	 * Afterwards the forwarding methods would reach a null field, so the panel can no longer be
	 * used.
	 */
	public void BGFree()
	{
		if (iPublishable != null)
		{
			iPublishable.deactivate(false);
			iPublishable = null;
		}
		
		removeAll();
		iModel = null;
		iSNModel = null;
		iSNButton = null;
		
		if (iSNField != null)
		{
			iSNField.BGFree();
			iSNField = null;
		}
	}
}
