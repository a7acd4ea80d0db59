/*
 * Swing editor panel for the part-status filter. initialize builds a GridBag form with a status
 * value combo box, user and notes fields, an All/One radio pair and a date selector. Refresh
 * copies a BSFilterStatusModel into these widgets and Save writes them back; both cast the
 * inherited iModel and use the widgets that initialize created. hashToProductFilter is static and
 * turns a stored value table, keyed by the model's FILTER_* names, into calls on a ProductFilter.
 * That table includes a nested date table whose Val code picks the date restriction.
 */
package com.ralletor.bg.core.server.products.bs.ui.filter;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.products.base.ProductLog;
import com.ralletor.bg.core.server.products.bs.comps.StatusValueComboBox;
import com.ralletor.bg.core.server.products.bs.session.ProductFilter;
import com.ralletor.bg.core.server.ui.DateSelector.DateSelectorPanel2;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_ECouldNotSave;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;

/**
 * Filter panel for the part status filter.
 */
public class BSFilterStatus extends BSFilter {
    
    /**
     * Save reads this box through getSelectedName, and the model stores a single space as no
     * value. Refresh sets it back with setSelectedItem from the stored string.
     */
    private StatusValueComboBox iValue;
    private JTextField iUser;
    private JTextField iNotes;
    /**
     * These two buttons are grouped at the end of initialize and decide whether Save stores type 1
     * (One selected) or type 0 (otherwise).
     */
    private JRadioButton iStatusTypeAll;
    private JRadioButton iStatusTypeOne;
    /**
     * The selected description is a Hashtable. It is stored as the model's date value, and
     * hashToProductFilter later reads its Val, Date1 and Date2 entries.
     */
    private DateSelectorPanel2 iDateSelector;
    
    public BSFilterStatus(FE_TFilterModel aModel, String aName) {
        super(aModel);
    }
    
