package de.beldedor.vdv454_2017c;

import java.util.List;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EEnumLiteral;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EPackageImpl;
import org.eclipse.emf.ecore.util.ExtendedMetaData;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

/**
 * The VDV 453 incl. 454 (version 2017c) messages as an EMF package, read and written as XML without
 * namespace through EMF's extended metadata.
 */
public class VDV453Incl454V2017cPackage extends EPackageImpl {

	public static final String eNS_URI = "http://www.vdv.de/schema/vdv453incl454/2017c";

	/**
	 * One type a line: its members, each an XML attribute (@) or element, with its type; a list is
	 * marked with *. A type marked with + keeps the elements and attributes that it does not name.
	 */
	private static final String[] TYPES = {
			"DocumentRoot: AboAnfrage AboAnfrageType, AboAntwort AboAntwortType, DatenAbrufenAnfrage DatenAbrufenAnfrageType, "
					+ "DatenAbrufenAntwort DatenAbrufenAntwortType, StatusAnfrage StatusAnfrageType, StatusAntwort StatusAntwortType, "
					+ "DatenBereitAnfrage DatenBereitAnfrageType",
			"AboAnfrageType: @Sender string, @Zst dateTime, @XSDVersionID string, AboAUS* AboAUSType, AboAUSRef* AboAUSRefType",
			"AboAUSType: @AboID integer, @VerfallZst dateTime, LinienFilter* LinienFilterType, Hysterese integer, Vorschauzeit integer",
			"AboAUSRefType: @AboID integer, @VerfallZst dateTime, Zeitfenster ZeitfensterType, LinienFilter* LinienFilterType",
			"ZeitfensterType: GueltigVon dateTime, GueltigBis dateTime",
			"LinienFilterType: LinienID string",
			"AboAntwortType: Bestaetigung BestaetigungType",
			"BestaetigungType: @Zst dateTime, @Ergebnis ErgebnisType, Fehlertext string",
			"DatenAbrufenAnfrageType: @Sender string, @Zst dateTime",
			"DatenAbrufenAntwortType: Bestaetigung BestaetigungType, AUSNachricht* AUSNachrichtType",
			"AUSNachrichtType: IstFahrt* IstFahrtType, IstUmlauf* IstUmlaufType, Linienfahrplan* LinienFahrplanType, SollUmlauf* SollUmlaufType",
			"+IstFahrtType: LinienID string, RichtungsID string, FahrtRef FahrtRefType",
			"+FahrtRefType: FahrtID FahrtIDType",
			"+FahrtIDType: FahrtBezeichner string",
			"+IstUmlaufType: UmlaufID string",
			"+LinienFahrplanType: LinienID string, RichtungsID string, SollFahrt* SollFahrtType",
			"+SollFahrtType:",
			"+SollUmlaufType: UmlaufID string",
			"StatusAnfrageType:",
			"StatusAntwortType: Status StatusType",
			"StatusType: @Zst dateTime, @Ergebnis ErgebnisType",
			"DatenBereitAnfrageType: @Sender string, @Zst dateTime" };

	public static final VDV453Incl454V2017cPackage eINSTANCE = new VDV453Incl454V2017cPackage();

	private final ExtendedMetaData metaData = ExtendedMetaData.INSTANCE;

	private VDV453Incl454V2017cPackage() {
		super(eNS_URI, new VDV453Incl454V2017cFactory());
		setName("vdv454_2017c");
		setNsPrefix("vdv454");
		metaData.setQualified(this, false);
		EEnum ergebnis = EcoreFactory.eINSTANCE.createEEnum();
		ergebnis.setName(ErgebnisType.class.getSimpleName());
		ergebnis.setInstanceClass(ErgebnisType.class);
		for (ErgebnisType value : ErgebnisType.values()) {
			EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(value.getName());
			literal.setLiteral(value.getLiteral());
			literal.setValue(value.getValue());
			literal.setInstance(value);
			ergebnis.getELiterals().add(literal);
		}
		getEClassifiers().add(ergebnis);
		for (String type : TYPES) {
			EClass eClass = EcoreFactory.eINSTANCE.createEClass();
			eClass.setName(type.substring(type.startsWith("+") ? 1 : 0, type.indexOf(':')));
			try {
				eClass.setInstanceClass(Class.forName(getClass().getPackageName() + "." + eClass.getName()));
			} catch (ClassNotFoundException e) {
				// a type that the code does not name stays dynamic
			}
			getEClassifiers().add(eClass);
		}
		for (String type : TYPES) {
			EClass eClass = (EClass) getEClassifier(type.substring(type.startsWith("+") ? 1 : 0, type.indexOf(':')));
			for (String member : type.substring(type.indexOf(':') + 1).split(",")) {
				if (!member.isBlank()) {
					addFeature(eClass, member.trim().split(" "));
				}
			}
			if (type.startsWith("+")) {
				addWildcard(eClass, "any", ExtendedMetaData.ELEMENT_WILDCARD_FEATURE);
				addWildcard(eClass, "anyAttribute", ExtendedMetaData.ATTRIBUTE_WILDCARD_FEATURE);
			}
		}
		metaData.setDocumentRoot((EClass) getEClassifier("DocumentRoot"));
		Registry.INSTANCE.put(eNS_URI, this);
	}

	private void addFeature(EClass eClass, String[] member) {
		String name = member[0].replaceAll("[@*]", "");
		EClassifier type = getEClassifier(member[1]);
		EStructuralFeature feature;
		if (type instanceof EClass) {
			EReference reference = EcoreFactory.eINSTANCE.createEReference();
			reference.setContainment(true);
			feature = reference;
		} else {
			feature = EcoreFactory.eINSTANCE.createEAttribute();
			type = type != null ? type : XMLTypePackage.eINSTANCE.getEClassifier(member[1]);
		}
		feature.setName(name);
		feature.setEType(type);
		feature.setUpperBound(member[0].endsWith("*") ? -1 : 1);
		// unsettable: a member that was set is written even when it holds its default, such as Ergebnis="ok"
		feature.setUnsettable(!feature.isMany());
		eClass.getEStructuralFeatures().add(feature);
		metaData.setFeatureKind(feature, member[0].startsWith("@") ? ExtendedMetaData.ATTRIBUTE_FEATURE : ExtendedMetaData.ELEMENT_FEATURE);
	}

	private void addWildcard(EClass eClass, String name, int kind) {
		EAttribute wildcard = EcoreFactory.eINSTANCE.createEAttribute();
		wildcard.setName(name);
		wildcard.setEType(EcorePackage.Literals.EFEATURE_MAP_ENTRY);
		wildcard.setUpperBound(-1);
		eClass.getEStructuralFeatures().add(wildcard);
		metaData.setName(wildcard, ":" + eClass.getEStructuralFeatures().size());
		metaData.setFeatureKind(wildcard, kind);
		metaData.setWildcards(wildcard, List.of("##any"));
		metaData.setProcessingKind(wildcard, ExtendedMetaData.LAX_PROCESSING);
	}
}
