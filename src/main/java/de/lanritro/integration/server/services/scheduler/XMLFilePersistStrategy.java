/*
 * Keeps the scheduler's tasks in one dom4j document that is loaded from the server repository and
 * checked against a bundled schema when the class is first initialized. All instances share that
 * document. Each ProcessTask maps to a process element under the root, keyed by its id attribute.
 * write and delete change the shared document under the class lock, then save serializes the whole
 * document back to the repository. readAll rebuilds tasks from the element attributes, and
 * launchStartupProcesses starts the workflows listed in the startup section.
 */
package de.lanritro.integration.server.services.scheduler;

import de.lanritro.Copyright;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.repository.DocumentNotFoundException;
import de.lanritro.integration.server.iXserv;
import de.lanritro.integration.server.license.model.InvalidLicenseException;
import de.lanritro.integration.util.config.X4ConfigurationException;
import de.lanritro.integration.util.dom4j.DOM4jUtils;
import de.lanritro.integration.util.sax.ValidationErrorHandler;
import de.lanritro.x4.server.project.repository.ServerConfiguration;
import de.lanritro.x4.server.project.repository.internal.beans.RepositoryRelativeFilePath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * Implementation of TaskPersistStrategy with xml file
 */
@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class XMLFilePersistStrategy implements TaskPersistStrategy {
    /**
     * Location of the schedule document, relative to the server configuration repository, used for
     * both reading and writing.
     */
    private static final RepositoryRelativeFilePath SCHEDULE_XML = new RepositoryRelativeFilePath(
            "schedule.xml");

    /**
     * The element and attribute names below must match the bundled schedule schema, or validation
     * at load time rejects the file.
     */
    private static final String PROCESS = "process";

    private static final String EXECUTION_COUNT = "executionCount";

    private static final String PERIOD = "period";

    private static final String END_TIME = "endTime";

    private static final String START_TIME = "startTime";

    private static final String INSTANCES = "instances";

    private static final String ID = "id";

    /**
     * Logs under the iXscheduler category rather than this class.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(iXscheduler.class);

    /**
     * Has no time zone field, so times are written and read in the JVM's default zone.
     */
    private static final String DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Parsed once during class initialization, so a missing or invalid file makes the class fail
     * to load, and every later read and write works on this in-memory copy.
     */
    private static final Document SCHEDULE_DOC = parseSchedule();

    private static final Document parseSchedule() {
        LOGGER.info("Loading schedule.xml from repository");
        try {
            // The repository is read twice because validation consumes its stream, and a fresh
            // stream is needed for parsing.
            validate(getSchemaStream());
            return DOM4jUtils.readDocument(getSchemaStream());
        } catch (X4ConfigurationException e) {
            throw e;
        } catch (Exception e) {
            throw new X4ConfigurationException(e);
        }
    }

    /**
     * Returns a new stream over the stored schedule document each time it is called.
     */
    private static final InputStream getSchemaStream() throws DocumentNotFoundException {
        return ServerConfiguration.INSTANCE.read(SCHEDULE_XML);
    }

    /**
     * Compiles the schema bundled on the classpath and validates the given stream against it;
     * parse errors are collected by the handler instead of being thrown.
     */
    private static final void validate(InputStream schedule) {
        final InputStream schemaStream = XMLFilePersistStrategy.class.getClassLoader()
                .getResourceAsStream(
                        "de/lanritro/integration/server/services/scheduler/schedule.xsd");
        final SchemaFactory factory = SchemaFactory
                .newInstance("http://www.w3.org/2001/XMLSchema");
        final ValidationErrorHandler validationHandler = new ValidationErrorHandler(
                iXscheduler.class);

        try {
            Schema scheduleSchema = factory.newSchema(new StreamSource(schemaStream));
            Validator validator = scheduleSchema.newValidator();
            // no external DTDs or entities are loaded while validating
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            validator.setErrorHandler(validationHandler);

            InputSource inputSource = new InputSource(schedule);
            inputSource.setSystemId(":schedule.xml");
            validator.validate(new SAXSource(inputSource));
        } catch (Exception e) {
            throw new X4ConfigurationException(e);
        }
        // The handler can record errors without the validator throwing, so its state is checked
        // after validation finishes.
        if (!validationHandler.isValid()) {
            throw new X4ConfigurationException("Invalid schedule.xml");
        }
    }

    /**
     * Scans the process elements in a linear pass and returns the first whose id equals the URL,
     * or null when none matches or the URL is null.
     */
    private static final Element getProcessElement(String processURL) {
        // compared directly so the URL is never placed into an XPath expression
        for (Node node : DOM4jUtils.selectNodes(SCHEDULE_DOC, "/schedule/" + PROCESS)) {
            Element process = (Element) node;
            if (processURL != null && processURL.equals(process.attributeValue(ID))) {
                return process;
            }
        }
        return null;
    }

    @Override
    public void write(Task task) throws Exception {
        // Locks the same monitor as the static synchronized save, so the document is not changed
        // while it is being serialized.
        synchronized (XMLFilePersistStrategy.class) {
        ProcessTask pTask = (ProcessTask) task;
        Element process = getProcessElement(pTask.getProcessURL());
        if (process != null) {
            // Reusing the element but clearing its attributes drops optional values, such as an
            // end time, that the new task no longer has.
            process.attributes().clear();
        } else {
            process = SCHEDULE_DOC.getRootElement().addElement(PROCESS);
        }
        process.addAttribute(ID, pTask.getProcessURL());
        // A new formatter is created on each call because SimpleDateFormat keeps mutable state.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        process.addAttribute(START_TIME, dateFormat.format(pTask.getStartTime()));
        // Optional fields are written only when set, and readAll maps a missing attribute back to
        // null.
        if (pTask.getEndTime() != null) {
            process.addAttribute(END_TIME, dateFormat.format(pTask.getEndTime()));
        }
        if (pTask.getPeriod() != null) {
            process.addAttribute(PERIOD, pTask.getPeriod());
        }
        if (pTask.getExecutionCount() != null) {
            process.addAttribute(EXECUTION_COUNT, pTask.getExecutionCount().toString());
        }
        // Each write persists the entire document, not just the changed element.
        save();
        }
    }

    @Override
    public void delete(Task task) {
        synchronized (XMLFilePersistStrategy.class) {
            ProcessTask pTask = (ProcessTask) task;
            Element process = getProcessElement(pTask.getProcessURL());
            // Removing the element from its parent is enough, because save writes out the current
            // document.
            process.detach();
            save();
        }
    }

    @Override
    public void deleteAll() {
        // Bulk removal is not offered by this strategy.
        throw new UnsupportedOperationException();
    }

    @Override
    public List<Task> readAll() throws Exception {
        // Reads the shared document without taking the class lock.
        List<Node> elements = DOM4jUtils.selectNodes(SCHEDULE_DOC, "/schedule/" + PROCESS);
        List<Task> processes = new ArrayList<Task>(elements.size());
        for (Node node : elements) {
            Element process = (Element) node;
            String processURL = process.attributeValue(ID);
            // A formatter per element keeps parsing independent of any other caller.
            SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
            Date startDate = dateFormat.parse(process.attributeValue(START_TIME));
            String endTime = process.attributeValue(END_TIME);
            Date endDate = null;
            if (endTime != null) {
                endDate = dateFormat.parse(endTime);
            }
            String period = process.attributeValue(PERIOD);
            String eCount = process.attributeValue(EXECUTION_COUNT);
            Integer executionCount = null;
            if (eCount != null) {
                // A non-numeric count throws NumberFormatException, which leaves readAll through
                // its throws clause.
                executionCount = Integer.parseInt(eCount);
            }
            processes.add(new ProcessTask(processURL, startDate, endDate, period, executionCount));
        }
        return processes;
    }

    /**
     * Starts the configured number of instances of each process listed under startup.
     */
    public void launchStartupProcesses() {
        Element startup = SCHEDULE_DOC.getRootElement().element("startup");
        if (startup != null) {
            for (Element process : DOM4jUtils.elements(startup)) {
                String processURL = process.attributeValue(ID);
                // The instances attribute sets how many workflow starts are requested for the
                // process; a value of zero or less starts none.
                int instances = Integer.parseInt(process.attributeValue(INSTANCES));
                for (int i = instances; i > 0; i--) {
                    try {
                        // The user ID and workflow name are both derived from the process URL.
                        iXserv.INSTANCE.startWorkflow(Process.getUserID(processURL),
                                Process.getWorkflowName(processURL), null);
                    } catch (RemoteException e) {
                        // A failed start is logged, and the loop goes on with the remaining
                        // instances and processes.
                        LOGGER.error("unable to start process " + processURL, e);
                    } catch (InvalidLicenseException e) {
                    }
                }
            }
        }
    }

    /**
     * Writes the existing schedule.xml in internal repository
     *
     */
    public static synchronized void save() {
        try {
            // Serializing to memory first hands the repository one complete byte array in
            // pretty-printed form.
            ByteArrayOutputStream xml = new ByteArrayOutputStream();
            XMLWriter writer = new XMLWriter(xml, OutputFormat.createPrettyPrint());
            writer.write(SCHEDULE_DOC);
            writer.close();
            ServerConfiguration.INSTANCE.write(SCHEDULE_XML, new ByteArrayInputStream(xml.toByteArray()));
        } catch (IOException e) {
            // Write failures are only logged, so write and delete return normally even when
            // persisting failed.
            LogHelper.generalError(e);
        }
    }
}
