package de.beldedor.vdv454_2017c;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * A request for the subscribed data.
 */
public class DatenAbrufenAnfrageType extends EObjectBase {

	public void setSender(String value) {
		set("Sender", value);
	}

	public void setZst(XMLGregorianCalendar value) {
		set("Zst", value);
	}
}
