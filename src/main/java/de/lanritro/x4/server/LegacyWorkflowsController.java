/*
 * Each public method maps one operation to a fixed workflow file in a system project of repository
 * "999". It runs that workflow through iXserv with the caller's input stream and returns the
 * result document. executeProcess turns a negative status or status 999 into a
 * ProcessExecutionException, and it wraps remote and license failures the same way.
 */
package de.lanritro.x4.server;

import de.lanritro.integration.server.api.Result;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.x4.server.exception.ProcessExecutionException;
import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.io.InputStream;
import java.rmi.RemoteException;

/** Utility class that runs system workflow processes of repository 999
 * through iXserv and returns their result documents.
 */
public class LegacyWorkflowsController {

  public X4Document cobolCopybookToXml(final InputStream inputStream) {
    return executeProcess(createSystemProcessPath("CCB2XML", "Process", "CopybookToXML.wrf"),
      inputStream);
  }

  public X4Document getCustomPlaceholders() {
    // The export workflow is run with a null input stream, so it gets no input document.
    return executeProcess(createSystemProcessPath("CustomPlaceholders", "Process", "ExportPlaceholder.wrf"),
      null);
  }

  public X4Document importCustomPlaceholders(final InputStream inputStream) {
    return executeProcess(createSystemProcessPath("CustomPlaceholders", "Process", "ImportPlaceholder.wrf"),
      inputStream);
  }

  public X4Document importBpmn(final InputStream inputStream) {
    return executeProcess(createSystemProcessPath("BPMNImport", "Process", "ImportBPMN.wrf"),
      inputStream);
  }

  public X4Document executeSql(final InputStream inputStream) {
    // Only one segment follows the project here, so this workflow file sits directly under the
    // project rather than in a subfolder.
    return executeProcess(createSystemProcessPath(
        "ExecuteSQL",
        "executeSQL.wrf"
      ),
      inputStream);
  }

  public X4Document loadDatabaseStructure(final InputStream inputStream) {
    return executeProcess(createSystemProcessPath(
        "GetDatabaseStructure", "Processes", "getDBStructure.wrf"
      ),
      inputStream);
  }

  /**
   * The first argument is the project, and the remaining segments form the path inside it. For
   * example, ("ExecuteSQL", "executeSQL.wrf") gives a path of one file in project ExecuteSQL of
   * repository "999".
   */
  private static RepositoryPath createSystemProcessPath(final String project, final String... path) {
    return new RepositoryPath( "999", project, false, path );
  }

  private static X4Document executeProcess(final RepositoryPath process, final InputStream inputStream) {
    try {
      Result result = iXserv.INSTANCE.executeWorkflow(process.getRepository(), process.toRepositoryPathString(), null,
        inputStream, null);

      // The document is read before the status is checked, because a negative status uses the
      // document's text as the exception message.
      X4Document document = result.getResultAsX4Document();
      if (result.getNumStatus() < 0) {
        throw new ProcessExecutionException(document.getAsString());
      }
      // Status 999 is rejected with a fixed message, and the result document is discarded.
      if (result.getNumStatus() == 999) {
        throw new ProcessExecutionException("Process execution error: Logical error found.");
      }
      return document;
    } catch (RemoteException | InvalidLicenseException e) {
      throw new ProcessExecutionException(e.getMessage(), e);
    }
  }

}
