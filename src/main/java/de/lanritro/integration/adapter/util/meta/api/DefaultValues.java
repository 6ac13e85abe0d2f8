/*
 * Factory methods that build descriptor objects filled with baseline values, which the XML parsing
 * in DescriptorFactory then overwrites from attributes. Each call constructs new instances, so
 * callers may change a result without affecting any other. Callers cast the results back to the
 * impl classes, which holds because each method constructs exactly that class. Entity defaults are
 * empty strings, mandatory false, multiple true and no parent. Container defaults are a column
 * count of -1, an empty element Vector and an empty separator.
 */
package de.lanritro.integration.adapter.util.meta.api;

import de.lanritro.integration.adapter.util.meta.impl.ColumnImpl;
import de.lanritro.integration.adapter.util.meta.impl.ContainerImpl;
import de.lanritro.integration.adapter.util.meta.impl.DescriptorImpl;
import de.lanritro.integration.adapter.util.meta.impl.EntityImpl;
import de.lanritro.integration.adapter.util.meta.impl.IdentifierImpl;
import de.lanritro.integration.adapter.util.meta.impl.LengthImpl;
import de.lanritro.integration.adapter.util.meta.impl.OrderImpl;
import de.lanritro.integration.adapter.util.meta.impl.RecordImpl;
import de.lanritro.integration.adapter.util.meta.impl.TypeImpl;

import java.util.Vector;

public class DefaultValues {
	
	public static Identifier getDefaultIdentifier() {
		return new IdentifierImpl("",-1,-1);
	}
	
	public static Type getDefaultType() {
		return new TypeImpl("String");
	}
	
	public static Order getDefaultOrder() {
		return new OrderImpl(false);
	}

	public static Length getDefaultLength() {
		return new LengthImpl(-1,-1,-1);
	}

	public static Descriptor getDefaultDescriptor() {
		// The constructor already receives the container fields, so only the entity defaults are
		// applied afterwards.
		DescriptorImpl descr = new DescriptorImpl("", getDefaultOrder(), -1, new Vector<Entity>());
		setDefaultEntity(descr);
		return descr;
	}
	
	public static Record getDefaultRecord() {
		RecordImpl rec = new RecordImpl(-1);
		setDefaultEntity(rec);
		setDefaultContainer(rec);
		return rec;
	}
	
	public static Column getDefaultColumn() {
		ColumnImpl col = new ColumnImpl("",getDefaultType());
		setDefaultEntity(col);
		col.setDefaultValue("");
		return col;
	}
	
	private static void setDefaultContainer(ContainerImpl cont) {
		cont.setColumnCount(-1);
		cont.setElements(new Vector<Entity>());
		cont.setOrder(getDefaultOrder());
		cont.setSeparator("");
	}

	private static void setDefaultEntity(EntityImpl ent) {
		ent.setId("");
		ent.setIdentifier(getDefaultIdentifier());
		ent.setLength(getDefaultLength());
		ent.setMandatory(false);
		ent.setMultiple(true);
		ent.setName("");
		ent.setParent(null);
		ent.setPrefix("");
		ent.setSuffix("");
	}
}
