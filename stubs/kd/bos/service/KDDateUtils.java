// Stand-in for the host platform, which is not available here: the user's time zone is the JVM's.
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {

    public static TimeZone getUserTimeZone() {
        return TimeZone.getDefault();
    }
}
