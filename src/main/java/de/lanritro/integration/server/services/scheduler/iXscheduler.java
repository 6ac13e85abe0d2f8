/*
 * Has no members besides a private constructor, so it can never be instantiated and serves only as
 * a name.
 */
package de.lanritro.integration.server.services.scheduler;

import de.lanritro.Copyright;

/**
 * The file-based process scheduler (schedule.xml). Its classes log and report validation errors
 * under this name.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public final class iXscheduler {

    private iXscheduler() {
    }
}
