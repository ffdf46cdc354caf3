package de.beldedor.vdv454_2017c;

/**
 * The answer to the partner's note that data is ready.
 */
public class DatenBereitAntwortType extends EObjectBase {

	public void setBestaetigung(BestaetigungType value) {
		set("Bestaetigung", value);
	}
}
