// Stand-in for the host platform, which is not available here: commons-lang3's string helpers.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
