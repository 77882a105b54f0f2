package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;

/**
 * Builder of a {@link BaseResponseMessage}. Bits 1 and 2 of bitField record which of base
 * response and data were set; build() refuses a message without a complete base response.
 */
public final class BaseResponseMessageBuilder extends GeneratedMessage.Builder<BaseResponseMessageBuilder>
		implements BaseResponseOrBuilder {

	private int bitField;
	private BaseResponse baseResponse = BaseResponse.getDefaultInstance();
	// Made by getBaseResponseBuilder(); while set, it holds the base response.
	private BaseResponseBuilder baseResponseBuilder;
	private ByteString data = ByteString.EMPTY;

	private BaseResponseMessageBuilder() {
	}

	BaseResponseMessageBuilder(BaseRequest.Parent parent) {
		super(parent);
	}

	static BaseResponseMessageBuilder create() {
		return new BaseResponseMessageBuilder();
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.baseResponseMessageFieldAccessorTable.ensureFieldAccessorsInitialized(BaseResponseMessage.class, BaseResponseMessageBuilder.class);
	}

	@Override
	public BaseResponseMessage getDefaultInstanceForType() {
		return BaseResponseMessage.getDefaultInstance();
	}

	@Override
	public BaseResponseMessage build() {
		BaseResponseMessage result = buildPartial();
		if (!result.isInitialized()) {
			throw newUninitializedMessageException(result);
		}
		return result;
	}

	@Override
	public BaseResponseMessage buildPartial() {
		BaseResponseMessage result = new BaseResponseMessage(this);
		result.bitField = this.bitField;
		result.baseResponse = getBaseResponse();
		result.data = this.data;
		onBuilt();
		return result;
	}

	/** Fields set in other replace those here; a base response set on both sides is merged. */
	public BaseResponseMessageBuilder mergeFrom(BaseResponseMessage other) {
		if (other.hasBaseResponse()) {
			setBaseResponse(hasBaseResponse()
					? getBaseResponse().toBuilder().mergeFrom(other.getBaseResponse()).buildPartial()
					: other.getBaseResponse());
		}
		if (other.hasData()) {
			setData(other.getData());
		}
		mergeUnknownFields(other.getUnknownFields());
		return this;
	}

	public boolean hasBaseResponse() {
		return (this.bitField & 1) == 1;
	}

	public BaseResponse getBaseResponse() {
		return this.baseResponseBuilder == null ? this.baseResponse : this.baseResponseBuilder.buildPartial();
	}

	public BaseResponseMessageBuilder setBaseResponse(BaseResponse value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.baseResponse = value;
		this.baseResponseBuilder = null;
		this.bitField |= 1;
		onChanged();
		return this;
	}

	public BaseResponseMessageBuilder clearBaseResponse() {
		this.baseResponse = BaseResponse.getDefaultInstance();
		this.baseResponseBuilder = null;
		this.bitField &= ~1;
		onChanged();
		return this;
	}

	/** A builder of the base response; what is set on it goes into the next build. */
	public BaseResponseBuilder getBaseResponseBuilder() {
		if (this.baseResponseBuilder == null) {
			this.baseResponseBuilder = this.baseResponse.toBuilder();
		}
		this.bitField |= 1;
		onChanged();
		return this.baseResponseBuilder;
	}

	public boolean hasData() {
		return (this.bitField & 2) == 2;
	}

	public ByteString getData() {
		return this.data;
	}

	public BaseResponseMessageBuilder setData(ByteString value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.bitField |= 2;
		this.data = value;
		onChanged();
		return this;
	}

	public BaseResponseMessageBuilder clearData() {
		this.bitField &= ~2;
		this.data = ByteString.EMPTY;
		onChanged();
		return this;
	}
}
