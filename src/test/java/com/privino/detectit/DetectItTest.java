/*
 * Robolectric tests that drive the app's screens end to end: the launcher screen, MainActivity's
 * routing of camera results, and the details and bcs screens that fetch data over the network.
 * Each test runs against a ServicesProxy on port 18080, opened in @Before and closed in @After.
 * The await helper alternates real sleeps with idling the main looper, so that background
 * responses can be delivered to their listeners. The other helpers start a screen with one string
 * extra plus a photo, read a TextView's text, and describe the next started intent.
 */
package com.privino.detectit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.*;

import com.google.zxing.*;
import com.google.zxing.common.BitMatrix;
import com.squareup.picasso.*;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import services.ServicesProxy;

@RunWith(RobolectricTestRunner.class)
public class DetectItTest {
    private ServicesProxy services;

    @Before
    public void startServices() throws Exception {
        // The port is fixed, so @After must close the proxy; otherwise the next test could not
        // bind it again.
        services = new ServicesProxy(18080);
        Robolectric.setupContentProvider(PicassoProvider.class);
        // a new process makes Picasso anew; an earlier test's one lost its threads
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        // The field is static, so the target object is null; clearing it makes the next lookup of
        // the shared Picasso build a fresh instance.
        singleton.set(null, null);
    }

    @After
    public void stopServices() throws Exception {
        services.close();
    }

    // lets the network threads answer and the main looper deliver, for 5 s at most
    private static void await(Callable<Boolean> done) throws Exception {
        // The condition is checked before each round, so a condition that is already true costs no
        // sleep. The final assertTrue fails the test if it is still false after 100 rounds.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            // idleFor advances the paused main looper's clock and runs callbacks posted or delayed
            // up to that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        assertTrue(done.call());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // getNextStartedActivity removes the intent it returns, so later calls see later intents.
        // When nothing was started it gives null, and this line then throws.
        return intent.getAction() + " " + intent.getDataString();
    }

    private static <T extends Activity> T start(Class<T> screen, String name, String value, Bitmap photo) {
        // Every screen gets a key_image extra, even a null one, so bcs and details are started the
        // same way.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(name, value).putExtra("key_image", photo);
        // setup() takes the activity through create, start and resume before returning, so its
        // views are laid out when it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void launcherShowsTheWelcomeAndStartOpensDetect() {
        AppController app = (AppController) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher must be first_start, not MainActivity.
        assertEquals(first_start.class.getName(), launch.getComponent().getClassName());
        first_start activity = Robolectric.buildActivity(first_start.class, launch).setup().get();
        assertEquals("Hello", activity.getTitle());
        assertEquals(0f, activity.getSupportActionBar().getElevation(), 0f);
        activity.findViewById(R.id.startxx).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Launching MainActivity must not finish first_start.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void photoOpensBcsForABarcodeAndDetailsOtherwise() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.camera).performClick();
        ShadowActivity shadow = shadowOf(activity);
        Intent camera = shadow.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());

        // Encodes a valid UPC-A into a 240x80 matrix; 5 is the check digit, since 3*(0+2+4+6+8+0)
        // + (1+3+5+7+9) = 85.
        BitMatrix matrix = new MultiFormatWriter().encode("012345678905", BarcodeFormat.UPC_A, 240, 80);
        Bitmap photo = Bitmap.createBitmap(240, 80, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 240 * 80; i++) {
            // i walks the matrix row by row: x is i % 240 and y is i / 240, so i = 485 sets pixel
            // (5, 2).
            photo.setPixel(i % 240, i / 240, matrix.get(i % 240, i / 240) ? Color.BLACK : Color.WHITE);
        }
        // receiveResult delivers the result with the camera intent's request code, so
        // MainActivity's TAKE_PHOTO check passes.
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(bcs.class.getName(), next.getComponent().getClassName());
        assertEquals("012345678905", next.getStringExtra("bcode"));

        // An all-red photo holds no barcode, so it takes the labelling branch, and every pixel
        // votes for Red.
        photo.eraseColor(Color.RED);
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        next = shadow.getNextStartedActivity();
        assertEquals(details.class.getName(), next.getComponent().getClassName());
        assertEquals("Red", next.getStringExtra("key"));
        // The extra must carry the very Bitmap that was taken, not a copy.
        assertSame(photo, next.getParcelableExtra("key_image"));

        // A cancelled result with null data must start nothing.
        shadow.receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void detailsShowsThePhotoTheTrimmedLabelAndItsExtract() throws Exception {
        Bitmap photo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // The label has an accent and a trailing '!'. The screen must show it with the accent
        // dropped and the punctuation removed.
        details activity = start(details.class, "key", "Caf\u00e9 au lait!", photo);
        assertSame(photo, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.res_image1)).getDrawable()).getBitmap());
        assertEquals("Cafe au lait", text(activity, R.id.res_details));
        // The extract arrives from the proxy in the background, so the test waits for it to reach
        // wiki1.
        await(() -> text(activity, R.id.wiki1).equals("A cafe is a restaurant that mainly serves coffee and tea."));

        start(details.class, "key", "Nothing", photo);
        // A title the proxy does not know must end in a long toast that begins with "Error: ".
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: "));
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void bcsShowsTheProductOrSaysWhyNot() throws Exception {
        bcs activity = start(bcs.class, "bcode", "012345678905", null);
        assertEquals("Barcode 012345678905", activity.getTitle());
        // The dialog is captured right after start, because it is expected to be dismissed once
        // the product has loaded.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView image = activity.findViewById(R.id.imageViewx);
        // The product image loads asynchronously, so the test waits for its drawable before
        // checking the text fields.
        await(() -> image.getDrawable() != null);
        assertEquals("Sparkling Water 1L", text(activity, R.id.pro_name));
        assertEquals("$1.29", text(activity, R.id.price));
        assertEquals("http://shop.example/water", text(activity, R.id.URL));
        assertFalse(dialog.isShowing());

        // The proxy answers an unknown code with its upc.unknown entry, which must produce the
        // not-found toast and the no-URL text.
        activity = start(bcs.class, "bcode", "000000000000", null);
        await(() -> "Product not found or incorrect barcode, search on Google!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("No product URL available", text(activity, R.id.URL));

        // With the proxy closed, the lookup cannot connect; the dialog must still close, and the
        // unavailable toast must show.
        services.close();
        start(bcs.class, "bcode", "012345678905", null);
        Dialog failed = ShadowDialog.getLatestDialog();
        await(() -> !failed.isShowing());
        assertEquals("Service unavailable at the moment!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void googleButtonsSearchTheLabelAndTheCode() {
        Activity activity = start(details.class, "key", "Caf\u00e9 au lait", null);
        activity.findViewById(R.id.googlebutton).performClick();
        // The accented label is searched as "Cafe au lait", with each space encoded as %20.
        assertEquals(Intent.ACTION_VIEW + " http://www.google.com/search?q=Cafe%20au%20lait", started(activity));
        activity = start(bcs.class, "bcode", "012345678905", null);
        activity.findViewById(R.id.google).performClick();
        assertEquals(Intent.ACTION_VIEW + " http://www.google.com/search?q=012345678905", started(activity));
    }
}
