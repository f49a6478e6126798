/*
 * Checks that DataUtils.delete removes a temporary folder tree with nested folders and files. It
 * also checks that calling delete again on the path it already removed passes without an
 * exception.
 */
package com.melletro.re;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class DataUtilsTest {
	@Test
	public void deleteRemovesAWholeFolderTree() throws IOException {
		File root = Files.createTempDirectory("tree").toFile();
		File sub = new File(root, "a/b");
		assertTrue(sub.mkdirs());
		assertTrue(new File(sub, "f.png").createNewFile());
		// The tree has a file two folders down and one at the top, so the single delete call must
		// clear nested content, not only an empty folder.
		assertTrue(new File(root, "g.re").createNewFile());
		DataUtils.delete(root);
		assertFalse(root.exists());
		// a missing file is no error
		DataUtils.delete(root);
	}
}
