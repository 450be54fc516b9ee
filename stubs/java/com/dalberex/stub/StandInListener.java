/*
 * STAND-IN, not part of the library: the listening side that the stand-in key servers share. It
 * accepts on its own daemon thread and serves each connection on another; stop closes the
 * listener and every open connection.
 */
package com.dalberex.stub;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

abstract class StandInListener
{
	final ServerSocket listener;
	private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

	StandInListener(ServerSocket listener)
	{
		this.listener = listener;
	}

	/** Starts accepting, on a daemon thread of that name. */
	void startAccepting(String threadName)
	{
		Thread t = new Thread(this::accept, threadName);
		t.setDaemon(true);
		t.start();
	}

	/** Serves one connection until it ends; the socket is closed after. */
	abstract void serve(Socket s) throws IOException;

	public int getPort()
	{
		return listener.getLocalPort();
	}

	/** Closes the listener and all connections. */
	public void stop()
	{
		try
		{
			listener.close();
		}
		catch (IOException e)
		{
			// closing anyway
		}
		for (Socket s : sockets)
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				// closing anyway
			}
		}
	}

	private void accept()
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket s = listener.accept();
				sockets.add(s);
				if (listener.isClosed())
				{
					s.close();
					break;
				}
				Thread t = new Thread(() -> connection(s), "stand-in-conn-" + s.getPort());
				t.setDaemon(true);
				t.start();
			}
			catch (IOException e)
			{
				// listener closed, or a failed accept
			}
		}
	}

	private void connection(Socket s)
	{
		try (s)
		{
			serve(s);
		}
		catch (IOException e)
		{
			// the client went away
		}
		finally
		{
			sockets.remove(s);
		}
	}
}
