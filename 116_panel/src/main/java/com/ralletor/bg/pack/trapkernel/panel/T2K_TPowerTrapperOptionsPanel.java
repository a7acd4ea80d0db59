/*
 * Builds a Swing options panel for trapping settings, binding each widget to one key of a shared
 * options model across five tabs. The first update() builds the formats and tabs, then every
 * update() copies model values into the widgets and lets one parameter manager apply the reveal
 * and lock rules that each tab registered. OptionsModel fires a change on every write, so
 * OptionChangeHandler reruns those rules. The Rules tab edits Hashtable rules in RuleDialog, which
 * edits from-ink, to-ink and exceptions sub-tables through TGC_TOptionsAdapter wrappers and a
 * manager of its own. RuleFormatter prints each rule as one line.
 */
package com.ralletor.bg.pack.trapkernel.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TCFS;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TDefaultFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TPackedBorderLayout;
import com.ralletor.bg.core.server.ui.general.BG_TRoundRectCircularButton;
import com.ralletor.bg.core.server.ui.general.BG_TSquareGradientButton;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.tgc.TGC_TCheckBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TComboBox;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTemplateTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TFormattedTextField;
import com.ralletor.bg.core.server.ui.tgc.TGC_TListTable;
import com.ralletor.bg.core.server.ui.tgc.TGC_TRadioGroup2;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TCompoundRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterBox;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterLocker;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterManager;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterPane;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterRevealer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterSeparator;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterUnlocker;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * Power trapper Options Panel. <br>
 */
public class T2K_TPowerTrapperOptionsPanel extends TGF_TAbstractOptionsPanel
{

