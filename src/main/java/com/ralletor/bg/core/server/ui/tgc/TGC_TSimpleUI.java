/*
 * Builds one Swing editor widget for a single ticket option and binds it to a private options
 * model that holds the value under a fixed key. createUI picks the widget from the type info:
 * check boxes, text, numeric, unit, date, password, URL, popup, RPC-backed combos, custom setting
 * files, ink panels, and single-column lists or multi-column tables. The static update and commit
 * dispatchers move the value between the model and the widget: launch commits and then reads the
 * model, while update writes the model and then refreshes the widget. Every property change
 * reported by the model is re-fired to the registered listeners as an option change event that
 * carries the option name given at construction. A nested Publishable exposes the widget to the
 * public-parameter framework and builds editor copies on demand. Table rows are edited in a modal
 * dialog that reuses createUI on a Hashtable-backed adapter.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgtypes.BG_TFileInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt64;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.templatenames.T_TName;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TCustomSettingsType;
import com.ralletor.bg.core.server.ticket.AT_TInkSelectionType;
import com.ralletor.bg.core.server.ticket.AT_TListType;
import com.ralletor.bg.core.server.ticket.AT_TPopupType;
import com.ralletor.bg.core.server.ticket.AT_TRPCType;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ticket.AT_TURLType;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TBG_TURL;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.focusrenderers.BG_TDefaultTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TTextTableCellRenderer;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TUnitFormat;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.tgc.format.TGC_THashtableFormatterAdapter;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterContainer;
import com.ralletor.bg.core.server.ui.tgc.panel.TGC_TParameterGroup;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ISimpleUI;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ISimpleUIServiceProvider;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptionChangeListener;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TOptionChangeEvent;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Dimension;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellRenderer;

public class TGC_TSimpleUI implements TGFS_ISimpleUI {

	/**
	 * Key under which iModel stores the single edited value; the root widget, launch, update,
	 * getOption and the ink selection adapter all use this key, whatever option name the caller
	 * passed in.
	 */
	private static final String DEFAULT_OPTION_NAME = "X";

	private final String iCaption;
	/**
	 * Decides which widget createUI builds; Publishable also returns it as the published type.
	 */
	private final AT_ITypeInfo iTypeInfo;
	/**
	 * Built once in the constructor and may be null when the type info is null, matches no case,
	 * or the widget constructor threw; update and launch both tolerate null.
	 */
	private final JComponent iUI;
	/**
	 * Holds the current value; the listener added in the constructor turns its property changes
	 * into option change events.
	 */
	private final TGF_TSimpleOptionsModel iModel;
	/**
	 * Null when the short constructor is used and for editor copies made by createEditorComponent;
	 * it is only handed out through Publishable.
	 */
	private final TGFS_TPublicParametersModel iPublicParametersModel;
	private final TGFS_ISimpleUIServiceProvider iProvider;
	/**
	 * Device name read by Device; InkSelection.isDevice treats null or blank as no device.
	 */
	private final String iDevice;
	/**
	 * External option name, used in change events, by Publishable, when making editor copies, and
	 * in the ink-selection test inside createUI.
	 */
	private final String iOptionName;
	/**
	 * Created last in the constructor, because its constructor reads getUI().
	 */
	private final Publishable iPublishable;
	/**
	 * Chain input files handed to the ink and layer widgets and returned by
	 * InkSelection.getChainInputs.
	 */
	private final BG_TFileInfo[] iInputs;

	/**
	 * Holds class/listener pairs; fireOptionChangeEvent walks it in pairs.
	 */
	private EventListenerList iListeners;

	/**
	 * Refreshes a widget from the options it was bound to. The instanceof chain stops at the first
	 * match, so a subclass of a listed type is handled by the earliest supertype in the chain, and
	 * TGC_TTemplateList lists go through the TGC_TList branch. A null component, or one that
	 * matches no branch, is left unchanged.
	 */
	public static void update(JComponent aUIComponent) {
		if (aUIComponent == null)
			return;
		if (aUIComponent instanceof TGC_TComboBox)
			((TGC_TComboBox) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TSmartCombo)
			((TGC_TSmartCombo) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TCheckBox)
			((TGC_TCheckBox) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TTextField)
			((TGC_TTextField) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TTemplateText)
			((TGC_TTemplateText) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TPassWordField)
			((TGC_TPassWordField) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TNumericField)
			((TGC_TNumericField) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TDistance)
			((TGC_TDistance) aUIComponent).update();
		else if (aUIComponent instanceof TGC_NumericUnitEditField)
			((TGC_NumericUnitEditField) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TCustomSettingFileSelector)
			((TGC_TCustomSettingFileSelector) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TDateSelector)
			((TGC_TDateSelector) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TForceOutTimePeriod)
			((TGC_TForceOutTimePeriod) aUIComponent).update();
		else if (aUIComponent instanceof TGC_InkPanel)
			((TGC_InkPanel) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TList)
			((TGC_TList) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TSmartDestinationSelector)
			((TGC_TSmartDestinationSelector) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TFormattedTemplateTextField)
			((TGC_TFormattedTemplateTextField) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TListTable)
			((TGC_TListTable) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TURLList) {
			((TGC_TURLList) aUIComponent).update();
		} else if (aUIComponent instanceof TGC_TSmartInkCombo)
			((TGC_TSmartInkCombo) aUIComponent).update();
		else if (aUIComponent instanceof TGC_TShuttleSoapPanel)
			((TGC_TShuttleSoapPanel) aUIComponent).update();
	}

	/**
	 * Writes a widget's pending edit back into its bound options, the counterpart of update. Each
	 * type uses its own entry point: commitEdit, launch, both, save or Save. The checks run in a
	 * different order from update's, which matters only for types that extend one another. A null
	 * or unmatched component is ignored.
	 */
	public static void commit(JComponent aUIComponent) {
		if (aUIComponent == null)
			return;
		if (aUIComponent instanceof TGC_TCheckBox)
			((TGC_TCheckBox) aUIComponent).launch();
		else if (aUIComponent instanceof TGC_TComboBox)
			((TGC_TComboBox) aUIComponent).commitEdit();
		else if (aUIComponent instanceof TGC_TSmartCombo)
			((TGC_TSmartCombo) aUIComponent).commitEdit();
		else if (aUIComponent instanceof TGC_TTextField) {
			// Text and password fields call commitEdit first and then launch, in that order.
			TGC_TTextField lTextField = ((TGC_TTextField) aUIComponent);
			lTextField.commitEdit();
			lTextField.launch();
		} else if (aUIComponent instanceof TGC_TTemplateText)
			((TGC_TTemplateText) aUIComponent).launch();
		else if (aUIComponent instanceof TGC_TPassWordField) {
			TGC_TPassWordField lPasswordField = (TGC_TPassWordField) aUIComponent;
			lPasswordField.commitEdit();
			lPasswordField.launch();
		} else if (aUIComponent instanceof TGC_TDistance)
			((TGC_TDistance) aUIComponent).commitEdit();
		else if (aUIComponent instanceof TGC_TSmartDestinationSelector)
			((TGC_TSmartDestinationSelector) aUIComponent).commitEdit();
		else if (aUIComponent instanceof TGC_TNumericField)
			((TGC_TNumericField) aUIComponent).commitEdit();
		else if (aUIComponent instanceof TGC_NumericUnitEditField)
			((TGC_NumericUnitEditField) aUIComponent).commitEdit();
		else if (aUIComponent instanceof TGC_TForceOutTimePeriod)
			((TGC_TForceOutTimePeriod) aUIComponent).commitEdit();
		else if (aUIComponent instanceof TGC_TDateSelector) {
			TGC_TDateSelector lDateSelector = ((TGC_TDateSelector) aUIComponent);
			// Any exception from either call is printed and swallowed, so commit still returns
			// normally and the caller goes on to read the model.
			try {
				lDateSelector.commitEdit();
				lDateSelector.launch();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (aUIComponent instanceof TGC_InkPanel)
			((TGC_InkPanel) aUIComponent).save();
		else if (aUIComponent instanceof TGC_TFormattedTemplateTextField)
			((TGC_TFormattedTemplateTextField) aUIComponent).Save();
		else if (aUIComponent instanceof TGC_TShuttleSoapPanel)
			((TGC_TShuttleSoapPanel) aUIComponent).launch();
		else if (aUIComponent instanceof TGC_TList)
			((TGC_TList) aUIComponent).launch();
	}

	/**
	 * Uses DEFAULT_OPTION_NAME as the external option name and passes no public parameters model.
	 */
	public TGC_TSimpleUI(String aCaption, AT_ITypeInfo aTypeInfo, TGFS_ISimpleUIServiceProvider aProvider, String aDevice, BG_TFileInfo[] aInputs) {
		this(DEFAULT_OPTION_NAME, null, aCaption, aTypeInfo, aProvider, aDevice, aInputs);
	}

	/**
	 * Order matters. The model listener is registered before createUI, so writes made while
	 * widgets are built are already forwarded as events. iOptionName, iProvider, iInputs and
	 * iDevice must be set before createUI, because the ink and list branches read them.
	 * Publishable must come after iUI, because it reads getUI().
	 */
	public TGC_TSimpleUI(String aOptionName, TGFS_TPublicParametersModel aPublicParametersModel, String aCaption, AT_ITypeInfo aTypeInfo, TGFS_ISimpleUIServiceProvider aProvider, String aDevice, BG_TFileInfo[] aInputs) {
		iListeners = new EventListenerList();
		iCaption = aCaption;
		iTypeInfo = aTypeInfo;
		iProvider = aProvider;
		iDevice = aDevice;
		iInputs = aInputs;

		iModel = new TGF_TSimpleOptionsModel();
		// Events carry this object as source and aOptionName as the option name, not
		// DEFAULT_OPTION_NAME, so listeners see the external name.
		iModel.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent aEvent) {
				fireOptionChangeEvent(new TGF_TOptionChangeEvent(TGC_TSimpleUI.this, aOptionName, aEvent.getOldValue(), aEvent.getNewValue()));
			}
		});
		iOptionName = aOptionName;
		iPublicParametersModel = aPublicParametersModel;

		// Binds the root widget to iModel under DEFAULT_OPTION_NAME.
		iUI = createUI();

		// Publishable activates itself in its constructor; BGFree deactivates it.
		iPublishable = new Publishable(this);
		iPublishable.setDisplayName(aCaption);
	}

	/**
	 * Check boxes receive the caption in their constructor and need no separate label; shuttle
	 * SOAP panels are also shown without one.
	 */
	@Override
	public boolean needsLabel() {
		return !(iUI instanceof JCheckBox || iUI instanceof TGC_TShuttleSoapPanel);
	}

	/**
	 * Check boxes never stretch, and combo boxes stretch only when editable. For example, the
	 * smart popup combo is set non-editable, so this returns false for it. Every other widget, and
	 * a null iUI, returns true.
	 */
	@Override
	public boolean fillHorizontal() {
		if (iUI instanceof JCheckBox) {
			return false;
		} else if (iUI instanceof BG_TComboBox) {
			return ((BG_TComboBox)iUI).isEditable();
		} else if (iUI instanceof TGC_TSmartCombo) {
			return ((TGC_TSmartCombo)iUI).isEditable();
		} else if (iUI instanceof TGC_TComboBox) {
			return ((TGC_TComboBox)iUI).isEditable();
		} else {
			return true;
		}
	}

	/**
	 * Since fillHorizontal is false only for check boxes and non-editable combos, this returns
	 * true exactly for non-editable combos of the three combo types.
	 */
	@Override
	public boolean restrictWidth() {
		if (fillHorizontal()) {
			return false;
		} else if (iUI instanceof JCheckBox) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public JComponent getUI() {
		return iUI;
	}

	/**
	 * A null option is ignored, so the model keeps its previous value. Otherwise the model is
	 * written first, which may fire an option change event, and the widget is then refreshed from
	 * the model.
	 */
	@Override
	public void update(Object aOption) {
		if (aOption != null) {
			iModel.setOption(DEFAULT_OPTION_NAME, aOption);
			update(iUI);
		}
	}

	/**
	 * Commits pending widget edits into iModel before reading, so the caller gets what the user
	 * typed; returns null when no widget was built.
	 */
	@Override
	public Object launch() {
		if (iUI == null)
			return null;
		commit(iUI);
		return iModel.getOption(DEFAULT_OPTION_NAME);
	}

	/**
	 * Unlike launch, this does not commit the widget first, so edits not yet committed are not
	 * included.
	 */
	@Override
	public Object getOption() {
		return iModel.getOption(DEFAULT_OPTION_NAME);
	}

	public boolean getAllowPublicParameterSupport() {
		return iPublishable.getAllowPublicParameterSupport();
	}

	public void setAllowPublicParameterSupport(boolean aAllow) {
		iPublishable.setAllowPublicParameterSupport(aAllow);
	}

	/**
	 * Initialised from the caption in the constructor.
	 */
	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}

	public void setDisplayName(String aDisplayName) {
		iPublishable.setDisplayName(aDisplayName);
	}

	@Override
	public void addOptionChangeListener(TGF_IOptionChangeListener aListener) {
		iListeners.add(TGF_IOptionChangeListener.class, aListener);
	}

	@Override
	public void removeOptionChangeListener(TGF_IOptionChangeListener aListener) {
		iListeners.remove(TGF_IOptionChangeListener.class, aListener);
	}

	/**
	 * Deactivates the publishing bridge first and then releases the widget's resources when it
	 * implements BG_IFreeable.
	 */
	@Override
	public void BGFree() {
		iPublishable.deactivate(false);
		if (iUI instanceof BG_IFreeable) {
			((BG_IFreeable)iUI).BGFree();
		}
	}

	/**
	 * Drops the event only when both values are non-null and equal. For example, "A" to "A" is
	 * dropped, while null to null and null to "A" are both delivered.
	 */
	protected void fireOptionChangeEvent(TGF_TOptionChangeEvent aChangeEvent) {
		Object lOld = aChangeEvent.getOldValue();
		Object lNew = aChangeEvent.getNewValue();
		if (lOld != null && lNew != null && lOld.equals(lNew)) {
			return;
		}

		// Guaranteed to return a non-null array.
		Object[] lListeners = iListeners.getListenerList();
		// Process the listeners last to first, notifying those
		// that are interested in this event.
		for (int i = lListeners.length - 2; i >= 0; i -= 2) {
			// EventListenerList stores class/listener pairs, so the class is at even indexes and
			// the listener follows it; stepping back by two notifies the most recently added
			// listener first.
			if (lListeners[i] == TGF_IOptionChangeListener.class) {
				((TGF_IOptionChangeListener) lListeners[i + 1]).optionChange(aChangeEvent);
			}
		}
	}

	/**
	 * The base version builds a fresh instance with the same caption, type info, provider, device
	 * and inputs, but no public parameters model. Any subclass must override it; otherwise it
	 * throws IllegalStateException, so that an editor of the wrong class is never produced.
	 */
	protected TGC_TSimpleUI createEditorComponent(String aOptionName) {
		if (!(getClass().equals(TGC_TSimpleUI.class)))
			throw (new IllegalStateException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for " + getClass().getSimpleName()));
		return (new TGC_TSimpleUI(aOptionName, null, iCaption, iTypeInfo, iProvider, iDevice, iInputs));
	}

	/**
	 * Used by the static nested Publishable, which has no direct access to instance state other
	 * than through its iSimpleUI reference.
	 */
	private String getOptionName() {
		return iOptionName;
	}

	private TGFS_TPublicParametersModel getPublicParametersModel() {
		return iPublicParametersModel;
	}

	private TGC_TListTable.Editor createListTableEditor(TGC_TListTable aTable, Vector<String> aOptionNames, Vector<String> aDisplayNames, Vector<? extends AT_ITypeInfo> aTypeInfos) {
		return new ListTableEditor(aTable, aOptionNames, aDisplayNames, aTypeInfos);
	}

	private JComponent createUI() {
		return createUI(iTypeInfo, iModel, DEFAULT_OPTION_NAME, iCaption);
	}

	/**
	 * Maps type info to a widget bound to aOptions under aOptionName. The root call passes iModel
	 * and DEFAULT_OPTION_NAME; the row dialog passes its Hashtable adapter and each column's
	 * option name. The result is null for null or unmatched type info, and whenever a widget's
	 * construction threw, since those exceptions are printed and swallowed.
	 */
	private JComponent createUI(AT_ITypeInfo aTypeInfo, TGF_IOptions aOptions, String aOptionName, String aCaption) {
		JComponent lUI = null;
		if (aTypeInfo == null)
			return lUI;

		if (aTypeInfo instanceof AT_TSimpleType) {
			AT_TSimpleType lSimpleInfo = (AT_TSimpleType) aTypeInfo;
			// Simple types not listed in this switch leave lUI null.
			switch (lSimpleInfo.getType()) {
			case Boolean:
				lUI = new TGC_TCheckBox(aOptions, aCaption, aOptionName, false, false, true);
				break;
			case String:
				if (lSimpleInfo.isSmart()) {
					lUI = createSmartTextField(aOptions, aOptionName);
				} else {
					lUI = new TGC_TTextField(aOptions, aOptionName);
				}
				break;
			case SeparationName:
				// Needs the template names and the CMS proxy from the provider; any failure leaves
				// the UI null. The combo is seeded from the chain inputs.
				try {
					TGC_TSmartInkCombo lSmartInkCombo = new TGC_TSmartInkCombo(aOptions, aOptionName, iProvider.getTemplateNames(), getCMSProxy(iProvider.getProxyProvider()));
					lSmartInkCombo.update(iInputs);
					lUI = lSmartInkCombo;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case LayerName:
				try {
					// Same pattern as separation names, but uses the file server proxy and hands
					// the inputs to the combo with setInputs.
					FS_TProxy lFSProxy = iProvider.getProxyProvider().getResource(FS_TProxy.class);
					TGC_TLayerComboBox lLayerCombo = new TGC_TLayerComboBox(aOptions, aOptionName, iProvider.getTemplateNames(), lFSProxy);
					lLayerCombo.setInputs(iInputs);
					lUI = lLayerCombo;
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case SmartText:
				lUI = createSmartTextField(aOptions, aOptionName);
				break;
			// All ten numeric types share one path; smart types get a formatted template field,
			// and the others get a plain numeric field typed and bounded by createNumericField.
			case Float:
			case Double:
			case UInt8:
			case Int8:
			case UInt16:
			case Int16:
			case UInt32:
			case Int32:
			case Int64:
			case UInt64:
				if (lSimpleInfo.isSmart()) {
					lUI = createSmartNumericField(aOptions, aOptionName, lSimpleInfo);
				} else {
					lUI = createNumericField(aOptions, aOptionName, lSimpleInfo);
				}
				break;
			case Password:
				lUI = new TGC_TPassWordField(aOptions, aOptionName);
				break;
			case EncryptedPassword:
				lUI = new TGC_TEncryptedPasswordField(aOptions, aOptionName);
				break;
			case DateTime:
				lUI = new TGC_TDateSelector(aOptions, aOptionName);
				break;
			case UInt32Duration:
				lUI = new TGC_TForceOutTimePeriod(aOptions, aOptionName);
				break;
			case SoapBlob:
				// Failing to get template names is tolerated here: the panel is still built, with
				// null template names. Its InkSelection always reads and writes iModel under
				// DEFAULT_OPTION_NAME, even when createUI runs for a dialog column.
				T_TName lTemplateNames = null;
				try {
					lTemplateNames = iProvider.getTemplateNames();
				} catch (Exception e) {
					e.printStackTrace();
				}
				lUI = new TGC_TShuttleSoapPanel(aOptions, aOptionName, lTemplateNames, iProvider.getDocumentBuilder(), new InkSelection(), iProvider.getProxyProvider());
				break;
			}
		} else if (aTypeInfo instanceof AT_TURLType) {
			// Both files and directories can be browsed, filtered by the type's file regex; only
			// smart URLs get template names, so they can show template text.
			AT_TURLType lInfo = (AT_TURLType) aTypeInfo;
			TGC_TSmartDestinationSelector lTextField = new TGC_TSmartDestinationSelector(aOptions, aOptionName, lInfo.isSmart(), false);
			lTextField.setFileRegex(lInfo.getFileRegex());
			lTextField.setBrowseMode(BG_TBG_TURL.BrowseMode.FILES_AND_DIRECTORIES);
			if (lInfo.isSmart()) {
				try {
					lTextField.setTemplate(iProvider.getTemplateNames());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			lUI = lTextField;
		} else if (aTypeInfo instanceof AT_TUnitType) {
			AT_TUnitType lInfo = (AT_TUnitType) aTypeInfo;
			// Gupi units get the distance widget whatever isSmart says. createUnitField and
			// createSmartUnitField return null when no unit string can be derived, leaving the UI
			// null.
			if (lInfo.getUnit().equals(AT_TUnitType.Unit.Gupi))
				lUI = new TGC_TDistance(aOptions, aOptionName);
			else if (lInfo.isSmart())
				lUI = createSmartUnitField(aOptions, aOptionName, lInfo);
			else
				lUI = createUnitField(aOptions, aOptionName, lInfo);
		} else if (aTypeInfo instanceof AT_TPopupType) {
			AT_TPopupType lInfo = (AT_TPopupType) aTypeInfo;
			lUI = createPopupComponent(aOptions, aOptionName, lInfo);
		} else if (aTypeInfo instanceof AT_TRPCType) {
			AT_TRPCType lInfo = (AT_TRPCType) aTypeInfo;
			lUI = createRPCComponent(aOptions, aOptionName, lInfo);
		} else if (aTypeInfo instanceof AT_TCustomSettingsType) {
			AT_TCustomSettingsType lInfo = (AT_TCustomSettingsType) aTypeInfo;
			// The presets and storage location come from the type info, and the selector's message
			// is turned off.
			lUI = new TGC_TCustomSettingFileSelector(aOptions, aOptionName, lInfo.getShareName(), lInfo.getSubFolderName(), lInfo.getExtension(), lInfo.getPreSets());
			((TGC_TCustomSettingFileSelector) lUI).showMessage(false);
		} else if (aTypeInfo instanceof AT_TInkSelectionType) {
			AT_TInkSelectionType lInfo = (AT_TInkSelectionType) aTypeInfo;
			// Both flags default to false. iOptionName is the outer external name even when
			// createUI runs for a dialog column. For example, an option named
			// "...SequenceTickets[2]..." gets no PDF plug-in and ignores the ticket's
			// screening-values flag. The ink panel itself ignores aOptions and aOptionName and
			// always binds to iModel.
			boolean lPdfSupported = false;
			boolean lScreeningValuesInTicket = false;
			if (!iOptionName.contains("SequenceTickets[2]"))  //Do not enable PDF support for Ink control inside Sequence Ticket
			{
				lPdfSupported = true;
				//Validate the underlying Ticket field, only if PDF support is enable, otherwise keep defaults.
				lScreeningValuesInTicket = lInfo.isScreeningValuesInTicket();
			}

			lUI = createInkSelectionUI(lInfo, lPdfSupported, lScreeningValuesInTicket);
		} else if (aTypeInfo instanceof AT_TListType) {
			AT_TListType lInfo = (AT_TListType) aTypeInfo;

			// Shared by URL lists and table renderers; it stays null when template names fail, and
			// those widgets then get no smart-name model.
			SN_TModel lModel = null;
			try {
				lModel = new SN_TModel(iProvider.getTemplateNames());
			} catch (Exception e) {
				e.printStackTrace();
			}

			Vector lItems = lInfo.getItemTypes();
			// A list type with no item types produces no widget. Without item names it becomes a
			// single-column list driven by the first item type only; with item names it becomes a
			// table with one column per item type.
			if (lItems.size() >= 1) {
				if (lInfo.getItemNames().isEmpty()) {
					// Must be a list, so create simple list here

					AT_ITypeInfo lItemInfo = (AT_ITypeInfo) lItems.get(0);

					if (lItemInfo instanceof AT_TSimpleType) {
						AT_TSimpleType lSimpleInfo = (AT_TSimpleType) lItemInfo;
						if (AT_TSimpleType.Type.String.equals(lSimpleInfo.getType())) {
							try {
								TGC_TList lList = null;
								// Smart string lists reject tab characters; both list kinds get a
								// preferred width of 250.
								if (lSimpleInfo.isSmart()) {
									TGC_TTemplateList lSmartList = new TGC_TTemplateList(aOptions, aOptionName, new SN_TModel(iProvider.getTemplateNames()));
									lSmartList.setIllegalCharacterSet(new char[] { '\t' });
									lList = lSmartList;
								} else {
									lList = new TGC_TList(aOptions, aOptionName);
								}
								lList.setPreferredWidth(250);
								lUI = lList;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (AT_TSimpleType.Type.SeparationName.equals(lSimpleInfo.getType())) {
							try {
								// Needs the proxy provider and the chain inputs to offer
								// separation names; any failure leaves the UI null.
								TGC_TInkList lList = new TGC_TInkList(aOptions, aOptionName, iProvider.getTemplateNames());
								lList.setPreferredWidth(250);
								lList.setProxyProvider(iProvider.getProxyProvider());
								lList.setInputs(iInputs);
								lUI = lList;
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if (AT_TSimpleType.Type.LayerName.equals(lSimpleInfo.getType())) {
							try {
								FS_TProxy lFSProxy = iProvider.getProxyProvider().getResource(FS_TProxy.class);
								TGC_TLayerList lLayerList = new TGC_TLayerList(aOptions, aOptionName, iProvider.getTemplateNames(), lFSProxy);
								lLayerList.setPreferredWidth(250);
								lLayerList.setInputs(iInputs);
								lUI = lLayerList;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} else if (lItemInfo instanceof AT_TURLType) {
						AT_TURLType lURLInfo = (AT_TURLType) lItemInfo;
						// A smart URL item passes the shared smart-name model, which may be null
						// if it could not be built.
						TGC_TURLList lList = new TGC_TURLList(aOptions, aOptionName, false, lURLInfo.isSmart() ? lModel : null);
						lList.setPreferredWidth(250);
						lUI = lList;
					}
				} else {
					// Item names must have at least as many entries as item types, since each
					// column's renderer looks its name up by index. Display names may be shorter,
					// and columns beyond them keep their default header.
					TGC_TListTable lTable = new TGC_TListTable(aOptions, aOptionName);
					lTable.setColumnCount(lItems.size());
					int i = 0;
					for (AT_ITypeInfo lItem : (Vector<AT_ITypeInfo>) lItems) {
						if (lInfo.getItemDisplayNames().size() > i)
							lTable.setColumnName(i, lInfo.getItemDisplayNames().get(i));
						TableCellRenderer lRenderer = createListTableRenderer(lInfo.getItemNames().elementAt(i), lItem, lModel);
						if (lRenderer != null)
							lTable.setCellRenderer(i, lRenderer);
						++i;
					}
					// A single-column table shows no header.
					if (lItems.size() < 2)
						lTable.getTable().setTableHeader(null);
					// Rows are added or changed through a modal dialog built from the same item
					// names, display names and item types.
					lTable.setEditor(createListTableEditor(lTable, lInfo.getItemNames(), lInfo.getItemDisplayNames(), lItems));
					lUI = lTable;
				}
			}
		}

		return lUI;
	}

	private JComponent createRPCComponent(TGF_IOptions aOptions, String aOptionName, AT_TRPCType aInfo) {
		JComponent lUI = null;
		// The provider fetches choices from the host's RPC service on first use and then caches
		// them.
		TGC_TSmartCombo.TAbstractDataProvider lProvider = new RPCDataProvider(iProvider.getProxyProvider().GetHost(), aInfo);
		// Smart combos load choices asynchronously. The plain path calls getChoices on the calling
		// thread, so the RPC runs during construction; getLocalizedChoices then reuses the cached
		// result without a second call.
		if (aInfo.isSmart()) {
			try {
				T_TName lTemplateName = iProvider.getTemplateNames();
				TGC_TSmartCombo lSmartCombo = new TGC_TSmartCombo(aOptions, aOptionName, null, lTemplateName);
				lSmartCombo.setDataProviderAsync(lProvider, null);
				lUI = lSmartCombo;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Vector lChoices = lProvider.getChoices(true);
			String[] lLocChoices = lProvider.getLocalizedChoices(true);
			lUI = new TGC_TComboBox(aOptions, aOptionName, lChoices, lLocChoices, null, false);
		}
		return lUI;
	}

	private JComponent createPopupComponent(TGF_IOptions aOptions, String aOptionName, AT_TPopupType aInfo) {
		JComponent lUI = null;
		Vector lChoices = aInfo.getValues();
		Vector lLocalizedNames = aInfo.getCaptions();
		String[] lLocalizedNamesArray;
		// Missing or empty captions fall back to the values' string forms; for example, values 1
		// and 2 give the captions "1" and "2".
		if (lLocalizedNames == null || lLocalizedNames.isEmpty()) {
			// Create captions
			if (lLocalizedNames == null)
				lLocalizedNames = new Vector();
			lLocalizedNamesArray = new String[lChoices.size()];
			Iterator lItr = lChoices.iterator();
			while (lItr.hasNext()) {
				lLocalizedNames.add(String.valueOf(lItr.next()));
			}
			lLocalizedNames.copyInto(lLocalizedNamesArray);
		} else {
			// The caption array is sized by the number of values: fewer captions leave trailing
			// null entries, and more captions than values make copyInto throw.
			lLocalizedNamesArray = new String[lChoices.size()];
			lLocalizedNames.copyInto(lLocalizedNamesArray);
		}

		if (aInfo.isSmart()) {
			try {
				T_TName lTemplateName = iProvider.getTemplateNames();
				TGC_TSmartCombo lSmartCombo = new TGC_TSmartCombo(aOptions, aOptionName, lChoices, lLocalizedNamesArray, lTemplateName);
				// Smart popup combos are made non-editable, so fillHorizontal is false and
				// restrictWidth is true for them.
				lSmartCombo.setEditable(false);
				lUI = lSmartCombo;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			lUI = new TGC_TComboBox(aOptions, aOptionName, lChoices, lLocalizedNamesArray, null, false);
		}
		return lUI;
	}

	private TGC_TNumericField createNumericField(TGF_IOptions aOptions, String aOptionName, AT_TSimpleType aInfo) {
		AT_TSimpleType.Type lType = aInfo.getType();

		// Chooses the number class the field parses into and a lower bound for it; no upper bound
		// is set here.
		Class lFormatterClass;
		Number lMin;
		switch (lType) {
		case Double:
			lFormatterClass = Double.class;
			// Floating types use -MAX_VALUE, because MIN_VALUE for Double and Float is the
			// smallest positive value, not the most negative.
			lMin = -Double.MAX_VALUE;
			break;
		case Float:
			lFormatterClass = Float.class;
			lMin = -Float.MAX_VALUE;
			break;
		case Int16:
			lFormatterClass = Short.class;
			lMin = Short.MIN_VALUE;
			break;
		case Int32:
			lFormatterClass = Integer.class;
			lMin = Integer.MIN_VALUE;
			break;
		case Int64:
			lFormatterClass = Long.class;
			lMin = Long.MIN_VALUE;
			break;
		case Int8:
			lFormatterClass = Byte.class;
			lMin = Byte.MIN_VALUE;
			break;
		case UInt16:
			lFormatterClass = BG_TUInt16.class;
			// Unsigned types are bounded at zero, boxed as Integer for UInt16, Long for UInt32 and
			// UInt64, and Short for UInt8.
			lMin = 0;
			break;
		case UInt32:
			lFormatterClass = BG_TUInt32.class;
			lMin = 0L;
			break;
		case UInt64:
			lFormatterClass = BG_TUInt64.class;
			lMin = 0L;
			break;
		case UInt8:
			lFormatterClass = BG_TUInt8.class;
			lMin = (short) 0;
			break;
		default:
			throw (new IllegalArgumentException("Unknown number type: " + lType));
		}

		TGC_TNumericField lField = new TGC_TNumericField(aOptions, aOptionName, 8, lFormatterClass, true);
		lField.setMin(lMin);
		return lField;
	}

	/**
	 * Builds a template-aware numeric field. If template names fail, the smart-name model is left
	 * without them but the field is still returned.
	 */
	private TGC_TFormattedTemplateTextField createSmartNumericField(TGF_IOptions aOptions, String aOptionName, AT_TSimpleType aInfo) {
		String lName = "";
		AT_TSimpleType.Type lType = aInfo.getType();
		SN_TModel lModel = new SN_TModel();
		try {
			lModel.SetTName(iProvider.getTemplateNames());
		} catch (Exception e) {
			e.printStackTrace();
		}
		TGC_TFormattedTemplateTextField lTextField = new TGC_TFormattedTemplateTextField(aOptions, aOptionName, lModel, 25);
		SN_TUnitFormat lFormat = new SN_TUnitFormat("percent_one", "percent_one", lName);
		PL_TPreferenceModel lPrefMod = PL_TPreferenceModel.getInstance();

		// Only Double and Float allow fractions. Integer types parse whole numbers and show no
		// decimals. Floating types show exactly DIST_PREC decimals; for example, a preference of 2
		// formats 3.5 as 3.50.
		boolean lIntegerFormat = (!lType.equals(AT_TSimpleType.Type.Double) && !lType.equals(AT_TSimpleType.Type.Float)) ? true : false;
		lFormat.setParseIntegerOnly(lIntegerFormat);
		if (lIntegerFormat) {
			lFormat.setMaximumFractionDigits(0);
			lFormat.setMinimumFractionDigits(0);
		} else {
			// The DIST_PREC preference must hold an Integer for the current user; anything else
			// fails in this cast or unboxing.
			int lNrOfDecimals = (Integer)lPrefMod.GetPreference(UserInfo.Who(), "DIST_PREC");
			lFormat.setMaximumFractionDigits(lNrOfDecimals);
			lFormat.setMinimumFractionDigits(lNrOfDecimals);
		}
		// All four unsigned types get a minimum of zero; signed types get no minimum from this
		// method.
		if (lType.equals(AT_TSimpleType.Type.UInt8) || lType.equals(AT_TSimpleType.Type.UInt16) || lType.equals(AT_TSimpleType.Type.UInt32) || lType.equals(AT_TSimpleType.Type.UInt64))
			lFormat.setMinimumValue(0);
		lTextField.setFormat(lFormat);
		lTextField.setTypeInfo(aInfo);
		return lTextField;
	}

	/**
	 * Returns null when getUnit finds no unit for the type info. Otherwise it offers the unit's
	 * set of alternatives and accepts the full int range.
	 */
	private TGC_NumericUnitEditField createUnitField(TGF_IOptions aOptions, String aOptionName, AT_TUnitType aInfo) {
		TGC_NumericUnitEditField lField = null;
		String lUnit = TGC_NumericUnitEditField.getUnit(aInfo);
		if (lUnit != null) {
			String[] lUnits = TGC_NumericUnitEditField.getUnitSet(lUnit);
			lField = new TGC_NumericUnitEditField(aOptions, aOptionName, null, lUnits, lUnit);
			lField.setMax(Integer.MAX_VALUE);
			lField.setMin(Integer.MIN_VALUE);
		}
		return lField;
	}

	/**
	 * The stored value stays in lUnit, while the user sees it converted to the preferred unit of
	 * the same unit set, with a localized suffix and DIST_PREC decimals. Returns null when no unit
	 * is found.
	 */
	private TGC_TFormattedTemplateTextField createSmartUnitField(TGF_IOptions aOptions, String aOptionName, AT_TUnitType aInfo) {
		TGC_TFormattedTemplateTextField lField = null;
		SN_TModel lModel = new SN_TModel();
		try {
			lModel.SetTName(iProvider.getTemplateNames());
		} catch (Exception e) {
			e.printStackTrace();
		}
		String lUnit = TGC_NumericUnitEditField.getUnit(aInfo);
		if (lUnit != null) {

			String lUnitSetName = TGC_NumericUnitEditField.getUnitSetName(new String[] { lUnit });
			String lPrefUnit = TGC_NumericUnitEditField.getPreferredUnit(lUnitSetName);
			String lLocPrefUnit = TGC_NumericUnitEditField.getLocalizedUnit(lPrefUnit);
			SN_TUnitFormat lFormat = new SN_TUnitFormat(lUnit, lPrefUnit, lLocPrefUnit);

			int lNrOfDecimals = (Integer)PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
			lFormat.setMaximumFractionDigits(lNrOfDecimals);
			lFormat.setMinimumFractionDigits(lNrOfDecimals);

			lField = new TGC_TFormattedTemplateTextField(aOptions, aOptionName, lModel, 25);
			lField.setFormat(lFormat);
			lField.setTypeInfo(aInfo);
		}
		return lField;
	}

	/**
	 * Failing to get template names still returns a working text field, just without templates;
	 * null template names are also skipped.
	 */
	private TGC_TTemplateText createSmartTextField(TGF_IOptions aOptions, String aOptionName) {
		TGC_TTemplateText lTextField = new TGC_TTemplateText(aOptions, aOptionName, 25);
		try {
			T_TName lTemplates = iProvider.getTemplateNames();
			if (lTemplates != null)
				lTextField.setTemplate(lTemplates);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lTextField;
	}

	/**
	 * Always bound to a new InkSelection over iModel, ignoring any dialog adapter. Three plug-ins
	 * are always added, and PDF only when pdfSupported. Ink, ink type and ink book editing are
	 * turned off, and dot shape and screening editing follow the type info. A merge type is set
	 * only when merging is editable: composite uses all inks, otherwise similar inks.
	 */
	private TGC_InkPanel createInkSelectionUI(AT_TInkSelectionType aInfo, boolean pdfSupported, boolean screeningValuesInTicket) {
		InkSelection lInkSelection = new InkSelection();
		TGC_InkPanel lInkPanel = new TGC_InkPanel(lInkSelection, DEFAULT_OPTION_NAME, true, true, aInfo.isMergeEditable(), false, screeningValuesInTicket);
		lInkPanel.addPlugin( new TGC_TGrxPlugIn());
		lInkPanel.addPlugin( new TGC_TIMPPlugIn());
		lInkPanel.addPlugin( new TGC_TTiffPlugIn());
		if(pdfSupported) {
			lInkPanel.addPlugin( new TGC_TPDFPlugIn());
		}
		lInkPanel.setInksFromInputs(true);
		lInkPanel.setInkTypeEditable(false);
		lInkPanel.setInkBookEditable(false);
		lInkPanel.setOptionsVisible(false, false, false, false);
		lInkPanel.setInkEditable(false);
		lInkPanel.setDotShapeEditable(aInfo.isDotshapeEditable());
		lInkPanel.setScreeningEditable(aInfo.isScreeningEditable());
		if (aInfo.isMergeEditable())
			lInkPanel.setMergeType(aInfo.isComposite() ? TGC_InkTableModel.EMergeType.ALL_INKS : TGC_InkTableModel.EMergeType.SIMILAR_INKS);
		return lInkPanel;
	}

	/**
	 * Produces the text shown in a table cell for one column type. Returns null only for unit
	 * types without a unit, which then fall back to the default renderer.
	 */
	private static BG_IFormatter<Object> createFormatter(String aOptionName, AT_ITypeInfo aInfo) {
		BG_IFormatter lFormatter = null;
		if (aInfo instanceof AT_TSimpleType) {
			final AT_TSimpleType lSimpleInfo = (AT_TSimpleType) aInfo;
			lFormatter = new BG_IFormatter<Object>() {
				@Override
				public String getString(Object aValue) {
					// Smart simple values are shown as strings. Non-smart Booleans become the
					// localized yes or no, and any value other than Boolean.TRUE, including null,
					// shows as no.
					if (lSimpleInfo.isSmart()) {
						return (String)aValue;
					} else {
						switch (lSimpleInfo.getType()) {
						case Boolean:
							return Boolean.TRUE.equals(aValue) ? Loc.translate("applications.caption.YES") : Loc.translate("applications.caption.NO");
						case LayerName:
						case SeparationName:
						case String:
						case SmartText:
							return (String) aValue;
						default:
							// Numbers and other non-string types use String.valueOf, so null shows
							// as "null".
							return String.valueOf(aValue);
						}
					}
				}
			};
		} else if (aInfo instanceof AT_TUnitType) {
			AT_TUnitType lUnitInfo = (AT_TUnitType) aInfo;
			String lUnit = TGC_NumericUnitEditField.getUnit(lUnitInfo);
			if (lUnit != null) {

				String lUnitSetName = TGC_NumericUnitEditField.getUnitSetName(new String[] { lUnit });
				String lPrefUnit = TGC_NumericUnitEditField.getPreferredUnit(lUnitSetName);
				String lLocPrefUnit = TGC_NumericUnitEditField.getLocalizedUnit(lPrefUnit);
				lFormatter = new BG_IFormatter<Object>() {
					// Converts stored values in lUnit to the preferred unit of the same set, like
					// the smart unit field.
					private SN_TUnitFormat mFormatter = new SN_TUnitFormat(lUnit, lPrefUnit, lLocPrefUnit);
					@Override
					public String getString(Object aObject) {
						return mFormatter.format(aObject);
					}
				};
			}
		} else if (aInfo instanceof AT_TPopupType) {
			final AT_TPopupType lPopupInfo = (AT_TPopupType) aInfo;
			lFormatter = new BG_IFormatter<Object>() {
				@Override
				public String getString(Object aValue) {
					// Finds the caption at the same index as the value. An unmatched smart value
					// is shown raw, and an unmatched plain value shows null.
					int lIndex = lPopupInfo.getValues().indexOf(aValue);
					if (lIndex >= 0)
						return lPopupInfo.getCaptions().elementAt(lIndex);
					else if (lPopupInfo.isSmart())
						return (String) aValue;
					return null;
				}
			};
		} else if (aInfo instanceof AT_TURLType) {
			AT_TURLType lURLInfo = (AT_TURLType) aInfo;
			if (lURLInfo.isSmart()) {
				lFormatter = new BG_IFormatter<Object>() {
					@Override
					public String getString(Object aValue) {
						return (String)aValue;
					}
				};
			} else {
				lFormatter = new BG_IFormatter<Object>() {
					@Override
					public String getString(Object aValue) {
						// Plain URL cells must hold a BG_TURL.
						return ((BG_TURL)aValue).toString2();
					}
				};
			}
		} else {
			lFormatter = new BG_IFormatter<Object>() {
				@Override
				public String getString(Object aValue) {
					// Fallback for other type infos: null becomes an empty string.
					if (aValue == null)
						return "";
					return aValue.toString();
				}
			};
		}
		return lFormatter;
	}

	/**
	 * Null type info, or a type without a formatter, falls back to the default renderer. Otherwise
	 * each row Hashtable is passed through an adapter keyed by the column's item name before
	 * formatting.
	 */
	private static TableCellRenderer createListTableRenderer(String aColumnName, AT_ITypeInfo aInfo, SN_TModel aModel) {
		if (aInfo == null)
			return new BG_TDefaultTableCellRenderer();
		else {
			BG_IFormatter lFormatter = createFormatter(aColumnName, aInfo);
			if (lFormatter != null) {
				return new SN_TTextTableCellRenderer(aModel, new TGC_THashtableFormatterAdapter<Object>(aColumnName, lFormatter));
			} else {
				return new BG_TDefaultTableCellRenderer();
			}
		}
	}

	private static CMS_TProxy getCMSProxy(PL_TProxyProvider aProvider) throws Exception {
		return aProvider.getResource(CMS_TProxy.class);
	}

	/**
	 * Plugged into TGC_TListTable as its row editor; it builds a fresh dialog for every edit.
	 */
	private class ListTableEditor implements TGC_TListTable.Editor {

		private TGC_TListTable mTable;
		private Vector<String> mOptionNames ;
		private Vector<String> mDisplayNames ;
		private Vector<? extends AT_ITypeInfo> mTypeInfos ;

		public ListTableEditor(TGC_TListTable aTable, Vector<String> aOptionNames, Vector<String> aDisplayNames, Vector<? extends AT_ITypeInfo> aTypeInfos) {
			mTable = aTable;
			mOptionNames = aOptionNames;
			mDisplayNames = aDisplayNames;
			mTypeInfos = aTypeInfos;
		}

		@Override
		public Hashtable<String, Object> editValue(Window aParent, Hashtable<String, Object> aValue) {
			ListTableEditDialog lDialog = new ListTableEditDialog(aParent, mTable, mOptionNames, mDisplayNames, mTypeInfos, aValue);
			lDialog.setModal(true);
			lDialog.setVisible(true);
			return lDialog.getValue();
		}

	}

	/**
	 * Shows one widget per table column, each bound through DefaultOptionsAdapter to one key of
	 * the row Hashtable.
	 */
	private class ListTableEditDialog extends BG_TOptionDialog {

		private DefaultOptionsAdapter mModel;
		private Hashtable<String, Object> mValue;
		private List<JComponent> mComponents;

		public ListTableEditDialog(Window aParent, TGC_TListTable aTable, Vector<String> aOptionNames, Vector<String> aDisplayNames, Vector<? extends AT_ITypeInfo> aTypeInfos, Hashtable<String, Object> aValue) {
			super(aParent);
			mComponents = new ArrayList<JComponent>();
			setModal(true);
			initialize(aOptionNames, aDisplayNames, aTypeInfos, aValue);
		}

		@Override
		public void cancel() {
			// A null value tells editValue the edit was cancelled; entries already written into
			// the row Hashtable are not reverted here.
			mValue = null;
			super.cancel();
		}

		// Pending edits of the components are written into mValue before the dialog closes.
		@Override
		public void yes() {
			commit();
			super.yes();
		}

		/**
		 * An existing row Hashtable is edited in place, not copied. aTypeInfos must have at least
		 * as many entries as aOptionNames, and display names may be shorter.
		 */
		private void initialize(Vector<String> aOptionNames, Vector<String> aDisplayNames, Vector<? extends AT_ITypeInfo> aTypeInfos, Hashtable<String, Object> aValue) {
			mValue = aValue;
			if (mValue == null) {
				mValue = new Hashtable<String, Object>();
			}

			mComponents.clear();
			mModel = new DefaultOptionsAdapter(mValue);

			JPanel lPanel = new JPanel(true);
			lPanel.setLayout(new BoxLayout(lPanel, BoxLayout.PAGE_AXIS));
			TGC_TParameterGroup lGroup = new TGC_TParameterGroup(true);
			int i = 0;
			for (String lOptionName : aOptionNames) {
				boolean lNonBoolean = true;
				if (aTypeInfos.get(i) instanceof AT_TSimpleType) {
					AT_TSimpleType lSimpleInfo = (AT_TSimpleType) aTypeInfos.get(i);
					lNonBoolean = lSimpleInfo.getType() != AT_TSimpleType.Type.Boolean;
				}

				String lLabel = null;
				// Columns beyond the display names get no display name.
				String lDisplayName = i < aDisplayNames.size() ? aDisplayNames.get(i) : null;
				// Boolean fields get no label, since their check box carries the display name as
				// its caption. Other labels get a trailing colon unless they already end in one:
				// "Width" becomes "Width:", while "Width:" and blank labels are left unchanged.
				if (lNonBoolean) {
					lLabel = lDisplayName;
					if (lLabel != null) {
						String lTrim = lLabel.trim();
						if (lTrim.length() > 0 && lTrim.charAt(lTrim.length() - 1) != ':')
							lLabel += ':';
					}
				}

				// Reuses the outer createUI with this dialog's adapter, so each widget reads and
				// writes mValue under its column name. The result can be null; update and commit
				// skip null widgets.
				JComponent lChildUI = TGC_TSimpleUI.this.createUI(aTypeInfos.get(i), mModel, lOptionName, lDisplayName);
				mComponents.add(lChildUI);
				lPanel.add(new TGC_TParameterContainer(lGroup, lChildUI, lLabel, true));
				++i;
			}
			lPanel.add(Box.createVerticalGlue());

			setContent(lPanel);

			// Fills the widgets from the row's current values before the new-entry commit below.
			update();
			// A new entry takes over the initial values of its components
			if (aValue == null) {
				commit();
			}

			if (aValue == null) {
				// New rows relabel the confirm button.
				getYesButton().setText("Add");
			}

			getYesButton().setVisible(true);
			getCancelButton().setVisible(true);


			// Enforces a minimum width of 400. After pack, the packed size becomes the minimum so
			// the dialog cannot shrink below its layout, and a null argument centres it on the
			// screen.
			Dimension lMinimumSize = getMinimumSize();
			lMinimumSize.width = Math.max(lMinimumSize.width, 400);
			setMinimumSize(lMinimumSize);

			pack();
			setMinimumSize(getSize());
			setLocationRelativeTo(null);
		}

		private Hashtable<String, Object> getValue() {
			return mValue;
		}

		/**
		 * Runs the static dispatcher on each column widget in creation order.
		 */
		private void update() {
			for (JComponent lComponent : mComponents)
				TGC_TSimpleUI.update(lComponent);
		}

		private void commit() {
			for (JComponent lComponent : mComponents)
				TGC_TSimpleUI.commit(lComponent);
		}

	}

	/**
	 * Exposes the outer device name to the ink panel.
	 */
	private class Device implements TGC_IDevice {

		@Override
		public String getDevice() {
			return iDevice;
		}

	}

	/**
	 * Presents iModel's single value as an ink selection with fixed display settings. Every setter
	 * except setInkSelection ignores its argument and returns null, so those settings cannot be
	 * changed through it.
	 */
	private class InkSelection implements TGC_IInkSelection {

		/**
		 * This field shadows the outer iDevice string inside this class, so iDevice here is the
		 * Device wrapper.
		 */
		private final TGC_IDevice iDevice = new Device();

		@Override
		public BG_TFileInfo[] getChainInputs() {
			return iInputs;
		}

		@Override
		public Boolean getCommonOnTop() {
			return Boolean.FALSE;
		}

		@Override
		public Hashtable<String, Object> getDefaultInk() {
			return null;
		}

		@Override
		public TGC_IDevice getDevice() {
			return iDevice;
		}

		@Override
		public Boolean getHideTechs() {
			return Boolean.FALSE;
		}

		@Override
		public Boolean getHideVarnish() {
			return Boolean.FALSE;
		}

		@Override
		public Boolean getHighlightChanges() {
			return Boolean.TRUE;
		}

		@Override
		public Vector<Hashtable> getInkRemapInfo() {
			return null;
		}

		@Override
		public Object getInkSelection() {
			// Reads and writes the same iModel key as the root widget, so ink panel changes reach
			// the model whose changes the constructor forwards as option change events.
			return iModel.getOption(DEFAULT_OPTION_NAME);
		}

		@Override
		public Boolean getInksOnSeparateFilms() {
			return Boolean.FALSE;
		}

		@Override
		public TGFS_TPublicParametersModel getInksPublicParametersModel() {
			return null;
		}

		@Override
		public Boolean getOnlySearchInPrefInkBook() {
			return null;
		}

		@Override
		public String getPreferredInkBook() {
			return null;
		}

		@Override
		public Boolean getToCMYK() {
			return Boolean.FALSE;
		}

		@Override
		public boolean isDevice() {
			// True only for a non-null device name that contains something besides whitespace.
			String lDevice = iDevice.getDevice();
			return lDevice != null && lDevice.trim().length() > 0;
		}

		@Override
		public Boolean setCommonOnTop(Boolean aCommonOnTop) {
			return null;
		}

		@Override
		public Hashtable<String, Object> setDefaultInk(Hashtable<String, Object> aInkSelection) {
			return null;
		}

		@Override
		public Boolean setHideTechs(Boolean aHideTechs) {
			return null;
		}

		@Override
		public Boolean setHideVarnish(Boolean aHideVarnish) {
			return null;
		}

		@Override
		public Boolean setHighlightChanges(Boolean aHighlightChanges) {
			return null;
		}

		@Override
		public Vector<Hashtable> setInkRemapInfo(Vector<Hashtable> aInkRemapInfo) {
			return null;
		}

		@Override
		public Object setInkSelection(Object aInkSelection) {
			return iModel.setOption(DEFAULT_OPTION_NAME, aInkSelection);
		}

		@Override
		public Boolean setInksOnSeparateFilms(Boolean aSeparateFilms) {
			return null;
		}

		@Override
		public Boolean setOnlySearchInPrefInkBook(Boolean aOnlySearchInPrefInkBook) {
			return null;
		}

		@Override
		public String setPreferredInkBook(String aInkBook) {
			return null;
		}

		@Override
		public Boolean setToCMYK(Boolean aToCMYK) {
			return null;
		}

		@Override
		public boolean isPersistingTicket() {
			return false;
		}

		@Override
		public boolean isPersistedTicket() {
			return false;
		}

	}

	/**
	 * Wraps a caller-owned Hashtable as options without copying it, so widgets write straight into
	 * the row map the dialog returns.
	 */
	static private class DefaultOptionsAdapter implements TGF_IOptions {

		private Hashtable<String, Object> mOptions;
		private PropertyChangeSupport mPropertyChangeSupport;

		public DefaultOptionsAdapter(Hashtable<String, Object> aOptions) {
			mOptions = aOptions;
			mPropertyChangeSupport = new PropertyChangeSupport(this);
		}

		@Override
		public Object getOption(String aOptionName) {
			return mOptions.get(aOptionName);
		}

		@Override
		public Object setOption(String aOptionName, Object aValue) {
			// Hashtable rejects null keys and values, so storing null throws. The change event is
			// named "option" and carries the old and new value; PropertyChangeSupport skips it
			// when both are equal and non-null. Returns the new value, not the old one.
			Object lOld = mOptions.get(aOptionName);
			mOptions.put(aOptionName, aValue);
			mPropertyChangeSupport.firePropertyChange("option", lOld, aValue);
			return aValue;
		}

		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			// Dialog widgets get no public parameters model.
			return null;
		}

	}

	/**
	 * Bridges this UI to the public-parameter framework: it supplies the option name, type info
	 * and public parameters model, and builds editors on request.
	 */
	static private class Publishable extends TGFS_TAbstractPublishable {

		private final TGC_TSimpleUI iSimpleUI;

		public Publishable(TGC_TSimpleUI aSimpleUI) {
			// The false flag is passed straight to the base class, and activation happens at once
			// in the constructor.
			super(aSimpleUI.getUI(), false);
			iSimpleUI = aSimpleUI;
			activate();
		}

		@Override
		protected AT_ITypeInfo createTypeInfo() {
			return iSimpleUI.iTypeInfo;
		}

		@Override
		public String getOptionName() {
			return iSimpleUI.getOptionName();
		}

		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel() {
			return iSimpleUI.getPublicParametersModel();
		}

		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor() {
			// The editor is a separate TGC_TSimpleUI with the same option name, seeded with
			// whatever UTL_TObjectCopier.Copy returns for the current value. A null current value
			// is ignored by update, so the editor's model starts empty.
			TGC_TSimpleUI lEditorUI = iSimpleUI.createEditorComponent(getOptionName());
			lEditorUI.update(UTL_TObjectCopier.Copy(iSimpleUI.iModel.getOption(DEFAULT_OPTION_NAME)));
			return new Editor(lEditorUI);
		}

		@Override
		public AT_ITypeInfo getTypeInfo() {
			return iSimpleUI.iTypeInfo;
		}

	}

	/**
	 * Supplies combo choices from one RPC call: values and their captions in parallel. Both
	 * getters trigger the same one-time fetch, and aForceUpdate does not cause a reload.
	 */
	static private class RPCDataProvider extends TGC_TSmartCombo.TAbstractDataProvider {

		private final String iHost;
		private final AT_TRPCType iInfo;

		private Vector<Object> iChoices;
		private String[] iChoicesLoc;

		public RPCDataProvider(String aHost, AT_TRPCType aInfo) {
			iHost = aHost;
			iInfo = aInfo;
		}

		@Override
		public Vector<?> getChoices(boolean aForceUpdate) {
			initialize();
			return iChoices;
		}

		@Override
		public String[] getLocalizedChoices(boolean aForceUpdate) {
			initialize();
			return iChoicesLoc;
		}

		private void initialize() {
			// Runs the call once: after success or failure iChoices is non-null, so the RPC is
			// never retried.
			if (iChoices == null) {
				BGM_TClient lClient = null;
				try {
					lClient = new BGM_TClient(iHost, iInfo.getServer());
					Object lResult;
					// Copies the type's parameters into a new map before adding the method under
					// "M", so the type info's own map is not changed.
					Hashtable lParams = new Hashtable<Object, Object>(iInfo.getParameters());
					lParams.put((Object) "M", (Object) iInfo.getMethod());
					lResult = lClient.RPC(lParams);
					switch (iInfo.getResultType()) {
					case ListOfStrings:
						// Plain string lists use each value's string form as its caption. Nested
						// lists are read as pairs, element 0 as the caption and element 1 as the
						// value; for example, [["Red","r"]] gives choice "r" with caption "Red".
						iChoices = (Vector) lResult;
						iChoicesLoc = new String[iChoices.size() + (iInfo.getAddNone() ? 1 : 0)];
						for (int i = 0; i < iChoices.size(); ++i) {
							iChoicesLoc[i] = String.valueOf(iChoices.elementAt(i));
						}
						break;
					case ListOfListOfStrings:
						Vector lVector = (Vector) lResult;
						iChoices = new Vector<Object>(lVector.size() + (iInfo.getAddNone() ? 1 : 0));
						iChoicesLoc = new String[lVector.size() + (iInfo.getAddNone() ? 1 : 0)];
						for (int i = 0; i < lVector.size(); ++i) {
							Vector lInnerVector = (Vector) lVector.elementAt(i);
							iChoices.add(lInnerVector.elementAt(1));
							iChoicesLoc[i] = String.valueOf(lInnerVector.elementAt(0));
						}
						break;
					}
					// With AddNone, an empty value is appended and the slot reserved at the end of
					// the caption array gets the localized none caption. For example, [A, B]
					// becomes values [A, B, ""] with three captions.
					if (iInfo.getAddNone()) {
						iChoices.add("");
						iChoicesLoc[iChoicesLoc.length - 1] = "<" + Loc.translate("applications.none") + ">";
					}
				} catch (Exception ex) {
					// On failure the choices become empty, while iChoicesLoc keeps whatever it
					// held, which is null if the failure came before it was assigned.
					ex.printStackTrace();
					iChoices = new Vector<Object>();
				} finally {
					// The connection is cancelled whether the call succeeded or failed.
					if (lClient != null)
						lClient.CancelConnection();
				}
			}
		}

	}

	/**
	 * Adapts an editor copy of TGC_TSimpleUI to the publishable editor API, passing launch and
	 * update straight through.
	 */
	static private class Editor extends TGFS_TAbstractPublishableEditor {

		private final TGC_TSimpleUI iSimpleUI;

		public Editor(TGC_TSimpleUI aSimpleUI) {
			super(aSimpleUI.getUI());
			iSimpleUI = aSimpleUI;
		}

		@Override
		protected Object launch() {
			return iSimpleUI.launch();
		}

		@Override
		protected void update(Object aOption) {
			iSimpleUI.update(aOption);
		}

	}

}
