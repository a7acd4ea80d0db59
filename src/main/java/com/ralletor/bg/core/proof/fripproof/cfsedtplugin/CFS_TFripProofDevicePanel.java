/*
 * Swing panel that lets the user choose where separations are recombined for a rip instance: on
 * the rip itself with a margin, or through an Image-DownLoader proof device picked from a list.
 * Tree2GUI loads the panel from an instance's configuration tree, and GUI2Tree writes the choice
 * back as the ProoferDevice value plus a margin under MergeParameters. update does a similar load
 * straight from the config server by instance name. The device list comes from fillDevices, which
 * keeps only downloaders whose proof node is this instance's rip node; a list holding just none
 * forces the on-rip choice. Shared fields tie the parts together: iIDInst is set by the combo
 * listener and read when saving and by the info dialog, iCurUnit tracks the margin unit, and iIs51
 * disables the downloader option and picks the note shown by layoutonpanel.
 */
package com.ralletor.bg.core.proof.fripproof.cfsedtplugin;

import com.ralletor.bg.core.expose.cfsedtplugin.CFS_TFripPanel;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_IFreeable;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TNumericTextField;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DecimalFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;

public class CFS_TFripProofDevicePanel extends JPanel implements BG_IFreeable {
    /**
     * Holds the downloader instance names returned by fillDevices, or the single entry none; a
     * first entry of none is what marks that no downloader is usable.
     */
    private JComboBox iDevices;
    private JButton iInfoButton;
    private JLabel iInfoLabel;
    private JRadioButton iOnRip;
    private JRadioButton iOnIDTask;
    /**
     * Rip node name of the edited instance; it filters the device list, and when it is null or
     * empty the invalid-device warning is suppressed.
     */
    private String iDeviceName;
    /**
     * Instance whose rip kernel version Tree2GUI reads from the config server; it is set by update
     * or setInstName.
     */
    private String iInstName;
    /**
     * Last real device chosen in the combo, written as ProoferDevice when the downloader option is
     * selected; choosing none leaves it unchanged, and it stays null until some device is chosen.
     */
    private String iIDInst;
    private CFS_TFripProofDeviceInfo iDeviceInfo;
    private BG_TNumericTextField iMarginField;
    private JComboBox iUnits;
    /**
     * Unit the margin field currently shows, one of mm, mil or inch; the units listener converts
     * from it, and GUI2Tree picks its factor by it. Both constructors leave it null until Tree2GUI
     * sets it to mm, so Tree2GUI is expected to run before a save or a unit change.
     */
    private String iCurUnit;
    /**
     * True when the instance's kernel version reads v051 in any letter case; it keeps the
     * downloader option disabled and switches the note text in layoutonpanel.
     */
    private boolean iIs51;
    /**
     * Config margins are integer counts at 10000 per millimetre: the info dialog divides by 10000
     * and shows mm, and GUI2Tree passes 254 for mil and 254000 for inch, which are 0.0254 mm and
     * 25.4 mm at that scale.
     */
    private final int sScale1 = 10000;
    private final String sScale1Unit = "mm";
    private final String sScale3Unit = "mil";
    private final String sScale4Unit = "inch";

    /**
     * Builds the controls and lays them out. iDeviceName is still null here, so fillDevices yields
     * just none when the instance tree can be read, and the final check then turns that into the
     * on-rip state.
     */
    CFS_TFripProofDevicePanel() {
        Vector vector = fillDevices();
        this.iDevices = new JComboBox(vector);
        this.iDeviceName = null;
        BG_TImageIcon iconGetInfoSmall = new BG_TImageIcon("get_info_small");
        this.iInfoButton = new JButton(iconGetInfoSmall);
        this.iInfoButton.addActionListener(new CFS_TFripProofDevicePanel.ButtonListener());
        this.iDevices.addActionListener(new CFS_TFripProofDevicePanel.ComboListener());
        // One dialog instance is reused for every press of the info button.
        this.iDeviceInfo = new CFS_TFripProofDeviceInfo();
        this.iOnRip = new JRadioButton("On the FlexRip");
        this.iOnIDTask = new JRadioButton("By Sequencing A \"Proof(Image Downloader)\" Task");
        this.iInfoLabel = new JLabel("Recombine Separations");
        CFS_TFripProofDevicePanel.RadioListener radioListener = new CFS_TFripProofDevicePanel.RadioListener();
        this.iOnRip.addActionListener(radioListener);
        this.iOnIDTask.addActionListener(radioListener);
        int digits = (int)Math.round(Math.log(10000.0D) / Math.log(10.0D));
        DecimalFormat df = new DecimalFormat();
        // At least one integer digit and one to five fraction digits: 2 shows as 2.0, and 0.123456
        // rounds to 0.12346.
        df.applyPattern("###0.0####");
        this.iMarginField = new BG_TNumericTextField(df);
        // The largest double, so the field puts no practical upper bound on the margin.
        this.iMarginField.setMax(1.7976931348623157E308D);
        this.iUnits = new JComboBox();
        this.iUnits.addItem("mm");
        this.iUnits.addItem("mil");
        this.iUnits.addItem("inch");
        this.iUnits.addActionListener(new CFS_TFripProofDevicePanel.UnitsListener());
        // Must be set before layoutonpanel, which picks its note text from this flag.
        this.iIs51 = false;
        this.layoutonpanel();
        // A first entry of none means there is no device to proof on, so the panel is locked to
        // recombining on the rip.
        if (this.iDevices.getItemAt(0).toString().equals("none")) {
            this.iDevices.setEnabled(false);
            this.iInfoButton.setEnabled(false);
            this.iOnRip.setSelected(true);
            this.iMarginField.setEnabled(true);
            this.iUnits.setEnabled(true);
            this.iOnIDTask.setSelected(false);
            this.iOnIDTask.setEnabled(false);
        }

    }

