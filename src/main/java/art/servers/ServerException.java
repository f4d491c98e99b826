package art.servers;

/**
 * Error of the server
 */
public class ServerException extends Exception {

    public ServerException(String message){

        super(message);

    }

    /**
     * @return Returns the remote stack of the error; empty when the error carries only its message.
     */
    public String getStackMessage(){

        return "";

    }

}
