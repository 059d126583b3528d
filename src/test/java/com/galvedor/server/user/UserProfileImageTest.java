/*
 * Creates a user and starts a demo server with one client. It asks UserProfileImageURNProvider for
 * that user's profile image as a 48-pixel circle and downloads the generated PNG from the server
 * over HTTP. The PNG's width and the alpha of a corner pixel and the middle pixel confirm it was
 * drawn as a circle at twice the size. Disabling the account afterwards makes the same request
 * fail with NotFoundException.
 */
package com.galvedor.server.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvedor.NotFoundException;
import com.galvedor.prop.image.RuntimeImageDefinition;
import com.galvedor.server.client.DemoServer;
import com.galvedor.server.db.BasicUserInfo;
import com.galvedor.server.db.DBUtilities;
import com.galvedor.server.db.TestDatabase;
import com.galvedor.urn.user.IUserProfileImageRequest;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UserProfileImageTest {

	@TempDir
	Path dir;

	@Test
	void theProfileImageOfAUserIsServedFromTheFilesOfTheSessionButNotThatOfADisabledAccount() throws Throwable {
		TestDatabase.open();
		String name = "image" + System.nanoTime();
		BasicUserInfo.createNewUser(name, UserAuthentication.getInstance().createNewPasswordHash(name, "Image-Pass-1"), false, null, null,
				false, null);
		try (DemoServer server = DemoServer.start(dir, false)) {
			server.openClient();
			UserProfileImageURNProvider provider = UserProfileImageURNProvider.getInstance();
			IUserProfileImageRequest request = provider.createRequest().appSessionGyro(server.appSession()).user(name).circle(48)
					.createDefault(true);
			RuntimeImageDefinition image = provider.getProfileImage(request);
			// The client is told the logical width, 48; the file it fetches can be larger.
			assertEquals(48, image.getClientImageData().width);

			// Drawn for the larger of the default pixel ratios 1 and 2, a circle
			HttpResponse<byte[]> got = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
					URI.create("http://127.0.0.1:" + server.port + image.getClientImageData().getDefaultResource())).build(),
					HttpResponse.BodyHandlers.ofByteArray());
			// The image is fetched from the demo server's own port at the default resource path
			// the client was given.
			assertEquals(200, got.statusCode());
			BufferedImage png = ImageIO.read(new ByteArrayInputStream(got.body()));
			// 96 = 48 * 2, so the image is drawn for pixel ratio 2.
			assertEquals(96, png.getWidth());
			// getRGB returns ARGB, so >>> 24 leaves the alpha. The corner (0, 0) lies outside the
			// circle and is fully transparent, while the middle (48, 48) is fully opaque.
			assertEquals(0, png.getRGB(0, 0) >>> 24);
			assertEquals(255, png.getRGB(48, 48) >>> 24);

			try (Connection con = DBUtilities.getPooledConnection()) {
				// The disabled reason is committed so the provider's next lookup sees the account
				// as disabled.
				UserAuthentication.getInstance().getUser(name).getBasicUserInfo().setDisabledReason(con, "left");
				con.commit();
			}
			assertThrows(NotFoundException.class, () -> provider.getProfileImage(request));
		}
	}
}
