package com.ralletor.bg.core.server.bgtypes;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

public class BG_THumanReadableInputStream {

	/** Globale gegevens.
	 *
	 */
	static private Object sIgnoreBG_IPackable = null;

	/** De tokenizer .
	 */
	private StreamTokenizer iTokenizer ;

	/** Lege StringStream
	 */
	private ByteArrayOutputStream iBytesStr;

	/** Initialisatie ai.
	 */
	public BG_THumanReadableInputStream(InputStream pInputStream) {
		this(new BufferedReader(new InputStreamReader(pInputStream)));
	}

	/** Initialisatie ai.
	 */
	public BG_THumanReadableInputStream(Reader pReader)
	{
		this(new BufferedReader(pReader));
	}

	/** Initialisatie ai.
	 */
	public BG_THumanReadableInputStream(BufferedReader pBufferedReader)
	{
		iTokenizer = new StreamTokenizer(pBufferedReader) ;
		InstallSyntax() ;
	}

	/** Doe syntax insstallatie .
	 */
	public void InstallSyntax()
	{
		InstallSyntax(iTokenizer) ;
	}

	/** Doe syntax insstallatie .
	 */
	static public void InstallSyntax(StreamTokenizer pTokenizer)
	{
		//-- in principe is de syntax als volgt:
		//	FloatOrNumber:0 oft ook .1234 oft 3.1 en -, en + en .
		//	IdCharactor:{a-zA-Z}_0-9 en _ in de volgorde
		//	String:tussen "" en 
		//	Character:tussen '' en 
		//	White Space en 0 tot 32

		pTokenizer.resetSyntax() ;
		//-- Word chars.
		pTokenizer.wordChars('a', 'z');
		pTokenizer.wordChars('A', 'Z');
		pTokenizer.wordChars(160, 255) ;
		pTokenizer.wordChars('-','-');
		pTokenizer.wordChars('+','+');
		pTokenizer.wordChars('.','.');
		pTokenizer.wordChars('0','9');
		pTokenizer.wordChars('_','_');

		pTokenizer.whitespaceChars(0, ' ');

		pTokenizer.ordinaryChar('\"');
		pTokenizer.ordinaryChar('\'');
	}


	/** Classen constructor.
	 */
	public BG_THumanReadableInputStream(StreamTokenizer pTokenizer)
	{
		iTokenizer = pTokenizer ;
	}

	/** Met deze methode kan je aangeven wat er moet gedaan worden met de IPackable's
	 */
	public static final Object SetIgnoreBG_IPackable(Object pNewValue)
	{
		Object aOldValue = sIgnoreBG_IPackable ;
		sIgnoreBG_IPackable = pNewValue ;
		return aOldValue ;
	}

