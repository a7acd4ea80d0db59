/*
 * Describes one workflow output for display: a single URL, a URL built from a base and a relative
 * part, a file pattern with its match count, or no files. Each setter fixes the count. The URL
 * setters clear the display name, and getName then derives it lazily from the last path segment;
 * setPattern and setEmpty store a localized name directly.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.wf.editor2.model.WFE_TOutput;

public class TGFS_TSWFTOutput extends WFE_TOutput {
    private String mName = "";
	private int mCount = 0;
    private String mURL;
    private String mBaseURL;
    private String mRelativeURL;

	/**
	 * A name of null means a URL setter ran since the name was last computed. The result is cached
	 * in mName.
	 */
	public String getName() {
		if (mName != null) {
			return mName;			
		}
		
		if (mURL != null) {
			int index = mURL.lastIndexOf("/");
			// Index must be above 0, so "a/b/c.txt" gives "c.txt" but "/c.txt" keeps the leading
			// slash.
			if (index > 0) {
				mName = mURL.substring(index+1);
			} else {
				mName = mURL;
			}
			
			return mName;
		} else if (mBaseURL != null && mRelativeURL != null) {
			int index = mRelativeURL.lastIndexOf("/");
			if (index > 0) {
				mName = mRelativeURL.substring(index+1);
			} else {
				mName = mRelativeURL;
			}
			
			return mName;

		}
		
		return mName;
	}
	
	public int getCount() {
		return mCount;
	}

    public void setURL(String URL) {
      mURL = URL;
      mCount = 1;
      mName = null;
    }

    public void setURL(String baseURL, String relativeURL) {
    	mBaseURL = baseURL;
    	mRelativeURL = relativeURL;
    	mCount = 1;
        mName = null;
    }

	/**
	 * A count of 1 selects the singular message key and any other count selects the plural one.
	 * Both are given the count and the pattern.
	 */
	public void setPattern(String pattern, int count) {
		if (count == 1) {
			mName = Loc.translate("tgf.output.filematching", count, pattern);
		} else {
			mName = Loc.translate("tgf.output.filesmatching",count,pattern);
		}
		
		mCount = count;
	}

	public void setEmpty() {
		mName = Loc.translate("tgf.output.nofiles");
		mCount = 0;
	}
	
	/**
	 * A single URL takes precedence; otherwise base and relative parts are joined with one slash,
	 * and null is returned when neither form is set.
	 */
	public String getURL() {
		if (mURL != null) {
			return mURL;
		}

		if (mBaseURL != null && mRelativeURL != null) {
			return mBaseURL + "/" + mRelativeURL;
		}

		return mURL;
	}
}
