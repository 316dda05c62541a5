package com.elratix.integration.transform.filters;

import com.elratix.integration.data.DataEvent;
import com.elratix.integration.transform.filters.DuplicateExecutionFilter.MessageType;

import java.util.Objects;

/**
 * One buffered message of the DuplicateExecutionFilter: the event, whether it is an order or an
 * execution, and for an execution its duplicate key. Two entries are equal when they hold the
 * same event instance with the same type and key.
 */
class DataEventAndType {

	final DataEvent payload;
	final MessageType type;
	final AggregateKey key;

	DataEventAndType(DataEvent payload, MessageType type) {
		this(payload, type, null);
	}

	DataEventAndType(DataEvent payload, MessageType type, AggregateKey key) {
		this.payload = payload;
		this.type = type;
		this.key = key;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DataEventAndType)) {
			return false;
		}
		DataEventAndType that = (DataEventAndType) obj;
		return payload == that.payload && type == that.type && Objects.equals(key, that.key);
	}

	@Override
	public int hashCode() {
		return Objects.hash(System.identityHashCode(payload), type, key);
	}
}
