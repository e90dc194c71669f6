/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the receiver of receive events.
 */
package peak.can.basic;

/**
 * Receives the receive events of channels set with PCANBasic.SetRcvEvent.
 */
public interface IRcvEventProcessor {
	void processRcvEvent(TPCANHandle channel);
}
