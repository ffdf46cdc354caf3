package de.beldedor.vdv454_2017c;

/**
 * The reference of a trip.
 */
public class FahrtRefType extends EObjectBase {

	public FahrtIDType getFahrtID() {
		return (FahrtIDType) get("FahrtID");
	}
}
