/*
 * Holds a result code, with a bit for its presence, plus any unknown fields, and moves them to and
 * from protobuf wire form. The parsing constructor fills the code and its bit, writeTo and
 * getSerializedSize emit field 1 only when the bit is set, and isInitialized reports whether it
 * is. Builders set the package-private bitField and code directly in buildPartial, and toBuilder
 * copies a response back through mergeFrom.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

/**
 * The base response that the phone's replies carry in field 1: a result code (field 1, int32,
 * required). Bit 1 of bitField records whether the code is present.
 */
public final class BaseResponse extends GeneratedMessage {

	private static final BaseResponse defaultInstance;
	private final UnknownFieldSet unknownFields;
	/**
	 * Cache for isInitialized: -1 means not yet computed, then 1 or 0.
	 */
	private byte memoizedIsInitialized = -1;
	/**
	 * Cache for getSerializedSize; -1 means not yet computed.
	 */
	private int memoizedSerializedSize = -1;

	public static final Parser<BaseResponse> PARSER = new AbstractParser<BaseResponse>() {
		@Override
		public BaseResponse parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return new BaseResponse(input, extensionRegistry);
		}
	};

	static {
		defaultInstance = new BaseResponse();
	}

	/**
	 * Package-private so that BaseResponseBuilder.buildPartial can set it after construction.
	 */
	int bitField;
	public static final int CODE_FIELD_NUMBER = 1;
	int code;

	BaseResponse(GeneratedMessage.Builder<?> builder) {
		super(builder);
		this.unknownFields = builder.getUnknownFields();
	}

	private BaseResponse() {
		this.unknownFields = UnknownFieldSet.getDefaultInstance();
	}

	/** Parsing constructor: tag 8 is field 1 as a varint, tag 0 ends the input. */
	private BaseResponse(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
		try {
			boolean done = false;
			while (!done) {
				int tag = input.readTag();
				// Tag 8 is (1 << 3) | 0, that is field 1 with wire type 0 (varint). If field 1
				// appears again it overwrites the earlier code, so the last one wins.
				if (tag == 8) {
					this.bitField |= 1;
					this.code = input.readInt32();
				} else if (tag == 0 || !parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
					done = true;
				}
			}
		} catch (InvalidProtocolBufferException e) {
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
		} finally {
			// The finally block stores whatever fields were read, so the unfinished message
			// attached to the exception still carries them.
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}

	public static BaseResponse getDefaultInstance() {
		return defaultInstance;
	}

	@Override
	public BaseResponse getDefaultInstanceForType() {
		return defaultInstance;
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	@Override
	public Parser<BaseResponse> getParserForType() {
		return PARSER;
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.baseResponseFieldAccessorTable.ensureFieldAccessorsInitialized(BaseResponse.class, BaseResponseBuilder.class);
	}

	public boolean hasCode() {
		return (this.bitField & 1) == 1;
	}

	public int getCode() {
		return this.code;
	}

	@Override
	public final boolean isInitialized() {
		if (this.memoizedIsInitialized == -1) {
			this.memoizedIsInitialized = (byte) (hasCode() ? 1 : 0);
		}
		return this.memoizedIsInitialized == 1;
	}

	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		// Fills the size cache before any bytes are written.
		getSerializedSize();
		if ((this.bitField & 1) == 1) {
			output.writeInt32(1, this.code);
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
			// Example: code 5 takes 2 bytes, one tag byte and one varint byte. A negative code is
			// sign-extended to a 10-byte varint, so it takes 11 bytes.
			size += CodedOutputStream.computeInt32Size(1, this.code);
		}
		size += getUnknownFields().getSerializedSize();
		this.memoizedSerializedSize = size;
		return size;
	}

	public static BaseResponseBuilder newBuilder() {
		return BaseResponseBuilder.create();
	}

	@Override
	public BaseResponseBuilder newBuilderForType() {
		return newBuilder();
	}

	@Override
	public BaseResponseBuilder toBuilder() {
		return newBuilder().mergeFrom(this);
	}

	@Override
	protected BaseResponseBuilder newBuilderForType(BuilderParent parent) {
		// The parent is wrapped by BaseRequest.parentOf because the builder's constructor takes a
		// BaseRequest.Parent.
		return new BaseResponseBuilder(BaseRequest.parentOf(parent));
	}
}
