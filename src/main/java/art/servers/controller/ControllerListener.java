/*
 * Accepts TCP clients on the configured port and runs each on its own thread, which calls public
 * methods of a ListenerImplementation by reflection and writes back the results. The listener
 * thread starts in the constructor and opens the server socket lazily. It admits clients up to
 * configuration.connections; while the server is disabled it closes the open client sockets
 * instead of accepting. Each Connection reads request frames in a loop and passes them to listen,
 * which finds the method by name and parameter class name, invokes it and writes a reply frame.
 * The listener and connection threads share the connection list, guarded by mutex.
 */
package art.servers.controller;

import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListener;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

public class ControllerListener extends Controller {

    private ConfigurationListener configuration;
    private ServerSocket serverSocket;
    /**
     * Live client threads: the listener thread adds to it and each connection removes itself, both
     * under the write lock of mutex.
     */
    private List<Connection> lconnection = new ArrayList<>();
    /**
     * Target of every reflective call; a replacement set later applies to calls dispatched after
     * the change.
     */
    private ListenerImplementation implementation = null;
    private Mutex mutex = new Mutex();
    private String name = null;

    public ControllerListener(ConfigurationListener configuration) {
        name = Shared.getMessage("Controller listener");
        this.configuration = configuration;
        implementation = new ListenerImplementation();
        setName(name);
        // The thread starts here, so accepting begins as soon as the object is built.
        start();
    }

    public ListenerImplementation getListenerImplementation() {
        return implementation;
    }

    public void setListenerImplementation(ListenerImplementation implementation) {
        this.implementation = implementation;
    }

