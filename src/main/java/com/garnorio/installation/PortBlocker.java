package com.garnorio.installation;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Class to block or unblock a port.
 */
public class PortBlocker
{
    /**
     * Set to null by releasePort, so a second release throws NullPointerException.
     */
    ServerSocket _socket = null;

    /**
     * Main method, for external use: Call without argument to get help message
     * 
     * @param args Command list
     */
    public static void main(final String[] args) {
        if (args.length != 1) {
            System.out.println("Please provide port as argument.");
            return;
        }
        int port = Integer.parseInt(args[0]);

        try	{
            PortBlocker p = new PortBlocker(port);
            System.out.println("Blocked port " + port);
            System.out.println("Press any key to release port");
            // Blocks until a byte arrives on stdin; on a line-buffered console that means after
            // Enter.
            System.in.read();
            p.releasePort();
            System.out.println("Released port");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Constructor of Class.
     * 
     * @param port Port to bind to
     * @throws IOException
     */
    public PortBlocker(final int port) throws IOException {
        InetAddress address = InetAddress.getByName("localhost");
        System.out.println("Localhost resolved to " + address.toString());
        // A backlog of 0 lets ServerSocket use its default. Only the localhost address is bound,
        // and binding throws IOException if the port is taken there.
        _socket = new ServerSocket(port, 0, address);
    }

    /**
     * Release the port, which is allocated by the constructor of this class
     * 
     * @throws IOException
     * 
     */
    public void releasePort() throws IOException {
        _socket.close();
        _socket = null;
    }
}
