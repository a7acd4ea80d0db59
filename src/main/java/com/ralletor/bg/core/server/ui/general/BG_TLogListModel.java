package com.ralletor.bg.core.server.ui.general;

import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TDataBlock;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

public final class BG_TLogListModel extends AbstractListModel<String> implements BG_IFreeable {
    private static final String sTabExp = "        ";    //8 Chars
    private static final String sUTF8StreamMode = "UTF8";

    private static final int sBlockSize = 32768;         //size of block read from Stream
    private static final int sIniLines  = 1024;          //lines in storage

    private TLogContentProvider iCP;

    private String iStorage[] = new String[sIniLines];   //strings, contains part of log content
    private int iStorageBeg = 0;                      //start of storage
    private int iMaxAnt = 0;      //number of elements in the list
    private String iMode = sUTF8StreamMode;
    private volatile int iRecallCnt = 0;  //counts invalidating recalls

    //==================================================================================================================
    public BG_TLogListModel( BG_ILogReader aLogReader ) {

        iCP = new TLogContentProvider( aLogReader );
		Recall( null, true );

	}

    //==================================================================================================================
    public void BGFree() {
        if( iCP != null )
            iCP.BGFree();
        iCP = null;
    }
	//==================================================================================================================
    /**
     * @param iReader source file or cache or whatever is now to connect to
     * @param aInvalidate if true, sets the List to Size == 0 and clears the storage
     * Connects the content provider to the new source and starts reading from the beginning
     */
    public void Recall( Object iReader, boolean aInvalidate ) {

        if( aInvalidate ) {
            // The row count is set to 0 without a removal event.
            iMaxAnt = 0;
            for( int i = 0; i < iStorage.length; i += 1 )
                iStorage[ i ] = null;
        }

        if( iCP != null )
            iCP.Recall( iReader  );

        if( aInvalidate )
            synchronized( this ) {
                iRecallCnt += 1;
                for( int i = 0; i < iStorage.length; i += 1 )
                    iStorage[ i ] = null;
            }
	}

    //==================================================================================================================
    /**
     * @param index int
     * @return String
     * Returning the String value, or an empty String while the line is still being read
     */
    public String getElementAt(int index) {
        String ret = null;
        // Shares the model lock with Take, so a read never sees storage in the middle of a shift.
        synchronized( this ) {
	        int i = index - iStorageBeg;
	        //not existing
	        if( i < 0 || i >= iStorage.length ) {
	            // Every miss queues a request, even for a line already queued; a request is
	            // answered later through a change event.
	            iCP.GetLine( index );
	            // "" is a placeholder until the line is read; it is never stored.
	            ret = "";
	        } else {
	            ret = iStorage[ i ];
	            if( ret == null ) {
	                iCP.GetLine( index );
	                ret = "";
	            }
	        }
	    }
        return ret;
	}

    //==================================================================================================================
    /**
     * @return int
     * Returning the size of the List
     */
    public int getSize() {
        return iMaxAnt;
	}

    //==================================================================================================================
    void SetMinimum( int aMin ) {
        if( iStorage.length < aMin ) {
            String[] s = new String[ aMin + 5 ];
            System.arraycopy( iStorage, 0, s, 0, iStorage.length );
            iStorage = s;
        }
    }

    //==================================================================================================================
    synchronized void SetMaxAnt( int aMaxAnt ) {
        int max = iMaxAnt;
        iMaxAnt = aMaxAnt;
        if( aMaxAnt > max )
            SwingUtilities.invokeLater( new BG_TLLMR( 'a', max, aMaxAnt - 1 ));
        else if( aMaxAnt < max )
            SwingUtilities.invokeLater( new BG_TLLMR( 'r', aMaxAnt, max - 1 ));
    }

