/*
 * Supplies a string-rule renderer whose choices are ink book names, read from the "GUINames" entry
 * of the book list returned by Finder.getCMSServer(). The nested provider fetches those names on
 * the first getStrings call and caches the array, so later calls reuse it without contacting the
 * server again.
 */
package com.ralletor.bg.core.server.ui.tgc.predicate;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;

import java.util.Vector;

public class TGC_TInkBookRuleRenderer extends BG_TStringRuleRenderer {
    public TGC_TInkBookRuleRenderer() {
        super(new InkBookStringProvider());
    }

    private static class InkBookStringProvider extends BG_TDefaultStringProvider {
        private String[] mInkBooks;

        public InkBookStringProvider() {
            super(Loc.translate("tgc.label.selectinkbooks"), Loc.translate("tgc.column.inkbook"), null);
        }

        @Override
        public String[] getStrings() {
            // A failed fetch caches an empty array, so this provider never queries the server
            // again and keeps offering no choices.
            if (mInkBooks == null) {
                Vector book = new Vector();
                try {
                    book.addAll((Vector) Finder.getCMSServer().GetListOfBooksEx().get("GUINames"));
                } catch (Exception e) {
                    e.printStackTrace();
                    book = new Vector();
                }
                mInkBooks = new String[book.size()];
                book.toArray(mInkBooks);
            }
            return mInkBooks;
        }
    }
}
