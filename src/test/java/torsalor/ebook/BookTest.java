/*
 * Builds books with PageFactory from text holding title, paragraphbreak, pagebreak and img tags
 * under a 320 x 480 style with label margins. It then checks the page count, footers and chapter
 * indexes, the bitmaps getPage draws at a given density, vertical alignment, DrawableLine's image
 * scaling, and page turning in PageFlipDialog. Pixel checks treat dark pixels as text and measure
 * the first and last rows of it inside a rectangle. Each test gets a fresh activity and
 * TorsalorBrowser.
 */
package torsalor.ebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torsalor.core.browser.TorsalorBrowser;
import torsalor.core.style.StyleSheet;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

	/**
	 * Pages of 320 x 480 with 20 px side margins and 40 px top and bottom margins, which leaves
	 * 280 x 400 for content at density 1. The pixel at (2, 2) in the margin is expected in the
	 * label background colour.
	 */
	private static final String STYLE = "width:320px;height:480px;font-size:18px;label-background-color:#ffeecc;"
			+ "label-padding-left:20px;label-padding-top:40px;label-padding-right:20px;label-padding-bottom:40px";
	/**
	 * The ten copies before the page break are expected to fill at least two pages at 18 px.
	 */
	private static final String PARAGRAPH = "It was a bright cold day in April, and the clocks were striking thirteen. "
			+ "The hallway smelt of boiled cabbage and old rag mats, and at one end of it a coloured poster was tacked to the wall.";

	private Activity activity;
	private TorsalorBrowser browser;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		browser = new TorsalorBrowser(activity);
	}

	private PageFactory factory(String text, float density) {
		final PageFactory factory = new PageFactory();
		// density scales the page, so at 2 the 320 x 480 style gives 640 x 960 bitmaps.
		factory.createFactory(browser, text, null, new StyleSheet().parseStyle(STYLE), density);
		return factory;
	}

	private String book() {
		// Chapter 1 has six paragraphs, a paragraph break to 24 px and four more paragraphs. Then
		// comes a page break whose style, header and footer apply to Chapter 2, which opens with a
		// 64 px wide image and two paragraphs.
		final StringBuilder text = new StringBuilder("<title>Chapter 1</title>\n");
		for (int i = 0; i < 6; i++) text.append(PARAGRAPH).append('\n');
		text.append("<paragraphbreak style=\"font-size:24px\">\n");
		for (int i = 0; i < 4; i++) text.append(PARAGRAPH).append('\n');
		text.append("<pagebreak style=\"text-vertical-align:middle\" header=\"label:Part two;horizontal-line:true\" footer=\"label:hidden\">\n");
		text.append("<title>Chapter 2</title>\n<img src=\"flag32.png\" width=\"64px\">\n");
		for (int i = 0; i < 2; i++) text.append(PARAGRAPH).append('\n');
		return text.toString();
	}

	private static boolean isInk(int pixel) {
		// Opaque-enough pixels with low red and green, so neither the #ffeecc margin nor
		// 0xffff8800 pixels count as text.
		return Color.alpha(pixel) > 0 && Color.red(pixel) < 128 && Color.green(pixel) < 128;
	}

	/** The first and last rows of rect holding dark text pixels, or -1s. */
	private static int[] inkRows(Bitmap bitmap, Rect rect) {
		// Both entries stay -1 when no text is found, and the scan of each row stops at its first
		// text pixel.
		final int[] rows = {-1, -1};
		for (int y = rect.top; y < rect.bottom; y++) {
			for (int x = rect.left; x < rect.right; x++) {
				if (isInk(bitmap.getPixel(x, y))) {
					if (rows[0] < 0) rows[0] = y;
					rows[1] = y;
					break;
				}
			}
		}
		return rows;
	}

	@Test
	public void pagingABookGivesPagesIndexesAndPageNumbers() throws Exception {
		final PageFactory factory = factory(book(), 1f);
		final int total = factory.getTotal();
		assertTrue(total >= 4);

		// mPages is private, so the page list is read by reflection to check each page's footer.
		final Field field = PageFactory.class.getDeclaredField("mPages");
		field.setAccessible(true);
		@SuppressWarnings("unchecked")
		final List<Page> pages = (List<Page>)field.get(factory);
		int partTwo = 0;
		// Pages before the break show their number as "n/total", and from the break on the footer
		// label is "hidden".
		while (!"hidden".equals(pages.get(partTwo).mFooter)) {
			assertEquals((partTwo + 1) + "/" + total, pages.get(partTwo).mFooter);
			partTwo++;
		}
		// At least two pages come before the break and at least one after it.
		assertTrue(partTwo >= 2 && partTwo < total);
		for (int i = partTwo; i < total; i++) assertEquals("hidden", pages.get(i).mFooter);

		// getIndexes maps 1-based page numbers to titles: Chapter 1 on page 1 and Chapter 2 on the
		// first page after the break.
		final HashMap<Integer, String> indexes = new HashMap<Integer, String>();
		indexes.put(1, "Chapter 1");
		indexes.put(partTwo + 1, "Chapter 2");
		assertEquals(indexes, factory.getIndexes());
	}

	@Test
	public void aBareTitleTagOrAPageNarrowerThanACharacterStillPages() {
		// A title tag with no closing tag still gives one page.
		assertEquals(1, factory("<title>\nText", 1f).getTotal());
		final PageFactory narrow = new PageFactory();
		// A right padding of 300 px leaves 320 - 20 - 300 = 0 px for content, narrower than a
		// character, yet paging still ends with one page.
		narrow.createFactory(browser, "Text", null, new StyleSheet().parseStyle(STYLE + ";label-padding-right:300px"), 1f);
		assertEquals(1, narrow.getTotal());
	}

	@Test
	public void drawingAPageGivesABitmapOfTheScaledSize() {
		final PageFactory factory = factory(book(), 2f);
		final Bitmap page = factory.getPage(0);
		assertEquals(640, page.getWidth());
		assertEquals(960, page.getHeight());
		assertEquals(0xffffeecc, page.getPixel(2, 2));
		final Rect content = new Rect(20, 40, 620, 920);
		final int[] rows = inkRows(page, content);
		// Text should begin between rows 40 and 80 and run past row 800.
		assertTrue(rows[0] >= 40 && rows[0] < 80 && rows[1] > 800);
		// the page number sits in the bottom margin
		assertTrue(inkRows(page, new Rect(0, 920, 640, 960))[0] >= 0);

		// Indexes out of range give null rather than throwing.
		assertNull(factory.getPage(-1));
		assertNull(factory.getPage(factory.getTotal()));
	}

	@Test
	public void pagesAfterAPageBreakTakeItsHeaderFooterAndImage() {
		final PageFactory factory = factory(book(), 1f);
		int chapterTwo = 0;
		for (Map.Entry<Integer, String> index : factory.getIndexes().entrySet()) {
			// getIndexes keys are 1-based, so one is subtracted before calling getPage.
			if (index.getValue().equals("Chapter 2")) chapterTwo = index.getKey() - 1;
		}
		final Bitmap page = factory.getPage(chapterTwo);
		int orange = 0;
		for (int y = 0; y < page.getHeight(); y++) {
			for (int x = 0; x < page.getWidth(); x++) {
				if (page.getPixel(x, y) == 0xffff8800) orange++;
			}
		}
		// The number of 0xffff8800 pixels on Chapter 2's first page must be 16 * 32, give or take
		// 40.
		assertEquals(16 * 32, orange, 40);
		// the header's text above its rule; the footer hidden
		assertTrue(inkRows(page, new Rect(0, 0, 320, 26))[0] >= 0);
		assertEquals(-1, inkRows(page, new Rect(0, 440, 320, 480))[0]);
	}

	@Test
	public void verticalAlignPlacesShortPagesAtTopMiddleAndBottom() {
		// Three short pages, each page break setting its own vertical alignment.
		final PageFactory factory = factory("Top line\n<pagebreak style='text-vertical-align:middle'>\nMiddle line\n"
				+ "<pagebreak style=\"text-vertical-align:bottom\">\nBottom line", 1f);
		assertEquals(3, factory.getTotal());
		// The band between the 40 px top and bottom margins is 400 rows high, with its middle at
		// row 240.
		final Rect content = new Rect(0, 40, 320, 440);
		final int[] top = inkRows(factory.getPage(0), content);
		final int[] middle = inkRows(factory.getPage(1), content);
		final int[] bottom = inkRows(factory.getPage(2), content);
		// The top line's text must lie within the first 27 rows below the top margin, and the
		// bottom line's within the last 27 rows above the bottom margin.
		assertTrue(top[0] >= 40 && top[1] < 67);
		// The middle line's text must be centred within 4 px of row 240.
		assertTrue(Math.abs((middle[0] + middle[1]) / 2 - 240) <= 4);
		assertTrue(bottom[1] < 440 && bottom[0] > 413);
	}

	@Test
	public void drawableLinesScaleToTheGivenSides() {
		// A 400 x 300 image. The two sides come next, -1 where not given, and then the box to fit
		// into.
		final Drawable image = new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
		// none given: shrunk to fit, never enlarged
		assertEquals(new Rect(0, 0, 200, 150), DrawableLine.getScaledImageRect(image, -1, -1, 200, 200));
		assertEquals(new Rect(0, 0, 400, 300), DrawableLine.getScaledImageRect(image, -1, -1, 1000, 1000));
		// one side given caps that side
		assertEquals(new Rect(0, 0, 100, 75), DrawableLine.getScaledImageRect(image, 100, -1, 200, 200));
		assertEquals(new Rect(0, 0, 80, 60), DrawableLine.getScaledImageRect(image, -1, 60, 200, 200));
		// both given: used as is, shrunk to fit
		assertEquals(new Rect(0, 0, 150, 50), DrawableLine.getScaledImageRect(image, 300, 100, 150, 400));
		// no intrinsic size fills the box
		assertEquals(new Rect(0, 0, 150, 400), DrawableLine.getScaledImageRect(new ColorDrawable(Color.RED), -1, -1, 150, 400));
	}

	private static void tap(View view, float x) {
		// y = 10 is near the top; only x decides the direction.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 10, 0));
	}

	@Test
	public void readingInTheDialogTurnsPagesByTaps() {
		final PageFactory factory = factory(book(), 1f);
		final AtomicInteger turns = new AtomicInteger(), atFirst = new AtomicInteger(), atLast = new AtomicInteger();
		// Starts at index 0, with callbacks that count turns and arrivals at either end.
		final PageFlipDialog dialog = new PageFlipDialog(browser, "book", factory, "background-color:#404040", 0,
				turns::incrementAndGet, atFirst::incrementAndGet, atLast::incrementAndGet);
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		// pageView is read directly so the test can tap the widget inside the shown dialog.
		assertTrue(dialog.isShowing() && dialog.pageView.isShown());

		final PageWidget widget = dialog.pageView;
		final float left = widget.getWidth() / 4f, right = widget.getWidth() * 3 / 4f;
		assertTrue(widget.getWidth() > 0);
		// A left tap on the first page runs only the first-page runnable and counts no turn.
		tap(widget, left);
		assertEquals(1, atFirst.get());
		assertEquals(0, turns.get());
		// total - 1 right taps reach the last page, and each one counts as a turn.
		for (int i = 1; i < factory.getTotal(); i++) tap(widget, right);
		assertEquals(factory.getTotal() - 1, turns.get());
		assertEquals(0, atLast.get());
		// One more right tap runs the last-page runnable instead of turning.
		tap(widget, right);
		assertEquals(1, atLast.get());
		// A left tap from the last page turns back, which brings the turn count to total.
		tap(widget, left);
		assertEquals(factory.getTotal(), turns.get());
	}

}