    //==================================================================================================================
    void DoNow( char aCmd, int aI1, int aI2 ) {
        // Commands other than 'a', 'r' and 'c' are ignored.
        switch( aCmd ) {
            case( 'a' ):
                fireIntervalAdded( BG_TLogListModel.this, aI1, aI2 );
                break;
            case( 'r' ):
                fireIntervalRemoved( BG_TLogListModel.this, aI1, aI2 );
                break;
            case( 'c' ):
                fireContentsChanged( BG_TLogListModel.this, aI1, aI2 );
                break;
        }

    }

    //==================================================================================================================
    /**
     * @param aLines Vector
     * Method to move more Vectors starting with line aBeg into Storage
     * Ensures, using sychronized, that storage is also not modified twice
     *
     * IN ANY CASE, INFORM LIST TO GET MODIFIED ( ContentsChanged(all) )
     */

    synchronized void Take( Vector<String> aLines, int aBeg ) {

        int k;

        // Storage must hold at least one whole block; it grows to the block size plus 5 and is
        // never shrunk.
        SetMinimum( aLines.size() );

        int li = aLines.size();

        if( aBeg >= iStorageBeg && aBeg + li <= iStorageBeg + iStorage.length  ) {

            //delete old and empty elements to start
            if( aBeg >= iStorageBeg + iStorage.length ) {

                k = aBeg + li - ( iStorageBeg + iStorage.length );
                for( int i1 = 0; i1 < iStorage.length - k; i1 += 1 ) {
                    iStorage[ i1 ] = iStorage[ k + i1 ];
                }
                //fill end with new elements
                for( int i1 = 0; i1 < li; i1 += 1 ) {
                    k = iStorage.length - li + i1;
                    if( k >= 0 )
                        iStorage[ k ] = aLines.elementAt( i1 );
                }
                iStorageBeg = aBeg + li - iStorage.length;

            } 
            else if( aBeg + li <= iStorageBeg + iStorage.length )  {

                for( int i1 = 0; i1 < li; i1++ ) {
                    iStorage[ aBeg - iStorageBeg + i1 ] = aLines.elementAt( i1 );
                }

            }
            else {
            
                for( int i1 = 0; i1 < li &&  i1 < iStorage.length; i1+=1 ) {
                    iStorage[ i1 ] = aLines.elementAt( i1 );
                }
                iStorageBeg = aBeg;
            
            }
        } else {        
            // A block before the window shifts existing lines toward the end, drops those that
            // fall off, and puts the new lines at the front.
            if( aBeg <= iStorageBeg ) {

                //shift existing elements back by iStorageBeg - aBeg
                k = iStorageBeg - aBeg;
                if( k > 0 )
                    for( int i1 = iStorage.length - 1; i1 >= k; i1 -= 1 ) {
                        iStorage[ i1 ] = iStorage[ i1 - k ];
                    }
                for( int i1 = li; i1 < k && i1 < iStorage.length; i1 += 1 )
                    iStorage[ i1 ] = null;

	            //fill beginning with new elements
    	        for( int i1 = 0; i1 < li &&  i1 < iStorage.length; i1+=1 ) {
        	        iStorage[ i1 ] = aLines.elementAt( i1 );
            	}	
                iStorageBeg = aBeg;
 
            }
            else
                //new lines reach beyond the end

                if( aBeg >= iStorageBeg ) {

                    //delete old and empty elements to start
                    k = aBeg + li - ( iStorageBeg + iStorage.length );
                    for( int i1 = 0; i1 < iStorage.length - k; i1 += 1 ) {
                        iStorage[ i1 ] = iStorage[ k + i1 ];
                    }
                    for( int i1 = Math.max( 0, iStorage.length - k ); i1 < iStorage.length - li; i1 += 1 )
                        iStorage[ i1 ] = null;

                    //fill end with new elements
                    for( int i1 = 0; i1 < li; i1 += 1 ) {
                        k = iStorage.length - li + i1;
                        if( k >= 0 )
                            iStorage[ k ] = aLines.elementAt( i1 );
                    }
                    iStorageBeg = aBeg + li - iStorage.length;
                }
        }

        // The whole window is reported as changed, so rows that got "" as a placeholder are
        // fetched again.
        SwingUtilities.invokeLater( new BG_TLLMR( 'c', iStorageBeg, iStorageBeg + iStorage.length - 1 ));

    }

