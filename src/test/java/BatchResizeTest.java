/*
 * Exercises BatchResize and ResizeTask end to end. Each test draws its inputs with image(), then
 * launches a main class through run(), which blocks until the child exits. It then checks the
 * result with list() for folder contents and width() for pixel widths. The tmp folder is the
 * child's working directory, so relative paths in the arguments and in the helpers point to the
 * same files. The output field is overwritten by every run, so a check on it must follow the run
 * it concerns.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of shared/jobs.md. Each starts the program as its users do, in a child JVM with
 * standard input closed, on images that the test draws in a temporary folder.
 */
public class BatchResizeTest {
	/**
	 * JUnit creates a fresh empty folder for each test method, so no files carry over between
	 * tests.
	 */
	@TempDir
	File tmp;
	/**
	 * Holds the merged stdout and stderr of the most recent run() only.
	 */
	String output;

	// Runs mainClass in tmp and returns its exit code; output holds what it printed.
	private int run(String mainClass, String... args) throws Exception {
		// Uses the running JVM's java.home and class path, so the child loads the same classes
		// under test.
		List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		File log = new File(tmp, "log.txt");
		// Stderr is merged into log.txt, so stack traces and usage text land in output alongside
		// normal prints.
		Process p = new ProcessBuilder(cmd).directory(tmp).redirectErrorStream(true).redirectOutput(log).start();
		// Closing stdin means any read by the child sees end of stream instead of waiting.
		p.getOutputStream().close();
		// fail() throws, so a hung child never reaches exitValue(), which would otherwise throw
		// for a live process.
		if(!p.waitFor(60, TimeUnit.SECONDS)){
			p.destroyForcibly();
			fail("timed out");
		}
		// Read only after the child has exited, so the log is complete; decoded with the platform
		// charset.
		output = new String(Files.readAllBytes(log.toPath()));
		return p.exitValue();
	}

