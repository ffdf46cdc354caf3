/*
 * Reads the line, direction and trip reference of a real-time trip from its features.
 */
package de.beldedor.vdv454_2017c;

/**
 * A real-time trip.
 */
public class IstFahrtType extends EObjectBase {

	public String getLinienID() {
		return (String) get("LinienID");
	}

	public String getRichtungsID() {
		return (String) get("RichtungsID");
	}

	public FahrtRefType getFahrtRef() {
		return (FahrtRefType) get("FahrtRef");
	}
}
