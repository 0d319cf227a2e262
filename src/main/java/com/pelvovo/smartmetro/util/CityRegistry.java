/*
 * Holds a shared static list of cities, each a map with the keys title, checked, orgId, userId,
 * own, icon and logo. createEntry builds such a map, and four other factory names forward to it.
 * getCityList and its three aliases copy the list for display and recompute checked from the
 * current orgId, while setMap writes a user id into the stored entries themselves.
 */
package com.pelvovo.smartmetro.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The cities whose ride code the user can switch to, one map per city.
 */
public class CityRegistry {
    /**
     * Static and mutable, so whatever fills it is seen by getCityList and setMap everywhere in the
     * process.
     */
    public static List<HashMap<String, Object>> cities = new ArrayList<>();

    public static HashMap<String, Object> createEntry(String title, int checked, String orgId, String userId, boolean own, int icon, String logo) {
        HashMap<String, Object> city = new HashMap<>();
        city.put("title", title);
        city.put("checked", checked);
        city.put("orgId", orgId);
        city.put("userId", userId);
        city.put("own", own);
        city.put("icon", icon);
        city.put("logo", logo);
        return city;
    }

    public static HashMap<String, Object> buildCity(String title, int checked, String orgId, String userId, boolean own, int icon, String logo) {
        return createEntry(title, checked, orgId, userId, own, icon, logo);
    }

    public static HashMap<String, Object> createCity(String title, int checked, String orgId, String userId, boolean own, int icon, String logo) {
        return createEntry(title, checked, orgId, userId, own, icon, logo);
    }

    public static HashMap<String, Object> createCityItem(String title, int checked, String orgId, String userId, boolean own, int icon, String logo) {
        return createEntry(title, checked, orgId, userId, own, icon, logo);
    }

    public static HashMap<String, Object> Myconfig(String title, int checked, String orgId, String userId, boolean own, int icon, String logo) {
        return createEntry(title, checked, orgId, userId, own, icon, logo);
    }

    /** Rows for the chooser, in the order of cities, the current city checked. */
    public static List<HashMap<String, Object>> getCityList(String currentOrgId) {
        List<HashMap<String, Object>> rows = new ArrayList<>();
        for (HashMap<String, Object> city : cities) {
            // Copying each map keeps the checked flag set here off the stored city, though the
            // values inside are shared with it.
            HashMap<String, Object> row = new HashMap<>(city);
            // With cities of orgId A and B and currentOrgId A, the rows get checked 1 and 0; a
            // null currentOrgId checks none.
            row.put("checked", currentOrgId != null && currentOrgId.equals(city.get("orgId")) ? 1 : 0);
            rows.add(row);
        }
        return rows;
    }

    public static List<HashMap<String, Object>> getCitiesFor(String currentOrgId) {
        return getCityList(currentOrgId);
    }

    public static List<HashMap<String, Object>> buildCityList(String currentOrgId) {
        return getCityList(currentOrgId);
    }

    public static List<HashMap<String, Object>> getList(String currentOrgId) {
        return getCityList(currentOrgId);
    }

    /** Records the user id the city gave after registration. */
    public static void setMap(String orgId, String userId) {
        for (HashMap<String, Object> city : cities) {
            // Every city with a matching orgId is updated; orgId must not be null, since equals is
            // called on it.
            if (orgId.equals(city.get("orgId"))) city.put("userId", userId);
        }
    }
}
