/*
 * Collects the unknown fields of a BaseRequest and turns them into the message. create() or the
 * constructor that takes a parent starts a builder, and mergeFrom copies another request's unknown
 * fields into it. buildPartial then hands the builder to the BaseRequest constructor, which takes
 * the unknown fields from it.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.GeneratedMessage;

/**
 * Builder of a {@link BaseRequest}. The message has no fields, so only unknown fields are merged.
 */
public final class BaseRequestBuilder extends GeneratedMessage.Builder<BaseRequestBuilder> {

	private BaseRequestBuilder() {
	}

	BaseRequestBuilder(BaseRequest.Parent parent) {
		super(parent);
	}

	static BaseRequestBuilder create() {
		return new BaseRequestBuilder();
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.baseRequestFieldAccessorTable.ensureFieldAccessorsInitialized(BaseRequest.class, BaseRequestBuilder.class);
	}

	@Override
	public BaseRequest getDefaultInstanceForType() {
		return BaseRequest.getDefaultInstance();
	}

	/**
	 * build skips the isInitialized check, because the message has no required field that could be
	 * missing.
	 */
	@Override
	public BaseRequest build() {
		return buildPartial();
	}

	@Override
	public BaseRequest buildPartial() {
		BaseRequest result = new BaseRequest(this);
		onBuilt();
		return result;
	}

	public BaseRequestBuilder mergeFrom(BaseRequest other) {
		mergeUnknownFields(other.getUnknownFields());
		return this;
	}
}
