package de.lanritro.integration.starter;

import com.google.common.annotations.VisibleForTesting;

import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.urlhandlers.x4db.URLX4dbClient;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.shared.project.beans.Project;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class serves as an reference to an xServe process
 * It holds the information to retrieve the process from xserv and executes it with a given document.
 */
public class ProcessReference {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessReference.class);

    protected final String x4user;

    protected final String x4process;

    /**
     * Creates a process reference. Both x4user and x4process need to be available.
     *
     * @param x4user
     * @param x4process
     */
    public ProcessReference(String x4user, String x4process) {
        // Neither value is checked against the repository here. Only the URL constructor does
        // that.
        this.x4user = Objects.requireNonNull(x4user, "x4user must be provided");
        this.x4process = Objects.requireNonNull(x4process, "x4process must be provided");
    }

    /**
     * Creates a process reference by process URL. The given url needs to be a valid x4dbUrl to a process with an x4user in the first folder.
     *
     * @param processUrl the reference url.
     *
     * @throws NullPointerException when url is null.
     * @throws IllegalArgumentException when url is malformed.
     */
    public ProcessReference(String processUrl) {
        if (processUrl == null) {
            throw new NullPointerException("the processUrl must not be null");
        }

        if (!processUrl.startsWith("x4db:")) {
            throw new IllegalArgumentException("the processUrl has to start with x4db: -> " + processUrl);
        }

        try {
            String x4dbPath = URLX4dbClient.decodeX4dbUrlToPath(new URL(processUrl));
            // The limit of 2 splits only at the first slash, so nested folders stay in the process
            // path. Example: "user/proj/dir/p.wrf" gives user "user" and process "proj/dir/p.wrf".
            String[] parts = x4dbPath.split("/", 2);

            if (parts.length < 2) {
                throw new IllegalArgumentException("you cannot address a process in the root directory of the x4db: " + processUrl);
            }

            x4user = parts[0];
            x4process = parts[1];

            // This only logs. A reference to a path that does not exist is still created.
            showErrorLogIfProcessPathNotExists();
        } catch (IOException | URISyntaxException e) {
            // MalformedURLException is an IOException, so a URL that cannot be parsed is reported
            // here as IllegalArgumentException.
            throw new IllegalArgumentException("the processUrl is not a wellformed url: " + processUrl, e);
        }
    }



    public String getX4User() {
        return x4user;
    }

    public String getProcessUrl() {
        // This rebuilds the URL from the two parts. It can differ in form from the URL passed to
        // the constructor.
        return "x4db:/" + x4user + "/" + x4process;
    }

    /**
     * Executes the process with the given document
     *
     * @param input A X4Document which gets passed into xServe
     * @return A Result from xServe
     */
    public Result executeProcess(final X4Document input) throws RemoteException, InvalidLicenseException {

        return iXserv.INSTANCE.executeWorkflow(
                x4user,
                x4process,
                null,
                input
        );
    }

    private void showErrorLogIfProcessPathNotExists() {
        // The first folder of the process path is taken as the project name.
        String projectName = x4process.split("/", 2)[0];
        List<Project> projects = getRepositoryRegistry().getRepository(x4user).getProjects();
        Optional<Project> project = projects.stream().filter(e -> e.getName().equals(projectName)).findFirst();
        // No warning is logged when the project itself is not found. The check only runs inside a
        // known project.
        if (project.isPresent() && !processExistsInProject(project.get())) {
            LOGGER.warn("The path {} does not exist. Using this process reference might bear unexpected consequences.", x4process);
        }
    }

    @VisibleForTesting
    protected RepositoryRegistry getRepositoryRegistry() {
        return RepositoryRegistry.getInstance();
    }

    @VisibleForTesting
    protected boolean processExistsInProject(Project project) {
        return project.getAllFilesAndEmptyDirectories().stream().anyMatch(e -> e.toRepositoryPathString().equals(x4process));
    }

}
