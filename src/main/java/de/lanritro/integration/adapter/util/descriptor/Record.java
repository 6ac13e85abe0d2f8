package de.lanritro.integration.adapter.util.descriptor;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.xml.sax.Attributes;

/**
 * Diese Klasse repräsentiert einen XML-Subtree der den Deskriptor für einen
 * Datensatz enthält, das Wurzelelement darf kein Recordelement sein. In der
 * Baumstruktur können mehrere Spalten und / oder mehrere Records enthalten
 * sein. Ein Record wird durch das Start-tag &lt;Record&gt; und das
 * End-tag &lt;/Record&gt; gekennzeichnet.
 */
public class Record implements Item {

	/**
	 * Die ID um die Record innerhalb des XML-Dokuments später zu referenzieren
	 */
	private String id;

	/** Der Name des Records */
	private String name;

	/** der Identifier des Records. */
	private String identifier;

	/**
	 * die Länge des Records. Diese wird für CSVFiles nicht ausgewertet
	 */
	private int length;

	/**
	 * bei Fixlength-Daten das Occurs des Records
	 */
	private int occurs;

	/** Zeichen, welches die Spalten innerhalb eines Records trennt */
	private String columnSeparator = "";

	/** Zeichen, welches die Records voneinander trennt */
	private String recordSeparator = "";

	/** Prä&shy;fix */
	private String prefix = "";

	/** Suf&shy;fix */
	private String suffix = "";

	/**
	 * boolescher Wert, welcher definiert ob es sich um einen Record oder um
	 * mehrere Records handelt
	 */
	private boolean multiple;

	/** War occurs eingelesen ? */
	private boolean occursSet = false;

	/** benötigt man diesen Record als Parsingabbruchkriterium ? */
	private boolean mandatory = false;

	/** Steht dieser Record auf der ersten ebene? */
	private boolean recordOnFirstLevel = false;

	/**
	 * alle Spalten des Records in einer Tabelle, wobei der Key der Name des
	 * Elements ist
	 */
	private final Map<String, Column> columns = new Hashtable<String, Column>();

	/**
	 * alle Records, die in diesem Record enthalten sind in einer Tabelle,
	 * wobei der Key der Name des Records ist
	 */
	private final Map<String, Record> records = new Hashtable<String, Record>();

	/**
	 * die enthaltenen Elemente (Columns oder Records) in einem Vector, um die
	 * Reihenfolge, in der diese in der XML gefunden wurden, beizubehalten
	 */
	private final List<Object> containedElements = new Vector<Object>();

	/**
	 * Liefert die ID um die Record innerhalb des XML-Dokuments zu referenzieren
	 * 
	 * @return die ID
	 */
	public String getId() {
		return id;
	}

	/**
	 * Baut ein Recordobjekt aus den übergebenen Attributen
	 * 
	 * @param atts
	 * 			Attribute
	 * @return der Record, welcher aus den Attributen erzeugt wurde
	 */
	public static Record build(Attributes atts) {
		// Only attributes present in the element are applied. Missing ones keep the field
		// defaults: empty separators, prefix and suffix, length and occurs 0, and flags false. The
		// record separator is never read here; a parent sets it in addItem.
		final Record rec = new Record();
		// record attributes
		if (atts.getValue("Id") != null) {
			rec.setId(atts.getValue("Id"));
		}
		if (atts.getValue("Name") != null) {
			rec.setName(atts.getValue("Name"));
		}
		if (atts.getValue("Identifier") != null) {
			rec.setIdentifier(atts.getValue("Identifier"));
		}
		if (atts.getValue("Length") != null) {
			// A non-numeric Length or Occurs is ignored and leaves the previous value, so building
			// never fails on these attributes.
			rec.setLength(atts.getValue("Length"));
		}
		if (atts.getValue("Occurs") != null) {
			rec.setOccurs(atts.getValue("Occurs"));
		}
		if (atts.getValue("Prefix") != null) {
			rec.setPrefix(atts.getValue("Prefix"));
		}
		if (atts.getValue("Suffix") != null) {
			rec.setSuffix(atts.getValue("Suffix"));
		}
		if (atts.getValue("ColumnSeparator") != null) {
			rec.setColumnSeparator(atts.getValue("ColumnSeparator"));
		}
		if (atts.getValue("Multiple") != null) {
			// Only YES counts as true here, ignoring case and surrounding blanks; TRUE or any
			// other value yields false.
			rec.setMultiple(atts.getValue("Multiple"));
		}
		if (atts.getValue("Mandatory") != null) {
			rec.setMandatory(atts.getValue("Mandatory"));
		}
		return rec;
	}

	/**
	 * Liefert den Identifier des Records.
	 * 
	 * @return der Identifier des Records
	 */
	public String getIdentifier() {
		return identifier;
	}

	/**
	 * Liefert die Länge des Records. Diese wird für Komma-/Semikolongetrennte
	 * Files nicht benötigt
	 * 
	 * @return die Länge des Records
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Liefert den Namen des Records.
	 * 
	 * @return der Name des Records
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Liefert das Occurs des Records.
	 * 
	 * @return das Occurs des Records
	 */
	public int getOccurs() {
		return occurs;
	}

