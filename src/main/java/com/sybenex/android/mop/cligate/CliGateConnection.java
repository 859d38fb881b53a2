/*
 * Runs a client link to the server over a plain TCP socket. connect opens the socket with read and
 * connect timeouts, wraps its streams, and starts a writer thread and a reader thread. It then
 * announces the client with a Connection packet. login runs three request/reply exchanges, each
 * matched to its reply by a transaction-id collector, and switches both streams to RC4 after the
 * second exchange. Login outcomes go to the connection creation listener instead of being thrown.
 * mConnected gates sendPacket and login, and shutdown, which the reader also calls on a stream
 * error, clears both flags and closes the streams and socket.
 */
package com.sybenex.android.mop.cligate;

import android.util.Base64;

import com.sybenex.android.mop.cligate.filter.IQTransactionIdFilter;
import com.sybenex.android.mop.cligate.packet.CliGateError;
import com.sybenex.android.mop.cligate.packet.LoginFinishIQ;
import com.sybenex.android.mop.cligate.packet.LoginTokenStartIQ;
import com.sybenex.android.mop.cligate.packet.Packet;
import com.sybenex.android.mop.cligate.packet.TokenKeyDataIQ;
import com.sybenex.android.mop.cligate.provider.ProviderManager;
import com.sybenex.android.mop.cligate.secure.RC4;
import com.sybenex.android.mop.cligate.util.SecurityUtils;
import com.sybenex.android.mop.utils.LogUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cligate Connection class
 * 
 */
public class CliGateConnection extends Connection
{
	private static final String TAG 			= "CliGateConnection";
	
	/**
	 * Created on the first connect. They are kept across reconnects until disconnect releases
	 * them.
	 */
	PacketReader mPacketReader;
	PacketWriter mPacketWriter;

	/**
	 * Set only after both threads start, and cleared by shutdown or a failed start.
	 */
	private boolean mConnected 					= false;
	private boolean mAuthenticated 				= false;
	private Socket mSocket;

	
	public CliGateConnection(CliGateConfiguration paramConfiguration)
	{
		super(paramConfiguration);
	}
	
	/**
	 * Must run after connect has opened mSocket, since the streams come from it.
	 */
	private void initConnection() throws CliGateException
	{
		//packet reader/writer list init
		boolean bInitReaderWriter = true;

		//if exist reader/writer
		if ( (mPacketReader != null) && (mPacketWriter != null) )
		{
			// Existing objects are reused. Their init() gives them fresh threads and re-reads the
			// new streams.
			bInitReaderWriter = false;
		}

		//reader, writer init
		initReaderAndWriter();

		try
		{
			//Set up the obj for receiving/sending messages.
			if (bInitReaderWriter == true)
			{
				// initReaderAndWriter ran first because the reader's init copies
				// mConnection.mReader. Without it, the reader would hold the old or null stream.
				mPacketWriter = new PacketWriter(this);
				mPacketReader = new PacketReader(this);
			} 
			else
			{
				//if exist reader/WriterAndWriter, re-init
				mPacketReader.init();
				mPacketWriter.init();
			}
			
			//thread run
			mPacketWriter.startup();
			// The writer starts first, so the writer is ready by the time the reader can receive
			// and dispatch a reply.
			mPacketReader.startup();

			// Indicate that we're now connected.
			mConnected = true;
		} catch (RuntimeException ce) // nothing in the try throws CliGateException; a failed thread start is what can fail here
		{
			// close the reader and writer and rethrow the exception
			try
			{
				// Undoes everything set up so far, ignoring each close failure so the remaining
				// steps still run before rethrowing.
				mSocket.shutdownInput();
			} catch (Exception e)
			{
				// ignore
			}
			
			try
			{
				mSocket.close();
			} catch (Exception e)
			{
				// ignore
			}
			
			if (mPacketWriter != null)
			{
				try
				{
					mPacketWriter.shutdown();
				} catch (Throwable e)
				{
					// ignore
				}
			}
			
			if (mPacketReader != null)
			{
				try
				{
					mPacketReader.shutdown();
				} catch (Throwable e)
				{
					// ignore
				}
			}
			
			if (mReader != null)
			{
				try
				{
					mReader.close();
				} catch (Throwable e)
				{
					// ignore
				}
				mReader = null;
			}
			
			if (mWriter != null)
			{
				try
				{
					mWriter.close();
				} catch (Throwable e)
				{
					// ignore
				}
				mWriter = null;
			}
			
			mAuthenticated = false;
			mConnected = false;
			
			throw ce;
		}

	}

