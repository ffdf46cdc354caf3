/*
 * Sets the result and timestamp of a status, both written as attributes.
 */
package de.beldedor.vdv454_2017c;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The status of a service.
 */
public class StatusType extends EObjectBase {

	public void setErgebnis(ErgebnisType value) {
		set("Ergebnis", value);
	}

	public void setZst(XMLGregorianCalendar value) {
		set("Zst", value);
	}
}
