/*
 * Serves POSTs to {sender}/{service}/{action} as a Jakarta REST whiteboard resource, whose XML
 * bodies the selected EMF reader/writer turns into and out of EObjects. handle offers service and
 * action to the registered VDVService instances in list order.
 */
package de.beldedor.vdv454.service.handler;

import de.beldedor.vdv454.service.handler.api.VDVService;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.osgi.service.jakartars.whiteboard.propertytypes.JakartarsExtensionSelect;
import org.osgi.service.jakartars.whiteboard.propertytypes.JakartarsResource;

/**
 * Hands the partner's requests to the first VDVService that can handle them; 404 when none can.
 */
@Component(service = VDVServiceHandler.class)
@JakartarsResource
@JakartarsExtensionSelect("(osgi.jakartars.name=EMFEObjectMessagebodyReaderWriter)")
@Path("{sender}/{service}/{action}")
public class VDVServiceHandler {

	/**
	 * Dynamic and multiple: the framework replaces the whole list when services come or go, and
	 * volatile lets handle see the latest list.
	 */
	@Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
	private volatile List<VDVService> services;

	@POST
	@Consumes({ MediaType.TEXT_XML, MediaType.APPLICATION_XML })
	@Produces(MediaType.TEXT_XML)
	public Response handle(@PathParam("service") String service, @PathParam("action") String action, EObject message) {
		// The loop walks the list it read at the start, so a replacement list takes effect from
		// the next request.
		for (VDVService vdvService : services) {
			if (vdvService.canHandle(service, action)) {
				// The first service that accepts the pair answers; later ones are not asked.
				return Response.ok(vdvService.request(action, message)).build();
			}
		}
		// 404 when no registered service accepts this service and action.
		return Response.status(Response.Status.NOT_FOUND).build();
	}
}
