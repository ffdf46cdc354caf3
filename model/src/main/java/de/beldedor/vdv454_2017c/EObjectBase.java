package de.beldedor.vdv454_2017c;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/**
 * Base of the model's classes: their members are the features of their EClass, held by EMF.
 */
public class EObjectBase extends MinimalEObjectImpl.Container {

	protected Object get(String name) {
		return eGet(eClass().getEStructuralFeature(name));
	}

	protected void set(String name, Object value) {
		eSet(eClass().getEStructuralFeature(name), value);
	}

	@SuppressWarnings("unchecked")
	protected <T> EList<T> list(String name) {
		return (EList<T>) get(name);
	}
}
