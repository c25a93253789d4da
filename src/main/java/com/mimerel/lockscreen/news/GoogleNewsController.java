/*
 * Fetches a news RSS feed for a topic code or a search term and turns each feed item into a
 * NewsStory. getLatestNews drives a pull parser and hands each start tag, end tag and text event
 * to a handler. The handlers share instance fields that record whether parsing is inside an item,
 * which child element is open, and the values collected so far. When an item ends, a story is
 * added if its date parses and an image URL was found, and the fields are cleared for the next
 * item.
 */
package com.mimerel.lockscreen.news;

import android.net.Uri;
import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class GoogleNewsController extends NewsController
{
	
	private static final String GOOGLE_NEWS_URL = "http://news.google.com/news?pz=1&ned=us&hl=en";

	private static final String RSS_2_0_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss z";

	private List<NewsStory> stories = new LinkedList<NewsStory>();
	
	private boolean isItemTag = false;
	
	private enum Tag {TITLE, LINK, CATEGORY, PUB_DATE, DESCRIPTION}
	private Tag currentTag = null;
	
	private String title = "";
	private String source = "";
	private String pubDate = "";
	private String category = "";
	private String link = "";
	private String description = "";
	private String imageUrl = "";
	
	
	public static final String CATEGORY_ALL = "";
	public static final String CATEGORY_TOP = "h";
	public static final String CATEGORY_WORLD = "w";
	public static final String CATEGORY_SCIENCE_TECHNOLOGY = "t";
	public static final String CATEGORY_BUSINESS = "b";
	public static final String CATEGORY_SPORTS = "s";
	public static final String CATEGORY_HEALTH = "m";
	public static final String CATEGORY_ENTERTAINMENT = "e";
	
	@Override
	public List<NewsStory> getLatestNews(String topicOrQuery, boolean isTopic) {
		InputStreamReader reader = null;
		try {
			URL url;
			if (isTopic)
				url = new URL(createUrlFromCategory(topicOrQuery, true));
			else
				url = new URL(createUrlFromSearchTerm(topicOrQuery, true));

			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			reader = new InputStreamReader(url.openStream());
			xpp.setInput(reader);

			int eventType = xpp.getEventType();
			do {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					processStartElement(xpp);
					break;
				case XmlPullParser.END_TAG:
					processEndElement(xpp);
					break;
				case XmlPullParser.TEXT:
					processText(xpp);
					break;
				}
				eventType = xpp.next();

			} while (eventType != XmlPullParser.END_DOCUMENT);
		} catch (MalformedURLException e) {
			// Errors are only printed, so the method returns whatever stories were gathered before
			// the failure.
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The connection is given back on success and on failure alike.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e) {
			}
		}

		return stories;
	}
	
	/**
	 * A null category means all news and adds no topic parameter. With "w" and isRSS true, the
	 * base gets "&output=rss&topic=w".
	 */
	public static String createUrlFromCategory(String category, boolean isRSS) {
		if (category == null)
			category = CATEGORY_ALL;
		
		
		String url = GOOGLE_NEWS_URL;
		if (isRSS)
			url += "&output=rss";
		if( category.length() > 0 )
			url += "&topic=" + category;
		return url;
	}
	
	private void processText(XmlPullParser xpp) {
		// Text outside an item, such as the channel's own title, is ignored because isItemTag is
		// still false.
		if (isItemTag && currentTag != null) {
			switch (currentTag){
			case TITLE:
				String title = xpp.getText();
				// The part after the last hyphen becomes the source: "Rain expected - Local Paper"
				// gives the title "Rain expected" and the source "Local Paper". With no hyphen, or
				// a hyphen as the last character, the whole text is the title and the source is
				// empty.
				int lastHyphen = title.lastIndexOf('-');
				if (lastHyphen != -1 && (lastHyphen + 1) < title.length()) {
					source = title.substring(lastHyphen + 1).trim();
					this.title = title.substring(0, lastHyphen).trim();
				} else {
					source = "";
					this.title = title;
				}
				break;
			case LINK:
				link = xpp.getText().trim();
				break;
			case CATEGORY:
				category = xpp.getText().trim();
				break;
			case PUB_DATE:
				pubDate = xpp.getText().trim();
				break;
			case DESCRIPTION:
				parseDescription(xpp.getText());
				break;
			}
		}
	}
	
	/**
	 * The first ".jpg" marks the end of the image URL, and the last double quote before it marks
	 * the start; with no quote the URL starts at index 0. The text between the last '>' and the
	 * "<b>...</b>" marker is unescaped and gets an ellipsis unless it ends with a period. Without
	 * ".jpg" neither field is set, so the item is later dropped.
	 */
	private void parseDescription(String description) {
		String imgType = ".jpg";
		int endOfImageUrl = description.indexOf(imgType);
		if (endOfImageUrl != -1) {
			int startOfImageUrl = description.lastIndexOf('\"', endOfImageUrl)+1;
			imageUrl = description.substring(startOfImageUrl, endOfImageUrl + imgType.length());

			int endOfDescription = description.indexOf("<b>...</b>");
			int startOfDescription = description.lastIndexOf('>', endOfDescription)+1;
			if (endOfDescription != -1) {
				String s = Html.fromHtml(description.substring(startOfDescription, endOfDescription)).toString().trim();
				if (s.length() > 0) {
					this.description =
							s.charAt(s.length() - 1) == '.' ? s
							: s+'\u2026';
				}
			}
		}
	}
	
	/**
	 * An "item" start leaves currentTag as it was, and any unlisted element clears it.
	 */
	private void processStartElement(XmlPullParser xpp) {
		String name = xpp.getName();
		if( name.equals("item") ) {
			isItemTag = true;
		} else if( name.equals( "title" )) {
			currentTag = Tag.TITLE;
		} else if( name.equals( "category" )) {
			currentTag = Tag.CATEGORY;
		} else if( name.equals( "description" )) {
			currentTag = Tag.DESCRIPTION;
		} else if( name.equals( "link" )) {
			currentTag = Tag.LINK;
		} else if( name.equals( "pubDate" )) {
			currentTag = Tag.PUB_DATE;
		} else {
			currentTag = null;
		}
	}
	
	private void processEndElement(XmlPullParser xpp) {
		String name = xpp.getName();
		// Text after an end tag, such as the line breaks between elements, belongs to no field.
		currentTag = null;
		if( name.equals( "item" )) {
			// RSS day and month names are English, whatever the device's language.
			SimpleDateFormat format = new SimpleDateFormat(RSS_2_0_DATE_FORMAT, Locale.US);
			format.setLenient(true);
			Date date = null;
			try {
				date = format.parse(pubDate);
			} catch (ParseException e) {
				Log.e("date", "date", e);
			}
			// An item with an unparsed date or a blank image URL is dropped; only the date failure
			// is logged.
			boolean isBadStory = date == null || imageUrl.trim().length() == 0;
			if (!isBadStory) {
				NewsStory story =
						new NewsStory(
								title,
								source,
								date,
								category,
								link,
								description,
								imageUrl);
				stories.add(story);
			}
			isItemTag = false;
			
			// Clearing every field keeps this item's values, such as its description, out of the
			// next item.
			title = "";
			source = "";
			pubDate = "";
			category = "";
			link = "";
			description = "";
			imageUrl = "";
		}
	}



	/**
	 * Uri.encode percent-encodes the term, so "solar power" becomes "solar%20power". A null or
	 * empty term adds no query parameter.
	 */
	public static String createUrlFromSearchTerm(String searchTerm, boolean isRSS) {
		String url = GOOGLE_NEWS_URL;
		if (isRSS)
			url += "&output=rss";
		if( searchTerm != null && searchTerm.length() > 0 ) {
			url += "&q=" + Uri.encode(searchTerm);
		}
		return url;
	}
	
}
