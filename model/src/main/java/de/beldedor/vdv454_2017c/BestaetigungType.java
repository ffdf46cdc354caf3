/*
 * Reads or sets the result of a confirmation and reads its error text, through the features named
 * in the package.
 */
package de.beldedor.vdv454_2017c;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The confirmation of a request.
 */
public class BestaetigungType extends EObjectBase {

	public ErgebnisType getErgebnis() {
		return (ErgebnisType) get("Ergebnis");
	}

	public void setErgebnis(ErgebnisType value) {
		set("Ergebnis", value);
	}

	public void setZst(XMLGregorianCalendar value) {
		set("Zst", value);
	}

	/**
	 * Null when the confirmation carried no Fehlertext element.
	 */
	public String getFehlertext() {
		return (String) get("Fehlertext");
	}
}
