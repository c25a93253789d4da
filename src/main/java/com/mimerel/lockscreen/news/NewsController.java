package com.mimerel.lockscreen.news;

import java.util.List;

/**
 * An abstract class representing what functionality is needed from a news
 * provider.
 * 
 */
public abstract class NewsController
{

    /**
     * Retrieves the latest news for a feed url or a category code.
     * 
     * @return - The list of news stories.
     */
    public abstract List<NewsStory> getLatestNews(String url, boolean isCategory);

}
