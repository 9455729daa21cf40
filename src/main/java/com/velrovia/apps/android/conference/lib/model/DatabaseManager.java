/*
 * A lazily created, process-wide single instance that caches the current Conference after the
 * first lookup. That lookup goes through a ConferenceDao, using the unique id that
 * ConfAppPlistReader reads from resources.
 */
package com.velrovia.apps.android.conference.lib.model;

import android.content.res.Resources;

import com.velrovia.apps.android.conference.lib.cursor.ConferenceDao;
import com.velrovia.apps.android.conference.lib.utils.plist.ConfAppPlistReader;

public class DatabaseManager{

    private static DatabaseManager instance;

    private Conference conference;

    private DatabaseManager() {

    }

    public static DatabaseManager getInstance() {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    /**
     * Returns the current conference, loading it once through the given DAO.
     *
     * @return - the cached Conference
     */
    public Conference getConference(ConferenceDao dao, Resources resources) {
        // Later calls ignore dao and resources and return the cached object. If the lookup
        // returned null, the next call queries again.
        if (conference == null) {
            conference = dao.getConference(ConfAppPlistReader.getConferenceUniqueId(resources));
        }

        return conference;
    }
}
