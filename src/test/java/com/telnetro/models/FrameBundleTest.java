/*
 * Tests frame reassembly in FrameBundle and TcpClientFrameBundle, and PeerInfo's state.
 * fillFrameBundleBody returns -1 while bytes of the declared length are still missing and 0 once
 * they have all arrived. The bodies are fed in uneven pieces to check that slices join in order
 * and that a trailing 2-byte check is consumed but kept out of the body.
 */
package com.telnetro.models;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class FrameBundleTest {

	/**
	 * One value fills every byte, so an assertion on a single index shows which slice the byte
	 * came from.
	 */
	private static ByteBuffer bytes(int length, int value) {
		byte[] data = new byte[length];
		Arrays.fill(data, (byte) value);
		return ByteBuffer.wrap(data);
	}

	@Test
	public void joinsFullSlicesThatArriveInPieces() {
		// as SignalThread fills a message sent in two slices of 1023 bytes (+2)
		FrameBundle bundle = new FrameBundle((short) 2, (short) 1);
		bundle.setFrameBundleBodyLen(1025);
		bundle.prepareFrameBundleBody();
		assertEquals(-1, bundle.fillFrameBundleBody(bytes(1025, 1), 1025));
		bundle.setSliceIndex((short) 2);
		// Resetting the current length starts the next slice without clearing the body, so the new
		// bytes are appended.
		bundle.setFrameBundleBodyCurrLenZero();
		// 600 + 425 = 1025 bytes: the first piece leaves the slice incomplete, and the second
		// completes it.
		assertEquals(-1, bundle.fillFrameBundleBody(bytes(600, 2), 600));
		assertEquals(0, bundle.fillFrameBundleBody(bytes(425, 2), 425));
		byte[] body = bundle.getFrameBundleBody();
		// FrameBundle keeps all 1025 bytes of each slice: slice 1 fills indexes 0 to 1024 and
		// slice 2 runs from 1025 to 2049.
		assertEquals(1, body[0]);
		assertEquals(1, body[1024]);
		assertEquals(2, body[1025]);
		assertEquals(2, body[2049]);
	}

	@Test
	public void takesAChunkEndingInsideTheChecksum() {
		TcpClientFrameBundle bundle = new TcpClientFrameBundle();
		bundle.setFrameBundleBodyLen(10); // 8 body bytes and a 2-byte checksum
		bundle.prepareFrameBundleBody();
		ByteBuffer data = ByteBuffer.wrap(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
		// Nine bytes end after the first check byte, so the bundle still waits; the tenth
		// completes it.
		assertEquals(-1, bundle.fillFrameBundleBody(data, 9));
		assertEquals(0, bundle.fillFrameBundleBody(data, 1));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, bundle.getFrameBundleBody());
		// Both check bytes were consumed from the buffer even though the body holds only eight.
		assertEquals(0, data.remaining());
	}

	@Test
	public void eightChannelPeerWithUpperChannelsOnlyIsActive() {
		PeerInfo peer = new PeerInfo("bus".getBytes(), 3, 8);
		// Only the second raw state byte reports a channel, yet the peer still counts as active.
		peer.setChannelStateRaw((byte) '0');
		peer.setChannelStateRawh((byte) '1'); // channel 8 on
		assertEquals(1, peer.getPeerState());
	}
}
