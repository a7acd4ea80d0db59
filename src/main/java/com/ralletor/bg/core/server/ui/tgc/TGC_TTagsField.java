/*
 * Edits one option of an options model as a list of tags, stored in the model as a single
 * comma-joined string. commitEdit() joins the tags and writes them, and update() splits the stored
 * string back into tags. A nested publishable lets the option be exposed as a public string
 * parameter. Its editor works on a separate options model seeded with the current value and reads
 * the result back after committing.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TTagsField;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

public class TGC_TTagsField extends BG_TTagsField implements BG_IFreeable
{
	private final TGF_IOptions iModel;
	private final String iOption;
	/**
	 * Released by BGFree() and set to null afterwards, so a second call does nothing.
	 */
	private Publishable iPublishable;
	
	public TGC_TTagsField(TGF_IOptions aModel, String aOption)
	{
		super();
		
		iModel = aModel;
		iOption = aOption;
		iPublishable = new Publishable(this);
	}
	
	public String getOptionName()
	{
		return iOption;
	}
	
	public TGF_IOptions getOptionsModel()
	{
		return iModel;
	}
	
	public boolean getAllowPublicParameterSupport()
	{
		return iPublishable.getAllowPublicParameterSupport();
	}
	
	public String getDisplayName()
	{
		return iPublishable.getDisplayName();
	}
	
	public void setAllowPublicParameterSupport(boolean aAllow)
	{
		iPublishable.setAllowPublicParameterSupport(aAllow);
	}
	
	public void setDisplayName(String aDisplayName)
	{
		iPublishable.setDisplayName(aDisplayName);
	}
	
	@Override
	public void commitEdit()
	{
		super.commitEdit();
		
		try
		{
			// Tags are joined with a comma only between entries, e.g. ["red","blue"] becomes
			// "red,blue" and no tags become an empty string.
			String[] vTags = getTags();
			StringBuilder vValue = new StringBuilder();
			for (String vTag: vTags)
			{
				if (vValue.length() > 0)
					vValue.append(",");
				vValue.append(vTag);
			}
			
			iModel.setOption(iOption, vValue.toString());
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void update()
	{
		// The option must hold a String or null, since any other type fails this cast. Null and
		// empty both give no tags, while "red,blue" splits into two tags.
		String vValue = (String)iModel.getOption(iOption);
		if ((vValue == null) || (vValue.isEmpty()))
		{
			setTags(new String[]{});
		} else
		{
			setTags(vValue.split(","));
		}
			
	}
	
	@Override
	public void BGFree()
	{
		if (iPublishable != null)
		{
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}

	/**
	 * Creates an editor component for an TGF_IOptions model and option.
	 * Subclasses must override this method to provide their own editor component.
	 * @param aModel The model to use when editing.
	 * @param aOption The option to use when editing.
	 * @return The editor component for editing the provided option in the provided model.
	 */
	protected TGC_TTagsField createEditorComponent(TGF_IOptions aModel, String aOption)
	{
		// Only this exact class can build its own editor copy; a subclass that does not override
		// this method gets the RuntimeException.
		if (this.getClass().equals(TGC_TTagsField.class))
		{
			return new TGC_TTagsField(aModel, aOption);
		}else
		{
			throw new RuntimeException("Wrong editor component for " + this.getClass().getSimpleName() + ". Please override createEditorComponent() for " + this.getClass().getSimpleName());
		}

	}
	
	private static class Publishable extends TGFS_TAbstractPublishable
	{
		public Publishable(TGC_TTagsField aComponent)
		{
			super(aComponent);
		}
		
		private TGC_TTagsField getTokenField()
		{
			return (TGC_TTagsField)getComponent();
		}
		
		public String getOptionName()
		{
			return getTokenField().getOptionName();
		}
		
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			TGC_TTagsField vTokenField = getTokenField();
			
			// The editor component gets its own options model holding the current value, so
			// editing it does not write to this field's model directly.
			TGF_IOptions vModel = new TGF_TSimpleOptionsModel();
			vModel.setOption(getOptionName(), vTokenField.iModel.getOption(getOptionName()));
			
			TGC_TTagsField vComponent = vTokenField.createEditorComponent(vModel, getOptionName());
			vComponent.update();
			
			return new Editor(vComponent);
		}
		
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			return getTokenField().getOptionsModel() == null ? null : getTokenField().getOptionsModel().getPublicParametersModel();
		}
		
		protected AT_ITypeInfo createTypeInfo()
		{
			return new AT_TSimpleType(AT_TSimpleType.Type.String);
		}

	}
	
	private static class Editor extends TGFS_TAbstractPublishableEditor
	{
		public Editor(TGC_TTagsField aEditorComponent)
		{
			super(aEditorComponent);
		}
		
		protected Object launch()
		{
			TGC_TTagsField vComponent = (TGC_TTagsField)this.getEditorComponent();
			
			// Commits the typed tags into the editor's model first, so the value returned below
			// includes them.
			vComponent.commitEdit();
			
			vComponent.launch();
			return vComponent.getOptionsModel().getOption(vComponent.getOptionName());
		}
		
		protected void update(Object aModel)
		{
			TGC_TTagsField vComponent = (TGC_TTagsField)this.getEditorComponent();
			// Stores the given value in the editor's model and then rebuilds the tags from it.
			vComponent.getOptionsModel().setOption(vComponent.getOptionName(), aModel);
			vComponent.update();
		}

		
	}

	public void launch()
	{
		// The token field does not have a launch. I.e. do nothing in this method.
	}

}