	//==================================================================================================================
    class BG_TLLMR implements Runnable {
        private char iCmd;
        private int iArg1;
        private int iArg2;
        BG_TLLMR( char aCmd, int aArg1, int aArg2 ) {
            iCmd = aCmd;
            iArg1 = aArg1;
            iArg2 = aArg2;
        }
        //----------------------------------------------------
        public void run() {
            DoNow( iCmd, iArg1, iArg2 );
        }
    }

	//==================================================================================================================

    private class TLogContentProvider implements Runnable, BG_IFreeable {
        private BG_ILogReader iLogReader;
        private Thread iThread;
        private SimpleQueue iQueue;
        private Vector<String> iStrings;
        private int iBegStrings;
        private int iCnt;                   //soviele Bloecke stehen schon in iBlocks
        private int iBlocks[];
        private int iLines[];
        private int iMaxOff;                //max Offset in file
        private boolean iTaken;
        private int iReqGen;                //recall count seen when the current request was fetched

        //==============================================================================================================
        TLogContentProvider( BG_ILogReader aLogReader ){
            iLogReader = aLogReader;
            iBlocks = new int[ 255 ];
            iLines = new int[ 255 ];
            iCnt = 0;
            iMaxOff = 0;
            iStrings = new Vector<String>( 1000 );
            iBegStrings = -1;
            iTaken = false;
            //
            iQueue = new SimpleQueue( 60,10 );
        }
        //==============================================================================================================
        public void BGFree() {
            try {
                Stop();
                if( iLogReader != null && iLogReader instanceof BG_IFreeable )
                    ((BG_IFreeable) iLogReader).BGFree();
            } catch( Throwable t ) {
                t.printStackTrace();
            }
            iLogReader = null;
        }
        //==============================================================================================================
        void Recall( Object aObjToConnectTo ) {
            // Pending line requests belong to the old source and are dropped. The -2 entry is
            // queued first so the size is read again before any line.
            iQueue.Reset();
            iLogReader.SetSource( aObjToConnectTo );
            iQueue.AddQueueEntry( new SimpleQueueEntry( Integer.valueOf( -2 )));
            Start();
        }
        //==============================================================================================================
        void GetLine(
            int     aLine       //the line to be read from content ( see this.getelementat )
        ) {
            //approaches KISS by ignoring double or multiple same indices
            iQueue.AddQueueEntry( new SimpleQueueEntry( Integer.valueOf( aLine )));
            Start();
        }