    /**
     * Same as the no-argument form, but the device list is filtered to downloaders whose proof
     * node name matches deviceName, ignoring case.
     */
    CFS_TFripProofDevicePanel(String deviceName) {
        this.iDeviceName = deviceName;
        Vector vector = this.fillDevices(this.iDeviceName);
        this.iDevices = new JComboBox(vector);
        this.iDevices.addActionListener(new CFS_TFripProofDevicePanel.ComboListener());
        BG_TImageIcon iconGetInfoSmall = new BG_TImageIcon("get_info_small");
        this.iInfoButton = new JButton(iconGetInfoSmall);
        this.iInfoButton.addActionListener(new CFS_TFripProofDevicePanel.ButtonListener());
        this.iDeviceInfo = new CFS_TFripProofDeviceInfo();
        this.iOnRip = new JRadioButton("On the FlexRip");
        this.iOnIDTask = new JRadioButton("By Sequencing A Proof to File (Image Downloader) Task");
        this.iInfoLabel = new JLabel("Recombine Separations");
        CFS_TFripProofDevicePanel.RadioListener radioListener = new CFS_TFripProofDevicePanel.RadioListener();
        this.iOnRip.addActionListener(radioListener);
        this.iOnIDTask.addActionListener(radioListener);
        int digits = (int)Math.round(Math.log(10000.0D) / Math.log(10.0D));
        DecimalFormat df = new DecimalFormat();
        df.applyPattern("###0.0####");
        this.iMarginField = new BG_TNumericTextField(df);
        this.iMarginField.setMax(1.7976931348623157E308D);
        this.iUnits = new JComboBox();
        this.iUnits.addItem("mm");
        this.iUnits.addItem("mil");
        this.iUnits.addItem("inch");
        this.iUnits.addActionListener(new CFS_TFripProofDevicePanel.UnitsListener());
        this.iIs51 = false;
        this.layoutonpanel();
        if (this.iDevices.getItemAt(0).toString().equals("none")) {
            this.iDevices.setEnabled(false);
            this.iInfoButton.setEnabled(false);
            this.iOnRip.setSelected(true);
            this.iMarginField.setEnabled(true);
            this.iUnits.setEnabled(true);
            this.iOnIDTask.setSelected(false);
            this.iOnIDTask.setEnabled(false);
        }

    }

    /**
     * Detaches every action listener from the info button, device list, both radio buttons and
     * units list, so the panel stops reacting to input.
     */
    public void BGFree() {
        ActionListener[] listeners = this.iInfoButton.getActionListeners();

        int i;
        for(i = 0; i < listeners.length; ++i) {
            this.iInfoButton.removeActionListener(listeners[i]);
        }

        listeners = this.iDevices.getActionListeners();

        for(i = 0; i < listeners.length; ++i) {
            this.iDevices.removeActionListener(listeners[i]);
        }

        listeners = this.iOnRip.getActionListeners();

        for(i = 0; i < listeners.length; ++i) {
            this.iOnRip.removeActionListener(listeners[i]);
        }

        listeners = this.iOnIDTask.getActionListeners();

        for(i = 0; i < listeners.length; ++i) {
            this.iOnIDTask.removeActionListener(listeners[i]);
        }

        listeners = this.iUnits.getActionListeners();

        for(i = 0; i < listeners.length; ++i) {
            this.iUnits.removeActionListener(listeners[i]);
        }

        // Also drops the info dialog's mouse listeners.
        this.iDeviceInfo.BGFree();
    }

    /**
     * This is called again from update and Tree2GUI. The note and spacer labels are new on each
     * call, so removeAll keeps them from piling up.
     */
    private void layoutonpanel() {
        // Rows from top to bottom: heading, the on-rip option with its note, margin with units,
        // the downloader option, then the device list with the info button.
        GridBagLayout _gbl = new GridBagLayout();
        this.setLayout(_gbl);
        GridBagConstraints _gbc = new GridBagConstraints();
        this.removeAll();
        _gbc.gridx = 0;
        _gbc.gridy = 0;
        _gbc.fill = GridBagConstraints.NONE;
        _gbc.weightx = 0.0D;
        _gbc.insets = new Insets(5, 5, 2, 5);
        _gbc.anchor = GridBagConstraints.NORTHWEST;
        _gbl.setConstraints(this.iInfoLabel, _gbc);
        this.add(this.iInfoLabel);
        JLabel _spacer = new JLabel();
        _gbc.gridx = 1;
        _gbc.fill = GridBagConstraints.NONE;
        // A spacer with a heavy weight soaks up spare width, so the controls to its left stay
        // packed.
        _gbc.weightx = 100.0D;
        _gbl.setConstraints(_spacer, _gbc);
        this.add(_spacer);
        _gbc.gridy = 1;
        _gbc.gridx = 0;
        _gbc.insets = new Insets(0, 40, 2, 5);
        _gbc.weightx = 0.0D;
        _gbc.gridwidth = 3;
        _gbl.setConstraints(this.iOnRip, _gbc);
        this.add(this.iOnRip);
        BG_TImageIcon _icon;
        JLabel _note;
        // The two branches differ only in the note text, which is why callers settle iIs51 before
        // calling this.
        if (!this.iIs51) {
            _icon = new BG_TImageIcon("get_info_small");
            _note = new JLabel("No merging possible", _icon, SwingConstants.LEADING);
            _gbc.gridy = 1;
            _gbc.gridx = 1;
            _gbc.insets = new Insets(0, 15, 0, 0);
            _gbc.weightx = 100.0D;
            _gbc.fill = GridBagConstraints.HORIZONTAL;
            _gbc.gridwidth = 1;
            _gbl.setConstraints(_note, _gbc);
            this.add(_note);
        } else {
            _icon = new BG_TImageIcon("get_info_small");
            _note = new JLabel("FlexRip5.1 version, recombining is only possible on the Rip", _icon, SwingConstants.LEADING);
            _gbc.gridy = 1;
            _gbc.gridx = 1;
            _gbc.insets = new Insets(0, 15, 0, 0);
            _gbc.weightx = 100.0D;
            _gbc.fill = GridBagConstraints.HORIZONTAL;
            _gbc.gridwidth = 1;
            _gbl.setConstraints(_note, _gbc);
            this.add(_note);
        }

        JLabel _marginLabel = new JLabel("Margin:");
        _gbc.gridy = 2;
        _gbc.gridx = 0;
        _gbc.gridwidth = 1;
        _gbc.weightx = 1.0D;
        _gbc.insets = new Insets(0, 60, 2, 5);
        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _gbl.setConstraints(_marginLabel, _gbc);
        this.add(_marginLabel);
        _gbc.gridx = 1;
        _gbc.weightx = 5.0D;
        _gbc.insets = new Insets(0, 0, 2, 5);
        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _gbl.setConstraints(this.iMarginField, _gbc);
        this.add(this.iMarginField);
        _gbc.gridx = 2;
        _gbc.weightx = 1.0D;
        _gbc.insets = new Insets(0, 0, 2, 5);
        _gbc.fill = GridBagConstraints.NONE;
        _gbl.setConstraints(this.iUnits, _gbc);
        this.add(this.iUnits);
        JLabel _spacer2 = new JLabel();
        _gbc.gridx = 3;
        _gbc.insets = new Insets(0, 0, 0, 0);
        _gbc.weightx = 100.0D;
        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _gbc.gridwidth = 1;
        _gbl.setConstraints(_spacer2, _gbc);
        this.add(_spacer2);
        _gbc.gridy = 3;
        _gbc.gridx = 0;
        _gbc.gridwidth = 3;
        _gbc.weightx = 1.0D;
        _gbc.fill = GridBagConstraints.NONE;
        _gbc.insets = new Insets(0, 40, 2, 5);
        _gbl.setConstraints(this.iOnIDTask, _gbc);
        this.add(this.iOnIDTask);
        JLabel _spacer3 = new JLabel();
        _gbc.gridx = 3;
        _gbc.insets = new Insets(0, 0, 0, 0);
        _gbc.weightx = 100.0D;
        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _gbc.gridwidth = 1;
        _gbl.setConstraints(_spacer3, _gbc);
        this.add(_spacer3);
        JLabel _deviceLabel = new JLabel("Device:");
        _gbc.gridy = 4;
        _gbc.gridx = 0;
        _gbc.weightx = 1.0D;
        _gbc.gridwidth = 1;
        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _gbc.anchor = GridBagConstraints.NORTHWEST;
        _gbc.insets = new Insets(0, 60, 2, 5);
        _gbl.setConstraints(_deviceLabel, _gbc);
        this.add(_deviceLabel);
        _gbc.gridx = 1;
        _gbc.weightx = 1.0D;
        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _gbc.anchor = GridBagConstraints.NORTHWEST;
        _gbc.insets = new Insets(0, 0, 2, 5);
        _gbl.setConstraints(this.iDevices, _gbc);
        this.add(this.iDevices);
        _gbc.gridx = 2;
        _gbc.fill = GridBagConstraints.NONE;
        _gbc.insets = new Insets(0, 0, 5, 5);
        _gbl.setConstraints(this.iInfoButton, _gbc);
        this.add(this.iInfoButton);
        JLabel _spacer4 = new JLabel();
        _gbc.gridx = 3;
        _gbc.insets = new Insets(0, 0, 0, 0);
        _gbc.weightx = 100.0D;
        _gbc.fill = GridBagConstraints.HORIZONTAL;
        _gbc.gridwidth = 1;
        _gbl.setConstraints(_spacer4, _gbc);
        this.add(_spacer4);
        // Groups the two radio buttons so that a click on one clears the other.
        ButtonGroup _group = new ButtonGroup();
        _group.add(this.iOnRip);
        _group.add(this.iOnIDTask);
    }

