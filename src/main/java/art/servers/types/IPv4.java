package art.servers.types;

/*
 * IPv4 addresses and masks as numbers.
 */
public class IPv4
{
    /*
     * The address "a.b.c.d" as a number
     */
    public static long toLong(String address)
    {
        long result = 0;
        for(String part : address.trim().split("\\."))
            result = (result << 8) | Integer.parseInt(part);
        return result;
    }

    /*
     * The mask of that prefix length: 24 is 255.255.255.0
     */
    public static long toLong(int prefixLength)
    {
        return (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
    }
}
