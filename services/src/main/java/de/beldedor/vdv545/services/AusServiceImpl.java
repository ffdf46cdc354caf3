/*
 * Runs a VDV 454 AUS client as an OSGi component. On activation it posts an AboAnfrage to the
 * configured server's aboverwalten.xml on a fixed schedule. Incoming calls reach request():
 * datenbereit.xml is acknowledged at once and triggers an asynchronous retriveData. That fetch
 * caches the DatenAbrufenAntwort in data and publishes per-Umlauf and per-line/direction trip
 * lists over MQTT. client and ausConfig are set in activate and must exist before subscribe or
 * retriveData run; data is written on the promise thread and read by request callers.
 */
package de.beldedor.vdv545.services;

import de.beldedor.vdv454.mqtt.api.MqttService;
import de.beldedor.vdv454.service.handler.api.VDVService;
import de.beldedor.vdv454.service.handler.api.annotation.AusServiceConfig;
import de.beldedor.vdv454_2017c.AUSNachrichtType;
import de.beldedor.vdv454_2017c.AboAUSType;
import de.beldedor.vdv454_2017c.AboAnfrageType;
import de.beldedor.vdv454_2017c.AboAntwortType;
import de.beldedor.vdv454_2017c.BestaetigungType;
import de.beldedor.vdv454_2017c.DatenAbrufenAnfrageType;
import de.beldedor.vdv454_2017c.DatenAbrufenAntwortType;
import de.beldedor.vdv454_2017c.DatenBereitAntwortType;
import de.beldedor.vdv454_2017c.DocumentRoot;
import de.beldedor.vdv454_2017c.ErgebnisType;
import de.beldedor.vdv454_2017c.IstFahrtType;
import de.beldedor.vdv454_2017c.IstUmlaufType;
import de.beldedor.vdv454_2017c.LinienFilterType;
import de.beldedor.vdv454_2017c.StatusAnfrageType;
import de.beldedor.vdv454_2017c.StatusAntwortType;
import de.beldedor.vdv454_2017c.StatusType;
import de.beldedor.vdv454_2017c.VDV453Incl454V2017cFactory;
import de.beldedor.vdv454_2017c.VDV453Incl454V2017cPackage;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.MessageBodyReader;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.gecko.emf.rest.annotations.RessourceOverwriteContentType;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentServiceObjects;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.promise.PromiseFactory;

/**
 * With ConfigurationPolicy.REQUIRE the component is activated only once a configuration exists
 * under this pid; immediate activates it without waiting for a consumer of the service.
 */
@SuppressWarnings("restriction")
@Component(immediate = true, configurationPid = "de.beldedor.vdv454.services.aus", configurationPolicy = ConfigurationPolicy.REQUIRE)
public class  AusServiceImpl implements VDVService {
	/**
	 * Topic segments appended after mqttSubtopic, e.g. subtopic "vdv", line "10", direction "1"
	 * gives "vdv/fahrt/10/1".
	 */
	private static final String VDVSERVICE_454_UMLAUF = "umlauf/";
	private static final String VDVSERVICE_454_FAHRT = "fahrt/";
	private static final String ABOVERWALTEN_XML = "aboverwalten.xml";
	private static final String APPLICATION_XML_VDV454 = "application/xml+vdv454";
	private static final String TEXT_XML = "text/xml";
	/**
	 * The logger is named after the VDVService interface rather than this class, so its output
	 * shares that logger's settings.
	 */
	public static final Logger LOGGER = Logger.getLogger(VDVService.class.getName());
	public static final String SERVICENAME = "aus";
	
	/**
	 * One worker thread, so retriveData runs triggered by several datenbereit requests execute one
	 * after another in submission order.
	 */
	private PromiseFactory promFact = new PromiseFactory(Executors.newSingleThreadExecutor());

 	/**
 	 * Runs the periodic subscription task set up in activate.
 	 */
 	private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	
 	//data temporary cache for /datenabrufen.xml
 	private volatile EObject data = null;
	
	@Reference
	ResourceSet rs;

	@Reference
	ClientBuilder clientBuilder;


	@Reference
	ComponentServiceObjects<ResourceSet> resourceSetService;

	@Reference(target = "(osgi.jakartars.name=EMFEObjectMessagebodyReaderWriter)")
	MessageBodyReader<EObject> bodyreader;

	@Reference
	VDV453Incl454V2017cPackage ePackage;
	
	@Reference
	EventAdmin eventAdmin;
	
