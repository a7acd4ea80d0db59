/*
 * Shows an existing TIFF device in a modal dialog and returns the edited device. mDevice starts as
 * the device passed in; yes replaces it with the device built by the panel and sent to the proxy,
 * and cancel sets it to null. edit returns whatever mDevice holds once the modal dialog closes.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.tiff;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.fileserver.FS_TProxy;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.general.BG_TOptionDialog;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.awt.Dimension;
import java.awt.Window;

public class D_TTIFFInfoDialog extends BG_TOptionDialog {
    private D_TTIFFDeviceSettingsPanel mTIFFDeviceSettingsPanel;
    private DEV_TProxy mDeviceProxy;
    private DEV_TDevice mDevice;

    public static DEV_TDevice edit(Window parent, DEV_TDevice device,
                                   DEV_TProxy deviceProxy, FS_TProxy fsProxy, CFS_TProxy cfsProxy) {
        D_TTIFFInfoDialog dialog = new D_TTIFFInfoDialog(parent, device, deviceProxy,
                fsProxy, cfsProxy);
        dialog.pack();
        dialog.setLocationRelativeTo(null);
        // The dialog is modal, so this call blocks until it closes, and getDevice then sees the
        // result of yes or cancel.
        dialog.setVisible(true);
        return dialog.getDevice();
    }

    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.width += 30;
        return d;
    }

    /**
     * If building or updating the device throws, an error is shown and super.yes is skipped, so
     * the dialog stays open for another try.
     */
    public void yes() {
        try {
            this.mDevice = this.mTIFFDeviceSettingsPanel.createDevice();
            this.mDeviceProxy.updateDevice(this.mDevice);
        } catch (Exception e) {
            e.printStackTrace();
            Msg.exerr(this,
                    Loc.translate("device.message.UPDATING_DEVICE_INFO_FAILED"),
                    e.getLocalizedMessage(), e);
            return;
        }
        super.yes();
    }

    public void cancel() {
        this.mDevice = null;
        super.cancel();
    }

    private DEV_TDevice getDevice() {
        return this.mDevice;
    }

    private D_TTIFFInfoDialog(Window parent, DEV_TDevice device,
                              DEV_TProxy deviceProxy, FS_TProxy fsProxy, CFS_TProxy cfsProxy) {
        super(parent);
        setModal(true);

        this.mDevice = device;
        this.mDeviceProxy = deviceProxy;

        setTitle(Loc.translate("device.title.DEVICE_INFO",
                this.mDevice.getName()));
        // Passing false opens the panel in edit mode; it also receives the OK button.
        this.mTIFFDeviceSettingsPanel = new D_TTIFFDeviceSettingsPanel(
                this.mDevice, deviceProxy, cfsProxy, fsProxy, getYesButton(),
                false);
        setContent(this.mTIFFDeviceSettingsPanel);
        getYesButton().setVisible(true);
        getCancelButton().setVisible(true);
    }
}
