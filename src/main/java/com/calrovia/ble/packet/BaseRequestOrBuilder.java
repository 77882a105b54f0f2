package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * The fields of a {@link BaseRequestMessage}, as the message and its builder read them.
 */
public interface BaseRequestOrBuilder extends MessageOrBuilder {

	boolean hasBaseRequest();

	BaseRequest getBaseRequest();

	boolean hasData();

	ByteString getData();

	boolean hasType();

	int getType();
}
