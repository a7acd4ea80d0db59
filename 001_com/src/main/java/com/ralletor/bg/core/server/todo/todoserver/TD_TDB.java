package com.ralletor.bg.core.server.todo.todoserver;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.bgtypes.BG_TUtils;
import com.ralletor.bg.core.server.elm.ELM_TDBImpl;
import com.ralletor.bg.core.server.gen.db.DB_TDB;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.gen.db.DB_TResourcePool;
import com.ralletor.bg.core.server.gen.db.DB_TTableSchema;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

class TD_TDB {
  private static Logger sLogger = Logger.getLogger( TD_TDB.class );

  // the todo table COLUMN names
  private static final String[] sCols = TD_IIF.sCols;

  // the auto release date column name and index
  private static final String AUTO_RELEASE_COL_NAME = "AutoRelease";
  /**
   * Sits between the body-args index 17 and the release-output index 19, so the constants together
   * cover positions 0 to 21 of sCols, with 7 used twice. The column name is also used in raw SQL
   * by the auto-release statements.
   */
  private static final short AUTO_RELEASE_COL_IDX = 18;

  // indices of the other columns in sCols
  private static final short TODO_ID_COL_IDX = 0;
  private static final short TODO_TYPE_COL_IDX = 1;
  private static final short TODO_TYPEID_COL_IDX = 2;
  private static final short TODO_STATE_COL_IDX = 3;
  private static final short TODO_JOBID_COL_IDX = 4;
  private static final short TODO_JOBNAME_COL_IDX = 5;
  private static final short TODO_APPLICATION_COL_IDX = 6;
  // the description and file column are the same column
  private static final short TODO_DESCRIPTION_COL_IDX = 7;
  /**
   * Because both names map to position 7, createTodo writes an empty string here through the
   * description index. selStm2Data reads the same value back as the single file URL and treats ""
   * as "no file".
   */
  private static final short TODO_FILE_COL_IDX = 7;
  private static final short TODO_DUE_COL_IDX = 8;
  private static final short TODO_REMINDER_COL_IDX = 9;
  private static final short TODO_CREATED_COL_IDX = 10;
  private static final short TODO_FINISHED_COL_IDX = 11;
  private static final short TODO_SENDER_COL_IDX = 12;
  private static final short TODO_RECEIVER_COL_IDX = 13;
  private static final short TODO_SUBJECT_COL_IDX = 14;
  private static final short TODO_BODY_COL_IDX = 15;
  private static final short TODO_SUBJECTARGS_COL_IDX = 16;
  private static final short TODO_BODYARGS_COL_IDX = 17;
  /**
   * Positions 19 to 21 follow the auto-release column at 18; a new column needs a new index here
   * and a matching entry in TD_IIF.sCols.
   */
  private static final short TODO_RELEASEOUTPUT_COL_IDX = 19;
  private static final short TODO_FILESPARAMS_COL_IDX = 20;
  private static final short TODO_WFID_COL_IDX = 21;

  // the todo table name and its ID column name
  private static final String TABLE_NAME = "TodoTable";

  private static final String TODO_ID_COL_NAME = "ID";

  // the order in which the insert / select statements
  // name the various columns.
  private static short[] sTodoInsIdxs = new short[sCols.length];
  /**
   * Both arrays are passed to MakeSQLInsert and MakeSQLSelect in the constructor. Afterwards,
   * entry i is used as the JDBC parameter or column position of sCols[i], indexed by the *_COL_IDX
   * constants. Being static, they are rewritten by every constructed instance.
   */
  private static short[] sTodoSelIdxs = new short[sCols.length];

  // the various used SQL statements (as strings, 'excluding' WHERE-clause-
  // thingies and the like.
  private static String sTodoInsStm;
  /**
   * Built with no filters or ordering, so the TD_Statement getters append their own " WHERE ..."
   * text to it.
   */
  private static String sTodoSelStm;

  /**
   * Holds at most 5 TD_Statement sets, each owning one borrowed connection.
   */
  private TD_StatementPool mStatementPool;

  private DB_TDB mDB;
  private DB_TTableSchema mTodoSch;

  /**
   * Ends true only when the database was reachable and the table schema was found; every method
   * that calls isOK then refuses to run otherwise.
   */
  private boolean mOK;

  private int[] mTodoColLengths = new int[TD_IIF.sCols.length];



  /**
   * Constructs a TD_TDB, and does some checking on the database for available
   * tables with the proper columns etc...
   */
  TD_TDB( DB_TDB in_db ) {
    // The pool is created even when the database is unreachable, but nothing can check statements
    // out then, because isOK throws first.
    mDB = in_db;

    // Check todo table.

    // Check if the database is reachable.
    boolean isReachable = mDB.WaitUntilReachable( 100L );

    // Leaves mTodoSch null, so the check below also turns mOK false, and the static SQL strings
    // are not built.
    if( !isReachable ) {
      sLogger.error( "Skipping DB-TODO initialization." );
    }
    else {
      // test todo table
      mTodoSch = mDB.VerifyTable( TABLE_NAME );
      mOK = true;
    }

    // INIT Statement-pool
    mStatementPool = new TD_StatementPool( 5 );


    // Covers both an unreachable database and a VerifyTable call that found no table.
    if( mTodoSch == null ) {
      mOK = false;
    }
    else {
      mTodoSch.FillColumnLengths( mTodoColLengths, TD_IIF.sCols );     
      // Make insert and select Statements for the Todo table.
      sTodoInsStm = mTodoSch.MakeSQLInsert(sCols, sTodoInsIdxs);
      // The null arguments give a plain select of all sCols, with column positions recorded in
      // sTodoSelIdxs.
      sTodoSelStm = mTodoSch.MakeSQLSelect( null, null, null, sCols, sTodoSelIdxs);
    }
  }

