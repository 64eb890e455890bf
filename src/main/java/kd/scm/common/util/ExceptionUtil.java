/*
 * Renders a throwable's stack trace as a string and joins error messages one per line.
 */
package kd.scm.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class ExceptionUtil {

    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    public static String getErrorInfoDetails(List<String> errorInfos) {
        // A null list gives an empty string, and an empty list gives one too through String.join.
        if (errorInfos == null) {
            return "";
        }
        return String.join(System.lineSeparator(), errorInfos);
    }
}
