/*
 * Splits an operation string such as op:inMsg:outMsg into the method, input-message and
 * output-message names used to choose among overloaded WSDL operations.
 */
package de.lanritro.integration.adapter.wsadapter.request;

import de.lanritro.Copyright;

import java.util.StringTokenizer;

@Copyright("Copyright by LanriTro GmbH. All rights reserved.")
public class OverloadedMethodSupport {

	public OverloadedMethodSupport(String methodName, String escapeChar) {
		if (escapeChar == null || escapeChar.trim().length() < 1) {
			// use default escape char
			escapeChar = ":";
		}
		
		// Each character of escapeChar is a delimiter and empty tokens are skipped. So
		// getX:inA:outB gives getX, inA and outB, while plain getX leaves both message names null.
		// methodName must not be null.
		StringTokenizer st = new StringTokenizer(methodName.trim(), escapeChar);
		if (st.hasMoreTokens()) {
			this.methodName = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			this.inputMsg = st.nextToken();
		}
		if (st.hasMoreTokens()) {
			this.outputMsg = st.nextToken();
		}
	}

	public String getInputMsg() {
		return inputMsg;
	}

	public String getMethodName() {
		return methodName;
	}

	public String getOutputMsg() {
		return outputMsg;
	}

	private String methodName;

	private String inputMsg;

	private String outputMsg;

}