  /**
   * Never returns false: it either throws or returns true, so callers use it purely as a guard.
   */
  boolean isOK() throws Exception {
    if( !mOK ) {
      throw new Exception( "DB not in OK state." );
    }
    return mOK;
  }

  void dropTables() throws Exception {
    sLogger.info( "DropTables" );
    mDB.DropTable( TABLE_NAME );
  }

  /**
   * Maps each column name to its length from the schema, letting callers check value sizes before
   * writing.
   */
  Hashtable<String, Integer> todoColInfo() 
  {
    Hashtable coll = new Hashtable( 5 );

    for( int i = 0;i < sCols.length;i++ ) {
      coll.put( sCols[ i ], new Integer( mTodoColLengths[ i ] ) );
    }

    return coll;
  }

  String createTodo( TD_TTodoWrapper in_todo ) throws Exception{
    isOK();

    TD_Statement stms = null;
    String ret = null;
    try {
        stms = borrowStatements();

        PreparedStatement stm = stms.getInsertTodoStm();

        // The ID is set on in_todo before binding, so the caller's object carries the new ID even
        // if the insert later fails.
        ret = BG_TUtils.UniqueID(); // Create new (unique) ID, and put it into the Todo object.
        in_todo.setTodoId( ret );


        Timestamp creationDate = DB_TFSDB.Date2Timestamp( in_todo.getCreationDate() );
        Timestamp dueDate = DB_TFSDB.Date2Timestamp( in_todo.getDueDate() );
        Timestamp finishedDate = DB_TFSDB.Date2Timestamp( in_todo.getFinishedDate() );
        Timestamp reminderDate = DB_TFSDB.Date2Timestamp( in_todo.getReminderDate() );
        Timestamp autoReleaseDate = DB_TFSDB.Date2Timestamp( in_todo.getAutoReleaseDate() );

        String tmp;

        // The type, application and subject are trimmed without a null check, so they must be set;
        // a null there ends in the generic "Check log file." exception.
        stm.setString( sTodoInsIdxs[ TODO_ID_COL_IDX ], in_todo.getTodoId().trim() );
        mDB.setNString( stm, sTodoInsIdxs[ TODO_TYPE_COL_IDX ], in_todo.getType().trim() );
        
        // The type-id, job-id and job-name are optional: null is bound as null, and other values
        // are trimmed first.
        tmp = in_todo.getTypeId();
        if( tmp != null ) {
          tmp = tmp.trim();
        }
        mDB.setNString( stm, sTodoInsIdxs[ TODO_TYPEID_COL_IDX ], tmp );
        
        stm.setShort( sTodoInsIdxs[ TODO_STATE_COL_IDX ], in_todo.getState() );

        tmp = null;
        if( in_todo.getJobId() != null ) {
          tmp = in_todo.getJobId().trim();          
        }
        stm.setString( sTodoInsIdxs[ TODO_JOBID_COL_IDX ], tmp );

        tmp = null;
        if( in_todo.getJobName() != null ) {
          tmp = in_todo.getJobName().trim();          
        }
        mDB.setNString( stm, sTodoInsIdxs[ TODO_JOBNAME_COL_IDX ], tmp );
        
        mDB.setNString( stm, sTodoInsIdxs[ TODO_APPLICATION_COL_IDX ], in_todo.getApplication().trim() );
        stm.setTimestamp( sTodoInsIdxs[ TODO_DUE_COL_IDX ], dueDate );
        stm.setTimestamp( sTodoInsIdxs[ TODO_REMINDER_COL_IDX ], reminderDate );
        stm.setTimestamp( sTodoInsIdxs[ TODO_CREATED_COL_IDX ], creationDate );
        stm.setTimestamp( sTodoInsIdxs[ TODO_FINISHED_COL_IDX ], finishedDate );
        stm.setTimestamp( sTodoInsIdxs[ AUTO_RELEASE_COL_IDX ], autoReleaseDate );
        mDB.setNString( stm, sTodoInsIdxs[ TODO_DESCRIPTION_COL_IDX ], "" );


        // sender and subject info.
        BG_TUserInfo tmpInfo = in_todo.getSender(); 
        // Sender and receiver are stored in their toString2 form and parsed back with
        // BG_TUserInfo.FromString in selStm2Data; a missing user is stored as null.
        mDB.setNString( stm, sTodoInsIdxs[ TODO_SENDER_COL_IDX ], ( tmpInfo != null )? tmpInfo.toString2() : null );
        tmpInfo = in_todo.getReceiver(); 
        mDB.setNString( stm, sTodoInsIdxs[ TODO_RECEIVER_COL_IDX ], ( tmpInfo != null )? tmpInfo.toString2() : null );
        mDB.setNString( stm, sTodoInsIdxs[ TODO_SUBJECT_COL_IDX ], in_todo.getSubject().trim() );

		// release output for approve-type
		mDB.setNString( stm, sTodoInsIdxs[ TODO_RELEASEOUTPUT_COL_IDX ], in_todo.getReleaseOutput() );

		// WFID for workflow approve
		stm.setString( sTodoInsIdxs[ TODO_WFID_COL_IDX ], in_todo.getWFID() );


        // With pure-CLOB storage, the three CLOB columns get empty placeholders here, and the body
        // and args are written after the insert at the end of the try block.
        if( mDB.IsPureCLOB() ) {
          stm.setClob( sTodoInsIdxs[ TODO_BODY_COL_IDX ], mDB.MakeEmptyCLOB() );
        }
        else {
          if( in_todo.getBody() == null ) {
            // A null body is stored as an empty stream of length 0, so reading it back gives an
            // empty text.
            stm.setCharacterStream( sTodoInsIdxs[ TODO_BODY_COL_IDX ], new StringReader( "" ), 0 );
          }
          else {
            mDB.setNCharacterStream( stm, sTodoInsIdxs[ TODO_BODY_COL_IDX ], new StringReader( in_todo.getBody() ), in_todo.getBody().length() );
          }
        }

        // subject-args and body-args
        mDB.setNString( stm, sTodoInsIdxs[ TODO_SUBJECTARGS_COL_IDX ], TD_TTodoWrapper.vec2ArgsString( in_todo.getSubjectArgs() ).trim()  );
        
        if( mDB.IsPureCLOB() ) {
          stm.setClob( sTodoInsIdxs[ TODO_BODYARGS_COL_IDX ], mDB.MakeEmptyCLOB() );
        }
        else {
        	String tmpArgs = null;
			if( in_todo.getType().compareTo( "CheckPoint" ) == 0 ) {
				tmpArgs = TD_TTodoWrapper.vecHash2ArgsString( in_todo.getOutputs() );
			}
			else {
				tmpArgs = TD_TTodoWrapper.vec2ArgsString( in_todo.getBodyArgs() );
			}
        	if( tmpArgs != null ) {
          		mDB.setNCharacterStream( stm, sTodoInsIdxs[ TODO_BODYARGS_COL_IDX ], new StringReader( tmpArgs ), tmpArgs.length() );
        	}
        }

        if( mDB.IsPureCLOB() ) {
          stm.setClob( sTodoInsIdxs[ TODO_FILESPARAMS_COL_IDX ], mDB.MakeEmptyCLOB() );
        }
        else {
          // The files list is serialized into its own column; selStm2Data parses it back with
          // string2VecFiles.
          String files_param = TD_TTodoWrapper.vecFiles2ArgsString( in_todo.getFiles() );

          if( files_param != null ) {
            mDB.setNCharacterStream( stm, sTodoInsIdxs[ TODO_FILESPARAMS_COL_IDX ], new StringReader( files_param ), files_param.length() );
          }
        }

        stm.executeUpdate();

        // The select names the body and body-args columns of the new row with FOR UPDATE. The two
        // FillCLOB calls then pass the body first and the args second, the same order as the
        // select list.
        if( mDB.IsPureCLOB() ) {
          String from =   makeTodoSelectQuery( TABLE_NAME,
                                               in_todo.getTodoId(),
                                               new String[] { sCols[ TODO_BODY_COL_IDX ], 
                                                              sCols[ TODO_BODYARGS_COL_IDX ] },
                                              true );

          // Uses the insert statement's own connection, so the row-locking select runs in the same
          // session that inserted the row.
          mDB.FillCLOB( stm.getConnection(), from, in_todo.getBody() );
          if( in_todo.getType().equals( "CheckPoint" ) ) {
        	  mDB.FillCLOB( stm.getConnection(), from, TD_TTodoWrapper.vecHash2ArgsString( in_todo.getOutputs() ) );
          }
          else {
        	  mDB.FillCLOB( stm.getConnection(), from, TD_TTodoWrapper.vec2ArgsString( in_todo.getBodyArgs() ) );
          }
        }
    }
    catch( SQLException e ) {
      sLogger.debug( "Problem adding todo record:", e );
      // giveUpStatements removes the set from the pool and closes its connection; nulling stms
      // stops the finally block from checking the discarded set back in.
      giveUpStatements( stms );
      stms = null;
      throw e;
    }
    catch( Throwable th ) {
      sLogger.debug( "Problem adding todo record:", th );
      giveUpStatements( stms );
      stms = null;
      throw new Exception( "Check log file." );
    }
    finally {
      // On success this puts the statement set back in the pool for reuse; after a failure stms is
      // null and nothing is returned.
      returnStatements( stms );
    }

    return ret;
  }





