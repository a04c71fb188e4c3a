/*
 * Loads short sounds into at most 24 players and plays them by the small id that load returns.
 * load maps a file extension to a MIME type, accepts it only if the platform lists that type,
 * builds a player from the resource bytes and stores it in the next slot. play walks a player
 * through realize, prefetch and start; stopAll stops every slot, and playerUpdate stops a player
 * at the end of its media. getInstance creates one shared instance on first call.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{
	/**
	 * Index of the last filled slot; -1 means none.
	 */
	private byte lastIndex;
	/**
	 * When false, play does nothing; loading and stopping still work.
	 */
	public boolean enabled;

	private String[] contentTypes;
	private boolean[] contentAvailable;

	private Player[] players;

	private static SoundPlayer instance;

	public SoundPlayer()
	{
		this.contentAvailable = new boolean[] { false, false, false, false };
		// Types the platform supports for any protocol; load and initFormatFlags check against
		// this list.
		this.contentTypes = Manager.getSupportedContentTypes(null);
		this.lastIndex = -1;

		this.players = new Player[24];
		this.enabled = true;

		this.initFormatFlags();
	}

	public static final SoundPlayer getInstance()
	{
		if (instance == null)
		{
			instance = new SoundPlayer();
		}

		return instance;
	}

	/**
	 * Returns -1 for a null path, an unknown or unsupported type, a failed player, or when all 24
	 * slots are used. A failed player uses no slot, but every call past the 24th still advances
	 * lastIndex.
	 */
	public final byte load(String path)
	{
		byte id = -1;

		if (path == null)
		{
			return id;
		}

		String mime = getMimeType(path);

		if ((mime != null) && (this.isContentTypeSupported(mime)))
		{
			Player player = createPlayer(path, mime);

			if (player != null)
			{
				this.lastIndex++;

				if (this.lastIndex < 24)
				{
					this.players[this.lastIndex] = player;
					this.players[this.lastIndex].setLoopCount(1);

					id = this.lastIndex;
				}
			}
		}

		return id;
	}

	private final boolean isContentTypeSupported(String contentType)
	{
		boolean result = false;

		int length = this.contentTypes.length;

		for (int i = 0; i < length; i++)
		{
			if (contentType.equals(this.contentTypes[i]))
			{
				result = true;

				break;
			}
		}

		return result;
	}

	private final void initFormatFlags()
	{
		final int FORMAT_MIDI = 0;
		final int FORMAT_WAV = 1;
		final int FORMAT_MP3 = 2;
		final int FORMAT_AMR = 3;
		final int FORMAT_COUNT = 4;

		for (int i = 0; i < FORMAT_COUNT; i++)
		{
			String mimeType = null;

			switch (i)
			{
				case FORMAT_MIDI:
				{
					mimeType = "audio/midi";

					break;
				}

				case FORMAT_WAV:
				{
					mimeType = "audio/wav";

					break;
				}

				case FORMAT_MP3:
				{
					mimeType = "audio/mp3";

					break;
				}

				case FORMAT_AMR:
				{
					mimeType = "audio/amr";

					break;
				}
			}

			this.contentAvailable[i] = this.isContentTypeSupported(mimeType);
		}
	}

	private static String getMimeType(String name)
	{
		// Takes the text from the last '.', so a name without one makes substring throw.
		String ext = name.substring(name.lastIndexOf('.')).toLowerCase();

		if (ext.equals(".mid"))
		{
			return "audio/midi";
		}
		else if (ext.equals(".wav"))
		{
			return "audio/wav";
		}
		else if (ext.equals(".amr"))
		{
			return "audio/amr";
		}
		else if (ext.equals(".mp3"))
		{
			return "audio/mp3";
		}
		else if (ext.equals(".mp4"))
		{
			return "audio/mp4";
		}
		else
		{
			return null;
		}
	}

	public final void play(int id)
	{
		if (this.enabled && id >= 0 && id < 24)
		{
			startPlayer(this.players[id]);
		}
	}

	private final void startPlayer(Player player)
	{
		if (player != null)
		{
			try
			{
				// Each branch recurses until the player is prefetched and then starts it; a
				// started or closed player is left alone, so a sound already playing is not
				// restarted. Exceptions are dropped.
				switch (player.getState())
				{
					case Player.UNREALIZED:
					{
						player.realize();
						player.prefetch();
						startPlayer(player);

						break;
					}

					case Player.REALIZED:
					{
						player.prefetch();
						startPlayer(player);

						return;
					}

					case Player.PREFETCHED:
					{
						player.start();

						return;
					}
				}
			}

			catch (Exception exception)
			{
			}
		}
	}

	private static void stopPlayer(Player player)
	{
		if (player != null)
		{
			// Repeats stop until the state leaves STARTED, retrying whenever stop throws.
			while (player.getState() == Player.STARTED)
			{
				try
				{
					player.stop();
				}
				catch (Exception exception)
				{
				}
			}
		}
	}

	public final void stopAll()
	{
		for (int i = 0; i < 24; i++)
		{
			stopPlayer(this.players[i]);
		}
	}

	private static Player createPlayer(String name, String mimeType)
	{
		Player player = null;

		try
		{
			byte[] b = ResourceLoader.getInstance().loadBytes(name);
			ByteArrayInputStream inputStream = new ByteArrayInputStream(b);

			player = Manager.createPlayer(inputStream, mimeType);

			// On failure the player is closed and null is returned, so load reports -1.
			player.realize();
		}
		catch (Exception exception)
		{
			if (player != null)
			{
				player.close();

				player = null;
			}
		}

		return player;
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
		// Compared by reference with the library constant.
		if (event == PlayerListener.END_OF_MEDIA)
		{
			try
			{
				player.stop();
			}
			catch (Exception exception)
			{
			}
		}
	}
}
