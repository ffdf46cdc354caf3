/*
 * Builds the model's objects for the package. create finds the Java class bound to an EClass,
 * instantiates it reflectively and binds it to that EClass, so EObjectBase's lookups by feature
 * name work. The typed createX methods find the EClass by the Java class's simple name, and
 * createFromString parses ErgebnisType literals itself.
 */
package de.beldedor.vdv454_2017c;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.impl.EFactoryImpl;

/**
 * Creates the model's objects as instances of their own classes.
 */
public class VDV453Incl454V2017cFactory extends EFactoryImpl {

	/**
	 * The package's constructor passes this instance to EPackageImpl, so the factory is created
	 * before the package.
	 */
	public static final VDV453Incl454V2017cFactory eINSTANCE = new VDV453Incl454V2017cFactory();

	@Override
	public EObject create(EClass eClass) {
		// Types that the package left without a Java class get EFactoryImpl's dynamic object.
		if (eClass.getInstanceClass() == null) {
			return super.create(eClass);
		}
		try {
			// Needs a public no-argument constructor; a class that is not an EObjectBase fails the
			// cast with a ClassCastException, which is not wrapped below.
			EObjectBase object = (EObjectBase) eClass.getInstanceClass().getConstructor().newInstance();
			// Without this, MinimalEObjectImpl reports its static class, and get or set by feature
			// name would find no feature.
			object.eSetClass(eClass);
			return object;
		} catch (ReflectiveOperationException e) {
			// Wraps reflective failures with the EClass's name.
			throw new IllegalArgumentException(eClass.getName(), e);
		}
	}

	@Override
	public Object createFromString(EDataType eDataType, String literal) {
		// Turns ErgebnisType values through ErgebnisType.get, so "notok" becomes NOTOK; all other
		// data types use EMF's default parsing.
		return eDataType.getInstanceClass() == ErgebnisType.class ? ErgebnisType.get(literal) : super.createFromString(eDataType, literal);
	}

	private <T> T create(Class<T> type) {
		// DocumentRoot.class is looked up as "DocumentRoot", so each model class must have the
		// same name as its line in the package's type table; a class with no line makes
		// getEClassifier return null.
		return type.cast(create((EClass) VDV453Incl454V2017cPackage.eINSTANCE.getEClassifier(type.getSimpleName())));
	}

	public DocumentRoot createDocumentRoot() {
		return create(DocumentRoot.class);
	}

	public AboAnfrageType createAboAnfrageType() {
		return create(AboAnfrageType.class);
	}

	public AboAUSType createAboAUSType() {
		return create(AboAUSType.class);
	}

	public AboAUSRefType createAboAUSRefType() {
		return create(AboAUSRefType.class);
	}

	public ZeitfensterType createZeitfensterType() {
		return create(ZeitfensterType.class);
	}

	public LinienFilterType createLinienFilterType() {
		return create(LinienFilterType.class);
	}

	public BestaetigungType createBestaetigungType() {
		return create(BestaetigungType.class);
	}

	public DatenAbrufenAnfrageType createDatenAbrufenAnfrageType() {
		return create(DatenAbrufenAnfrageType.class);
	}

	public DatenAbrufenAntwortType createDatenAbrufenAntwortType() {
		return create(DatenAbrufenAntwortType.class);
	}

	public DatenBereitAntwortType createDatenBereitAntwortType() {
		return create(DatenBereitAntwortType.class);
	}

	public StatusAntwortType createStatusAntwortType() {
		return create(StatusAntwortType.class);
	}

	public StatusType createStatusType() {
		return create(StatusType.class);
	}
}
