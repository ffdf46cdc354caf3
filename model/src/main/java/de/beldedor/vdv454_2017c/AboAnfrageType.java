/*
 * Holds a subscription request: sender, timestamp and schema version go out as attributes, and the
 * subscriptions themselves are added to the live lists.
 */
package de.beldedor.vdv454_2017c;

import javax.xml.datatype.XMLGregorianCalendar;
import org.eclipse.emf.common.util.EList;

/**
 * A subscription request.
 */
public class AboAnfrageType extends EObjectBase {

	public void setSender(String value) {
		set("Sender", value);
	}

	public void setZst(XMLGregorianCalendar value) {
		set("Zst", value);
	}

	public void setXSDVersionID(String value) {
		set("XSDVersionID", value);
	}

	/**
	 * Both lists are many-valued containments, so an AboAUS added here is written inside this
	 * request.
	 */
	public EList<AboAUSType> getAboAUS() {
		return list("AboAUS");
	}

	public EList<AboAUSRefType> getAboAUSRef() {
		return list("AboAUSRef");
	}
}
