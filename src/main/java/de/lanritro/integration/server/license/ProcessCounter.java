/*
 * Takes a snapshot of how many processes count against the license and which process paths are
 * exempt from it. count walks every process path from GlobalAccess and sorts each one as internal,
 * as belonging to a module loader, or as loose. It then adds one per loose path to the process
 * totals of the distinct loaders and stores the result in a static field that getLastCheckedCount
 * returns. ManagementState keeps such a snapshot and asks it whether a process path is internal,
 * and toXml reports the time of the check and the total.
 */
package de.lanritro.integration.server.license;

import de.lanritro.integration.repository.ModuleLoader;
import de.lanritro.integration.repository.ModulePlugin;
import de.lanritro.x4.server.project.repository.GlobalAccess;
import de.lanritro.x4.server.project.repository.InMemoryAdapterRepository;
import de.lanritro.x4.server.project.repository.Repository;
import de.lanritro.x4.server.project.repository.RepositoryRegistry;
import de.lanritro.x4.server.project.repository.internal.InternalInMemoryRepository;
import de.lanritro.x4.server.shared.project.beans.FilePath;

import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class ProcessCounter {

    // stores the last time this was checked.
    final public LocalDateTime time;

    // how many processes are in use / checked out
    final public long inUse;

    /**
     * Full process paths that count judged internal; isInternalProcess matches them exactly.
     */
    final public Set<String> internalProcessesList;


    /**
     * Replaced by every call to count; null until count has run once.
     */
    private static ProcessCounter lastCheckedCount;

    public static ProcessCounter count() {
        Set<String> internalProcessesList = new HashSet<>();
        long out = 0;
        // A set, so several processes from one loader count that loader only once.
        Set<ModuleLoader> inSet = new HashSet<>();
        List<String> processes = GlobalAccess.INSTANCE.getAllProcesses()
                .stream()
                .map(FilePath::getPath)
                .collect(Collectors.toList());

        ModulePlugin moduleManagement = ModulePlugin.INSTANCE;
	    for (String process : processes) {
            // Backslashes become slashes first, so repo\proj\flow yields repository repo and
            // project proj.
            String[] parts = process.replace('\\', '/').split("/");

            String repositoryName = parts[0];
            String projectName = parts[1];

            Repository repository = RepositoryRegistry.getInstance().getRepository(repositoryName);
            // Processes in in-memory repositories are exempt and skip the loader lookup.
            if(repository instanceof InMemoryAdapterRepository || repository instanceof InternalInMemoryRepository) {
                internalProcessesList.add(process);
                continue;
            }
            Optional<ModuleLoader> loader = moduleManagement.getPlugins().getLoaderFor(Paths.get(process));
		    if (loader.isPresent()) {
		        // Sealed loaders and the project X4Common, in any letter case, are exempt as well.
		        if (loader.get().isSealed() || "X4Common".equalsIgnoreCase(projectName)) {
                    internalProcessesList.add(process);
                } else {
                    inSet.add(loader.get());
                }
            } else {
		        // A process without a loader counts as exactly one.
		        out += 1;
            }
        }

        // Example: three loose processes plus one loader reporting five processes, even when
        // reached through two paths, give an inUse of 8.
        long uniqueIn = sumProcesses(inSet);

        lastCheckedCount = new ProcessCounter(out + uniqueIn,  internalProcessesList);
        return getLastCheckedCount();
    }

    private static long sumProcesses(Set<ModuleLoader> set) {
        long sum = 0;
        for (ModuleLoader loader : set) {
            sum += loader.getNumberOfProcesses();
        }
        return sum;
    }


    /**
     * Creates a count taken at the current time.
     */
    public ProcessCounter(long inUse, Set<String> internalProcessesList) {
        this.inUse = inUse;
        // The set is stored as given, not copied.
        this.internalProcessesList = internalProcessesList;
        this.time = LocalDateTime.now();
    }

    public boolean isInternalProcess(String processPath) {
        return internalProcessesList.contains(processPath);
    }


    @SuppressWarnings("nls")
    public Document toXml() {
        Document doc = DocumentHelper.createDocument();
        Element root = doc.addElement("ProcessCount");

        // The pattern puts the month before the day and uses a 24-hour clock.
        DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss"); //$NON-NLS-1$

        root.addElement("TimeOfCheck").addText(dateFormatter.format(this.time));
        // The internal process list is not part of this report.
        addLong(root, "InUse", this.inUse);

        return doc;
    }

    @SuppressWarnings("nls")
    private void addLong(Element root, String string, long value) {
        root.addElement(string).addText(Long.toString(value));
    }


    /**
     * @return the lastCheckedCount
     */
    public static ProcessCounter getLastCheckedCount() {
        return lastCheckedCount;
    }
}