	@Reference
	ConfigurationAdmin confAdmin;

	@Reference
	MqttService mqtt;

	private Client client;

	private AusServiceConfig ausConfig;
	
	private Annotation[] annotations = new Annotation[1];
	
	/**
	 * Creates a runtime instance of the RessourceOverwriteContentType annotation whose value is
	 * APPLICATION_XML_VDV454 and keeps it as the single entry of annotations.
	 */
	public AusServiceImpl() {
		annotations[0] = new RessourceOverwriteContentType() {

			@Override
			public String value() {
				return APPLICATION_XML_VDV454;
			}

			@Override
			public Class<? extends Annotation> annotationType() {
				return RessourceOverwriteContentType.class;
			}
		};
	}

	@Activate
	public void activate(AusServiceConfig config) throws IOException {
		// The registered reader lets readEntity(DocumentRoot.class) in subscribe and retriveData
		// turn XML responses into EMF objects.
		client = clientBuilder.register(bodyreader).build();
		ausConfig = config;
		LOGGER.info("AusService started");
		LOGGER.info("AusService scheduled Subscription for "+config.subscriptionIntervallInHours()+"hours");
		Runnable rb = () -> {
			subscribe(ausConfig.protocol()+"://"+ausConfig.host()+":"+ausConfig.port()+"/"+ausConfig.operatorId()+"/aus/"+ABOVERWALTEN_XML);	
		};
		// The initial delay of 0 sends the first subscription at once on activation. An interval
		// of 0 or less makes scheduleAtFixedRate throw, so activation fails. Any exception
		// escaping subscribe silently cancels all later runs.
		scheduledExecutorService.scheduleAtFixedRate( rb, 0, ausConfig.subscriptionIntervallInHours(), TimeUnit.HOURS);
	}

	/**
	 * Declarative Services calls a method named deactivate by default; it stops both executors and
	 * closes the HTTP client.
	 */
	public void deactivate() {
		scheduledExecutorService.shutdown();
		((ExecutorService) promFact.executor()).shutdown();
		client.close();
	}


