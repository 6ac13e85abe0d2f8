package de.lanritro.integration.server.services.scheduler;

import de.lanritro.Copyright;

import java.util.List;

/**
 * <h2>Description</h2> Strategie zur Persistenz/Wiederherstellung der Tasks des Schedulers.
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public interface TaskPersistStrategy {
    /**
     * Writes the task into persistence. If the task already exists, the entry will be overwritten
     * 
     * @param task the task to store
     * @throws Exception A non-specific Exception
     */
    void write(Task task) throws Exception;

    /**
     * Deletes the task from persistence
     * 
     * @param task the task to delete
     */
    void delete(Task task);

    /** Deletes all Tasks from persistence */
    void deleteAll();

    /**
     * Loads all tasks from persistence
     * 
     * @return all processes
     * @throws Exception A non specific Exception
     */
    List<Task> readAll() throws Exception;
}