	/** lees gewoon het volgend object .
	 */
	public final Object ReadObject() throws IOException, BG_EHRSyntaxError
	{
		Object aResultaat = null ;
		boolean bezig = true ;

		while (bezig)
		{
			switch (iTokenizer.nextToken())
			{
			case StreamTokenizer.TT_WORD :
			{
				//-- Bekijk wat we gelezen hebben .
				aResultaat = WordRead(iTokenizer.sval) ;
				bezig = false ;
				break ;
			}

			case StreamTokenizer.TT_NUMBER :
			{
				//-- Dit mag in feite niet bestaan ???
				throw new BG_EHRSyntaxError("hoe kan dat nu?") ;
			}
			case StreamTokenizer.TT_EOF :
			{
				bezig = false ;
				throw new EOFException() ;
			}
			case StreamTokenizer.TT_EOL :
			{
				//-- lees nu verder.
				break ;
			}

			case '\"' :
			{
				aResultaat = ReadString() ;
				bezig = false ;
				break ;
			}

			case '\'' :
			{
				aResultaat = ReadCharacter() ;
				bezig = false ;
				break ;
			}

			default : 
			{
				throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadObject:" +
											"UnExpected character <" + iTokenizer.ttype + ">" +
											" at line " + iTokenizer.lineno()) ;
			}
			}
		}
		return aResultaat ;
	}

	/**
	 *
	 */
	private final Object WordRead(String pToRead) throws IOException, NumberFormatException, BG_EHRSyntaxError
	{
		Object aResultaat = null ;

		String aToRead = pToRead.toUpperCase() ;

		if (aToRead.compareTo("TRUE") == 0)
		{
			aResultaat = Boolean.TRUE ;
		}
		else if (aToRead.compareTo("FALSE") == 0)
		{
			aResultaat = Boolean.FALSE ;
		}
		else if (aToRead.compareTo("NULL") == 0)
		{
			aResultaat = null ;
		}
		else if (aToRead.compareTo("ILLEGAL") == 0)
		{
			aResultaat = BG_TAnyNull.sInstance ;
		}
		else
		{
			//-- Bekijk eerst of het geen getal is.
			char aCharFirst = pToRead.charAt(0) ;
			if (((aCharFirst >= '0') && (aCharFirst <= '9')) || 
					(aCharFirst == '+') || (aCharFirst == '-'))
			{
				aResultaat = NumberRead(pToRead) ;
			}
			else
			{
				//-- Lees de human Readable.
				aResultaat = ReadHumanReadable(pToRead) ;
			}
		}
		return aResultaat ;
	}

	/**
	 *
	 */
	final  String ReadString() throws IOException, BG_EHRSyntaxError
	{
		boolean bezig = true ;
		boolean leesOctet = false ;
		char[]  temp1 = null ;
		if (iBytesStr == null)
		{
			iBytesStr = new ByteArrayOutputStream(300) ;
		}
		iBytesStr.reset() ;
		
		//-- Alle karakters worden nu apart gelezen.
		iTokenizer.resetSyntax() ;

		int aWaarde ;
		while (bezig)
		{
			//-- Bekijk het volgende token
			aWaarde = iTokenizer.nextToken() ;
			if (aWaarde == StreamTokenizer.TT_EOF)
			{
				throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:" +
											"missing end quote at line " + iTokenizer.lineno()) ;
			}

			if (leesOctet)
			{
				leesOctet = false ;
				//-- Lees nu een octett
				switch (aWaarde)
				{
					case  '0' :
					case  '1' :
					case  '2' :
					case  '3' :
					case  '4' :
					case  '5' :
					case  '6' :
					case  '7' :
					{
						//-- Neem waarde
						aWaarde = ((aWaarde - '0') * 64) +
								8 * ReadOctDigit() +
								ReadOctDigit() ;
						//-- push de waarde
						iBytesStr.write(aWaarde) ;
						break ;
					}
					
					case  'b' :
					{
						iBytesStr.write('\b') ;
						break ;
					}
					
					case  't' :
					{
						iBytesStr.write('\t') ;
						break ;
					}
					
					case  'n' :
					{
						iBytesStr.write('\n') ;
						break ;
					}
					
					case  'r' :
					{
						iBytesStr.write('\r') ;
						break ;
					}
					
					case  'u':
					{
						//-- Neem de waarde
						aWaarde =  ((((ReadHexDigit() * 16) +
								ReadHexDigit()) * 16) +
								ReadHexDigit()) * 16 +
								ReadHexDigit() ;
						if (temp1  == null)
						{
							temp1 = new char[1] ;
						}
						
						temp1[0] = (char)aWaarde ;
						//-- push de waarde als UTF-8
						iBytesStr.write((new String(temp1)).getBytes(StandardCharsets.UTF_8)) ;
						break ;
					}

					case  '\'':
					case  '\"':
					case  '\\':
					{
						iBytesStr.write(aWaarde) ;
						break ;
					}

					default:
					{
						throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:" +
													"Special character at line " + iTokenizer.lineno() +
													":" + aWaarde) ;
					}
				}
			}
			else
			{
				switch (aWaarde)
				{
					case	'\"' : 
					{
						bezig = false ;
						break ;
					}
					
					case '\\' :
					{
						leesOctet = true ;
						break ;
					}

					default :
					{
						//-- a char above 127 (a run of chars above 255 comes as a word) is pushed as UTF-8
						if (aWaarde == StreamTokenizer.TT_WORD)
							iBytesStr.write(iTokenizer.sval.getBytes(StandardCharsets.UTF_8)) ;
						else if (aWaarde > 127)
							iBytesStr.write(String.valueOf((char)aWaarde).getBytes(StandardCharsets.UTF_8)) ;
						else
							iBytesStr.write(aWaarde) ;
						break ;
					}
				}
			}
		}
		InstallSyntax() ;
		return iBytesStr.toString(StandardCharsets.UTF_8);
	}

	/**
	 *
	 */
	private final int ReadOctDigit() throws BG_EHRSyntaxError, IOException
	{
		int aResultaat ;

		//-- Lees de volgende digit.
		aResultaat = iTokenizer.nextToken() ;
		switch (aResultaat)
		{
		case	StreamTokenizer.TT_EOF :
		{
			throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:" +
										"bad octet11 " + iTokenizer.lineno()) ;
		}
		case	StreamTokenizer.TT_WORD :
		case  StreamTokenizer.TT_NUMBER :
		case  StreamTokenizer.TT_EOL :
		default :
		{
			if ((aResultaat >= '0') && (aResultaat <= '7'))
			{
				//-- correct
				aResultaat -= '0' ;
			}
			else
			{
				throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:" +
											"bad octet12 " + iTokenizer.lineno()) ;
			}
		}
		}
		return aResultaat ;
	}

	/**
	 *
	 */
	private final int ReadHexDigit() throws BG_EHRSyntaxError, IOException
	{
		int aResultaat ;

		//-- Lees de volgende digit.
		aResultaat = iTokenizer.nextToken() ;
		switch (aResultaat)
		{
		case  StreamTokenizer.TT_EOF:
		{
			throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:" +
										"bad hex11 " + iTokenizer.lineno()) ;
		}

		default:
		{
			if (((aResultaat >= '0') && (aResultaat <= '9')) ||  
						((aResultaat >= 'a') && (aResultaat <= 'f')) || 
						((aResultaat >= 'A') && (aResultaat <= 'F')))
			{
				aResultaat = Character.digit((char)aResultaat, 16) ;
			}
			else
			{
				throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadString:" +
											"bad hex12 " + iTokenizer.lineno()) ;
			}
		}
		}
		return aResultaat ;
	}

	/**
	 *
	 */
	private final Character ReadCharacter() throws IOException, BG_EHRSyntaxError
	{
		Character aResultaat ;
		String aErrorXver = "BG_THumanReadableInputStream.ReadCharacter:" +
							"UnExpected character at line " + iTokenizer.lineno() ;

		//-- Spatie en tab mogen hier als karakter gelezen worden
		iTokenizer.ordinaryChars(0, ' ') ;
		int aEersteToken = iTokenizer.nextToken() ;
		iTokenizer.whitespaceChars(0, ' ') ;
		switch (aEersteToken)
		{
		case StreamTokenizer.TT_WORD :
		{
			//-- lees normale character
			if (iTokenizer.sval.length() == 1)
			{
				aResultaat = new Character(iTokenizer.sval.charAt(0)) ;
			}
			else
			{
				throw new BG_EHRSyntaxError(aErrorXver);
			}
			break;
		}
		case StreamTokenizer.TT_NUMBER :
		case  StreamTokenizer.TT_EOF :
		case  StreamTokenizer.TT_EOL:
		{
			throw new BG_EHRSyntaxError(aErrorXver);
		}

		case '\\' :
		{
			//-- Speciale character volgt
			int aWaarde ;
			switch (iTokenizer.nextToken())
			{
				case StreamTokenizer.TT_WORD :
				{
					//-- lees normale character
					if (iTokenizer.sval.length() == 1)
					{
						switch (iTokenizer.sval.charAt(0))
						{
						case 'r' :
						{
							aResultaat = new Character('\r');
							break ;
						}
						
						case 'n' :
						{
							aResultaat = new Character('\n');
							break ;
						}
						
						case 't' :
						{
							aResultaat = new Character('\t');
							break ;
						}
						
						case 'b' :
						{
							aResultaat = new Character('\u0008');
							break ;
						}
						
						default :
						{
							throw new BG_EHRSyntaxError(aErrorXver) ;
						}
						}
					}
					else if ((iTokenizer.sval.charAt(0) >= '0') && (iTokenizer.sval.charAt(0) <= '7'))
					{
						int aEersteWaarde = OctalCharacterRead(iTokenizer.sval) ;

						//- Bekijk nu de volgende karackter: Indien '\'' dan is het gelukt (end quote is al gelezen).
						aWaarde = iTokenizer.nextToken() ;
						switch (aWaarde)
						{
							case '\'' :
							{
								return new Character((char)aEersteWaarde) ;
							}
							
							case '\\' :
							{
								iTokenizer.nextToken() ;
								byte	aPartialStr1[] = new byte[2] ;
								aPartialStr1[0] = (byte)aEersteWaarde ;
								aWaarde = OctalCharacterRead(iTokenizer.sval) ;
								aPartialStr1[1] = (byte)aWaarde ;

								//-- Bekijk nu de volgende karackter: Indien '\'' dan is het gelukt.
								aWaarde = iTokenizer.nextToken() ;
								switch(aWaarde)
								{
								case '\'' :
								{
									return (new String(aPartialStr1, StandardCharsets.UTF_8)).charAt(0);
								}
								case '\\' :
								{
									//-- Drie karakters
									iTokenizer.nextToken() ;
									byte aPartialStr2[] = new byte[3] ;
									aPartialStr2[0] = aPartialStr1[0] ;
									aPartialStr2[1] = aPartialStr1[1] ;
									aWaarde = OctalCharacterRead(iTokenizer.sval) ;
									aPartialStr2[2] = (byte)aWaarde ;
									//- Bekijk nu de volgende karackter: Indien '\'' dan is het gelukt.
									aWaarde = iTokenizer.nextToken() ;
									if (aWaarde == '\'')
									{
										return (new String(aPartialStr2, StandardCharsets.UTF_8)).charAt(0);
									}
									else
									{
										throw new BG_EHRSyntaxError(aErrorXver) ;
									}
								}
								default : 
								{
									throw new BG_EHRSyntaxError(aErrorXver) ;
								}
								}
							}
							default : 
							{
								throw new BG_EHRSyntaxError(aErrorXver) ;
							}
						}
					}
					else if (iTokenizer.sval.charAt(0) == 'u')
					{
						aResultaat = new Character((char)HexCharacterRead(iTokenizer.sval)) ;

						break ;
					}
					else 
					{
						throw new BG_EHRSyntaxError(aErrorXver) ;
					}
					break;
				}
				case StreamTokenizer.TT_NUMBER :
				case  StreamTokenizer.TT_EOF :
				case  StreamTokenizer.TT_EOL:
				{
					throw new BG_EHRSyntaxError(aErrorXver) ;
				}
				case '\'' :
				{
					aResultaat = new Character('\''); 
					break; 
				}
				case '\\' :
				{
					aResultaat = new Character('\\'); 
					break; 
				}
				default : 
				{
					throw new BG_EHRSyntaxError(aErrorXver) ;
				}
			}
			break ;	
		}
		default :
		{
			aResultaat = new Character((char)iTokenizer.ttype);
			break ;
		}
		}

		//-- Neem nu de end quote weg
		if (iTokenizer.nextToken() != '\'')
		{
			throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadCharacter:" +
										"missing end quote at line " + iTokenizer.lineno()) ;
		}
		return aResultaat ;
	}

	/** afhandeling van getallen
	 */
	private final Object NumberRead(String pToRead) throws NumberFormatException, BG_EHRSyntaxError
	{
		Object aResultaat = null ;
		
		String	aErrorXver = new String("BG_THumanReadableInputStream.NumberRead:" +
					"unexpected - " + iTokenizer.lineno()) ;
		boolean lIsPositive = false ;
		boolean lIsNegative = false ;
		if (pToRead.charAt(0) == '+')
		{
			lIsPositive = true ;
		}
		if (pToRead.charAt(0) == '-')
		{
			lIsNegative = true ;
		}

		String aToRead = pToRead.toUpperCase() ;
		if (lIsPositive)
		{
			aToRead = aToRead.substring(1) ;
		}
		if ((aToRead.indexOf('.') < 0) && (aToRead.indexOf('E') < 0))
		{
			//-- Nu hebben we geen . laat staan een double of een float
			if (lIsNegative)
			{
				aToRead = aToRead.substring(1);
			}
			//-- Nu hebben we een Int een Long, een Byte of een Unsigned number
			int aRadix = 10 ;
			if (lIsNegative)
			{
				aToRead = "-" + aToRead ;
			}
			
			//-----
			int aLen = aToRead.length() ;
			if (aToRead.endsWith("UB"))
			{
				if (lIsNegative)
				{
					throw new BG_EHRSyntaxError(aErrorXver) ;
				}
				aResultaat = new BG_TUInt8(Integer.parseInt(aToRead.substring(0, aLen - 2), aRadix)); 
			}
			else if (aToRead.endsWith("US"))
			{
				if (lIsNegative)
				{
					throw new BG_EHRSyntaxError(aErrorXver) ;
				}
				aResultaat = new BG_TUInt16(Integer.parseInt(aToRead.substring(0, aLen - 2), aRadix)); 
			}
			else if (aToRead.endsWith("UL"))
			{
				if (lIsNegative)
				{
					throw new BG_EHRSyntaxError(aErrorXver) ;
				}
				aResultaat = new BG_TUInt32(Long.parseLong(aToRead.substring(0, aLen - 2), aRadix)); 
			}
			else if (aToRead.endsWith("UX"))
			{
				if (lIsNegative)
				{
					throw new BG_EHRSyntaxError(aErrorXver) ;
				}
				aResultaat = new BG_TUInt64(Long.parseLong(aToRead.substring(0, aLen - 2), aRadix)); 
			}
			else if (aToRead.endsWith("U"))
			{
				if (lIsNegative)
				{
					throw new BG_EHRSyntaxError(aErrorXver);
				}
				aResultaat = new BG_TUInt32(Long.parseLong(aToRead.substring(0, aLen - 1), aRadix)); 
			}
			else if (aToRead.endsWith("B"))
			{
				aResultaat = Byte.parseByte(aToRead.substring(0, aLen - 1), aRadix);
			}
			else if (aToRead.endsWith("S"))
			{
				aResultaat = Short.parseShort(aToRead.substring(0, aLen - 1), aRadix); 
			}
			else if (aToRead.endsWith("L"))
			{
				aResultaat = Integer.parseInt(aToRead.substring(0, aLen - 1), aRadix); 
			}
			else if (aToRead.endsWith("X"))
			{
				aResultaat = Long.parseLong(aToRead.substring(0, aLen - 1), aRadix); 
			}
			else
			{
				//-- Nu is het genogd
				aResultaat = Integer.parseInt(aToRead, aRadix);
			}
		}
		else
		{
			//-- Nu hebben we te maken met een: float, double.
			int aLen = aToRead.length() ;
			if (aToRead.endsWith("S"))
			{
				aResultaat = Float.valueOf(aToRead.substring(0, aLen - 1)) ;
			}
			else if (aToRead.endsWith("L"))
			{
				aResultaat = Double.valueOf(aToRead.substring(0, aLen - 1)) ;
			}
			else
			{
				// Nu weten we het echt niet .... het word een double.
				aResultaat = Double.valueOf(aToRead) ;
			}
		}
		return aResultaat ;
	}

	/**
	 *
	 */
	private final int OctalCharacterRead(String pStr) throws BG_EHRSyntaxError, NumberFormatException
	{
		int aResultaat = -1 ;

		if (pStr.length() != 3)
		{
			throw new BG_EHRSyntaxError("Bad Octal Character Format at line " + iTokenizer.lineno()) ;
		}

		aResultaat = Integer.parseInt(pStr, 8) ;
		return aResultaat ;
	}

	/** Lees het hex character
	 */
	private final int HexCharacterRead(String pStr) throws BG_EHRSyntaxError, NumberFormatException
	{
		int aResultaat ;

		if (pStr.length() != 5)
		{
			throw new BG_EHRSyntaxError("Bad Hex Character Format at line " + iTokenizer.lineno()) ;
		}
		String aPartialStr = pStr.substring(1) ;
		aResultaat = Integer.parseInt(aPartialStr,16) ;

		return aResultaat ;
	}

	/**
	 *
	 */
	private final Object ReadHumanReadable(String pWord) throws IOException, BG_EHRSyntaxError
	{
		Object aResultaat = null ;
		//-- we nemen gewoon aan dat de { gelijk achter de klasse naam staat.
		int aRead = iTokenizer.nextToken() ;
		if (aRead != '{')
		{
			throw new BG_EHRSyntaxError("ReadHumanReadable:" +
										"Missing { at line " + iTokenizer.lineno() + " read" +
										" <" + aRead + "> for class " + pWord);
		}

		if (pWord.compareTo("BG_TDict") == 0)
		{
			aResultaat = ReadHashtable() ;
		}
		else if (pWord.compareTo("BG_TArray") == 0)
		{
			aResultaat = ReadVector() ;
		}
		else if (pWord.compareTo("BG_TTime") == 0)
		{
			aResultaat = (Object)ReadDate() ;
		}
		else if (pWord.compareTo("BG_IPackable") == 0) 
		{
			return ReadBG_IPackable() ;
		}
		else
		{
			//-- We moeten een andere klass maken .
			Class	aKlassToCreate = null ;

			try
			{
				aKlassToCreate = BG_TBGTypes.GetBGClassFor(pWord) ;
			}
			catch (Exception e)
			{
				throw new BG_EHRSyntaxError(BG_TStreamException.MessageFrom2("ReadHumanReadable at line " + iTokenizer.lineno() + ":" + pWord, e));
			}

			try {
				//-- erst klass maken.
				aResultaat = aKlassToCreate.getDeclaredConstructor().newInstance();

				//-- Lees nu de klass
				((BG_IHumanReadable)aResultaat).BG_ReadFrom(iTokenizer);
			}
			catch (Exception e)
			{
				throw new BG_EHRSyntaxError(BG_TStreamException.MessageFrom2("ReadHumanReadable at line " + iTokenizer.lineno() + ":" + pWord, e));
			}
		}

		//-- Neem nu { } weg indien deze bestaat
		int aCount = 1 ;	//-- het aantal open {
		while (aCount > 0)
		{
			aRead = iTokenizer.nextToken() ;
			if (aRead == '}')
			{
				aCount-- ;
			}
			else if (aRead == '{')
			{
				aCount++ ;
			}
			else  if (aRead == StreamTokenizer.TT_EOF || aRead == StreamTokenizer.TT_EOL)
			{
				throw new BG_EHRSyntaxError("ReadHumanReadable:" +
											"Missing } at line " + iTokenizer.lineno()) ;
			}
		}
		return aResultaat ;
	}

	/**
	 *
	 */
	private final Object ReadBG_IPackable() throws IOException
	{
		Object aResultaat = null ;

		//-- Initialisatie vna de buffer.
		ByteArrayOutputStream aBuffer = new ByteArrayOutputStream(512) ;

		while ((iTokenizer.nextToken() != '}'))
		{
			if (iTokenizer.ttype == StreamTokenizer.TT_EOF)
			{
				throw new EOFException() ;
			}
			try
			{
				//-- Neem de eerst token/string
				String aToRead = iTokenizer.sval ;
				char	aBuf = ' ' ;
				for (int aCount = 0 ; aCount < aToRead.length() ; aCount += 2)
				{
					aBuf = (char)Integer.parseInt(aToRead.substring(aCount, aCount + 2), 16) ;
					aBuffer.write(aBuf) ;
				}
			}
			catch (Exception e) 
			{
				//-- Laad later maar eens kijken
				aBuffer = null ;
			}
		}

		if (aBuffer != null)
		{
			//-- Converteer dit realy-tje .
			BG_TInputStream aInputStream = new BG_TInputStream(new ByteArrayInputStream(aBuffer.toByteArray())) ;
			try
			{
				aResultaat = aInputStream.ReadObject() ;
			}
			catch (Exception e)
			{
				//-- uit te laten wat er moet gedaan worden
				aResultaat = null ;
			}
		}

		if (aResultaat == null)
		{
			if (sIgnoreBG_IPackable == null)
			{
				throw(new IOException("Problem parsing BG_IPackable")) ;
			}
			aResultaat = sIgnoreBG_IPackable  ;
		}
		return aResultaat ;
	}

	/**
	 *
	 */
	private final Hashtable ReadHashtable() throws IOException, BG_EHRSyntaxError
	{
		boolean bezig = true ;
		Hashtable aResultaat ;

		aResultaat = new java.util.Hashtable();
		//-- Lees nu de Hashtable
		//-- dit moet
		// [
		// 		int/wat dan ook
		// ]
		// =
		// lees aan

		synchronized (aResultaat)
		{
			while (bezig)
			{
				switch (iTokenizer.nextToken())
				{
					case  StreamTokenizer.TT_EOF:
					{
						throw new EOFException() ;
					}
					case  StreamTokenizer.TT_NUMBER:
					{
						//-- Dit mag in feite niet bestaan ???
						throw new BG_EHRSyntaxError("hoe kan dat nu?");
					}

					case  StreamTokenizer.TT_EOL:
					case  '[':
					{
						//-- lees nu verder.
						break ;
					}

					default: 
					{
						if (iTokenizer.ttype == '}')
						{
							bezig = false ;
							iTokenizer.pushBack() ;
						}
						else
						{
							throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadHashtable:" +
														"UnExpected character <" + iTokenizer.ttype + ">" +
														" at line " + iTokenizer.lineno()) ;
						}
					}
				}

				if (bezig)
				{
					//--lees nu het object als key
					Object aHulpObject = ReadObject() ;
					Object aHulpObject2 ;

					//-- Bekijk nu de volgende karackter: Indien ']' dan is het gelukt.
					if (iTokenizer.nextToken() == ']')
					{
						if (iTokenizer.nextToken() == '=')
						{
							//-- Nu weer het volgende object
							aHulpObject2 = ReadObject() ;
							//-- push in de array
							aResultaat.put(aHulpObject, aHulpObject2) ;
						}
						else
						{
							//-- Hulp iets wat verder geen oplossing kan bieden ;-(
							throw new BG_EHRSyntaxError("ReadHashtable:Missing = at line " + iTokenizer.lineno()) ;
						}
					}
					else
					{
						//-- Hulp iets wat verder geen oplossing kan bieden ;-(
						throw new BG_EHRSyntaxError("ReadHashtable:Missing ] at line " + iTokenizer.lineno()) ;
					}
				}
			} //-- while
		} //-- synchronize
		return aResultaat ;
	}

	/** Dit maakt gebruik van vector omati er voor tezorgen dat de grote in vector van dynamish is.
	 */
	private final Vector ReadVector() throws IOException, BG_EHRSyntaxError
	{
		boolean bezig = true ;
		Vector aResultaat ;

		aResultaat = new Vector(10);
		//-- Lees nu de Vector
		//-- dit moet
		// [
		//   int
		// ]
		// =
		// lees aan

		synchronized (aResultaat)
		{
			while (bezig)
			{
				switch (iTokenizer.nextToken())
				{
				case  StreamTokenizer.TT_EOF:
				{
					throw new EOFException() ;
				}
				case  StreamTokenizer.TT_NUMBER:
				{
					//-- Dit mag in feite niet bestaan ???
					throw new BG_EHRSyntaxError("hoe kan dat nu?");
				}

				case  StreamTokenizer.TT_EOL:
				case  '[':
				{
					//-- lees nu verder.
					break ;
				}
				default:
				{
					if (iTokenizer.ttype == '}')
					{
						bezig = false ;
						iTokenizer.pushBack() ;
					}
					else
					{
						throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadVector:" +
													"UnExpected character <" + iTokenizer.ttype + ">" +
													" at line " + iTokenizer.lineno()) ;
					}
				}
				}

				if (bezig)
				{
					//- kijk of er iets mis loopt mbv een integer
					Integer aHulpInt = (Integer)ReadObject() ;
					Object aHulpObject ;

					//-- Bekijk nu de volgende karackter: Indien ']' dan is het gelukt.
					if (iTokenizer.nextToken() == ']')
					{
						if (iTokenizer.nextToken() == '=')
						{
							aHulpObject = ReadObject() ;
							int aPlaats = aHulpInt.intValue() ;
							//-- push in de array
							aResultaat.ensureCapacity(aPlaats + 1) ; // dit 1 moet aanwezig zijn
							//-- We gaan dat aantal toevoegen:
							int aCount = aResultaat.size() ;
							while (aCount < aPlaats)
							{
								//-- Maak er maar iets van
								aResultaat.addElement(null) ;
								aCount++ ;
							}
							aResultaat.addElement(aHulpObject) ;
						}
						else
						{
							//-- Hulp iets wat verder geen oplossing kan bieden ;-(
							throw new BG_EHRSyntaxError("ReadVector:Missing = at line " + iTokenizer.lineno()) ;
						}
					}
					else
					{
						//-- Hulp iets wat verder geen oplossing kan bieden ;-(
						throw new BG_EHRSyntaxError("ReadVector:Missing ] at line " + iTokenizer.lineno()) ;
					}
				}
			} //-- while
		} //-- synchronisize
		return aResultaat ;
	}

	/**
	 *
	 */
	private final Date ReadDate() throws IOException, BG_EHRSyntaxError
	{
		//-- Haal de day er uit
		Integer	dag = (Integer)ReadNumberIgnore0() ;
		int aChar ;
		if ((aChar = iTokenizer.nextToken()) != '/')
		{
			throw new BG_EHRSyntaxError("ReadDate:d:Missing / at line " + iTokenizer.lineno()) ;
		}

		//-- De month
		Integer maand = (Integer)ReadNumberIgnore0() ;
		if ((aChar = iTokenizer.nextToken()) != '/')
		{
			throw new BG_EHRSyntaxError("ReadDate:m:Missing / at line " + iTokenizer.lineno()) ;
		}

		//-- Het jaar
		Integer jaar = (Integer)ReadObject() ;

		//-- uur
		Integer uur = (Integer)ReadNumberIgnore0() ;
		if ((aChar = iTokenizer.nextToken()) != ':')
		{
			throw new BG_EHRSyntaxError("ReadDate:h:Missing : at line " + iTokenizer.lineno()) ;
		}

		//-- Minuut
		Integer minuut = (Integer)ReadNumberIgnore0() ;
		if ((aChar = iTokenizer.nextToken()) != ':')
		{
			throw new BG_EHRSyntaxError("ReadDate:m:Missing : at line " + iTokenizer.lineno()) ;
		}

		//-- Seconde
		Object sekonde = ReadNumberIgnore0() ;
		double aSecs ;
		if (sekonde instanceof Integer)
		{
			aSecs = ((Integer)sekonde).doubleValue() ;
		}
		else if (sekonde instanceof Double)
		{
			aSecs = ((Double)sekonde).doubleValue() ;
		}
		else if (sekonde instanceof Float)
		{
			aSecs = ((Float)sekonde).doubleValue() ;
		}
		else 
		{
			throw new BG_EHRSyntaxError("ReadDate:Bad seconds at line " + iTokenizer.lineno()) ;
		}

		int aFloorSeconds = (int)Math.floor(aSecs) ;
		int aMilSeconds = (int)Math.round((aSecs - (double)aFloorSeconds) * 1000.0) ;

		GregorianCalendar aCal = new GregorianCalendar(jaar.intValue(), maand.intValue() - 1, dag.intValue(), uur.intValue(), minuut.intValue(), aFloorSeconds);
		aCal.add(Calendar.MILLISECOND, aMilSeconds) ;

		return aCal.getTime() ;
	}

	/**
	 *
	 */
	final Object ReadNumberIgnore0() throws IOException, BG_EHRSyntaxError
	{
		Object aResultaat = null ;
		//-- haal recursief maar gewoon 0'en weg

			
			switch (iTokenizer.nextToken())
			{
			case StreamTokenizer.TT_WORD :
			{
				//-- lees normale character
				String		aString = iTokenizer.sval ;
				//-- recursief 0'en er afhalen
				while (aString.startsWith("0"))
				{
					aString = aString.substring(1) ;
				}
				//-- Alleen 0 over ?
				if (aString.length() <= 0)
				{
					aString = "0" ;
				}
				else if (aString.startsWith("."))
				{
					//-- We hebben .faa
					aString = "0" + aString ;
				}
				//-- Nu kunnen we 'm laten lesen
				aResultaat = NumberRead(aString) ;
				break ;
			}
			default : 
			{
				//-- geen idee
				throw new BG_EHRSyntaxError("BG_THumanReadableInputStream.ReadNumberIgnore0:" +
											"UnExpected character <" + iTokenizer.ttype + ">" +
											" at line " + iTokenizer.lineno()) ;
			}
			}
		
		return aResultaat ;
	}
}
