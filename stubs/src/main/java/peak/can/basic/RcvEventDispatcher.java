/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the dispatcher of receive events.
 */
package peak.can.basic;

/**
 * Hands receive events to the one listener.
 */
public class RcvEventDispatcher {

	private static IRcvEventProcessor listener;

	public static synchronized void setListener(IRcvEventProcessor listener) {
		RcvEventDispatcher.listener = listener;
	}

	/**
	 * Called when a message arrived on a channel whose receive event is set.
	 */
	public static void dispatchRcvEvent(TPCANHandle channel) {
		IRcvEventProcessor l;
		synchronized (RcvEventDispatcher.class) {
			l = listener;
		}
		if (l != null) {
			l.processRcvEvent(channel);
		}
	}
}
