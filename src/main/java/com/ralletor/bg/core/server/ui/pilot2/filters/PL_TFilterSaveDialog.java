package com.ralletor.bg.core.server.ui.pilot2.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_TFilteredTextField;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TOptionPane;
import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;

/**
 * Displays the dialog to save or rename a filter.
 * <p>
 * This dialog has following properties:
 * <ul>
 * <li>Filter name</li>
 * <li>Filter user ID: ID of the user who is the owner of the filter. By default it
 * should the ID of the logged-in user; but to provide the full set of filters in the
 * tray stored per template type, the filter is allowed to be stored without a user ID.</li>
 * </ul>
 * <p>
 * {@link #save(Window, PL_IFilterProvider, Object, String, String, boolean)} is
 * called to actually save the filter.
 */
public class PL_TFilterSaveDialog extends BG_TOptionDialog
{
    private BG_TFilteredTextField mName;
    private JRadioButton mSaveForThisUserOnly;
    private JRadioButton mSaveForAllUser;
    private JPanel mOptionsPanel;
    private JCheckBox mAddToViewsBar;

    private PL_IFilterProvider mFilterProvider;

    /**
     * Save the provided predicate as a filter associated to a user ID.
     *
     * @param w Current window to center window
     * @param provider The filter provider
     * @param predicate A predicate valid for the provider
     * @param defaultName Filter's default name (null for none)
     * @param defaultUserID Filter's default ownership
     * @param withFavorites True to display checkbox to set the filter as favorite
     *
     * @return The filter saved, null if cancelled
     */
    public static PL_TFilter save(Window w, PL_IFilterProvider provider, Object predicate, String defaultName, String defaultUserID, boolean withFavorites)
    {
        // w must be a Dialog or a Frame. Any other owner, including null, goes to the Frame
        // constructor.
        PL_TFilterSaveDialog dialog;

        if (w instanceof Dialog)
        {
            dialog = new PL_TFilterSaveDialog((Dialog) w, provider, defaultName, defaultUserID, withFavorites);
        }
        else
        {
            dialog = new PL_TFilterSaveDialog((Frame) w, provider, defaultName, defaultUserID, withFavorites);
        }


        // The dialog is modal, so this call blocks until it closes, and the option is read
        // afterwards.
        dialog.setVisible(true);

        if (dialog.getOption().equals(BG_TOptionPane.Option.YES))
        {
            try
            {
                // Reads the stored table, puts the new filter under its getID() key, replacing any
                // entry with that ID, and writes the whole table back.
                Hashtable<String, PL_TFilter> filters = provider.retrieveFilters();

                PL_TFilter filter = new PL_TFilter();
                filter.setUserID(dialog.getUserID());
                filter.setKey(provider.getKey());
                filter.setName(dialog.getFilterName());
                filter.setFavorite(dialog.isFavorite());
                filter.setPredicate(predicate);

                filters.put(filter.getID(), filter);
                provider.storeFilters(filters);

                return filter;
            }
            catch (Exception e)
            {
                // Any exception is printed, and the method returns null just as for a cancel.
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Construct the dialog and initialize it from the provided arguments.
     *
     * @param frame Owner of the dialog
     * @param provider The filter provider
     * @param defaultName Filter's default name (null for none)
     * @param defaultUserID Filter's default ownership
     * @param withFavorites True to display checkbox to set the filter as favorite
     */
    public PL_TFilterSaveDialog(Frame frame, PL_IFilterProvider provider, String defaultName, String defaultUserID, boolean withFavorites)
    {
        super(frame);

        this.initialize(provider, defaultName, defaultUserID, withFavorites);
    }

    /**
     * Construct the dialog and initialize it from the provided arguments.
     *
     * @param dialog Owner of the dialog
     * @param provider The filter provider
     * @param defaultName Filter's default name (null for none)
     * @param defaultUserID Filter's default ownership
     * @param withFavorites True to display checkbox to set the filter as favorite
     */
    public PL_TFilterSaveDialog(Dialog dialog, PL_IFilterProvider provider, String defaultName, String defaultUserID, boolean withFavorites)
    {
        super(dialog);

        this.initialize(provider, defaultName, defaultUserID, withFavorites);
    }

    /**
     * Return the filter name entered by the user.
     *
     * @return The filter name
     */
    public String getFilterName()
    {
        return mName.getText();
    }

    /**
     * The ID of the user who is owning the filter..
     *
     * @return The user ID
     */
    public String getUserID()
    {
        if (mSaveForThisUserOnly.isSelected())
        {
            // The owner is always the logged-in user, never defaultUserID. defaultUserID only
            // chooses which radio button starts selected.
            return UserInfo.Who().GetUserId();
        }
        else
        {
            // An empty string, not null, marks a filter shared with all users. The scope formatter
            // treats both as global.
            return "";
        }
    }

    public boolean isFavorite()
    {
        // The checkbox is null when the dialog was built without favorites, and the filter is then
        // never a favorite.
        if (mAddToViewsBar == null)
        {
            return false;
        }

        return mAddToViewsBar.isSelected();
    }

    @Override
    public void yes()
    {
        // The ID is built from the chosen owner, the provider key and the name, so switching scope
        // changes the ID that is checked.
        String filterID = PL_TFilter.toFilterID(this.getUserID(), mFilterProvider.getKey(), this.getFilterName());

        Hashtable<String, PL_TFilter> filters = mFilterProvider.getFilters();

        // Ask the user if he/she want to overwrite the existing one.
        if (filters.containsKey(filterID))
        {
            // Only a result of 2 keeps the dialog open. Every other answer falls through and
            // closes it, and save() then overwrites the entry.
            if (Msg.yesc(this,
                         Loc.translate("p.message.FILTER_ALREADY_EXISTS", this.getFilterName()),
                         Loc.translate("p.info.FILTER_ALREADY_EXISTS"),
                         Loc.translate("p.button.REPLACE")) == 2)
            {
                // Do not close the dialog to let the user assign another name to the filter.
                return;
            }
        }

        // Close the dialog and set the selected as initial selection.
        super.yes();
    }

    private void initialize(PL_IFilterProvider provider, String defaultName, String defaultUserID, boolean withFavorites)
    {
        mFilterProvider = provider;

        this.setModal(true);
        this.setTitle(Loc.translate("tgf.caption.SAVEAS"));
        this.setResizable(false);

        // Create the appearance of this dialog
        this.setContent(this.build(withFavorites));

        // On macOS the left and right content insets are narrowed to 5 pixels.
        if (BG_TSystem.MAC_OS_X)
        {
            // Adjust the left and right content insets
            Insets r = this.getContentInsets();
            r.left = 5;
            r.right = 5;
            this.setContentInsets(r);
        }

        // Initialize the name field
        if (defaultName != null)
        {
            mName.setText(defaultName);
        }
        else
        {
            mName.setText(Loc.translate("p.name.UNTITLED"));
        }

        // Initialize the selection of the radio buttons
        if (defaultUserID == null || defaultUserID.isEmpty())
        {
            // A filter without owner is saved for all users by default.
            mSaveForAllUser.setSelected(true);
        }
        else
        {
            // A filter with an owner is saved for this user only by default.
            mSaveForThisUserOnly.setSelected(true);
        }

        // Prepare editing the name
        mName.selectAll();

        // Limit size
        this.pack();

        // Center the dialog on the screen
        this.setLocationRelativeTo(null);
    }

    /**
     * Creates every field that initialize() touches afterwards, so it must run first. It also sets
     * up the yes and cancel buttons.
     */
    private JPanel build(boolean withFavorites)
    {
        // Create fields
        mName = new BG_TFilteredTextField(30);
        mSaveForThisUserOnly = new JRadioButton(Loc.translate("p.rb.THIS_USER_ONLY"));
        mSaveForThisUserOnly.setBorder(BorderFactory.createEmptyBorder());
        // This selection is only a starting state. initialize() sets the real default from
        // defaultUserID.
        mSaveForThisUserOnly.setSelected(true);
        mSaveForAllUser = new JRadioButton(Loc.translate("p.rb.ALL_USERS"));
        mSaveForAllUser.setBorder(BorderFactory.createEmptyBorder());
        ButtonGroup bg = new ButtonGroup();
        bg.add(mSaveForThisUserOnly);
        bg.add(mSaveForAllUser);

        if (withFavorites)
        {
            mAddToViewsBar = new JCheckBox(Loc.translate("p.checkbox.ADD_TO_VIEWS_BAR"));
            // When shown, the favorites checkbox starts checked.
            mAddToViewsBar.setSelected(true);
        }

        // Create the options panel with border only if a checkbox is necessary.
        if (withFavorites)
        {
            // A three-cell row of glue, checkbox and glue. The two glue cells have weight 1, which
            // centers the checkbox.
            mOptionsPanel = new JPanel(new GridBagLayout());

            if (BG_TSystem.MAC_OS_X)
            {
                mOptionsPanel.setBorder(UIManager.getBorder("InsetBorder.aquaVariant"));
            }
            else
            {
                mOptionsPanel.setBorder(BorderFactory.createTitledBorder(Loc.translate("p.caption.OPTIONS")));
            }

            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 0;
            c.weightx = 1.0f;
            mOptionsPanel.add(Box.createHorizontalGlue(), c);

            c.gridx++;
            c.weightx = 0.0f;
            c.anchor = GridBagConstraints.WEST;
            // Only macOS adds 5 pixels above and below the checkbox.
            c.insets.top = (BG_TSystem.MAC_OS_X ? 5 : 0);
            c.insets.bottom = (BG_TSystem.MAC_OS_X ? 5 : 0);
            mOptionsPanel.add(mAddToViewsBar, c);

            c.gridx++;
            c.weightx = 1.0f;
            c.insets.top = 0;
            c.insets.bottom = 0;
            mOptionsPanel.add(Box.createHorizontalGlue(), c);
        }

        JPanel mainPanel = new JPanel(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();

        // Two columns: right-aligned labels at gridx 0 with a 30 pixel left margin, and fields at
        // gridx 1 with a 30 pixel right margin.
        c.gridx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.EAST;
        c.insets.left = 30;
        c.insets.right = 5;
        mainPanel.add(new JLabel(Loc.translate("tgf.label.SAVE_AS")), c);

        c.gridx++;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1.0f;
        c.insets.left = 0;
        c.insets.right = 30;
        mainPanel.add(mName, c);

        c.gridx = 0;
        c.gridy++;
        // Because the constraints object is reused, this 10 pixel top inset also applies to the
        // rows below.
        c.insets.top = 10;
        c.insets.left = 30;
        c.insets.right = 5;
        c.weightx = 0.0f;
        c.fill = GridBagConstraints.NONE;
        c.anchor = GridBagConstraints.EAST;
        mainPanel.add(new JLabel(Loc.translate("p.lab.SCOPE")), c);

        c.gridx++;
        c.insets.left = 0;
        c.insets.right = 30;
        c.anchor = GridBagConstraints.WEST;
        mainPanel.add(mSaveForThisUserOnly, c);

        c.gridy++;
        mainPanel.add(mSaveForAllUser, c);

        if (mOptionsPanel != null)
        {
            if (!BG_TSystem.MAC_OS_X)
            {
                // The top inset is still 10 from the scope row, so the options panel gets 15 off
                // macOS and 10 on it.
                c.insets.top += 5;
            }

            c.gridx = 0;
            c.gridy++;
            c.weightx = 1.0f;
            c.insets.left = 0;
            c.insets.right = 0;
            c.fill = GridBagConstraints.HORIZONTAL;
            // The options panel spans both the label and the field columns.
            c.gridwidth = 2;
            mainPanel.add(mOptionsPanel, c);
        }

        // Add buttons
        this.getYesButton().setText(Loc.translate("tgf.caption.SAVE"));

        this.getYesButton().setVisible(true);
        this.getCancelButton().setVisible(true);

        this.setDefaultButton(this.getYesButton());
        this.setDefaultCancelButton(this.getCancelButton());

        return mainPanel;
    }
}
