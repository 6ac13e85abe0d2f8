/*
 * Reloads cached process information when a process file in the repository is overwritten or
 * imported. The listener registers with the repository registry only from serverStarted, so
 * repository events before that point never reach it. The license and shutdown callbacks do
 * nothing.
 */
package de.lanritro.integration.server;

import de.lanritro.x4.server.bootstrap.BootstrapListener;
import de.lanritro.x4.server.project.repository.RepositoryListenerAdapter;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

public class ProcessInfoListener extends RepositoryListenerAdapter implements BootstrapListener {

	@Override
	public void afterWrite(final RepositoryPath path, final boolean existingFile) {
		// A write that created a new file is ignored. Only overwrites of existing process files
		// trigger a reload.
		if (!existingFile) {
			return;
		}
		if (path.getFileType().isProcess()) {
			updateProcessInfo(path);
		}
	}

	@Override
	public void afterImport(final RepositoryPath path) {
		if (path.getFileType().isProcess()) {
			updateProcessInfo(path);
		}
	}

	private void updateProcessInfo(final RepositoryPath path) {
		final String processPath = path.toX4dbPathString();
		iXserv.INSTANCE.pTable.reloadInfo(processPath);
	}

	@Override
	public void serverStarted() {
		RepositoryRegistry.getInstance().addListener(this);
	}

	@Override
	public void licenseLoaded() {
	}

	@Override
	public void serverShutdown() {
	}
}
