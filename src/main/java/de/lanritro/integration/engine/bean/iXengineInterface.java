/*
 * Declares the remote-callable operations for one engine instance: initialising it from a work
 * file, running, stepping, resuming or stopping it, reading its status and end result, and
 * releasing it, each able to throw RemoteException.
 */
package de.lanritro.integration.engine.bean;

import de.lanritro.integration.engine.X4engine;

import java.rmi.RemoteException;
import java.util.Map;

public interface iXengineInterface {
    boolean initEngine(String userId ,String wrkFile,Map<String, Object> params, Object in, Object initParams) throws RemoteException;
    String getEngineInitErrorMsg() throws RemoteException;
    boolean isRunning() throws RemoteException;
    boolean execute() throws RemoteException;
    boolean resumeSavepoint(X4engine engine) throws RemoteException;
    boolean resume() throws RemoteException;
    boolean step() throws RemoteException;
    boolean stop() throws RemoteException;
    String getEngineStatus() throws RemoteException;
    Object getEndResult() throws RemoteException;
    int getEndStatus() throws RemoteException;
    void removeEngine() throws RemoteException;
}
