/*
 * Formats each record as its bare formatted message plus the platform line separator, with no
 * level, logger name or time added.
 */
package dornebex;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Writes each record's message on a line of its own; putlog already puts the date and time into
 * the text.
 */
public class LogFormatter extends Formatter {

    public String format(LogRecord record) {
        return formatMessage(record) + System.getProperty("line.separator");
    }
}
