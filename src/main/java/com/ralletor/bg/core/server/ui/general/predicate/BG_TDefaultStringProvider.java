/*
 * Returns, unchanged, the message, attribute name and string array given to its constructor. It
 * loads the text-field button icon by name on each getIcon call.
 */
package com.ralletor.bg.core.server.ui.general.predicate;

import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import javax.swing.Icon;

public class BG_TDefaultStringProvider implements BG_IStringProvider {
    private String mMessage;
    private String mAttributeName;
    private String[] mStrings;

    public BG_TDefaultStringProvider(String message, String attributeName,
            String[] strings) {
        super();

        mMessage = message;
        mAttributeName = attributeName;
        mStrings = strings;
    }

    @Override
    public Icon getIcon() {
        return BG_TImageIcon.LoadImageFor("stringbrowser_textfield_button");
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public String getAttributeName() {
        return mAttributeName;
    }

    @Override
    public String[] getStrings() {
        // The stored array itself is returned, so the caller and this provider share the same
        // elements.
        return mStrings;
    }

}
