/*
 * These Robolectric tests drive the BeautySearch activity against a local HTTP server that serves
 * the stubs/pictures folder. The server is started once for the whole class, and its base URL
 * reaches the activity through the JVM-wide beautysearch.server property. Each test first launches
 * the activity through the package's launcher intent and waits for the loading dialog to close. It
 * then touches the image view or picks menu items and checks the shown bitmap, toasts, dialogs and
 * files written under external storage. Because background work posts its results to the main
 * looper, every wait goes through await, which keeps idling that looper.
 */
package bruce.dyj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import server.PictureServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BeautySearchTest {
	/**
	 * Base URL with a trailing slash; sentFile strips exactly this prefix from currentImage, so it
	 * must match the property the activity reads.
	 */
	static String server;

	@BeforeClass
	public static void startPictureServer() throws Exception {
		// Port 0 lets the server choose a free port, and the real one is read back from the bound
		// address; the server is never stopped and lives as long as the JVM.
		server = "http://127.0.0.1:" + PictureServer.start(new File("stubs/pictures"), 0).getAddress().getPort() + "/";
		System.setProperty("beautysearch.server", server);
	}

	/**
	 * Polls up to 500 times with a 10 ms sleep, so about five seconds, idling the main looper each
	 * round so results posted by background tasks actually run; if the condition is still false,
	 * the final assertion fails the test.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static void awaitLatestDialogClosed() throws InterruptedException {
		// The dialog is captured before waiting, so it must be the one the preceding action
		// opened; if that action opened none, this waits on an older dialog instead.
		Dialog loading = ShadowDialog.getLatestDialog();
		await(() -> !loading.isShowing());
	}

	static File sentFile(BeautySearch activity) {
		// For example, a currentImage of server + "mingxing/jiepai/3.jpg" maps to
		// stubs/pictures/mingxing/jiepai/3.jpg, the file the server sent.
		return new File("stubs/pictures", activity.currentImage.substring(server.length()));
	}

	static File saveFolder() {
		return new File(Environment.getExternalStorageDirectory(), "beautySearch");
	}

	static BeautySearch launch() throws InterruptedException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("bruce.dyj");
		assertEquals(BeautySearch.class.getName(), intent.getComponent().getClassName());
		BeautySearch activity = Robolectric.buildActivity(BeautySearch.class, intent).setup().get();
		awaitLatestDialogClosed();
		return activity;
	}

	static Bitmap touch(BeautySearch activity) throws InterruptedException {
		ImageView view = activity.findViewById(R.id.imageView1);
		// The bitmap comes from the view's BitmapDrawable, so the missing-picture test can get
		// null back from a drawable that has no bitmap.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		awaitLatestDialogClosed();
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	static void pick(BeautySearch activity, int id) {
		// A fresh menu filled by the activity's own onCreateOptionsMenu, so item ids match; the
		// tests use 0 for save, 2 for exit and 3 for about.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(id));
	}

	@Test
	public void launcherShowsInitPictureAndReadsShippedList() throws Exception {
		BeautySearch activity = launch();
		ImageView view = activity.findViewById(R.id.imageView1);
		assertEquals(R.drawable.init, shadowOf(view.getDrawable()).getCreatedFromResId());
		assertEquals(Arrays.asList("meinv/chunjing", "meinv/xinggan", "mingxing/jiepai"), activity.imageList);
	}

	@Test
	public void unreadableListShowsErrorToast() throws Exception {
		BeautySearch activity = launch();
		// A resource name that does not exist forces InitList down its error path.
		activity.new InitList().execute("missing.properties");
		awaitLatestDialogClosed();
		assertEquals("程序读取资源文件时发生错误.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void touchShowsPictureTheServerSent() throws Exception {
		BeautySearch activity = launch();
		Bitmap shown = touch(activity);
		BufferedImage sent = ImageIO.read(sentFile(activity));
		assertEquals(sent.getWidth(), shown.getWidth());
		assertEquals(sent.getHeight(), shown.getHeight());
	}

	@Test
	public void entriesNotOfFormAlbumAreNeverAsked() throws Exception {
		BeautySearch activity = launch();
		// Only "mingxing/jiepai" has exactly two segments; the others have one, three or none, so
		// all four touches must land on that album's pictures 1 to 5.
		activity.imageList = Arrays.asList("meinv", "meinv/xinggan/1", "", "mingxing/jiepai");
		for (int i = 0; i < 4; i++) {
			touch(activity);
			assertTrue(activity.currentImage, activity.currentImage.matches(server + "mingxing/jiepai/[1-5]\\.jpg"));
		}
	}

	@Test
	public void pictureTheServerLacksLeavesViewEmptyAndKeepsPreviousForSaving() throws Exception {
		BeautySearch activity = launch();
		touch(activity);
		File previous = sentFile(activity);
		// Pointing the base URL at a prefix the server lacks makes every request get a 404; the
		// finally block restores it because the property is shared by all later tests.
		System.setProperty("beautysearch.server", server + "missing/");
		try {
			assertEquals(null, touch(activity));
		} finally {
			System.setProperty("beautysearch.server", server);
		}
		// Saving after the failed load must write the earlier picture, byte for byte.
		pick(activity, 0);
		awaitLatestDialogClosed();
		File[] saved = saveFolder().listFiles();
		assertTrue(Arrays.equals(Files.readAllBytes(previous.toPath()), Files.readAllBytes(saved[0].toPath())));
	}

	@Test
	public void saveWritesShownPictureAndToastsPath() throws Exception {
		BeautySearch activity = launch();
		touch(activity);
		pick(activity, 0);
		// Saving finishes in the background, so the test waits for its toast before listing the
		// folder.
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		File[] saved = saveFolder().listFiles();
		assertEquals(1, saved.length);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(saved[0].getPath()));
		assertTrue(Arrays.equals(Files.readAllBytes(sentFile(activity).toPath()), Files.readAllBytes(saved[0].toPath())));
	}

	@Test
	public void saveWithNoPictureWritesNothingAndReportsSuccess() throws Exception {
		BeautySearch activity = launch();
		pick(activity, 0);
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("图片已经保存在"));
		assertFalse(saveFolder().exists());
	}

	@Test
	public void saveThatCannotWriteShowsErrorAndClosesDialog() throws Exception {
		BeautySearch activity = launch();
		touch(activity);
		// A plain file named like the save folder sits where the folder should be, so the save
		// cannot write there.
		saveFolder().createNewFile();
		pick(activity, 0);
		awaitLatestDialogClosed();
		assertEquals("程序读取资源文件时发生错误.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsDialog() throws Exception {
		BeautySearch activity = launch();
		pick(activity, 3);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.about), shadowOf(about).getTitle());
		assertEquals(activity.getString(R.string.aboutMessage), shadowOf(about).getMessage());
		assertEquals("关闭", about.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void exitCallsSystemExit() throws Exception {
		BeautySearch activity = launch();
		SecurityManager previous = System.getSecurityManager();
		// This manager allows every permission but throws on exit, turning System.exit into an
		// exception that carries the status; the previous manager is restored in finally.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			pick(activity, 2);
			// Reached only if picking exit returned without calling System.exit.
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(previous);
		}
	}
}
