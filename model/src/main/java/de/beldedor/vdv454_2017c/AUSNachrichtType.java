/*
 * Gives typed access to the four repeated children of an AUS message; each getter returns EMF's
 * live feature list, so adding to it changes the message itself.
 */
package de.beldedor.vdv454_2017c;

import org.eclipse.emf.common.util.EList;

/**
 * A message of the AUS or AUSRef service.
 */
public class AUSNachrichtType extends EObjectBase {

	public EList<IstFahrtType> getIstFahrt() {
		return list("IstFahrt");
	}

	public EList<IstUmlaufType> getIstUmlauf() {
		return list("IstUmlauf");
	}

	public EList<LinienFahrplanType> getLinienfahrplan() {
		return list("Linienfahrplan");
	}

	public EList<SollUmlaufType> getSollUmlauf() {
		return list("SollUmlauf");
	}
}