	/**
	 * Setzt die ID des Records.
	 * 
	 * @param newId
	 * 			die zu setzende ID
	 */
	public void setId(String newId) {
		this.id = newId;
	}

	/**
	 * Setzt den Identifier des Records.
	 * 
	 * @param newId
	 * 			der zu setzende Identifier
	 */
	public void setIdentifier(String newId) {
		this.identifier = newId;
	}

	/**
	 * Setzt die Länge des Records durch anparsen des Strings.
	 * 
	 * @param value
	 * 			die neue Länge des Records als String
	 */
	public void setLength(String value) {
		// A value Integer.parseInt rejects, null included, keeps the current length.
		try {
			this.length = Integer.parseInt(value);
		} catch (NumberFormatException e) {
			// length bleibt default
		}
	}

	/**
	 * Setzt die Länge des Records.
	 * 
	 * @param n
	 * 			die neue Länge des Records
	 */
	public void setLength(int n) {
		this.length = n;
	}

	/**
	 * Setzt den Namen des Records.
	 * 
	 * @param n
	 * 			der neue Name des Records
	 */
	public void setName(String n) {
		this.name = n;
	}

	/**
	 * Setzt das Occurs des Records als String (für das Parsing).
	 * 
	 * @param value
	 * 			das neue Occurs des Records als String
	 */
	public void setOccurs(String value) {
		// occursSet becomes true only on a successful parse, so isOccursSet tells an explicit 0
		// apart from a missing or unparsable Occurs.
		try {
			this.occurs = Integer.parseInt(value);
			this.occursSet = true;
		} catch (NumberFormatException e) {
			// occurs ist weiterhin defaultwert
		}
	}

	/**
	 * Setzt das Occurs des Records.
	 * 
	 * @param value
	 * 			das neue Occurs des Records
	 */
	public void setOccurs(int value) {
		this.occurs = value;
		this.occursSet = true;
	}

	/**
	 * fügt eine Spalte dem Record hinzu
	 * 
	 * @param col
	 * 			zu addende Spalte
	 */
	public void addItem(Column col) {
		// The column name is the map key, and Hashtable rejects a null key with
		// NullPointerException. A duplicate name replaces the lookup entry, while the ordered list
		// keeps both. The separator is copied once, so later changes to this record's column
		// separator do not reach columns already added.
		columns.put(col.getName(), col);
		containedElements.add(col);

		// spaltenseparator setzen
		col.setSeparator(columnSeparator);
	}

	/**
	 * fügt einen Record dem Record hinzu
	 * 
	 * @param rec
	 * 			zu addender Record
	 */
	public void addItem(Record rec) {
		// The same key and duplicate rules as for columns apply. The child receives this record's
		// record separator at add time only.
		records.put(rec.getName(), rec);
		containedElements.add(rec);

		// recordseparator setzen
		rec.setRecordSeparator(recordSeparator);
	}

	/**
	 * Liefert einen Iterator über die enthaltenen Columns und Records.
	 * 
	 * @return ein Iterator über die enthaltenen Columns und Records
	 */
	public Iterator<Object> iterator() {
		// Yields Column and Record objects mixed, in the order addItem received them, so callers
		// must test the type of each element.
		return containedElements.iterator();
	}

	/**
	 * Liefert das zur Trennung der Spalten (Columnelements) innerhalb des
	 * Records verwendete Separator-Zeichen.
	 * 
	 * @return das Separator-Zeichen
	 */
	public String getColumnSeparator() {
		return columnSeparator;
	}

	/**
	 * Setzt den Spaltenseparator innerhalb des Records.
	 * 
	 * @param columnSeparator
	 *            das zu setzende Separator-Zeichen für den Records
	 */
	public void setColumnSeparator(String columnSeparator) {
		this.columnSeparator = columnSeparator;
	}

	/**
	 * Liefert das zur Trennung der Records voneinander verwendete
	 * Separator-Zeichen.
	 * 
	 * @return das Separator-Zeichen
	 */
	public String getRecordSeparator() {
		return recordSeparator;
	}

	/**
	 * Setzt den Recordseparator, der die Records voneinander trennt.
	 * 
	 * @param r
	 *            das zu setzende Separator-Zeichen für den Records
	 */
	public void setRecordSeparator(String r) {
		this.recordSeparator = r;
	}

	/**
	 * Liefert das Präfix des Records.
	 * 
	 * @return das Präfix
	 */
	public String getPrefix() {
		return prefix;
	}

	/**
	 * Liefert das Suffix des Records.
	 * 
	 * @return das Suffix
	 */
	public String getSuffix() {
		return suffix;
	}

	/**
	 * Setzt den Präfix des Records.
	 * 
	 * @param p
	 *            der neue Präfix des Records
	 */
	public void setPrefix(String p) {
		this.prefix = p;
	}

	/**
	 * Setzt den Suffix des Records.
	 * 
	 * @param s
	 *            der neue Suffix des Records
	 */
	public void setSuffix(String s) {
		this.suffix = s;
	}

