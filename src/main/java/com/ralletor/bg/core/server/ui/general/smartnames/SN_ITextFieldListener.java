package com.ralletor.bg.core.server.ui.general.smartnames;

/**
 * Told by SN_TTextField when its text is committed (commitEdit), e.g. when the field loses the
 * focus after an edit or a smart name was inserted.
 */
public interface SN_ITextFieldListener
{
    public void Change();
}
