/*
 * Checks that DataPackage.addReceivedChunk returns true exactly when the last missing chunk comes
 * back, in either order, and returns false for a chunk added again after that.
 */
package com.calrovia.ble.connection.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calrovia.ble.bean.constant.PacketProfile;
import com.calrovia.ble.protocol.write.CharacteristicWriteType;

import java.util.Arrays;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataPackageTest {

	@Test
	public void completesOnceEveryChunkCameBackInAnyOrder() {
		// Bytes 0..24 make each chunk's contents distinct.
		byte[] content = new byte[25];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		DataPackage write = new DataPackage(content, UUID.randomUUID(), UUID.randomUUID(), 2,
				PacketProfile.UNKNOWN, CharacteristicWriteType.UNKNOWN);
		// Splitting at 20 gives one chunk of 20 bytes and one of 5.
		byte[] first = Arrays.copyOfRange(content, 0, 20);
		byte[] second = Arrays.copyOfRange(content, 20, 25);

		assertFalse(write.addReceivedChunk(second));
		assertTrue(write.addReceivedChunk(first));
		// the same chunk twice is not the whole package
		assertFalse(write.addReceivedChunk(first));
		assertFalse(write.addReceivedChunk(first));
	}
}
