/*
 * Builds an options panel with a status combo box, filled with milestone definitions fetched from
 * the host, and a free-text comments field, both bound to named options in an MPS_TOptionsModel.
 * The controls are created on the first update call. After that, update copies option values into
 * the controls and launch writes them back, so launch relies on update having run first. The
 * status combo is also exposed as a publishable string parameter whose allowed values come from
 * the same definitions. Its editor is a second combo that works on its own simple options model.
 */
package com.ralletor.bg.core.server.products.bs.task.mps.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.ms.MS_TNameWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TPublicParameter;
import com.ralletor.bg.core.server.ticket.AT_TRestrictedValue;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.statusdef.SD_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TLabel;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateText;
import com.ralletor.bg.core.server.ui.tgc.TGC_TTemplateTextFieldContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.util.Vector;

import javax.swing.BoxLayout;

public class MPS_TOptionsPanel extends TGF_TAbstractOptionsPanel
{
	/**
	 * Set after the first initialize call so that later update calls reuse the existing controls
	 * instead of building them again.
	 */
	private boolean iInitialized = false;


	static {
		// Runs when the class is initialized, so both databases are registered before initialize
		// calls Loc.translate for the labels.
		Loc.addDatabase("mps_panel");
		Loc.addDatabase("msnames");
	}

	/** StatusCombo is the status box in the panel. The current status value of the
	 * task will be displayed in it. Editing is allowed.
	 */
	private StatusCombo iStatus;
	/** The comment field is a free text field where you can type your comments. */
	private TGC_TTemplateText iComments;


	public MPS_TOptionsPanel()
	{
		super(new MPS_TOptionsModel());
	}

	public void update()
	{

		// Controls are built lazily here rather than in the constructor, so the first update both
		// creates them and then fills them from the model.
		if (!iInitialized){
			initialize();
			iInitialized = true;
		}

		iStatus.update();
		iComments.update();
	}

	/**
	 * Copies the current control values into the model; iStatus and iComments exist only after
	 * update has run at least once.
	 */
	public void launch()
	{
	
		iStatus.launch();
		iComments.launch();
	}

	/** Creates contents of the panel and sets its visuals. */
	private void initialize(){
		setBorder(BG_TBorderFactory.createDefaultTitledBorder(null));

		T_TName tempNames = getModel().getTemplateNames();

		iStatus = new StatusCombo(getProductStatusNames(), getModel(), "StatusValue");

		char[] chars = new char[0];
		// Binds the comments field to the StatusNotes option, which the model's update defaults to
		// an empty string.
		iComments = new TGC_TTemplateText(false, getModel(), "StatusNotes");
		iComments.setIllegalCharacterSet(chars);
		iComments.AllowURLAlways();
		iComments.setTemplate(tempNames);
		TGC_TTemplateTextFieldContainer sn =
			new TGC_TTemplateTextFieldContainer(iComments.getSNField());

		TGC_TParameterGroup group = new TGC_TParameterGroup(true);

		TGC_TParameterContainer statusContainer =
			new TGC_TParameterContainer(group, iStatus,
				                          Loc.translate("mps.label.Status"));
		statusContainer.getLabel().setLabelFor(iStatus);

		TGC_TParameterContainer commentsContainer =
			new TGC_TParameterContainer(group, sn,
			new TGC_TLabel(Loc.translate("mps.label.Comments")),
			2);

		// The label targets the text component itself, not the wrapping container sn that is
		// actually placed in the group.
		commentsContainer.getLabel().setLabelFor(iComments);

		// PAGE_AXIS stacks the containers vertically in the order they are added below, so status
		// appears above comments.
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(statusContainer);

		add(commentsContainer);
	}

	/** Returns the names and descriptions of ProductStatus milestones. */
	private MS_TNameWrapper[] getProductStatusNames(){
		// Stays null if creating the proxy or querying it throws, and that null is what the status
		// combo receives as its definitions.
		MS_TNameWrapper[] wrap = null;
		MS_TProxy proxy = null;

		try{
			proxy = new MS_TProxy (Finder.getHost());

			wrap = proxy.GetMilestoneDefinitions((short) 2);

		}
		catch ( Exception e){
			e.printStackTrace();
		}

		// The connection is cancelled whenever a proxy was created, even if the definition query
		// failed.
		if (proxy != null)
			proxy.CancelConnection();

		return wrap;
	}

