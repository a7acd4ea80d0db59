/*
 * Supplies the tags field with all known smart-name tags, read from the proxy on each call and
 * returned sorted.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.ralletor.bg.core.server.ui.general.BG_TTagsField;

import java.util.Arrays;
import java.util.Set;

/**
 * Class for providing a list of unique tags for smart names.
 */
public class PL_TSNTagsProvider implements BG_TTagsField.TagsProvider {

    private PL_TSNProxy mSNProxy;

    public PL_TSNTagsProvider(PL_TSNProxy proxy) {
        mSNProxy = proxy;
    }

    @Override
    public String[] getTags() {
        Set<String> s = mSNProxy.getTags();
        String[] strs = new String[s.size()];
        s.toArray(strs);
        // Sorting uses the natural String order, so it is case-sensitive.
        Arrays.sort(strs);
        return strs;
    }
}