	/**
	 * 
	 * Reader, writer init
	 * 
	 * @throws CliGateException
	 */
	private void initReaderAndWriter() throws CliGateException
	{
		try
		{
			// The raw socket streams are buffered. The reader thread reads mReader and the writer
			// uses mWriter.
			mReader = new BufferedInputStream(mSocket.getInputStream());
			mWriter = new BufferedOutputStream(mSocket.getOutputStream());
		} catch (IOException ioe)
		{
			throw new CliGateException(
					"ChannelError establishing connection with server.", ioe);
		}
	}


	/**
	 * 
	 * Writer, reader cleanup
	 */
	private void releaseResource()
	{
		if (mPacketWriter != null)
		{
			mPacketWriter.cleanup();
			mPacketWriter = null;
		}

		if (mPacketReader != null)
		{
			mPacketReader.cleanup();
			mPacketReader = null;
		}

	}

	@Override
	public void connect() throws CliGateException
	{
		String strHost = mConfig.getHost();
		int nPort = mConfig.getPort();

		try
		{
			InetSocketAddress socketAddr = new InetSocketAddress(strHost, nPort);
			mSocket = new Socket();
			// The read timeout applies to every later read, and the connect timeout only to the
			// handshake below.
			mSocket.setSoTimeout(mConfig.getReadTimeout());
			mSocket.connect(socketAddr, mConfig.getConnectionTimeout());
		} catch (UnknownHostException uhe)
		{
			try
			{
				// The socket is closed before wrapping the failure, so a failed attempt leaves no
				// open socket behind.
				mSocket.close();
			} catch (Exception e)
			{
				// ignore
			}
			String strErr = "Failed to connect to " + strHost + ":" + nPort
					+ ".";
			throw new CliGateException(strErr, uhe);
		} catch (IOException ioe)
		{
			try
			{
				mSocket.close();
			} catch (Exception e)
			{
				// ignore
			}
			String strErr = "Failed to connect to " + strHost + ":" + nPort
					+ ".";
			throw new CliGateException(strErr, ioe);
		}

		// Initialize the connection with Client object and streams.
		initConnection();
		
		com.sybenex.android.mop.cligate.packet.Connection connection = new com.sybenex.android.mop.cligate.packet.Connection();
		connection.setParams(mConfig.getLocalIp(), mConfig.getPId(),
				mConfig.getConnType(), mConfig.getBuildId(),
				mConfig.getProgramId(), mConfig.getProductType(),
				mConfig.getAppIndex(), System.currentTimeMillis());
		
		// The first packet sent on every new link. It carries the configured client identity and
		// the current time in milliseconds.
		sendPacket(connection);

	}

	@Override
	public void disconnect()
	{
		// Does nothing unless both threads exist, for example before the first connect or after an
		// earlier disconnect.
		if ((mPacketWriter != null) && (mPacketReader != null))
		{
			shutdown();
			// releaseResource clears every receive listener and collector and nulls both threads,
			// so the next connect builds new ones.
			releaseResource();
		}
	}

	@Override
	public boolean isAuthenticated()
	{
		return mAuthenticated;
	}

	@Override
	public boolean isConnected()
	{
		return mConnected;
	}

