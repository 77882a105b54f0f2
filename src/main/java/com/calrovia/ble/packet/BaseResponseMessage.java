/*
 * Represents a protobuf message made of a nested base response (field 1) and a byte string (field
 * 2), either parsed from wire bytes or built through a builder, and writes it back out. A static
 * default instance has no presence bits set. Parsing starts from the initFields defaults, sets a
 * bit in bitField as each known field arrives, and stores every other tag as an unknown field.
 * isInitialized and getSerializedSize cache their results in fields that start at -1, and writeTo
 * calls getSerializedSize before writing. newBuilder and toBuilder produce builders, merging a
 * prototype into a fresh builder when one is given.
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

/**
 * Message with a base response (field 1) and optional data (field 2). There is no field 3, so tag
 * 24 falls to the default branch. It is kept among the unknown fields and written back out on
 * serialisation.
 */
public final class BaseResponseMessage  extends GeneratedMessage implements
        BaseResponseOrBuilder {
    /**
     * Used by builders. Unknown fields come from the builder, and both caches start at -1, so the
     * first isInitialized or getSerializedSize call computes them.
     */
    BaseResponseMessage(GeneratedMessage.Builder<?> builder) {
        super(builder);
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = builder.getUnknownFields();
    }

    /**
     * Used only for the default instance. The flag is ignored, and field values stay unset until
     * the static block calls initFields.
     */
    private BaseResponseMessage(boolean noInit) {
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = UnknownFieldSet.getDefaultInstance();
    }

    public static BaseResponseMessage getDefaultInstance() {
        return defaultInstance;
    }

    public BaseResponseMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    /**
     * Assigned exactly once per constructor: the builder's set, the empty default set, or, when
     * parsing, whatever the finally block builds.
     */
    private final UnknownFieldSet unknownFields;

    @Override
    public final UnknownFieldSet getUnknownFields() {
        return this.unknownFields;
    }

    /**
     * Parsing constructor with the same wire-tag rules: 10 is field 1, 18 is field 2, and 0 ends
     * the input.
     */
    BaseResponseMessage(CodedInputStream input, ExtensionRegistryLite extensionRegistry)
            throws InvalidProtocolBufferException {
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        // Defaults come first, so a parsed message without field 2 still returns ByteString.EMPTY
        // from getData rather than null.
        initFields();
        int mutable_bitField0_ = 0;
        UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        done = true;
                        break;

                    // Any tag other than 0, 10 or 18, including 24, lands here and is stored with
                    // its field number, so writeTo sends it back out.
                    default: {
                        if (!parseUnknownField(input, unknownFields, extensionRegistry,
                                tag)) {
                            done = true;
                        }
                        break;
                    }
                    case 10: {
                        BaseResponseBuilder subBuilder = null;
                        // A repeated field 1 is merged into the earlier value rather than
                        // replacing it.
                        if (((bitField & 0x00000001) == 0x00000001)) {
                            subBuilder = baseResponse.toBuilder();
                        }
                        baseResponse = (BaseResponse) input.readMessage(BaseResponse.PARSER,extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(baseResponse);
                            baseResponse = subBuilder.buildPartial();
                        }
                        bitField |= 0x00000001;
                        break;
                    }
                    // A repeated field 2 replaces the earlier bytes; unlike field 1, there is no
                    // merge.
                    case 18: {
                        bitField |= 0x00000002;
                        data = input.readBytes();
                        break;
                    }
                }
            }
        } catch (InvalidProtocolBufferException e) {
            // The partly filled message is attached, so a caller can inspect what was read before
            // the error.
            throw e.setUnfinishedMessage(this);
        } catch (java.io.IOException e) {
            // Other I/O failures are rewrapped as the protobuf exception type, so callers only
            // have to handle one kind.
            throw new InvalidProtocolBufferException(e.getMessage()).setUnfinishedMessage(this);
        } finally {
            // Runs on failure too, so the exception's partial message carries what was read so
            // far.
            this.unknownFields = unknownFields.build();
            makeExtensionsImmutable();
        }
    }

    

    @Override
    protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
    	return PacketProtos.baseResponseMessageFieldAccessorTable.ensureFieldAccessorsInitialized(BaseResponseMessage.class,BaseResponseMessageBuilder.class);
    }
    private static final BaseResponseMessage defaultInstance;

    @Override
    public Parser<BaseResponseMessage> getParserForType() {
        return PARSER;
    }

    public static Parser<BaseResponseMessage> PARSER = new BaseResponseParser();

    static {
        // PARSER is already assigned when this block runs. On the default instance hasBaseResponse
        // and hasData return false, while the getters return the initFields defaults.
        defaultInstance = new BaseResponseMessage(true);
        defaultInstance.initFields();
    }
    
    /**
     * Bit 0x1 marks field 1 as present and bit 0x2 marks field 2. Parsing sets them; the has
     * methods, writeTo and getSerializedSize read them.
     */
    int bitField;
    public static final int BASERESPONSE_FIELD_NUMBER = 1;
    BaseResponse baseResponse;

    public boolean hasBaseResponse() {
        return ((bitField & 0x00000001) == 0x00000001);
    }

    public BaseResponse getBaseResponse() {
        return baseResponse;
    }

    // optional bytes data = 2;
    public static final int DATA_FIELD_NUMBER = 2;
    ByteString data;

    public boolean hasData() {
        return ((bitField & 0x00000002) == 0x00000002);
    }

    public ByteString getData() {
        return data;
    }

    private void initFields() {
        baseResponse = BaseResponse.getDefaultInstance();
        data = ByteString.EMPTY;
    }

    private byte memoizedIsInitialized = -1;

    /**
     * Besides presence of field 1, the nested base response must itself report initialised. Data
     * is optional. The result is cached: -1 unchecked, 0 false, 1 true.
     */
    @Override
    public final boolean isInitialized() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1)
            return isInitialized == 1;

        if (!hasBaseResponse()) {
            memoizedIsInitialized = 0;
            return false;
        }
        // A base response that is present but reports itself uninitialised makes the whole message
        // uninitialised, and that 0 stays cached.
        if (!getBaseResponse().isInitialized()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws java.io.IOException {
        // Computes and caches the size before writing.
        getSerializedSize();
        // Fields go out in field-number order and only when their bit is set, so a default
        // instance writes only its unknown fields.
        if (((bitField & 0x00000001) == 0x00000001)) {
            output.writeMessage(1, baseResponse);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            output.writeBytes(2, data);
        }
        getUnknownFields().writeTo(output);
    }

    /**
     * Stays -1 until getSerializedSize first runs; after that every call returns this cached
     * value.
     */
    private int memoizedSerializedSize = -1;

    @Override
    public int getSerializedSize() {
        // -1 marks the size as not yet computed. The cache assumes fields don't change after
        // construction.
        int size = memoizedSerializedSize;
        if (size != -1)
            return size;

        size = 0;
        if (((bitField & 0x00000001) == 0x00000001)) {
            // The size covers the tag, the length prefix and the nested bytes. For example, a
            // 2-byte nested message adds 1 + 1 + 2 = 4.
            size += CodedOutputStream.computeMessageSize(1, baseResponse);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            // Likewise, 5 data bytes add one tag byte, one length byte and the 5 bytes, 7 in all.
            size += CodedOutputStream.computeBytesSize(2, data);
        }
        size += getUnknownFields().getSerializedSize();
        memoizedSerializedSize = size;
        return size;
    }

    

    

    public static BaseResponseMessageBuilder newBuilder() {
        return BaseResponseMessageBuilder.create();
    }

    public BaseResponseMessageBuilder newBuilderForType() {
        return newBuilder();
    }

    public static BaseResponseMessageBuilder newBuilder(BaseResponseMessage prototype) {
        // Starts from a fresh builder and merges the prototype into it; toBuilder relies on this
        // to copy the current message.
        return newBuilder().mergeFrom(prototype);
    }

    public BaseResponseMessageBuilder toBuilder() {
        return newBuilder(this);
    }

    protected BaseResponseMessageBuilder newBuilderForType(
            GeneratedMessage.BuilderParent parent) {
        BaseResponseMessageBuilder builder = new BaseResponseMessageBuilder(
                BaseRequest.parentOf(parent));
        return builder;
    }

    

    


}
