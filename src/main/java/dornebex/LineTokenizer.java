/*
 * Splits a StringBuffer into lines on demand, returning one per getLine call and advancing a
 * cursor past each separator.
 */
package dornebex;

public class LineTokenizer {
  private static final String SEPARATOR = "\n";
  private String separator = SEPARATOR;
  private StringBuffer stream;
  private int index = 0;
  private int startMark = 0;
  private int endMark = 0;

  public LineTokenizer(StringBuffer s) {
    this(s, SEPARATOR);
  }

  public LineTokenizer(StringBuffer s, String separator) {
    this.stream = s;
    this.separator = separator;
  }

  public void setStartMark(int start){}
  public void setEndMark(int end){}

  public String getLine() {
    // Once the cursor reaches the end, this returns null, so a trailing separator adds no empty
    // line: "a\nb\n" gives "a", then "b", then null.
    if (index == stream.length()) {
      return null;
    }
    int lineSeparatorIndex = stream.indexOf(separator, index);
    // If no separator is left, the rest of the buffer is returned and the cursor moves to the end.
    if (lineSeparatorIndex == -1) {
      String value = stream.substring(index, stream.length());
      index = stream.length();
      return value;
    } else {
      String value = stream.substring(index, lineSeparatorIndex);
      index = lineSeparatorIndex + separator.length();
      return value;
    }
  }

  public String getLineWithoutSpaces() {
    String line = getLine();
    // Null passes through, so callers can still detect the end.
    return (line == null ? null:line.trim());
  }
}
