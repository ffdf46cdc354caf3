/*
 * Runs as an OSGi component that keeps a daily AUS reference subscription with a remote VDV server
 * and republishes the fetched timetable data over MQTT. On activation it builds a REST client and
 * schedules subscribe to run at once and then every configured number of hours, each time
 * requesting the current calendar day. The server calls back through request: a data-ready notice
 * is acknowledged at once and starts retriveData on a single-thread promise executor, a status
 * query gets an OK status, and a data fetch returns the last stored answer. retriveData writes
 * that answer to the shared volatile data field and publishes plans, trips and SollUmlauf entries
 * under the configured MQTT subtopic.
 */
package de.beldedor.vdv545.services;

import de.beldedor.vdv454.mqtt.api.MqttService;
import de.beldedor.vdv454.service.handler.api.VDVService;
import de.beldedor.vdv454.service.handler.api.annotation.AusRefServiceConfig;
import de.beldedor.vdv454_2017c.AUSNachrichtType;
import de.beldedor.vdv454_2017c.AboAUSRefType;
import de.beldedor.vdv454_2017c.AboAnfrageType;
import de.beldedor.vdv454_2017c.AboAntwortType;
import de.beldedor.vdv454_2017c.BestaetigungType;
import de.beldedor.vdv454_2017c.DatenAbrufenAnfrageType;
import de.beldedor.vdv454_2017c.DatenAbrufenAntwortType;
import de.beldedor.vdv454_2017c.DatenBereitAntwortType;
import de.beldedor.vdv454_2017c.DocumentRoot;
import de.beldedor.vdv454_2017c.ErgebnisType;
import de.beldedor.vdv454_2017c.LinienFahrplanType;
import de.beldedor.vdv454_2017c.LinienFilterType;
import de.beldedor.vdv454_2017c.SollFahrtType;
import de.beldedor.vdv454_2017c.SollUmlaufType;
import de.beldedor.vdv454_2017c.StatusAnfrageType;
import de.beldedor.vdv454_2017c.StatusAntwortType;
import de.beldedor.vdv454_2017c.StatusType;
import de.beldedor.vdv454_2017c.VDV453Incl454V2017cFactory;
import de.beldedor.vdv454_2017c.VDV453Incl454V2017cPackage;
import de.beldedor.vdv454_2017c.ZeitfensterType;

import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.MessageBodyReader;

import java.lang.annotation.Annotation;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Dictionary;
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
import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.gecko.emf.rest.annotations.RessourceOverwriteContentType;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.ConfigurationPolicy;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.EventAdmin;
import org.osgi.util.promise.PromiseFactory;

/**
 * Configuration is required, so the component activates only once a configuration under this PID
 * exists, and immediate makes it start subscribing without waiting for a consumer.
 */
@Component(immediate= true, configurationPid = "de.beldedor.vdv454.services.ausref", configurationPolicy = ConfigurationPolicy.REQUIRE)
public class AusRefServiceImpl implements VDVService {


	/**
	 * Topic segments appended after the configured MQTT subtopic; the plan segment is followed by
	 * line and direction IDs, the sollumlauf segment by the Umlauf ID.
	 */
	private static final String VDVSERVICE_454_SOLLUMLAUF = "sollumlauf/";

	private static final String VDVSERVICE_454_PLAN = "plan/";

	public static final String SERVICENAME = "ausref";

	public static final Logger LOGGER = Logger.getLogger(VDVService.class.getName());
	
	/**
	 * Single thread, so retrievals started by successive data-ready notices run one after another
	 * and never overlap while writing data and publishing.
	 */
	private PromiseFactory promFact = new PromiseFactory(Executors.newSingleThreadExecutor());
	
	/* The scheduledExecutorService is used for the timebased events */
	private ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
	
	/**
	 * Last non-empty DatenAbrufenAntwort; written on the promise thread and read by request and
	 * getData on other threads, hence volatile. Null until the first retrieval that brings AUS
	 * messages.
	 */
	private volatile EObject data = null;

	@Reference
	ClientBuilder clientBuilder;

	/**
	 * Registered on the client in activate so that response bodies can be read as EMF DocumentRoot
	 * objects.
	 */
	@Reference (target = "(osgi.jakartars.name=EMFEObjectMessagebodyReaderWriter)")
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
	
	private Annotation[] annotations = new Annotation[1];
	private Dictionary<String, Object> configProps;
	private AusRefServiceConfig ausRefConfig;
	
