/*
 * Collects a base response and data for a CommandMessage and copies them into a new message on
 * each build. A base response can be set whole or edited through a nested builder. While that
 * nested builder exists it overrides the stored value, and every build takes a snapshot of it.
 * bitField marks each field as present, so build can refuse an incomplete message.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.GeneratedMessage;

/**
 * Builder of a {@link CommandMessage}. build() refuses one without data or a complete base
 * response.
 */
public final class CommandBuilder extends GeneratedMessage.Builder<CommandBuilder> {

	/**
	 * Bit 1 is the base response and bit 2 the data; setting both gives 3.
	 */
	private int bitField;
	private BaseResponse baseResponse = BaseResponse.getDefaultInstance();
	// Made by getBaseResponseBuilder(); while set, it holds the base response.
	private BaseResponseBuilder baseResponseBuilder;
	private ByteString data = ByteString.EMPTY;

	private CommandBuilder() {
	}

	CommandBuilder(BaseRequest.Parent parent) {
		super(parent);
	}

	static CommandBuilder create() {
		return new CommandBuilder();
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.commandMessageFieldAccessorTable.ensureFieldAccessorsInitialized(CommandMessage.class, CommandBuilder.class);
	}

	@Override
	public CommandMessage getDefaultInstanceForType() {
		return CommandMessage.getDefaultInstance();
	}

	@Override
	public CommandMessage build() {
		CommandMessage result = buildPartial();
		if (!result.isInitialized()) {
			throw newUninitializedMessageException(result);
		}
		return result;
	}

	@Override
	public CommandMessage buildPartial() {
		// Fields are assigned after construction; a nested base response builder is snapshotted
		// through getBaseResponse.
		CommandMessage result = new CommandMessage(this);
		result.bitField = this.bitField;
		result.baseResponse = getBaseResponse();
		result.data = this.data;
		onBuilt();
		return result;
	}

	public boolean hasBaseResponse() {
		return (this.bitField & 1) == 1;
	}

	public BaseResponse getBaseResponse() {
		return this.baseResponseBuilder == null ? this.baseResponse : this.baseResponseBuilder.buildPartial();
	}

	public CommandBuilder setBaseResponse(BaseResponse value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.baseResponse = value;
		this.baseResponseBuilder = null;
		this.bitField |= 1;
		onChanged();
		return this;
	}

	public CommandBuilder clearBaseResponse() {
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
		// Asking for the builder marks the field present even if nothing is then set on it, so a
		// build carries the default base response.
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

	public CommandBuilder setData(ByteString value) {
		if (value == null) {
			throw new NullPointerException();
		}
		// An empty ByteString still sets bit 2, so hasData tells an empty value apart from an
		// unset one.
		this.bitField |= 2;
		this.data = value;
		onChanged();
		return this;
	}

	public CommandBuilder clearData() {
		this.bitField &= ~2;
		this.data = ByteString.EMPTY;
		onChanged();
		return this;
	}
}
