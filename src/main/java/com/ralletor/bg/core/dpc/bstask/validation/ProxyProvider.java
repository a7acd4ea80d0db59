/*
 * Supplies a CMS_TProxy on demand; obtaining it may throw any exception.
 */
package com.ralletor.bg.core.dpc.bstask.validation;

import com.ralletor.bg.core.color.cms.javaproxy.CMS_TProxy;

public interface ProxyProvider {
    CMS_TProxy getCMSProxy() throws Exception;
}
