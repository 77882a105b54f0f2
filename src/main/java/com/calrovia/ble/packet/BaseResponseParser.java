/*
 * Parses a BaseResponseMessage by passing the coded stream and extension registry to the message's
 * stream constructor; AbstractParser's parseFrom methods add the required-field check on top of
 * this partial parse.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.InvalidProtocolBufferException;

/**
 * Reads a {@link BaseResponseMessage} from the wire.
 */
public final class BaseResponseParser extends AbstractParser<BaseResponseMessage> {

	@Override
	public BaseResponseMessage parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		return new BaseResponseMessage(input, extensionRegistry);
	}
}
