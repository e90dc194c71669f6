package at.lcm.communication.hardware.canopen;

import at.lcm.communication.hardware.CanMessage;
import at.lcm.communication.hardware.PCAN;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class represents an SDO client on the CAN Bus with its node id.
 * <p>
 * An SDO client receives and interprets SDO messages from the CAN Bus, determines the actual state of the communication (transferring data)
 * and stores the received data. When data from the bus is received, the received data can be fetched from the SDO client.
 * <p>
 * The SDO client uses the PCAN class to access the CAN bus. In order to transmit data, a PCAN object must be
 * available and is needed as a parameter upon creation of the client.
 */

@Deprecated
public class SDOClient
{
	private static final Logger logger = LogManager.getLogger();

	/**
	 * This is the size of both buffers and the largest dataBytes that writeObjectEntry() accepts.
	 */
	private static final int CANOPEN_SDO_MAXSEND = 513;

	private enum CANopen_SDOStates
	{
		CANopen_SDO_STATE_INITIAL,
		CANopen_SDO_STATE_WAIT_FOR_WRITE_REPLY,
		CANopen_SDO_STATE_WAIT_FOR_READ_REPLY,
		CANopen_SDO_STATE_SEGMENTED_WRITE,
		CANopen_SDO_STATE_SEGMENTED_READ,
		CANopen_SDO_STATE_READ_FINISHED,
		CANopen_SDO_STATE_WRITE_FINISHED,
		CANopen_SDO_STATE_ERROR
	}

	private enum CANopen_CommandCodes
	{
		CANopen_SDO_CC_SegmentResponse(0),
		CANopen_SDO_CC_WriteInit(1),
		CANopen_SDO_CC_ReadInit(2),
		CANopen_SDO_CC_SegmentRequest(3),
		CANopen_SDO_CC_Abort(4);

		private int value;

		private CANopen_CommandCodes(int value)
		{
			this.value = value;
		}
	}

	public enum CANopen_SDOAbortCodes
	{
		CANopen_SDOAbort_TOGGLE_MISMATCH(0x05030000),
		CANopen_SDOAbort_TIMEOUT(0x05040000),
		CANopen_SDOAbort_COMMAND_SPECIFIER_INVALID_OR_UNKNOWN(0x05040001),
		CANopen_SDOAbort_ACCESS_TO_OBJECT_NOT_SUPPORTED(0x06010000),
		CANopen_SDOAbort_WRITE_READONLY_OBJECT(0x06010002),
		CANopen_SDOAbort_OBJECT_NOT_FOUND(0x06020000),
		CANopen_SDOAbort_SUBINDEX_NOT_EXIST(0x06090011),
		CANopen_SDOAbort_OBJECT_CANNOT_BE_MAPPES_TO_PDO(0x06040041),
		CANopen_SDOAbort_NUMBER_OF_MAPPED_OBJECTS_EXCEEDS_PDO_LENGTH(0x06040042),
		CANopen_SDOAbort_GENERAL_PARAMETER_INCOMPATIBILITY(0x06040043),
		CANopen_SDOAbort_GENERAL_INTERNAL_ERROR(0x06040047),
		CANopen_SDOAbort_ACCESS_INTERRUPTED_HW_ERROR(0x06060000),
		CANopen_SDOAbort_GENERAL_ERROR(0x08000000);

		private int value;

		private CANopen_SDOAbortCodes(int value)
		{
			this.value = value;
		}
	}

	private int _lastRequestIndex = 0; // the requested index is stored for later check if the reply matches the request
	private int _lastRequestSubIndex = 0; // the requested sub index is stored for later check if the reply matches the request
	private CANopen_SDOStates _state = CANopen_SDOStates.CANopen_SDO_STATE_INITIAL; // actual SDO client state
	private boolean _toggle = false; // the toggle bit is stored to check if it is alternating
	private int _numBytes = 0; // total number of bytes transferred at the moment
	private int _framesTransferred = 0; // number of frames transferred at the moment
	private boolean _expeditedWrite = false; // stores the information if an expedited write message has been sent
	private int _numBytesToTransfer = 0; // stores the number of bytes to be transferred upon a write request
	private boolean _replyCheckPass = false; // check whether the reply of a transfer contained a valid request code
	private int _nodeId; // stores the remote node id

