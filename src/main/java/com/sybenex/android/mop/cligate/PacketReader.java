package com.sybenex.android.mop.cligate;

import com.sybenex.android.mop.cligate.packet.IQ;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.cligate.util.ByteArrBuf;
import com.sybenex.android.mop.cligate.util.KMP;
import com.sybenex.android.mop.cligate.util.PacketParserUtils;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * 
 * Packet parsing, reader
 * 
 */
class PacketReader
{
	private static String TAG 								= Packet.class.getSimpleName();
	private static final int BUFFER_SIZE 					= 4096;
	private Thread mReaderThread;
	private ExecutorService mListenerExecutor;
	private volatile boolean mDone;
	private XmlPullParser mParser;
	private CliGateConnection mConnection;
	private InputStream mReader;

	/**
	 * 
	 * @param paramConnection
	 */
	protected PacketReader(CliGateConnection paramConnection)
	{
		mConnection = paramConnection;
		init();
	}
	
	/**
	 * parse packets thread
	 */
	private void parsePackets(Thread paramThread)
	{
		LogUtils.d(TAG, "parsePackets call");
		String header = null;
		Packet.Header headerData = null;
		byte[] headerEnd = "\r\n\r\n".getBytes();
		int headerEndLength = headerEnd.length;
		
		byte[] buff = new byte[BUFFER_SIZE];
		ByteArrBuf byteArr = new ByteArrBuf(BUFFER_SIZE);
		int len = -1;
		try
		{
			byte[] tmp = null;
			while (!mDone && paramThread == mReaderThread)
			{
				len = mReader.read(buff);
				
				if (len < 0)
				{
					break;
				}
				
				tmp = new byte[len];
				System.arraycopy(buff, 0, tmp, 0, len);
				
				//if connection secure
				if (mConnection.isSecureConnection() && (mConnection.getReaderSecurity() != null))
				{
					//decryption
					try
					{
						tmp = mConnection.getReaderSecurity().decrypt(tmp);
					} catch (Exception exception)
					{
						LogUtils.e(TAG, "Exception", exception);
						if (!mDone)
						{
							notifyConnectionError(exception);
						}
						return;
					}
				}
				
				//set bytebuff
				byteArr.write(tmp, 0, tmp.length);
				
				do {
					//header null
					if ( headerData == null )
					{
						//header data check
						int headerIndex = KMP.indexOf(byteArr.getRawData(), headerEnd);
						if ( headerIndex < 0 )
						{
							//exit packet parse loop
							break;
						}
						
						//header data
						header = new String(byteArr.getRawData(0, headerIndex));
						LogUtils.d(TAG, "<<< Header:" + header);
						
						//parsing
						headerData = PacketParserUtils.parseHeader( header );
						
						//set byteArr
						byte[] dataArr = byteArr.getRawData( (headerIndex+headerEndLength), (byteArr.size()-(headerIndex+headerEndLength)) );
						byteArr.reset();
						byteArr.write(dataArr, 0, dataArr.length);
					}
					
					if ( headerData == null )
					{
						//exit packet parse loop
						break;
					}

					//content data
					int contLen = headerData.getContentLength();
					String content = null;
					if ( contLen == 0 )
					{
						//content is null
						content = "";
					}
					else
					{
						if ( byteArr.size() < contLen )
						{
							//not contain content data
							//wait for remova contentl lengh
							//content is null;
						}
						else
						{
							//get content
							content = new String(byteArr.getRawData(0, contLen));
							
							//set byte arr
							byte[] dataArr = byteArr.getRawData( (contLen), (byteArr.size()-(contLen)) );
							byteArr.reset();
							byteArr.write(dataArr, 0, dataArr.length);
						}
					}
					
					if ( content == null )
					{
						//content parsing exit
						break;
					}
					else
					{
						LogUtils.d(TAG, "<<< Content:" + content);
						Packet packet = null;
						//is iq type
						if ( IQ.isIQ(headerData) )
						{
							//parse & message dispatch
							packet = PacketParserUtils.parseIQ(headerData, mParser,content);
							processPacket(packet);
						}
						else
						{
							//increase parse & message dispatch
							LogUtils.d(TAG, "Notification header : %s content : %s", headerData.toString(), content);
							packet = PacketParserUtils.parseNotification(headerData, mParser, content);
							processPacket(packet);
						}
						
						//set init data
						header = null;
						headerData = null;
					}
				} while (true);
			}
		} catch (IOException e)
		{
			LogUtils.e(TAG, "mDone : %b, IOException %s", mDone, e.toString());
			if (!mDone)
			{
				notifyConnectionError(e);
			}
		}
	}