	@Override
	public void login(String strAccessToken)
	{
		PacketCollector collector = null;
		try
		{
			// Checked inside the try, so these failures also reach the listener as
			// connectionFailed instead of being thrown.
			if (!isConnected())
			{
				throw new CliGateException("Not connected to server.");
			}

			if (mAuthenticated)
			{
				throw new CliGateException("Already logged in to server.");
			}

			//set response data class
			ProviderManager providerManager = ProviderManager.getInstance();
			// The parsers for the three login replies are registered only for the length of this
			// call. The finally block removes them.
			providerManager.addIQProvider("/Auth/LoginTokenStart",
																		new LoginTokenStartIQ.Provider());
			providerManager.addIQProvider("/Auth/TokenKeyData",
																		new TokenKeyDataIQ.Provider());
			providerManager.addIQProvider("/Auth/LoginFinish",
																		new LoginFinishIQ.Provider());

			//byte array init: 32 bytes array size
			byte []clientRand = new byte[ 32 ];
			//set byte array random
			SecureRandom random = new SecureRandom();
			// 32 random bytes form the client's share of the session key. They are sent in the
			// first request and reused below when the RC4 keys are derived.
			random.nextBytes(clientRand);
			
			//loginTokenStart IQ
			LoginTokenStartIQ loginTokenStart = new LoginTokenStartIQ();
			loginTokenStart.setParams(clientRand);
			
			// The collector is registered before sending, so a fast reply cannot arrive before
			// anything is listening for its transaction id.
			collector = createPacketCollector( new IQTransactionIdFilter( loginTokenStart.getTransactionId() ) );
			sendPacket(loginTokenStart);

			//packet reply
			Packet packet = collector.nextResult( CliGateConfiguration.getPacketReplyTimeout() );
			//ServerRand, ServerPublicKey
			String strServerRand = null;
			String strServerPublicKey = null;

			// When no reply arrives in time, nextResult returns null. The hasError call below then
			// throws, and the catch reports the generic 3002 error.
			LoginTokenStartIQ loginResponse = (LoginTokenStartIQ) packet;
			if ( loginResponse.hasError() )
			{
				throw new CliGateException( "Failed to authenticate.", loginResponse.getError() );
			}
			else
			{
				JSONObject jsonObj = null;
				try
				{
					//json object parsing
					jsonObj = new JSONObject( loginResponse.getResponseData() );
				} catch (JSONException e)
				{
					throw new CliGateException( "Failed to authenticate.", loginResponse.getError() );
				}
				
				if (jsonObj != null)
				{
					//server rand, public key
					strServerRand = jsonObj.optString("ServerRand");
					// optString yields an empty string for a missing field, never null.
					strServerPublicKey = jsonObj.optString("ServerPublicKey");
				}
			}

			//remove the filter
			removePacketCollector(collector);

			//client rand
			byte []pubPrivate = new byte[ 48 ];
			SecureRandom secureRandom = new SecureRandom();
			// 48 random bytes form the second secret. Its first two bytes are overwritten with
			// fixed values before it is sent with the server's public key and the access token.
			secureRandom.nextBytes(pubPrivate);

			//set header
			pubPrivate[0] = 3;
			pubPrivate[1] = 3;
			
			//set tokenKeyData
			TokenKeyDataIQ tokenKeyData = new TokenKeyDataIQ();
			tokenKeyData.setParams(mConfig.getAppId(), strServerPublicKey, strAccessToken, pubPrivate);
			collector = createPacketCollector(new IQTransactionIdFilter(tokenKeyData.getTransactionId()));
			
			//send packet request
			sendPacket(tokenKeyData);
			
			//packet reply
			packet = collector.nextResult(CliGateConfiguration.getPacketReplyTimeout());
			TokenKeyDataIQ tokenKeyDataIQ = (TokenKeyDataIQ) packet;
			if (tokenKeyDataIQ.hasError())
			{
				throw new CliGateException("Failed to authenticate.", tokenKeyDataIQ.getError());
			}
			
			//remove filter
			removePacketCollector(collector);

			//secure key
			RC4[] rc4 = SecurityUtils.createRc4EncryptKey(Base64.encodeToString(clientRand, Base64.NO_WRAP), strServerRand, pubPrivate);
			//set writer
			setWriterSecurity(rc4[0]);

			//set reader
			setReaderSecurity(rc4[1]);
			// Turned on before LoginFinish is sent, so the reader decrypts the LoginFinish reply
			// and everything after it. Enabling it earlier would garble the plain TokenKeyData
			// reply.
			setSecureConnection(true);
			
			//set iq reqest data class
			LoginFinishIQ loginFinishIQ = new LoginFinishIQ();
			collector = createPacketCollector(new IQTransactionIdFilter(loginFinishIQ.getTransactionId()));
			
			//send packet
			sendPacket(loginFinishIQ);
			
			//packet reply
			packet = collector.nextResult(CliGateConfiguration.getPacketReplyTimeout());
			loginFinishIQ = (LoginFinishIQ) packet;
			if ( loginFinishIQ.hasError() )
			{
				LogUtils.e(TAG, "LoginFinishIQ Error : %s", loginFinishIQ.getError().toString());
				// A refused final step reports the server's error directly, without setting
				// mAuthenticated.
				getConnectionCreationListener().connectionFailed(loginFinishIQ.getError());
			}
			else
			{
				mAuthenticated = true;
				// Keep-alives start only once the session is fully authenticated.
				mPacketWriter.startKeepAliveProcess();

				//callback result
				getConnectionCreationListener().connectionCreated(loginFinishIQ.getResponseData());
			}
		} catch (Exception e)
		{
			LogUtils.e(TAG, "login Exception e : %s", e.toString());
			// Every failed login reaches the listener: the server's error when it refused a step,
			// else the link's generic 3002 (no reply in time, not connected).
			CliGateError error = e instanceof CliGateException ? ((CliGateException) e).getError() : null;
			if (error == null)
			{
				error = new CliGateError(3002);
				error.setText("error");
			}
			getConnectionCreationListener().connectionFailed(error);
		} finally
		{
			//remove filter and response data class
			if (collector != null)
			{
				// Also removes the last collector, which the steps above never remove on the
				// success path.
				removePacketCollector(collector);
			}
			ProviderManager.getInstance().removeIQProvider("/Auth/LoginTokenStart");
			ProviderManager.getInstance().removeIQProvider("/Auth/TokenKeyData");
			ProviderManager.getInstance().removeIQProvider("/Auth/LoginFinish");
		}
	}