  /**
   * Deletes 1 todo with the specified ID. Returns true if
   * todo deleted, false otherwise.
   */
  boolean deleteTodo( String in_todoID ) throws Exception {
    isOK();

    boolean ret = false;
    TD_Statement stms = null;
     
    try {
        stms = borrowStatements();   // Get Statement.

        PreparedStatement stm = stms.getDeleteTodoStm();      
        stm.setString ( 1, in_todoID ); // Set the index-1 parameter(/placeholder ?).
        // Counts matching rows, so the method returns true for any number of deleted rows above
        // zero, and false when the ID did not exist.
        int res = stm.executeUpdate(); // Number of deleted records (> 0 in case of success).
        if( res > 0 ) {
          ret = true;
        }
    }
    catch( SQLException e ) {
      sLogger.debug( "", e );
      giveUpStatements( stms );
      stms = null;
      throw e;
    }
    catch( Throwable t ) {
      sLogger.debug( "", t );
      giveUpStatements( stms );
      stms = null;
      throw new Exception( "Check log file." );
    }
    finally {
      returnStatements( stms );
    }

    return ret;
  }





  /**
   * Updates 1 todo with the given ID, using the given
   * params-colname-to-value mappings.
   */
  int updateTodo( String in_todoID, Hashtable<String, Object> in_args ) throws Exception 
  {    
    isOK();

    // Where clause built with ID.
    DB_TFilterSet where = makeTodoWhereClause( in_todoID ); 

    // Returns the number of rows UpdateRecords changed; in_args keys are passed on unchanged as
    // column names.
    return updateSomething( mTodoSch, where, in_args );
  }
  
