/*
 * The package sets this class as its document root, so its features name the top-level elements. A
 * setter chooses the element that a message is written as, and a getter returns the element that a
 * parsed message came in as, or null.
 */
package de.beldedor.vdv454_2017c;

/**
 * The document around one VDV 453 message.
 */
public class DocumentRoot extends EObjectBase {

	public void setAboAnfrage(AboAnfrageType value) {
		set("AboAnfrage", value);
	}

	public AboAntwortType getAboAntwort() {
		return (AboAntwortType) get("AboAntwort");
	}

	public void setDatenAbrufenAnfrage(DatenAbrufenAnfrageType value) {
		set("DatenAbrufenAnfrage", value);
	}

	public DatenAbrufenAntwortType getDatenAbrufenAntwort() {
		return (DatenAbrufenAntwortType) get("DatenAbrufenAntwort");
	}

	public StatusAnfrageType getStatusAnfrage() {
		return (StatusAnfrageType) get("StatusAnfrage");
	}
}
