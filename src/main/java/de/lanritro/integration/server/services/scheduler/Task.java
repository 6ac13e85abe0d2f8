package de.lanritro.integration.server.services.scheduler;

import de.lanritro.Copyright;

/**
 * A scheduled job as stored by a {@link TaskPersistStrategy}; see {@link ProcessTask}.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface Task {
}
