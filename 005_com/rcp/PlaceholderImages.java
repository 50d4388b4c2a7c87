import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Writes blank placeholder images for the console bundle (no art exists): run-console.sh passes the
 * output directory and reads the paths (e.g. "/icons/refresh.gif" or "splash.bmp") from standard
 * input, one a line. The size is taken from a "_WxH" in the name, else 16x16; png and gif are
 * transparent, bmp (no alpha) is white. splash.bmp is the 567x403 login background.
 * Run: java PlaceholderImages.java OUTDIR < list
 */
public class PlaceholderImages {

	private static final Pattern SIZE = Pattern.compile("_(\\d+)x(\\d+)\\.");

	public static void main(String[] args) throws Exception {
		File outDir = new File(args[0]);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		int count = 0;
		for (String line; (line = in.readLine()) != null;) {
			String path = line.trim();
			if (path.isEmpty())
				continue;
			File f = new File(outDir, path.startsWith("/") ? path.substring(1) : path);
			if (f.exists())
				continue;
			String format = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
			int w = 16, h = 16;
			Matcher m = SIZE.matcher(path);
			if (m.find()) {
				w = Integer.parseInt(m.group(1));
				h = Integer.parseInt(m.group(2));
			}
			if (path.endsWith("splash.bmp")) {
				w = 567;
				h = 403;
			}
			BufferedImage img;
			if (format.equals("bmp")) {
				img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, w, h);
				g.dispose();
			} else {
				img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			}
			f.getParentFile().mkdirs();
			if (!ImageIO.write(img, format, f))
				throw new IllegalArgumentException("no writer for " + path);
			count++;
		}
		System.out.println(count + " placeholder images written to " + outDir);
	}
}
