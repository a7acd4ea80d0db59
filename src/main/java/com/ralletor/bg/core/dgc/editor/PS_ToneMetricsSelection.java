/*
 * Swing panel for choosing the measurement metric of a group of tone setup channels and writing
 * the choice into each channel that is not composed. The constructor builds the combo box and the
 * "what's this" link, then selects the metric currently held by a representative channel. It
 * attaches the change handler only after that first selection. When the selection moves between a
 * colorimetric and a non-colorimetric metric, the item listener asks the user to confirm it. The
 * action listener then applies whatever is still selected and calls registered listeners once for
 * each channel whose metric actually changed.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TCurveSet;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TLogic;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;
import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TTargetCurve;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

// Panel to choose the measure metric of the tone setup channels
class PS_ToneMetricsSelection extends JPanel
{
	private EventListenerList mMetricListeners = new EventListenerList();
	private JComboBox<String> mMeasureMetric;
	private PS_THyperLinkLabel mMeasureMetricCondition;
	private boolean mReadOnly;
	private PSC_TLogic mLogic;
	protected Vector<PSC_IToneSetupChannel> mToneSetupChannels;
	/**
	 * True when more than one channel is edited (process inks); a single channel is treated as a
	 * spot channel.
	 */
	boolean mIsProcessInks;

	// --------------------------------------------------------------------------------------------------------
	public PS_ToneMetricsSelection(PSC_TLogic aLogic, Vector<PSC_IToneSetupChannel> aToneSetupChannels, boolean aReadOnly, int aLabelWidth, int aEditWidth)
	{
		mLogic = aLogic;
		mToneSetupChannels = aToneSetupChannels;
		mReadOnly = aReadOnly;
		mIsProcessInks = mToneSetupChannels.size() > 1;
		
		final String buiMetricPanelTxt = Loc.translate("dgceditor.prsync.setup.processcolors.measure");

		// Combobox with measure metric
		String[] buiMetricStrings = PSC_TMetric.getSelectableMetrics();
		mMeasureMetric = new JComboBox<String>(buiMetricStrings);
		// Only the width is fixed; the combo box keeps its natural preferred height.
		mMeasureMetric.setPreferredSize(new Dimension(aEditWidth, mMeasureMetric.getPreferredSize().height));
		mMeasureMetric.setEnabled(!aReadOnly);
		mMeasureMetricCondition = new PS_THyperLinkLabel(Loc.translate("dgceditor.prsync.info.whatsthis"));
		
		mMeasureMetricCondition.setActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				if (ae.getID() == PS_THyperLinkLabel.kHyperlinkClickedEventID)
				{
					PSC_TMetric buiSelMetric = getSelectedMetric();
					String buiTitle = buiSelMetric.getMetricName();
					// The explanation shown uses the first channel's condition for the currently
					// selected metric, so it needs a non-empty channel list.
					String buiMetricDescription = buiSelMetric.getMetricInfo(mToneSetupChannels.get(0).getCondition(buiSelMetric));
					PS_InfoBox.showInfoBox(mMeasureMetricCondition, buiTitle, buiMetricDescription, null);
				}
				
			}
			
		});

		// Runs after the setEnabled call above because it sets the enabled state again. It also
		// runs before the handler is attached below, so this initial selection does not write back
		// into the channels or ask for confirmation.
		GetMetricAndFormatFromSetup();

		this.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		this.setOpaque(false);

		PS_TLabel1stColumn aMetricLabel = new PS_TLabel1stColumn(aLabelWidth);
		aMetricLabel.setText(buiMetricPanelTxt);
		this.add(aMetricLabel);
		this.add(Box.createHorizontalStrut(10));
		this.add(mMeasureMetric);
		this.add(Box.createHorizontalStrut(10));
		this.add(mMeasureMetricCondition);
		
		ChangeMetricHandler buiChangeMetricHandler = new ChangeMetricHandler();
		mMeasureMetric.addActionListener(buiChangeMetricHandler);
		mMeasureMetric.addItemListener(buiChangeMetricHandler);
		
	}

	// -----------------------------------------------------------------------------------------------------------------
	public PSC_TMetric getSelectedMetric()
	{
		return PSC_TMetric.getMetric((String) mMeasureMetric.getSelectedItem());
		
	}
	
	// ------------------------------------------------------------------------------------------------------------------
	/**
	 * Selects the metric of the setup in the combobox and enables the combobox as appropriate.
	 */
	private void GetMetricAndFormatFromSetup()
	{
		if (mIsProcessInks)
		{
			// Under THREE_C_K the metric comes from the CMY channel and the combo box is always
			// disabled, even when the panel is editable.
			if (mLogic == PSC_TLogic.THREE_C_K)
			{
				PSC_IToneSetupChannel buiCmyChannel = PSC_IToneSetupChannel.getCmyChannel(mToneSetupChannels);
				assert buiCmyChannel != null;
				mMeasureMetric.setSelectedItem(buiCmyChannel.getMetric().getMetricName());
				mMeasureMetric.setEnabled(false);
			}
			else
			{
				// For other logics the cyan channel stands in for all process channels.
				PSC_IToneSetupChannel buiCyanChannel = PSC_IToneSetupChannel.getCyanChannel(mToneSetupChannels);
				assert buiCyanChannel != null;
				mMeasureMetric.setSelectedItem(buiCyanChannel.getMetric().getMetricName());
				mMeasureMetric.setEnabled(!mReadOnly);
			}
		}
		else
		{
			// With one channel, that channel alone supplies the metric.
			PSC_IToneSetupChannel buiSpotChannel = mToneSetupChannels.get(0);
			assert buiSpotChannel != null;
			mMeasureMetric.setSelectedItem(buiSpotChannel.getMetric().getMetricName());
			mMeasureMetric.setEnabled(!mReadOnly);
		}
	}

	// ------------------------------------------------------------------------------------------------------------------
	private void SetMetricToSetup(PSC_TMetric aNewMetric)
	{
		for (PSC_IToneSetupChannel aToneChannel : mToneSetupChannels)
		{
			// Composed channels keep their metric and never produce a change event.
			if (aToneChannel.isComposedChannel()) continue;	// skip composed channels
			boolean buiChanged = false;
			boolean buiCurveChanged = false;
			try
			{
				// Metric and curve are captured before changeMetric so the calls afterwards can
				// tell whether the call had any effect; an unchanged metric fires nothing.
				PSC_TMetric buiPrevMetric = aToneChannel.getMetric();
				PSC_TTargetCurve buiPrevCurve = aToneChannel.getTargetCurve();
				aToneChannel.changeMetric(aNewMetric);
				if (!buiPrevMetric.equals(aToneChannel.getMetric()))
				{
					buiChanged = true;
				}
				if (!buiPrevCurve.equals(aToneChannel.getTargetCurve()))
				{
					buiCurveChanged = true;
				}
				
			}
			catch (PSC_TCurveSet.CPressSyncCalc_Exception e)
			{
				// A failure is reported and the loop goes on with the next channel; buiChanged
				// stays false, so a channel whose changeMetric threw raises no event.
				if (e.isError())
					Msg.error(this, e.getLocalizedMessage(), new Object[0]);
				Msg.warning(this, e.getLocalizedMessage(), new Object[0]);
			}
			// The curve flag travels with the event, so listeners learn whether the target curve
			// was replaced too.
			if (buiChanged) fireMetricChanged(aToneChannel, buiCurveChanged);
		}
	}

	// --------------------------------------------------------------------------------------------------------------------------------
	private class ChangeMetricHandler implements ActionListener, ItemListener
	{
		
		@Override
		public void actionPerformed(ActionEvent ae)
		{
			// Reads the selection at the time of the action event. If a cancelled confirmation has
			// already restored the old item, the previous metric is written back and produces no
			// change events.
			SetMetricToSetup(getSelectedMetric());
		}
		
		@Override
		public void itemStateChanged(ItemEvent ie)
		{
			// A selection change also delivers a DESELECTED event for the old item, which is
			// ignored here.
			if (ie.getStateChange() == ItemEvent.SELECTED)
			{
				// The first channel still holds the old metric at this point, because the combo
				// box sends item events before its action event.
				PSC_TMetric buiMetricInSetup = mToneSetupChannels.get(0).getMetric();
				PSC_TMetric buiNewMetric = getSelectedMetric();
				if (buiMetricInSetup.isColorimetric() != buiNewMetric.isColorimetric())
				{
					String buiTitle = null;
					String buiInfo = null;
					if (buiNewMetric.isColorimetric())
					{
						buiTitle = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_title_col");
						buiInfo = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_info_col");
					}
					else
					{
						buiTitle = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_title_dens");
						buiInfo = Loc.translate("dgceditor.prsync.setup.changemetric.confirm_info_dens");
					}
					// 2: the user cancelled, restore the metric of the setup
					if (Msg.yesc(PS_ToneMetricsSelection.this, buiTitle, buiInfo) == Msg.CANCEL)
					{
						// Restoring the item fires selection events again; the metrics then share
						// the same colorimetric state, so no second dialog appears.
						mMeasureMetric.setSelectedItem(buiMetricInSetup.getMetricName());
					}
					
				}
			}
		}
		
	}
	
	// ---------------------------------------------------------------------------------------------
	/**
	 * Registers a listener that is notified when the metric of a tone setup channel changes.
	 *
	 * @param aListener
	 */
	public void addMetricChangedListener(PS_TSPCMetricChangeListener aListener)
	{
		mMetricListeners.add(PS_TSPCMetricChangeListener.class, aListener);
	}
	
	// ---------------------------------------------------------------------------------------------
	/**
	 * Unregisters a listener added with {@link #addMetricChangedListener(PS_TSPCMetricChangeListener)}.
	 *
	 * @param aListener
	 */
	public void removeMetricChangedListener(PS_TSPCMetricChangeListener aListener)
	{
		mMetricListeners.remove(PS_TSPCMetricChangeListener.class, aListener);
	}
	
	// ----------------------------------------------------------------------------------------------
	protected void fireMetricChanged(PSC_IToneSetupChannel aChannel, boolean aCurveChanged)
	{
		// Guaranteed to return a non-null array
		Object[] listeners = mMetricListeners.getListenerList();
		// Process the listeners last to first, notifying
		// those that are interested in this event
		for (int i = (listeners.length - 2); i >= 0; i -= 2)
		{
			// Entries come in class/listener pairs. With two listeners the array length is 4, so i
			// visits 2 and then 0, and the instance at i + 1 is notified.
			if (listeners[i] == PS_TSPCMetricChangeListener.class)
			{
				((PS_TSPCMetricChangeListener) listeners[i + 1]).metricChanged(aChannel, aCurveChanged);
			}
		}
	}
}
