package com.norlerix.app;

import com.norlerix.AppTestBase;
import com.norlerix.model.DindinSltList;
import com.norlerix.model.DindinyuInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ObjectSerializeHelperTest extends AppTestBase {

	@Test
	public void savedObjectsReadBackWhileMissingBrokenAndOutdatedCachesReadAsNull() throws Exception {
		// A missing file reads as null and does not count as a cache.
		assertNull(ObjectSerializeHelper.readObject(app, "page"));
		assertFalse(ObjectSerializeHelper.isReadDataCache(app, "page"));
		DindinSltList page = new DindinSltList();
		DindinyuInfo greeting = new DindinyuInfo();
		greeting.setdId("s1");
		greeting.setdName("问候");
		page.dataList.add(greeting);
		assertTrue(ObjectSerializeHelper.saveObject(app, page, "page"));
		assertTrue(ObjectSerializeHelper.isReadDataCache(app, "page"));
		assertEquals("问候", ((DindinSltList) ObjectSerializeHelper.readObject(app, "page")).dataList.get(0).getdName());

		// Java serialization writes the class's serialVersionUID right after its name. Flipping a
		// bit there makes the file look like it was written by another version of the class.
		File file = app.getFileStreamPath("page");
		byte[] bytes = Files.readAllBytes(file.toPath());
		byte[] name = DindinSltList.class.getName().getBytes(StandardCharsets.UTF_8);
		int at = new String(bytes, StandardCharsets.ISO_8859_1).indexOf(new String(name, StandardCharsets.ISO_8859_1));
		bytes[at + name.length] ^= 0x40;
		Files.write(file.toPath(), bytes);
		assertNull(ObjectSerializeHelper.readObject(app, "page"));
		// Such an outdated file reads as null and is deleted.
		assertFalse(file.exists());

		// Bytes that are not a serialized stream also read as null and do not count as a cache.
		Files.write(app.getFileStreamPath("broken").toPath(), new byte[] { 1, 2, 3 });
		assertNull(ObjectSerializeHelper.readObject(app, "broken"));
		assertFalse(ObjectSerializeHelper.isReadDataCache(app, "broken"));
	}
}