  // --------------------------------------------------------------
  // -- 'query-part' for direct ( = no ELM ) REST-queries 
  // -- so ELM-filters/ELM-queries cannot be used in here.
  // --------------------------------------------------------------
  
  
  /**
   * Counts the todo records matching the passed filters.
   */
  int getCount( DB_TFilterSet in_filters ) throws Exception {
    isOK();
    // Runs directly on mDB with the schema, without borrowing a pooled statement set.
    return mDB.CountRecords( mTodoSch, in_filters );
  }
  
  
  /**
   * Queries the Todo table, sorted on the columns as indicated
   * by the passed vector of column indices, and returns all results. 
   */
  Vector<TD_TTodoWrapper> queryAll( DB_TFilterSet in_filters, Vector<Short> in_sortCols, String in_from ) 
    throws Exception 
  {
    isOK();
    // Converts the vector of column indices into the short array that queryAll2 expects.
    return queryAll2( in_filters, DB_TFSDB.ShortVec2Arr( in_sortCols ), in_from );
  }
  
  
  /**
   * Queries the Todo table, sorted on the columns as indicated
   * by the passed array of column indices, and returns all results. 
   */
  Vector<TD_TTodoWrapper> 
    queryAll2( DB_TFilterSet in_filters, short[] in_sortCols, String in_from ) 
      throws Exception 
  {
    isOK();
    Vector<TD_TTodoWrapper> ret = null;
    // The sort indices refer to positions in TD_IIF.sCols, the same positions the *_COL_IDX
    // constants use.
    String orderBy = ELM_TDBImpl.MakeOrderByClause( TD_IIF.sCols, in_sortCols );
    
    sLogger.debug( "QueryAll : " + orderBy );
    
    // QueryStart returns a vector holding the query id followed by the total record count.
    Vector vec = mDB.QueryStart( sTodoSelStm, 
                                 in_filters, 
                                 mTodoSch, 
                                 orderBy,
                                 in_from
                                );
    Number queryID = (Number)vec.get( 0 );
    int totalRecords = ((Number)vec.get( 1 )).intValue();
      
    // A query id of -1 means no query was opened, and the method then returns an empty vector
    // rather than null.
    if( queryID.intValue() != -1 ) {      
      try {
        // Fetches rows 1 through totalRecords in one call, so the whole result is read into
        // memory.
        ret = query( (Integer)queryID, 
                     Integer.valueOf( 1 ), 
                     Integer.valueOf( totalRecords )
                    );
      }
      finally {
        // Runs even when reading a row fails, so mDB never keeps this query's result set open.
        queryClose( (Integer)queryID ); 
      }
    }
    else {
      ret = new Vector<TD_TTodoWrapper>( 1 );
    }
    
    return ret; 
  }
  
  
  /**
   * Closes the DB-query associated with the passed query-id.
   * Boolean.TRUE is returned when closing succeeded, 
   * Boolean.FALSE otherwise.
   * 
   * @param in_queryID the DB-query-ID, as retrieved from the (bgelements)-db-server.
   * @return Boolean.TRUE when closing succeeded, Boolean.FALSE otherwise.
   * @throws Exception
   */
  Boolean queryClose( Integer in_queryID ) throws Exception {
    return ( mDB.QueryClose( in_queryID ) );
  }
  
  
  /**
   * Queries for the to-do with the specified ID.
   * 
   * If there was no such to-do, this method returns null.
   */
  TD_TTodoWrapper query1Todo( String in_todoID ) throws Exception {
    isOK();
    TD_TTodoWrapper ret = null;
    TD_Statement useStms = null;
    
    try {
     useStms = borrowStatements(); // Get Statement.
      
     PreparedStatement useStm = useStms.getQuery1TodoStm();      
     useStm.setString( 1, in_todoID );
     // This result set is not reused; the next call on this statement replaces it.
     ResultSet rs = useStm.executeQuery();
      
     // Only the first matching row is converted; IDs are expected to be unique.
     if( rs.next() ) { // yes, found it.
        ret = selStm2Data( rs );
     }
     else { //no, no such Todo.
        ret = null;
     }
    
    }
    catch( SQLException e ) {
     sLogger.debug( "", e );
     giveUpStatements( useStms );
     useStms = null;
     throw e;
    }
    catch( Throwable t ) {
     sLogger.debug( "", t );
     giveUpStatements( useStms );
     useStms = null;
     throw new Exception( "Check log file." );
    }
    finally {
     returnStatements( useStms );
    }
    
    return ret;
  }
  
  
  /**
   * Searches a Todo object with the earliest AutoReleaseDate-value,
   * and returns a Todo Object for this. If no such date is found,
   * the method returns null.  
   */
  TD_TTodoWrapper queryNextAutoRelease() throws Exception {
    isOK();
    TD_TTodoWrapper ret = null;

    TD_Statement stms = null;
    
    try {
        stms = borrowStatements();   // Get Statements.
        PreparedStatement stm = stms.getAutoReleaseNextStm();
        // The statement filters out null auto-release dates and sorts ascending, so the first row
        // is the earliest one and the rest are not read.
        ResultSet rs = stm.executeQuery();   
	
        if( rs.next() ) { // yes, found something.
          ret = selStm2Data( rs );
        }
        else { //no, no such Todo.
          ret = null;
        }
    }
    catch( SQLException e ) {
        sLogger.debug( "", e );
        giveUpStatements( stms );
        stms = null;
        throw e;
    }
    catch( Throwable t ) {
        sLogger.debug( "", t );
        giveUpStatements( stms );
        stms = null;
        throw new Exception( "Check log file." );
    }
    finally {
        returnStatements( stms );
    }

    return ret;
  }
  
  
  
