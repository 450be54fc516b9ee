/*
 * Collects operations in the order added and writes them between the list tags, each operation
 * writing its own elements. Under equalsOps, two lists match only if they hold equal operations in
 * the same order.
 */
package com.dalberex.security.nae;

import com.dalberex.internal.session.Connection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The operations of a crypto request, in order, written as <OperationList>\n...</OperationList>\n.
 * A request takes only a sealed list. equalsOps compares the operations.
 */
class OperationList {
	private static final byte[] openTag = DalberexProvider.toByteArray("<OperationList>\n");
	private static final byte[] closeTag = DalberexProvider.toByteArray("</OperationList>\n");
	
	private final List<Operation> operations = new ArrayList<Operation>();
	
	boolean sealed = false;
	
	void add(Operation operation) {
		operations.add(operation);
	}
	
	void addSend() {
		// The marker has no type, key, algorithm or IV; only its send flag is set.
		operations.add(new Operation(null, null, null, null, true));
	}
	
	void seal() {
		sealed = true;
	}
	
	/**
	 * Ends a list built in one go; the same as seal.
	 */
	void finish() {
		seal();
	}
	
	boolean equalsOps(OperationList other) {
		return operations.equals(other.operations);
	}
	
	@Override
	public int hashCode() {
		return operations.hashCode();
	}
	
	void write(Connection connection) throws IOException {
		OutputStream os = connection.getOutputStream();
		os.write(openTag);
		for (Operation operation : operations) {
			// Send markers are written in list order too, so each one lands between the operations
			// added before and after it.
			operation.write(connection);
		}
		os.write(closeTag);
	}
}
