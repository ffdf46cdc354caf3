package de.beldedor.vdv454_2017c;

/**
 * A real-time vehicle schedule.
 */
public class IstUmlaufType extends EObjectBase {

	public String getUmlaufID() {
		return (String) get("UmlaufID");
	}
}
