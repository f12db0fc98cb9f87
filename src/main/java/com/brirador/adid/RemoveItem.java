/*
 * Removes a builder's button and ignores any exception, including the one from a null builder.
 */
package com.brirador.adid;

public class RemoveItem {

	public static void remove(PlusOneBuilder pls) {
		try {
			pls.remove();
		} catch (Exception e) {

		}
	}
}
