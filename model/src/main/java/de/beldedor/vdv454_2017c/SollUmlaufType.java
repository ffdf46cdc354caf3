package de.beldedor.vdv454_2017c;

/**
 * A planned vehicle schedule.
 */
public class SollUmlaufType extends EObjectBase {

	public String getUmlaufID() {
		return (String) get("UmlaufID");
	}
}
