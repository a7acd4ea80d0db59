/*
 * Shows a non-modal dialog that creates, edits or duplicates a transfer point and saves it through
 * a proxy from a statically set provider. The static setters must be called before editPoint,
 * because build hands the provider, job context and template model to each child panel it
 * constructs. editPoint gets the point type from an existing point's protocol or asks the user for
 * one. The constructor then builds panels for that type, loads the point into them and packs the
 * dialog. On Ok, yes validates the panels in order, copies their values into the point, creates or
 * updates it and notifies the observer; on Cancel the observer is told editing was canceled.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.uplc;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.ralletor.bg.core.server.ui.general.BG_TSeparator;
import com.ralletor.bg.core.server.ui.general.BG_TTabbedPane;
import com.ralletor.bg.core.server.ui.general.borders.BG_TBorderFactory;
import com.ralletor.bg.core.server.ui.general.help.BG_THelpManager;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBox;
import com.ralletor.bg.core.server.ui.general.panel.BG_TPageBoxLayout;
import com.ralletor.bg.core.server.ui.general.panel.BG_TParameterGroup;
import com.ralletor.bg.core.server.ui.general.smartnames.SN_TModel;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.dorviza.server.buc.clt.BUC_TPoint;
import com.dorviza.server.buc.clt.BUC_TProxy;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to enter or edit a point (incl. point action automaton).
 */
public class UPLC_TPointEditDialog extends BG_TOptionDialog {

  // Class members
  private static PL_TProxyProvider sProxyProvider = null;
  /**
   * Job context shared by every dialog instance; build hands it to the action panel, so it must be
   * set before editPoint is called.
   */
  private static PL_TJobElement sJobContext = null;
  /**
   * Template model passed only to the action panel of the tabbed layout; the web-service and
   * scheduled layouts never receive it.
   */
  private static SN_TModel sTemplateModel = null;

  /**
   * Point given to editPoint, kept so yes can choose between creating (null or duplicate) and
   * updating.
   */
  private BUC_TPoint iOriginalPoint = null;
  /**
   * Point assembled in yes from the settings panel and filled from the other panels; null until
   * yes has gathered the values.
   */
  private BUC_TPoint iPoint = null;
  /**
   * Type resolved in editPoint; it selects the panel layout, the title, the help page and which
   * extra fields yes copies.
   */
  private UPLC_TPointType iPointType = null;
  /**
   * When true, an existing point is saved through CreatePoint instead of UpdatePoint, and the
   * title and properties panel show duplication.
   */
  private boolean iDuplicate = false;
  /**
   * May be null; told once, either on a successful save or on cancel.
   */
  private UPLC_IPointEditDialogObserver iObserver = null;
  /**
   * Created only for the tabbed layout and null for web-service and scheduled types, which is why
   * yes checks it before switching tabs.
   */
  private BG_TTabbedPane iTabbedPane = null;

  // Child panels
  private UPLC_TPointPropertiesPanel iPointPropertiesPanel = null;
  /**
   * Concrete subclass depends on the point type; it produces the point object that yes fills in.
   */
  private UPLC_TAbstractPointSettingsPanel iPointSettingsPanel = null;
  /**
   * Created only in the tabbed layout; null for web-service and scheduled points, so poll interval
   * and idle times are then not copied.
   */
  private UPLC_TPointOptionsPanel iPointOptionsPanel = null;
  /**
   * Concrete subclass depends on the point type; it supplies the destination and automatic-action
   * values.
   */
  private UPLC_TAbstractPointActionPanel iPointActionPanel = null;

  /**
   * Method to set a proxy provider
   * @param proxyProvider a proxy provider
   */
  public static void setProxyProvider(PL_TProxyProvider proxyProvider) {
    // Read both when panels are built and again at save time in getPointProxy, so the provider
    // current when Ok is pressed is used for saving.
    sProxyProvider = proxyProvider;
  }

