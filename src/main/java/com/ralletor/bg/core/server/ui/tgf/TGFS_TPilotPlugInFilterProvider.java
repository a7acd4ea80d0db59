/*
 * Supplies the file filter templates for type, name, size, date and viewable, built once and
 * cached. The type choices merge the file server's supported types with a configured list of extra
 * types. They are sorted case-insensitively, headed by an ANY entry and shown under localized
 * captions.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_TChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class TGFS_TPilotPlugInFilterProvider
        extends PL_TDefaultFilterProvider
{
    /**
     * Null until the first call to getTemplates; after that it holds the cached templates.
     */
    private BG_TTemplate[] mTemplates;

    public TGFS_TPilotPlugInFilterProvider()
    {
        super("files");
    }


    public BG_TTemplate[] getTemplates()
    {
        if (mTemplates == null)
        {
            final ArrayList templates = new ArrayList();

            // Three-way choice for viewable: ANY maps to null, YES to true and NO to false.
            final BG_TChoiceRuleRenderer viewableRenderer =
                    new BG_TChoiceRuleRenderer(new Object[]{null, Boolean.TRUE, Boolean.FALSE},
                            new String[]{Loc.translate("fileselector.operator.ANY"),
                                    Loc.translate("fileselector.operator.YES"),
                                    Loc.translate("fileselector.operator.NO")});

            templates.add(new BG_TTemplate("Type", Loc.translate("fileselector.attribute.TYPE"), "",
                    BG_TChoiceRule.class, createFileTypeRenderer()));
            templates.add(new BG_TTemplate("Name", Loc.translate("fileselector.attribute.NAME"), "",
                    BG_TStringRule.class));
            // File size is compared in kilobytes.
            templates.add(new BG_TTemplate("Size", Loc.translate("fileselector.attribute.SIZE"), "",
                    BG_TMeasureRule.class,
                    new BG_TMeasureRuleRenderer(Unit.getKilobyteUnit())));
            templates.add(new BG_TTemplate("Date", Loc.translate("fileselector.attribute.DATE"), "",
                    BG_TDateRule.class));
            templates.add(new BG_TTemplate("Viewable", Loc.translate("fileselector.attribute.VIEWABLE"), "",
                    BG_TChoiceRule.class, viewableRenderer));

            final BG_TTemplate[] array = new BG_TTemplate[templates.size()];
            templates.toArray(array);
            mTemplates = array;
        }
        return mTemplates;
    }


    /**
     * Each lookup failure is handled separately. If the file server lookup fails, the configured
     * types can still fill the list, and the reverse also holds.
     */
    private BG_TChoiceRuleRenderer createFileTypeRenderer()
    {
        final ArrayList types = new ArrayList();

        try
        {
            final Enumeration supportedTypes =
                    getFrameContext().GetProxyProvider().GetFileServerProxy().SupportedFileTypes().elements();
            while (supportedTypes.hasMoreElements())
            {
                types.add((String) supportedTypes.nextElement());
            }
        }
        catch (CFS_TProxy.CFS_EIllegalPath e)
        {
            // do nothing
        }
        catch (final Throwable throwable)
        {
            throwable.printStackTrace();
        }

        // Config key for the extra file types appended after the supported types.
        final String cfsprivFileTypesKey = "Resources/FileSelector/PrivFileTypes";

        try
        {
            // Any failure here, including a missing or wrongly typed entry, only prints the key
            // and keeps the types gathered so far.
            final BG_TList privFileTypes =
                    (BG_TList) getFrameContext().GetProxyProvider().GetConfigServerProxy().Get(cfsprivFileTypesKey);
            final Enumeration item = privFileTypes.elements();
            while (item.hasMoreElements())
            {
                final String fileType = (String) item.nextElement();
                types.add(fileType);
            }
        }
        catch (final Throwable throwable)
        {
            System.out.println("Problem fetching CFS key " + cfsprivFileTypesKey);
        }

        // Sorted before the null placeholder is added, because the case-insensitive comparator
        // cannot take a null.
        Collections.sort(types, String.CASE_INSENSITIVE_ORDER);
        types.add(0, null);

        final Object[] values = new Object[types.size()];
        types.toArray(values);

        // Captions start as a copy of the type names, so each index lines up with the entry in
        // values.
        final String[] captions = new String[types.size()];
        types.toArray(captions);
        // Index 0 is the null placeholder, so its caption is the localized ANY label.
        captions[0] = Loc.translate("fileselector.operator.ANY");
        for (int i = 1; i < captions.length; i++)
        {
            // The other captions are localized by prefixing the type name; for example, type X is
            // looked up as filetype.X.
            captions[i] = Loc.translate("filetype." + captions[i]);
        }

        return new BG_TChoiceRuleRenderer(values, captions);
    }

}
