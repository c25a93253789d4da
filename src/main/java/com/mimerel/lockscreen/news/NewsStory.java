package com.mimerel.lockscreen.news;

import java.util.Date;

/**
 * One story of a news feed, as GoogleNewsController parses it.
 */
public class NewsStory
{
    private final String title;
    private final String source;
    private final Date   date;
    private final String category;
    private final String link;
    private final String description;
    private final String imageUrl;

    public NewsStory(String title, String source, Date date, String category, String link, String description, String imageUrl)
    {
        this.title = title;
        this.source = source;
        this.date = date;
        this.category = category;
        this.link = link;
        this.description = description;
        this.imageUrl = imageUrl;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSource()
    {
        return source;
    }

    public String getDescription()
    {
        return description;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }
}
