package de.beldedor.vdv454_2017c;

import org.eclipse.emf.common.util.EList;

/**
 * The planned trips of a line and direction.
 */
public class LinienFahrplanType extends EObjectBase {

	public String getLinienID() {
		return (String) get("LinienID");
	}

	public String getRichtungsID() {
		return (String) get("RichtungsID");
	}

	public EList<SollFahrtType> getSollFahrt() {
		return list("SollFahrt");
	}
}
