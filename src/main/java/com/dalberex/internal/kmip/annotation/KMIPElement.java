/*
 * Marker annotation with no members, kept at runtime so reflection can find the classes that carry
 * it.
 */
package com.dalberex.internal.kmip.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface KMIPElement {
	// Marker annotation
}