	/**
	 * Registers the t2k localization database once, at class load; any Throwable is printed and
	 * swallowed so the class still loads. Static initializers run in text order, and this block
	 * comes before the one that fills sInkConstant2Loc, so those translations are looked up after
	 * the database is added.
	 */
	static
	{
        try
        {
            Loc.addDatabase("t2k");
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
	}

	/* ----------------------------------------------------------------
	 * Instance attributes
	 * ---------------------------------------------------------------- */

	private boolean						mInitialized = false;
	/**
	 * One field per tab; all of them stay null until the first update() runs initialize().
	 */
	private DistanceAndDirectionTabPanel	mDistanceAndDirectionTabPanel;
	private ColorAndShapeTabPanel			mColorAndShapeTabPanel;
	private ProcessingTabPanel				mProcessingTabPanel;
	private RulesTabPanel					mRulesTabPanel;
	private OutputTabPanel				mOutputTabPanel;
	/**
	 * Shared formats built in initialize(); the tab constructors and the exception row editor read
	 * these, so they must exist before any tab is created.
	 */
	private BG_TMeasureFormatAdapter		mDistanceFormat;
	private BG_TMeasureFormatAdapter		mPercentFormat;
	private SN_TUnitFormat					mSmartDistanceFormat;
	/**
	 * Template model passed to every template-aware distance field; it is built from the T_TName
	 * that getTemplate() fills.
	 */
	private SN_TModel						mTemplateModel;
	/**
	 * A single manager is shared by all five tabs, so a rule registered on one tab can key off an
	 * option edited on another, as the TrappingType locker on the Color and Shape tab does.
	 */
	private TGC_TParameterManager			mParameterManager = new TGC_TParameterManager();

	/* ----------------------------------------------------------------
	 * Static attributes
	 * ---------------------------------------------------------------- */

	private static final HashMap<String, String>	sInkConstant2Loc;

	/**
	 * Maps the option values stored by InkPanel's Type, ProcessInkType and Name combos to their
	 * translated labels, for use by RuleFormatter. The keys must match those combo keys exactly,
	 * including the spaced "Any Spot Ink" value.
	 */
	static
	{
		sInkConstant2Loc = new HashMap<String, String>();
		sInkConstant2Loc.put("AnyColor",				Loc.translate("t2k.power.choice.ANY_COLOR"));
		sInkConstant2Loc.put("ProcessInk",			Loc.translate("t2k.power.choice.PROCESS_INK"));
		sInkConstant2Loc.put("SpotInk",				Loc.translate("t2k.power.choice.SPOT_INK"));
		sInkConstant2Loc.put("OpaqueInk",				Loc.translate("t2k.power.choice.OPAQUE_INK"));
		sInkConstant2Loc.put("Image",					Loc.translate("t2k.power.choice.IMAGE"));
		sInkConstant2Loc.put("Gradient",				Loc.translate("t2k.power.choice.GRADIENT"));
		sInkConstant2Loc.put("EmptyBackground",		Loc.translate("t2k.power.choice.EMPTY_BACKGROUND"));
		sInkConstant2Loc.put("RegistrationColor",		Loc.translate("t2k.power.choice.REGISTRATION_COLOR"));
		sInkConstant2Loc.put("Any",					Loc.translate("t2k.power.choice.ANY_PROCESS_INK"));
		sInkConstant2Loc.put("Cyan",					Loc.translate("t2k.power.choice.CYAN"));
		sInkConstant2Loc.put("Magenta",				Loc.translate("t2k.power.choice.MAGENTA"));
		sInkConstant2Loc.put("Yellow",				Loc.translate("t2k.power.choice.YELLOW"));
		sInkConstant2Loc.put("Black",					Loc.translate("t2k.power.choice.BLACK"));
		sInkConstant2Loc.put("Any Spot Ink",			Loc.translate("t2k.power.choice.ANY_SPOT_INK"));
	}

	/* ----------------------------------------------------------------
	 * Constructors
	 * ---------------------------------------------------------------- */

	public T2K_TPowerTrapperOptionsPanel()
	{
		// Every option write on this model fires a property change; see OptionsModel.
		super(new OptionsModel());
	}

	/* ----------------------------------------------------------------
	 * Overriden methods
	 * ---------------------------------------------------------------- */

	public void update() 
	{
		// Lazy initialization
		if (!mInitialized)
		{
			// Deferred build: formats, tabs and the change listener are created on the first
			// update() only, so the preference and config-server lookups in initialize() run once
			// per panel instance.
			initialize();
			mInitialized = true;
		}

		// Each tab first copies current model values into its widgets; the manager runs last so
		// its reveal and lock rules act on the refreshed widgets.
		mDistanceAndDirectionTabPanel.update();
		mColorAndShapeTabPanel.update();
		mProcessingTabPanel.update();
		mRulesTabPanel.update();
		mOutputTabPanel.update();
		mParameterManager.update();
	}

	public boolean isPackable()
	{
		return true;
	}

	/* ----------------------------------------------------------------
	 * Private instance methods
	 * ---------------------------------------------------------------- */

	private void initialize()
	{
		//
		// Get user preferences for measure format
		//

		// ... for distance format
		String defaultUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		// DIST_UNIT names the display unit and DIST_PREC the number of fraction digits for all
		// distance fields; the precision preference must be stored as an Integer for this cast to
		// succeed.
		int defaultPrecision = ((Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC")).intValue();

		//
		// Build common formats
		//

		// ... Template model
		mTemplateModel = new SN_TModel(getTemplate());

		// ... Distance format
		mDistanceFormat = new BG_TMeasureFormatAdapter("mm", defaultUnit);
		// Model distances are kept in mm and shown in the preferred unit. Minimum and maximum
		// fraction digits are both set to the preference, so every distance shows the same number
		// of digits.
		mDistanceFormat.setMinimumFractionDigits(defaultPrecision);
		mDistanceFormat.setMaximumFractionDigits(defaultPrecision);

		// ... Percent format
		mPercentFormat = new BG_TMeasureFormatAdapter("percent_one", "percent");
		// Model values are bounded to 0.0 through 1.0 and shown in the percent unit with two
		// decimals. InkPanel and the trap color intensity fields share this instance, while
		// MinimumInkDifference uses a clone with the upper bound lifted.
		mPercentFormat.setMinimumValue(0.0);
		mPercentFormat.setMaximumValue(1.0);
		mPercentFormat.setMinimumFractionDigits(2);
		mPercentFormat.setMaximumFractionDigits(2);

		// ... Smart Distance format
		mSmartDistanceFormat = new SN_TUnitFormat("mm", defaultUnit, Loc.translate("tgc.units." + defaultUnit));
		// Same unit and precision as mDistanceFormat, but this one is used by the template-aware
		// fields: the tab's trap distances and the TrapDistance and PullbackDistance exception
		// rows.
		mSmartDistanceFormat.setMinimumFractionDigits(defaultPrecision);
		mSmartDistanceFormat.setMaximumFractionDigits(defaultPrecision);

		//
		// Build tabs
		//
		mDistanceAndDirectionTabPanel = new DistanceAndDirectionTabPanel();
		// Tabs are built only after the formats and template model above, because their
		// constructors read those fields and register rules on mParameterManager.
		mColorAndShapeTabPanel = new ColorAndShapeTabPanel();
		mProcessingTabPanel = new ProcessingTabPanel();
		mRulesTabPanel = new RulesTabPanel();
		mOutputTabPanel = new OutputTabPanel();
		// ... build tabs panel
		JTabbedPane tabbedPane = new JTabbedPane();
		// Tabs appear in the order they are added here; their titles come from the t2k database
		// loaded in the static block.
		tabbedPane.addTab(Loc.translate("t2k.power.tab.DISTANCE_AND_DIRECTION"), mDistanceAndDirectionTabPanel);
		tabbedPane.addTab(Loc.translate("t2k.power.tab.COLOR_AND_SHAPE"), mColorAndShapeTabPanel);
		tabbedPane.addTab(Loc.translate("t2k.power.tab.PROCESSING"), mProcessingTabPanel);
		tabbedPane.addTab(Loc.translate("t2k.power.tab.RULES"), mRulesTabPanel);
		tabbedPane.addTab(Loc.translate("t2k.power.tab.OUTPUT"), mOutputTabPanel);
		// ... populate
		this.setLayout(new BorderLayout());
		// The tabbed pane fills the panel. The option listener registered next is added only after
		// every tab has registered its revealers and lockers.
		this.add(tabbedPane, BorderLayout.CENTER);

		//
		// Finalize panel
		//
		// ... register listener
		getModel().addPropertyChangeListener(new OptionChangeHandler());
	}

	/**
	 * Builds the T_TName used by the template-aware fields from the config server's TemplateNames,
	 * global scope then user scope, both under the lowercase server tree name, and then from the
	 * current job's parameters. Any failure is printed and the name filled so far is returned, so
	 * the panel still opens.
	 */
	private T_TName getTemplate()
	{
		T_TName name = new T_TName();
		try
		{
            CFS_TProxy proxy = getModel().GetProxyProvider().GetConfigServerProxy();
            String ksn = proxy.GetServerTreeName().toLowerCase();
            // Both scopes are written into the same name object, global first, then user.
            T_TCFS.FillTempl(name, proxy, ksn, "TemplateNames", "global", null);
            T_TCFS.FillTempl(name, proxy, ksn, "TemplateNames", "user", null);
            // Job parameters are fetched by the job ID held in the model and converted into the
            // same name.
            J_TProxy.JP2TName(getModel().GetProxyProvider().GetJobProxy().GetJobParameters(getModel().GetJID()), name);
        }
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		return name;
	}

	/**
	 * Shared by the Color and Shape tab and the TrapColorIntensity exception row, so both edit the
	 * value with the same 0.0 to 1.0 percent format.
	 */
	private TGC_TFormattedTextField createTrapColorIntensityField(TGF_IOptions inModel)
	{
		TGC_TFormattedTextField trapColorIntensity = new TGC_TFormattedTextField(inModel, "TrapColorIntensity");
		trapColorIntensity.setColumns(10);
		trapColorIntensity.setFormat(mPercentFormat);
		return trapColorIntensity;
	}

	/**
	 * Each combo factory keeps a key vector and a label array index-aligned: the key at index i is
	 * stored in the option when label i is picked. The tab and the matching exception row both use
	 * these factories.
	 */
	private TGC_TComboBox createTruncateTrapsCombo(TGF_IOptions inModel)
	{
		Vector <String> truncateTrapsKeys = new Vector <String>(Arrays.asList(new String[] {"OnCenter", "OnEdge"}));
		String []			truncateTrapsLabels =
		{
			Loc.translate("t2k.power.choice.ON_CENTER"),
			Loc.translate("t2k.power.choice.ON_EDGE"),
		};
		return new TGC_TComboBox(inModel, "TruncateTraps", truncateTrapsKeys, truncateTrapsLabels);
	}

	/**
	 * The keys Perpendicular, Round and Tangential carry the labels square, round and
	 * object-dependent; Perpendicular is also the default written by the EndCaps exception row.
	 */
	private TGC_TComboBox createEndCapsCombo(TGF_IOptions inModel)
	{
		Vector <String> endCapsKeys = new Vector <String>(Arrays.asList(new String[] {"Perpendicular", "Round", "Tangential"}));
		String []			endCapsLabels =
		{
			Loc.translate("t2k.power.choice.SQUARE"),
			Loc.translate("t2k.power.choice.ROUND"),
			Loc.translate("t2k.power.choice.OBJECT_DEPENDENT"),
		};
		return new TGC_TComboBox(inModel, "EndCaps", endCapsKeys, endCapsLabels);
	}

	/**
	 * Rounded is the default written by the TrapCorners exception row; Mitered is the value that
	 * both miter limit revealers key off.
	 */
	private TGC_TComboBox createTrapCornersCombo(TGF_IOptions inModel)
	{
		Vector <String> trapCornersKeys = new Vector <String>(Arrays.asList(new String[] {"Rounded", "Beveled", "Mitered"}));
		String []			trapCornersLabels =
		{
			Loc.translate("t2k.power.choice.ROUND"),
			Loc.translate("t2k.power.choice.BEVELED"),
			Loc.translate("t2k.power.choice.MITERED"),
		};
		return new TGC_TComboBox(inModel, "TrapCorners", trapCornersKeys, trapCornersLabels);
	}

	/**
	 * Builds a new format on each call, with one fixed decimal, a lower bound of 0.0 and no upper
	 * bound, unlike the shared percent format. Five columns fit short values such as the default 4
	 * written by the exception row.
	 */
	private TGC_TFormattedTextField createMiterLimitField(TGF_IOptions inModel)
	{
		TGC_TFormattedTextField miterLimit = new TGC_TFormattedTextField(inModel, "MiterLimit");
		BG_TMeasureFormatAdapter miterLimitFormat = new BG_TMeasureFormatAdapter("percent_one", "percent_one");
		miterLimitFormat.setMinimumFractionDigits(1);
		miterLimitFormat.setMaximumFractionDigits(1);
		miterLimitFormat.setMinimumValue(0.0);
		miterLimit.setColumns(5);
		miterLimit.setFormat(miterLimitFormat);
		return miterLimit;
	}

	/* ----------------------------------------------------------------
	 * Instance classes
	 * ---------------------------------------------------------------- */

	/**
	 * Model used by this option panel. <br>
	 */
	private static class OptionsModel extends TGF_TDefaultOptionsModel
	{
		/**
		 * Public parameters are enabled for this model; the Rules table and the exception choice
		 * combos turn public-parameter support off for themselves.
		 */
		public OptionsModel()
		{
		    // Power Trapper does support ( public ) Public Parameters
			setAllowPublicParameters( true );
		}

		/**
		 * Wraps the superclass write so that every change fires a property change named after the
		 * key; OptionChangeHandler listens for these to rerun the parameter manager. It returns
		 * the previous value that the superclass reports.
		 */
		@Override
		public Object setOption(String key, Object value) 
		{
			Object oldValue = super.setOption(key, value);
			firePropertyChange(key, oldValue, value);
			return oldValue;
		}
	}

	/**
	 * Listener on option changes.<br>
	 */
	private class OptionChangeHandler implements PropertyChangeListener
	{
		/**
		 * Reruns all reveal and lock rules after any option change. It does nothing while the
		 * model returns no options table.
		 */
		@Override
		public void propertyChange(PropertyChangeEvent evt) 
		{
			if (getModel().getOptions() == null)
			{
				return;
			}

			mParameterManager.update();
		}
	}

	/**
	 * Distance and Direction Tab Content. <br>
	 */
	private class DistanceAndDirectionTabPanel extends JPanel
	{
		/**
		 * Each widget is bound to the option key given in its constructor; update() below
		 * refreshes all of them from the model.
		 */
		private TGC_TComboBox mTrapping;
		private TGC_TFormattedTemplateTextField mTrappingDistance;
		private TGC_TFormattedTextField mMinimumInkDifference;
		private TGC_TComboBox mTrappingDirection;
		private TGC_TComboBox mImageTrapping;
		private TGC_TComboBox mPullBack;
		private TGC_TFormattedTemplateTextField mBlackDistance;
		private TGC_TFormattedTemplateTextField mSpotDistance;
		private TGC_TFormattedTemplateTextField mImageDistance;
		private TGC_TFormattedTemplateTextField mPullbackDistance;
		private TGC_TCheckBox mBlackDistanceEnabled;
		private TGC_TCheckBox mSpotDistanceEnabled;
		private TGC_TCheckBox mImageDistanceEnabled;
		private TGC_TCheckBox mPullbackDistanceEnabled;
		private TGC_TCheckBox mTrapImagesToImages;
		private TGC_TCheckBox mAlsoPullBackLightInks;
		private TGC_TCheckBox mPullBackImagesAndGradients;
		private TGC_TCheckBox mTrapInksSequence;
		private TGC_TComboBox mOvershootMode;

		/**
		 * Builds the widgets, wraps them in parameter containers that share group1, stacks them
		 * vertically, and then registers reveal and lock rules on the shared manager.
		 */
		public DistanceAndDirectionTabPanel()
		{
			setOpaque(false);

			//
			// Build components
			//

			// ... TrappingType
			Vector <String> trappingTypeKeys = new Vector <String>(Arrays.asList(new String[] {"Normal", "Reverse"}));
			String []			trappingTypeLabels =
			{
				Loc.translate("t2k.power.choice.NORMAL_TRAPPING"),
				Loc.translate("t2k.power.choice.REVERSE_TRAPPING"),
			};
			// Stores Normal or Reverse in TrappingType; the revealers below and the image trap
			// color locker on the next tab key off this option.
			mTrapping = new TGC_TComboBox(getModel(), "TrappingType", trappingTypeKeys, trappingTypeLabels);
			// ... Trap Distance
			mTrappingDistance = new TGC_TFormattedTemplateTextField(getModel(), "TrapDistance", mTemplateModel);
			// Template-aware field that edits text from mTemplateModel or a distance formatted by
			// mSmartDistanceFormat. Its type info gives the mm unit with the same true flag passed
			// by every template distance field here.
			mTrappingDistance.setColumns(30);
			mTrappingDistance.setFormat(mSmartDistanceFormat);
			mTrappingDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
			// ... Minimum Ink Difference
			mMinimumInkDifference = new TGC_TFormattedTextField(getModel(), "MinimumInkDifference");
			mMinimumInkDifference.setColumns(10);
			// Cloned so that lifting the maximum leaves the shared percent format unchanged. With
			// the maximum at Double.MAX_VALUE, a value above 1.0 is accepted here, while fields
			// using mPercentFormat keep the 1.0 bound.
			BG_TMeasureFormatAdapter inkDifferenceFormat = (BG_TMeasureFormatAdapter) mPercentFormat.clone();
			inkDifferenceFormat.setMaximumValue(Double.MAX_VALUE); // user can type any percent value
			mMinimumInkDifference.setFormat(inkDifferenceFormat);
			// ... ReverseTrapDirection
			Vector <String> reverseTrappingDirectionKeys = new Vector <String>(Arrays.asList(new String[] {"IntoLightest", "IntoDarkest", "IntoBoth"}));
			String []			reverseTrappingDirectionLabels =
			{
				Loc.translate("t2k.power.choice.TOWARD_LIGHTEST_COLOR"),
				Loc.translate("t2k.power.choice.TOWARD_DARKEST_COLOR"),
				Loc.translate("t2k.power.choice.INTO_BOTH_COLORS"),
			};
			// This combo edits ReverseTrapDirection, and its container is paired below with the
			// revealer keyed on TrappingType Reverse.
			mTrappingDirection = new TGC_TComboBox(getModel(), "ReverseTrapDirection", reverseTrappingDirectionKeys, reverseTrappingDirectionLabels);
			// ... ImageTrapping
			Vector <String> imageTrappingTypeKeys = new Vector <String>(Arrays.asList(new String[] {"Automatic", "AlwaysToImage", "AlwaysToLinework"}));
			String []			imageTrappingTypeLabels =
			{
				Loc.translate("t2k.power.choice.AUTOMATIC"),
				Loc.translate("t2k.power.choice.ALWAYS_TOWARD_IMAGE"),
				Loc.translate("t2k.power.choice.ALWAYS_TOWARD_LINE_ART"),
			};
			mImageTrapping = new TGC_TComboBox(getModel(), "ImageTrapping", imageTrappingTypeKeys, imageTrappingTypeLabels);
			// ... PullBackMode
			Vector <String> pullbackModeKeys = new Vector <String>(Arrays.asList(new String[] {"Automatic", "RichBlackOnly", "DontAllow"}));
			String []			pullbackModeLabels =
			{
				Loc.translate("t2k.power.choice.AUTOMATIC"),
				Loc.translate("t2k.power.choice.ONLY_PULL_BACK_RICH_BLACK"),
				Loc.translate("t2k.power.choice.DO_NOT_PULL_BACK"),
			};
			// Stores Automatic, RichBlackOnly or DontAllow in PullbackMode; the two pull-back
			// check boxes at the end of the constructor get their lock rules from this value.
			mPullBack = new TGC_TComboBox(getModel(), "PullbackMode", pullbackModeKeys, pullbackModeLabels);
			// ... Black Distance
			mBlackDistanceEnabled = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.INTO_BLACK"), "BlackDistanceEnabled");
			// The display name is set apart from the on-screen check box text; the spot, image and
			// pull-back pairs below follow the same pattern.
			mBlackDistanceEnabled.setDisplayName(Loc.translate("t2k.power.pp.INTO_BLACK_TRAPPING_DISTANCE"));
			// Each of the four optional distances is a check box plus a template-aware field, and
			// the field is paired below with a locker keyed on its check box option being FALSE.
			mBlackDistance = new TGC_TFormattedTemplateTextField(getModel(), "BlackDistance", mTemplateModel);
			mBlackDistance.setColumns(30);
			mBlackDistance.setFormat(mSmartDistanceFormat);
			mBlackDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
			mBlackDistance.setDisplayName(Loc.translate("t2k.power.pp.BLACK_DISTANCE"));
			// ... Spot Distance
			mSpotDistanceEnabled = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.INTO_SPOT"), "SpotDistanceEnabled");
			mSpotDistanceEnabled.setDisplayName(Loc.translate("t2k.power.pp.INTO_SPOT_TRAPPING_DISTANCE"));
			mSpotDistance = new TGC_TFormattedTemplateTextField(getModel(), "SpotDistance", mTemplateModel);
			mSpotDistance.setColumns(30);
			mSpotDistance.setFormat(mSmartDistanceFormat);
			mSpotDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
			mSpotDistance.setDisplayName(Loc.translate("t2k.power.pp.SPOT_DISTANCE"));
			// ... Image Distance
			mImageDistanceEnabled = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.INTO_IMAGE"), "ImageDistanceEnabled");
			mImageDistanceEnabled.setDisplayName(Loc.translate("t2k.power.pp.INTO_IMAGE_TRAPPING_DISTANCE"));
			mImageDistance = new TGC_TFormattedTemplateTextField(getModel(), "ImageDistance", mTemplateModel);
			mImageDistance.setColumns(30);
			mImageDistance.setFormat(mSmartDistanceFormat);
			mImageDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
			mImageDistance.setDisplayName(Loc.translate("t2k.power.pp.IMAGE_DISTANCE"));
			// ... Pull Back Distance
			mPullbackDistanceEnabled = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.PULL_BACK"), "PullbackDistanceEnabled");
			mPullbackDistanceEnabled.setDisplayName(Loc.translate("t2k.power.pp.PULL_BACK_TRAPPING_DISTANCE"));
			mPullbackDistance = new TGC_TFormattedTemplateTextField(getModel(), "PullbackDistance", mTemplateModel);
			mPullbackDistance.setColumns(30);
			mPullbackDistance.setFormat(mSmartDistanceFormat);
			mPullbackDistance.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM, true));
			mPullbackDistance.setDisplayName(Loc.translate("t2k.power.pp.PULL_BACK_DISTANCE"));

			// ... Trap Images To Images
			mTrapImagesToImages = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.TRAP_IMAGES_TO_IMAGES"), "TrapImageToImage");

			// ... AlsoPullbackLightInks
			mAlsoPullBackLightInks = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.ALSO_PULL_BACK_LIGHT_INKS"), "AlsoPullbackLightInks");

			// ... All Inks and Gradients Pull Back ?
			mPullBackImagesAndGradients = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.PULL_BACK_IMGS_AND_GRDNTS"), "AlsoPullbackVariable");

			// ... Trap Inks To Ink Sequence
			mTrapInksSequence = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.TREAT_ALL_SPOT_COLORS_AS_OPAQUE_INKS"), "TrapInksToInkSequence");
			// The option holds one of these two strings rather than a Boolean, so the model value
			// for TrapInksToInkSequence is OpaqueOnly or OpaqueAndSpotInks.
			mTrapInksSequence.setUseStringValues(new String []{"OpaqueOnly", "OpaqueAndSpotInks"});

			// ... Overshoot Mode
			Vector <String> overshootModeKeys = new Vector <String>(Arrays.asList(new String[] {"Rules", "Dark", "None"}));
			String []			overshootModeLabels =
			{
				Loc.translate("t2k.power.choice.AUTOMATIC"),
				Loc.translate("t2k.power.choice.NEVER_ON_DARK_AREAS"),
				Loc.translate("t2k.power.choice.NEVER"),
			};
			// Captioned as overshoot mode but stored under the NonCompetingMode key; the keys
			// Rules, Dark and None carry the labels automatic, never on dark areas and never.
			mOvershootMode = new TGC_TComboBox(getModel(), "NonCompetingMode", overshootModeKeys, overshootModeLabels);

			//
			// Build parameter panels
			//

			// ... common group
			TGC_TParameterGroup group1 = new TGC_TParameterGroup();
			// ... parameter boxes for check box + distance
			int maxLabelWidth = Math.max(Math.max(Math.max(mBlackDistanceEnabled.getPreferredSize().width,
			                                               mSpotDistanceEnabled.getPreferredSize().width),
			                                     mImageDistanceEnabled.getPreferredSize().width),
			                             mPullbackDistanceEnabled.getPreferredSize().width);
			// Each check box is wrapped in a FixedWidthBox as wide as the widest of the four check
			// boxes, so the four distance fields start at the same x. With check box widths 80,
			// 95, 90 and 110, all four wrappers are 110 wide.
			TGC_TParameterBox blackDistanceBox = new TGC_TParameterBox();
			blackDistanceBox.add(new FixedWidthBox(mBlackDistanceEnabled, maxLabelWidth));
			blackDistanceBox.add(mBlackDistance);
			TGC_TParameterBox spotDistanceBox = new TGC_TParameterBox();
			spotDistanceBox.add(new FixedWidthBox(mSpotDistanceEnabled, maxLabelWidth));
			spotDistanceBox.add(mSpotDistance);
			TGC_TParameterBox imageDistanceBox = new TGC_TParameterBox();
			imageDistanceBox.add(new FixedWidthBox(mImageDistanceEnabled, maxLabelWidth));
			imageDistanceBox.add(mImageDistance);
			TGC_TParameterBox pullbackDistanceBox = new TGC_TParameterBox();
			pullbackDistanceBox.add(new FixedWidthBox(mPullbackDistanceEnabled, maxLabelWidth));
			pullbackDistanceBox.add(mPullbackDistance);
			// ... parameter contaners
			TGC_TParameterContainer trappingPane = new TGC_TParameterContainer(group1, mTrapping, Loc.translate("t2k.power.caption.TRAPPING"));
			TGC_TParameterContainer trappingDistancePane = new TGC_TParameterContainer(group1, mTrappingDistance, Loc.translate("t2k.power.caption.TRAPPING_DISTANCE"), true);
			TGC_TParameterContainer minimumInkDifferencePane = new TGC_TParameterContainer(group1, mMinimumInkDifference, Loc.translate("t2k.power.caption.MINIMUM_INK_DIFFERENCE"));
			TGC_TParameterContainer trappingDirectionPane = new TGC_TParameterContainer(group1, new TGC_TParameterPane(mTrappingDirection), Loc.translate("t2k.power.caption.TRAPPING_DIRECTION"));
			TGC_TParameterContainer imageTrappingPane = new TGC_TParameterContainer(group1, new TGC_TParameterPane(mImageTrapping), Loc.translate("t2k.power.caption.IMAGE_TRAPPING"));
			TGC_TParameterContainer rasterTrappingPane = new TGC_TParameterContainer(group1, new TGC_TParameterPane(mPullBack), Loc.translate("t2k.power.caption.PULL_BACK"));
			// This pull-back distance container is kept in a variable, unlike the other distance
			// rows, because it is paired with a revealer below.
			TGC_TParameterContainer pulbackDistancePane = new TGC_TParameterContainer(group1, pullbackDistanceBox, null, true);
			TGC_TParameterContainer alsoPullBackPane = new TGC_TParameterContainer(group1, mAlsoPullBackLightInks, Loc.translate("t2k.power.caption.PULL_BACK"));
			TGC_TParameterContainer pullBackImages = new TGC_TParameterContainer(group1, mPullBackImagesAndGradients);
			TGC_TParameterContainer overshootModePane = new TGC_TParameterContainer(group1, mOvershootMode, Loc.translate("t2k.power.caption.OVERSHOOT_MODE"));
			// ... set labels
			trappingPane.getLabel().setLabelFor(mTrapping);
			trappingDistancePane.getLabel().setLabelFor(mTrappingDistance);
			minimumInkDifferencePane.getLabel().setLabelFor(mMinimumInkDifference);
			trappingDirectionPane.getLabel().setLabelFor(mTrappingDirection);
			imageTrappingPane.getLabel().setLabelFor(mImageTrapping);
			rasterTrappingPane.getLabel().setLabelFor(mPullBack);
			overshootModePane.getLabel().setLabelFor(mOvershootMode);

			//
			// Build panel
			//
			Component separator = Box.createVerticalStrut(20);
			// The separator strut is created up front instead of inline because it is later paired
			// with the same revealer as the pull back images row.
			setBorder(new EmptyBorder(8, 20, 20, 20));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			// --- Trap
			add(trappingPane);
			add(trappingDistancePane);
			add(minimumInkDifferencePane);
			add(trappingDirectionPane);
			add(imageTrappingPane);
			add(rasterTrappingPane);
			add(new TGC_TParameterSeparator());
			add(new TGC_TParameterContainer(group1, blackDistanceBox, Loc.translate("t2k.power.caption.TRAPPING_DISTANCE"), true));
			add(new TGC_TParameterContainer(group1, spotDistanceBox, null, true));
			add(new TGC_TParameterContainer(group1, imageDistanceBox, null, true));
			add(pulbackDistancePane);
			add(Box.createVerticalStrut(20));
			add(new TGC_TParameterContainer(group1, mTrapImagesToImages, Loc.translate("t2k.power.caption.IMAGE_TRAPPING")));
			add(Box.createVerticalStrut(20));
			add(alsoPullBackPane);
			add(pullBackImages);
			add(separator);
			add(new TGC_TParameterContainer(group1, mTrapInksSequence, Loc.translate("t2k.power.caption.TRAP_INKS_SEQUENCE")));
			add(overshootModePane);

			//
			// Configure links between parameters
			//

			// ... Revealers
			// Trap Direction Parameters

			TGC_TParameterRevealer revealNormalParameterRevealer = new TGC_TParameterRevealer(getModel(), "TrappingType", "Normal");
			// Each revealer is built on one option key and value. Minimum ink difference, pull
			// back mode, pull back distance and the two pull back check boxes key off TrappingType
			// Normal, and trapping direction keys off Reverse. The last revealer is shared by the
			// pull back images row and the separator; each of the others is paired with one
			// component.
			TGC_TParameterRevealer revealReverseParameterRevealer = new TGC_TParameterRevealer(getModel(), "TrappingType", "Reverse");
			TGC_TParameterRevealer revealPullbackNormalParameterRevealer = new TGC_TParameterRevealer(getModel(), "TrappingType", "Normal");
			TGC_TParameterRevealer revealPullbackDistanceParameterRevealer = new TGC_TParameterRevealer(getModel(), "TrappingType", "Normal");
			TGC_TParameterRevealer revealAlsoPullbackLightInksParameterRevealer = new TGC_TParameterRevealer(getModel(), "TrappingType", "Normal");
			TGC_TParameterRevealer revealAlsoPullbackVariableInksParameterRevealer = new TGC_TParameterRevealer(getModel(), "TrappingType", "Normal");

			// ...Locking
			TGC_TParameterLocker lockBlackDistanceParameterLocker = new TGC_TParameterLocker(getModel(), "BlackDistanceEnabled", Boolean.FALSE);
			// Each locker keys off its check box option being Boolean.FALSE and is paired below
			// with the matching distance field.
			TGC_TParameterLocker lockSpotDistanceParameterLocker = new TGC_TParameterLocker(getModel(), "SpotDistanceEnabled", Boolean.FALSE);
			TGC_TParameterLocker lockImageDistanceParameterLocker = new TGC_TParameterLocker(getModel(), "ImageDistanceEnabled", Boolean.FALSE);
			TGC_TParameterLocker lockPullbackDistanceParameterLocker = new TGC_TParameterLocker(getModel(), "PullbackDistanceEnabled", Boolean.FALSE);

			// Minimum ink difference
			mParameterManager.addRevealer(minimumInkDifferencePane, revealNormalParameterRevealer);
			mParameterManager.addRevealer(trappingDirectionPane, revealReverseParameterRevealer);
			mParameterManager.addRevealer(rasterTrappingPane, revealPullbackNormalParameterRevealer);
			mParameterManager.addRevealer(pulbackDistancePane, revealPullbackDistanceParameterRevealer);
			mParameterManager.addRevealer(alsoPullBackPane, revealAlsoPullbackLightInksParameterRevealer);
			mParameterManager.addRevealer(pullBackImages, revealAlsoPullbackVariableInksParameterRevealer);
			// Box.createVerticalStrut is declared to return a Component, so the check and cast are
			// needed because addRevealer takes a JComponent.
			if (separator instanceof JComponent)
			{
				mParameterManager.addRevealer((JComponent) separator, revealAlsoPullbackVariableInksParameterRevealer);
			}

			mParameterManager.addLocker(mBlackDistance, lockBlackDistanceParameterLocker);
			mParameterManager.addLocker(mSpotDistance, lockSpotDistanceParameterLocker);
			mParameterManager.addLocker(mImageDistance, lockImageDistanceParameterLocker);
			mParameterManager.addLocker(mPullbackDistance, lockPullbackDistanceParameterLocker);

			// Pull back and images
			mParameterManager.addLocker(mAlsoPullBackLightInks, new TGC_TParameterUnlocker(getModel(), "PullbackMode", "Automatic"));
			mParameterManager.addLocker(mPullBackImagesAndGradients, new TGC_TParameterLocker(getModel(), "PullbackMode", "DontAllow"));
		}

		/**
		 * Synchronizes model and view. <br>
		 */
		public void update()
		{
			// Pushes the current model values into each of this tab's widgets; the outer update()
			// calls it before the manager runs.
			mTrapping.update();
			mTrappingDistance.update();
			mMinimumInkDifference.update();
			mTrappingDirection.update();
			mImageTrapping.update();
			mPullBack.update();
			mBlackDistance.update();
			mSpotDistance.update();
			mImageDistance.update();
			mPullbackDistance.update();
			mBlackDistanceEnabled.update();
			mSpotDistanceEnabled.update();
			mImageDistanceEnabled.update();
			mPullbackDistanceEnabled.update();
			mTrapImagesToImages.update();
			mAlsoPullBackLightInks.update();
			mPullBackImagesAndGradients.update();
			mTrapInksSequence.update();
			mOvershootMode.update();
		}
	};

	/**
	 * Color and Shape Tab Content. <br>
	 */
	private class ColorAndShapeTabPanel extends JPanel
	{
		private TGC_TFormattedTextField mTrapColorIntensity;
		private TGC_TComboBox mImageTrapColor;
		private TGC_TComboBox mTruncateTraps;
		private TGC_TComboBox mEndCaps;
		private TGC_TComboBox mTrapCorners;
		private TGC_TFormattedTextField mMiterLimit;
		private TGC_TCheckBox mBlackTruncationEnabled;
		private TGC_TComboBox mBlackTruncation;

		/**
		 * Several widgets come from the shared factory methods, so the matching exception rows in
		 * RuleDialog use the same keys, labels and formats.
		 */
		public ColorAndShapeTabPanel()
		{
			setOpaque(false);

			//
			// Build components
			//

			// ... Trap Color Intensity
			mTrapColorIntensity = createTrapColorIntensityField(getModel());
			// ... Image Trap Color
			Vector <String> imageTrapColorKeys = new Vector <String>(Arrays.asList(new String[] {"Original", "Extend", "Flat"}));
			String []			imageTrapColorLabels =
			{
				Loc.translate("t2k.power.choice.USE_ORIGINAL_IMG_DATA"),
				Loc.translate("t2k.power.choice.EXTEND_IMG_DATA"),
				Loc.translate("t2k.power.choice.USE_APPRXMT_FLAT_COLOR"),
			};
			// The keys are Original, Extend and Flat. This combo is paired below with a locker
			// keyed on TrappingType Reverse, an option edited on the first tab.
			mImageTrapColor = new TGC_TComboBox(getModel(), "ImageTrapColor", imageTrapColorKeys, imageTrapColorLabels);
			// ... Truncate Traps
			mTruncateTraps = createTruncateTrapsCombo(getModel());
			// ... End Caps
			mEndCaps = createEndCapsCombo(getModel());
			// ... Trap Corners
			mTrapCorners = createTrapCornersCombo(getModel());
			// ... Miter Limit
			mMiterLimit = createMiterLimitField(getModel());
			mMiterLimit.setDisplayName(Loc.translate("t2k.power.pp.MITER_LIMIT"));
			// ... Black Truncation
			mBlackTruncationEnabled = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.INTO_BLACK"), "BlackTruncationEnabled");
			mBlackTruncationEnabled.setDisplayName(Loc.translate("t2k.power.pp.INTO_BLACK_TRUNCATE_TRAPS"));
			Vector <String> blackTruncationKeys = new Vector <String>(Arrays.asList(new String[] {"OnCenter", "OnEdge"}));
			String []			blackTruncationLabels =
			{
				Loc.translate("t2k.power.choice.ON_CENTER"),
				Loc.translate("t2k.power.choice.ON_EDGE"),
			};
			// Same keys and labels as the TruncateTraps combo but stored under BlackTruncation; it
			// is paired below with a locker keyed on BlackTruncationEnabled being FALSE.
			mBlackTruncation = new TGC_TComboBox(getModel(), "BlackTruncation", blackTruncationKeys, blackTruncationLabels);
			mBlackTruncation.setDisplayName(Loc.translate("t2k.power.pp.BLACK_TRUNCATION"));

			//
			// Build parameter panels
			//

			// ... common group
			TGC_TParameterGroup group1 = new TGC_TParameterGroup();
			// ... custom boxes
			TGC_TParameterBox trapCornersPane = new TGC_TParameterBox();
			// The corners combo and the miter limit field share one row with a 5-pixel gap; the
			// miter field is paired below with a revealer keyed on TrapCorners Mitered.
			trapCornersPane.add(mTrapCorners);
			trapCornersPane.add(Box.createHorizontalStrut(5));
			trapCornersPane.add(mMiterLimit);
			TGC_TParameterBox blackTruncationBox = new TGC_TParameterBox();
			blackTruncationBox.add(mBlackTruncationEnabled);
			blackTruncationBox.add(mBlackTruncation);
			// ... parameter contaners
			TGC_TParameterContainer trapColorIntensitySection = new TGC_TParameterContainer(group1, mTrapColorIntensity, Loc.translate("t2k.power.caption.TRAP_COLOR_INTENSITY"));
			TGC_TParameterContainer imageTrapColorSection = new TGC_TParameterContainer(group1, mImageTrapColor, Loc.translate("t2k.power.caption.IMAGE_TRAP_COLOR"));
			TGC_TParameterContainer truncateTrapsSection = new TGC_TParameterContainer(group1, mTruncateTraps, Loc.translate("t2k.power.caption.TRUNCATE_TRAPS"));
			TGC_TParameterContainer endCapsSection = new TGC_TParameterContainer(group1, mEndCaps, Loc.translate("t2k.power.caption.END_CAPS"));
			TGC_TParameterContainer trapCornersSection = new TGC_TParameterContainer(group1, trapCornersPane, Loc.translate("t2k.power.caption.TRAP_CORNERS"));
			// ... set labels
			trapColorIntensitySection.getLabel().setLabelFor(mTrapColorIntensity);
			imageTrapColorSection.getLabel().setLabelFor(mImageTrapColor);
			truncateTrapsSection.getLabel().setLabelFor(mTruncateTraps);
			endCapsSection.getLabel().setLabelFor(mEndCaps);
			trapCornersSection.getLabel().setLabelFor(mTrapCorners);

			//
			// Build panel
			//
			setBorder(new EmptyBorder(8, 20, 20, 20));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(trapColorIntensitySection);
			add(imageTrapColorSection);
			add(Box.createVerticalStrut(20));
			add(truncateTrapsSection);
			add(endCapsSection);
			add(trapCornersSection);
			// The separator sets off the black truncation row, which reuses the TRUNCATE_TRAPS
			// caption.
			add(new TGC_TParameterSeparator());
			add(new TGC_TParameterContainer(group1, blackTruncationBox, Loc.translate("t2k.power.caption.TRUNCATE_TRAPS")));

			//
			// Configure links between parameters
			//

			// ... Revealers
			TGC_TParameterRevealer revealMiterLimitParameterRevealer = new TGC_TParameterRevealer(getModel(), "TrapCorners", "Mitered");
			// ... Lockers
			TGC_TParameterLocker lockImageTrapColorParameterLocker = new TGC_TParameterLocker(getModel(), "TrappingType", "Reverse");
			// All three rules go to the outer mParameterManager, so OptionChangeHandler reruns
			// them whenever TrapCorners, TrappingType or BlackTruncationEnabled changes.
			TGC_TParameterLocker lockBlackTruncationParameterLocker = new TGC_TParameterLocker(getModel(), "BlackTruncationEnabled", Boolean.FALSE);
			// ... Parameter manager
			mParameterManager.addRevealer(mMiterLimit, revealMiterLimitParameterRevealer);
			mParameterManager.addLocker(mImageTrapColor, lockImageTrapColorParameterLocker);
			mParameterManager.addLocker(mBlackTruncation, lockBlackTruncationParameterLocker);
		}

		/**
		 * Synchronizes model and view. <br>
		 */
		public void update()
		{
			// Pushes the model values into this tab's eight widgets.
			mTrapColorIntensity.update();
			mImageTrapColor.update();
			mTruncateTraps.update();
			mEndCaps.update();
			mTrapCorners.update();
			mMiterLimit.update();
			mBlackTruncationEnabled.update();
			mBlackTruncation.update();
		}
	}

	/**
	 * Processing Tab Content. <br>
	 */
	private class ProcessingTabPanel extends JPanel
	{

		/**
		 * Three radio buttons store one ColorPairHandling option; the constructor places the
		 * buttons in three separate rows.
		 */
		private TGC_TRadioGroup2 mColorPairHandling;

		/**
		 * Distance kept in mm and shown in the user's unit; it is paired with an unlocker keyed on
		 * ColorPairHandling being Small.
		 */
		private TGC_TFormattedTextField mColorPairHandlingSize;
		private TGC_TCheckBox mOnlySelectedObjects;
		private TGC_TCheckBox mKeepExistingTraps;
		private TGC_TCheckBox mIgnoreBitmaps;
	
		private TGC_TCheckBox mCloseSmallGaps;
		private TGC_TFormattedTextField mCloseSmallGapsSize;

		public ProcessingTabPanel()
		{
			setOpaque(false);

			//
			// Build components
			//

			// ... Color Pair Parameter
			Object [] colorPairHandlingValues =
			{
				"Different",
				"Same",
				"Small",
			};
			String [] colorPairHandlingLabels =
			{
				Loc.translate("t2k.power.radio.colorpairs.DIFFERENT"),
				Loc.translate("t2k.power.radio.colorpairs.SAME"),
				Loc.translate("t2k.power.radio.colorpairs.SMALL"),
			};
			// Values and labels are index-aligned, so GetRadioButtons()[0], [1] and [2] are the
			// Different, Same and Small buttons used below.
			mColorPairHandling = new TGC_TRadioGroup2(getModel(), "ColorPairHandling", colorPairHandlingValues, colorPairHandlingLabels);
			// ... Color Pair Handling size
			mColorPairHandlingSize = new TGC_TFormattedTextField(getModel(), "ColorPairHandlingSize");
			mColorPairHandlingSize.setColumns(10);
			mColorPairHandlingSize.setFormat(mDistanceFormat);
			// Non-template distance fields use mDistanceFormat and an mm type info without the
			// extra flag that the template fields pass.
			mColorPairHandlingSize.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM));
			mColorPairHandlingSize.setDisplayName(Loc.translate("t2k.power.pp.OBJECT_SIZE_COLOR_PAIRS"));
			// ... Only selected objects
			mOnlySelectedObjects = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.ONLY_SELECTED_OBJECTS"), "OnlySelectedObjects");
			// ... Keep existing traps
			mKeepExistingTraps = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.KEEP_EXISTING_TRAPS"), "IgnoreTrapLayers", true);
			// ... Ignore bitmaps
			mIgnoreBitmaps = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.IGNORE_BITMAPS"), "IgnoreBitmaps");
			// ... Close small gaps
			mCloseSmallGaps = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.CLOSE_WHEN_SMALLER_THAN"), "CloseSmallGaps");
			// Paired below with a locker keyed on CloseSmallGaps being FALSE.
			mCloseSmallGapsSize = new TGC_TFormattedTextField(getModel(), "CloseSmallGapsSize");
			mCloseSmallGapsSize.setColumns(10);
			mCloseSmallGapsSize.setFormat(mDistanceFormat);
			mCloseSmallGapsSize.setTypeInfo(new AT_TUnitType(AT_TUnitType.Unit.MM));
			mCloseSmallGapsSize.setDisplayName(Loc.translate("t2k.power.pp.GAP_SIZE_SMALL_GAPS"));

			//
			// Build panel
			//

			// ... common group
			TGC_TParameterGroup group1 = new TGC_TParameterGroup();
			// ... custom boxes
			TGC_TParameterBox colorPairSizeBox = new TGC_TParameterBox();
			// Button 2 (Small) shares a row with the size field, so the size sits beside the
			// choice it belongs to.
			colorPairSizeBox.add(mColorPairHandling.GetRadioButtons()[2]);
			colorPairSizeBox.add(mColorPairHandlingSize);
			TGC_TParameterBox closeSmallGapsBox = new TGC_TParameterBox();
			closeSmallGapsBox.add(mCloseSmallGaps);
			closeSmallGapsBox.add(mCloseSmallGapsSize);
			// ... parameter containers and panels
			TGC_TParameterContainer colorPairHandlingContainer = new TGC_TParameterContainer(group1, mColorPairHandling.GetRadioButtons()[0], Loc.translate("t2k.power.caption.COLOR_PAIRS"));
			// ... set labels
			colorPairHandlingContainer.getLabel().setLabelFor(mColorPairHandling.GetRadioButtons()[0]);
			// ... build panel
			setBorder(new EmptyBorder(8, 20, 20, 20));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(colorPairHandlingContainer);
			// Buttons 1 and 2 go into containers without captions, in the same group1 as the
			// captioned button 0 row.
			add(new TGC_TParameterContainer(group1, mColorPairHandling.GetRadioButtons()[1]));
			add(new TGC_TParameterContainer(group1, colorPairSizeBox));
			add(Box.createVerticalStrut(20));
			add(new TGC_TParameterContainer(group1, mOnlySelectedObjects, Loc.translate("t2k.power.caption.OBJECTS")));
			add(new TGC_TParameterContainer(group1, mKeepExistingTraps));
			add(new TGC_TParameterContainer(group1, mIgnoreBitmaps));
			add(Box.createVerticalStrut(20));
			add(new TGC_TParameterContainer(group1, closeSmallGapsBox, Loc.translate("t2k.power.caption.SMALL_GAPS")));

			//
			// Configure links between parameters
			//

			// ... Lockers
			TGC_TParameterUnlocker unlockColorPairHandlingSizeParameterLocker = new TGC_TParameterUnlocker(getModel(), "ColorPairHandling", "Small");
			TGC_TParameterLocker lockCloseSmallGapsSizeParameterLocker = new TGC_TParameterLocker(getModel(), "CloseSmallGaps", Boolean.FALSE);
			// Both rules go to the shared manager, which OptionChangeHandler reruns on every
			// change of ColorPairHandling or CloseSmallGaps.
			mParameterManager.addLocker(mColorPairHandlingSize, unlockColorPairHandlingSizeParameterLocker);
			mParameterManager.addLocker(mCloseSmallGapsSize, lockCloseSmallGapsSizeParameterLocker);
		}
	