	private PCAN pcan; // reference to the PCAN driver

	private byte[] _received = new byte[CANOPEN_SDO_MAXSEND]; // reserves memory for data received while requesting information
	private byte[] _send = new byte[CANOPEN_SDO_MAXSEND]; // reserves memory for data to send upon writing information
	private boolean isLastWriteMessage;

	private int lastError;

	/**
	 * Creates an SDO Client with a given PCAN description and node id.
	 *
	 * @param pcan   the PCAN object to use  the CAN controller
	 * @param nodeId the remote node id to communicate with
	 */
	public SDOClient(PCAN pcan, int nodeId)
	{
		this.pcan = pcan;
		_nodeId = nodeId;
	}

	/**
	 * Resets the SDO client to allow new transfers.
	 */
	private void cleanup()
	{
		_lastRequestIndex = 0;
		_lastRequestSubIndex = 0;
		_state = CANopen_SDOStates.CANopen_SDO_STATE_INITIAL;
		_toggle = false;
		_numBytes = 0;
		_framesTransferred = 0;
		_expeditedWrite = false;
		_numBytesToTransfer = 0;
		_replyCheckPass = false;
	}

	/**
	 * Sends the toggle message upon a segmented write or read request with correct toggle bit.
	 * Sending a correct toggle bit upon segmented transfer is a CANOpen specification
	 *
	 * @param request indicates if this is a read request (true) or write request(false)
	 */
	private void sendToggle(boolean request)
	{
		CanMessage can = new CanMessage();

		can.dlc = 8;
		can.isExtendedId = false;
		// 0x600 + node id is the client-to-server SDO identifier, so every frame this class sends
		// goes to that node.
		can.id = 0x600 + _nodeId;

		if (request)
		{
			if (!_toggle)
			{
				// 0x60 and 0x70 are upload segment requests with toggle 0 or 1. 0x00 and 0x10
				// below are the download segment command bytes with the same toggle.
				can.data[0] = 0x60;
			}
			else
			{
				can.data[0] = 0x70;
			}

			for (int i = 1; i < can.dlc; i++)
			{
				can.data[i] = 0x00; // fill up unused bytes up to 0
			}
		}
		else
		{
			if (!_toggle)
			{
				can.data[0] = 0x00;
			}
			else
			{
				can.data[0] = 0x10;
			}

			for (int i = 1; i < can.dlc; i++)
			{
				can.data[i] = 0x00; // fill up unused bytes up to 0
			}
		}

		logger.info("Send CAN message: {}", can);

		sendMessage(can);
	}

	/**
	 * Sends an abort message to the remote node with the given abort code in case of an error
	 *
	 * @param abortType a CANopen error code from the enum {@link CANopen_SDOAbortCodes}
	 */
	public void sendAbort(CANopen_SDOAbortCodes abortType)
	{
		sendAbort(abortType.value);
	}

	/**
	 * Sends an abort message to the remote node with the given abort code in case of an error
	 *
	 * @param abortCode a CANopen abort code as integer
	 */
	public void sendAbort(int abortCode)
	{
		CanMessage msg = new CanMessage();

		msg.dlc = 8;
		msg.isExtendedId = false;
		msg.id = 0x600 + _nodeId;
		// 4 << 5 gives 0x80, the abort command specifier in bits 7..5.
		msg.data[0] = (byte) (4 << 5);
		msg.data[1] = (byte) _lastRequestIndex;
		msg.data[2] = (byte) (_lastRequestIndex >> 8);
		msg.data[3] = (byte) _lastRequestSubIndex;

		msg.data[4] = (byte) abortCode;
		msg.data[5] = (byte) (abortCode >> 8);
		msg.data[6] = (byte) (abortCode >> 16);
		msg.data[7] = (byte) (abortCode >> 24);

		logger.warn("Send Abort message: {}", msg);
		sendMessage(msg);

		// lastError keeps the abort code after cleanup(), which does not clear it. Only a new read
		// or write request resets it to 0.
		lastError = abortCode;

		// The client returns to INITIAL after any abort it sends. This allows a new request to
		// start.
		cleanup();
	}

