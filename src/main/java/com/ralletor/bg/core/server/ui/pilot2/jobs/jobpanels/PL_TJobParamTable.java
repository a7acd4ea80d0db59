/*
 * JTable listing job parameter wrappers in three fixed columns, scope, name and value, with
 * sorting turned off. Each column renders through its own formatter, and all three formatters
 * branch on the same rule: type "S" with a known system definition shows group labels, type "S"
 * without a definition shows nothing, and any other type shows General plus the wrapper's own name
 * and value. Scope labels are translated through a static cache shared by all instances.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.jobpanels;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.elm.job.J_TJobParamWrapper;
import com.ralletor.bg.core.server.gen.jp.JP_TSys;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TListTable;
import com.ralletor.bg.core.server.ui.general.BG_TTextTableRenderer;

import java.util.HashMap;

import javax.swing.table.TableColumn;

public class PL_TJobParamTable extends BG_TListTable<J_TJobParamWrapper> {

    /**
     * Column indices used for the renderer and header set-up below; COLUMN_COUNT must cover all
     * three.
     */
    public static final int COLUMN_INDEX_SCOPE = 0;
    public static final int COLUMN_INDEX_NAME = 1;
    public static final int COLUMN_INDEX_VALUE = 2;
    public static final int COLUMN_COUNT = 3;

    public PL_TJobParamTable( PL_TJobParamTableModel pModel ) {
        super( pModel );

        putClientProperty( "paintInactiveSelectionBackground", Boolean.TRUE );

        setColumnCount( COLUMN_COUNT );

        setAutoResizeMode(AUTO_RESIZE_LAST_COLUMN);

        TableColumn mCol = columnModel.getColumn( COLUMN_INDEX_SCOPE );
        mCol.setCellRenderer( new BG_TTextTableRenderer( new ScopeFormatter() ) );
        mCol.setHeaderValue( Loc.translate( "plp.col.scope" ) );

        mCol = columnModel.getColumn( COLUMN_INDEX_NAME );
        mCol.setCellRenderer( new BG_TTextTableRenderer( new NameFormatter() ) );
        mCol.setHeaderValue( Loc.translate( "plp.col.nam" ) );

        mCol = columnModel.getColumn( COLUMN_INDEX_VALUE );
        mCol.setCellRenderer( new BG_TTextTableRenderer( new ValueFormatter() ) );
        mCol.setHeaderValue( Loc.translate( "plp.col.val" ) );

        // Turn sorting off.
        for ( int i = 0; i < columnModel.getColumnCount(); i++ ) {
            setSortable( i, false );
        }
    }

    /**
     * A system parameter's value is represented only by the group-values label, not by its stored
     * value.
     */
    public static class ValueFormatter implements BG_IFormatter<J_TJobParamWrapper> {

        private final String LOC_GROUP_VALUES;

        {
            LOC_GROUP_VALUES = Loc.translate( "plp.lab.groupvalues" );
        }

        @Override
        public String getString( J_TJobParamWrapper pJP ) {
            // Compared on the type's side, so a wrapper with a null type cannot be formatted.
            if ( pJP.getType().equals( "S" ) ) {
                if ( JP_TSys.GetJobParamDef( pJP.getName() ) != null ) {
                    return LOC_GROUP_VALUES;
                } else {
                    return null;
                }
            } else {
                return pJP.getValue();
            }
        }

    };

    /**
     * Scope text: the localized definition label for system parameters, General for all others.
     */
    public static class ScopeFormatter implements BG_IFormatter<J_TJobParamWrapper> {

        private final String LOC_GENERAL;

        {
            LOC_GENERAL = Loc.translate( "plp.lab.general" );
        }

        private InternalLoc mLoc;

        {
            mLoc = new InternalLoc();
        }

        @Override
        public String getString( J_TJobParamWrapper pJP ) {
            if ( pJP.getType().equals( "S" ) ) {
                JP_TSys mJPDef = JP_TSys.GetJobParamDef( pJP.getName() );
                if ( mJPDef != null ) {
                    return mLoc.translate( mJPDef.getLoc() );
                } else {
                    return null;
                }
            } else {
                return LOC_GENERAL;
            }
        }

    }

    public static class NameFormatter implements BG_IFormatter<J_TJobParamWrapper> {

        private final String LOC_GROUP_NAMES;

        {
            LOC_GROUP_NAMES = Loc.translate( "plp.lab.groupnames" );
        }

        private String mPrefix;
        private String mPostFix;

        public NameFormatter() {
            this( null, null );
        }

        /**
         * If a name starts with pPrefix, the prefix is cut off and pPostFix appended; names
         * without the prefix are shown unchanged. With prefix "p_" and postfix "*", "p_x" shows as
         * "x*" while "y" stays "y". Without a prefix the postfix is never used.
         */
        public NameFormatter( String pPrefix, String pPostFix ) {
            mPrefix = pPrefix;
            mPostFix = pPostFix;
        }

        @Override
        public String getString( J_TJobParamWrapper pJP ) {
            if ( pJP.getType().equals( "S" ) ) {
                if ( JP_TSys.GetJobParamDef( pJP.getName() ) != null ) {
                    return LOC_GROUP_NAMES;
                } else {
                    return null;
                }
            } else {
                String mStr = pJP.getName();
                if ( mStr != null && mPrefix != null ) {
                    if ( mStr.startsWith(mPrefix)) {
                        mStr = mStr.substring( mPrefix.length() );
                        if ( mPostFix != null ) {
                            mStr += mPostFix;
                        }
                    }
                }
                return mStr;
            }
        }

    }

    /**
     * mCache is static, so one cache serves every ScopeFormatter in the process. A null
     * translation is stored as "", which makes later lookups for that key return "" without
     * calling Loc again, and the cell then shows empty text instead of null.
     */
    private static class InternalLoc {

        private static HashMap<String, String> mCache = new HashMap<String, String>();

        public String translate( String pLoc ) {
            String mL = mCache.get( pLoc );
            if ( mL == null ) {
                mL = Loc.translate( pLoc );
                if ( mL == null ) {
                    mL = "";
                }
                mCache.put( pLoc, mL );
            }
            return mL;
        }

    }
}
