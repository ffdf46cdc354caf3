/*
 * Builds the EMF metamodel for the VDV messages from the TYPES table when the class loads. First
 * comes the ErgebnisType enum, then one EClass per table line, bound to the Java class of the same
 * name where one loads. A second pass adds each class's features, plus wildcards for types marked
 * +. Extended metadata marks each feature as an XML attribute or element, leaves names unqualified
 * and sets DocumentRoot as the document root, and the finished package registers itself under
 * eNS_URI.
 */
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

	/**
	 * The key under which the constructor registers the package in EMF's global registry.
	 */
	public static final String eNS_URI = "http://www.vdv.de/schema/vdv453incl454/2017c";

	/**
	 * One type a line: its members, each an XML attribute (@) or element, a list marked with *, with its
	 * type: the one named, else the member's name + "Type", else String. A type marked with + keeps the
	 * elements and attributes that it does not name.
	 */
	private static final String[] TYPES = {
			"DocumentRoot: AboAnfrage, AboAntwort, DatenAbrufenAnfrage, DatenAbrufenAntwort, StatusAnfrage, StatusAntwort, DatenBereitAnfrage, DatenBereitAntwort",
			"AboAnfrageType: @Sender, @Zst DateTime, @XSDVersionID, AboAUS*, AboAUSRef*",
			"AboAUSType: @AboID Integer, @VerfallZst DateTime, LinienFilter*, Hysterese Integer, Vorschauzeit Integer",
			"AboAUSRefType: @AboID Integer, @VerfallZst DateTime, Zeitfenster, LinienFilter*",
			"ZeitfensterType: GueltigVon DateTime, GueltigBis DateTime",
			"LinienFilterType: LinienID",
			"AboAntwortType: Bestaetigung",
			"BestaetigungType: @Zst DateTime, @Ergebnis, Fehlertext",
			"DatenAbrufenAnfrageType: @Sender, @Zst DateTime",
			"+DatenAbrufenAntwortType: Bestaetigung, AUSNachricht*",
			"+AUSNachrichtType: IstFahrt*, IstUmlauf*, Linienfahrplan* LinienFahrplanType, SollUmlauf*",
			"+IstFahrtType: LinienID, RichtungsID, FahrtRef",
			"+FahrtRefType: FahrtID",
			"+FahrtIDType: FahrtBezeichner",
			"+IstUmlaufType: UmlaufID",
			"+LinienFahrplanType: LinienID, RichtungsID, SollFahrt*",
			"+SollFahrtType:",
			"+SollUmlaufType: UmlaufID",
			"StatusAnfrageType:",
			"StatusAntwortType: Status",
			"StatusType: @Zst DateTime, @Ergebnis",
			"DatenBereitAnfrageType: @Sender, @Zst DateTime",
			"DatenBereitAntwortType: Bestaetigung" };

	/**
	 * Static fields are initialised in textual order, so TYPES must stay above this line; the
	 * constructor reads it.
	 */
	public static final VDV453Incl454V2017cPackage eINSTANCE = new VDV453Incl454V2017cPackage();

	private final ExtendedMetaData metaData = ExtendedMetaData.INSTANCE;

	private VDV453Incl454V2017cPackage() {
		super(eNS_URI, VDV453Incl454V2017cFactory.eINSTANCE);
		setName("vdv454_2017c");
		// Unqualified: elements and attributes are read and written without a namespace.
		metaData.setQualified(this, false);
		EEnum ergebnis = EcoreFactory.eINSTANCE.createEEnum();
		ergebnis.setName(ErgebnisType.class.getSimpleName());
		ergebnis.setInstanceClass(ErgebnisType.class);
		// One literal per constant, copying name, literal and ordinal, with the constant itself as
		// the instance, so parsed values are the Java enum.
		for (ErgebnisType value : ErgebnisType.values()) {
			EEnumLiteral literal = EcoreFactory.eINSTANCE.createEEnumLiteral();
			literal.setName(value.getName());
			literal.setLiteral(value.getLiteral());
			literal.setValue(value.getValue());
			literal.setInstance(value);
			ergebnis.getELiterals().add(literal);
		}
		// Added before the classes so that addFeature finds ErgebnisType for "@Ergebnis".
		getEClassifiers().add(ergebnis);
		// Creates every class before any feature, so a member may name a type whose line comes
		// later, such as Zeitfenster in AboAUSRefType before ZeitfensterType.
		for (String type : TYPES) {
			EClass eClass = EcoreFactory.eINSTANCE.createEClass();
			// "+IstFahrtType: LinienID, ..." starts at index 1 and gives "IstFahrtType"; unmarked
			// lines start at 0.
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
			// The text after the colon is split on commas; "+SollFahrtType:" leaves a single empty
			// string.
			for (String member : type.substring(type.indexOf(':') + 1).split(",")) {
				// That empty member is skipped here, so the class gets no named features, only the
				// wildcards.
				if (!member.isBlank()) {
					// "@Zst DateTime" becomes ["@Zst", "DateTime"]; a lone name such as
					// "LinienFilter*" becomes a one-element array.
					addFeature(eClass, member.trim().split(" "));
				}
			}
			if (type.startsWith("+")) {
				// Added after the named features so the wildcards come last; addWildcard derives
				// their names from the feature count.
				addWildcard(eClass, "any", ExtendedMetaData.ELEMENT_WILDCARD_FEATURE);
				addWildcard(eClass, "anyAttribute", ExtendedMetaData.ATTRIBUTE_WILDCARD_FEATURE);
			}
		}
		// Tells the XML layer which class's features stand for top-level elements.
		metaData.setDocumentRoot((EClass) getEClassifier("DocumentRoot"));
		// Runs on first access to eINSTANCE, so any code that touches the package also makes it
		// findable by eNS_URI.
		Registry.INSTANCE.put(eNS_URI, this);
	}

	private void addFeature(EClass eClass, String[] member) {
		// Strips the markers: "@AboID" gives "AboID" and "AUSNachricht*" gives "AUSNachricht".
		String name = member[0].replaceAll("[@*]", "");
		// A named type is first looked up among XML Schema's types: "DateTime" and "Integer"
		// resolve there, matching the XMLGregorianCalendar and BigInteger setters.
		EClassifier type = member.length > 1 ? XMLTypePackage.eINSTANCE.getEClassifier(member[1]) : null;
		// Otherwise the type comes from this package: "Linienfahrplan* LinienFahrplanType" uses
		// the named class, "LinienFilter*" looks up "LinienFilterType" and "@Sender" looks up
		// "SenderType", which is null.
		type = type != null ? type : getEClassifier(member.length > 1 ? member[1] : name + "Type");
		EStructuralFeature feature;
		// A class type becomes a reference and anything else an attribute: "@Ergebnis" resolves to
		// the EEnum and so becomes an enum attribute.
		if (type instanceof EClass) {
			EReference reference = EcoreFactory.eINSTANCE.createEReference();
			// Containment makes the child part of its parent, so it is written nested and copied
			// with it.
			reference.setContainment(true);
			feature = reference;
		} else {
			feature = EcoreFactory.eINSTANCE.createEAttribute();
			// A member whose type resolved to nothing, such as Sender, becomes a String attribute.
			type = type != null ? type : XMLTypePackage.Literals.STRING;
		}
		feature.setName(name);
		feature.setEType(type);
		// -1 is EMF's unbounded upper bound, giving an EList; without * the feature holds one
		// value.
		feature.setUpperBound(member[0].endsWith("*") ? -1 : 1);
		// unsettable: a member that was set is written even when it holds its default, such as Ergebnis="ok"
		feature.setUnsettable(!feature.isMany());
		eClass.getEStructuralFeatures().add(feature);
		// "@" picks an XML attribute, anything else a child element.
		metaData.setFeatureKind(feature, member[0].startsWith("@") ? ExtendedMetaData.ATTRIBUTE_FEATURE : ExtendedMetaData.ELEMENT_FEATURE);
	}

	/**
	 * Adds a feature map that keeps content the table does not name; kind chooses whether it takes
	 * elements or attributes.
	 */
	private void addWildcard(EClass eClass, String name, int kind) {
		EAttribute wildcard = EcoreFactory.eINSTANCE.createEAttribute();
		wildcard.setName(name);
		wildcard.setEType(EcorePackage.Literals.EFEATURE_MAP_ENTRY);
		wildcard.setUpperBound(-1);
		eClass.getEStructuralFeatures().add(wildcard);
		// The name is ":" plus the feature count after adding: for IstFahrtType with three named
		// features, any becomes ":4" and anyAttribute ":5".
		metaData.setName(wildcard, ":" + eClass.getEStructuralFeatures().size());
		metaData.setFeatureKind(wildcard, kind);
		// "##any" accepts elements or attributes from any namespace.
		metaData.setWildcards(wildcard, List.of("##any"));
		// Lax processing reads matching known features normally and keeps unknown content in the
		// feature map instead of failing; ServicesTest sees Betriebstag survive this way.
		metaData.setProcessingKind(wildcard, ExtendedMetaData.LAX_PROCESSING);
	}
}
