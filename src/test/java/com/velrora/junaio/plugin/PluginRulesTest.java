/*
 * Pins three rules from the plugin: how a distance in metres is formatted, how a billboard
 * directory is emptied, and which of four layout orientations a device attitude maps to.
 */
package com.velrora.junaio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velrora.junaio.plugin.util.JunaioUtils;
import com.velrora.junaio.plugin.view.JunaioARViewActivity;
import com.velrora.unifeye.ndk.Vector3d;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginRulesTest
{
	@Test
	public void distancesInMetresAndKilometres()
	{
		// 349.6 rounds to a whole 350 m. 1234 is shown in km with one decimal when the digit
		// argument is 0, 12345 is shown with two decimals when it is 2, and true appends " away".
		assertEquals("350 m", JunaioUtils.getRelativeLocationString(349.6f, 0, false));
		assertEquals("1.2 km", JunaioUtils.getRelativeLocationString(1234f, 0, false));
		assertEquals("12.35 km away", JunaioUtils.getRelativeLocationString(12345f, 2, true));
	}

	@Test
	public void removeDirectoryEmptiesTheTopDirectoryAndRemovesTheOthers() throws Exception
	{
		File top = Files.createTempDirectory("billboards").toFile();
		File sub = new File(top, "sub");
		sub.mkdirs();
		new File(top, "1001.png").createNewFile();
		new File(sub, "a.png").createNewFile();
		// The top directory survives but loses both its file and its subdirectory, and a directory
		// that does not exist still counts as success.
		assertTrue(JunaioUtils.removeDirectory(top, 0));
		assertTrue(top.isDirectory());
		assertEquals(0, top.list().length);
		assertTrue(JunaioUtils.removeDirectory(new File(top, "missing"), 0));
	}

	private int layout(float pitch, float roll)
	{
		return JunaioARViewActivity.getLayoutOrientation(new Vector3d(0, pitch, roll));
	}

	@Test
	public void layoutOrientationFromRollAndPitch()
	{
		// Negative pitch with small roll gives 0 and positive pitch gives 2; a roll of -60 gives
		// 3, while 60 and -100 both give 1.
		assertEquals(0, layout(-5, 10));
		assertEquals(2, layout(5, 10));
		assertEquals(3, layout(-5, -60));
		assertEquals(1, layout(-5, 60));
		assertEquals(1, layout(-5, -100));
	}
}
