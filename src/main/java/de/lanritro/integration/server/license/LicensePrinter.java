/*
 * Turns a license state and a process count into blocks of "*** " text lines for logs and
 * management views. showLicenseDetails writes the status, the check time and the running version,
 * and stops there if no license is loaded. Otherwise it goes on with the license's ID, version
 * match, dates, installation counts, process limit, properties and sorted features.
 * showProcessCountDetails sets the process limit against the processes in use. Long.MAX_VALUE in a
 * count or date is shown as unlimited by the two private helpers.
 */
package de.lanritro.integration.server.license;

import de.lanritro.integration.server.license.model.DateFormatter;
import de.lanritro.integration.server.license.model.License;
import de.lanritro.integration.server.license.model.LicenseFeature;
import de.lanritro.integration.server.license.model.ServerType;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class LicensePrinter {

    /**
     * The state must not be null, though its license may be.
     */
    public static String showLicenseDetails(ManagementState s) {
        License       license = s.license;
        DateFormatter df      = DateFormatter.STRING;
        StringBuilder sb      = new StringBuilder(8*1024);

        sb.append("\n*** license status   : "+s.status);
        Date now = new Date();
        sb.append("\n*** time of check    : "+df.format(now));
        sb.append("\n*** running version  : "+LicenseManagement.getServerVersion());
        sb.append("\n***");
        if (license == null) {
            sb.append("\n*** NO LICENSE loaded");
            sb.append("\n*** =================");
            return sb.toString();
        }

        sb.append("\n*** Licensedetails");
        sb.append("\n*** ==============");
        sb.append("\n*** ID               : "+license.id);
        sb.append("\n*** licensed version : "+license.serverVersion);
        // A dot is appended to both versions before the prefix test, so a running "4.2.1 build7"
        // (giving "4.2.1.") matches a licensed 4.2 ("4.2.") but not 4.21.
        if (!LicenseManagement.isMatchingVersion(license.serverVersion)) {
            sb.append(" (NOT MATCHING)");
        }
        sb.append("\n*** license type     : "+license.type);
        sb.append("\n*** created on       : "+df.format(license.createdOn));
        sb.append("\n*** valid until      : "+dateExpiredOrNo(license.validUntil, now));
        sb.append("\n*** update contract  : "+dateExpiredOrNo(license.updateUntil, now));
        sb.append("\n*** support contract : "+dateExpiredOrNo(license.supportUntil, now));
        sb.append("\n*** ------------------");
        sb.append("\n*** number of allowed installations");
        for (Map.Entry<ServerType, Long> entry : license.servercounts.entrySet()) {
            String count = longOrUnlimited(entry.getValue());
            // The argument indexes put the count first, so a limit of 3 for a server type prints
            // as "3x " followed by the type.
            sb.append("\n***   "+String.format("%2$sx %1$s", entry.getKey(), count));
        }
        sb.append("\n*** number of allowed processes : ");
        sb.append(longOrUnlimited(license.processCountLimit));
        // This uses the last stored count, not a fresh one, so the flag reflects whenever
        // ProcessCounter last counted.
        if (ProcessCounter.getLastCheckedCount().inUse > license.processCountLimit) {
            sb.append(" (EXCEEDED)");
        }
        sb.append("\n*** ------------------");
        sb.append("\n*** properties");
        for (Map.Entry<String, String> entry : license.properties.entrySet()) {
            sb.append("\n***   "+String.format("%1$-25s : %2$s", entry.getKey(), entry.getValue()));
        }
        sb.append("\n*** ------------------");
        sb.append("\n*** licensed features");
        // The features are copied before sorting so the license's own collection is left as it is;
        // the order comes from LicenseFeature's natural ordering.
        List<LicenseFeature> features = new ArrayList<>(license.features);
        Collections.sort(features);
        for (LicenseFeature feature : features) {
            sb.append("\n***   "+feature);
        }

        sb.append("\n*** ==============");
        sb.append("\n*** End of License");
        return sb.toString();
    }


    public static String showProcessCountDetails(License license, ProcessCounter count) {
        StringBuilder sb = new StringBuilder(200);

        sb.append("\n*** Process Limit Details");
        sb.append("\n*** =====================");

        // With no license only the in-use count and check time are printed; count must never be
        // null.
        if (license != null) {
            sb.append("\n*** Licensed   : ");
            sb.append(longOrUnlimited(license.processCountLimit));
            if (count.inUse > license.processCountLimit) {
                sb.append(" (EXCEEDED)");
            }
        }
        sb.append("\n*** In use     : ");
        sb.append(count.inUse);
        sb.append("\n*** Last check : ");
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss");
        sb.append(dateFormatter.format(count.time));
        sb.append("\n*** =====================");

        return sb.toString();
    }


    private final static String dateExpiredOrNo(Date date, Date ref) {
        if (date != null) {
            // An end date of Long.MAX_VALUE milliseconds means no expiry and is tested before the
            // expiry comparison; a null date prints "no".
            if (date.getTime() == Long.MAX_VALUE) {
                return "unlimited duration";
            }
            String ret = DateFormatter.STRING.format(date);
            if (date.getTime() < ref.getTime()) {
                ret += " (EXPIRED)";
            }
            return ret;
        }
        return "no";
    }


    private final static String longOrUnlimited(long value) {
        // A limit of Long.MAX_VALUE can never be below any in-use count, so an unlimited license
        // is never marked EXCEEDED.
        if (Long.MAX_VALUE == value) {
            return "unlimited";
        }
        return Long.toString(value);
    }

}
