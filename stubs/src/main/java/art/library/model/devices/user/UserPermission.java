// Stands in for the maker's library art.library: the permissions of a user, kept whole by the servers.
package art.library.model.devices.user;

public class UserPermission
{
}
