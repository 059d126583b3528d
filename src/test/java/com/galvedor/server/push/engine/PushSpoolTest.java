package com.galvedor.server.push.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvedor.prop.push.PNSpoolEntry;

import java.io.File;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PushSpoolTest {

	@TempDir
	Path dir;

	@Test
	void aSpooledNotificationIsRetriedWithBackOffAndSurvivesARestart() throws Exception {
		PushFiles files = new PushFiles();
		File file = dir.resolve(PushSpool.FILE_NAME).toFile();
		PushSpool spool = new PushSpool(file, files.spool());
		ZonedDateTime now = ZonedDateTime.parse("2030-01-01T12:00:00Z");
		PushMessage message = (PushMessage) new PushMessageBuilder().title("Hello").body("World").tag("t1").data("k", "v")
				.option("actions", new JSONArray().put(new JSONObject().put("action", "open").put("title", "Open"))).build();

		PNSpoolEntry entry = spool.add(message, "7/app/news/dev", now, now.plusHours(1), 0);
		assertEquals(now.plusSeconds(30), entry.getNextRetryTime());
		assertTrue(spool.due(now.plusSeconds(29)).isEmpty());
		// the second failure doubles the back-off to 60 s
		entry = spool.retry(spool.due(now.plusSeconds(30)).get(0), now.plusSeconds(30), 0);
		assertEquals(now.plusSeconds(90), entry.getNextRetryTime());
		assertTrue(spool.persistIfDirty());
		assertTrue(file.isFile());

		PushSpool restarted = new PushSpool(file, files.spool());
		assertEquals(1, restarted.load(now.plusSeconds(40)));
		List<PNSpoolEntry> due = restarted.due(now.plusSeconds(90));
		assertEquals(1, due.size());
		assertEquals("7/app/news/dev", due.get(0).getTarget());
		assertEquals(1, due.get(0).getRetryCount());
		assertEquals(message.toJSON().similar(PushMessage.fromProperty(due.get(0).getMessage(), 1000).toJSON()), true);

		// past its deadline the entry is dropped, and an empty spool removes the file
		assertEquals(0, new PushSpool(file, files.spool()).load(now.plusHours(2)));
		restarted.remove(due.get(0));
		restarted.persist();
		assertTrue(!file.exists());
		assertNull(restarted.nextDue());
	}

	@Test
	void aSpooledNotificationKeepsItsMessageID() throws Exception {
		PushSpool spool = new PushSpool(dir.resolve(PushSpool.FILE_NAME).toFile(), new PushFiles().spool());
		ZonedDateTime now = ZonedDateTime.parse("2030-01-01T12:00:00Z");
		PushMessage message = (PushMessage) new PushMessageBuilder().title("Hello").data("iizi", new JSONObject().put("message", "m1")).build();
		PNSpoolEntry entry = spool.add(message, "7/app/news/dev", now, now.plusHours(1), 0);
		assertEquals("m1", PushMessage.fromProperty(entry.getMessage(), 1000).getMessageID());
	}
}
