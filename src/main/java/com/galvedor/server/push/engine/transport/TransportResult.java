package com.galvedor.server.push.engine.transport;

import com.galvedor.push.DeliveryOutcome;

/**
 * The result of one send of a transport.
 *
 * @param status the HTTP status of the push service's answer, 0 for none
 * @param detail why, for an outcome that is no delivery; never null
 * @param retryAfterMillis for a spooled send, the least delay before it is tried again; 0 for none
 */
public record TransportResult(DeliveryOutcome outcome, int status, String detail, long retryAfterMillis) {

	public TransportResult {
		if(detail == null)
			detail = "";
	}

	/** A result without a retry delay. */
	public static TransportResult of(DeliveryOutcome outcome, int status, String detail) {
		return new TransportResult(outcome, status, detail, 0L);
	}
}