    // ************************************************************************
    // *** Running   **********************************************************
    // ************************************************************************
    @Override
    public void run() {
        Shared.traceInformation(name, "Starting");
        while (!isInterrupted() && !exit) {
            if (Shared.isServerEnabled()) {
                try {
                    // connect returns at once while a socket is open. After a failed open,
                    // serverSocket is still null, so accept throws, the catch runs and the next
                    // pass tries again.
                    connect();
                    // accept waits at most configuration.timeout milliseconds, or indefinitely for
                    // 0. A timeout also lands in the catch, so the socket is closed and reopened
                    // on the next pass.
                    Socket socket = serverSocket.accept();
                    mutex.lockWrite();
                    try {
                        // A negative limit rejects every client. With connections = 2 and two
                        // clients open, a third socket is closed at once.
                        if (lconnection.size() < configuration.connections && configuration.connections >= 0) {
                            Connection conexion = new Connection(socket);
                            lconnection.add(conexion);
                            conexion.start();
                        } else {
                            Shared.println(name, Shared.getMessage("Maximum connections reached. Disconnecting") + " " + socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
                            socket.close();
                        }
                    } finally {
                        mutex.releaseWrite();
                    }
                } catch (Exception e) {
                    // Se restablece el serverSocket
                    disconnect();
                }
            } else {
                // kill connections
                mutex.lockRead();
                try {
                    // A read lock is enough because only the list is walked. Each connection
                    // thread then fails on its closed socket and removes itself through close.
                    for (Connection connection : lconnection) {
                        connection.interrupt();
                        // An interrupt does not end a blocked read: closing the socket does
                        try {
                            connection.socket.close();
                        } catch (Exception exception) {
                        }
                    }
                } finally {
                    mutex.releaseRead();
                }
            }
        }
        Shared.traceInformation(name, "Finishing");
        // Runs after exit or interrupt and closes only the listening socket.
        disconnect();
    }

    // ************************************************************************
    // ***  Operation ***********************************************************
    // ************************************************************************
    private void connect() {
        // The open socket is kept across accepts until an error clears it.
        if (serverSocket != null) {
            return;
        }
        disconnect();
        try {
            serverSocket = new ServerSocket(configuration.port);
            serverSocket.setSoTimeout(configuration.timeout);
            Shared.traceInformation(name, "Listening", Shared.getMessage("Port") + " = " + configuration.port);
        } catch (Exception exception) {
            Shared.traceError(name, "Listening", Shared.getMessage("Port") + " = " + configuration.port, exception);
            try {
                // A failed bind, such as a port already in use, is retried no sooner than a minute
                // later, because serverSocket is still null when this returns.
                sleep(60000);
            } catch (Exception e) {
                // Restores the interrupt flag that the interrupted sleep cleared, so the run loop
                // sees it and stops.
                interrupt();
            }
        }
    }

    private void disconnect() {
        if (serverSocket != null) {
            Shared.traceInformation(name, "Disconnecting");
            try {
                serverSocket.close();
            } catch (Exception exception) {
            }
            // Clearing the field is what makes connect open a new socket next time.
            serverSocket = null;
        }
    }

    // ************************************************************************
    // ***  Internal client connection handler ***********************************
    // ************************************************************************
    private class Connection extends Thread {

        /**
         * Host address alone, without the port, so getConnections can count clients per machine.
         */
        private String address;
        private String name;
        private Socket socket;

        public Connection(Socket socket) throws SocketException {
            this.address = socket.getInetAddress().getHostAddress();
            this.name = address + ":" + socket.getPort();
            this.socket = socket;
            // Zero means reads block with no time limit, so a connection waits indefinitely for
            // its next request.
            this.socket.setSoTimeout(0);
            setName("Connection " + name);
        }

        @Override
        public void run() {
            try {
                DataInputStream dis = new DataInputStream(socket.getInputStream());
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                // Each pass handles one request and its reply. Any exception, including end of
                // stream, a closed socket or an error rethrown by listen, leaves the loop.
                while (!isInterrupted() && !exit) {
                    listen(dis, dos);
                }
            } catch (Exception exception) {
            }
            // Reached after any exception, so the socket is closed and the thread drops itself
            // from lconnection whether the client left or a request failed.
            close();
        }

        private void close() {
            try {
                socket.close();
            } catch (Exception exception) {
            }
            // Uses the same write lock as the accept path, so the size check there sees a
            // consistent count.
            mutex.lockWrite();
            lconnection.remove(this);
            mutex.releaseWrite();
        }

    }

    // ************************************************************************
    // ***  Call scheduler ****************************************************
    // ************************************************************************
    private void listen(DataInputStream dis, DataOutputStream dos) throws Exception {
        //*** Parameters
        String methodName = dis.readUTF();
        // A request frame holds the method name and parameter class name as modified-UTF strings,
        // then a four-byte length and that many bytes of compressed parameter data. An empty class
        // name selects a method without parameters.
        String parameterClassName = dis.readUTF();
        // Reads the data as it arrives, so a length larger than what is sent allocates no more than that
        int length = dis.readInt();
        // A negative length makes readNBytes throw, which ends the connection just like a short
        // read.
        byte[] parameterData = dis.readNBytes(length);
        if (parameterData.length < length) {
            throw new EOFException();
        }
        listen(methodName, parameterClassName, parameterData, dos);
    }

    private void listen(String name, DataInputStream dis, DataOutputStream dos) throws Exception {
        listen(dis, dos);
    }

    /**
     * Each reply here starts with the method name and a class name. What follows is a
     * length-prefixed compressed body for a result, length 0 for void, or a single UTF message
     * with no length for an exception class. Errors thrown by the invoked method and unknown
     * methods are answered this way and keep the connection open. Anything else is rethrown and
     * ends it.
     */
    private void listen(String methodName, String parameterClassName, byte[] parameterData, DataOutputStream dos) throws Exception {
        Object result = null;
        try {
            Method method = null;
            if (parameterClassName.length() > 0) {
                //-- With parameter
                method = findMethod(methodName, parameterClassName);
                // The target type comes from the matched method, whose parameter name already
                // equals parameterClassName. A decoding failure goes to the last catch and
                // disconnects the client.
                Object objectParameter = Serialization.decompress(method.getParameterTypes()[0], parameterData);
                result = method.invoke(implementation, objectParameter);
            } else {
                //--  Without parameter
                method = findMethod(methodName, parameterClassName);
                result = method.invoke(implementation);
            }
            if (result != null) {
                dos.writeUTF(methodName);
                dos.writeUTF(result.getClass().getName());
                byte[] data = Serialization.compress(result);
                dos.writeInt(data.length);
                dos.write(data);
                dos.flush();
            } else {
                // A null from a void method is the normal case; from any other method it is
                // reported to the client as an error.
                if (method.getReturnType() == void.class) {
                    dos.writeUTF(methodName);
                    dos.writeUTF(void.class.getName());
                    dos.writeInt(0);
                    dos.flush();
                } else {
                    SerializationException exception = new SerializationException("Return type null");
                    dos.writeUTF(methodName);
                    dos.writeUTF(exception.getClass().getName());
                    dos.writeUTF(exception.getMessage());
                    dos.flush();
                }
            }
        } catch (InvocationTargetException exception) {
            SerializationException sException = null;
            // The cause is unwrapped from reflection. A SerializationException is sent as is; any
            // other cause is sent as its toString text, or "null" when there is no cause.
            if (exception.getCause() instanceof SerializationException) {
                sException = (SerializationException) exception.getCause();
            } else {
                sException = new SerializationException(String.valueOf(exception.getCause()));
            }
            dos.writeUTF(methodName);
            dos.writeUTF(sException.getClass().getName());
            // The stack message is sent when it is not empty; otherwise the plain message is.
            if (sException.getStackMessage().length() > 0) {
                dos.writeUTF(sException.getStackMessage());
            } else {
                dos.writeUTF(sException.getMessage());
            }
            dos.flush();
        } catch (NoSuchMethodException e) {
            SerializationException sException = new SerializationException("Method does not exists");
            dos.writeUTF(methodName);
            dos.writeUTF(sException.getClass().getName());
            dos.writeUTF(sException.getMessage());
            dos.flush();
        } catch (Exception exception) {
            // Rethrowing leaves the Connection loop, so the client is disconnected. An IOException
            // raised while writing in the catches above escapes directly, without this wrapping.
            throw new SerializationException(exception.getMessage());
        }
    }

    /**
     * Searches public methods, inherited ones included, and skips those declared by Object. Types
     * are compared by Class.getName, so nested classes need the '$' form. For example,
     * ("getStatus", "") matches only a no-argument getStatus. When several overloads match, the
     * first one from getMethods wins, and Java leaves that order unspecified.
     */
    private Method findMethod(String methodName, String parameterClassName) throws NoSuchMethodException {
        for (Method method : implementation.getClass().getMethods()) {
            if (method.getDeclaringClass() == Object.class || !method.getName().equals(methodName)) {
                continue;
            }
            Class<?>[] types = method.getParameterTypes();
            if (parameterClassName.length() > 0) {
                if (types.length == 1 && types[0].getName().equals(parameterClassName)) {
                    return method;
                }
            } else if (types.length == 0) {
                return method;
            }
        }
        throw new NoSuchMethodException(methodName);
    }

    /**
     * Counts open connections from one host. Two sockets from the same machine give 2. The read
     * lock keeps the list from changing during the count.
     */
    private int getConnections(String address) {
        int result = 0;
        mutex.lockRead();
        try {
            for (Connection conexion : lconnection) {
                try {
                    if (conexion.address.equals(address)) {
                        result++;
                    }
                } catch (Exception exception) {
                }
            }
        } finally {
            mutex.releaseRead();
        }
        return result;
    }

}