	/**
	 * Annotation types cannot be created with new, so an anonymous class implements
	 * RessourceOverwriteContentType with value text/xml and fills the single slot of annotations.
	 */
	public AusRefServiceImpl() {
		annotations[0] = new RessourceOverwriteContentType() {

			@Override
			public String value() {
				return "text/xml";
			}

			@Override
			public Class<? extends Annotation> annotationType() {
				return RessourceOverwriteContentType.class;
			}
			
		};
	}
	
	@Activate
	 public void activate(AusRefServiceConfig config) {
		 ausRefConfig = config;
		 LOGGER.info("AusRefService started");
		 LOGGER.info("AusRefService scheduled Subscription for " + ausRefConfig.subscriptionIntervallInHours() + "hours");
		 client = clientBuilder
				 .register(bodyreader)
				 .build();
		 scheduledExecutorService.scheduleAtFixedRate(()->subscribe(ausRefConfig.protocol() + "://" + ausRefConfig.host() + ":" + ausRefConfig.port() + 
				 "/" + ausRefConfig.operatorId()  + "/ausref/aboverwalten.xml"), 
				 0, ausRefConfig.subscriptionIntervallInHours(), TimeUnit.HOURS);	 
			
	}
	
	public void deactivate() {
		// No further runs start, and a running subscribe or retrieval ends at the closed client.
		scheduledExecutorService.shutdown();
		((ExecutorService) promFact.executor()).shutdown();
		client.close();
	}
	
	@Override
	public void subscribe(String url) {
		try {
			LOGGER.info("subscriping to " + url);
			XMLGregorianCalendar today = getNow();
			GregorianCalendar dayStart = new GregorianCalendar();
			// cleared, so that the window starts at 00:00:00.000, not at the seconds of now
			dayStart.clear();
			// XMLGregorianCalendar months run 1 to 12 and GregorianCalendar months 0 to 11, hence
			// the minus one.
			dayStart.set(today.getYear(), today.getMonth() - 1, today.getDay(), 0, 0);
			dayStart.setTimeZone(TimeZone.getDefault());
			GregorianCalendar dayEnd = new GregorianCalendar();
			dayEnd.clear();
			// Day plus one relies on the lenient calendar to roll over: on 31 January, day 32 of
			// month 0 becomes 1 February 00:00, so the window spans exactly the current day.
			dayEnd.set(today.getYear(), today.getMonth() - 1, today.getDay() + 1, 0, 0);
			dayEnd.setTimeZone(TimeZone.getDefault());
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(new Date());
			cal.setTimeZone(TimeZone.getDefault());
			XMLGregorianCalendar now = DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
			AboAnfrageType aboRequestType = VDV453Incl454V2017cFactory.eINSTANCE.createAboAnfrageType();
			AboAUSRefType aboAusRef = VDV453Incl454V2017cFactory.eINSTANCE.createAboAUSRefType();
			DocumentRoot root = VDV453Incl454V2017cFactory.eINSTANCE.createDocumentRoot();
			ZeitfensterType zft = VDV453Incl454V2017cFactory.eINSTANCE.createZeitfensterType();
			
			// Each configured line ID becomes one LinienFilter; an empty list adds no filter
			// entries.
			for (String linienFilter : ausRefConfig.linienFilter()) {
				LinienFilterType linienFilterType = VDV453Incl454V2017cFactory.eINSTANCE.createLinienFilterType();
				linienFilterType.setLinienID(linienFilter);
				aboAusRef.getLinienFilter().add(linienFilterType);
			}
			// A non-numeric aboId throws NumberFormatException here, which the outer catch logs.
			aboAusRef.setAboID(new BigInteger(ausRefConfig.aboId()));
			// The subscription expires at the next midnight, the same instant the window ends.
			aboAusRef.setVerfallZst(DatatypeFactory.newInstance().newXMLGregorianCalendar(dayEnd));
			zft.setGueltigVon(DatatypeFactory.newInstance().newXMLGregorianCalendar(dayStart));
			zft.setGueltigBis(DatatypeFactory.newInstance().newXMLGregorianCalendar(dayEnd));
			aboAusRef.setZeitfenster(zft);
			
			aboRequestType.setZst(now);
			aboRequestType.setSender(ausRefConfig.operatorId());
			aboRequestType.getAboAUSRef().add(aboAusRef);
			
			LOGGER.info("#### Request subscription ####"
					+ "\nfrom:" + DatatypeFactory.newInstance().newXMLGregorianCalendar(dayStart).toString()
					+ "\nto:" + DatatypeFactory.newInstance().newXMLGregorianCalendar(dayEnd).toString()
					+ "\nsender:" + ausRefConfig.operatorId()
					+ "\naboid:" + new BigInteger(ausRefConfig.aboId()) + "\n");
			
			root.setAboAnfrage(aboRequestType);
			LOGGER.info("Subscription sended");
			
			try {
				Entity<DocumentRoot> entity = Entity.entity(root,"text/xml");
				// Any runtime failure while posting or reading, including an answer without
				// Bestaetigung, lands in the catch below and is only logged; an answer without
				// AboAntwort is ignored without a log line.
				Response post = client.target(url).request().post(entity);
				DocumentRoot dr = post.readEntity(DocumentRoot.class);
				AboAntwortType aw = dr.getAboAntwort();
				if (aw!= null) {
					BestaetigungType bs = aw.getBestaetigung();
					LOGGER.info(url);
					if (bs.getErgebnis().equals(ErgebnisType.OK)) {
						LOGGER.info("Subscription accepted");
					} else {
						LOGGER.info("Subscription failed");
						LOGGER.info(bs.getFehlertext());
					}
				}
			} catch (Exception e) {
				LOGGER.log(Level.WARNING, "Exception while subscribe sending anwser", e);
			}
		} catch (DatatypeConfigurationException | NumberFormatException e) {
			LOGGER.log(Level.WARNING, "Exception while subscribe", e);
		}
	}

