/*
 * Turns a slash-separated parameter reference into a linked chain of AT_TParameterPath steps. The
 * nested Scanner wraps a StreamTokenizer, maps words and the characters /, [ and ] to int token
 * codes, and tracks a character offset that appears only in error messages. parse loops over
 * steps, step picks one method per step kind from the current token, and each of those methods
 * consumes tokens until the scanner sits on a slash or end of input. Parsing consumes the scanner,
 * so setParameterRef must be called again before the same text can be parsed a second time.
 */
package com.ralletor.bg.core.server.ticket;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;

public class AT_TParameterPathParser {

  private AT_TParameterPathParser.Scanner iScanner;

  public AT_TParameterPathParser(final String aParameterRef) {
    setParameterRef(aParameterRef);
  }

  public AT_TParameterPathParser() {
    setParameterRef("");
  }

  /**
   * Building the Scanner reads the first token at once, so a null argument fails inside
   * StringReader with NullPointerException. A leading unsupported reserved character throws
   * IllegalArgumentException here rather than during parse. The method is synchronized with parse
   * so the scanner is not replaced in the middle of a parse.
   */
  public synchronized void setParameterRef(final String aParameterRef) {
    this.iScanner = new Scanner(aParameterRef);
  }

  /**
   * Parse the string to a {@link AT_TParameterPath}
   * 
   * @return the AT_TParameterPath represented in the parameterstring
   * @throws ParameterPathSyntaxException if the parameterpath isn't correct
   *           ticketpath
   */
  public synchronized AT_TParameterPath parse() throws ParameterPathSyntaxException {
    // For an empty reference the result is null. A second call without setParameterRef also
    // returns null, because a successful parse leaves the scanner at EOF.
    return this.parse(null);
  }

  /**
   * head is the first step and current the last; each new step is attached with setNext. Leading
   * and repeated slashes are skipped, but a trailing slash fails: for "a/" the MapStep for a stops
   * on the slash, the loop skips it, reaches EOF, and step() throws Unexpected. Example: "a//b[2]"
   * gives MapStep(a) followed by VectorStep(b, 2).
   */
  private AT_TParameterPath parse(AT_TParameterPath head) throws ParameterPathSyntaxException {
    AT_TParameterPath current = head;
    while (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.EOF) {
      // ignore slashes at beginning step
      while (this.iScanner.getToken() == AT_TParameterPathParser.Scanner.SLASH) {
        // next token
        this.iScanner.next();
      }
      // parse singel step
      AT_TParameterPath.Step step = this.step();
      // add this step to the parameterpath
      AT_TParameterPath newStep = new AT_TParameterPath(step);
      if (current != null) {
        current.setNext(newStep);
      } else {
        head = newStep;
      }
      current = newStep;
    }
    return head;
  }

  /**
   * TaskInfo must be followed by a slash or end of input; the slash is left for parse to skip.
   */
  private AT_TParameterPath.TaskInfoStep taskInfo() throws ParameterPathSyntaxException {
    AT_TParameterPath.TaskInfoStep s = null;
    // sanity-check
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.TASKINFO) {
      throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }
    // next token
    this.iScanner.next();

    switch (this.iScanner.getToken()) {
      case AT_TParameterPathParser.Scanner.EOF:
      case AT_TParameterPathParser.Scanner.SLASH:
        s = new AT_TParameterPath.TaskInfoStep();
        break;
      default:
        throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }

