/*
 * Edit form for one stock entry, whose fields depend on the substrate type. For "P" it shows width
 * and a single height and takes stock as a percentage. For any other type it shows width with
 * minimum and maximum height and takes stock as a length. setStockEntry loads a clone of the given
 * entry, or a zeroed default, into the fields. getStockEntry writes the fields back into that same
 * working copy and returns it, so setStockEntry must be called first. A checkbox switches stock
 * tracking and enables or disables the stock field, its label and its info text.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.gangruns;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TCheckBox;
import com.ralletor.bg.core.server.ui.general.BG_TComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TFormattedTextField;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TInfoTextArea;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.BG_TTextField;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.dorviza.server.snd.clt.SD_TStockEntry;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PL_TGRSubstrateStockEntryEditPanel extends JPanel 
	{
	/**
	 * The working copy that every field edits. It stays null until setStockEntry is called, and
	 * the checkbox handler and getStockEntry both read it.
	 */
	private SD_TStockEntry iStockEntry;
	private String iSubstrateType;

	private BG_TTextField iName;
	private BG_TFormattedTextField iWidth;
	private BG_TFormattedTextField iHeight;
	private BG_TFormattedTextField iHeightMin;
	private BG_TFormattedTextField iHeightMax;
	private BG_TFormattedTextField iTopMargin;
	private BG_TFormattedTextField iBottomMargin;
	private BG_TFormattedTextField iLeftMargin;
	private BG_TFormattedTextField iRightMargin;
	private BG_TCheckBox iKeepTrackOfStock;
	private JLabel iAvailableInStockLabel;
	private BG_TComboBox<BG_TLocalizedValue<String>> iRank;
	private BG_TFormattedTextField iAvailableInStock;
	private BG_TInfoTextArea iAvailableInStockInfo;
	
	public PL_TGRSubstrateStockEntryEditPanel(String substrateType)
		{
		super();
		// The type is stored before build() because build uses it to choose the fields, the labels
		// and the stock format.
		iSubstrateType = substrateType;
		build();
		}
		
	public void setStockEntry(SD_TStockEntry stockEntry)
		{
		// The panel edits the result of clone() rather than the passed object. A null argument
		// yields a new entry with zero sizes, margins and stock, stamped with the current date.
		if (stockEntry != null)
		    {
		    iStockEntry = createStockEntry(stockEntry);
		    }
		else
		    {
		    iStockEntry = createDefaultStockEntry();
		    }
		iName.setText(iStockEntry.getName());
		iWidth.setValue(iStockEntry.getWidth());
		// Only the fields shown for the type are loaded. For "P" the min and max heights are left
		// alone; for other types the single height is left alone.
		if ("P".equals(iSubstrateType))
		    {
			iHeight.setValue(iStockEntry.getHeight());
		    }
		else
		    {
			iHeightMin.setValue(iStockEntry.getHeightMin());
			iHeightMax.setValue(iStockEntry.getHeightMax());
		    }
		iTopMargin.setValue(iStockEntry.getMarginTop());
		iBottomMargin.setValue(iStockEntry.getMarginBottom());
		iLeftMargin.setValue(iStockEntry.getMarginLeft());
		iRightMargin.setValue(iStockEntry.getMarginRight());
		iRank.setSelectedItem(new BG_TLocalizedValue(iStockEntry.getRanking(), null));
		iKeepTrackOfStock.setSelected(iStockEntry.isRespectInStock());
		// When stock is not tracked the field is cleared instead of showing the stored count.
		if (iStockEntry.isRespectInStock())
		    {
			// The count goes in as a Long, because getStockEntry and the checkbox handler cast the
			// field's value back to Long.
			iAvailableInStock.setValue(Long.valueOf(iStockEntry.getInStock()));
		    }
		else
		    {
			iAvailableInStock.setValue(null);
		    }
		// Done last, so the label, field and info text follow the checkbox state that was just
		// set.
		updateEnabledState();
		}

	/**
	 * Returns the same working object on every call, not a new one. The type is always overwritten
	 * with the panel's own substrate type. Each size and margin field's value is cast to Double.
	 */
	public SD_TStockEntry getStockEntry()
		{
		iStockEntry.setName(iName.getText());
        iStockEntry.setType(iSubstrateType);
		iStockEntry.setWidth((Double) iWidth.getValue());
		// Mirrors setStockEntry: "P" writes only the height, other types write only the min and
		// max heights.
		if ("P".equals(iSubstrateType))
		    {
			iStockEntry.setHeight((Double) iHeight.getValue());
		    }
		else
		    {
			iStockEntry.setHeightMin((Double) iHeightMin.getValue());
			iStockEntry.setHeightMax((Double) iHeightMax.getValue());
		    }
		iStockEntry.setMarginTop((Double) iTopMargin.getValue());
		iStockEntry.setMarginBottom((Double) iBottomMargin.getValue());
		iStockEntry.setMarginLeft((Double) iLeftMargin.getValue());
		iStockEntry.setMarginRight((Double) iRightMargin.getValue());
		iStockEntry.setRanking(((BG_TLocalizedValue<String>) iRank.getSelectedItem()).get());
		iStockEntry.setRespectInStock(iKeepTrackOfStock.isSelected());
		// The count is written only when tracking is on. Otherwise the entry keeps whatever
		// inStock it already had, including a value the checkbox handler saved.
		if (iStockEntry.isRespectInStock())
		    {
			// The Long is narrowed to int. For "P" the percentage format's maximum of
			// Integer.MAX_VALUE keeps accepted input within int range.
			iStockEntry.setInStock(((Long) iAvailableInStock.getValue()).intValue());
		    }
		return iStockEntry;
		}
	
	private void build() 
	    {
		// The user's unit and precision are read once. All size and margin fields share the one
		// distance format built from them.
		String unitDistance = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_UNIT");
		int precision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
		BG_TMeasureFormatAdapter distanceFormat = new BG_TMeasureFormatAdapter("mm", unitDistance);
		distanceFormat.setMinimumValue(0d);
		distanceFormat.setMinimumFractionDigits(0);
		distanceFormat.setMaximumFractionDigits(precision);
		
		// Used for plano stock: accepts integers only, from 0 up to Integer.MAX_VALUE.
		BG_TMeasureFormatAdapter percentageFormat = new BG_TMeasureFormatAdapter("percent_one", "percent_one");
		percentageFormat.setParseIntegerOnly(true);
        percentageFormat.setMinimumValue(0);
        percentageFormat.setMaximumValue(Integer.MAX_VALUE);
        
        // Used for roll stock: a length in millimetres shown in the user's unit. Unlike the shared
        // distance format, it parses integers only.
        BG_TMeasureFormatAdapter stockLengthFormat = new BG_TMeasureFormatAdapter("mm", unitDistance);
        stockLengthFormat.setParseIntegerOnly(true);
        stockLengthFormat.setMinimumValue(0d);
        stockLengthFormat.setMinimumFractionDigits(0);
        stockLengthFormat.setMaximumFractionDigits(precision);
        
		JLabel nameLabel = new JLabel(Loc.translate("gangruns.substratequeue.size.edit.name"));
		
        // Both width labels are built, but build adds only the one matching the type. They differ
        // only in their icon.
        JLabel planoWidthLabel = new JLabel(
        		Loc.translate("gangruns.substratequeue.size.edit.size"),
				new BG_TImageIcon("size-horizontal"),
				SwingConstants.RIGHT);
        planoWidthLabel.setHorizontalTextPosition(SwingConstants.LEFT);
        
        JLabel rotoWidthLabel = new JLabel(
        		Loc.translate("gangruns.substratequeue.size.edit.size"),
				new BG_TImageIcon("roll-width"),
				SwingConstants.RIGHT);
        rotoWidthLabel.setHorizontalTextPosition(SwingConstants.LEFT); 
		
		JLabel planoHeightLabel = new JLabel(new BG_TImageIcon("size-vertical"));
		
		JLabel minHeightLabel = new JLabel(
				Loc.translate("gangruns.substratequeue.size.min.height"),
				new BG_TImageIcon("roll-length"),
				SwingConstants.LEADING);
		minHeightLabel.setHorizontalTextPosition(SwingConstants.LEFT); 

		JLabel maxHeightLabel = new JLabel(
				Loc.translate("gangruns.substratequeue.size.max.height"),
				new BG_TImageIcon("roll-length"),
				SwingConstants.LEADING);
		maxHeightLabel.setHorizontalTextPosition(SwingConstants.LEFT); 
		
		JLabel marginTopLabel = new JLabel(
				Loc.translate("gangruns.substratequeue.size.edit.margins"),
				new BG_TImageIcon("margin-top"),
				SwingConstants.RIGHT);
		marginTopLabel.setHorizontalTextPosition(SwingConstants.LEFT); 
		
		JLabel marginBottomLabel = new JLabel(new BG_TImageIcon("margin-bottom"));
		
		JLabel marginLeftLabel = new JLabel(new BG_TImageIcon("margin-left"));
		
		JLabel marginRightLabel = new JLabel(new BG_TImageIcon("margin-right"));
		
		iAvailableInStockLabel = new JLabel(Loc.translate("gangruns.substratequeue.size.edit.availableinstock"));

		iName = new BG_TTextField(30);

		iWidth = new BG_TFormattedTextField();
		iWidth.setFormat(distanceFormat);
		iHeight = new BG_TFormattedTextField();
		iHeight.setFormat(distanceFormat);
		iHeightMin = new BG_TFormattedTextField();
		iHeightMin.setFormat(distanceFormat);
		iHeightMax = new BG_TFormattedTextField();
		iHeightMax.setFormat(distanceFormat);
		iTopMargin = new BG_TFormattedTextField();
		iTopMargin.setFormat(distanceFormat);
		iBottomMargin = new BG_TFormattedTextField();
		iBottomMargin.setFormat(distanceFormat);
		iLeftMargin = new BG_TFormattedTextField();
		iLeftMargin.setFormat(distanceFormat);
		iRightMargin = new BG_TFormattedTextField();
		iRightMargin.setFormat(distanceFormat);
		
		iRank = new BG_TComboBox<BG_TLocalizedValue<String>>();
		iRank.addItem(new BG_TLocalizedValue<String>( "1", Loc.translate("gangruns.rank.low")    ));
		iRank.addItem(new BG_TLocalizedValue<String>( "5", Loc.translate("gangruns.rank.standard")));
		iRank.addItem(new BG_TLocalizedValue<String>( "9", Loc.translate("gangruns.rank.high")   ));
		// Index 1 is the "5" entry, so standard rank is the default until setStockEntry selects
		// the entry's own ranking.
		iRank.setSelectedIndex(1);
				
		iKeepTrackOfStock = new BG_TCheckBox(Loc.translate("gangruns.substratequeue.size.edit.keeptrackofstock"));
		// Starts unchecked with the stock field disabled, so the panel's initial state agrees
		// before any entry is loaded.
		iKeepTrackOfStock.setSelected(false);
		iKeepTrackOfStock.addActionListener(new KeepTrackOfStockActionHandler());
		
		iAvailableInStock = new BG_TFormattedTextField();
		iAvailableInStock.setEnabled(false);
        // The stock format is fixed here by type: percent for "P", length for all others.
        if ("P".equals(iSubstrateType))
            {
            iAvailableInStock.setFormat(percentageFormat);
            }
        else
            {
            iAvailableInStock.setFormat(stockLengthFormat);                
            }

             
        String infoText;
        if ("P".equals(iSubstrateType))
            {
            infoText = Loc.translate("gangruns.substratequeue.size.edit.plano.availableinstock.info");
            }
        else
            {
            infoText = Loc.translate("gangruns.substratequeue.size.edit.roto.availableinstock.info");
            }
        iAvailableInStockInfo = new BG_TInfoTextArea(infoText);

        BG_TParameterGroup parameterGroup = new BG_TParameterGroup(true);
        
		setOpaque(false);
		setLayout(new BG_TPageBoxLayout());
		setBorder(BorderFactory.createEmptyBorder());
		add(new BG_TParameterContainer(parameterGroup, iName, nameLabel, 1));
		add(BG_TParameterSeparator.createGradientSeparator());
		// This branch uses the same "P" test as setStockEntry and getStockEntry, so only the
		// height fields that are added ever get read or written.
		if ("P".equals(iSubstrateType))
	        {
    		add(new BG_TParameterContainer(parameterGroup, iWidth, planoWidthLabel, 1));
            add(new BG_TParameterContainer(parameterGroup, iHeight, planoHeightLabel, 1));
	        }
		else
	        {
            add(new BG_TParameterContainer(parameterGroup, iWidth, rotoWidthLabel, 1));
            add(new BG_TParameterContainer(parameterGroup, iHeightMin, minHeightLabel, 1));
            add(new BG_TParameterContainer(parameterGroup, iHeightMax, maxHeightLabel, 1));
	        }
		add(BG_TParameterSeparator.createGradientSeparator());
		add(new BG_TParameterContainer(parameterGroup, iTopMargin, marginTopLabel, 1));
		add(new BG_TParameterContainer(parameterGroup, iBottomMargin, marginBottomLabel, 1));
		add(new BG_TParameterContainer(parameterGroup, iLeftMargin, marginLeftLabel, 1));
		add(new BG_TParameterContainer(parameterGroup, iRightMargin, marginRightLabel, 1));
		add(BG_TParameterSeparator.createGradientSeparator());
		add(new BG_TParameterContainer(parameterGroup,
				iRank,
				new JLabel(Loc.translate("gangruns.substratequeue.size.edit.rank"))));
		add(BG_TParameterSeparator.createGradientSeparator());
		add(new BG_TParameterContainer(parameterGroup, iKeepTrackOfStock));
		add(new BG_TParameterContainer(parameterGroup,
		        iAvailableInStock,
		        iAvailableInStockLabel,
				1));
        // The info text gets its own row with a null label.
        add(new BG_TParameterContainer(parameterGroup,
                iAvailableInStockInfo,
                null,
                1));

		}

	private SD_TStockEntry createStockEntry(SD_TStockEntry stockEntry)
	    {
		return stockEntry.clone();
	    }

	/**
	 * Name, ranking and the tracking flag are not set here, so they keep whatever the
	 * SD_TStockEntry constructor gives them.
	 */
	private SD_TStockEntry createDefaultStockEntry() 
	    {
		SD_TStockEntry stockEntry = new SD_TStockEntry();
		stockEntry.setCreationDate(new Date());
		stockEntry.setWidth(0d);
		stockEntry.setHeight(0d);
		stockEntry.setHeightMin(0d);
		stockEntry.setHeightMax(0d);
		stockEntry.setMarginTop(0d);
		stockEntry.setMarginBottom(0d);
		stockEntry.setMarginLeft(0d);
		stockEntry.setMarginRight(0d);
		stockEntry.setInStock(0);
		return stockEntry;
	    }
	
	/**
	 * The label, the field and the info text all follow the checkbox.
	 */
	private void updateEnabledState() 
	    {
		iAvailableInStockLabel.setEnabled(iKeepTrackOfStock.isSelected());
		iAvailableInStock.setEnabled(iKeepTrackOfStock.isSelected());
        iAvailableInStockInfo.setEnabled(iKeepTrackOfStock.isSelected());
		}

	/**
	 * Moves the stock value between the field and the working copy as tracking is toggled. When
	 * checked, it shows the copy's stored count. When unchecked, it first saves the typed value
	 * into the copy and then clears the field, so checking again restores it. For example: check,
	 * type 40, uncheck gives inStock 40 and an empty field; checking again shows 40. It reads
	 * iStockEntry, so it relies on setStockEntry having run.
	 */
	private class KeepTrackOfStockActionHandler implements ActionListener 
    	{
		@Override
		public void actionPerformed(ActionEvent event) 
    		{
			updateEnabledState();
			if (iKeepTrackOfStock.isSelected())
			    {
				iAvailableInStock.setValue(Long.valueOf(iStockEntry.getInStock()));
			    }
			else
			    {
				iStockEntry.setInStock(((Long) iAvailableInStock.getValue()).intValue());
				iAvailableInStock.setValue(null);
			    }
    		}
    	}
	}
