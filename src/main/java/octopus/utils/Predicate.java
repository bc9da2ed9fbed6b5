/*
 * A test on one value. The shared TRUE and FALSE constants ignore their input.
 */
package octopus.utils;

public interface Predicate<T> {
	boolean isTrue(T in);
	
	static Predicate TRUE = new ConstPredicate<Object>(true);
	static Predicate FALSE = new ConstPredicate<Object>(false);
	
	static class ConstPredicate<T> implements Predicate<T> {
		private boolean res;
		public ConstPredicate(boolean res) {
			this.res = res;
		}

		@Override
		public boolean isTrue(T in) {
			return res;
		}
	}
}