    /**
     * Reloads the panel for instName directly from the config server: rip node name, device list,
     * kernel version and then the stored proofer device, with the controls set to match.
     */
    public void update(String instName) {
        this.iInstName = instName;
        CFS_TProxy _configServer = Finder.getConfigServer();
        String _resourcePrefix = new String("Devices/Instances/");
        String _path = _resourcePrefix + instName + "/Rip/Dispatcher/RipNodeName";
        String _ripnode = null;

        try {
            // The rip node name both filters the device list and enables the invalid-device
            // warning; if it cannot be read, the list shrinks to none.
            _ripnode = _configServer.Get(_path).toString();
            this.setDeviceName(_ripnode);
        } catch (Exception e) {
            this.iDeviceName = null;
            _ripnode = null;
        }

        Vector vector = this.fillDevices(_ripnode);
        // Rebuilding the list fires ComboListener; when the first entry added is a real device it
        // becomes selected and iIDInst takes its name.
        this.iDevices.removeAllItems();

        for(int i = 0; i < vector.size(); ++i) {
            this.iDevices.addItem(vector.elementAt(i).toString());
        }

        String _flexripver = null;
        String _resourcePrefixFlex = new String("Devices/Instances/");
        String _pathFlex = _resourcePrefixFlex + instName + "/Rip/Config/FastRip/KernelVersion";

        try {
            _flexripver = _configServer.Get(_pathFlex).toString();
        } catch (Exception e) {
            e.printStackTrace();
            this.iIs51 = false;
            // A missing kernel version returns here, before the relayout and before the stored
            // device is applied, so the controls keep their previous state.
            return;
        }

        // FlexRip 5.1 can only recombine on the rip
        if (_flexripver == null) {
            this.iIs51 = false;
        } else if (_flexripver.toLowerCase().equals("v051")) {
            // Lowercased before the compare, so V051 and v051 both count as 5.1.
            this.iIs51 = true;
            this.iDevices.setEnabled(false);
            this.iInfoButton.setEnabled(false);
            this.iOnRip.setSelected(true);
            this.iMarginField.setEnabled(true);
            this.iUnits.setEnabled(true);
            this.iOnIDTask.setSelected(false);
            this.iOnIDTask.setEnabled(false);
        } else {
            this.iIs51 = false;
            this.iOnIDTask.setEnabled(true);
        }

        // Rebuilt only now, so the note reflects the iIs51 value just decided.
        this.layoutonpanel();
        String _proofdevice = null;

        try {
            _proofdevice = _configServer.Get("Devices/Instances/" + instName + "/ProoferDevice").toString();
        } catch (Exception e) {
            _proofdevice = null;
        }

        // A value of none or empty means recombining on the rip and needs no lookup.
        if (_proofdevice != null && !_proofdevice.toLowerCase().equals("none") && !_proofdevice.toLowerCase().equals("")) {
            Enumeration _en = vector.elements();
            boolean _found = false;

            // Stops at the first case-insensitive match; an entry that throws while being compared
            // also ends the search, leaving _found false.
            while(_en.hasMoreElements()) {
                try {
                    if (!_en.nextElement().toString().toLowerCase().equals(_proofdevice.toLowerCase())) {
                        continue;
                    }
                    _found = true;
                } catch (Exception ignored) {
                }
                break;
            }

            if (!_found) {
                if (this.iDeviceName != null) {
                }

                // Warns only when the instance has a rip node name, that is, when a filtered list
                // of real devices was expected.
                if (!_proofdevice.toLowerCase().equals("none") && this.iDeviceName != null && !this.iDeviceName.equals("")) {
                    Msg.warning(this, "The selected Image-Downloader device is not valid anymore, selecting \"recombining on rip\"");
                }

                // Falls back to None, which the mode logic below reads as recombining on the rip.
                _proofdevice = new String("None");
            }

            this.iDevices.setSelectedItem(_proofdevice);
        }

        // In the 5.1 case the controls were already forced to on-rip above; otherwise the stored
        // device decides the mode. For example, a ProoferDevice found in the list selects the
        // downloader option, disables the margin and enables the device list.
        if (!this.iIs51) {
            if (_proofdevice == null || _proofdevice.toLowerCase().equals("none")) {
                this.iDevices.setEnabled(false);
                this.iInfoButton.setEnabled(false);
                this.iOnRip.setSelected(true);
                this.iMarginField.setEnabled(true);
                this.iUnits.setEnabled(true);
                this.iOnIDTask.setSelected(false);
                this.iOnIDTask.setEnabled(true);
            } else {
                this.iOnIDTask.setSelected(true);
                this.iOnRip.setSelected(false);
                this.iMarginField.setEnabled(false);
                this.iUnits.setEnabled(false);
                this.iDevices.setEnabled(true);
                this.iInfoButton.setEnabled(true);
                this.iOnIDTask.setEnabled(true);
            }

            // Overrides the enable just done when the current selection is none, since there is
            // nothing to pick.
            if (this.iDevices.getSelectedItem().toString().toLowerCase().equals("none")) {
                this.iOnIDTask.setEnabled(false);
            } else {
                this.iOnIDTask.setEnabled(true);
            }
        }

    }