    /**
     * This method initializes GUI components.
     */
    @Override
	protected void initialize() {
        // Set layout to gridbaglayout
        setLayout(new GridBagLayout());
        
        // Add the components
        int y = 0; GridBagConstraints gridBagConstraints;

        // Add value
        {
            JLabel label = new JLabel();
            label.setText(Loc.translate("BSProducts.Dialog.Filters.Status.Value"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(label, gridBagConstraints);
            iValue = new StatusValueComboBox();
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = y;
            // Only column 1 takes extra width; the labels in column 0 keep their preferred size.
            gridBagConstraints.weightx = 1.0D;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(iValue, gridBagConstraints);
            
            // Progress count
            y++;
        }
        
        // Add user
        {
            JLabel label = new JLabel();
            label.setText(Loc.translate("BSProducts.Dialog.Filters.Status.User"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(label, gridBagConstraints);
            // The text is saved as typed, and hashToProductFilter passes it on through
            // setPartStatusUser whenever it is non-null.
            iUser = new JTextField();
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = y;
            gridBagConstraints.weightx = 1.0D;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(iUser, gridBagConstraints);
            
            // Progress count
            y++;
        }
        
        // Add notes
        {
            JLabel label = new JLabel();
            label.setText(Loc.translate("BSProducts.Dialog.Filters.Status.Notes"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(label, gridBagConstraints);
            iNotes = new JTextField();
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = y;
            gridBagConstraints.weightx = 1.0D;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(iNotes, gridBagConstraints);
            
            // Progress count
            y++;
        }
        
        // Add separator
        {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            // Separators span both columns. The three field rows occupy rows 0 to 2, so this first
            // separator lands on row 3.
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(new JSeparator(), gridBagConstraints);
            
            // Progress count
            y++;
        }
        
        // Add "Status Type" header
        {
            JLabel label = new JLabel();
            label.setText(Loc.translate("BSProducts.Dialog.Part.Status.Type"));
            gridBagConstraints = new GridBagConstraints();
            // A zero bottom inset keeps the header close to the radio buttons below it.
            gridBagConstraints.insets = new Insets(4, 4, 0, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(label, gridBagConstraints);
            
            // Progress count
            y++;
        }
        
        // Add "Status Type All" radio button
        {
            iStatusTypeAll = new JRadioButton();
            iStatusTypeAll.setText(Loc.translate("BSProducts.Dialog.Part.Status.Type.All"));
            gridBagConstraints = new GridBagConstraints();
            // The left inset of 20 indents the buttons under the header, and the small top insets
            // keep the two buttons close together.
            gridBagConstraints.insets = new Insets(1, 20, 0, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(iStatusTypeAll, gridBagConstraints);
            
            // Progress count
            y++;
        }
        
        // Add "Status Type One" radio button
        {
            iStatusTypeOne = new JRadioButton();
            iStatusTypeOne.setText(Loc.translate("BSProducts.Dialog.Part.Status.Type.One"));
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(1, 20, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(iStatusTypeOne, gridBagConstraints);
            
            // Progress count
            y++;
        }
        
        // Add separator
        {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.gridwidth = 2;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(new JSeparator(), gridBagConstraints);
            
            // Progress count
            y++;
        }
        
        // Add Date Header
        {
            JLabel label = new JLabel();
            label.setText(Loc.translate("BSProducts.Dialog.Filters.Status.Date"));
            gridBagConstraints = new GridBagConstraints();
            // The extra top inset and the NORTHWEST anchor hold the label at the top of its cell
            // when the date selector makes this row taller.
            gridBagConstraints.insets = new Insets(7, 4, 4, 4);
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
            add(label, gridBagConstraints);
            iDateSelector = new DateSelectorPanel2();
            iDateSelector.SetMode((short) 1);
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.insets = new Insets(4, 4, 4, 4);
            gridBagConstraints.gridx = 1;
            gridBagConstraints.gridy = y;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            add(iDateSelector, gridBagConstraints);
            
            // Progress count
            y++;
        }
        
        // Panel to eat vertical space
        {
            // The filler lands on row 9 after value, user, notes, separator, header, the two
            // buttons, separator and date (rows 0 to 8). Its weighty of 1 takes all extra height,
            // so the form stays at the top.
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = y;
            gridBagConstraints.weighty = 1.0D;
            add(new JPanel(), gridBagConstraints);
        }
        
        // Group the radio buttons together
        ButtonGroup group = new ButtonGroup();
        // Grouping makes selecting one button clear the other. It is done once both buttons exist,
        // and neither button is selected until Refresh runs.
        group.add(iStatusTypeAll);
        group.add(iStatusTypeOne);
    }
    
    /**
     * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilter#Refresh()
     */
    public void Refresh() {
        // Without a model the widgets keep their current contents.
        if (iModel == null)
            return;
        
        // Show
        BSFilterStatusModel modelStatusFilter = (BSFilterStatusModel) iModel;
        
        // Show the value
        iValue.setSelectedItem(modelStatusFilter.getStatusValue());
        
        // Show the user
        iUser.setText(modelStatusFilter.getStatusUser());
        
        // Show the notes
        iNotes.setText(modelStatusFilter.getStatusNotes());
        
        // Show the date
        iDateSelector.SetSelectedDescription(modelStatusFilter.getDateDescription());
        
        // Show the status type (1 = at least one, otherwise all)
        int statusType = modelStatusFilter.getStatusType();
        // Both buttons are set explicitly, so any stored type other than 1 shows All; for example,
        // 0 or 2 both select All.
        iStatusTypeOne.setSelected(statusType == 1);
        iStatusTypeAll.setSelected(statusType != 1);
    }
    
    /**
     * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilter#Save()
     */
    public void Save() throws FE_ECouldNotSave {
        // A missing model is an error here, unlike Refresh, which returns quietly.
        if (iModel == null)
            throw new FE_ECouldNotSave("The filter model is not set.", "Status");
        
        // Save
        BSFilterStatusModel modelStatusFilter = (BSFilterStatusModel) iModel;
        
        // Save the value
        modelStatusFilter.setStatusValue(iValue.getSelectedName());
        
        // Save the user
        modelStatusFilter.setStatusUser(iUser.getText());
        
        // Save the notes
        modelStatusFilter.setStatusNotes(iNotes.getText());
        
        // Save the status type (1 = at least one, 0 = all)
        modelStatusFilter.setStatusType(iStatusTypeOne.isSelected() ? 1 : 0);
        
        // Save the date
        try {
            // The date is saved last and inside a try. If the selector throws, the error is only
            // logged: value, user, notes and type are already written, the model keeps its
            // previous date, and Save does not throw.
            modelStatusFilter.setDateDescription(iDateSelector.GetSelectedDescription());
        }
        catch (Exception ex) {
            ProductLog.error(ex);
        }
    }
    
    /**
     * Copies the values of the given hashtable into the given product filter.
     *
     * @param aStatusFilter The values of the status filter.
     * @param aPartFilterToFill The filter to fill in.
     */
    public static void hashToProductFilter(Hashtable aStatusFilter, ProductFilter aPartFilterToFill) {
        // A null table leaves the filter unchanged.
        if ( aStatusFilter == null )
            return;
            
        // Take the values from the hashtable
        String tmpS = null; Integer tmpI = null;

        // Take the value
        tmpS = (String) aStatusFilter.get(BSFilterStatusModel.FILTER_STATUS_VALUE);
        // If the value is absent, nothing is copied for it, and the type below is skipped as well.
        if (tmpS != null)
            aPartFilterToFill.setPartStatusValue(tmpS);

        // Take the type
        if ( tmpS != null ) {
            // The type is applied only when a status value was present, so a table with a type but
            // no value leaves the selection as it was. Type 1 maps to AtLeastOne, and any other
            // integer, such as 0, maps to All.
            tmpI = (Integer) aStatusFilter.get(BSFilterStatusModel.FILTER_STATUS_TYPE);
            if (tmpI != null)
                aPartFilterToFill.setPartStatusSelection(tmpI.intValue() == 1 ? ProductFilter.PartStatusSelection.AtLeastOne : ProductFilter.PartStatusSelection.All);
        }
        
        // Take the user
        tmpS = (String) aStatusFilter.get(BSFilterStatusModel.FILTER_STATUS_USER);
        // User and notes are copied independently of the value, each one only when it is non-null.
        if (tmpS != null)
            aPartFilterToFill.setPartStatusUser(tmpS);
        
        // Take the notes
        tmpS = (String) aStatusFilter.get(BSFilterStatusModel.FILTER_STATUS_NOTES);
        if (tmpS != null)
            aPartFilterToFill.setPartStatusNotes(tmpS);
        
        // Take the date
        Hashtable dateDescription = (Hashtable) aStatusFilter.get(BSFilterStatusModel.FILTER_DATE);
        // The date entry is itself a Hashtable. Val must be present as a Short; if it is missing,
        // the unboxing throws NullPointerException, and a different type fails the cast.
        if ( dateDescription != null ) {
            short val = ((Short) dateDescription.get("Val")).shortValue();
            // Date1 and Date2 may be null and are passed on unchanged. Only codes 12 to 15 use
            // them.
            Date date = (Date) dateDescription.get("Date1");
            Date date2 = (Date) dateDescription.get("Date2");
            // Val chooses which ProductFilter date method is called: 12, 13 and 14 apply Date1
            // alone, 15 uses Date1 and Date2, and the other listed codes call methods that take no
            // date.
            switch (val) {
            case 12:
                aPartFilterToFill.partStatusCreatedOn(date);
                break;
            case 13:
                aPartFilterToFill.partStatusCreatedSince(date);
                break;
            case 14:
                aPartFilterToFill.partStatusCreatedBefore(date);
                break;
            case 15:
                aPartFilterToFill.partStatusCreatedBetween(date, date2);
                break;
            case 1:
                aPartFilterToFill.partStatusCreatedYesterday();
                break;
            case 2:
                aPartFilterToFill.partStatusCreatedToday();
                break;
            case 7:
                aPartFilterToFill.partStatusCreatedThisWeek();
                break;
            case 10:
                aPartFilterToFill.partStatusCreatedThisMonth();
                break;
            case 4:
                aPartFilterToFill.partStatusCreatedLastWeek();
                break;
            case 6:
                aPartFilterToFill.partStatusCreatedLastWeek();
                break;
            case 9:
                aPartFilterToFill.partStatusCreatedLastMonth();
                break;
            // Any code not listed leaves the filter's date restriction as it was.
            default:
                break;
            }
        }
    }
}
