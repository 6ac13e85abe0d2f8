/*
 * Holds what was taken from a transformation's XML output: log entries, dynamic parameters, an
 * optional condition state, an optional replacement result and a flag to drop the result. Xmap's
 * executeAction reads it after parsing: a set state overrides its status, params are copied into
 * its dynamic parameters, each log goes to clog, a result replaces its own, and the no-result flag
 * then clears it.
 */
package de.lanritro.integration.adapter.map;

import de.lanritro.integration.util.x4documents.X4Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XmapProcessingInstructions {
    /**
     * Non-static inner class, so each instance needs an enclosing XmapProcessingInstructions; clog
     * treats a null number or one starting with 4 or 3 as error.
     */
    public class LogInfo {
        private String number = null;
        private String text = null;

        public LogInfo(String number, String text) {
            this.number = number;
            this.text = text;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    private final List<LogInfo> logs = new ArrayList<>();
    /**
     * Duplicate keys keep the value added last.
     */
    private final Map<String, String> params = new HashMap<>();
    /**
     * Null means no state was given, so isStateSet still reports a state of 0 as set.
     */
    private Integer state = null;
    /**
     * Xmap checks this after isResult, so true discards even a supplied result.
     */
    private boolean noResult = false;
    private X4Document result = null;

    public List<LogInfo> getLogs() {
        return logs;
    }

    public void addLog(LogInfo log) {
        this.logs.add(log);
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void addParam(String key, String value) {
        this.params.put(key, value);
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public boolean isStateSet() {
        return this.state != null;
    }

    public X4Document getResult() {
        return result;
    }

    public void setResult(X4Document result) {
        this.result = result;
    }

    public boolean isResult() {
        return this.result != null;
    }

    public boolean isNoResult() {
        return noResult;
    }

    public void setNoResult(boolean noResult) {
        this.noResult = noResult;
    }

}
