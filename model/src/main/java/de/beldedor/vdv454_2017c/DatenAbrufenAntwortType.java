/*
 * Builds the answer to a data fetch: one confirmation plus a live list of AUS messages.
 */
package de.beldedor.vdv454_2017c;

import org.eclipse.emf.common.util.EList;

/**
 * The answer with the subscribed data.
 */
public class DatenAbrufenAntwortType extends EObjectBase {

	public void setBestaetigung(BestaetigungType value) {
		set("Bestaetigung", value);
	}

	public EList<AUSNachrichtType> getAUSNachricht() {
		return list("AUSNachricht");
	}
}
