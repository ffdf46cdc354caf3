package de.beldedor.vdv454_2017c;

/**
 * The identity of a trip.
 */
public class FahrtIDType extends EObjectBase {

	public String getFahrtBezeichner() {
		return (String) get("FahrtBezeichner");
	}
}