	@Override
	public boolean canHandle(String servicename, String action) {
		// Only the service name decides; every action under ausref is accepted and request sorts
		// it out.
		if(servicename.equals(SERVICENAME))return true;
		return false;
	}

	@Override
	public EObject request(String action, EObject message) {
		// Unknown actions give null. datenabrufen.xml returns the stored answer as is, ignoring
		// the incoming message, and gives null before any non-empty retrieval.
		switch(action) {
			case "datenbereit.xml": return handleDataReadyRequest(message);
			case "clientstatus.xml": return handleAliveRequest(message);
			case "datenabrufen.xml": return data;
		};
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public Boolean retriveData() {
		
		DocumentRoot root = VDV453Incl454V2017cFactory.eINSTANCE.createDocumentRoot();
		DatenAbrufenAnfrageType datenAbrufenAnfrage = VDV453Incl454V2017cFactory.eINSTANCE.createDatenAbrufenAnfrageType();
		try {
			LOGGER.info("Request <DatenAbrufAnfrage>");
			
			datenAbrufenAnfrage.setSender(ausRefConfig.operatorId());  
			datenAbrufenAnfrage.setZst(getNow()); 
			root.setDatenAbrufenAnfrage(datenAbrufenAnfrage);
			Entity<DocumentRoot> entity = Entity.entity(root, "text/xml");
			Response post = client.target(ausRefConfig.protocol() + "://" + ausRefConfig.host() + ":" + ausRefConfig.port() + 
					 "/" + ausRefConfig.operatorId() + "/ausref/datenabrufen.xml").request().post(entity);
			LOGGER.info("<DatenAbrufAnfrage> received");
			DocumentRoot dr = post.readEntity(DocumentRoot.class);
			DatenAbrufenAntwortType inner_ans = dr.getDatenAbrufenAntwort();
			EList<AUSNachrichtType> aus_msgs = inner_ans.getAUSNachricht();
			// Groups SollFahrt entries by line ID, then direction ID, across all messages and
			// plans, so each pair is published once as one list after the loop.
			Map<String, Map<String, List<SollFahrtType>>> fahrtCache = new HashMap<>();
			if (!aus_msgs.isEmpty()) {
				// Stored before publishing, so a caller of datenabrufen.xml sees the new answer
				// while topics are still being sent. An empty answer keeps the previous data.
				data = inner_ans;
				aus_msgs.forEach( ausn -> {
					Collection<LinienFahrplanType> fahrplanList = EcoreUtil.copyAll(ausn.getLinienfahrplan());
					fahrplanList.forEach( (fahrplan -> {
						String linie = fahrplan.getLinienID();
						String richtung = fahrplan.getRichtungsID();
						
						// Clearing a copy keeps the trips in the stored answer intact; the
						// published plan carries the header fields without its SollFahrt list.
						LinienFahrplanType fplnc = EcoreUtil.copy(fahrplan);
						fplnc.getSollFahrt().clear();
						
						Collection<SollFahrtType> sollFahrtList = EcoreUtil.copyAll(fahrplan.getSollFahrt());
						sollFahrtList.forEach((sollFahrt)-> {
							if(!fahrtCache.containsKey(linie)) {
								fahrtCache.put(linie, new HashMap<String, List<SollFahrtType>>());
							} 
							Map<String, List<SollFahrtType>> lineMap = fahrtCache.get(linie);
							if (!lineMap.containsKey(richtung)) {
								lineMap.put(richtung, new ArrayList<SollFahrtType>());
							}
							List<SollFahrtType> richtungList = lineMap.get(richtung);
							richtungList.add(sollFahrt);
						});
						LOGGER.info("<DatenAbrufAnfrage> publishing line:" +  linie + " dir:" + richtung + " summery info");
						// Published once per plan entry; if two entries share line and direction,
						// the later one goes to the same topic after the first.
						mqtt.publish(ausRefConfig.mqttSubtopic()+"/" + VDVSERVICE_454_PLAN + linie + "/" + richtung, fplnc);
					}));
					
					
					Collection<SollUmlaufType> sollUmlfList = EcoreUtil.copyAll(ausn.getSollUmlauf());
					sollUmlfList.forEach( (sollUmlf)-> {
						String umlid = sollUmlf.getUmlaufID();
						mqtt.publish(ausRefConfig.mqttSubtopic()+ "/" + VDVSERVICE_454_SOLLUMLAUF + umlid, sollUmlf);
					});
				});
				
				fahrtCache.forEach((linie, lineMap)-> {
					lineMap.forEach((richtung, sollfahrtlist) -> {
						mqtt.publish(ausRefConfig.mqttSubtopic()+"/" + VDVSERVICE_454_PLAN + linie + "/" + richtung + "/fahrt", sollfahrtlist);
						LOGGER.info("<DatenAbrufAnfrage> publishing line:" +  linie + " dir:" + richtung + " sollfahrt list");
					});
				});
			} else {
				/* Got no data */
				LOGGER.warning("Got no Aus Message");

			}
		} catch (DatatypeConfigurationException e) {
			LOGGER.log(Level.WARNING, "Exception while retrive Data", e);
		}   
		return false;
	}




	/**
	 * Acknowledges the data-ready notice with OK at once and hands retrieval to the promise
	 * executor, so the reply does not wait for the fetch. The message is not inspected. If no
	 * DatatypeFactory is available, null is returned and no retrieval starts.
	 */
	private EObject handleDataReadyRequest(EObject message) {
		EObject ret = null;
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
			ret = daat;
			LOGGER.info("send <DatenBereitAntwortType>");
			promFact.submit(this::retriveData)
			.onFailure(AusRefServiceImpl::error);
			
		} catch (DatatypeConfigurationException e1) {
			LOGGER.log(Level.WARNING, "Exception while handleDataReadyRequest", e1);
			
		} 
		
		
		

		return ret;
	}