	/**
	 * Builds and posts one AboAnfrage holding a single AboAUS and only logs the outcome. Because
	 * each subscription expires one day after it is sent, an interval below 24 hours renews it
	 * before it lapses.
	 */
	public void subscribe(String url) {
		LOGGER.info("subscriping to "+url);
		try {
			// validTo is now plus one day, e.g. sent at 10:00 it expires at 10:00 the next day.
			XMLGregorianCalendar validTo = getNow();
			Duration addOneDay = DatatypeFactory.newInstance().newDurationDayTime(true, 1, 0, 0, 0);
			validTo.add(addOneDay);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new Date());
			XMLGregorianCalendar now = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
			AboAnfrageType aboRequest = VDV453Incl454V2017cFactory.eINSTANCE.createAboAnfrageType();
			AboAUSType aboAus = VDV453Incl454V2017cFactory.eINSTANCE.createAboAUSType();
			DocumentRoot root = VDV453Incl454V2017cFactory.eINSTANCE.createDocumentRoot();
			// LinienFilter
			
			for(String linienFilter : ausConfig.linienFilter()) {
				LinienFilterType linienFilterType = VDV453Incl454V2017cFactory.eINSTANCE.createLinienFilterType();
				//adding Line filter to subscription
				linienFilterType.setLinienID(linienFilter);
				aboAus.getLinienFilter().add(linienFilterType);
			}
			
			// Throws NumberFormatException, logged by the outer catch, if aboId is not a decimal
			// integer.
			aboAus.setAboID(new BigInteger(ausConfig.aboId()));
	        aboAus.setVerfallZst(validTo);
	        // Hysterese is given in seconds and Vorschauzeit in minutes, taken unchanged from the
	        // configuration.
	        aboAus.setHysterese(BigInteger.valueOf(ausConfig.hystereseInSecounds()));
	        aboAus.setVorschauzeit(BigInteger.valueOf(ausConfig.previewTimeInMinutes()));

	        aboRequest.setZst(now);
	        aboRequest.setSender(ausConfig.operatorId());
	        aboRequest.getAboAUS().add(aboAus);
	        aboRequest.setXSDVersionID("xsd_2017.c");
	        
	        
	        LOGGER.info("#### Request subscription ####" + 
	        		"\nto:" + validTo.toString() + "\n"+
	                "sender:" + ausConfig.operatorId() + "\n"+
	                "aboid:" + new BigInteger(ausConfig.aboId())+"\n");
			root.setAboAnfrage(aboRequest);
			try {
				Entity<DocumentRoot> entity = Entity.entity(root, TEXT_XML);
				// A response body that cannot be parsed makes readEntity throw; the inner catch
				// logs it and the method returns normally.
				Response post = client.target(url).request().post(entity);
				LOGGER.info("Subscription sended");
				DocumentRoot dr = post.readEntity(DocumentRoot.class);
				AboAntwortType aw = dr.getAboAntwort();
				// An answer without AboAntwort is ignored silently; a missing Bestaetigung or
				// Ergebnis throws NullPointerException, which the inner catch logs.
				if (aw != null) {
					BestaetigungType bs = aw.getBestaetigung();
					if (bs.getErgebnis().equals(ErgebnisType.OK)) {
						LOGGER.info("Subscription accepted");
					} else {
						LOGGER.info("Subscription failed");
						LOGGER.info(bs.getFehlertext());
					}
				}
			} catch (Exception e) {
				LOGGER.warning(e.toString());
			}

		} catch (DatatypeConfigurationException | NumberFormatException e) {
			LOGGER.warning(e.toString());
		}

	}

	@Override
	public boolean canHandle(String servicename, String action) {
		if (servicename.equals(SERVICENAME)) {
			return true;
		}

		return false;
	}

	@Override
	public EObject request(String action, EObject message) {
		switch (action) {
		case "datenbereit.xml":
			return handleDataReadyRequest(message);
		case "clientstatus.xml":
			return handleAliveRequest(message);
		case "datenabrufen.xml":
			return data;
		case "datenabrufen":
			return data;
		}
		return null;
	}
	
	/**
	 * Runs on the promise executor after a datenbereit request: posts a DatenAbrufenAnfrage to
	 * datenabrufen.xml, caches the answer and publishes its content. Every exception is caught and
	 * logged here.
	 */
	public Boolean retriveData() {
		DocumentRoot root = VDV453Incl454V2017cFactory.eINSTANCE.createDocumentRoot();
		DatenAbrufenAnfrageType datenAbrufenAnfrage = VDV453Incl454V2017cFactory.eINSTANCE.createDatenAbrufenAnfrageType();
		try {
			
			LOGGER.info("Request <DatenAbrufAnfrage>");
			datenAbrufenAnfrage.setSender(ausConfig.operatorId());
			datenAbrufenAnfrage.setZst(getNow());
			root.setDatenAbrufenAnfrage(datenAbrufenAnfrage);
			Entity<DocumentRoot> entity = Entity.entity(root, TEXT_XML);
			Response post  = client
					.target(ausConfig.protocol()+"://"+ausConfig.host()+":"+ausConfig.port()+"/"+ausConfig.operatorId()+"/aus/datenabrufen.xml").request()
					.post(entity);
			LOGGER.info("<DatenAbrufAnfrage> received");
			DocumentRoot dr = post.readEntity(DocumentRoot.class);
			// If the response has no DatenAbrufenAntwort, the next line throws
			// NullPointerException, caught by the generic catch below.
			DatenAbrufenAntwortType inner_ans = dr.getDatenAbrufenAntwort();
			
			
			EList<AUSNachrichtType> aus_msgs = inner_ans.getAUSNachricht();
			Map<String,Map<String,List<IstFahrtType>>> fahrtCache = new HashMap<String, Map<String,List<IstFahrtType>>>();
			if(!aus_msgs.isEmpty()) {
				// data is replaced only when the answer carries an AUSNachricht. Until the
				// first such answer, datenabrufen requests return null.
				data = inner_ans;
				//decoupling the recived message from cached data			
				aus_msgs.forEach(ausn -> {
					Collection<IstFahrtType> istFahrtList = EcoreUtil.copyAll(ausn.getIstFahrt());
					istFahrtList.forEach(istFahrt -> {
						String linie = istFahrt.getLinienID();
						String richtung = istFahrt.getRichtungsID();
						// A trip without FahrtRef or FahrtID throws here, which aborts grouping
						// and all later publishing of this fetch.
						String fahrtid = istFahrt.getFahrtRef().getFahrtID().getFahrtBezeichner();
						
						//new Line found
						if(!fahrtCache.containsKey(linie)) {
							fahrtCache.put(linie, new HashMap<String, List<IstFahrtType>>());
						}
						
						Map<String, List<IstFahrtType>> lineMap = fahrtCache.get(linie);
						//new dir found
						if(!lineMap.containsKey(richtung)) {
							lineMap.put(richtung,  new ArrayList<>());
						}
						
						List<IstFahrtType> richtungList = lineMap.get(richtung);
						richtungList.add(istFahrt);
					});
					Collection<IstUmlaufType> istUmlfList = EcoreUtil.copyAll(ausn.getIstUmlauf());
					istUmlfList.forEach(istUmlf -> {
						String umlid = istUmlf.getUmlaufID();
						// Each Umlauf is published at once under its UmlaufID, while trip lists
						// wait until all AUS messages are grouped, so one list per line and
						// direction collects trips from every message.
						mqtt.publish(ausConfig.mqttSubtopic()+"/"+VDVSERVICE_454_UMLAUF+umlid, istUmlf);
					});
				});
				
				//publishing data to mqtt
				fahrtCache.forEach((linie, lineMap) -> {
					lineMap.forEach((richtung, richtungList) -> {
						mqtt.publish(ausConfig.mqttSubtopic()+"/"+VDVSERVICE_454_FAHRT+linie+"/"+richtung, richtungList);
						LOGGER.info("<DatenAbrufAnfrage> publishing line:"+linie+" dir:"+richtung+" fahrt list");
					});
				});			
			}
			// Both paths return false; the value only completes the promise submitted in
			// handleDataReadyRequest.
			return false;
		} catch (DatatypeConfigurationException e) {
			LOGGER.log(Level.WARNING, "Exception while retriving Data ", e);
		} catch(Exception e) {
			LOGGER.log(Level.WARNING, "Exception while retriving Data", e);
		}
		return false;
	}

	/**
	 * Replies with an OK Bestaetigung immediately and leaves the fetch to run in the background,
	 * so the reply is not delayed by the server round trip. The message content is not inspected.
	 */
	private EObject handleDataReadyRequest(EObject message) {
		LOGGER.info("Got <DatenAbrufAnfrage> Request");
		try {

			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new Date());
			XMLGregorianCalendar now = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
			DatenBereitAntwortType daat = VDV453Incl454V2017cFactory.eINSTANCE.createDatenBereitAntwortType();
			BestaetigungType bst = VDV453Incl454V2017cFactory.eINSTANCE.createBestaetigungType();
			bst.setErgebnis(ErgebnisType.OK);
			bst.setZst(now);
			daat.setBestaetigung(bst);
			LOGGER.info("send <DatenBereitAntwortType>");
			
			// retriveData catches its own exceptions, so onFailure fires only for errors that
			// escape it, such as a rejected submission.
			promFact.submit(this::retriveData)
			.onFailure(AusServiceImpl::error);
			
			return daat;
		} catch (DatatypeConfigurationException e) {
			LOGGER.log(Level.WARNING, "Exception while handle DataRedyRequest ", e);
		}
		// Reached only when DatatypeFactory cannot be created; then no fetch is submitted.
		return null;
	}

	private EObject handleAliveRequest(EObject message) {
		// Returns null, and so no StatusAntwort, when the message is not a DocumentRoot or carries
		// no StatusAnfrage.
		if (!(message instanceof DocumentRoot)) {
			return null;
		}
		DocumentRoot dr = (DocumentRoot) message;

		StatusAnfrageType req = dr.getStatusAnfrage();
		if (req == null) {
			return null;
		}

		StatusAntwortType ans = VDV453Incl454V2017cFactory.eINSTANCE.createStatusAntwortType();
		StatusType status = VDV453Incl454V2017cFactory.eINSTANCE.createStatusType();

		status.setErgebnis(ErgebnisType.OK);
		try {
			status.setZst(getNow());
		} catch (DatatypeConfigurationException e) {
			e.printStackTrace();
			return null;
		}
		ans.setStatus(status);
		return ans;
	}

	/**
	 * Current time as an XMLGregorianCalendar in the JVM's default time zone; used for timestamps
	 * and as the base of the subscription expiry.
	 */
	private XMLGregorianCalendar getNow() throws DatatypeConfigurationException {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		cal.setTimeZone(TimeZone.getDefault());
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
	}

	/**
	 * Failure callback for the promise submitted in handleDataReadyRequest; it only logs the
	 * throwable.
	 */
	private static void error(Throwable t){
		LOGGER.log(Level.WARNING, "Exception while retriving data", t);
    }
	

	/**
	 * Returns the last cached DatenAbrufenAntwort, or null if no fetch has yet returned AUS
	 * messages.
	 */
	public EObject getData() {
		return data;
	}
}