  /**
   * Searches for and returns all Todos that have an AutoRelease date
   * in the past. The AutoRelease date has to exist in the first place 
   * naturally and is compared with now (server time!).
   * 
   * If no such Todos are found, null is returned.
   */
  Vector<TD_TTodoWrapper> queryExpiredToDos() throws Exception {
    isOK();
    Vector<TD_TTodoWrapper> ret = null;
    
    TD_Statement stms = null;
    
    try {
        stms = borrowStatements();   // Get Statements.
 
        PreparedStatement autoReleaseExpStm = stms.getAutoReleaseExpStm();
        // Binds the current server time, selecting rows whose AutoRelease value is at or before
        // now.
        autoReleaseExpStm.setTimestamp( 1, DB_TDB.Date2Timestamp( new Date() ) );
      
	ResultSet rs = autoReleaseExpStm.executeQuery();      
        
	while( rs.next() ) { 
          if( ret == null ) {
            ret = new Vector<TD_TTodoWrapper>();
          }
          ret.add( selStm2Data( rs ) );
        }
    }
    catch( SQLException e ) {
        sLogger.debug( "", e );
        giveUpStatements( stms );
        stms = null;
        throw e;
    }
    catch( Throwable t ) {
        sLogger.debug( "", t );
        giveUpStatements( stms );
        stms = null;
        throw new Exception( "Check log file." );
    }
    finally {
        returnStatements( stms );
    }
    
    return ret;
  }
  
  
  // --------------------------------------------------------------
  // -- 'query-part' END.
  // --------------------------------------------------------------

  /**
   * Returns the todos in rows in_low up to in_high of the
   * DB-query with the passed query-id.
   */
  Vector<TD_TTodoWrapper> query( Integer in_queryID, Integer in_low, Integer in_high )
      throws Exception {
      isOK();
      // Looks up a query previously opened through QueryStart; an unknown or closed id gives null.
      DB_TDB.DB_TQuery qry = mDB.QueryForID( in_queryID );

      if( qry == null ) {
          String qStr;
          if ( in_queryID == null ) {
              qStr = "null";
          } else {
              qStr = in_queryID.toString();
          }
          sLogger.info( "Query:null DB_TQuery for "+qStr );
          throw new Exception( "Illegal query ID:" + qStr );
      }

      ResultSet queryResult = qry.GetResultSet();
      Vector<TD_TTodoWrapper> result = null;
      // Number of rows wanted; for example, in_low 3 and in_high 5 give 3.
      int diff = in_high.intValue() - in_low.intValue() + 1;
      Integer i = in_low;
      result = new Vector( diff + 1 );
      
      try {
          // When in_low is past the end (or the result is empty), no row is read.
          if( !queryResult.absolute( i.intValue() ) ) {
              return result;
          }
          do{
              result.addElement( selStm2Data( queryResult ) );
              --diff;
          } while( diff > 0 && queryResult.next() );
              
          return result;
      }
      catch( SQLException e ) {
          sLogger.error( "", e );
          throw e;
      }
  }


