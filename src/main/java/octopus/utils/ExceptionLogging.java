package octopus.utils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Annotation for methods for marking which exceptions should be logged.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ExceptionLogging {
    
    /** @return if stacktrace should be logged with the exception */
    public boolean stacktrace() default true;
    
    /** @return if log into the info level */
    public boolean info() default false;
    
    /** @return if log into the warning level */
    public boolean warning() default false;
    
}
