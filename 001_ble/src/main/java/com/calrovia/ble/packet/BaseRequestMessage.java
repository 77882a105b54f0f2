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

import java.io.IOException;

/**
 * Message with three fields: base request (1), data (2) and type (3). Bits 1, 2 and 4 of bitField
 * record which ones are present. When a bit is clear, the getter returns the default set in
 * initFields.
 */
public final class BaseRequestMessage extends ef implements BaseRequestOrBuilder {
	
	private static final BaseRequestMessage defaultInstance;
	private final hf unknownFields;
	private byte memoizedIsInitialized;
	private int memoizedSerializedSize;
	
	public static fy PARSER = new BaseRequestParser();

	static {
		// Built with the no-init constructor and then given field defaults. All presence bits stay
		// clear, so every has* call on the default instance returns false.
		defaultInstance = new BaseRequestMessage(true);
		defaultInstance.initFields();
	}
	
	private BaseRequestMessage(eh builder) {
        super(builder);
        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = builder.h();
    }
    private BaseRequestMessage(boolean noInit) {
        this.memoizedIsInitialized = -1;
        this.memoizedSerializedSize = -1;
        this.unknownFields = hf.e();
    }

    public static BaseRequestMessage getDefaultInstance() {
        return defaultInstance;
    }

    public BaseRequestMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    @Override
    public final hf h() {
        return this.unknownFields;
    }
    /**
     * Parsing constructor. Tags follow the protobuf wire format: field number shifted left by 3,
     * or'd with the wire type. So 10 is field 1 length-delimited, 18 is field 2 length-delimited
     * and 24 is field 3 varint. Tag 0 ends the input.
     */
    private BaseRequestMessage(m input, eb extensionRegistry) throws fb {
        this.memoizedIsInitialized = -1;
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
                    default:
                        // Unrecognised tags are kept in the unknown-field set. A false return
                        // stops reading.
                        if (!a(input, unknownFields, extensionRegistry, tag)) {
                            done = true;
                            break;
                        }
                        break;
                    case 10:
                    	BaseRequestBuilder subBuilder = null;
                        // A repeated field 1 is merged into the value read earlier rather than
                        // replacing it.
                        if ((this.bitField & 1) == 1) {
                            subBuilder = this.baseRequest.toBuilder();
                        }
                        this.baseRequest = (BaseRequest)input.a(BaseRequest.PARSER, extensionRegistry);
                        if (subBuilder != null) {
                            subBuilder.mergeFrom(this.baseRequest);
                            this.baseRequest = subBuilder.buildPartial();
                        }
                        this.bitField |= 1;
                        break;
                    case 18:
                        this.bitField |= 2;
                        this.data = input.m();
                        break;
                    case 24:
                        this.bitField |= 4;
                        this.type = input.n();
                        break;
                }
            }
        } catch (fb e) {
            throw e.a(this);
        } catch (IOException e2) {
            throw new fb(e2.getMessage()).a(this);
        } finally {
            // Runs on failure too, so the partial message attached to the thrown exception carries
            // the fields and unknown fields read so far.
            this.unknownFields = unknownFields.b();
            O();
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

    protected BaseRequestMessageBuilder newBuilderForType(ej parent) {
        return new BaseRequestMessageBuilder(parent);
    }

    @Override
    protected ep a_() {
    	return PacketProtos.baseRequestMessageFieldAccessorTable.a(BaseRequestMessage.class, BaseRequestMessageBuilder.class);
    }
    
    
    @Override
    public fy j() {
        return PARSER;
    }
    int bitField;
    public static final int BASEREQUEST_FIELD_NUMBER = 1;
    BaseRequest baseRequest;
    public static final int DATA_FIELD_NUMBER = 2;
    i data;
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

    public i getData() {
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
        this.data = i.EMPTY;
        this.type = 0;
    }
    @Override
    public final boolean a() {
        byte isInitialized = this.memoizedIsInitialized;
        if (isInitialized != -1) {
            return isInitialized == 1;
        }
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
    public void a(o output) throws IOException {
        // Computes and caches the size before anything is written.
        b();
        // Only present fields are written, in field-number order. Unknown fields follow, so they
        // survive a parse and write round trip.
        if ((this.bitField & 1) == 1) {
            output.b(1, this.baseRequest);
        }
        if ((this.bitField & 2) == 2) {
            output.a(2, this.data);
        }
        if ((this.bitField & 4) == 4) {
            output.c(3, this.type);
        }
        h().a(output);
    }
    @Override
    public int b() {
        // -1 marks the size as not yet computed. The cached value assumes fields don't change
        // after construction.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        if ((this.bitField & 1) == 1) {
            size = 0 + o.e(1, this.baseRequest);
        }
        if ((this.bitField & 2) == 2) {
            size += o.c(2, this.data);
        }
        if ((this.bitField & 4) == 4) {
            size += o.g(3, this.type);
        }
        size += h().b();
        this.memoizedSerializedSize = size;
        return size;
    }
    public static BaseRequestMessage parseFrom(byte[] data) throws fb {
        return (BaseRequestMessage) PARSER.b(data);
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
