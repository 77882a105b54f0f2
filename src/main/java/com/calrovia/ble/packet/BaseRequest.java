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
 * The base request that a request message carries in field 1. It has no fields of its own: what
 * is read is kept among the unknown fields and written back out.
 */
public final class BaseRequest extends GeneratedMessage {

	/**
	 * The parent that a builder made by newBuilderForType(parent) tells of its changes.
	 * GeneratedMessage.BuilderParent is protected, so the builders, which are not nested in a
	 * message class, take this one.
	 */
	public interface Parent extends GeneratedMessage.BuilderParent {
	}

	static Parent parentOf(BuilderParent parent) {
		return parent::markDirty;
	}

	private static final BaseRequest defaultInstance;
	private final UnknownFieldSet unknownFields;
	private int memoizedSerializedSize = -1;

	public static final Parser<BaseRequest> PARSER = new AbstractParser<BaseRequest>() {
		@Override
		public BaseRequest parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
				throws InvalidProtocolBufferException {
			return new BaseRequest(input, extensionRegistry);
		}
	};

	static {
		defaultInstance = new BaseRequest();
	}

	BaseRequest(GeneratedMessage.Builder<?> builder) {
		super(builder);
		this.unknownFields = builder.getUnknownFields();
	}

	private BaseRequest() {
		this.unknownFields = UnknownFieldSet.getDefaultInstance();
	}

	/** Parsing constructor: every tag is unknown here, and tag 0 ends the input. */
	private BaseRequest(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
			throws InvalidProtocolBufferException {
		UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
		try {
			boolean done = false;
			while (!done) {
				int tag = input.readTag();
				if (tag == 0 || !parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
					done = true;
				}
			}
		} catch (InvalidProtocolBufferException e) {
			throw e.setUnfinishedMessage(this);
		} catch (IOException e) {
			throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
		} finally {
			this.unknownFields = unknownFields.build();
			makeExtensionsImmutable();
		}
	}

	public static BaseRequest getDefaultInstance() {
		return defaultInstance;
	}

	@Override
	public BaseRequest getDefaultInstanceForType() {
		return defaultInstance;
	}

	@Override
	public final UnknownFieldSet getUnknownFields() {
		return this.unknownFields;
	}

	@Override
	public Parser<BaseRequest> getParserForType() {
		return PARSER;
	}

	@Override
	protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
		return PacketProtos.baseRequestFieldAccessorTable.ensureFieldAccessorsInitialized(BaseRequest.class, BaseRequestBuilder.class);
	}

	@Override
	public void writeTo(CodedOutputStream output) throws IOException {
		getSerializedSize();
		getUnknownFields().writeTo(output);
	}

	@Override
	public int getSerializedSize() {
		int size = this.memoizedSerializedSize;
		if (size == -1) {
			size = getUnknownFields().getSerializedSize();
			this.memoizedSerializedSize = size;
		}
		return size;
	}

	public static BaseRequestBuilder newBuilder() {
		return BaseRequestBuilder.create();
	}

	@Override
	public BaseRequestBuilder newBuilderForType() {
		return newBuilder();
	}

	@Override
	public BaseRequestBuilder toBuilder() {
		return newBuilder().mergeFrom(this);
	}

	@Override
	protected BaseRequestBuilder newBuilderForType(BuilderParent parent) {
		return new BaseRequestBuilder(parentOf(parent));
	}
}
