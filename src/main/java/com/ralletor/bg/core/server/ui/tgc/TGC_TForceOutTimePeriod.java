/*
 * Edits a duration stored in seconds as a BG_TUInt32 under one option key of a TGF_IOptions model.
 * The duration is shown as days, hours and minutes fields in a line box, and the days field is
 * left out when iShowDays is false. update() reads the stored value and splits it across the
 * fields. Every change event from a field runs commit(), which recombines the fields and writes
 * the seconds back under the same key. The nested Publishable and Editor add public-parameter
 * support: the editor is a second instance over a private copy of the current value, and its
 * launch() reads the result back.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.ticket.AT_ITypeInfo;
import com.ralletor.bg.core.server.ticket.AT_TSimpleType;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishable;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TAbstractPublishableEditor;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TPublicParametersModel;
import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TSimpleOptionsModel;

import java.awt.Component;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class TGC_TForceOutTimePeriod extends BG_TLineBox implements BG_IFreeable
{

	/**
	 * One handler is shared by all three fields, so an edit in any one of them writes the whole
	 * recombined period, not just that field's part.
	 */
	private class PeriodChangeHandler implements ChangeListener
	{

		public void stateChanged(ChangeEvent e)
		{
			// save ...
			commit();
		}

	}

	/**
	 * Adapts a TGC_IMergeOptionsModel to TGF_IOptions by routing each call to the matching merge
	 * method, so the rest of the class only deals with TGF_IOptions; getOptionsModel() unwraps it
	 * again.
	 */
	private static class MergeModel implements TGF_IOptions
	{

		private final TGC_IMergeOptionsModel iDelegate;

		private MergeModel(TGC_IMergeOptionsModel delegate)
		{
			iDelegate = delegate;
		}

		@Override
		public Object getOption(String key)
		{
			return iDelegate.getMergeOption(key);
		}

		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			return iDelegate.getMergePublicParametersModel();
		}

		@Override
		public Object setOption(String key, Object value)
		{
			return iDelegate.setMergeOption(key, value);
		}

	}

	private static class Publishable extends TGFS_TAbstractPublishable
	{

		public Publishable(TGC_TForceOutTimePeriod component)
		{
			super(component);
		}

		@Override
		protected AT_ITypeInfo createTypeInfo()
		{
			return new AT_TSimpleType(AT_TSimpleType.Type.UInt32Duration);
		}

		@Override
		protected void addPublicParameterMouseListener(MouseListener l)
		{
			super.addPublicParameterMouseListener(l);
			// Besides the base registration, the listener goes onto this component and,
			// recursively, its nested children, so a click on a field or caption inside the box
			// reaches it.
			addML(getComponent(), l);
		}

		@Override
		protected void removePublicParameterMouseListener(MouseListener l)
		{
			// Mirrors the add in reverse: the component tree is walked first, then the base
			// registration is removed.
			removeML(getComponent(), l);
			super.removePublicParameterMouseListener(l);
		}

		@Override
		public String getOptionName()
		{
			return ((TGC_TForceOutTimePeriod)getComponent()).getOptionName();
		}

		@Override
		public TGFS_TPublicParametersModel getPublicParametersModel()
		{
			TGC_TForceOutTimePeriod c = (TGC_TForceOutTimePeriod)getComponent();
			return c.getModel() == null ? null : c.getModel().getPublicParametersModel();
		}

		@Override
		protected TGFS_TAbstractPublishableEditor getPublishableEditor()
		{
			TGC_TForceOutTimePeriod c = (TGC_TForceOutTimePeriod)getComponent();
			TGF_IOptions iOptionsModel = new TGF_TSimpleOptionsModel();
			iOptionsModel.setOption(getOptionName(), c.iOptionsModel.getOption(getOptionName()));
			// Subclasses must override createEditorComponent, otherwise it throws; update() then
			// loads the copied value into the new editor's fields.
			TGC_TForceOutTimePeriod editor = c.createEditorComponent(iOptionsModel, c.getOptionName());
			editor.update();
			return new Editor(editor);
		}

		/**
		 * Recursion only descends through JComponent containers; a plain AWT component gets the
		 * listener, but its children are not visited.
		 */
		private static void addML(Component c, MouseListener l)
		{
			c.addMouseListener(l);
			if (c instanceof JComponent)
			{
				Component[] ca = ((JComponent)c).getComponents();
				for (Component a : ca)
				{
					addML(a, l);
				}
			}
		}

		private static void removeML(Component c, MouseListener l)
		{
			c.removeMouseListener(l);
			if (c instanceof JComponent)
			{
				Component[] ca = ((JComponent)c).getComponents();
				for (Component a : ca)
				{
					removeML(a, l);
				}
			}
		}

	}

	private static class Editor extends TGFS_TAbstractPublishableEditor
	{

		public Editor(TGC_TForceOutTimePeriod c)
		{
			super(c);
		}

		@Override
		protected Object launch()
		{
			TGC_TForceOutTimePeriod c = (TGC_TForceOutTimePeriod)getEditorComponent();
			// Pushes any text still being typed into the field values and writes the total, so the
			// returned option reflects what is on screen.
			c.commitEdit();
			return c.getModel().getOption(c.getOptionName());
		}

		@Override
		protected void update(Object oValue)
		{
			TGC_TForceOutTimePeriod c = (TGC_TForceOutTimePeriod)getEditorComponent();
			// Stores the value in the editor's own model first, and update() then redraws the
			// fields from that model.
			c.getModel().setOption(c.getOptionName(), oValue);
			c.update();
		}

	}

	private BG_TNumericTextField iDays;
	private TGC_TLabelFieldCardLayout iDaysCL;
	private BG_TNumericTextField iHours;
	private TGC_TLabelFieldCardLayout iHoursCL;
	private BG_TNumericTextField iMinutes;
	private TGC_TLabelFieldCardLayout iMinutesCL;
	/**
	 * Model and key are fixed for the component's life; every read and write of the period goes
	 * through this pair.
	 */
	private final TGF_IOptions iOptionsModel;
	private final String iOptionsKey;
	/**
	 * When false, the days field and its caption are never added, and hours absorb whole days (see
	 * setOutTimePeriod).
	 */
	private final boolean iShowDays;
	/**
	 * Set to null by BGFree; the public-parameter getters and setters below dereference it, so
	 * they must not be called after freeing.
	 */
	private Publishable iPublishable;

	public TGC_TForceOutTimePeriod(TGC_IMergeOptionsModel optionsModel)
	{
		this(new MergeModel(optionsModel));
	}

	public TGC_TForceOutTimePeriod(TGC_IMergeOptionsModel optionsModel, String optionsKey)
	{
		this(new MergeModel(optionsModel), optionsKey);
	}

	public TGC_TForceOutTimePeriod(TGC_IMergeOptionsModel optionsModel, String optionsKey, boolean iShowDays)
	{
		this(new MergeModel(optionsModel), optionsKey, iShowDays);
	}

	public TGC_TForceOutTimePeriod(TGF_IOptions optionsModel)
	{
		// Uses the default key, and the next constructor adds days shown.
		this(optionsModel, "ForceOutTimePeriod");
	}

	public TGC_TForceOutTimePeriod(TGF_IOptions optionsModel, String optionsKey)
	{
		this(optionsModel, optionsKey, true);
	}

	public TGC_TForceOutTimePeriod(TGF_IOptions optionsModel, String optionsKey, boolean iShowDays)
	{
		this.setOpaque(false);

		iOptionsModel = optionsModel;
		iOptionsKey = optionsKey;
		this.iShowDays = iShowDays;

		// One format instance is shared by all three fields; the pattern has no grouping
		// separator, so 1500 prints as 1500 rather than 1,500.
		DecimalFormat lFormat = new DecimalFormat();
		lFormat.applyPattern("###0");
		iDays = new BG_TNumericTextField(4, lFormat);
		iDays.setFloat(false);
		iDays.setMin(0);
		// With a day range of 0 to 99, at most 99 days 23 hours 59 minutes can be entered while
		// days are shown.
		iDays.setMax(99);
		iDaysCL = new TGC_TLabelFieldCardLayout(iDays);

		iHours = new BG_TNumericTextField(4, lFormat);
		iHours.setFloat(false);
		iHours.setMin(0);
		if (this.iShowDays)
		{
			iHours.setMax(23);
		}
		else
		{
			// days are hidden, so the hours field carries the whole period
			iHours.setMax(2400);
		}
		iHoursCL = new TGC_TLabelFieldCardLayout(iHours);

		iMinutes = new BG_TNumericTextField(4, lFormat);
		iMinutes.setFloat(false);
		iMinutes.setMin(0);
		iMinutes.setMax(59);
		iMinutesCL = new TGC_TLabelFieldCardLayout(iMinutes);

		setGap(3);
		if (this.iShowDays)
			this.add(iDaysCL, "None");
		if (this.iShowDays)
			this.add(new JLabel(Loc.translate("tgc.merge.caption.days")));
		this.add(iHoursCL, "None");
		this.add(new JLabel(Loc.translate("tgc.merge.caption.hours")));
		this.add(iMinutesCL, "None");
		this.add(new JLabel(Loc.translate("tgc.merge.caption.minutes")));

		PeriodChangeHandler pch = new PeriodChangeHandler();
		iDays.addChangeListener(pch);
		iHours.addChangeListener(pch);
		iMinutes.addChangeListener(pch);

		iPublishable = new Publishable(this);
	}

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

	public void setDisplayName(String displayName)
	{
		iPublishable.setDisplayName(displayName);
	}

	public TGC_IMergeOptionsModel getOptionsModel()
	{
		// Returns the wrapped merge model only when one of the merge-model constructors built this
		// component; otherwise returns null.
		return iOptionsModel instanceof MergeModel ? ((MergeModel)iOptionsModel).iDelegate : null;
	}

	public TGF_IOptions getModel()
	{
		return iOptionsModel;
	}

	public String getOptionName()
	{
		return iOptionsKey;
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		// set components of this lineBox to setEnabled too!
		Component[] comps = getComponents();

		// Only direct children are touched: the three card layouts and the caption labels.
		for (int i = 0; i < comps.length; i++)
		{
			comps[i].setEnabled(enabled);
		}
	}

	/**
	 * Splits seconds into whole days, hours and minutes and drops leftover seconds. For example,
	 * 93784 gives 1 day, (93784 % 86400) / 3600 = 2 hours and (93784 % 3600) / 60 = 3 minutes, and
	 * the final 4 seconds are lost. With days hidden, the 1 day folds into hours, giving 26 hours
	 * and 3 minutes.
	 */
	public void setOutTimePeriod(long seconds)
	{
		long days = seconds / (24 * 3600);
		long hours = (seconds % (24 * 3600)) / 3600;
		long minutes = (seconds % 3600) / 60;

		if (!iShowDays)
		{
			hours += days * 24;
			days = 0;
		}

		iDays.setValue(days);
		iHours.setValue(hours);
		iMinutes.setValue(minutes);
	}

	public void update()
	{
		// Resets each card layout to the TICKET state with empty text before the value is
		// reloaded.
		iDaysCL.update(TGC_TOptionSource.TICKET, "");
		iHoursCL.update(TGC_TOptionSource.TICKET, "");
		iMinutesCL.update(TGC_TOptionSource.TICKET, "");

		BG_TUInt32 lUInt32 = null;

		// A missing option and one of another type both read as zero, so the fields show 0 instead
		// of failing.
		try
		{
			lUInt32 = (BG_TUInt32)iOptionsModel.getOption(iOptionsKey);
		}
		catch (ClassCastException e)
		{
			lUInt32 = new BG_TUInt32(0L);
		}

		if (lUInt32 == null)
			lUInt32 = new BG_TUInt32(0L);

		setOutTimePeriod(lUInt32.longValue());
	}

	/**
	 * Index 0 resets all three card layouts to TICKET with empty text. Indexes 1, 2 and 3 set the
	 * state and text of days, hours and minutes respectively, and any other index does nothing.
	 */
	public void update(int index, String values, TGC_TOptionSource state)
	{
		if (index == 0)
		{
			iDaysCL.update(TGC_TOptionSource.TICKET, "");
			iHoursCL.update(TGC_TOptionSource.TICKET, "");
			iMinutesCL.update(TGC_TOptionSource.TICKET, "");
		}

		if (index == 1)
			iDaysCL.update(state, values);
		if (index == 2)
			iHoursCL.update(state, values);
		if (index == 3)
			iMinutesCL.update(state, values);
	}

	@Override
	public void BGFree()
	{
		// The null check makes a second call a no-op.
		if (iPublishable != null)
		{
			iPublishable.deactivate(false);
			iPublishable = null;
		}
	}

	protected TGC_TForceOutTimePeriod createEditorComponent(TGF_IOptions iOptionsModel, String oName)
	{
		// The exact-class check keeps a subclass from getting a plain base-class editor;
		// subclasses must override this.
		if (getClass().equals(TGC_TForceOutTimePeriod.class))
		{
			return new TGC_TForceOutTimePeriod(iOptionsModel, oName);
		}
		else
		{
			throw new IllegalArgumentException("Wrong editor component for " + getClass().getSimpleName() + ". " +
					"Please override createEditorComponent() for " + getClass().getSimpleName());
		}
	}

	/**
	 * Recombines the fields as ((days * 24 + hours) * 60 + minutes) * 60. For 1 day, 2 hours and 3
	 * minutes: 24 + 2 = 26, then 26 * 60 + 3 = 1563, then 1563 * 60 = 93780 seconds. Each field
	 * value must be a Number, or the casts throw.
	 */
	long getOutTimePeriod()
	{
		long result = ((Number) iDays.getValue()).longValue() * 24L;
		result += ((Number) iHours.getValue()).longValue();
		result *= 60L;
		result += ((Number)iMinutes.getValue()).longValue();
		result *= 60L;
		return result;
	}

	void commitEdit()
	{
		// Each field's pending text is committed first, so commit() reads the text as typed rather
		// than the last committed values.
		iDays.commitEdit();
		iHours.commitEdit();
		iMinutes.commitEdit();
		commit();
	}

	private void commit()
	{
		long lValue = getOutTimePeriod();
		// Always writes a BG_TUInt32, the type update() expects when it reads the key back.
		iOptionsModel.setOption(iOptionsKey, new BG_TUInt32(lValue));
	}

}
