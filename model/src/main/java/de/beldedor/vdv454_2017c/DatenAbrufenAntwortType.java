package de.beldedor.vdv454_2017c;

import org.eclipse.emf.common.util.EList;

/**
 * The answer with the subscribed data.
 */
public class DatenAbrufenAntwortType extends EObjectBase {

	public void setBestaetigung(BestaetigungType value) {
		set("Bestaetigung", value);
	}

	/**
	 * null when the answer carries no AUSNachricht, so that its callers keep the data they hold.
	 */
	public EList<AUSNachrichtType> getAUSNachricht() {
		return eIsSet(eClass().getEStructuralFeature("AUSNachricht")) ? list("AUSNachricht") : null;
	}
}
