/*
 * Drives game.ServerRequest inside the emulated phone through reflection, against either a
 * scripted HTTP server or the HighscoreServer. The scripted server drains each request, then
 * answers with the next body queued in answers, so each test sets what the client will receive.
 * The framed helpers build the frame the client parses: three 5 bytes, an int length, then the
 * payload run through GameMIDlet.encode. The phone and both servers live in fields that stop()
 * releases after each test.
 */
package game;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import highscore.HighscoreServer;
import z.playw.alexa.GameMIDlet;

/** ServerRequest's framing and its error paths, and what the registration does with each status. */
public class ServerRequestTest
{
	/**
	 * Each is set only by the test that needs it, which is why stop() checks every one for null.
	 */
	private Phone phone;
	private HttpServer scripted;
	private HighscoreServer highscores;
	// the bodies the scripted server answers, one a request (the last one repeats); a null answers HTTP 500
	private final Vector answers = new Vector();

	/**
	 * Runs after every test so the device and the ports 8642 and 8643 are free for the next test.
	 */
	@After
	public void stop() throws Exception
	{
		if (phone != null)
		{
			phone.stop();
		}
		if (scripted != null)
		{
			scripted.stop(0);
		}
		if (highscores != null)
		{
			highscores.stop();
		}
	}

	private void script(int port) throws Exception
	{
		scripted = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		scripted.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws java.io.IOException
			{
				InputStream request = exchange.getRequestBody();
				// The request body is read to its end before any answer is sent.
				while (request.read() != -1)
				{
				}
				// With two or more bodies queued the first is removed; the last one stays, so a
				// queue of A then B answers A, then B to every later request.
				byte[] body = (byte[])(answers.size() > 1 ? answers.remove(0) : answers.elementAt(0));
				if (body == null)
				{
					// A length of -1 sends the status with no body.
					exchange.sendResponseHeaders(500, -1);
					exchange.close();
					return;
				}
				exchange.sendResponseHeaders(200, body.length);
				OutputStream output = exchange.getResponseBody();
				output.write(body);
				output.close();
			}
		});
		scripted.start();
	}

	/** An answer in the framing: three 5 bytes, the length, the encoded payload. */
	private static byte[] framed(byte[] payload) throws Exception
	{
		byte[] encoded = GameMIDlet.encode(payload);
		ByteArrayOutputStream framed = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(framed);
		output.write(new byte[] {5, 5, 5});
		output.writeInt(encoded.length);
		output.write(encoded);
		return framed.toByteArray();
	}

	/** The payload's length counts the status and the data. */
	private static byte[] framed(int status, byte[] data) throws Exception
	{
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(payload);
		// The int counts the status byte plus the data, so three bytes of data write 4.
		output.writeInt(1 + data.length);
		output.writeByte(status);
		output.write(data);
		return framed(payload.toByteArray());
	}

	/** Runs a request of the type in the MIDlet: its status and the first byte of its data. */
	static int[] request(Phone phone, int type, ByteArrayOutputStream body) throws Exception
	{
		// The class is looked up through the phone, so the request is built by the device's own
		// copy; run() then does the whole exchange on this thread.
		Object request = phone.type("game.ServerRequest").getConstructor(int.class, ByteArrayOutputStream.class).newInstance(new Integer(type), body);
		((Runnable)request).run();
		ByteArrayInputStream data = (ByteArrayInputStream)request.getClass().getField("responseData").get(request);
		// -100 marks a missing responseData; otherwise the first byte is cast to byte, so negative
		// error codes such as -5 come back as they were written.
		return new int[] {((Integer)request.getClass().getField("status").get(request)).intValue(), data == null ? -100 : (byte)data.read()};
	}

	private int[] request(int type, ByteArrayOutputStream body) throws Exception
	{
		return request(phone, type, body);
	}

	/** The body GameCanvas.writeState writes: the kind, the statistics, the game, the bonus and the levels. */
	static ByteArrayOutputStream upload(Phone phone) throws Exception
	{
		ByteArrayOutputStream upload = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(upload);
		output.writeByte(1);
		// loadStats runs first so writeStats writes the statistics the device has stored.
		phone.type("game.ServerRequest").getMethod("loadStats").invoke(null);
		phone.type("game.ServerRequest").getMethod("writeStats", DataOutputStream.class).invoke(null, output);
		// The byte HighscoreServer.upload skips, then the two strings it reads past, the bonus (0)
		// and the unlocked levels (2).
		output.writeByte(5);
		output.write(GameMIDlet.encodeString("alexa"));
		output.write(GameMIDlet.encodeString("1.0.0"));
		output.writeInt(0);
		output.writeInt(2);
		return upload;
	}

	@Test
	public void framingAndItsErrorPaths() throws Exception
	{
		phone = Phone.start();
		phone.set("z.playw.alexa.GameMIDlet", "serverUrl", "http://localhost:8643/highscores");
		// Nothing listens on 8643 yet, so the connection fails and the status is 6 with -5.
		int[] result = request(3, new ByteArrayOutputStream());
		assertEquals(6, result[0]);
		assertEquals(-5, result[1]);

		script(8643);
		answers.addElement(null);
		result = request(3, new ByteArrayOutputStream());
		assertEquals("HTTP 500", 6, result[0]);
		assertEquals(-6, result[1]);

		answers.setElementAt(new byte[] {0, 0, 0, 2, 1, 9}, 0);
		result = request(3, new ByteArrayOutputStream());
		assertEquals("no header: the search for it read the body", 6, result[0]);
		assertEquals(-1, result[1]);

		// The header promises ten bytes but only three follow.
		answers.setElementAt(new byte[] {5, 5, 5, 0, 0, 0, 10, 1, 2, 3}, 0);
		result = request(3, new ByteArrayOutputStream());
		assertEquals("a short payload", 6, result[0]);
		assertEquals(-5, result[1]);

		// The payload decodes, but its own length field of 10 exceeds the single byte after it.
		answers.setElementAt(framed(new byte[] {0, 0, 0, 10, 0}), 0);
		result = request(3, new ByteArrayOutputStream());
		assertEquals("a length beyond the data", 6, result[0]);
		assertEquals(-1, result[1]);

		scripted.stop(0);
		scripted = null;
		// The HighscoreServer takes over the same port; addStats records play seconds, kills,
		// items and levels before this phone ever registers.
		highscores = HighscoreServer.start(8643);
		phone.type("game.ServerRequest").getMethod("addStats", long.class, int.class, int.class, int.class)
			.invoke(null, new Long(5000), new Integer(3), new Integer(0), new Integer(1));
		// The server does not know this phone, so it issues a code with status 4.
		result = request(3, new ByteArrayOutputStream());
		assertEquals(4, result[0]);
		ByteArrayOutputStream upload = upload(phone);
		// Request 0 reaches the server as opCode 134; the phone is registered now, so it answers 0
		// with the table.
		result = request(0, upload);
		assertEquals("a stand-in answers request 0 from a registered phone", 0, result[0]);
		phone.type("game.ServerRequest").getMethod("loadStats").invoke(null);
		assertEquals("the uploaded statistics start again", new Integer(0), phone.get("game.ServerRequest", "totalKills"));
		assertEquals(new Byte((byte)1), phone.get("game.ServerRequest", "successCount"));
	}

	/** Register now? yes, then the answer to request 3 with each status the client knows. */
	@Test
	public void eachStatusOfTheRegistration() throws Exception
	{
		script(8642);
		phone = MenusTest.firstStart(0, false);
		String[] network = (String[])phone.get("networkStrings");
		// Each pass queues the status under test followed by a status 4, which answers any later
		// request.
		int[] statuses = {1, 5, 9, 3};
		String[] shown = {network[9], network[12], network[7] + ". " + network[14], network[11] + " ABC"};
		for (int i = 0; i < statuses.length; i++)
		{
			answers.removeAllElements();
			answers.addElement(framed(statuses[i], GameMIDlet.encodeString("ABC")));
			answers.addElement(framed(4, GameMIDlet.encodeString("ABC")));
			HighscoresTest.openUpload(phone);
			PlayTest.answer(phone, Phone.LEFT_SOFT);
			assertEquals(shown[i], PlayTest.waitText(phone, shown[i]));
			if (statuses[i] != 3)
			{
				// Status 9 is dismissed with the right soft key, the others with fire; none of
				// them stores a code.
				PlayTest.answer(phone, statuses[i] == 9 ? Phone.RIGHT_SOFT : Phone.FIRE);
				MenusTest.waitMenu(phone, 0);
				assertEquals("", phone.get("z.playw.alexa.GameMIDlet", "registrationCode"));
			}
		}
		// 3, yes it is: asked again, the server answers with the code
		PlayTest.answer(phone, Phone.LEFT_SOFT);
		// Status 3 left the question open; asking again uses the queued status 4, which carries
		// the code "ABC".
		assertEquals(network[13] + " ABC", PlayTest.waitText(phone, network[13]));
		PlayTest.answer(phone, Phone.FIRE);
		assertEquals("ABC", phone.get("z.playw.alexa.GameMIDlet", "registrationCode"));
	}
}
