/*
 * Holds a request message's base request, data and type until buildPartial copies them, with their
 * presence bits, into a new BaseRequestMessage; build also checks the result with isInitialized.
 * The base request is kept either as a finished message or, once getBaseRequestBuilder has been
 * called, as a nested builder that getBaseRequest and buildPartial build each time they read it.
 * Each setter and clearer updates its bit and calls onChanged, so a parent builder hears of the
 * edit.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;

/**
 * Builder of a {@link BaseRequestMessage}. Bits 1, 2 and 4 of bitField record which of base
 * request, data and type were set; build() refuses a message without base request or data.
 */
public final class BaseRequestMessageBuilder extends GeneratedMessage.Builder<BaseRequestMessageBuilder>
		implements BaseRequestOrBuilder {

	/**
	 * Presence bits: 1 is the base request, 2 is data and 4 is type. For example, after setData
	 * and setType it is 6 and hasBaseRequest is false.
	 */
	private int bitField;
	private BaseRequest baseRequest = BaseRequest.getDefaultInstance();
	// Made by getBaseRequestBuilder(); while set, it holds the base request.
	private BaseRequestBuilder baseRequestBuilder;
	private ByteString data = ByteString.EMPTY;
	private int type;

	private BaseRequestMessageBuilder() {
	}

	BaseRequestMessageBuilder(BaseRequest.Parent parent) {
		super(parent);
	}

	static BaseRequestMessageBuilder create() {
		return new BaseRequestMessageBuilder();
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.baseRequestMessageFieldAccessorTable.ensureFieldAccessorsInitialized(BaseRequestMessage.class, BaseRequestMessageBuilder.class);
	}

	@Override
	public BaseRequestMessage getDefaultInstanceForType() {
		return BaseRequestMessage.getDefaultInstance();
	}

	@Override
	public BaseRequestMessage build() {
		BaseRequestMessage result = buildPartial();
		if (!result.isInitialized()) {
			throw newUninitializedMessageException(result);
		}
		return result;
	}

	@Override
	public BaseRequestMessage buildPartial() {
		BaseRequestMessage result = new BaseRequestMessage(this);
		result.bitField = this.bitField;
		// Reads through getBaseRequest, so a nested builder's current content goes into the
		// message rather than the baseRequest field, which that builder does not update.
		result.baseRequest = getBaseRequest();
		result.data = this.data;
		result.type = this.type;
		onBuilt();
		return result;
	}

	/** Fields set in other replace those here; a base request set on both sides is merged. */
	public BaseRequestMessageBuilder mergeFrom(BaseRequestMessage other) {
		if (other.hasBaseRequest()) {
			// When both sides hold a base request, the current one is copied into a new builder
			// and other's unknown fields are added to it; otherwise other's base request is taken
			// as it is.
			setBaseRequest(hasBaseRequest()
					? getBaseRequest().toBuilder().mergeFrom(other.getBaseRequest()).buildPartial()
					: other.getBaseRequest());
		}
		if (other.hasData()) {
			setData(other.getData());
		}
		if (other.hasType()) {
			setType(other.getType());
		}
		mergeUnknownFields(other.getUnknownFields());
		return this;
	}

	public boolean hasBaseRequest() {
		return (this.bitField & 1) == 1;
	}

	public BaseRequest getBaseRequest() {
		return this.baseRequestBuilder == null ? this.baseRequest : this.baseRequestBuilder.buildPartial();
	}

	public BaseRequestMessageBuilder setBaseRequest(BaseRequest value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.baseRequest = value;
		// Dropping the nested builder makes getBaseRequest return this value, and a builder handed
		// out earlier no longer feeds the message.
		this.baseRequestBuilder = null;
		this.bitField |= 1;
		onChanged();
		return this;
	}

	public BaseRequestMessageBuilder clearBaseRequest() {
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
		// Asking for the builder marks the base request as present, even if nothing is ever set on
		// it.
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

	public BaseRequestMessageBuilder setData(ByteString value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.bitField |= 2;
		this.data = value;
		onChanged();
		return this;
	}

	public BaseRequestMessageBuilder clearData() {
		this.bitField &= ~2;
		this.data = ByteString.EMPTY;
		onChanged();
		return this;
	}

	public boolean hasType() {
		return (this.bitField & 4) == 4;
	}

	public int getType() {
		return this.type;
	}

	public BaseRequestMessageBuilder setType(int value) {
		this.bitField |= 4;
		this.type = value;
		onChanged();
		return this;
	}

	public BaseRequestMessageBuilder clearType() {
		this.bitField &= ~4;
		this.type = 0;
		onChanged();
		return this;
	}
}
