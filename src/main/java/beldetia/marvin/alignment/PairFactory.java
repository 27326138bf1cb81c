package beldetia.marvin.alignment;

/**
 * Chooses the right class implementing ElementFnPair.
 */
class PairFactory {
	
	/**
	 * Creates a specific descendant of ElementFnPair based on 
	 * the run-time classes of the two parameters.
	 * @throws IllegalStateException when the parameters are
	 * neither both ElementFnGaussian nor both ElementFnSimple. 
	 */
	static ElementFnPair create(ShapeElement n1, ShapeElement n2) {
		ElementFn fn1 = n1.getElementFn();
		ElementFn fn2 = n2.getElementFn();
		
		// The pair type is chosen from the element functions, not from the ShapeElement classes. A
		// mixed Gaussian/simple pair falls through to the exception.
		if (fn1 instanceof ElementFnGaussian && fn2 instanceof ElementFnGaussian) {
			return new ElementFnPairGaussian((ElementFnGaussian)fn1, (ElementFnGaussian)fn2);
		} else if (fn1 instanceof ElementFnSimple && fn2 instanceof ElementFnSimple) {
			return new ElementFnPairSimple((ElementFnSimple)fn1, (ElementFnSimple)fn2);
		} else {
			throw new IllegalStateException();
		}
	}

}
