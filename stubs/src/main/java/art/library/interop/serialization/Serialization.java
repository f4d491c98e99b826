// Stands in for the maker's library art.library: JSON and the binary TCP protocol of interop calls.
package art.library.interop.serialization;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Serialization
{
	// Plain JSON of the public fields
	private static final ObjectMapper mapper = mapper();

	// JSON that names the class of each value (of art, java.lang and java.util), so that values keep their classes across the TCP protocol
	private static final ObjectMapper typed = mapper().activateDefaultTyping(BasicPolymorphicTypeValidator.builder().allowIfSubType("art.").allowIfSubType("java.lang.").allowIfSubType("java.util.").allowIfSubTypeIsArray().build(), ObjectMapper.DefaultTyping.NON_FINAL);

	private static ObjectMapper mapper()
	{
		ObjectMapper mapper = new ObjectMapper();
		mapper.setVisibility(PropertyAccessor.GETTER, Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE);
		mapper.setVisibility(PropertyAccessor.SETTER, Visibility.NONE);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		return mapper;
	}

	public static String toString(Object object) throws SerializationException
	{
		try
		{
			return mapper.writeValueAsString(object);
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.getMessage());
		}
	}

	public static <T> T deserialize(Class<T> type, String data) throws SerializationException
	{
		try
		{
			return mapper.readValue(data, type);
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.getMessage());
		}
	}

	public static byte[] compress(Object object) throws SerializationException
	{
		try
		{
			return typed.writerFor(Object.class).writeValueAsBytes(object);
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.getMessage());
		}
	}

	public static <T> T decompress(Class<T> type, byte[] data) throws SerializationException
	{
		try
		{
			return typed.readValue(data, type);
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.getMessage());
		}
	}

	/**
	 * Calls a method of a remote listener: writes the method, the class of its parameter, the length
	 * of the parameter and the parameter; reads the method, the class of the answer and the answer
	 */
	public static Object invoke(String method, Object parameter, String address, int port, int timeout) throws SerializationException
	{
		try (Socket socket = new Socket())
		{
			socket.connect(new InetSocketAddress(address, port), timeout);
			socket.setSoTimeout(timeout);
			DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
			DataInputStream dis = new DataInputStream(socket.getInputStream());
			byte[] data = (parameter == null) ? new byte[0] : compress(parameter);
			dos.writeUTF(method);
			dos.writeUTF((parameter == null) ? "" : parameter.getClass().getName());
			dos.writeInt(data.length);
			dos.write(data);
			dos.flush();
			dis.readUTF();
			String className = dis.readUTF();
			if (className.equals(SerializationException.class.getName()))
			{
				throw new SerializationException(dis.readUTF());
			}
			data = new byte[dis.readInt()];
			dis.readFully(data);
			return className.equals(void.class.getName()) ? null : decompress(Class.forName(className), data);
		}
		catch (SerializationException exception)
		{
			throw exception;
		}
		catch (Exception exception)
		{
			throw new SerializationException(exception.toString());
		}
	}
}
