/*
 * Adds named java.util.logging levels placed between the standard ones: TRACE 300, DEBUG 500,
 * STDOUT 850, STDERR 925, ERROR 950 and FATAL 1000. parse takes these names or any standard level,
 * and falls back to ERROR. readResolve maps deserialized instances back to the constants by value.
 * The nested enum L mirrors names for use in annotations, such as LogParameters.level.
 */
package octopus.utils.logger2;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.util.logging.Level;

public class LogLevel extends Level  {
	
	public static enum L {
		TRACE,DEBUG,INFO,WARNING,ERROR,FATAL;
	}

	private LogLevel(String levelName, int level) {
		super(levelName,level);
	}

	public static final LogLevel  ERROR=new LogLevel("ERROR",Level.SEVERE.intValue()-50);
	public static final LogLevel FATAL=new LogLevel("FATAL",Level.SEVERE.intValue());
	public static final LogLevel DEBUG=new LogLevel("DEBUG",Level.FINE.intValue());
	public static final LogLevel TRACE=new LogLevel("TRACE",Level.FINEST.intValue());
	/**
	 * STDOUT and STDERR sit below ERROR, so a DelayedAppender at its default ERROR level drops
	 * them.
	 */
	public static final LogLevel STDOUT=new LogLevel("STDOUT",Level.SEVERE.intValue()-150);
	public static final LogLevel STDERR=new LogLevel("STDERR",Level.SEVERE.intValue()-75);
	
	/**
	 * STDOUT and STDERR are absent here, so parse does not find them in this array.
	 */
	public static final Level[] basicLevels=new Level[] {LogLevel.ERROR,LogLevel.FATAL,LogLevel.DEBUG,LogLevel.TRACE};
	
	/**
	 * Examples: "DEBUG" gives DEBUG, "INFO" gives Level.INFO, and "bogus" gives ERROR. A null name
	 * throws NullPointerException, which is not caught.
	 */
	public static Level parse(String name) throws IllegalArgumentException {
		for (Level level:basicLevels) {
			if (name.equals(level.getName())) {
				return level;
			}
		}
		try {
			return Level.parse(name);		
		}
		catch (IllegalArgumentException e) {
			return ERROR;
		}
	}

	protected Object readResolve() throws ObjectStreamException  {
		// Every constant has a distinct value, so matching on intValue picks exactly one. A value
		// outside them throws InvalidObjectException.
		if (intValue()==STDOUT.intValue()) {
			return STDOUT;
		}
		if (intValue()==STDERR.intValue()) {
			return STDERR;
		}
		if (intValue()==ERROR.intValue()) {
			return ERROR;
		}
		if (intValue()==TRACE.intValue()) {
			return TRACE;
		}
		if (intValue()==DEBUG.intValue()) {
			return DEBUG;
		}
		if (intValue()==FATAL.intValue()) {
			return FATAL;
		}
		// This should never happen!
		throw new InvalidObjectException("Unknown instance :"+this);
	}
	
	
}