    /**
     * Delegates with the remembered iDeviceName, so the list is filtered by that rip node or
     * reduced to none when it is unset.
     */
    private Vector fillDevices() {
        return this.iDeviceName != null ? this.fillDevices(this.iDeviceName) : this.fillDevices((String)null);
    }

    /**
     * Lists the Image-DownLoader instances whose ProofNode has a non-empty Type. When ripNode is
     * given, it keeps only those whose ProofNodeName equals it, ignoring case. The result is never
     * empty: with no rip node or no match it holds just "none". It is null when the instance tree
     * cannot be read. An instance whose Class or ProofNode Type cannot be read is skipped.
     */
    private Vector fillDevices(String ripNode) {
        Vector _result = new Vector();
        String _resourcePrefix = new String("Devices/Instances/");
        String _resourcePrefixRipNode = new String("DownLoader/ProofNode/ProofNodeName");
        String _resourceClass = new String("Class");

        try {
            // A failure reading the instance tree itself ends in null rather than in a partial
            // list.
            BG_TTree _tree = (BG_TTree)Finder.getConfigServer().Get(_resourcePrefix);
            String[] _instList = _tree.GetChildrenList();

            // collect all Image-DownLoader instances that have a proof node type
            for(int i = 0; i < _instList.length; ++i) {
                String _class = null;

                try {
                    // An instance whose Class cannot be read is skipped rather than stopping the
                    // scan.
                    _class = _tree.GetDataOfChild(_instList[i] + "/" + _resourceClass, '/').toString();
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                // Class is compared case-sensitively.
                if (_class.equals("Image-DownLoader")) {
                    String _ripnode = null;

                    try {
                        _ripnode = _tree.GetDataOfChild(_instList[i] + "/DownLoader/ProofNode/Type", '/').toString();
                    } catch (Exception e) {
                        continue;
                    }

                    if (_ripnode != null && !_ripnode.equals("")) {
                        _result.addElement(_instList[i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // Example: instance A is an Image-DownLoader with a Type and ProofNodeName rip1, and B has
        // another class. ripNode RIP1 gives [A], rip2 gives [none], and null gives [none] whatever
        // was collected.
        if (ripNode == null) {
            _result = new Vector();
            _result.addElement("none");
        } else {
            try {
                CFS_TProxy _configServer = Finder.getConfigServer();
                Vector _devsToClear = new Vector();

                // keep only the devices whose proof node is the given rip node
                for(int i = 0; i < _result.size(); ++i) {
                    String _nodepath = "Devices/Instances/" + _result.elementAt(i);
                    // The ProofNodeName is read through the config server, not the tree fetched
                    // above; one failed read sends the whole filter to the catch below.
                    if (_configServer.Get(_nodepath + "/DownLoader/ProofNode/ProofNodeName").toString().toLowerCase().equals(ripNode.toLowerCase())) {
                        _devsToClear.addElement(_result.elementAt(i));
                    }
                }

                // No match is replaced by none, so the combo never starts empty and the
                // constructors' first-item check has something to test.
                if (_devsToClear.size() == 0) {
                    _devsToClear.addElement("none");
                }

                _result = _devsToClear;
            } catch (Exception e) {
                // Any failure while filtering also yields just none.
                e.printStackTrace();
                _result = new Vector();
                _result.addElement("none");
            }
        }

        return _result;
    }

    /**
     * Must be set before Tree2GUI, which builds its kernel-version path from iInstName.
     */
    public void setInstName(String instName) {
        this.iInstName = instName;
    }

    public void setDeviceName(String devicename) {
        this.iDeviceName = devicename;
    }

    /**
     * Writes the panel's choice into tree: ProoferDevice becomes None for on-rip or iIDInst
     * otherwise. The margin goes into MergeParameters/Margin, or, for the downloader option, into
     * TempMargin with Margin zeroed.
     */
    public void GUI2Tree(BG_TTree tree) {
        BG_TTree _child;
        try {
            _child = tree.GetChild("ProoferDevice");
            if (_child == null) {
                _child = new BG_TTree();
                tree.Add("ProoferDevice", _child);
            }

            if (this.iOnRip.isSelected()) {
                _child.SetData("None");
            } else {
                _child.SetData(this.iIDInst);
            }
        } catch (Exception e) {
            // If reading or setting ProoferDevice fails, a fresh child holding None is added, so
            // recombining on the rip is the fallback.
            _child = new BG_TTree();
            tree.Add("ProoferDevice", _child);
            _child.SetData("None");
        }

        // The factor passed with the field follows iCurUnit, 254 per mil and 254000 per inch
        // against 10000 per mm, so the same physical margin gives the same stored count in any
        // unit.
        if (this.iOnRip.isSelected()) {
            // Margin is assumed to exist under MergeParameters; unlike TempMargin it is not
            // created here.
            _child = tree.GetChild("MergeParameters/Margin", '/');
            if (this.iCurUnit.equals("mil")) {
                CFS_TFripPanel.G2TBG_TUInt32(this.iMarginField, _child, 254.0D);
            } else if (this.iCurUnit.equals("inch")) {
                CFS_TFripPanel.G2TBG_TUInt32(this.iMarginField, _child, 2.54E5D);
            } else {
                CFS_TFripPanel.G2TBG_TUInt32(this.iMarginField, _child, 10000);
            }
        } else {
            // In downloader mode the user's margin is kept in TempMargin and the live Margin is
            // set to 0, so Tree2GUI can restore the field from TempMargin later.
            _child = tree.GetChild("MergeParameters/TempMargin", '/');
            if (_child == null) {
                _child = new BG_TTree();
                _child.SetData(new BG_TUInt32(0L));
                // Added under MergeParameters, which must already exist.
                tree.GetChild("MergeParameters").Add("TempMargin", _child);
            }

            if (this.iCurUnit.equals("mil")) {
                CFS_TFripPanel.G2TBG_TUInt32(this.iMarginField, _child, 254.0D);
            } else if (this.iCurUnit.equals("inch")) {
                CFS_TFripPanel.G2TBG_TUInt32(this.iMarginField, _child, 2.54E5D);
            } else {
                CFS_TFripPanel.G2TBG_TUInt32(this.iMarginField, _child, 10000);
            }

            _child = tree.GetChild("MergeParameters/Margin", '/');
            _child.SetData(new BG_TUInt32(0L));
        }

    }

    /**
     * Loads the panel from an instance tree: device list from the rip node name, mode from
     * ProoferDevice, margin from Margin or TempMargin, then the 5.1 check against the config
     * server.
     */
    public void Tree2GUI(BG_TTree tree) {
        String _proofid = new String("ProoferDevice");

        Vector vector;
        BG_TTree _child;
        try {
            _child = tree.GetChild("Rip/Dispatcher", '/');
            // RipNodeName filters the list and is kept as iDeviceName; if it is missing, the list
            // falls back to the remembered iDeviceName.
            vector = this.fillDevices(_child.GetDataOfChild("RipNodeName", '/').toString());
            this.setDeviceName(_child.GetDataOfChild("RipNodeName", '/').toString());
        } catch (Exception e) {
            e.printStackTrace();
            vector = this.fillDevices();
        }

        this.iDevices.removeAllItems();

        for(int i = 0; i < vector.size(); ++i) {
            this.iDevices.addItem(vector.elementAt(i).toString());
        }

        String _proofdevice;
        try {
            // A ProoferDevice that is missing or unreadable is treated as None without a message;
            // one not found in the list is also replaced by None, with a warning when a rip node
            // name is known.
            _child = tree.GetChild(_proofid, '/');
            _proofdevice = _child.GetData().toString();
            Enumeration _en = vector.elements();
            boolean _found = false;

            while(_en.hasMoreElements()) {
                try {
                    if (!_en.nextElement().toString().toLowerCase().equals(_proofdevice.toLowerCase())) {
                        continue;
                    }
                    _found = true;
                } catch (Exception ignored) {
                }
                break;
            }

            if (!_found) {
                if (!_proofdevice.toLowerCase().equals("none") && this.iDeviceName != null && !this.iDeviceName.equals("")) {
                    Msg.warning(this, "The selected Image-Downloader device is not valid anymore, selecting \"recombining on rip\"");
                }

                // None here makes the mode logic below choose recombining on the rip.
                _proofdevice = new String("None");
            }
        } catch (Exception e) {
            _proofdevice = new String("None");
        }

        // An empty or none value selects on-rip with the device controls and the downloader option
        // disabled; any other value selects the downloader option with the margin locked.
        if (_proofdevice.toLowerCase().equals("none") || _proofdevice.toLowerCase().equals("")) {
            this.iDevices.setEnabled(false);
            this.iInfoButton.setEnabled(false);
            this.iOnRip.setSelected(true);
            this.iMarginField.setEnabled(true);
            this.iUnits.setEnabled(true);
            this.iOnIDTask.setSelected(false);
            this.iOnIDTask.setEnabled(false);
        } else {
            this.iOnIDTask.setSelected(true);
            this.iOnRip.setSelected(false);
            this.iMarginField.setEnabled(false);
            this.iUnits.setEnabled(false);
            this.iDevices.setEnabled(true);
            this.iInfoButton.setEnabled(true);
            this.iOnIDTask.setEnabled(true);
        }

        // The field is always loaded in millimetres, hence the fixed factor 10000 whatever unit
        // the combo showed before.
        if (this.iOnRip.isSelected()) {
            _child = tree.GetChild("MergeParameters/Margin", '/');
            CFS_TFripPanel.T2GBG_TUInt32(this.iMarginField, _child, 10000);
        } else {
            _child = tree.GetChild("MergeParameters/TempMargin", '/');
            if (_child == null) {
                _child = new BG_TTree();
                _child.SetData(new BG_TUInt32(0L));
                tree.GetChild("MergeParameters").Add("TempMargin", _child);
            }

            CFS_TFripPanel.T2GBG_TUInt32(this.iMarginField, _child, 10000);
        }

        // iCurUnit is set to mm before the combo moves to index 0, so the units listener sees no
        // change and does not convert the value just loaded.
        this.iCurUnit = "mm";
        this.iUnits.setSelectedIndex(0);
        if (_proofdevice != null && !_proofdevice.toLowerCase().equals("none") && !_proofdevice.toLowerCase().equals("")) {
            this.iDevices.setSelectedItem(_proofdevice);
        }

        // The kernel version comes from the config server through iInstName, not from tree.
        CFS_TProxy _configServer = Finder.getConfigServer();
        String _resourcePrefix = new String("Devices/Instances/");
        String _path = _resourcePrefix + this.iInstName + "/Rip/Config/FastRip/KernelVersion";

        String _flexripver;
        try {
            _flexripver = _configServer.Get(_path).toString();
        } catch (BG_EException e) {
            _flexripver = null;
        } catch (Exception e) {
            // Any other failure clears iIs51, locks the panel to on-rip only when no rip node name
            // is known, relayouts and returns.
            this.iIs51 = false;
            if (this.iDeviceName == null || this.iDeviceName.equals("")) {
                this.iDevices.setEnabled(false);
                this.iInfoButton.setEnabled(false);
                this.iOnRip.setSelected(true);
                this.iMarginField.setEnabled(true);
                this.iUnits.setEnabled(true);
                this.iOnIDTask.setSelected(false);
                this.iOnIDTask.setEnabled(false);
            }

            this.layoutonpanel();
            return;
        }

        // With no version the downloader option keeps whatever state the ProoferDevice logic above
        // gave it.
        if (_flexripver == null) {
            this.iIs51 = false;
        } else {
            if (_flexripver.toLowerCase().equals("v051")) {
                this.iIs51 = true;
                this.iDevices.setEnabled(false);
                this.iInfoButton.setEnabled(false);
                this.iOnRip.setSelected(true);
                this.iMarginField.setEnabled(true);
                this.iUnits.setEnabled(true);
                this.iOnIDTask.setSelected(false);
                this.iOnIDTask.setEnabled(false);
            } else {
                this.iIs51 = false;
                this.iOnIDTask.setEnabled(true);
            }

            // Same rule as in update: a none selection leaves the downloader option disabled.
            if (this.iDevices.getSelectedItem().toString().toLowerCase().equals("none")) {
                this.iOnIDTask.setEnabled(false);
            } else {
                this.iOnIDTask.setEnabled(true);
            }
        }

        // Relayout comes last, so the note matches the final iIs51.
        this.layoutonpanel();
    }

    /**
     * Modal dialog listing a downloader device's proof node, name, merge setting and margin, plus
     * gap and minimum fill when it merges. ButtonListener sets the device name, calls update and
     * shows it; a mouse click in it hides it again.
     */
    private class CFS_TFripProofDeviceInfo extends JDialog {
        private String iDeviceName;
        private Hashtable iDevInfo;
        private JLabel iNodeLabel;
        private JLabel iDevLabel;
        private JLabel iMergeLabel;
        private JLabel iMarginLabel;
        private JLabel iGapLabel;
        private JLabel iMinFillLabel;
        private JLabel iNodeLabelInfo;
        private JLabel iDevLabelInfo;
        private JLabel iMergeLabelInfo;
        private JLabel iMarginLabelInfo;
        private JLabel iGapLabelInfo;
        private JLabel iMinFillLabelInfo;
        /**
         * Whether update found a merging algorithm; it decides whether the gap and minimum-fill
         * rows are laid out.
         */
        private boolean merge;
        /**
         * Algorithm name that update and isMerging read as no merging; any other algorithm counts
         * as merging.
         */
        private String iMergealgo;

        public CFS_TFripProofDeviceInfo() {
            this.iMergealgo = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
            this.iDeviceName = null;
            this.iDevInfo = null;
            this.iNodeLabel = new JLabel("Proofer Node: ");
            this.iDevLabel = new JLabel("Proofer Device: ");
            this.iMergeLabel = new JLabel("Merge: ");
            this.iMergeLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iMarginLabel = new JLabel("Margin: ");
            this.iMarginLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iGapLabel = new JLabel("Gap: ");
            this.iGapLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iMinFillLabel = new JLabel("Minimum Fill: ");
            this.iMinFillLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iNodeLabelInfo = new JLabel("");
            this.iDevLabelInfo = new JLabel("");
            this.iMergeLabelInfo = new JLabel("");
            this.iMarginLabelInfo = new JLabel("");
            this.iGapLabelInfo = new JLabel("");
            this.iMinFillLabelInfo = new JLabel("");
            this.merge = false;
            this.layoutonpanel();
            this.setSize(230, 150);
            // Modal, so setVisible(true) in ButtonListener blocks until the click listener hides
            // the dialog.
            this.setModal(true);
            this.addMouseListener(new CFS_TFripProofDevicePanel.CFS_TFripProofDeviceInfo.ClickListener());
        }

        /**
         * Reads the named device's settings at once through fillInfo; the labels stay blank until
         * update copies values into them.
         */
        public CFS_TFripProofDeviceInfo(String deviceName) {
            this.iMergealgo = "com.ralletor.bg.core.server.merger.MRG_TR2FMergeAlgorithm";
            this.iDeviceName = deviceName;
            this.iDevInfo = null;
            this.fillInfo();
            this.iDevLabel = new JLabel("Proofer Device: ");
            this.iMergeLabel = new JLabel("Merge: ");
            this.iMergeLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iMarginLabel = new JLabel("Margin: ");
            this.iMarginLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iGapLabel = new JLabel("Gap: ");
            this.iGapLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iMinFillLabel = new JLabel("Minimum Fill: ");
            this.iMinFillLabel.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iDevLabelInfo = new JLabel("");
            this.iMergeLabelInfo = new JLabel("");
            this.iMarginLabelInfo = new JLabel("");
            this.iGapLabelInfo = new JLabel("");
            this.iMinFillLabelInfo = new JLabel("");
            this.merge = false;
            this.layoutonpanel();
            this.setSize(230, 150);
            this.setModal(true);
            this.addMouseListener(new CFS_TFripProofDevicePanel.CFS_TFripProofDeviceInfo.ClickListener());
        }

        /**
         * Rows 0 to 3 are always shown; rows 4 and 5 appear only when merge is true, which update
         * sets before calling this. removeAll lets repeated calls start from an empty pane.
         */
        private void layoutonpanel() {
            GridBagLayout _gbl = new GridBagLayout();
            JPanel _panel = (JPanel)this.getContentPane();
            _panel.setLayout(_gbl);
            GridBagConstraints _gbc = new GridBagConstraints();
            _panel.removeAll();
            _gbc.gridx = 0;
            _gbc.gridy = 0;
            _gbc.anchor = GridBagConstraints.NORTHWEST;
            _gbc.fill = GridBagConstraints.HORIZONTAL;
            _gbl.setConstraints(this.iNodeLabel, _gbc);
            _panel.add(this.iNodeLabel);
            _gbc.gridx = 1;
            _gbc.fill = GridBagConstraints.HORIZONTAL;
            _gbl.setConstraints(this.iNodeLabelInfo, _gbc);
            _panel.add(this.iNodeLabelInfo);
            _gbc.gridx = 0;
            _gbc.gridy = 1;
            _gbc.anchor = GridBagConstraints.NORTHWEST;
            _gbc.fill = GridBagConstraints.HORIZONTAL;
            _gbl.setConstraints(this.iDevLabel, _gbc);
            _panel.add(this.iDevLabel);
            _gbc.gridx = 1;
            _gbc.fill = GridBagConstraints.HORIZONTAL;
            _gbl.setConstraints(this.iDevLabelInfo, _gbc);
            _panel.add(this.iDevLabelInfo);
            _gbc.gridx = 0;
            _gbc.gridy = 2;
            _gbc.anchor = GridBagConstraints.NORTHWEST;
            _gbc.fill = GridBagConstraints.HORIZONTAL;
            _gbl.setConstraints(this.iMergeLabel, _gbc);
            _panel.add(this.iMergeLabel);
            _gbc.gridx = 1;
            _gbc.fill = GridBagConstraints.HORIZONTAL;
            _gbl.setConstraints(this.iMergeLabelInfo, _gbc);
            _panel.add(this.iMergeLabelInfo);
            _gbc.gridx = 0;
            _gbc.gridy = 3;
            _gbc.fill = GridBagConstraints.HORIZONTAL;
            _gbl.setConstraints(this.iMarginLabel, _gbc);
            _panel.add(this.iMarginLabel);
            _gbc.gridx = 1;
            _gbc.fill = GridBagConstraints.HORIZONTAL;
            _gbl.setConstraints(this.iMarginLabelInfo, _gbc);
            _panel.add(this.iMarginLabelInfo);
            if (this.merge) {
                _gbc.gridx = 0;
                _gbc.gridy = 4;
                _gbc.fill = GridBagConstraints.HORIZONTAL;
                _gbl.setConstraints(this.iGapLabel, _gbc);
                _panel.add(this.iGapLabel);
                _gbc.gridx = 1;
                _gbc.fill = GridBagConstraints.HORIZONTAL;
                _gbl.setConstraints(this.iGapLabelInfo, _gbc);
                _panel.add(this.iGapLabelInfo);
                _gbc.gridx = 0;
                _gbc.gridy = 5;
                _gbc.fill = GridBagConstraints.HORIZONTAL;
                _gbl.setConstraints(this.iMinFillLabel, _gbc);
                _panel.add(this.iMinFillLabel);
                _gbc.gridx = 1;
                _gbc.fill = GridBagConstraints.HORIZONTAL;
                _gbl.setConstraints(this.iMinFillLabelInfo, _gbc);
                _panel.add(this.iMinFillLabelInfo);
            }

        }

        /**
         * After this, clicks no longer hide the dialog.
         */
        public void BGFree() {
            MouseListener[] listeners = this.getMouseListeners();

            for(int i = 0; i < listeners.length; ++i) {
                this.removeMouseListener(listeners[i]);
            }

        }

        /**
         * Reuses the map if one exists. On any read failure iDevInfo becomes null, which update
         * treats as nothing to show; Hashtable rejects null values, so a lookup that yields null
         * also ends in the catch.
         */
        private void fillInfo() {
            if (this.iDevInfo == null) {
                this.iDevInfo = new Hashtable();
            } else {
                this.iDevInfo.clear();
            }

            try {
                CFS_TProxy _configServer = Finder.getConfigServer();
                BG_TTree _mergetree = (BG_TTree)_configServer.Get("Devices/Instances/" + this.iDeviceName + "/MergeParameters");
                this.iDevInfo.put("Margin", _mergetree.GetDataOfChild("Margin", '/'));
                this.iDevInfo.put("Gap", _mergetree.GetDataOfChild("Gap", '/'));
                this.iDevInfo.put("MinFill", _mergetree.GetDataOfChild("MinFill", '/'));
                this.iDevInfo.put("Algorithm", _mergetree.GetDataOfChild("Algorithm", '/'));
                BG_TTree _dltrainfo = (BG_TTree)_configServer.Get("Devices/Instances/" + this.iDeviceName + "/DownLoader/ProofNode");
                this.iDevInfo.put("ProofNodeName", _dltrainfo.GetDataOfChild("ProofNodeName", '/'));
            } catch (Exception e) {
                this.iDevInfo = null;
            }

        }

        /**
         * Refreshes the labels for iDeviceName; if the settings cannot be read it returns early,
         * and the labels keep their previous text.
         */
        public void update() {
            this.fillInfo();
            if (this.iDevInfo == null) {
                return;
            }

            if (this.iDevInfo.get("Algorithm").toString().equals(this.iMergealgo)) {
                this.iMergeLabelInfo.setText("No");
                this.merge = false;
            } else {
                this.iMergeLabelInfo.setText("Yes");
                this.merge = true;
            }

            this.iNodeLabelInfo.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iNodeLabelInfo.setText(this.iDevInfo.get("ProofNodeName").toString());
            this.iDevLabelInfo.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iDevLabelInfo.setText(this.iDeviceName);
            this.iMergeLabelInfo.setHorizontalTextPosition(SwingConstants.LEFT);
            // Stored margin and gap are divided by 10000 in integer arithmetic and shown as whole
            // millimetres: 25000 becomes 2 mm, with the 0.5 mm dropped.
            this.iMarginLabelInfo.setText((new Integer((new Integer(this.iDevInfo.get("Margin").toString())).intValue() / 10000)).toString() + " mm");
            this.iMarginLabelInfo.setHorizontalTextPosition(SwingConstants.LEFT);
            this.iGapLabelInfo.setText((new Integer((new Integer(this.iDevInfo.get("Gap").toString())).intValue() / 10000)).toString() + " mm");
            this.iGapLabelInfo.setHorizontalTextPosition(SwingConstants.LEFT);
            // MinFill is shown unscaled, with a percent sign.
            this.iMinFillLabelInfo.setText(this.iDevInfo.get("MinFill").toString() + " %");
            this.iMinFillLabelInfo.setHorizontalTextPosition(SwingConstants.LEFT);
            this.layoutonpanel();
            // Keeps the dialog at least 200 by 150 and otherwise adds 10 pixels of slack: a
            // preferred 180 by 120 gives 200 by 150, 250 by 120 gives 260 by 150, and 250 by 170
            // gives 260 by 180.
            Dimension _pref = this.getPreferredSize();
            if (_pref.height < 150 && (double)_pref.width < 200.0D) {
                this.setSize(new Dimension(200, 150));
            } else if (_pref.height < 150) {
                this.setSize(new Dimension(_pref.width + 10, 150));
            } else if (_pref.width < 200) {
                this.setSize(new Dimension(200, _pref.height + 10));
            } else {
                this.setSize(new Dimension(_pref.width + 10, _pref.height + 10));
            }

        }

        public void setDeviceName(String deviceName) {
            this.iDeviceName = deviceName;
        }

        /**
         * Reads iDevInfo directly, so it needs a prior successful fillInfo.
         */
        public boolean isMerging() {
            return this.iDevInfo.get("Algorithm").toString().equals(this.iMergealgo) ? false : true;
        }

        /**
         * Any click in the dialog hides it; the other mouse events are ignored.
         */
        class ClickListener implements MouseListener {
            @Override
            public void mouseClicked(MouseEvent event) {
                CFS_TFripProofDeviceInfo.this.setVisible(false);
            }

            @Override
            public void mouseEntered(MouseEvent event) {
            }

            @Override
            public void mouseReleased(MouseEvent event) {
            }

            @Override
            public void mousePressed(MouseEvent event) {
            }

            @Override
            public void mouseExited(MouseEvent event) {
            }
        }
    }

    /**
     * Converts the margin field's value when the unit combo changes, using 25.4 mm and 1000 mil
     * per inch, then records the new unit in iCurUnit; reselecting the current unit does nothing.
     * Examples: 10 mil to mm gives 0.254, 2 inch to mm gives 50.8, 1 mm to mil gives about 39.37,
     * 3 inch to mil gives 3000, and 5 mil to inch gives 0.005.
     */
    private class UnitsListener implements ActionListener {
        private UnitsListener() {
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            String _selecteditem = new String(CFS_TFripProofDevicePanel.this.iUnits.getSelectedItem().toString());
            BG_TNumericTextField _marginfield = CFS_TFripProofDevicePanel.this.iMarginField;
            // iCurUnit must be non-null here; Tree2GUI sets it.
            if (_selecteditem.equals("mm") && !CFS_TFripProofDevicePanel.this.iCurUnit.equals(_selecteditem)) {
                if (CFS_TFripProofDevicePanel.this.iCurUnit.equals("mil")) {
                    _marginfield.setValue(((Number)_marginfield.getValue()).doubleValue() * 25.4D / 1000.0D);
                } else if (CFS_TFripProofDevicePanel.this.iCurUnit.equals("inch")) {
                    _marginfield.setValue(((Number)_marginfield.getValue()).floatValue() * 25.4D);
                }

                CFS_TFripProofDevicePanel.this.iCurUnit = "mm";
            } else if (_selecteditem.equals("mil") && !CFS_TFripProofDevicePanel.this.iCurUnit.equals(_selecteditem)) {
                if (CFS_TFripProofDevicePanel.this.iCurUnit.equals("mm")) {
                    _marginfield.setValue(((Number)_marginfield.getValue()).floatValue() * 1000.0D / 25.4D);
                } else if (CFS_TFripProofDevicePanel.this.iCurUnit.equals("inch")) {
                    _marginfield.setValue(((Number)_marginfield.getValue()).floatValue() * 1000.0D);
                }

                CFS_TFripProofDevicePanel.this.iCurUnit = "mil";
            } else if (_selecteditem.equals("inch") && !CFS_TFripProofDevicePanel.this.iCurUnit.equals(_selecteditem)) {
                if (CFS_TFripProofDevicePanel.this.iCurUnit.equals("mm")) {
                    _marginfield.setValue(((Number)_marginfield.getValue()).floatValue() / 25.4D);
                } else if (CFS_TFripProofDevicePanel.this.iCurUnit.equals("mil")) {
                    _marginfield.setValue(((Number)_marginfield.getValue()).floatValue() / 1000.0D);
                }

                CFS_TFripProofDevicePanel.this.iCurUnit = "inch";
            }

        }
    }

    /**
     * Switches which controls are live when a radio button is clicked: the on-rip choice enables
     * margin and units and disables the device list and info button, and the downloader choice
     * does the reverse.
     */
    private class RadioListener implements ActionListener {
        private RadioListener() {
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (CFS_TFripProofDevicePanel.this.iOnRip.isSelected()) {
                CFS_TFripProofDevicePanel.this.iDevices.setEnabled(false);
                CFS_TFripProofDevicePanel.this.iInfoButton.setEnabled(false);
                CFS_TFripProofDevicePanel.this.iMarginField.setEnabled(true);
                CFS_TFripProofDevicePanel.this.iUnits.setEnabled(true);
                // After on-rip is picked, the downloader option stays clickable only for a non-5.1
                // rip whose list holds a real device.
                if (CFS_TFripProofDevicePanel.this.iIs51) {
                    CFS_TFripProofDevicePanel.this.iOnIDTask.setEnabled(false);
                } else if (CFS_TFripProofDevicePanel.this.iDevices.getItemAt(0).toString().equals("none")) {
                    CFS_TFripProofDevicePanel.this.iOnIDTask.setEnabled(false);
                } else {
                    CFS_TFripProofDevicePanel.this.iOnIDTask.setEnabled(true);
                }
            } else {
                CFS_TFripProofDevicePanel.this.iDevices.setEnabled(true);
                CFS_TFripProofDevicePanel.this.iInfoButton.setEnabled(true);
                CFS_TFripProofDevicePanel.this.iMarginField.setEnabled(false);
                CFS_TFripProofDevicePanel.this.iUnits.setEnabled(false);
            }

        }
    }

    private class ComboListener implements ActionListener {
        private ComboListener() {
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The item-count check keeps it from reading a selection while the list is empty; none
            // is skipped, so iIDInst keeps the last real device.
            if (CFS_TFripProofDevicePanel.this.iDevices.getItemCount() > 0 && !CFS_TFripProofDevicePanel.this.iDevices.getSelectedItem().toString().toLowerCase().equals("none")) {
                CFS_TFripProofDevicePanel.this.iIDInst = CFS_TFripProofDevicePanel.this.iDevices.getSelectedItem().toString();
            }

        }
    }

    private class ButtonListener implements ActionListener {
        private ButtonListener() {
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Shows details for iIDInst, the last real device picked, which is not necessarily the
            // entry the combo shows now.
            CFS_TFripProofDevicePanel.this.iDeviceInfo.setDeviceName(CFS_TFripProofDevicePanel.this.iIDInst);
            CFS_TFripProofDevicePanel.this.iDeviceInfo.update();
            // Blocks here while the modal dialog is open.
            CFS_TFripProofDevicePanel.this.iDeviceInfo.setVisible(true);
        }
    }
}
