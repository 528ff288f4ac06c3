/*
 * Extends the script host with game-specific native functions and custom draw commands. invoke
 * picks a branch by the hash of the function name, reads arguments from the argv Values, writes
 * any result into one shared Value, and hands unknown names to the parent host. drawCustom does
 * the same for draw commands, fetching its images and lists through Utils.getEntry. The
 * constructor registers the network and payment helpers in Settings, and each call fetches them
 * back by name. The session is created and dropped by dedicated functions, and the branches in
 * between dereference it, so a script must create it first.
 */
package unnamed;

import com.npc.lib.NETLib;
import com.npc.lib.SMSLib;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScriptObject extends ScriptHost {

	/**
	 * Every branch below that returns a value writes into and returns this same object, so a
	 * caller must read or copy the result before the next invoke overwrites it.
	 */
	protected final Value result = value;
	/**
	 * One-element scratch buffer that getRGB fills when a panel samples its fill colour from an
	 * image's centre pixel.
	 */
	private int[] pixelBuffer;
	private Session session;
	/**
	 * Set together with offsetY by one invoke branch and applied by draw as the absolute
	 * translation of the graphics context.
	 */
	private int offsetX;
	private int offsetY;

	/**
	 * Registers the helpers under the names that the invoke branches later look up with
	 * Settings.getObject, so they exist before any script call.
	 */
	public ScriptObject(GameScreen screen) {
		super(screen);
		Settings.setObject("NETLib", new NETLib(Settings.getText("ServerURL"),
				Settings.getInt("Game_ID")));
		Settings.setObject("SMSLib", new SMSLib());
		pixelBuffer = new int[1];
	}

	/**
	 * Branches that only cause a side effect return null; those with a result return the shared
	 * result object.
	 */
	public final Value invoke(ScriptInstance script, String fun, Value[] argv) {
		switch (fun.hashCode()) {
		case -2061096091: {
			String str = (String) argv[0].value;
			result.setString(str.substring(argv[1].num, argv[2].num));
			return result;
		}
		case -2001811379: {
			String str = (String) argv[0].value;
			String delim = (String) argv[1].value;
			String[] words = Utils.split(str, delim);
			ObjectList list = new ObjectList(words.length + 1);
			for (int i = 0; i < words.length; i++)
				list.add(new Value(words[i]));
			result.setArray(list);
			return result;
		}
		case -1905154170:
			// This and every other session branch throws NullPointerException until the
			// session-creating branch has run, and again after the branch that clears it.
			result.setInt(session.getState());
			return result;
		case -1793471421:
			result.setInt(session.getScore());
			return result;
		case -1440501189: {
			ResourcePool.tryConsumeSys(40960);
			session.setLevel(argv[0].num);
			return null;
		}
		case -1075282921:
			result.setArray(toValueArray(session.getMarks()));
			return result;
		case -745353566:
			result.setString(session.getMessage());
			return result;
		case -499542653:
			// Replaces any earlier session, so all state from the previous one is dropped.
			session = new Session();
			return null;
		case -485980335: {
			String ranking = ((NETLib) Settings.getObject("NETLib"))
					.getRankingList();
			// A missing ranking reaches the script as its null kind rather than as an empty
			// string.
			if (ranking != null)
				result.setString(ranking);
			else
				result.setNull();
			return result;
		}
		case -455417496: {
			String text = (String) argv[0].value;
			String delim = (String) argv[1].value;
			String with = (String) argv[2].value;
			result.setString(Utils.replaceAll(text, delim, with));
			return result;
		}
		case -65790063:
			result.setArray(toValueArray(session.getMoves()));
			return result;
		case 13809292: {
			// A null second argument becomes an empty hand.
			int[] cards = argv[1].kind == Value._null ? new int[0]
					: toIntArray((ObjectList) argv[1].value);
			session.setHand(argv[0].num, cards);
			return null;
		}
		case 138931943: {
			Value type = argv[0];
			String name = (String) argv[1].value;
			String score = (String) argv[2].value;
			String rank = (String) argv[3].value;
			int s = ((NETLib) Settings.getObject("NETLib")).setScore(type.num,
					name, score, rank);
			result.setInt(s);
			return result;
		}
		case 372979593:
			// Drops the only reference held here before asking the VM to collect.
			session = null;
			System.gc();
			return null;
		case 414439843:
			// A null list reaches match as a null array, because toIntArray passes null through.
			result.setInt(session.match(toIntArray((ObjectList) argv[0].value)));
			return result;
		case 502825731: {
			// Turns a character code into a one-character string, e.g. 65 becomes "A"; the charAt
			// branch below is its inverse.
			result.setString(String.valueOf((char) argv[0].num));
			return result;
		}
		case 509367259: {
			String str = (String) argv[0].value;
			result.setInt(str.charAt(argv[1].num));
			return result;
		}
		case 755636255:
			result.setArray(toValueArray(session.getHand(argv[0].num)));
			return result;
		case 761236458:
			session.start();
			return null;
		case 804785628:
			session.stop();
			return null;
		case 884125253: {
			// Only stored here; nothing moves on screen until draw runs.
			offsetX = argv[0].num;
			offsetY = argv[1].num;
			return null;
		}
		case 1069300691:
			result.setBool(((SMSLib) Settings.getObject("SMSLib")).pay());
			return result;
		case 1230045169: {
			String item = (String) argv[0].value;
			String name = ((NETLib) Settings.getObject("NETLib"))
					.checkVerify(item);
			// An unverified item gives the script null, any other answer its name.
			if (name == null)
				result.setNull();
			else
				result.setString(name);
			return result;
		}
		case 1281122892: {
			((NETLib) Settings.getObject("NETLib")).verify();
			return null;
		}
		case 1292972839:
			result.setString(hashResource((String) argv[0].value));
			return result;
		case 1411807710:
			result.setBool(((SMSLib) Settings.getObject("SMSLib")).prepay(
					argv[0].num, argv[1].num));
			return result;
		case 1423923356:
			result
					.setBool(((SMSLib) Settings.getObject("SMSLib")).isLimit());
			return result;
		case 1484436132: {
			// A missing property makes parseInt throw NumberFormatException, and so does a
			// non-numeric value, so both give -1.
			try {
				result.setInt(Integer.parseInt(System
						.getProperty("wireless.messaging.sms.smsc")));
			} catch (Exception e) {
				result.setInt(-1);
			}
			return result;
		}
		case 1542018316:
			session.update();
			return null;
		case 1542364491:
			result.setInt(((SMSLib) Settings.getObject("SMSLib"))
					.getPrice(argv[0].num));
			return result;
		case 1779886358:
			result.setArray(toValueArray(session.getBottom()));
			return result;
		case 2027670020:
			result.setInt(session.getLevel());
			return result;
		}
		return super.invoke(script, fun, argv);
	}

	/**
	 * Each branch reads its arguments from the command's numbered fields, resolving image and list
	 * handles through Utils.getEntry; unknown names go to the parent.
	 */
	public final void drawCustom(Graphics g, DrawCommand cmd) {
		switch (cmd.name.hashCode()) {
		case -2033873560: {
			String text = (String) Utils.getEntry(cmd.arg1).value;
			Bitmap bitmap = (Bitmap) CachedImage.getImage((Resource) Utils
					.getEntry(cmd.arg2).value);
			int advance = bitmap.moduleWidth(0);
			int x = cmd.arg3;
			int y = cmd.arg4;
			for (int k = 0; k < text.length(); k++) {
				char ch = text.charAt(k);
				// frames start at the space character
				if (ch > ' ')
					bitmap.drawFrame(g, ch - 32, x, y, 0);
				// Every character, drawn or skipped, moves the pen by module 0's width, so the
				// text is laid out at a fixed pitch.
				x += advance;
			}
			return;
		}
		case -1786637950: {
			Bitmap bitmap = (Bitmap) CachedImage.getImage((Resource) Utils
					.getEntry(cmd.arg1).value);
			// Lays the frames out row by row, arg7 per row; a null list draws nothing.
			ObjectList frames = (ObjectList) Utils.getEntry(cmd.arg2).value;
			if (frames != null) {
				int baseX = cmd.arg3;
				int baseY = cmd.arg4;
				int offX = cmd.arg5;
				int offY = cmd.arg6;
				int column = cmd.arg7;
				for (int i = 0; i < frames.size; i++) {
					// With column 3, item 5 lands in column 2 of row 1: x = baseX + 2*offX, y =
					// baseY + offY.
					int x = (baseX + (i % column) * offX);
					int y = (baseY + (i / column) * offY);
					bitmap.drawFrame(g, ((Value) frames.items[i]).num, x, y, 0);
				}
			}
			return;
		}
		case 132355872: {
			Object image = Utils.getEntry(cmd.arg1).value;
			int cx = cmd.arg2;
			int cy = cmd.arg3;
			int width = cmd.arg4;
			int height = cmd.arg5;
			// Draws a bordered panel centred on (cx, cy) from nine modules: 0, 2, 6 and 8 at the
			// corners, 1 and 7 along top and bottom, 3 and 5 down the sides, and 4 or a fill for
			// the interior.
			if (((CachedImage) image).getType() == 1) {
				Bitmap bitmap = (Bitmap) image;
				int color = Settings.palette[cmd.arg6];
				if (color == 0) {
					// take the fill colour from the centre pixel of the image
					Image img = (Image) bitmap.getData();
					int imgWidth = img.getWidth();
					img.getRGB(pixelBuffer, 0, 1, imgWidth / 2,
							img.getHeight() / 2, 1, 1);
					color = pixelBuffer[0];
				}
				int tileW = bitmap.moduleWidth(0);
				int tileH = bitmap.moduleHeight(0);
				// Size is rounded down to whole tiles: width 100 with 16-pixel tiles gives cols 6,
				// a span of 96 and halfW 48.
				int cols = width / tileW;
				int rows = height / tileH;
				int halfW = cols * tileW / 2;
				int halfH = rows * tileH / 2;
				// The right and bottom pieces start at cx + halfW and cy + halfH, just outside the
				// tiled span.
				for (int i = 0; i < cols; i++) {
					bitmap.drawModule(g, 1, cx - halfW + i * tileW, cy - halfH, 0);
					bitmap.drawModule(g, 7, cx - halfW + i * tileW, cy + halfH, 0);
				}
				for (int i = 0; i < rows; i++) {
					bitmap.drawModule(g, 3, cx - halfW, cy - halfH + i * tileH, 0);
					bitmap.drawModule(g, 5, cx + halfW, cy - halfH + i * tileH, 0);
				}
				bitmap.drawModule(g, 0, cx - halfW, cy - halfH, 0);
				bitmap.drawModule(g, 2, cx + halfW, cy - halfH, 0);
				bitmap.drawModule(g, 6, cx - halfW, cy + halfH, 0);
				bitmap.drawModule(g, 8, cx + halfW, cy + halfH, 0);
				// With a non-zero palette index the interior is filled opaquely and the branch
				// ends here; index 0 instead uses the alpha fill or, without an effect buffer,
				// tiles module 4.
				if (cmd.arg6 != 0) {
					g.setColor(color);
					g.fillRect(cx - halfW, cy - halfH, cols * tileW, rows * tileH);
					return;
				}
				if (CachedImage.effectBuffer != null) {
					Sprite.fillAlphaRect(g, cx - halfW, cy - halfH, cols * tileW,
							rows * tileH, color);
				} else {
					int x = cx - halfW;
					int top = cy - halfH;
					for (int i = 0; i < cols; i++) {
						int y = top;
						for (int j = 0; j < rows; j++) {
							bitmap.drawModule(g, 4, x, y, 0);
							y += tileH;
						}
						x += tileW;
					}
				}
			} else {
				// Sprite images always get the alpha fill, coloured by the middle element of their
				// pixel data.
				Sprite sprite = (Sprite) image;
				int[] data = (int[]) sprite.getData();
				int color = data[data.length / 2];
				int tileW = sprite.moduleWidth(0);
				int tileH = sprite.moduleHeight(0);
				int cols = width / tileW;
				int rows = height / tileH;
				int halfW = cols * tileW / 2;
				int halfH = rows * tileH / 2;
				for (int i = 0; i < cols; i++) {
					sprite.drawModule(g, 1, cx - halfW + i * tileW, cy - halfH, 0);
					sprite.drawModule(g, 7, cx - halfW + i * tileW, cy + halfH, 0);
				}
				for (int i = 0; i < rows; i++) {
					sprite.drawModule(g, 3, cx - halfW, cy - halfH + i * tileH, 0);
					sprite.drawModule(g, 5, cx + halfW, cy - halfH + i * tileH, 0);
				}
				sprite.drawModule(g, 0, cx - halfW, cy - halfH, 0);
				sprite.drawModule(g, 2, cx + halfW, cy - halfH, 0);
				sprite.drawModule(g, 6, cx - halfW, cy + halfH, 0);
				sprite.drawModule(g, 8, cx + halfW, cy + halfH, 0);
				Sprite.fillAlphaRect(g, cx - halfW, cy - halfH, cols * tileW,
						rows * tileH, color);
			}
			return;
		}
		case 136286369: {
			// Takes the image from the entry directly, without CachedImage.getImage, and repeats
			// module 0 over arg2 rows by arg3 columns.
			Bitmap bitmap = (Bitmap) Utils.getEntry(cmd.arg1).value;
			int tileW = bitmap.moduleWidth(0);
			int tileH = bitmap.moduleHeight(0);
			int rows = cmd.arg2;
			int cols = cmd.arg3;
			int x = cmd.arg4;
			int y = cmd.arg5;
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					bitmap.drawModule(g, 0, x + j * tileW, y + i * tileH, 0);
				}
			}
			return;
		}
		case 616450334: {
			Bitmap bitmap = (Bitmap) CachedImage.getImage((Resource) Utils
					.getEntry(cmd.arg1).value);
			ObjectList frames = (ObjectList) Utils.getEntry(cmd.arg2).value;
			if (frames != null) {
				// Flags are optional; when present, a non-zero flag at the same index drops that
				// frame by offY, so the list needs at least as many items as frames.
				ObjectList flags = (ObjectList) Utils.getEntry(cmd.arg3).value;
				int baseX = cmd.arg4;
				int baseY = cmd.arg5;
				int offX = cmd.arg6;
				int offY = cmd.arg7;
				for (int i = 0; i < frames.size; i++) {
					int y = baseY;
					if (flags != null && ((Value) flags.items[i]).num != 0)
						y += offY;
					bitmap.drawFrame(g, ((Value) frames.items[i]).num, baseX, y, 0);
					baseX += offX;
				}
			}
			return;
		}
		case 1344910080: {
			Bitmap bitmap = (Bitmap) CachedImage.getImage((Resource) Utils
					.getEntry(cmd.arg1).value);
			// Draws frame 0 count times, moving by (dx, dy) after each, so a count of 0 or less
			// draws nothing.
			int count = cmd.arg2;
			int x = cmd.arg3;
			int y = cmd.arg4;
			int dx = cmd.arg5;
			int dy = cmd.arg6;
			for (int i = 0; i < count; i++) {
				bitmap.drawFrame(g, 0, x, y, 0);
				x += dx;
				y += dy;
			}
			return;
		}
		default:
			super.drawCustom(g, cmd);
			break;
		}
	}

	/**
	 * Unwraps each element's num; a null list gives null, not an empty array.
	 */
	private static int[] toIntArray(ObjectList array) {
		if (array == null)
			return null;
		int[] codes = new int[array.size];
		for (int i = 0; i < codes.length; i++)
			codes[i] = ((Value) array.items[i]).num;
		return codes;
	}

	/**
	 * A null array gives an empty list, so scripts always receive an array value.
	 */
	private static ObjectList toValueArray(int[] array) {
		if(array==null)
			return new ObjectList();
		ObjectList list = new ObjectList(array.length + 1);
		for (int i = 0; i < array.length; i++)
			list.add(new Value(array[i]));
		return list;
	}

	/**
	 * translate adds to the current translation, so subtracting it first makes the result
	 * absolute: at (5, 0) with offsets (10, 20) it calls translate(5, 20) and ends at (10, 20).
	 * With both offsets zero the translation is left untouched.
	 */
	public final void draw(Graphics g) {
		if (offsetX != 0 || offsetY != 0) {
			int dx = g.getTranslateX();
			int dy = g.getTranslateY();
			g.translate(offsetX - dx, offsetY - dy);
		}
	}

	// Hashes the resource contents into an eight-digit hex string.
	private static String hashResource(String res) {
		// Any failure while opening or reading yields an empty string.
		try {
			DataInputStream in = Utils.openResource(res);
			// available() may tell less than the whole file, so the stream is read to its end.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;)
				out.write(b);
			in.close();
			byte[] buffer = out.toByteArray();
			// Bytes are signed, so values above 127 add in negatively; bytes {1, 2} give 31*1 + 2
			// = 33.
			int hash = 0;
			for (int i = 0; i < buffer.length; i++)
				hash = 31 * hash + buffer[i];

			// The sum is hashed again through its decimal text: 33 becomes "33".hashCode() = 1632,
			// hex "660", padded to "00000660". A negative value already prints eight hex digits.
			res = Integer.toHexString(String.valueOf(hash).hashCode());
			while (res.length() < 8)
				res = "0" + res;
			return res;
		} catch (Exception e) {
		}
		return "";
	}
}
