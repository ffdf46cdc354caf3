/*
 * Stand-in for the EObject message body reader and writer of Gecko's EMF Jakarta RESTful Web Services
 * extension, which no package registry serves: reads and writes EObjects as XML through EMF's extended
 * metadata; a document without namespace is read with the registered package that has none.
 */
package org.gecko.emf.rest.provider;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.ext.MessageBodyReader;
import jakarta.ws.rs.ext.MessageBodyWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.util.BasicExtendedMetaData;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xmi.impl.ElementHandlerImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.jakartars.whiteboard.propertytypes.JakartarsExtension;
import org.osgi.service.jakartars.whiteboard.propertytypes.JakartarsName;

@Component(service = { MessageBodyReader.class, MessageBodyWriter.class })
@JakartarsName("EMFEObjectMessagebodyReaderWriter")
@JakartarsExtension
@Consumes({ MediaType.TEXT_XML, MediaType.APPLICATION_XML })
@Produces({ MediaType.TEXT_XML, MediaType.APPLICATION_XML })
public class EMFEObjectMessagebodyReaderWriter implements MessageBodyReader<EObject>, MessageBodyWriter<EObject> {

	private final ExtendedMetaData metaData = new BasicExtendedMetaData() {
		@Override
		public EPackage getPackage(String namespace) {
			if (namespace == null) {
				for (Object ePackage : EPackage.Registry.INSTANCE.values()) {
					if (ePackage instanceof EPackage && !isQualified((EPackage) ePackage)) {
						return (EPackage) ePackage;
					}
				}
			}
			return super.getPackage(namespace);
		}
	};

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return EObject.class.isAssignableFrom(type);
	}

	@Override
	public EObject readFrom(Class<EObject> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
		XMLResource resource = new XMLResourceImpl();
		resource.load(entityStream, Map.of(XMLResource.OPTION_EXTENDED_META_DATA, metaData, XMLResource.OPTION_RECORD_UNKNOWN_FEATURE, true));
		return resource.getContents().get(0);
	}

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return EObject.class.isAssignableFrom(type);
	}

	@Override
	public void writeTo(EObject object, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException {
		// a copy is written, so that the object stays where it is held
		XMLResource resource = new XMLResourceImpl();
		resource.getContents().add(EcoreUtil.copy(object));
		resource.save(entityStream, Map.of(XMLResource.OPTION_EXTENDED_META_DATA, metaData, XMLResource.OPTION_ELEMENT_HANDLER, new ElementHandlerImpl(false),
				XMLResource.OPTION_ENCODING, "UTF-8"));
	}
}
