package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.cligate.filter.PacketFilter;
import com.sybenex.android.mop.cligate.packet.Packet;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 
 * Packet Collector class
 * 
 */
public class PacketCollector {

	private static final int MAX_PACKETS 				= 65536;
	private LinkedBlockingQueue<Packet> mResultQueue;
	private Connection mConnection;
	private boolean mCancelled 							= false;
	private PacketFilter mPacketFilter;

	/**
	 * 
	 * Constructor
	 * @param conn
	 * @param packetFilter
	 */
	PacketCollector(Connection conn, PacketFilter packetFilter) {
		mConnection = conn;
		mPacketFilter = packetFilter;
		mResultQueue = new LinkedBlockingQueue<Packet>(MAX_PACKETS);
	}
	
	/**
	 * 
	 * Cancel
	 */
	public void cancel()
	{
		if (!mCancelled)
		{
			mConnection.removePacketCollector(this);
			mCancelled = true;
		}
	}

	/**
	 * 
	 * Waits up to the given timeout for the next packet in the
	 * result queue and returns it, or null if none arrived.
	 * If interrupted before the deadline, the wait continues for the remaining time.
	 * 
	 * @param timeout to wait for next packet
	 * @return the next packet
	 */
	Packet nextResult(long timeout) {
		long waitTime = timeout;
		long start = System.currentTimeMillis();
		Packet result = null;
		while (true) {
			try {
				result = mResultQueue.poll(waitTime, TimeUnit.MILLISECONDS);
				break;
			} catch (InterruptedException ie) {
				waitTime = (start + timeout) - System.currentTimeMillis();
				if (waitTime <= 0) {
					break;
				}
			}
		}
		
		return result;

	}
	
	/**
	 * 
	 * Processes a packet to see if it meets the criteria.
	 * If so, store it in the result queue.
	 * 
	 * @param packet
	 */
	synchronized void processPacket(Packet packet) {
		// null check
		if (packet == null) {
			return;
		}

		if ((mPacketFilter == null) || mPacketFilter.accept(packet)) {
			// Try to add the packet to the result queue.
			// If the result queue is full, then remove the oldest
			// packet and try to add it again.
			while (!mResultQueue.offer(packet)) {
				mResultQueue.poll();
			}
		}
	}

}
