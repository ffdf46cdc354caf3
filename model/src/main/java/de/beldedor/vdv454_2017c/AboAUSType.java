/*
 * Holds an AUS subscription: a live list of line filters plus setters for ID, expiry, hysteresis
 * and preview time.
 */
package de.beldedor.vdv454_2017c;

import java.math.BigInteger;
import javax.xml.datatype.XMLGregorianCalendar;
import org.eclipse.emf.common.util.EList;

/**
 * An AUS subscription.
 */
public class AboAUSType extends EObjectBase {

	public EList<LinienFilterType> getLinienFilter() {
		return list("LinienFilter");
	}

	public void setAboID(BigInteger value) {
		set("AboID", value);
	}

	public void setVerfallZst(XMLGregorianCalendar value) {
		set("VerfallZst", value);
	}

	/**
	 * Unlike AboID and VerfallZst, the package's type table makes Hysterese and Vorschauzeit child
	 * elements rather than attributes.
	 */
	public void setHysterese(BigInteger value) {
		set("Hysterese", value);
	}

	public void setVorschauzeit(BigInteger value) {
		set("Vorschauzeit", value);
	}
}
