package at.lcm.x2c.scope;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ScopeTargetLock {

	public interface Listener {
		
		void ownerChanged(Object target);
		
	}
	
	
	// target -> owner
	private final static Map<Object, Scope> OWNERS = new IdentityHashMap<>();
	
	/**
	 * Copy-on-write lets a listener add or remove listeners while it is being notified, without a
	 * ConcurrentModificationException.
	 */
	private final static List<Listener> LISTENERS = new CopyOnWriteArrayList<Listener>();
	
	
	private ScopeTargetLock() { /* Prevent instantiation */ }
	
	
	// Claims the target for the scope unless another owner holds it firmly
	static boolean claim(Object target, Scope scope) {
		// OWNERS matches targets by reference, so two equal but distinct objects are locked
		// separately.
		synchronized(OWNERS) {
			Scope owner = OWNERS.get(target);
			if (owner == scope) {
				// Already owned by this scope
				return true;
			}
			// Allowed to take it
			if (owner == null || !owner.holdsTargetFirmly()) {
				OWNERS.put(target, scope);
			} else {
				// Can't get the target
				return false;
			}
		}
		// Listeners run after the lock is released, so callbacks never run while OWNERS is held.
		notifyListeners(target);
		return true;
	}
	
	public static Scope getOwner(Object target) {
		synchronized(OWNERS) {
			return OWNERS.get(target);
		}
	}
	
	static void ownerStateChanged(Object target) {
		notifyListeners(target);
	}
	
	static void release(Object target, Scope scope) {
		synchronized(OWNERS) {
			Scope owner = OWNERS.get(target);
			// Only the current owner can release a target; any other scope leaves the entry as it
			// is and no listener is notified.
			if (owner == scope) {
				OWNERS.remove(target);
			} else {
				// Not the owner
				return;
			}
		}
		notifyListeners(target);
	}
	
	
	public static void addListener(Listener listener) {
		LISTENERS.add(listener);
	}
	
	public static void removeListener(Listener listener) {
		LISTENERS.remove(listener);
	}
	
	private static void notifyListeners(Object target) {
		for (Listener listener : LISTENERS) {
			listener.ownerChanged(target);
		}
	}
	
}
