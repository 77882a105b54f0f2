package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

/**
 * The fields of a {@link BaseResponseMessage}, as the message and its builder read them.
 */
public interface BaseResponseOrBuilder extends MessageOrBuilder {

	boolean hasBaseResponse();

	BaseResponse getBaseResponse();

	boolean hasData();

	ByteString getData();
}
