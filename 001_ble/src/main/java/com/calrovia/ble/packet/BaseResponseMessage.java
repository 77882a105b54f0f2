package com.calrovia.ble.packet;

import com.a.a.eb;
import com.a.a.ef;
import com.a.a.eh;
import com.a.a.ej;
import com.a.a.ep;
import com.a.a.fb;
import com.a.a.fm;
import com.a.a.fn;
import com.a.a.fp;
import com.a.a.fy;
import com.a.a.hf;
import com.a.a.hh;
import com.a.a.i;
import com.a.a.m;
import com.a.a.o;

/**
 * Message with a base response (field 1) and optional data (field 2). There is no field 3, so tag
 * 24 falls to the default branch. It is kept among the unknown fields and written back out on
 * serialisation.
 */
public final class BaseResponseMessage  extends ef implements
        BaseResponseOrBuilder {
    private BaseResponseMessage(eh builder) {
        super(builder);
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = builder.h();
    }

    private BaseResponseMessage(boolean noInit) {
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = hf.e();
    }

    public static BaseResponseMessage getDefaultInstance() {
        return defaultInstance;
    }

    public BaseResponseMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    private final hf unknownFields;

    @Override
    public final hf h() {
        return this.unknownFields;
    }

    /**
     * Parsing constructor with the same wire-tag rules: 10 is field 1, 18 is field 2, and 0 ends
     * the input.
     */
    private BaseResponseMessage(m input, eb extensionRegistry)
            throws fb {
        this.memoizedIsInitialized = (byte) -1;
        this.memoizedSerializedSize = -1;
        initFields();
        int mutable_bitField0_ = 0;
        hh unknownFields = hf.c();
        try {
            boolean done = false;
            while (!done) {
                int tag = input.a();
                switch (tag) {
                    case 0:
                        done = true;
                        break;

                    default: {
                        if (!a(input, unknownFields, extensionRegistry,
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
                        baseResponse = (BaseResponse) input.a(BaseResponse.PARSER,extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(baseResponse);
                            baseResponse = subBuilder.buildPartial();
                        }
                        bitField |= 0x00000001;
                        break;
                    }
                    case 18: {
                        bitField |= 0x00000002;
                        data = input.m();
                        break;
                    }
                }
            }
        } catch (fb e) {
            throw e.a(this);
        } catch (java.io.IOException e) {
            throw new fb(e.getMessage()).a(this);
        } finally {
            // Runs on failure too, so the exception's partial message carries what was read so
            // far.
            this.unknownFields = unknownFields.b();
            O();
        }
    }

    

    @Override
    protected ep a_() {
    	return PacketProtos.baseResponseMessageFieldAccessorTable.a(BaseResponseMessage.class,BaseResponseMessageBuilder.class);
    }
    private static final BaseResponseMessage defaultInstance;

    @Override
    public fy j() {
        return PARSER;
    }

    public static fy PARSER = new BaseResponseParser();

    static {
        defaultInstance = new BaseResponseMessage(true);
        defaultInstance.initFields();
    }
    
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
    i data;

    public boolean hasData() {
        return ((bitField & 0x00000002) == 0x00000002);
    }

    public i getData() {
        return data;
    }

    private void initFields() {
        baseResponse = BaseResponse.getDefaultInstance();
        data = i.EMPTY;
    }

    private byte memoizedIsInitialized = -1;

    /**
     * Besides presence of field 1, the nested base response must itself report initialised. Data
     * is optional. The result is cached: -1 unchecked, 0 false, 1 true.
     */
    @Override
    public final boolean a() {
        byte isInitialized = memoizedIsInitialized;
        if (isInitialized != -1)
            return isInitialized == 1;

        if (!hasBaseResponse()) {
            memoizedIsInitialized = 0;
            return false;
        }
        if (!getBaseResponse().a()) {
            memoizedIsInitialized = 0;
            return false;
        }
        memoizedIsInitialized = 1;
        return true;
    }

    @Override
    public void a(o output) throws java.io.IOException {
        // Computes and caches the size before writing.
        b();
        if (((bitField & 0x00000001) == 0x00000001)) {
            output.b(1, baseResponse);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            output.a(2, data);
        }
        h().a(output);
    }

    private int memoizedSerializedSize = -1;

    @Override
    public int b() {
        // -1 marks the size as not yet computed. The cache assumes fields don't change after
        // construction.
        int size = memoizedSerializedSize;
        if (size != -1)
            return size;

        size = 0;
        if (((bitField & 0x00000001) == 0x00000001)) {
            size += o.e(1, baseResponse);
        }
        if (((bitField & 0x00000002) == 0x00000002)) {
            size += o.c(2, data);
        }
        size += h().b();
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
        return newBuilder().mergeFrom(prototype);
    }

    public BaseResponseMessageBuilder toBuilder() {
        return newBuilder(this);
    }

    protected BaseResponseMessageBuilder newBuilderForType(
            ej parent) {
        BaseResponseMessageBuilder builder = new BaseResponseMessageBuilder(
                parent);
        return builder;
    }

    

    

    @Override
    public fn y() {
        return newBuilderForType();
    }

    @Override
    public fp z() {
        return toBuilder();
    }

    @Override
    protected fn b(ej parent) {
        return newBuilderForType(parent);
    }

    @Override
    public fm A() {
        return getDefaultInstanceForType();
    }

}
