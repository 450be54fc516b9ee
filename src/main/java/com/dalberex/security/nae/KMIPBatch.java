/*
 * Queues KMIP requests per batching session so that writes from several connections reach the
 * server as one request message. Connections are registered against their session first.
 * addBatchItem then appends each written message's items to that session's single pending message,
 * and dropSession discards both the message and the connections. Every method that touches the
 * maps locks on the class, so the two maps always change together.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.kmip.api.RequestBatchItem;
import com.dalberex.internal.kmip.api.RequestMessage;
import com.dalberex.internal.session.Connection;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the batches of batching KMIP sessions: which session each connection belongs to, and the
 * request message each session is queueing. All state is static and keyed by session.
 */
class KMIPBatch {
	/** Connection to the session it was handed out for; weak, as pooled connections come and go. */
	private static final Map<Connection, KMIPSession> sessions = new WeakHashMap<Connection, KMIPSession>();
	/**
	 * Maps each session to its queued message and holds the session strongly until dropSession or
	 * abortBatch removes it.
	 */
	private static final Map<KMIPSession, RequestMessage> pending = new HashMap<KMIPSession, RequestMessage>();

	KMIPBatch() {
	}

	static synchronized void addToMap(KMIPSession session, Connection conn) {
		sessions.put(conn, session);
	}

	static void addSessionConnection(KMIPSession session, Connection conn) {
		addToMap(session, conn);
	}

	/**
	 * @return true if the connection belongs to a session that is batching
	 */
	static synchronized boolean isBatchingSession(Connection conn) {
		KMIPSession session = sessions.get(conn);
		return session != null && session.isBatching();
	}

	/**
	 * Appends the message's batch items to the batch of the connection's session. Each item gets
	 * the next number of the session's batchID as its Unique Batch Item ID, since the results are
	 * keyed by it and the writers' own numbers (per connection) may repeat within a batch.
	 */
	static synchronized void addBatchItem(Connection conn, RequestMessage requestMessage) {
		KMIPSession session = sessions.get(conn);
		// The class lock is reentrant, so the nested synchronized call does not block; it also
		// creates the session's message on the first item.
		RequestMessage batch = getRequestMessage(session);
		for (RequestBatchItem bi : requestMessage.getBatchItems()) {
			// Overwrites the writer's own ID. With batchID at 4, two items get 5 and 6, and the
			// counter is left at 6.
			bi.setBatchId(session.batchID.incrementAndGet());
			batch.addBatchItem(bi);
		}
	}

	/**
	 * @return the session's queued request message, an empty one if nothing is queued
	 */
	static synchronized RequestMessage getRequestMessage(KMIPSession session) {
		RequestMessage rm = pending.get(session);
		if (rm == null) {
			rm = new RequestMessage();
			pending.put(session, rm);
		}
		return rm;
	}

	/**
	 * Forgets the session's queued batch and its connections.
	 */
	static synchronized void dropSession(KMIPSession session) {
		pending.remove(session);
		// The values iterator supports remove, which drops the whole connection entry. The loop
		// keeps going, so every connection of the session is removed, not just the first.
		for (Iterator<KMIPSession> it = sessions.values().iterator(); it.hasNext();) {
			if (it.next() == session) {
				it.remove();
			}
		}
	}

	static void abortBatch(KMIPSession session) {
		dropSession(session);
	}
}
