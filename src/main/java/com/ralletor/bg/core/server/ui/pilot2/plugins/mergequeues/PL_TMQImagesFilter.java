/*
 * Defines how merge-queue image entries are filtered: one template per filterable column for the
 * filter editor, an in-memory evaluator, and two converters that turn rules into database filters.
 * Column indices passed to PL_TProxy.MQImgsColumnName link these parts. The state column (13) has
 * no single stored value, so StateRuleEvaluator and StateConverter both derive it from three flags
 * with the same precedence: rejected, then forced out, then on hold, else waiting. Resolution (23)
 * uses pixels per inch and width and height (32, 31) use millimetres, and the templates,
 * ImageDictionary and both converters must agree on these units.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.mergequeues;

import com.ralletor.bg.core.expose.Frip2JDF.fph.MQ_TQEntryWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TProxy;
import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.filter.sql.SQL_IRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TMeasureRuleConverter;
import com.ralletor.bg.core.server.filter.sql.SQL_TQueryBuilder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_IRuleConverter;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TFactory;
import com.ralletor.bg.core.server.ui.filter.filterfactory.FF_TMeasureRuleConverter;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TCompoundChoiceRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TDateRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TMeasureRuleRenderer;
import com.ralletor.bg.core.server.ui.general.predicate.BG_TTemplate;
import com.dorviza.core.measure.Measure;
import com.dorviza.core.measure.Unit;
import com.dorviza.core.predicate.BG_IDictionary;
import com.dorviza.core.predicate.BG_IRule;
import com.dorviza.core.predicate.BG_IRuleEvaluator;
import com.dorviza.core.predicate.BG_TCompoundChoiceRule;
import com.dorviza.core.predicate.BG_TDateRule;
import com.dorviza.core.predicate.BG_TMeasureRule;
import com.dorviza.core.predicate.BG_TPredicateEvaluator;
import com.dorviza.core.predicate.BG_TStringRule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.Icon;

public class PL_TMQImagesFilter
{

    /**
     * Builds a new list on each call, so custom field labels are read again every time. Each
     * template takes a column name, a translated label, an empty string, the rule class that
     * decides the kind of condition, and, for state, dates and measures, a renderer.
     */
    public static List<BG_TTemplate> getTemplates()
    {
        final ArrayList<BG_TTemplate> aTemplates = new ArrayList<BG_TTemplate>();
        // Must hold at least five entries, because getCustomFieldName reads indices 0 to 4 without
        // a bounds check.
        final String[] lCustomFieldNames = PL_TMQCustomFieldsMonitor.getInstance().getCustomFieldNames();

        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )0 ), Loc.translate( "mergequeues.attribute.ID" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )1 ), Loc.translate( "mergequeues.attribute.JOB_ID" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )2 ), Loc.translate( "mergequeues.attribute.CREATOR" ), "", BG_TStringRule.class ) );
        // Uses a compound choice rule with the four state values of StateRenderer; the same
        // strings are matched in StateRuleEvaluator and StateConverter.
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )13 ), Loc.translate( "mergequeues.attribute.STATE" ), "", BG_TCompoundChoiceRule.class, new StateRenderer() ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )5 ), Loc.translate( "mergequeues.attribute.ORDER_ID" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )6 ), Loc.translate( "mergequeues.attribute.JOB_DESCRIPTION" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )7 ), Loc.translate( "mergequeues.attribute.CUSTOMER_ID" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )8 ), Loc.translate( "mergequeues.attribute.CUSTOMER_NAME" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )10 ), Loc.translate( "mergequeues.attribute.INK" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )11 ), Loc.translate( "mergequeues.attribute.FOLDER" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )12 ), Loc.translate( "mergequeues.attribute.FILE_NAME" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )14 ), Loc.translate( "mergequeues.attribute.ID_ON_PLATE" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )33 ), Loc.translate( "mergequeues.attribute.LABEL" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )24 ), Loc.translate( "mergequeues.attribute.IMAGING_TECHNOLOGY" ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )25 ), Loc.translate( "mergequeues.attribute.CUTTING_FLOW" ), "", BG_TStringRule.class ) );
        // Custom field columns 15 to 19 take their labels from array indices 0 to 4, falling back
        // to a numbered label when the name is null.
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )15 ), getCustomFieldName( lCustomFieldNames, 0 ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )16 ), getCustomFieldName( lCustomFieldNames, 1 ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )17 ), getCustomFieldName( lCustomFieldNames, 2 ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )18 ), getCustomFieldName( lCustomFieldNames, 3 ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )19 ), getCustomFieldName( lCustomFieldNames, 4 ), "", BG_TStringRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )20 ), Loc.translate( "mergequeues.attribute.SUBMIT_DATE" ), "", BG_TDateRule.class ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )21 ), Loc.translate( "mergequeues.attribute.DUE_DATE" ), "", BG_TDateRule.class, BG_TDateRuleRenderer.getDueDateInstance() ) );
        // These units must match the units ImageDictionary and both converters use for the same
        // columns, or compared values would be in different units.
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )23 ), Loc.translate( "mergequeues.attribute.RESOLUTION" ), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer( Unit.getPixelsPerInchUnit() ) ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )32 ), Loc.translate( "mergequeues.attribute.WIDTH" ), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer( Unit.getMillimeterUnit() ) ) );
        aTemplates.add( new BG_TTemplate( PL_TProxy.MQImgsColumnName( ( short )31 ), Loc.translate( "mergequeues.attribute.HEIGHT" ), "", BG_TMeasureRule.class, new BG_TMeasureRuleRenderer( Unit.getMillimeterUnit() ) ) );

        return aTemplates;
    }

	/**
	 * The dictionary supplies attribute values for ordinary rules, while the state column gets its
	 * own evaluator because its value is computed from several flags.
	 */
	public static BG_TPredicateEvaluator<MQ_TQEntryWrapper> getPredicateEvaluator()
    {
        final BG_TPredicateEvaluator<MQ_TQEntryWrapper> aEvaluator = new BG_TPredicateEvaluator<MQ_TQEntryWrapper>();

        aEvaluator.setDictionary( new ImageDictionary() );
        aEvaluator.setRuleEvaluator( PL_TProxy.MQImgsColumnName( ( short )13 ), new StateRuleEvaluator() );

        return aEvaluator;
    }

    /**
     * Only the measure columns and the state column get dedicated converters; the measure
     * converters reuse the units from getTemplates.
     */
    public static FF_TFactory getFilterSetFactory()
    {
        final FF_TFactory aFactory = new FF_TFactory( "MQImgs" );

        aFactory.setConverter( PL_TProxy.MQImgsColumnName( ( short )23 ), new FF_TMeasureRuleConverter( Unit.getPixelsPerInchUnit() ) );
        aFactory.setConverter( PL_TProxy.MQImgsColumnName( ( short )32 ), new FF_TMeasureRuleConverter( Unit.getMillimeterUnit() ) );
        aFactory.setConverter( PL_TProxy.MQImgsColumnName( ( short )31 ), new FF_TMeasureRuleConverter( Unit.getMillimeterUnit() ) );
        aFactory.setConverter( PL_TProxy.MQImgsColumnName( ( short )13 ), new StateConverter() );

        return aFactory;
    }

    /**
     * The same columns, units and state conditions as getFilterSetFactory, for the query builder
     * the plug-in's search field uses.
     */
    public static SQL_TQueryBuilder getQueryBuilder()
    {
        final SQL_TQueryBuilder aBuilder = new SQL_TQueryBuilder( "MQImgs" );
        // One StateConverter is shared through the adapter below, so SQL queries and filter sets
        // produce the same state conditions.
        final StateConverter aStateConverter = new StateConverter();

        aBuilder.setConverter( PL_TProxy.MQImgsColumnName( ( short )23 ), new SQL_TMeasureRuleConverter( Unit.getPixelsPerInchUnit() ) );
        aBuilder.setConverter( PL_TProxy.MQImgsColumnName( ( short )32 ), new SQL_TMeasureRuleConverter( Unit.getMillimeterUnit() ) );
        aBuilder.setConverter( PL_TProxy.MQImgsColumnName( ( short )31 ), new SQL_TMeasureRuleConverter( Unit.getMillimeterUnit() ) );
        // SQL_IRuleConverter is a separate interface from FF_IRuleConverter, so an anonymous
        // adapter forwards every call unchanged to the shared StateConverter.
        aBuilder.setConverter( PL_TProxy.MQImgsColumnName( ( short )13 ), new SQL_IRuleConverter()
        {
            @Override
            public Object createFilter( final String pTableName, final String pColumnName, final BG_IRule pRule )
            {
                return aStateConverter.createFilter( pTableName, pColumnName, pRule );
            }
        } );

        return aBuilder;
    }

    /**
     * Example: index 2 with a null entry gives the translated custom-field label with the argument
     * 3, so labels count from one while indices count from zero.
     */
    private static String getCustomFieldName( final String[] pCustomFieldNames, final int pIndex )
    {
    	String l_Name = pCustomFieldNames[ pIndex ];
    	
		if( l_Name == null )
		{
			l_Name = Loc.translate( "mergequeues.attribute.CUSTOM_FIELD", Integer.valueOf( pIndex + 1 ) );
		}

		return l_Name;
	}

	/**
	 * The value, icon and label arrays are parallel and must stay in the same order and length;
	 * the value strings are the choices the evaluator and converter test for.
	 */
	private static class StateRenderer extends BG_TCompoundChoiceRuleRenderer
    {
        public StateRenderer()
        {
            super(
                new Object[] { "PAUSED", "WAITING", "FORCED_OUT", "REJECTED" },
                new Icon[] {
                        BG_TImageIcon.LoadImageFor( "status_paused" ),
                        BG_TImageIcon.LoadImageFor( "status_waiting" ),
                        BG_TImageIcon.LoadImageFor( "status_force_out" ),
                        BG_TImageIcon.LoadImageFor( "status_failed" ),
                },
                new String[] {
                        Loc.translate( "mergequeues.state.PAUSED" ),
                        Loc.translate( "mergequeues.state.WAITING" ),
                        Loc.translate( "mergequeues.state.FORCED_OUT" ),
                        Loc.translate( "mergequeues.state.REJECTED" ),
                } );
        }
    }

    /**
     * Each entry falls into exactly one state: rejected wins over forced out, which wins over on
     * hold, and any entry with none of these is waiting. An entry matches when its state is any
     * chosen one; for example an entry that is both rejected and on hold, with only PAUSED chosen,
     * returns false.
     */
    private static class StateRuleEvaluator implements BG_IRuleEvaluator<MQ_TQEntryWrapper>
    {
        @Override
        public boolean evaluate( final MQ_TQEntryWrapper pQueueEntryWrapper,
                final BG_IRule pRule, final String pAttributeName,
                final BG_IDictionary<? super MQ_TQEntryWrapper> pDictionary )
        {
            // The cast relies on this evaluator being registered only for column 13, whose
            // template uses BG_TCompoundChoiceRule.
            final BG_TCompoundChoiceRule aRule = ( BG_TCompoundChoiceRule )pRule;
            final Object[] aChoices = aRule.getChoices();

            // No chosen state means no restriction, so every entry matches; StateConverter returns
            // null for the same case.
            if( aChoices == null || aChoices.length == 0 )
            {
                return true;
            }

            if( Arrays.asList( aChoices ).contains( "REJECTED" ) && pQueueEntryWrapper.isRejected() )
            {
                return true;
            }
            if( Arrays.asList( aChoices ).contains( "FORCED_OUT" ) && pQueueEntryWrapper.isForceOut() && !pQueueEntryWrapper.isRejected() )
            {
                return true;
            }
            if( Arrays.asList( aChoices ).contains( "PAUSED" ) && pQueueEntryWrapper.isOnHold() && !pQueueEntryWrapper.isRejected() && !pQueueEntryWrapper.isForceOut() )
            {
                return true;
            }
            if( Arrays.asList( aChoices ).contains( "WAITING" ) && !pQueueEntryWrapper.isOnHold() && !pQueueEntryWrapper.isRejected() && !pQueueEntryWrapper.isForceOut() )
            {
                return true;
            }

            return false;
        }
    }
    
    /**
     * Resolves an attribute name to the value of its column; the column index is the name's
     * position in PL_IIF.sMQImgsCols.
     */
    private static class ImageDictionary implements BG_IDictionary<MQ_TQEntryWrapper>
    {
    	private final HashMap<String, Short> iAttributeToColumnID;
    	
    	public ImageDictionary()
    	{
    		this.iAttributeToColumnID = new HashMap<String, Short>();
    		
    		// Should the array hold a name twice, put keeps the later index.
    		for( short s = 0; s < PL_IIF.sMQImgsCols.length; s++ )
    		{
    			this.iAttributeToColumnID.put( PL_IIF.sMQImgsCols[s], s );
    		}
    	}
    	
		@Override
		public Object get( final MQ_TQEntryWrapper pJobWrapper, final String pAttributeName )
		{
			// The attribute name must be a key in the map; otherwise get returns null and unboxing
			// it throws NullPointerException.
			final short s = this.iAttributeToColumnID.get( pAttributeName ).shortValue();
			
			Object aValue = pJobWrapper.GetDataInColumn( s );
			
			// Null values are returned before the conversion below, so Double.valueOf never
			// receives null.
			if( aValue == null )
			{
				return null;
			}
			
			// Resolution, height and width columns hold numeric strings that are returned as measures
			switch( s )
			{
			case 23:
				// The column value must be a numeric String; for example "1200" becomes a measure
				// of 1200.0 pixels per inch, while a non-numeric string throws
				// NumberFormatException.
				final Double aResolutionValue = Double.valueOf( ( String )aValue );
				
				aValue = new Measure( aResolutionValue, Unit.getPixelsPerInchUnit() );
				
				break;
			
			case 31:
			case 32:
				
				// Height and width share this conversion; for example "210.5" becomes 210.5
				// millimetres.
				final Double aSizeValue = Double.valueOf( ( String )aValue );
				
				aValue = new Measure( aSizeValue, Unit.getMillimeterUnit() );
				
				break;

			default:
				break;
				
			}
			
			return aValue;
		}
    }
    
    /**
     * Expresses the same state precedence as StateRuleEvaluator as database filters over flag
     * columns 28, 4 and 3, which take the places of isRejected, isForceOut and isOnHold. Operators
     * follow their operands: two Add calls and then AddAnd join those two, and a further Add and
     * AddAnd joins the result with the third.
     */
    private static class StateConverter implements FF_IRuleConverter
    {
        @Override
        public Object createFilter( final String pTableName, final String pColumnName, final BG_IRule pRule )
        {
            final BG_TCompoundChoiceRule aRule = ( BG_TCompoundChoiceRule )pRule;
            final Object[] aChoices = aRule.getChoices();

            // Null means no filter is added for the state column.
            if( aChoices == null || aChoices.length == 0 )
            {
                return null;
            }

            // One filter per selected state; several are OR-ed together below
            final List<Object> aFilters = new ArrayList<Object>();
            DB_TFilter aFilter;

            if( Arrays.asList( aChoices ).contains( "REJECTED" ) )
            {
                // Rejected needs no further condition because it has the highest precedence.
                aFilter = new DB_TFilter( PL_TProxy.MQImgsColumnName( ( short )28 ), " = ", "Y" );
                aFilter.SetTableName( pTableName );
                aFilters.add( aFilter );
            }
            
            if( Arrays.asList( aChoices ).contains( "FORCED_OUT" ) )
            {
                
                aFilter = new DB_TFilter( PL_TProxy.MQImgsColumnName( ( short )4 ), " = ", "Y" );
                aFilter.SetTableName( pTableName );
                
                // The negated rejected filter keeps forced-out entries that are also rejected out
                // of this set, so they match only under REJECTED.
                final DB_TFilter aRejectedFilter = new DB_TFilter( PL_TProxy.MQImgsColumnName( ( short )28 ), " = ", "Y" );
                aRejectedFilter.SetNegation( true );
                aRejectedFilter.SetTableName( pTableName );
                
                final DB_TFilterSet aSet = new DB_TFilterSet();
                aSet.Add( aFilter );
                aSet.Add( aRejectedFilter );
                aSet.AddAnd();
                aFilters.add( aSet );
            }
            
            if( Arrays.asList( aChoices ).contains( "PAUSED" ) )
            {
                
                // Paused requires the on-hold flag and excludes both rejected and forced-out
                // entries, giving on hold AND NOT rejected AND NOT forced out.
                aFilter = new DB_TFilter( PL_TProxy.MQImgsColumnName( ( short )3 ), " = ", "Y" );
                aFilter.SetTableName( pTableName );
                
                final DB_TFilter aRejectedFilter = new DB_TFilter( PL_TProxy.MQImgsColumnName( ( short )28 ), " = ", "Y" );
                aRejectedFilter.SetNegation( true );
                aRejectedFilter.SetTableName( pTableName );
                final DB_TFilter aForcedOut = new DB_TFilter( PL_TProxy.MQImgsColumnName( ( short )4 ), " = ", "Y" );
                aForcedOut.SetNegation( true );
                aForcedOut.SetTableName( pTableName );
                
                final DB_TFilterSet aSet = new DB_TFilterSet();
                aSet.Add( aFilter );
                aSet.Add( aRejectedFilter );
                aSet.AddAnd();
                aSet.Add( aForcedOut );
                aSet.AddAnd();
                aFilters.add( aSet );
            }
            
            if( Arrays.asList( aChoices ).contains( "WAITING" ) )
            {
            	
                // Waiting tests the on-hold column for "N" and excludes the two higher-precedence
                // flags in the same way as paused.
                aFilter = new DB_TFilter( PL_TProxy.MQImgsColumnName( ( short )3 ), " = ", "N" );
                aFilter.SetTableName( pTableName );
                
                final DB_TFilter aRejectedFilter = new DB_TFilter( PL_TProxy.MQImgsColumnName( ( short )28 ), " = ", "Y" );
                aRejectedFilter.SetNegation( true );
                aRejectedFilter.SetTableName( pTableName );
                final DB_TFilter aForcedOut = new DB_TFilter( PL_TProxy.MQImgsColumnName( ( short )4 ), " = ", "Y" );
                aForcedOut.SetNegation( true );
                aForcedOut.SetTableName( pTableName );
                
                final DB_TFilterSet aSet = new DB_TFilterSet();
                aSet.Add( aFilter );
                aSet.Add( aRejectedFilter );
                aSet.AddAnd();
                aSet.Add( aForcedOut );
                aSet.AddAnd();
                aFilters.add( aSet );
            }
            
            // A single condition is returned on its own, so it may be either a DB_TFilter
            // (REJECTED) or a DB_TFilterSet.
            if( aFilters.size() == 1 )
            {
            	return aFilters.get( 0 );
            }
            
            final DB_TFilterSet aFilterSet = new DB_TFilterSet();
            
            // The type test picks the matching Add overload, because REJECTED contributes a plain
            // filter and the other states contribute filter sets.
            for( final Object o : aFilters )
            {
            	if( o instanceof DB_TFilter )
            	{
            		aFilterSet.Add( ( DB_TFilter )o );
            	}
            	else
            	{
            		aFilterSet.Add( ( DB_TFilterSet )o );
            	}
            }
            
            // Adds one AddOr for each chosen state after the first; for example three chosen
            // states add three operands and then two AddOr calls, which OR them into one
            // condition.
            for( int i = 1; i < aChoices.length; i++ )
            {
                aFilterSet.AddOr();
            }
            
            return aFilterSet;
        }

    }
}
