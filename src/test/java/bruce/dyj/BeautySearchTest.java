package bruce.dyj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BeautySearchTest {
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	static BeautySearch launch() throws InterruptedException {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("bruce.dyj");
		assertEquals(BeautySearch.class.getName(), intent.getComponent().getClassName());
		BeautySearch activity = Robolectric.buildActivity(BeautySearch.class, intent).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		await(() -> !loading.isShowing());
		return activity;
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
		activity.new InitList().execute("missing.properties");
		await(() -> "程序读取资源文件时发生错误.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
