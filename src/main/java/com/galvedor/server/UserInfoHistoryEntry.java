package com.galvedor.server;

/**
 * The activity of the server's users at one moment, kept with each entry of the history of the
 * system information.
 */
public final class UserInfoHistoryEntry {

	/** The number of application sessions. */
	public final int appSessionCount;
	/** The number of client sessions. */
	public final int clientSessionCount;
	/** The number of users signed in. */
	public final int userCount;
	/** The transactions received and sent since the start. */
	public final long transactionsReceived, transactionsSent;
	/** The bytes received and sent since the start. */
	public final long bytesReceived, bytesSent;

	public UserInfoHistoryEntry(int appSessionCount, int clientSessionCount, int userCount, long transactionsReceived,
			long transactionsSent, long bytesReceived, long bytesSent) {
		this.appSessionCount = appSessionCount;
		this.clientSessionCount = clientSessionCount;
		this.userCount = userCount;
		this.transactionsReceived = transactionsReceived;
		this.transactionsSent = transactionsSent;
		this.bytesReceived = bytesReceived;
		this.bytesSent = bytesSent;
	}
}
