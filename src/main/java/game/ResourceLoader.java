/*
 * Loads classpath resources by name, as images or raw bytes, through one lazily created shared
 * instance. Names are resolved from the classpath root, and any failure is printed and returned as
 * null, so callers must check for null.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader
{
	private static ResourceLoader instance;

	public static final ResourceLoader getInstance()
	{
		if (instance == null)
		{
			instance = new ResourceLoader();
		}

		return instance;
	}

	public final Image loadImage(String name)
	{
		try
		{
			return Image.createImage("/" + name);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public final byte[] loadBytes(String name)
	{
		try
		{
			InputStream input = getClass().getResourceAsStream("/" + name);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int amount;

			// Copies 1024-byte reads until read returns -1 at end of stream.
			while ((amount = input.read(buffer)) != -1)
			{
				output.write(buffer, 0, amount);
			}

			input.close();
			return output.toByteArray();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}
}
