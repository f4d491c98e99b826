/*
 * Serves a plain-text debug feed. println queues each message for every connected debug client,
 * can store Trace objects through the first historical persistence of the database controller, and
 * echoes the message with a timestamp to standard output and to the window when one exists. The
 * run loop, which the constructor does not start, accepts clients on the configured port and
 * admits allowed addresses while below maximumConnections. Each DebugConnection owns a queue and a
 * thread that writes queued messages as text lines until a write fails or it is interrupted.
 * mutexConnection guards the client list; each connection's mutex guards its queue.
 */
package art.servers.controller;

import art.library.model.transactions.traces.Trace;
import art.library.model.transactions.traces.TracePersistance;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerDEBUG;

import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Server debug
 */
public class ControllerListenerDebug extends Thread {

    //--**************************************************************************
    //---Constants
    //--**************************************************************************
    public static final int TYPE_INFORMATION = 1;
    public static final int TYPE_WARNING = 2;
    public static final int TYPE_ERROR = 3;
    //--**************************************************************************
    //---Properties
    //--**************************************************************************
    private String name = null;
    /**
     * Additions and removals on lconnection take its write lock; println walks the list under its
     * read lock.
     */
    private Mutex mutexConnection = new Mutex();
    private ServerSocket serverSocket = null;
    private List<DebugConnection> lconnection = new ArrayList<>();
    private ConfigurationListenerDEBUG configuration = null;

    //--**************************************************************************
    //---Constructor
    //--**************************************************************************
    public ControllerListenerDebug(ConfigurationListenerDEBUG configuration) {
        this.configuration = configuration;
        this.name = Shared.getMessage("Listener DEBUG");
        setName(name);
    }

    /**
     * Queueing under the read lock keeps a client from being removed mid-walk. Every client gets
     * the same object reference, which becomes text only when that client's thread sends it.
     */
    public void println(Object object, boolean save) {
        mutexConnection.lockRead();
        try {
            for (DebugConnection connection : lconnection) {
                connection.addMessage(object);
            }
        } catch (Exception e) {
        }
        mutexConnection.releaseRead();

        // Only Trace objects are stored, and only when save is set and a database controller
        // exists. A missing username becomes "-" before the trace is queued for asynchronous
        // storage. Storage failures are dropped, so printing still happens.
        if (save && Shared.controllerDatabase != null && object instanceof Trace) {
            Trace trace = (Trace) object;
            try {
                if (trace.username == null) {
                    trace.username = "-";
                }

                TracePersistance tracePersistance = new TracePersistance(trace);
                Shared.controllerDatabase.getHistoricalPersistance().get(0).addObject_asynchronous(tracePersistance);

            } catch (Exception exception) {
            }
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(Shared.getMessage("dd/MM/yyyy HH:mm:ss.SSS"));
        System.out.println(dateFormat.format(System.currentTimeMillis()) + " : " + object);
        if (Shared.window != null) {
            Shared.window.addTrace(object);
        }
    }

    //--**************************************************************************
    //---Activity
    //--**************************************************************************
    /**
     * Running
     */
    @Override
    public void run() {
        Shared.traceInformation(name, "Starting");
        while (!isInterrupted()) {
            try {
                if (serverSocket == null) {
                    // The socket is created once and then kept. A failed creation leaves it null
                    // and is retried after the 100 ms pause.
                    serverSocket = new ServerSocket(configuration.port);
                    // A timeout of zero makes accept block until a client arrives.
                    serverSocket.setSoTimeout(0);
                }
                Socket clientSocket = serverSocket.accept();
                connection(clientSocket);
            } catch (Exception exception) {
                // Any failure, including a failed accept, is followed by a 100 ms pause so the
                // loop does not spin on repeated errors.
                try {
                    sleep(100);
                } catch (Exception e) {
                }
            }
        }
        try {
            // If the socket was never opened, the null dereference is caught and ignored.
            serverSocket.close();
        } catch (Exception exception) {
        }
        Shared.traceInformation(name, "Finishing");
    }

    /**
     * Only an admitted client returns early; a rejected client or a failure falls through to the
     * close below.
     */
    private void connection(Socket clientSocket) {
        try {
            if (configuration.allowed(clientSocket.getInetAddress().getHostAddress())) {
                // With maximumConnections = 3 and three clients connected, a fourth is traced as
                // an error and its socket closed.
                if (lconnection.size() < configuration.maximumConnections) {
                    DebugConnection conexion = new DebugConnection(clientSocket);
                    addConnection(conexion);
                    conexion.start();
                    return;
                } else {
                    Shared.traceError(name, "Connecting", Shared.getMessage("Connection rejected due too many connections"), null);
                }
            } else {
                Shared.traceWarning(name, "Connecting", clientSocket.getInetAddress().getHostAddress(), Shared.getMessage("Connection rejected due too many connections"));
            }
        } catch (Exception exception) {

        }
        try {
            clientSocket.close();
        } catch (Exception E) {
        }
    }

    private void addConnection(DebugConnection connection) throws Exception {
        mutexConnection.lockWrite();
        try {
            lconnection.add(connection);
        } catch (Exception exception) {

        }
        mutexConnection.releaseWrite();
    }

    private void removeConnection(DebugConnection connection) {
        mutexConnection.lockWrite();
        try {
            lconnection.remove(connection);
        } catch (Exception exception) {

        }
        mutexConnection.releaseWrite();
    }

    //--**************************************************************************
    //---Internal conection
    //--**************************************************************************
    private class DebugConnection extends Thread {

        //* Conexión
        private Socket socket = null;
        /**
         * Pending messages for this client, appended by println and sent in order by this thread.
         */
        public List<Object> ltrace = new ArrayList<>();
        public Mutex mutex = new Mutex();

        public DebugConnection(Socket socket) {
            this.socket = socket;
            String address = socket.getInetAddress().getHostAddress();
            String name = address + ":" + socket.getPort();
            setName("DebugConnection " + name);
        }

        public void addMessage(Object object) {
            mutex.lockWrite();
            ltrace.add(object);
            mutex.releaseWrite();
        }

        @Override
        public void run() {
            try {
                while (!isInterrupted()) {
                    // An empty queue is checked every 100 ms, so a new message may wait up to that
                    // long before it is sent.
                    if (ltrace.size() > 0) {
                        // Others add to the list under the mutex; only this thread removes from it
                        mutex.lockRead();
                        Object trace = ltrace.get(0);
                        mutex.releaseRead();
                        // Each line is the object's toString followed by CRLF, encoded with the
                        // platform default charset.
                        String message = trace.toString() + "\r\n";
                        if (message != null) {
                            socket.getOutputStream().write(message.getBytes());
                        }
                        mutex.lockWrite();
                        // The head is removed only after its write succeeds. A failed write ends
                        // the thread and leaves the rest of the queue unsent.
                        ltrace.remove(0);
                        mutex.releaseWrite();
                    } else {
                        sleep(100);
                    }
                }
            } catch (Exception err) {
            }
            // After an interrupt or a write error, the socket is closed and the client is removed
            // from the shared list, so println stops queueing for it.
            close();
        }

        public void close() {
            try {
                socket.close();
            } catch (Exception err) {
            }
            try {
                removeConnection(this);
            } catch (Exception err) {
            }
        }

    }

}
