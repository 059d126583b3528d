/*
 * Drives the environments page to add and edit server configuration environments and checks how
 * the session timeout fields combine into one millisecond value. The timeout is entered as
 * separate hour, minute and millisecond fields and stored as a single total in
 * ServerConfigEnvProps. Saving writes the configuration file and sets the dashboard's restart
 * flag. The second test checks that a timeout given only in minutes converts without an hour part.
 */
package com.galvedor.serveradmin.vs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.vs.VSField;
import com.galvedor.prop.vs.VSTable;
import com.galvedor.prop.vs.VirtualSpace;
import com.galvedor.server.ServerShell;
import com.galvedor.server.prop.ServerConfigEnvProps;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EnvironmentsDesktopTest {

	@TempDir
	Path dir;

	@Test
	void anEnvironmentIsAddedAndEditedWithItsTimeoutToTheMillisecond() throws Exception {
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		try {
			final AdminSession session = new AdminSession();
			final VirtualSpace page = session.open("environments");
			assertNull(page.getAction("environments/addEnvironment").invokeExecute(null));
			page.getField("environmentDetails/environmentName").set_String("staging");
			page.getField("environmentDetails/description").set_String("Tests");
			// The timeout is entered in parts: 2 hours and 250 milliseconds here.
			page.getField("environmentDetails/appSessionTimeout/sessionHours").set_Long(2L);
			page.getField("environmentDetails/appSessionTimeout/sessionMilliseconds").set_Long(250L);
			assertTrue(page.getAction("environmentDetails/save").isEnabled());
			assertNull(page.getAction("environmentDetails/save").invokeExecute(null));
			final ServerConfigEnvProps env = (ServerConfigEnvProps)shell.getServerSettings().getProp("staging", ServerConfigEnvProps.class);
			// 2 h is 7,200,000 ms; adding 250 ms gives 7,200,250 ms.
			assertEquals(7200250L, env.getAppTimeout());
			assertTrue(Files.readString(shell.getServerConfigFile().toPath()).contains("staging"), "the configuration is saved");
			// Saving an environment sets the dashboard's restart field, read through the session's
			// root.
			assertTrue(((VSField)session.root.getPropFromReference("ServerAdmin:/vs/dashboard/restart")).get_Boolean(), "the dashboard asks for a restart");

			final VSTable table = page.getTable("environments/environments");
			// The loop selects the row whose column 0 is "staging", wherever it sorts in the
			// table.
			for(int i = 0; i < table.getRowCount(); i++)
				if(table.getRow(i).getValue(0).toString().equals("staging"))
					table.setSelection(i);
			// Column 7 shows the timeout as "2h " with a trailing space, so the 250 ms does not
			// appear there.
			assertEquals("2h ", table.getFirstSelectedRow().getValue(7).toString());
			assertTrue(page.getAction("environments/editEnvironment").isEnabled());
			assertNull(page.getAction("environments/editEnvironment").invokeExecute(null));
			// Reopening the dialog splits the stored total back into its parts and restores the
			// 250 ms exactly.
			assertEquals(250L, page.getField("environmentDetails/appSessionTimeout/sessionMilliseconds").get_Long());
			page.getField("environmentDetails/description").set_String("More tests");
			page.getField("environmentDetails/appSessionTimeout/sessionMilliseconds").set_Long(500L);
			assertNull(page.getAction("environmentDetails/save").invokeExecute(null));
			// The same env object reflects the edit, so saving updates the existing environment in
			// place: 7,200,000 + 500 = 7,200,500 ms.
			assertEquals(7200500L, env.getAppTimeout());
			assertEquals("More tests", env.getDescription());
		}
		finally {
			shell.dispose();
		}
	}

	@Test
	void aTimeoutOfMinutesOnlyIsStoredWithoutAnHour() throws Exception {
		final ServerShell shell = new ServerShell(dir.toFile(), Map.of()) {
		};
		try {
			final VirtualSpace page = new AdminSession().open("environments");
			assertNull(page.getAction("environments/addEnvironment").invokeExecute(null));
			page.getField("environmentDetails/environmentName").set_String("qa");
			page.getField("environmentDetails/description").set_String("Tests");
			page.getField("environmentDetails/appSessionTimeout/sessionMinutes").set_Long(30L);
			assertNull(page.getAction("environmentDetails/save").invokeExecute(null));
			// 30 minutes is 30 × 60,000 = 1,800,000 ms, with no hour added.
			assertEquals(1800000L, ((ServerConfigEnvProps)shell.getServerSettings().getProp("qa", ServerConfigEnvProps.class)).getAppTimeout());
		}
		finally {
			shell.dispose();
		}
	}
}
