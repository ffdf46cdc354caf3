package de.beldedor.vdv454_2017c;

/**
 * The answer to a status request.
 */
public class StatusAntwortType extends EObjectBase {

	public void setStatus(StatusType value) {
		set("Status", value);
	}
}
