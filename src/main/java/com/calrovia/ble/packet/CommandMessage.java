/*
 * Holds a built command message: the builder writes bitField and the fields straight into it, and
 * the message then reads, checks and serializes them. The presence checks, isInitialized and the
 * wire writer all test the same bits of bitField. A field whose bit is cleared is therefore
 * neither counted as present nor written, whatever its value. The required-field result and the
 * serialized size are each computed once and memoized.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * The phone's answer to a device's auth request (command 20001): a base response (field 1) and
 * the data (field 2), both required. Bits 1 and 2 of bitField record which are present.
 */
public final class CommandMessage extends GeneratedMessage {

	private static final CommandMessage defaultInstance;
	private final UnknownFieldSet unknownFields;
	/**
	 * -1 means not yet computed, 0 incomplete, 1 complete.
	 */
	private byte memoizedIsInitialized = -1;
	private int memoizedSerializedSize = -1;

	static {
		defaultInstance = new CommandMessage();
	}

	int bitField;
	public static final int BASERESPONSE_FIELD_NUMBER = 1;
	BaseResponse baseResponse;
	public static final int DATA_FIELD_NUMBER = 2;
	ByteString data;

	CommandMessage(GeneratedMessage.Builder<?> builder) {
		super(builder);
		this.unknownFields = builder.getUnknownFields();
	}

	private CommandMessage() {
		this.unknownFields = UnknownFieldSet.getDefaultInstance();
		this.baseResponse = BaseResponse.getDefaultInstance();
		this.data = ByteString.EMPTY;
	}

	public static CommandMessage getDefaultInstance() {
		return defaultInstance;
	}

	@Override
	public CommandMessage getDefaultInstanceForType() {
		return defaultInstance;
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.commandMessageFieldAccessorTable.ensureFieldAccessorsInitialized(CommandMessage.class, CommandBuilder.class);
	}

	public boolean hasBaseResponse() {
		return (this.bitField & 1) == 1;
	}

	public BaseResponse getBaseResponse() {
		return this.baseResponse;
	}

	public boolean hasData() {
		return (this.bitField & 2) == 2;
	}

	public ByteString getData() {
		return this.data;
	}

	@Override
	public final boolean isInitialized() {
		if (this.memoizedIsInitialized == -1) {
			// Both fields must be present and the base response must pass its own check; for
			// example, bitField 1 with the data bit unset gives 0, and CommandBuilder.build()
			// throws.
			this.memoizedIsInitialized = (byte) (hasBaseResponse() && hasData() && getBaseResponse().isInitialized() ? 1 : 0);
		}
		return this.memoizedIsInitialized == 1;
	}

	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		// Ensures the size is memoized before any bytes are written.
		getSerializedSize();
		if ((this.bitField & 1) == 1) {
			output.writeMessage(1, this.baseResponse);
		}
		if ((this.bitField & 2) == 2) {
			output.writeBytes(2, this.data);
		}
		getUnknownFields().writeTo(output);
	}

	@Override
	public int getSerializedSize() {
		int size = this.memoizedSerializedSize;
		if (size != -1) {
			return size;
		}
		size = 0;
		if ((this.bitField & 1) == 1) {
			size += CodedOutputStream.computeMessageSize(1, this.baseResponse);
		}
		if ((this.bitField & 2) == 2) {
			// For 5 bytes of data this adds 7: one tag byte, one length byte and the 5 data bytes.
			size += CodedOutputStream.computeBytesSize(2, this.data);
		}
		size += getUnknownFields().getSerializedSize();
		this.memoizedSerializedSize = size;
		return size;
	}

	public static CommandBuilder newBuilder() {
		return CommandBuilder.create();
	}

	@Override
	public CommandBuilder newBuilderForType() {
		return newBuilder();
	}

	@Override
	public CommandBuilder toBuilder() {
		// toBuilder starts from a fresh builder and merges this message's fields into it, so edits
		// to the builder leave this message unchanged.
		return newBuilder().mergeFrom(this);
	}

	@Override
	protected CommandBuilder newBuilderForType(BuilderParent parent) {
		return new CommandBuilder(BaseRequest.parentOf(parent));
	}
}
