/*
 * Holds a built time-sync message: its builder writes bitField and five field values straight into
 * it, and the message reads, checks and serializes them. Each field has its own bit in bitField,
 * tested alike by the has methods, isInitialized and the writer. An optional time or time zone
 * whose bit is clear is therefore left off the wire. Required-field status and serialized size are
 * each computed once and memoized.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * The phone's answer to a device's init request (command 20003), which sets the device's clock:
 * base response (field 1), type (2) and version (3), all required; time in seconds since the
 * epoch (15) and time zone in hours (16), optional. Bits 1, 2, 4, 8 and 16 of bitField record
 * which are present.
 */
public final class TimeSyncRequest extends GeneratedMessage {

	private static final TimeSyncRequest defaultInstance;
	private final UnknownFieldSet unknownFields;
	private byte memoizedIsInitialized = -1;
	private int memoizedSerializedSize = -1;

	static {
		defaultInstance = new TimeSyncRequest();
	}

	int bitField;
	public static final int BASERESPONSE_FIELD_NUMBER = 1;
	BaseResponse baseResponse;
	public static final int TYPE_FIELD_NUMBER = 2;
	/**
	 * Type and version travel as uint32 but are held in a Java int; a value above 2147483647 reads
	 * back negative here but is written as its unsigned bit pattern.
	 */
	int type;
	public static final int VERSION_FIELD_NUMBER = 3;
	int version;
	public static final int TIME_FIELD_NUMBER = 15;
	int time;
	public static final int TIMEZONE_FIELD_NUMBER = 16;
	int timeZone;

	TimeSyncRequest(GeneratedMessage.Builder<?> builder) {
		super(builder);
		this.unknownFields = builder.getUnknownFields();
	}

	/**
	 * The ints default to 0 here; only the base response needs an explicit default instance.
	 */
	private TimeSyncRequest() {
		this.unknownFields = UnknownFieldSet.getDefaultInstance();
		this.baseResponse = BaseResponse.getDefaultInstance();
	}

	public static TimeSyncRequest getDefaultInstance() {
		return defaultInstance;
	}

	@Override
	public TimeSyncRequest getDefaultInstanceForType() {
		return defaultInstance;
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.timeSyncRequestFieldAccessorTable.ensureFieldAccessorsInitialized(TimeSyncRequest.class, TimeSyncRequestBuilder.class);
	}

	public boolean hasBaseResponse() {
		return (this.bitField & 1) == 1;
	}

	public BaseResponse getBaseResponse() {
		return this.baseResponse;
	}

	public boolean hasType() {
		return (this.bitField & 2) == 2;
	}

	public int getType() {
		return this.type;
	}

	public boolean hasVersion() {
		return (this.bitField & 4) == 4;
	}

	public int getVersion() {
		return this.version;
	}

	public boolean hasTime() {
		return (this.bitField & 8) == 8;
	}

	public int getTime() {
		return this.time;
	}

	public boolean hasTimeZone() {
		return (this.bitField & 16) == 16;
	}

	public int getTimeZone() {
		return this.timeZone;
	}

	@Override
	public final boolean isInitialized() {
		if (this.memoizedIsInitialized == -1) {
			// Time and time zone do not count; bitField 7 (base response, type, version) with a
			// complete base response gives true, and bitField 11 (version missing) gives false.
			boolean complete = hasBaseResponse() && hasType() && hasVersion() && getBaseResponse().isInitialized();
			this.memoizedIsInitialized = (byte) (complete ? 1 : 0);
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
			output.writeUInt32(2, this.type);
		}
		if ((this.bitField & 4) == 4) {
			output.writeUInt32(3, this.version);
		}
		if ((this.bitField & 8) == 8) {
			output.writeInt32(15, this.time);
		}
		if ((this.bitField & 16) == 16) {
			output.writeInt32(16, this.timeZone);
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
			// A type of 1 adds 2 bytes, one for the tag and one for the value.
			size += CodedOutputStream.computeUInt32Size(2, this.type);
		}
		if ((this.bitField & 4) == 4) {
			size += CodedOutputStream.computeUInt32Size(3, this.version);
		}
		if ((this.bitField & 8) == 8) {
			// Field 15 still has a one-byte tag, so a time needs 1 byte plus its varint length,
			// which is up to 5 bytes for a positive int.
			size += CodedOutputStream.computeInt32Size(15, this.time);
		}
		if ((this.bitField & 16) == 16) {
			// Field 16 needs a two-byte tag; a negative time zone such as -5 is sign-extended as
			// int32 and takes 10 value bytes, so 12 bytes in all.
			size += CodedOutputStream.computeInt32Size(16, this.timeZone);
		}
		size += getUnknownFields().getSerializedSize();
		this.memoizedSerializedSize = size;
		return size;
	}

	public static TimeSyncRequestBuilder newBuilder() {
		return TimeSyncRequestBuilder.create();
	}

	@Override
	public TimeSyncRequestBuilder newBuilderForType() {
		return newBuilder();
	}

	@Override
	public TimeSyncRequestBuilder toBuilder() {
		return newBuilder().mergeFrom(this);
	}

	@Override
	protected TimeSyncRequestBuilder newBuilderForType(BuilderParent parent) {
		return new TimeSyncRequestBuilder(BaseRequest.parentOf(parent));
	}
}
