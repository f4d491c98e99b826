/*
 * Plain data returned to an HTTP client after sign-in; HttpAuthentication.getHttpToken fills all
 * four fields from its own state.
 */
package art.servers.types;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

/*
 * Token returned to an HTTP client after authentication.
 */
@JsonPropertyOrder({ "Token", "Profile", "Result code", "Result message" })
public class HttpToken
{
    // URL-encoded, encrypted serialization of the authentication; stays null unless the result
    // code is Shared.RESULT_OK or Shared.ERROR_FIRST_ACCESS.
    @JsonProperty("Token")          public String token         = null;
    @JsonProperty("Profile")        public String profile       = null;
    @JsonProperty("Result code")    public int    resultCode    = 0;                                    
    @JsonProperty("Result message") public String resultMessage = null;                       
   
    
    /*
     * Class constructor
     */
    public HttpToken()
    {
        
    }
}