	/**
	 * Liefert true, wenn es sich beim Record um einen handelt, der beliebig oft vorkommen darf,
	 * andernfalls false.
	 *
	 * @return true, wenn es sich beim Record um einen handelt, der beliebig oft vorkommen darf,
	 * andernfalls false.
	 */
	public boolean isMultiple() {
		return multiple;
	}

	/**
	 * Setzt das Multiple mit einem String (für das Parsing).
	 * 
	 * @param value
	 * 			das Multiple als String
	 */
	public void setMultiple(String value) {
		// Only YES counts as true, ignoring case and surrounding blanks; TRUE gives false.
		this.multiple = (value != null && value.trim().equalsIgnoreCase("YES"));
	}

	/**
	 * Setzt das Multiple des Records.
	 * 
	 * @param b
	 * 			das Multiple des Records
	 */
	public void setMultiple(boolean b) {
		this.multiple = b;
	}

	/**
	 * Liefert true, wenn das Occurs des Records gesetzt wurde.
	 * 
	 * @return true, wenn das Occurs gesetzt wurde, andernfalls false
	 */
	public boolean isOccursSet() {
		return occursSet;
	}

	/**
	 * Liefert eine Spalte, die den übergebenen Namen hat.
	 * 
	 * @param name
	 * 			der Name der Spalte
	 * @return die Spalte, die den übergebenen Namen hat, ansonsten null
	 */
	public Column getColumn(String name) {
		// With duplicate names this returns the column added last.
		return columns.get(name);
	}

	/**
	 * Liefert einen Record, der den übergebenen Namen hat.
	 * 
	 * @param name
	 * 			der Name des Records
	 * @return der Record, der den übergebenen Namen hat, ansonsten null
	 */
	public Record getRecord(String name) {
		return records.get(name);
	}

	/**
	 * Liefert den Record als String.
	 * 
	 * @return der Record als String
	 */
	public String toString() {
		// A null name prints as "null".
		return name + ":" + containedElements.toString();
	}
	
	/**
	 * Erzeugt einen Klon des Record-Elements.
	 * 
	 * @return ein Klon des Record-Elements
	 */
	public Object clone() {
		// Deep copy: the scalar fields are copied, and every contained column and record is cloned
		// in its original order.
		final Record result = new Record();
		result.setColumnSeparator(this.getColumnSeparator());
		result.setId(this.getId());
		result.setIdentifier(this.getIdentifier());
		result.setLength(this.getLength());
		result.setMultiple(this.isMultiple());
		result.setName(this.getName());
		// Occurs is copied only when set, so the clone keeps the same isOccursSet state instead of
		// reporting an explicit 0.
		if (this.isOccursSet()) {
			result.setOccurs(this.getOccurs());
		}
		result.setPrefix(this.getPrefix());
		result.setRecordSeparator(this.getRecordSeparator());
		result.setSuffix(this.getSuffix());
		result.setMandatory(this.isMandatory());
		// The separators above must be set before this loop, because addItem overwrites each
		// cloned child's separator with this clone's value. Records are cloned recursively, so
		// nested levels are copied in full.
		for (int i = 0; i < containedElements.size(); i++) {
			final Object item = containedElements.get(i);
			if (item instanceof Column) {
				result.addItem((Column)((Column)item).clone());
			} else if (item instanceof Record) {
				result.addItem((Record)((Record)item).clone());
			}
		}
		return result;
	}

	/**
	 * Liefert true, wenn es sich beim Record um einen mandatory-Record handelt,
	 * andernfalls false.
	 * 
	 * @return true, wenn es sich beim Record um einen mandatory-Record handelt,
	 * andernfalls false.
	 */
	public boolean isMandatory() {
		return mandatory;
	}

	/**
	 * Setzt wert des mandatory-Flags.
	 * 
	 * @param b
	 * 			der zu setzende Wert des mandatory-Flag
	 */
	public void setMandatory(boolean b) {
		this.mandatory = b;
	}

	/**
	 * Setzt wert des mandatory-Flags.
	 * 
	 * @param s
	 * 			der zu setzende Wert als String
	 */
	public void setMandatory(String s) {
		// As in setMultiple(String), only YES counts as true.
		setMandatory((s != null && s.trim().equalsIgnoreCase("YES")));
	}

	/**
	 * Liefert true, wenn es sich beim Record um einen handelt, der auf der ersten ebene steht
	 * andernfalls false.
	 * 
	 * @return true, wenn es sich beim Record um einen handelt, der auf der ersten ebene steht,
	 * andernfalls false.
	 */
	public boolean isRecordOnFirstLevel() {
		return recordOnFirstLevel;
	}

	/**
	 * Setzt wert des recordOnFirstLevel-Flags.
	 * 
	 * @param recordOnFirstLevel
	 * 			der zu setzende Wert des recordOnFirstLevel-Flag
	 */
	public void setRecordOnFirstLevel(boolean recordOnFirstLevel) {
		this.recordOnFirstLevel = recordOnFirstLevel;
	}
}
