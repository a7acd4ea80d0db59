package com.ralletor.bg.pack.ui.licensing;

/**
 * Represents a product key. A product key consists of a string of characters
 * grouped together in clumps of a fixed size.
 */

public final class ProductKey {
  // The product key, as an unformatted string.
  private final String key;
  // The number of characters in a clump of the formatted product key.
  private final int charsPerClump;
  /**
   * Constructs a product key from an unformatted string.
   * 
   * @param str  a string with length a multiple of
   *             <code>charsPerClump</code>.
   * @param charsPerClump number of characters per clump
   */
  public ProductKey(String str, int charsPerClump) {
    // Checked only when assertions are enabled. charsPerClump must be positive: with 0,
    // getFormattedString() never ends on a non-empty key.
    assert str.length() % charsPerClump == 0;
    this.charsPerClump = charsPerClump;
    this.key = str;
  }
  /**
   * Returns the unformatted string.
   */
  public final String getString() {
    return key;
  }
  /**
   * Returns key with groups separated by dashes to make it easier for
   * human users to read.
   */
  public final String getFormattedString() {
    String str = key;
    String out = "";
    assert str != null;
    assert str.length() % charsPerClump == 0;
    // For example "ABCDEF" with 3 per clump gives "ABC - DEF". An empty key gives an empty string.
    while (str.length() != 0) {
      out += str.substring(0, charsPerClump);
      str = str.substring(charsPerClump);
      if (str.length() != 0) out += " - ";
    }
    return out;
  }

}
