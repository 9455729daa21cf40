/*
 * Stand-in for android-plist-parser's PListXMLParser (no registry serves that library): it
 * parses an XML property list with the platform's XmlPullParser and hands the parsed tree to its
 * handler. Only the members the app calls are here.
 */
package com.longevitysoft.android.xml.plist;

import android.util.Xml;

import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;
import com.longevitysoft.android.xml.plist.domain.PListObjectType;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class PListXMLParser {

    private PListXMLHandler handler;

    public void setHandler(PListXMLHandler handler) {
        this.handler = handler;
    }

    public PListXMLHandler getHandler() {
        return handler;
    }

    /**
     * Parses the plist and hands it to the handler. Malformed XML is reported as an IOException,
     * an element this parser does not know as an IllegalStateException.
     */
    public void parse(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IOException("No plist input");
        }
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(inputStream, null);
            xml.nextTag();
            xml.require(XmlPullParser.START_TAG, null, "plist");
            xml.nextTag();
            handler.setPlist(new PList(readValue(xml)));
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the value whose start tag the parser is on and leaves the parser on its end tag.
     */
    private static PListObject readValue(XmlPullParser xml) throws IOException, XmlPullParserException {
        String tag = xml.getName();
        if ("dict".equals(tag)) {
            Dict dict = new Dict();
            while (xml.nextTag() == XmlPullParser.START_TAG) {
                xml.require(XmlPullParser.START_TAG, null, "key");
                String key = xml.nextText();
                xml.nextTag();
                dict.getConfigMap().put(key, readValue(xml));
            }
            return dict;
        } else if ("array".equals(tag)) {
            Array array = new Array();
            while (xml.nextTag() == XmlPullParser.START_TAG) {
                array.add(readValue(xml));
            }
            return array;
        } else if ("string".equals(tag)) {
            return new com.longevitysoft.android.xml.plist.domain.String(xml.nextText());
        } else if ("integer".equals(tag)) {
            return new com.longevitysoft.android.xml.plist.domain.Integer(Integer.valueOf(xml.nextText().trim()));
        } else if ("true".equals(tag) || "false".equals(tag)) {
            xml.nextTag();
            return new PListObject("true".equals(tag) ? PListObjectType.TRUE : PListObjectType.FALSE);
        }
        throw new IllegalStateException("Unsupported plist element <" + tag + ">");
    }
}
