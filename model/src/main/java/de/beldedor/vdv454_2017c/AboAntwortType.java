package de.beldedor.vdv454_2017c;

/**
 * The answer to a subscription request.
 */
public class AboAntwortType extends EObjectBase {

	public BestaetigungType getBestaetigung() {
		return (BestaetigungType) get("Bestaetigung");
	}
}
