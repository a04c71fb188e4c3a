package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import z.playw.alexa.GameMIDlet;

/** The rules the menus rest on: key mapping, font wrapping, the MIDlet's encodings and records, palette recolouring. */
public class RulesTest
{
	private static Phone phone;

	@BeforeClass
	public static void startDevice() throws Exception
	{
		// images and record stores need the emulated device
		phone = Phone.start();
	}

	@AfterClass
	public static void stopDevice() throws Exception
	{
		phone.stop();
	}

	@Test
	public void deviceKeysMapToTheGameKeys()
	{
		assertEquals('\u0005', CharLookup.charFor(-1));
		assertEquals('\u0006', CharLookup.charFor(-2));
		assertEquals('\u0003', CharLookup.charFor(-3));
		assertEquals('\u0004', CharLookup.charFor(-4));
		assertEquals('\u0002', CharLookup.charFor(-5));
		assertEquals('\0', CharLookup.charFor(-6));
		assertEquals('\u0001', CharLookup.charFor(-7));
		assertEquals('\t', CharLookup.charFor(-8));
		assertEquals('\b', CharLookup.charFor('5'));
	}

	@Test
	public void fontWrapsAtSpacesAndLineBreaks()
	{
		BitmapFont font = BitmapFont.fromBytes(ResourceLoader.getInstance().loadBytes("gamefont1.nfont"));
		char[] text = "AB CD EF\nGH".toCharArray();
		short[][] lines = font.wrapText(text, font.measureText("AB CD EF".toCharArray()) - 1);
		assertEquals(3, lines.length);
		assertEquals(0, lines[0][0]);
		assertEquals(4, lines[0][1]);
		assertEquals(6, lines[1][0]);
		assertEquals(7, lines[1][1]);
		assertEquals(9, lines[2][0]);
		assertEquals(10, lines[2][1]);
		assertEquals(1, font.wrapText("AB CD EF".toCharArray(), 1000).length);
		assertEquals(font.measureText("A".toCharArray()) * 2 + font.charSpacing, font.measureText("AA".toCharArray()));
	}

	@Test
	public void stringsPayloadsAndRecordsComeBackAsWritten() throws Exception
	{
		String name = "Espa\u00f1a 7";
		assertEquals(name, GameMIDlet.readString(new ByteArrayInputStream(GameMIDlet.encodeString(name))));

		byte[] payload = {0, 1, 2, 3, 5, 5, 5, -1, 127};
		byte[] encoded = GameMIDlet.encode(payload);
		assertFalse(java.util.Arrays.equals(payload, encoded));
		assertArrayEquals(payload, GameMIDlet.decode(encoded));

		assertEquals("TWFu", GameMIDlet.encodeBytes("Man".getBytes()));
		assertEquals("TWE=", GameMIDlet.encodeBytes("Ma".getBytes()));
		assertEquals("a%2Bb%3D", GameMIDlet.urlEncode("a+b=", false));
		assertEquals("a+b", GameMIDlet.urlEncode("a b", true));

		ByteArrayOutputStream record = new ByteArrayOutputStream();
		new DataOutputStream(record).writeInt(1234);
		GameMIDlet.saveRecord("rulesTest", record);
		DataInputStream input = GameMIDlet.loadRecord("rulesTest");
		assertEquals(1234, input.readInt());
		GameMIDlet.deleteRecordStore("rulesTest");
		assertNull(GameMIDlet.loadRecord("rulesTest"));
	}

	@Test
	public void recolorRewritesThePaletteAndItsTransparency() throws Exception
	{
		byte[] red = {(byte)255, 0};
		byte[] green = {0, (byte)255};
		byte[] blue = {0, 0};
		byte[] alpha = {(byte)200, (byte)128};
		BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(1, 2, red, green, blue, alpha));
		image.getRaster().setSample(1, 0, 0, 1);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		byte[] png = out.toByteArray();
		// the writer may order the palette as it likes: the red entry's index
		int red0 = new String(png, "ISO-8859-1").indexOf("PLTE") + 4;
		int redIndex = (png[red0] & 0xFF) == 255 ? 0 : 1;
		short[][] table = {{255, 0, 0, 255}, {0, 10, 20, 30}};

		PNGLoader.recolor(png, table);

		BufferedImage result = ImageIO.read(new ByteArrayInputStream(png));
		short[] first = table[redIndex];
		short[] second = table[1 - redIndex];
		assertEquals(first[0] << 24 | first[1] << 16 | first[2] << 8 | first[3], result.getRGB(0, 0));
		assertEquals(second[0] << 24 | second[1] << 16 | second[2] << 8 | second[3], result.getRGB(1, 0));
		for (int pos = 8; pos < png.length; )
		{
			int length = (png[pos] & 0xFF) << 24 | (png[pos + 1] & 0xFF) << 16 | (png[pos + 2] & 0xFF) << 8 | png[pos + 3] & 0xFF;
			CRC32 crc = new CRC32();
			crc.update(png, pos + 4, length + 4);
			int end = pos + 8 + length;
			long stored = ((png[end] & 0xFFL) << 24) | ((png[end + 1] & 0xFF) << 16) | ((png[end + 2] & 0xFF) << 8) | (png[end + 3] & 0xFF);
			assertEquals(crc.getValue(), stored);
			pos = end + 4;
		}
	}
}
