/*
 * Builds one sectioned news list for a ListView: five sections, each a header string followed by
 * at most three stories. The constructor reads five category preferences. It starts a background
 * fetch per section, and creates the matching headers. Fetched stories are posted back to the UI
 * thread through add(), which appends to the section's list and refreshes the list. getCount,
 * getItem and getItemViewType all walk the same flattened order (header, its stories, next header,
 * and so on), so the stories list and sectionHeaders must stay the same length and in the same
 * order.
 */
package com.mimerel.lockscreen.news;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimerel.lockscreen.R;
import com.mimerel.lockscreen.preferences.CustomListPreference;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Using two viewtypes, this adapter handles news stories and headers in one ListView. The
 * view type is computed by determining what type the object at an item position is.
 * 
 * @see #getItemViewType(int)
 * 
 */
public class NewsAdapter extends BaseAdapter
{

    /**
     * The maximum number of stories added to each section.
     */
    private static final int    NUMBER_OF_STORIES_IN_SECTION = 3;
    private static final int    VIEWTYPE_SECTION_HEADER      = 0;
    private static final int    VIEWTYPE_NEWS_STORY          = 1;
    /**
     * One inner list per section, indexed the same as sectionHeaders and the fetch queue in
     * getStories.
     */
    private List<List<NewsStory>>    stories;
    private List<String>        sectionHeaders;             // Headers for each section of the adapter.
    private Context             context;
    private DrawableManager     drawableManager;
    
    /**
     * A feed request: either a category code or a plain feed URL, telling the controller how to
     * read it.
     */
    public class NewsUrl
    {
        String url;
        boolean isCategory;
        
        public NewsUrl(Context context, String url)
        {
            // getCategory maps a null name to the all-news code and a recognised category name to
            // its code. Only an unrecognised non-null string returns null, and that string is kept
            // as a URL.
            String cat = getCategory(url, context);
            if(cat == null)
            {
                this.url = url;
                isCategory = false;
            }
            else
            {
                this.url = cat;
                isCategory = true;
            }
        }
    }

    /**
     * Method sets up the news areas according to the user's preferences. 
     * It uses Google's RSS feed api to get this information.
     * 
     * @param context
     */
    public NewsAdapter(Context context)
    {
        this.context = context;
        drawableManager = new DrawableManager();
        // The section lists must exist before getStories, because its posted add() calls index
        // into them.
        createStories();
        getStories(context);
        createHeaders(context);
    }
    
    private NewsUrl checkForCustomString(Context context, int category)
    {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is either a category name or the marker for a custom entry; in the
        // custom case the real text lives under the same key plus the suffix.
        String result = shared.getString(context.getString(category), null);
        if (result != null && result.equals(CustomListPreference.getCustomKey(context)))
        {
            result = shared.getString(context.getString(category) + CustomListPreference.CUSTOM_KEY_SUFFIX, null);
            return new NewsUrl(context, result);
        }
        return new NewsUrl(context, shared.getString(context.getString(category), null));
    }

    /**
     * Loads the stories of every section in the background, keeping each
     * section's stories in the section they were requested for.
     * 
     * @param context
     */
    private void getStories(final Context context)
    {
        // The queue is filled on the calling thread, since preferences and resources are read
        // through the context. Its order (cat1 to cat5) is the section order.
        final LinkedList<NewsUrl> queue = new LinkedList<NewsUrl>();
        queue.add(checkForCustomString(context, R.string.cat1));
        queue.add(checkForCustomString(context, R.string.cat2));
        queue.add(checkForCustomString(context, R.string.cat3));
        queue.add(checkForCustomString(context, R.string.cat4));
        queue.add(checkForCustomString(context, R.string.cat5));

        AsyncTask<String, Void, Void> st = new AsyncTask<String, Void, Void>()
        {
            @Override
            protected Void doInBackground(String... params)
            {
                // The section index is tied to poll order only. It advances even when a request is
                // null, so each later result still lands in its own section.
                int sectionCount = 0;
                while (!queue.isEmpty())
                {
                    NewsUrl req = queue.poll();
                    if(req != null)
                    {
                        GoogleNewsController controller = new GoogleNewsController();
                        List<NewsStory> list = controller.getLatestNews(req.url, req.isCategory);
                        
                        //Cap the number of new stories added per section
                        //based on our static variable.
                        for(int storyCount = 0; 
                                storyCount < list.size() && storyCount < NUMBER_OF_STORIES_IN_SECTION; 
                                storyCount++)
                        {
                            // Each story is posted separately, so stories appear one at a time as
                            // they are handed to the UI thread.
                            addOnUIThread(context, sectionCount, list, storyCount);
                        }
                    }
                    sectionCount++;
                }
                return null;
            }

            private void addOnUIThread(final Context context, final int sectionCount, final List<NewsStory> list, final int storyCount){
            	((Activity) context).runOnUiThread(new Runnable(){
					@Override
					public void run() 
					{
		                add(list.get(storyCount), sectionCount);							
					}
            	});
            }
        };
        st.execute();
    }