		/**
		 * Synchronizes model and view. <br>
		 */
		public void update()
		{
			// Refreshes the radio group and the six other widgets from the model.
			mColorPairHandling.update();
			mColorPairHandlingSize.update();
			mOnlySelectedObjects.update();
			mKeepExistingTraps.update();
			mIgnoreBitmaps.update();
			mCloseSmallGaps.update();
			mCloseSmallGapsSize.update();
		}
	}

	/**
	 * Rules Tab Content. <br>
	 */
	private class RulesTabPanel extends JPanel
	{
		/**
		 * The Rules option is edited as a list; each entry is a Hashtable with FromInk, ToInk and
		 * Exceptions sub-tables, as RuleDialog builds it.
		 */
		private TGC_TListTable mRules;

		public RulesTabPanel()
		{
			setOpaque(false);

			//
			// Build components
			//

			// ... Rules
			mRules = new TGC_TListTable(getModel(), "Rules");
			// New and edited entries go through RuleDialog by way of RuleEditor. The single column
			// renders each entry with RuleFormatter, which formats ink densities with the shared
			// percent format.
			mRules.setEditor(new RuleEditor());
			mRules.setColumnCount(1);
			mRules.setColumnName(0, Loc.translate("t2k.power.header.RULES"));
			mRules.setCellRenderer(0, new BG_TTextTableRenderer(new RuleFormatter(new BG_TDefaultFormatter(mPercentFormat))));
			// Inner drag and drop is enabled on the table, and public-parameter support is turned
			// off for it even though OptionsModel allows public parameters.
			mRules.setInnerDragAndDropEnabled(true);
			mRules.setAllowPublicParameterSupport( false );

			//
			// Build panel
			//
			setBorder(new EmptyBorder(8, 20, 20, 20));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			// --- Rules
			add(mRules);
		}

		/**
		 * Synchronizes model and view. <br>
		 */
		public void update()
		{
			// Reloads the rule list from the Rules option.
			mRules.update();
		}
	};

	/**
	 * Output Tab Content. <br>
	 */
	private class OutputTabPanel extends JPanel
	{
		/**
		 * The trap layer only check box is stored under the DeleteOriginalLayers key.
		 */
		private TGC_TCheckBox mTrapLayerOnly;
		private TGC_TCheckBox mLoadTrapColorPairs;

		public OutputTabPanel()
		{
			setOpaque(false);

			//
			// Build components
			//

			// 	... Trap Only Layer
			mTrapLayerOnly = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.TRAP_LAYER_ONLY"), "DeleteOriginalLayers");
			mLoadTrapColorPairs = new TGC_TCheckBox(getModel(), Loc.translate("t2k.power.check.LOAD_TCP_IF_PRESENT"), "LoadTrapColorPairs");

			//
			// Build panel
			//
			TGC_TParameterGroup group1 = new TGC_TParameterGroup(true);
			// This tab's group is built with a true flag, unlike the groups of the other tabs.
			setBorder(new EmptyBorder(8, 20, 20, 20));
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			add(new TGC_TParameterContainer(group1, mTrapLayerOnly));

			add(new TGC_TParameterContainer(group1, mLoadTrapColorPairs));
		}
		/**
		 * Synchronizes model and view. <br>
		 */
		public void update()
		{
			// Refreshes both check boxes from the model.
			mTrapLayerOnly.update();
			
			mLoadTrapColorPairs.update();

		}
	};

	/**
	 * Editor for new/editing rules. <br>
	 */
	private class RuleEditor implements TGC_TListTable.Editor
	{
		/**
		 * The owner must be a JDialog or a JFrame; any other Window reaches the JFrame cast and
		 * throws ClassCastException. A null aValue opens the dialog in add mode with default inks.
		 */
		public JDialog getDialog(Window aOwner, Hashtable<String, Object> aValue)
		{
			if (aOwner instanceof JDialog)
			{
				return new RuleDialog((JDialog) aOwner, aValue);
			}
			else
			{
				return new RuleDialog((JFrame) aOwner, aValue);
			}
		}

		/**
		 * Returns the rule table held by the dialog, or null when the dialog was cancelled or is
		 * not a RuleDialog.
		 */
		public Hashtable<String, Object> getValue(JDialog aDialog)
		{
			if (aDialog instanceof RuleDialog)
			{
				return ((RuleDialog) aDialog).getValue();
			}

			return null;
		}
	};

	/**
	 * Dialog for editing a trapping rule. <br>
	 */
	private class RuleDialog extends BG_TOptionDialog
	{
		/**
		 * mValue is the rule table handed back to the list. The three sub-tables are the working
		 * copies edited by the dialog, and initialize() puts them into mValue under FromInk, ToInk
		 * and Exceptions.
		 */
		private Hashtable<String, Object> mValue;
		private Hashtable<String, Object> mFromInkValue;
		private Hashtable<String, Object> mToInkValue;
		private Hashtable<String, Object> mExceptionsValue;

		private InkPanel mFromInk;
		private InkPanel mToInk;
		private ExceptionsPanel mExceptions;

		/**
		 * The dialog's own manager, shared with InkPanel and ExceptionsPanel so the reveal rules
		 * of both inks and of the exception rows run together.
		 */
		private TGC_TParameterManager mRuleParameterManager = new TGC_TParameterManager();

		public RuleDialog(JDialog aParent, Hashtable<String, Object> aValue)
		{
			super(aParent);
			initialize(aValue);
		}

		public RuleDialog(JFrame aParent, Hashtable<String, Object> aValue)
		{
			super(aParent);
			initialize(aValue);
		}

		/**
		 * Cancels Modifications. <br>
		 */
		@Override
		public void cancel()
		{
			// Clearing mValue makes getValue(), and so RuleEditor.getValue(), return null for this
			// dialog.
			mValue = null;
			super.cancel();
		}

		/**
		 * Applies modifications and saves. <br>
		 */
		@Override
		public void yes()
		{
			// Exceptions are saved first. launch() writes ExceptionOrder from the current rows and
			// clears the values of options no longer in the order, so the table in mValue is
			// complete before the dialog closes.
			mExceptions.launch();
			super.yes();
		}

		/**
		 * Packs the dialog in its vertical axis. <br>
		 */
		public void packVertically()
		{
			// Resizes the height to the preferred height and keeps the current width. If the
			// preferred height is below the minimum, the minimum is lowered first so the dialog
			// can shrink: with height 360, preferred 300 and minimum 340, the minimum becomes 300
			// and the dialog is set 300 high.
			Dimension size = getSize();
			Dimension prefSize = getPreferredSize();

			// Nothing is done when the height already matches the preferred height.
			if (size.height == prefSize.height)
			{
				return;
			}

			Dimension minSize = getMinimumSize();
			if (prefSize.height < minSize.height)
			{
				minSize.height = prefSize.height;
				setMinimumSize(minSize);
			}

			prefSize.width = size.width;
			setSize(prefSize);
		}

		/**
		 * Builds the working tables, widgets and layout, then attaches the change listeners last,
		 * so default values written during setup trigger neither packing nor a rule rerun.
		 */
		@SuppressWarnings("unchecked")
		private void initialize(Hashtable<String, Object> aValue)
		{
			// general
			setModal(true);
			setTitle(Loc.translate("t2k.power.title.SPECIFY_RULE"));
			// The original content insets are saved and the dialog's insets are set to zero. The
			// saved values are re-applied only as borders of the colors row and of mExceptions,
			// which leaves the two separators without side padding.
			Insets insets = getContentInsets();
			setContentInsets(new Insets(0, 0, 0, 0));

			// table values
			mValue = aValue;
			// A null value means a new rule: an empty table is used, and the Yes button is
			// relabelled for adding further down.
			if (mValue == null)
			{
				mValue = new Hashtable<String, Object>();
			}

			// A missing FromInk gets defaults that match the first key of each InkPanel combo,
			// plus a zero density and Pure false. An existing one is copied into a new Hashtable;
			// the copy is what the dialog edits, and it replaces the entry in mValue.
			mFromInkValue = new Hashtable<String, Object>();
			Object fromInkValue = mValue.get("FromInk");
			if (fromInkValue == null)
			{
				mFromInkValue.put("Type", "AnyColor");
				mFromInkValue.put("ProcessInkType", "Any");
				mFromInkValue.put("MinimalDensity", Double.valueOf(0));
				mFromInkValue.put("Pure", Boolean.FALSE);
				mFromInkValue.put("Name", "Any Spot Ink");	
			}
			else
			{
				mFromInkValue.putAll((Map) fromInkValue);
			}
			mValue.put("FromInk", mFromInkValue);

			// Same defaulting and copying for ToInk.
			mToInkValue = new Hashtable<String, Object>();
			Object toInkValue = mValue.get("ToInk");
			if (toInkValue == null)
			{
				mToInkValue.put("Type", "AnyColor");
				mToInkValue.put("ProcessInkType", "Any");
				mToInkValue.put("MinimalDensity", Double.valueOf(0));
				mToInkValue.put("Pure",Boolean.FALSE);
				mToInkValue.put("Name", "Any Spot Ink");
			}
			else
			{
				mToInkValue.putAll((Map) toInkValue);
			}
			mValue.put("ToInk", mToInkValue);

			// A new rule starts with one exception row: Trapping set to Automatic, listed alone in
			// ExceptionOrder.
			mExceptionsValue = new Hashtable<String, Object>();
			Object exceptionsValue = mValue.get("Exceptions");
			if (exceptionsValue == null)
			{
				mExceptionsValue.put("Trapping", "Automatic");
				Vector <String> initialOrder = new Vector <String>(Arrays.asList(new String[] {"Trapping"}));
				mExceptionsValue.put("ExceptionOrder", initialOrder);
			}
			else
			{
				// putAll copies references, so the ExceptionOrder vector here is the same object
				// as the one in the original Exceptions table.
				mExceptionsValue.putAll((Map) exceptionsValue);
			}
			mValue.put("Exceptions", mExceptionsValue);

			// components
			TGC_TOptionsAdapter optionsAdapterA = new TGC_TOptionsAdapter(mFromInkValue);
			// Each sub-table gets its own adapter, so the InkPanel and ExceptionsPanel widgets
			// read and write it through the TGF_IOptions interface.
			TGC_TOptionsAdapter optionsAdapterB = new TGC_TOptionsAdapter(mToInkValue);
			TGC_TOptionsAdapter optionsAdapterC = new TGC_TOptionsAdapter(mExceptionsValue);
			mFromInk = new InkPanel(optionsAdapterA, Loc.translate("t2k.power.caption.FROM"));
			mToInk = new InkPanel(optionsAdapterB, Loc.translate("t2k.power.caption.TO"));
			// ExceptionsPanel receives the dialog's manager, so its TrapCorners row can register
			// the miter revealer there.
			mExceptions = new ExceptionsPanel(optionsAdapterC, mRuleParameterManager);

			// content
			// ... colors
			JPanel colors = new JPanel();
			colors.setLayout(new BorderLayout());
			// The From and To panels sit at the two ends of the colors row.
			colors.add(mFromInk, BorderLayout.LINE_START);
			colors.add(mToInk, BorderLayout.LINE_END);
			colors.setBorder(BorderFactory.createEmptyBorder(insets.top, insets.left, 0, insets.right));
			// ... exceptions
			mExceptions.setBorder(BorderFactory.createEmptyBorder(0, insets.left, 0, insets.right));

			// Separators above and below frame the exception rows.
			JPanel exceptions = new JPanel();
			exceptions.setLayout(new BorderLayout());
			exceptions.add(new TGC_TParameterSeparator(), BorderLayout.PAGE_START);
			exceptions.add(mExceptions, BorderLayout.CENTER);
			exceptions.add(new TGC_TParameterSeparator(), BorderLayout.PAGE_END);

			// ... other
			JPanel content = new JPanel();
			content.setLayout(new BorderLayout());
			content.add(colors, BorderLayout.PAGE_START);
			content.add(exceptions, BorderLayout.CENTER);

			// update() runs before the listeners are attached. It fills the widgets and, through
			// ExceptionsPanel.update(), creates the exception rows and their editor components.
			setContent(content);
			update();

			// buttons
			if (aValue == null)
			{
				getYesButton().setText(Loc.translate("applications.caption.ADD"));
			}
			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);

			// layout
			pack();
			// The packed size becomes the minimum. packVertically() may later lower the minimum
			// height but keeps its width.
			setMinimumSize(getSize());
			setLocationRelativeTo(null);

			// listen to options change to update layout
			RuleOptionChangeHandler handler = new RuleOptionChangeHandler(true);
			// Ink changes can reveal or hide rows, so both ink adapters share a handler that also
			// repacks. Exception changes only rerun the rule manager, because AddAction and
			// RemoveAction repack by themselves.
			optionsAdapterA.addPropertyChangeListener(handler);
			optionsAdapterB.addPropertyChangeListener(handler);
			optionsAdapterC.addPropertyChangeListener(new RuleOptionChangeHandler(false));

		}

		private Hashtable<String, Object> getValue()
		{
			return mValue;
		}

		private void update()
		{
			mFromInk.update();
			mToInk.update();
			mExceptions.update();
			// The rule manager runs after every widget has been refreshed.
			mRuleParameterManager.update();
		}

		private class RuleOptionChangeHandler implements PropertyChangeListener
		{
			/**
			 * True for the ink handler, false for the exceptions handler.
			 */
			private boolean mPackVertically;

			public RuleOptionChangeHandler(boolean aPackVertically)
			{
				mPackVertically = aPackVertically;
			}

			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				// Rules are applied before packing, so the preferred height is measured with the
				// new visibility in place.
				mRuleParameterManager.update();
				if (mPackVertically)
				{
					packVertically();
				}
			}
		};

		/**
		 * A Source/Dest rule color panel. <br>
		 */
		private class InkPanel extends JPanel
		{
			private TGC_TComboBox mType;
			private TGC_TComboBox mProcessInkType;
			private TGC_TComboBox mName;
			private TGC_TFormattedTextField mMinimumDensity;
			private TGC_TCheckBox mPure;

			/**
			 * Builds five widgets over one ink sub-table; the title caption goes on the Type row
			 * only.
			 */
			public InkPanel(TGF_IOptions aOptionsModel, String aTitle)
			{
				setOpaque(false);

				//
				// Build main components
				//

				// ... Type
				Vector <String> typeKeys = new Vector <String>(Arrays.asList(new String[] {"AnyColor", "ProcessInk", "SpotInk", "OpaqueInk", "Image", "Gradient", "EmptyBackground", "RegistrationColor"}));
				String []			typeLabels =
				{
					Loc.translate("t2k.power.choice.ANY_COLOR"),
					Loc.translate("t2k.power.choice.PROCESS_INK"),
					Loc.translate("t2k.power.choice.SPOT_INK"),
					Loc.translate("t2k.power.choice.OPAQUE_INK"),
					Loc.translate("t2k.power.choice.IMAGE"),
					Loc.translate("t2k.power.choice.GRADIENT"),
					Loc.translate("t2k.power.choice.EMPTY_BACKGROUND"),
					Loc.translate("t2k.power.choice.REGISTRATION_COLOR"),
				};
				// The Type keys match keys of sInkConstant2Loc, which RuleFormatter uses to print
				// an ink of that type.
				mType = new TGC_TComboBox(aOptionsModel, "Type", typeKeys, typeLabels);
				// ... Process ink type
				Vector <String> processInkTypeKeys = new Vector <String>(Arrays.asList(new String[] {"Any", "Cyan", "Magenta", "Yellow", "Black"}));
				String []			processInkTypeLabels =
				{
					Loc.translate("t2k.power.choice.ANY_PROCESS_INK"),
					Loc.translate("t2k.power.choice.CYAN"),
					Loc.translate("t2k.power.choice.MAGENTA"),
					Loc.translate("t2k.power.choice.YELLOW"),
					Loc.translate("t2k.power.choice.BLACK"),
				};
				mProcessInkType = new TGC_TComboBox(aOptionsModel, "ProcessInkType", processInkTypeKeys, processInkTypeLabels);
				// ... Spot Ink Type
				Vector <String> spotInkTypeKeys = new Vector <String>(Arrays.asList(new String[] {"Any Spot Ink"}));
				String []			spotInkTypeLabels =
				{
					Loc.translate("t2k.power.choice.ANY_SPOT_INK"),
				};
				// Name is an editable combo with one fixed key, Any Spot Ink; any other name is
				// typed in, and InkComboBoxEditor passes typed text through
				// T2K_TColorNameTranslator when the combo reads the item.
				mName = new TGC_TComboBox(aOptionsModel, "Name", spotInkTypeKeys, spotInkTypeLabels);
				mName.setEditable(true);
				mName.setLocalizedEditor(true);
				mName.setEditor(new InkComboBoxEditor(mName.getEditor()));
				// ... Minimum Ink Density
				mMinimumDensity = new TGC_TFormattedTextField(aOptionsModel, "MinimalDensity");
				mMinimumDensity.setColumns(10);
				// Density uses the shared 0.0 to 1.0 percent format; RuleFormatter leaves a
				// density of exactly 0 out of the rule summary.
				mMinimumDensity.setFormat(mPercentFormat);
				// ... Pure
				mPure = new TGC_TCheckBox(aOptionsModel, Loc.translate("t2k.power.check.COLOR_MUST_BE_PURE"), "Pure");
				// ... common group
				TGC_TParameterGroup group1 = new TGC_TParameterGroup();
				// ... parameter boxes
				TGC_TParameterBox minimalDensityBox = new TGC_TParameterBox();
				// The density caption is a plain label inside the box, so it is revealed and
				// hidden together with the field.
				minimalDensityBox.add(new JLabel(Loc.translate("t2k.power.caption.MINIMUM_DENSITY")));
				minimalDensityBox.add(mMinimumDensity);

				//
				// Add components
				//

				setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
				add(new TGC_TParameterContainer(group1, mType, aTitle));
				add(new TGC_TParameterContainer(group1, mProcessInkType));
				add(new TGC_TParameterContainer(group1, mName));
				add(new TGC_TParameterContainer(group1, minimalDensityBox));
				add(new TGC_TParameterContainer(group1, mPure));

				//
				// Add links between components
				//

				// ... Set Revealers

				// for Process ink
				TGC_TParameterRevealer showProcessInkTypeRevealer = new TGC_TParameterRevealer(aOptionsModel, "Type", "ProcessInk");
				TGC_TParameterRevealer spotInkTypeRevealer = new TGC_TParameterRevealer(aOptionsModel, "Type", "SpotInk");
				// The OR revealer covers both process and spot inks, so density and purity apply
				// to both, while ProcessInkType and Name each belong to one type only.
				TGC_TCompoundRevealer showProcessOrSpotInkTypeRevealer = new TGC_TCompoundRevealer(showProcessInkTypeRevealer, spotInkTypeRevealer, TGC_TCompoundRevealer.Operator.OR);
	
				// For any ink
				RuleDialog.this.mRuleParameterManager.addRevealer(mProcessInkType, showProcessInkTypeRevealer);
				// RuleDialog.this selects the dialog's manager; all four rules rerun on every ink
				// change through RuleOptionChangeHandler.
				RuleDialog.this.mRuleParameterManager.addRevealer(mName, spotInkTypeRevealer);
				RuleDialog.this.mRuleParameterManager.addRevealer(minimalDensityBox, showProcessOrSpotInkTypeRevealer);
				RuleDialog.this.mRuleParameterManager.addRevealer(mPure, showProcessOrSpotInkTypeRevealer);
			}

			public void update()
			{
				// Refreshes the five widgets from the ink sub-table.
				mType.update();
				mProcessInkType.update();
				mName.update();
				mMinimumDensity.update();
				mPure.update();
			}
		};
	};

	/**
	 * The exceptions panel for a rule dialog. <br>
	 */
	private class ExceptionsPanel extends JPanel
	{
		/**
		 * mModel wraps the Exceptions sub-table, which holds ExceptionOrder plus one value per
		 * chosen option key.
		 */
		private TGF_IOptions mModel;
		/**
		 * Rows in the same order as ExceptionOrder; launch() rebuilds the order from them.
		 */
		private ArrayList <ExceptionRow> mRows;

		/**
		 * All nine option keys and their labels, index-aligned. Each row is offered this list
		 * minus the keys that other rows use.
		 */
		private Vector <String> mChoicesModel;
		private String [] mChoicesLoc;
		/**
		 * Width of a combo that holds all nine labels, so every row's choice combo has the same
		 * width whatever subset it offers.
		 */
		private int mFixedChoiceWidth; 
		/**
		 * One editor instance serves all rows, which lets it keep the single trap corners box
		 * across rebuilds.
		 */
		private MyExceptionRowEditor mRowEditor;

		private TGC_TParameterManager mRuleParameterManager;

		public ExceptionsPanel(TGF_IOptions aModel, TGC_TParameterManager aRuleParameterManager)
		{
			setOpaque(false);
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			mModel = aModel;

			mRuleParameterManager = aRuleParameterManager;
	
			mRows = new ArrayList <ExceptionRow>();
			mRowEditor = new MyExceptionRowEditor();

			//
			// Build parameter panels
			//

			// ... choices
			mChoicesModel = new Vector <String>(Arrays.asList(new String[]{
					                                     "Trapping",
					                                     "TrapDistance",
					                                     "TrapColorIntensity",
					                                     "Pullback",
					                                     "PullbackDistance",
					                                     "ReverseTrapping",
					                                     "TruncateTraps",
					                                     "EndCaps",
					                                     "TrapCorners",
					                                   }));
			mChoicesLoc = new String[]{
	                                     Loc.translate("t2k.power.choice.TRAPPING_DIRECTION"),
	                                     Loc.translate("t2k.power.choice.TRAPPING_DISTANCE"),
	                                     Loc.translate("t2k.power.choice.TRAP_COLOR_INTENSITY"),
	                                     Loc.translate("t2k.power.choice.PULL_BACK"),
	                                     Loc.translate("t2k.power.choice.PULL_BACK_DISTANCE"),
	                                     Loc.translate("t2k.power.choice.REVERSE"),
	                                     Loc.translate("t2k.power.choice.TRUNCATE_TRAPS"),
	                                     Loc.translate("t2k.power.choice.END_CAPS"),
	                                     Loc.translate("t2k.power.choice.TRAP_CORNERS"),
	                                   };
			// ... fixed choice width
			@SuppressWarnings({"rawtypes", "unchecked"})
			TGF_IOptions dummyOptionsModel = new TGC_TOptionsAdapter(new Hashtable(1));
			// A throwaway combo on an empty adapter is built only to measure its preferred width
			// with all nine labels.
			mFixedChoiceWidth = new TGC_TComboBox(dummyOptionsModel, "Dummy", mChoicesModel, mChoicesLoc).getPreferredSize().width;
		}

		/**
		 * Rebuilds every row from ExceptionOrder. For the order [Trapping, EndCaps], row 0 offers
		 * the nine keys minus EndCaps and row 1 the nine keys minus Trapping; keys and labels are
		 * removed at the same index, so they stay aligned.
		 */
		public void update()
		{
			// Old rows, and the listeners attached to them, are dropped before the rebuild.
			removeAll();
			mRows.clear();

			@SuppressWarnings("unchecked")
			Vector <String> order = (Vector <String>) mModel.getOption("ExceptionOrder");

			// re-create rows
			for (int i = 0; i < order.size(); i++)
			{
				// get current choice
				String choice = (String) order.get(i);

				// create row, offering only the choices not used by other rows
				Vector <String> choices = new Vector <String>(mChoicesModel);
				Vector <String> localizedChoices = new Vector <String>(Arrays.asList(mChoicesLoc));
				for (int j = 0; j < order.size(); j++)
				{
					// A row keeps its own choice in its list.
					if (i == j)
					{
						continue;
					}

					int indexToRemove = choices.indexOf(order.get(j));
					choices.remove(indexToRemove);
					localizedChoices.remove(indexToRemove);
				}
				// The editor is set before the selection, so the selection change builds the
				// editor component in the placeholder. Public-parameter support is turned off for
				// the choice combo.
				ExceptionRow exceptionRow = new ExceptionRow(choices, localizedChoices.toArray(new String[localizedChoices.size()]), mFixedChoiceWidth);
				exceptionRow.setEditor(mRowEditor);
				exceptionRow.setSelectedOption(choice);
				exceptionRow.mOptionCombo.setAllowPublicParameterSupport( false );

				// add listeners
				exceptionRow.addOptionChangeListener(new PropertyChangeListener()
				{
					// Runs when the user picks another option in a row. Events with a null old or
					// new value, such as the first selection set during a rebuild, are ignored.
					// Otherwise the new order is saved, and each row's choices are rebuilt as the
					// nine keys minus those selected in other rows.
					public void propertyChange(PropertyChangeEvent aEvent)
					{
						if ((aEvent.getOldValue() == null) || (aEvent.getNewValue() == null))
						{
							return;
						}

						// Saving first makes ExceptionOrder hold the new selection, so the loop
						// below reads current choices. Values of options that left the order are
						// kept until the dialog is confirmed.
						launch(false);

						// update available choices in other rows
						@SuppressWarnings("unchecked")
						Vector <String> order = (Vector <String>) mModel.getOption("ExceptionOrder");
						for (int i = 0; i < mRows.size(); i++)
						{
							// create all possible choices
							ExceptionRow exceptionRow = (ExceptionRow) mRows.get(i);
							Vector <String> choices = new Vector <String>(mChoicesModel);
							Vector <String> localizedChoices = new Vector <String>(Arrays.asList(mChoicesLoc));

							// remove all choices already set for other rules
							for (int j = 0; j < order.size(); j++)
							{
								String optionValue = (String) order.get(j);
								// Skips the key this row selects, so its own choice stays
								// available.
								if (optionValue.equals(exceptionRow.getSelectedOption()))
								{
									continue;
								}

								int index = choices.indexOf(optionValue);
								choices.remove(index);
								localizedChoices.remove(index);
							}

							// register available choices
							exceptionRow.setChoices(choices, localizedChoices.toArray(new String[localizedChoices.size()]));
						}
					}
				});

				// build row panel with add/remove buttons
				JPanel placeholder = new JPanel();
				placeholder.setOpaque(false);
				placeholder.setLayout(new BoxLayout(placeholder, BoxLayout.LINE_AXIS));
				placeholder.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
				// on mac use squared-rounded buttons and prefer using plus/minus icon
				JButton add;
				JButton remove;
				// Icon buttons differ by platform: plus and minus icons on macOS, the scope add
				// and remove icons elsewhere.
				if (BG_TSystem.MAC_OS_X)
				{
					add = new BG_TRoundRectCircularButton(BG_TImageIcon.LoadImageFor("mac_plus"));
					remove = new BG_TRoundRectCircularButton(BG_TImageIcon.LoadImageFor("mac_min"));
				} 
				else
				{
					add = new BG_TSquareGradientButton(BG_TImageIcon.LoadImageFor("scope_button_add"));
					remove = new BG_TSquareGradientButton(BG_TImageIcon.LoadImageFor("scope_button_remove"));
				}
				// Each button's action holds its row, so add inserts after that row and remove
				// drops that row's option.
				add.addActionListener(new AddAction(exceptionRow));
				remove.addActionListener(new RemoveAction(exceptionRow));
				// The remove button is placed before the add button.
				placeholder.add(remove);
				placeholder.add(Box.createHorizontalStrut(3));
				placeholder.add(add);

				// other
				JPanel content = new JPanel();
				content.setOpaque(false);
				// The row takes the centre and the buttons the end of the line, under
				// BG_TPackedBorderLayout.
				content.setLayout(new BG_TPackedBorderLayout(false, true));
				content.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
				content.add(exceptionRow, BorderLayout.CENTER);
				content.add(placeholder, BorderLayout.LINE_END);

				// add to table
				add(content);

				// add to list
				mRows.add(exceptionRow);
			}

			// Trailing glue keeps the rows packed at the top; revalidate() lays the panel out
			// again after the removeAll() above.
			add(Box.createVerticalGlue());
			revalidate();
		}

		/**
		 * The full save used when the dialog is confirmed: it writes the order and clears unused
		 * option values.
		 */
		public void launch()
		{
			launch(true);
		}

		/**
		 * Builds a new ExceptionOrder from the rows' current selections and stores it. With
		 * aCleanupUnused true, each of the nine keys not in the order is cleared together with its
		 * extra options: for the order [Trapping, EndCaps], TrapCorners is cleared and so is
		 * MiterLimit, while the Trapping and EndCaps values stay.
		 */
		private void launch(boolean aCleanupUnused)
		{
			// save new order
			Vector <String> order = new Vector <String>(mRows.size());
			for (ExceptionRow row : mRows)
			{
				order.add(row.getSelectedOption());
			}
			// Storing the new Vector fires a change only when it differs by equals from the stored
			// order, since PropertyChangeSupport skips equal non-null values.
			mModel.setOption("ExceptionOrder", order);

			if (aCleanupUnused)
			{
				// remove all option values that are not in the order
				for (String key : mChoicesModel)
				{
					if (!order.contains(key))
					{
						// remove key
						mModel.setOption(key, null);

						// remove extra options, if any
						String [] extraOptions = mRowEditor.getExtraOptions(key);
						if (extraOptions != null)
						{
							for (String extraOption : extraOptions)
							{
								mModel.setOption(extraOption, null);
							}
						}
					}
				}
			}
		}

		private class MyExceptionRowEditor implements ExceptionRowEditor
		{
			private TGC_TComboBox mTrapCorners;
			private TGC_TFormattedTextField mMiterLimit;
			private TGC_TParameterBox mTrapCornersBox = null; 

			/**
			 * Writes a default when the option is unset, then returns a widget bound to that key
			 * of the Exceptions sub-table and already refreshed from it. An unknown key gives
			 * null, and ExceptionRow then leaves its placeholder as it was.
			 */
			public Component getExceptionRowEditorComponent(String aOptionValue)
			{
				if ("Trapping".equals(aOptionValue))
				{
					// set default value
					if (mModel.getOption(aOptionValue) == null)
					{
						mModel.setOption(aOptionValue, "Automatic");
					}

					// create comboBox
					Vector <String> choices = new Vector <String>(Arrays.asList(new String[] {"Automatic", "Force", "NotAllowed"}));
					// The Trapping, Pullback and ReverseTrapping rows share the keys Automatic,
					// Force and NotAllowed, each with its own labels.
					String [] titles =
					{
						Loc.translate("t2k.power.choice.AUTOMATIC"),
						Loc.translate("t2k.power.choice.rule.trapdir.FORCE"),
						Loc.translate("t2k.power.choice.rule.trapdir.NOT_ALLOWED"),
					};
					TGC_TComboBox comboBox = new TGC_TComboBox(mModel, aOptionValue, choices, titles);
					comboBox.update();
					return comboBox;
				}
				else if ("TrapDistance".equals(aOptionValue) || "PullbackDistance".equals(aOptionValue))
				{
					// set default value
					if (mModel.getOption(aOptionValue) == null)
					{
						// The distance default is stored as the String "0.2" rather than as a
						// Double.
						mModel.setOption(aOptionValue, String.valueOf(0.2));
					}

					// create textField
					TGC_TFormattedTemplateTextField textField = new TGC_TFormattedTemplateTextField(mModel, aOptionValue, mTemplateModel); 
					textField.setColumns(10);
					// The smart distance format and the template model are the same instances used
					// by the tab's distance fields.
					textField.setFormat(mSmartDistanceFormat);
					textField.update();
					return textField;
				}
				else if ("TrapColorIntensity".equals(aOptionValue))
				{
					// set default value
					if (mModel.getOption(aOptionValue) == null)
					{
						// Defaults to 1.0, the upper bound of the shared percent format.
						mModel.setOption(aOptionValue, new Double(1));
					}
					TGC_TFormattedTextField trapColorIntensityField = createTrapColorIntensityField(mModel);
					trapColorIntensityField.update();
					return trapColorIntensityField;
				}
				else if ("Pullback".equals(aOptionValue))
				{
					// set default value
					if (mModel.getOption(aOptionValue) == null)
					{
						mModel.setOption(aOptionValue, "Automatic");
					}

					// create comboBox
					Vector <String> choices = new Vector <String>(Arrays.asList(new String[] {"Automatic", "Force", "NotAllowed"}));
					String [] titles =
					{
						Loc.translate("t2k.power.choice.AUTOMATIC"),
						Loc.translate("t2k.power.choice.ALWAYS_PULL_BACK"),
						Loc.translate("t2k.power.choice.DO_NOT_PULL_BACK"),
					};
					TGC_TComboBox comboBox = new TGC_TComboBox(mModel, aOptionValue, choices, titles);
					comboBox.update();
					return comboBox;
				}
				else if ("ReverseTrapping".equals(aOptionValue))
				{
					// set default value
					if (mModel.getOption(aOptionValue) == null)
					{
						mModel.setOption(aOptionValue, "Automatic");
					}

					// create comboBox
					Vector <String> choices = new Vector <String>(Arrays.asList(new String[] {"Automatic", "Force", "NotAllowed"}));
					String [] titles =
					{
						Loc.translate("t2k.power.choice.AUTOMATIC"),
						Loc.translate("t2k.power.choice.ALWAYS_TRAP_REVERSED"),
						Loc.translate("t2k.power.choice.DO_NOT_TRAP_REVERSED"),
					};
					TGC_TComboBox comboBox = new TGC_TComboBox(mModel, aOptionValue, choices, titles);
					comboBox.update();
					return comboBox;
				}
				else if ("TruncateTraps".equals(aOptionValue))
				{
					// set default value
					if (mModel.getOption(aOptionValue) == null)
					{
						mModel.setOption(aOptionValue, "OnCenter");
					}
					TGC_TComboBox truncateTrapsComboBox = createTruncateTrapsCombo(mModel);
					truncateTrapsComboBox.update();
					return truncateTrapsComboBox;
				}
				else if ("EndCaps".equals(aOptionValue))
				{
					// set default value
					if (mModel.getOption(aOptionValue) == null)
					{
						mModel.setOption(aOptionValue, "Perpendicular");
					}
					TGC_TComboBox endCapsComboBox = createEndCapsCombo(mModel);
					endCapsComboBox.update();
					return endCapsComboBox;
				}
				else if ("TrapCorners".equals(aOptionValue))
				{
					// make sure all values are defined
					if (mModel.getOption(aOptionValue) == null)
					{
						// TrapCorners needs two values: the corner type, defaulting to Rounded,
						// and MiterLimit, defaulting to 4.
						mModel.setOption(aOptionValue, "Rounded");
					}
					if (mModel.getOption("MiterLimit") == null)
					{
						mModel.setOption("MiterLimit", Double.valueOf(4));
					}

					// init box, if required
					if (mTrapCornersBox == null)
					{
						// The box, its widgets and its revealer are built once and reused on later
						// calls, so rebuilding the rows does not add another revealer for the
						// miter field.
						mTrapCorners = createTrapCornersCombo(mModel);
						mMiterLimit = createMiterLimitField(mModel);
						// When the miter field or one of its ancestors is added to a shown
						// hierarchy, the window holding the panel is validated so its layout takes
						// the field in.
						mMiterLimit.addAncestorListener(new AncestorListener()
						{
							public void ancestorRemoved(AncestorEvent event)
							{
							}

							public void ancestorMoved(AncestorEvent event)
							{
							}

							public void ancestorAdded(AncestorEvent event)
							{
								if (mMiterLimit == event.getSource())
								{
									// resize upper window
									Window window = SwingUtilities.getWindowAncestor(ExceptionsPanel.this);
									if (window != null)
									{
										window.validate();
									}
								}
							}
						});

						// create box
						mTrapCornersBox = new TGC_TParameterBox();
						mTrapCornersBox.add(mTrapCorners);
						mTrapCornersBox.add(mMiterLimit);

						// ... Revealers
						TGC_TParameterRevealer revealMiterLimitParameterRevealer = new TGC_TParameterRevealer(mModel, "TrapCorners", "Mitered");
						// ... Parameter manager
						mRuleParameterManager.addRevealer(mMiterLimit, revealMiterLimitParameterRevealer);
					}

					// update and return
					mTrapCorners.update();
					// The widgets are refreshed and the manager rerun, so the miter revealer
					// reflects the current TrapCorners value before the box is returned.
					mMiterLimit.update();
					mRuleParameterManager.update();
					return mTrapCornersBox;
				}

				return null;
			}

			/**
			 * Lists keys stored alongside an option; launch(true) clears them when that option
			 * leaves the order. Only TrapCorners has one, MiterLimit.
			 */
			public String[] getExtraOptions(String aOptionValue)
			{
				if ("TrapCorners".equals(aOptionValue))
				{
					return new String[] {"MiterLimit"};
				}

				return null;
			}

			/**
			 * Distance editors go in the centre of the row and fill the remaining width; the
			 * others keep their preferred width.
			 */
			public boolean isStretch(String aOptionValue)
			{
				return "TrapDistance".equals(aOptionValue) || "PullbackDistance".equals(aOptionValue);
			}
		};

		private class AddAction extends AbstractAction
		{
			private ExceptionRow mRow;

			public AddAction(ExceptionRow aRow)
			{
				mRow = aRow;
			}

			/**
			 * Inserts, right after this row, the first key in mChoicesModel order that no row
			 * uses. For the order [Trapping, TrapDistance], adding from Trapping inserts
			 * TrapColorIntensity at index 1. When all nine keys are in use, nothing changes.
			 */
			public void actionPerformed(ActionEvent e)
			{
				// save changes before updating
				launch(false);

				// find a choice for the new row
				@SuppressWarnings("unchecked")
				Vector <String> order = (Vector <String>) mModel.getOption("ExceptionOrder");
				String firstUnusedChoice = null;
				for (String choice : mChoicesModel)
				{
					if (!order.contains(choice))
					{
						firstUnusedChoice = choice;
						break;
					}
				}
				if (firstUnusedChoice == null)
				{
					return;
				}

				// insert row
				int index = order.indexOf(mRow.getSelectedOption());
				// A row whose option is missing from the order adds nothing.
				if (index < 0)
				{
					return;
				}

				// order is the Vector that launch(false) just stored, so inserting here changes
				// the Exceptions table directly, with no setOption call or change event; update()
				// then reads it back.
				order.add(index + 1, firstUnusedChoice);

				// update panel
				update();

				// resize upper window
				Window window = SwingUtilities.getWindowAncestor(ExceptionsPanel.this);
				// Only a RuleDialog is repacked; packVertically() keeps the width and follows the
				// new preferred height.
				if (window instanceof RuleDialog)
				{
					((RuleDialog) window).packVertically();
				}
			}
		};

		private class RemoveAction extends AbstractAction
		{
			private ExceptionRow mRow;

			public RemoveAction(ExceptionRow aRow)
			{
				mRow = aRow;
			}

			/**
			 * At least one row always remains: with a single-entry order the click is ignored.
			 * Otherwise the row's key is removed in place from the stored order and the rows are
			 * rebuilt; the removed option's value stays until launch(true) clears it on confirm.
			 */
			public void actionPerformed(ActionEvent e)
			{
				// save changes before updating
				launch(false);

				// remove from order
				@SuppressWarnings("unchecked")
				Vector <String> order = (Vector <String>) mModel.getOption("ExceptionOrder");
				if (order.size() == 1)
				{
					return;
				}
				order.remove(mRow.getSelectedOption());

				// update panel
				update();

				// resize upper window
				Window window = SwingUtilities.getWindowAncestor(ExceptionsPanel.this);
				if (window instanceof RuleDialog)
				{
					((RuleDialog) window).packVertically();
				}
			}
		};
	};

	/**
	 * A row in the exceptions panel. <br>
	 */
	private static class ExceptionRow extends JPanel
	{
		/**
		 * Each row keeps its selected key in a private one-entry adapter under Option, apart from
		 * the Exceptions sub-table.
		 */
		private TGC_TOptionsAdapter mOptionAdapter;
		private TGC_TComboBox mOptionCombo;
		private JPanel mPlaceholder;
		/**
		 * Null until setEditor(); while it is null, selection changes leave the placeholder empty.
		 */
		private ExceptionRowEditor mEditor = null;

		public ExceptionRow(Vector <String> aChoices, String [] aChoicesLoc, int aFixedChoiceWidth)
		{
			setOpaque(false);

			//
			// Build components
	
			// ... options model
			@SuppressWarnings("rawtypes")
			Hashtable choiceHashtable = new Hashtable(1);
			mOptionAdapter = new TGC_TOptionsAdapter(choiceHashtable);
			mOptionCombo = new TGC_TComboBox(mOptionAdapter, "Option", aChoices, aChoicesLoc);
			mPlaceholder = new JPanel(new BorderLayout());
			mPlaceholder.setOpaque(false);

			//
			// Build panel
			//
			setLayout(new BorderLayout(2, 0));
			// A positive width fixes the combo to that width and lets it fill it; otherwise the
			// combo keeps its own preferred width.
			if (aFixedChoiceWidth > 0)
			{
				add(new FixedWidthBox(mOptionCombo, aFixedChoiceWidth, true), BorderLayout.LINE_START);
			}
			else
			{
				add(mOptionCombo, BorderLayout.LINE_START);
			}
			// The centre placeholder receives the editor component for the selected option.
			add(mPlaceholder, BorderLayout.CENTER);

			//
			// Add listener between combo and placeholder
			//
			mOptionAdapter.addPropertyChangeListener("Option", new PropertyChangeListener()
			{
				// Swaps in the editor component for the new selection; a null component from the
				// editor leaves the old one in place.
				public void propertyChange(PropertyChangeEvent aEvent)
				{
					if (mEditor == null)
					{
						return;
					}

					// create edition component
					String option = (String) aEvent.getNewValue();
					Component component = mEditor.getExceptionRowEditorComponent(option);
					if (component == null)
					{
						return;
					}
	
					// add in placeholder
					mPlaceholder.removeAll();
					// Stretch components go in the centre to fill the row; the others sit at the
					// start at their preferred width.
					if (mEditor.isStretch(option))
					{
						mPlaceholder.add(component, BorderLayout.CENTER);
					}
					else
					{
						mPlaceholder.add(component, BorderLayout.LINE_START);
					}
					revalidate();
					// The parent is repainted only once the row has been attached to one.
					if (getParent() != null)
					{
						getParent().repaint();
					}
				}
			});
		}

		public void setEditor(ExceptionRowEditor aEditor)
		{
			mEditor = aEditor;
		}

		/**
		 * Writing the option fires the listener above, which builds the editor component; the
		 * combo is then refreshed to show the key.
		 */
		public void setSelectedOption(String aOption)
		{
			mOptionAdapter.setOption("Option", aOption);
			mOptionCombo.update();
		}

		public String getSelectedOption()
		{
			return (String) mOptionAdapter.getOption("Option");
		}

		public void addOptionChangeListener(PropertyChangeListener aPropertyChangeListener)
		{
			mOptionAdapter.addPropertyChangeListener("Option", aPropertyChangeListener);
		}

		/**
		 * Replaces the offered keys and labels, then refreshes the combo from the stored Option
		 * value.
		 */
		public void setChoices(Vector <String> aChoices, String [] aChoicesLoc)
		{
			mOptionCombo.SetChoices(aChoices, aChoicesLoc);
			mOptionCombo.update();
		}
	};

	/**
	 * A panel whose width is always fixed to a given value. This class should only be used for local
	 * window layouts. <br>
	 */
	private static class FixedWidthBox extends JPanel
	{
		/**
		 * Minimum and preferred widths are forced to mWidth while heights come from the content;
		 * the maximum size is the content's own preferred size.
		 */
		private int mWidth;

		public FixedWidthBox(Component aComponent, int aWidth)
		{
			this(aComponent, aWidth, false);
		}

		public FixedWidthBox(Component aComponent, int aWidth, boolean aUpToSize)
		{
			super(new BorderLayout());
			setOpaque(false);
			mWidth = aWidth;
	
			// With aUpToSize the component goes in the centre and stretches to the box width;
			// otherwise it sits at the start at its own width.
			if (aUpToSize)
			{
				add(aComponent, BorderLayout.CENTER);
			}
			else
			{
				add(aComponent, BorderLayout.LINE_START);
			}
		}

		@Override
		public Dimension getMinimumSize()
		{
			Dimension size = super.getMinimumSize();
			size.width = mWidth;
			return size;
		}

		@Override
		public Dimension getPreferredSize()
		{
			Dimension size = super.getPreferredSize();
			size.width = mWidth;
			return size;
		}

		@Override
		public Dimension getMaximumSize()
		{
			return super.getPreferredSize();
		}
	};

	/**
	 * Provides the editing component for each exception row option. <br>
	 */
	private interface ExceptionRowEditor
	{
		/**
		 * Returns the widget for an option key, or null when the key has no editor.
		 */
		public Component getExceptionRowEditorComponent(String aOptionValue);

		/**
		 * True when the widget should fill the row width.
		 */
		public boolean isStretch(String aOptionValue);
	};

	/**
	 * A simply TGF_IOptions wrapper for non-permanent rules. <br>
	 */
	private static class TGC_TOptionsAdapter implements TGF_IOptions
	{
		/**
		 * Holds the given Hashtable itself, so writes through the adapter change the caller's
		 * table directly.
		 */
		private Hashtable<String, Object> mOptions;
		private PropertyChangeSupport mPropertyChangeSupport;

		public TGC_TOptionsAdapter(Hashtable<String, Object> aOptions)
		{
			mOptions = aOptions;
			mPropertyChangeSupport = new PropertyChangeSupport(this);
		}

		public Object getOption(String aKey)
		{
			return mOptions.get(aKey);
		}

		/**
		 * A null value removes the key, because a Hashtable cannot hold null values. A change is
		 * fired with the old and new values; PropertyChangeSupport skips it when both are equal
		 * and non-null. The method returns the value passed in, not the previous one.
		 */
		public Object setOption(String aKey, Object aValue)
		{
			Object oldValue;
			if (aValue == null)
			{
				oldValue = mOptions.remove(aKey);
			}
			else
			{
				oldValue = mOptions.put(aKey, aValue);
			}

			mPropertyChangeSupport.firePropertyChange(aKey, oldValue, aValue);
			return aValue;
		}

		/**
		 * Returns null, so these adapters offer no public parameters model.
		 */
		public TGFS_TPublicParametersModel getPublicParametersModel() 
		{ 
			return null;
		}

		public void addPropertyChangeListener(PropertyChangeListener aListener)
		{
			mPropertyChangeSupport.addPropertyChangeListener(aListener);
		}

		/**
		 * Listeners added with a name only receive changes of that key, as ExceptionRow does with
		 * Option.
		 */
		public void addPropertyChangeListener(String aName, PropertyChangeListener aListener)
		{
			mPropertyChangeSupport.addPropertyChangeListener(aName, aListener);
		}
	};

	/**
	 * Formatter for rules. <br>
	 */
	private static class RuleFormatter implements BG_IFormatter
	{
		private BG_IFormatter mPercentFormatter;

		public RuleFormatter(BG_IFormatter aPercentFormatter)
		{
			mPercentFormatter = aPercentFormatter; 
		}

		/**
		 * Returns the from-ink text, the translated TO word and the to-ink text, separated by
		 * spaces, or an empty string for any value that is not a Hashtable.
		 */
		@SuppressWarnings("rawtypes")
		public String getString(Object aValue)
		{
			if (!(aValue instanceof Hashtable))
			{
				return "";
			}

			// get inks hashtables
			Hashtable rule = (Hashtable) aValue;
			Hashtable fromInk = (Hashtable) rule.get("FromInk");
			Hashtable toInk = (Hashtable) rule.get("ToInk");

			// format
			return formatInk(fromInk) + " " + Loc.translate("t2k.power.TO") + " " + formatInk(toInk);
		}

		/**
		 * For process and spot inks, a nonzero density and a Pure flag are prefixed, then the ink
		 * name is appended; any other type is replaced by its translated label. Example:
		 * ProcessInk with density 0.5, Pure true and ProcessInkType Cyan gives the formatted 0.5,
		 * a space, the translated PURE, a space, then the translated Cyan.
		 */
		private String formatInk(@SuppressWarnings("rawtypes") Hashtable aValue)
		{
			String s = "";
			String type = (String) aValue.get("Type");

			if ("ProcessInk".equals(type) || "SpotInk".equals(type))
			{
				Object density = aValue.get("MinimalDensity");
				// A missing density and a Double zero both leave the density out.
				if (density != null && !Double.valueOf(0).equals(density))
				{
					s += mPercentFormatter.getString(density);
				}
				Object isPure = aValue.get("Pure");			
				if (Boolean.TRUE.equals(isPure))
				{
					if (!s.isEmpty())
					{
						s += " ";
					}
					s += Loc.translate("t2k.power.PURE");		
				}
			}
			// The separating space is added only after a non-empty prefix.
			if (!s.isEmpty())
			{
				s += " ";
			}

			if ("ProcessInk".equals(type))
			{
				String processInkType = (String) aValue.get("ProcessInkType");
				if (processInkType != null)
				{
					s += sInkConstant2Loc.get(processInkType);
				}
			}
			else if ("SpotInk".equals(type))
			{
				String inkType = (String) aValue.get("Name");
				// Any Spot Ink is shown translated; any other name is shown as typed.
				if ("Any Spot Ink".equals(inkType))
				{
					s += sInkConstant2Loc.get(inkType);
				}
				else if (inkType != null)
				{
					s += inkType;
				}
			}
			else if (type != null)
			{
				// Assignment rather than append: types other than process and spot ink build no
				// prefix, so s is still empty here.
				s = sInkConstant2Loc.get(type);
			}	

			return s;
		}
	};

	/**
	 * Combo box editor that translates typed ink names. <br>
	 */
	private static class InkComboBoxEditor implements ComboBoxEditor
	{
		/**
		 * Every call goes to the combo's original editor; only getItem() changes the result.
		 */
		private ComboBoxEditor mDelegate;
		private T2K_TColorNameTranslator mTranslator;

		public InkComboBoxEditor(ComboBoxEditor aDelegate)
		{
			mDelegate = aDelegate;
			mTranslator = new T2K_TColorNameTranslator();
		}

		public void addActionListener(ActionListener l)
		{
			mDelegate.addActionListener(l);
		}

		public Component getEditorComponent()
		{
			return mDelegate.getEditorComponent();
		}

		/**
		 * Typed strings are passed through the translator before the combo receives them; other
		 * item types are returned unchanged.
		 */
		public Object getItem()
		{
			Object item = mDelegate.getItem();
			if (item instanceof String)
			{
				item = mTranslator.translate((String) item);
			}
			return item;
		}

		public void removeActionListener(ActionListener l)
		{
			mDelegate.removeActionListener(l);
		}

		public void selectAll()
		{
			mDelegate.selectAll();
		}

		/**
		 * Items are shown as given, without translation.
		 */
		public void setItem(Object anObject)
		{
			mDelegate.setItem(anObject);

		}
	};

}
