// Stands in for the maker's library art.library: resources of the class path, else files of that path.
package art.library.utils.resources;

import java.awt.Image;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class Resources
{
	/**
	 * @return the URL of the resource, else of the file, else null
	 */
	public static URL getResourceURL(String path)
	{
		try
		{
			URL url = Resources.class.getClassLoader().getResource(path);
			if (url == null && new File(path).isFile())
			{
				url = new File(path).toURI().toURL();
			}
			return url;
		}
		catch (Exception exception)
		{
			return null;
		}
	}

	/**
	 * @return the image, else null
	 */
	public static Image getResourceImage(String path)
	{
		try
		{
			return ImageIO.read(getResourceURL(path));
		}
		catch (Exception exception)
		{
			return null;
		}
	}

	public static byte[] getResourceBytes(String path) throws Exception
	{
		URL url = getResourceURL(path);
		if (url == null)
		{
			throw new FileNotFoundException(path);
		}
		try (InputStream input = url.openStream())
		{
			return input.readAllBytes();
		}
	}

	public static byte[] getResourceData(String path) throws Exception
	{
		return getResourceBytes(path);
	}
}
