package de.lanritro.integration.engine.debug.impl;

import de.lanritro.Copyright;
import de.lanritro.integration.util.dom4j.DOM4jUtils;

import java.io.Serializable;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Node;

/**
 * The bean for handling parsing state
 *
 */
@Copyright("Copyright by Example Vendor Ltd. All rights reserved.")
public class DebugState implements Serializable {
	private static final long serialVersionUID = 5436377355721916467L;

	private String transId;
	private String fromAction;
	private String toAction;
	private String fromResult;
	private String toResult;
	private String fromStatus;
	private String toStatus;

	/**
	 * Parses the transition XML and assigns its values
	 * 
	 * @param strXML
	 *            used to parse values and assign them
	 */
	public DebugState(String strXML) {
		try {
			final Document doc = DOM4jUtils.parseText(strXML);
			// Expects a Transition element with an id attribute and a To child holding an action
			// attribute plus Result and Status; if any of these is missing, a NullPointerException
			// follows. From is optional: without it, the three from fields stay null. Example:
			// <Transition id="t1"><To
			// action="a2"><Result>r</Result><Status>s</Status></To></Transition>.
			final Node transitionNode = doc.selectSingleNode("//Transition");
			transId = transitionNode.selectSingleNode("./@id").getText();
			final Node from = transitionNode.selectSingleNode("./From");
			if (from != null)
				fromAction = from.selectSingleNode("@action").getText();
			toAction = transitionNode.selectSingleNode("./To/@action").getText();
			if (from != null)
				fromResult = from.selectSingleNode("Result").getText();
			toResult = transitionNode.selectSingleNode("./To/Result").getText();
			if (from != null)
				fromStatus = from.selectSingleNode("Status").getText();
			toStatus = transitionNode.selectSingleNode("./To/Status").getText();
		} catch (DocumentException ex) {
			// Parse errors are rethrown unchecked, so callers need not declare DocumentException.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Getter of from action
	 * 
	 * @return from action
	 */
	public String getFromAction() {
		return fromAction;
	}

	/**
	 * Getter of from result
	 * 
	 * @return from result
	 */
	public String getFromResult() {
		return fromResult;
	}

	/**
	 * Getter of from status
	 * 
	 * @return from status
	 */
	public String getFromStatus() {
		return fromStatus;
	}

	/**
	 * Getter of to action
	 * 
	 * @return to action
	 */
	public String getToAction() {
		return toAction;
	}

	/**
	 * Getter of to result
	 * 
	 * @return to result
	 */
	public String getToResult() {
		return toResult;
	}

	/**
	 * Getter of to status
	 * 
	 * @return to status
	 */
	public String getToStatus() {
		return toStatus;
	}

	/**
	 * Getter of transition id
	 * 
	 * @return transition id
	 */
	public String getTransId() {
		return transId;
	}
}
