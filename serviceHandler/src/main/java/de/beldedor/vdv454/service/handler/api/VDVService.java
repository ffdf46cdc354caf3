package de.beldedor.vdv454.service.handler.api;

import org.eclipse.emf.ecore.EObject;

/**
 * A VDV 453/454 service of this client, such as AUS or AUSRef. The service handler hands it the
 * partner's requests that it can handle.
 */
public interface VDVService {

	boolean canHandle(String servicename, String action);

	EObject request(String action, EObject message);

	void subscribe(String url);
}
