package octopus.utils.legacy;

/**
 * Defines the set of callbacks and features needed in converting legacy APi
 * classes to new in a generic way.
 */
public interface DualSystemConversionSupport extends ConversionSupport {

	/**
	 * Unlike getUserId, signals a missing user by throwing instead of returning a value.
	 */
	public Long getNewUserId(String userName) throws IDNotFoundException;

	public static class IDNotFoundException extends Exception {
	}

}
