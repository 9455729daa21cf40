/*
 * Stand-in for android-plist-parser's PListXMLHandler (see PListXMLParser): it keeps the plist
 * the parser hands it.
 */
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

public class PListXMLHandler {

    private PList plist;

    public void setPlist(PList plist) {
        this.plist = plist;
    }

    /**
     * The parsed plist, or null when nothing was parsed.
     */
    public PList getPlist() {
        return plist;
    }
}
