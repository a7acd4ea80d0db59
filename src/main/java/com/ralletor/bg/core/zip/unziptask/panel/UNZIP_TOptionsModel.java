/*
 * Options model used by the unzip options panel; always reports output-directory-only mode.
 */
package com.ralletor.bg.core.zip.unziptask.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

class UNZIP_TOptionsModel extends TGF_TDefaultOptionsModel {
    public boolean IsOutputDirOnly() {
        return true;
    }
}
