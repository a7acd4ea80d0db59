/*
 * Converts a string rule on one attribute into an Elasticsearch clause built from wildcard and
 * term queries. CONTAINS, BEGINS_WITH, ENDS_WITH and IS escape the search text and shape it into a
 * pattern with getWildcardValue, matched against the field chosen by getNormalizedField. EMPTY
 * tests for a missing field or an empty value. A rule of another type, an empty search string, or
 * an unhandled operator yields null, which the builder treats as no clause.
 */
package com.ralletor.bg.core.server.filter.es;

import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class ES_TStringRuleConverter implements ES_IRuleConverter
{
  @Override
  public JsonObject createQueryClause(String attribute, BG_IRule rule)
  {
    // Returns null rather than throwing, so a converter registered for a different rule type
    // contributes nothing.
    if( !(rule instanceof BG_TStringRule) )
      return null;
    else
    {
      BG_TStringRule stringRule = (BG_TStringRule)rule;
      switch (stringRule.getOperator())
      {
        case CONTAINS:
          {            
            // An empty search string imposes no condition, so no clause is produced.
            if (stringRule.getString().isEmpty())
              return null;
            
            ArrayList<ArrayList<String>> stringGroups = BG_TStringRule.split2(stringRule.getString());
            if (stringGroups.isEmpty())
              return null;
            
            JsonArrayBuilder stringGroupsBuilder = Json.createArrayBuilder();
            for (ArrayList<String> stringGroup : stringGroups)
            {
              // Several strings in one group go into bool.must, so each of them has to occur. A
              // single string stays a bare wildcard, and a group with no strings adds nothing.
              if (stringGroup.size() > 1)
              {
                JsonArrayBuilder orFilterBuilder = Json.createArrayBuilder();
                for (String s : stringGroup)
                  orFilterBuilder.add(Json.createObjectBuilder()
                  .add("wildcard", Json.createObjectBuilder()
                      .add(getWildcardField(attribute), getWildcardValue(s, stringRule.getOperator()))));
                
                stringGroupsBuilder.add(Json.createObjectBuilder()
                    .add("bool", Json.createObjectBuilder().add("must", orFilterBuilder)));
              }
              else if (stringGroup.size() == 1)
                stringGroupsBuilder.add(Json.createObjectBuilder()
                  .add("wildcard", Json.createObjectBuilder()
                      .add(getWildcardField(attribute), getWildcardValue(stringGroup.get(0), stringRule.getOperator()))));
            }
            
            // Example: groups [[a,b],[c]] give bool.should over (bool.must of *a* and *b*) and
            // *c*. With a single group, its clause is returned without the should wrapper.
            if (stringGroups.size() > 1)
            {
              JsonObjectBuilder topLevelBoolBuilder = Json.createObjectBuilder();
              topLevelBoolBuilder.add("should", stringGroupsBuilder);
              return Json.createObjectBuilder().add("bool", topLevelBoolBuilder).build();
            }
            else
              return stringGroupsBuilder.build().getJsonObject(0);
          }
          
        case BEGINS_WITH:
        case ENDS_WITH:
        case IS:
          {
            if (stringRule.getString().isEmpty())
              return null;
            
            // Here split yields a flat list, and its strings are alternatives joined with
            // bool.should.
            ArrayList<String> strings = BG_TStringRule.split(stringRule.getString());
            if (strings.isEmpty())
              return null;
            
            if (strings.size() > 1)
            {
              JsonArrayBuilder orFilterBuilder = Json.createArrayBuilder();
              for (String s : strings)
                orFilterBuilder.add(Json.createObjectBuilder()
                    .add("wildcard", Json.createObjectBuilder()
                        .add(getWildcardField(attribute), getWildcardValue(s, stringRule.getOperator()))));
              
              JsonObjectBuilder boolBuilder = Json.createObjectBuilder();
              boolBuilder.add("should", orFilterBuilder);
              return Json.createObjectBuilder().add("bool", boolBuilder).build();
            }
            else if (strings.size() == 1)
              return Json.createObjectBuilder()
                  .add("wildcard", Json.createObjectBuilder()
                      .add(getWildcardField(attribute), getWildcardValue(strings.get(0), stringRule.getOperator()))).build();
          }
          
        case EMPTY:
          {
            // matches a missing field or an empty string value
            JsonObjectBuilder notExistsBuilder = Json.createObjectBuilder()
                .add("bool", Json.createObjectBuilder()
                    .add("must_not", Json.createObjectBuilder()
                        .add("exists", Json.createObjectBuilder()
                            .add("field", getNormalizedField(attribute)))));
            
            // Uses the normalized field, the same one the wildcard queries target.
            JsonObjectBuilder equalsEmptyStringBuilder = Json.createObjectBuilder()
                .add("term", Json.createObjectBuilder()
                    .add(getNormalizedField(attribute), ""));
            
            JsonArrayBuilder orFilterBuilder = Json.createArrayBuilder()
                .add(notExistsBuilder)
                .add(equalsEmptyStringBuilder);
            
            JsonObjectBuilder boolBuilder = Json.createObjectBuilder();
            boolBuilder.add("should", orFilterBuilder);
            return Json.createObjectBuilder().add("bool", boolBuilder).build();
          }
        
        default:
          return null;
      }
    }
  }

  private static String getNormalizedField(String attribute)
  {
    if (attribute.contains("@"))
      return attribute + ".norm";
    else
      return attribute;
  }

  private static String getAnalyzedValue(String value)
  {
    // Passes the value through unchanged before getWildcardValue escapes it.
    return value;
  }
  
  private static String getWildcardField(String attribute)
  {
    return getNormalizedField(attribute);
  }
  
  private static String getWildcardValue(String value, BG_TStringRule.Operator operator)
  {
    String s = getAnalyzedValue(value);
    
    // let's escape wildcard reserved characters
    s = s.replace("*", "\\*");
    s = s.replace("?", "\\?");
    
    // Example: "a*b" becomes a\*b* with BEGINS_WITH and *a\*b* with CONTAINS. IS and any other
    // operator get no added wildcard, which gives an exact pattern.
    switch (operator)
    {
      case CONTAINS:
        return "*" + s + "*";
      case BEGINS_WITH:
        return s + "*";
      case ENDS_WITH:
        return "*" + s;
      default:
        return s;
    }
  }
}