    return s;
  }

  /**
   * Syntax is SWFTResource[name][AT_TTicket], so "SWFTResource[res1][AT_TTicket]" gives
   * SWFTTicketStep("res1"). The name must be a plain word, so a keyword such as TaskInfo inside
   * the first brackets is rejected.
   */
  private AT_TParameterPath.SWFTTicketStep swftResource() throws ParameterPathSyntaxException {
    AT_TParameterPath.SWFTTicketStep s = null;
    // sanity-check
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.SWFTRESOURCE) {
      throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }
    // next token
    this.iScanner.next();
    // check for brackets: [
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.OPENBRACKET) {
      throw new ParameterPathSyntaxException("[ expected:" + this.iScanner.toString());
    }
    // next token
    this.iScanner.next();
    // get the ticketname
    String aRes = null;
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.NAME) {
      throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }
    aRes = this.iScanner.getStrToken();
    // next token
    this.iScanner.next();
    // check for brackets: ]
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.CLOSEBRACKET) {
      throw new ParameterPathSyntaxException("[ expected:" + this.iScanner.toString());
    }
    // next token
    this.iScanner.next();
    // check for brackets: [
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.OPENBRACKET) {
      throw new ParameterPathSyntaxException("[ expected:" + this.iScanner.toString());
    }
    // next token
    this.iScanner.next();
    // ticket brackets
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.AT_TTICKET) {
      throw new ParameterPathSyntaxException("AT_TTicket expected:" + this.iScanner.toString());
    }
    // make step
    s = new AT_TParameterPath.SWFTTicketStep(aRes);
    // end the brackets
    this.endBrackets();

    return s;
  }


  /**
   * Parses TicketChain[n]. step() has already checked that the current token is TICKETCHAIN, so
   * this method skips it unchecked. "TicketChain[7]" gives TicketChainStep(7). "TicketChain[x]",
   * or a number beyond int range, raises Number expected with the NumberFormatException as its
   * cause.
   */
  private AT_TParameterPath.TicketChainStep ticketChain() throws ParameterPathSyntaxException {
    AT_TParameterPath.TicketChainStep s = null;
    // next token
    this.iScanner.next();
    // check for brackets: [
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.OPENBRACKET) {
      throw new ParameterPathSyntaxException("[ expected:" + this.iScanner.toString());
    }
    // next token
    this.iScanner.next();
    int aRes = 0;
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.NAME) {
      throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }
    try {
      aRes = Integer.parseInt(this.iScanner.getStrToken());
      // make step
      s = new AT_TParameterPath.TicketChainStep(aRes);
    } catch (NumberFormatException aEx) {
      throw new ParameterPathSyntaxException("Number expected:" + this.iScanner.toString(), aEx);
    }
    // end the brackets
    this.endBrackets();

    return s;
  }

  /**
   * Shared tail of every bracketed step. It advances past the last token inside the brackets,
   * requires ], and then requires the step to end at a slash or end of input, so "a[1]b" is
   * rejected. The scanner is left on that slash or EOF.
   */
  private void endBrackets() throws ParameterPathSyntaxException {
    // next token
    this.iScanner.next();
    // check for brackets: ]
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.CLOSEBRACKET) {
      throw new ParameterPathSyntaxException("Closing bracket expected:" + this.iScanner.toString());
    }
    // next token
    this.iScanner.next();
    // must have one of the last tokens
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.EOF
        && this.iScanner.getToken() != AT_TParameterPathParser.Scanner.SLASH) {
      throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }
  }

  private AT_TParameterPath.SequenceTicketsStep sequenceTicket() throws ParameterPathSyntaxException {
    AT_TParameterPath.SequenceTicketsStep s = null;
    // next token
    this.iScanner.next();
    // check for brackets: [
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.OPENBRACKET) {
      throw new ParameterPathSyntaxException("[ expected:" + this.iScanner.toString());
    }
    // next token
    this.iScanner.next();
    int aRes = 0;
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.NAME) {
      throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }
    try {
      aRes = Integer.parseInt(this.iScanner.getStrToken());
      // make step
      s = new AT_TParameterPath.SequenceTicketsStep(aRes);
    } catch (NumberFormatException aEx) {
      throw new ParameterPathSyntaxException("Number expected:" + this.iScanner.toString(), aEx);
    }
    // end the brackets
    this.endBrackets();

    return s;
  }

  /**
   * A plain word becomes a MapStep when the step ends right after it, so "a" gives MapStep("a").
   * When [ follows, as in "a[3]" or "a[AT_TTicket]", the word is passed on to brackets.
   */
  private AT_TParameterPath.NamedStep namedStep() throws ParameterPathSyntaxException {
    AT_TParameterPath.NamedStep s = null;
    // sanity check
    if (this.iScanner.getToken() != AT_TParameterPathParser.Scanner.NAME) {
      throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }
    // get the name
    String aRes = this.iScanner.getStrToken();
    // next token
    this.iScanner.next();
    // continue the parsing based on the token
    switch (this.iScanner.getToken()) {
      case AT_TParameterPathParser.Scanner.EOF:
      case AT_TParameterPathParser.Scanner.SLASH:
        s = new AT_TParameterPath.MapStep(aRes);
        break;
      case AT_TParameterPathParser.Scanner.OPENBRACKET:
        s = this.brackets(aRes);
        break;
      default:
        throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }

    return s;
  }

  /**
   * A step must begin with a plain word or one of TicketChain, SequenceTickets, TaskInfo or
   * SWFTResource. A bracket, AT_TTicket or EOF here raises Unexpected.
   */
  private AT_TParameterPath.Step step() throws ParameterPathSyntaxException {
    AT_TParameterPath.Step s = null;
    // check type of current token
    switch (this.iScanner.getToken()) {
      case AT_TParameterPathParser.Scanner.TICKETCHAIN:
        s = this.ticketChain();
        break;
      case AT_TParameterPathParser.Scanner.SEQUENCETICKET:
        s = this.sequenceTicket();
        break;
      case AT_TParameterPathParser.Scanner.NAME:
        s = this.namedStep();
        break;
      case AT_TParameterPathParser.Scanner.TASKINFO:
        s = this.taskInfo();
        break;
      case AT_TParameterPathParser.Scanner.SWFTRESOURCE:
        s = this.swftResource();
        break;
      default:
        throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }

    return s;
  }

  // stap die begint met een naam, gevolgd door een index of AT_TTicket tussen
  // haken
  private AT_TParameterPath.NamedStep brackets(final String aName) throws ParameterPathSyntaxException {
    // A word inside the brackets is read as an int index and gives VectorStep(name, index), for
    // example "items[2]". The keyword AT_TTicket gives TicketStep(name) instead.
    AT_TParameterPath.NamedStep s = null;
    // next token
    this.iScanner.next();
    // continue the parsing based on the token
    switch (this.iScanner.getToken()) {
      case AT_TParameterPathParser.Scanner.NAME:
        try {
          int aRes = Integer.parseInt(this.iScanner.getStrToken());
          s = new AT_TParameterPath.VectorStep(aName, aRes);
        } catch (NumberFormatException aEx) {
          throw new ParameterPathSyntaxException("Number expected:" + this.iScanner.toString(), aEx);
        }
        break;
      case AT_TParameterPathParser.Scanner.AT_TTICKET:
        s = new AT_TParameterPath.TicketStep(aName);
        break;
      default:
        throw new ParameterPathSyntaxException("Unexpected:" + this.iScanner.toString());
    }
    // end the brackets
    this.endBrackets();

    return s;
  }

  /**
   * Checked exception for grammar errors found by the parser; its message carries
   * Scanner.toString. Unsupported reserved characters surface as IllegalArgumentException from the
   * scanner instead.
   */
  public static class ParameterPathSyntaxException extends Exception {

    private static final long serialVersionUID = 1L;

    public ParameterPathSyntaxException(final String aMessage, final Throwable aCause) {
      super(aMessage, aCause);
    }

    public ParameterPathSyntaxException(final String aMessage) {
      super(aMessage);
    }

    public ParameterPathSyntaxException() {
      super();
    }

    public ParameterPathSyntaxException(final Throwable aCause) {
      super(aCause);
    }
  }

  // split de string in tokens
  private static class Scanner {

    /**
     * The codes are negative from -100 upward, so they cannot clash with character codes or
     * StreamTokenizer's TT_ values, which briefly share iToken inside next().
     */
    public static final int EOF = -100;     // String verlaten
    public static final int NAME = EOF + 1; // elk woord
    public static final int TICKETCHAIN = EOF + 2; // TicketChain
    public static final int SEQUENCETICKET = EOF + 3;// SequenceTickets

    public static final int SLASH = EOF + 4;        // /
    public static final int OPENBRACKET = EOF + 5;   // [
    public static final int CLOSEBRACKET = EOF + 6;  // ]
    public static final int AT_TTICKET = EOF + 7;      // AT_TTicket
    public static final int TASKINFO = EOF + 8;      // TaskInfo

    public static final int SWFTRESOURCE = EOF + 9;      // SWFTResource

    private StreamTokenizer iStrTok;
    private int iToken;
    /**
     * Text of the most recent word token. It is not cleared on punctuation, and next() reads it to
     * move the offset past a NAME.
     */
    private String iStrToken;
    /**
     * Offset of the current token's first character, found by adding the length of the previous
     * token. It is -1 until the first next(), which sets it to 0.
     */
    private int iTokenPosition;

    public Scanner(final String aInput) {
      this.iStrTok = new StreamTokenizer(new StringReader(aInput));
      this.iTokenPosition = -1;
      this.setup();
      this.next();
    }

    // reset de streamtokenizer zoals we het willen
    private void setup() {
      // reset syntax
      this.iStrTok.resetSyntax();
      // make words from every character from 0 to 255
      this.iStrTok.wordChars(0, 255);
      // set the reserved characters for special tokens
      for (char aChar : AT_TParameterPath.ReservedChars) {
        // resetSyntax drops whitespace, quote and number handling, and every character up to 255
        // is made a word character. So spaces become part of names, digits arrive as words, and
        // only the reserved characters split words; each comes back as its own char code.
        this.iStrTok.ordinaryChar(aChar);
      }
    }

    public int getToken() {
      return this.iToken;
    }

    public String getStrToken() {
      return this.iStrToken;
    }

    public String toString() {
      // Every syntax message uses this. Example: for "ab[" positioned on the bracket, the offset
      // is 2.
      return this.iStrTok.toString() + ", position " + this.iTokenPosition;
    }

    // gedraag je als een iterator op tokens
    public void next() {
      // controle of we nog niet EOF voorbij zijn
      if (this.iToken != AT_TParameterPathParser.Scanner.EOF) {
        // Once EOF is reached, further calls change nothing. The offset moves past the previous
        // token by its text length for names and keywords, and by 1 for a slash or bracket. For
        // "Foo[3]/Bar" the offsets are 0, 3, 4, 5, 6 and 7.
        try {
          // bij de eerste aanroep begint de positie op 0
          if (this.iTokenPosition >= 0) {
            // opvragen vorige string voor positions
            switch (this.iToken) {
              case AT_TTICKET: {
                // Keywords are matched by exact equality, so the length of the literal equals the
                // length of the text consumed.
                this.iTokenPosition += "AT_TTicket".length();
                break;
              }
              case NAME:
                this.iTokenPosition += this.iStrToken.length();
                break;
              case SWFTRESOURCE: { // SWFTResource
                this.iTokenPosition += "SWFTResource".length();
                break;
              }
              case TASKINFO: { // TaskInfo
                this.iTokenPosition += "TaskInfo".length();
                break;
              }
              case SEQUENCETICKET: { // SequenceTickets
                this.iTokenPosition += "SequenceTickets".length();
                break;
              }
              case TICKETCHAIN: { // TicketChain
                this.iTokenPosition += "TicketChain".length();
                break;
              }
              default:
                // lees volgende
                this.iTokenPosition++;
                break;
            }
          } else {
            this.iTokenPosition = 0;
          }

          // lees volgende token / waarde
          this.iToken = this.iStrTok.nextToken();
          switch (this.iToken) {
            case StreamTokenizer.TT_EOF: {// einde bestand
              this.iToken = AT_TParameterPathParser.Scanner.EOF;
              break;
            }
            case StreamTokenizer.TT_WORD: { // woord
              this.iStrToken = this.iStrTok.sval;
              String aString = this.iStrToken;
              // kijk welk type we hebben
              if ("AT_TTicket".equals(aString)) {
                this.iToken = AT_TParameterPathParser.Scanner.AT_TTICKET;
              } else if ("TaskInfo".equals(aString)) {
                this.iToken = AT_TParameterPathParser.Scanner.TASKINFO;
              } else if ("SequenceTickets".equals(aString)) {
                this.iToken = AT_TParameterPathParser.Scanner.SEQUENCETICKET;
              } else if ("TicketChain".equals(aString)) {
                this.iToken = AT_TParameterPathParser.Scanner.TICKETCHAIN;
              } else if ("SWFTResource".equals(aString)) {
                this.iToken = AT_TParameterPathParser.Scanner.SWFTRESOURCE;
              } else {
                // Any other word, including a number such as "3", is a NAME; the parser decides
                // later whether it must be an int.
                this.iToken = AT_TParameterPathParser.Scanner.NAME;
              }
              break;
            }
            case '/': { // slash
              this.iToken = AT_TParameterPathParser.Scanner.SLASH;
              break;
            }
            case '[': { // [
              this.iToken = AT_TParameterPathParser.Scanner.OPENBRACKET;
              break;
            }
            case ']': { // ]
              this.iToken = AT_TParameterPathParser.Scanner.CLOSEBRACKET;
              break;
            }
            default:
              // Reserved characters other than /, [ and ] end up here and leave parse as an
              // unchecked IllegalArgumentException, not as a ParameterPathSyntaxException.
              throw new IllegalArgumentException("Illegal token " + this);
          }
        } catch (IOException aEx) {
          throw new IllegalArgumentException(aEx); // should never happen
        }
      }
    }
  }
}