	/**
	 * Processes an incoming message and, depending on the actual SDO request state, the message will be interpreted and the data will be accessible afterwards.
	 * This method will interpret the incoming values, determine if a request has been fulfilled and determine a reply message according to the result.
	 * <p>
	 * In case of errors on the SDO level, the receiver detecting the error has to send an SDO abort message.
	 * However, in case of CAN communication issues (i.e. old reply read from the bus within the actual request), a transfer abort method will be called.
	 *
	 * @param msg the CAN message received from the CAN bus
	 */
	public void processMessage(CanMessage msg)
	{
		// extract command code from data array (bit 7..5 in the first byte)
		if (((msg.data[0] >> 5) & 0x7) == CANopen_CommandCodes.CANopen_SDO_CC_Abort.value)
		{
			// The abort code is little-endian in bytes 4 to 7. For example, bytes 00 00 04 05 give
			// 0x05040000. Each byte is masked with 0xFF so sign extension does not spill into the
			// higher bits.
			int abortCode = ((msg.data[7] & 0xFF) << 24) |
					((msg.data[6] & 0xFF) << 16) |
					((msg.data[5] & 0xFF) << 8) |
					(msg.data[4] & 0xFF);
			lastError = abortCode;
			logger.warn("Abort message received: Abort code = {}", abortCode);
			cleanup();
			return;
		}

		logger.debug("SDO client state: {}", _state);

		switch (_state)
		{
			case CANopen_SDO_STATE_WAIT_FOR_READ_REPLY:

				// indicates if the reply matches the request or if it is a left over from a previous request
				boolean replyCheck = true;
				// The index and sub-index are compared as signed bytes because msg.data holds
				// bytes. The stored ints are cast down the same way before comparing.
				replyCheck &= (msg.data[1] == (byte) _lastRequestIndex); // check if index in reply was the requested index
				replyCheck &= (msg.data[3] == (byte) _lastRequestSubIndex); // check if sub-index in reply was the requested sub-index
				replyCheck &= (msg.data[2] == (byte) (_lastRequestIndex >> 8)); // check the high byte of the requested index

				// if the reply does not match the original request or is a left-over from a previous request: Only check for the expedited transfer that it was successful, otherwise abort
				if (!replyCheck && !_replyCheckPass)
				{
					sendAbort(CANopen_SDOAbortCodes.CANopen_SDOAbort_GENERAL_ERROR);
					cleanup();
					break;
				}

				// Once one reply has matched, this flag stays set until cleanup(). Later replies
				// in this transfer pass even if their index or sub-index differs.
				_replyCheckPass = true; // only after the first correct relpy has been received, other left-over replies will be ignored

				// Expedited upload responses encode the number of unused bytes in bits 3..2. 0x43
				// means 0 unused (4 bytes), 0x47 means 1 (3 bytes), 0x4B means 2 (2 bytes) and
				// 0x4F means 3 (1 byte).
				if (msg.data[0] == 0x43)
				{
					_numBytes = 4; // received 4 bytes
					for (int i = 4; i < 4 + _numBytes; i++)
					{
						_received[i - 4] = msg.data[i]; // copy data from byte 4-7 (as provided in the CANOpen specification)
					}
					_framesTransferred++; // count the received frame
					_state = CANopen_SDOStates.CANopen_SDO_STATE_READ_FINISHED; // read request has been fulfilled, all data is extracted
					break;
				}

				if (msg.data[0] == 0x47)
				{
					_numBytes = 3; // received 3 bytes
					for (int i = 4; i < 4 + _numBytes; i++)
					{
						_received[i - 4] = msg.data[i];
					}
					_framesTransferred++;
					_state = CANopen_SDOStates.CANopen_SDO_STATE_READ_FINISHED;
					break;
				}

				if (msg.data[0] == 0x4B)
				{
					_numBytes = 2; // received 2 bytes
					for (int i = 4; i < 4 + _numBytes; i++)
					{
						_received[i - 4] = msg.data[i];
					}
					_framesTransferred++;
					_state = CANopen_SDOStates.CANopen_SDO_STATE_READ_FINISHED;
					break;
				}

				if (msg.data[0] == 0x4F)
				{
					_numBytes = 1; // received 1 bytes
					for (int i = 4; i < 4 + _numBytes; i++)
					{
						_received[i - 4] = msg.data[i];
					}
					_framesTransferred++;
					_state = CANopen_SDOStates.CANopen_SDO_STATE_READ_FINISHED;
					break;
				}

				// 0x41 starts a segmented upload with the size given. Bytes 4 to 7 carry the total
				// length, low byte first.
				if (msg.data[0] == 0x41)
				{
					// extract information on how much data will be transferred
					_numBytes = ((msg.data[7] & 0xFF) << 24) |
							((msg.data[6] & 0xFF) << 16) |
							((msg.data[5] & 0xFF) << 8) |
							(msg.data[4] & 0xFF);

					// the announced data size has to fit into the receive buffer
					if (_numBytes < 0 || _numBytes > _received.length)
					{
						logger.warn("Segmented read aborted due to exceeding data length: Data length = {}", _numBytes);
						sendAbort(CANopen_SDOAbortCodes.CANopen_SDOAbort_GENERAL_ERROR);
						cleanup();
						break;
					}

					// in case of segmented transfer, an ok toggle request has to be sent as a response to the init message (0x41)
					sendToggle(true); // true = upload segment request
					// The state changes only after the first segment request has gone out. The
					// toggle is still false here, so the server's first segment must carry toggle
					// 0.
					_state = CANopen_SDOStates.CANopen_SDO_STATE_SEGMENTED_READ; // next messages will be received as segmented read as toggle messages have been sucessfully sent
				}
				break;

			case CANopen_SDO_STATE_SEGMENTED_READ:

				// extract command code, toggle bit and last-segment flag from the received message
				int cc = ((msg.data[0] >> 5) & 0x7);
				// Bit 4 holds the toggle and bit 0 marks the last segment. Each segment carries up
				// to 7 data bytes in bytes 1 to 7.
				boolean c = ((msg.data[0] >> 4) & 0x1) == 1;
				boolean n = (msg.data[0] & 0x1) == 1;

				if (cc == CANopen_CommandCodes.CANopen_SDO_CC_Abort.value)
				{
					cleanup();
					_state = CANopen_SDOStates.CANopen_SDO_STATE_INITIAL;
					break;
				}

				if (!n) // more segments will follow, expecting all of value 7 until the last one
				{
					if ((cc == CANopen_CommandCodes.CANopen_SDO_CC_SegmentResponse.value) & (c == _toggle))
					{
						// The buffer is checked before copying a full 7-byte segment. For example,
						// with 73 frames already stored, 73 * 7 + 7 = 518, which exceeds 513, so
						// the transfer aborts.
						if (_framesTransferred * 7 + 7 > _received.length)
						{
							logger.warn("Segmented read aborted due to exceeding data length: Frames transferred = {}", _framesTransferred);
							sendAbort(CANopen_SDOAbortCodes.CANopen_SDOAbort_GENERAL_ERROR);
							cleanup();
							break;
						}
						for (int i = 1; i < 7 + 1; i++)
						{
							// Segment k is written at offset k * 7. This works because every
							// segment except the last carries exactly 7 bytes.
							_received[i - 1 + _framesTransferred * 7] = msg.data[i]; // fill up the data buffer with read data
						}
						_framesTransferred++;

						_toggle = !_toggle; // invert toggle bit for next message after the request has been sent

						sendToggle(true); // true = upload segment request
						break;
					}
					else
					{
						_state = CANopen_SDOStates.CANopen_SDO_STATE_INITIAL;
						sendAbort(CANopen_SDOAbortCodes.CANopen_SDOAbort_TOGGLE_MISMATCH);
						cleanup();
						break;
					}
				}
				else // last segment
				{
					if ((cc == CANopen_CommandCodes.CANopen_SDO_CC_SegmentResponse.value) & (c == _toggle))
					{
						// read the final frame which contains only n bytes of data
						int frameLength = 7 - ((msg.data[0] & 0xFF) >> 1) & 7; // number of bytes of valid data in the message
						// This is the same bound check as for full segments, but it uses the byte
						// count of the final frame.
						if (_framesTransferred * 7 + frameLength > _received.length)
						{
							logger.warn("Segmented read aborted due to exceeding data length: Frames transferred = {}", _framesTransferred);
							sendAbort(CANopen_SDOAbortCodes.CANopen_SDOAbort_GENERAL_ERROR);
							cleanup();
							break;
						}
						for (int i = 1; i < frameLength + 1; i++)
						{
							_received[i - 1 + _framesTransferred * 7] = msg.data[i];
						}
						_framesTransferred++;
						_toggle = !_toggle; // invert toggle bit for next message after the request has been received
					}
					else
					{
						sendAbort(CANopen_SDOAbortCodes.CANopen_SDOAbort_TOGGLE_MISMATCH);
						cleanup();
						break;
					}

					// end of the segmented read, all data has been retreived if the if above is performed
					_state = CANopen_SDOStates.CANopen_SDO_STATE_READ_FINISHED; // read finished, data available
					break;
				}

			case CANopen_SDO_STATE_WAIT_FOR_WRITE_REPLY:

				// indicates if the reply matches the request or if it is a left-over from a previous request
				replyCheck = true;
				replyCheck &= (msg.data[1] == (byte) _lastRequestIndex); // check if index in reply was the requested index
				replyCheck &= (msg.data[3] == (byte) _lastRequestSubIndex); // check if sub-index in reply was the requested sub-index
				replyCheck &= (msg.data[2] == (byte) (_lastRequestIndex >> 8));

				// if the reply does not match the original request or is a left-over from a previous request: Only check for the expedited transfer that it was successful, otherwise abort
				if (!replyCheck && !_replyCheckPass)
				{
					sendAbort(CANopen_SDOAbortCodes.CANopen_SDOAbort_GENERAL_ERROR);
					cleanup();
					break;
				}

				_replyCheckPass = true; // only after the first correct relpy has been received, other left-over replies will be ignored

				// extract command code, toggle bit from the received message
				cc = ((msg.data[0] >> 5) & 0x7);
				c = ((msg.data[0] >> 4) & 0x1) == 1;

				if ((cc != CANopen_CommandCodes.CANopen_SDO_CC_SegmentRequest.value) &
						(!((cc == CANopen_CommandCodes.CANopen_SDO_CC_WriteInit.value) & (c != _toggle))))
				{
					sendAbort(CANopen_SDOAbortCodes.CANopen_SDOAbort_TOGGLE_MISMATCH);
					cleanup();
					break;
				}

				// This is set when the final segment is sent. The next valid reply ends the write
				// without sending more data.
				if (isLastWriteMessage)
				{
					_state = CANopen_SDOStates.CANopen_SDO_STATE_WRITE_FINISHED; // the last segmented message has been sent and the reply has been received correctly, set it to finished and claim success
					break;
				}

				// An expedited write carries all data in the initiate frame, so the first valid
				// reply completes it.
				if (_expeditedWrite) // check if the message received is a reply to an expedited write request
				{
					_state = CANopen_SDOStates.CANopen_SDO_STATE_WRITE_FINISHED; // in case of an expedited write, there will be no more write messages to be send, set it to finished and claim success
					break;
				}

				// Construct a send message from the information obtained by the previous reply and our original request. At this moment a correct reply has been received.
				CanMessage reply = new CanMessage();
				reply.id = 0x600 + _nodeId;
				reply.dlc = 8;
				reply.isExtendedId = false;


				// A difference of less than 8 means this is the final segment, and exactly 7
				// remaining bytes also count as final. For example, with 10 bytes to send, the
				// first segment carries 7 bytes and the second carries 3 with the last-segment
				// flag set.
				if ((_numBytesToTransfer - _numBytes) < 8) // if the left over data fits into one frame, we are at the last message
				{
					int frameLength = _numBytesToTransfer - _numBytes; // number of bytes of valid data in the message
					int myCS = CANopen_CommandCodes.CANopen_SDO_CC_SegmentResponse.value; // segment command specifier
					int myN = 1; // last message to be sent (according to CANOPEN specifications)
					// Continuing the example with 3 bytes left, numUnused is 4. Byte 0 then
					// becomes (0 << 5) | c | (4 << 1) | 1, which is 0x09 with toggle 0 or 0x19
					// with toggle 1.
					int numUnused = 7 - frameLength; // number of bytes which do not contain data
					int myC;
					if (_toggle) // keep toggle bit alternating
					{
						myC = 0x10;
					}
					else
					{
						myC = 0x00;
					}

					// For the final segment, the command specifier, toggle, unused count and last
					// flag are packed into bits 7..5, 4, 3..1 and 0.
					reply.data[0] = (byte) ((myCS << 5) | myC | (numUnused << 1) | myN); // since byte 0 contains multiple information (command code, toggle, number of valid bytes)
					// do some bit shifting to concatenate them again into one byte!
					for (int i = 1; i < frameLength + 1; i++) // fill up the data field in the message with data to be send
					{
						// _numBytes is the offset of the next unsent byte in _send. It advances
						// only after the frame is filled.
						reply.data[i] = _send[i - 1 + _numBytes];
					}
					_numBytes += frameLength; // add sent bytes to the total number of sent bytes
					isLastWriteMessage = true;
				}
				else // no, it is not our last message as the left over data has a length bigger than one frame (7 bytes of data in a message x frame)
				{
					if (_toggle) // keep toggle bit alternating
					{
						// 0x00 and 0x10 are download segments with toggle 0 or 1, no unused bytes
						// and no last flag.
						reply.data[0] = 0x10;
					}
					else
					{
						reply.data[0] = 0x00;
					}
					for (int i = 1; i < 8; i++) // fill up the data field in the message with data to be send
					{
						reply.data[i] = _send[i - 1 + _numBytes];
					}
					_numBytes += 7; // add sent bytes to the total number of sent bytes
				}

				// keep toggle bit alternating once the reply has been received and there will be a new message send afterwards
				if (_toggle)
				{
					_toggle = false;
				}
				else
				{
					_toggle = true;
				}

				sendMessage(reply); // after inverting the toggle bit, the message will be sent
		}

		if (_state == CANopen_SDOStates.CANopen_SDO_STATE_READ_FINISHED)
		{
			// all data has been read
		}

		if (_state == CANopen_SDOStates.CANopen_SDO_STATE_WRITE_FINISHED)
		{
			// all data has been written
		}
	}

