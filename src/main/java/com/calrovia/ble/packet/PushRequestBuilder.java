/*
 * Collects a base request and data for a PushRequest and copies them into a new message on each
 * build. The base request is either a stored value or, once getBaseRequestBuilder has been called,
 * a nested builder that overrides it and is snapshotted at every build. Setting or clearing the
 * base request discards that nested builder. bitField tracks which fields count as present.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;

/**
 * Builder of a {@link PushRequest}. build() refuses a push without base request or data.
 */
public final class PushRequestBuilder extends GeneratedMessage.Builder<PushRequestBuilder> {

	/**
	 * Bit 1 is the base request and bit 2 the data; a complete push has 3.
	 */
	private int bitField;
	private BaseRequest baseRequest = BaseRequest.getDefaultInstance();
	// Made by getBaseRequestBuilder(); while set, it holds the base request.
	private BaseRequestBuilder baseRequestBuilder;
	private ByteString data = ByteString.EMPTY;

	private PushRequestBuilder() {
	}

	PushRequestBuilder(BaseRequest.Parent parent) {
		super(parent);
	}

	static PushRequestBuilder create() {
		return new PushRequestBuilder();
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.pushRequestFieldAccessorTable.ensureFieldAccessorsInitialized(PushRequest.class, PushRequestBuilder.class);
	}

	@Override
	public PushRequest getDefaultInstanceForType() {
		return PushRequest.getDefaultInstance();
	}

	@Override
	public PushRequest build() {
		PushRequest result = buildPartial();
		if (!result.isInitialized()) {
			throw newUninitializedMessageException(result);
		}
		return result;
	}

	@Override
	public PushRequest buildPartial() {
		PushRequest result = new PushRequest(this);
		result.bitField = this.bitField;
		// getBaseRequest snapshots the nested builder if one exists, so later edits to that
		// builder reach only later builds.
		result.baseRequest = getBaseRequest();
		result.data = this.data;
		onBuilt();
		return result;
	}

	public boolean hasBaseRequest() {
		return (this.bitField & 1) == 1;
	}

	public BaseRequest getBaseRequest() {
		return this.baseRequestBuilder == null ? this.baseRequest : this.baseRequestBuilder.buildPartial();
	}

	public PushRequestBuilder setBaseRequest(BaseRequest value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.baseRequest = value;
		// Dropping the nested builder makes the set value win; a builder handed out earlier no
		// longer feeds this one.
		this.baseRequestBuilder = null;
		this.bitField |= 1;
		onChanged();
		return this;
	}

	public PushRequestBuilder clearBaseRequest() {
		this.baseRequest = BaseRequest.getDefaultInstance();
		this.baseRequestBuilder = null;
		this.bitField &= ~1;
		onChanged();
		return this;
	}

	/** A builder of the base request; what is set on it goes into the next build. */
	public BaseRequestBuilder getBaseRequestBuilder() {
		if (this.baseRequestBuilder == null) {
			this.baseRequestBuilder = this.baseRequest.toBuilder();
		}
		this.bitField |= 1;
		onChanged();
		return this.baseRequestBuilder;
	}

	public boolean hasData() {
		return (this.bitField & 2) == 2;
	}

	public ByteString getData() {
		return this.data;
	}

	public PushRequestBuilder setData(ByteString value) {
		if (value == null) {
			throw new NullPointerException();
		}
		// The null check comes first, so a rejected value leaves the builder unchanged; an empty
		// ByteString still sets bit 2.
		this.bitField |= 2;
		this.data = value;
		onChanged();
		return this;
	}

	public PushRequestBuilder clearData() {
		this.bitField &= ~2;
		this.data = ByteString.EMPTY;
		onChanged();
		return this;
	}
}
