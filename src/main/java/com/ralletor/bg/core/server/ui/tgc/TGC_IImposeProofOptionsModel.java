/*
 * Options model in which impose-proof options are read and written by name as untyped objects.
 */
package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.ui.tgf.TGF_IOptions;

public interface TGC_IImposeProofOptionsModel extends TGF_IOptions {
        public Object getImposeProofOption(String aName);
        public Object setImposeProofOption(String aName, Object aValue);
}
