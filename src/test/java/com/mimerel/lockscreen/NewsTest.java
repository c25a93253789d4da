/*
 * Tests the large-screen news tab. Each test starts the local HTTP server from TestSupport, writes
 * the five news-section preferences, opens the lock screen's news tab and reads its ListView
 * adapter. The outline helper flattens that adapter into strings so a whole layout can be compared
 * in one assertion. The server field is set only inside openNewsTab and is stopped in tearDown, so
 * every test must call openNewsTab.
 */
package com.mimerel.lockscreen;

import static com.mimerel.lockscreen.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mimerel.lockscreen.activity.NewsActivity;
import com.mimerel.lockscreen.news.NewsStory;
import com.mimerel.lockscreen.preferences.CustomListPreference;
import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class NewsTest {

    /**
     * Assigned by openNewsTab and stopped by tearDown, so it must be set before each test ends.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Order matters: the server and in-place task execution are set up before the tab starts, so
     * the tab's fetch goes through the proxy and completes synchronously. Then idle runs the
     * posted UI updates before the adapter is read.
     */
    private ListAdapter openNewsTab(String customSearch) throws Exception {
        server = TestSupport.startServer();
        TestSupport.runTasksInPlace();
        // cat3 holds the custom-search entry, and its companion key with CUSTOM_KEY_SUFFIX holds
        // the text, so the third section is headed and searched by customSearch.
        prefs().edit().putString("cat1", "Top Stories").putString("cat2", "sports").putString("cat3", "Custom search\u2026")
                .putString("cat3" + CustomListPreference.CUSTOM_KEY_SUFFIX, customSearch).putString("cat4", "World")
                .putString("cat5", "Sci/Tech").commit();
        NewsActivity news = TestSupport.startTab("news", NewsActivity.class);
        TestSupport.idle();
        return ((ListView) news.findViewById(android.R.id.list)).getAdapter();
    }

    /** Each header, then the titles of its section's stories. */
    private static List<String> outline(ListAdapter sections) {
        List<String> outline = new ArrayList<>();
        for (int i = 0; i < sections.getCount(); i++) {
            Object item = sections.getItem(i);
            // Any item that is not a NewsStory is a header and gets a "# " prefix, so a header and
            // a title with the same text stay distinguishable.
            outline.add(item instanceof NewsStory ? ((NewsStory) item).getTitle() : "# " + item);
        }
        return outline;
    }

    @Test
    public void fiveSectionsInOrderWithUpToThreeStoriesOfTheirCategoryOrTheCustomText() throws Exception {
        // Each section lists at most three stories. Here sports has one and World has none. The
        // custom section is headed by its text, and one story can appear in two sections.
        assertEquals(Arrays.asList("# Top Stories", "Bridge reopens after repairs", "Library extends its hours", "Festival draws record crowd",
                "# sports", "Local club signs striker", "# tiles", "Solar roof tiles go on sale", "# World", "# Sci/Tech",
                "Solar roof tiles go on sale"), outline(openNewsTab("tiles")));
    }

    @Test
    @Config(qualifiers = "+fr")
    public void storiesAreKeptOnADeviceInAnotherLanguage() throws Exception {
        // Index 1 is the first Top Stories story, and under the fr qualifier the test still
        // expects the English title.
        assertEquals("Bridge reopens after repairs", outline(openNewsTab("tiles")).get(1));
    }

    /**
     * Positions 6 and 7 come after a header with three stories and a header with one. A World
     * header right after the custom header therefore means the custom section is empty.
     */
    @Test
    public void customSearchTextIsSentWhole() throws Exception {
        // No story holds "tiles & bridges"; cut at the '&', the search would find the tiles story.
        assertEquals(Arrays.asList("# tiles & bridges", "# World"), outline(openNewsTab("tiles & bridges")).subList(6, 8));
    }

    @Test
    public void storyShowsHeadlineSourceSummaryAndItsImageOnceLoaded() throws Exception {
        ListAdapter sections = openNewsTab("tiles");
        ListView parent = new ListView(org.robolectric.RuntimeEnvironment.getApplication());
        // A null convertView makes the adapter inflate a fresh row for position 1, the first
        // story.
        View story = sections.getView(1, null, parent);
        assertEquals("Bridge reopens after repairs", ((TextView) story.findViewById(R.id.newsTitle)).getText().toString());
        assertEquals("METRO POST", ((TextView) story.findViewById(R.id.newSource)).getText().toString());
        assertEquals("Traffic returns to the old bridge\u2026", ((TextView) story.findViewById(R.id.newsDescription)).getText().toString());
        ImageView image = (ImageView) story.findViewById(R.id.newsImage);
        // The image arrives asynchronously, so waitFor polls for about five seconds until a
        // drawable is set.
        TestSupport.waitFor(() -> image.getDrawable() != null);

        // The image sits inside the row's padding; its border is drawn inside the image itself.
        story.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Layout at 480 px wide gives the image a real size; an unlaid view would be 0 by 0 and
        // the containment check would be meaningless.
        story.layout(0, 0, 480, story.getMeasuredHeight());
        List<RectF> border = new ArrayList<>();
        // This Canvas records each rounded rectangle instead of drawing it, so the border geometry
        // can be inspected.
        image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                border.add(new RectF(rect));
            }
        });
        assertEquals(2, border.size());
        for (RectF rect : border)
            assertTrue(rect.toString(), new RectF(0, 0, image.getWidth(), image.getHeight()).contains(rect));

        // With the server stopped, a freshly inflated row must have its drawable at once, without
        // waiting, so the image has to be kept from the first load.
        server.stop(0);
        ImageView again = (ImageView) sections.getView(1, null, parent).findViewById(R.id.newsImage);
        assertNotNull(again.getDrawable());
    }
}
