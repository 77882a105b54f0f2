/*
 * Collects the fields of a TimeSyncRequest and copies them into a new message on each build. Each
 * setter sets its bit in bitField, and each clear method unsets it and restores the default.
 * Presence therefore follows the calls made, not the values: setting 0 still marks a field
 * present. The base response may be edited through a nested builder, which overrides the stored
 * value and is snapshotted at each build.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.GeneratedMessage;

/**
 * Builder of a {@link TimeSyncRequest}. build() refuses one without type, version or a complete
 * base response.
 */
public final class TimeSyncRequestBuilder extends GeneratedMessage.Builder<TimeSyncRequestBuilder> {

	/**
	 * Bits 1, 2, 4, 8 and 16 stand for base response, type, version, time and time zone; a message
	 * with all five has 31.
	 */
	private int bitField;
	private BaseResponse baseResponse = BaseResponse.getDefaultInstance();
	// Made by getBaseResponseBuilder(); while set, it holds the base response.
	private BaseResponseBuilder baseResponseBuilder;
	private int type;
	private int version;
	private int time;
	private int timeZone;

	private TimeSyncRequestBuilder() {
	}

	TimeSyncRequestBuilder(BaseRequest.Parent parent) {
		super(parent);
	}

	static TimeSyncRequestBuilder create() {
		return new TimeSyncRequestBuilder();
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.timeSyncRequestFieldAccessorTable.ensureFieldAccessorsInitialized(TimeSyncRequest.class, TimeSyncRequestBuilder.class);
	}

	@Override
	public TimeSyncRequest getDefaultInstanceForType() {
		return TimeSyncRequest.getDefaultInstance();
	}

	@Override
	public TimeSyncRequest build() {
		TimeSyncRequest result = buildPartial();
		if (!result.isInitialized()) {
			throw newUninitializedMessageException(result);
		}
		return result;
	}

	@Override
	public TimeSyncRequest buildPartial() {
		TimeSyncRequest result = new TimeSyncRequest(this);
		result.bitField = this.bitField;
		// A nested builder, if present, is built partially here so the message gets a snapshot of
		// it.
		result.baseResponse = getBaseResponse();
		result.type = this.type;
		result.version = this.version;
		result.time = this.time;
		result.timeZone = this.timeZone;
		onBuilt();
		return result;
	}

	public boolean hasBaseResponse() {
		return (this.bitField & 1) == 1;
	}

	public BaseResponse getBaseResponse() {
		return this.baseResponseBuilder == null ? this.baseResponse : this.baseResponseBuilder.buildPartial();
	}

	public TimeSyncRequestBuilder setBaseResponse(BaseResponse value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.baseResponse = value;
		this.baseResponseBuilder = null;
		this.bitField |= 1;
		onChanged();
		return this;
	}

	public TimeSyncRequestBuilder clearBaseResponse() {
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
		// The field is marked present even if nothing is set on the nested builder, so build then
		// sees the default base response.
		this.bitField |= 1;
		onChanged();
		return this.baseResponseBuilder;
	}

	public boolean hasType() {
		return (this.bitField & 2) == 2;
	}

	public int getType() {
		return this.type;
	}

	public TimeSyncRequestBuilder setType(int value) {
		// Any int is accepted; setType(0) marks type as present, unlike a builder never given a
		// type, which build() rejects.
		this.bitField |= 2;
		this.type = value;
		onChanged();
		return this;
	}

	public TimeSyncRequestBuilder clearType() {
		this.bitField &= ~2;
		this.type = 0;
		onChanged();
		return this;
	}

	public boolean hasVersion() {
		return (this.bitField & 4) == 4;
	}

	public int getVersion() {
		return this.version;
	}

	public TimeSyncRequestBuilder setVersion(int value) {
		this.bitField |= 4;
		this.version = value;
		onChanged();
		return this;
	}

	public TimeSyncRequestBuilder clearVersion() {
		this.bitField &= ~4;
		this.version = 0;
		onChanged();
		return this;
	}

	public boolean hasTime() {
		return (this.bitField & 8) == 8;
	}

	public int getTime() {
		return this.time;
	}

	public TimeSyncRequestBuilder setTime(int value) {
		// Time is optional: setting it or leaving it unset does not affect whether build()
		// succeeds.
		this.bitField |= 8;
		this.time = value;
		onChanged();
		return this;
	}

	public TimeSyncRequestBuilder clearTime() {
		this.bitField &= ~8;
		this.time = 0;
		onChanged();
		return this;
	}

	public boolean hasTimeZone() {
		return (this.bitField & 16) == 16;
	}

	public int getTimeZone() {
		return this.timeZone;
	}

	public TimeSyncRequestBuilder setTimeZone(int value) {
		// Time zone is optional like time; clearTimeZone below unsets bit 16, so the field is left
		// off the wire again.
		this.bitField |= 16;
		this.timeZone = value;
		onChanged();
		return this;
	}

	public TimeSyncRequestBuilder clearTimeZone() {
		// Clearing resets the value to 0 as well as the bit, so hasTimeZone and getTimeZone match
		// a builder that was never set.
		this.bitField &= ~16;
		this.timeZone = 0;
		onChanged();
		return this;
	}
}