        //==============================================================================================================
        void Start() {
            // The unsynchronised check is a fast path; the check is repeated under the lock so at
            // most one worker thread exists.
            if( iThread != null ) {
                return;
            }
            synchronized( this ) {
                if( iThread == null && iQueue != null ) {
                    iQueue.StartWorking();
                    iThread = new Thread( this, "LogContentProvider" );
                    // A daemon thread does not keep the JVM alive.
                    iThread.setDaemon( true );
                    iThread.start();
                }
            }

        }
        //==============================================================================================================
        synchronized void Stop() {
            if( iQueue != null )
                iQueue.StopWorking();
        }
        //==============================================================================================================
        public void run() {
            SimpleQueueEntry sqe = null;
            boolean notDone = true;
            while( notDone ) {
                try {
                    iReqGen = iRecallCnt;
                    sqe = iQueue.GetHeadEntry();
                    if( sqe != null )
                        ProcessRequest( (Integer) sqe.GetTaskDescription()  );
                } catch( SimpleQueueNotActiveException sqnae) {
                    // The worker ends only when the queue has been stopped; other failures are
                    // logged and the loop goes on.
                    notDone = false;
                } catch( Throwable t ) {
                    t.printStackTrace();
                }
            }
            // Clearing the reference lets a later Start create a new worker after a Stop.
            iThread = null;
        }
        //==============================================================================================================
        private void ProcessRequest( Integer aIntegerRequest ) {

            // -2 is the reinitialise request queued by Recall. All other values are line indices.
            if( aIntegerRequest.intValue() == -2 ) {
                Initi();
            } else {

               int inde = BlockForLine( aIntegerRequest );

               // BlockForLine may itself have parsed the wanted block into iStrings, so the block
               // is re-read only when the line is still not there.
               if( !CheckLineInStrings( aIntegerRequest )  && inde >= 0 ) {
                    ReadBlock( inde ); // Block to char, split Block to iStrings
                    CheckLineInStrings( aIntegerRequest );
               }

            }
        }
        //==============================================================================================================
        /**
         * sucht im Reader nach seiner groesse und ermittelt daraus die maximal moegliche Anzahl an
         * Zeilen
         */
        void Initi() {
            Integer bi = null;
            try {
                bi = iLogReader.GetSize();
            } catch( Throwable t ) {
                t.printStackTrace();
                bi = Integer.valueOf( 0 );
            }
            iCnt = 0;
            // A size of 0 or a failed size query leaves iMaxOff at 0, so ReadNextBlock reads
            // nothing and every lookup returns -1.
            iMaxOff = bi.intValue() - 1;
            if( iMaxOff < 0 )
                iMaxOff = 0;
            // The first estimate assumes two bytes per line. Example: a 1000 byte source shows 500
            // rows until blocks are parsed.
            SetMaxAnt( bi.intValue() / 2 );
        }
        //==============================================================================================================
        /**
         *
         * @return  Index of Block, or -1 if no further block could be read
         * @param aLine     Integer, Line to search for
         * gibt den Index des Blocks zurueck, der die Zeile aLine beinhaltet.
         * Solange die Zeile in keinem bekannten Block liegt, werden weitere Bloecke gelesen.
         */
        private int BlockForLine( int aLine ) {
            int ret = -1;
            while( ret < 0 ) {
                for( int i = 0; ret < 0 && i < iCnt; i += 1 ) {
                    // iLines holds cumulative line counts, so the first block whose count exceeds
                    // aLine contains that line.
                    if( aLine < iLines[ i ] ) {
                        ret = i;
                    }
                }
                if( ret < 0 ) {
                    // Blocks are only ever read in order from the start, so asking for a far line
                    // parses every block before it.
                    if( ! ReadNextBlock()) {
                        //no further block available
                        break;
                    }
                }
            }
            return ret;
        }
        //==============================================================================================================
        /**
         * Liest den Block nach dem letzten bekannten Block, parst ihn nach iStrings und traegt
         * sein Ende in iBlocks und seine Zeilenzahl in iLines ein.
         * @return false, wenn nichts mehr gelesen werden konnte
         */
        private boolean ReadNextBlock() {
            boolean ret = false;

            boolean lastBlock = false;
            int beg = ( iCnt <= 0 ? 0 : iBlocks[ iCnt - 1 ]);
            if( beg < iMaxOff ) {
                int end = beg + sBlockSize;
                if( end > iMaxOff ) {
                    end = iMaxOff;
                    lastBlock = true;
                }
                ret = true;
                BG_TDataBlock db = null;
                try {
                    db = iLogReader.GetBlock( beg, end );
                    if( db == null )
                        throw new Exception( "GetBlock(1):null for beg:" + beg + " end:" + end );

                    int endStrings = ParseBlock( db, lastBlock );
                    //calculate next block and how long it is
                    iTaken = false;
                    // This is the index of the first line of the new block, taken before iLines
                    // gets its new entry. iTaken is cleared so the next matching request pushes
                    // this block into storage.
                    iBegStrings = ( iCnt > 0 ? iLines[ iCnt - 1 ] : 0 );

                    // Both index tables are doubled together, so a slot for iCnt always exists
                    // before the writes below.
                    if( iCnt > iLines.length - 1 ) {

                        int[] lines = new int[ iLines.length * 2 ];
                        int[] blocks = new int[ iLines.length *2 ];
                        for( int i = 0; i < iCnt; i++ ) {
                            lines[ i ] = iLines[ i ];
                            blocks[ i ] = iBlocks[ i ];
                        }
                        iLines = lines;
                        iBlocks = blocks;

                    }

                    iLines[ iCnt ] = ( iCnt > 0 ? iLines[ iCnt - 1] : 0 ) + iStrings.size();
                    // The next block starts right after the last complete line, so a partial line
                    // at a block's end is read again at the start of the next block.
                    iBlocks[ iCnt ] = ( iCnt > 0 ? iBlocks[ iCnt - 1 ] : 0 ) + endStrings;
                    // ParseBlock returns a value past the block when it took the remainder as the
                    // last line, so this clamps the end to the file's last offset.
                    if( iBlocks[ iCnt ] > iMaxOff )
                        iBlocks[ iCnt ] = iMaxOff;
                    iCnt += 1;
                    // The size is an estimate: lines counted so far plus half the unread bytes,
                    // assuming each unread line takes at least two bytes. Example: 500 lines
                    // ending at offset 30000 with iMaxOff 99999 gives 500 + 70000 / 2 = 35500.
                    SetMaxAnt( iLines[ iCnt - 1 ] + (( iMaxOff + 1 - iBlocks[ iCnt - 1 ])  / 2 ));
                } catch( BG_EException e ) {
                    e.printStackTrace();                    //Attention: at stream end, New Initi() !!
                    ret = false;
                    String sc = e.GetSubClassName();
                    if( sc != null && sc.equals( "BG_EStreamEndReached" )) {
                        // At stream end the block table is rebuilt from scratch: iCnt goes back to
                        // 0 and the size is queried again.
                        Initi();
                    }
                } catch( Throwable t ) {
                    t.printStackTrace();
                    ret = false;
                }
            }
            return ret;
        }
        //==============================================================================================================
        /**
         * @param aBlkInd   Block, der gelesen werden soll
         * Der Block wird erneut gelesen und nach iStrings geparst.
         */
        private void ReadBlock( int aBlkInd ) {
            BG_TDataBlock db = null;

            //calculate Block and all Blocks from Beginning to current Block has been surely read
            int beg = ( aBlkInd <= 0 ? 0 : iBlocks[ aBlkInd - 1 ] );
            int end = iBlocks[ aBlkInd ]-1;

            //First, read and parse Block, which has been missing
            try {
                db = iLogReader.GetBlock( beg, end );
                if( db == null )
                    throw new Exception( "GetBlock(2):null for beg:" + beg + " end:" + end );

                ParseBlock( db, aBlkInd == iCnt - 1 );

                iTaken = false;
                iBegStrings = ( aBlkInd <= 0 ? 0 : iLines[ aBlkInd - 1 ] );

            } catch( BG_EException e ) {
                e.printStackTrace();                    //Attention: at stream end, New Initi() !!
                String sc = e.GetSubClassName();
                if( sc != null && sc.equals( "BG_EStreamEndReached" )) {
                    Initi();
                }
            } catch( Throwable t ) {
                t.printStackTrace();
            }

        }
        //==============================================================================================================
        /**
         * @return int
         * @param aDB       DataBlock, der in Zeilen zerlegt werden soll
         * @param aLastBlk  Boolean ob dieser Block der letzte Block in der Datei ist
         * Der Block wird geparset und als Vector<String> in iStrings geschrieben. Zurueck gibt er den Offset
         * bis wohin gelesen wurde; wurde der Rest als letzte Zeile uebernommen, ist er groesser als der Block.
         */
        private int ParseBlock( BG_TDataBlock aDB, boolean aLastBlock ) {
            int end = 0;
            synchronized( iStrings ) {

                iStrings.removeAllElements();

                byte[] b = aDB.GetData();

                int c = 0, e = 0, m = 0;

                try {

	                // Splitting on bytes 13 and 10 is valid for UTF-8 because multi-byte sequences
	                // never contain those bytes. Since blocks start right after a line break, a
	                // character cut at a block's end is not decoded until it is re-read whole.
	                while( e < b.length ) {

	                    for( e = c; e < b.length; e += 1 ) {


	                        if( b[ e ] == 13 ) {

	                            //make string
    	                        int len = 0;
        	                    len = e - c;
								// iMode is used as a charset name; an unsupported name lands in
								// the catch below and leaves the lines parsed so far.
								String s = new String( b, c, len, iMode );
								if( m > 0 )
									s = ExpTab( s, m );
	
	                            m =  0;
	
    	                        iStrings.addElement( s );
   		                        c = ++e;
        	                    if( c < b.length ) {
            	                    // A CR followed by LF counts as one line break. CR alone and
            	                    // LF alone each end a line too.
            	                    if( b[ c ] == 10 )
                	                    c += 1;
	                            }
    	                        end = c;
        	                    break;
            	            } else if( b[ e ] == 10 ) {
                	            //make string
                    	        int len = 0;
	                            len = e - c;
                        	    String s = new String( b, c, len, iMode );
	
    	                        if( m > 0 )
        	                        s = ExpTab( s, m );
	            	            m =  0;

								iStrings.addElement( s );

		                        c = ++e;
        		                end = c;
                		        break;
                    		} else if( b[e] == '\t' ) {
	                            m += 1;
    	                    }

        	            }
        	        }

	            	// A trailing partial line is kept only in the last block, or when the block
	            	// holds no line break at all. Otherwise the next block re-reads it from its
	            	// start. The value b.length + 1 tells the caller that everything was consumed.
	            	if( ( aLastBlock && end < b.length ) || end == 0 ) {
	            	
	            		String s = new String( b, end, b.length - end, iMode );

                        if( m > 0)
    	                    s = ExpTab( s, m );
        	            iStrings.addElement( s );

						end = b.length + 1;
    	            }


				} catch( Throwable t ) {
					t.printStackTrace();
				}

            }
            return end;
        }
        //==============================================================================================================
        private String ExpTab( String aS, int aM ) {
            // Each tab becomes 8 spaces; there is no alignment to tab stops. The capacity covers m
            // tabs without regrowth.
            StringBuffer ret = new StringBuffer( aS.length() + aM * sTabExp.length() + 2 );
            for( int i = 0; i < aS.length(); i += 1 ) {

                char c = aS.charAt( i );
                if( c == '\t' )
                    ret.append( sTabExp );
                else
                    ret.append( c );
            }

            return ret.toString();
        }
        //==============================================================================================================
        private boolean CheckLineInStrings( int aLine ) {
            boolean ret = false;
            synchronized( iStrings ) {
                if( iBegStrings >= 0 ) {
                    if( aLine >= iBegStrings && aLine < iBegStrings + iStrings.size() ) {
                        // A whole block is copied into storage only once per parse; iTaken stops
                        // repeated requests for its other lines from copying it again.
                        // A request fetched before the last invalidating Recall takes nothing and
                        // leaves iTaken unset, so a later request can still take this block.
                        if( ! iTaken  )
                            synchronized( BG_TLogListModel.this ) {
                                if( iReqGen == iRecallCnt ) {
                                    Take( iStrings, iBegStrings );
                                    iTaken = true;
                                }
                            }
                        ret = true;
                    }
                }
            }

            return ret;
        }
    }
}
