/*
 * Labels a publishable with its display name, or with its option name when the display name is
 * null; an empty display name is kept.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.ui.general.BG_IFormatter;

class TGFS_TPublishableNameFormatter implements BG_IFormatter<TGFS_IPublishable>{

    @Override
    public String getString(TGFS_IPublishable aPublishable) {
        String text = aPublishable.getDisplayName();
        if(text == null) {
            text = aPublishable.getOptionName();
        }
        return text;
    }

}