	// Draws a noisy w x h image; with alpha its first pixel is translucent.
	private void image(String path, int w, int h, boolean alpha) throws Exception {
		File f = new File(tmp, path);
		f.getParentFile().mkdirs();
		// Alpha chooses ARGB, so the translucent pixel set below survives into the PNG.
		BufferedImage bi = new BufferedImage(w, h, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Random r = new Random(1);
		// Red rises with x, green with y, and blue is noise from 0 to 63 from Random(1), so every
		// draw of a size is identical. For example, at w=512 and x=256 the red value is 127.
		for(int y=0;y<h;y++)
			for(int x=0;x<w;x++)
				bi.setRGB(x, y, 0xff000000 | (x*255/w)<<16 | (y*255/h)<<8 | r.nextInt(64));
		if(alpha)
			bi.setRGB(0, 0, 0x10ffffff);
		// The format comes from the lowercased extension, so "Photo.PNG" is written as png and
		// "a.bmp" as bmp.
		ImageIO.write(bi, path.substring(path.lastIndexOf('.') + 1).toLowerCase(), f);
	}

	private int width(String path) throws Exception {
		return ImageIO.read(new File(tmp, path)).getWidth();
	}

	private List<String> list(String dir) {
		// File.list returns null for a missing folder, so the sort throws and the test fails.
		// Sorting makes the comparisons independent of file system order.
		String[] names = new File(tmp, dir).list();
		Arrays.sort(names);
		return Arrays.asList(names);
	}

	@Test
	void defaultRunFillsEveryTargetFolder() throws Exception {
		image("src/a.png", 512, 384, false);
		image("src/b.jpg", 512, 384, false);
		assertEquals(0, run("BatchResize", "src", "dest", "-h=1536"));
		// Each of these fourteen target folders must hold both images and be named in the output
		// as "( target ".
		for(String target : new String[]{"1536","768","640","320","1600","1440","1152","960","800","720","600","480","240","332"}){
			assertEquals(Arrays.asList("a.png", "b.jpg"), list("dest/" + target), target);
			assertTrue(output.contains("( " + target + " "), target);
		}
		// At -h=1536 the 768 folder scales by 768/1536 = 0.5, so the 512-wide source becomes 256
		// wide.
		assertEquals(256, width("dest/768/a.png"));
		assertEquals(256, width("dest/768/b.jpg"));
		assertFalse(new File(tmp, "dest/ios").exists());
	}

	@Test
	void iOSRunCopiesTargetsFlatIntoIos() throws Exception {
		image("src/a.png", 512, 256, false);
		image("src/b.jpg", 512, 256, false);
		assertEquals(0, run("BatchResize", "src", "dest", "-w=2048", "-iOS"));
		assertTrue(list("dest").containsAll(Arrays.asList("h1536_@2x~ipad", "h768_~ipad", "h640_xlarge_ipod@2x", "h320_normal_ipod", "ios")));
		assertFalse(new File(tmp, "dest/1536").exists());
		String[] suffixes = {"", "@2x", "~ipad", "@2x~ipad"};
		// Expected widths pair by index with the suffixes above.
		int[] widths = {120, 240, 256, 512};
		for(int i=0;i<suffixes.length;i++){
			assertEquals(widths[i], width("dest/ios/a" + suffixes[i] + ".png"), suffixes[i]);
			assertEquals(widths[i], width("dest/ios/b" + suffixes[i] + ".jpg"), suffixes[i]);
		}
		assertTrue(output.contains("iOS Moved: h1536_@2x~ipad"));
	}

	@Test
	void webRunWritesStraightIntoDest() throws Exception {
		image("src/a.png", 512, 256, false);
		// Scale is destSize/w = 512/2048 = 0.25, so the width goes from 512 to 128.
		assertEquals(0, run("BatchResize", "src", "dest", "-w=2048", "-destSize=512", "-webonly"));
		assertEquals(Arrays.asList("a.png"), list("dest"));
		assertEquals(128, width("dest/a.png"));
	}

	@Test
	void recursiveRunMirrorsSubfolders() throws Exception {
		image("src/sub/deeper/a.png", 64, 64, false);
		// Without -r the subfolder is ignored. With -r it is mirrored, and 64 × 1024/2048 = 32.
		assertEquals(0, run("BatchResize", "src", "flat", "-w=2048", "-destSize=1024", "-webonly"));
		assertFalse(new File(tmp, "flat/sub").exists());
		assertEquals(0, run("BatchResize", "src", "deep", "-w=2048", "-destSize=1024", "-webonly", "-r"));
		assertEquals(32, width("deep/sub/deeper/a.png"));
	}

	@Test
	void namesAreLowercasedAndOtherFilesSkipped() throws Exception {
		image("src/Photo.PNG", 64, 64, false);
		image("src/Sub/Inner.JPG", 64, 64, false);
		Files.write(new File(tmp, "src/notes.txt").toPath(), "text".getBytes());
		assertEquals(0, run("BatchResize", "src", "dest", "-w=2048", "-destSize=1024", "-webonly", "-r"));
		// Sources are renamed in place (Photo.PNG becomes photo.png, Sub becomes sub). notes.txt
		// stays in src but is not copied.
		assertEquals(Arrays.asList("notes.txt", "photo.png", "sub"), list("src"));
		assertEquals(Arrays.asList("inner.jpg"), list("src/sub"));
		assertEquals(Arrays.asList("photo.png", "sub"), list("dest"));
		assertEquals(32, width("dest/sub/inner.jpg"));
		assertTrue(output.contains("Skipping notes.txt"));
	}

	@Test
	void bigFilesBecomeJpgUnlessTransparent() throws Exception {
		image("src/opaque.png", 200, 200, false);
		image("src/clear.png", 200, 200, true);
		image("src/tiny.png", 4, 4, false);
		// The opaque 200×200 image is written as jpg at half width, 100. The translucent image and
		// the 4×4 image keep png.
		assertEquals(0, run("BatchResize", "src", "dest", "-w=2048", "-destSize=1024", "-webonly", "-JPG:1000"));
		assertEquals(Arrays.asList("clear.png", "opaque.jpg", "tiny.png"), list("dest"));
		assertEquals(100, width("dest/opaque.jpg"));
	}

	@Test
	void jpgQualityFollowsTheOptionAtScaleOne() throws Exception {
		image("src/a.bmp", 200, 200, false);
		// destSize equals w, so the scale is 1 and only the JPG conversion and quality differ
		// between the three runs.
		assertEquals(0, run("BatchResize", "src", "q30", "-w=2048", "-destSize=2048", "-webonly", "-JPG:1", "-quality:30"));
		assertEquals(0, run("BatchResize", "src", "q", "-w=2048", "-destSize=2048", "-webonly", "-JPG:1"));
		assertEquals(0, run("BatchResize", "src", "q100", "-w=2048", "-destSize=2048", "-webonly", "-JPG:1", "-quality:100"));
		long q30 = new File(tmp, "q30/a.jpg").length(), q = new File(tmp, "q/a.jpg").length(), q100 = new File(tmp, "q100/a.jpg").length();
		// File size is used as a proxy for quality: 30 must give the smallest file, and 100 the
		// largest.
		assertTrue(0 < q30 && q30 < q && q < q100, q30 + " < " + q + " < " + q100);
	}

	@Test
	void resizeTaskResizesOneImage() throws Exception {
		image("in.png", 64, 32, false);
		// The arguments give a 0.5 scale, so the 64-wide input becomes 32 wide.
		assertEquals(0, run("ResizeTask", "in.png", "out.png", "0.5", "1", "0"));
		assertEquals(32, width("out.png"));
		assertTrue(output.contains("Processing: in.png"));
		// an upper-case JPG name is still written as a JPEG, which starts with 0xFF
		image("in.JPG", 64, 32, false);
		assertEquals(0, run("ResizeTask", "in.JPG", "out.JPG", "0.5", "1", "0"));
		// JPEG data begins with the 0xFF marker byte.
		assertEquals((byte)0xFF, Files.readAllBytes(new File(tmp, "out.JPG").toPath())[0]);
	}

	@Test
	void argumentErrorsPrintUsage() throws Exception {
		image("src/a.png", 8, 8, false);
		Files.write(new File(tmp, "file").toPath(), "text".getBytes());
		String[][] cases = {{"src", "dest"}, {"--help", "dest", "-w=1"}, {"nosuch", "dest", "-w=1"}, {"src", "file", "-w=1"}, {"src", "dest", "-h"}, {"src", "dest", ""}};
		// Exit codes pair by index with the cases: a missing option, an unknown source or a file
		// as destination gives 0, while --help, a bare -h or an empty argument gives 1.
		int[] codes = {0, 1, 0, 0, 1, 1};
		for(int i=0;i<cases.length;i++){
			assertEquals(codes[i], run("BatchResize", cases[i]), String.join(" ", cases[i]));
			assertTrue(output.contains("Usage: BatchResize"), String.join(" ", cases[i]));
		}
		// No case may create the destination folder.
		assertFalse(new File(tmp, "dest").exists());
	}

	@Test
	void aFailedImageEndsTheRun() throws Exception {
		image("src/good.jpg", 64, 64, false);
		Files.write(new File(tmp, "src/broken.png").toPath(), "not an image".getBytes());
		assertEquals(1, run("BatchResize", "src", "dest", "-w=2048", "-iOS"));
		assertTrue(output.contains("ERROR: exception while trying to resize images."));
		// with -r the failure is in a subfolder while the pool of the folder above is left behind
		for(String name : new String[]{"deep/a.jpg", "deep/b.jpg", "deep/c.jpg"})
			image(name, 64, 64, false);
		new File(tmp, "deep/sub").mkdir();
		Files.copy(new File(tmp, "src/broken.png").toPath(), new File(tmp, "deep/sub/broken.png").toPath());
		// Here the subfolder failure surfaces as an uncaught RuntimeException from main rather
		// than as the error line.
		assertEquals(1, run("BatchResize", "deep", "web", "-w=2048", "-destSize=512", "-webonly", "-r", "-JPG:1"));
		assertTrue(output.contains("Exception in thread \"main\" java.lang.RuntimeException"));
		assertFalse(output.contains("NullPointerException"));
	}
}