    public String getCategory(String name, Context c)
    {
        if(name == null)
        {
            return GoogleNewsController.CATEGORY_ALL;
        }

        if (name.equalsIgnoreCase(c.getString(R.string.catAll)))
        {
            return GoogleNewsController.CATEGORY_ALL;
        }
        else if (name.equalsIgnoreCase(c.getString(R.string.catBusiness)))
        {
            return GoogleNewsController.CATEGORY_BUSINESS;
        }
        else if (name.equalsIgnoreCase(c.getString(R.string.catEntertainment)))
        {
            return GoogleNewsController.CATEGORY_ENTERTAINMENT;
        }
        else if (name.equalsIgnoreCase(c.getString(R.string.catHealth)))
        {
            return GoogleNewsController.CATEGORY_HEALTH;
        }
        else if (name.equalsIgnoreCase(c.getString(R.string.catSci)))
        {
            return GoogleNewsController.CATEGORY_SCIENCE_TECHNOLOGY;
        }
        else if (name.equalsIgnoreCase(c.getString(R.string.catSports)))
        {
            return GoogleNewsController.CATEGORY_SPORTS;
        }
        else if (name.equalsIgnoreCase(c.getString(R.string.catTop)))
        {
            return GoogleNewsController.CATEGORY_TOP;
        }
        else if (name.equalsIgnoreCase(c.getString(R.string.catWorld)))
        {
            return GoogleNewsController.CATEGORY_WORLD;
        }
        return null;
    }

    private void createStories()
    {
        stories = new ArrayList<List<NewsStory>>();
        // Five sections, matching the five category keys queued in getStories and read in
        // createHeaders.
        for (int i = 0; i < 5; i++)
        {
            stories.add(new ArrayList<NewsStory>());
        }
        
    }

    private void createHeaders(Context context)
    {
        sectionHeaders = new ArrayList<String>();
        sectionHeaders.add(getStringFromCustom(R.string.cat1));
        sectionHeaders.add(getStringFromCustom(R.string.cat2));
        sectionHeaders.add(getStringFromCustom(R.string.cat3));
        sectionHeaders.add(getStringFromCustom(R.string.cat4));
        sectionHeaders.add(getStringFromCustom(R.string.cat5));
    }

    private String getStringFromCustom(int category)
    {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(context);
        String catString = shared.getString(context.getString(category), null);
        // A custom choice falls back to an empty header if no custom text is stored; an unset
        // preference stays null.
        if(catString != null && catString.equals(CustomListPreference.customString))
        {
            catString = shared.getString(context.getString(category) + CustomListPreference.CUSTOM_KEY_SUFFIX, "");
        }
        return catString;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Object obj = getItem(position);

        View view = convertView;

        // Because getViewTypeCount returns 2, the ListView only hands back a convertView inflated
        // for the same view type, so each branch can reuse it as its own layout.
        if (getItemViewType(position) == VIEWTYPE_SECTION_HEADER)
        {
            view = getAndSetHeader(parent, obj, view);
        }
        else if (getItemViewType(position) == VIEWTYPE_NEWS_STORY)
        {
            view = getAndSetNewsStoryView(parent, obj, view);
        }

        return view;
    }

