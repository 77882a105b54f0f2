/*
 * Parses a BaseRequestMessage by passing the coded input and extension registry to its parsing
 * constructor; parsePartialFrom returns the message without checking its required fields.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Reads a {@link BaseRequestMessage} from the wire.
 */
public final class BaseRequestParser extends AbstractParser<BaseRequestMessage> {

	@Override
	public BaseRequestMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return new BaseRequestMessage(input, extensionRegistry);
	}
}
