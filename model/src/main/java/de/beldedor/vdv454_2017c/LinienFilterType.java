package de.beldedor.vdv454_2017c;

/**
 * A line that a subscription asks for.
 */
public class LinienFilterType extends EObjectBase {

	public void setLinienID(String value) {
		set("LinienID", value);
	}
}
