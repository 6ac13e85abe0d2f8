/*
 * Waits in a loop until the JBoss management interface reports the server as running. It then logs
 * a startup banner with the server version, the build commit id and the time elapsed since the JVM
 * started. The loop polls the serverState attribute of the management-root MBean every 100 ms. It
 * gives up without a banner on any MBean lookup error or on interruption. When the version
 * qualifier is beta, an extra message follows the banner.
 */
package de.lanritro.integration.server;

import de.lanritro.integration.server.license.LicenseManagement;
import de.lanritro.x4.server.shared.project.beans.Version;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class X4StartupListener implements Runnable {

	public static final Logger LOGGER = LoggerFactory.getLogger(X4StartupListener.class);

	@Override
	public void run() {

		while (true) {
			try {

				// String.valueOf turns a null attribute into the text "null", which does not match
				// and so keeps the loop polling.
				String serverState = String.valueOf(
						ManagementFactory
							.getPlatformMBeanServer()
							.getAttribute(new ObjectName("jboss.as:management-root=server"), "serverState")
						);

				if("running".equalsIgnoreCase(serverState)) {
					printStartupMessage();
					return; // break out
				}

				Thread.sleep(100); // wait 100ms

			} catch (InstanceNotFoundException | AttributeNotFoundException | MalformedObjectNameException | ReflectionException | MBeanException e) {
				LOGGER.error("Error getting Server State.", e);
				return; // break out
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared, so the code running this thread
				// can still see the interruption.
				Thread.currentThread().interrupt();
				return; // break out
			}
		}
	}

	private void printStartupMessage() {
		// The three {} placeholders are filled in order with the server version, the first line of
		// git-version.txt and the formatted duration.
		LOGGER.info(
				"\r\n" +
				" #########################################################################################\r\n" +
				" #                                                                                       #\r\n" +
				"                       X4 Server {} ({}) has started \r\n" +
				" #                                                                                       #\r\n" +
				" #########################################################################################\r\n" +
				" #                                                                                       #\r\n" +
				" #   %%%%  %%  %%  %%%%   %%%%  %%%%%%  %%%%   %%%%  %%%%%% %%  %% %%     %%     %%  %%  #\r\n" +
				" #  %%     %%  %% %%  %% %%  %% %%     %%     %%     %%     %%  %% %%     %%      %%%%   #\r\n" +
				" #   %%%%  %%  %% %%     %%     %%%%    %%%%   %%%%  %%%%   %%  %% %%     %%       %%    #\r\n" +
				" #      %% %%  %% %%  %% %%  %% %%         %%     %% %%     %%  %% %%     %%       %%    #\r\n" +
				" #   %%%%   %%%%   %%%%   %%%%  %%%%%%  %%%%   %%%%  %%      %%%%  %%%%%% %%%%%%   %%    #\r\n" +
				" #                                                                                       #\r\n" +
				" #########################################################################################\r\n" +
				" #                                                                                       #\r\n" +
				"                       Startup duration: {}                   \r\n" +
				" #                                                                                       #\r\n" +
				" #########################################################################################\r\n"
				, LicenseManagement.getServerVersion(), getGitCommitId(), calculateStartupTime());

		if ("beta".equalsIgnoreCase(Version.getCurrentVersion().getQualifier())) {
			LOGGER.info(
					"\n\n" +
					"  T  is l tin  or still  o sn't work ;)\n" +
					"xx x     X    X         X X            \n" +
					".x x     X    X         X X            \n" +
					".x .     .    X         X X            \n" +
					".x .     .    X         X X            \n" +
					".x .     .    .         X X            \n" +
					".. .     .    .         X .            \n" +
					"                                       \n" +
					"BETA is latin for still doesn't work ;)\n\n" +
			""); // this is the easter egg
		}
	}

	private String calculateStartupTime() {
		RuntimeMXBean runBean = ManagementFactory.getRuntimeMXBean();
	    // Measures from the JVM start time, so the duration covers everything before this listener
	    // ran, not just the polling.
	    long milisec = System.currentTimeMillis() - runBean.getStartTime();
	    long minutes = ((milisec/1000)/60);
	    // Example: 125000 ms gives 125 s, so minutes = 2 and seconds = 5, and the text is "2
	    // minutes and 5 seconds.". 45000 ms gives minutes = 0 and the text "45 seconds.".
	    // Milliseconds beyond whole seconds are dropped.
	    long seconds = ((milisec/1000)%60);

	    if ( minutes >= 1) {
	    	return String.format("%d minutes and %d seconds.", minutes, seconds);
	    } else {
	    	return String.format("%d seconds.", seconds);
	    }
	}

	private String getGitCommitId() {
		try {
			// Only the first line of the classpath resource is returned; an empty resource yields
			// null.
			try(BufferedReader reader = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream("/git-version.txt")))){
				return reader.readLine();
			}
		} catch (IOException e) {
			// The IOException becomes unchecked, and none of the catches in run handle it, so it
			// ends the polling thread.
			throw new RuntimeException("Could not read git-version.txt", e);
		}
	}

}