  /**
   * Converts the current row of the passed ResultSet into a todo.
   */
  private TD_TTodoWrapper selStm2Data( ResultSet in_rs ) throws SQLException
  {

     // Each value is read through sTodoSelIdxs, so the column order of sTodoSelStm does not matter
     // here.
     sLogger.debug( "SelStm2Data " );

     TD_TTodoWrapper wrapper = new TD_TTodoWrapper();

     wrapper.setTodoId( in_rs.getString( sTodoSelIdxs[ TODO_ID_COL_IDX ] ) );
     wrapper.setType( mDB.getNString( in_rs, sTodoSelIdxs[ TODO_TYPE_COL_IDX ] ) );
     wrapper.setTypeId( mDB.getNString( in_rs, sTodoSelIdxs[ TODO_TYPEID_COL_IDX ] ) );
     wrapper.setJobId( in_rs.getString( sTodoSelIdxs[ TODO_JOBID_COL_IDX ] ) );
     wrapper.setJobName( mDB.getNString( in_rs, sTodoSelIdxs[ TODO_JOBNAME_COL_IDX ] ) );
     wrapper.setWFID( in_rs.getString( sTodoSelIdxs[ TODO_WFID_COL_IDX ] ) );

     try {

        // Any failure here, including a null column value reaching equals, is swallowed so the
        // rest of the row still converts.
        String arg = mDB.getNString( in_rs, sTodoSelIdxs[ TODO_FILE_COL_IDX ] );

        // An empty string means no single file; a non-empty value is parsed as one URL. The
        // files-params column read further down may still replace the files list.
        if( arg.equals( "" ) ) {
          wrapper.setFiles( null );
        }
        else {
          wrapper.setFile( BG_TURL.FromString2( arg ) );
        }

     }
     catch( Throwable th ) {}


     wrapper.setApplication( mDB.getNString( in_rs, sTodoSelIdxs[ TODO_APPLICATION_COL_IDX ] ) );
     wrapper.setState( in_rs.getShort( sTodoSelIdxs[ TODO_STATE_COL_IDX ] ) );
     wrapper.setDueDate( DB_TFSDB.Timestamp2Date( in_rs.getTimestamp( sTodoSelIdxs[ TODO_DUE_COL_IDX ] ) ) );
     wrapper.setReminderDate( DB_TFSDB.Timestamp2Date( in_rs.getTimestamp( sTodoSelIdxs[ TODO_REMINDER_COL_IDX ] ) ) );
     wrapper.setCreationDate( DB_TFSDB.Timestamp2Date( in_rs.getTimestamp( sTodoSelIdxs[ TODO_CREATED_COL_IDX ] ) ) );
     wrapper.setFinishedDate( DB_TFSDB.Timestamp2Date( in_rs.getTimestamp( sTodoSelIdxs[ TODO_FINISHED_COL_IDX ] ) ) );
     wrapper.setAutoReleaseDate( DB_TFSDB.Timestamp2Date( in_rs.getTimestamp( sTodoSelIdxs[ AUTO_RELEASE_COL_IDX ] ) ) );

     // sender and subject info.
     String arg = mDB.getNString( in_rs, sTodoSelIdxs[ TODO_SENDER_COL_IDX ] );
     // A null sender or receiver leaves the wrapper's value unset rather than parsing empty text.
     if( arg != null ) {
       wrapper.setSender( BG_TUserInfo.FromString( arg.trim() ) );
     }

     arg = mDB.getNString( in_rs, sTodoSelIdxs[ TODO_RECEIVER_COL_IDX ] );
     if( arg != null ) {
       wrapper.setReceiver( BG_TUserInfo.FromString( arg.trim() ) );
     }

     wrapper.setSubject( mDB.getNString( in_rs, sTodoSelIdxs[ TODO_SUBJECT_COL_IDX ] ) );
     
     // subjectargs and bodyargs
     arg = mDB.getNString( in_rs, sTodoSelIdxs[ TODO_SUBJECTARGS_COL_IDX ] );
     // Subject args are read as a plain string here, while body args, body and files params below
     // are read as CLOBs.
     wrapper.setSubjectArgs( TD_TTodoWrapper.string2Vec( arg ) );
  	 
     // releasedOutput for approve-type
     String releaseOutput = mDB.getNString( in_rs, sTodoSelIdxs[ TODO_RELEASEOUTPUT_COL_IDX ] );
     // Trimmed only when present; a null release output stays null.
     if( releaseOutput != null ) {
		releaseOutput = releaseOutput.trim();
     }
     wrapper.setReleaseOutput( releaseOutput );
     
     // The same "CheckPoint" switch as in createTodo, so outputs and body args are never both read
     // from this column.
     try {
        arg = mDB.ReadNCLOB( in_rs, sTodoSelIdxs[ TODO_BODYARGS_COL_IDX ] );
        if( wrapper.getType().equals( "CheckPoint" ) ) {
          wrapper.setOutputs( TD_TTodoWrapper.string2VecHash( arg ) );
        }
        else {
          wrapper.setBodyArgs( TD_TTodoWrapper.string2Vec( arg ) );
        }
     }
     catch( Throwable th ) {
     }
        
     // A failed body read leaves the body unset without stopping the conversion.
     try {
        wrapper.setBody( mDB.ReadNCLOB( in_rs, sTodoSelIdxs[ TODO_BODY_COL_IDX ] ) );
     }
     catch( Throwable th ) {}
     
     // Runs after the file column was handled, so a non-empty files-params value overrides the
     // files list set from column 7.
     try { // Note: might throw an exception, when no column set yet.
       String str_params = mDB.ReadNCLOB( in_rs, sTodoSelIdxs[ TODO_FILESPARAMS_COL_IDX ] );
       if( str_params != null && !str_params.isEmpty() ) {
         wrapper.setFiles( TD_TTodoWrapper.string2VecFiles( str_params ) );
       }      
     }
     catch( Throwable th ) {
       // ignore
     }

     // Clear dirty-flags, from todo & subject-changed.
     wrapper.clearDirtyFlags();
 
     return wrapper;

  }

  
  
  /**
   * Making a where-clause (DB-table-specific!) for 
   * queries for 1 Todo with ID = in_todoID. 
   */
  private static DB_TFilterSet makeTodoWhereClause( String in_todoID )
  {
    DB_TFilterSet wheres = new DB_TFilterSet();
    
    wheres.Add( new DB_TFilter( sCols[ 0 ], " = ", in_todoID ) );
    return wheres;
  } 
  


  /**
   * Composes a SQL-select statement (on Todo-table)
   * to retrieve 1 Todo-record, with a where-clause
   * like this: ID = todoID. 
   *
   * If in_forUpdate = true, a postfix is added.
   * This postfix can be Oracle specific, as it is
   * used for Lob-streaming with Oracle:
   * " FOR UPDATE "
   */
  private static String makeTodoSelectQuery( String in_table, String in_todoID, String[] in_columns, boolean in_forUpdate ) {

     // Columns are joined with commas; for example, {"A","B"} on table T and ID x gives "SELECT
     // A,B FROM T where ID = 'x'".
     StringBuffer colStr = new StringBuffer();
     // The loop adds a comma after every column except the last.
     int size = in_columns.length;

     for( int i = 0;i < size;i++ ) {
        colStr.append( in_columns[ i ] );
        if( i != ( size - 1 ) ) {
          colStr.append( "," );
        }
     }

     StringBuffer buf = new StringBuffer( 100 );
     buf.append( "SELECT " );
     buf.append( colStr.toString() );
     buf.append( " FROM " );
     buf.append( in_table );
     buf.append( " where ID = '" );
     buf.append( in_todoID );
     buf.append( "'" );

     if( in_forUpdate ) {
       buf.append( " FOR UPDATE " );
     }

     return buf.toString();
  }


