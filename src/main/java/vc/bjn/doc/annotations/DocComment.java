package vc.bjn.doc.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * User-facing description of an enum constant, kept at runtime so it can be shown to users.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DocComment {
	/**
	 * Runtime retention lets code read the text by reflection. Enum constants are fields, hence
	 * the FIELD target.
	 */
	String value();
}
