/*
 * URL protocol handler whose connections turn an x4db: URL into a repository path and read that
 * file through the access held by X4DBController. connect decodes the URL and checks that the file
 * exists once; getInputStream connects first, so callers need not call connect themselves.
 */
package de.lanritro.integration.urlhandlers.x4db;

import de.lanritro.integration.urlhandlers.X4DBController;
import de.lanritro.x4.server.project.repository.internal.beans.X4dbRelativeFilePath;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Handler of the x4db: protocol, found by the JDK through the system property
 * java.protocol.handler.pkgs=de.lanritro.integration.urlhandlers. "x4db:/repository/project/file"
 * reads that file of the repository (repository "0" is the server configuration).
 */
public class Handler extends URLStreamHandler {

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		return new X4dbURLConnection(url);
	}

	private static final class X4dbURLConnection extends URLConnection {
		private X4dbRelativeFilePath path;

		private X4dbURLConnection(URL url) {
			super(url);
		}

		@Override
		public void connect() throws IOException {
			if (connected) {
				return;
			}
			try {
				// A URL that is no valid URI becomes a MalformedURLException carrying the original
				// cause, so URL callers only see IOException types.
				path = new X4dbRelativeFilePath(URLX4dbClient.decodeX4dbUrlToPath(url));
			} catch (URISyntaxException e) {
				MalformedURLException malformed = new MalformedURLException(e.getMessage());
				malformed.initCause(e);
				throw malformed;
			}
			// Fails with FileNotFoundException before any read, and with IllegalStateException
			// while no repository access is set.
			if (!X4DBController.INSTANCE.get().exists(path)) {
				throw new FileNotFoundException(url.toString());
			}
			// Set only after the path is found, so a failed connect is repeated in full on the
			// next call.
			connected = true;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			// path is always set here, as connect returns early only once connected.
			return X4DBController.INSTANCE.get().read(path);
		}
	}
}
