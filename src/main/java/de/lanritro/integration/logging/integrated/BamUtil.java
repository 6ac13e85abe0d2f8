/*
 * Treats a process as internal when its user id equals "999" or starts with "X4" or "x4"; a null
 * user id throws NullPointerException.
 */
package de.lanritro.integration.logging.integrated;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.integrated.tech.ProcessBasicInfo;

@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class BamUtil {

    public static boolean isInternalProcess(ProcessBasicInfo info) {
        String user = info.getUserId();
        return user.equals("999") || user.startsWith("X4") || user.startsWith("x4");
    }
}
