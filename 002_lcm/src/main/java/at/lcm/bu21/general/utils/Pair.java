package at.lcm.bu21.general.utils;

import java.io.Serializable;
import java.util.Objects;

/**
 * Pair of two values. Two pairs are equal if both values are equal.
 * 
 * @param <A> type of the first value
 * @param <B> type of the second value
 */
public class Pair<A, B> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final A first;
	/**
	 * Unlike first, second can change. Since equals and hashCode use it, setSecond must not be
	 * called on a pair held in a hash set or used as a hash map key.
	 */
	private B second;

	/**
	 * @param first first value
	 * @param second second value
	 */
	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	/**
	 * @return the first value
	 */
	public A getFirst() {
		return first;
	}

	/**
	 * @return the second value
	 */
	public B getSecond() {
		return second;
	}

	/**
	 * @param second the new second value
	 */
	public void setSecond(B second) {
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		// Null values are allowed; two nulls count as equal.
		return Objects.equals(first, other.first) && Objects.equals(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hash(first, second);
	}
}
