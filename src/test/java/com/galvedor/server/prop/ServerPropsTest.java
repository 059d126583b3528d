/*
 * Tests the server configuration file through ServerShell. The first test starts from defaults,
 * adds an HTTPS port and some flags, saves, and reloads in a second shell. It then checks that
 * loadServerSettings refuses a file of another kind and weak strong-authentication settings,
 * leaving the settings in place. The second test writes a configuration with two environments,
 * then looks up application definitions by id and by alias and reports the name held twice.
 */
package com.galvedor.server.prop;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.comm.PortConfig;
import com.galvedor.prop.Atom;
import com.galvedor.prop.PropException;
import com.galvedor.server.ServerShell;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerPropsTest {

	@TempDir
	Path dir;

	@Test
	void theConfigurationFileIsCreatedChangedSavedAndLoadedAgain() throws Exception {
		// The directory holds no configuration yet, so the shell starts from defaults: one http
		// port on DEFAULT_HTTP_PORT.
		ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		ServerSettings settings = shell.getServerProperties().getServerSettings();
		WebServerPortConfig http = settings.getPortConfiguration("http");
		assertEquals(ServerShell.DEFAULT_HTTP_PORT, http.getPort());
		assertEquals("HTTP", http.getType());

		WebServerPortConfig https = new WebServerPortConfig(Atom.get("secure"));
		// Protocol 1 is HTTPS; no port is set, so after reloading the port reads 443.
		https.setInt(WebServerPortConfig.PROTOCOL, 1);
		https.setString(WebServerPortConfig.NAME, "Public");
		// Domain names are trimmed and lower-cased, and the empty entry is dropped: " A.com,
		// ,b.com" is described as "a.com b.com".
		https.setString(WebServerPortConfig.DOMAIN_NAMES, " A.com, ,b.com");
		// The value 1 shows up after reloading as the excluded protocol "TLSv1".
		https.setInt(WebServerPortConfig.EXCLUDE_TLS_VERSION, 1);
		settings.addProp(https);
		http.setBool(WebServerPortConfig.FRONT_END_SECURED, true);
		settings.setString(ServerSettings.GEO_TRUSTED_PROXIES, "10.0.0.0/8");
		// Written to the configuration file that the second shell reads.
		shell.saveServerConfig();

		ServerShell reloaded = new ServerShell(dir.toFile(), Map.of()) {
		};
		ServerSettings again = reloaded.getServerSettings();
		assertEquals(2, again.getPortConfigurations().length);
		// Looked up by its NAME "Public", not by the atom "secure" it was created with.
		WebServerPortConfig secure = again.getPortConfiguration("Public");
		assertEquals(443, secure.getPort());
		assertEquals("Public: Port 443, HTTPS, domains a.com b.com", secure.getPortDescription());
		assertArrayEquals(new String[] { "TLSv1" }, secure.getExcludedSecureProtocols());
		assertTrue(again.getPortConfiguration("http").isFrontEndSecured());
		// The front-end-secured flag carries over into a PortConfig built from the port
		// configuration.
		assertTrue(new PortConfig(again.getPortConfiguration("http"), 8080).isFrontEndSecured);
		assertEquals("10.0.0.0/8", again.getGeoTrustedProxies());

		File notSettings = Files.writeString(dir.resolve("other.xml"), "<props version=\"1\"><prop class=\"com.galvedor.prop.PropCnr\" name=\"x\"/></props>").toFile();
		// The root prop of this file is a plain PropCnr, not ServerSettings, so the load is
		// refused.
		PropException refused = assertThrows(PropException.class, () -> reloaded.getServerProperties().loadServerSettings(reloaded, notSettings));
		assertTrue(refused.getMessage().contains("is not a Server Settings property file"), refused.getMessage());
		// After the refusal, the shell still holds the settings it had.
		assertEquals(again, reloaded.getServerSettings());

		// Settings asking more factors than count are refused as written, and the settings in place stay.
		again.setString(ServerSettings.STRONG_PREFIX + "count", "2");
		// A count of 2 with only one factor, "totp", is too few factors.
		again.setString(ServerSettings.STRONG_PREFIX + "factors", "totp");
		// Saved first, so the load reads the weak settings from the shell's own configuration
		// file.
		reloaded.saveServerConfig();
		PropException weak = assertThrows(PropException.class,
				() -> reloaded.getServerProperties().loadServerSettings(reloaded, reloaded.getServerConfigFile()));
		assertTrue(weak.getMessage().contains("is refused, strong authentication: count: 2 factors are needed"), weak.getMessage());
		assertEquals(again, reloaded.getServerSettings());
		shell.dispose();
		reloaded.dispose();
	}

	@Test
	void environmentsHoldTheApplicationDefinitionsFoundByIDOrAliasAndEachNameOnce() throws Exception {
		// The directory the configuration file is written into.
		Files.createDirectories(dir.resolve("conf"));
		// prod is the default environment, with shop directly inside it and aliases store and
		// boutique; test has an applications container holding a definition named store.
		Files.writeString(dir.resolve(ServerShell.CONFIG_FILE), "<props version=\"1\"><prop class=\"com.galvedor.server.prop.ServerSettings\" name=\"settings\">"
				+ "<StringProp name=\"$defaultConfigEnv\">prod</StringProp>"
				+ "<prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"prod\">"
				+ "<prop class=\"com.galvedor.server.prop.ServerAppConfig\" name=\"shop\"><StringProp name=\"aliases\">store, boutique</StringProp></prop></prop>"
				+ "<prop class=\"com.galvedor.server.prop.ServerConfigEnvProps\" name=\"test\"><prop class=\"com.galvedor.server.prop.ServerAppConfigs\" name=\"apps\">"
				+ "<prop class=\"com.galvedor.server.prop.ServerAppConfig\" name=\"store\"/></prop></prop></prop></props>");
		ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		ServerSettings settings = shell.getServerSettings();
		// null selects the default environment, prod.
		ServerConfigEnvProps prod = settings.getServerConfigEnvironment(null);
		assertEquals("prod", prod.getPropName());
		// a definition found directly in an environment is moved into its applications container
		ServerAppConfig shop = prod.getServerAppConfigs().getServerAppConfig("shop");
		assertEquals(prod, shop.getServerConfigEnvironment());
		// Two definitions: shop in prod and store in test.
		assertEquals(2, settings.getAllServerAppConfigs().length);
		assertEquals(shop, settings.findServerAppConfig("boutique"));
		// "store" as an id finds test's definition, ahead of shop's alias of the same name.
		assertEquals("test", settings.findServerAppConfig("store").getServerConfigEnvironment().getPropName());
		// The one problem names "store", used both as shop's alias and as an id; asking for the
		// test environment gives the same list.
		List<String> problems = settings.checkApplicationDefinitions(null);
		assertEquals(1, problems.size(), problems::toString);
		assertTrue(problems.get(0).contains("\"store\""), problems::toString);
		assertTrue(settings.checkApplicationDefinitions(settings.getServerConfigEnvironment("test")).equals(problems));
		shell.dispose();
	}
}
