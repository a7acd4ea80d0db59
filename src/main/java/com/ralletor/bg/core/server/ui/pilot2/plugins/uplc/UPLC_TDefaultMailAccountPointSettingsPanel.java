/*
 * Lets a user pick a mail account and a customer for a mail point, and maps them to and from a
 * BUC_TPoint. The combo box is filled with the names of app-auth records whose protocol matches
 * the point type; these are fetched in pages through the BUC proxy and sorted by name. While the
 * panel is in a displayable hierarchy, an event-broker handler reloads that list whenever an
 * app-auth is created, updated or deleted. setPoint copies a point into the fields, and getPoint
 * writes the fields back into that same point, creating one on first use.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.cfsedt.CFS_TManager;
import com.ralletor.bg.core.server.ui.general.BG_TButton;
import com.ralletor.bg.core.server.ui.general.BG_TLabel;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedComboBox;
import com.ralletor.bg.core.server.ui.general.BG_TLocalizedValue;
import com.ralletor.bg.core.server.ui.general.panel.BG_TLineBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterContainer;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterSeparator;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.server.buc.clt.BUC_TAppAuth;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class UPLC_TDefaultMailAccountPointSettingsPanel extends UPLC_TAbstractPointSettingsPanel {

  private BUC_TPoint iPoint;
  private UPLC_TPointType iPointType;

  /**
   * Each value uses the account name as both key and display text, so getSelectedValue returns the
   * name that is stored as the point's user.
   */
  private BG_TLocalizedComboBox<String> iMailAccount;
  private BG_TLabel iMailAccountLabel;

  // components to listen to events
  private EventBrokerHandler iEventBrokerHandler = new EventBrokerHandler();

  public UPLC_TDefaultMailAccountPointSettingsPanel(PL_TProxyProvider aProxyProvider, BG_TParameterGroup aParameterGroup, UPLC_TPointType aPointType) {
    super(aProxyProvider);
    iPointType = aPointType;

    iMailAccountLabel = new BG_TLabel(Loc.translate("upl.point.mail.account"));
    iMailAccountLabel.setWarningToolTipText(Loc.translate("upl.point.mail.tooltip.mailaccountnotavailable"));
    iMailAccount = new BG_TLocalizedComboBox<String>();
    // Lets setPoint show a stored user name that is not among the loaded accounts.
    // isUnavailableValueSelected then controls the label warning and whether the combo stays
    // enabled.
    iMailAccount.setUnavailableValueAllowed(true);
    iMailAccount.setEmptyListText(Loc.translate("upl.point.mail.nomailaccountsconfigured"));
    iMailAccount.setPlaceholderText(Loc.translate("upl.point.mail.nomailaccountselected"));

    BG_TButton configureButton = new BG_TButton(new ConfigureAction());
    BG_TLineBox emailBox = new BG_TLineBox();
    emailBox.add(iMailAccount, "None");
    emailBox.add(Box.createGlue());
    emailBox.add(configureButton);

    // The list is loaded once here. A failure, including an unknown point type, is only printed,
    // and the combo keeps its empty-list text.
    try {
      updateMailAccountNames(iPointType);
    } catch (Exception e) {
      e.printStackTrace();
    }

    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    add(new BG_TParameterContainer(aParameterGroup, emailBox, iMailAccountLabel, 1));
    add(BG_TParameterSeparator.createGradientSeparator());
    add(new BG_TParameterContainer(aParameterGroup, getCustomerSelector(), new JLabel(Loc.translate("upl.point.mail.customer")), 1));

    // From here on, every selection change, including those made by setPoint, updates the warning
    // and the enabled state.
    iMailAccount.addActionListener(new MailAccountHandler());
  }

  @Override
  public void setPoint(BUC_TPoint aPoint) {
    // Kept so that getPoint updates this same object instead of creating a new one.
    iPoint = aPoint;

    if (aPoint != null) {
      // A null or empty user clears the selection, so the placeholder text shows.
      if (aPoint.getUser() != null && !aPoint.getUser().isEmpty()) {
        iMailAccount.setSelectedLocalizedValue(new BG_TLocalizedValue(aPoint.getUser(), aPoint.getUser()));
      } else {
        iMailAccount.setSelectedLocalizedValue(null);
      }
      getCustomerSelector().setSelectedCustomer(aPoint.getCustomerId());
    } else {
      iMailAccount.setSelectedLocalizedValue(null);
      getCustomerSelector().setSelectedCustomer(null);
    }
  }

  @Override
  public BUC_TPoint getPoint() {
    // A point is created only when none is held, for example after setPoint(null). Its protocol
    // comes from the point type, which throws IllegalArgumentException for any type other than the
    // two mail types.
    if (iPoint == null) {
      iPoint = new BUC_TPoint();
      iPoint.setProtocol(getProtocolFromPointType(iPointType));
      iPoint.setCreationDate(new Date());
      iPoint.setActive("Y");
    }

    // Writes null as the user when nothing is selected.
    iPoint.setUser(iMailAccount.getSelectedValue());
    iPoint.setCustomerId(getCustomerSelector().getSelectedCustomer());

    return iPoint;
  }

  @Override
  public boolean isValidPoint() {
    // No input is rejected, so an empty selection is accepted.
    return true;
  }

  @Override
  public void addNotify() {
    try {
      // Errors are only printed, and the panel is still added, but without live list updates.
      BG_TEBListener.GetInstance().AddEBListener(iEventBrokerHandler);
    } catch (Exception e) {
      e.printStackTrace();
    }

    super.addNotify();
  }

  @Override
  public void removeNotify() {
    super.removeNotify();

    // The null check makes a second removeNotify do nothing.
    if (iEventBrokerHandler != null) {
      try {
        BG_TEBListener.GetInstance().RemoveEBListener(iEventBrokerHandler);
      } catch (Exception e) {
        e.printStackTrace();
      }
      iEventBrokerHandler = null;
    }
  }

  private void updateMailAccountNames(UPLC_TPointType aPointType) throws Exception {
    List<String> foundMailAccounts = getMailAccountNames(aPointType);

    // Sorted here because the query orders by its first column, not by name. The result is
    // case-insensitive order, e.g. alpha, Beta, gamma.
    Collections.sort(foundMailAccounts, String.CASE_INSENSITIVE_ORDER);

    List<BG_TLocalizedValue<String>> items = new ArrayList<BG_TLocalizedValue<String>>(foundMailAccounts.size());
    for (String mailAccountName : foundMailAccounts) {
      items.add(new BG_TLocalizedValue<String>(mailAccountName, mailAccountName));
    }

    iMailAccount.setLocalizedValues(items);
    // Enabled when there are accounts to choose from, or when an unavailable stored value is
    // selected, so that value stays visible and can be changed.
    iMailAccount.setEnabled(!iMailAccount.isEmptyList() || iMailAccount.isUnavailableValueSelected());
  }

  private List<String> getMailAccountNames(UPLC_TPointType aPointType) throws Exception {
    BUC_TProxy bucProxy = getBucProxy();
    String protocol = getProtocolFromPointType(aPointType);
    int scrollPageSize = 100;

    DB_TFilterSet whereClause = new DB_TFilterSet();
    // Filters on app-auth column 2 equal to the protocol code and column 10 equal to A; AddAnd
    // joins the two filters.
    whereClause.Add(new DB_TFilter(BUC_TProxy.AppAuthsColumnName((short) 2), " = ", protocol));
    whereClause.Add(new DB_TFilter(BUC_TProxy.AppAuthsColumnName((short) 10), " = ", "A"));
    whereClause.AddAnd();

    short[] sortOrder = new short[1];
    sortOrder[0] = (short) 0;

    // fetch the app auths page by page until all records are retrieved
    int firstRecord = 1;
    int lastRecord = firstRecord + scrollPageSize - 1;
    List<BUC_TAppAuth> appAuths = new ArrayList<BUC_TAppAuth>();
    // Record numbers are 1-based and inclusive, and the call returns the total count. With 250
    // matches the pages are 1–100, 101–200 and 201–300; the loop stops once lastRecord, 300, is no
    // longer below 250.
    int totalRecordCount = bucProxy.listAppAuths(appAuths, whereClause, sortOrder, firstRecord, lastRecord);
    while (lastRecord < totalRecordCount) {
      firstRecord = firstRecord + scrollPageSize;
      lastRecord = lastRecord + scrollPageSize;

      List<BUC_TAppAuth> appAuths2 = new ArrayList<BUC_TAppAuth>();
      bucProxy.listAppAuths(appAuths2, whereClause, sortOrder, firstRecord, lastRecord);
      appAuths.addAll(appAuths2);
    }

    // Returns a mutable list because updateMailAccountNames sorts it in place.
    Vector<String> foundMailAccounts = new Vector<String>(appAuths.size());
    for (BUC_TAppAuth appAuth : appAuths) {
      foundMailAccounts.add(appAuth.getName());
    }

    return foundMailAccounts;
  }

  private String getProtocolFromPointType(UPLC_TPointType aPointType) {
    // Each of the two mail point types maps to a fixed protocol code. The same code filters the
    // app-auth query and is stored on new points.
    if (UPLC_TPointType.OFFICE_MAIL.equals(aPointType)) {
      return "M365";
    } else if (UPLC_TPointType.GOOGLE_MAIL.equals(aPointType)) {
      return "GMAIL";
    } else {
      throw new IllegalArgumentException("unknown point type: " + aPointType);
    }
  }

  private BUC_TProxy getBucProxy() throws Exception {
    return iProxyProvider.getResource(BUC_TProxy.class);
  }

  private class ConfigureAction extends AbstractAction {

    public ConfigureAction() {
      super(Loc.translate("upl.button.configure"));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      // With no selection an empty string is passed, so the editor opens with no account
      // preselected.
      String selectedMailAccount = iMailAccount.getSelectedValue();
      if (selectedMailAccount == null) {
        selectedMailAccount = "";
      }
      Window window = SwingUtilities.getWindowAncestor(UPLC_TDefaultMailAccountPointSettingsPanel.this);
      // Opens the mail-accounts configuration editor over this panel's window, passing the
      // selected account name.
      CFS_TManager.getInstance().openConfig(window, "com.dorviza.server.buc.cfsedt.CFS_TMailAccounts", null, selectedMailAccount);
    }
  }

  private class EventBrokerHandler implements EB_IHandler {

    @Override
    public void HandleEvent(Hashtable theEvent) {
      Object eventType = theEvent.get("Type");
      // Only BUC app-auth create, update and delete events trigger a reload; all other events are
      // ignored.
      if ("BUC".equals(eventType)) {
        Object eventOp = theEvent.get("Operation");
        if ("AppAuthCreated".equals(eventOp) || "AppAuthUpdated".equals(eventOp) || "AppAuthDeleted".equals(eventOp)) {
          final String appAuthId = (String) theEvent.get("appauthid");
          // The reload is posted to the Swing event dispatch thread because it replaces the
          // combo's values and enabled state.
          SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
              try {
                updateMailAccountNames(iPointType);
              } catch (Exception e) {
                e.printStackTrace();
              }
            }
          });
        }
      }
    }
  }

  private class MailAccountHandler implements ActionListener {
    @Override
    public void actionPerformed(ActionEvent e) {
      // Shows the label warning while the selected account is not among the loaded ones, then
      // reapplies the same enabling rule used after each reload.
      iMailAccountLabel.setWarningVisible(iMailAccount.isUnavailableValueSelected());
      iMailAccount.setEnabled(!iMailAccount.isEmptyList() || iMailAccount.isUnavailableValueSelected());
    }
  }
}