	/**
	 * 
	 * Processes a packet after it's been fully parsed by looping through the installed
     * packet listeners and executing their processPacket() method.
	 * 
	 * @param packet
	 */
	private void processPacket(Packet packet)
	{
		if (packet == null)
		{
			return;
		}

		// Loop through all packet collectors and notify the results.
		for (PacketCollector collector : mConnection.getPacketCollectors())
		{
			collector.processPacket(packet);
		}

		// callback for notification
		if (!mListenerExecutor.isShutdown() && !mListenerExecutor.isTerminated())
		{
			mListenerExecutor.submit(new ListenerNotification(packet));
		}
	}

	/**
	 * 
	 * Parser reset
	 */
	private void resetParser()
	{
		try
		{
			mParser = XmlPullParserFactory.newInstance().newPullParser();
			mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		} catch (XmlPullParserException e)
		{
			LogUtils.e(TAG, "XmlPullParserException", e);
			e.printStackTrace();
		}
	}
	

	/**
	 * list cleanup
	 */
	/* package */void cleanup()
	{
		mConnection.mRecvListeners.clear();
		mConnection.mCollectors.clear();
	}

	/**
	 * init
	 */
	protected void init()
	{
		mDone = false;
		
		// reset value
		mReader = mConnection.mReader;
		
		//thread set
		mReaderThread = new Thread()
		{
			@Override
			public void run()
			{
				parsePackets(this);
			}
		};

		mReaderThread.setName("Channel Packet Reader (" + mConnection.mConnectionCounterValue + ")");
		mReaderThread.setDaemon(true);
		
		// Create an executor to deliver incoming packets to listeners.
		// We'll use a single
		// thread with an unbounded queue.
		mListenerExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()
				{
					public Thread newThread(Runnable runnable)
					{
						Thread thread = new Thread(runnable,
								"Channel Listener Processor ("
										+ mConnection.mConnectionCounterValue + ")");
						thread.setDaemon(true);
						return thread;
					}
				});
		
		//parser reset
		resetParser();
	}

	/**
	 * 
	 * Notify
	 * 
	 * @param e
	 */
	void notifyConnectionError(Exception e) {
		mDone = true;
		
		// shutdown
		mConnection.shutdown();
		
		LogUtils.e(TAG, "Exception: ", e);

		// callback
		try {
			mConnection.getConnectionListener().connectionClosedOnError(e);
		} catch (Exception e1) {
			// Catch and print any exception so we can recover
			// from a faulty listener and finish the shutdown process
			LogUtils.e(TAG, "Exception: ", e1);
		}
	}

	/**
	 * 
	 * Shutdown
	 */
	public void shutdown() {
		if (!mDone)
		{
			try
			{
				if (mConnection != null)
				{
					mConnection.getConnectionListener().connectionClosed();
				}
			} catch (Exception e)
			{
				LogUtils.e(TAG, "shutdown Exception", e);
			}
		}
		
		mDone = true;
		mListenerExecutor.shutdown();
		try
		{
			if (!mListenerExecutor.awaitTermination(1, TimeUnit.SECONDS))
			{
				mListenerExecutor.shutdownNow();
			}
		} catch (InterruptedException ie)
		{
			LogUtils.e(TAG, "InterruptedException", ie);
			if (!mListenerExecutor.isTerminated())
			{
				mListenerExecutor.shutdownNow();
			}
		}
	}

	/**
	 * Thread run
	 */
	public void startup()
	{
		mReaderThread.start();
	}

	/**
	 * 
	 * Delivers a packet to the registered receive listeners.
	 * 
	 */
	private class ListenerNotification implements Runnable
	{
		private Packet mPacket;
		
		/**
		 * 
		 * @param packet
		 */
		public ListenerNotification(Packet packet)
		{
			mPacket = packet;
		}

		public void run()
		{
			for (Connection.ListenerWrapper listenerWrapper : mConnection.mRecvListeners.values()) {
				listenerWrapper.notifyListener(mPacket);
			}
		}
	}

}
