/*
 * Supplies filter templates for device lists, with one text rule on Name and one on Category. The
 * Category rule is rendered with a picker that lists three translated category names under
 * translated table and column titles.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.predicate.BG_IStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDefaultStringProvider;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TStringRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.ralletor.bg.core.server.ui.pilot2.filters.PL_TDefaultFilterProvider;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;

public class D_TFilterProvider extends PL_TDefaultFilterProvider {

	private BG_TTemplate[] iTemplates;

	public D_TFilterProvider() {
		super("devices");
	}

	public BG_TTemplate[] getTemplates() {
		// The templates are built once and cached, and later calls return the same array.
		if (iTemplates == null) {
			ArrayList l = new ArrayList();
			l.add(new BG_TTemplate("Name", Loc.translate("devices.attribute.NAME"), "", BG_TStringRule.class));
			l.add(new BG_TTemplate("Category", Loc.translate("devices.attribute.CATEGORY"), "", BG_TStringRule.class,
					new BG_TStringRuleRenderer(createDeviceCategoryStringProvider())));
			iTemplates = new BG_TTemplate[l.size()];
			l.toArray(iTemplates);
		}
		return iTemplates;
	}

	private static BG_IStringProvider createDeviceCategoryStringProvider() {
        String tableName = Loc.translate("devices.label.SELECT_ONE_ORE_MORE_CATEGORIES");
        String columnName = Loc.translate("devices.column.CATEGORY");
		// The picker offers translated names in this fixed order.
		String[] values = { Loc.translate("devices.category.CDI"), Loc.translate("devices.category.TAB"),Loc.translate("devices.category.HPIDP") };
		return new BG_TDefaultStringProvider(tableName, columnName, values);
	}

}
