/*
 * Checks how MessageHelper and AncsContentData turn phone notifications into band frames and read
 * the band's answers back. A PhoneMessage wraps an AppMessage and an unread count, and
 * encodeMessage builds the notification frame from it. AncsContentData parses a band's content
 * request and encodes the requested title and content into packets. parseAppMessage judges a write
 * result by its length, status and checksum.
 */
package com.calrovia.ble.message.notify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.AppMessage;
import com.calrovia.ble.bean.constant.MessageType;
import com.calrovia.ble.sleep.ByteFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageHelperTest {

	private static PhoneMessage message(MessageType type, String title, String content, int unread) {
		AppMessage app = new AppMessage();
		app.setType(type);
		app.setTitle(title);
		app.setContent(content);
		return new PhoneMessage(app, unread);
	}

	private static String id(PhoneMessage message) {
		// The message id's four bytes in hex, since the expected frames embed them as they are.
		return ByteFormatter.toHexString(ByteFormatter.intToBytes(message.getId()));
	}

	@Test
	public void encodesAWechatNotificationWithTheSenderAsTitle() {
		// The sender, the text before the colon in the content, is expected as the title instead
		// of the app name.
		PhoneMessage message = message(MessageType.WECHAT, "WeChat", "[2\u6761]Tom: hello", 2);
		// The checksum is a plain byte sum of the frame's fields, to which the id adds only its
		// low byte.
		int sum = 0x04 + 0x01 + 0x02 + (message.getId() & 0xFF) + 0x03 + 'T' + 'o' + 'm';
		// [04 00 | app 0001 | unread 02 | id | title length 0003 | "Tom" | sum], after serial 01 and length 10
		assertEquals("011004000001" + "02" + id(message) + "0003546F6D" + String.format("%04X", sum) + "0000",
				ByteFormatter.toHexString(MessageHelper.encodeMessage(message)));
	}

	@Test
	public void answersAContentRequestWithTitleAndContentWithinTheirLimits() {
		// request for message 7: title up to 4 bytes, content up to 16 bytes, then 2 checksum bytes
		AncsContentData request = new AncsContentData(ByteFormatter.hexToBytes("01100C01" + "00000007" + "020004" + "030010" + "0000"));
		// The id is read from the four bytes after the 0C01 command.
		assertEquals(7, request.getMessageId());
		PhoneMessage message = message(MessageType.LINE, "Hello", "Good morning", 1);

		byte[][] packets = request.encode(message);

		assertEquals(1, packets.length);
		// The title Hello is cut to the 4 bytes the request allows, while the 12-byte content
		// (0x0C) fits under its limit of 16 (0x10).
		String nodes = "020004" + "48656C6C" + "03000C" + "476F6F64206D6F726E696E67";
		byte[] body = ByteFormatter.hexToBytes("C104" + id(message) + "0101" + nodes);
		int sum = MessageHelper.computeChecksum(body);
		// 32 bytes and one trailing zero: serial 01, length 21, 18 bytes; serial 02, 15 bytes
		String packet = ByteFormatter.toHexString(body) + String.format("%04X", sum) + "00";
		// 30 body bytes, 2 checksum bytes and one zero make 33 = 0x21, the length after serial 01.
		// The first 18 bytes fill a 20-byte frame, and the last 15 follow serial 02 and are padded
		// with four zero bytes.
		assertEquals("0121" + packet.substring(0, 36) + "02" + packet.substring(36) + "00000000",
				ByteFormatter.toHexString(packets[0]));
	}

	@Test
	public void parsesTheBandsWriteResult() {
		// [serial, length 09, 84 00, app id 000001F4, status 01, sum 017A]
		AppMessage result = MessageHelper.parseAppMessage(ByteFormatter.hexToBytes("01098400000001F401017A"));
		// The checksum 0x017A is the byte sum 0x84 + 0x01 + 0xF4 + 0x01 = 378, and the app id
		// 0x000001F4 is 500.
		assertEquals(500, result.getAppId());
		assertTrue(result.isWriteSuccess());
	}

	@Test
	public void rejectsWriteResultsWithBadChecksumStatusOrLength() {
		// Only the checksum differs, by one.
		assertFalse(MessageHelper.parseAppMessage(ByteFormatter.hexToBytes("01098400000001F401017B")).isWriteSuccess());
		// Status 02 with its own correct sum 0x017B still fails, so only status 01 means success.
		assertFalse(MessageHelper.parseAppMessage(ByteFormatter.hexToBytes("01098400000001F402017B")).isWriteSuccess());
		// A length byte of 0x0C instead of 9 fails even though every other byte is unchanged.
		assertFalse(MessageHelper.parseAppMessage(ByteFormatter.hexToBytes("010C8400000001F401017A")).isWriteSuccess());
		// an attribute other than title or content ends the request, so the content is not sent
		AncsContentData request = new AncsContentData(ByteFormatter.hexToBytes("010F0C01" + "00000007" + "050004" + "030010" + "0000"));
		assertEquals(0, request.encode(message(MessageType.LINE, "Hello", "Good", 1)).length);
	}
}