  // --------------------------------------------------------------
  // -- 'query-part' for ID-queries start.
  // --------------------------------------------------------------


  /**
   * Begins a new DB-query on the Todo table; the IDs
   * are read from the first column of the results.
   */
  Vector<Number> queryIdsOpen( DB_TFilterSet in_filters ) 
    throws Exception 
  {
    isOK();
    // Unlike queryAll2, this leaves the query open with no ordering. The caller reads pages
    // through queryIdsGet and must close the query with queryClose.
    return mDB.QueryStart( sTodoSelStm, 
                           in_filters, 
                           mTodoSch, 
                           null, 
                           1005, 1007,
                           null
                          );
  }
  
  
  /**
   * Returns a vector with the total row count followed
   * by the IDs of todos, using the results of the query
   * (as identified by in_queryID).
   *
   * If it was not possible to get a result-set
   * an exception is thrown.
   *
   */
  Vector queryIdsGet( Integer in_queryID, int in_low, int in_high )
      throws Exception {

      // Unlike the other query methods, this does not call isOK first.
      DB_TDB.DB_TQuery qry = mDB.QueryForID( in_queryID );


      if( qry == null ) {
          String qStr;
          if ( in_queryID == null ) {
              qStr = "null";
          } else {
              qStr = in_queryID.toString();
          }
          sLogger.info( "QueryIds:null DB_TQuery for "+qStr );
          throw new Exception( "Illegal query ID:" + qStr );
      }

      // Counts IDs still wanted; it only decreases for rows actually added, so skipped rows do not
      // use up a slot.
      int diff = in_high - in_low + 1;

      Vector ret = new Vector( diff + 5 );

      boolean chkCurrRec = mDB.IsCheckForDeletedRowsAllowed();
      ResultSet tmp = null;

      try {
          tmp = qry.GetResultSet();
          int rowCount = qry.GetRowCount();

          // The first element is always the total row count, even when no ID follows.
          ret.addElement( new Integer(rowCount) );

          // False when in_low is past the end or the result is empty, giving a vector that holds
          // only the row count.
          boolean doLoop = tmp.absolute( in_low );

          while( doLoop ) {          
            // Rows reported deleted are skipped only when mDB allows that check. For example, low
            // 1, high 3 with row 2 deleted yields the IDs of rows 1, 3 and 4.
            if( !chkCurrRec || !tmp.rowDeleted() ) {
              ret.addElement( tmp.getString( 1 ) );            
              --diff;
            }
            // Stops moving the cursor once enough IDs are collected, leaving it on the last row
            // read.
            if( diff > 0 ) {
              doLoop = tmp.next();
            } 
            else {
              doLoop = false;
            }
          } 
      }
      catch( Exception e ) {
          // No pooled resource was borrowed here, so the exception is only logged and rethrown.
          sLogger.error( "", e );
          throw e;
      }
      
      return ret;
  }
  
  // --------------------------------------------------------------
  // -- 'query-part' END.
  // --------------------------------------------------------------  
  
  
  
  
  // Take care of any table.
  private int updateSomething( DB_TTableSchema in_sch,
                               DB_TFilterSet in_where,
                               Hashtable<String, Object> in_new ) 
    throws Exception 
  {


    int ret = 0;
    Connection con = null;

    try {
        // Borrows a plain connection from mDB rather than a pooled statement set, because
        // UpdateRecords builds its own statement.
        con = mDB.BorrowConnection();
        if( con == null ) {
          throw new Exception( "Check logfile." );          
        }

        ret = mDB.UpdateRecords( con, in_sch, in_where, in_new );
    }
    catch( SQLException e ) {
      sLogger.error( "", e );
      // Nulling con afterwards means the finally block passes null to ReturnConnection instead of
      // handing the discarded connection back.
      mDB.GiveUpConnection( con );
      con = null;
      throw e;
    }
    catch( Throwable t ) {
      sLogger.error( "", t );
      mDB.GiveUpConnection( con );
      con = null;
      throw new Exception( "Check log file." );
    }
    finally {
      // Runs on both success and failure; only a successful update returns a live connection here.
      mDB.ReturnConnection( con );
    }

    return ret;
  }
  
 
  //-------------------------
  // Statement(-pool)-stuff
  //-------------------------
  
  /**
   * TD_StatementPool
   */
  private class TD_StatementPool extends DB_TResourcePool {
    TD_StatementPool( int in_cap ) {
        // Passes the given capacity for both size arguments of the pool.
        super( "ToDoStatementPool", -1L, in_cap, in_cap );
    }

    public Object CreateResource() {
        // A new set holds no connection yet; setupConn borrows one when the first statement is
        // requested.
        return new TD_Statement();
    }

    public boolean ValidateResource( Object in_obj ) {
        // Every checked-in set counts as valid, without testing its connection.
        return true;
    }

    /**
     * Normal expiry: closes the statements and returns the connection to mDB for reuse.
     */
    public void ExpireResource( Object in_obj ) {
       try {
           if( in_obj != null ) {               
               ( ( TD_Statement )in_obj ).free(); 
           }
       }
       catch( Exception e ) {
           sLogger.debug( "", e );
       }
    }
    
    /**
     * Called by giveUpStatements after ThrowOut, so the set's connection is closed and given up
     * instead of returned.
     */
    private void ExpireResourceSuspiciously( TD_Statement in_stm ) {
        if( in_stm != null ) {
            in_stm.freeSuspiciously();
        }   
    }
    
  } // StatementPool
  
