/*
 * Base component that runs either as a browser applet or standalone. In standalone mode the
 * parameters, document and code base, and properties come from helper instead of the applet
 * environment. The constructor registers this object as the current context and loads the
 * properties. It then sets the event-broker host and the "bg.server" system property, installs a
 * look-and-feel and, except on a Mac, a smaller default font set. initializeCommunication logs the
 * user on, points the broker at the logon server's host and attaches the alert handler to the
 * broker listener. AddHelpAboutMenu builds a Help menu whose About item AL1 dispatches by
 * reflection.
 */
package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.gen.Context.Context;
import com.ralletor.bg.core.server.gen.Context.IContext;
import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.logonsrv.Logon_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfoException;

import java.awt.Component;
import java.awt.Font;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.JApplet;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;

public class BG_TApplet extends JApplet
        implements IContext {
    public static final String sAbout = "About";
    private static final String sMail = "M";
    private static final String sBGServerKey = "bg.server";
    /**
     * False unless SetStandAlone sets it; every overridden accessor below switches on it between
     * JApplet behaviour and helper.
     */
    private boolean iStandAlone;
    /**
     * Command-line style values that getParameter passes to helper in standalone mode.
     */
    private String[] iParameters;
    private Properties iBGProperties;

    void setParameters(String[] aValue) {
        iParameters = aValue;
    }

    public BG_TApplet() {
        Context.setContext(this);
        // Calls the private loader directly because iStandAlone is still false during
        // construction, and getBGProperties would then return null.
        getBGProperties_();
        Loc.SetContextProperties(iBGProperties);
        String lookAndFeelClass = null;
        if (iBGProperties != null) {
            lookAndFeelClass = iBGProperties.getProperty("bg.laf");
            // A missing bg.server falls back to "localhost" for both the broker host and the
            // system property.
            String bgServer = iBGProperties.getProperty("bg.server");

            if (bgServer != null) {
                BG_TEBListener.SetHost(bgServer);
            } else {
                BG_TEBListener.SetHost("localhost");
            }

            // Replacing system properties can throw, for example under an applet security manager;
            // the error is printed and construction continues.
            try {
                Properties systemProperties = System.getProperties();
                systemProperties.put("bg.server", bgServer != null ? bgServer : "localhost");
                System.setProperties(systemProperties);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (lookAndFeelClass == null) {
            lookAndFeelClass = UIManager.getSystemLookAndFeelClassName();
        }

        try {
            if (lookAndFeelClass != null) {
                System.out.println("Using l&f : " + lookAndFeelClass);
            }
            // If the class cannot be loaded, the exception is printed and the previous
            // look-and-feel stays installed.
            UIManager.setLookAndFeel(lookAndFeelClass);
            System.out.println("l&f installed:" + UIManager.getLookAndFeel().getID());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // On a Mac the menu bar moves to the top of the screen and fonts are left alone. Elsewhere
        // the custom fonts apply unless bg.customfonts is set to something other than "true" (case
        // ignored).
        if (BG_TUtils.RunningOnMac()) {
            System.setProperty("apple.laf.useScreenMenuBar", "true");
            System.setProperty("apple.awt.use-file-dialog-packages", "true");
        } else {
            String property = null;
            if (iBGProperties != null) {
                property = iBGProperties.getProperty("bg.customfonts");
            }
            if (property == null) {
                property = "true";
            }

            if (property.equalsIgnoreCase("true")) {
                System.out.println("l&f fonts adapted to a more Microsoft L&F");
                SetUIDefaults();
            }
        }
    }

    /**
     * Every listed component type gets the same 11-point plain SansSerif font, and buttons get no
     * vertical margin and 12 px side margins. The final call refreshes components that already
     * exist in this applet, and components created later read the new defaults directly.
     */
    private void SetUIDefaults() {

        try {
            // Plain, at 11 points.
            FontUIResource fontUIResource =
                    new FontUIResource("SansSerif", Font.PLAIN, 11);

            UIManager.put("Button.margin", new InsetsUIResource(0, 12, 0, 12));
            UIManager.put("ToggleButton.margin", new InsetsUIResource(0, 12, 0, 12));
            UIManager.put("Button.font", fontUIResource);
            UIManager.put("Label.font", fontUIResource);
            UIManager.put("Table.font", fontUIResource);
            UIManager.put("TextField.font", fontUIResource);
            UIManager.put("ScrollPane.font", fontUIResource);

            UIManager.put("ComboBox.font", fontUIResource);

            UIManager.put("CheckBox.font", fontUIResource);
            UIManager.put("CheckBoxMenuItem.font", fontUIResource);
            UIManager.put("TitledBorder.font", fontUIResource);

            UIManager.put("RadioButton.font", fontUIResource);

            UIManager.put("ToolTip.font", fontUIResource);


            UIManager.put("TextPane.font", fontUIResource);

            UIManager.put("TextArea.font", fontUIResource);

            UIManager.put("Tree.font", fontUIResource);

            UIManager.put("List.font", fontUIResource);
            UIManager.put("MenuBar.font", fontUIResource);
            UIManager.put("Menu.font", fontUIResource);
            UIManager.put("MenuItem.font", fontUIResource);
            UIManager.put("TableHeader.font", fontUIResource);
            UIManager.put("TabbedPane.font", fontUIResource);

            SwingUtilities.updateComponentTreeUI(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public boolean isApplet() {
        return !iStandAlone;
    }


    public boolean isApplication() {
        return iStandAlone;
    }

    void SetStandAlone(boolean aValue) {
        iStandAlone = aValue;
    }


    /**
     * In applet mode the value comes from the applet environment; in standalone mode it is looked
     * up in iParameters through helper.
     */
    public String getParameter(String aParamName) {
        if (!iStandAlone) {
            return super.getParameter(aParamName);
        } else {
            return helper.getParameter(aParamName, iParameters);
        }
    }


    public URL getDocumentBase() {
        if (!iStandAlone) {
            return super.getDocumentBase();
        } else {
            return helper.getDocumentBase();
        }
    }


    public URL getCodeBase() {
        if (!iStandAlone) {
            return super.getCodeBase();
        } else {
            return helper.getCodeBase();
        }
    }


    /**
     * Returns null in applet mode even if the constructor already loaded properties.
     */
    public Properties getBGProperties() {
        if (!iStandAlone) {
            return null;
        } else {
            return getBGProperties_();
        }
    }


    /**
     * Loads once under the object lock. A failed load prints the error and leaves the field null,
     * so the next call tries again.
     */
    private Properties getBGProperties_() {


        if (iBGProperties == null) {
            try {
                synchronized (this) {
                    if (iBGProperties == null) {
                        iBGProperties = helper.getBGProperties();
                    }
                }
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }

        return iBGProperties;
    }


    /**
     * In applet mode this is the host of the page URL; standalone, it is bg.server from the
     * properties, or "localhost" if either the properties or the key are missing.
     */
    public String getServerHost() {
        if (!iStandAlone) {
            return getDocumentBase().getHost();
        } else {

            Properties props = getBGProperties();
            if (props == null) {
                return "localhost";
            }

            String server = props.getProperty("bg.server");
            if (server == null) {
                server = "localhost";
            }
            return server;
        }
    }


    /**
     * Only updates the properties object; the broker host and system property set in the
     * constructor keep their old values.
     */
    public void setServerHost(String aHostName) {
        if (!iStandAlone) {
            throw new RuntimeException("IContext:setServerHost is not allowed when applet");
        } else {

            Properties props = getBGProperties();
            if (props == null) {
                return;
            }

            props.put("bg.server", aHostName);
        }
    }


    /**
     * Uses this object's class name as the application name on the logon server and always returns
     * null.
     */
    public Object initializeCommunication(String aApplicationName) {

        // When logon fails in standalone mode the process exits here, before any broker setup.
        logon();

        try {
            Logon_TProxy logon = UserInfo.GetLogonServer();
            logon.SetApplicationName(getClass().getName());
            // The logon server's host replaces the broker host taken from bg.server in the
            // constructor. The alert handler then adds its filter and handler to the broker
            // listener.
            BG_TEBListener.SetHost(logon.GetHost());
            BG_TAlertHandler.GetInstance().SetProducer(BG_TEBListener.GetInstance());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    public Object initializeCommunication() {

        return initializeCommunication(getClass().getName());
    }


    /**
     * Three known message keys get an error dialog, and only the bind failure passes its
     * parameters; any other UserInfoException shows nothing. Every failure calls stop, and
     * standalone mode then exits with status 0.
     */
    private void logon() {
        try {
            UserInfo.logon(BGUtilities.FrameForComponent(this), null, null);
        } catch (UserInfoException e) {
            if (e.getMessage().equals("applications.logon.message.BIND_FAILED"))

            {
                Msg.error(this, e.getMessage(), e.getParameters());
            } else if (e.getMessage().equals("applications.message.VERSION_CONFLICT"))

            {
                Msg.error(this, e.getMessage());
            } else if (e.getMessage().equals("appl.logon.msg.LOGON_REFUSED"))

            {
                Msg.error(this, e.getMessage());
            }
            stop();
            if (isApplication()) {
                System.exit(0);
            }
        }
    }


    public void About() {
        System.out.println("BG_TApplet:about");
    }


    /**
     * A null menu bar adds nothing. If aFrame has no public no-argument About method, or aFrame is
     * null, the exception is swallowed and nothing is registered, so clicking the item prints "No
     * About Method installed".
     */
    public static void AddHelpAboutMenu(Frame aFrame, JMenuBar aMenuBar, String aApplName) {
        if (BG_TUtils.RunningOnMac()) {
            return;
        }

        if (aMenuBar != null) {
            String helpStr = Loc.translate("applications.caption.HELP");
            String aboutStr = Loc.translate("applications.cap.ABOUT", aApplName);
            JMenu helpMenu = new JMenu(helpStr);
            JMenuItem aboutItem = new JMenuItem(aboutStr);
            helpMenu.add(aboutItem);
            aboutItem.setActionCommand(sAbout);

            AL1 theAboutActionListener = new AL1();
            try {
                theAboutActionListener.SetMethod(sAbout, aFrame.getClass().getMethod("About", (Class[]) null));
            } catch (Exception e) {
            }

            aboutItem.addActionListener(theAboutActionListener);

            aMenuBar.add(helpMenu);
        }
    }


    /**
     * Maps action commands to methods, and any exception during dispatch is printed rather than
     * thrown.
     */
    public static class AL1
            implements ActionListener {
        private Hashtable<String, Method> iMethods = new Hashtable(5);


        AL1() {
        }


        public void SetMethod(String key, Method m) {
            if (m != null) {
                iMethods.put(key, m);
            }
        }


        public void actionPerformed(ActionEvent aActionEvent) {
            try {
                String actionCommand = aActionEvent.getActionCommand();
                Object source = aActionEvent.getSource();
                // The About method runs on the frame that contains the clicked item; if that frame
                // is not of the class the method came from, invoke throws and the catch prints it.
                Frame theFrame = BGUtilities.FrameForComponent((Component) source);
                if (sAbout.equals(actionCommand)) {
                    Method m = null;
                    if (theFrame != null) {
                        m = iMethods.get(sAbout);
                    }
                    if (m != null) {
                        m.invoke(theFrame, (Object[]) null);
                    } else {
                        System.out.println("No About Method installed");
                    }
                } else if (sMail.equals(actionCommand)) {
                    String packagePath = "com.ralletor.bg.core.server.";
                    Class mailMsg = Class.forName(packagePath + "ui.mail.M_TMailMsg");
                    Class mailDlgClass = Class.forName(packagePath + "ui.mail.M_TDialog");
                    Object mailMsgInstance = mailMsg.newInstance();
                    Method m = mailDlgClass.getMethod("SendMail",
                            new Class[]{
                                    Class.forName("java.awt.Frame"),
                                    mailMsg
                            });
                    m.invoke(null, new Object[]{theFrame, mailMsgInstance});
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
