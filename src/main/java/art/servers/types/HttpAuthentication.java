package art.servers.types;

import art.library.interop.serialization.Serialization;
import art.library.model.devices.user.User;
import art.library.utils.licence.Licence;
import art.servers.Shared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/*
 * Class used to authenticate a particular HTTP client session.
 */
@JsonPropertyOrder({ "Username", "Password", "Address", "Creation", "Expiration", "Inactivity", "Profile web" })
public class HttpAuthentication
{
    @JsonProperty("Username")     public String username = null;
    @JsonProperty("Password")     public String password = null;
    @JsonProperty("Address")      public String address  = null;
    @JsonProperty("Creation")     public long   tokenCreationTimestamp   = 0;
    @JsonProperty("Expiration")   public long   tokenExpirationTimestamp = 0;
    @JsonProperty("Inactivity")   public long   inactivity = 300;                    // Maximum inactivity allowed for each session
    
    
    public static final byte PROFILE_NONE     = 0;                           // All: Sign in, Sign out, Erase other authentication 
    public static final byte PROFILE_DOWNLOAD = 1;                           // All: Sign in, Sign out, + Download only 
    public static final byte PROFILE_READ     = 2;                           // All: Sign in, Sign out, + Read data
    public static final byte PROFILE_WRITE    = 3;                           // All: Sign in, Sign out, + Read-Write data
    public static final byte PROFILE_ADMIN    = 4;                           // All: Sign in, Sign out, + Read-Write everything
   

    @JsonProperty("Profile web")  public int profileWebServer = PROFILE_NONE; // Assigned web server privilege
    @JsonProperty("Result code")    public int  resultCode    = 0;                                    
    @JsonProperty("Result message") public String resultMessage = null;                       
    @JsonProperty("User profile")   public String profile       = null;                       // User profile payload
     
    @JsonIgnore
    // Authenticated user
    public  User  user       = null;

    
    @JsonIgnore
    public  long   lastRequestTimestamp = 0; // Timestamp of the last request
    @JsonIgnore
    public  String userAgent            = null; // User agent of the HTTP client
    @JsonIgnore
    public  String session              = null; // Session cookie of the HTTP client
   
    
    /*
     * Class constructor
     */
    public HttpAuthentication()
    {
        
    }
    
    /*
     * Class constructor stating credentials and remote address
     */
    @JsonIgnore
    public HttpAuthentication(String username, String password, String address)
        throws Exception
    {
        this.username             = username;
        this.password             = password;
        this.address              = address;
        this.tokenCreationTimestamp   = System.currentTimeMillis();
        this.tokenExpirationTimestamp = tokenCreationTimestamp;
    }
    
    /*
     * Class constructor stating credentials, remote address and result
     */
    @JsonIgnore
    public HttpAuthentication(String username, String password, String address, int resultCode, String resultMessage)
        throws Exception
    {
        this.username             = username;
        this.password             = password;
        this.address              = address;
        this.resultCode           = resultCode;
        this.resultMessage        = resultMessage;
        this.tokenCreationTimestamp   = System.currentTimeMillis();
        this.tokenExpirationTimestamp = tokenCreationTimestamp;
    }
    
    /*
     * Class constructor stating credentials, remote address and user profile
     */
    @JsonIgnore
    public HttpAuthentication(String username, String password, String address, String profile)
        throws Exception
    {
        this.username             = username;
        this.password             = password;
        this.address              = address;
        this.profile              = profile;
        this.tokenCreationTimestamp   = System.currentTimeMillis();
        this.tokenExpirationTimestamp = tokenCreationTimestamp;
    }
    
    /*
     * Class constructor stating credentials, remote address and web server profile
     */
    public HttpAuthentication(String username, String password, String address, byte profile)
        throws Exception
    {
        this.username             = username;
        this.password             = password;
        this.address              = address;
        this.profileWebServer     = profile;
        this.tokenCreationTimestamp   = System.currentTimeMillis();
        this.tokenExpirationTimestamp = this.tokenCreationTimestamp;
    }
    
    /*
     * Verifies the remote address and the token expiration
     */
    @JsonIgnore
    public boolean isTokenValid(String remoteAddress) throws Exception
    {
        // First time authentication, within the inactivity allowed since its creation
        boolean isvalid = (this.tokenExpirationTimestamp == this.tokenCreationTimestamp) && (this.tokenCreationTimestamp + this.inactivity * 1000 >= System.currentTimeMillis());
        
        // Does not allow authentication from different network devices
        if(remoteAddress.equalsIgnoreCase(this.address) == false) isvalid = false;
        else
        if(isvalid == false)
        {
            isvalid = this.tokenExpirationTimestamp >= System.currentTimeMillis();
        }

        return isvalid;
    }

    @JsonIgnore
    public HttpToken getHttpToken() throws Exception
    {
        HttpToken httptoken = new HttpToken();
        
        if(this.resultCode == Shared.RESULT_OK || this.resultCode == Shared.ERROR_FIRST_ACCESS) httptoken.token = URLEncoder.encode(Licence.encrypt(Serialization.toString(this)), StandardCharsets.UTF_8.toString());
        httptoken.profile       = this.profile;
        httptoken.resultCode    = this.resultCode;
        httptoken.resultMessage = this.resultMessage;
        
        return httptoken;
    }
    
    @JsonIgnore
    public void updateExpirationTimestamp()
    {
        this.tokenExpirationTimestamp = Math.max(this.tokenCreationTimestamp, this.lastRequestTimestamp) + this.inactivity * 1000;
    }
}
