/*
 * Immutable protobuf message holding a nested BaseRequest (field 1), a byte payload (field 2) and
 * an unsigned 32-bit type (field 3), with a bit mask recording which fields were present on the
 * wire. Parsing goes through PARSER into the stream constructor, which fills the fields tag by tag
 * and keeps unrecognised fields so they can be written out again. The size and the required-field
 * check are computed once and memoised, and writeTo relies on the cached size before it emits the
 * fields in field-number order. Builders come from newBuilder or toBuilder rather than from a
 * constructor.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;

public final class BaseRequestMessage extends GeneratedMessage implements BaseRequestOrBuilder {
	
	/**
	 * Shared empty instance, created through the no-init constructor and then given field defaults
	 * in the static block, so getters on it return a default BaseRequest, empty data and type 0.
	 */
	private static final BaseRequestMessage defaultInstance;
	private final UnknownFieldSet unknownFields;
	/**
	 * Minus one means not yet computed; 0 and 1 cache the false and true results of isInitialized.
	 */
	private byte memoizedIsInitialized;
	/**
	 * Minus one means not yet computed; otherwise it holds the byte count from getSerializedSize,
	 * which stays valid because the fields are not changed after construction.
	 */
	private int memoizedSerializedSize;
	
	public static Parser<BaseRequestMessage> PARSER = new BaseRequestParser();

	static {
		defaultInstance = new BaseRequestMessage(true);
		defaultInstance.initFields();
	}
	
	BaseRequestMessage(GeneratedMessage.Builder<?> builder) {
        super(builder);
        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = builder.getUnknownFields();
    }
    private BaseRequestMessage(boolean noInit) {
        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    public static BaseRequestMessage getDefaultInstance() {
        return defaultInstance;
    }

    public BaseRequestMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }
    /**
     * initFields runs first, so a field absent from the input keeps its default value instead of
     * null.
     */
    BaseRequestMessage(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        initFields();
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                // readTag returns 0 at the end of input, which ends the loop.
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;
                    default:
                        // parseUnknownField stores unrecognised fields in the local builder; a
                        // false return also stops reading.
                        if (!parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                            break;
                        }
                        break;
                    // Tag 10 is field 1 with the length-delimited wire type; if field 1 appeared
                    // earlier, the new copy is merged into the old one, so repeated occurrences
                    // combine instead of the last one winning.
                    case 10:
                    	BaseRequestBuilder subBuilder = null;
                        if ((this.bitField & 1) == 1) {
                            subBuilder = this.baseRequest.toBuilder();
                        }
                        this.baseRequest = (BaseRequest)input.readMessage(BaseRequest.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(this.baseRequest);
                            this.baseRequest = subBuilder.buildPartial();
                        }
                        this.bitField |= 1;
                        break;
                    // Tag 18 is field 2, length-delimited; a later occurrence replaces the earlier
                    // bytes.
                    case 18:
                        this.bitField |= 2;
                        this.data = input.readBytes();
                        break;
                    // Tag 24 is field 3 with the varint wire type.
                    case 24:
                        this.bitField |= 4;
                        this.type = input.readUInt32();
                        break;
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached so callers can inspect what was read before
            // the failure.
            throw e.setUnfinishedMessage(this);
        } catch (IOException e2) {
            throw new InvalidProtocolBufferException(e2.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs on success and failure alike, so the unknown fields gathered so far are frozen
            // into the message in both cases.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }
    

    public static BaseRequestMessageBuilder newBuilder() {
        return BaseRequestMessageBuilder.create();
    }

    public BaseRequestMessageBuilder newBuilderForType() {
        return newBuilder();
    }

    public static BaseRequestMessageBuilder newBuilder(BaseRequestMessage prototype) {
        return newBuilder().mergeFrom(prototype);
    }

    public BaseRequestMessageBuilder toBuilder() {
        return newBuilder(this);
    }

    protected BaseRequestMessageBuilder newBuilderForType(GeneratedMessage.BuilderParent parent) {
        return new BaseRequestMessageBuilder(BaseRequest.parentOf(parent));
    }

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    	return PacketProtos.baseRequestMessageFieldAccessorTable.ensureFieldAccessorsInitialized(BaseRequestMessage.class, BaseRequestMessageBuilder.class);
    }
    
    
    @Override
    public Parser<BaseRequestMessage> getParserForType() {
        return PARSER;
    }
    /**
     * Presence bits: 1 for baseRequest, 2 for data, 4 for type; after parsing, a getter whose bit
     * is clear returns the default from initFields.
     */
    int bitField;
    public static final int BASEREQUEST_FIELD_NUMBER = 1;
    BaseRequest baseRequest;
    public static final int DATA_FIELD_NUMBER = 2;
    ByteString data;
    public static final int TYPE_FIELD_NUMBER = 3;
    int type;

    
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

    public boolean hasType() {
        return (this.bitField & 4) == 4;
    }

    public int getType() {
        return this.type;
    }
    private void initFields() {
        this.baseRequest = BaseRequest.getDefaultInstance();
        this.data = ByteString.EMPTY;
        this.type = 0;
    }
    @Override
    public final boolean isInitialized() {
        // After the first call the cached answer is returned without rechecking.
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized != -1) {
            return isInitialized == 1;
        }
        // baseRequest and data are required and type is optional; for example, a message with only
        // fields 1 and 3 reports false.
        if (!hasBaseRequest()) {
            this.memoizedIsInitialized = 0;
            return false;
        } else if (!hasData()) {
            this.memoizedIsInitialized = 0;
            return false;
        } else {
            this.memoizedIsInitialized = 1;
            return true;
        }
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // Fills the memoised size first, following the usual generated-code pattern in which
        // nested sizes must be known before writeMessage emits a length prefix.
        getSerializedSize();
        if ((this.bitField & 1) == 1) {
            output.writeMessage(1, this.baseRequest);
        }
        if ((this.bitField & 2) == 2) {
            output.writeBytes(2, this.data);
        }
        if ((this.bitField & 4) == 4) {
            output.writeUInt32(3, this.type);
        }
        // Unknown fields kept from parsing are written after the known ones, so a parse-then-write
        // round trip preserves them.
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
            // Each present field adds its tag and its encoded value; for example, 5 bytes of data
            // add 1 tag byte, 1 length byte and 5 payload bytes, 7 in all.
            size = 0 + CodedOutputStream.computeMessageSize(1, this.baseRequest);
        }
        if ((this.bitField & 2) == 2) {
            size += CodedOutputStream.computeBytesSize(2, this.data);
        }
        if ((this.bitField & 4) == 4) {
            size += CodedOutputStream.computeUInt32Size(3, this.type);
        }
        // Unknown fields count toward the size so that it matches what writeTo emits.
        size += getUnknownFields().getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }
    /**
     * Delegates to PARSER; malformed bytes raise InvalidProtocolBufferException.
     */
    public static BaseRequestMessage parseFrom(byte[] data) throws InvalidProtocolBufferException {
        return (BaseRequestMessage) PARSER.parseFrom(data);
    }
}
