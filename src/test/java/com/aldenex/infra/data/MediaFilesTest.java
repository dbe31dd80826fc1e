/*
 * Exercises three media-file paths: listing a folder on disk, sorting MediaFile objects, and
 * downloading a file through the network queue to a given path. The file helper builds bare image
 * entries for the sort. The names helper renders a list as "name mode" pairs so each result can be
 * compared as one string.
 */
package com.aldenex.infra.data;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.aldenex.AppTestCase;
import com.aldenex.infra.application.ActivityManager;
import com.aldenex.infra.fileSystem.DeviceFileSystemManager;
import com.aldenex.infra.utils.FileDownloadNetEvent;
import com.aldenex.infra.utils.Network;
import com.aldenex.stubs.BackupServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.Vector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaFilesTest extends AppTestCase
{
	@Test
	public void mediaFilesAreListedSortedAndDownloaded() throws Throwable
	{
		startServer("1.4.7");
		startApp();
		File folder = Files.createTempDirectory("media").toFile();
		new File(folder, "Holiday").mkdir();
		new File(folder, "beach.jpg").createNewFile();

		// a folder's subfolders are listed first
		Vector<MediaFile> listed = new Vector<MediaFile>();
		// The folder path is passed with a trailing separator. The number after each name in the
		// expected text is that entry's getMode().
		DeviceFileSystemManager.getInstance().createMediaFileList(folder.getPath() + File.separator, "Image", listed);
		assertEquals("Holiday 4, beach.jpg 1", names(listed));

		// sorted as SORTING_METHOD says: 2, by name descending
		List<MediaFile> files = Arrays.asList(file("b.jpg"), file("a.jpg"), file("c.jpg"));
		Collections.sort(files);
		assertEquals("c.jpg 1, b.jpg 1, a.jpg 1", names(files));

		// a downloaded file is saved where it was asked for
		File saved = new File(folder, "help.txt");
		// The server answers any path under /Help/ with its help.txt resource. The test later
		// compares the saved file with that same resource, read directly.
		Network.enqueue(new FileDownloadNetEvent(ActivityManager.APP_GUI_PARAMS.HELP_FILE_ADDRESS, file("help.txt"), 1, 0,
				saved.getPath()));
		assertEquals("All files have been downloaded.", waitForDialog());
		assertEquals("File transfer", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The \A delimiter makes Scanner return the whole stream as one token.
		String helpFile = new Scanner(BackupServer.class.getResourceAsStream("help.txt"), "UTF-8").useDelimiter("\\A").next();
		assertEquals(helpFile, new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	private static MediaFile file(String name)
	{
		return new MediaFile(null, name, null, 0, MediaFile.MODE.IMAGE);
	}

	private static String names(List<MediaFile> files)
	{
		StringBuilder names = new StringBuilder();
		for (MediaFile file : files)
			names.append(names.length() == 0 ? "" : ", ").append(file.getFileName()).append(' ').append(file.getMode());
		return names.toString();
	}
}