	/**
	 * Returns if a write request has been fulfilled or not
	 *
	 * @return true: the request has been fulfilled at the time this method is called, false: the request is still pending
	 */
	public boolean isWriteDone()
	{
		return (_state == CANopen_SDOStates.CANopen_SDO_STATE_WRITE_FINISHED);
	}

	/**
	 * Returns if a read request has been fulfilled or not.
	 *
	 * @return true: the request has been fulfilled at the time this method is called, false: the request is still pending
	 */
	public boolean isReadDone()
	{
		return (_state == CANopen_SDOStates.CANopen_SDO_STATE_READ_FINISHED);
	}

	/**
	 * Sends a given message to the bus.
	 *
	 * @param msg the CAN message to send to the bus
	 */
	private void sendMessage(CanMessage msg)
	{
		// The data bytes are passed as ints from 0 to 255. Masking with 0xFF removes the sign of
		// Java bytes.
		int[] data = new int[msg.dlc];
		for (int i = 0; i < msg.dlc; i++)
		{
			data[i] = msg.data[i] & 0xFF;
		}

		logger.debug("Send CAN message: {}", msg);

		pcan.writeMessage(msg.id, data, msg.isExtendedId);
	}

	/**
	 * Returns the data received from the remote node.
	 * This method will only return valid data when the read request has been fulfilled, i.e. when the state of this SDO client is CANopen_SDO_STATE_READ_FINISHED.
	 *
	 * @return the received data as a copy
	 */
	public byte[] getReceivedData()
	{
		// The copy is limited to _numBytes. cleanup() afterwards resets the state, so isReadDone()
		// returns false after the first fetch.
		byte[] data = new byte[_numBytes];
		for (int i = 0; i < _numBytes; i++)
		{
			data[i] = _received[i];
		}

		cleanup();

		return data;
	}