  /**
   * Method to set a job context
   * @param jobContext a job element
   */
  public static void setJobContext(PL_TJobElement jobContext) {
    // Affects only dialogs built after this call, since build reads it once.
    sJobContext = jobContext;
  }

  /**
   * Method to set a template model
   * @param model a template model
   */
  public static void setTemplateModel(SN_TModel model) {
    // Affects only dialogs built after this call, since build reads it once.
    sTemplateModel = model;
  }

  /**
   * Method to create the dialog and create a new AC point, or to edit an existing point
   * @param parent the parent window of the dialog
   * @param point point to edit (null = new point)
   * @param duplicate create point as duplicate
   * @param observer an observer of the edited point to get informed when editing has finished
   */
  public static void editPoint(Window parent,
      BUC_TPoint point,
      boolean duplicate,
      final UPLC_IPointEditDialogObserver observer) {

    // Type comes from the point's protocol for an existing point, or from the user for a new one.
    UPLC_TPointType pointType = null;
    if (point != null) {
      String protocol = point.getProtocol();
      // Each protocol string maps to one type, and a few types accept two strings; an unknown or
      // null protocol throws IllegalArgumentException before any dialog is created.
      if ("FTP".equals(protocol))
        pointType = UPLC_TPointType.FTP;
      else if ("SFTP".equals(protocol))
        pointType = UPLC_TPointType.SFTP;
      else if ("MAIL".equals(protocol))
        pointType = UPLC_TPointType.MAIL;
      else if ("GMAIL".equals(protocol))
        pointType = UPLC_TPointType.GOOGLE_MAIL;
      else if ("M365".equals(protocol))
        pointType = UPLC_TPointType.OFFICE_MAIL;
      else if ("POLLDB".equals(protocol))
        pointType = UPLC_TPointType.DATABASE;
      else if ("FOLDER".equals(protocol))
        pointType = UPLC_TPointType.FOLDER;
      else if ("H_POST".equals(protocol))
        pointType = UPLC_TPointType.WEB_SERVICE;
      else if ("GDRIVE".equals(protocol) || "GDv3".equals(protocol))
        pointType = UPLC_TPointType.GOOGLE_DRIVE;
      else if ("ODRIVE".equals(protocol) || "O4B".equals(protocol))
    	  pointType = UPLC_TPointType.ONEDRIVE;
      else if ("BOX".equals(protocol))
    	  pointType = UPLC_TPointType.BOX;
      else if ("S3".equals(protocol))
    	  pointType = UPLC_TPointType.AMAZON_S3;
      else if ("SAP".equals(protocol))
        pointType = UPLC_TPointType.SAP;
      else if ("ECLOUD".equals(protocol))
        pointType = UPLC_TPointType.ESKO_CLOUD;
      else if ("AGTFOL".equals(protocol))
        pointType = UPLC_TPointType.AGENT_FOLDER;
      else if ("SCHED".equals(protocol))
        pointType = UPLC_TPointType.SCHEDULED;
      else
        throw new IllegalArgumentException("unknown protocol: " + protocol);
    } else {
      // Returns null when the user dismisses the type selection.
      pointType = UPLC_TPointTypeDialog.selectPointType(parent);
      if (pointType == null) {
        // The observer still gets a cancel callback, so the caller is notified even though no edit
        // dialog appears.
        if (observer != null)
          observer.editingCanceled();
        return; // user canceled the point type dialog
      }
    }

    // The constructor builds, loads and packs all panels at once, on the calling thread.
    final UPLC_TPointEditDialog dialog = new UPLC_TPointEditDialog(parent, point, pointType, duplicate, observer);

    // Showing is deferred to the event dispatch thread; because the dialog is non-modal, editPoint
    // returns before the user finishes and results arrive only through the observer.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        dialog.setVisible(true);
      }
    });
  }

  /**
   * Method to get the currently edited point
   * @return a transfer point
   */
  public BUC_TPoint getPoint() {
    // After a successful create the point carries the id returned by CreatePoint.
    return iPoint;
  }

  /**
   * Method called if the Ok button is pressed
   */
  @Override
  public void yes() {
    // Checks run in a fixed order: name, settings, monitoring options, action, and the first
    // failure stops the save. The name check switches no tab because the properties panel sits
    // above the tabs.
    if (!this.iPointPropertiesPanel.isValidPointName())
      return;
    
    if (!this.iPointSettingsPanel.isValidPoint()) {
      // Brings the tab holding the invalid input to the front; this happens only in the tabbed
      // layout.
      if (iTabbedPane != null && iTabbedPane.getSelectedComponent() != this.iPointSettingsPanel)
        iTabbedPane.setSelectedComponent(this.iPointSettingsPanel);
      return;
    }

    // The options panel exists only in the tabbed layout, so this check is skipped otherwise.
    if (this.iPointOptionsPanel != null && !this.iPointOptionsPanel.isValidOptions()) {
      if (iTabbedPane != null && iTabbedPane.getSelectedComponent() != this.iPointOptionsPanel)
        iTabbedPane.setSelectedComponent(this.iPointOptionsPanel);
      return;
    }

    if (!this.iPointActionPanel.isValidAction()) {
      if (iTabbedPane != null && iTabbedPane.getSelectedComponent() != this.iPointActionPanel)
        iTabbedPane.setSelectedComponent(this.iPointActionPanel);
      return;
    }

    // point settings
    this.iPoint = iPointSettingsPanel.getPoint();
    // The settings panel builds the point object; name and description from the properties panel
    // are set on it afterwards, overriding any it carried.
    this.iPoint.setName(this.iPointPropertiesPanel.getPointName());
    this.iPoint.setDescription(this.iPointPropertiesPanel.getPointDescription());

    // monitor configuration
    if (this.iPointOptionsPanel != null) {
      // Poll interval and idle times are copied only when the monitoring panel exists.
      this.iPoint.setPollInterval(this.iPointOptionsPanel.getPollInterval());
      this.iPoint.setIdleTimes(this.iPointOptionsPanel.getIdleTimes());
    }

    // point action
    this.iPoint.setAcType(this.iPointActionPanel.getDestinationFolderType());
    // Destination folder, new file name and automatic action type and destination are taken from
    // the action panel unchanged.
    this.iPoint.setAcDest(this.iPointActionPanel.getDestinationFolder());
    this.iPoint.setAcDest2(this.iPointActionPanel.getNewFileName());
    this.iPoint.setAc2Type(this.iPointActionPanel.getAutomaticActionType());
    this.iPoint.setAc2Dest(this.iPointActionPanel.getAutomaticActionDestination());
    
    // Operator, priority and keep-input values come from a keyed table; a missing key gives null
    // on the point.
    Hashtable actionOptions = this.iPointActionPanel.getAutomaticActionOptions();
    this.iPoint.setAc2User((String) actionOptions.get("Operator"));
    this.iPoint.setAc2Prio((String) actionOptions.get("Priority"));
    this.iPoint.setKeepInput((String) actionOptions.get("KeepInputFiles"));

    // Synchronous mode and timeout are copied only for web-service points, whose action panel
    // provides them.
    if (this.iPointType.equals(UPLC_TPointType.WEB_SERVICE)) {
      this.iPoint.setSync(this.iPointActionPanel.getSynchronousMode());
      this.iPoint.setSyncTimeout(this.iPointActionPanel.getTimeout());
    }

    boolean saved = false;
    // The body runs once; saved records whether the proxy call completed without an exception.
    do {

      try {

        BUC_TProxy proxy = getPointProxy();
        // A new point, or a duplicate of an existing one, is created and takes the id returned by
        // CreatePoint; otherwise the existing record is updated.
        if (iOriginalPoint == null || this.iDuplicate) {
          String sPointId = proxy.CreatePoint(this.iPoint);
          iPoint.setId(sPointId);
        } else {
          proxy.UpdatePoint(this.iPoint);
        }

        saved = true;

      } catch (BG_EException e) {
        // A duplicate-key failure is recognized either by the exception's subclass name or by its
        // message text and is reported as a name clash; any other failure shows the generic
        // could-not-be-saved message with the exception text.
        if (!"DB_EDuplKeyException".equals(e.GetSubClassName()) &&
            (e.getMessage().indexOf("insert duplica") < 0)) {
          e.printStackTrace();
          Msg.err(this, Loc.translate("upl.point.couldnotbesaved.message", this.iPointPropertiesPanel.getPointName()),
              e.getMessage());
        } else {
          Msg.err(this, Loc.translate("upl.point.name.alreadyexists.message", this.iPointPropertiesPanel.getPointName()),
                        Loc.translate("upl.point.name.alreadyexists.info"));
        }
      } catch (Exception e) {
        // Other errors, for example while obtaining the proxy, get the same generic message.
        e.printStackTrace();
        Msg.err(this, Loc.translate("upl.point.couldnotbesaved.message", this.iPointPropertiesPanel.getPointName()),
            e.getMessage());
      }
    } while (false);

    // On failure the dialog stays open with the entered values, so the user can correct them and
    // press Ok again.
    if (saved) {
      // The observer receives the saved point before the base class handles Ok.
      if (iObserver != null)
        iObserver.editingStopped(getPoint());
      super.yes();
    }
  }

  /**
   * Method called if the cancel button is pressed
   */
  @Override
  public void cancel() {
    // The observer is told before the base class handles cancel; no point is passed.
    if (iObserver != null)
      iObserver.editingCanceled();
    super.cancel();
  }

  /**
   * Method to correctly pack the dialog
   */
  @Override
  public void pack() {
    // Packs twice: the first pass sets the width, then the settings panel and, for web services,
    // the action panel are invalidated so the second pass recomputes their height for that width.
    super.pack();
    this.iPointSettingsPanel.invalidate();
    if (iPointType.equals(UPLC_TPointType.WEB_SERVICE))
      this.iPointActionPanel.invalidate();
    super.pack();
  }

  /**
   * Constructor of the public access point dialog
   * @param parent the parent window
   * @param point point to edit (null = new point)
   * @param pointType the point type
   * @param duplicate create point as duplicate
   * @param observer an observer of the edited point to get informed when editing has finished
   */
  private UPLC_TPointEditDialog(Window parent,
          BUC_TPoint point,
          UPLC_TPointType pointType,
          boolean duplicate,
          UPLC_IPointEditDialogObserver observer) {

    super(parent);

    setModal(false);
    // Lets the dialog height follow the content width, which the double pass in pack relies on.
    setHeightForWidth(true);
    initialize(point, pointType, duplicate, observer);
  }

  /**
   * Method to initialize public access point
   * @param point point to edit (null = new point)
   * @param pointType the point type
   * @param duplicate create a duplicate
   * @param observer an observer of the edited point to get informed when editing has finished
   */
  private void
      initialize(BUC_TPoint point, UPLC_TPointType pointType,
          boolean duplicate, UPLC_IPointEditDialogObserver observer) {

    // Fields are stored before build because build reads the type and duplicate flag.
    this.iOriginalPoint = point;
    this.iPointType = pointType;
    this.iDuplicate = duplicate;
    this.iObserver = observer;

    // Title shows the mode (modify, duplicate or new) with the localized type name.
    if (point != null) {
      if (!this.iDuplicate)
        setTitle(Loc.translate("upl.tit.mdfp", getPointTypeName()));
      else
        setTitle(Loc.translate("upl.tit.dupl", getPointTypeName()));
    } else
      setTitle(Loc.translate("upl.tit.newp", getPointTypeName()));

    // Order matters: build creates the panels, setPointType passes the type to the action panel,
    // and only then does setPoint load values into them.
    build();
    setPointType(pointType);
    setPoint(point);

    // setup dialog
    this.getYesButton().setVisible(true);
    this.getCancelButton().setVisible(true);
    this.getHelpButton().setVisible(true);
    this.getHelpButton().addActionListener(new HelpActionHandler());
    // The packed size becomes the minimum size, so the user cannot shrink the dialog below its
    // first layout; resize requests can change it later.
    pack();
    this.setMinimumSize(this.getSize());
    // Passing null centers the dialog on the screen rather than on the parent.
    setLocationRelativeTo(null);
  }

  /**
   * Builds the child panels and the dialog content for the current point type.
   */
  private void build() {

    // One parameter group is shared by every child panel built here.
    BG_TParameterGroup parametergroup = new BG_TParameterGroup(true);
    
    this.iPointPropertiesPanel = new UPLC_TPointPropertiesPanel();
    this.iPointPropertiesPanel.setDuplicate(iDuplicate);
    
    // Web-service and scheduled points use a single stacked page with settings above actions and
    // no monitoring panel; all other types use tabs.
    if (iPointType.equals(UPLC_TPointType.WEB_SERVICE)) {
      
      // The settings panel mirrors the point name typed in the properties panel.
      this.iPointPropertiesPanel.addPropertyChangeListener("pointName", new PointNameChangeHandler());
      
      this.iPointSettingsPanel = new UPLC_TWebServicePointSettingsPanel(sProxyProvider, parametergroup);
      // Lets the settings panel ask the dialog to adjust its height when its content changes.
      this.iPointSettingsPanel.addResizeRequestedListener(new ResizeRequestedHandler());

      this.iPointActionPanel = new UPLC_TWebServicePointActionPanel(sProxyProvider, sJobContext, parametergroup);

      JPanel pnlActions = new JPanel(new BG_TPageBoxLayout());
      pnlActions.setOpaque(false);
      pnlActions.add(this.iPointSettingsPanel);
      pnlActions.add(Box.createVerticalStrut(15));
      pnlActions.add(BG_TSeparator.createGradientSeparator());
      pnlActions.add(Box.createVerticalStrut(6));
      pnlActions.add(this.iPointActionPanel);
      
      JPanel pnlSettings = new JPanel(new BorderLayout());
      pnlSettings.setOpaque(false);
      // Titled border with a null title, plus an inner empty border whose top inset of -1 pulls
      // the content up by one pixel.
      pnlSettings.setBorder(new CompoundBorder(BG_TBorderFactory.createDefaultTitledBorder(null),
          new EmptyBorder(-1, 0, 0, 0)));
      pnlSettings.add(pnlActions, BorderLayout.PAGE_START);
      
      // Vertical gap of 10 pixels between the properties panel and the settings area.
      JPanel content = new JPanel(new BorderLayout(0, 10));
      content.setOpaque(false);
      content.setBorder(BorderFactory.createEmptyBorder());
      content.add(this.iPointPropertiesPanel, BorderLayout.NORTH);
      content.add(pnlSettings, BorderLayout.CENTER);
      setContent(content);
      
    } else if (iPointType.equals(UPLC_TPointType.SCHEDULED)) {
      
      // Same layout as the web-service branch, except that the stack is a page box instead of a
      // plain panel with a page-box layout.
      this.iPointPropertiesPanel.addPropertyChangeListener("pointName", new PointNameChangeHandler());
      
      this.iPointSettingsPanel = new UPLC_TScheduledPointSettingsPanel(sProxyProvider, parametergroup);
      this.iPointSettingsPanel.addResizeRequestedListener(new ResizeRequestedHandler());

      this.iPointActionPanel = new UPLC_TScheduledPointActionPanel(sProxyProvider, sJobContext, parametergroup);

      BG_TPageBox pnlActions = new BG_TPageBox();
      pnlActions.add(this.iPointSettingsPanel);
      pnlActions.add(Box.createVerticalStrut(15));
      pnlActions.add(BG_TSeparator.createGradientSeparator());
      pnlActions.add(Box.createVerticalStrut(6));
      pnlActions.add(this.iPointActionPanel);
      
      JPanel pnlSettings = new JPanel(new BorderLayout());
      pnlSettings.setOpaque(false);
      pnlSettings.setBorder(new CompoundBorder(BG_TBorderFactory.createDefaultTitledBorder(null),
          new EmptyBorder(-1, 0, 0, 0)));
      pnlSettings.add(pnlActions, BorderLayout.PAGE_START);
      
      JPanel content = new JPanel(new BorderLayout(0, 10));
      content.setOpaque(false);
      content.setBorder(BorderFactory.createEmptyBorder());
      content.add(this.iPointPropertiesPanel, BorderLayout.NORTH);
      content.add(pnlSettings, BorderLayout.CENTER);
      setContent(content);
      
    } else {

      // Chooses the settings panel by type; the cloud-storage and mail-account types share generic
      // panels that take the type as an argument.
      if (iPointType.equals(UPLC_TPointType.FTP))
        this.iPointSettingsPanel = new UPLC_TFTPPointSettingsPanel(sProxyProvider, parametergroup);
      else if (iPointType.equals(UPLC_TPointType.SFTP))
        this.iPointSettingsPanel = new UPLC_TSFTPPointSettingsPanel(sProxyProvider, parametergroup);
      else if (iPointType.equals(UPLC_TPointType.MAIL))
        this.iPointSettingsPanel = new UPLC_TMailPointSettingsPanel(sProxyProvider, parametergroup);
      else if (iPointType.equals(UPLC_TPointType.DATABASE))
        this.iPointSettingsPanel = new UPLC_TDatabasePointSettingsPanel(sProxyProvider, parametergroup);
      else if (iPointType.equals(UPLC_TPointType.FOLDER))
        this.iPointSettingsPanel = new UPLC_TFolderPointSettingsPanel(sProxyProvider, parametergroup);
      else if (iPointType.equals(UPLC_TPointType.GOOGLE_DRIVE) 
    		  || iPointType.equals(UPLC_TPointType.ONEDRIVE)
    		  || iPointType.equals(UPLC_TPointType.BOX)
    		  || iPointType.equals(UPLC_TPointType.AMAZON_S3))
        this.iPointSettingsPanel = new UPLC_TDefaultCloudStoragePointSettingsPanel(sProxyProvider, parametergroup, iPointType);
      else if (iPointType.equals(UPLC_TPointType.GOOGLE_MAIL) 
          || iPointType.equals(UPLC_TPointType.OFFICE_MAIL))
        this.iPointSettingsPanel = new UPLC_TDefaultMailAccountPointSettingsPanel(sProxyProvider, parametergroup, iPointType);
      else if (iPointType.equals(UPLC_TPointType.SAP))
        this.iPointSettingsPanel = new UPLC_TSAPPointSettingsPanel(sProxyProvider, parametergroup, iDuplicate);
      else if (iPointType.equals(UPLC_TPointType.ESKO_CLOUD))
        this.iPointSettingsPanel = new UPLC_TEskoCloudPointSettingsPanel(sProxyProvider, parametergroup);
      else if (iPointType.equals(UPLC_TPointType.AGENT_FOLDER)) {
        this.iPointSettingsPanel = new UPLC_TAgentFolderPointSettingsPanel(sProxyProvider, parametergroup);
        // The agent chosen in the settings panel is forwarded to the action panel.
        this.iPointSettingsPanel.addPropertyChangeListener("agent", new AgentNameChangeHandler());
      } else if (iPointType.equals(UPLC_TPointType.SCHEDULED))
        this.iPointSettingsPanel = new UPLC_TScheduledPointSettingsPanel(sProxyProvider, parametergroup);

      // For FTP, SFTP and mail points, the customer upload folder chosen in settings is forwarded
      // to the action panel.
      if (iPointType.equals(UPLC_TPointType.FTP) ||
          iPointType.equals(UPLC_TPointType.SFTP) ||
          iPointType.equals(UPLC_TPointType.MAIL))
        this.iPointSettingsPanel.addPropertyChangeListener("customerUploadFolder", new CustomerUploadFolderChangeHandler());

      this.iPointSettingsPanel.addResizeRequestedListener(new ResizeRequestedHandler());
      // The options panel is built for every tabbed type, including the two that do not show it as
      // a tab.
      this.iPointOptionsPanel = new UPLC_TPointOptionsPanel(sProxyProvider, parametergroup);
      this.iPointActionPanel = new UPLC_TPointActionPanel(sProxyProvider, sJobContext, sTemplateModel, parametergroup);

      // Same inner padding on each tab page.
      this.iPointSettingsPanel.setBorder(new EmptyBorder(2, 13, 13, 13));
      this.iPointOptionsPanel.setBorder(new EmptyBorder(2, 13, 13, 13));
      this.iPointActionPanel.setBorder(new EmptyBorder(2, 13, 13, 13));

      this.iTabbedPane = new BG_TTabbedPane();
      this.iTabbedPane.addTab(getPointTypeSettingsTitle(), this.iPointSettingsPanel);
      // The monitoring tab is left out for two types.
      if (!iPointType.equals(UPLC_TPointType.SAP) && !iPointType.equals(UPLC_TPointType.ESKO_CLOUD))
        this.iTabbedPane.addTab(Loc.translate("upl.point.monitoring"), this.iPointOptionsPanel);
      this.iTabbedPane.addTab(Loc.translate("upl.point.automaticactions"), this.iPointActionPanel);

      JPanel content = new JPanel(new BorderLayout(0, 10));
      content.setOpaque(false);
      content.setBorder(BorderFactory.createEmptyBorder());
      content.add(this.iPointPropertiesPanel, BorderLayout.NORTH);
      content.add(this.iTabbedPane, BorderLayout.CENTER);
      setContent(content);
    }
  }

  /**
   * Method to set a point to the dialog
   * @param point point to edit (null = new point)
   */
  private void setPoint(BUC_TPoint point) {

    // set point
    this.iPointPropertiesPanel.setPoint(point);
    // Every panel receives the same point, which is null for a new point; the options panel exists
    // only in the tabbed layout.
    this.iPointSettingsPanel.setPoint(point);
    if (this.iPointOptionsPanel != null)
      this.iPointOptionsPanel.setPoint(point);
    this.iPointActionPanel.setPoint(point);
  }

  /**
   * Method to setup the point type
   * @param pointType the point type
   */
  private void setPointType(UPLC_TPointType pointType) {
    // Only the action panel needs the type, since the other panels were already chosen by type in
    // build.
    this.iPointActionPanel.setPointType(pointType);
  }

  /**
   * Method to get the name of the currently edited public access point type
   * @return point type name
   */
  private String getPointTypeName() {
    // Builds the key from the enum name with underscores removed and lower case, so AGENT_FOLDER
    // gives upl.point.types.agentfolder.
    return Loc.translate("upl.point.types." + this.iPointType.name().replace("_", "").toLowerCase());
  }

  /**
   * Method to get the settings tab title of the currently edited public access point type
   * @return settings title
   */
  private String getPointTypeSettingsTitle() {
    // Same derivation with the settings prefix, so AGENT_FOLDER gives
    // upl.point.settings.agentfolder.
    return Loc.translate("upl.point.settings." + this.iPointType.name().replace("_", "").toLowerCase());
  }

  /**
   * Method to get a point proxy
   * @return the point proxy, or null if no proxy provider is set
   * @throws Exception problem finding the proxy.
   */
  private BUC_TProxy getPointProxy() throws Exception {
    if (null == sProxyProvider)
      return null;
    // The provider looks up the proxy by its class.
    return sProxyProvider.getResource(BUC_TProxy.class);
  }

  /**
   * Listener to change handler for point name.
   */
  private class PointNameChangeHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      // Keeps the settings panel's copy of the point name in step with the properties panel;
      // registered only in the web-service and scheduled layouts.
      iPointSettingsPanel.setPointName((String) evt.getNewValue());
    }
  }

  /**
   * Listener to change handler for customer upload folder
   */
  private class CustomerUploadFolderChangeHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      // Lets the action panel follow the upload folder chosen in the settings panel.
      iPointActionPanel.setCustomerUploadFolder((String) evt.getNewValue());
    }
  }

  /**
   * Listener to change handler for agent name
   */
  private class AgentNameChangeHandler implements PropertyChangeListener {
    public void propertyChange(PropertyChangeEvent evt) {
      // Lets the action panel follow the agent chosen in the settings panel.
      iPointActionPanel.setAgent((String) evt.getNewValue());
    }
  }

  /**
   * Listener to handle resize requests.
   */
  private class ResizeRequestedHandler implements UPLC_TAbstractPointPanel.ResizeRequestedListener {
    public void resizeRequested(UPLC_TAbstractPointPanel.ResizeRequestedEvent evt) {
      // Changes only the height, growing or shrinking to the preferred height, and sets the
      // minimum height to match so the new size is allowed; the width is kept. Example: size
      // 500x400 with preferred height 460 gives minimum height 460 and size 500x460.
      Dimension preferredSize = getPreferredSize();
      Dimension size = getSize();
      Dimension minSize = getMinimumSize();
      if (preferredSize.height > size.height || preferredSize.height < size.height) {
        setMinimumSize(new Dimension(minSize.width, preferredSize.height));
        setSize(size.width, preferredSize.height);
      }
    }
  }

  /**
   * Help action handler class. Opens the help page for the corresponding point type.
   */
  private class HelpActionHandler implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      // Maps each type to a context-help id; a type with no branch opens nothing.
      if (iPointType.equals(UPLC_TPointType.FTP))
        BG_THelpManager.getInstance().openContextHelp("AccessPointFTP");
      else if (iPointType.equals(UPLC_TPointType.SFTP))
        BG_THelpManager.getInstance().openContextHelp("AccessPointSFTP");
      else if (iPointType.equals(UPLC_TPointType.MAIL))
        BG_THelpManager.getInstance().openContextHelp("AccessPointMail");
      else if (iPointType.equals(UPLC_TPointType.GOOGLE_MAIL))
          BG_THelpManager.getInstance().openContextHelp("AccessPointGmail");
      else if (iPointType.equals(UPLC_TPointType.OFFICE_MAIL))
          BG_THelpManager.getInstance().openContextHelp("AccessPointExchange");
      else if (iPointType.equals(UPLC_TPointType.DATABASE))
        BG_THelpManager.getInstance().openContextHelp("AccessPointDBase");
      else if (iPointType.equals(UPLC_TPointType.FOLDER))
        BG_THelpManager.getInstance().openContextHelp("AccessPointFolder");
      else if (iPointType.equals(UPLC_TPointType.WEB_SERVICE))
        BG_THelpManager.getInstance().openContextHelp("AccessPointWebServ");
      else if (iPointType.equals(UPLC_TPointType.GOOGLE_DRIVE))
        BG_THelpManager.getInstance().openContextHelp("AccessPointGoogleDrive");
      else if (iPointType.equals(UPLC_TPointType.ONEDRIVE))
        BG_THelpManager.getInstance().openContextHelp("AccessPointOneDrive");
      else if (iPointType.equals(UPLC_TPointType.BOX))
        BG_THelpManager.getInstance().openContextHelp("AccessPointBox");
      else if (iPointType.equals(UPLC_TPointType.AMAZON_S3))
        BG_THelpManager.getInstance().openContextHelp("AccessPointAmazonS3");
      else if (iPointType.equals(UPLC_TPointType.SAP))
        BG_THelpManager.getInstance().openContextHelp("AccessPointSAP");
      else if (iPointType.equals(UPLC_TPointType.ESKO_CLOUD))
        BG_THelpManager.getInstance().openContextHelp("AccessPointEskoCloud");
      else if (iPointType.equals(UPLC_TPointType.AGENT_FOLDER))
        BG_THelpManager.getInstance().openContextHelp("AccessPointAgentFolder");
      else if (iPointType.equals(UPLC_TPointType.SCHEDULED))
          BG_THelpManager.getInstance().openContextHelp("AccessPointScheduled");
    }
  }
}
