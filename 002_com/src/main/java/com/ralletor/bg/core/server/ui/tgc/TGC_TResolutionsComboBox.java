/*
 * Fills a combo box with the resolutions a device reports, as ascending ppi Doubles, and keeps its
 * selection in step with the option value. update(device) reloads the list only when the device
 * changes or forceUpdate is set. It then reconciles: a stored value found in the list is selected,
 * otherwise the current selection is written back as the option value. The constructor creates the
 * model and links it back to this combo box.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TUnitType;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.utl.SortArray;

import java.util.Enumeration;
import java.util.Hashtable;

public class TGC_TResolutionsComboBox extends TGC_TAbstractFripInfoComboBox {
	TGC_TResolutionsComboBoxModel iResModel;
	private TGC_TAbstractFripInfoComboBox.Publishable iPublishable;
	/**
	 * When false, an option value missing from the list is replaced without a warning; editor
	 * copies are made non-verbose.
	 */
	private boolean iVerbose = true;

	public TGC_TResolutionsComboBox(String optionName, TGF_IOptions pOptions) {
		super(optionName, pOptions);
		setModel(createFripInfoComboBoxModel());
		iResModel = (TGC_TResolutionsComboBoxModel)getModel();
		iModel = iResModel;
		iResModel.setResComboBox(this);
		iPublishable = new TGC_TAbstractFripInfoComboBox.Publishable(this);
	}

	public TGC_TResolutionsComboBox(TGF_IOptions options) {
		this("Resolution",options);
	}

	public boolean getAllowPublicParameterSupport() {
		return iPublishable.getAllowPublicParameterSupport();
	}

	public String getDisplayName() {
		return iPublishable.getDisplayName();
	}

	public void setAllowPublicParameterSupport(boolean allow) {
		iPublishable.setAllowPublicParameterSupport(allow);
	}

	public void setDisplayName(String caption) {
		iPublishable.setDisplayName(caption);
	}

	boolean isVerbose() {
		return iVerbose;
	}

	void setVerbose(boolean verbose) {
		iVerbose = verbose;
	}

	public void update(String device) throws TGC_EFripInfoException {
		// A null iDevice means nothing has been loaded yet, so the first call always loads.
		if(iDevice == null || !iDevice.equals(device) || forceUpdate) {
			TGC_IFripInfo fripInfo = TGFS_TFripInfo.getInstance(device);
			iDevice = device;
			Object[] contents = getFripInfoObjects(fripInfo);
			// The Hashtable keys come out in no fixed order, so they are sorted here before
			// reaching the model.
			SortArray.SortArrayAscending(contents);
			iResModel.update(contents,GetValue());
		}
		Object value = GetValue();
		// A value already selected is not set again.
		if (iResModel.getIndexOf(value) >= 0) {
			if (!value.equals(iResModel.getSelectedItem()))
				iResModel.setSelectedItem(value);
		} else {
			if(isVerbose())Msg.warning(this,"tgc.msg.RESOLUTIONNOTVALID");
			// The guard skips write-back when the device lists no resolutions, and in that case
			// the option keeps its invalid value.
			if(getItemCount()>0) SetValue(iResModel.getSelectedItem());
		}
		// Fires on every call, even when neither the list nor the selection changed.
		fireActionEvent();
	 }

	public Object[] getFripInfoObjects(TGC_IFripInfo fripInfo) throws TGC_EFripInfoException {
		Object[] contents=null;
		Hashtable hshtableResolutions = fripInfo.getResolutions();
		contents = new Object[hshtableResolutions.size()];
		int i=0;
		for (Enumeration e = hshtableResolutions.keys() ; e.hasMoreElements() ;) {
			Object obj = e.nextElement();
			try { // resolution keys may be Double or Integer
				contents[i]=(Double)obj;
			} catch (Exception exc) {
				// For example, an Integer key 1200 fails the Double cast and becomes the Double
				// 1200.0.
				contents[i]= new Double(((Integer)obj).doubleValue());
			}
			i++;
		}
		return contents;
	}

	private static TGC_TFripInfoComboBoxModel createFripInfoComboBoxModel() {
		return new TGC_TResolutionsComboBoxModel();
	}

	protected TGC_TAbstractFripInfoComboBox createEditorComponent(String optionName, TGF_IOptions options) {
		if (!(getClass().equals(TGC_TResolutionsComboBox.class)))
			throw new RuntimeException("Wrong editor component for " + getClass().getSimpleName() + ". Please override createEditorComponent() for "+ getClass().getSimpleName());
		TGC_TResolutionsComboBox component = new TGC_TResolutionsComboBox(optionName, options);
		// Non-verbose, so the editor copy does not warn about invalid values.
		component.setVerbose(false);
		return component;
	}

	protected TGC_TAbstractFripInfoComboBox.Publishable createPublishable(TGC_TAbstractFripInfoComboBox fripInfoComboBox) {
		return new ResolutionPublishable((TGC_TResolutionsComboBox) fripInfoComboBox);
	}

	private class ResolutionPublishable extends TGC_TAbstractFripInfoComboBox.Publishable {

		protected ResolutionPublishable(TGC_TResolutionsComboBox pComboBox) { super(pComboBox); }

		@Override
		protected AT_ITypeInfo createTypeInfo() { return new AT_TUnitType(AT_TUnitType.Unit.PPI); }
	}
}
