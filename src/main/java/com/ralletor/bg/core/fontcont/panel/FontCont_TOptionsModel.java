/*
 * Options model with no members of its own; all behavior comes from TGF_TDefaultOptionsModel.
 */
package com.ralletor.bg.core.fontcont.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class FontCont_TOptionsModel extends TGF_TDefaultOptionsModel {
}
