package com.ralletor.bg.core.server.gen.db;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits the text typed in a search field into the patterns of SQL " like " filters.
 * <ul>
 * <li>Words are separated by white space; text between double quotes is one word, spaces
 * included.</li>
 * <li>The wildcards '*' (any text) and '?' (one character) become '%' and '_'.</li>
 * <li>Each word matches anywhere in a value: "abc" gives the pattern "%abc%".</li>
 * </ul>
 * For example <code>red "big job" 12*4</code> gives "%red%", "%big job%" and "%12%4%".
 */
public class DB_TSearchStringTokenizer {

  public DB_TSearchStringTokenizer() {
    super();
  }

  /**
   * Splits the search text into like patterns.
   *
   * @param aText the search text
   * @return the patterns, or null when the text holds no word
   */
  public String[] split(String aText) {
    if (aText == null) {
      return null;
    }
    List<String> lWords = new ArrayList<String>();
    StringBuilder lWord = new StringBuilder();
    boolean lInQuotes = false;
    boolean lHasWord = false;
    for (int i = 0; i < aText.length(); i++) {
      char c = aText.charAt(i);
      if (c == '"') {
        lInQuotes = !lInQuotes;
        lHasWord = true;
      }
      else if (!lInQuotes && Character.isWhitespace(c)) {
        if (lHasWord) {
          AddWord(lWords, lWord);
          lHasWord = false;
        }
      }
      else {
        lWord.append(c);
        lHasWord = true;
      }
    }
    if (lHasWord) {
      AddWord(lWords, lWord);
    }
    if (lWords.isEmpty()) {
      return null;
    }
    return lWords.toArray(new String[lWords.size()]);
  }

  private static void AddWord(List<String> aWords, StringBuilder aWord) {
    if (aWord.length() > 0) {
      aWords.add(ToPattern(aWord.toString()));
    }
    aWord.setLength(0);
  }

  /**
   * "12*4" gives "%12%4%"; a pattern never starts or ends with two '%'.
   */
  private static String ToPattern(String aWord) {
    String lPattern = aWord.replace('*', '%').replace('?', '_');
    if (!lPattern.startsWith("%")) {
      lPattern = "%" + lPattern;
    }
    if (!lPattern.endsWith("%") || lPattern.length() == 1) {
      lPattern = lPattern + "%";
    }
    return lPattern;
  }
}