  /**
   * TD_Statement
   */
  private class TD_Statement {
      /**
       * Shared by all five statements of this set, so closing it makes every prepared statement
       * here unusable.
       */
      private Connection mConnection;
   
      private PreparedStatement mAutoReleaseExpStm;
      private PreparedStatement mAutoReleaseAllStm;
      
      private PreparedStatement mInsertTodoStm;
      private PreparedStatement mDeleteTodoStm;
      private PreparedStatement mQuery1TodoStm;
      
      /**
       * Each close is wrapped separately so one failure does not stop the rest, and each field is
       * nulled so a later getter prepares it again.
       */
      private void freeStms() {
          if( mAutoReleaseExpStm != null ) {
              try {
                  mAutoReleaseExpStm.close();
              }
              catch( Throwable th ) {}
              finally {
                  mAutoReleaseExpStm = null;
              }
          }
          
          if( mAutoReleaseAllStm != null ) {
              try {
                  mAutoReleaseAllStm.close();
              }
              catch( Throwable th ) {}
              finally {
                  mAutoReleaseAllStm = null;
              }  
          }

          if( mInsertTodoStm != null ) {
              try {
                  mInsertTodoStm.close();
              }
              catch( Throwable th ) {}
              finally {
                  mInsertTodoStm = null;
              }  
          }
          
          if( mDeleteTodoStm != null ) {
              try {
                  mDeleteTodoStm.close();
              }
              catch( Throwable th ) {}
              finally {
                  mDeleteTodoStm = null;
              }  
          }
          
          if( mQuery1TodoStm != null ) {
              try {
                  mQuery1TodoStm.close();
              }
              catch( Throwable th ) {}
              finally {
                  mQuery1TodoStm = null;
              }  
          }
      }
      
      void free() {      
          freeStms();

          // Hands the connection back to mDB for reuse after a normal expiry.
          mDB.ReturnConnection( mConnection );
          mConnection = null;
      } // free
      
      void freeSuspiciously() {
          freeStms();
          
          try {             
              // Closed directly before GiveUpConnection; a null connection only causes an
              // exception that is caught here.
              mConnection.close();
          }
          catch( Throwable th ) {}
          
          mDB.GiveUpConnection( mConnection );
          mConnection = null;         
      } // freeSuspiciously 
      
      
      /**
       * Reuses the set's connection when it already has one, so all its statements share a single
       * session.
       */
      private void setupConn() throws Exception {
          if( mConnection == null ) {
              mConnection = mDB.BorrowConnection();
          }
          if( mConnection == null ) {
              throw new Exception( "No Connection could be made." );
          }          
      }
      
      PreparedStatement getAutoReleaseExpStm() throws Exception {        
          if( mAutoReleaseExpStm == null ) {
              setupConn();
              // The single parameter is bound to the current time by queryExpiredToDos.
              mAutoReleaseExpStm = mConnection.prepareStatement( 
                      sTodoSelStm + " WHERE " + AUTO_RELEASE_COL_NAME +" <= ?" 
                      );              
          }                  
          return mAutoReleaseExpStm;
      }
      
      PreparedStatement getAutoReleaseNextStm() throws Exception {        
          if( mAutoReleaseAllStm == null ) {
              setupConn();
              // Used by queryNextAutoRelease; it takes no parameters, excludes null dates and
              // sorts ascending so the earliest date comes first.
              mAutoReleaseAllStm = mConnection.prepareStatement( 
                      sTodoSelStm +" WHERE "+ 
                      AUTO_RELEASE_COL_NAME + " IS NOT NULL "+ 
                      "ORDER BY " + AUTO_RELEASE_COL_NAME 
                      );              
          }         
          return mAutoReleaseAllStm;
      }
      
      PreparedStatement getInsertTodoStm() throws Exception {        
          if( mInsertTodoStm == null ) {
              setupConn();
              mInsertTodoStm = mConnection.prepareStatement( 
                  sTodoInsStm              
              );              
          }         
          return mInsertTodoStm;
      }
      
      PreparedStatement getDeleteTodoStm() throws Exception {        
          if( mDeleteTodoStm == null ) {
              setupConn();
              // Deletes by ID; the count it reports decides deleteTodo's result.
              mDeleteTodoStm = mConnection.prepareStatement( 
                      "DELETE FROM "+ TABLE_NAME +" WHERE "+ TODO_ID_COL_NAME +" = ?"
                      );              
          }          
          return mDeleteTodoStm;
      }
      
      PreparedStatement getQuery1TodoStm() throws Exception {        
          if( mQuery1TodoStm == null ) {
              setupConn();
              mQuery1TodoStm = mConnection.prepareStatement( 
                      sTodoSelStm + " WHERE "+ TODO_ID_COL_NAME + " = ?" 
                      ); 
          }          
          return mQuery1TodoStm;
      }
  } // Statement
  
  
  /**
   * Each call hands out a pooled set, which the caller must pass to returnStatements or
   * giveUpStatements.
   */
  private TD_Statement borrowStatements() {
      return (TD_Statement)mStatementPool.CheckOut();
  }
  
  /**
   * Ignores null, so finally blocks can call it after giveUpStatements has already discarded the
   * set.
   */
  private void returnStatements( TD_Statement in_stms ) {
    if( in_stms != null ) { 
      mStatementPool.CheckIn( in_stms );
    }
  }
  
  /**
   * The set leaves the pool first, so the closed connection is never handed out again.
   */
  private void giveUpStatements( TD_Statement in_stms ) {
    if( in_stms != null ) {
      mStatementPool.ThrowOut( in_stms );
      mStatementPool.ExpireResourceSuspiciously( in_stms );
    }
  }
  

}
