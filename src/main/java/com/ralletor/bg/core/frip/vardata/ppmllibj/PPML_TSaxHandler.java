/*
 * Turns a PPML document read by a SAX parser into IVarDataConsumer calls, using a state machine in
 * iMode that both startElement and endElement read and advance. Attributes of SOURCE,
 * EXTERNAL_DATA and OCCURRENCE children collect in the iSrc fields and are acted on only when the
 * enclosing REUSABLE_OBJECT or MARK closes. A reusable object seen before DOCUMENT is buffered and
 * defined right after StartJob. Ids from the file are mapped in iIDMap to the ids the consumer
 * returns. All lengths are converted from points to thousandths of an inch (mils).
 */
package com.ralletor.bg.core.frip.vardata.ppmllibj;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class PPML_TSaxHandler extends DefaultHandler {
	protected IVarDataConsumer iConsumer;

	/**
	 * When true, startElement skips the Creator name and version check on the PPML element; set it
	 * before parsing.
	 */
	protected boolean iRelaxedCreatorCheck;

	/**
	 * M_START lasts until the first DOCUMENT; M_REUSABLE_START covers a REUSABLE_OBJECT before it;
	 * M_DOCUMENT lies between pages; M_REUSABLE covers an object inside the document; M_PAGE and
	 * M_MARK cover those elements; M_END follows the close of DOCUMENT_SET, and from then on every
	 * element is ignored.
	 */
	protected enum Mode_t {
		M_START, M_DOCUMENT, M_REUSABLE_START, M_REUSABLE, M_PAGE, M_MARK, M_END,
	}

	protected enum Token {
		T_PPML("PPML"),
		T_DOCUMENTSET("DOCUMENT_SET"),
		T_DOCUMENT("DOCUMENT"),
		T_REUSABLE("REUSABLE_OBJECT"),
		T_PAGE("PAGE"),
		T_MARK("MARK"),
		T_OBJECT("OBJECT"),
		T_SOURCE("SOURCE"),
		T_EXTDATA("EXTERNAL_DATA"),
		T_EXTDATAARY("EXTERNAL_DATA_ARRAY"),
		T_OCCURRENCE("OCCURRENCE"),
		T_OCCURRENCEREF("OCCURRENCE_REF"),
		T_PAGEDESIGN("PAGE_DESIGN"),
		T_UNKNOWN(null);
		private Token(String name) {tname=name;}
		/**
		 * Compares the name with each token in turn, ignoring case. An unlisted name yields
		 * T_UNKNOWN, whose null name is skipped so it never matches. Listed tokens with no branch
		 * in the switches, such as OBJECT, have no effect.
		 */
		public static Token Name2Token(String name) {
			Token tok=T_UNKNOWN;
			for(Token tl: values()) {
				if( tl.tname!=null && name.equalsIgnoreCase(tl.tname) ) {
					tok=tl;
					break;
				}
			}
			return tok;
		}
		private final String tname;
	}

	protected Mode_t iMode;
	/**
	 * These stay -1.0 and empty until a PPML element with a Creator attribute is read; without
	 * that attribute they keep those values and no check runs.
	 */
	protected double iVersion;
	protected String iCreator;

	protected boolean iFirstDocumentSection;
	/**
	 * Data of the object or mark currently open, reset whenever a REUSABLE_OBJECT or MARK starts:
	 * format code, size in mils, file, page index in the file (default 1) and occurrence id, where
	 * 0 means none.
	 */
	protected int iSrcType;
	protected double iSrcWidth;
	protected double iSrcHeight;
	protected String iSrcFileSpec;
	protected int iIndexFileSpec;
	protected int iSrcID;
	/**
	 * A REUSABLE_OBJECT closed before DOCUMENT, held with its file id until StartJob has run; a
	 * later one before DOCUMENT replaces it.
	 */
	protected Hashtable iReusableObjDict;
	protected int iReusableObjID;
	protected double iMarkX;
	protected double iMarkY;
	/**
	 * Job page size in mils taken from PAGE_DESIGN; -1 means not given, in which case DOCUMENT's
	 * Dimensions are used.
	 */
	protected double iJobWidth;
	protected double iJobHeight;

	/**
	 * Maps Integer occurrence ids from the file to the Integer ids returned by
	 * DefineReusableObject; a MARK's OCCURRENCE_REF is looked up here.
	 */
	protected Hashtable iIDMap;

	/**
	 * The id map is created once and cleared at the start and end of every parse, so one handler
	 * can parse documents one after another.
	 */
	public PPML_TSaxHandler(IVarDataConsumer consumer) {
		super();

		iConsumer=consumer;
		iRelaxedCreatorCheck=false;

		iIDMap=new Hashtable();
	}

	public void setRelaxedCreatorCheck(boolean b) {iRelaxedCreatorCheck=b;}

	public double getVersion() {return iVersion;}
	public String getCreator() {return iCreator;}

	/**
	 * Resets the per-parse state; iIndexFileSpec starts at 1, the default page index.
	 */
	public void startDocument() throws SAXException {
		iMode=Mode_t.M_START;
		iFirstDocumentSection=true;
		iReusableObjDict=null;
		iVersion=-1.0;
		iCreator="";
		iJobWidth=iJobHeight=-1.0;
		iSrcFileSpec=null;
		iIndexFileSpec=1;
		
		iIDMap.clear();
	}
	public void endDocument() throws SAXException {
		iReusableObjDict=null;
		iIDMap.clear();
	}

	public void startElement(String nsUri, String lName, String qName, Attributes attrs) throws SAXException {
		Token tok=Token.Name2Token(qName);

		switch( iMode ) {
		case M_START:
			switch( tok ) {
			case T_PPML:
				{
					String creator=attrs.getValue("Creator");
					if( creator!=null ) {
						// Creator has the form name:version and is split at the last colon, so
						// "CVarDataConsumerPPML:1.01" gives that name and version 1.01. No colon,
						// or a version that fails to parse, counts as version 1.0.
						int idx=creator.lastIndexOf(':');
						if( idx==-1 ) {
							iVersion=1.0;
							iCreator=creator;
						}
						else {
							try { iVersion=Double.parseDouble(creator.substring(idx+1)); }
							catch( Exception e ) { iVersion=1.0; }
							try { iCreator=creator.substring(0, idx); }
							catch( Exception e ) {}
						}
                        
						// Strict mode accepts only that creator with a version of at most 1.01:
						// 1.0 passes and 1.1 fails.
						if(!iRelaxedCreatorCheck) {
							if( ! iCreator.equals("CVarDataConsumerPPML") ) throw new PPML_Exception("File structure error. <PPML> - Unexpected Creator=\""+iCreator+"\".");
							if( iVersion>1.01 ) throw new PPML_Exception("File structure error. <PPML> - File version ("+iVersion+") is too high.");
						}
					}
				}
				break;
            
            case T_PAGEDESIGN:
            {
                String trimbox = attrs.getValue("TrimBox");
                if( trimbox==null ) throw new PPML_Exception("File structure error. <PAGE_DESIGN> - Missing \"TrimBox\" attribute.");
                // TrimBox is four space-separated numbers in points. The split limit of 4 puts any
                // extra numbers into the last value, which then fails to parse. A leading space
                // gives an empty first value, which fails the same way.
                String[] vals=trimbox.split(" +", 4);
                if( 4!=vals.length )
                    throw new PPML_Exception("File structure error. <PAGE_DESIGN> - Incorrect format: \"TrimBox="+trimbox+"\".");
                double left;
                double right;
                double top;
                double bottom;
                try {
                    left=Double.parseDouble(vals[0]);
                    top=Double.parseDouble(vals[1]);
                    right=Double.parseDouble(vals[2]);
                    bottom=Double.parseDouble(vals[3]);
                } catch( Exception e ) {
                    throw new PPML_Exception(e);
                }
                // Only a box at the origin is accepted, so right and bottom become the width and
                // height: "0 0 612 792" gives 8500 by 11000 mils.
                if(0!=left || 0!=top)
                    throw new PPML_Exception("File structure error. <PAGE_DESIGN> - Incorrect value: \"TrimBox="+trimbox+"\".");
                iJobWidth=pt2mil(right);
                iJobHeight=pt2mil(bottom);
            }

            break;

			case T_DOCUMENT:
				if( iFirstDocumentSection ) { // only one document section is allowed -> just ignore the rest
                    double jobWidth, jobHeight;
                    // If PAGE_DESIGN has not set both sizes, the Dimensions attribute, "width
                    // height" in points, is required instead.
                    if(iJobWidth==-1 || iJobHeight==-1) {
                        String dim=attrs.getValue("Dimensions");
                        if( dim==null ) throw new PPML_Exception("File structure error. <DOCUMENT> - Missing document size.");
                        String[] vals=dim.split(" +", 2);
                        if( 2!=vals.length )
                            throw new PPML_Exception("File structure error. <DOCUMENT> - Incorrect format: \"Dimensions="+dim+"\".");
                        double right;
                        double bottom;
                        try {
                            right=Double.parseDouble(vals[0]);
                            bottom=Double.parseDouble(vals[1]);
                        } catch (Exception e) {
                            throw new PPML_Exception(e);
                        }
                        jobWidth=pt2mil(right);
                        jobHeight=pt2mil(bottom);
                    }
                    else {
                        jobWidth=iJobWidth;
                        jobHeight=iJobHeight;
                    }

									
                    // StartJob receives {JD_PageSize: {JD_Width, JD_Height}}, with Double values
                    // in mils.
                    Hashtable size=new Hashtable();
                    size.put("JD_Width", new Double(jobWidth));
                    size.put("JD_Height", new Double(jobHeight));

                    Hashtable dict=new Hashtable();
                    dict.put("JD_PageSize", size);

                    try {
                        iConsumer.StartJob(dict);
                    } catch( Exception e ) {
                        throw new PPML_Exception(e);
                    }
                    
                    // The buffered object can be defined only now that the job has started; its
                    // file id is mapped to the returned id so later MARK references resolve.
                    if( iReusableObjDict!=null ) {
                        int id;
                        try {
                            id=iConsumer.DefineReusableObject(iReusableObjDict);
                        }	
                        catch( Exception e ) {
                            throw new PPML_Exception(e);
                        }
                        iIDMap.put(new Integer(iReusableObjID), new Integer(id));
                        iReusableObjDict=null; // dispose this otherwise useless data
                    }

                    
                    iMode=Mode_t.M_DOCUMENT;
                    iFirstDocumentSection=false;
                }
				break;

			// A REUSABLE_OBJECT before DOCUMENT clears the iSrc fields, is collected in
			// M_REUSABLE_START, and is buffered when it closes.
			case T_REUSABLE:
				iSrcType=0;
				iSrcHeight=0.0;
				iSrcWidth=0.0;
				iSrcFileSpec=null;
				iIndexFileSpec=1;
				iSrcID=0;
				iMode=Mode_t.M_REUSABLE_START;
				break;
        default:
            // does nothing
            break;
			}
			break;

		case M_DOCUMENT:
			switch( tok ) {
			// Inside the document, a REUSABLE_OBJECT is defined on the consumer as soon as it
			// closes.
			case T_REUSABLE:
				iSrcType=0;
				iSrcHeight=0.0;
				iSrcWidth=0.0;
				iSrcFileSpec=null;
				iIndexFileSpec=1;
				iSrcID=0;
				iMode=Mode_t.M_REUSABLE;
				break;

			// EndPage follows when PAGE closes in M_PAGE; MARK elements are handled only in
			// between.
			case T_PAGE:
				try {
					iConsumer.StartPage();
				}
				catch( Exception e ) {
					throw new PPML_Exception(e);
				}
				iMode=Mode_t.M_PAGE;
				break;
        default:
            // does nothing
            break;
			}
			break;

		case M_PAGE:
			switch( tok ) {
			case T_MARK:
				{
					String pos=attrs.getValue("Position");
					if( pos==null ) throw new PPML_Exception("File structure error. <MARK> - Missing \"Position\" attribute.");

					// Position is "x y" in points, converted to mils and held until the MARK
					// closes: "72 144" gives 1000 and 2000. The iSrc fields are reset so the mark
					// does not inherit data from a previous object.
					String[] values=pos.split(" +", 2);
					if( 2!=values.length ) throw new PPML_Exception("File structure error. <MARK> - Incorrect format: \"Position="+pos+"\".");

					double posX;
					double posY;
					try {
						posX=Double.parseDouble(values[0]);
						posY=Double.parseDouble(values[1]);
					}
					catch( Exception e ) {
						throw new PPML_Exception(e);
					}
                    
					iMarkX=pt2mil(posX);
					iMarkY=pt2mil(posY);

					iSrcType=0;
					iSrcHeight=0.0;
					iSrcWidth=0.0;
					iSrcFileSpec=null;
					iIndexFileSpec=1;
					iSrcID=0;
					iMode=Mode_t.M_MARK;
				}
				break;
        default:
            // does nothing
            break;
			}
			break;

		// Child elements of an object or mark set the iSrc fields; a later child of the same kind
		// overwrites an earlier one.
		case M_REUSABLE_START:
		case M_REUSABLE:
		case M_MARK:
			switch( tok ) {
			case T_SOURCE:
				{
					String format=attrs.getValue("Format");
					// If Format is absent, iSrcType keeps its value, which is 0 (undefined) right
					// after the reset; any MIME type other than the two listed also maps to
					// undefined.
					if( format!=null ) {
						if( format.equalsIgnoreCase("application/pdf") ) iSrcType=IOptionNames.JD_FMT_PDFSC;
                        else if( format.equalsIgnoreCase("application/jlt") ) iSrcType=IOptionNames.JD_FMT_JLT;
						else iSrcType=IOptionNames.JD_FMT_UNDEFINED;
					}
					String dim=attrs.getValue("Dimensions");
					// Dimensions is optional; without it, width and height stay 0.
					if( dim!=null ) {
						String[] values=dim.split(" +", 2);
						if( 2!=values.length ) throw new PPML_Exception("File structure error. <SOURCE> - Incorrect fomat: \"Dimensions="+dim+"\".");
						double width;
						double height;
						try {
							width=Double.parseDouble(values[0]);
							height=Double.parseDouble(values[1]);
						}
						catch( Exception e ) {
							throw new PPML_Exception(e);
						}
						iSrcWidth=pt2mil(width);
						iSrcHeight=pt2mil(height);
					}
				}
				break;

			case T_EXTDATA:
				iSrcFileSpec=null;
				{
					String src=attrs.getValue("Src");
					if( src==null ) throw new PPML_Exception("File structure error. <EXTERNAL_DATA> - Missing \"Src\" attribute.");
					iSrcFileSpec=src;
				}
				break;

			// Index is an integer page index in the file; it reaches the consumer, as
			// JD_PageIndex, only for marks.
			case T_EXTDATAARY:
				iSrcFileSpec=null;
				iIndexFileSpec=1;
				{
					String src=attrs.getValue("Src");
					if( src==null ) throw new PPML_Exception("File structure error. <EXTERNAL_DATA_ARRAY> - Missing \"Src\" attribute.");
					iSrcFileSpec=src;
					String index=attrs.getValue("Index");
					if( index==null ) throw new PPML_Exception("File structure error. <EXTERNAL_DATA_ARRAY> - Missing \"Index\" attribute.");
					try {
						iIndexFileSpec=Integer.parseInt(index);
					}
					catch( Exception e ) {
						throw new PPML_Exception("File structure error. <EXTERNAL_DATA_ARRAY> - Incorrect format: \"Index="+index+"\".", e);
					}
				}
				break;
			
            // OCCURRENCE gives a reusable object a numeric id and OCCURRENCE_REF refers to one.
            // Both store into iSrcID, so a nonzero value inside a MARK makes the mark a reference.
            case T_OCCURRENCE:
                {
                    String name=attrs.getValue("Name");
                    if(null==name) throw new PPML_Exception("File structure error. <OCCURRENCE> - Missing \"Name\" attribute.");
                    
                    int id;
                    try {
                        id=Integer.parseInt(name);
                    } catch(Exception e) {
                        throw new PPML_Exception("File structure error. <OCCURRENCE> - Incorrect format: \"Name="+name+"\".", e);
                    }
                    iSrcID=id;
                }
                break;
                
            case T_OCCURRENCEREF:
                {
                    String ref=attrs.getValue("Ref");
                    if(null==ref) throw new PPML_Exception("File structure error. <OCCURRENCE_REF> - Missing \"Ref\" attribute.");
                    
                    int id;
                    try {
                        id=Integer.parseInt(ref);
                    } catch(Exception e) {
                        throw new PPML_Exception("File structure error. <OCCURRENCE_REF> - Incorrect format: \"Ref="+ref+"\".", e);
                    }
                    iSrcID=id;
                }
                break;
        default:
            // does nothing
            break;
                }
			break;
    default:
        // does nothing
        break;
		}
	}

	/**
	 * Completes the actions begun in startElement and returns iMode to the enclosing state;
	 * closing tags that do not match the current state are ignored. EndJob is called only when
	 * DOCUMENT_SET closes in M_DOCUMENT.
	 */
	public void endElement(String nsUri, String lName, String qName) throws SAXException {
		Token tok=Token.Name2Token(qName);

		switch( iMode ) {
		case M_DOCUMENT:
			switch( tok ) {
			case T_DOCUMENTSET:
				try {
					iConsumer.EndJob();
				}
				catch( Exception e ) {
					throw new PPML_Exception(e);
				}
				iMode=Mode_t.M_END;
				break;
        default:
            // does nothing
            break;
			}
			break;

		case M_PAGE:
			switch( tok ) {
			case T_PAGE:
				try {
					iConsumer.EndPage();
				}
				catch( Exception e ) {
					throw new PPML_Exception(e);
				}
				iMode=Mode_t.M_DOCUMENT;
				break;
        default:
            // does nothing
            break;
			}
			break;

		case M_REUSABLE_START:
			switch( tok ) {
			case T_REUSABLE:
				// A reusable object must name its file through EXTERNAL_DATA or
				// EXTERNAL_DATA_ARRAY; its page index is not put into the dictionary.
				if( null==iSrcFileSpec ) throw new PPML_Exception("File structure error. <REUSABLE_OBJECT> - Missing <EXTERNAL_DATA>.");
				iReusableObjDict=new Hashtable();
				iReusableObjDict.put("JD_FileName", iSrcFileSpec);
				iReusableObjDict.put("JD_Format",  new Integer(iSrcType));
				iReusableObjDict.put("JD_Width",   new Double(iSrcWidth));
				iReusableObjDict.put("JD_Height",  new Double(iSrcHeight));

				// The file id is kept so the consumer's id can be mapped once the object is
				// defined after StartJob.
				iReusableObjID=iSrcID;
				iSrcFileSpec=null; // not needed anymore
				iMode=Mode_t.M_START;

				break;
        default:
            // does nothing
            break;
		}
			break;

		case M_REUSABLE:
			switch( tok ) {
			case T_REUSABLE:
				{
					if( null==iSrcFileSpec ) throw new PPML_Exception("File structure error. <REUSABLE_OBJECT> - Missing <EXTERNAL_DATA>.");
					Hashtable opts=new Hashtable();
					opts.put("JD_FileName", iSrcFileSpec);
					opts.put("JD_Format",  new Integer(iSrcType));
					opts.put("JD_Width",   new Double(iSrcWidth));
					opts.put("JD_Height",  new Double(iSrcHeight));

					int id;
					try {
						id=iConsumer.DefineReusableObject(opts);
					}
					catch( Exception e ) {
						throw new PPML_Exception(e);
					}
					iSrcFileSpec=null; // no longer needed
                    
                    // A repeated file id overwrites the earlier mapping.
                    iIDMap.put(new Integer(iSrcID), new Integer(id));
                    
					iMode=Mode_t.M_DOCUMENT;
				}
				break;
        default:
            // does nothing
            break;
			}
			break;

		case M_MARK:
			switch( tok ) {
			case T_MARK:
                // The referenced id must already be in iIDMap, which means its object closed
                // earlier in the file.
                if(0!=iSrcID) {
                    // referenced Occurrence
                    Object obj;
                    int id;
                    if( null==(obj=iIDMap.get(new Integer(iSrcID))) )
                        throw new PPML_Exception("File structure error. <MARK> - Referencing undefined id ("+iSrcID+").");
                    id=((Integer)obj).intValue();
                    
                    try {
                        iConsumer.Mark(iMarkX, iMarkY, id);
                    } catch(Exception e) {
                        throw new PPML_Exception(e);
                    }
                }
                else {
                    // JDF: external data

                    if(null==iSrcFileSpec) throw new PPML_Exception("File structure error. <MARK> - Missing <EXTERNAL_DATA>.");

                    // Otherwise the mark carries its own object: file, page index (1 unless
                    // EXTERNAL_DATA_ARRAY set it), format, and size in mils.
                    Hashtable opts=new Hashtable();
                    opts.put("JD_FileName"  , iSrcFileSpec);
                    opts.put("JD_PageIndex" , new Integer(iIndexFileSpec));
                    opts.put("JD_Format"    , new Integer(iSrcType));
                    opts.put("JD_Width"     , new Double(iSrcWidth));
                    opts.put("JD_Height"    , new Double(iSrcHeight));

                    try {
                        iConsumer.Mark(iMarkX, iMarkY, opts);
                    }
                    catch( Exception e ) {
                        throw new PPML_Exception(e);
                    }
                }
                // Back to M_PAGE, so the following MARKs and the close of PAGE are handled.
                iMode=Mode_t.M_PAGE;
				break;
			}
			break;

    default:
        // does nothing
        break;
		}
	}

	/**
	 * Warnings and recoverable errors are only printed to stderr, so parsing goes on; fatalError
	 * prints and then rethrows, which stops the parse.
	 */
	public void warning(SAXParseException e) throws SAXException {
		System.err.println("PPML: Warning: "+e.getMessage()+" at line: "+e.getLineNumber());
	}
	public void error(SAXParseException e) throws SAXException {
		System.err.println("PPML: Error: "+e.getMessage()+" at line: "+e.getLineNumber());
	}
	public void fatalError(SAXParseException e) throws SAXException {
		System.err.println("PPML: Fatal error: "+e.getMessage()+" at line: "+e.getLineNumber());
		throw e;
	}

	/**
	 * Converts points (1/72 inch) to thousandths of an inch: 72 pt gives 1000 and 612 pt gives
	 * 8500.
	 */
	protected double pt2mil(double pt) {
		return pt*1000.0/72.0;
	}
}
