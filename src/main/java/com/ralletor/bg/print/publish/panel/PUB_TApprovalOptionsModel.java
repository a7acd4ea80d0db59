/*
 * Options model that never permits a launch: OKToLaunch adds the "pub" localization database and
 * then always throws a launch exception with the translated cannot-be-relaunched message.
 */
package com.ralletor.bg.print.publish.panel;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.tgf.TGFS_ELaunchException;
import com.ralletor.bg.core.server.ui.tgf.TGF_TDefaultOptionsModel;

public class PUB_TApprovalOptionsModel extends TGF_TDefaultOptionsModel {
    public boolean OKToLaunch() throws TGFS_ELaunchException {
        Loc.addDatabase("pub");

        throw new TGFS_ELaunchException(Loc.translate("pub.error.TaskCannotBeRelauched"));
    }
}
