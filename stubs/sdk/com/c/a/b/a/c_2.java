/*
 * Stand-in for the plist parsing library the app was built with (no registry serves it): it
 * parses an XML property list with the platform's XmlPullParser and hands the parsed tree to its
 * handler. Only the members the app calls are here.
 */
package com.c.a.b.a;

import android.util.Xml;

import com.c.a.b.a.a.a_2;
import com.c.a.b.a.a.d_2;
import com.c.a.b.a.a.f;
import com.c.a.b.a.a.g;
import com.c.a.b.a.a.h;
import com.c.a.b.a.a.i;
import com.c.a.b.a.a.k;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class c_2 {

    private b_2 handler;

    public void a(b_2 handler) {
        this.handler = handler;
    }

    public b_2 a() {
        return handler;
    }

    /**
     * Parses the plist and hands it to the handler. Malformed XML is reported as an IOException,
     * an element this parser does not know as an IllegalStateException.
     */
    public void a(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            throw new IOException("No plist input");
        }
        try {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(inputStream, null);
            xml.nextTag();
            xml.require(XmlPullParser.START_TAG, null, "plist");
            xml.nextTag();
            handler.a(new g(readValue(xml)));
        } catch (XmlPullParserException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads the value whose start tag the parser is on and leaves the parser on its end tag.
     */
    private static h readValue(XmlPullParser xml) throws IOException, XmlPullParserException {
        String tag = xml.getName();
        if ("dict".equals(tag)) {
            d_2 dict = new d_2();
            while (xml.nextTag() == XmlPullParser.START_TAG) {
                xml.require(XmlPullParser.START_TAG, null, "key");
                String key = xml.nextText();
                xml.nextTag();
                dict.a().put(key, readValue(xml));
            }
            return dict;
        } else if ("array".equals(tag)) {
            a_2 array = new a_2();
            while (xml.nextTag() == XmlPullParser.START_TAG) {
                array.add(readValue(xml));
            }
            return array;
        } else if ("string".equals(tag)) {
            return new k(xml.nextText());
        } else if ("integer".equals(tag)) {
            return new f(Integer.valueOf(xml.nextText().trim()));
        } else if ("true".equals(tag) || "false".equals(tag)) {
            xml.nextTag();
            return new h("true".equals(tag) ? i.TRUE : i.FALSE);
        }
        throw new IllegalStateException("Unsupported plist element <" + tag + ">");
    }
}
