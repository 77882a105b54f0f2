/*
 * Holds a built push: the builder writes bitField, a base request and data straight into it, and
 * the message reads, checks and serializes them. Presence checks, the required-field check and the
 * wire writer all use the same bits of bitField. A field whose bit is clear is therefore skipped
 * on every path. The completeness result and the serialized size are each computed once and
 * memoized.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * What the phone pushes to a device (command 30001): a base request (field 1) and the data
 * (field 2), both required. Bits 1 and 2 of bitField record which are present.
 */
public final class PushRequest extends GeneratedMessage {

	private static final PushRequest defaultInstance;
	private final UnknownFieldSet unknownFields;
	/**
	 * -1 means not yet computed, 0 incomplete, 1 complete.
	 */
	private byte memoizedIsInitialized = -1;
	private int memoizedSerializedSize = -1;

	static {
		defaultInstance = new PushRequest();
	}

	int bitField;
	public static final int BASEREQUEST_FIELD_NUMBER = 1;
	BaseRequest baseRequest;
	public static final int DATA_FIELD_NUMBER = 2;
	ByteString data;

	PushRequest(GeneratedMessage.Builder<?> builder) {
		super(builder);
		this.unknownFields = builder.getUnknownFields();
	}

	private PushRequest() {
		this.unknownFields = UnknownFieldSet.getDefaultInstance();
		this.baseRequest = BaseRequest.getDefaultInstance();
		this.data = ByteString.EMPTY;
	}

	public static PushRequest getDefaultInstance() {
		return defaultInstance;
	}

	@Override
	public PushRequest getDefaultInstanceForType() {
		return defaultInstance;
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.pushRequestFieldAccessorTable.ensureFieldAccessorsInitialized(PushRequest.class, PushRequestBuilder.class);
	}

	public boolean hasBaseRequest() {
		return (this.bitField & 1) == 1;
	}

	public BaseRequest getBaseRequest() {
		return this.baseRequest;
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
			// Only the presence of the base request is tested, not its contents; bitField 3 gives
			// 1, and bitField 1 or 2 gives 0.
			this.memoizedIsInitialized = (byte) (hasBaseRequest() && hasData() ? 1 : 0);
		}
		return this.memoizedIsInitialized == 1;
	}

	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		// Ensures the size is memoized before any bytes are written.
		getSerializedSize();
		if ((this.bitField & 1) == 1) {
			output.writeMessage(1, this.baseRequest);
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
			// The nested request adds its tag byte, a length prefix and its own size; a base
			// request that serializes to 0 bytes adds 2.
			size += CodedOutputStream.computeMessageSize(1, this.baseRequest);
		}
		if ((this.bitField & 2) == 2) {
			size += CodedOutputStream.computeBytesSize(2, this.data);
		}
		size += getUnknownFields().getSerializedSize();
		// The cached size is never recomputed, so the fields must not change once it is stored.
		this.memoizedSerializedSize = size;
		return size;
	}

	public static PushRequestBuilder newBuilder() {
		return PushRequestBuilder.create();
	}

	@Override
	public PushRequestBuilder newBuilderForType() {
		return newBuilder();
	}

	@Override
	public PushRequestBuilder toBuilder() {
		// toBuilder merges this push into a fresh builder, so edits to the builder leave this
		// message unchanged.
		return newBuilder().mergeFrom(this);
	}

	@Override
	protected PushRequestBuilder newBuilderForType(BuilderParent parent) {
		return new PushRequestBuilder(BaseRequest.parentOf(parent));
	}
}