	/**
	 * Answers only a DocumentRoot that holds a StatusAnfrage; anything else, or failure to build
	 * the timestamp, yields null.
	 */
	private EObject handleAliveRequest(EObject message) {
		if (!(message instanceof DocumentRoot)) {
			return null;
		}
		DocumentRoot dr = (DocumentRoot)message;
		StatusAnfrageType req = dr.getStatusAnfrage();
		if (req == null) {
			return null;
		}
		StatusAntwortType ans = VDV453Incl454V2017cFactory.eINSTANCE.createStatusAntwortType();
		StatusType status = VDV453Incl454V2017cFactory.eINSTANCE.createStatusType();
		status.setErgebnis(ErgebnisType.OK);
		try {
			status.setZst(getNow());
		} catch (DatatypeConfigurationException e1) {
			LOGGER.log(Level.WARNING, "Could  not set Response Time", e1);
			return null;
		}
		ans.setStatus(status);
		return ans;
	}
	
	/**
	 * Current instant in the JVM's default time zone, as an XML date-time.
	 */
	private XMLGregorianCalendar getNow() throws DatatypeConfigurationException {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(new Date());
		cal.setTimeZone(TimeZone.getDefault());
		return DatatypeFactory.newInstance().newXMLGregorianCalendar(cal);
	}

	/**
	 * Failure callback for the promise started in handleDataReadyRequest.
	 */
	private static void error(Throwable t) {
		LOGGER.log(Level.SEVERE, "Exception while retrive Data", t);
	}
	
	/**
	 * Same value that request returns for datenabrufen.xml.
	 */
	public EObject getData() {
		return data;
	}

}
