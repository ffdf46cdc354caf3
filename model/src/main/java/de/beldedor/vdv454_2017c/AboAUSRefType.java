/*
 * Holds an AUSRef subscription. The line filters come back as EMF's live list, and ID, expiry and
 * time window are written into the features of the same name.
 */
package de.beldedor.vdv454_2017c;

import java.math.BigInteger;
import javax.xml.datatype.XMLGregorianCalendar;
import org.eclipse.emf.common.util.EList;

/**
 * An AUSRef subscription.
 */
public class AboAUSRefType extends EObjectBase {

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
	 * Zeitfenster is a containment reference, so the given window is moved under this
	 * subscription.
	 */
	public void setZeitfenster(ZeitfensterType value) {
		set("Zeitfenster", value);
	}
}