	/** StatusCombo is a subclass for editing the task status parameter. */
	private static class StatusCombo extends SD_TComboBox
	{
		private String iOptionName;
		private TGF_IOptions iOptionsModel;

		private StatusCombo(MS_TNameWrapper[] definitions, TGF_IOptions optionsModel, String optionName)
		{
			super(definitions);
			iOptionsModel = optionsModel;
			iOptionName = optionName;
			// The Publishable wraps this combo through its super constructor and is not stored in
			// a field here.
			new Publishable(this);
		}

		private String getOptionName()
		{
			return iOptionName;
		}

		private TGF_IOptions getOptionsModel()
		{
			return iOptionsModel;
		}

		private void update()
		{
			// The option value must be a String or null, since it is cast before being selected.
			setSelectedName((String) iOptionsModel.getOption(getOptionName()));
		}

		private void launch()
		{
			// Stores the selected name under this combo's option name in whichever model it was
			// given.
			iOptionsModel.setOption(getOptionName(), getSelectedName());
		}

		private static class Publishable extends TGFS_TAbstractPublishable
		{
			public Publishable(StatusCombo statusCombo)
			{
				super(statusCombo);
			}

			protected AT_ITypeInfo createTypeInfo()
			{
				return new AT_TSimpleType(AT_TSimpleType.Type.String);
			}

			public String getOptionName()
			{
				return ((StatusCombo) getComponent()).getOptionName();
			}

			public TGFS_TPublicParametersModel getPublicParametersModel()
			{
				StatusCombo statusCombo = (StatusCombo) getComponent();
				// Returns null when the combo has no options model instead of failing on the
				// lookup.
				return (statusCombo.getOptionsModel() == null ? null :
					      statusCombo.getOptionsModel().getPublicParametersModel());
			}

			public AT_TPublicParameter createPublicParameter()
			{
				AT_TPublicParameter parameter = super.createPublicParameter();
				MS_TNameWrapper[] definitions = ((StatusCombo) getComponent()).getDefinitions();
				// Null or empty definitions leave the parameter without restricted values.
				// Otherwise each definition becomes one restricted value that pairs its display
				// name with its name, in array order.
				if(definitions != null && definitions.length > 0)
				{
					Vector restricted = new Vector(definitions.length);
					for(int i = 0; i < definitions.length; ++i)
						restricted.add(new AT_TRestrictedValue(definitions[i].getDisplayName(),
							definitions[i].getName()));
					parameter.setRestrictedValues(restricted);
				}
				return parameter;
			}

			protected TGFS_TAbstractPublishableEditor getPublishableEditor()
			{
				StatusCombo statusCombo = (StatusCombo) getComponent();
				// The editor combo shares the definitions and option name but gets a fresh simple
				// options model, so edits there do not touch the panel's model.
				StatusCombo editorComponent = new StatusCombo(statusCombo.getDefinitions(),
					new TGF_TSimpleOptionsModel(),
					statusCombo.getOptionName());
				return new Editor(editorComponent);
			}
		}

		private static class Editor extends TGFS_TAbstractPublishableEditor
		{

			public Editor(StatusCombo editorComponent)
			{
				super(editorComponent);
			}

			protected Object launch()
			{
				StatusCombo statusCombo = (StatusCombo) getEditorComponent();
				statusCombo.launch();
				// Pushes the selection into the editor's own model and reads it back, so the
				// returned value is the selected name.
				return statusCombo.getOptionsModel().getOption(statusCombo.getOptionName());
			}

			protected void update(Object value)
			{
				StatusCombo statusCombo = (StatusCombo) getEditorComponent();
				// The value is stored in the editor's model first because the combo's update reads
				// it from there; it must be a String or null.
				statusCombo.getOptionsModel().setOption(statusCombo.getOptionName(), value);
				statusCombo.update();
			}
		}
	}
}