	@Override
	public void sendPacket(Packet packet) throws CliGateException
	{
		if (!isConnected())
		{
			throw new CliGateException("Not connected to server.");
		}

		if (packet == null)
		{
			throw new CliGateException("Packet is null");
		}
		
		// Writing is handed to the writer thread's object.
		mPacketWriter.sendPacket(packet);
	}

	/**
	 * Also called by the reader thread when a read or decryption fails.
	 */
	protected void shutdown()
	{
		mAuthenticated = false;
		// The flags are cleared first, so sendPacket and login reject new work while the teardown
		// runs.
		mConnected = false;

		// Close the socket.
		try
		{
			// Shutting down input makes later reads see end of stream. That ends the reader loop
			// through its len < 0 exit.
			mSocket.shutdownInput();
		} catch (Exception e)
		{
			// Ignore.
		}

		if (mPacketReader != null)
		{
			// When the reader itself started this teardown, its done flag is already set, so no
			// connectionClosed callback follows the error callback.
			mPacketReader.shutdown();
		}

		if (mPacketWriter != null)
		{
			mPacketWriter.shutdown();
		}
		
		
		// Set the reader and writer instance variables to null.

		if (mReader != null)
		{
			try
			{
				mReader.close();
			} catch (Exception e)
			{
			}
			mReader = null;
		}

		if (mWriter != null)
		{
			try
			{
				mWriter.close();
			} catch (Exception e)
			{
			}
			mWriter = null;
		}

		try
		{
			mSocket.close();
		} catch (Exception e)
		{
		}
	}

}
