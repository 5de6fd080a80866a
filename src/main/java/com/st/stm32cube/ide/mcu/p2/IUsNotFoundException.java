package com.st.stm32cube.ide.mcu.p2;

/**
 * Exception thrown when IU query return an empty set.
 *
 */
public class IUsNotFoundException extends Exception {
	/**
	 * Serialize Id
	 */
	private static final long serialVersionUID = 1L;

}
