/*
 * Workflow condition that compares a named engine-context variable with a fixed value, using a
 * string comparison operator.
 */
package de.lanritro.integration.engine;

import de.lanritro.integration.adapter.core.ProcessContext;
import de.lanritro.integration.engine.context.api.EngineContext;
import de.lanritro.integration.util.x4documents.X4Document;

public class WorkflowVariableCondition extends WorkflowCondition {

		private static final long serialVersionUID = 8626691998631630343L;

		private final String name, value, operation;

		/**
		 * @param name
		 * @param value
		 * @param operation
		 */
		public WorkflowVariableCondition(String name, String value, String operation) {
			super(null, null);
			this.name = name;
			this.value = value;
			this.operation = operation;
		}

		@Override
		public boolean result() {
			X4Document variable = getVariableFromProcessContext();
			// A missing variable, or one that is not an X4Document, is treated as null: "!=" and
			// "<>" pass when the expected value is non-null, "=" passes when it is null, and every
			// other operator fails.
			if (variable == null) {
				switch (operation) {
				case "!=":
				case "<>":
					return value != null;
				case "=":
					return value == null;
				default:
					return false;
				}
			}
			return ConditionType.STRING.evaluate(value, operation, variable.getAsString());
		}


		/**
		 * Returns null when no engine context is bound or when the name maps to an object that is
		 * not a document.
		 */
		X4Document getVariableFromProcessContext() {
			EngineContext engineContext = ProcessContext.getEngineContext();
			if(engineContext != null) {
				Object variable = engineContext.getObject(name);
				if(variable instanceof X4Document) {
					return (X4Document)variable;
				}
			}
			return null;
		}

}
