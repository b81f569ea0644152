/*
 * Static helpers that read asset files as lines or as a name-to-text map, keep a font size in
 * shared preferences, and join strings with a delimiter.
 */
package com.tordazo.lifelineengine;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Utils {
    /**
     * Returns the lines of a UTF-8 asset without line endings; on any exception it returns the
     * lines read so far, possibly none.
     */
    public static List<String> readFileFromAssets(String name, Context c){
        List<String> buf = new ArrayList<>();
        try{
            InputStream input = c.getAssets().open(name);
            BufferedReader reader = new BufferedReader( new InputStreamReader(input, "UTF-8"));
            String line = reader.readLine();
            while(line != null){
                buf.add(line);
                line = reader.readLine();
            }
            reader.close();
        }catch (Exception e){
            e.printStackTrace();
        }
        return buf;
    }

    public static void saveFontSize(int size, Context c){
        SharedPreferences sharedPrefs = c.getSharedPreferences("com.tordazo.lifelineengine", Context.MODE_PRIVATE);
        sharedPrefs.edit().putInt("font_size", size).apply();
    }

    public static int loadFontSize(Context c){
        SharedPreferences sharedPrefs = c.getSharedPreferences("com.tordazo.lifelineengine", Context.MODE_PRIVATE);
        // The default is computed before getInt runs, so a looked-up font_size that is not an
        // integer throws NumberFormatException even when a size is stored.
        return sharedPrefs.getInt("font_size", Integer.parseInt(StoryData.getInstance(c).lookUpWord("font_size")));
    }


    /**
     * Parses a file from XML to HashMap<ID, Translation>
     * @param name name of file in assets folder
     * @param c context
     * @return Hashmap with key, value
     */
    public static HashMap readLanguageFileFromAssets(String name, Context c) {
        HashMap<String, String> buf = new HashMap<>();
        XmlPullParser parser = Xml.newPullParser();
        try (InputStream in = c.getAssets().open(name)) {
            parser.setInput(in, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                // For each start tag the next event is read early; only a tag followed directly by
                // text is stored, keyed by its name attribute.
                if(eventType == XmlPullParser.START_TAG) {
                    // Errors in a single element are swallowed so the rest of the file is still
                    // parsed.
                    try {
                        String tag = parser.getAttributeValue(null, "name");
                        if(parser.next() == XmlPullParser.TEXT){
                            if(tag != null){
                                // Font entries collapse into one "font_size" key: on a tablet a
                                // name such as font_size_tablet is used, on other devices one
                                // containing phone; other font names are dropped.
                                if(tag.contains("font")){
                                    if(c.getResources().getBoolean(R.bool.is_tablet) && tag.contains("tablet")){
                                        buf.put("font_size", parser.getText());
                                    } else if(!c.getResources().getBoolean(R.bool.is_tablet) && tag.contains("phone")){
                                        buf.put("font_size", parser.getText());
                                    }
                                }else {
                                    buf.put(tag, parser.getText());
                                }
                            }
                        }
                    } catch (Exception e){}
                } else if(eventType == XmlPullParser.END_TAG){
                    // Parsing stops at the closing resources tag; an XML or IO error returns the
                    // entries gathered so far.
                    if(parser.getName().equalsIgnoreCase("resources")){
                        break;
                    }
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e){
            e.printStackTrace();
        } catch (IOException e){

        }
        return buf;
    }

    public static String join(List<String> list,String delim) {

        StringBuilder buf = new StringBuilder();

        String loopDelim = "";
        if(list == null){
            return "";
        }
        // The delimiter goes before every item but the first: ["a","b","c"] with "," gives
        // "a,b,c", and a null or empty list gives "".
        for(String s : list) {

            buf.append(loopDelim);
            buf.append(s);
            loopDelim = delim;
        }

        return buf.toString();
    }
}
