package com.mimerel.lockscreen;

import static com.mimerel.lockscreen.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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

    private HttpServer server;

    @After
    public void tearDown() {
        server.stop(0);
    }

    private ListAdapter openNewsTab() throws Exception {
        server = TestSupport.startServer();
        TestSupport.runTasksInPlace();
        prefs().edit().putString("cat1", "Top Stories").putString("cat2", "sports").putString("cat3", "Custom search\u2026")
                .putString("cat3" + CustomListPreference.CUSTOM_KEY_SUFFIX, "tiles").putString("cat4", "World")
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
            outline.add(item instanceof NewsStory ? ((NewsStory) item).getTitle() : "# " + item);
        }
        return outline;
    }

    @Test
    public void fiveSectionsInOrderWithUpToThreeStoriesOfTheirCategoryOrTheCustomText() throws Exception {
        assertEquals(Arrays.asList("# Top Stories", "Bridge reopens after repairs", "Library extends its hours", "Festival draws record crowd",
                "# sports", "Local club signs striker", "# tiles", "Solar roof tiles go on sale", "# World", "# Sci/Tech",
                "Solar roof tiles go on sale"), outline(openNewsTab()));
    }

    @Test
    public void storyShowsHeadlineSourceSummaryAndItsImageOnceLoaded() throws Exception {
        ListAdapter sections = openNewsTab();
        ListView parent = new ListView(org.robolectric.RuntimeEnvironment.getApplication());
        View story = sections.getView(1, null, parent);
        assertEquals("Bridge reopens after repairs", ((TextView) story.findViewById(R.id.newsTitle)).getText().toString());
        assertEquals("METRO POST", ((TextView) story.findViewById(R.id.newSource)).getText().toString());
        assertEquals("Traffic returns to the old bridge\u2026", ((TextView) story.findViewById(R.id.newsDescription)).getText().toString());
        ImageView image = (ImageView) story.findViewById(R.id.newsImage);
        TestSupport.waitFor(() -> image.getDrawable() != null);

        server.stop(0);
        ImageView again = (ImageView) sections.getView(1, null, parent).findViewById(R.id.newsImage);
        assertNotNull(again.getDrawable());
    }
}
