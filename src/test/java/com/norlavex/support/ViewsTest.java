/*
 * Robolectric tests for the support library's dialogs, floating progress, GIF decoder and GIF
 * image view, duration and frame animations, auto-scaling text views, back-key edit text and
 * draggable floating layouts. Before each test, setUp builds a fresh resumed activity and points
 * the library's static activity at it. Views are attached through show(), which idles the main
 * looper so layout and posted work finish before the asserts. Drawing is checked by handing views
 * a FrameCanvas, which keeps what was drawn instead of rendering pixels. makeGif builds a small
 * two-frame GIF in memory, so the decoder and the image view get known colours, delays and sizes.
 */
package com.norlavex.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.norlavex.support.anim.bean.Circle;
import com.norlavex.support.anim.components.DurationAnimation;
import com.norlavex.support.anim.components.FrameAnimation;
import com.norlavex.support.anim.components.ProgressAnimation;
import com.norlavex.support.anim.view.RippleProgressView;
import com.norlavex.support.components.EglsBase;
import com.norlavex.support.components.EglsGifDecoder;
import com.norlavex.support.utils.DialogUtil;
import com.norlavex.support.utils.ViewUtil;
import com.norlavex.support.views.EglsAutoScaleMinSizeTextView;
import com.norlavex.support.views.EglsAutoScaleSingleTextView;
import com.norlavex.support.views.EglsFloateDialogView;
import com.norlavex.support.views.EglsFloateLayout;
import com.norlavex.support.views.EglsFloateProgress;
import com.norlavex.support.views.EglsImageView;
import com.norlavex.support.views.EglsKeyBackListenerEditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Main-looper tasks run only when a test idles the looper, so clicks and attachments are followed
 * by idle() or idleFor() before results are checked.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private Activity activity;
    private FrameLayout content;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so it has a window and a
        // content frame to attach views to.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The activity's content FrameLayout; views added here are measured and laid out inside
        // the window.
        content = activity.findViewById(android.R.id.content);
        // A static field, so each test resets it to its own new activity rather than keeping the
        // previous test's one.
        EglsBase.gameActivity = activity;
    }

    private void show(View view, int width, int height) {
        // The width and height may be exact pixels or MATCH_PARENT.
        content.addView(view, new FrameLayout.LayoutParams(width, height));
        // Runs the layout pass and any tasks the view posted on attach, so sizes such as
        // getViewWidth() are set when show() returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dialogsCallTheButtonsCallback() {
        List<String> clicks = new ArrayList<>();
        // One-button, non-cancelable form: the negative button is expected to be hidden, and the
        // callback receives the standard which value, BUTTON_POSITIVE (-1).
        DialogUtil.showDialog(activity, "Notice", "Paid", false, "OK", (dialog, which) -> clicks.add("ok " + which));
        AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, one.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        one.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // AlertDialog dismisses itself through a posted message, so the looper is idled before the
        // next dialog is shown.
        shadowOf(Looper.getMainLooper()).idle();

        // Two-button, cancelable form; its second callback should receive BUTTON_NEGATIVE (-2).
        DialogUtil.showDialog(activity, "Exit", "Leave?", true, "OK", (dialog, which) -> clicks.add("ok"),
                "Cancel", (dialog, which) -> clicks.add("cancel " + which));
        AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel", two.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        two.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Both callbacks ran in click order with the which values passed through, giving "ok -1"
        // then "cancel -2".
        assertEquals(List.of("ok " + DialogInterface.BUTTON_POSITIVE, "cancel " + DialogInterface.BUTTON_NEGATIVE), clicks);
        // Clicking a button also dismissed the dialog once the looper ran.
        assertFalse(two.isShowing());
        assertFalse(shadowOf(one).isCancelable());
        assertTrue(shadowOf(two).isCancelable());
    }

    /**
     * Records what a frame draws.
     */
    private static class FrameCanvas extends Canvas {
        /**
         * Each entry is {radius, alpha, red, green, blue}, so tests read index 0 for size, 1 for
         * fade and 2 to 4 for colour.
         */
        final List<float[]> circles = new ArrayList<>();
        final List<Bitmap> bitmaps = new ArrayList<>();

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // super is not called, so nothing is rendered; only these two overloads are recorded,
            // and draws made through other Canvas methods leave no trace.
            int c = paint.getColor();
            circles.add(new float[]{radius, Color.alpha(c), Color.red(c), Color.green(c), Color.blue(c)});
        }

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            bitmaps.add(bitmap);
        }
    }

    @Test
    public void floateProgressShowsAnimatesAndHides() throws Exception {
        EglsFloateProgress progress = new EglsFloateProgress(activity);
        RippleProgressView ripple = progress.findViewById(R.id.rpv_floateprogress);
        // The colour is set before the view is shown, so the first drawn ring should already carry
        // alpha at most 200 and RGB 10, 20, 30.
        ripple.setRippleAlpha(200);
        ripple.setRippleRed(10);
        ripple.setRippleGreen(20);
        ripple.setRippleBlue(30);
        show(progress, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        assertTrue(progress.isShown());
        // A positive width shows the ripple view measured itself during show().
        assertTrue(ripple.getViewWidth() > 0);
        // it takes every key and touch
        assertTrue(progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // The touch is not aimed at any child, yet dispatch still reports it as handled.
        assertTrue(progress.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0)));

        List<FrameCanvas> frames = new ArrayList<>();
        // Twelve frames are drawn, each on its own recording canvas, so the first and last can be
        // compared.
        for (int i = 0; i < 12; i++) {
            FrameCanvas frame = new FrameCanvas();
            ripple.draw(frame);
            frames.add(frame);
            // each draw asks for the next frame
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            // The next scheduled task is due after now and no more than 16 ms ahead, one frame at
            // about 60 fps.
            assertTrue(next > SystemClock.uptimeMillis() && next <= SystemClock.uptimeMillis() + 16);
            // Advances the simulated clock by one frame, which runs the redraw the view scheduled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // The real sleep keeps wall time moving together with the simulated clock between
            // frames.
            Thread.sleep(16);
        }
        // Circle 0 is the oldest ring, so the same ring is compared at frame 0 and at frame 11.
        float[] firstRing = frames.get(0).circles.get(0);
        float[] laterRing = frames.get(11).circles.get(0);
        // the ring keeps its colour, grows and fades
        assertEquals(10, (int) firstRing[2]);
        assertEquals(20, (int) firstRing[3]);
        assertEquals(30, (int) firstRing[4]);
        // The alpha starts at no more than the 200 that was set and falls by frame 11.
        assertTrue(firstRing[1] <= 200 && laterRing[1] < firstRing[1]);
        assertTrue(laterRing[0] > firstRing[0]);
        // a second ring starts after 9 frames
        assertEquals(1, frames.get(0).circles.size());
        assertEquals(2, frames.get(11).circles.size());
        // the spinner frames change over time
        assertNotEquals(frames.get(0).bitmaps.get(0), frames.get(11).bitmaps.get(0));

        // After setSubmit(true) a single draw is expected to record two bitmaps, where the frames
        // above were each checked through their first bitmap.
        progress.setSubmit(true);
        FrameCanvas submit = new FrameCanvas();
        ripple.draw(submit);
        assertEquals(2, submit.bitmaps.size());

        // Hiding the view takes it out of isShown() at once, without idling the looper.
        progress.setVisibility(View.GONE);
        assertFalse(progress.isShown());
    }

    /**
     * Writes a 20 by 10 animated GIF with the JDK's ImageIO GIF writer into memory, so the tests
     * need no file on disk.
     */
    private static byte[] makeGif() throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            // frame 0: red / blue left and right, yellow below row 5 (interlaced); frame 1: green
            int[][] colours = {{0xFF0000, 0x0000FF, 0xFFFF00}, {0x00FF00, 0x00FF00, 0x00FF00}};
            // GIF delays count hundredths of a second, so 5 and 20 should decode as 50 ms and 200
            // ms.
            int[] delays = {5, 20};
            for (int f = 0; f < 2; f++) {
                BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < 10; y++) {
                    for (int x = 0; x < 20; x++) {
                        // The index picks the colour from the row: x >= 10 gives index 1, else y <
                        // 5 gives 0 and otherwise 2. In frame 0, (2,3) is red, (2,6) yellow and
                        // (15,9) blue; in frame 1 every index is green.
                        image.setRGB(x, y, colours[f][x >= 10 ? 1 : y < 5 ? 0 : 2]);
                    }
                }
                // The writer's default metadata, taken as a tree in GIF's native format so its
                // nodes can be edited and then written back with setFrom Tree.
                IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                String format = meta.getNativeMetadataFormatName();
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                ((IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0))
                        .setAttribute("interlaceFlag", f == 0 ? "TRUE" : "FALSE");
                // The graphic control extension carries the frame delay; the transparency flag is
                // false, so colour index 0 stays opaque.
                IIOMetadataNode control = new IIOMetadataNode("GraphicControlExtension");
                control.setAttribute("disposalMethod", "none");
                control.setAttribute("userInputFlag", "FALSE");
                control.setAttribute("transparentColorFlag", "FALSE");
                control.setAttribute("delayTime", String.valueOf(delays[f]));
                control.setAttribute("transparentColorIndex", "0");
                root.appendChild(control);
                meta.setFromTree(format, root);
                // Each frame is appended to the open sequence; endWriteSequence then writes the
                // GIF trailer.
                writer.writeToSequence(new IIOImage(image, null, meta), null);
            }
            writer.endWriteSequence();
        }
        // The stream was closed by try-with-resources above, so all written bytes have reached the
        // buffer before it is copied out.
        return bytes.toByteArray();
    }

    @Test
    public void gifDecoderGivesFramesDelaysAndLoops() throws Exception {
        EglsGifDecoder decoder = new EglsGifDecoder();
        // read() returns 0 on success; the header-only input checked further down gives a non-zero
        // status.
        assertEquals(0, decoder.read(new ByteArrayInputStream(makeGif())));
        EglsGifDecoder.GifFrame first = decoder.getFrame(0);
        assertEquals(20, first.image.getWidth());
        assertEquals(Color.RED, first.image.getPixel(2, 3));
        assertEquals(Color.YELLOW, first.image.getPixel(2, 6));
        assertEquals(Color.BLUE, first.image.getPixel(15, 9));
        assertEquals(50, first.delay);
        assertEquals(200, decoder.getFrame(1).delay);
        assertEquals(Color.GREEN, decoder.getFrame(1).image.getPixel(15, 9));
        // gif_loopPlay: a looping decoder wraps, another stays on the last frame
        assertEquals(first, decoder.nextFrame());
        assertEquals(decoder.getFrame(1), decoder.nextFrame());
        assertEquals(first, decoder.nextFrame());
        // Frame 0 was just returned, so with looping off the decoder moves to frame 1 and then
        // keeps returning it.
        decoder.setLoop(false);
        assertEquals(decoder.getFrame(1), decoder.nextFrame());
        assertEquals(decoder.getFrame(1), decoder.nextFrame());
        // stop: rewind to the first frame
        decoder.reset();
        assertEquals(first, decoder.nextFrame());
        assertNotEquals(0, new EglsGifDecoder().read(new ByteArrayInputStream("GIF89a".getBytes())));

        // EglsImageView reads its android:src as raw bytes: a context whose resources hand out the
        // test's GIF for it makes the view play it, as a GIF resource would
        final byte[] gif = makeGif();
        // Hands back the test GIF for any raw resource id; every other lookup still goes to the
        // activity's real resources.
        final Resources gifResources = new Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(),
                activity.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(gif);
            }
        };
        // Wraps the activity so that only getResources() differs, letting the view read the GIF
        // while everything else comes from the activity.
        ContextWrapper gifContext = new ContextWrapper(activity) {
            @Override
            public Resources getResources() {
                return gifResources;
            }
        };
        // The src attribute names a real drawable so it resolves to an id; the bytes the view then
        // reads are the GIF from the wrapper.
        EglsImageView image = new EglsImageView(gifContext, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/egls_support_progress_wait_00")
                .addAttribute(R.attr.gif_loopPlay, "false").build());
        // Measured at 40 by 20, twice the GIF's size, so drawn frames are scaled up and pixel
        // (4,4) maps to GIF pixel (2,2), red in frame 0 and green in frame 1.
        image.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        FrameCanvas played = new FrameCanvas();
        // Three draws with looping off are expected to give frames 0, 1 and 1.
        for (int i = 0; i < 3; i++) {
            image.draw(played);
        }
        // auto-played frame by frame, scaled to the view, staying on the last frame (no loop)
        assertEquals(40, played.bitmaps.get(0).getWidth());
        assertEquals(Color.RED, played.bitmaps.get(0).getPixel(4, 4));
        assertEquals(Color.GREEN, played.bitmaps.get(1).getPixel(4, 4));
        assertEquals(Color.GREEN, played.bitmaps.get(2).getPixel(4, 4));
        // a tap stops it on the first frame
        image.performClick();
        image.draw(played);
        image.draw(played);
        assertEquals(Color.RED, played.bitmaps.get(3).getPixel(4, 4));
        assertEquals(Color.RED, played.bitmaps.get(4).getPixel(4, 4));
        // With autoplay off, repeated draws are expected to keep showing frame 0, so the second
        // drawn bitmap is still red.
        EglsImageView still = new EglsImageView(gifContext, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/egls_support_progress_wait_00")
                .addAttribute(R.attr.gif_autoPlay, "false").build());
        still.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        FrameCanvas idle = new FrameCanvas();
        still.draw(idle);
        still.draw(idle);
        assertEquals(Color.RED, idle.bitmaps.get(1).getPixel(4, 4));
        // in a scrolling container (no size given) it takes its picture's size
        still.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        still.draw(idle);
        assertEquals(still.getMeasuredWidth(), idle.bitmaps.get(2).getWidth());
        // a looping GIF stops playing when its screen closes
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        EglsImageView looping = new EglsImageView(gifContext, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/egls_support_progress_wait_00").build());
        Set<Thread> player = new HashSet<>(Thread.getAllStackTraces().keySet());
        player.removeAll(before);
        // Keeps only threads with Java's default "Thread-N" names, dropping others that started in
        // the meantime.
        player.removeIf(thread -> !thread.getName().startsWith("Thread-"));
        assertFalse(player.isEmpty());
        show(looping, 40, 20);
        // Detaching the view from the window must stop its player; each new thread gets up to 2
        // seconds to end before the check.
        content.removeView(looping);
        for (Thread thread : player) {
            thread.join(2000);
            assertFalse(thread.isAlive());
        }
        // no GIF at all: a plain ImageView
        EglsImageView plain = new EglsImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/egls_support_progress_wait_00").build());
        assertNotNull(plain.getDrawable());
        assertFalse(plain.hasOnClickListeners());
    }

    @Test
    public void durationProgressAndFrameAnimations() throws Exception {
        // Starts at x 10, y 10 with radius 2; scaling by 3 gives the expected final radius of 6.
        Circle circle = new Circle(10, 10, 2, 255, 0, 0, 200);
        DurationAnimation line = new DurationAnimation(circle);
        // With 4 frames, five plays draw five circles, and the animation should end exactly on the
        // target: x 50, y 30, alpha 0.
        line.setFrame(4).setToX(50).setToY(30).setToAlpha(0).setToScale(3).prepare(DurationAnimation.TYPE_LINE);
        FrameCanvas canvas = new FrameCanvas();
        for (int i = 0; i < 5; i++) {
            line.play(canvas, new Paint());
        }
        assertTrue(line.isFinished());
        assertEquals(50, line.getNextX(), 0.01);
        assertEquals(30, line.getNextY(), 0.01);
        assertEquals(6, line.getNextR(), 0.01);
        assertEquals(0, line.getNextAlpha(), 0.01);
        assertEquals(5, canvas.circles.size());

        ProgressAnimation orbit = new ProgressAnimation(circle);
        orbit.setToAngle(180).prepare(ProgressAnimation.TYPE_CIRCLE);
        // half way round an orbit centred one radius to the left
        assertEquals(6, orbit.getNextX(100), 0.01);
        assertEquals(10, orbit.getNextY(100), 0.01);

        // a vertical line: x stays and y moves evenly
        DurationAnimation down = new DurationAnimation(circle);
        // Each play covers a quarter of the 20 px from y 10 to y 30, so after two plays y is 20
        // and x stays at 10.
        down.setFrame(4).setToY(30).prepare(DurationAnimation.TYPE_LINE);
        down.play(canvas, new Paint());
        down.play(canvas, new Paint());
        assertEquals(10, down.getNextX(), 0.01);
        assertEquals(20, down.getNextY(), 0.01);
        ProgressAnimation up = new ProgressAnimation(circle);
        up.setToY(0).prepare(ProgressAnimation.TYPE_LINE);
        // The argument is progress in percent: 50 puts y half way from 10 to 0, which is 5.
        assertEquals(5, up.getNextY(50), 0.01);

        Bitmap a = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        // circles drawn with frames that shrink away: one-shot frames end before the circle does,
        // repeating ones last until it has size 0
        for (boolean repeat : new boolean[]{false, true}) {
            // A single frame with delay 0, shown once or repeated according to the flag.
            DurationAnimation shrink = new DurationAnimation(new Circle(10, 10, 2, 255, 0, 0, 200,
                    new FrameAnimation(new Bitmap[]{a}, new int[]{0}, repeat)));
            shrink.setToScale(0).prepare(DurationAnimation.TYPE_LINE);
            FrameCanvas shrinking = new FrameCanvas();
            while (!shrink.isFinished()) {
                shrink.play(shrinking, new Paint());
                // The 1 ms pause lets real time pass between plays, so time-based frame changes
                // can happen before the circle reaches size 0.
                Thread.sleep(1);
            }
            assertFalse(shrinking.bitmaps.isEmpty());
            // none of size 0, which Android refuses to make
            for (Bitmap drawn : shrinking.bitmaps) {
                assertTrue(drawn.getWidth() > 0);
            }
        }
        // Two frames of 30 ms each, not repeated: a is expected on the early calls and still at
        // about 40 ms, b only at about 80 ms. The next call then gives null and the animation
        // reports itself finished.
        FrameAnimation frames = new FrameAnimation(new Bitmap[]{a, b}, new int[]{30, 30}, false);
        assertEquals(a, frames.nextFrame());
        assertEquals(a, frames.nextFrame());
        Thread.sleep(40);
        assertEquals(a, frames.nextFrame());
        Thread.sleep(40);
        assertEquals(b, frames.nextFrame());
        assertNull(frames.nextFrame());
        assertTrue(frames.isFinished());
    }

    @Test
    public void autoScaleTextViewsShrinkToFit() {
        AttributeSet plain = Robolectric.buildAttributeSet().addAttribute(android.R.attr.textSize, "40px").build();
        AttributeSet withFloor = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.textSize, "40px")
                .addAttribute(android.R.attr.contentDescription, "egls_support_dp_36").build();
        EglsAutoScaleSingleTextView single = new EglsAutoScaleSingleTextView(activity, plain);
        EglsAutoScaleMinSizeTextView min = new EglsAutoScaleMinSizeTextView(activity, withFloor);
        // wider than 30 px at any size (Robolectric's paint measures one pixel a character)
        String text = "A rather long line of text that cannot fit";
        single.setText(text);
        min.setText(text);
        // A 30 px wide box is narrower than the text at any size, so the single view keeps
        // shrinking while the min-size view stops at its floor.
        show(single, 30, 50);
        show(min, 30, 50);
        assertTrue(single.getTextSize() < 36);
        // the floor is the dimen that contentDescription names
        float floor = activity.getResources().getDimensionPixelSize(R.dimen.egls_support_dp_36);
        assertEquals(floor, min.getTextSize(), 0.01);
        // text that fits goes back to the XML size
        min.setText("ok");
        single.setText("ok");
        assertEquals(40, min.getTextSize(), 0.01);
        assertEquals(40, single.getTextSize(), 0.01);
        // made in code, with no contentDescription: no floor
        EglsAutoScaleMinSizeTextView bare = new EglsAutoScaleMinSizeTextView(activity);
        bare.setText(text);
        // The floor comes only from the attribute set, so a view built without one shrinks below
        // it.
        show(bare, 30, 50);
        assertTrue(bare.getTextSize() < floor);
    }

    @Test
    public void keyBackEditTextReportsBackBeforeIme() {
        EglsKeyBackListenerEditText edit = new EglsKeyBackListenerEditText(activity);
        List<Integer> actions = new ArrayList<>();
        edit.setOnKeyBackListener(event -> actions.add(event.getAction()));
        // The back key is reported on both down and up, before the input method sees it; KEYCODE_A
        // is not reported, leaving the list as [ACTION_DOWN, ACTION_UP].
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        edit.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(List.of(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP), actions);
    }

    private static void touch(View view, int action, float x, float y) {
        // The coordinates are in the receiving view's own space; the event is recycled after
        // dispatch because obtain() takes it from a shared pool.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void floateLayoutsDragWithinDisplay() {
        // The drag limits are read from these static display sizes: x from 0 to 300 - 50 = 250, y
        // from 0 to 400 - 50 = 350.
        EglsBase.deviceDisplayWidth = 300;
        EglsBase.deviceDisplayHeight = 400;
        // the SDK's floating views go on the activity's root frame
        assertEquals(content, ViewUtil.getRoot(activity));
        EglsFloateLayout floate = new EglsFloateLayout(activity);
        show(floate, 50, 50);
        floate.setEnableMove(true);
        // the gesture comes through the parent, as on a screen
        touch(content, MotionEvent.ACTION_DOWN, 10, 10);
        touch(content, MotionEvent.ACTION_MOVE, 20, 20);
        // A 10 px move does not start a drag, so the view stays at x 0.
        assertFalse(floate.isMoving());
        assertEquals(0, floate.getX(), 0.01);
        touch(content, MotionEvent.ACTION_MOVE, 210, 1000);
        assertTrue(floate.isMoving());
        // A 200 px move right puts x at 200, inside the 250 limit, while y would be 990 and is
        // held at 350. The view's centre at 225 is past the middle of the 300 px display, so it
        // counts as being on the right.
        assertEquals(200, floate.getX(), 0.01);
        assertEquals(350, floate.getY(), 0.01);
        assertTrue(floate.isOnRight() && !floate.isOnLeft());
        touch(content, MotionEvent.ACTION_UP, 210, 1000);
        assertFalse(floate.isMoving());

        EglsFloateDialogView dialog = new EglsFloateDialogView(activity);
        show(dialog, 50, 50);
        touch(dialog, MotionEvent.ACTION_DOWN, 10, 10);
        // Dragging the dialog view directly is expected to leave it where it is, at x 0.
        touch(dialog, MotionEvent.ACTION_MOVE, 210, 210);
        assertEquals(0, dialog.getX(), 0.01);
        // The up event is consumed, and the view still counts as being on the left.
        assertTrue(dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0)));
        assertTrue(dialog.isOnLeft());
    }
}
