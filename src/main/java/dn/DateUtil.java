/*
 * Formats the current local time as a yyyy-MM-dd HH:mm:ss string.
 */
package dn;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /** Now, as yyyy-MM-dd HH:mm:ss. */
    public static String getCurrentDateTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
