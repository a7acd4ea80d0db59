package com.ralletor.bg.core.server.ui.filter.filterfactory;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_TMeasureRule;

/**
 * The default {@code BG_TMeasureRule} converter
 */
public class FF_TMeasureRuleConverter implements FF_IRuleConverter
{
	
	/** Unit to be used to convert for example 1 meter to 39.37 inches */ 
	private Unit mUnit;

	/**
	 * Constructs a new instance of FF_TMeasureRuleConverter using the specified unit.
	 * @param unit The unit the measures are converted to before the filter is created.
	 */
	public FF_TMeasureRuleConverter( Unit unit )
	{
		super();
		mUnit = unit;
	}

	@Override
	public Object createFilter(String localTable, String columnName, BG_IRule rule)
	{
		BG_TMeasureRule dateRule = (BG_TMeasureRule)rule;
		Measure measureStart = dateRule.getMeasure();
		if ( measureStart == null) return null;
		
		// A measure that cannot be converted to mUnit gives no filter rather than an error.
		if ( measureStart.canConvert( mUnit ))
		{
			measureStart = measureStart.convert( mUnit );
		}
		else return null;
		
		
		DB_TFilter dbFilter = null;
		switch( dateRule.getOperator() )
		{
			case EQUALS:
			{
				// The cast throws ClassCastException unless the converted value is a Double.
				dbFilter =  new DB_TFilter(columnName, " = ", (Double)measureStart.getValue());
				break;
			}
			case LESS_THAN:
			{
				dbFilter = new DB_TFilter(columnName, " < ", (Double)measureStart.getValue());
				break;
			}
			case GREATER_THAN:
			{
				dbFilter = new DB_TFilter(columnName, " > ", (Double)measureStart.getValue());
				break;
			}
			case BETWEEN:
			{
				Measure measureEnd = dateRule.getEndMeasure();
				if ( measureEnd == null)
					return null;
				else if ( measureEnd.canConvert( mUnit ))
					measureEnd = measureEnd.convert( mUnit );
				else return null;

				// BETWEEN passes both bounds as a two-element array under "BI", start first. A
				// missing or unconvertible end drops the whole rule.
				Object[] intervalValue = { measureStart.getValue(), measureEnd.getValue()};
				dbFilter = new DB_TFilter( columnName, "BI", intervalValue );
				break;
			}
		}
		dbFilter.SetTableName(localTable);
		return dbFilter;
	}

}
