/*
 * Describes how order materials can be filtered. getTemplates lists the filterable columns, each
 * with its localized label and the rule type that edits it. getQueryBuilder makes an SQL builder
 * on the order-material table, with measure converters for thickness and weight. Both methods use
 * millimeters for thickness and grams for weight, the units the edit dialog saves. This keeps a
 * measure rule shown to the user in the same unit the SQL is built in. Each call returns new
 * objects.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.ordermaterial;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TStringRule;
import com.dorviza.server.ordermaterial.clt.OMAT_IIF;

import java.util.ArrayList;
import java.util.List;

public class OMAT_TFilter {

	public static List<BG_TTemplate> getTemplates() {
		List<BG_TTemplate> templates = new ArrayList<>();

		// The template key is the column enum's toString, the same key getQueryBuilder uses to
		// attach converters, so the two must match.
		templates.add(new BG_TTemplate(OMAT_IIF.OrderMaterialCol.Name.toString(), Loc.translate("ordermaterial.attribute.name"), "", BG_TStringRule.class));

		templates.add(new BG_TTemplate(OMAT_IIF.OrderMaterialCol.Created.toString(), Loc.translate("ordermaterial.attribute.created"), "", BG_TDateRule.class));
		templates.add(new BG_TTemplate(OMAT_IIF.OrderMaterialCol.Modified.toString(), Loc.translate("ordermaterial.attribute.modified"), "", BG_TDateRule.class));

		templates.add(new BG_TTemplate(OMAT_IIF.OrderMaterialCol.Description.toString(), Loc.translate("ordermaterial.attribute.description"), "", BG_TStringRule.class));

		// Thickness and weight use measure rules, rendered in millimeters and grams to match their
		// converters below.
		templates.add(new BG_TTemplate(OMAT_IIF.OrderMaterialCol.Thickness.toString(), Loc.translate("ordermaterial.attribute.thickness"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getMillimeterUnit())));
		templates.add(new BG_TTemplate(OMAT_IIF.OrderMaterialCol.Weight.toString(), Loc.translate("ordermaterial.attribute.weight"), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer(Unit.getGramUnit())));

		return templates;
	}

	public static SQL_TQueryBuilder getQueryBuilder() {
		SQL_TQueryBuilder queryBuilder = new SQL_TQueryBuilder(OMAT_IIF.TableName.OrderMaterialTableName.toString());

		// Only thickness and weight get converters here. The string and date columns get none from
		// this method.
		queryBuilder.setConverter(OMAT_IIF.OrderMaterialCol.Thickness.toString(), new SQL_TMeasureRuleConverter(Unit.getMillimeterUnit()));
		queryBuilder.setConverter(OMAT_IIF.OrderMaterialCol.Weight.toString(), new SQL_TMeasureRuleConverter(Unit.getGramUnit()));

		return queryBuilder;
	}
}
