package octopus.utils.logger2;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Logger settings read at runtime from a type or field; empty strings mean not set.
 */
@Target({ElementType.TYPE,ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface LogParameters {

	/**
	 * the filename of the logger
	 */
	public String filename() default "";
	/**
	 * The log level parameter name.
	 */
	public String parameter() default "";

	/**
	 * The default level
	 */
	public LogLevel.L level() default LogLevel.L.DEBUG;

}
