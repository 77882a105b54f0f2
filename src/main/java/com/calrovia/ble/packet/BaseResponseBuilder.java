/*
 * Accumulates a result code with its presence bit, and buildPartial copies both, with the unknown
 * fields, into a new BaseResponse; build then throws unless the code is present. setCode and
 * clearCode call onChanged, so a parent builder, if there is one, learns of the edit.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.GeneratedMessage;

/**
 * Builder of a {@link BaseResponse}. build() refuses a response without a code.
 */
public final class BaseResponseBuilder extends GeneratedMessage.Builder<BaseResponseBuilder> {

	private int bitField;
	private int code;

	private BaseResponseBuilder() {
	}

	BaseResponseBuilder(BaseRequest.Parent parent) {
		super(parent);
	}

	static BaseResponseBuilder create() {
		return new BaseResponseBuilder();
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.baseResponseFieldAccessorTable.ensureFieldAccessorsInitialized(BaseResponse.class, BaseResponseBuilder.class);
	}

	@Override
	public BaseResponse getDefaultInstanceForType() {
		return BaseResponse.getDefaultInstance();
	}

	@Override
	public BaseResponse build() {
		BaseResponse result = buildPartial();
		if (!result.isInitialized()) {
			throw newUninitializedMessageException(result);
		}
		return result;
	}

	@Override
	public BaseResponse buildPartial() {
		BaseResponse result = new BaseResponse(this);
		result.bitField = this.bitField;
		result.code = this.code;
		onBuilt();
		return result;
	}

	/** A code set in other replaces the one here. */
	public BaseResponseBuilder mergeFrom(BaseResponse other) {
		if (other.hasCode()) {
			// Going through setCode also sets bit 1 and notifies the parent. A code of 0 that is
			// present in other still replaces the one here.
			setCode(other.getCode());
		}
		mergeUnknownFields(other.getUnknownFields());
		return this;
	}

	public boolean hasCode() {
		return (this.bitField & 1) == 1;
	}

	public int getCode() {
		return this.code;
	}

	public BaseResponseBuilder setCode(int value) {
		this.bitField |= 1;
		this.code = value;
		onChanged();
		return this;
	}

	public BaseResponseBuilder clearCode() {
		this.bitField &= ~1;
		// Clearing resets the code to 0 as well as the bit, so getCode on a cleared builder reads
		// 0, the same as on a new one.
		this.code = 0;
		onChanged();
		return this;
	}
}
