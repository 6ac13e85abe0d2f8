/*
 * Holds the outcome of one action: either a document with a status code, or an exception with
 * status zero, plus the duration and the callstack it belongs to. Process path and action id are
 * read through that callstack rather than stored twice. convert rebuilds an event for another
 * document type by applying one function to the document and to every level of the callstack.
 */
package de.lanritro.integration.engine.debug.impl;

import de.lanritro.x4.server.shared.project.beans.RepositoryPath;

import java.util.Optional;
import java.util.function.Function;

public class DebugResultEvent<T> {

    private final T document;
    private final Exception exception;
    private final int status;
    private final long executionDuration;

    private final ProcessCallstack<T> callstack;

    private DebugResultEvent(final ProcessCallstack<T> callstack, final T document, final Exception exception,
            final int status, final long executionDuration) {
        this.document = document;
        this.exception = exception;
        this.status = status;
        this.executionDuration = executionDuration;
        this.callstack = callstack;
    }

    public ProcessCallstack<T> getCallstack() {
        return callstack;
    }

    public RepositoryPath getProcessPath() {
        return callstack.getProcessPath();
    }

    public int getActionId() {
        return callstack.getActionId();
    }

    public Optional<T> getDocument() {
        return Optional.ofNullable(document);
    }

    public Optional<Exception> getException() {
        return Optional.ofNullable(exception);
    }

    /**
     * Empty when there is no exception, and also empty when the exception's message is null,
     * because map turns a null result into an empty Optional.
     */
    public Optional<String> getExceptionMessage() {
        return getException().map(Exception::getMessage);
    }

    public int getStatus() {
        return status;
    }

    public long getExecutionDuration() {
        return executionDuration;
    }

    public static <T> DebugResultEvent<T> success(final ProcessCallstack<T> callstack, final T result,
            final int statusCode, final long executionDuration) {
        return new DebugResultEvent<>(callstack, result, null, statusCode, executionDuration);
    }

    public static <T> DebugResultEvent<T> error(final ProcessCallstack<T> callstack, final Exception e,
            final long executionDuration) {
        // Error events never carry a document, and their status is fixed at 0.
        return new DebugResultEvent<>(callstack, null, e, 0, executionDuration);
    }

    public static <S, T> DebugResultEvent<T> convert(final DebugResultEvent<S> source,
            final Function<S, T> converter) {
        // The converter is applied to the document even when it is null, as in every error event,
        // so it must accept a null argument.
        return new DebugResultEvent<>(ProcessCallstack.convert(source.callstack, converter),
                converter.apply(source.document), source.exception, source.status, source.executionDuration);
    }
}