	/**
	 * Returns the last stored error that occurred during communication with the SDO client.
	 * This can be the reception of an abort message or an internal error during sending or receiving messages.
	 *
	 * @return Last CAN Open specific or internal error code if a communication error occurred during transfer, 0 otherwise
	 */
	public int getLastError()
	{
		return lastError;
	}

	/**
	 * Writes the given data to an object entry on the remote client, specified by an index, and its sub index.
	 * For a valid data package an SDO expedited transfer will take place (dataLength <= 4).
	 * For larger data packages the data will be divided into chunks of 7 bytes.
	 *
	 * @param index     the index of the object entry requested
	 * @param subIndex  the sub index of the object entry requested
	 * @param data      the data to be written
	 * @param dataBytes how many data bytes to be written, maximum allowed: 513 Bytes
	 * @return true if the write request has been sent, false if the client is busy or the data is too long
	 */
	public boolean writeObjectEntry(int index, int subIndex, byte[] data, int dataBytes)
	{
		lastError = 0;

		// Non-short-circuit | evaluates both tests. Any request made while a transfer is in
		// progress is refused without sending anything.
		if (((_state != CANopen_SDOStates.CANopen_SDO_STATE_INITIAL) & (_state != CANopen_SDOStates.CANopen_SDO_STATE_WRITE_FINISHED)) | (dataBytes > CANOPEN_SDO_MAXSEND))
		{
			logger.warn("Write object entry aborted due to wrong state or exceeding data length: State = {} | Data length = {}", _state, dataBytes);
			return false;
		}

		// reset from previous SDO request
		cleanup();

		// copy all data to the send buffer in the client if the data exceeds 4 bytes (these messages will need an initialization message)
		_numBytesToTransfer = dataBytes;
		// Only segmented writes need the send buffer. Expedited writes copy straight from data
		// into the frame below.
		if (dataBytes > 4)
		{
			for (int i = 0; i < dataBytes; i++)
			{
				_send[i] = data[i];
			}
		}

		// store the requested object entry index and subindex in the client
		_lastRequestIndex = index;
		_lastRequestSubIndex = subIndex;

		CanMessage msg = new CanMessage();

		// add common information to the message
		msg.id = 0x600 + _nodeId;
		msg.dlc = 8;
		msg.isExtendedId = false;

		for (int i = 0; i < 8; i++)
		{
			msg.data[i] = 0;
		}

		// 0x23, 0x27, 0x2B and 0x2F are expedited download initiates with 0, 1, 2 or 3 unused
		// bytes. dataBytes is therefore 4, 3, 2 or 1.
		if (dataBytes == 4)
		{
			msg.data[0] = 0x23;
			_expeditedWrite = true;
			_numBytes = 4;
			for (int i = 4; i < 8; i++)
			{
				msg.data[i] = data[i - 4]; // fill up byte 4-7 as provided in the CIA CANopen specification
			}
		}
		if (dataBytes == 3)
		{
			msg.data[0] = 0x27;
			_expeditedWrite = true;
			_numBytes = 3;
			for (int i = 4; i < 7; i++)
			{
				msg.data[i] = data[i - 4]; // fill up byte 4-6 as provided in the CIA CANopen specification
			}
		}
		if (dataBytes == 2)
		{
			msg.data[0] = 0x2B;
			_expeditedWrite = true;
			_numBytes = 2;
			for (int i = 4; i < 6; i++)
			{
				msg.data[i] = data[i - 4]; // fill up byte 4-5 as provided in the CIA CANopen specification
			}
		}
		if (dataBytes == 1)
		{
			msg.data[0] = 0x2F;
			_expeditedWrite = true;
			_numBytes = 1;
			msg.data[4] = data[0];
		}

		// If dataBytes is 0 or negative, none of these branches runs. Command byte 0 is then sent,
		// and the data array is never read.
		if (dataBytes > 4)
		{
			// in case of segmented transfer, no data has been sent at the moment
			_expeditedWrite = false;
			_numBytes = 0;

			msg.data[0] = 0x21;

			// total data size, low byte first
			msg.data[4] = (byte) dataBytes;
			msg.data[5] = (byte) (dataBytes >> 8);
		}
		msg.data[1] = (byte) index;
		msg.data[2] = (byte) (index >> 8);
		msg.data[3] = (byte) subIndex;

		logger.info("Write object entry CAN message: {}", msg);

		sendMessage(msg);

		// isLastWriteMessage is not touched by cleanup(), so it is reset here for every new write.
		isLastWriteMessage = false;

		_state = CANopen_SDOStates.CANopen_SDO_STATE_WAIT_FOR_WRITE_REPLY;
		return true;
	}

