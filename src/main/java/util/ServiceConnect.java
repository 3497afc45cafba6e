/*
 * Opens a TCP socket to localhost on the port read from Prefs, writes one command line and reads
 * one reply line. Connection and I/O failures are caught, logged and returned as text starting
 * "ERROR - " instead of being thrown.
 */
package util;

import data.Prefs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

public class ServiceConnect {

	static Logger logger = Logger.getLogger(ServiceConnect.class);

	// Sends one command line to the local service and returns its one-line reply, or an error text.
	public String SendCommand(String aCommand)
	{
		
		String res = "";
		PrintWriter out = null;
		int port = Prefs.getPrefs().getTOPASPort();
		Socket socket = null;
		try
		{
	        socket = new Socket("localhost",port);
	        
			logger.info("Connected to server - 'localhost', '" + port + "'");
		
	        // Autoflush is on, so println sends the command at once; without it readLine below
	        // could wait on a reply to a command never sent.
	        out = new PrintWriter(socket.getOutputStream(), true);
			out.println(aCommand);
		
			logger.info("Sent command - '" + aCommand + "'");
		
	        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
	        // Blocks until a newline arrives; yields null if the service closes the stream without
	        // replying.
	        res = in.readLine();
	        
			logger.info("Received response = '" + res + "'");

	        in.close();
	        out.close();
	        socket.close();
		}
		catch (UnknownHostException e)
		{
	   		res = "ERROR - Don't know about this host ('localhost') at this port ('" + port + "'). - " + e.getMessage();
			logger.error(res, e);			
		}
		catch (IOException e)
		{
	   		res = "ERROR - Couldn't get I/O for the connection to this host ('localhost') at this port ('" + port + "'). - " + e.getMessage();
			logger.error(res, e);			
		}
		catch (Exception e)
		{
			res = "ERROR - " + e.getMessage();
			logger.error(res, e);
		}
		finally
		{
			// Also let go of a connection whose command or reply failed.
			if (socket != null)
				try { socket.close(); } catch (IOException e) {}
		}
		
		
		return res;
	}
}
