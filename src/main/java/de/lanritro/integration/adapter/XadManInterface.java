/*
 * Deprecated contract of XadMan's old-path adapters; XadMan calls init after construction and
 * reads getStatus after the run.
 */
package de.lanritro.integration.adapter;

import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.util.Hashtable;

@Deprecated
public interface XadManInterface {
    X4Document execute(Hashtable params);

    int getStatus();

    boolean Activate();

    boolean Passivate();

    void init(ProjectExplorer projectExplorer);
}