    private View getAndSetHeader(ViewGroup parent, Object obj, View view)
    {
        TextView textView = null;
        if (view == null)
        {
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            view = inflater.inflate(R.layout.news_header, parent, false);
            textView = (TextView) view.findViewById(R.id.newsText);
            // The font and size are set only on a new inflate; a recycled header keeps them.
            textView.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
            textView.setTextSize(25);
        }
        else
        {
            textView = (TextView) view.findViewById(R.id.newsText);
        }
        textView.setText(obj.toString());
        return view;
    }

    private View getAndSetNewsStoryView(ViewGroup parent, Object obj, View view)
    {
        ViewHolder holder;
        if (view == null)
        {
            LayoutInflater inflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            view = inflater.inflate(R.layout.news_story_layout, parent, false);
            holder = new ViewHolder();
            view.setTag(holder);
            holder.tvTitle = (TextView) view.findViewById(R.id.newsTitle);
            holder.tvSource = (TextView) view.findViewById(R.id.newSource);
            holder.tvDescription = (TextView) view.findViewById(R.id.newsDescription);
            holder.tvTitle.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
            holder.tvTitle.setTextColor(Color.WHITE);
            holder.tvSource.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
            holder.tvDescription.setTypeface(Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf"));
            holder.tvDescription.setTextColor(Color.WHITE);
        }
        else
        {
            holder = (ViewHolder) view.getTag();
            holder.tvTitle = (TextView) view.findViewById(R.id.newsTitle);
            holder.tvSource = (TextView) view.findViewById(R.id.newSource);
            holder.tvDescription = (TextView) view.findViewById(R.id.newsDescription);
        }
        holder.imageView = (ImageView) view.findViewById(R.id.newsImage);
        
        NewsStory story = (NewsStory)obj;
        holder.tvTitle.setText(story.getTitle());
        holder.tvDescription.setText(story.getDescription());
        holder.tvSource.setText(story.getSource().toUpperCase());
        // The image is cleared before the fetch, so a recycled row does not show the previous
        // story's picture while the new one loads.
        holder.imageView.setBackgroundColor(Color.TRANSPARENT);
        holder.imageView.setImageBitmap(null);
        drawableManager.fetchDrawableOnThread(story.getImageUrl(), holder.imageView);
        return view;
    }

    @Override
    public int getViewTypeCount()
    {
        return 2;
    }

    @Override
    public int getItemViewType(int position)
    {
        Object obj = getItem(position);
        // Only headers are strings in the flattened order, so anything else is treated as a story.
        if (obj instanceof String)
        {
            return VIEWTYPE_SECTION_HEADER;
        }
        else
        {
            return VIEWTYPE_NEWS_STORY;
        }
    }

    @Override
    public int getCount()
    {
        int storiesCount = 0;
        for(List<NewsStory> sect : stories)
        {
            storiesCount += sect.size();
        }
        // One row per story plus one header row per section. For example, sections holding 3, 2,
        // 0, 0 and 0 stories give 5 + 5 = 10 rows.
        return storiesCount + stories.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Walks the sections, counting the header and then each story. With sizes 2, 0, 1:
        // position 0 is header 0, positions 1 and 2 are stories, position 3 is header 1, position
        // 4 is header 2 and position 5 is its story. Past the end it returns null.
        int counter = 0;
        for (int i = 0; i < stories.size(); i++)
        {
            List<NewsStory> section = stories.get(i);
            if (counter == position) return sectionHeaders.get(i);
            counter++;

            for (NewsStory story : section)
            {
                if (counter == position) return story;
                counter++;
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        // p + p/3 strictly increases with p, so ids are distinct. For example, position 7 gives 2
        // + 7 = 9.
        return position / NUMBER_OF_STORIES_IN_SECTION + position;
    }

    public void add(NewsStory story, int section)
    {
        // Throws if section is outside 0 to 4.
        stories.get(section).add(story);
        Log.d("NewsAdapter", "Adding story to section: "+ section + "name: "+ story.getTitle());
        notifyDataSetChanged();
    }

    public void clear(Context c)
    {
        // Replaces the lists with new empty ones, but does not call notifyDataSetChanged itself.
        createStories();
        createHeaders(c);
    }

    private class ViewHolder
    {
        TextView tvTitle     = null;
        TextView tvDescription     = null;
        TextView tvSource = null;
        ImageView imageView  = null;
    }
}
