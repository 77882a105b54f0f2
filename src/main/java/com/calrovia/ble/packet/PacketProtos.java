/*
 * Builds the packet schema in code at class load, turns it into a file descriptor, and derives one
 * field-accessor table per message type. Each message class fetches its table and calls
 * ensureFieldAccessorsInitialized with its message and builder classes before protobuf uses it.
 * Each table is found by its message's position in the schema. The order of the addMessageType
 * calls and the indexes passed to table must therefore stay in step.
 */
package com.calrovia.ble.packet;

import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.GeneratedMessage.FieldAccessorTable;

import java.util.Arrays;

/**
 * The schema of the packet messages, and the field-accessor tables through which protobuf reaches
 * their fields by reflection (required-field checks, merging, equals, toString). A table names a
 * message's fields in field-number order, as its get/has/set/clear methods spell them.
 */
public final class PacketProtos {

	static final FieldAccessorTable baseRequestFieldAccessorTable;
	static final FieldAccessorTable baseResponseFieldAccessorTable;
	static final FieldAccessorTable baseRequestMessageFieldAccessorTable;
	static final FieldAccessorTable baseResponseMessageFieldAccessorTable;
	static final FieldAccessorTable pushRequestFieldAccessorTable;
	static final FieldAccessorTable commandMessageFieldAccessorTable;
	static final FieldAccessorTable timeSyncRequestFieldAccessorTable;

	static {
		// Message types keep this order, from 0 BaseRequest to 6 TimeSyncRequest, matching the
		// indexes used below. Field numbers here must agree with the ones the message classes
		// write, for example 15 and 16 for time and time zone.
		FileDescriptorProto schema = FileDescriptorProto.newBuilder()
				.setName("packet.proto")
				.addMessageType(message("BaseRequest"))
				.addMessageType(message("BaseResponse",
						field("code", 1, Label.LABEL_REQUIRED, Type.TYPE_INT32)))
				.addMessageType(message("BaseRequestMessage",
						field("baseRequest", 1, "BaseRequest"),
						field("data", 2, Label.LABEL_REQUIRED, Type.TYPE_BYTES),
						field("type", 3, Label.LABEL_OPTIONAL, Type.TYPE_UINT32)))
				.addMessageType(message("BaseResponseMessage",
						field("baseResponse", 1, "BaseResponse"),
						field("data", 2, Label.LABEL_OPTIONAL, Type.TYPE_BYTES)))
				.addMessageType(message("PushRequest",
						field("baseRequest", 1, "BaseRequest"),
						field("data", 2, Label.LABEL_REQUIRED, Type.TYPE_BYTES)))
				.addMessageType(message("CommandMessage",
						field("baseResponse", 1, "BaseResponse"),
						field("data", 2, Label.LABEL_REQUIRED, Type.TYPE_BYTES)))
				.addMessageType(message("TimeSyncRequest",
						field("baseResponse", 1, "BaseResponse"),
						field("type", 2, Label.LABEL_REQUIRED, Type.TYPE_UINT32),
						field("version", 3, Label.LABEL_REQUIRED, Type.TYPE_UINT32),
						field("time", 15, Label.LABEL_OPTIONAL, Type.TYPE_INT32),
						field("timeZone", 16, Label.LABEL_OPTIONAL, Type.TYPE_INT32)))
				.build();
		FileDescriptor file;
		try {
			file = FileDescriptor.buildFrom(schema, new FileDescriptor[0]);
		} catch (DescriptorValidationException e) {
			// A schema that does not validate stops the class from loading; one example is a field
			// typed with a message name that is not declared.
			throw new ExceptionInInitializerError(e);
		}
		baseRequestFieldAccessorTable = table(file, 0);
		baseResponseFieldAccessorTable = table(file, 1, "Code");
		baseRequestMessageFieldAccessorTable = table(file, 2, "BaseRequest", "Data", "Type");
		baseResponseMessageFieldAccessorTable = table(file, 3, "BaseResponse", "Data");
		pushRequestFieldAccessorTable = table(file, 4, "BaseRequest", "Data");
		// Index 5 is CommandMessage, the sixth type added; the names follow its field numbers 1
		// and 2.
		commandMessageFieldAccessorTable = table(file, 5, "BaseResponse", "Data");
		timeSyncRequestFieldAccessorTable = table(file, 6, "BaseResponse", "Type", "Version", "Time", "TimeZone");
	}

	private PacketProtos() {
	}

	private static DescriptorProto message(String name, FieldDescriptorProto... fields) {
		return DescriptorProto.newBuilder().setName(name).addAllField(Arrays.asList(fields)).build();
	}

	private static FieldDescriptorProto field(String name, int number, Label label, Type type) {
		return FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setLabel(label).setType(type).build();
	}

	/** A required field that holds another message of this schema. */
	private static FieldDescriptorProto field(String name, int number, String messageName) {
		// The leading dot makes the type name absolute; with no package set on the schema,
		// ".BaseResponse" resolves to the BaseResponse message declared here.
		return FieldDescriptorProto.newBuilder().setName(name).setNumber(number).setLabel(Label.LABEL_REQUIRED)
				.setType(Type.TYPE_MESSAGE).setTypeName("." + messageName).build();
	}

	private static FieldAccessorTable table(FileDescriptor file, int index, String... fieldNames) {
		// The names must be given one per field, in the order of the descriptor's fields;
		// table(file, 1, "Code") pairs its single name with BaseResponse's single field.
		return new FieldAccessorTable(file.getMessageTypes().get(index), fieldNames);
	}
}