	/**
	 * Requests information from an object entry on the remote client, specified by an index, and its sub index.
	 * This method is usually followed by waiting for a SDO reply (initialized within the function
	 * by setting a flag that a request is expected) via {@code while(!sdoclient.isReadDone())} and
	 * fetching the data with {@code sdoclient.getReceivedData()} which always returns a byte array but
	 * the information contained in this array has to be parsed correctly (i.e. casted) depending on the
	 * number of bytes (i.e. byte, integer, long, etc.).
	 *
	 * @param index    the index of the object entry requested
	 * @param subIndex the sub index of the object entry requested
	 */
	public void requestObjectEntry(int index, int subIndex)
	{
		lastError = 0;

		// reset from previous SDO request
		cleanup();

		// store the requested object entry (index and sub index) in the client for later comparison with the reply (on reply, check if the reply matches the request)
		_lastRequestIndex = index;
		_lastRequestSubIndex = subIndex;

		CanMessage msg = new CanMessage();

		// add common information to the message
		msg.id = 0x600 + _nodeId;
		msg.dlc = 8;
		msg.isExtendedId = false;

		// command byte
		msg.data[0] = 0x40;
		// the index as 16 bit (will be received in byte 1 and 2)
		msg.data[1] = (byte) index;
		msg.data[2] = (byte) (index >> 8);
		// the sub index
		msg.data[3] = (byte) subIndex;
		// remaining message bytes
		msg.data[4] = 0;
		msg.data[5] = 0;
		msg.data[6] = 0;
		msg.data[7] = 0;

		// after the request has been prepared, set the state
		_state = CANopen_SDOStates.CANopen_SDO_STATE_WAIT_FOR_READ_REPLY;

		logger.info("Request object entry CAN message: {}", msg);

		sendMessage(msg);
	}
}
