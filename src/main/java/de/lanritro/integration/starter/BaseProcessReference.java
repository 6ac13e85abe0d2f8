/*
 * Names an x4db process by its owning user and its path below that user. It is built either from
 * the two parts or by parsing an x4db: URL, and it can turn them back into a URL.
 */
package de.lanritro.integration.starter;

import de.lanritro.integration.urlhandlers.x4db.URLX4dbClient;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

public class BaseProcessReference
{
	protected final String x4user;

	protected final String x4process;

	public BaseProcessReference(String x4user, String x4process)
	{
		this.x4user = Objects.requireNonNull(x4user,"x4user must be provided");
		this.x4process = Objects.requireNonNull(x4process,"x4process must be provided");
	}

	public BaseProcessReference(String processUrl)
	{
		if (processUrl == null) throw new NullPointerException("the processUrl must not be null");
		if (!processUrl.startsWith("x4db:")) throw new IllegalArgumentException("the processUrl has to start with x4db: -> " + processUrl);
		try
		{
			String x4dbPath = URLX4dbClient.decodeX4dbUrlToPath(new URL(processUrl));
			
			// The limit of 2 keeps deeper slashes in the process part. A path u1/dir/p gives user
			// u1 and process dir/p, while a bare u1 is rejected.
			final String[] parts = x4dbPath.split("/", 2);
			if (parts.length < 2)
			{
				throw new IllegalArgumentException("you cannot address a process in the root directory of the x4db: " + processUrl);
			}
			x4user = parts[0];
			x4process = parts[1];
		}
		catch (IOException | URISyntaxException e)
		{
			throw new IllegalArgumentException("the processUrl is not a wellformed url: " + processUrl, e);
		}
	}

	public String getX4User()
	{
		return x4user;
	}

	public String getProcessUrl()
	{
		// Rebuilds the URL from the stored parts; for example, u1 and dir/p give x4db:/u1/dir/p.
		return "x4db:/" + x4user + "/" + x4process;
	}

}
