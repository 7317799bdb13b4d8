/*
 * Stand-in for the HR platform's string helpers: the host's string helpers.
 */
package kd.hr.hbp.common.util;

import kd.bos.dataentity.utils.StringUtils;

public final class HRStringUtils extends StringUtils {

    private HRStringUtils() {
    }
}
