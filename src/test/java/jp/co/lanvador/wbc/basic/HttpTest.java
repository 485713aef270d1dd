/*
 * Checks Http against a local server: a body comes back as bytes, a 404 or a refused connection
 * gives null, and getImage decodes a PNG into a Bitmap.
 */
package jp.co.lanvador.wbc.basic;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HttpTest {
	@Test
	public void getGivesTheBodyOrNullAndGetImageDecodesIt() throws Exception {
		// A 4x3 image whose top-left pixel is green, so the decoded size and colour can be
		// checked.
		BufferedImage image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, 0x00FF00);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Port 0 lets the system pick a free port, read back for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestURI().getPath().equals("/png") ? png.toByteArray() : "hello".getBytes();
			// "/missing" answers 404 and every other path 200, with the body length sent in the
			// header.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			assertArrayEquals("hello".getBytes(), Http.get(base + "/text"));
			assertNull(Http.get(base + "/missing"));
			Bitmap bitmap = Http.getImage(base + "/png", new BitmapFactory.Options());
			assertEquals("4x3", bitmap.getWidth() + "x" + bitmap.getHeight());
			// The decoder adds full alpha to the written 0x00FF00.
			assertEquals(0xFF00FF00, bitmap.getPixel(0, 0));
			assertNull(Http.getImage(base + "/missing", new BitmapFactory.Options()));
		} finally {
			server.stop(0);
		}

		// Binding and then closing a socket leaves a port that refuses connections, so get() sees
		// a failed connection.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		assertNull(Http.get("http://127.0.0.1:" + closed.getLocalPort() + "/"));
	}
}
