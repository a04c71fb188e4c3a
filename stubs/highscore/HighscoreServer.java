/*
 * Stand-in for the game's online highscore server (GameMIDlet.serverUrl), which is not rebuilt: a plain server
 * on this machine. It speaks the framing of game.ServerRequest (three 5 bytes, the length, the payload in
 * GameMIDlet.encode) and answers from what it is sent, keeping it in memory:
 * - request 3 (opCode 3, is this phone registered): a new phone is issued a code (status 4 and the code);
 *   a phone that has one already (its settings were lost) is asked to type it (status 0).
 * - request 2 (opCode 1, a typed code): a code this server issued is accepted and the phone bound to it
 *   (status 0), any other is wrong (status 2, the client asks again).
 * - request 0 (opCode 134, the statistics of GameCanvas.writeState): added to the phone's code and answered
 *   with the ranked table GameCanvas.readSaveEntries reads (status 0).
 * A phone is its deviceName and sessionId.
 *
 * Run: mvn -q exec:java@highscores (port 8642)
 */
package highscore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import z.playw.alexa.GameMIDlet;

public final class HighscoreServer implements HttpHandler
{
	private static final int TOP = 10;
	private static final String CODE_LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ";

	private final HttpServer server;
	// phone -> Player, code -> Player, and the players in the order they registered
	private final Hashtable phones = new Hashtable();
	private final Hashtable codes = new Hashtable();
	private final Vector players = new Vector();
	private final Random random = new Random();

	private static final class Player
	{
		String code;
		String name;
		long playSeconds;
		int kills;
		int items;
		int levels;
		int bonus;
		int unlockedLevels;

		// the points Game.endLevel gives: 500 a level, 100 a kill, 200 an item, and the best bonus
		long score()
		{
			return 500L * levels + 100L * kills + 200L * items + bonus;
		}
	}

	private HighscoreServer(HttpServer server)
	{
		this.server = server;
	}

	public static HighscoreServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		HighscoreServer highscores = new HighscoreServer(server);
		server.createContext("/highscores", highscores);
		server.start();
		return highscores;
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
		start(port);
		System.out.println("Highscore stand-in at http://localhost:" + port + "/highscores");
	}

	public void handle(HttpExchange exchange) throws IOException
	{
		byte[] encoded = GameMIDlet.encode(answer(readAll(exchange.getRequestBody())));
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		output.write(new byte[] {5, 5, 5});
		output.writeInt(encoded.length);
		output.write(encoded);
		exchange.sendResponseHeaders(200, buffer.size());
		OutputStream body = exchange.getResponseBody();
		buffer.writeTo(body);
		body.close();
	}

	// the decoded answer: its length, the status and the data
	private synchronized byte[] answer(byte[] request) throws IOException
	{
		try
		{
			DataInputStream framing = new DataInputStream(new ByteArrayInputStream(request));
			if (framing.readByte() != 5 || framing.readByte() != 5 || framing.readByte() != 5)
			{
				return reply(6, new byte[] {-7});
			}
			byte[] payload = new byte[framing.readInt()];
			framing.readFully(payload);
			ByteArrayInputStream bytes = new ByteArrayInputStream(GameMIDlet.decode(payload));
			DataInputStream input = new DataInputStream(bytes);
			input.readInt();	// the size, as the client counts it
			short opCode = input.readShort();
			input.skipBytes(3);	// 0, 0, the client type
			GameMIDlet.readString(bytes);	// the game code
			GameMIDlet.readString(bytes);	// the game version
			String deviceName = GameMIDlet.readString(bytes);
			String phone = deviceName + "/" + input.readLong();
			Player player = (Player)phones.get(phone);
			switch (opCode)
			{
				case 3:
					if (player != null)
					{
						return reply(0, new byte[0]);
					}
					return reply(4, GameMIDlet.encodeString(register(phone).code));
				case 1:
					player = (Player)codes.get(new String(readAll(bytes), "UTF-8").trim().toUpperCase());
					if (player == null)
					{
						return reply(2, new byte[0]);
					}
					phones.put(phone, player);
					return reply(0, new byte[0]);
				case 134:
					if (player == null)
					{
						// the server does not know the phone (it was restarted): a new code, the client keeps its statistics
						return reply(4, GameMIDlet.encodeString(register(phone).code));
					}
					upload(player, deviceName, bytes);
					return reply(0, table(player));
				default:
					return reply(6, new byte[] {-8});
			}
		}
		catch (IOException e)
		{
			return reply(6, new byte[] {-7});
		}
	}

	private Player register(String phone)
	{
		Player player = new Player();
		do
		{
			StringBuffer letters = new StringBuffer();
			for (int i = 0; i < 6; i++)
			{
				letters.append(CODE_LETTERS.charAt(random.nextInt(CODE_LETTERS.length())));
			}
			player.code = letters.toString();
		}
		while (codes.containsKey(player.code));
		codes.put(player.code, player);
		phones.put(phone, player);
		players.addElement(player);
		return player;
	}

	// GameCanvas.writeState: the kind of upload, ServerRequest.writeStats, then the game, the bonus and the levels
	private void upload(Player player, String deviceName, ByteArrayInputStream bytes) throws IOException
	{
		DataInputStream input = new DataInputStream(bytes);
		byte kind = input.readByte();
		input.skipBytes(2);	// busy, the count of uploads
		player.playSeconds += input.readLong();
		player.kills += input.readInt();
		player.items += input.readInt();
		player.levels += input.readInt();
		input.skipBytes(1);
		GameMIDlet.readString(bytes);	// the game id
		GameMIDlet.readString(bytes);	// the version
		int bonus = input.readInt();
		int unlockedLevels = input.readInt();
		player.name = deviceName;
		player.unlockedLevels = Math.max(player.unlockedLevels, unlockedLevels);
		if (kind != 3)	// 3 only asks for the table
		{
			player.bonus = Math.max(player.bonus, bonus);
		}
	}

	// the table of GameCanvas.readSaveEntries: the top ten and the player's own row below them
	private byte[] table(Player mine) throws IOException
	{
		Vector ranked = new Vector();
		for (int i = 0; i < players.size(); i++)
		{
			Player player = (Player)players.elementAt(i);
			if (player.name == null)
			{
				continue;
			}
			int at = 0;
			while (at < ranked.size() && ((Player)ranked.elementAt(at)).score() >= player.score())
			{
				at++;
			}
			ranked.insertElementAt(player, at);
		}
		int shown = Math.min(TOP, ranked.size());
		int mineAt = ranked.indexOf(mine);
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		output.writeByte(mineAt >= shown ? shown + 1 : shown);
		output.writeInt(ranked.size());
		for (int i = 0; i < ranked.size(); i++)
		{
			Player player = (Player)ranked.elementAt(i);
			if (i < shown || i == mineAt)
			{
				int level = Math.min(99, player.unlockedLevels);
				output.writeInt(i + 1);
				output.write(GameMIDlet.encodeString(player.name));
				output.write(("L" + (level < 10 ? "0" : "") + level).getBytes());
				output.writeLong(player.score());
				output.writeInt((int)player.playSeconds);
			}
		}
		return buffer.toByteArray();
	}

	private static byte[] reply(int status, byte[] data) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(buffer);
		output.writeInt(1 + data.length);
		output.writeByte(status);
		output.write(data);
		return buffer.toByteArray();
	}

	private static byte[] readAll(InputStream input) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		for (int b; (b = input.read()) != -1;)
		{
			buffer.write(b);
		}
		return buffer.toByteArray();
	}
}
