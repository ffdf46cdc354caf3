package de.beldedor.vdv454_2017c;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 * The time window of an AUSRef subscription.
 */
public class ZeitfensterType extends EObjectBase {

	public void setGueltigVon(XMLGregorianCalendar value) {
		set("GueltigVon", value);
	}

	public void setGueltigBis(XMLGregorianCalendar value) {
		set("GueltigBis", value);
	}
}
